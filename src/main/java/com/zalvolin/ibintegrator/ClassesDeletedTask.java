package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.Context;
import com.zalvolin.ibintegrator.codegen.Handler;

import java.io.File;

final class ClassesDeletedTask implements Handler {
    private File file;
    private boolean deleted;
    private ClassesWatcherListener owner;

    ClassesDeletedTask(ClassesWatcherListener supr, File file, boolean delete) {
        owner = supr;
        this.file = file;
        deleted = delete;
    }

    @Override
    public final void handle(Context context) {
        owner.integrator.classesDeleted(context, file, deleted);
    }
}
