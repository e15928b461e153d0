/*
 * Adapts a runnable submitted by the resources watcher into a session handler, so it runs through
 * the project session like the resource event tasks.
 */
package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.Context;
import com.zalvolin.ibintegrator.codegen.Handler;

final class ResourcesRunnableTask implements Handler {
    private Runnable runnable;
    private ResourcesWatcherListener owner;

    ResourcesRunnableTask(ResourcesWatcherListener listener, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void handle(Context context) {
        // delegate to runnable
        runnable.run();
    }
}
