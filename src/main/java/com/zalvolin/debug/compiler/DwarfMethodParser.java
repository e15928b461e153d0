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

	private final static Pattern LOCATION_PATTERN = Pattern.compile("([\\w\\d]+)\\s*((\\+|-)?\\d+)");

	/**
	 * 
	 * @param logger the logger instance
	 * @param objectFile the object file
	 * @return {@link Map} of {@link DwarfMethod}s keyed by their name.
	 * Only methods whose name starts with "[J]" are included.
	 */
	public final Map parseMethods(Logger logger, File objectFile) {
		String dwarfDump;
		String[] dwarfLines = (dwarfDump = NativeToolPaths.dumpDwarf(objectFile)).split("\n");

		String[] lines = dwarfLines;		
		boolean inMethod = false;
		boolean inField = false;
		boolean foundMethodName = false;
		String methodName = null;
		String fieldName = null;
		String fieldLocation = null;

		List methodFields = null;
		Map methods = new HashMap<>();

		String[] localArray = lines;
		int len = dwarfLines.length;
		
		for (int i = 0; i < len; i++) {
			String str = localArray[i];
			String line = str.trim();
			
			if (line.contains("TAG_subprogram")) {
				inMethod = true;
				foundMethodName = false;
				inField = false;
				methodName = null;
				fieldName = null;
				fieldLocation = null;
				methodFields = null;
				continue;
			}
			if (!inMethod)
				continue;

			if(!foundMethodName){
				if (line.startsWith("AT_name")) {
					methodName = line.substring(8, line.length() - 1).trim().replace("\"", "");
					if(methodName.startsWith("[J]")){
						foundMethodName = true;
						methodFields = new ArrayList<>();
						methods.put(methodName, new DwarfMethod(methodName, methodFields));	
					}
				}
				continue;
			}
			
			if(!inField){
				if(line.contains("TAG_formal_parameter") || line.contains("TAG_variable")){
					inField = true;
					continue;
				}
			} else {
				if (line.startsWith("AT_name")) {
					fieldName = line.substring(8, line.length() - 1).trim().replace("\"", "");
				}
				if(line.startsWith("AT_location")){
					fieldLocation = line.substring(12, line.length() - 1).trim();
				}
				if(line.startsWith("AT_decl_line")){
					String declLine = line.substring(13, line.length() - 1).trim();
					
					DwarfVariable methodField = parseEntry(logger, objectFile, methodName, declLine, fieldLocation, fieldName);
					if(methodField != null){
						methodFields.add(methodField);
						inField = false;
						fieldName = null;
						fieldLocation = null;
					}
				}
				
			}
		}
		return methods;
	}
	
	private static DwarfVariable parseEntry(Logger logger, File objectFile, String methodName, String declLine, String fieldLocation, String fieldName) {
		String location = null;
		int offset = Integer.MAX_VALUE;

		if (fieldLocation != null) {
			Matcher matcher;
			if (!(matcher = LOCATION_PATTERN.matcher(fieldLocation)).matches()) {
				logger.warn("Failed to parse DWARF AT_location(%s) for method %s in object file %s",
				fieldLocation, methodName,
				objectFile.getAbsolutePath());
				return null;
			}
			location = matcher.group(1);
			offset = Integer.parseInt(matcher.group(2));
		}

		int line = Integer.parseInt(declLine);

		return new DwarfVariable(fieldName, location, offset, line);

	}
}
