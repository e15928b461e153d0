/*
 * Orders project model nodes for sorting: Element instances come first, Elements compare among
 * themselves by name ignoring case, and all other nodes compare by name ignoring case, then by
 * path case-sensitively, then by id. The check is on the exact runtime class, so a subclass of
 * Element sorts with the other nodes.
 */
package com.zalvolin.ibintegrator.codegen;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

import com.zalvolin.ibintegrator.codegen.model.Element;
import com.zalvolin.ibintegrator.codegen.model.Node;

final class ElementComparator implements Comparator {
    private XcodeProjectManager owner;

    ElementComparator(XcodeProjectManager owner) {
    }

    /**
     * Applies the same ordering as compare, but takes Node arguments directly.
     */
    private static int compareNodes(Node node1, Node node2) {
        int result;
        Class class1 = node1.getClass();
        Class class2 = node2.getClass();
        // Elements are ordered before all other nodes
        if (class1 == Element.class != (class2 == Element.class)) {
            result = Boolean.compare(class2 == Element.class, class1 == Element.class);
            return result;
        }

        if (class1 == Element.class && class2 == Element.class) {
            Element element1 = (Element) node1;
            Element element2 = (Element) node2;
            String name1 = element1.getString("name");
            String name2 = element2.getString("name");
            result = name1.compareToIgnoreCase(name2);
            return result;
        }

        String name1 = StringUtils.defaultIfEmpty(node1.getString("name"), "");
        String name2 = StringUtils.defaultIfEmpty(node2.getString("name"), "");
        int comparison;
        if ((comparison = name1.compareToIgnoreCase(name2)) == 0) {
            if ((comparison = StringUtils.defaultIfEmpty(node1.getString("path"), "")
                   .compareTo(StringUtils.defaultIfEmpty(node2.getString("path"), ""))) == 0) {
               comparison = node1.getId().compareTo(node2.getId());
            }
        }
        
        return comparison;   
        
    }

    @Override
    public final int compare(Object o1, Object o2) {
        Node node1 = (Node) o1;
        Node node2 = (Node) o2;
        int result;
        Class class1 = node1.getClass();
        Class class2 = node2.getClass();
        // Elements are ordered before all other nodes
        if (class1 == Element.class != (class2 == Element.class)) {
            // Example: node1 an Element and node2 not gives Boolean.compare(false, true), a
            // negative value, so node1 sorts first.
            result = Boolean.compare(class2 == Element.class, class1 == Element.class);
            return result;
        }

        // Two Elements whose names are equal ignoring case compare as 0, with no path or id
        // tie-breaker.
        if (class1 == Element.class && class2 == Element.class) {
            Element element1 = (Element) node1;
            Element element2 = (Element) node2;
            String name1 = element1.getString("name");
            String name2 = element2.getString("name");
            result = name1.compareToIgnoreCase(name2);
            return result;
        }

        // Missing or empty names and paths count as the empty string, so they sort before any
        // non-empty value.
        String name1 = StringUtils.defaultIfEmpty(node1.getString("name"), "");
        String name2 = StringUtils.defaultIfEmpty(node2.getString("name"), "");
        int comparison;
        // Example: names "Main" and "main" tie here, so paths "a.xib" and "b.xib" decide and the
        // first node sorts earlier.
        if ((comparison = name1.compareToIgnoreCase(name2)) == 0) {
            if ((comparison = StringUtils.defaultIfEmpty(node1.getString("path"), "")
                   .compareTo(StringUtils.defaultIfEmpty(node2.getString("path"), ""))) == 0) {
               // Id is the last tie-breaker, so two non-Element nodes compare as 0 only if their
               // ids do too.
               comparison = node1.getId().compareTo(node2.getId());
            }
        }
        
        return comparison;
    }
}
