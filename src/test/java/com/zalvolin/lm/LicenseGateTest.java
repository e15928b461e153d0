/*
 * Checks the refused-licence state. Every Feature must be unlicensed, and throwUnlicensed must
 * raise UnlicensedException whose text equals getUnlicensedMessage and names the feature's
 * displayName. The licence queries must report no key, no package, an expiry at epoch time 0 and
 * an expired state.
 */
package com.zalvolin.lm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenseGateTest {

    @Test
    public void unlicensedFeaturesAreRefusedWithTheirMessage() {
        for (Feature f : Feature.values()) {
            assertFalse(f.name(), LicenseManager.isFeatureLicensed(f));
        }
        try {
            LicenseManager.throwUnlicensed(Feature.Debugger);
            // fail() is reached only if throwUnlicensed returns normally, so the test requires it
            // to throw.
            fail();
        } catch (UnlicensedException e) {
            assertEquals(LicenseManager.getUnlicensedMessage(Feature.Debugger), e.getMessage());
            assertTrue(e.getMessage(), e.getMessage().startsWith("The " + Feature.Debugger.displayName + " has not been licensed"));
        }
    }

    @Test
    public void refusedLicenceHasNoKeyPackageOrExpiry() {
        assertFalse(LicenseManager.isGenuine());
        assertNull(LicenseManager.getProductKey());
        assertNull(LicenseManager.getPackage());
        assertEquals(0, LicenseManager.getExpireDate().getTime());
        assertTrue(LicenseManager.isExpired());
    }
}
