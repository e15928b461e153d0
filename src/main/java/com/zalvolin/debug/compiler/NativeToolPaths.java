/*
 * Runs Xcode command-line tools on a file and returns their captured output: dwarfdump for debug
 * info, nm for symbols and otool for load commands. Each tool's path is found once through xcrun
 * -f and cached in a package-visible static field, which NativeToolRunner also reads and fills.
 * Instances are plain holders that group an LLVM value, a Soot local, its local variable and a
 * parameter reference.
 */
package com.zalvolin.debug.compiler;

import java.io.File;

import org.apache.commons.exec.ExecuteException;
import org.robovm.compiler.llvm.Value;
import org.robovm.compiler.log.ConsoleLogger;
import org.robovm.compiler.log.Logger;
import org.robovm.compiler.util.Executor;

import soot.Local;
import soot.LocalVariable;
import soot.jimple.ParameterRef;

public class NativeToolPaths {
    /**
     * Null until the first lookup; a failed lookup throws before the assignment, so the next call
     * tries again.
     */
    static String nmPath;
    static String otoolPath;
    static String dwarfdumpPath;

    static String getDwarfdumpPath() {
        if (dwarfdumpPath == null) {
            dwarfdumpPath = findTool("dwarfdump");
        }
        return dwarfdumpPath;
    }

    public static String dumpDwarf(File file) {
        try {
            // The output is captured and returned, and the null logger keeps the run quiet.
            return new Executor(Logger.NULL_LOGGER, getDwarfdumpPath())
                    .args(file.getAbsolutePath()).execCapture();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    
    static String getNmPath() {
        if (nmPath == null) {
            nmPath = findTool("nm");
        }
        return nmPath;
    }
    
    public static String listSymbols(File file) {
        try {
            // Passes -U with the absolute path and returns the tool's output as one string.
            return new Executor(Logger.NULL_LOGGER, getNmPath()).args("-U", file.getAbsolutePath()).execCapture();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    
    static String getOtoolPath() {
        if (otoolPath == null) {
            otoolPath = findTool("otool");
        }
        return otoolPath;
    }
    
    public static String dumpLoadCommands(File file) {
        try {
            // Unlike the other tools, otool runs with a console logger, so this invocation is
            // logged.
            return new Executor(new ConsoleLogger(false), getOtoolPath()).args("-l", file.getAbsolutePath()).execCapture();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    
    public Value value;
    public Local local;
    public LocalVariable localVariable;
    public ParameterRef parameterRef;

    public NativeToolPaths(LocalVariable localVariable) {
        this.localVariable = localVariable;
    }

    public NativeToolPaths() {
    }

    /**
     * Asks xcrun for the tool's path. A failing exit becomes an IllegalArgumentException, with
     * advice for known exit codes; any other exception propagates unchecked.
     */
    public static String findTool(String tool) {
        try {
            try {
                return new Executor(Logger.NULL_LOGGER, "xcrun").args("-f", tool).execCapture();
            } catch (ExecuteException e1) {
                explainExitValue(e1);
                // Not reached: explainExitValue always throws
                throw new IllegalArgumentException(e1.getMessage());
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    private static void explainExitValue(ExecuteException e1) {
        // Exit code 2 gets the no-Xcode-selected advice and 69 the license advice; any other code
        // keeps the original message.
        if (e1.getExitValue() == 2) {
            throw new IllegalArgumentException("No Xcode is selected. "
                    + "Is Xcode installed? If yes, use 'sudo xcode-select -switch "
                    + "<path-to-xcode>' from a Terminal to switch to the correct "
                    + "Xcode path.");
        } else if (e1.getExitValue() == 69) {
            throw new IllegalArgumentException("You must agree to the Xcode/iOS license. "
                   + "Please open Xcode once or run 'sudo xcrun clang' from a Terminal "
                   + "to agree to the terms.");
        } else {
            throw new IllegalArgumentException(e1.getMessage());
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
