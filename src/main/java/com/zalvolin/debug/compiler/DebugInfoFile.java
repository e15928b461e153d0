/*
 * Collects per-method debug records, made of line numbers and local variables, and converts them
 * to a line-based text form and back. addLine and addLocal always append to the method most
 * recently added, so addMethod must be called first. Each addMethod also restarts local numbering.
 * The text starts with the method count, followed by each method's own record in insertion order.
 */
package com.zalvolin.debug.compiler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.robovm.compiler.CompilerException;

public final class DebugInfoFile {

	private final List<MethodDebugInfo> methods = new ArrayList<>();
	/**
	 * Target of addLine and addLocal; it stays null until the first addMethod.
	 */
	private MethodDebugInfo currentMethod;
	/**
	 * Index given to the next local of the current method, counting from 0.
	 */
	private int localCount = 0;

	private void ensureMethodAdded() {
		if (this.currentMethod == null)
			throw new CompilerException("No method added yet");
	}

	public final DebugInfoFile addMethod(String methodName, String descriptor,
			String functionName, int modifiers) {
		this.currentMethod = new MethodDebugInfo(methodName, descriptor,
				functionName, modifiers);
		this.methods.add(this.currentMethod);
		this.localCount = 0;
		return this;
	}

	public final void addLine(int line) {
		ensureMethodAdded();
		if (line <= 0)
			throw new IllegalArgumentException("Line number must not be < 1");
		this.currentMethod.lines.values.add(line);
	}

	public final void addLocal(String name, String descriptor, int startLine,
			int endLine, boolean isParameter) {
		ensureMethodAdded();
		Objects.requireNonNull(name, "Name must not be null");
		Objects.requireNonNull(descriptor, "type descriptor must not be null");
		// A reversed range is swapped before the positivity checks, so (10, 4) becomes start 4,
		// end 10.
		if (startLine > endLine) {
			int swap = startLine;
			startLine = endLine;
			endLine = swap;
		}
		if (startLine <= 0)
			throw new IllegalArgumentException("startLine must be > 0");
		if (endLine <= 0)
			throw new IllegalArgumentException("endLine must be > 0");

		LocalVariableInfo local = new LocalVariableInfo(name, descriptor,
				startLine, endLine, this.localCount++, null, 0, isParameter);
		this.currentMethod.variables.variables.add(local);

		int size = descriptor.equals("J") || descriptor.equals("D") ? 2 : 1;

		this.currentMethod.variables.argCount += isParameter ? size : 0;
	}

	public final List getMethods() {
		return this.methods;
	}

	public final void write(Writer writer) {
		try {
			writer.write(this.methods.size() + "\n");
			for (MethodDebugInfo debugInfo : this.methods)
				debugInfo.write(writer);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Reads the count on the first line, then exactly that many method records; a non-numeric
	 * first line throws NumberFormatException.
	 */
	public static List parse(String input){
		try {
			BufferedReader reader = new BufferedReader(new StringReader(input));
			
			int methodCount = Integer.parseInt(reader.readLine());
			List methods = new ArrayList<>();

			for (int i = 0; i < methodCount; i++)
				methods.add(MethodDebugInfo.read(reader));
			return methods;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
