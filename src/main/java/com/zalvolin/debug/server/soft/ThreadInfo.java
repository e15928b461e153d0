/*
 * Pairs an object with a raw pointer value, both fixed at construction, and maps numeric thread
 * state codes to names.
 */
package com.zalvolin.debug.server.soft;

public class ThreadInfo {

    private Object object;
    private long pointer;

    private static byte ZOMBIE = 0;
    private static byte RUNNING = 1;
    private static byte SLEEPING = 2;
    private static byte MONITOR = 3;
    private static byte WAIT = 4;

    public ThreadInfo(Object object, long pointer) {
        this.object = object;
        this.pointer = pointer;
    }

    public final Object getObject() {
        return this.object;
    }

    public final long getPointer() {
        return pointer;
    }

    public ThreadInfo() {
    }

    public static String stateName(int code) {
        // Codes 0 to 4 match the byte constants above; any other value, including a negative one,
        // yields UNKNOWN.
        switch (code) {
        case 0:
            return "ZOMBIE";
        case 1:
            return "RUNNING";
        case 2:
            return "SLEEPING";
        case 3:
            return "MONITOR";
        case 4:
            return "WAIT";
        default:
            return "UNKNOWN";
        }
    }

}
