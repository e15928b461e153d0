// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.target.ios;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** An installed iOS SDK: <developer dir>/Platforms/<platform>.platform/Developer/SDKs/<platform><version>.sdk */
public class SDK implements Comparable<SDK> {
    private final File root;
    private final String version;

    public SDK(File root, String version) {
        this.root = root;
        this.version = version;
    }

    public File getRoot() {
        return root;
    }

    public String getVersion() {
        return version;
    }

    public static List<SDK> listDeviceSDKs() {
        return list("iPhoneOS");
    }

    public static List<SDK> listSimulatorSDKs() {
        return list("iPhoneSimulator");
    }

    /** The developer dir is the property developer.dir or $DEVELOPER_DIR, else the default Xcode location. */
    private static List<SDK> list(String platform) {
        String dev = System.getProperty("developer.dir", System.getenv("DEVELOPER_DIR"));
        File dir = new File(dev != null ? dev : "/Applications/Xcode.app/Contents/Developer",
                "Platforms/" + platform + ".platform/Developer/SDKs");
        List<SDK> sdks = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (n.startsWith(platform) && n.endsWith(".sdk") && n.length() > platform.length() + 4) {
                    // The version comes from the folder name alone, so iPhoneOS8.1.sdk gives 8.1;
                    // the host's SDK class reads its version from the SDK's settings plist
                    // instead.
                    sdks.add(new SDK(f, n.substring(platform.length(), n.length() - 4)));
                }
            }
        }
        return sdks;
    }

    @Override
    public int compareTo(SDK o) {
        String[] a = version.split("\\."), b = o.version.split("\\.");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int c = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.length, b.length);
    }

    @Override
    public String toString() {
        return version + " (" + root + ")";
    }
}
