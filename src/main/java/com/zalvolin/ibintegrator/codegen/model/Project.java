package com.zalvolin.ibintegrator.codegen.model;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

/**
 * An Xcode project ({@code project.pbxproj}) over its property list: the nodes are views of the entries of
 * {@code objects}, so every change goes into the dictionary that {@link #toPlist()} returns. Objects and keys
 * that nothing here reads are kept as they are.
 */
public final class Project {
    private static final Random random = new SecureRandom();

    private final NSDictionary root;
    private final NSDictionary objects;

    public Project(NSDictionary root) {
        this.root = root;
        this.objects = (NSDictionary) root.get("objects");
    }

    /**
     * The object of that id, typed by its {@code isa}, or {@code null} when there is none.
     */
    public Node getObject(String id) {
        NSObject object = id == null ? null : objects.get(id);
        if (!(object instanceof NSDictionary)) {
            return null;
        }
        NSDictionary dict = (NSDictionary) object;
        NSObject isa = dict.get("isa");
        switch (isa == null ? "" : isa.toString()) {
            case "PBXGroup":
                return new Element(this, id, dict);
            case "PBXVariantGroup":
                return new VariantGroup(this, id, dict);
            case "PBXFileReference":
                return new FileReference(this, id, dict);
            case "PBXBuildFile":
                return new BuildFile(this, id, dict);
            case "PBXSourcesBuildPhase":
                return new SourcesBuildPhase(this, id, dict);
            case "XCBuildConfiguration":
                return new BuildConfiguration(this, id, dict);
            case "PBXProject":
                return new ProjectObject(this, id, dict);
            default:
                return new Node(this, id, dict);
        }
    }

    /**
     * All objects (a snapshot).
     */
    List<Node> getObjects() {
        List<Node> nodes = new ArrayList<>();
        for (String id : objects.allKeys()) {
            Node node = getObject(id);
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * The objects of that {@code isa} (a snapshot: they can be removed while it is iterated).
     */
    public List<Node> getObjectsOfType(String isa) {
        List<Node> nodes = new ArrayList<>();
        for (Node node : getObjects()) {
            if (isa.equals(node.getString("isa"))) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    public Node getObjectOfType(String isa) {
        List<Node> nodes = getObjectsOfType(isa);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    public ProjectObject getProjectObject() {
        return (ProjectObject) getObject(root.get("rootObject").toString());
    }

    /**
     * Removes the object and its id from every list that holds it; its children stay.
     */
    public void removeObject(Node node) {
        objects.remove(node.getId());
        removeReferences(node.getId());
    }

    /**
     * Takes the id out of every list of every object.
     */
    public void removeReferences(String id) {
        for (NSObject object : objects.values()) {
            if (object instanceof NSDictionary) {
                NSDictionary dict = (NSDictionary) object;
                for (String key : dict.allKeys()) {
                    List<String> ids = ids(dict.get(key));
                    if (ids.remove(id)) {
                        dict.put(key, array(ids));
                    }
                }
            }
        }
    }

    public Element createGroup() {
        return (Element) create("PBXGroup");
    }

    public VariantGroup createVariantGroup() {
        return (VariantGroup) create("PBXVariantGroup");
    }

    public FileReference createFileReference() {
        return (FileReference) create("PBXFileReference");
    }

    public BuildFile createBuildFile() {
        return (BuildFile) create("PBXBuildFile");
    }

    private Node create(String isa) {
        String id;
        do {
            id = String.format("%08X%08X%08X", random.nextInt(), random.nextInt(), random.nextInt());
        } while (objects.containsKey(id));
        NSDictionary dict = new NSDictionary();
        dict.put("isa", isa);
        if (isa.endsWith("Group")) {
            dict.put("children", new NSArray(0));
        }
        objects.put(id, dict);
        return getObject(id);
    }

    public NSDictionary toPlist() {
        return root;
    }

    static List<String> ids(NSObject array) {
        List<String> ids = new ArrayList<>();
        if (array instanceof NSArray) {
            for (NSObject object : ((NSArray) array).getArray()) {
                ids.add(object.toString());
            }
        }
        return ids;
    }

    static NSArray array(List<String> ids) {
        NSObject[] array = new NSObject[ids.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = new NSString(ids.get(i));
        }
        return new NSArray(array);
    }
}
