/*
 * Callbacks for file changes, plus an executor for queued watch processing.
 */
package com.zalvolin.ibintegrator.codegen;

import java.io.File;

public interface FileChangeListener {
    void submit(Runnable task);

    void onCreated(File file);

    void onModified(File file);

    void onDeleted(File file, boolean isDirectory);
}
