/*
 * Wraps a runnable handed over by the classes watcher as a session handler, so the watcher's own
 * work runs through the project session like the file event tasks.
 */
package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.Context;
import com.zalvolin.ibintegrator.codegen.Handler;

final class ClassesRunnableTask implements Handler {
    private Runnable runnable;
    private ClassesWatcherListener owner;

    ClassesRunnableTask(ClassesWatcherListener listener, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void handle(Context context) {
        // delegate to runnable
        runnable.run();
    }
}
