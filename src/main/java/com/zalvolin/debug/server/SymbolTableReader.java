package com.zalvolin.debug.server;

import com.zalvolin.debug.server.memory.ExecutableSymbolLookup;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Reads the symbol table of the launched executable (in the background while the app starts).
 */
final class SymbolTableReader implements Callable<ExecutableSymbolLookup> {

    private final File lib;

    SymbolTableReader(File lib) {
        this.lib = lib;
    }

    @Override
    public ExecutableSymbolLookup call() {
        return new ExecutableSymbolLookup(0, lib.getAbsolutePath());
    }
}
