/*
 * Keeps one field's descriptor, name and generic signature so that an OutletAnnotationVisitor can
 * read them when the field carries IBOutlet or IBOutletCollection. Other annotations go to the
 * base class, which has no delegate here and so returns null, and ASM then skips them.
 */
package com.zalvolin.ibintegrator.codegen;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

final class FieldScanner extends FieldVisitor {

    final IbClassScanner scanner;

    final String descriptor;
    final String name;
    final String signature;

    FieldScanner(IbClassScanner scanner, int api, String descriptor, String name, String signature) {
        super(Opcodes.ASM9);
        this.scanner = scanner;
        this.descriptor = descriptor;
        this.name = name;
        this.signature = signature;
    }

    @Override
    public final AnnotationVisitor visitAnnotation(String s, boolean b) {
        if (s.equals("Lorg/robovm/objc/annotation/IBOutlet;") || s.equals("Lorg/robovm/objc/annotation/IBOutletCollection;")) {
            return new OutletAnnotationVisitor(this, Opcodes.ASM9, s);
        }

        return super.visitAnnotation(descriptor, b);
    }
}
