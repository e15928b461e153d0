/*
 * Holds one outlet's Objective-C property name and simple type name, compared by both.
 */
package com.zalvolin.ibintegrator.codegen;

public final class Outlet {
    String name;
    String type;

    public final void setName(String name, String selector, String method) {
        this.name = ObjcWriter.deriveName(name, selector, method);
    }

    public final void setType(String type) {
        // Keeps the text after the last dot, e.g. "a.b.UILabel" gives "UILabel"; type must be
        // non-null.
        this.type = type.substring(type.lastIndexOf('.') + 1);
    }

    @Override
    public final int hashCode() {
        return 41 * (41 + this.name.hashCode()) + this.type.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Outlet) {
            Outlet that = (Outlet) obj;
            return this.name.equals(that.name) && this.type.equals(that.type);
        }
        return false;
    }
}
