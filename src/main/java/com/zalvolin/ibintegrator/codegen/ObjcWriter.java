/*
 * Collects the outlets, outlet collections, actions and protocols of one class and renders them as
 * an Objective-C header and implementation. Callers set the qualified and Objective-C class names,
 * add members, then call writeTo. writeTo writes the header, which has an @interface and one
 * declaration per member. It then writes an implementation holding an import of that header and an
 * empty class extension. Both files sit under the given directory at a path built from the
 * qualified name, and members are kept in sets, so duplicates by equals appear once.
 */
package com.zalvolin.ibintegrator.codegen;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Generates Objective-C header and implementation files.
 */
public final class ObjcWriter {
   
    private final File classFile;
    private String qualifiedName;
    private String objcClassName;
    private String superClass = "UIViewController";
    
    /**
     * Hash sets drop duplicates but give no fixed iteration order, so declaration order in the
     * header can vary; protocols use a TreeSet and come out sorted.
     */
    private final Set<Outlet> outlets = new HashSet<>();
    private final Set<OutletCollection> outletCollections = new HashSet<>();
    private final Set<IbAction> actions = new HashSet<>();
    private final Set<String> protocols = new TreeSet<>();
    
    public ObjcWriter(File classFile) {
        this.classFile = classFile;
    }
    
    private String getQualifiedName() {
        return qualifiedName;
    }
    
    private String getSimpleName() {
        // Text after the last dot, e.g. "com.foo.Bar" gives "Bar"; with no dot lastIndexOf is -1
        // and the whole name is returned.
        return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
    }
    
    public final String getPackageName() {
        // "com.foo.Bar" gives "com.foo", with the dots kept.
        int i = qualifiedName.lastIndexOf('.');
        if (i == -1) {
            return "";
        } else {
            return qualifiedName.substring(0, i);
        }
    }
    
    public final void setQualifiedName(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }
    
    public final void setObjcClassName(String objcClassName) {
        this.objcClassName = objcClassName;
    }
    
    public final void setSuperClass(String superClass) {
        this.superClass = superClass;
    }
    
    public final void addAction(IbAction action) {
        actions.add(action);
    }
    
    public final void addOutlet(Outlet outlet) {
        outlets.add(outlet);
    }
    
    public final void addProtocol(String protocol) {
        protocols.add(protocol);
    }
    
    public final void addOutletCollection(OutletCollection outletCollection) {
        outletCollections.add(outletCollection);
    }
    
    public final void writeTo(File dir) {
        // qualifiedName and objcClassName must be set before this, as the path and the @interface
        // line are built from them.
        File headerFile = new File(dir, getHeaderPath());
        // mkdirs returns false on failure without throwing; the FileWriter below then fails and
        // its IOException is rethrown.
        headerFile.getParentFile().mkdirs();
        // The whole file text is built in memory before anything is written.
        StringBuilder header = appendFileHeader(new StringBuilder(), headerFile.getName());
        appendInterfaceStart(header);
        for (Outlet outlet : outlets) {
            appendOutlet(header, outlet);
        }
        for (OutletCollection outletCollection : outletCollections) {
            appendOutletCollection(header, outletCollection);
        }
        for (IbAction action : actions) {
            appendAction(header, action);
        }
        appendEnd(header);
        // FileWriter uses the platform default charset and replaces any existing file.
        try (FileWriter headerOut = new FileWriter(headerFile)) {
            headerOut.append(header.toString());
        } catch (IOException e) {
            // Rethrows the IOException unchecked; the throw keyword tells the compiler this branch
            // ends.
            throw sneakyThrow(e);
        }
        // Runs only after the header was written, so an error there leaves no implementation file.
        writeImplementation(dir);
    }
    
    private void writeHeader(File dir) {
        // Writes just the header, with the same steps as the first half of writeTo.
        File headerFile = new File(dir, getHeaderPath());
        headerFile.getParentFile().mkdirs();
        StringBuilder header = appendFileHeader(new StringBuilder(), headerFile.getName());
        appendInterfaceStart(header);
        for (Outlet outlet : outlets) {
            appendOutlet(header, outlet);
        }
        for (OutletCollection outletCollection : outletCollections) {
            appendOutletCollection(header, outletCollection);
        }
        for (IbAction action : actions) {
            appendAction(header, action);
        }
        appendEnd(header);
        try (FileWriter headerOut = new FileWriter(headerFile)) {
            headerOut.append(header.toString());
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    private File writeImplementation(File dir) {
        File implFile = new File(dir, getImplPath());
        implFile.getParentFile().mkdirs();
        // The implementation holds the file banner, an import of the header, and an empty class
        // extension, e.g. "@interface Foo ()" then "@end".
        StringBuilder impl = appendFileHeader(new StringBuilder(), implFile.getName());
        String headerFileName = getHeaderFileName();
        appendImport(impl, headerFileName);
        appendCategoryStart(impl);
        appendEnd(impl);
        try (FileWriter implOut = new FileWriter(implFile)) {
            implOut.append(impl.toString());
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return implFile;
    }
    
    private static StringBuilder appendFileHeader(StringBuilder sb, String fileName) {
        // String.replace substitutes every occurrence of the placeholder.
        sb.append(FILE_HEADER_TEMPLATE
            .replace("${fileName}", fileName));
        return sb;
    }
    
    private static StringBuilder appendImport(StringBuilder sb, String headerFileName) {
        sb.append(IMPORT_TEMPLATE
            .replace("${headerFileName}", headerFileName));
        return sb;
    }
    
    private StringBuilder appendInterfaceStart(StringBuilder sb) {
        // Builds the protocol list, e.g. {"B", "A"} sorted by the TreeSet gives "<A,B>"; with no
        // protocols it stays empty, leaving only a trailing space after the superclass.
        String protocols = "";
        if (this.protocols.size() > 0) {
            int i = 0;
            StringBuilder b = new StringBuilder();
            b.append('<');
            for (String protocol : this.protocols) {
                b.append(protocol);
                // A comma goes after every protocol but the last.
                if (i < this.protocols.size() - 1) {
                    b.append(',');
                }
                i++;
            }
            b.append('>');
            protocols = b.toString();
        }
        sb.append(INTERFACE_TEMPLATE
            .replace("${className}", objcClassName)
            .replace("${superClass}", superClass)
            .replace("${protocols}", protocols));
        return sb;
    }
    
    private String formatProtocols() {
        if (this.protocols.size() > 0) {
            int i = 0;
            StringBuilder b = new StringBuilder();
            b.append('<');
            for (String protocol : this.protocols) {
                b.append(protocol);
                if (i < this.protocols.size() - 1) {
                    b.append(',');
                }
                i++;
            }
            b.append('>');
            return b.toString();
        }
        return "";
    }
    
    private StringBuilder appendCategoryStart(StringBuilder sb) {
        // Opens a class extension, the empty-parentheses category, for the implementation file.
        sb.append(CATEGORY_TEMPLATE
            .replace("${className}", objcClassName));
        return sb;
    }
    
    private static StringBuilder appendEnd(StringBuilder sb) {
        sb.append(END_TEMPLATE);
        return sb;
    }
    
    private static StringBuilder appendOutlet(StringBuilder sb, Outlet outlet) {
        // Example: name "titleLabel" and type "UILabel" give "@property (weak, nonatomic) IBOutlet
        // UILabel *titleLabel;".
        sb.append(OUTLET_TEMPLATE
            .replace("${outlet}", outlet.name)
            .replace("${type}", outlet.type));
        return sb;
    }
    
    private static StringBuilder appendOutletCollection(StringBuilder sb, OutletCollection outletCollection) {
        sb.append(OUTLET_COLLECTION_TEMPLATE
            .replace("${collection}", outletCollection.name)
            .replace("${type}", outletCollection.type));
        return sb;
    }
    
    private static StringBuilder appendAction(StringBuilder sb, IbAction action) {
        // The colon count picks the signature: two means sender and event, one means a sender or a
        // segue, anything else means no argument.
        int c = StringUtils.countMatches(action.selector, ":");
        // splitPreserveAllTokens keeps the empty text after a trailing colon, e.g. "tap:forEvent:"
        // gives ["tap", "forEvent", ""].
        String[] parts = StringUtils.splitPreserveAllTokens(action.selector, ':');
        String signature;
        if (c == 2) {
            // Example: "tap:forEvent:" gives "-(IBAction) tap:(id) sender forEvent:(UIEvent*)
            // event;".
            signature = ACTION_SENDER_EVENT_TEMPLATE
                .replace("${part1}", parts[0])
                .replace("${part2}", parts[1]);
        } else if (c == 1) {
            if (action.isSegue()) {
                signature = ACTION_SEGUE_TEMPLATE
                    .replace("${part1}", parts[0]);
            } else {
                signature = ACTION_SENDER_TEMPLATE
                    .replace("${part1}", parts[0]);
            }
        } else {
            // Zero colons or three or more use only the first part, e.g. "refresh" gives
            // "-(IBAction) refresh;".
            signature = ACTION_NO_SENDER_TEMPLATE
                .replace("${part1}", parts[0]);
        }
        // The doc block names the Java method and the full selector above the signature.
        sb.append(ACTION_TEMPLATE
            .replace("${javaMethod}", action.javaMethod)
            .replace("${action}", action.selector)
            .replace("${signature}", signature));
        return sb;
    }
    
    public final File getClassFile() {
        return classFile;
    }
    
    public final String getHeaderFileName() {
        return getSimpleName() + ".h";
    }
    
    public final String getHeaderPath() {
        // Example: "com.foo.Bar" gives "com.foo/Bar.h", one directory level named with the dotted
        // package; an unqualified name gives just "Bar.h".
        String s = getPackageName();
        if (!"".equals(s)) {
            s += "/";
        }
        s += getHeaderFileName();
        return s;
    }

    public final String getImplFileName() {
        return getSimpleName() + ".m";
    }
    
    public final String getImplPath() {
        String s = getPackageName();
        if (!"".equals(s)) {
            s += "/";
        }
        s += getImplFileName();
        return s;
    }

    @Override
    public final String toString() {
        return objcClassName;
    }
    
    /**
     * Each template below is filled by String.replace on its ${...} placeholders.
     */
    private static final String FILE_HEADER_TEMPLATE  
        = "/**\n"
        + " * ${fileName}\n"
        + " * \n"
        + " * This file has been auto-generated by\n"
        + " * RoboVM's Interface Builder Integrator.\n"
        + " * DO NOT MODIFY!\n"
        + " */\n\n";
    private static final String IMPORT_TEMPLATE
        = "#import \"${headerFileName}\"\n\n";
    private static final String INTERFACE_TEMPLATE
        = "@interface ${className} : ${superClass} ${protocols}\n\n";
    private static final String CATEGORY_TEMPLATE
        = "@interface ${className} ()\n\n";
    private static final String END_TEMPLATE
        = "@end\n";
    private static final String OUTLET_TEMPLATE
        = "/**\n"
        + " * IBOutlet ${outlet}\n"
        + " */\n"
        + "@property (weak, nonatomic) IBOutlet ${type} *${outlet};\n\n";
    private static final String OUTLET_COLLECTION_TEMPLATE
        = "/**\n"
        + " * IBOutletCollection ${collection}\n"
        + " */\n"
        + "@property (strong, nonatomic) IBOutletCollection(${type}) NSArray *${collection};\n\n";
    private static final String ACTION_TEMPLATE
        = "/**\n"
        + " * IBAction ${javaMethod}\n"
        + " * Selector: ${action}\n"
        + " */\n"
        + "${signature}\n\n";
    
    /**
     * The four signature forms chosen in appendAction by the selector's colon count and the segue
     * flag.
     */
    private static final String ACTION_NO_SENDER_TEMPLATE
        = "-(IBAction) ${part1};";
    private static final String ACTION_SENDER_TEMPLATE
        = "-(IBAction) ${part1}:(id) sender;";
    private static final String ACTION_SENDER_EVENT_TEMPLATE
        = "-(IBAction) ${part1}:(id) sender ${part2}:(UIEvent*) event;";
    private static final String ACTION_SEGUE_TEMPLATE
        = "-(IBAction) ${part1}:(UIStoryboardSegue*) segue;";
    
    
    /**
     * Picks the Objective-C name: an explicit name wins, then the selector without colons, e.g.
     * "tap:" gives "tap".
     */
    static String deriveName(String name, String selector, String method) {
        if (name != null) {
            return name;
        }
        if (selector != null) {
            return selector.replace(":", "");
        }
        // Otherwise strips a get, set or is prefix and lowercases the first letter, e.g.
        // "getTitleLabel" gives "titleLabel"; method must be non-null and longer than any stripped
        // prefix, or charAt(0) throws.
        if (method.startsWith("get") || method.startsWith("set")) {
            method = method.substring(3);
        } else if (method.startsWith("is")) {
            method = method.substring(2);
        }
        return Character.toLowerCase(method.charAt(0)) + method.substring(1);
    }

    /**
     * Rethrows the given exception unchanged, even if it is checked.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased and unchecked, so the original exception is
        // thrown as is; the RuntimeException return type exists only so callers can write throw.
        throw (T) thrown;
    }
    
}
