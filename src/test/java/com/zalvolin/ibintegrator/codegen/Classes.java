package com.zalvolin.ibintegrator.codegen;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Compiles test classes, and the annotation and UIKit stand-ins under the names the scanner looks for.
 */
final class Classes {
    static final String[] STAND_INS = {
        "org/robovm/objc/annotation/IBOutlet", "package org.robovm.objc.annotation; public @interface IBOutlet { String name() default \"\"; String selector() default \"\"; }",
        "org/robovm/objc/annotation/IBOutletCollection", "package org.robovm.objc.annotation; public @interface IBOutletCollection { String name() default \"\"; String selector() default \"\"; }",
        "org/robovm/objc/annotation/IBAction", "package org.robovm.objc.annotation; public @interface IBAction { String selector() default \"\"; }",
        "org/robovm/objc/annotation/CustomClass", "package org.robovm.objc.annotation; public @interface CustomClass { String value(); }",
        "org/robovm/apple/uikit/UIViewController", "package org.robovm.apple.uikit; public class UIViewController {}",
        "org/robovm/apple/uikit/UIView", "package org.robovm.apple.uikit; public class UIView {}",
        "org/robovm/apple/uikit/UILabel", "package org.robovm.apple.uikit; public class UILabel extends UIView {}",
        "org/robovm/apple/uikit/UIButton", "package org.robovm.apple.uikit; public class UIButton extends UIView {}",
        "org/robovm/apple/uikit/UIStoryboardSegue", "package org.robovm.apple.uikit; public class UIStoryboardSegue {}",
    };

    /** Compiles name/source pairs into out, with cp on the class path. */
    static void compile(File out, String cp, String... nameAndSource) throws IOException {
        File src = Files.createTempDirectory("ibsrc").toFile();
        List<String> args = new ArrayList<>(List.of("-nowarn", "-d", out.getPath(), "-cp", cp));
        for (int i = 0; i < nameAndSource.length; i += 2) {
            File f = new File(src, nameAndSource[i] + ".java");
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), nameAndSource[i + 1]);
            args.add(f.getPath());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        assertTrue("javac", javac.run(null, null, null, args.toArray(new String[0])) == 0);
    }

    private Classes() {
    }
}
