/*
 * Target that produces a dynamic library: it adds Darwin install-name options to the
 * shared-library flags and strips symbols after the base install in non-debug builds.
 * FrameworkTarget subclasses it and swaps in its own install name.
 */
package com.zalvolin.compiler.target.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.OS;

public class DynamicLibTarget extends AbstractLibTarget {
    private static String typeName = "dynamiclib";
    
    @Override
    public String getType() {
        return typeName;
    }
    
    protected String getInstallName() {
        return "@rpath/" + config.getImageName();
    }

    @Override
    protected List getTargetCcArgs() {
        List args = new ArrayList(super.getTargetCcArgs());
        args.add("-shared");
        // On Darwin the install name is always passed, and 32-bit x86 additionally gets
        // -read_only_relocs suppress.
        if (config.getOs().getFamily() == OS.Family.darwin) {
            if (config.getArch() == Arch.x86) {
                args.add("-read_only_relocs");
                args.add("suppress");
            }
            args.add("-install_name");
            args.add(getInstallName());
        }        
        return args;
    }
    
    @Override
    protected void doInstall(File tmpDir, String executableName, File resourcesDir) {
        try {
            super.doInstall(tmpDir, executableName, resourcesDir);
            // Stripping runs only after the base install has placed the binary in tmpDir under
            // executableName.
            if (!config.isDebug()) {
                stripSymbols(tmpDir, executableName);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
