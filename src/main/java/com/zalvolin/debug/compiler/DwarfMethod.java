package com.zalvolin.debug.compiler;

import java.util.List;

public final class DwarfMethod {

	private final String name;
	private final List lines;

	public DwarfMethod(String name, List lines) {
		this.name = name;
		this.lines = lines;
	}

	private String getName() {
		return name;
	}

	public final List getLines() {
		return lines;
	}

	@Override
	public final String toString() {
		return new StringBuilder("DwarfMethod [name=").append(name).append("]").toString();
	}
}
