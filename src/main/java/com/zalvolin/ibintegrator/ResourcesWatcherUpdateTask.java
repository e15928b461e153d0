/*
 * Session task that replaces the resources watcher's roots with the integrator's current resource
 * folder set. setResourceFolders queues it after validating and storing the folders.
 */
package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.Context;
import com.zalvolin.ibintegrator.codegen.Handler;

final class ResourcesWatcherUpdateTask implements Handler {
    private IBIntegrator integrator;

    ResourcesWatcherUpdateTask(IBIntegrator integrator) {
        this.integrator = integrator;
    }

    @Override
    public final void handle(Context context) {
        integrator.resourcesWatcher.updateRoots(integrator.resourceFolders);
    }
}
