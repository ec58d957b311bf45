/*
 * Computes a bit mask of three traits (mix-blend mode, change bars and bubbles) for a box and its
 * subtree, and pushes the bits up to the box's ancestors. computeSubtreeTraits ORs the box's own
 * traits with the mask each child already stores, so children must be computed first. The static
 * has-methods then test a box's stored mask.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.xml.core.view.UpdateLevel;

public class SubtreeTraitsManager {

    private static final int MIX_BLEND_BIT = 0;
    private static final int CHANGE_BAR_BIT = 1;
    private static final int BUBBLE_BIT = 2;

    final int computeSubtreeTraits(BlockBox box) {
        int subtree = computeOwnTraits(box);
        BlockBox current;
        current = box.getFirstChild();
        while (current != null) {
            subtree = subtree | current.getSubtreeTraitsIndex();
            current = current.getNextSibling();
        }
        current = box.getParent();
        // update until last parent is invalid
        while ((current != null) && current.getLayoutState() == UpdateLevel.NORMAL) {
            if (current.getSubtreeTraitsIndex() != subtree) {
                current.setSubtreeTraitsIndex(current.getSubtreeTraitsIndex()
                        | subtree);
                current = current.getParent();
            } else
                break;
        }
        return subtree;
    }

    private final int computeOwnTraits(BlockBox box) {
        int mask = 0;
        short mixBlendMode = box.getCSSNumericalStringValue(CssProperty.MIX_BLEND_MODE);
        // Codes 6 and 0 leave the bit clear, and any other mix-blend code sets it.
        mask = withFlag(mask, MIX_BLEND_BIT, mixBlendMode != 6 && mixBlendMode != 0);
        mask = withFlag(mask, CHANGE_BAR_BIT, box.hasChangeBarData());
        mask = withFlag(mask, BUBBLE_BIT, box.isBubble());
        return mask;
    }

    private final int withFlag(int mask, int bit, boolean value) {
        // withFlag(0, 2, true) gives 4, and withFlag(5, 0, false) gives 4.
        return value ? mask | (1 << bit) : mask & ~(1 << bit);
    }

    private final boolean hasFlag(int mask, int bit) {
        return (mask & (1 << bit)) != 0;
    }

    public static final boolean hasMixBlendTrait(BlockBox box) {
        return box.getViewRoot().getSubtreeTraitsManager().hasFlag(box.getSubtreeTraitsIndex(), MIX_BLEND_BIT);
    }

    public static boolean hasChangeBarTrait(BlockBox box) {
        return box.getViewRoot().getSubtreeTraitsManager().hasFlag(box.getSubtreeTraitsIndex(), CHANGE_BAR_BIT);
    }

    public static boolean hasBubbleTrait(BlockBox box) {
        return box.getViewRoot().getSubtreeTraitsManager().hasFlag(box.getSubtreeTraitsIndex(), BUBBLE_BIT);
    }
}
