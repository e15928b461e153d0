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
        XcodeProjectManager.access$3700(this.target, codeGenerator);
    }

    public final void transferFiles(File srcDir, File dstDir) {
        invoked = true;
        XcodeProjectManager.access$3800(this.target, srcDir, dstDir);
    }

    public final File getOutputFile(File pathInRoboVMWorkDir) {
        invoked = true;
        return XcodeProjectManager.access$3900(this.target, pathInRoboVMWorkDir);
    }

    public final File getResourceFile(File otherFileNextToProcessedFile) {
        invoked = true;
        return XcodeProjectManager.access$4000(this.target, otherFileNextToProcessedFile);
    }

    public final void copyFile(File file) {
        invoked = true;
        XcodeProjectManager.access$4100(this.target, file.toPath());
    }

    public final void processFile(File inputFile) {
        invoked = true;
        XcodeProjectManager.access$4200(this.target, inputFile);
    }
}
