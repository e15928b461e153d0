// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.log;

/** Logs to stdout (debug, info) and stderr (warn, error); debug only when enabled. */
public class ConsoleLogger implements Logger {
    private final boolean debugEnabled;

    public ConsoleLogger(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }

    public void debug(String format, Object... args) {
        if (debugEnabled) {
            System.out.println("[DEBUG] " + format(format, args));
        }
    }

    public void info(String format, Object... args) {
        System.out.println("[INFO] " + format(format, args));
    }

    public void warn(String format, Object... args) {
        System.err.println("[WARNING] " + format(format, args));
    }

    public void error(String format, Object... args) {
        System.err.println("[ERROR] " + format(format, args));
    }
}
