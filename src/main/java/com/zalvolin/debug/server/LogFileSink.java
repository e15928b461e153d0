package com.zalvolin.debug.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The debug log's sink set up by the launch plug-in: appends each line to the log file
 * ({@code logdir}) and echoes it to the console when {@code logconsole} is given.
 */
final class LogFileSink implements DebugLog.Sink {

    private final PrintWriter out;
    private final boolean console;

    LogFileSink(DebugLaunchPlugin plugin, File logFile, boolean console) {
        try {
            this.out = new PrintWriter(new FileWriter(logFile, true), true);
        } catch (IOException e) {
            throw new DebuggerException("Couldn't open log file " + logFile, e);
        }
        this.console = console;
    }

    @Override
    public synchronized void write(String line) {
        out.println(line);
        if (console) {
            System.out.println(line);
        }
    }
}
