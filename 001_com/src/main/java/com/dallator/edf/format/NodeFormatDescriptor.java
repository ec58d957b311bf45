/*
 * Specifies the element names a NodeFormat may hold and creates NodeFormat objects for a name, an
 * index or a DOM node. Without a list (null) every name is allowed. With a list, a name must equal
 * an entry ignoring case, since ignoreCase is always true. Unlisted names map to the empty format
 * (type 1) and null to the undefined format (type 0). isSameFormat reports whether an element
 * belongs to this descriptor.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public class NodeFormatDescriptor extends FormatDescriptor {

    /**
     * Null leaves names unrestricted; fixed at construction from a cloned array.
     */
    final String[] nodeNames;

    final boolean ignoreCase = true;

    /**
     * The clone decouples this descriptor from later changes to the caller's array; both
     * constructors declare CloneNotSupportedException for callers to handle.
     */
    public NodeFormatDescriptor(String[] names) throws CloneNotSupportedException {
        this.nodeNames = (names != null ? names.clone() : (String[]) null);
    }

    /**
     * Breaks the string into names with StringToolkit.tokenize and STRING_SPACE as delimiter.
     */
    public NodeFormatDescriptor(String nodeNames) throws CloneNotSupportedException {
        this(StringToolkit.tokenize(nodeNames, StringToolkit.STRING_SPACE));
    }

    /**
     * Hands out the internal array, not a copy; writing into it alters this descriptor.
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
     * A non-null list must hold at least one entry, or this and getLastNodeName throw
     * ArrayIndexOutOfBoundsException.
     */
    public String getFirstNodeName() {
        return (nodeNames != null) ? nodeNames[0] : null;
    }

    public String getLastNodeName() {
        return (nodeNames != null) ? nodeNames[nodeNames.length - 1] : null;
    }

    /**
     * Gives the index of the first entry equal ignoring case, e.g. "P" in {"p","div"} gives 0; a
     * null name, null list or no match gives -1.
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
     * Listed names become specific formats and unlisted ones the empty default; without a list the
     * NodeFormat constructor decides, so null is undefined and "[Default]" is default.
     */
    public NodeFormat getNodeFormat(String name) {
        if (nodeNames != null) {
            int nodeNameCount = nodeNames.length;
            if (ignoreCase) {
                for (int i = 0; i < nodeNameCount; i++) {
                    if (StringToolkit.stringEquals(name, nodeNames[i], true)) {
                        return new NodeFormat(this, name);
                    }
                }
            } else {
                for (int i = 0; i < nodeNameCount; i++) {
                    if (name.equals(nodeNames[i])) {
                        return new NodeFormat(this, name);
                    }
                }
            }
            return (NodeFormat) getEmptyFormat();
        }
        return new NodeFormat(this, name);
    }

    /**
     * Needs a non-null list and an index within it.
     */
    public NodeFormat getNodeFormat(int index) {
        return new NodeFormat(this, nodeNames[index]);
    }

    public NodeFormat getFirstNodeFormat() {
        return new NodeFormat(this, getFirstNodeName());
    }

    public NodeFormat getLastNodeFormat() {
        return new NodeFormat(this, getLastNodeName());
    }

    public int getNodePropertyTypes() {
        return NodeProperty.TYPE_NAME;
    }

    /**
     * The empty format is the "[Default]" state; the undefined one below holds null.
     */
    public Format getEmptyFormat() {
        return new NodeFormat(this);
    }

    public Format getUndefinedFormat() {
        return new NodeFormat(this, null);
    }

    /**
     * A node whose local name is null or not listed yields the empty format; a listed one, or any
     * name when there is no list, yields a specific format.
     */
    public Format getFormat(Node node) {
        String nodeName = DOMToolkit.getLocalName(node);
        if (nodeName != null) {
            if (nodeNames == null) {
                return new NodeFormat(this, nodeName);
            } else {
                int nodeNameCount = nodeNames.length;
                if (ignoreCase) {
                    for (int i = 0; i < nodeNameCount; i++) {
                        if (StringToolkit.stringEquals(nodeName, nodeNames[i], true)) {
                            return new NodeFormat(this, nodeName);
                        }
                    }
                } else {
                    for (int i = 0; i < nodeNameCount; i++) {
                        if (nodeName.equals(nodeNames[i])) {
                            return new NodeFormat(this, nodeName);
                        }
                    }
                }
            }
        }
        return getEmptyFormat();
    }

    public Format getFormat(String nodeName) {
        return getNodeFormat(nodeName);
    }

    /**
     * Non-element nodes never qualify; with no list every element does, otherwise the element's
     * local name must be listed.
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
        return (object == this) || ((object instanceof NodeFormatDescriptor) && equals((NodeFormatDescriptor) object));
    }

    /**
     * Only the name lists are compared, via StringToolkit.arrayEquals with the other descriptor's
     * ignoreCase flag.
     */
    public final boolean equals(NodeFormatDescriptor format) {
        if (format != this) {
            if (!((1 == 1) && StringToolkit.arrayEquals(nodeNames, format.nodeNames, format.ignoreCase))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the simple class name and the names joined by commas, or null without a list.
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
