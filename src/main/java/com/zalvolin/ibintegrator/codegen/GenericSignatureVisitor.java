/*
 * Extracts the element type of an outlet collection from a generic signature. The base class hands
 * type arguments back to this same instance, so for
 * "Ljava/util/List<Lorg/robovm/apple/uikit/UIButton;>;" the inner visitEnd records the UIButton
 * internal name and the outer visitEnd records it again.
 */
package com.zalvolin.ibintegrator.codegen;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.signature.SignatureVisitor;

final class GenericSignatureVisitor extends SignatureVisitor {

    private IbClassScanner scanner;
    private String className;
    private OutletCollection outlet;

    GenericSignatureVisitor(IbClassScanner outerScanner, int api, OutletCollection outlet) {
        super(Opcodes.ASM9);
        this.outlet = outlet;
    }

    @Override
    public final void visitClassType(String name) {
        this.className = name;
        super.visitClassType(name);
    }

    @Override
    public final void visitEnd() {
        this.outlet.setType(className);
    }
}
