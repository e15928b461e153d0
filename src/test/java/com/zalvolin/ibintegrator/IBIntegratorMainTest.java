package com.zalvolin.ibintegrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalvolin.lm.Feature;
import com.zalvolin.lm.LicenseManager;
import com.zalvolin.lm.UnlicensedException;

/**
 * The command line as a user runs it: help, the licence refusal, a missing target.
 */
public class IBIntegratorMainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void helpWithoutArgumentsAndTheLicenceRefusalOrAMissingTargetWithThem() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            IBIntegrator.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(bytes.toString(), bytes.toString().contains("-t <TARGET>         target directory (required)"));

        String dir = tmp.getRoot().getPath();
        try {
            IBIntegrator.main(new String[] {"-t", dir, "-s", dir, "-r", dir});
            fail();
        } catch (UnlicensedException e) {
            assertEquals(LicenseManager.getUnlicensedMessage(Feature.IBIntegrator), e.getMessage());
        }
        try {
            IBIntegrator.main(new String[] {"-n", "Demo"});
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("missing target", e.getMessage());
        }
    }
}
