/*
 * A hashable key of a DOM node, a kind number, a names array and rectangles indexed by the PART_
 * constants. Kind, node and each name are compared by reference, and the rectangles by
 * SystemUtils.areEqual.
 */
package com.dallator.xml.core.util;

import com.dallator.util.SystemUtils;

import java.awt.Rectangle;

import org.w3c.dom.Node;

/**
 * hashCode is consistent with equals, so equal keys are found in hashed collections.
 */
public class NodeBoxKey {
    public static final short PART_CENTER = 0;
    public static final short PART_TOP = 1;
    public static final short PART_LEFT = 2;
    public static final short PART_BOTTOM = 3;
    public static final short PART_RIGHT = 4;

    private Node node;
    private String[] names;
    /**
     * equals reads all five PART_ slots, so both keys need an array of at least five entries.
     */
    private Rectangle[] rects;
    private int kind;

    public NodeBoxKey(Node node, String[] names, Rectangle[] rects, int kind) {
        this.node = node;
        this.names = names;
        this.rects = rects;
        this.kind = kind;
    }

    public Node getNode() {
        return node;
    }

    public String[] getNames() {
        return names;
    }

    public Rectangle getCenterRect() {
        return rects[PART_CENTER];
    }

    public Rectangle getBottomRect() {
        return rects[PART_BOTTOM];
    }

    public Rectangle getLeftRect() {
        return rects[PART_LEFT];
    }

    public Rectangle getTopRect() {
        return rects[PART_TOP];
    }

    public Rectangle getRightRect() {
        return rects[PART_RIGHT];
    }

    public int getKind() {
        return kind;
    }

    @Override
    public boolean equals(Object other) {
        // Object.equals is reference identity, so this only shortcuts the same instance.
        if (super.equals(other)) return true;
        // Exact class comparison means a subclass instance never equals a plain NodeBoxKey.
        if (other == null || other.getClass() != getClass()) return false;
        NodeBoxKey key = (NodeBoxKey) other;
        if (key.getKind() != kind || key.getNode() != node) return false;
        if (!namesMatch(key)) return false;
        return SystemUtils.areEqual(getLeftRect(), key.getLeftRect()) &&
                SystemUtils.areEqual(getCenterRect(), key.getCenterRect()) &&
                SystemUtils.areEqual(getBottomRect(), key.getBottomRect()) &&
                SystemUtils.areEqual(getTopRect(), key.getTopRect()) &&
                SystemUtils.areEqual(getRightRect(), key.getRightRect());
    }

    @Override
    public int hashCode() {
        // Uses only the fields that equals compares by identity or by value.
        int result = kind;
        result = 31 * result + System.identityHashCode(node);
        // Rectangles are left out of the hash, so keys differing only in rectangles share a bucket
        // but stay unequal.
        if (names != null) {
            for (String name : names) {
                // Names are matched with ==, so two equal but distinct strings make the keys
                // unequal; the identity hash agrees with that.
                result = 31 * result + System.identityHashCode(name);
            }
        }
        return result;
    }

    private boolean namesMatch(NodeBoxKey key) {
        if (key.getNames() != null && names != null) {
            if (key.getNames().length != names.length) return false;
            for (int i = 0; i < names.length; i++) {
                if (key.getNames()[i] != names[i]) return false;
            }
            return true;
        }
        // Reached when either array is null: the keys match only if both are null, so null and an
        // empty array differ.
        return key.getNames() == names;
    }
}
