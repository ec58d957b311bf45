/*
 * Holds a box's CSS float settings and answers float queries for layout. updateBoxStyle and
 * refreshFloatStyle read the "float" property, and applyFloatValue turns it into a float type plus
 * a horizontal and a vertical side. The query methods read those fields. With checkPageNote set,
 * they report a footnote or sidenote whose parent is a page note box as a plain block float, on a
 * side taken from that note box's direction. floatState is set by invalidateInternal and read
 * through getFloatState, and layout cache clearing and releasing keep the view root's float count
 * in step.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

public class FloatedBoxView extends BoxView {

	private static final int NEEDS_NOTHING = 0;
	private static final int NEEDS_POSITIONING = 1;
	private static final int NEEDS_PRE_LAYOUT = 2;
    
	/**
	 * Float kinds held in floatType; FLOAT_TYPE_NONE means the box does not float.
	 */
	public static final short FLOAT_TYPE_NONE = 0;
	public static final short FLOAT_TYPE_BLOCK = 1;
	public static final short FLOAT_TYPE_COLUMN = 2;
	public static final short FLOAT_TYPE_PAGE = 3;
	public static final short FLOAT_TYPE_FOOTNOTE = 4;
	public static final short FLOAT_TYPE_SIDENOTE = 5;

    /**
     * Layout states stored in floatState; invalidateInternal sets one of the last two according to
     * the invalidation locality.
     */
    public static final short FLOAT_NEEDS_NOTHING = 0;
    public static final short FLOAT_NEEDS_POSITIONING = 1;
    public static final short FLOAT_NEEDS_PRE_LAYOUT = 2;
    
    /**
     * Set only by applyFloatValue and createClone; getFloatType(true) may still report a footnote
     * or sidenote as a block float.
     */
    private short floatType = FLOAT_TYPE_NONE;
    
    //  1 means no horizontal or vertical float; 159 is left, 157 right, 156 top, 158 bottom
    private short horizontalFloat = 1;
    private short verticalFloat = 1;

    /**
     * A new view starts needing pre-layout; the value is read through getFloatState.
     */
    short floatState  = FLOAT_NEEDS_PRE_LAYOUT;
    LineBox lineBox;
    BoxViewNode noteCall = null;


	public FloatedBoxView(Node n, ViewRoot vr, PseudoClassCombination pseudoClassCombination) {
		super(n, vr, pseudoClassCombination);
	}

    /**
     * With checkPageNote, a footnote or sidenote whose parent is a page note box is reported as
     * FLOAT_TYPE_BLOCK, so a note anchored inside a note box acts as an ordinary block float;
     * otherwise the stored type is returned. Every isXxxFloat(boolean) test below goes through
     * here.
     */
    public final short getFloatType(boolean checkPageNote) {
        //  return float type based on note type
        if (checkPageNote) {
            switch (floatType) {
            case FLOAT_TYPE_FOOTNOTE:
            case FLOAT_TYPE_SIDENOTE:
                BoxViewNode parent = getParent();
                //  check whether anchor is within footnote
                if (parent != null && parent.isPageNoteBox()) {
                    return FLOAT_TYPE_BLOCK;
                }
            }
        }
        return floatType;
    }

    public final boolean isFloated(boolean checkPageNote) {
        return getFloatType(checkPageNote) != FLOAT_TYPE_NONE;
    }
    
    public final boolean isBlockFloat(boolean checkPageNote) {
        return getFloatType(checkPageNote) == FLOAT_TYPE_BLOCK;
    }
    
    public final boolean isColumnFloat(boolean checkPageNote) {
        return getFloatType(checkPageNote) == FLOAT_TYPE_COLUMN;
    }
    
    public final boolean isPageFloat(boolean checkPageNote) {
        return getFloatType(checkPageNote) == FLOAT_TYPE_PAGE;
    }
    
    public final boolean isFootnoteFloat(boolean checkPageNote) {
        return getFloatType(checkPageNote) == FLOAT_TYPE_FOOTNOTE;
    }
    
    public final boolean isSidenoteFloat(boolean checkPageNote) {
        return getFloatType(checkPageNote) == FLOAT_TYPE_SIDENOTE;
    }
    
    /**
     * Uses the same page-note rule as getFloatType: such a note floats left (159) when the parent
     * note box runs left to right and right (157) otherwise. For example, a footnote inside a
     * right-to-left note box gives 157, so isRightFloat(true) is true.
     */
    public short getHorizontalFloatValue(boolean checkPageNote) {
        if (checkPageNote) {
            switch (floatType) {
            case FLOAT_TYPE_FOOTNOTE:
            case FLOAT_TYPE_SIDENOTE:
                BoxViewNode parent = getParent();
                //  check whether anchor is within footnote
                if (parent != null && parent.isPageNoteBox()) {
                    if (((PageNoteBox)parent).isLeftToRightDirection()) {
                        return 159;
                    } else {
                        return 157;
                    }
                }
            }
        }
        return horizontalFloat;
    }

    /**
     * 1 is the no-side value, so this is true for either left or right.
     */
    public boolean isHorizontalFloat(boolean checkPageNote) {
        return getHorizontalFloatValue(checkPageNote) != 1;
    }

    public boolean isLeftFloat(boolean checkPageNote) {
        return getHorizontalFloatValue(checkPageNote) == 159;
    }

    public boolean isRightFloat(boolean checkPageNote) {
        return getHorizontalFloatValue(checkPageNote) == 157;
    }

    /**
     * The vertical side has no page-note override; it is whatever the last applied float value
     * left.
     */
    public short getVerticalFloatValue() {
        return verticalFloat;
    }

    public boolean isVerticalFloat() {
        return verticalFloat != 1;
    }

    public boolean isTopFloat() {
        return verticalFloat == 156;
    }

    public boolean isBottomFloat() {
        return verticalFloat == 158;
    }

    /**
     * Turns the computed float value into floatType, horizontalFloat and verticalFloat. A null
     * value, an unrecognised single keyword, a list that fails matchesPageFloat, or any other
     * value type falls through to the reset at the end, leaving the box unfloated.
     */
    private void applyFloatValue(CSSValueImpl v) {
        boolean resetFloat = true;
        int lr, tb, fp, fn, sn;
        if (v != null) {
            switch (v.getCssValueType()) {
            //  primitive value
            case 1:
                switch (v.getNumericalStringValue()) {
                case 159:
                    floatType = FLOAT_TYPE_BLOCK;
                    horizontalFloat = 159;
                    verticalFloat = 1;
                    resetFloat = false;
                    break;
                case 157:
                    floatType = FLOAT_TYPE_BLOCK;
                    horizontalFloat = 157;
                    verticalFloat = 1;
                    resetFloat = false;
                    break;
                case 369:
                    floatType = FLOAT_TYPE_FOOTNOTE;
                    horizontalFloat = 1;
                    verticalFloat = 1;
                    resetFloat = false;
                    break;
                case 370:
                    floatType = FLOAT_TYPE_SIDENOTE;
                    horizontalFloat = 1;
                    verticalFloat = 1;
                    resetFloat = false;
                    break;
                }
                break;

            //  value list
            case 2:
                lr = 0;
                tb = 0;
                fp = 0;
                fn = 0;
                sn = 0;
                for (int i = 0, n = v.getLength(); i < n; ++i) {
                    switch (((CSSValueImpl) v.item(i)).getNumericalStringValue()) {
                    case 159:
                        horizontalFloat = 159;
                        lr = incrementCapped(lr);
                        break;
                    case 157:
                        horizontalFloat = 157;
                        lr = incrementCapped(lr);
                        break;
                    case 156:
                        verticalFloat = 156;
                        tb = incrementCapped(tb);
                        break;
                    case 158:
                        verticalFloat = 158;
                        tb = incrementCapped(tb);
                        break;
                    // 290 and 291 pick a side from the page. On a left page, 290 gives right (157)
                    // and 291 gives left (159); with no page box or a non-left page they swap.
                    case 290:
                        if (getPageBox() != null && getPageBox().isLeftPage()) {
                            horizontalFloat = 157;
                        } else {
                            horizontalFloat = 159;
                        }
                        lr = incrementCapped(lr);
                        break;
                    case 291:
                        if (getPageBox() != null && getPageBox().isLeftPage()) {
                            horizontalFloat = 159;
                        } else {
                            horizontalFloat = 157;
                        }
                        lr = incrementCapped(lr);
                        break;
                    case 366:
                        fp = incrementCapped(fp);
                        break;
                    case 367:
                        fn = incrementCapped(fn);
                        break;
                    case 368:
                        sn = incrementCapped(sn);
                        break;
                    }
                }
                // Sides written in the loop survive only if the list matches; otherwise the reset
                // below clears them. For example, the items 366 and 159 give fp=1, fn=0, lr=1,
                // tb=0, sn=0, which passes every test and makes a left page float, while 159 with
                // 157 gives lr=2 and no float.
                if (matchesPageFloat(fp, fn, lr, tb, sn)) {
                    floatType = FLOAT_TYPE_PAGE;
                    resetFloat = false;
                }
                break;
            }
        }

        if (resetFloat) {
            floatType = FLOAT_TYPE_NONE;
            horizontalFloat = 1;
            verticalFloat = 1;
        }
    }

    /**
     * Saturating count: 0 becomes 1, 1 becomes 2, and 2 stays 2, so callers can tell none, once
     * and repeated apart.
     */
    private static int incrementCapped(int counter) {
        if (counter < 2) {
            counter++;
        }
        return counter;
    }

    /**
     * Matches duplex page floats.
     */
    private static boolean matchesPageFloat(int fp, int fn, int lr, int tb, int sn) {
        //  either first or last page
        return ((fp == 1) ^ (fn == 1)) &&  //  page position spec is unique
                (lr != 2) && (tb != 2) && //  left/right or top/bottom is unique
                (lr != 0 || tb != 0) && //  also, left/right or top/bottom is defined if page position is defined
                (sn != 2);  //  singular spec is unique
    }

    /* (non-Javadoc)
     * @see com.dallator.xml.core.view.css.BoxViewNode#isFloatedBoxView()
     */
    @Override
    public final boolean isFloatedBoxView() {
        return true;
    }

    /**
     * A float is a block box: it has the block view type.
     */
    public short getBoxViewType() {
        return 2;
    }

    public boolean isBlockBoxView() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.dallator.xml.core.view.css.BoxViewNode#isNormalFlow()
     */
    @Override
    public boolean isNormalFlow() {
        // Always false, even while floatType is FLOAT_TYPE_NONE.
        return false;
    }

    /* (non-Javadoc)
     * @see com.dallator.xml.core.view.css.BoxViewNode#invalidateInternal(short)
     */
    @Override
    public void invalidateInternal(short locality) {
        // Locality 1 sets the state to need repositioning and 2 to need a fresh pre-layout; any
        // other locality leaves floatState as it is. The base invalidation then runs for every
        // locality.
        switch (locality) {
        case 1:
            floatState = FLOAT_NEEDS_POSITIONING;
            break;
        case 2:
            floatState = FLOAT_NEEDS_PRE_LAYOUT;
            break;
        }
        super.invalidateInternal(locality);
    }
    
    /* (non-Javadoc)
     * @see com.dallator.xml.core.view.css.BoxViewNode#refreshFloatStyle()
     */
    @Override
    void refreshFloatStyle() {
            // The float fields are brought up to date before the base refresh runs.
            CSSValueImpl value = getCSSValue("float");
            applyFloatValue(value);
            super.refreshFloatStyle();
    }

    /* (non-Javadoc)
     * @see com.dallator.xml.core.view.css.BoxViewNode#updateBoxStyle()
     */
    @Override
    public void updateBoxStyle() {
            CSSValueImpl value = getCSSValue("float");
            applyFloatValue(value);
            super.updateBoxStyle();
    }

    /**
     * Footnotes and sidenotes go into the page's note box of the same name. With no page box or no
     * such note box, and for every other float type, the containing block is used. This reads the
     * raw floatType, not the page-note adjusted one.
     */
    BoxViewNode getFloatContainer() {
        BoxView box;
        switch (floatType) {
        case FLOAT_TYPE_FOOTNOTE: 
            box = findNoteBox("footnote");
            if (box != null) {
                return box;
            }
            break;

        case FLOAT_TYPE_SIDENOTE:
            box = findNoteBox("sidenote");
            if (box != null) {
                return box;
            }
            break;
        }
        return getContainingBlockBox();
    }

    private BoxView findNoteBox(String type) {
        PageBox pageBox = getPageBox();
        if (pageBox != null) {
            return pageBox.getNoteBox(type);
        }
        return null;
    }

    /**
     * Stored as given, null included; nothing here checks it against floatType.
     */
    public void setNoteCall(BoxViewNode noteCall) {
        this.noteCall = noteCall;
    }
    
    public BoxViewNode getNoteCall() {
        return noteCall;
    }

    /* (non-Javadoc)
     * @see com.dallator.xml.core.view.css.BoxView#clearLayoutCache()
     */
    @Override
    void clearLayoutCache() {
        // The count rises after the base cache is cleared, and releaseLayoutCache lowers it before
        // releasing, so a clear paired with a release leaves the view root's float count
        // unchanged.
        super.clearLayoutCache();
        getViewRoot().incrementFloatCount();
    }
    
    /* (non-Javadoc)
     * @see com.dallator.xml.core.view.css.BoxView#releaseLayoutCache()
     */
    void releaseLayoutCache() {
        getViewRoot().decrementFloatCount();
        super.releaseLayoutCache();
    }

    BoxViewNode createClone() {
        // Only floatType is copied. The clone's sides start at 1 and its state at
        // FLOAT_NEEDS_PRE_LAYOUT, and it has no line box or note call.
        FloatedBoxView clone = new FloatedBoxView(node, getViewRoot(), pseudoElement);
        clone.floatType = floatType;
        return clone;
    }

    public short getFloatState() {
        return floatState;
    }

    /**
     * Null until setLineBox stores one.
     */
    public LineBox getLineBox() {
        return lineBox;
    }

    public void setLineBox(LineBox lineBox) {
        this.lineBox = lineBox;
    }



}
