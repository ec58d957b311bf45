/*
 * Computes a small bit set per layout box. The bits record whether the box or anything below it
 * has a non-normal mix-blend-mode, a change bar, layout content, sidenote content or, when
 * enabled, a comment end. computeFlags combines the box's own bits with the stored values of its
 * children, then pushes the result up into the tree index of layouted ancestors. The static
 * readers test one bit of a box's stored value through the BoxFlags instance of the box's
 * ViewRoot.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.util.css.CssValues;

/**
 * Flags per box that are inherited from child box.
 */
public final class BoxFlags {

    private static final int FIRST_BIT = 0;
	private static final int SECOND_BIT = 1;
    private static final int THIRD_BIT = 2;
    private static final int FOURTH_BIT = 3;
    private static final int FIFTH_BIT = 4;
    
    /**
     * Off by default. While it is off, computeOwnFlags never sets bit 3, and toggling it affects
     * only flags computed afterwards.
     */
    private boolean commentEnd = false;
    
    /**
     * Compute flags of tree index.
     */
    final int computeFlags(LayoutBox node) {
        int bits = computeOwnFlags(node);
        LayoutBox child = node.getFirstChild();
        while (child != null) {
            bits |= child.getTreeIndex2();
            child = child.getNextSibling();
        }
        LayoutBox parent = node.getParent();
        // Only layouted ancestors are updated, and the climb stops at the first ancestor whose
        // stored value already equals bits. Each visited ancestor keeps its own bits and gains
        // these: bits 0101 on a parent holding 0010 stores 0111.
        while (parent != null && parent.isLayouted() && parent.getTreeIndex2() != bits) {
            parent.setTreeIndex(bits | parent.getTreeIndex2());
            parent = parent.getParent();
        }
        return bits;
    }
    
    private final int computeOwnFlags(LayoutBox box) {
        int bits = 0;
        // Each test sets its own bit and leaves the others alone, since bits starts at 0.
        bits = withBit(bits, FIRST_BIT, box.getIdentValueOrInitial(CssProperty.MIX_BLEND_MODE) != CssKeyword.NORMAL);
        bits = withBit(bits, SECOND_BIT, box.hasChangeBar());
        bits = withBit(bits, THIRD_BIT, box.hasLayoutContent());
        bits = withBit(bits, FIFTH_BIT, box.getSidenoteContentData() != null);
        
        if (commentEnd) {
            bits = withBit(bits, FOURTH_BIT, CssValues.isNotNone(box.getCssValue(CssProperty.RO_COMMENT_END)));
        }
        
        return bits;
    }
    
    /**
     * Shift binds tighter than the bitwise operators, so for bitIndex 3 this sets or clears the
     * value 8.
     */
    private final int withBit(int bits, int bitIndex, boolean set) {
        if (set) {
            return bits | 1 << bitIndex;
        }
        else {
            return bits & ~(1 << bitIndex);
        }
    }
    
    private final boolean isBitSet(int bits, int bitIndex) {
        return (bits & 1 << bitIndex) != 0;
    }
    
    public static final boolean isFirstFlag(LayoutBox node) {
        return node.getLayoutContext().getBoxFlags().isBitSet(node.getTreeIndex2(), FIRST_BIT);
    }
    
    public static boolean isSecondFlag(LayoutBox node) {
        return node.getLayoutContext().getBoxFlags().isBitSet(node.getTreeIndex2(), SECOND_BIT);
    }

    public static boolean isThirdFlag(LayoutBox node) {
        return node.getLayoutContext().getBoxFlags().isBitSet(node.getTreeIndex2(), THIRD_BIT);
    }

    public static boolean isFourthFlag(LayoutBox node) {
        return node.getLayoutContext().getBoxFlags().isBitSet(node.getTreeIndex2(), FOURTH_BIT);
    }
    
    public static boolean isFifthFlag(LayoutBox node) {
        return node.getLayoutContext().getBoxFlags().isBitSet(node.getTreeIndex2(), FIFTH_BIT);
    }

    public void setCommentEnd(boolean enable) {
        commentEnd = enable;
    }
}
