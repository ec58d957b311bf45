/*
 * Describes a node property that tests an element by its local name and, optionally, its namespace
 * URI, with a preferred prefix kept alongside. All fields are final apart from a lazily filled
 * hash. isFormatted does the matching, while addFormat and removeFormat do nothing. equals and
 * hashCode let instances serve as keys.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public final class NameProperty extends NodeProperty {

    private final String namespaceURI;

    private final String preferredNamespacePrefix;

    private final String name;

    private final boolean ignoreCase;

    private int hashCache;

    /**
     * Defaults ignoreCase to true and leaves namespace and prefix null.
     */
    public NameProperty(String name) {
        this(name, true);
    }

    public NameProperty(String name, boolean ignoreCase) {
        this(name, null, null, ignoreCase);
    }

    public NameProperty(String name, String namespaceURI, String preferredNamespacePrefix) {
        this(name, namespaceURI, preferredNamespacePrefix, true);
    }

    public NameProperty(String name, String namespaceURI, String preferredNamespacePrefix, boolean ignoreCase) {
        super(TYPE_NAME);
        this.name = name;
        this.namespaceURI = namespaceURI;
        this.preferredNamespacePrefix = preferredNamespacePrefix;
        this.ignoreCase = ignoreCase;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getPreferredNamespacePrefix() {
        return preferredNamespacePrefix;
    }

    public String getName() {
        return name;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    /**
     * A null node fails; a null name or null namespace URI acts as a wildcard, so a property with
     * neither matches any node. The prefix plays no part in matching.
     */
    public boolean isFormatted(Node node) {
        if (node != null) {
            if ((name == null) || StringToolkit.stringEquals(DOMToolkit.getLocalName(node), name, ignoreCase)) {
                if ((namespaceURI == null) || SystemToolkit.objectEquals(node.getNamespaceURI(), namespaceURI)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addFormat(Node node) {
    }

    public void removeFormat(Node node) {
    }

    public boolean equals(Object object) {
        if (object == this) {
            return true;
        } else if (object instanceof NameProperty) {
            NameProperty property = (NameProperty) object;
            // Equality needs the same ignoreCase flag, names equal under that flag, and equal
            // namespace URI and prefix.
            return (property.ignoreCase == ignoreCase) &&
                    StringToolkit.objectEquals(name, property.name, ignoreCase) &&
                    SystemToolkit.objectEquals(namespaceURI, property.namespaceURI) &&
                    SystemToolkit.objectEquals(preferredNamespacePrefix, property.preferredNamespacePrefix);
        } else {
            return false;
        }
    }

    /**
     * Zero marks the cache as empty, so a result of zero is recomputed on each call. Lower-casing
     * keeps names that differ only in case on one hash, and the XOR with 1 sets the ignore-case
     * form apart, e.g. "div" gives 99472 when ignoring case and 99473 otherwise; namespace URI and
     * prefix are then folded in with multiplier 2011.
     */
    public int hashCode() {
        if (hashCache == 0) {
            if (name != null) {
                if (ignoreCase) {
                    hashCache = name.toLowerCase().hashCode() ^ 0x00000001;
                } else {
                    hashCache = name.hashCode();
                }
            }
            if (namespaceURI != null) {
                hashCache = (hashCache * 2011) + namespaceURI.hashCode();
            }
            if (preferredNamespacePrefix != null) {
                hashCache = (hashCache * 2011) + preferredNamespacePrefix.hashCode();
            }
        }
        return hashCache;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append("nodeName=\"");
        buffer.append(name);
        buffer.append("\"");
        buffer.append(",ignoreCase=\"");
        buffer.append(ignoreCase);
        buffer.append("\"");
        if (preferredNamespacePrefix != null) {
            buffer.append(",prefix=\"");
            buffer.append(preferredNamespacePrefix);
            buffer.append("\"");
        }
        if (namespaceURI != null) {
            buffer.append(",uri=\"");
            buffer.append(namespaceURI);
            buffer.append("\"");
        }
        buffer.append("]");
        return buffer.toString();
    }
}
