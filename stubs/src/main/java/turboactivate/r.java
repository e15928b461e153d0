// Stand-in for the licence library's entry points (turboactivate.r): it always refuses; nothing is ever genuine or activated.
package turboactivate;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class r {
    /** Version GUID of the product. */
    public static String a;
    /** Folder the library was loaded from, with a trailing separator; set, so no native library is loaded. */
    public static String b = "";

    /** Loads the library from the folder. */
    public static void d(String folder) throws s {
        b = folder + File.separator;
    }

    /** Loads the product details file. */
    public static void e(String datPath) throws s {
    }

    /** Genuine check against the licence servers. */
    public static j d() throws s {
        return j.NotGenuine;
    }

    /** Local genuine check, asking the servers every daysBetweenChecks days. */
    public static j a(int daysBetweenChecks, int graceDays, boolean skipOffline, boolean offlineShowInetErr) throws s {
        return j.NotGenuine;
    }

    /** Whether this computer is activated. */
    public static boolean c() throws s {
        return false;
    }

    /** A value of the licence (feature flag, expire_date, package). */
    public static String a(String name, String dflt) throws s, UnsupportedEncodingException {
        throw new s("No licence on this computer");
    }

    /** The stored product key. */
    public static String b() throws s, UnsupportedEncodingException {
        throw new s("No product key stored");
    }

    /** Checks and stores a product key: no key is valid. */
    public static boolean c(String key) throws s {
        return false;
    }

    /** Activates online with the stored product key. */
    public static void a() throws s {
        throw new s("Activation refused: no valid product key");
    }

    /** Writes an offline activation request to the file. */
    public static void a(String file) throws s {
        throw new s("Activation request refused: no valid product key");
    }

    /** Activates from an offline activation response file. */
    public static void b(String file) throws s {
        throw new s("Activation response refused: " + file + " holds no valid activation");
    }

    /** Deactivates this computer, erasing the product key if asked. */
    public static void a(boolean eraseKey) throws s {
        throw new s("Deactivation refused: this computer is not activated");
    }
}
