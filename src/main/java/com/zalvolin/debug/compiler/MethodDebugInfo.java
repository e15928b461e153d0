/*
 * Represents the debug record of one compiled method: name, descriptor, function name, modifiers,
 * innerSpFpOffset and outerSpFpOffset, its line numbers and its variable table. write emits four
 * parts in fixed order: an identity line, an offsets line, the line set and the variable table.
 * read consumes them in that same order, so the two methods must change together. The line set and
 * variable table are package-visible, which lets DebugInfoFile fill them directly while building.
 */
package com.zalvolin.debug.compiler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

public final class MethodDebugInfo {

	private final String name;
	private final String descriptor;
	private final String functionName;
	private final int modifiers;

	LineNumberSet lines = new LineNumberSet();
	VariableTable variables = new VariableTable();
	private int innerSpFpOffset = 0;
	/**
	 * Until a setter or read changes them, inner starts at 0 and outer at 1.
	 */
	private int outerSpFpOffset = 1;

	public MethodDebugInfo(String name, String descriptor, String functionName,
			int modifiers) {
		this.name = name;
		this.descriptor = descriptor;
		this.functionName = functionName;
		this.modifiers = modifiers;
	}

	public final void write(Writer writer) {
		try {
			// read splits this line on commas into exactly four values, so the name, descriptor
			// and function name must not contain commas themselves.
			writer.write(this.name + "," + this.descriptor + "," + this.functionName
					+ "," + this.modifiers + "\n");
			// Written as inner then outer, which is the order read assigns them back.
			writer.write(this.innerSpFpOffset + "," + this.outerSpFpOffset + "\n");
			this.lines.write(writer);
			this.variables.writeTo(writer);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public final String getName() {
		return this.name;
	}

	public final String getDescriptor() {
		return this.descriptor;
	}

	public final String getFunctionName() {
		return this.functionName;
	}

	public final int getModifiers() {
		return this.modifiers;
	}

	public final int getInnerSpFpOffset() {
		return this.innerSpFpOffset;
	}

	public final void setInnerSpFpOffset(int innerSpFpOffset) {
		this.innerSpFpOffset = innerSpFpOffset;
	}

	public final int getOuterSpFpOffset() {
		return this.outerSpFpOffset;
	}

	public final void setOuterSpFpOffset(int outerSpFpOffset) {
		this.outerSpFpOffset = outerSpFpOffset;
	}

	public final LineNumberSet getLines() {
		return this.lines;
	}

	public final VariableTable getVariables() {
		return this.variables;
	}

	public static MethodDebugInfo read(BufferedReader reader) {
		try {
			// Expects the layout write produces; at end of input readLine returns null and the
			// split fails.
			String[] firstValues = reader.readLine().split(",");
			MethodDebugInfo methodDebugInfo = new MethodDebugInfo(firstValues[0],
					firstValues[1], firstValues[2], Integer
							.parseInt(firstValues[3]));

			String[] spFpOffsets = reader.readLine().split(",");
			methodDebugInfo.innerSpFpOffset = Integer.parseInt(spFpOffsets[0]);
			methodDebugInfo.outerSpFpOffset = Integer.parseInt(spFpOffsets[1]);

			// The parsed line set and variable table replace the empty ones created by the
			// constructor.
			methodDebugInfo.lines = LineNumberSet.read(reader);

			methodDebugInfo.variables = VariableTable.read(reader);

			return methodDebugInfo;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Mixes the same eight fields that equals compares, so equal records get equal hashes.
	 */
	@Override
	public final int hashCode() {
		int result = 1;
		result = 31 * result + this.outerSpFpOffset;
		result = 31 * result + this.innerSpFpOffset;
		result = 31 * result
				+ (this.descriptor == null ? 0 : this.descriptor.hashCode());
		result = 31 * result + (this.lines == null ? 0 : this.lines.hashCode());
		result = 31 * result + this.modifiers;
		result = 31 * result + (this.name == null ? 0 : this.name.hashCode());
		result = 31 * result
				+ (this.functionName == null ? 0 : this.functionName.hashCode());
		result = 31 * result
				+ (this.variables == null ? 0 : this.variables.hashCode());
		return result;
	}

	/**
	 * Compares all eight fields; lines and variables are compared with their own equals.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MethodDebugInfo other = (MethodDebugInfo) obj;
		if (this.outerSpFpOffset != other.outerSpFpOffset)
			return false;
		if (this.innerSpFpOffset != other.innerSpFpOffset)
			return false;
		if (this.descriptor == null) {
			if (other.descriptor != null)
				return false;
		} else if (!this.descriptor.equals(other.descriptor))
			return false;
		if (this.lines == null) {
			if (other.lines != null)
				return false;
		} else if (!this.lines.equals(other.lines))
			return false;
		if (this.modifiers != other.modifiers)
			return false;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!this.name.equals(other.name))
			return false;
		if (this.functionName == null) {
			if (other.functionName != null)
				return false;
		} else if (!this.functionName.equals(other.functionName))
			return false;
		if (this.variables == null) {
			if (other.variables != null)
				return false;
		} else if (!this.variables.equals(other.variables))
			return false;
		return true;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
