/*
 * Defines which element names a NameFormat may take and builds NameFormat instances from a name, a
 * list position or a DOM node. A null name list means any name is accepted. Otherwise a name must
 * match a list entry, compared case-insensitively because ignoreCase is fixed at true. The factory
 * methods map unlisted names to the empty format (type 1, "[Default]") and null to the undefined
 * format (type 0). isSameFormat tells whether a DOM element falls under this descriptor.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public class NameFormatDescriptor extends FormatDescriptor {

    /**
     * Null means unrestricted; set once from a copy of the caller's array.
     */
    final String[] nodeNames;

    final boolean ignoreCase = true;

    /**
     * Cloning keeps later edits to the caller's array from changing this descriptor.
     */
    public NameFormatDescriptor(String[] names) {
        this.nodeNames = (names != null ? names.clone() : (String[]) null);
    }

    /**
     * Splits the string with StringToolkit.tokenize, using STRING_SPACE as the delimiter.
     */
    public NameFormatDescriptor(String nodeNames) {
        this(StringToolkit.tokenize(nodeNames, StringToolkit.STRING_SPACE));
    }

    /**
     * Returns the internal array itself, so a caller writing into it changes this descriptor.
     */
    public String[] getNodeNameList() {
        return nodeNames;
    }

    public int getNodeNameCount() {
        return nodeNames != null ? nodeNames.length : 0;
    }

    public String getNodeName(int index) {
        return nodeNames != null ? nodeNames[index] : null;
    }

    /**
     * Expects at least one entry when the list is non-null; an empty array throws
     * ArrayIndexOutOfBoundsException here and in getLastNodeName.
     */
    public String getFirstNodeName() {
        return (nodeNames != null) ? nodeNames[0] : null;
    }

    public String getLastNodeName() {
        return (nodeNames != null) ? nodeNames[nodeNames.length - 1] : null;
    }

    /**
     * Returns the first matching position, or -1 for a null name, a null list or no match, e.g.
     * "DIV" in {"p","div"} gives 1.
     */
    public int getNodeNameIndex(String name) {
        if ((nodeNames != null) && (name != null)) {
            int nCount = nodeNames.length;
            if (ignoreCase) {
                for (int i = 0; i < nCount; i++) {
                    if (name.equalsIgnoreCase(nodeNames[i])) {
                        return i;
                    }
                }
            } else {
                for (int i = 0; i < nCount; i++) {
                    if (name.equals(nodeNames[i])) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * A listed name yields a specific format and an unlisted one the empty default format. With no
     * list the NameFormat constructor classifies the text alone, so null gives undefined and ""
     * gives default.
     */
    public NameFormat getNameFormat(String name) {
        if (nodeNames != null) {
            int nodeNameCount = nodeNames.length;
            if (ignoreCase) {
                for (int i = 0; i < nodeNameCount; i++) {
                    if (StringToolkit.stringEquals(name, nodeNames[i], true)) {
                        return new NameFormat(this, name);
                    }
                }
            } else {
                for (int i = 0; i < nodeNameCount; i++) {
                    if (name.equals(nodeNames[i])) {
                        return new NameFormat(this, name);
                    }
                }
            }
            return (NameFormat) getEmptyFormat();
        }
        return new NameFormat(this, name);
    }

    /**
     * The index must be valid for a non-null list.
     */
    public NameFormat getNameFormat(int index) {
        return new NameFormat(this, nodeNames[index]);
    }

    public NameFormat getFirstNameFormat() {
        return new NameFormat(this, getFirstNodeName());
    }

    public NameFormat getLastNameFormat() {
        return new NameFormat(this, getLastNodeName());
    }

    public int getNodePropertyTypes() {
        return NodeProperty.TYPE_NAME;
    }

    /**
     * Empty is the default state ("[Default]"); the undefined format below holds a null name.
     */
    public Format getEmptyFormat() {
        return new NameFormat(this);
    }

    public Format getUndefinedFormat() {
        return new NameFormat(this, null);
    }

    /**
     * Reads the name through DOMToolkit.getLocalName; a node without a local name, or whose name
     * is not listed, gives the empty format.
     */
    public Format getFormat(Node node) {
        String nodeName = DOMToolkit.getLocalName(node);
        if (nodeName != null) {
            if (nodeNames == null) {
                return new NameFormat(this, nodeName);
            } else {
                int nodeNameCount = nodeNames.length;
                if (ignoreCase) {
                    for (int i = 0; i < nodeNameCount; i++) {
                        if (StringToolkit.stringEquals(nodeName, nodeNames[i], true)) {
                            return new NameFormat(this, nodeName);
                        }
                    }
                } else {
                    for (int i = 0; i < nodeNameCount; i++) {
                        if (nodeName.equals(nodeNames[i])) {
                            return new NameFormat(this, nodeName);
                        }
                    }
                }
            }
        }
        return getEmptyFormat();
    }

    public Format getFormat(String nodeName) {
        return getNameFormat(nodeName);
    }

    /**
     * Only element nodes qualify; with no list every element does, otherwise its local name must
     * be listed.
     */
    public boolean isSameFormat(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            if (nodeNames != null) {
                String nodeName = DOMToolkit.getLocalName(node);
                if (nodeName != null) {
                    int nodeNameCount = nodeNames.length;
                    if (ignoreCase) {
                        for (int i = 0; i < nodeNameCount; i++) {
                            if (StringToolkit.stringEquals(nodeName, nodeNames[i], true)) {
                                return true;
                            }
                        }
                    } else {
                        for (int i = 0; i < nodeNameCount; i++) {
                            if (nodeName.equals(nodeNames[i])) {
                                return true;
                            }
                        }
                    }
                }
            } else {
                return true;
            }
        }
        return false;
    }

    public void removeFormat(Node node) {
    }

    public boolean equals(Object object) {
        return (object == this) || ((object instanceof NameFormatDescriptor) && equals((NameFormatDescriptor) object));
    }

    /**
     * Compares only the name lists through StringToolkit.arrayEquals, passing the other
     * descriptor's ignoreCase flag.
     */
    public final boolean equals(NameFormatDescriptor format) {
        if (format != this) {
            if (!((1 == 1) && StringToolkit.arrayEquals(nodeNames, format.nodeNames, format.ignoreCase))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the simple class name, then the names comma-separated, or null when there is no list.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(SystemToolkit.getSimpleClassName(getClass()));
        buffer.append("[");
        buffer.append("nodeNameList=");
        if (nodeNames != null) {
            int nodeNameCount = nodeNames.length;
            if (nodeNameCount > 0) {
                buffer.append(nodeNames[0]);
                for (int i = 1; i < nodeNameCount; i++) {
                    buffer.append(",");
                    buffer.append(nodeNames[i]);
                }
            }
        } else {
            buffer.append("null");
        }
        buffer.append("]");
        buffer.append("]");
        return buffer.toString();
    }
}
