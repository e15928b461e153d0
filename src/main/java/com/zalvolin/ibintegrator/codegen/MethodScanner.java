package com.zalvolin.ibintegrator.codegen;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

final class MethodScanner extends MethodVisitor {

    final IbClassScanner scanner;

    final String name;
    final String owner;
    final String descriptor;

    MethodScanner(IbClassScanner scanner, int api, String name, String owner, String descriptor) {
        super(Opcodes.ASM9);
        this.scanner = scanner;
        this.name = name;
        this.owner = owner;
        this.descriptor = descriptor;
    }

    @Override
    public final AnnotationVisitor visitAnnotation(String s, boolean b) {
        if (s.equals("Lorg/robovm/objc/annotation/IBAction;") ||
                s.equals("Lorg/robovm/objc/annotation/IBOutlet;") ||
                s.equals("Lorg/robovm/objc/annotation/IBOutletCollection;")) {

            return new ActionAnnotationVisitor(this, Opcodes.ASM9, s);
        }

        return super.visitAnnotation(s, b);
    }
}
