/*
 * Queued work item that, when the Xcode project session runs it, passes a newly created file under
 * a source folder to the integrator's creation handler.
 */
package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.Context;
import com.zalvolin.ibintegrator.codegen.Handler;

import java.io.File;

final class ClassesCreatedTask implements Handler {
    private File file;
    private ClassesWatcherListener owner;

    ClassesCreatedTask(ClassesWatcherListener listener, File file) {
        owner = listener;
        this.file = file;
    }

    @Override
    public final void handle(Context context) {
        owner.integrator.classesCreated(context, file);
    }
}
