/*
 * Holds one chosen element name against a NameFormatDescriptor and tracks which of three states it
 * is in: undefined (type 0, name null), default (type 1, name "[Default]") or a specific name
 * (type 2). Every constructor and setValueText pass their text through applyText. applyText
 * classifies the text against the descriptor's name list and hands the result to setTypeAndName.
 * Only setValueText asks for a change event. isFormatted, getPresentationName and equals then read
 * the resulting type and name.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public class NameFormat extends Format {

    /**
     * Shared with other formats built from the same descriptor; its name list and ignoreCase flag
     * decide which texts count as specific names.
     */
    final NameFormatDescriptor descriptor;

    String nodeName;

    // 0 = undefined, 1 = default, 2 = specific node name
    int type = 0;

    public NameFormat(NameFormat format) {
        this(format, "[Default]");
    }

    /**
     * Copies nodeName and type first so setTypeAndName compares the new text against the copied
     * state; firing is off, so construction raises no change event.
     */
    public NameFormat(NameFormat format, String name) {
        this.descriptor = format.descriptor;
        this.nodeName = format.nodeName;
        this.type = format.type;
        applyText(name, false);
    }

    public NameFormat(String nodeName) {
        this(nodeName, "[Default]");
    }

    public NameFormat(String nodeName, String name) {
        this.descriptor = new NameFormatDescriptor(nodeName);
        applyText(name, false);
    }

    public NameFormat(String[] nodeNames) {
        this(nodeNames, "[Default]");
    }

    public NameFormat(String[] nodeNames, String name) {
        this.descriptor = new NameFormatDescriptor(nodeNames);
        applyText(name, false);
    }

    public NameFormat(NameFormatDescriptor descriptor) {
        this(descriptor, "[Default]");
    }

    public NameFormat(NameFormatDescriptor descriptor, String name) {
        this.descriptor = descriptor;
        applyText(name, false);
    }

    public FormatDescriptor getFormatDescriptor() {
        return descriptor;
    }

    public NameFormatDescriptor getDescriptor() {
        return descriptor;
    }

    public String getNodeName() {
        return nodeName;
    }

    public int getType() {
        return type;
    }

    /**
     * Only the specific state (type 2) can match a node; default and undefined formats match
     * nothing. The node's local name is compared to the held name, case-insensitively when the
     * descriptor says so.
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
     * Example with list {"p","div"}: null gives type 0; "" or "[Default]" gives type 1; "DIV"
     * matches "div" and gives type 2 holding "DIV", the caller's spelling; "span" matches nothing
     * and falls back to type 1. With no list, any other text becomes type 2 as given.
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
     * Writes and fires only on a real change; names are compared under the descriptor's ignoreCase
     * flag, so "div" replacing "DIV" in the same type keeps the old spelling and raises no event.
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
     * Quotes the display text after base when it has content, e.g. "Added Format" with "div" gives
     * Added Format "div"; otherwise base comes back unchanged.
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
     * A one-name descriptor shows that name even when this format holds "[Default]" or null;
     * otherwise the held name is shown.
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
        return (object == this) || ((object instanceof NameFormat) && equals((NameFormat) object));
    }

    /**
     * Type is not compared on its own; the held name, compared case-folded when the descriptor
     * ignores case, and descriptor equality decide.
     */
    public final boolean equals(NameFormat format) {
        if (format != this) {
            if (!(StringToolkit.objectEquals(nodeName, format.nodeName, descriptor.ignoreCase) &&
                    SystemToolkit.objectEquals(descriptor, format.descriptor))) {
                return false;
            }
        }
        return true;
    }
}
