/*
 * Drives DebugInfoPlugin over a hand-built class p.A with two methods, m1 and m2. Each method has
 * a Soot body and a matching LLVM function registered in one ModuleBuilder. clazz calls setUp,
 * licensedBeforeClass, licensedAfterMethod for each method, and licensedAfterClass, in that order.
 * The release test checks the IR text for the compile unit and line metadata, and that no variable
 * is declared. The debug test checks the declares for env, p and x. It then passes
 * licensedAfterObjectFile an object built by llc from hand-written DWARF IR, and reads the result
 * back through CompilerConfig.
 */
package com.zalvolin.debug.compiler;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robovm.compiler.ModuleBuilder;
import org.robovm.compiler.Types;
import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.clazz.Path;
import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.config.OS;
import org.robovm.compiler.llvm.Alloca;
import org.robovm.compiler.llvm.BasicBlock;
import org.robovm.compiler.llvm.Function;
import org.robovm.compiler.llvm.FunctionType;
import org.robovm.compiler.llvm.Instruction;
import org.robovm.compiler.llvm.Ret;
import org.robovm.compiler.llvm.Type;

import soot.Body;
import soot.IntType;
import soot.Local;
import soot.LocalVariable;
import soot.Modifier;
import soot.SootClass;
import soot.SootMethod;
import soot.Unit;
import soot.VoidType;
import soot.jimple.IdentityStmt;
import soot.jimple.ParameterRef;
import soot.tagkit.LineNumberTag;
import soot.tagkit.SourceFileTag;

/**
 * The plug-in's work behind its licence check: the tests call the guarded code
 * (setUp and the licensed* hooks) as the host's hooks do once licensed.
 */
public class DebugInfoPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The cache directory is set because the debug info written after the object file is later
     * loaded from this config.
     */
    private Config config(boolean debug) throws Exception {
        Config config = new Config();
        config.setDebug(debug);
        config.setOs(OS.macosx);
        config.setArch(Arch.x86_64);
        config.setCacheDir(tmp.newFolder("cache"));
        return config;
    }

    /**
     * Builds a statement with the given text and values, tagged with its source line.
     */
    private static Unit unit(String text, int line, soot.Value... values) {
        Unit u = new Unit(text, values);
        u.addTag(new LineNumberTag(line));
        return u;
    }

    /**
     * Attaches the Soot local or unit that an instruction stands for, then returns the instruction
     * so it can be passed straight to add.
     */
    private static Instruction attached(Instruction inst, Object o) {
        inst.attach(o);
        return inst;
    }

    /** static void name(int p) { int x = p; } on lines first..first+2, with its function. */
    private static Function method(SootClass c, String name, int first) {
        SootMethod m = new SootMethod(name, Arrays.<soot.Type>asList(IntType.v()), VoidType.v(),
                Modifier.PUBLIC | Modifier.STATIC);
        c.addMethod(m);
        Body body = new Body(m);
        Local p = new Local("p", IntType.v(), 0);
        Local x = new Local("x", IntType.v(), 1);
        Unit u0 = new IdentityStmt(p, new ParameterRef(IntType.v(), 0));
        u0.addTag(new LineNumberTag(first));
        Unit u1 = unit("x = p", first + 1, x, p);
        Unit u2 = unit("return", first + 2);
        body.getUnits().add(u0);
        body.getUnits().add(u1);
        body.getUnits().add(u2);
        body.getLocals().addAll(Arrays.asList(p, x));
        // p's range runs from u0 to u2 and x's from u1 to u2. The read-back test checks the lines
        // that come out of these ranges.
        body.getLocalVariables().add(new LocalVariable("p", "I", 0, u0, u2));
        body.getLocalVariables().add(new LocalVariable("x", "I", 1, u1, u2));
        m.setActiveBody(body);

        // The function name follows the "[J]p.A.name(I)V" form, the same name the release test
        // looks for and the object file defines.
        Function f = new Function("[J]p.A." + name + "(I)V",
                new FunctionType(Type.VOID, new Type[] { Types.ENV_PTR, Type.I32 }), "env", "p");
        BasicBlock b = f.newBasicBlock("label0");
        // The allocas are attached to the locals p and x so the plugin can find where each
        // variable lives.
        b.add(attached(new Alloca(f.newVariable("p", Types.OBJECT_PTR), Type.I32), p));
        b.add(attached(new Alloca(f.newVariable("x", Types.OBJECT_PTR), Type.I32), x));
        // One Ret per unit gives each source line an instruction to carry its location.
        b.add(attached(new Ret(null), u0));
        b.add(attached(new Ret(null), u1));
        b.add(attached(new Ret(null), u2));
        return f;
    }

    private Clazz clazz(Config config, ModuleBuilder mb, DebugInfoPlugin plugin) {
        SootClass c = new SootClass("p.A");
        // The source file tag supplies the "A.java" file name expected in the metadata.
        c.addTag(new SourceFileTag("A.java"));
        Clazz clazz = new Clazz(new Path(new File(tmp.getRoot(), "classes")), c);
        config.getClazzes().add(clazz);
        Function m1 = method(c, "m1", 10);
        Function m2 = method(c, "m2", 20);
        mb.addFunction(m1);
        mb.addFunction(m2);
        plugin.setUp(config);
        plugin.licensedBeforeClass(config, clazz, mb);
        plugin.licensedAfterMethod(config, clazz, c.getMethods().get(0), mb, m1);
        plugin.licensedAfterMethod(config, clazz, c.getMethods().get(1), mb, m2);
        plugin.licensedAfterClass(config, clazz, mb);
        return clazz;
    }

    @Test
    public void releaseAddsLineNumberMetadata() throws Exception {
        Config config = config(false);
        ModuleBuilder mb = new ModuleBuilder();
        clazz(config, mb, new DebugInfoPlugin());
        String ll = mb.toString();
        assertTrue(ll, ll.contains("!llvm.dbg.cu = !{"));
        assertTrue(ll, ll.contains("!\"A.java\""));
        assertTrue(ll, ll.contains("@\"[J]p.A.m1(I)V\""));
        assertTrue(ll, ll.contains("@\"[J]p.A.m2(I)V\""));
        assertTrue(ll, ll.contains("!{i32 11, i32 0, "));
        assertTrue(ll, ll.contains("!{i32 22, i32 0, "));
        assertTrue(ll, ll.contains("ret void, !dbg !{i32 12, i32 0, !"));
        // A release build gets line numbers only, with no variable declarations.
        assertFalse(ll, ll.contains("llvm.dbg.declare"));
    }

    /** An object file with the DWARF a debug build of m1 and m2 gets: parameter p and local x in each. */
    private File objectFile() throws Exception {
        StringBuilder ll = new StringBuilder();
        // Metadata !0 to !4 are shared: the compile unit, the file, the int type, the module flag
        // and the subroutine type.
        StringBuilder md = new StringBuilder("!llvm.dbg.cu = !{!0}\n!llvm.module.flags = !{!3}\n"
                + "!0 = distinct !DICompileUnit(language: DW_LANG_Java, file: !1, emissionKind: FullDebug)\n"
                + "!1 = !DIFile(filename: \"A.java\", directory: \"/\")\n"
                + "!2 = !DIBasicType(name: \"int\", size: 32, encoding: DW_ATE_signed)\n"
                + "!3 = !{i32 2, !\"Debug Info Version\", i32 3}\n!4 = !DISubroutineType(types: !{null})\n");
        for (int i = 1; i <= 2; i++) {
            String f = "[J]p.A.m" + i + "(I)V";
            int line = i * 10, n = i * 10;
            // Each variable is declared through llvm.dbg.declare on its own alloca, so the DWARF
            // gives each one a location.
            ll.append("define void @\"" + f + "\"(i32 %p) !dbg !" + n + " {\n  %p.addr = alloca i32\n  %x = alloca i32\n"
                    + "  call void @llvm.dbg.declare(metadata i32* %p.addr, metadata !" + (n + 1) + ", metadata !DIExpression()), !dbg !" + (n + 3) + "\n"
                    + "  call void @llvm.dbg.declare(metadata i32* %x, metadata !" + (n + 2) + ", metadata !DIExpression()), !dbg !" + (n + 3) + "\n"
                    + "  ret void, !dbg !" + (n + 3) + "\n}\n");
            md.append("!" + n + " = distinct !DISubprogram(name: \"" + f + "\", scope: !1, file: !1, line: " + line
                    + ", type: !4, unit: !0, spFlags: DISPFlagDefinition)\n");
            md.append("!" + (n + 1) + " = !DILocalVariable(name: \"p\", arg: 1, scope: !" + n + ", file: !1, line: " + line + ", type: !2)\n");
            md.append("!" + (n + 2) + " = !DILocalVariable(name: \"x\", scope: !" + n + ", file: !1, line: " + (line + 1) + ", type: !2)\n");
            md.append("!" + (n + 3) + " = !DILocation(line: " + (line + 1) + ", scope: !" + n + ")\n");
        }
        ll.append("declare void @llvm.dbg.declare(metadata, metadata, metadata)\n").append(md);
        File src = tmp.newFile("A.ll");
        File o = tmp.newFile("A.o");
        Files.write(src.toPath(), ll.toString().getBytes(StandardCharsets.UTF_8));
        // inheritIO sends llc's errors to the test output. A non-zero exit fails the test.
        Process p = new ProcessBuilder("llc", "-O0", "-filetype=obj", src.getPath(), "-o", o.getPath())
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        return o;
    }

    @Test
    public void debugDeclaresLocalsAndWritesDbgFileReadBack() throws Exception {
        Config config = config(true);
        ModuleBuilder mb = new ModuleBuilder();
        DebugInfoPlugin plugin = new DebugInfoPlugin();
        Clazz clazz = clazz(config, mb, plugin);
        String ll = mb.toString();
        // The plugin's IR declares llvm.dbg.declare with two metadata arguments, unlike the
        // three-argument form in the hand-written object IR.
        assertTrue(ll, ll.contains("declare void @llvm.dbg.declare(metadata, metadata)"));
        // Names are fields separated by \00 in the old-style metadata strings: __$env for the
        // environment argument, then p and x.
        assertTrue(ll, ll.contains("\\00__$env\\00"));
        assertTrue(ll, ll.contains("\\00p\\00"));
        assertTrue(ll, ll.contains("\\00x\\00"));

        // The object file's DWARF is combined with the Soot data and stored where CompilerConfig
        // loads it from.
        plugin.licensedAfterObjectFile(config, clazz, objectFile());

        // Classes are looked up in slash form, and both m1 and m2 are found.
        List<MethodDebugInfo> methods = new CompilerConfig(config).loadMethods("p/A");
        assertEquals(2, methods.size());
        MethodDebugInfo m2 = new CompilerConfig(config).findMethod("p/A", "m2", "(I)V");
        assertEquals("[J]p.A.m2(I)V", m2.getFunctionName());
        // The lines come back sorted: 20, 21 and 22 are m2's three units.
        assertEquals(Arrays.asList(20, 21, 22), m2.getLines().toSortedList());
        List<LocalVariableInfo> vars = m2.getVariables().getVariables();
        assertEquals(2, vars.size());
        // Variables come in slot order, so p comes before x.
        LocalVariableInfo p = vars.get(0), x = vars.get(1);
        assertEquals("p", p.getName());
        assertTrue(p.isArg());
        // Both variables are located relative to the frame base. Separate allocas give them
        // different offsets.
        assertEquals("fbreg", p.getBaseRegister());
        assertEquals(20, p.getStartLine());
        assertEquals(22, p.getEndLine());
        assertEquals("x", x.getName());
        assertFalse(x.isArg());
        assertEquals("I", x.getTypeDescriptor());
        assertEquals(21, x.getStartLine());
        assertEquals(21, x.getEndLine());
        assertEquals("fbreg", x.getBaseRegister());
        assertNotEquals(p.getOffset(), x.getOffset());
    }
}
