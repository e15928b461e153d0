/*
 * Turns an IBOutlet or IBOutletCollection annotation on a field into an Outlet or OutletCollection
 * for the scanning class's ObjcWriter. ASM passes the annotation's name and selector values
 * through visit, and visitEnd then builds the entry from them and from the field's own name,
 * descriptor and signature.
 */
package com.zalvolin.ibintegrator.codegen;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class OutletAnnotationVisitor extends AnnotationVisitor {

    private FieldScanner scanner;
    private String annotationDescriptor;
    private String name;
    private String selector;

    OutletAnnotationVisitor(FieldScanner outerScanner, int api, String annotationDescriptor) {
        super(Opcodes.ASM9);
        scanner = outerScanner;
        this.annotationDescriptor = annotationDescriptor;
    }

    @Override
    public final void visit(String s, Object o) {
        // Unlisted elements are ignored, and omitted ones stay null and are passed to setName as
        // null.
        switch (s) {
            case "name":
                name = (String) o;
                break;
            case "selector":
                selector = (String) o;
                break;
        }

        super.visit(s, o);
    }

    @Override
    public final void visitEnd() {
        switch (annotationDescriptor) {
            case "Lorg/robovm/objc/annotation/IBOutlet;":
                Outlet outlet = new Outlet();
                outlet.setName(name, selector, scanner.name);
                // The field descriptor gives a dotted name, so "Lorg/robovm/apple/uikit/UILabel;"
                // becomes "org.robovm.apple.uikit.UILabel".
                outlet.setType(Type.getType(scanner.descriptor).getClassName());

                scanner.scanner.info.addOutlet(outlet);
                break;
            case "Lorg/robovm/objc/annotation/IBOutletCollection;":
                OutletCollection outletCollection = new OutletCollection();
                outletCollection.setName(name, selector, scanner.name);
                // A raw collection field has no generic signature, so its type ends up null.
                scanner.scanner.collectSignatureTypes(outletCollection, scanner.signature);

                scanner.scanner.info.addOutletCollection(outletCollection);
                break;
        }

        super.visitEnd();
    }
}
