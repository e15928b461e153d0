// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.clazz;

import java.io.File;

/** A class path entry (directory or archive). */
public class Path {
    private final File file;

    public Path(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
