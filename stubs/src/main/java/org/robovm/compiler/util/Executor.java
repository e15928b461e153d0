// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.robovm.compiler.log.Logger;

/** Runs a command through commons-exec; a non-zero exit throws ExecuteException with the exit value. */
public class Executor {
    private final Logger logger;
    private final String cmd;
    private final List<String> args = new ArrayList<>();

    public Executor(Logger logger, String cmd) {
        this.logger = logger;
        this.cmd = cmd;
    }

    public Executor(Logger logger, File cmd) {
        this(logger, cmd.getAbsolutePath());
    }

    /** Strings and Files (absolute paths); Collections are added element by element. */
    public Executor args(Object... objects) {
        for (Object o : objects) {
            if (o instanceof Iterable) {
                for (Object e : (Iterable<?>) o) {
                    args(e);
                }
            } else {
                args.add(o instanceof File ? ((File) o).getAbsolutePath() : String.valueOf(o));
            }
        }
        return this;
    }

    private CommandLine commandLine() {
        CommandLine cl = new CommandLine(cmd);
        for (String a : args) {
            cl.addArgument(a, false);
        }
        logger.debug("%s", cl);
        return cl;
    }

    /** Runs it with the output passed on to this process; returns the exit value (0). */
    public int exec() throws IOException {
        DefaultExecutor executor = DefaultExecutor.builder().get();
        executor.setStreamHandler(new PumpStreamHandler(System.out, System.err));
        return executor.execute(commandLine());
    }

    /** Runs it and returns its standard output, trimmed. */
    public String execCapture() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DefaultExecutor executor = DefaultExecutor.builder().get();
        executor.setStreamHandler(new PumpStreamHandler(out, System.err));
        executor.execute(commandLine());
        return out.toString().trim();
    }

    /** Starts it and returns at once. */
    public DefaultExecuteResultHandler execAsync() throws IOException {
        DefaultExecuteResultHandler handler = new DefaultExecuteResultHandler();
        DefaultExecutor executor = DefaultExecutor.builder().get();
        executor.setStreamHandler(new PumpStreamHandler(System.out, System.err));
        executor.execute(commandLine(), handler);
        return handler;
    }
}
