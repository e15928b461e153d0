/*
 * Keeps an Xcode project in step with a Java project's compiled classes and interface resources.
 * The constructor builds a project manager, a class scanner and two directory watchers. The
 * setters record source and resource folders and queue tasks through runInSession, and start
 * begins watching. Watcher events come back as tasks that call the package-level
 * classesCreated/Modified/Deleted and resourcesCreated/Deleted methods, which filter by file type
 * and update the session Context. The class also offers a command-line entry point, storyboard and
 * xib creation from bundled templates, and opening the project in Xcode through a script.
 */
package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.Context;
import com.zalvolin.ibintegrator.codegen.DirectoryWatcher;
import com.zalvolin.ibintegrator.codegen.FileType;
import com.zalvolin.ibintegrator.codegen.IbClassScanner;
import com.zalvolin.ibintegrator.codegen.ObjcWriter;
import com.zalvolin.ibintegrator.codegen.XcodeProjectManager;
import com.zalvolin.lm.Feature;
import com.zalvolin.lm.LicenseManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.log.ConsoleLogger;
import org.robovm.compiler.log.Logger;
import org.robovm.compiler.util.Executor;

public class IBIntegrator {
    private final Config.Home home;
    private final Logger logger;
    /**
     * Replaced as a whole by setSourceFolders, and read from inside the session by
     * ClassesWatcherUpdateTask and SourceFoldersScanTask.
     */
    final LinkedHashSet<File> sourceFolders = new LinkedHashSet<>();
    /**
     * Insertion order matters: getResourceFolderContainingFile returns the first folder that is an
     * ancestor, so among nested folders the one added earlier wins.
     */
    final LinkedHashSet<File> resourceFolders = new LinkedHashSet<>();
    final XcodeProjectManager xcodeProject;
    private final IbClassScanner classParser;
    final DirectoryWatcher classesWatcher;
    final DirectoryWatcher resourcesWatcher;

    /**
     * The constructor consults this and calls throwUnlicensed when the feature is not licensed.
     */
    public static boolean isAvailable() {
        return LicenseManager.isFeatureLicensed(Feature.IBIntegrator);
    }

    /**
     * Uses the default project name RoboVMXcode, which main also uses when no -n option is given.
     */
    public IBIntegrator(Config.Home home, File targetFolder) {
        this(home, new ConsoleLogger(true), "RoboVMXcode", targetFolder);
    }

    public IBIntegrator(Config.Home home, Logger logger, String xcodeProjectName, File targetFolder) {
        // The license and target folder checks both run before any collaborator is created.
        if (!isAvailable()) {
            LicenseManager.throwUnlicensed(Feature.IBIntegrator);
        }
        if (!targetFolder.exists()) {
            throw new IllegalStateException("Folder: " + targetFolder + " doesn't exist");
        }
        this.home = home;
        this.logger = logger;
        this.xcodeProject = new XcodeProjectManager(logger, xcodeProjectName, targetFolder);
        this.classParser = new IbClassScanner(logger);
        // Watcher names combine the project name with their role, e.g. "RoboVMXcode classes
        // watcher" for the default name.
        this.classesWatcher = new DirectoryWatcher(xcodeProjectName + " classes watcher", logger, new ClassesWatcherListener(this));
        this.resourcesWatcher = new DirectoryWatcher(xcodeProjectName + " resources watcher", logger, new ResourcesWatcherListener(this));
    }

    public void setInfoPlist(File infoPlist) {
        // Deferred to the session through InfoPlistTask rather than written to the Context here.
        xcodeProject.runInSession(new InfoPlistTask(this, infoPlist));
    }

    public void setClasspath(List<File> classPath) {
        // The scanner's classpath is updated at once, then a rescan of every class file in the
        // current source folders is queued. Existing classes are re-parsed against the new
        // classpath, but if no source folders are set yet the scan finds nothing.
        classParser.setClassPath(classPath);
        xcodeProject.runInSession(new SourceFoldersScanTask(this));
    }

    public void setSourceFolders(Set<File> sourceFolders) {
        // Every folder is validated before any state changes, so a single bad entry throws and
        // leaves the previous set in place.
        for (File sourceFolder : sourceFolders) {
            if (!sourceFolder.exists() || !sourceFolder.isDirectory()) {
                throw new IllegalStateException("File " + sourceFolder + " doesn't exist or is not a directory");
            }
        }
        this.sourceFolders.clear();
        this.sourceFolders.addAll(sourceFolders);
        xcodeProject.runInSession(new ClassesWatcherUpdateTask(this));
    }

    /**
     * Same validate-then-replace pattern as setSourceFolders, here feeding the resources watcher.
     */
    public void setResourceFolders(Set<File> resourceFolders) {
        for (File resourceFolder : resourceFolders) {
            if (!resourceFolder.exists() || !resourceFolder.isDirectory()) {
                throw new IllegalStateException("File " + resourceFolder + " doesn't exist or is not a directory");
            }
        }
        this.resourceFolders.clear();
        this.resourceFolders.addAll(resourceFolders);
        xcodeProject.runInSession(new ResourcesWatcherUpdateTask(this));
    }

    public File newIOSStoryboard(String resourceName, File containingDir) {
        return newIOSFileFromTemplate(resourceName, containingDir, "Storyboard.storyboard");
    }

    public File newIOSView(String resourceName, File containingDir) {
        return newIOSFileFromTemplate(resourceName, containingDir, "View.xib");
    }

    public File newIOSViewController(String resourceName, File containingDir) {
        return newIOSFileFromTemplate(resourceName, containingDir, "ViewController.xib");
    }

    @SneakyThrows
    private File newIOSFileFromTemplate(String resourceName, File containingDir, String templateName) {
        if (!containingDir.exists() || !containingDir.isDirectory()) {
            throw new IOException();
        }
        // Resolved before copying, so a directory outside every resource folder fails with
        // IllegalArgumentException and no file is written.
        final File resourceFolder = getResourceFolderContainingFile(containingDir);

        String fileExt = FilenameUtils.getExtension(templateName);
        final File output = new File(containingDir, resourceName + "." + fileExt);
        // copyURLToFile overwrites an existing file of the same name.
        FileUtils.copyURLToFile(getClass().getResource("/file-templates/ios/" + templateName), output);

        xcodeProject.runInSession(new NewFileTask(this, resourceFolder, output));
        return output;
    }

    /**
     * Compares absolute paths with Path.startsWith, which matches whole name components. /res/a
     * matches /res, /resources/a does not, and the folder itself also matches. Throws
     * IllegalArgumentException when no resource folder contains the file.
     */
    public File getResourceFolderContainingFile(File file) {
        File resourceFolder = null;
        for (File resFolder : resourceFolders) {
            if (file.toPath().toAbsolutePath().startsWith(resFolder.toPath().toAbsolutePath())) {
                resourceFolder = resFolder;
                break;
            }
        }
        if (resourceFolder == null) {
            throw new IllegalArgumentException("File " + file + " is not a descendant of a resource folder watched by this instance.");
        }
        return resourceFolder;
    }

    /**
     * Copies the bundled AppleScript to a temp file deleted at JVM exit, marks it executable, and
     * runs it asynchronously with the project directory and name as arguments. Script output goes
     * to the logger only for a dev home.
     */
    @SneakyThrows
    public void openProject() {
        File script = File.createTempFile("OXPF", ".scpt");
        script.deleteOnExit();
        FileUtils.copyURLToFile(getClass().getResource("/OpenXcodeProjectFile.scpt"), script);
        script.setExecutable(true);
        logger.info("Opening Xcode project %s", xcodeProject.getProjectName());
        new Executor(home.isDev() ? logger : Logger.NULL_LOGGER, script)
                .args(xcodeProject.getXcodeProjectDir(), xcodeProject.getProjectName())
                .execAsync();
    }

    /**
     * Same script as openProject, with the project-relative path passed as a third argument.
     */
    @SneakyThrows
    public void openProjectFile(String projectRelativeFilePath) {
        File script = File.createTempFile("OXPF", ".scpt");
        script.deleteOnExit();
        FileUtils.copyURLToFile(getClass().getResource("/OpenXcodeProjectFile.scpt"), script);
        script.setExecutable(true);
        logger.info("Opening %s in Xcode", projectRelativeFilePath);
        new Executor(home.isDev() ? logger : Logger.NULL_LOGGER, script)
                .args(xcodeProject.getXcodeProjectDir(), xcodeProject.getProjectName(), projectRelativeFilePath)
                .execAsync();
    }

    public void start() {
        classesWatcher.start();
        resourcesWatcher.start();
    }

    /**
     * Interrupts both watchers. Nothing else is torn down here.
     */
    public void shutDown() {
        classesWatcher.interrupt();
        resourcesWatcher.interrupt();
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Only JAVA_CLASS files are acted on, and other files created under source folders are
     * ignored.
     */
    final void classesCreated(Context context, File classFile) {
        final FileType fileType = FileType.fromFile(classFile);
        switch (fileType) {
            case JAVA_CLASS:
                updateSourceFilesForClassFile(context, classFile);
                break;
        }
    }

    /**
     * Only the listed resource types are registered, and only when they are not nested inside an
     * asset catalog; a catalog itself is added as a single resource. Throws when the file lies
     * outside every resource folder.
     */
    final void resourcesCreated(Context context, File resourceFile) {
        final FileType fileType = FileType.fromFile(resourceFile);
        switch (fileType) {
            case ASSET_CATALOG:
            case IMAGE:
            case STORYBOARD:
            case XIB:
            case STRINGS:
            case FONT:
                // ignore resource if it's inside an asset catalog
                final File resourceFolder = getResourceFolderContainingFile(resourceFile);
                if (!isInAssetCatalog(resourceFile, resourceFolder)) {
                    context.addResource(resourceFolder, resourceFile);
                }
                break;
        }
    }

    /**
     * Walks up parent directories and returns true as soon as one is an asset catalog, stopping
     * with false once the parent is the resource folder. For res/Images.xcassets/x/a.png it checks
     * x, then Images.xcassets, before reaching res. A file directly in res returns false at once.
     * Callers pass the folder obtained from getResourceFolderContainingFile, so the walk ends at
     * that folder.
     */
    private boolean isInAssetCatalog(File resourceFile, File resourceFolder) {
        File parent = resourceFile.getAbsoluteFile().getParentFile();
        if (parent.equals(resourceFolder.getAbsoluteFile())) {
            return false;
        }
        // recursive up
        final FileType ft = FileType.fromFile(parent);
        return (ft == FileType.ASSET_CATALOG)
               || isInAssetCatalog(parent, resourceFolder);
    }

    /**
     * Same filter as classesCreated: the modified class file is rescanned, which either replaces
     * its output or removes it.
     */
    final void classesModified(Context context, File classFile) {
        final FileType fileType = FileType.fromFile(classFile);
        switch (fileType) {
            case JAVA_CLASS:
                updateSourceFilesForClassFile(context, classFile);
                break;
        }
    }

    /**
     * A deleted directory removes every output under that path with no type check, because its
     * former contents can no longer be listed. A single deleted class file only drops its own
     * generated output.
     */
    final void classesDeleted(Context context, File classFile, boolean directory) {
        if (directory) {
            context.removeFilesUnder(classFile);
            return;
        }
        final FileType fileType = FileType.fromFile(classFile);
        switch (fileType) {
            case JAVA_CLASS:
                context.removeOutputFor(classFile);
                break;
        }
    }

    /**
     * Mirrors classesDeleted for resources. Asset catalog contents are skipped here just as on
     * creation, so removal covers the same files that were added.
     */
    final void resourcesDeleted(Context context, File resourceFile, boolean directory) {
        if (directory) {
            context.removeFilesUnder(resourceFile);
            return;
        }
        final FileType fileType = FileType.fromFile(resourceFile);
        switch (fileType) {
            case ASSET_CATALOG:
            case IMAGE:
            case STORYBOARD:
            case XIB:
            case STRINGS:
            case FONT:
                // ignore resource if it's inside an asset catalog
                final File resourceFolder = getResourceFolderContainingFile(resourceFile);
                if (!isInAssetCatalog(resourceFile, resourceFolder)) {
                    context.removeResource(resourceFile);
                }
                break;
        }
    }

    /**
     * Scans the class file into a writer. When the scan yields none, or the file is gone between
     * the event and the scan, any existing output for it is removed so that stale sources do not
     * remain.
     */
    private void updateSourceFilesForClassFile(Context context, File classFile) {
        ObjcWriter objcWriter = null;
        try{
            objcWriter = classParser.scanFile(classFile);
        } catch (NoSuchFileException | FileNotFoundException e) {
            // the class file no longer exists, ignore
        }
        if (objcWriter != null) {
            context.addSource(objcWriter);
        } else {
            context.removeOutputFor(classFile);
        }
    }

    /**
     * Reads options in pairs, each flag followed by its value, so the loop steps by two. With
     * fewer than two arguments it prints help and returns. Folder lists are colon-separated and
     * made absolute, e.g. "-s src/a:src/b" gives two absolute folders. Unknown option letters are
     * skipped, and -t is required.
     */
    public static void main(String[] args) {
        if (args.length <= 1) {
            // print help
            printHelpText();
            return;
        }
        File target = null;
        File[] sourceFolders = null;
        File[] resourceFolders = null;
        String projectName = "RoboVMXcode";
        for (int i = 0; i < args.length; i+=2) {
            if (isOption(args[i])) {
                if (args[i].length() <= 1) {
                    throw new IllegalArgumentException("invalid option: " + args[i]);
                }
                // Only the second character is examined, so "-target" is read as -t.
                switch (args[i].charAt(1)) {
                    case 't':
                        target = new File(getOptionValue(args, i));
                        break;
                    case 's':
                        final String[] srcFolders = getOptionValue(args, i).split(":");
                        sourceFolders = new File[srcFolders.length];
                        for (int j = 0; j < srcFolders.length; j++) {
                            sourceFolders[j] = new File(srcFolders[j]).getAbsoluteFile();
                        }
                        break;
                    case 'r':
                        final String[] resFoldersStr = getOptionValue(args, i).split(":");
                        resourceFolders = new File[resFoldersStr.length];
                        for (int j = 0; j < resFoldersStr.length; j++) {
                            resourceFolders[j] = new File(resFoldersStr[j]).getAbsoluteFile();
                        }
                        break;
                    case 'n':
                        projectName = getOptionValue(args, i);
                        break;
                }
            } else {
                printHelpText();
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("missing target");
        }
        // Folder setters run only for options that were given, and start then begins both
        // watchers.
        IBIntegrator ibIntegrator = new IBIntegrator(Config.Home.find(), new ConsoleLogger(true), projectName, target);
        if (sourceFolders != null) {
            ibIntegrator.setSourceFolders(new LinkedHashSet<>(Arrays.asList(sourceFolders)));
        }
        if (resourceFolders != null) {
            ibIntegrator.setResourceFolders(new LinkedHashSet<>(Arrays.asList(resourceFolders)));
        }
        ibIntegrator.start();
    }

    private static boolean isOption(String arg) {
        return arg.startsWith("-");
    }

    /**
     * Requires a following argument that does not start with '-'. With args {"-t"} and i=0, the
     * length 1 is less than 2, so it throws.
     */
    private static String getOptionValue(String[] args, int i) {
        if (args.length < i + 2) {
            throw new IllegalArgumentException("value missing for option: " + args[i]);
        }
        final String value = args[i + 1];
        if (isOption(value)) {
            throw new IllegalArgumentException("illegal value for option: " + args[i]);
        }
        return value;
    }

    private static void printHelpText() {
        System.out.println("RoboVM IBIntegrator\n" +
                "Allows connecting RoboVM actions and outlets with storyboard and xib UI elements.\n" +
                "By specifying a set of source and resource folders ibintegrator will setup a Xcode project structure with Objective-C source files that allow to easily connect UI elements with actions and outlets on the Java side.\n" +
                "Usage: ibintegrator\n" +
                "-t <TARGET>         target directory (required)\n" +
                "-n <NAME>           project name\n" +
                "-s <SOURCE>         source folders\n" +
                "-r <RESOURCE>       resource folders");
    }
}
