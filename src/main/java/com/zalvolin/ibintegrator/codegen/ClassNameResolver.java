/*
 * Reads a class only to learn the Objective-C name it is known by, for
 * IbClassScanner.getCustomClassName, which reads className and nativeClass after the reader
 * finishes. The default name is "j_" plus the internal name with slashes turned into underscores,
 * so "com/x/BaseVC" gives "j_com_x_BaseVC"; a CustomClass value replaces it.
 */
package com.zalvolin.ibintegrator.codegen;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class ClassNameResolver extends ClassVisitor {

    private IbClassScanner outerScanner;
    boolean nativeClass;
    String className;

    ClassNameResolver(IbClassScanner outerScanner) {
        super(Opcodes.ASM9);
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = "j_" + name.replace('/', '_');
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public final AnnotationVisitor visitAnnotation(String descriptor, boolean b) {
        if ("Lorg/robovm/objc/annotation/CustomClass;".equals(descriptor)) {
            return new CustomClassAnnotationVisitor(this, Opcodes.ASM9);
        } else if ("Lorg/robovm/objc/annotation/NativeClass;".equals(descriptor)) {
            // For a class flagged here, the caller returns null instead of a name.
            nativeClass = true;
        }
        return super.visitAnnotation(descriptor, b);
    }
}
