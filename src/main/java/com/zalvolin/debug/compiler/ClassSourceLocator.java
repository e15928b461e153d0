/*
 * Resolves a class's debug file as its source file name placed directly under the filesystem root,
 * or null when no source file name is available.
 */
package com.zalvolin.debug.compiler;

import java.io.File;

import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.config.Config;

/**
 * Class source locator
 */
public final class ClassSourceLocator extends DebugFileResolver {
	
	@Override
	public final File getDebugFile(Config config, Clazz clazz) {
		String fileName;
		if((fileName = getSourceFileName(clazz,false)) == null)
			return null;
		return new File("/",fileName);
	}
	
}
