package com.dallator.xml.core.view.css.flex;

import com.dallator.css.CssProperty;
import com.dallator.xml.core.view.css.BlockBox;

/**
 * Offers flags that describe the layout behavior for flex layout.
 *
 * @see BlockBox#getFlexData()
 */
public class FlexFlags
{

    private final BlockBox layoutBox;
    private boolean wrap;
    private boolean wrapReverse;
    private boolean row;
    private boolean reverse;
    private boolean layoutMarked;

    public FlexFlags(BlockBox layoutBox)
    {
        this.layoutBox = layoutBox;
    }

    /**
     * Loads the flags from the CSS data.
     */
    public void loadFlags()
    {
        // Only two keyword values enable wrapping; any other keyword or an unset value leaves the
        // container single-line with wrapReverse cleared.
        wrap = switch (layoutBox.getCSSNumericalStringValue(CssProperty.FLEX_WRAP))
        {
        case 461:
            wrapReverse = false;
            yield true;

        case 462:
            wrapReverse = true;
            yield true;

        default:
            wrapReverse = false;
            yield false;
        };

        // The direction switch sets row as a side effect, so row is only valid after this
        // assignment; the right-to-left step below depends on it.
        reverse = switch (layoutBox.getCSSNumericalStringValue(CssProperty.FLEX_DIRECTION))
        {
        case 444:
            row = true;
            yield false;

        case 451:
            row = true;
            yield true;

        case 456:
            row = false;
            yield true;

        default:
            row = false;
            yield false;
        };

        // In right-to-left direction the inline axis runs the other way
        if (!layoutBox.isLeftToRightDirection())
        {
            // For a row container the right-to-left flip is applied to the cross axis
            // (wrapReverse); for a column it flips the main axis (reverse).
            if (row)
            {
                wrapReverse = !wrapReverse;
            }
            else
            {
                reverse = !reverse;
            }
        }
    }

    /**
     * @return true if the flex container is multi-line.
     */
    public boolean isWrap()
    {
        return wrap;
    }

    /**
     * @return true if the flex lines are reversed relative to the cross axis/the
     * cross sensitive properties.
     */
    public boolean isWrapReverse()
    {
        return wrapReverse;
    }

    /**
     * @return true if the main axis is horizontal and (therefore) flex items are
     * laid out in the container's inline direction.
     */
    public boolean isRow()
    {
        return row;
    }

    /**
     * @return true if the main axis is reversed.
     */
    public boolean isReverse()
    {
        return reverse;
    }

    /**
     * In a row container the items of a line sit side by side, so a page break cannot pass
     * through an item.
     */
    public boolean hasUnbreakableItems()
    {
        return row;
    }

    /**
     * In a wrapping column container the lines sit side by side, so a page break cannot pass
     * through a line.
     */
    public boolean hasUnbreakableLines()
    {
        return !row && wrap;
    }

    /**
     * Checks if the container is a column and does not wrap.
     *
     * @return true if the flex container is a single-line column.
     */
    public boolean isSingleLineColumn()
    {
        // Only meaningful after loadFlags; before that both flags are false and this returns true.
        return !row && !wrap;
    }

    /**
     * @return the layout marker flag.
     */
    public boolean getLayoutMarked()
    {
        return layoutMarked;
    }

    /**
     * Package-private so that only flex layout code in this package can set the marker.
     */
    void setLayoutMarked(boolean layoutMarked)
    {
        this.layoutMarked = layoutMarked;
    }

}
