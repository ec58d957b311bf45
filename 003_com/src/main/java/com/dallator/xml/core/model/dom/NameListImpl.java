/*
 * Holds an ordered, duplicate-free list of names, each with an optional namespace URI, and serves
 * them through the DOM NameList interface. Entries are added one by one, copied from another
 * NameList, or derived from a schema object, where a wildcard is turned into the markers ##any or
 * ##other. Lookup is a linear scan in which a null namespace matches only a null namespace.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.xs.StringList;
import com.dallator.apache.xerces.xs.XSConstants;
import com.dallator.apache.xerces.xs.XSObject;
import com.dallator.apache.xerces.xs.XSWildcard;

import java.util.ArrayList;

import org.w3c.dom.NameList;

/**
 * Maintains a collection of namespace-aware names.
 */
public class NameListImpl implements NameList {

    /**
     * an item in the list is a name with an optional namespace
     */
    static class NameItem {

        private String name;
        private String namespaceURI;

        NameItem(final String namespaceURI, final String name) {
            this.namespaceURI = namespaceURI;
            this.name = name;
        }

        String getName() {
            return name;
        }

        String getNamespaceURI() {
            return namespaceURI;
        }

        /**
         * Names are compared with equals; namespaces match when both are null or both are non-null
         * and equal, so (null, "a") never matches ("urn:x", "a").
         */
        boolean matches(final String namespaceURI, final String name) {
            return this.name.equals(name) && (namespaceURI == this.namespaceURI
                    || (this.namespaceURI != null && namespaceURI != null && this.namespaceURI.equals(namespaceURI)));

        }

        @Override
        public String toString() {
            // Prints as (urn:x,a) with a namespace, or (a) without one.
            StringBuilder sb = new StringBuilder("(");
            if (namespaceURI != null) {
                sb.append(namespaceURI).append(",");
            }
            sb.append(name).append(")");
            return sb.toString();
        }
    }
    private ArrayList<NameItem> items = new ArrayList<NameItem>();

    /**
     * Returns the item designated by the given index.
     *
     * @param index
     * 		index in the list
     * @return the item, or null if the index is out of range
     */
    NameItem getItem(int index) {
        return (index >= 0 && index < items.size()) ? items.get(index) : null;
    }

    @Override
    public String getName(int index) {
        // getItem returns null for an out-of-range index, so this method and getNamespaceURI fail
        // for such an index instead of returning null.
        return getItem(index).getName();
    }

    @Override
    public String getNamespaceURI(int index) {
        return getItem(index).getNamespaceURI();
    }

    @Override
    public int getLength() {
        return items.size();
    }

    @Override
    public boolean contains(String str) {
        // Matches only entries stored with a null namespace.
        return containsNS(null, str);
    }

    @Override
    public boolean containsNS(String namespaceURI, String n) {
        for (int i = 0; i < getLength(); i++) {
            if (getItem(i).matches(namespaceURI, n)) {
                return true;
            }
        }
        return false;
    }

    void addAllFrom(final NameList filters) {
        if (filters != null) {
            for (int i = 0; i < filters.getLength(); i++) {
                addItem(filters.getNamespaceURI(i), filters.getName(i));
            }
        }
    }

    void addItem(final String namespaceURI, final String string) {
        // Null names are skipped, and an entry equal to an existing one under matches is not added
        // again.
        if (string != null && !containsNS(namespaceURI, string)) {
            items.add(new NameItem(namespaceURI, string));
        }
    }

    void addFromXSObject(XSObject decl) {
        StringList nsList = null;

        String namespace = decl.getNamespace();
        String name = decl.getName();
        // A wildcard with an ANY constraint becomes one entry (null, ##any); a LIST constraint
        // becomes one ##any entry per listed namespace; a NOT constraint keeps the declaration's
        // namespace with the name ##other. Any other object is added under its own namespace and
        // name.
        if (decl.getType() == XSConstants.WILDCARD) {
            XSWildcard wildcard = (XSWildcard) decl;

            switch (wildcard.getConstraintType()) {
                case XSWildcard.NSCONSTRAINT_ANY:
                    namespace = null;
                    name = "##any";
                    break;
                case XSWildcard.NSCONSTRAINT_LIST:
                    nsList = wildcard.getNsConstraintList();
                    break;
                case XSWildcard.NSCONSTRAINT_NOT:
                    name = "##other";
                    break;
            }

        }

        if (nsList == null) {
            addItem(namespace, name);
        } else {
            for (int i = 0; i < nsList.getLength(); i++) {
                addItem(nsList.item(i), "##any");
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < getLength(); i++) {
            if (i >= 1) {
                sb.append(",");
            }
            sb.append(getItem(i).toString());
        }
        // Output ends with a CR LF pair; for example, two items print as [(urn:x,a),(b)] followed
        // by that line break.
        sb.append("]\r\n");
        return sb.toString();
    }

}
