/*
 * Queued work item that hands a changed file under a source folder to the integrator's
 * modification handler once the project session executes it.
 */
package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.Context;
import com.zalvolin.ibintegrator.codegen.Handler;

import java.io.File;

final class ClassesModifiedTask implements Handler {
    private File file;
    private ClassesWatcherListener owner;

    ClassesModifiedTask(ClassesWatcherListener listener, File file) {
        owner = listener;
        this.file = file;
    }

    @Override
    public final void handle(Context context) {
        owner.integrator.classesModified(context, file);
    }
}
