// Stand-in for the licence library's error (turboactivate.s); the stand-in library raises it on every request it refuses.
package turboactivate;

@SuppressWarnings("serial")
public class s extends Exception {
    public s(String message) {
        super(message);
    }
}
