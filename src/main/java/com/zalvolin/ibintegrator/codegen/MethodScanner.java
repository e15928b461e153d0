/*
 * Keeps one method's descriptor, name and generic signature so that an ActionAnnotationVisitor can
 * read them. A method may carry IBAction, or IBOutlet or IBOutletCollection on a getter or setter.
 * Any other annotation goes to the base class, which has no delegate here and returns null, so ASM
 * skips it.
 */
package com.zalvolin.ibintegrator.codegen;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

final class MethodScanner extends MethodVisitor {

    final IbClassScanner scanner;

    final String descriptor;
    final String name;
    final String signature;

    MethodScanner(IbClassScanner scanner, int api, String descriptor, String name, String signature) {
        super(Opcodes.ASM9);
        this.scanner = scanner;
        this.descriptor = descriptor;
        this.name = name;
        this.signature = signature;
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
