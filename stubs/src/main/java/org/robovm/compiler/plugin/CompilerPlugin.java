// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.plugin;

import java.io.File;
import java.io.IOException;

import org.robovm.compiler.ModuleBuilder;
import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.llvm.Function;

import soot.SootMethod;

/** Called by the host for each class it compiles: beforeClass, afterMethod per method, afterClass, afterObjectFile. */
public abstract class CompilerPlugin extends Plugin {
    public abstract void beforeClass(Config config, Clazz clazz, ModuleBuilder moduleBuilder) throws IOException;

    public abstract void afterMethod(Config config, Clazz clazz, SootMethod method, ModuleBuilder moduleBuilder,
            Function function) throws IOException;

    public abstract void afterClass(Config config, Clazz clazz, ModuleBuilder moduleBuilder) throws IOException;

    public abstract void afterObjectFile(Config config, Clazz clazz, File objectFile) throws IOException;
}
