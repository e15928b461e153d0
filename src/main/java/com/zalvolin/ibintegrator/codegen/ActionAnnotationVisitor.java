/*
 * Turns one IBAction, IBOutlet or IBOutletCollection annotation on a method into an IbAction,
 * Outlet or OutletCollection, and adds it to the ObjcWriter of the IbClassScanner behind the
 * owning MethodScanner. ASM first passes the annotation's name and selector values through visit
 * and then calls visitEnd, which combines them with the method's descriptor, name and generic
 * signature.
 */
package com.zalvolin.ibintegrator.codegen;

import org.apache.commons.lang3.StringUtils;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class ActionAnnotationVisitor extends AnnotationVisitor {

    private MethodScanner scanner;
    private String annotationDescriptor;

    private String name;
    private String selector;

    ActionAnnotationVisitor(MethodScanner outerScanner, int api, String annotationDescriptor) {
        super(Opcodes.ASM9);
        scanner = outerScanner;
        this.annotationDescriptor = annotationDescriptor;
    }

    @Override
    public final void visit(String s, Object o) {
        // Other annotation elements are ignored, and values the annotation omits stay null.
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
        // There is one Type per parameter, so "(Lorg/robovm/apple/uikit/UIButton;)V" gives one;
        // this count decides the selector's shape and where an outlet's type comes from.
        Type[] types = Type.getArgumentTypes(scanner.descriptor);
        int typeLength = types.length;
        switch (annotationDescriptor) {
            case "Lorg/robovm/objc/annotation/IBAction;":
                IbAction ibAction = new IbAction();

                boolean segue = false;
                String finalSelector = selector;
                // With no explicit selector, one colon per parameter is appended to the Java
                // method name: tapped() gives "tapped", tapped(UIButton) gives "tapped:", and a
                // two-parameter method gives "tapped:withEvent:".
                if (finalSelector == null) {
                    if (typeLength == 2) {
                        finalSelector = scanner.name + ":withEvent:";
                    } else {
                        if (typeLength == 1) {
                            // getClassName yields dotted names, but isSubclassOf compares internal
                            // slash-separated names.
                            String firstArgType = types[0].getClassName().replace('.', '/');
                            segue = scanner.scanner.isSubclassOf(firstArgType, false, "org/robovm/apple/uikit/UIStoryboardSegue");
                        }

                        finalSelector = scanner.name + StringUtils.repeat(':', typeLength);
                    }
                } else {
                    // An explicit selector must carry one colon per parameter; "tap:" on a
                    // two-parameter method is logged, and no action is added.
                    int specifiedColonLength = StringUtils.countMatches(finalSelector, ":");
                    if (typeLength != specifiedColonLength) {
                        scanner.scanner.logger.error("Selector \"%s\" doesn't have the required amount of colon characters: %d", finalSelector, typeLength);
                        super.visitEnd();
                        return;
                    }
                }
                ibAction.setSelector(finalSelector);
                ibAction.setJavaMethod(scanner.name);
                ibAction.setSegue(segue);

                scanner.scanner.info.addAction(ibAction);
                break;
            case "Lorg/robovm/objc/annotation/IBOutlet;":
                Outlet outlet = new Outlet();
                outlet.setName(name, selector, scanner.name);
                // A parameterless method is treated as a getter and takes its type from the return
                // type, and a one-parameter method takes it from the parameter; any other count
                // leaves the type unset.
                if (typeLength == 0) {
                    outlet.setType(Type.getReturnType(scanner.descriptor).getClassName());
                } else if (typeLength == 1) {
                    outlet.setType(types[0].getClassName());
                }

                scanner.scanner.info.addOutlet(outlet);
                break;
            case "Lorg/robovm/objc/annotation/IBOutletCollection;":
                OutletCollection outletCollection = new OutletCollection();
                outletCollection.setName(name, selector, scanner.name);
                // The element type comes from the method's generic signature, and without one the
                // type is set to null.
                scanner.scanner.collectSignatureTypes(outletCollection, scanner.signature);

                scanner.scanner.info.addOutletCollection(outletCollection);
                break;
        }

        super.visitEnd();
    }
}
