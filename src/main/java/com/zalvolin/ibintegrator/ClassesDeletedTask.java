/*
 * Queued work item that carries a deleted path and its directory flag into the integrator's
 * deletion handler when the project session runs it.
 */
package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.Context;
import com.zalvolin.ibintegrator.codegen.Handler;

import java.io.File;

final class ClassesDeletedTask implements Handler {
    private File file;
    /**
     * Captured when the event arrives, because the deleted path can no longer be checked on disk.
     */
    private boolean directory;
    private ClassesWatcherListener owner;

    ClassesDeletedTask(ClassesWatcherListener listener, File file, boolean directory) {
        owner = listener;
        this.file = file;
        this.directory = directory;
    }

    @Override
    public final void handle(Context context) {
        owner.integrator.classesDeleted(context, file, directory);
    }
}
