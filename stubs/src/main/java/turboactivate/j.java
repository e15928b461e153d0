// Stand-in for the licence library's genuine-check result (turboactivate.j).
package turboactivate;

public enum j {
    Genuine, GenuineFeaturesChanged, NotGenuine
}
