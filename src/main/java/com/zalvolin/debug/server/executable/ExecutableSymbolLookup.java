/*
 * Resolves symbol names to addresses in a loaded executable. The constructor runs nm on the file,
 * parses each output line into a name and a hex address, and keeps the map; lookup adds the load
 * bias to a stored address. Read and parse times are logged in seconds.
 */
package com.zalvolin.debug.server.executable;

import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.DebugLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robovm.compiler.log.ConsoleLogger;
import org.robovm.compiler.util.Executor;

public class ExecutableSymbolLookup {
    private static final String TAG = "ExecutableSymbolLookup";

    /**
     * Added in lookup, not at load time, so setLoadBias can change it without reparsing.
     */
    long loadBias;

    Map<String, Long> symbols;

    private static byte SUSPEND_NONE = 0;
    private static byte SUSPEND_EVENT_THREAD = 1;
    private static byte SUSPEND_ALL = 2;

    /**
     * Tries the name as given, then with a leading underscore, e.g. "foo" then "_foo"; a miss
     * returns 0 without the bias, while a symbol at 0x1000 with bias 0x4000 gives 0x5000.
     */
    public long lookup(String name) {
        Long addr = symbols.get(name);
        if (addr == null) {
            addr = symbols.get("_" + name);
        }

        if (addr == null) {
            return 0;
        }

        return addr + loadBias;
    }

    /**
     * Create a new ExecutableSymbolLookup instance from the symbols of an executable file.
     */
    public ExecutableSymbolLookup(long loadBias, String exeFile) {
        try {
            this.loadBias = loadBias;
            long startTime = System.nanoTime();
            this.symbols = loadSymbols(exeFile, 0);
            DebugLog.log(TAG, "Parsing symbols took: "
                + ((System.nanoTime() - startTime) / 1000000000.0));
        } catch (IOException e) {
            throw new DebuggerException("Couldn't parse symbols", e);
        }        
    }

    static Map<String, Long> loadSymbols(String exePath, long loadAddress) throws IOException {
        long startTime = System.nanoTime();
        String nmOut = new Executor(new ConsoleLogger(false), "nm").args("-U", exePath).execCapture();
        String[] lines = nmOut.split("\n");
        DebugLog.log(TAG, "Reading nm output took: " + ((System.nanoTime() - startTime) / 1000000000.0));
        startTime = System.nanoTime();

        Map<String, Long> symbols = new HashMap<String, Long>(lines.length);

        for (String line : lines) {
            int idx = line.indexOf(' ');
            // Each line must be a hex address, one space, a one-character type and another space
            // before the name; for "100003f50 T _main", idx is 9 and the name starts at index 12.
            long address = Long.parseLong(line.substring(0, idx), 16);
            String name = line.substring(idx + " T ".length());
            // A name listed twice keeps the address from its last line.
            symbols.put(name, address + loadAddress);
        }
        DebugLog.log(TAG, "Parsing nm output took: " + ((System.nanoTime() - startTime) / 1000000000.0));
        return symbols;
    }

    public long getLoadBias() {
        return loadBias;
    }

    public void setLoadBias(long loadBias) {
        this.loadBias = loadBias;
    }

    public ExecutableSymbolLookup() {
    }

    /**
     * Maps 0, 1 and 2 to their policy names and any other byte to UNKNOWN.
     */
    public static String suspendPolicyName(byte policy) {
        switch (policy) {
            case 0:
                return "SUSPEND_NONE";
            case 1:
                return "SUSPEND_EVENT_THREAD";
            case 2:
                return "SUSPEND_ALL";
            default:
                return "UNKNOWN";
        }
    }
}
