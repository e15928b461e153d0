/*
 * Holds a DWARF subprogram's name and its variable list by reference, so the parser can keep
 * appending variables after the object is stored.
 */
package com.zalvolin.debug.compiler;

import java.util.List;

public final class DwarfMethod {

	private final String name;
	private final List variables;

	public DwarfMethod(String name, List variables) {
		this.name = name;
		this.variables = variables;
	}

	private String getName() {
		return name;
	}

	public final List getVariables() {
		return variables;
	}

	@Override
	public final String toString() {
		return new StringBuilder("DwarfMethod [name=").append(name).append("]").toString();
	}
}
