/*
 * Looks up method debug information for classes compiled under a RoboVM Config. loadMethods finds
 * the class through the Config, turns the path of its .ll file into a sibling path ending in
 * "dbg", parses that file with DebugInfoFile and caches the resulting list per class name.
 * findMethod then scans that list for a method with a given name and descriptor. The static isX
 * helpers test single access-flag bits in a modifier int, and the extract helpers split a string
 * of the form "[J]pkg.Class.method(descriptor)" into class, method and descriptor.
 */
package com.zalvolin.debug.compiler;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.config.Config;

public class CompilerConfig {

    private static int LOW_16_BITS_MASK = 65535;
    private static int MASK_BITS_16_18 = 458752;

    private static int ZERO = 0;
    private static int BIT_16 = 65536;
    private static int BIT_17 = 131072;
    private static int BITS_16_17 = 196608;
    private static int BIT_18 = 262144;
    private static int BIT_20 = 1048576;
    private static int BIT_21 = 2097152;
    private static int BIT_22 = 4194304;
    private static int MASK_BITS_28_29 = 805306368;
    private static int ZERO_ALT = 0;
    private static int BIT_28 = 268435456;
    private static int BIT_29 = 536870912;
    private static int MASK_BITS_28_29_ALT = 805306368;

    private static int ACC_PUBLIC = 1;
    private static int ACC_PRIVATE = 2;
    private static int ACC_PROTECTED = 4;
    private static int ACC_STATIC = 8;
    private static int ACC_FINAL = 16;
    private static int ACC_SYNCHRONIZED = 32;
    private static int ACC_SUPER = 32;
    private static int ACC_VOLATILE = 64;
    private static int ACC_BRIDGE = 64;
    private static int ACC_VARARGS = 128;
    private static int ACC_TRANSIENT = 128;
    private static int ACC_NATIVE = 256;
    private static int ACC_INTERFACE = 512;
    private static int ACC_ABSTRACT = 1024;
    private static int ACC_STRICT = 2048;
    private static int ACC_SYNTHETIC = 4096;
    private static int ACC_ANNOTATION = 8192;
    private static int ACC_ENUM = 16384;

    private static int INDEX_1 = 1;
    private static int INDEX_2 = 2;
    private static int INDEX_3 = 3;
    private static int INDEX_4 = 4;
    private static int INDEX_5 = 5;
    private static int INDEX_6 = 6;
    private static int INDEX_7 = 7;
    private static int INDEX_8 = 8;
    private static int INDEX_9 = 9;

    private static int FLAG_BIT_0 = 1;
    private static int FLAG_BIT_1 = 2;
    private static int FLAG_BIT_2 = 4;
    private static int FLAG_BIT_3 = 8;
    private static int FLAG_BIT_4 = 16;
    private static int FLAG_BIT_5 = 32;
    private static int FLAG_BIT_6 = 64;
    private static int FLAG_BIT_7 = 128;
    private static int FLAG_BIT_8 = 256;
    private static int FLAG_BIT_9 = 512;
    private static int FLAG_BIT_10 = 1024;

    private static int LEVEL_0 = 0;
    private static int LEVEL_1 = 1;
    private static int LEVEL_2 = 2;
    private static int LEVEL_3 = 3;
    private static int LEVEL_MAX = 3;

    private static int OPTION_1 = 1;
    private static int OPTION_2 = 2;
    private static int OPTION_3 = 3;
    private static int OPTION_BIT_2 = 4;
    private static int OPTION_BIT_3 = 8;
    private static int OPTION_BIT_4 = 16;
    private static int OPTION_BIT_5 = 32;
    private static int OPTION_BIT_6 = 64;
    private static int OPTION_BIT_7 = 128;
    private static int OPTION_BIT_8 = 256;
    private static int LOW_2_BITS_MASK = 3;

    private static int MODE_1 = 1;
    private static int MODE_2 = 2;
    private static int MODE_3 = 3;
    private static int MODE_BIT_2 = 4;
    private static int MODE_BIT_3 = 8;
    private static int MODE_BIT_4 = 16;
    private static int MODE_BIT_5 = 32;
    private static int MODE_BIT_6 = 64;
    private static int MODE_BIT_7 = 128;
    private static int MODE_BIT_8 = 256;
    private static int MODE_BIT_9 = 512;
    private static int MODE_BIT_10 = 1024;
    private static int MODE_BIT_11 = 2048;
    private static int MODE_BIT_12 = 4096;
    private static int MODE_BIT_13 = 8192;
    private static int MODE_BIT_14 = 16384;

    private static int KIND_1 = 1;
    private static int KIND_2 = 2;
    private static int KIND_3 = 3;
    private static int KIND_4 = 4;
    private static int KIND_5 = 5;
    private static int KIND_6 = 6;
    private static int KIND_7 = 7;
    private static int KIND_8 = 8;

    /**
     * Cache of method debug information, keyed by class name.
     */
    private Map debugInfoCache;
    private Config config;

    public CompilerConfig(Config config) {
        debugInfoCache = new HashMap();
        this.config = config;
    }

    /**
     * Returns the method debug information for the class with the given
     * class name.
     * 
     * @param className the name of the class
     * @return the list of {@link MethodDebugInfo} objects of the class;
     *         otherwise {@link Collections#emptyList()} if no debug information
     *         for this class could be loaded
     */
    public final List loadMethods(String className) {
        // Only successful parses are cached. A class that can't be loaded, or whose file can't be
        // read, returns an empty list without a cache entry, so each later call tries again.
        if (debugInfoCache.containsKey(className)) {
            return (List) debugInfoCache.get(className);
        }

        Clazz clazz = config.getClazzes().load(className);
        if (clazz == null) {
            return Collections.emptyList();
        }

        // Drops the last two characters of the path and appends "dbg", which assumes a two-letter
        // extension: "/out/Foo.ll" becomes "/out/Foo.dbg".
        String llFilePath = config.getLlFile(clazz).getAbsolutePath();
        String debugFilePath = llFilePath.substring(0, llFilePath.length() - 2) + "dbg";
        try {
            // This FileUtils overload reads with the platform default charset.
            String contents = FileUtils.readFileToString(new File(debugFilePath));
            List methods = DebugInfoFile.parse(contents);

            // The cached list is the same instance returned to callers, so any change a caller
            // makes to it is seen by later calls for the same class.
            debugInfoCache.put(className, methods);

            return methods;
        } catch (IOException e) {
            // A missing or unreadable debug file is logged and treated like a class with no debug
            // information instead of being propagated.
            config.getLogger().error("Couldn't read method debug information for %s", className);
            return Collections.emptyList();
        }
    }

    /**
     * Returns the method debug information for the given method
     * 
     * @param className the class name of the method
     * @param methodName the name of the method
     * @param methodDescription the method descriptor
     * @return the {@link MethodDebugInfo} object of the method;
     *         otherwise <code>null</code> if no debug information
     *         could be found for the method
     */
    public final MethodDebugInfo findMethod(String className, String methodName, String methodDescription) {
        // Empty covers both a class that couldn't be loaded and one without debug information, and
        // both give null.
        List methods = loadMethods(className);
        if (methods.isEmpty()) {
            return null;
        }

        MethodDebugInfo method;
        // Linear scan that returns the first entry whose name and descriptor both match exactly.
        // Overloads are told apart only by the descriptor, for example "(I)V" versus "(J)V".
        for (Iterator it = methods.iterator(); it.hasNext();) {
            method = (MethodDebugInfo) it.next();
            if (method.getName().equals(methodName) && method.getDescriptor().equals(methodDescription)) {
                return method;
            }
        }

        return null;
    }

    private static String extractClassName(String string) {
        if (string == null) return null;
        if (!string.startsWith("[J]")) return null;
        // For "[J]java.lang.String.valueOf(I)Ljava/lang/String;" the text between the prefix and
        // the first '(' is "java.lang.String.valueOf". Everything before its last dot, with dots
        // turned into slashes, gives "java/lang/String". A prefixed string with no '(' makes
        // substring throw StringIndexOutOfBoundsException.
        string = string.substring(3, string.indexOf('('));
        return string.substring(0, string.lastIndexOf('.')).replace('.', '/');
    }

    private static String extractMethodName(String string) {
        if (string == null) return null;
        if (!string.startsWith("[J]")) return null;
        string = string.substring(3, string.indexOf('('));
        // Takes the text after the last dot of the qualified name, which is "valueOf" for the
        // example above.
        return string.substring(string.lastIndexOf('.') + 1);
    }

    private static String extractDescriptor(String string) {
        if (string == null) return null;
        if (!string.startsWith("[J]")) return null;
        // Keeps everything from the first '(' on, including the return type, which is
        // "(I)Ljava/lang/String;" for the example above.
        return string.substring(string.indexOf('('));
    }

    private void addMethodInfo(String ownerName, MethodDebugInfo methodInfo) {
        // Appends to the list loadMethods returns, which is the cached list when the class loaded
        // successfully, so later findMethod calls see the new entry.
        List methods = loadMethods(ownerName);
        methods.add(methodInfo);
    }

    public CompilerConfig() {
    }

    public static boolean isInterface(int modifier) {
        // Each test masks one bit. With modifier 1537 (the public, interface and abstract bits),
        // 1537 & 512 is 512, so isInterface returns true.
        if ((modifier & ACC_INTERFACE) > 0)
            return true;
        return false;
    }

    public static boolean isAbstract(int modifier) {
        if ((modifier & ACC_ABSTRACT) > 0)
            return true;
        return false;
    }

    public static boolean isSynchronized(int modifier) {
        if ((modifier & ACC_SYNCHRONIZED) > 0)
            return true;
        return false;
    }

    public static boolean isNative(int modifier) {
        if ((modifier & ACC_NATIVE) > 0)
            return true;
        return false;
    }

    public static boolean isStatic(int modifier) {
        if ((modifier & ACC_STATIC) > 0)
            return true;
        return false;
    }

}
