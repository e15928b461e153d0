/*
 * Base for targets that link compiled code into a shared library rather than a launchable program.
 * init runs a license gate and then setUp, which validates the config and resolves the OS,
 * architecture and, for iOS, the SDK into fields. getTargetCcArgs and listSdks read those fields
 * afterwards, so setUp must have run before them. Subclasses add their own linker flags and
 * install steps, and call stripSymbols after installing.
 */
package com.zalvolin.compiler.target.lib;

import com.zalvolin.lm.Feature;
import com.zalvolin.lm.LicenseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.config.OS;
import org.robovm.compiler.target.AbstractTarget;
import org.robovm.compiler.target.ios.IOSTarget;
import org.robovm.compiler.target.ios.SDK;
import org.robovm.compiler.util.Executor;

public abstract class AbstractLibTarget extends AbstractTarget {

    /**
     * Resolved in setUp from the config, falling back to the platform defaults when the config
     * leaves them null; sdk is only set when the OS is iOS.
     */
    private OS os;
    private Arch arch;
    private SDK sdk;

    @Override
    public OS getOs() {
        return os;
    }

    @Override
    public Arch getArch() {
        return arch;
    }

    @Override
    public boolean canLaunch() {
        return false;
    }

    @Override
    protected List getTargetExportedSymbols() {
        return Arrays.asList(
                "JNI_*"
                );
    }

    @Override
    protected List getTargetCcArgs() {
        List args = new ArrayList();
        args.add("-shared");
        if (config.getOs() == OS.macosx) {
            args.add("-mmacosx-version-min=" + config.getOs().getMinVersion());
        } if (config.getOs() == OS.ios) {
            // The minimum-version flag for iOS depends on the resolved arch: device archs get the
            // iPhoneOS flag and all others the simulator flag.
            if (IOSTarget.isDeviceArch(arch)) {
                args.add("-miphoneos-version-min=" + config.getOs().getMinVersion());
            } else {
                args.add("-mios-simulator-version-min=" + config.getOs().getMinVersion());
            }        
            // The sysroot comes from the SDK chosen in setUp, so this branch needs setUp to have
            // run for iOS.
            args.add("-isysroot");
            args.add(sdk.getRoot().getAbsolutePath());            
        }
        return args;
    }
    

    protected final void stripSymbols(File srcDir, String filename) {
        try {
            // Debug builds keep their symbols, so stripping is skipped entirely.
            if (config.isDebug()) {
                return;
            }
            // On Darwin, strip is run through xcrun so the selected developer tools are used; -x
            // removes local symbols and keeps global ones.
            if (config.getOs().getFamily() == OS.Family.darwin) {
                new Executor(config.getLogger(), "xcrun")
                        .args("strip", "-x", new File(srcDir, filename)).exec();
            } else {
                new Executor(config.getLogger(), "strip")
                        .args("-x", new File(srcDir, filename)).exec();
            }
        } catch (Exception e) {
            // Any failure of the external command surfaces unchecked through sneakyThrow, so
            // callers need no throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Chooses the SDK list by the already resolved arch: simulator archs get simulator SDKs, and
     * every other arch gets device SDKs.
     */
    private List listSdks() {
        if (IOSTarget.isSimulatorArch(arch)) {
            return SDK.listSimulatorSDKs();
        } else {
            return SDK.listDeviceSDKs();
        }
    }

    @Override
    public void init(Config config) {
        // Calendar.MONTH is zero-based, so adding one gives 1 for January through 12 for December.
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) + 1;

        // When the year and month condition holds and the LibBuilder feature is not licensed,
        // LicenseManager raises the unlicensed error and setUp is never reached.
        if ((year > 2015 || month > 8) && !LicenseManager.isFeatureLicensed(Feature.LibBuilder)) {
            LicenseManager.throwUnlicensed(Feature.LibBuilder);
        }
        setUp(config);
    }

    void setUp(Config config) {
        // super.init runs first so the base target already holds the config before it is checked
        // here.
        super.init(config);

        // A library needs some root for linking: either a main class or at least one force-linked
        // class.
        if (config.getMainClass() == null && config.getForceLinkClasses().isEmpty()) {
            throw new IllegalArgumentException("Either a main class or at least one class has to be forced linked to build a " + getType());
        }
        os = config.getOs();
        arch = config.getArch();
        // iOS with no arch defaults to thumbv7, and an arch that is neither a simulator nor a
        // device arch is rejected; for other OSes a null arch is filled in below.
        if (os == null) {
            os = OS.getDefaultOS();
        } else if (os == OS.ios) {
            if (config.getArch() == null) {
                arch = Arch.thumbv7;
            } else if (!IOSTarget.isSimulatorArch(config.getArch())
                    && !IOSTarget.isDeviceArch(config.getArch())) {
                throw new IllegalArgumentException("Arch '" + config.getArch()
                        + "' is unsupported for iOS target");
            }
        }
        if (arch == null) {
            arch = Arch.getDefaultArch();
        }
        // arch is settled by this point, which listSdks relies on to pick simulator or device
        // SDKs.
        if (os == OS.ios) {
            String sdkVersion = config.getIosSdkVersion();
            List sdks = listSdks();
            // Without a requested version, the list is sorted and its last element, the highest in
            // SDK ordering, is used; with one, the first SDK whose version string equals it
            // exactly wins, and no match fails setUp.
            if (sdkVersion == null) {
                if (sdks.isEmpty()) {
                    throw new IllegalArgumentException("No " + (IOSTarget.isDeviceArch(arch) ? "device" : "simulator")
                            + " SDKs installed");
                }
                // Get the latest SDK
                Collections.sort(sdks);
                sdk = (SDK) sdks.get(sdks.size() - 1);

            } else {
                for (SDK s : (List<SDK>) sdks) {
                    if (s.getVersion().equals(sdkVersion)) {
                        sdk = s;
                        break;
                    }
                }
                if (sdk == null) {
                    throw new IllegalArgumentException("No SDK found matching version string " + sdkVersion);
                }
            }

        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
