// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.target;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robovm.compiler.clazz.Path;
import org.robovm.compiler.config.Config;

/** A target: the host links the program with getCcArgs() into tmpDir/executableName, then calls install(). */
public abstract class AbstractTarget implements Target {
    protected Config config;

    @Override
    public void init(Config config) {
        this.config = config;
    }

    protected List<String> getTargetExportedSymbols() {
        return Collections.emptyList();
    }

    protected List<String> getTargetCcArgs() {
        return Collections.emptyList();
    }

    /** The linker arguments: the target's cc args and one -exported_symbol per exported symbol. */
    public List<String> getCcArgs() {
        List<String> args = new ArrayList<>(getTargetCcArgs());
        for (String s : getTargetExportedSymbols()) {
            args.add("-Wl,-exported_symbol,_" + s);
        }
        return args;
    }

    /** Where a class path archive goes, relative to the install dir. */
    public String getInstallRelativeArchivePath(Path path) {
        return "lib/" + path.getFile().getName();
    }

    /** Copies the linked tmpDir/executableName into installDir. */
    protected void doInstall(File installDir, String executableName, File resourcesDir) throws IOException {
        installDir.mkdirs();
        File dest = new File(installDir, executableName);
        Files.copy(new File(config.getTmpDir(), executableName).toPath(), dest.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** The build's install step. */
    public void install() throws IOException {
        config.getLogger().info("Installing %s to %s", config.getExecutableName(), config.getInstallDir());
        doInstall(config.getInstallDir(), config.getExecutableName(), config.getInstallDir());
    }
}
