package com.zalvolin.debug.compiler;

/**
 * One DWARF formal parameter or variable of a method: its name, the base
 * register and offset of its location and the line it is declared on. Without
 * a location the register is {@code null} and the offset
 * {@link Integer#MAX_VALUE}.
 */
public final class DwarfVariable {

	private final String name;
	private final String register;
	private final int offset;
	private final int line;

	public DwarfVariable(String name, String register, int offset, int line) {
		this.name = name;
		this.register = register;
		this.offset = offset;
		this.line = line;
	}

	public final String getName() {
		return name;
	}

	public final String getRegister() {
		return register;
	}

	public final int getOffset() {
		return offset;
	}

	public final int getLine() {
		return line;
	}

}
