package com.zalvolin.ibintegrator.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robovm.compiler.log.Logger;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * The integrator's job behind the licence check: the project manager, the class scanner and the two watchers
 * made as the IBIntegrator constructor makes them, driven as its main does (roots set, then watching).
 */
public class IbProjectJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What IBIntegrator's two listeners hand to the project for class and resource files. */
    static FileChangeListener listener(XcodeProjectManager project, IbClassScanner scanner, File resourceFolder) {
        return new FileChangeListener() {
            public void submit(Runnable task) {
                project.runInSession(c -> task.run());
            }

            public void onCreated(File file) {
                onModified(file);
            }

            public void onModified(File file) {
                project.runInSession(c -> {
                    if (resourceFolder != null) {
                        if (FileType.fromFile(file) != FileType.UNKNOWN) {
                            c.addResource(resourceFolder, file);
                        }
                    } else if (FileType.fromFile(file) == FileType.JAVA_CLASS) {
                        ObjcWriter writer = null;
                        try {
                            writer = scanner.scanFile(file);
                        } catch (java.io.IOException e) {
                            // gone
                        }
                        if (writer != null) {
                            c.addSource(writer);
                        } else {
                            c.removeOutputFor(file);
                        }
                    }
                });
            }

            public void onDeleted(File file, boolean directory) {
                project.runInSession(c -> {
                    if (directory) {
                        c.removeFilesUnder(file);
                    } else if (resourceFolder != null) {
                        c.removeResource(file);
                    } else {
                        c.removeOutputFor(file);
                    }
                });
            }
        };
    }

    static final String VC = "package com.example; import java.util.List; import org.robovm.apple.uikit.*; import org.robovm.objc.annotation.*;\n"
            + "public class MainViewController extends UIViewController {\n"
            + "  @IBOutlet UILabel title;\n"
            + "  @IBOutletCollection List<UIButton> buttons;\n"
            + "  @SuppressWarnings(\"rawtypes\") @IBOutletCollection List raw;\n"
            + "  @IBAction void clicked(UIButton sender) { Runnable r = () -> title = null; r.run(); }\n"
            + "  @IBAction void unwind(UIStoryboardSegue segue) {}\n"
            + "}";

    @Test
    public void generatesTheXcodeProjectAndKeepsItUpToDate() throws Exception {
        File lib = tmp.newFolder("lib"), classes = tmp.newFolder("classes"), res = tmp.newFolder("res"), target = tmp.newFolder("target");
        Classes.compile(lib, "", Classes.STAND_INS);
        Classes.compile(classes, lib.getPath(), "com/example/MainViewController", VC,
                "com/example/BadgeView", "package com.example; public class BadgeView extends org.robovm.apple.uikit.UIView {"
                        + " @org.robovm.objc.annotation.IBOutlet org.robovm.apple.uikit.UILabel getCount() { return null; } }",
                "com/example/Plain", "package com.example; public class Plain {}");
        Files.write(new File(res, "Main.storyboard").toPath(), getClass().getResourceAsStream("/file-templates/ios/Storyboard.storyboard").readAllBytes());
        new File(res, "images").mkdir();
        Files.write(new File(res, "images/logo.png").toPath(), new byte[] {1});

        Logger log = Logger.NULL_LOGGER;
        XcodeProjectManager project = new XcodeProjectManager(log, "Demo", target);
        IbClassScanner scanner = new IbClassScanner(log);
        DirectoryWatcher classesWatcher = new DirectoryWatcher("classes watcher", log, listener(project, scanner, null));
        DirectoryWatcher resourcesWatcher = new DirectoryWatcher("resources watcher", log, listener(project, scanner, res));
        project.runInSession(c -> classesWatcher.updateRoots(Set.of(classes)));
        project.runInSession(c -> resourcesWatcher.updateRoots(Set.of(res)));
        classesWatcher.start();
        resourcesWatcher.start();
        try {
            File ib = new File(target, ".ib");
            File header = new File(ib, "com.example/MainViewController.h");
            String h = Files.readString(header.toPath());
            assertTrue(h, h.contains("@interface j_com_example_MainViewController : UIViewController"));
            assertTrue(h, h.contains("@property (weak, nonatomic) IBOutlet UILabel *title;"));
            assertTrue(h, h.contains("IBOutletCollection(UIButton) NSArray *buttons;"));
            assertTrue(h, h.contains("IBOutletCollection(UIView) NSArray *raw;"));
            assertTrue(h, h.contains("-(IBAction) clicked:(id) sender;"));
            assertTrue(h, h.contains("-(IBAction) unwind:(UIStoryboardSegue*) segue;"));
            assertTrue(Files.readString(new File(ib, "com.example/BadgeView.h").toPath()).contains("IBOutlet UILabel *count;"));
            assertTrue(new File(ib, "com.example/MainViewController.m").isFile());
            assertFalse(new File(ib, "com.example/Plain.h").exists());
            String pch = Files.readString(new File(ib, "Prefix.pch").toPath());
            assertTrue(pch, pch.contains("#import \"MainViewController.h\"") && pch.contains("#import \"BadgeView.h\""));

            File pbxproj = new File(ib, "Demo.xcodeproj/project.pbxproj");
            List<String> names = refNames(pbxproj);
            for (String name : List.of("MainViewController.h", "MainViewController.m", "BadgeView.h", "BadgeView.m", "Main.storyboard", "logo.png")) {
                assertTrue(name + " in " + names, names.contains(name));
            }
            assertEquals(2, sourceFiles(pbxproj).size());

            // a new class and a deleted one, while it watches
            Classes.compile(classes, lib.getPath(), "com/example/OtherView",
                    "package com.example; public class OtherView extends org.robovm.apple.uikit.UIView {}");
            new File(classes, "com/example/BadgeView.class").delete();
            waitFor(() -> !new File(ib, "com.example/BadgeView.h").exists() && new File(ib, "com.example/OtherView.h").exists()
                    && refNames(pbxproj).contains("OtherView.m") && !refNames(pbxproj).contains("BadgeView.h"));
            names = refNames(pbxproj);
            assertFalse(names.contains("BadgeView.m"));
            assertEquals(2, sourceFiles(pbxproj).size());
            pch = Files.readString(new File(ib, "Prefix.pch").toPath());
            assertFalse(pch, pch.contains("BadgeView.h"));
            assertTrue(pch, pch.contains("#import \"OtherView.h\""));
        } finally {
            classesWatcher.interrupt();
            resourcesWatcher.interrupt();
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static NSDictionary objects(File pbxproj) {
        try {
            return (NSDictionary) ((NSDictionary) PropertyListParser.parse(pbxproj)).get("objects");
        } catch (Exception e) {
            return new NSDictionary(); // being written: empty until the next poll
        }
    }

    static List<String> refNames(File pbxproj) {
        List<String> names = new ArrayList<>();
        for (NSObject o : objects(pbxproj).values()) {
            NSDictionary d = (NSDictionary) o;
            if (d.get("isa").toString().equals("PBXFileReference")) {
                names.add(d.get("name").toString());
            }
        }
        return names;
    }

    /** The names of the files of the sources build phase, through their build files. */
    static List<String> sourceFiles(File pbxproj) {
        NSDictionary objects = objects(pbxproj);
        List<String> names = new ArrayList<>();
        for (NSObject o : objects.values()) {
            NSDictionary d = (NSDictionary) o;
            if (d.get("isa").toString().equals("PBXSourcesBuildPhase")) {
                for (NSObject id : ((NSArray) d.get("files")).getArray()) {
                    NSDictionary buildFile = (NSDictionary) objects.get(id.toString());
                    names.add(((NSDictionary) objects.get(buildFile.get("fileRef").toString())).get("name").toString());
                }
            }
        }
        return names;
    }
}
