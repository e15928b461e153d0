/*
 * Reads each method's stack-pointer to frame-pointer offsets from a class's compiled object file.
 * On the first getOffsets call it loads the object file, copies its __text section and finds the
 * .spfpoffset marker symbols. It decodes the first little-endian word at each marker into inner
 * and outer offsets and caches them by method name. Later calls answer from that map.
 */
package com.zalvolin.debug.compiler;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.config.Config;
import org.robovm.llvm.ObjectFile;
import org.robovm.llvm.SectionIterator;
import org.robovm.llvm.Symbol;

public final class SpFpOffsetReader extends DebugPositionProvider {

    /**
     * Null until the first lookup; after that it maps each marker name, without its prefix and
     * suffix, to its SpFpOffsets.
     */
    private Map symbolOffsets = null;

    public SpFpOffsetReader(Config config, Clazz clazz) {
        super(config, clazz);
    }

    @Override
    public final SpFpOffsets getOffsets(String mangledMethodSignature) {
        if (symbolOffsets == null) {
            symbolOffsets = readOffsets(config.getOFile(clazz));
        }
        Object data = symbolOffsets.get(mangledMethodSignature);
        if (data instanceof SpFpOffsets) {
            return (SpFpOffsets) data;
        }
        // A method with no marker symbol in the object file is reported as an error rather than
        // returning null.
        throw new IllegalArgumentException("Cannot determine sp-fp offset for method " + mangledMethodSignature);
    }
    
    private static List getSpFpSymbols(ObjectFile file) {
        List symbols = new ArrayList();
        for (Symbol s : file.getSymbols()) {
            if (s.getName().startsWith("l_[J]") 
                    && s.getName().endsWith(".spfpoffset")) {
                
                symbols.add(s);
            }
        }
        // Sorted by address, so readOffsets handles the symbols in code order.
        Collections.sort(symbols, new SymbolAddressComparator());
        return symbols;
    }
    
    private static TextSection getTextSection(ObjectFile file) {
        for (SectionIterator i = file.getSectionIterator(); i.hasNext(); i.next()) {
            // matches requires the whole name to equal __text; the first such section is copied
            // and returned.
            if (i.getName().matches("__text")) {
                byte[] data = new byte[(int) i.getSize()];
                i.copyContents(data);
                
                TextSection textSection = new TextSection();
                textSection.data = data;
                textSection.address = i.getAddress();
            
                return textSection;
            }
        }
        
        throw new IllegalArgumentException("No text (code) section found in object file " + file);
    }
    
    private static Map readOffsets(File oFile) {
        ObjectFile file = ObjectFile.load(oFile);

        TextSection textSection = getTextSection(file);
        
        Map symbolOffsets = new HashMap();
        // Each name such as l_[J]foo.spfpoffset is stored as [J]foo: for its 19 characters,
        // substring keeps positions 2 up to 19 - 10 - 1 = 8.
        for (Symbol s : (List<Symbol>) getSpFpSymbols(file)) {
            // The symbol address minus the section address gives its offset into the copied bytes;
            // a symbol smaller than four bytes makes getInt throw.
            ByteBuffer buf = ByteBuffer.wrap(textSection.data, (int) (s.getAddress() - textSection.address), (int) s.getSize()).order(ByteOrder.LITTLE_ENDIAN);
            
            // The first word of the symbol packs both offsets in 4-byte units:
            // the low 28 bits give the negated inner offset, the high bits the
            // outer offset minus one.
            int posInstr = buf.getInt();
            
            // For example, the word 0x20000005 has low bits 5, so inner is -(5 << 2) = -20.
            int innerSpFpOffset = -((posInstr & 0xfffffff) << 2);
            
            // + binds tighter than <<, so the top bits 2 of that word give (2 + 1) << 2 = 12; >>
            // keeps the sign, so a set top bit yields a negative field.
            int outerSpFpOffset = (posInstr >> 28) + 1 << 2;
            
            // Strip the "l_" prefix and the ".spfpoffset" suffix
            symbolOffsets.put(s.getName().substring(2, s.getName().length() - "spfpoffset".length() - 1), new SpFpOffsets(innerSpFpOffset, outerSpFpOffset));
        }
        
        return symbolOffsets;
    }
}
