/*
 * Wraps an XcodeProjectManager for handlers: each public method sets the invoked flag and then
 * passes its arguments unchanged to the matching manager call, returning the manager's result
 * where there is one.
 */
package com.zalvolin.ibintegrator.codegen;

import java.io.File;

public final class Context {
    /**
     * Package-visible; starts false and becomes true after any delegating call, and nothing shown
     * here clears it.
     */
    boolean invoked;
    private XcodeProjectManager target;

    public Context(XcodeProjectManager target) {
        this.target = target;
        this.invoked = false;
    }

    public final void addSource(ObjcWriter codeGenerator) {
        invoked = true;
        this.target.addSource(codeGenerator);
    }

    public final void addResource(File resourceFolder, File resource) {
        invoked = true;
        this.target.addResource(resourceFolder, resource);
    }

    public final File removeOutputFor(File classFile) {
        invoked = true;
        return this.target.removeOutputFor(classFile);
    }

    public final File removeResource(File resource) {
        invoked = true;
        return this.target.removeIfRegistered(resource);
    }

    public final void removeFilesUnder(File dir) {
        invoked = true;
        this.target.removeFilesUnder(dir.toPath());
    }

    public final void setInfoPlistFile(File infoPlist) {
        invoked = true;
        this.target.setInfoPlistFile(infoPlist);
    }
}
