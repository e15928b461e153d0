package com.zalvolin.ibintegrator.codegen;

import java.io.File;

public final class Context {
    boolean invoked;
    private XcodeProjectManager target;

    public Context(XcodeProjectManager target) {
        this.target = target;
        this.invoked = false;
    }

    public final void generateCode(ObjcWriter codeGenerator) {
        invoked = true;
        this.target.addSource(codeGenerator);
    }

    public final void transferFiles(File srcDir, File dstDir) {
        invoked = true;
        this.target.addResource(srcDir, dstDir);
    }

    public final File getOutputFile(File pathInRoboVMWorkDir) {
        invoked = true;
        return this.target.removeOutputFor(pathInRoboVMWorkDir);
    }

    public final File getResourceFile(File otherFileNextToProcessedFile) {
        invoked = true;
        return this.target.removeIfRegistered(otherFileNextToProcessedFile);
    }

    public final void copyFile(File file) {
        invoked = true;
        this.target.removeFilesUnder(file.toPath());
    }

    public final void processFile(File inputFile) {
        invoked = true;
        this.target.setInfoPlistFile(inputFile);
    }
}
