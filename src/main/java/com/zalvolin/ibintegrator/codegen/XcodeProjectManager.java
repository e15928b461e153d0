/*
 * Keeps an Xcode project under the base directory's .ib folder in step with generated Objective-C
 * sources and resource files, and saves it back to disk. The constructor either reloads
 * project.pbxproj along with a robovm.plist state file, or copies a classpath template and renames
 * it for the project name. Three maps hold the shared state: class file to generated header,
 * implementation file-reference id to build-file id, and File to file-reference id. The add and
 * remove methods change the in-memory Project. runInSession gives each thread one Context, and for
 * the outermost session it saves when that context's invoked flag is set. Saving groups
 * localizations, prunes and sorts groups, then writes project.pbxproj, the prefix header and
 * robovm.plist.
 */
package com.zalvolin.ibintegrator.codegen;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zalvolin.ibintegrator.codegen.model.BuildConfiguration;
import com.zalvolin.ibintegrator.codegen.model.BuildFile;
import com.zalvolin.ibintegrator.codegen.model.Element;
import com.zalvolin.ibintegrator.codegen.model.FileReference;
import com.zalvolin.ibintegrator.codegen.model.Node;
import com.zalvolin.ibintegrator.codegen.model.Project;
import com.zalvolin.ibintegrator.codegen.model.SourcesBuildPhase;
import com.zalvolin.ibintegrator.codegen.model.VariantGroup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.robovm.compiler.log.Logger;

public final class XcodeProjectManager {
    private static String defaultProjectName = "RoboVMXcode";

    /**
     * The keys for the two persisted maps inside robovm.plist; loadProjectState rejects a state
     * file that lacks either one.
     */
    private static final String implementationToBuildKey = "implementationToBuild";
    private static final String classToHeaderKey = "classToHeader";
    /**
     * Stored inside the .xcodeproj directory, next to project.pbxproj.
     */
    private static final String plistFileName = "robovm.plist";
    private final Logger logger;
    private boolean debug;
    private final String projectName;
    /**
     * baseDir/.ib, holding the project, the generated sources and Prefix.pch; its contents are
     * wiped when an existing project cannot be reused.
     */
    final File ibDir;
    private File xcodeProjectDir;
    private File projectFile;
    /**
     * Absolute class-file path mapped to the absolute path of its generated header; persisted in
     * robovm.plist and used to find outputs to delete when a class goes away.
     */
    NSDictionary classToHeader = new NSDictionary();
    /**
     * File-reference id of a .m implementation mapped to the id of its PBXBuildFile in the sources
     * build phase; persisted in robovm.plist.
     */
    NSDictionary implementationToBuild = new NSDictionary();
    /**
     * File mapped to PBXFileReference id. It is not persisted but is rebuilt from the project's
     * full paths on load. File equality compares path strings, so a relative and an absolute File
     * for the same path are different keys.
     */
    final Map fileRefs = new HashMap();
    /**
     * Recreated by every setPrecompiledHeader call and written by saveProject; addSource and
     * removeOutputFor need it to be non-null.
     */
    UmbrellaHeaderWriter prefixHeader;
    Project project;

    /**
     * The current Context for each thread, so a runInSession call nested inside a handler joins
     * the outer session instead of saving on its own.
     */
    private final ThreadLocal sessionHolder = new ThreadLocal();

    /**
     * All project I/O runs here, so construction can throw any checked or unchecked failure from
     * reading, copying or writing the project.
     */
    public XcodeProjectManager(Logger logger, String projectName, File baseDir) {
        this.logger = logger;
        this.projectName = projectName;
        this.ibDir = new File(baseDir.getAbsoluteFile(), ".ib/");
        this.openOrCreateProject();
    }

    private Project getProject() {
        return project;
    }

    private void openOrCreateProject() {
        try {
            this.xcodeProjectDir = new File(this.ibDir, this.projectName + ".xcodeproj");
            this.projectFile = new File(this.xcodeProjectDir, "project.pbxproj");
            // Reuse needs both project.pbxproj and a readable robovm.plist; any failure in this
            // block falls through to building a fresh project.
            if(this.projectFile.exists() && this.projectFile.isFile()) {
                try {
                    this.logger.info("Reusing existing Xcode project %s", this.projectName);
                    this.project = new Project(readPlist(this.projectFile));
                    // Must follow the Project construction, because the stored ids are resolved
                    // against the parsed objects.
                    this.loadProjectState();

                    // prefixHeader is still null at this point, and removeMissingFiles does not
                    // touch it; removeFilesUnder does.
                    this.removeMissingFiles();
                    this.setPrecompiledHeader(new File(this.ibDir, "Prefix.pch"));

                    // Writes the pruned project and state right away, so stale entries found on
                    // load are not kept on disk.
                    this.saveProject();
                    return;
                } catch (Throwable e) {
                    this.logger.warn("Failed to reuse existing Xcode project %s", this.projectName);
                }
            }

            if(ibDir.exists()) {
                // Removes everything under .ib, generated sources included, and keeps the
                // directory itself.
                FileUtils.cleanDirectory(ibDir);
            }

            // The URL protocol depends on how the classes are packaged: a plain directory, a jar,
            // or an Eclipse bundle. copyTemplate handles each case.
            URL templateUrl = this.getClass().getResource("/xcode-template/");

            copyTemplate(templateUrl, ibDir);

            // The template is named RoboVMXcode. For any other name, the .xcodeproj directory is
            // renamed and the literal is replaced in every file inside it. For example, "MyApp"
            // yields .ib/MyApp.xcodeproj with "MyApp" in place of the template name throughout
            // project.pbxproj.
            if(!this.projectName.equals("RoboVMXcode")) {
                (new File(this.ibDir, "RoboVMXcode.xcodeproj")).renameTo(this.xcodeProjectDir);
                List files = (List) FileUtils.listFiles(this.xcodeProjectDir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);

                for (Iterator iterator = files.iterator(); iterator.hasNext(); ) {
                    File file = (File) iterator.next();
                    // Both the decode and the encode use the platform default charset.
                    String content = new String(Files.readAllBytes(file.toPath()));
                    String replaced = content.replace("RoboVMXcode", this.projectName);
                    Files.write(file.toPath(), replaced.getBytes());
                }
            }

            // projectFile already points inside projectName.xcodeproj, so the rename above must
            // run before this read.
            this.project = new Project(readPlist(this.projectFile));
            // Clears anything a failed reuse attempt loaded, so a fresh project starts with empty
            // maps.
            this.classToHeader = new NSDictionary();
            this.implementationToBuild = new NSDictionary();

            // The build settings changed here stay in memory until the first saveProject; until
            // then only robovm.plist is written.
            setPrecompiledHeader(new File(ibDir, "Prefix.pch"));

            this.savePlist();
            this.logger.info("Created new Xcode project %s", this.projectName);
        } catch (Throwable t) {
            // sneakyThrow rethrows checked exceptions unchanged, so callers get the original
            // IOException without a throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Copies a template directory tree into targetDir, with one branch per URL protocol; any other
     * protocol is rejected.
     */
    private void copyTemplate(URL url, File targetDir) {
        try {
            InputStream in;
            switch (url.getProtocol().toLowerCase()) {
                case "file":
                    try {
                        FileUtils.copyDirectory(new File(url.toURI()), targetDir);
                        break;
                    } catch (URISyntaxException e) {
                        throw new IOException(e);
                    }
                // Eclipse bundle URLs are resolved through Platform.resolve by reflection, and the
                // resolved URL goes through this method again. When Eclipse is absent, the lookup
                // failure surfaces as an IOException.
                case "bundleresource":
                    try {
                        Class platformClass = Class.forName("org.eclipse.core.runtime.Platform");
                        Method resolveMethod = platformClass.getMethod("resolve", URL.class);
                        URL resolvedUrl = (URL) resolveMethod.invoke(null, new Object[]{url});

                        this.copyTemplate(resolvedUrl, targetDir);
                        break;
                    } catch (Throwable e) {
                        throw new IOException(e.getMessage(), e);
                    }
                // Scans every jar entry and copies those under the connection's entry name. For
                // jar:file:/x.jar!/xcode-template/, the entry
                // xcode-template/RoboVMXcode.xcodeproj/project.pbxproj lands at
                // targetDir/RoboVMXcode.xcodeproj/project.pbxproj.
                case "jar":
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    JarFile jarFile = connection.getJarFile();
                    Iterator entries = Collections.list(jarFile.entries()).iterator();

                    while (entries.hasNext()) {
                        JarEntry entry = (JarEntry) entries.next();
                        if (entry.getName().startsWith(connection.getEntryName())) {
                            String relativePath = StringUtils.removeStart(entry.getName(),
                                    connection.getEntryName());
                            if (!entry.isDirectory()) {
                                in = jarFile.getInputStream(entry);
                                // Closes the stream by hand. If the copy fails, a close error is
                                // attached as suppressed to that failure; otherwise a close error
                                // propagates.
                                Throwable primary = null;

                                try {
                                    FileUtils.copyInputStreamToFile(in, new File(targetDir, relativePath));
                                } catch (Throwable e) {
                                    primary = e;
                                    throw e;
                                } finally {
                                    if (in != null) {
                                        if (primary != null) {
                                            try {
                                                in.close();
                                            } catch (Throwable closeError) {
                                                primary.addSuppressed(closeError);
                                            }
                                        } else {
                                            in.close();
                                        }
                                    }

                                }
                            } else {
                                // The template's root entry gives an empty relative path here, so
                                // targetDir itself is created.
                                FileUtils.forceMkdir(new File(targetDir, relativePath));
                            }
                        }
                    }
                    break;
                default:
                    // Caught by the outer handler and rethrown unchanged.
                    throw new IllegalArgumentException("Cannot copy URL " + url + ". Unsupported protocol: " + url.getProtocol());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * A root object that is not a dictionary fails the cast with ClassCastException. Non-IO
     * checked parser exceptions are wrapped in IOException, and the rest pass through as they are.
     */
    private static NSDictionary readPlist(File file) {
        try {
            try {
                return (NSDictionary) PropertyListParser.parse(file);
            } catch (IOException e) {
                throw e;
            } catch (RuntimeException e) {
                throw e;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new IOException(e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Restores the two persisted maps and removes entries the project no longer backs. It throws
     * IOException when a key is missing, which sends openOrCreateProject down the recreate path.
     */
    private void loadProjectState() {
        try {
            NSDictionary state = readPlist(new File(this.xcodeProjectDir, plistFileName));
            this.classToHeader = (NSDictionary) state.get(classToHeaderKey);
            if (this.classToHeader == null) {
                throw new IOException("Missing classToHeader value in robovm.plist");
            } else {
                this.implementationToBuild = (NSDictionary) state.get(implementationToBuildKey);
                if (this.implementationToBuild == null) {
                    throw new IOException("Missing implementationToBuild value in robovm.plist");
                } else {
                    // Drops each mapping whose file reference or build file is gone, or whose file
                    // reference has no parent group, and removes whichever half still exists.
                    Iterator iterator = this.implementationToBuild.entrySet().iterator();

                    Map.Entry entry;
                    while (iterator.hasNext()) {
                        entry = (Map.Entry) iterator.next();
                        FileReference fileRef = (FileReference) project.getObject((String) entry.getKey());
                        BuildFile buildFile = (BuildFile) project.getObject(entry.getValue().toString());
                        if (fileRef == null || buildFile == null || fileRef.getParent() == null) {
                            if (fileRef != null) {
                                project.removeObject(fileRef);
                            }

                            if (buildFile != null) {
                                project.removeObject(buildFile);
                            }

                            iterator.remove();
                        }
                    }

                    // Removes build files whose file reference is gone.
                    iterator = project.getObjectsOfType("PBXBuildFile").iterator();

                    while (iterator.hasNext()) {
                        BuildFile buildFile;
                        if ((buildFile = (BuildFile) iterator.next()).getFileRef() == null) {

                            project.removeObject(buildFile);
                        }
                    }

                    // Rebuilds fileRefs from every remaining file reference, keyed by its full
                    // path.
                    iterator = project.getObjectsOfType("PBXFileReference").iterator();

                    while (iterator.hasNext()) {
                        FileReference fileRef;
                        File file = new File((fileRef = (FileReference) iterator.next()).getFullPath());

                        this.fileRefs.put(file, fileRef.getId());
                    }

                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Cleans up outputs of class files that were deleted while the project was closed, then drops
     * references to any registered file that no longer exists.
     */
    private void removeMissingFiles() {
        Iterator iterator = this.classToHeader.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            if(!(new File((String)entry.getKey())).exists()) {
                // The value is the header path; removeSourceFile derives the matching .m from it.
                File header = new File(((NSObject)entry.getValue()).toString());
                header.delete();
                removeFileReference(header);
                removeSourceFile(header);
                iterator.remove();
            }
        }

        // The keys are copied, because removeFileReference removes from fileRefs during the loop.
        iterator = (new HashSet(this.fileRefs.keySet())).iterator();

        while(iterator.hasNext()) {
            File file = (File)iterator.next();
            if(!file.exists()) {
                removeFileReference(file);
            }
        }

    }

    /**
     * Registers one generated class. The header and implementation get file references under
     * Sources, and only the implementation gets a build file.
     */
    void addSource(ObjcWriter writer) {
        writer.writeTo(this.ibDir);
        File headerFile = new File(this.ibDir, writer.getHeaderPath());
        File implFile = new File(this.ibDir, writer.getImplPath());
        File classFile = writer.getClassFile();
        // When the class was last written to a different header path, those old outputs are
        // deleted before the new mapping replaces them.
        if (this.classToHeader.containsKey(classFile.getAbsolutePath()) && !this.classToHeader.get(classFile.getAbsolutePath()).toString().equals(headerFile.getAbsolutePath())) {
            this.removeOutputFor(classFile);
        }

        this.classToHeader.put(classFile.getAbsolutePath(), headerFile.getAbsolutePath());
        ArrayList groupPath = new ArrayList();
        groupPath.add("Sources");
        // An empty package name yields the group path "Sources"; otherwise it is "Sources/" plus
        // the package name. groupFor splits on path separators, so a package name without one
        // becomes a single group.
        if (!"".equals(writer.getPackageName())) {
            groupPath.add(writer.getPackageName());
        }

        this.addFileReference(headerFile, writer.getHeaderFileName(), groupPath);
        FileReference implRef = this.addFileReference(implFile, writer.getImplFileName(), groupPath);
        this.addBuildFile(implRef);
        // Also lists the header in Prefix.pch.
        this.prefixHeader.addHeader(headerFile, writer.getHeaderFileName());
    }

    /**
     * Returns the header that was deleted, or null when the class had no recorded output.
     */
    File removeOutputFor(File source) {
        if (this.classToHeader.containsKey(source.getAbsolutePath())) {
            File header = new File(this.classToHeader.remove(source.getAbsolutePath()).toString());
            header.delete();
            this.removeFileReference(header);
            this.prefixHeader.removeHeader(header);
            this.removeSourceFile(header);
            return header;
        } else {
            return null;
        }
    }

    /**
     * The implementation is the header's sibling with the same base name and the extension .m, so
     * Foo.h maps to Foo.m.
     */
    final void removeSourceFile(File header) {

        File implFile;
        (implFile = new File(header.getParentFile(), FilenameUtils.getBaseName(header.getName()) + ".m")).delete();
        // File.delete removes a directory only when it is empty, so the folder goes only after its
        // last file does.
        implFile.getParentFile().delete();
        String refKey;
        // removeFileReference returns the id even when the node was already gone, so the
        // build-file mapping is still cleaned up.
        if((refKey = this.removeFileReference(implFile)) != null) {
            if(this.implementationToBuild.containsKey(refKey)) {
                String buildKey = this.implementationToBuild.remove(refKey).toString();
                BuildFile buildFile = null;
                if((buildFile = (BuildFile)this.project.getObject(buildKey)) != null) {
                    this.project.removeObject(buildFile);
                }

                this.project.removeReferences(refKey);
                this.project.removeReferences(buildKey);
                SourcesBuildPhase sourcesBuildPhase = (SourcesBuildPhase)this.project.getObjectOfType("PBXSourcesBuildPhase");

                sourcesBuildPhase.removeBuildFile(buildFile);
            }
        }
    }

    /**
     * Adds a resource under Resources, with one nested group per directory between dir and the
     * resource.
     */
    void addResource(File dir, File resource) {
        // Path.startsWith compares whole path components, so /res2/a.png is not treated as being
        // under /res.
        if(!resource.toPath().toAbsolutePath().startsWith(dir.toPath().toAbsolutePath())) {
            throw new IllegalArgumentException("Resource " + resource.getAbsolutePath() + " is not a descendant of "
                    + dir.getAbsoluteFile());
        } else {
            LinkedList groupPath = new LinkedList();

            // Walks up from the resource to dir. For dir /r and resource
            // /r/en.lproj/Main.storyboard, this yields Resources/en.lproj.
            for(File parent = resource.getParentFile(); !parent.equals(dir); parent = parent.getParentFile()) {
                groupPath.addFirst(parent.getName());
            }

            groupPath.addFirst("Resources");
            this.addFileReference(resource, resource.getName(), groupPath);
        }
    }

    /**
     * Returns the file when it had a reference that was removed, else null.
     */
    File removeIfRegistered(File file) {
        return this.removeFileReference(file) != null ? file : null;
    }

    /**
     * Removes every generated output whose class file lies under dir, and every registered file
     * under dir, including the prefix-header entries.
     */
    void removeFilesUnder(Path dir) {
        Path absoluteDir = dir.toAbsolutePath();

        Iterator iterator = this.classToHeader.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            // classToHeader keys are absolute paths written by addSource, so they compare directly
            // with absoluteDir.
            if((new File((String)entry.getKey())).toPath().startsWith(absoluteDir)) {
                File header = new File(((NSObject)entry.getValue()).toString());
                header.delete();
                this.removeFileReference(header);
                this.prefixHeader.removeHeader(header);
                this.removeSourceFile(header);
                iterator.remove();
            }
        }

        // The keys are copied, because removeFileReference removes from fileRefs during the loop.
        iterator = (new HashSet(this.fileRefs.keySet())).iterator();

        while(iterator.hasNext()) {
            File file = (File)iterator.next();
            if(file.toPath().toAbsolutePath().startsWith(absoluteDir)) {
                this.removeFileReference(file);
            }
        }

    }

    /**
     * Finds or creates the group for a slash path, pairing each path segment with a directory one
     * level higher. For ("Resources/en.lproj", /r/en.lproj), it recurses to ("Resources", /r) and
     * then ("", /), which returns the main group; it then resolves Resources for /r and en.lproj
     * for /r/en.lproj.
     */
    private Element groupFor(String path, File dir) {
        if(StringUtils.isBlank(path)) {
            return this.project.getProjectObject().getMainGroup();
        }

        Element parent = this.groupFor(FilenameUtils.getFullPathNoEndSeparator(path), dir == null? null: dir.getParentFile());
        String name = FilenameUtils.getName(path);
        Iterator iterator = parent.getChildren().iterator();

        while(iterator.hasNext()) {
            Node child = (Node)iterator.next();
            // a group of that name that lies in another folder (another resource folder) is not this one
            if(child instanceof Element && name.equals(((Element)child).getString("name"))
                    && (dir == null || dir.getAbsoluteFile().equals(new File(String.valueOf(child.getFullPath()))))) {
                // A matched group has its location reset, so a moved folder gets its new path.
                if(dir != null) {
                    setSourceTreePath(child, dir);
                }

                return (Element)child;
            }
        }

        // The group is attached before setSourceTreePath, which reads the parent's full path.
        Element group = this.project.createGroup();
        parent.addChild(group);
        group.setString("name", name);
        setSourceTreePath(group, dir);
        return group;
    }

    /**
     * Sets sourceTree and path. A node with no file is group-relative with no path. A file inside
     * the parent group's canonical path gets a relative path, a file at that same path gets no
     * path, and any other file gets its absolute path. For example, parent /r and file
     * /r/en.lproj/Main.storyboard give "<group>" and "en.lproj/Main.storyboard".
     */
    private static void setSourceTreePath(Node node, File file) {
        String sourceTree = "<group>";
        String path = null;
        Element parent = node.getParent();
        if(file != null) {
            sourceTree = "<absolute>";
            path = file.getAbsolutePath();
            String parentPath = parent != null? parent.getFullPath(): null;
            if(parentPath != null) {
                try {
                    String parentCanonicalPath = (new File(parentPath)).getCanonicalPath();
                    String canonicalPath;
                    // The trailing "/" keeps /r2 from counting as inside /r.
                    if((canonicalPath = file.getCanonicalPath()).startsWith(parentCanonicalPath + "/")) {
                        sourceTree = "<group>";
                        path = canonicalPath.substring(parentCanonicalPath.length() + 1);
                    } else if(canonicalPath.equals(parentCanonicalPath)) {
                        sourceTree = "<group>";
                        path = null;
                    }
                } catch (IOException e) {
                    // Keep the absolute path when the canonical paths cannot be resolved
                }
            }
        }

        node.setString("sourceTree", sourceTree);
        node.setString("path", path);
    }

    /**
     * Registers the plist under Supporting Files with the display name Info.plist, and points
     * INFOPLIST_FILE of every build configuration at its absolute path.
     */
    void setInfoPlistFile(File infoPlist) {
        this.addFileReferenceInGroup(infoPlist, "Info.plist", "Supporting Files");
        Iterator iterator = this.project.getObjectsOfType("XCBuildConfiguration").iterator();

        while(iterator.hasNext()) {
            BuildConfiguration configuration;
            NSDictionary settings;
            (settings = (configuration = (BuildConfiguration)iterator.next()).getBuildSettings()).put("INFOPLIST_FILE", infoPlist.getAbsolutePath());
            configuration.setBuildSettings(settings);
        }

    }

    /**
     * Starts a fresh prefix-header writer and turns on the precompiled prefix header in every
     * build configuration, using the header's absolute path.
     */
    private void setPrecompiledHeader(File headerFile) {
        this.prefixHeader = new UmbrellaHeaderWriter(headerFile);
        Iterator iterator = this.project.getObjectsOfType("XCBuildConfiguration").iterator();

        while(iterator.hasNext()) {
            BuildConfiguration configuration;
            NSDictionary settings;
            (settings = (configuration = (BuildConfiguration)iterator.next()).getBuildSettings()).put("GCC_PRECOMPILE_PREFIX_HEADER", "YES");
            settings.put("GCC_PREFIX_HEADER", headerFile.getAbsolutePath());
            configuration.setBuildSettings(settings);
        }

    }

    /**
     * Joins the segments with "/" into the form groupFor splits apart again.
     */
    private FileReference addFileReference(File file, String name, List groupPath) {
        return this.addFileReferenceInGroup(file, name, StringUtils.join(groupPath, "/"));
    }

    /**
     * Returns the existing reference for the file, moved and renamed as needed, or creates one. A
     * mapping whose id no longer resolves is dropped, which ends the loop and leads to creation.
     */
    private FileReference addFileReferenceInGroup(File file, String name, String groupPath) {
        FileReference fileRef = null;
        while(this.fileRefs.containsKey(file)) {
            String refKey = (String)this.fileRefs.get(file);
            if((fileRef = (FileReference)this.project.getObject(refKey)) == null) {
                this.fileRefs.remove(file);
            } else {
                Element oldGroup = fileRef.getParent();
                Element newGroup = this.groupFor(groupPath, file.getParentFile());
                // The relative path is recalculated only when the name or group changes; an
                // unchanged reference keeps its stored location.
                if(!name.equals(fileRef.getString("name")) || !newGroup.getId().equals(oldGroup.getId())) {
                    fileRef.setString("name", name);
                    if(!newGroup.getId().equals(oldGroup.getId())) {
                        // Move the file reference to the new group
                        oldGroup.removeChild(fileRef);
                        newGroup.addChild(fileRef);
                    }

                    // setSourceTreePath() must be called after we've updated the ancestors of fileRef to make
                    // sure the calculation of the path relative to the parent group is correct
                    setSourceTreePath(fileRef, file);
                    this.logDebug("Updated file %s in Xcode project %s", new Object[]{file.getAbsolutePath(), this.projectName});
                }

                return (FileReference) this.project.getObject((String) this.fileRefs.get(file));
            }
        }

        String extension;
        FileType type;

        // The type comes from the display name's extension, and from the real file name only when
        // that is unknown. For a display name "Info.plist", a file whose extension is not plist
        // still counts as PLIST.
        if((type = FileType.fromExtension(extension = FilenameUtils.getExtension(name))) == FileType.UNKNOWN) {
            type = FileType.fromExtension(extension = FilenameUtils.getExtension(FilenameUtils.getName(file.getName())));
        }

        FileReference newRef = this.project.createFileReference();
        // Types without a case below keep the generic "file".
        String lastKnownFileType = "file";
        String explicitFileType = null;
        switch(type) {
            case STORYBOARD:
                lastKnownFileType = "file.storyboard";
                break;
            case XIB:
                lastKnownFileType = "file.xib";
                break;
            case OBJC_HEADER:
                lastKnownFileType = "sourcecode.c.h";
                break;
            case OBJC_IMP:
                lastKnownFileType = "sourcecode.c.objc";
                break;
            case IMAGE:
                // Extension spellings are mapped to the type names shown: jpg becomes image.jpeg,
                // tif becomes image.tiff, and png becomes image.png.
                if(extension.equals("jpg")) {
                    lastKnownFileType = "image.jpeg";
                } else if(extension.equals("tif")) {
                    lastKnownFileType = "image.tiff";
                } else {
                    lastKnownFileType = "image." + extension;
                }
                break;
            case ASSET_CATALOG:
                lastKnownFileType = "folder.assetcatalog";
                break;
            case STRINGS:
                lastKnownFileType = "text.plist.strings";
                break;
            case PLIST:
                lastKnownFileType = "text.plist.xml";
                // A file shown as Info.plist but stored under another extension gets an explicit
                // Info-plist type instead of a last-known type.
                if("Info.plist".equals(name) && !FilenameUtils.isExtension(file.getName(), "plist")) {
                    lastKnownFileType = null;
                    explicitFileType = "text.plist.info";
                }
                break;
        }

        Element group;
        (group = this.groupFor(groupPath, file.getParentFile())).addChild(newRef);
        newRef.setString("name", name);
        newRef.setString("lastKnownFileType", lastKnownFileType);
        newRef.setString("explicitFileType", explicitFileType);

        setSourceTreePath(newRef, file);
        this.fileRefs.put(file, newRef.getId());
        this.logDebug("Added file %s to Xcode project %s", new Object[]{file.getAbsolutePath(), this.projectName});
        return newRef;
    }

    /**
     * Reuses the recorded build file while it still exists; otherwise it creates one and records
     * it. Either way the build file is handed to the sources phase, and its id is returned.
     */
    private String addBuildFile(FileReference fileRef) {
        BuildFile buildFile;
        if(this.implementationToBuild.containsKey(fileRef.getId())) {
            String buildKey = this.implementationToBuild.get(fileRef.getId()).toString();
            buildFile = (BuildFile)this.project.getObject(buildKey);
        } else {
            buildFile = null;
        }

        if(buildFile == null) {
            buildFile = this.project.createBuildFile();
            buildFile.setString("fileRef", fileRef != null? fileRef.getId(): null);
            this.implementationToBuild.put(fileRef.getId(), buildFile.getId());
        }

        SourcesBuildPhase sourcesBuildPhase = (SourcesBuildPhase) this.project.getObjectOfType("PBXSourcesBuildPhase");
        sourcesBuildPhase.addBuildFile(buildFile);

        return buildFile.getId();
    }

    /**
     * Forgets the file and deletes its node if the node is still present. It returns the old id,
     * or null when the file was never registered.
     */
    final String removeFileReference(File file) {
        if(this.fileRefs.containsKey(file)) {
            String refKey = (String)this.fileRefs.remove(file);
            Node node;
            if((node = this.project.getObject(refKey)) != null) {
                this.project.removeObject(node);
                this.logDebug("Removed file %s from Xcode project %s", new Object[]{file.getAbsolutePath(), this.projectName});
            }

            return refKey;
        } else {
            return null;
        }
    }

    private String removeBuildFileById(String id) {
        if(this.implementationToBuild.containsKey(id)) {
            String buildKey = this.implementationToBuild.remove(id).toString();
            BuildFile buildFile = null;
            if((buildFile = (BuildFile)this.project.getObject(buildKey)) != null) {
                this.project.removeObject(buildFile);
            }

            this.project.removeReferences(id);
            this.project.removeReferences(buildKey);
            SourcesBuildPhase sourcesBuildPhase = (SourcesBuildPhase)this.project.getObjectOfType("PBXSourcesBuildPhase");

            sourcesBuildPhase.removeBuildFile(buildFile);

            return buildKey;
        } else {
            return null;
        }
    }

    private void pruneEmptyGroups() {
        this.pruneGroup(this.project.getProjectObject().getMainGroup());
    }

    /**
     * Prunes in post-order: child groups are handled before this group's emptiness is checked. The
     * main group has no parent and is never removed.
     */
    private void pruneGroup(Element group) {
        Iterator iterator = group.getChildren().iterator();

        while(iterator.hasNext()) {
            Node child;
            if((child = (Node)iterator.next()) instanceof Element) {
                this.pruneGroup((Element)child);
            }
        }

        if(group.getParent() != null && group.getChildren().isEmpty()) {
            this.project.removeObject(group);
        }

    }

    private void sortRootGroups() {
        this.sortGroup(this.project.getProjectObject().getMainGroup());
    }

    /**
     * Sorts every level, children first, with ElementComparator.
     */
    private void sortGroup(Element group) {
        Iterator iterator = group.getChildren().iterator();

        Node child;
        while(iterator.hasNext()) {
            if((child = (Node)iterator.next()) instanceof Element) {
                this.sortGroup((Element)child);
            }
        }

        group.sortChildren(new ElementComparator(this));
    }

    /**
     * Merges per-locale copies of each storyboard or xib into one variant group named after the
     * file, and attaches matching .strings files to it. For example, en.lproj/Main.storyboard,
     * de.lproj/Main.storyboard and de.lproj/Main.strings end up in a variant group
     * "Main.storyboard" in the parent of the lproj groups.
     */
    private void groupLocalizations() {
        Set localeGroups = new HashSet();

        Iterator iterator = this.project.getObjectsOfType("PBXGroup").iterator();

        Node node;
        while (iterator.hasNext()) {
            Element group = (Element) iterator.next();
            // Locale groups are found only by a group name ending in ".lproj".
            if (group.getString("name") != null && group.getString("name").endsWith(".lproj")) {
                localeGroups.add(group);
            }
        }

        // Variant groups are keyed by file name alone, so same-named files in different folders
        // share the first group registered.
        HashMap<String, VariantGroup> nameToVariantGroup = new HashMap<>();
        // Collect all existing variant groups
        iterator = this.project.getObjectsOfType("PBXVariantGroup").iterator();

        while (iterator.hasNext()) {
            VariantGroup vGroup;
            nameToVariantGroup.put((vGroup = (VariantGroup) iterator.next()).getString("name"), vGroup);
        }
        // Find and add missing variant groups
        Element localeGroup;
        FileType type;
        Iterator groupIterator = localeGroups.iterator();

        while (groupIterator.hasNext()) {
            localeGroup = (Element) groupIterator.next();
            iterator = localeGroup.getChildren().iterator();

            while (iterator.hasNext()) {

                if ((node = (Node) iterator.next()) instanceof FileReference) {
                    String filename;
                    if ((type = FileType.fromExtension(FilenameUtils
                            .getExtension(filename = ((FileReference) node).getString("name")))) == FileType.STORYBOARD
                            || type == FileType.XIB) {
                        if (!nameToVariantGroup.containsKey(filename)) {
                            VariantGroup vGroup = this.project.createVariantGroup();
                            vGroup.setString("name", filename);
                            vGroup.setString("sourceTree", "<group>");
                            // Created in the parent of the lproj group, next to it.
                            localeGroup.getParent().addChild(vGroup);
                            nameToVariantGroup.put(filename, vGroup);
                        }
                    }
                }
            }
        }
        // Add each localized file to its corresponding variant group
        groupIterator = localeGroups.iterator();
        while (groupIterator.hasNext()) {
            localeGroup = (Element) groupIterator.next();
            iterator = localeGroup.getChildren().iterator();
            while (iterator.hasNext()) {
                if ((node = (Node) iterator.next()) instanceof FileReference) {
                    String filename;
                    FileReference fileReference = (FileReference) node;
                    if ((type = FileType.fromExtension(FilenameUtils
                            .getExtension(filename = ((FileReference) node).getString("name")))) == FileType.STORYBOARD
                            || type == FileType.XIB) {
                        VariantGroup group = nameToVariantGroup.get(filename);
                        localeGroup.removeChild(fileReference);
                        group.addChild(fileReference);
                        // The variant group has no path of its own, so each child's path is
                        // prefixed with its lproj folder, giving en.lproj/Main.storyboard.
                        fileReference.setString("path", localeGroup.getString("path") + "/" + fileReference.getString("path"));
                    } else if (type == FileType.STRINGS) {
                        // Check for a variant group of a matching .storyboard or .xib file
                        VariantGroup group = nameToVariantGroup.get(FilenameUtils.removeExtension(filename) + ".storyboard");
                        if (group != null) {
                            localeGroup.removeChild(fileReference);
                            group.addChild(fileReference);
                            fileReference.setString("path", localeGroup.getString("path") + "/" + fileReference.getString("path"));
                        }
                        // After a storyboard match, the lookup is skipped, so a .strings file is
                        // never attached to both a storyboard group and a xib group.
                        group = group != null ? null : nameToVariantGroup.get(FilenameUtils.removeExtension(filename) + ".xib");
                        if (group != null) {
                            localeGroup.removeChild(fileReference);
                            group.addChild(fileReference);
                            fileReference.setString("path", localeGroup.getString("path") + "/" + fileReference.getString("path"));
                        }
                    }
                }
            }
        }
        // The locale groups (the original lproj groups) keep their other files; emptied ones are pruned
    }

    /**
     * Localizations are grouped before pruning, so lproj groups emptied by the moves are removed
     * in the same save; sorting comes last.
     */
    private void saveProject() {
        try {
            // Group all XIB/Storyboard localizations into PBXVariantGroup elements.
            this.groupLocalizations();
            this.pruneEmptyGroups();
            this.sortRootGroups();

            // project.pbxproj is written in GNUstep ASCII form, and robovm.plist is written as
            // XML.
            PropertyListParser.saveAsGnuStepASCII(this.getProject().toPlist(), this.projectFile);
            this.prefixHeader.write();
            this.savePlist();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes only the two persisted maps. fileRefs is rebuilt from the project on the next load.
     */
    private void savePlist() {
        try {
            NSDictionary state = new NSDictionary();
            state.put(classToHeaderKey, this.classToHeader);
            state.put(implementationToBuildKey, this.implementationToBuild);
            PropertyListParser.saveAsXML(state, new File(this.xcodeProjectDir, plistFileName));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void deleteProjectDirectory() {
        try {
            FileUtils.deleteDirectory(this.ibDir);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final String getProjectName() {
        return this.projectName;
    }

    private File getIbDirectory() {
        return this.ibDir;
    }

    public final File getXcodeProjectDir() {
        return xcodeProjectDir;
    }

    /**
     * Synchronized on the manager, so one handler runs at a time. A nested call on the same thread
     * reuses the session, which Java's reentrant lock allows, and only the call that created it
     * may save. If the handler throws, nothing is saved, but the session is still cleared.
     */
    public final synchronized void runInSession(Handler handler) {
        boolean ownsSession = false;
        Context session = (Context)this.sessionHolder.get();
        if(session == null) {
            session = new Context(this);
            this.sessionHolder.set(session);
            ownsSession = true;
        }

        try {
            handler.handle(session);
            // The save happens only when the outermost session's context reports invoked.
            if(ownsSession && session.invoked) {
                this.saveProject();
            }

        } finally {
            if(ownsSession) {
                this.sessionHolder.set(null);
            }

        }
    }

    /**
     * Messages reach the logger only while debug is true.
     */
    private void logDebug(String message, Object... args) {
        if (this.debug) {
            this.logger.debug(message, args);
        }

    }

    private void setDebug(boolean debug) {
        this.debug = debug;
    }

    private boolean isDebug() {
        return this.debug;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased, unchecked cast throws the original object. At each call site T is inferred
        // as RuntimeException, so callers can write "throw sneakyThrow(t)" to end a branch without
        // declaring anything.
        throw (T) thrown;
    }
}
