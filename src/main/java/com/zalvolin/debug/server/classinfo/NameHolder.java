/*
 * Wraps one immutable name string, set once in the constructor.
 */
package com.zalvolin.debug.server.classinfo;

public final class NameHolder {
    private final String name;
    
    public NameHolder(String name) {
        this.name = name;
    }
    
    private String getName() {
        return name;
    }
}
