// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.plugin;

import java.io.File;
import java.io.IOException;

import org.robovm.compiler.ModuleBuilder;
import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.llvm.Function;

import soot.SootMethod;

/** A compiler plug-in whose hooks do nothing unless overridden. */
public abstract class AbstractCompilerPlugin extends CompilerPlugin {
    @Override
    public void beforeClass(Config config, Clazz clazz, ModuleBuilder moduleBuilder) throws IOException {
    }

    @Override
    public void afterMethod(Config config, Clazz clazz, SootMethod method, ModuleBuilder moduleBuilder,
            Function function) throws IOException {
    }

    @Override
    public void afterClass(Config config, Clazz clazz, ModuleBuilder moduleBuilder) throws IOException {
    }

    @Override
    public void afterObjectFile(Config config, Clazz clazz, File objectFile) throws IOException {
    }
}
