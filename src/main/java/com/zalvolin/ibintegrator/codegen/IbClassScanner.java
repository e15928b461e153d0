/*
 * Collects the Interface Builder data of a compiled class into an ObjcWriter. scanFile first walks
 * the superclass chain, following classes found through the classpath given to setClassPath, to
 * decide whether the class descends from UIViewController, UIView or UIStoryboardSegue, and
 * records the Objective-C superclass name along the way. Only after that does the reader visit the
 * class itself. visit, visitAnnotation, visitField and visitMethod hand work to the helper
 * visitors, which all write into the shared info field; that field is replaced at the start of
 * each scanFile.
 */
package com.zalvolin.ibintegrator.codegen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.signature.SignatureReader;
import org.robovm.compiler.log.Logger;

/**
 * Scans the classes, scanning the IB annotated elements and extracting the related info.
 */
public final class IbClassScanner extends ClassVisitor {

    private static final String customClassDescriptor = "Lorg/robovm/objc/annotation/CustomClass;";
    private static final String nativeClassDescriptor = "Lorg/robovm/objc/annotation/NativeClass;";

    private static final String applePackagePrefix = "org/robovm/apple/";
    private static final String uiViewControllerName = applePackagePrefix + "uikit/UIViewController";
    private static final String uiViewName = applePackagePrefix + "uikit/UIView";
    private static final String uiStoryboardSegueName = applePackagePrefix + "uikit/UIStoryboardSegue";
    private static final String[] archiveExtensions = {"jar", "zip"};
    private static final String[] classExtensions = {"class"};

    final Logger logger;
    /**
     * This is the writer for the class being scanned, and the helper visitors reach it through
     * their scanner reference.
     */
    ObjcWriter info;

    /**
     * Entries are Files: archives are looked up through archiveEntries, and any other entry is
     * treated as a class directory. The list stays empty until setClassPath is called, and until
     * then only direct UIKit superclasses are recognised.
     */
    private List classPath = Collections.emptyList();

    /**
     * Maps each archive file to a map from entry path without ".class", such as "com/x/BaseVC", to
     * a jar URL for that entry.
     */
    private final Map archiveEntries = new HashMap<>();
    /**
     * For classes read from archives, these map an internal name to its superclass's internal name
     * and to its Objective-C name, so repeated lookups do not read the archive again.
     */
    private final Map superNameCache = new HashMap<>();
    private final Map objcNameCache = new HashMap<>();

    public IbClassScanner(Logger logger) {
        super(Opcodes.ASM9);
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Scans the class file for IB related info and returns the result in the form of {@link ObjcWriter}.
     *
     * @param classFile - The class file to scan.
     * @return An {@link ObjcWriter} containing given class info, or {@code null} if the class file
     * does not extend {@link org.robovm.apple.uikit.UIViewController}, {@link org.robovm.apple.uikit.UIView}
     * or {@link org.robovm.apple.uikit.UIStoryboardSegue}.
     */
    public final ObjcWriter scanFile(File classFile) throws NoSuchFileException, FileNotFoundException {
        try (InputStream is = Files.newInputStream(classFile.toPath(), StandardOpenOption.READ)) {
            // The writer is created before the superclass check because isSubclassOf writes the
            // superclass name into it.
            info = new ObjcWriter(classFile);
            ClassReader cr = new ClassReader(is);
            if (!hasSuperclass(cr, true, uiViewControllerName, uiViewName, uiStoryboardSegueName)) {
                return null;
            }

            cr.accept(this, 0);

            return info;
        } catch (IOException e) {
            // rethrow never returns, so this throw only satisfies the compiler, and the
            // IOException escapes unchecked.
            throw rethrow(e);
        }
    }

    private static boolean isArchive(File f) {
        return f.isFile() && FilenameUtils.isExtension(f.getName(), archiveExtensions);
    }

    private void indexArchives(List classPath) {
        archiveEntries.clear();
        for (File f : (List<File>) classPath) {
            if (isArchive(f)) {
                Map entries = new HashMap();
                // The map is registered before reading, so an unreadable archive leaves an empty
                // map, and later lookups find nothing instead of failing.
                archiveEntries.put(f, entries);

                try (ZipFile zipFile = new ZipFile(f)) {
                    Collection<? extends ZipEntry> zipEntries = Collections.list(zipFile.entries());
                    for (ZipEntry entry : zipEntries) {
                        if (!entry.isDirectory() && FilenameUtils.isExtension(entry.getName(), classExtensions)) {
                            // The URL has the form "jar:<archive URI>!/com/x/BaseVC.class", which
                            // IOUtils can open directly.
                            entries.put(FilenameUtils.removeExtension(entry.getName()), new URL("jar", null, -1, f.toURI().toString() + "!/" + entry.getName()));
                        }
                    }
                } catch (IOException e) {
                    logger.warn("Failed to read JAR/ZIP file %s: %s", f.getAbsolutePath(), e.getMessage());
                }
            }
        }

        // The cached hierarchy data came from the previous classpath, so it is dropped along with
        // the old index.
        superNameCache.clear();
        objcNameCache.clear();
    }

    /**
     * Sets the class paths that should be considered while scanning.
     *
     * @param classPath - The classpath {@link List}.
     */
    public final void setClassPath(List classPath) {
        this.classPath = classPath;
        indexArchives(classPath);
    }

    private boolean hasSuperclass(ClassReader cr, boolean saveSuperClass, String... superClassNames) {
        String superName = cr.getSuperName();
        return isSubclassOf(superName, saveSuperClass, superClassNames);
    }

    /**
     * Answers whether superName is, or descends from, one of superClassNames, reading ancestor
     * classes from the classpath and recursing. With saveSuperClass, the deepest call writes the
     * UIKit base name and each outer call overwrites it, so the immediate superclass wins. For
     * MyVC extends BaseVC extends UIViewController, "UIViewController" is written first and then
     * replaced by "j_com_x_BaseVC", by BaseVC's CustomClass value, or by "BaseVC" if it is a
     * NativeClass.
     */
    boolean isSubclassOf(String superName, boolean saveSuperClass, String... superClassNames) {
        // A class with no superclass, such as java/lang/Object, ends the chain without a match.
        if (superName == null) {
            return false;
        }

        for (String superClassName : superClassNames) {
            if (superName.equals(superClassName)) {
                if (saveSuperClass) {
                    // The base name of "org/robovm/apple/uikit/UIView" is "UIView".
                    info.setSuperClass(FilenameUtils.getBaseName(superClassName));
                }
                return true;
            }
        }

        for (File f : (List<File>) classPath) {
            URL url = null;
            if (isArchive(f)) {
                // A cached superclass name means this class was already read from an archive, so
                // the answer comes from recursion without opening the archive.
                String archiveSuperName = (String) superNameCache.get(superName);
                if (archiveSuperName != null) {
                    if (isSubclassOf(archiveSuperName, saveSuperClass, superClassNames)) {
                        if (saveSuperClass) {
                            info.setSuperClass((String) objcNameCache.get(superName));
                        }
                        return true;
                    } else {
                        return false;
                    }
                }

                // This is null when the archive does not hold the class, and the loop then tries
                // the next classpath entry.
                url = (URL) ((Map) archiveEntries.get(f)).get(superName);
            } else {
                // In a directory, the internal name maps straight to a relative path such as
                // "com/x/BaseVC.class".
                File file = new File(f, superName + ".class");
                if (file.exists()) {
                    try {
                        url = file.toURI().toURL();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (url != null) {
                try {
                    byte[] bytes = IOUtils.toByteArray(url);
                    ClassReader classReader = new ClassReader(bytes);
                    if (isArchive(f)) {
                        // The cache key is the class's own name, which equals superName.
                        superNameCache.put(classReader.getClassName(), classReader.getSuperName());
                        // Classes in the Apple packages keep their base name; others use
                        // getCustomClassName, and fall back to the base name only when it returns
                        // null for a NativeClass.
                        objcNameCache.put(superName, superName.startsWith(applePackagePrefix) ? FilenameUtils.getBaseName(superName)
                                : Objects.toString(getCustomClassName(classReader), FilenameUtils.getBaseName(superName)));
                    }

                    if (hasSuperclass(classReader, saveSuperClass, superClassNames)) {
                        if (saveSuperClass) {
                            String objcSuperName;
                            if (superName.startsWith(applePackagePrefix)) {
                                objcSuperName = FilenameUtils.getBaseName(superName);
                            } else {
                                String customClassName = getCustomClassName(classReader);
                                objcSuperName = customClassName == null ? FilenameUtils.getBaseName(superName) : customClassName;
                            }
                            info.setSuperClass(objcSuperName);
                        }
                    } else {
                        // The first classpath entry holding the class settles the answer, and
                        // later entries are not consulted.
                        return false;
                    }

                    return true;
                } catch (IOException e) {
                    // A read failure does not stop the search, and the next classpath entry is
                    // tried.
                    e.printStackTrace();
                }
            }
        }

        // No classpath entry held the class, so the chain cannot be followed.
        return false;
    }

    private String getCustomClassName(ClassReader classReader) {
        ClassNameResolver resolver = new ClassNameResolver(this);
        classReader.accept(resolver, 0);

        // A NativeClass has no generated name, so returning null lets callers fall back to the
        // plain base name.
        return resolver.nativeClass ? null : resolver.className;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // This is the default name; a CustomClass annotation, which is reported after this call,
        // replaces it through CustomClassValueVisitor.
        String objcClassName = "j_" + name.replace('/', '_');
        info.setObjcClassName(objcClassName);
        info.setQualifiedName(name.replace('/', '.'));

        if (interfaces != null && interfaces.length > 0) {
            for (String anInterface : interfaces) {
                // Only interfaces from the Apple packages become protocols, named by base name, so
                // "org/robovm/apple/uikit/UITableViewDataSource" gives "UITableViewDataSource".
                if (anInterface.startsWith(applePackagePrefix)) {
                    info.addProtocol(FilenameUtils.getBaseName(anInterface));
                }
            }
        }
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public final AnnotationVisitor visitAnnotation(String descriptor, boolean b) {
        if (customClassDescriptor.equals(descriptor)) {
            return new CustomClassValueVisitor(this, Opcodes.ASM9);
        }
        return super.visitAnnotation(descriptor, b);
    }

    @Override
    public final FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        // A scanner is created for every field and method, and each one ignores members without IB
        // annotations.
        return new FieldScanner(this, Opcodes.ASM9, descriptor, name, signature);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        return new MethodScanner(this, Opcodes.ASM9, descriptor, name, signature);
    }

    void collectSignatureTypes(OutletCollection outlet, String signature) {
        // A field or method without generics has no signature, and the collection's type is then
        // null.
        if (signature != null) {
            SignatureReader signatureReader = new SignatureReader(signature);
            signatureReader.accept(new GenericSignatureVisitor(this, Opcodes.ASM9, outlet));
        } else {
            outlet.setType(null);
        }
    }

    // Rethrows a checked exception without wrapping or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, which is why the compiler accepts
        // the undeclared checked type; the cast is erased and does no check at run time.
        throw (T) thrown;
    }
}
