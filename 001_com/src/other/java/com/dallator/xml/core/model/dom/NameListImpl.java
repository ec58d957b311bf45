/*
 * Holds an ordered set of qualified names, each a namespace URI and local name, and answers DOM
 * NameList queries by index and by membership. Names enter through addName, which drops null names
 * and duplicates, either directly or via addNames and addXSObject; the latter turns schema
 * wildcards into pseudo names. Membership is a linear scan that compares each stored item with
 * matches.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.xs.StringList;
import com.dallator.apache.xerces.xs.XSConstants;
import com.dallator.apache.xerces.xs.XSObject;
import com.dallator.apache.xerces.xs.XSWildcard;

import java.util.ArrayList;

import org.w3c.dom.NameList;

/**
 * This class implements a set of qualified names by their namespace URI and
 * local names.
 */
public class NameListImpl implements NameList {

    static class NameItem {
        private String namespace, name;

        NameItem(String namespace, String name) {
            this.namespace = namespace;
            this.name = name;
        }

        String getName() {
            return name;
        }

        String getNamespace() {
            return namespace;
        }

        /**
         * Names compare with equals; namespaces match when both are null or both are equal, so
         * (null, "x") matches only an item stored with a null namespace.
         */
        boolean matches(String namespace, String name) {
            return this.name.equals(name) &&
                    (namespace == this.namespace ||
                    this.namespace != null && namespace != null && this.
                    namespace.equals(namespace));
        }

        /**
         * Yields "(urn:a,x)" for namespace urn:a and name x, or "(x)" when the namespace is null.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer("(");
            if (namespace != null) {
                buffer.append(namespace).append(",");
            }
            buffer.append(name).append(")");
            return buffer.toString();
        }
    }

    private ArrayList items = new ArrayList();

    /**
     * Out-of-range indexes give null, so getName and getNamespaceURI need 0 <= index <
     * getLength().
     */
    NameItem getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return (NameItem) items.get(index);
        }
        return null;
    }

    public String getName(int index) {
        return getItem(index).getName();
    }

    public String getNamespaceURI(int index) {
        return getItem(index).getNamespace();
    }

    public int getLength() {
        return items.size();
    }

    /**
     * The unqualified lookup matches only names stored with a null namespace.
     */
    public boolean contains(String name) {
        return containsNS(null, name);
    }

    public boolean containsNS(String namespace, String name) {
        for (int i = 0; i < getLength(); i++) {
            if (getItem(i).matches(namespace, name)) {
                return true;
            }
        }
        return false;
    }

    void addNames(NameList names) {
        if (names != null) {
            for (int i = 0; i < names.getLength(); i++) {
                addName(names.getNamespaceURI(i), names.getName(i));
            }
        }
    }

    void addName(String namespace, String name) {
        // Example: adding ("urn:a","x") twice leaves one item, while then adding ("urn:b","x")
        // adds a second.
        if (name != null && !containsNS(namespace, name)) {
            items.add(new NameItem(namespace, name));
        }
    }

    void addXSObject(XSObject object) {
        String namespace = object.getNamespace();
        String name = object.getName();
        StringList includes = null;
        if (object.getType() == XSConstants.WILDCARD) {
            XSWildcard wildCard = (XSWildcard) object;
            switch (wildCard.getConstraintType()) {
            // An any-namespace wildcard is stored as "##any" with no namespace.
            case XSWildcard.NSCONSTRAINT_ANY:
                name = "##any";
                namespace = null;
                break;
            // A negated wildcard keeps the object's namespace and is named "##other".
            case XSWildcard.NSCONSTRAINT_NOT:
                name = "##other";
                break;
            case XSWildcard.NSCONSTRAINT_LIST:
                includes = wildCard.getNsConstraintList();
                break;
            }
        }
        if (includes == null) {
            addName(namespace, name);
        }
        else {
            StringList strings = includes;
            for (int i = 0; i < strings.getLength(); i++) {
                addName(strings.item(i), null);
            }
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("[");
        for (int i = 0; i < getLength(); i++) {
            if (i >= 1) {
                buffer.append(",");
            }
            buffer.append(getItem(i).toString());
        }
        // A CRLF follows the closing bracket, e.g. "[(x),(urn:a,y)]" and then a line break.
        buffer.append("]\r\n");
        return buffer.toString();
    }

}
