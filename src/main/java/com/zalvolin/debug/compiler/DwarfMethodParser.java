/*
 * Scans a text DWARF dump of an object file line by line as a small state machine, collecting the
 * variables of subprograms whose name starts with "[J]". Every TAG_subprogram line resets all
 * state. After it, lines are skipped until an AT_name starting with "[J]" registers the method.
 * Within a registered method, a parameter or variable tag opens an entry whose AT_name and
 * AT_location are remembered until an AT_decl_line completes it.
 */
package com.zalvolin.debug.compiler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robovm.compiler.log.Logger;

public final class DwarfMethodParser {

	/**
	 * Whole-string match of a name followed by a signed offset, e.g. "rbp -24" gives group 1 "rbp"
	 * and group 2 "-24".
	 */
	private final static Pattern LOCATION_PATTERN = Pattern.compile("([\\w\\d]+)\\s*((\\+|-)?\\d+)");

	/**
	 * 
	 * @param logger the logger instance
	 * @param objectFile the object file
	 * @return {@link Map} of {@link DwarfMethod}s keyed by their name.
	 * Only methods whose name starts with "[J]" are included.
	 */
	public final Map parseMethods(Logger logger, File objectFile) {
		String[] dwarfLines = NativeToolPaths.dumpDwarf(objectFile).split("\n");

		boolean inMethod = false;
		boolean inVariable = false;
		boolean foundMethodName = false;
		String methodName = null;
		String variableName = null;
		String variableLocation = null;

		List methodVariables = null;
		Map methods = new HashMap<>();

		for (int i = 0; i < dwarfLines.length; i++) {
			String line = dwarfLines[i].trim();
			
			if (line.contains("TAG_subprogram")) {
				inMethod = true;
				foundMethodName = false;
				inVariable = false;
				methodName = null;
				variableName = null;
				variableLocation = null;
				methodVariables = null;
				continue;
			}
			if (!inMethod)
				continue;

			if(!foundMethodName){
				if (line.startsWith("AT_name")) {
					// Offset 8 skips the "AT_name(" prefix and the end index drops the closing
					// parenthesis, then quotes are removed, e.g. AT_name("[J]foo") gives [J]foo.
					methodName = line.substring(8, line.length() - 1).trim().replace("\"", "");
					if(methodName.startsWith("[J]")){
						foundMethodName = true;
						methodVariables = new ArrayList<>();
						methods.put(methodName, new DwarfMethod(methodName, methodVariables));	
					}
				}
				continue;
			}
			
			if(!inVariable){
				if(line.contains("TAG_formal_parameter") || line.contains("TAG_variable")){
					inVariable = true;
					continue;
				}
			} else {
				if (line.startsWith("AT_name")) {
					variableName = line.substring(8, line.length() - 1).trim().replace("\"", "");
				}
				if(line.startsWith("AT_location")){
					// Offset 12 skips the "AT_location(" prefix; the value is kept until the
					// entry's AT_decl_line.
					variableLocation = line.substring(12, line.length() - 1).trim();
				}
				if(line.startsWith("AT_decl_line")){
					// Offset 13 skips "AT_decl_line(", and this line is what turns the remembered
					// name and location into a variable.
					String declLine = line.substring(13, line.length() - 1).trim();
					
					DwarfVariable variable = parseEntry(logger, objectFile, methodName, declLine, variableLocation, variableName);
					// Only a successful parse closes the entry and clears the remembered name and
					// location.
					if(variable != null){
						methodVariables.add(variable);
						inVariable = false;
						variableName = null;
						variableLocation = null;
					}
				}
				
			}
		}
		return methods;
	}
	
	private static DwarfVariable parseEntry(Logger logger, File objectFile, String methodName, String declLine, String variableLocation, String variableName) {
		String location = null;
		// A variable with no AT_location gets a null location and offset Integer.MAX_VALUE.
		int offset = Integer.MAX_VALUE;

		if (variableLocation != null) {
			Matcher matcher;
			if (!(matcher = LOCATION_PATTERN.matcher(variableLocation)).matches()) {
				logger.warn("Failed to parse DWARF AT_location(%s) for method %s in object file %s",
				variableLocation, methodName,
				objectFile.getAbsolutePath());
				return null;
			}
			location = matcher.group(1);
			offset = Integer.parseInt(matcher.group(2));
		}

		// A non-numeric declaration line throws NumberFormatException out of parseMethods.
		int line = Integer.parseInt(declLine);

		return new DwarfVariable(variableName, location, offset, line);

	}
}
