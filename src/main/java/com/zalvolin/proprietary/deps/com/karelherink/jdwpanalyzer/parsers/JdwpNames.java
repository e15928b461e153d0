/*
 * Display names of the JDWP constants the decoders show beside their raw values: reference type
 * tags and class status bits (JDWP specification values).
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

public final class JdwpNames {

    private JdwpNames() {
    }

    public static String typeTag(byte tag) {
        switch (tag) {
            case 1: return "CLASS";
            case 2: return "INTERFACE";
            case 3: return "ARRAY";
            default: return "UNKNOWN";
        }
    }

    /** Status bits joined, e.g. 7 gives "VERIFIED PREPARED INITIALIZED". */
    public static String classStatus(int status) {
        String s = ((status & 1) != 0 ? " VERIFIED" : "") + ((status & 2) != 0 ? " PREPARED" : "")
                + ((status & 4) != 0 ? " INITIALIZED" : "") + ((status & 8) != 0 ? " ERROR" : "");
        return s.trim();
    }
}
