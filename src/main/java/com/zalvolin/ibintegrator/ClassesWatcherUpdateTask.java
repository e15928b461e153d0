/*
 * Session task that replaces the classes watcher's roots with the integrator's current source
 * folder set. setSourceFolders queues it after storing the folders.
 */
package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.Context;
import com.zalvolin.ibintegrator.codegen.Handler;

final class ClassesWatcherUpdateTask implements Handler {
    private IBIntegrator integrator;

    ClassesWatcherUpdateTask(IBIntegrator integrator) {
        this.integrator = integrator;
    }

    @Override
    public final void handle(Context context) {
        integrator.classesWatcher.updateRoots(integrator.sourceFolders);
    }
}
