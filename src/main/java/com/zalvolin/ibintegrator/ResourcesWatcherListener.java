/*
 * Converts resource watcher callbacks into tasks run through the Xcode project session with
 * runInSession. Creations and deletions reach the integrator, while modifications are dropped here
 * entirely, so an edit to a storyboard or image triggers no project update. Runnables from the
 * watcher are wrapped in ResourcesRunnableTask.
 */
package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.FileChangeListener;

import java.io.File;

final class ResourcesWatcherListener implements FileChangeListener {
    final IBIntegrator integrator;

    ResourcesWatcherListener(IBIntegrator integrator) {
        this.integrator = integrator;
    }

    @Override
    public final void submit(Runnable runnable) {
        integrator.xcodeProject.runInSession(new ResourcesRunnableTask(this, runnable));
    }

    @Override
    public final void onModified(File file) {
        // modifications of resources are not handled
    }

    @Override
    public final void onDeleted(File file, boolean isDirectory) {
        integrator.xcodeProject.runInSession(new ResourcesDeletedTask(this, file, isDirectory));
    }

    @Override
    public final void onCreated(File file) {
        integrator.xcodeProject.runInSession(new ResourcesCreatedTask(this, file));
    }
}
