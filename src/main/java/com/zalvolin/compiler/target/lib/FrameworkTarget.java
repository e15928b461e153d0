/*
 * Builds a Darwin framework bundle. setUp insists on a Darwin OS and an Info.plist. doInstall
 * creates a fresh Name.framework directory, lets the dynamic-library install put the binary in it
 * and the resources under Resources, then writes the Info.plist. Classpath archives also land
 * under Resources, and the install name points inside the bundle.
 */
package com.zalvolin.compiler.target.lib;

import com.dd.plist.PropertyListParser;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.robovm.compiler.clazz.Path;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.config.OS;
import org.robovm.compiler.log.Logger;
import org.robovm.compiler.util.Executor;

public class FrameworkTarget extends DynamicLibTarget {
    private static String typeName = "framework";

    @Override
    public String getType() {
        return typeName;
    }
    
    @Override
    protected final String getInstallName() {
        // For image name Foo this yields @rpath/Foo.framework/Foo, the binary's path inside the
        // bundle.
        return String.format("@rpath/%s.framework/%s", config.getImageName(),
                config.getImageName());
    }

    @Override
    public String getInstallRelativeArchivePath(Path cpEntry) {
        // The prefix keeps archives inside the bundle's Resources folder rather than at its root.
        return "Resources/" + super.getInstallRelativeArchivePath(cpEntry);
    }
    
    @Override
    protected void doInstall(File tmpDir, String executableName, File resourcesDir) {
        try {
            Logger log = config.getLogger();
            log.info("Creating framework in %s", config.getInstallDir());
            config.getInstallDir().mkdirs();
            
            File frameworkDir = new File(config.getInstallDir(), executableName + ".framework");
            // Any framework left by an earlier install is deleted first, so stale files do not
            // carry over.
            FileUtils.deleteDirectory(frameworkDir);
            frameworkDir.mkdirs();
            File frameworkResourcesDir = new File(frameworkDir, "Resources");
            frameworkResourcesDir.mkdirs();
            // The base install puts the binary directly in the framework directory and strips it
            // unless the build is a debug build.
            super.doInstall(frameworkDir, executableName, frameworkResourcesDir);

            // macOS gets an XML plist in Resources; other Darwin OSes, such as iOS, get a binary
            // plist there plus a forced symlink at the bundle root pointing to
            // Resources/Info.plist.
            if (getOs() == OS.macosx) {
                File infoFile = new File(frameworkResourcesDir, "Info.plist");
                log.info("Installing Info.plist to %s", frameworkResourcesDir);
                PropertyListParser.saveAsXML(config.getInfoPList().getDictionary(), infoFile);
            } else {
                File infoFile = new File(frameworkResourcesDir, "Info.plist");
                log.info("Installing Info.plist to %s", frameworkDir);
                PropertyListParser.saveAsBinary(config.getInfoPList().getDictionary(), infoFile);
                new Executor(config.getLogger(), "ln")
                        .args("-f", "-s", "Resources/Info.plist", new File(frameworkDir, "Info.plist")).exec();
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    void setUp(Config config) {
        super.setUp(config);
        // super.setUp has already resolved the OS, so this check sees the default OS when the
        // config gives none.
        if (getOs().getFamily() != OS.Family.darwin) {
            throw new IllegalArgumentException(
                    "Frameworks can only be created when targeting OSX/iOS");
        }
        if (config.getInfoPList() == null) {
            throw new IllegalArgumentException("No Info.plist file specified");
        }
        // The plist is parsed with the config properties here, before doInstall writes it out.
        config.getInfoPList().parse(config.getProperties());
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
