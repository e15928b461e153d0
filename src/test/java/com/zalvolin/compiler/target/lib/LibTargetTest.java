/*
 * Tests DynamicLibTarget and FrameworkTarget. Each test builds a Config through config, calls
 * setUp, then checks what the target reports: its type, its exported symbols and its compiler
 * arguments. Two tests then compile a tiny image with llc, run doInstall, and use llvm-nm to see
 * which symbols the installed copy keeps. Both tools must be on the PATH. One test checks which
 * iOS SDK is picked under a fake developer.dir. The last checks that setUp throws
 * IllegalArgumentException for configs the target cannot build.
 */
package com.zalvolin.compiler.target.lib;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.config.OS;
import org.robovm.compiler.target.ios.InfoPList;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * The targets' work behind their licence check: the tests call setUp, the code
 * init runs once licensed, and then the target's own steps.
 */
public class LibTargetTest {

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards, so the files the tests
     * write never collide.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The install directory is only named here and not created; doInstall is left to create it. A
     * main class is set so the no-main check in setUp stays quiet. The executable name feeds both
     * the install_name argument and the installed file name.
     */
    private Config config(OS os, Arch arch) throws Exception {
        Config config = new Config();
        config.setOs(os);
        config.setArch(arch);
        config.setMainClass("p.Main");
        config.setTmpDir(tmp.newFolder());
        config.setInstallDir(new File(tmp.getRoot(), "install"));
        config.setExecutableName("libfoo.dylib");
        return config;
    }

    /** A linked image in tmpDir with one local (helper) and one exported (JNI_OnLoad) symbol. */
    private void linkImage(Config config) throws Exception {
        // In the IR, helper is internal, so it is a local symbol, while JNI_OnLoad is external.
        // The object is written straight to tmpDir/executableName, which is where doInstall finds
        // the binary. A non-zero exit from llc fails the test at once.
        File ll = tmp.newFile("image.ll");
        Files.write(ll.toPath(), ("define internal void @helper() {\n  ret void\n}\n"
                + "define void @JNI_OnLoad() {\n  call void @helper()\n  ret void\n}\n")
                .getBytes(StandardCharsets.UTF_8));
        File image = new File(config.getTmpDir(), config.getExecutableName());
        assertEquals(0, run("llc", "-filetype=obj", ll.getPath(), "-o", image.getPath()).waitFor());
    }

    /**
     * stderr is merged into stdout so that callers read a single stream.
     */
    private static Process run(String... cmd) throws Exception {
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    private static String symbols(File f) throws Exception {
        Process p = run("llvm-nm", f.getPath());
        // All output is read before waitFor, so a full pipe cannot stall llvm-nm. The raw listing
        // is returned, and tests search it with contains.
        try (InputStream in = p.getInputStream()) {
            String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        }
    }

    @Test
    public void dynamicLibGivesCcArgsAndInstallsStrippedCopy() throws Exception {
        Config config = config(OS.macosx, Arch.x86);
        DynamicLibTarget target = new DynamicLibTarget();
        target.setUp(config);
        assertEquals("dynamiclib", target.getType());
        assertFalse(target.canLaunch());
        // The expected list compares both order and length exactly.
        assertEquals(Arrays.asList("JNI_*"), target.getTargetExportedSymbols());
        assertEquals(Arrays.asList("-shared", "-mmacosx-version-min=10.9", "-shared", "-read_only_relocs", "suppress",
                "-install_name", "@rpath/libfoo.dylib"), target.getTargetCcArgs());

        linkImage(config);
        // Checking that helper is in the image before install shows that its later absence comes
        // from stripping during install.
        assertTrue(symbols(new File(config.getTmpDir(), "libfoo.dylib")).contains("helper"));
        target.doInstall(config.getInstallDir(), config.getExecutableName(), config.getInstallDir());
        String installed = symbols(new File(config.getInstallDir(), "libfoo.dylib"));
        // JNI_OnLoad matches the exported JNI_* pattern, so the installed copy keeps it, while the
        // local helper is gone.
        assertTrue(installed, installed.contains("JNI_OnLoad"));
        assertFalse(installed, installed.contains("helper"));
    }

    @Test
    public void dynamicLibForIosUsesLatestDeviceSdk() throws Exception {
        // SDKs 8.4 and 10.1 exist, and 10.1 is expected. A plain string comparison would pick
        // "8.4" over "10.1", so this shows the versions are compared as numbers.
        File dev = tmp.newFolder("dev");
        File sdks = new File(dev, "Platforms/iPhoneOS.platform/Developer/SDKs");
        new File(sdks, "iPhoneOS8.4.sdk").mkdirs();
        new File(sdks, "iPhoneOS10.1.sdk").mkdirs();
        // developer.dir points the target at the fake directory. The finally block clears it so
        // later tests do not see it.
        System.setProperty("developer.dir", dev.getPath());
        try {
            // No arch is given, so thumbv7 is the arch setUp is expected to choose for iOS.
            Config config = config(OS.ios, null);
            DynamicLibTarget target = new DynamicLibTarget();
            target.setUp(config);
            assertEquals(Arch.thumbv7, target.getArch());
            assertEquals(Arrays.asList("-shared", "-miphoneos-version-min=8.0", "-isysroot",
                    new File(sdks, "iPhoneOS10.1.sdk").getAbsolutePath(), "-shared", "-install_name",
                    "@rpath/libfoo.dylib"), target.getTargetCcArgs());
        } finally {
            System.clearProperty("developer.dir");
        }
    }

    @Test
    public void frameworkHoldsBinaryAndInfoPlist() throws Exception {
        Config config = config(OS.macosx, Arch.x86_64);
        config.setExecutableName("Foo");
        File plist = tmp.newFile("Info.plist");
        NSDictionary dict = new NSDictionary();
        // ${app.name} is a placeholder that must be filled from the config property set below. The
        // installed plist is checked for "Foo".
        dict.put("CFBundleName", "${app.name}");
        PropertyListParser.saveAsXML(dict, plist);
        config.setInfoPList(new InfoPList(plist));
        config.getProperties().setProperty("app.name", "Foo");
        FrameworkTarget target = new FrameworkTarget();
        target.setUp(config);
        assertTrue(target.getTargetCcArgs().contains("@rpath/Foo.framework/Foo"));

        linkImage(config);
        // Unlike the dylib test, the tmp directory is passed as the first argument here.
        target.doInstall(config.getTmpDir(), config.getExecutableName(), config.getInstallDir());
        // Expected layout: the binary at Foo.framework/Foo and the plist at
        // Foo.framework/Resources/Info.plist.
        File framework = new File(config.getInstallDir(), "Foo.framework");
        assertTrue(symbols(new File(framework, "Foo")).contains("JNI_OnLoad"));
        NSDictionary info = (NSDictionary) PropertyListParser.parse(new File(framework, "Resources/Info.plist"));
        assertEquals("Foo", info.get("CFBundleName").toString());
    }

    @Test
    public void targetsRefuseConfigsTheyCannotBuild() throws Exception {
        Config noMain = config(OS.macosx, Arch.x86_64);
        // With no main class, a dynamic lib is refused with a message naming dynamiclib. Adding
        // one force-link class makes the same config acceptable.
        noMain.setMainClass(null);
        try {
            new DynamicLibTarget().setUp(noMain);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("dynamiclib"));
        }
        noMain.getForceLinkClasses().add("p.Lib");
        new DynamicLibTarget().setUp(noMain);

        try {
            // A framework is refused on Linux, and on macOS when no Info.plist is set.
            new FrameworkTarget().setUp(config(OS.linux, Arch.x86_64));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("OSX/iOS"));
        }
        try {
            new FrameworkTarget().setUp(config(OS.macosx, Arch.x86_64));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Info.plist"));
        }
    }
}
