/*
 * Keeps one element name chosen against a NodeFormatDescriptor, in one of three states: undefined
 * (type 0, null), default (type 1, "[Default]") or specific (type 2). Text from the constructors
 * and setValueText goes through applyText. applyText checks the text against the descriptor's list
 * and stores the outcome via setTypeAndName. setTypeAndName fires a change event only for
 * setValueText. Node matching, presentation text and equality all derive from that stored pair.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public class NodeFormat extends Format {

    /**
     * May be shared by many formats; its list and ignoreCase flag govern every classification
     * here.
     */
    final NodeFormatDescriptor descriptor;

    String nodeName;

    // 0 = undefined, 1 = default, 2 = specific node name
    int type = 0;

    public NodeFormat(NodeFormat format) {
        this(format, "[Default]");
    }

    /**
     * Type and name are copied before applyText so the change check runs against the source's
     * state; no event fires while constructing.
     */
    public NodeFormat(NodeFormat format, String nodeName) {
        this.descriptor = format.descriptor;
        this.nodeName = format.nodeName;
        this.type = format.type;
        applyText(nodeName, false);
    }

    /**
     * The String and String[] constructors declare CloneNotSupportedException, so their callers
     * must catch or declare it.
     */
    public NodeFormat(String nodeName) throws CloneNotSupportedException {
        this(nodeName, "[Default]");
    }

    public NodeFormat(String nodeName, String name) throws CloneNotSupportedException {
        this.descriptor = new NodeFormatDescriptor(nodeName);
        applyText(name, false);
    }

    public NodeFormat(String[] nodeNames) throws CloneNotSupportedException {
        this(nodeNames, "[Default]");
    }

    public NodeFormat(String[] nodeNames, String name) throws CloneNotSupportedException {
        this.descriptor = new NodeFormatDescriptor(nodeNames);
        applyText(name, false);
    }

    public NodeFormat(NodeFormatDescriptor descriptor) {
        this(descriptor, "[Default]");
    }

    public NodeFormat(NodeFormatDescriptor descriptor, String nodeName) {
        this.descriptor = descriptor;
        applyText(nodeName, false);
    }

    public FormatDescriptor getFormatDescriptor() {
        return descriptor;
    }

    public NodeFormatDescriptor getDescriptor() {
        return descriptor;
    }

    public String getNodeName() {
        return nodeName;
    }

    public int getType() {
        return type;
    }

    /**
     * Matches only in the specific state, comparing the node's local name with the held name;
     * default and undefined formats never match.
     */
    public boolean isFormatted(Node node) {
        if (type == 2) {
            String localName = DOMToolkit.getLocalName(node);
            String nodeName2 = this.nodeName;
            if (descriptor.ignoreCase) {
                return StringToolkit.stringEquals(localName, nodeName2, true);
            } else {
                return localName.equals(nodeName2);
            }
        } else {
            return false;
        }
    }

    public void addFormat(Node node) {
    }

    public void setValueText(String text) {
        applyText(text, true);
    }

    /**
     * Trace with list {"p","div"}: "P" matches "p" and is stored as type 2 "P"; "table" has no
     * match and becomes type 1 "[Default]"; "" also becomes type 1; null becomes type 0. When the
     * descriptor has no list, every other text is accepted as type 2.
     */
    private void applyText(String text, boolean firePropertyChangedEvent) {
        if (text == null) {
            setTypeAndName(0, null, firePropertyChangedEvent);
        } else if (text.equals("[Default]") || (text.length() == 0)) {
            setTypeAndName(1, "[Default]", firePropertyChangedEvent);
        } else {
            String[] nodeNames = descriptor.nodeNames;
            if (nodeNames != null) {
                int nodeNameCount = nodeNames.length;
                boolean ignoreCase = descriptor.ignoreCase;
                for (int i = 0; i < nodeNameCount; i++) {
                    if (ignoreCase) {
                        if (StringToolkit.stringEquals(text, nodeNames[i], true)) {
                            setTypeAndName(2, text, firePropertyChangedEvent);
                            return;
                        }
                    } else if (text.equals(nodeNames[i])) {
                        setTypeAndName(2, text, firePropertyChangedEvent);
                        return;
                    }
                }
                setTypeAndName(1, "[Default]", firePropertyChangedEvent);
            } else {
                setTypeAndName(2, text, firePropertyChangedEvent);
            }
        }
    }

    /**
     * Skips both the write and the event when type and name are unchanged, the name compared under
     * the descriptor's ignoreCase flag; "P" over "p" of the same type leaves "p" in place.
     */
    private void setTypeAndName(int type, String nodeName, boolean firePropertyChangedEvent) {
        if ((type != this.type) || !StringToolkit.objectEquals(nodeName, this.nodeName, descriptor.ignoreCase)) {
            this.type = type;
            this.nodeName = nodeName;
            if (firePropertyChangedEvent) {
                fireChangeEvent(new FormatChangeEvent());
            }
        }
    }

    public String getValueText() {
        return nodeName;
    }

    public String getPresentationName() {
        if (isValid()) {
            return describe("Added Format");
        } else if (isEmpty()) {
            return describe("Removed Format");
        } else {
            return super.getPresentationName();
        }
    }

    /**
     * Produces e.g. Removed Format "p" when there is display text, or just the base phrase when
     * there is none.
     */
    private String describe(String base) {
        String name = getDisplayText();
        if (StringToolkit.hasContent(name)) {
            StringBuffer buffer = new StringBuffer(base);
            buffer.append(" \"");
            buffer.append(name);
            buffer.append("\"");
            base = buffer.toString();
        }
        return base;
    }

    /**
     * With exactly one listed name that name is used whatever this format holds; otherwise the
     * held name, possibly null.
     */
    private String getDisplayText() {
        String[] nodeNames = descriptor.nodeNames;
        if ((nodeNames != null) && (nodeNames.length == 1)) {
            return nodeNames[0];
        } else if (nodeName != null) {
            return nodeName;
        }
        return null;
    }

    public boolean equals(Object object) {
        return (object == this) || ((object instanceof NodeFormat) && equals((NodeFormat) object));
    }

    /**
     * Equality rests on the held name (case-folded as the descriptor directs) and an equal
     * descriptor; type is not checked separately.
     */
    public final boolean equals(NodeFormat format) {
        if (format != this) {
            if (!(StringToolkit.objectEquals(nodeName, format.nodeName, descriptor.ignoreCase) &&
                    SystemToolkit.objectEquals(descriptor, format.descriptor))) {
                return false;
            }
        }
        return true;
    }
}
