// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.log;

public interface Logger {
    Logger NULL_LOGGER = new Logger() {
        public void debug(String format, Object... args) {
        }

        public void info(String format, Object... args) {
        }

        public void warn(String format, Object... args) {
        }

        public void error(String format, Object... args) {
        }
    };

    void debug(String format, Object... args);

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String format, Object... args);
}
