/*
 * Runs LicenseManager's main class in a separate java process for each command line and checks
 * three things: the exit code, the trimmed standard output and the standard error. The queries
 * must report no genuine licence. activate and deactivate must fail with their refusal text.
 * Unknown or incomplete commands must exit 1, and an unknown command must also print usage.
 */
package com.zalvolin.lm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jna.Native;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The command line, run in its own JVM as a user runs it. */
public class LicenseManagerCliTest {

    private static String[] run(String... args) throws Exception {
        // The child's classpath holds only two code locations, joined by the platform path
        // separator: the jar or directory holding LicenseManager and the one holding JNA's Native.
        // Anything else the CLI loads must come from one of these.
        String cp = new File(LicenseManager.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator + new File(Native.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", cp, LicenseManager.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Output goes to temp files, not pipes, so waitFor never depends on the test draining the
        // child's streams. The finally block deletes both files even when reading them fails.
        File out = File.createTempFile("cli", ".out"), err = File.createTempFile("cli", ".err");
        try {
            int rc = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start().waitFor();
            // Result layout is {exit code as text, stdout trimmed, stderr untrimmed}. The tests
            // use startsWith on stderr, so it must begin with the expected message.
            return new String[] { String.valueOf(rc), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim(),
                    new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8) };
        } finally {
            out.delete();
            err.delete();
        }
    }

    @Test
    public void queriesReportNoLicence() throws Exception {
        String[] r = run("isgenuine");
        // isgenuine answers on stdout and still exits 0 when the licence is not genuine.
        // printlicense instead exits 1 and explains on stderr.
        assertEquals("0", r[0]);
        assertEquals("NotGenuine", r[1]);
        r = run("printlicense");
        assertEquals("1", r[0]);
        assertTrue(r[2], r[2].startsWith("No genuine license found"));
    }

    @Test
    public void refusedActivationsFailWithTheLibraryMessage() throws Exception {
        String[] r = run("activate", "SOME-KEY");
        assertEquals("1", r[0]);
        assertTrue(r[2], r[2].startsWith("Invalid product key"));
        r = run("deactivate");
        assertEquals("1", r[0]);
        assertTrue(r[2], r[2].startsWith("Deactivation refused"));
    }

    @Test
    public void badCommandLinesPrintUsageAndFail() throws Exception {
        String[] r = run("bogus");
        assertEquals("1", r[0]);
        assertTrue(r[2], r[2].startsWith("Unknown command 'bogus'") && r[2].contains("Usage:"));
        r = run("activate");
        assertEquals("1", r[0]);
        assertTrue(r[2], r[2].startsWith("Missing required option for command 'activate'"));
    }
}
