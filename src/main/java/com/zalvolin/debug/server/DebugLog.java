package com.zalvolin.debug.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The debugger's log: timestamped, tagged lines handed to the sink that the launch plug-in installs
 * (see LogFileSink). Nothing is written while no sink is installed.
 */
public final class DebugLog {

    /**
     * Receives each finished log line.
     */
    public interface Sink {
        void write(String line);
    }

    private static volatile Sink sink;

    private DebugLog() {
    }

    /**
     * Installs the sink that receives all further lines.
     */
    public static void log(Sink newSink) {
        sink = newSink;
    }

    /**
     * Logs a message; with arguments the message is a String.format pattern.
     */
    public static void log(String tag, String format, Object... args) {
        Sink s = sink;
        if (s == null) {
            return;
        }
        String message = args == null || args.length == 0 ? format : String.format(format, args);
        s.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + tag + "] " + message);
    }

    /**
     * Logs a throwable with its stack trace.
     */
    public static void log(String tag, Throwable t) {
        if (sink == null) {
            return;
        }
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        log(tag, "%s", trace.toString().trim());
    }
}
