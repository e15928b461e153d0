/*
 * Session task queued after a template file is copied, which registers the new file as a resource
 * of the given resource folder on the Context.
 */
package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.Context;
import com.zalvolin.ibintegrator.codegen.Handler;

import java.io.File;

final class NewFileTask implements Handler {
    private File resourceFolder;
    private File file;
    private IBIntegrator integrator;

    NewFileTask(IBIntegrator integrator, File resourceFolder, File file) {
        this.resourceFolder = resourceFolder;
        this.file = file;
    }

    @Override
    public final void handle(Context context) {
        context.addResource(resourceFolder, file);
    }
}
