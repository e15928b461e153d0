/*
 * Overwrites the resolver's default name with the CustomClass value, trimmed and with dots turned
 * into underscores, so " app.MainVC " becomes "app_MainVC"; a null or blank value keeps the
 * default.
 */
package com.zalvolin.ibintegrator.codegen;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;

final class CustomClassAnnotationVisitor extends AnnotationVisitor {

    private ClassNameResolver resolver;

    CustomClassAnnotationVisitor(ClassNameResolver resolver, int api) {
        super(Opcodes.ASM9);
        this.resolver = resolver;
    }

    @Override
    public final void visit(String s, Object o) {
        if (o != null) {
            String value = ((String) o).trim();
            if (!value.isEmpty()) {
                value = value.replace('.', '_');
                resolver.className = value;
            }
        }
    }
}
