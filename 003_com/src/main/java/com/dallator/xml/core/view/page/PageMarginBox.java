/*
 * Represents one page-margin area as a layout box whose position comes from its PageMarginType,
 * fixed at construction. Most methods sort that type into groups: bottom or not, corner,
 * horizontal edge, leading, centered or trailing alignment, and which side or end of the page it
 * lies on. The invert flag switches a question between its horizontal and vertical reading.
 * applyStyles caches vertical-align, and getDimension asks the page positioner for the area
 * computed for this box. Absolutely positioned boxes are left out of the corner and
 * horizontal-edge groups.
 */
package com.dallator.xml.core.view.page;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.BoxFlag;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.FlexAlignmentResolver;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.Objects;

/**
 * Layout Box for a page margin area.
 * 
 */
@SuppressWarnings("checkstyle:MissingJavadocType")
public final class PageMarginBox extends LayoutBox {

    private final CSSMarginRuleImpl.PageMarginType pageMarginType;
    /**
     * Starts at the resolver's default baseline so getVerticalAlign has a value before applyStyles
     * runs; applyStyles then replaces it.
     */
    private CssKeyword verticalAlign = FlexAlignmentResolver.defaultBaseline;

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public PageMarginBox (final ViewRoot context,
                          final CSSMarginRuleImpl.PageMarginType type) {
        super(context, null, null);
        // requireNonNull throws NullPointerException at construction on a null type, so the
        // switches below always have a type to test.
        pageMarginType = Objects.requireNonNull(type);
    }

    @Override
    public BoxType2 getBoxType () {
        return BoxType2.PAGE_MARGIN;
    }

    @Override
    public boolean isPageMarginContent () {
        return true;
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public boolean isNotBottomBox () {
        // Returns false for the four bottom-row types and the bubble area, and also when the type
        // is null; every other type returns true.
        final CSSMarginRuleImpl.PageMarginType type = getPageMarginType();
        if (type == null)
            return false;

        switch (type) {
            case AT_BOTTOM:
            case AT_BOTTOM_LEFT:
            case AT_BOTTOM_CENTER:
            case AT_BOTTOM_RIGHT:
            case RO_AT_BUBBLE_AREA:
                return false;
            default:
                return true;
        }
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public boolean isRunningElementContainer () {
        return hasFlag(BoxFlag.IS_RUNNING_ELEMENT_CONTAINER);
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public CSSMarginRuleImpl.PageMarginType getPageMarginType () {
        return pageMarginType;
    }

    /**
     * Get the type name of this page margin box.
     * 
     * @return the CSS type name of this box type.
     */
    public String getTypeName () {
        return pageMarginType.toString();
    }

    @Override
    protected void applyStyles () {
        super.applyStyles();
        final CssKeyword keyword = getIdentValue2(CssProperty.VERTICAL_ALIGN);
        // Keeps the keyword only when the resolver accepts it as a vertical keyword; any other
        // value falls back to the default baseline.
        verticalAlign = FlexAlignmentResolver.isVerticalKeyword(keyword) ? keyword : FlexAlignmentResolver.defaultBaseline;
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public CssKeyword getVerticalAlign () {
        return verticalAlign;
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public boolean isCornerBox () {
        // Absolutely positioned boxes never count as corner boxes, whatever their type.
        if (isAbsolutelyPositioned())
            return false;

        // Besides the four true corners, this is also true for the three left-side and the three
        // right-side types.
        switch (pageMarginType) {
            case AT_TOP_LEFT_CORNER:
            case AT_TOP_RIGHT_CORNER:
            case AT_BOTTOM_LEFT_CORNER:
            case AT_BOTTOM_RIGHT_CORNER:
            case AT_LEFT_TOP:
            case AT_LEFT_MIDDLE:
            case AT_LEFT_BOTTOM:
            case AT_RIGHT_TOP:
            case AT_RIGHT_MIDDLE:
            case AT_RIGHT_BOTTOM:
                return true;
            default:
                return false;
        }
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public boolean isHorizontalEdge () {
        if (isAbsolutelyPositioned())
            return false;

        // True for the top and bottom rows, including AT_TOP, AT_BOTTOM and the bubble area, and
        // for all four corners; the left-side and right-side types fall through to false.
        switch (pageMarginType) {
            case AT_BOTTOM:
            case AT_BOTTOM_LEFT:
            case AT_BOTTOM_CENTER:
            case AT_BOTTOM_RIGHT:
            case RO_AT_BUBBLE_AREA:
            case AT_TOP_LEFT_CORNER:
            case AT_TOP_RIGHT_CORNER:
            case AT_BOTTOM_LEFT_CORNER:
            case AT_BOTTOM_RIGHT_CORNER:
            case AT_TOP_LEFT:
            case AT_TOP_CENTER:
            case AT_TOP_RIGHT:
            case AT_TOP:
                return true;
            default:
                return false;
        }
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public float getDimension (final boolean invert) {
        // Asks the page positioner for this box's area on every call; invert returns its height,
        // otherwise its width.
        FloatRect entryRef = getContextPagePositioner().computeMarginBoxArea(this);
        return invert ? entryRef.height : entryRef.width;
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public boolean isLeadingAligned () {
        // Leading here means left on the top and bottom rows and top on the left and right sides.
        switch (pageMarginType) {
            case AT_BOTTOM_LEFT:
            case AT_LEFT_TOP:
            case AT_RIGHT_TOP:
            case AT_TOP_LEFT:
                return true;
            default:
                return false;
        }
    }

    public boolean isCentered () {
        switch (pageMarginType) {
            case AT_BOTTOM_CENTER:
            case AT_LEFT_MIDDLE:
            case AT_RIGHT_MIDDLE:
            case AT_TOP_CENTER:
                return true;
            default:
                return false;
        }
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public boolean isTrailingAligned () {
        // Mirrors isLeadingAligned: right on the top and bottom rows, bottom on the sides. Types
        // in none of the three alignment groups, such as the corners, return false from all of
        // them.
        switch (pageMarginType) {
            case AT_BOTTOM_RIGHT:
            case AT_LEFT_BOTTOM:
            case AT_RIGHT_BOTTOM:
            case AT_TOP_RIGHT:
                return true;
            default:
                return false;
        }
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public boolean isOnSide (final boolean invert) {
        // With invert the question is the top edge, covering the top-row types and the two top
        // corners. Without invert it is the left edge, covering the left-side types and the two
        // left corners.
        if (invert) {
            switch (pageMarginType) {
                case AT_TOP_LEFT_CORNER:
                case AT_TOP_RIGHT_CORNER:
                case AT_TOP_LEFT:
                case AT_TOP_CENTER:
                case AT_TOP_RIGHT:
                case AT_TOP:
                    return true;
                default:
                    return false;
            }
        }
        else {
            switch (pageMarginType) {
                case AT_TOP_LEFT_CORNER:
                case AT_BOTTOM_LEFT_CORNER:
                case AT_LEFT_TOP:
                case AT_LEFT_MIDDLE:
                case AT_LEFT_BOTTOM:
                    return true;
                default:
                    return false;
            }
        }
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public boolean isOnEnd (final boolean invert) {
        // With invert, true for the six left-side and right-side types. Without invert, true for
        // the six positioned top-row and bottom-row types, excluding AT_TOP and AT_BOTTOM.
        if (invert) {
            switch (pageMarginType) {
                case AT_LEFT_TOP:
                case AT_LEFT_MIDDLE:
                case AT_LEFT_BOTTOM:
                case AT_RIGHT_TOP:
                case AT_RIGHT_MIDDLE:
                case AT_RIGHT_BOTTOM:
                    return true;
                default:
                    return false;
            }
        }
        else {
            switch (pageMarginType) {
                case AT_BOTTOM_LEFT:
                case AT_BOTTOM_CENTER:
                case AT_BOTTOM_RIGHT:
                case AT_TOP_LEFT:
                case AT_TOP_CENTER:
                case AT_TOP_RIGHT:
                    return true;
                default:
                    return false;
            }
        }
    }

    public boolean isOnRightOrBottom (final boolean invert) {
        // With invert, covers the bottom edge: the bottom-row types and the two bottom corners,
        // but not the bubble area. Without invert, covers the right edge: the right-side types and
        // the two right corners.
        if (invert) {
            switch (pageMarginType) {
                case AT_BOTTOM:
                case AT_BOTTOM_LEFT:
                case AT_BOTTOM_CENTER:
                case AT_BOTTOM_RIGHT:
                case AT_BOTTOM_LEFT_CORNER:
                case AT_BOTTOM_RIGHT_CORNER:
                    return true;
                default:
                    return false;
            }
        }
        else {
            switch (pageMarginType) {
                case AT_TOP_RIGHT_CORNER:
                case AT_BOTTOM_RIGHT_CORNER:
                case AT_RIGHT_TOP:
                case AT_RIGHT_MIDDLE:
                case AT_RIGHT_BOTTOM:
                    return true;
                default:
                    return false;
            }
        }
    }

    @Override
    public String toString () {
        // Inserts the type name in parentheses at index 13 of the base string. insert throws
        // StringIndexOutOfBoundsException if that string is shorter than 13 characters.
        return new StringBuilder(super.toString()).insert(13, "(" + getTypeName() + ")").toString();
    }

}
