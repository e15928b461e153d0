package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.Context;
import com.zalvolin.ibintegrator.codegen.Handler;

import java.io.File;

final class NewFileTask implements Handler {
    private File resourceFolder;
    private File file;
    private IBIntegrator integrator;

    NewFileTask(IBIntegrator supr, File res, File file) {
        resourceFolder = res;
        this.file = file;
    }

    @Override
    public final void handle(Context context) {
        context.addResource(resourceFolder, file);
    }
}
