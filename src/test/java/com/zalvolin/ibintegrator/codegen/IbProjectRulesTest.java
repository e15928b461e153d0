package com.zalvolin.ibintegrator.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robovm.compiler.log.Logger;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.zalvolin.ibintegrator.IBIntegrator;
import com.zalvolin.ibintegrator.codegen.model.Element;
import com.zalvolin.ibintegrator.codegen.model.Node;
import com.zalvolin.ibintegrator.codegen.model.Project;

/**
 * The rules the project rests on: reuse on restart, resource refs (localized, several folders, a relative folder), removal,
 * superclass names from a jar.
 */
public class IbProjectRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File lib;
    File classes;

    @Before
    public void compileClasses() throws Exception {
        lib = tmp.newFolder("lib");
        classes = tmp.newFolder("classes");
        Classes.compile(lib, "", Classes.STAND_INS);
        Classes.compile(classes, lib.getPath(), "com/example/MainViewController", IbProjectJobTest.VC,
                "com/other/OtherView", "package com.other; public class OtherView extends org.robovm.apple.uikit.UIView {}");
    }

    void generate(XcodeProjectManager project, String... classNames) {
        IbClassScanner scanner = new IbClassScanner(Logger.NULL_LOGGER);
        project.runInSession(c -> {
            for (String name : classNames) {
                try {
                    c.addSource(scanner.scanFile(new File(classes, name + ".class")));
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    static Project load(File target, String name) throws Exception {
        return new Project((NSDictionary) PropertyListParser.parse(new File(target, ".ib/" + name + ".xcodeproj/project.pbxproj")));
    }

    static List<String> fullPaths(Project project, String isa) {
        List<String> paths = new ArrayList<>();
        for (Node node : project.getObjectsOfType(isa)) {
            paths.add(node.getFullPath());
        }
        return paths;
    }

    @Test
    public void projectIsReusedOnRestart() throws Exception {
        File target = tmp.newFolder("target");
        XcodeProjectManager first = new XcodeProjectManager(Logger.NULL_LOGGER, "Demo", target);
        generate(first, "com/example/MainViewController");
        Project before = load(target, "Demo");
        File marker = new File(target, ".ib/marker");
        marker.createNewFile();

        XcodeProjectManager second = new XcodeProjectManager(Logger.NULL_LOGGER, "Demo", target);
        assertTrue("not wiped", marker.exists());
        generate(second, "com/example/MainViewController");
        Project after = load(target, "Demo");
        assertEquals(fullPaths(before, "PBXFileReference"), fullPaths(after, "PBXFileReference"));
        assertEquals(before.getObjectsOfType("PBXBuildFile"), after.getObjectsOfType("PBXBuildFile"));
        assertEquals(2, after.getObjectsOfType("PBXFileReference").size());
    }

    @Test
    public void resourceRefsPointAtTheirFilesLocalizedOrInSeveralFolders() throws Exception {
        File target = tmp.newFolder("target");
        File res1 = tmp.newFolder("res1"), res2 = tmp.newFolder("res2");
        List<File> files = new ArrayList<>();
        for (String path : new String[] {"res1/en.lproj/Main.storyboard", "res1/en.lproj/Main.strings", "res1/en.lproj/Localizable.strings",
                "res1/de.lproj/Main.storyboard", "res1/a.png", "res2/sub/b.png"}) {
            File file = new File(tmp.getRoot(), path);
            file.getParentFile().mkdirs();
            file.createNewFile();
            files.add(file);
        }
        XcodeProjectManager project = new XcodeProjectManager(Logger.NULL_LOGGER, "Demo", target);
        Runnable addAll = () -> project.runInSession(c -> {
            for (File file : files) {
                c.addResource(file.getPath().contains("res1") ? res1 : res2, file);
            }
        });
        addAll.run();
        addAll.run(); // again, as every change event does

        Project saved = load(target, "Demo");
        List<String> paths = fullPaths(saved, "PBXFileReference");
        assertEquals(files.size(), paths.size());
        for (File file : files) {
            assertTrue(file + " in " + paths, paths.contains(file.getPath()));
        }
        Element variants = (Element) saved.getObjectOfType("PBXVariantGroup");
        assertEquals("Main.storyboard", variants.getString("name"));
        assertEquals(3, variants.getChildren().size());
        for (Node ref : saved.getObjectsOfType("PBXFileReference")) {
            assertNotNull(ref.getString("name"), ref.getParent());
        }

        new XcodeProjectManager(Logger.NULL_LOGGER, "Demo", target);
        assertEquals(paths, fullPaths(load(target, "Demo"), "PBXFileReference"));
    }

    @Test
    public void removedClassesAndFoldersLeaveNoRefsOrImportsWithARelativeTarget() throws Exception {
        File target = tmp.newFolder("target");
        File relative = new File(Paths.get("").toAbsolutePath().relativize(target.toPath()).toString());
        XcodeProjectManager project = new XcodeProjectManager(Logger.NULL_LOGGER, "Demo", relative);
        generate(project, "com/example/MainViewController", "com/other/OtherView");
        File pch = new File(target, ".ib/Prefix.pch");
        assertTrue(Files.readString(pch.toPath()).contains("#import \"OtherView.h\""));
        assertEquals(4, load(target, "Demo").getObjectsOfType("PBXFileReference").size());

        project.runInSession(c -> c.removeOutputFor(new File(classes, "com/example/MainViewController.class")));
        project.runInSession(c -> c.removeFilesUnder(new File(classes, "com/other")));

        String imports = Files.readString(pch.toPath());
        assertFalse(imports, imports.contains("MainViewController.h") || imports.contains("OtherView.h"));
        Project saved = load(target, "Demo");
        assertTrue(saved.getObjectsOfType("PBXFileReference").isEmpty());
        assertTrue(saved.getObjectsOfType("PBXBuildFile").isEmpty());
        assertFalse(new File(target, ".ib/com.other/OtherView.h").exists());
    }

    @Test
    public void superclassFromAJarKeepsItsObjectiveCNameOnLaterScans() throws Exception {
        File base = tmp.newFolder("base");
        Classes.compile(base, lib.getPath(), "com/lib/BaseVC", "package com.lib; public class BaseVC extends org.robovm.apple.uikit.UIViewController {}",
                "com/lib/CustomVC", "package com.lib; @org.robovm.objc.annotation.CustomClass(\"MyBase\") public class CustomVC extends org.robovm.apple.uikit.UIViewController {}");
        File jar = new File(tmp.getRoot(), "base.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            for (String name : new String[] {"com/lib/BaseVC.class", "com/lib/CustomVC.class"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(base, name).toPath()));
            }
        }
        Classes.compile(classes, lib.getPath() + File.pathSeparator + base, "com/example/SubVC",
                "package com.example; public class SubVC extends com.lib.BaseVC {}",
                "com/example/FirstVC", "package com.example; public class FirstVC extends com.lib.CustomVC {}",
                "com/example/SecondVC", "package com.example; public class SecondVC extends com.lib.CustomVC {}");
        IbClassScanner scanner = new IbClassScanner(Logger.NULL_LOGGER);
        scanner.setClassPath(List.of(jar));
        File out = tmp.newFolder("out");
        // the second scan of a superclass finds it in the cache: the same class again, or another subclass
        for (String sub : new String[] {"SubVC", "SubVC", "FirstVC", "SecondVC"}) {
            scanner.scanFile(new File(classes, "com/example/" + sub + ".class")).writeTo(out);
            String h = Files.readString(new File(out, "com.example/" + sub + ".h").toPath());
            assertTrue(h, h.contains("@interface j_com_example_" + sub + " : " + (sub.equals("SubVC") ? "j_com_lib_BaseVC" : "MyBase")));
        }
    }

    @Test
    public void resourcesUnderARelativeFolderAreAddedUnlessInAnAssetCatalog() throws Exception {
        File target = tmp.newFolder("target");
        File res = new File(Paths.get("").toAbsolutePath().relativize(tmp.newFolder("res").toPath()).toString());
        File png = new File(res, "sub/a.png"), inCatalog = new File(res, "Images.xcassets/b.png");
        png.getParentFile().mkdirs();
        inCatalog.getParentFile().mkdirs();
        png.createNewFile();
        inCatalog.createNewFile();
        // the integrator behind the licence check of its constructor: made without it, its resource folders set as setResourceFolders sets them
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        IBIntegrator ib = (IBIntegrator) unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), IBIntegrator.class);
        Field folders = IBIntegrator.class.getDeclaredField("resourceFolders");
        folders.setAccessible(true);
        folders.set(ib, new LinkedHashSet<>(List.of(res)));
        Method created = IBIntegrator.class.getDeclaredMethod("resourcesCreated", Context.class, File.class);
        created.setAccessible(true);

        XcodeProjectManager project = new XcodeProjectManager(Logger.NULL_LOGGER, "Demo", target);
        project.runInSession(c -> {
            for (File file : new File[] {png.getParentFile(), png, inCatalog.getParentFile(), inCatalog}) {
                try {
                    created.invoke(ib, c, file);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        });
        Set<String> names = new HashSet<>();
        for (Node ref : load(target, "Demo").getObjectsOfType("PBXFileReference")) {
            names.add(ref.getString("name"));
        }
        assertEquals(Set.of("a.png", "Images.xcassets"), names);
    }
}
