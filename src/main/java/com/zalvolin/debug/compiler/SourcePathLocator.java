/*
 * Builds a list of source roots once at construction. For each class, it looks up the package path
 * plus source file name in those roots in order and returns the first file that exists.
 * getDebugFile and locateOrCreate are synchronized because a lookup can create directories and
 * files under the cache. For inner classes the located source is also copied into the class's
 * cache sources directory under the class's short name.
 */
package com.zalvolin.debug.compiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robovm.compiler.CompilerException;
import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.config.Config;

import org.zeroturnaround.zip.ZipUtil;

import soot.SootClass;
import soot.tagkit.InnerClassTag;

/**
 * Locates the source files of classes in the configured source paths,
 * extracting source jars into the cache and creating empty placeholder
 * files for sources that cannot be found.
 */
public final class SourcePathLocator extends DebugFileResolver {

	private final List<File> sourceRoots = new ArrayList<>();

	public SourcePathLocator(Config config, String... sourcePaths) {
		// The plugin argument is consulted only when no paths are passed, e.g.
		// "debug:sourcepath=/a:/b.jar" gives the paths /a and /b.jar.
		if (sourcePaths.length == 0) {
			for (String a : config.getPluginArguments()) {
				if (a.startsWith("debug:sourcepath")) {
					sourcePaths = a.split("=")[1].split(":");
					break;
				}
			}
		}
		for (String sourcePath : sourcePaths) {
			File s = new File(sourcePath);
			// Paths that do not exist are dropped without notice.
			if (s.exists()) {
				if (s.getName().toLowerCase().endsWith(".jar")) {
					File src = s;
					// The jar's absolute path is nested under the cache's "sources" directory,
					// e.g. /libs/x.jar extracts into <cache>/sources/libs/x.jar.
					s = new File(new File(config.getCacheDir(), "sources"),
							s.getAbsolutePath());
					if (!s.exists()) {
						if (!s.mkdirs()) {
							throw new CompilerException(
									"Couldn't create cache directory for sources");
						}
						ZipUtil.unpack(src, s);
					} else if (s.lastModified() < src.lastModified()) {
						s.setLastModified(src.lastModified());
						ZipUtil.unpack(src, s);
					}
				}
				this.sourceRoots.add(s);
			}
		}
	}

	@Override
	public final synchronized File getDebugFile(Config config, Clazz clazz) {
		return locateOrCreate(config, clazz, true);
	}

	/**
	 * With copyInnerClassSource false, the located or placeholder file is returned unchanged.
	 */
	public final synchronized File locateOrCreate(Config config, Clazz clazz,
			boolean copyInnerClassSource) {

		File source = findSourceFile(config, clazz);

		if (copyInnerClassSource) {
			source = writeSourceCopy(config, clazz, source);
		}
		return source;
	}

	private File writeSourceCopy(Config config, Clazz clazz, File source) {
		SootClass sootClass;
		InnerClassTag innerClassTag;
		// Only classes with an InnerClassTag and a "$" in their internal name get a copy; all
		// others keep the located file.
		if ((innerClassTag = (InnerClassTag) (sootClass = clazz
				.getSootClass()).getTag("InnerClassTag")) != null
				&& clazz.getInternalName().contains("$")) {
			File sourceDir = getSourcesDirectory(config, clazz);

			String shortClassName = clazz.getSootClass().getShortName();

			File tmpSource = new File(sourceDir, shortClassName + ".java");
			try{
			copyFile(source, tmpSource);
			}catch(IOException e){
				config.getLogger().warn("Couldn't copy source file for class %s: %s",
						clazz.getClassName(), e.getMessage());
				// If the copy fails, the originally located file is returned instead.
				return source;
			}
			return tmpSource;
		}
		return source;
	}

	private File getSourcesDirectory(Config config, Clazz clazz) {

		File lib = config.getCacheDir(clazz.getPath());

		// The directory sits beside the class's cache entry with a ".sources" suffix, e.g. cache
		// entry "lib" gives "lib.sources", plus the package path.
		File sourceDir = new File(lib.getParentFile(), lib.getName()
				+ ".sources");
		File inSourceSpecificPackage = new File(sourceDir,
				getPackagePath(clazz));
		inSourceSpecificPackage.mkdirs();
		return inSourceSpecificPackage;
	}

	private static String getPackagePath(Clazz clazz) {
		// Keeps the trailing slash: a/b/C gives "a/b/", and a class with no package gives an empty
		// string because lastIndexOf returns -1.
		int indexOfLastSlash = clazz.getInternalName().lastIndexOf('/');
		return clazz.getInternalName().substring(0,
				indexOfLastSlash + 1);
	}

	private static void copyFile(File sourceFile, File destFile)
			throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		// Opening the FileOutputStream truncates any existing destination before the full source
		// length is transferred from position 0.
		try (FileChannel source = new FileInputStream(sourceFile).getChannel();
				FileChannel destination = new FileOutputStream(destFile)
						.getChannel()) {
			destination.transferFrom(source, 0, source.size());
		}
	}

	private static File prepareJarSources(Config config, File sourceFile) {
		File sources = new File(config.getCacheDir(), "sources");
		File cache = new File(sources, sourceFile.getAbsolutePath());
		if (!cache.exists()) {
			if (!cache.mkdirs()) {
				throw new CompilerException(
						"Couldn't create cache directory for sources");
			}
			ZipUtil.unpack(sourceFile, cache);
		} else if (cache.lastModified() < sourceFile.lastModified()) {
			cache.setLastModified(sourceFile.lastModified());
			ZipUtil.unpack(sourceFile, cache);
		}
		return cache;
	}

	private File findSourceFile(Config config, Clazz clazz) {
		String packagePath = getPackagePath(clazz);
		String classFile = getSourceFileName(clazz, true);
		String path = packagePath + classFile;
		File source;
		// Roots are tried in construction order, so an earlier root wins when several roots
		// contain the same path.
		for (File sourceRoot : this.sourceRoots) {
			File sourceFile = new File(sourceRoot, path);
			if ((source = sourceFile.getAbsoluteFile()).exists())
				return source;
		}
		// Falls back to the cache sources directory, creating an empty file only if none exists; a
		// creation failure is logged and the path is still returned.
		source = new File(getSourcesDirectory(config, clazz), classFile);
		if (!source.exists()) {
			try {
				Files.createFile(source.toPath());

			} catch (IOException e) {
				config
						.getLogger()
						.warn("Couldn't create fake source file for class %s: %s",
								clazz.getClassName(), e.getMessage());
			}
		}
		return source;
	}
}
