package com.dallator.xml.core.view.page;

import com.dallator.css.CssProperty;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.GeneratedContent;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import org.w3c.dom.Element;

/**
 * Finds and creates the break pseudo boxes of fragmented boxes.
 * 
 */
public final class ContinuationSearch extends BoxContextHolder {

    /**
     * Set once a break pseudo box has been created. Until then no existing ones are searched for.
     * Cleared by reset().
     */
    private boolean continued;

    public ContinuationSearch (final ViewRoot context) {
        super(context);
        continued = false;
    }

    /**
     * Checks whether the element of the given box is matched by one of the two
     * break rules for the display property.
     * 
     * @param box the element to check
     * @return true if one of the rules matches the element
     */
    public boolean isRunningDisplay (final LayoutBox box) {
        final Element element = box.getElement();
        if (element == null)
            return false;

        final CSSStyledDocument doc = getLayoutContext();
        final CssProperty isDisplay = CssProperty.RO_DISPLAY;
        return GeneratedContent.RO_AFTER_BREAK_RULE.matches(doc, element, isDisplay)
               || GeneratedContent.RO_BEFORE_BREAK_RULE.matches(doc, element, isDisplay);
    }

    /**
     * Finds the break pseudo box at the start of the given box, or creates it
     * if none was created before.
     * 
     * @param box the box to pattern against
     * @return null or the break pseudo box at the start of the box
     */
    public LayoutBox findPrevious (final LayoutBox box) {
        // Only block boxes with a continuation marker qualify. Break pseudo boxes themselves are
        // excluded, so no pseudo box is made for another pseudo box.
        if (!box.isBlock2() || !box.hasContinuationMarker() || box.hasBreakPseudo())
            return null;

        // Find used element to continue with
        LayoutBox use = continued ? box.findFirstChild(e -> e.hasBreakPseudoAt(true)) : null;
        if (use == null) {
            // Nothing found, try to create the break pseudo box
            if (box.hasPrevTwin()) {
                use = getBoxTreeBuilder().createBreakPseudoBox(box, false);

                // Lay out the created box
                if (use != null) {
                    use.layout();
                    continued = true;
                }
            }
        }
        else
            // Drop the box if nothing but break pseudo boxes follows it or the
            // box has no previous twin
            if (use.findNextSibling(e -> !e.hasBreakPseudoAt(false)) == null || !box.hasPrevTwin()) {
                // After detaching, null is returned, and a later call may create the box again.
                use.detachFromParent();
                return null;
            }

        return use;
    }

    /**
     * Finds the break pseudo box at the end of the given box, or creates it if
     * none was created before.
     * 
     * @param box the box to pattern against
     * @return null or the break pseudo box at the end of the box
     */
    public LayoutBox findNext (final LayoutBox box) {
        if (!box.isBlock2() || !box.hasContinuationMarker() || box.hasBreakPseudo())
            return null;

        // Find used element to continue with
        LayoutBox result = continued ? box.findLastChild(e -> e.hasBreakPseudoAt(false)) : null;
        if (result == null) {
            // Nothing found, try to create the break pseudo box
            result = getBoxTreeBuilder().createBreakPseudoBox(box, true);

            // Lay out the created box
            if (result != null) {
                result.layout();
                continued = true;
            }
        }
        else {
            // Drop the box if nothing but break pseudo boxes precedes it and
            // the parent has no next twin
            if (result.findPrevSibling(e -> !e.hasBreakPseudoAt(true)) == null && !result.getParent().hasNextTwin()) {
                // The box stays if the parent has a next twin, even when only break pseudo
                // boxes come before it.
                result.detachFromParent();
                return null;
            }
        }

        return result;
    }

    /**
     * Detaches all break pseudo boxes among the children of the given box. All
     * other children are left unchanged.
     * 
     * @param box the box whose break pseudo children are removed
     */
    public void releaseDetached (final LayoutBox box) {
        // If no pseudo box has been created since the last reset, there is nothing to remove.
        if (!continued || !box.hasContinuationMarker())
            return;

        LayoutBox child = box.getFirstChild();
        while (child != null) {
            // The next sibling is read before any detach, so the walk continues after the current
            // child is unlinked.
            final LayoutBox next = child.getNextSibling();
            if (child.hasBreakPseudo())
                child.detachFromParent();

            child = next;
        }
    }

    /**
     * Resets the search state.
     * 
     */
    public void reset () {
        continued = false;
    }

}
