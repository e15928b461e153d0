/*
 * Display names of the JDWP constants the decoders show beside their raw values: event kinds,
 * reference type tags and class status bits (JDWP specification values).
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

public final class JdwpNames {

    private JdwpNames() {
    }

    public static String eventKind(byte kind) {
        switch (kind) {
            case 1: return "SINGLE_STEP";
            case 2: return "BREAKPOINT";
            case 3: return "FRAME_POP";
            case 4: return "EXCEPTION";
            case 5: return "USER_DEFINED";
            case 6: return "THREAD_START";
            case 7: return "THREAD_DEATH";
            case 8: return "CLASS_PREPARE";
            case 9: return "CLASS_UNLOAD";
            case 10: return "CLASS_LOAD";
            case 20: return "FIELD_ACCESS";
            case 21: return "FIELD_MODIFICATION";
            case 30: return "EXCEPTION_CATCH";
            case 40: return "METHOD_ENTRY";
            case 41: return "METHOD_EXIT";
            case 42: return "METHOD_EXIT_WITH_RETURN_VALUE";
            case 43: return "MONITOR_CONTENDED_ENTER";
            case 44: return "MONITOR_CONTENDED_ENTERED";
            case 45: return "MONITOR_WAIT";
            case 46: return "MONITOR_WAITED";
            case 90: return "VM_START";
            case 99: return "VM_DEATH";
            default: return "UNKNOWN";
        }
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
