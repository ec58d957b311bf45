/*
 * Base for tests that decide whether a DOM node carries one kind of property (name, attribute,
 * style or class), with hooks to add or remove it. The kind is fixed at construction and read
 * through getType and the is...Property checks.
 */
package com.dallator.edf.format;

import com.dallator.util.SystemToolkit;

import org.w3c.dom.Node;

public abstract class NodeProperty {

    /**
     * Each kind is a distinct single bit, so several fit together in one int.
     */
    public static final int TYPE_UNDEFINED = 0x00;

    public static final int TYPE_NAME = 0x01;

    public static final int TYPE_ATTRIBUTE = 0x02;

    public static final int TYPE_STYLE = 0x04;

    public static final int TYPE_CLASS = 0x08;

    final int type;

    /**
     * Accepts a type only when SystemToolkit.isPowerOfTwo(type, 3) holds; otherwise a
     * RuntimeException stops construction.
     */
    public NodeProperty(int type) {
        if (SystemToolkit.isPowerOfTwo(type, 3)) {
            this.type = type;
        } else {
            throw new RuntimeException("Invalid node property type");
        }
    }

    public final int getType() {
        return type;
    }

    public final boolean isNameProperty() {
        return type == TYPE_NAME;
    }

    public final boolean isAttributeProperty() {
        return type == TYPE_ATTRIBUTE;
    }

    public final boolean isStyleProperty() {
        return type == TYPE_STYLE;
    }

    public final boolean isClassProperty() {
        return type == TYPE_CLASS;
    }

    public abstract boolean isFormatted(Node node);

    public abstract void addFormat(Node node);

    public abstract void removeFormat(Node node);
}
