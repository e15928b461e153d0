package com.zalvolin.debug.server;

import com.zalvolin.debug.server.memory.ExecutableMemoryAccess;

import java.io.File;
import java.util.concurrent.Callable;

import org.robovm.compiler.config.Config;

/**
 * Reads the data sections of the launched executable (in the background while the app starts);
 * the debugger loads the class infos from them.
 */
final class DataSectionReader implements Callable<ExecutableMemoryAccess> {

    private final Config config;
    private final File lib;

    DataSectionReader(Config config, File lib) {
        this.config = config;
        this.lib = lib;
    }

    @Override
    public ExecutableMemoryAccess call() {
        return new ExecutableMemoryAccess(config.getArch(), lib.getAbsolutePath());
    }
}
