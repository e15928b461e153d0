/*
 * Queued item that hands a newly created file under a resource folder to the integrator's resource
 * creation handler, which filters by type and by asset catalog membership.
 */
package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.Context;
import com.zalvolin.ibintegrator.codegen.Handler;

import java.io.File;

final class ResourcesCreatedTask implements Handler {
    private File file;
    private ResourcesWatcherListener owner;

    ResourcesCreatedTask(ResourcesWatcherListener listener, File file) {
        owner = listener;
        this.file = file;
    }

    @Override
    public final void handle(Context context) {
        owner.integrator.resourcesCreated(context, file);
    }
}
