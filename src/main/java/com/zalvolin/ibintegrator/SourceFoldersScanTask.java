/*
 * Full rescan queued by setClasspath. For each current source folder it lists every .class file
 * recursively and feeds it through classesModified, which regenerates or removes the matching
 * output.
 */
package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.Context;
import com.zalvolin.ibintegrator.codegen.Handler;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

final class SourceFoldersScanTask implements Handler {
    private IBIntegrator integrator;

    SourceFoldersScanTask(IBIntegrator integrator) {
        this.integrator = integrator;
    }

    @Override
    public final void handle(Context context) {
        // rescan all class files in the source folders
        for (File folder : integrator.sourceFolders) {
            // A folder that vanished after setSourceFolders validated it is skipped instead of
            // failing the whole scan.
            if (!folder.exists() || !folder.isDirectory()) {
                continue;
            }

            // commons-io matches the extension without its dot, so "class" selects Foo.class and
            // Foo$Inner.class alike; true includes subdirectories.
            Iterator<File> classFileIter = FileUtils.listFiles(folder, new String[]{"class"}, true).iterator();
            while (classFileIter.hasNext()) {
                File classFile = classFileIter.next();
                integrator.classesModified(context, classFile);
            }
        }
    }
}
