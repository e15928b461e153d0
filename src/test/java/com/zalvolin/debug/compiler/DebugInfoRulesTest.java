/*
 * Tests single debug-info pieces on their own. DwarfMethodParser reads an object file built from
 * hand-written IR. DebugInfoFile is written and parsed back, and its line checks are tested.
 * CompileUnit's metadata text is also checked.
 */
package com.zalvolin.debug.compiler;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robovm.compiler.log.Logger;

import com.zalvolin.debug.compiler.debuginfo.CompileUnit;

public class DebugInfoRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dwarfVariableWithoutLocationTakesNoneFromTheOneBefore() throws Exception {
        // x is declared through llvm.dbg.declare, so it gets a location. y is only listed in
        // retainedNodes, so it is in the DWARF without one.
        String ll = "define void @\"[J]A.m()V\"() !dbg !5 {\n  %x = alloca i32\n"
                + "  call void @llvm.dbg.declare(metadata i32* %x, metadata !8, metadata !DIExpression()), !dbg !10\n"
                + "  ret void, !dbg !10\n}\n"
                + "declare void @llvm.dbg.declare(metadata, metadata, metadata)\n"
                + "!llvm.dbg.cu = !{!0}\n!llvm.module.flags = !{!3}\n"
                + "!0 = distinct !DICompileUnit(language: DW_LANG_Java, file: !1, emissionKind: FullDebug)\n"
                + "!1 = !DIFile(filename: \"A.java\", directory: \"/\")\n"
                + "!3 = !{i32 2, !\"Debug Info Version\", i32 3}\n"
                + "!5 = distinct !DISubprogram(name: \"[J]A.m()V\", scope: !1, file: !1, line: 3, type: !6, unit: !0, "
                + "spFlags: DISPFlagDefinition, retainedNodes: !{!12})\n"
                + "!6 = !DISubroutineType(types: !{null})\n"
                + "!8 = !DILocalVariable(name: \"x\", scope: !5, file: !1, line: 4, type: !9)\n"
                + "!9 = !DIBasicType(name: \"int\", size: 32, encoding: DW_ATE_signed)\n"
                + "!10 = !DILocation(line: 4, scope: !5)\n"
                + "!12 = !DILocalVariable(name: \"y\", scope: !5, file: !1, line: 5, type: !9)\n";
        File src = tmp.newFile("A.ll");
        File o = tmp.newFile("A.o");
        Files.write(src.toPath(), ll.getBytes(StandardCharsets.UTF_8));
        assertEquals(0, new ProcessBuilder("llc", "-O0", "-filetype=obj", src.getPath(), "-o", o.getPath())
                .inheritIO().start().waitFor());

        // The parser returns a raw Map keyed by function name.
        Map methods = new DwarfMethodParser().parseMethods(Logger.NULL_LOGGER, o);
        List<DwarfVariable> vars = ((DwarfMethod) methods.get("[J]A.m()V")).getVariables();
        assertEquals(2, vars.size());
        assertEquals("x", vars.get(0).getName());
        assertEquals("fbreg", vars.get(0).getRegister());
        assertEquals(4, vars.get(0).getLine());
        assertEquals("y", vars.get(1).getName());
        // y must not take x's location. No register and an offset of Integer.MAX_VALUE mark a
        // variable that has no location.
        assertNull(vars.get(1).getRegister());
        assertEquals(Integer.MAX_VALUE, vars.get(1).getOffset());
        assertEquals(5, vars.get(1).getLine());
    }

    @Test
    public void dbgFileKeepsArgumentSlotsAndOrdersLineRanges() {
        DebugInfoFile file = new DebugInfoFile();
        file.addMethod("m", "(JI)V", "[J]A.m(JI)V", 8);
        // Lines are added out of order, 7 then 5. After parsing, the minimum is 5 and the maximum
        // is 7.
        file.addLine(7);
        file.addLine(5);
        file.addLocal("l", "J", 5, 7, true);
        file.addLocal("i", "I", 5, 7, true);
        // The start and end are given reversed (7, 6) and read back ordered as 6 to 7. s is at
        // index 2 as the third local added.
        file.addLocal("s", "Ljava/lang/String;", 7, 6, false);
        StringWriter w = new StringWriter();
        file.write(w);

        // Whatever write produces, parse must rebuild methods equal to the original ones.
        List methods = DebugInfoFile.parse(w.toString());
        MethodDebugInfo m = (MethodDebugInfo) methods.get(0);
        assertEquals(file.getMethods(), methods);
        assertEquals(8, m.getModifiers());
        assertEquals(3, m.getVariables().argCount);
        LocalVariableInfo s = m.getVariables().getVariable(2);
        assertEquals(6, s.getStartLine());
        assertEquals(7, s.getEndLine());
        assertEquals(5, m.getLines().getMin());
        assertEquals(7, m.getLines().getMax());
    }

    @Test(expected = IllegalArgumentException.class)
    public void dbgFileRefusesLinesBelowOne() {
        DebugInfoFile file = new DebugInfoFile();
        file.addMethod("m", "()V", "[J]A.m()V", 1);
        // A start line of 0 is refused at addLocal, so lines must be 1 or more.
        file.addLocal("x", "I", 0, 3, false);
    }

    @Test
    public void compileUnitNamesTheGivenLanguage() {
        // The language 0xC appears in decimal as 12, right after the 0x11 tag field and before the
        // producer "cc".
        String cu = new CompileUnit(0xC, "cc", false, true, null, null).toString();
        assertTrue(cu, cu.startsWith("!{!\"0x11\\0012\\00cc\\00"));
    }
}
