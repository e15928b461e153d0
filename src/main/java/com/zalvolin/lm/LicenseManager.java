/*
 * Answers license questions, runs activation and starts the command-line and UI tools, on top of
 * the r class, which the static initializer sets up from an extracted native library before any
 * other member runs. Status queries go through checkGenuine: getExpireDate, isExpired, getPackage
 * and checkFeature reach it first, and fall back to the epoch date, false or null when it fails.
 * The private licensed flag, shared with the static block, picks which r call checkGenuine makes.
 * main maps command words onto these methods, and forkUI and startCLI rerun main in a new JVM or a
 * generated shell.
 */
package com.zalvolin.lm;

import com.zalvolin.lm.ui.GUI;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;
import turboactivate.j;
import turboactivate.r;
import turboactivate.s;

public class LicenseManager {
    /**
     * The static block sets this to true, so the first checkGenuine call that gets a result takes
     * the r.d() branch. After that call the flag is false, so later non-silent calls with an
     * unexpired date take the r.a branch instead.
     */
    private static boolean licensed = false;
    
    static {
        // Any failure here leaves as an Error, so class initialization fails and the class can't
        // be used.
        loadNativeLibrary();
        licensed = true;
    }
    
    /**
     * Uses the feature's displayName, not its enum name; a null feature throws
     * NullPointerException.
     */
    public static String getUnlicensedMessage(Feature feature) {
        return String.format("The %s has not been licensed for this machine. Please see http://www.vendor.example/buy for licensing options.", feature.displayName);
    }
    
    public static void throwUnlicensed(Feature feature) {
        throw new UnlicensedException(getUnlicensedMessage(feature));
    }
    
    /**
     * True only for j.Genuine or j.GenuineFeaturesChanged. An s failure returns false and leaves
     * licensed as it was. silent true, a past expiry or the epoch fallback date all force r.d().
     */
    public static boolean checkGenuine(boolean silent) {
        j ret;
        
        try {
            // Passes false so that readExpireDate doesn't call checkGenuine back and recurse
            // without end.
            Date expire = readExpireDate(false);
            if (!licensed && !silent && !expire.before(new Date())) {
                // Contact the servers every day when the license expires within a week, otherwise every 14 days
                Calendar cal = Calendar.getInstance();
                // Example: an expiry 3 days away falls before now plus 7 days and gives 1, while
                // an expiry 30 days away gives 14.
                cal.add(Calendar.DATE, 7);
                int immediate;
                if (expire.before(cal.getTime())) {
                	immediate = 1;
                } else {
                	immediate = 14;
                }
            	ret = r.a(immediate, 7, false, true);
            } else {
            	ret = r.d();
            }
            
            licensed = false;
            
			return ret == j.Genuine || ret == j.GenuineFeaturesChanged;
        } catch (s e) {
            return false;
        }
    }
    
    public static boolean isFeatureLicensed(Feature feature) {
        return checkFeature(feature, false);
    }
    
    /**
     * With silent false the license must be unexpired, and isExpired already runs checkGenuine.
     * With silent true the expiry is skipped and checkGenuine is called directly. In both cases
     * the value r.a gives for featureKey, "0" by default, must start with '1'.
     */
    private static boolean checkFeature(Feature feature, boolean silent) {
        Objects.requireNonNull(feature, "feature");
        try {
        	if (silent || !isExpired()) {
        		if (!silent || checkGenuine(false)) {
        			if (r.a(feature.featureKey, "0").charAt(0) == '1') {
        		        return true;
        		    }
        		}
        	}
        } catch (UnsupportedEncodingException | s e) {
        }
        return false;
    }

    public static boolean isActivated() {
        try {
        	return r.c();
        } catch (s e) {
            return false;
        }
    }
    
    public static boolean isGenuine() {
        return checkGenuine(false);
    }
    
    /**
     * A date equal to now counts as expired, because after is strict. A non-genuine license yields
     * the epoch date and so true.
     */
    public static boolean isExpired() {
        Date expireDate = readExpireDate(true);
        if (expireDate.after(new Date())) {
            return false;
        }
        return true;
    }
    
    /**
     * Never null: the epoch, new Date(0), stands for no genuine license, no stored date or an
     * unparsable one.
     */
    public static Date getExpireDate() {
        return readExpireDate(true);
    }
    
	/**
	 * check true requires checkGenuine(false) first. The value is parsed as yyyy-MM-dd in the
	 * default time zone, so "2030-01-15" becomes local midnight of that day. A missing value, an s
	 * failure or a parse error falls through to the epoch.
	 */
	private static Date readExpireDate(boolean check) {
        if (!check || checkGenuine(false)) {
            try {
            	String expireDateStr;
            	if ((expireDateStr = r.a("expire_date", null)) != null) {
                    // A new formatter on every call, since SimpleDateFormat keeps mutable parse
                    // state and shouldn't be shared between threads.
                    return new SimpleDateFormat("yyyy-MM-dd").parse(expireDateStr);
                }
            } catch (UnsupportedEncodingException | s | ParseException e) {
                // Ignore
            }
        }
        return new Date(0);
    }
    
    public static String getPackage() {
        if (checkGenuine(false)) {
            try {
            	return r.a("package", null);
            } catch (UnsupportedEncodingException | s e) {
                // Ignore
            }
        }
        return null;
    }
    
    /**
     * Finds the directory or jar the class was loaded from by fetching its own .class resource and
     * trimming the URL. Any result that isn't a file URL throws IOException.
     */
    private static File getClasspathRoot(Class<?> clazz) throws IOException {
        URL url = clazz.getResource(clazz.getSimpleName() + ".class");
        if (url.getProtocol().equals("bundleresource")) {
            // Eclipse bundle URLs are resolved through the Eclipse platform
            try {
                // Looked up by reflection, so the Eclipse runtime is needed only when such URLs
                // occur. Any failure, including its absence, becomes an IOException.
                Class<?> platformClass = Class.forName("org.eclipse.core.runtime.Platform");
                Method resolveMethod = platformClass.getMethod("resolve", URL.class);
                url = (URL) resolveMethod.invoke(null, url);
            } catch (Throwable t) {
                throw new IOException(t.getMessage(), t);
            }
        }
        if ( url.getProtocol().equals("jar") ) {
            String path = url.getPath();
            // Example: the jar path file:/opt/lm.jar!/com/zalvolin/lm/LicenseManager.class is cut
            // at the last '!' to file:/opt/lm.jar.
            String pureUrlStr = path.substring(0, path.lastIndexOf('!'));
            url = new URL(pureUrlStr);
        } else if ( url.getProtocol().equals("file") ) {
            String urlStr = url.toString();
            // Example: file:/work/classes/com/zalvolin/lm/LicenseManager.class is cut before the
            // package path, leaving file:/work/classes/.
            String pureUrlStr = urlStr.substring(0, urlStr.indexOf(clazz.getName().replace('.', '/') + ".class"));
            url = new URL(pureUrlStr);
        }
        if (!url.getProtocol().equals("file")) {
            throw new IOException("Cannot determine classpath containing the class " + clazz.getName());
        }
        return new File(url.getFile());
    }
    
    /**
     * Builds a -cp value: absolute paths joined with ':' or ';' by platform, and an empty string
     * for an empty collection.
     */
    private static String joinPaths(Collection<File> paths) {
        StringBuilder sb = new StringBuilder();
        for (File f : paths) {
        	if (sb.length() > 0) {
        		sb.append(File.pathSeparatorChar);
        	}
        	sb.append(f.getAbsolutePath());
        }
        return sb.toString();
    }
    
    @SneakyThrows
    public static void forkUI() {
        File java = new File(System.getProperty("java.home"), "bin/java");
        if (!java.exists()) {
        	throw new FileNotFoundException(java.getAbsolutePath());
        }
        // A set, so the classpath lists a root once when this class and JNA's NativeLibrary come
        // from the same place.
        Set<File> paths = new HashSet<>();
        paths.add(getClasspathRoot(LicenseManager.class));
        paths.add(getClasspathRoot(NativeLibrary.class));
        List<String> args = new ArrayList<>();
        args.add(java.getAbsolutePath());
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("mac")) {
        	args.add("-Xdock:name=RoboVM License Manager");
        	// Also try to set the application icon
        	try {
        		// -Xdock:icon needs a file path, so the resource is copied out first. Any failure,
        		// such as a missing resource, just leaves the icon option out.
        		try (InputStream in = LicenseManager.class.getResourceAsStream("/images/icon.icns")) {
            		Path tmpIcon = Files.createTempFile("icon", ".icns");
            		Files.copy(in, tmpIcon, StandardCopyOption.REPLACE_EXISTING);
            		args.add("-Xdock:icon=" + tmpIcon.toFile().getAbsolutePath());
        		}
        	} catch (Throwable t) {
        		// Ignore
        	}
        }
        args.add("-cp");
        args.add(joinPaths(paths));
        args.add(LicenseManager.class.getName());
        args.add("ui");
        new ProcessBuilder(args.toArray(new String[args.size()])).start();
    }
    
    /**
     * Writes a temporary bin folder holding a bash wrapper that runs main with the wrapper's
     * arguments, plus the executable from the /cli resource. It then runs that executable with the
     * console's stdin, stdout and stderr and blocks until it exits.
     */
    @SneakyThrows
    public static void startCLI() {
        File java = new File(System.getProperty("java.home"), "bin/java");
        if (!java.exists()) {
        	throw new FileNotFoundException(java.getAbsolutePath());
        }
        Set<File> paths = new HashSet<>();
        paths.add(getClasspathRoot(LicenseManager.class));
        paths.add(getClasspathRoot(NativeLibrary.class));
        StringBuilder script = new StringBuilder();
        // Java binary followed by -cp <classpath>
        script.append(String.format("'%s'", java.getAbsolutePath()));
        script.append(" -cp ");
        // Single quotes keep the classpath one shell word even when a folder name has spaces.
        script.append(String.format(" '%s' ", joinPaths(paths)));
        // Main class
        script.append(LicenseManager.class.getName());
        // "$@" forwards each of the wrapper's arguments, quoted separately, to main.
        script.append(" \"$@\"");
        // Write the script and cli to a temp folder
        Path tmp = Files.createTempDirectory("robovm-lm");
        Path bin = tmp.resolve("bin");
        bin.toFile().mkdirs();
        try (PrintStream out = new PrintStream(bin.resolve("robovm-lm").toFile())) {
            out.println("#!/bin/bash");
            out.println(script.toString());
        }
        bin.resolve("robovm-lm").toFile().setExecutable(true);
        try (InputStream in = LicenseManager.class.getResourceAsStream("/cli")) {
            // The folder is new, so copying without REPLACE_EXISTING can't clash; a missing /cli
            // resource makes the copy throw.
            Files.copy(in, bin.resolve("cli"));
        }
        bin.resolve("cli").toFile().setExecutable(true);
        System.err.println("Running RoboVM License Manager CLI from folder " + tmp.toString());
        System.err.println("Type 'robovm-lm -h' for help");
        System.err.println("Type 'exit' to exit this shell");
        ProcessBuilder pb = new ProcessBuilder(bin.resolve("cli").toFile().getAbsolutePath());
        pb.redirectOutput(Redirect.INHERIT);
        pb.redirectError(Redirect.INHERIT);
        pb.redirectInput(Redirect.INHERIT);
        pb.start().waitFor();
    }
    
    /**
     * Prints the optional error and the help to stderr, then exits with status 1 after an error or
     * 0 otherwise. It never returns, which main relies on, for example to stop before reading
     * args[0] of an empty array.
     */
    private static void printUsage(String error) {
    	if (error != null) {
    		System.err.println(error);
    	}
        System.err.println("RoboVM License Manager");
        System.err.println("Usage: robovm-lm <command> [options]");
        System.err.println("Commands:");
        System.err.println("  activate [...]");
        System.err.println("      <key>                 Activates a RoboVM license on this computer using\n" +
        		           "                            the specified product key.");
        System.err.println("      -request <key> < file> Creates an activation request using the specified\n" +
        				   "                            product key for offline activation and saves it to\n" +
        		           "                            the specified file.");
        System.err.println("      -response < file>      Activates a RoboVM license on this computer using\n" +
        		           "                            the specified activation response file.");
        
        System.err.println("  deactivate [-erasekey]    Deactivates the current RoboVM license on this\n" +
                           "                            computer. Specify the -erasekey opton to also erase\n" +
                           "                            the product key.");

        System.err.println("  isactivated               Checks whether this computer has been activated.");
        System.err.println("  isgenuine                 Checks whether the computer is genuinely activated\n" +
        				   "                            by verifying with the license servers.");
        System.err.println("  printkey                  Prints the currently used product key.");
        System.err.println("  printlicense              Prints info on the the currently used license.");
        System.err.println("  ui                        Launches the license manager GUI.");
        System.exit(error != null ? 1 : 0);
    }
    
    /**
     * args[0] is the command. A missing option index ends in the missing-option message; any other
     * throwable prints its message, or its toString when it has none, with exit status 1.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            printUsage(null);
        }
        String cmd = args[0];
        try {
            switch (cmd) {
            case "help":
            case "-help":
            case "-h":
                printUsage(null);
                break;
            case "isactivated":
            	System.out.println(r.c());
                break;
            case "isgenuine":
                System.out.println(r.d());
                break;
            case "activate":
            	// Example: activate -request KEY out.req checks KEY with r.c before passing
            	// out.req to r.a. A bare activate fails on args[1] and reports a missing option.
            	if (args[1].equals("-request")) {
            		if (!r.c(args[2])) {
            			throw new RuntimeException("Invalid product key");
            		}
            		r.a(args[3]);
            	} else if (args[1].equals("-response")) {
            		r.b(args[2]);
            	} else {
            		activate(args[1]);
            	}
                System.out.println("Success!");
                break;
            case "deactivate":
                // Only an exact second word -erasekey passes true; a bare deactivate passes false.
                r.a(args.length > 1 && args[1].equals("-erasekey"));
                System.out.println("Success!");
                break;
            case "printkey":
                System.out.println(getProductKey());
                break;
            case "printlicense":
                // silent true makes checkGenuine use r.d() whatever the expiry. A failure exits
                // here through printUsage.
                if (!checkGenuine(true)) {
                    printUsage("No genuine license found");
                }
                String key = getProductKey();
            	System.out.println("ProductKey: " + key);
                System.out.println("ExpireDate: " + getExpireDate());
                System.out.println("IsExpired: " + isExpired());
                System.out.println("Package: " + getPackage());
                for (Feature f : Feature.values()) {
                	// Prints each enum name and uses the silent check, so features are reported
                	// without regard to expiry.
                	System.out.println("  " + f + ": " + checkFeature(f, true));
                }
                break;
            case "ui":
                GUI.launch(true);
                break;
            case "forkui":
                forkUI();
                break;
            case "startcli":
                startCLI();
                break;
            default:
                printUsage("Unknown command '" + cmd + "'");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            printUsage("Missing required option for command '" + cmd + "'");
        } catch (Throwable t) {
            printUsage(t.getMessage() != null ? t.getMessage() : t.toString());
        }
    }
    
    /**
     * Returns r.b() with one trailing '\0' removed, so "ABC\0" becomes "ABC". An
     * UnsupportedEncodingException or s gives null.
     */
    public static String getProductKey() {
    	try {
        	String pKey;
        	// Strip a trailing null character from the returned key
        	if ((pKey = r.b()).charAt(pKey.length() - 1) == '\0') {
        		pKey = pKey.substring(0, pKey.length() - 1);
        	}
        	return pKey;
    	} catch (UnsupportedEncodingException | s e) {
    		// Ignore
    	}
    	return null;
    }
    
    // Licensing methods

	public static void activate(String productKey) {
	    // Validation by r.c is skipped when the requested key equals the current one, then r.a()
	    // runs. An invalid new key throws a plain RuntimeException, while an s failure becomes a
	    // LicenseException that keeps its message and cause.
	    try {
	    	// Check if product key is already set to the specified value
	    	boolean match = false;
	    	String pk = getProductKey();
	    	if (pk != null && pk.equals(productKey)) {
	    		match = true;
	    	}
	    	if (!match) {
	    		// Try to validate the product key
	    		if (!r.c(productKey)) {
	    			throw new RuntimeException("Invalid product key");
	    		}
	    	}
	    	r.a();
	        return;
	    } catch (s e) {
	        throw new LicenseException(e.getMessage(), e);
	    }
	}
	
	/**
	 * The cause-only constructor makes the wrapper's message the cause's toString.
	 */
	public static void deactivate(boolean deleteKey) {
	    try {
	    	r.a(deleteKey);
	        return;
	    } catch (s e) {
	        throw new LicenseException(e);
	    }
	}
    
    // Library loading
    
    private static void loadNativeLibrary() {
    	// Initializes JNA first. Unless r.b is already set, it then extracts this platform's
    	// library and ta.dat into a fresh temporary folder and hands that folder to r.d. An
    	// IOException or s becomes an Error.
    	try {
    		String oldNoSys = System.getProperty("jna.nosys");
    		try {
    			// With jna.nosys true, JNA uses its bundled native support instead of a
    			// system-installed copy. The property counts only while Native first initializes.
    			System.setProperty("jna.nosys", "true");
    			// Trigger JNA's initialisation while jna.nosys is set
    			@SuppressWarnings("unused")
                boolean isProtected = Native.isProtected();
    		} finally {
    			// A previous value is restored, but a property that was unset stays true.
    			if (oldNoSys != null) {
    				System.setProperty("jna.nosys", oldNoSys);
    			}
    		}
    		if (r.b != null) {
    			// Already loaded
    			return;
    		}
    		// On macOS one library is used with no architecture check. Elsewhere os.arch must
    		// fully match amd64, x86_64, x86-64, i386 or x86, so i686 throws.
    		String osname = System.getProperty("os.name").toLowerCase();
	        String arch = System.getProperty("os.arch").toLowerCase();
	        
	        String libName = "TurboActivate";

	        String libResourcePath;
	        String extractedLibPath;

	        if (osname.startsWith("mac") || osname.startsWith("darwin")) {
	            libResourcePath = "/ta/macosx/ta.dylib";
	            extractedLibPath = "mac/lib" + libName + ".dylib";
	        } else {
	            String arch2;
	            if (arch.matches("amd64|x86[-_]64")) {
	                arch2 = "amd64";
	            } else if (arch.matches("i386|x86")) {
	                arch2 = "i386";
	            } else {
	                throw new Error("Unsupported arch: " + System.getProperty("os.arch"));
	            }
	            if (osname.startsWith("linux")) {
	                libResourcePath = "/ta/linux/" + arch2 + "/ta.so";
	                extractedLibPath = "linux-" + arch2 + "/lib" + libName + ".so";
	            } else if (osname.startsWith("windows")) {
	            	String windowsArch;
	            	// Example: Windows on amd64 maps to x64, giving /ta/windows/x64/ta.dll
	            	// extracted under win-x64.
	            	if (arch2.equals("amd64")) {
	            		windowsArch = "x64";
	            	} else {
	            		windowsArch = "x86";
	            	}
	                libResourcePath = "/ta/windows/" + windowsArch + "/ta.dll";
	                extractedLibPath = "win-" + windowsArch + "\\" + libName + ".dll";
	            } else {
	                throw new Error("Unsupported OS: " + System.getProperty("os.name"));
	            }
	        }
	        
	        Path tmpDir = Files.createTempDirectory("robovm-ta");
	        Path p = tmpDir.resolve(extractedLibPath);
	        // The library goes into a per-platform subfolder such as linux-amd64, while the data
	        // file is copied to the folder root.
	        p.getParent().toFile().mkdirs();
	        try (InputStream in = LicenseManager.class.getResourceAsStream(libResourcePath)) {
	        	// getResourceAsStream gives null for a missing resource; the UnsatisfiedLinkError
	        	// is an Error, so it passes the IOException catch below.
	        	if (in == null) {
	        		throw new UnsatisfiedLinkError("Library not found at " + libResourcePath);
	        	}
	        	Files.copy(in, tmpDir.resolve(extractedLibPath));
	        }
	        
	        // Also copy TurboActivate.dat to the same folder
	        try (InputStream in = LicenseManager.class.getResourceAsStream("/ta/ta.dat")) {
	        	if (in == null) {
	        		throw new UnsatisfiedLinkError("Library data not found at /ta/ta.dat");
	        	}
	        	Files.copy(in, tmpDir.resolve("TurboActivate.dat"));
	        }
	        
	        // r.b is read right after this call to build the data file path. On later calls it is
	        // non-null, which makes the method return early.
	        r.d(tmpDir.toFile().getAbsolutePath());
	        r.e(r.b + "TurboActivate.dat");
	        r.a = "YOUR_VERSION_GUID";
    	} catch (IOException | s e) {
    		throw new Error(e);
    	}
    }
}
