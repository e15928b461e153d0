/*
 * Turns symbol names of an executable into runtime addresses. The constructor parses the symbol
 * listing from NativeToolPaths.listSymbols once into a name-to-address map. lookup adds loadBias
 * to each hit, so setLoadBias shifts later results without rereading the file.
 */
package com.zalvolin.debug.server.memory;

import com.zalvolin.debug.compiler.NativeToolPaths;
import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.DebuggerException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ExecutableSymbolLookup {
    private static final String TAG = "ExecutableSymbolLookup";

    final Map symbols;

    long loadBias;

    public long lookup(String name) {
        Long symbolAddress;
        // A name that is absent is retried with a leading underscore. With _main at 0x1000 and
        // loadBias 0x4000, lookup("main") returns 0x5000, and 0 means neither form was found.
        if ((symbolAddress = (Long) symbols.get(name)) == null)
            symbolAddress = (Long) symbols.get("_" + name);
        return (symbolAddress == null) ? 0L : (symbolAddress + this.loadBias);
    }

    public ExecutableSymbolLookup(long baseAddress, String executablePath) {
        try {
            // keeps the IOException handler below legal
            if (false) {
                throw (IOException) null;
            }
            this.loadBias = baseAddress;
            long start = System.nanoTime();
            this.symbols = readSymbols(executablePath, 0L);
            DebugLog.log(TAG, "Parsing symbols took: " + (System.nanoTime() - start) / 1.0E9D);
        } catch (IOException e) {
            throw new DebuggerException("Couldn't parse symbols", e);
        }
    }

    static Map readSymbols(String executablePath, long bias) {
        long start = System.nanoTime();
        String nmOutput = NativeToolPaths.listSymbols(new File(executablePath));
        String[] lines = nmOutput.split("\n");
        DebugLog.log(TAG, "Reading nm output took: " + (System.nanoTime() - start) / 1.0E9D);

        start = System.nanoTime();
        HashMap<Object, Object> hashMap = new HashMap<>(lines.length);
        for (String line : lines) {
            int spaceIndex = line.indexOf(' ');
            // Each line holds a hex address, one space, a one-character type, a space and then the
            // name, so "1000 T _main" stores _main at 0x1000. A duplicate name keeps the address
            // from the last line.
            long address = Long.parseLong(line.substring(0, spaceIndex), 16);
            hashMap.put(line.substring(spaceIndex + 3), Long.valueOf(address + bias));
        }
        DebugLog.log(TAG, "Parsing nm output took: " + (System.nanoTime() - start) / 1.0E9D);
        return hashMap;
    }

    public long getLoadBias() {
        return this.loadBias;
    }

    public void setLoadBias(long loadBias) {
        this.loadBias = loadBias;
    }
}
