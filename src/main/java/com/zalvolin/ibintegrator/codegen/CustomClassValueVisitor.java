/*
 * Applies a CustomClass value to the class being scanned, trimmed and with dots turned into
 * underscores. It replaces the "j_" name that IbClassScanner.visit set earlier, because ASM
 * reports class annotations after visit; a null or blank value leaves the default in place.
 */
package com.zalvolin.ibintegrator.codegen;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;

final class CustomClassValueVisitor extends AnnotationVisitor {

    private IbClassScanner scanner;

    CustomClassValueVisitor(IbClassScanner annotationScanner, int api) {
        super(Opcodes.ASM9);
        scanner = annotationScanner;
    }

    @Override
    public final void visit(String s, Object o) {
        if (o != null) {
            String value = ((String) o).trim();
            if (!value.isEmpty()) {
                value = value.replace('.', '_');
                scanner.info.setObjcClassName(value);
            }
        }

        super.visit(s, o);
    }
}
