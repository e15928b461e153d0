/*
 * Receives change notifications from the source folder watcher and turns each one into a task that
 * is submitted with runInSession on the Xcode project manager. Modified, deleted and created
 * events each map to their own task type, and submitted runnables are wrapped in the same way.
 */
package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.FileChangeListener;

import java.io.File;

final class ClassesWatcherListener implements FileChangeListener {
    /**
     * Package-visible so that the task classes can reach the integrator through their owner.
     */
    final IBIntegrator integrator;

    ClassesWatcherListener(IBIntegrator integrator) {
        this.integrator = integrator;
    }

    @Override
    public final void submit(Runnable runnable) {
        integrator.xcodeProject.runInSession(new ClassesRunnableTask(this, runnable));
    }

    @Override
    public final void onModified(File file) {
        integrator.xcodeProject.runInSession(new ClassesModifiedTask(this, file));
    }

    @Override
    public final void onDeleted(File file, boolean isDirectory) {
        integrator.xcodeProject.runInSession(new ClassesDeletedTask(this, file, isDirectory));
    }

    @Override
    public final void onCreated(File file) {
        integrator.xcodeProject.runInSession(new ClassesCreatedTask(this, file));
    }
}
