package com.dallator.xml.core.view.flex;

import com.dallator.css.CssProperty;
import com.dallator.xml.core.view.layout.LayoutBox;

/**
 * Derives the axis flags of a flex container from flex-wrap, flex-direction and the element's text
 * direction.
 */
public class FlexContainerFlags {
    private final LayoutBox element;
    private boolean wrap;
    private boolean crossReversed;
    private boolean column;
    private boolean mainReversed;
    private boolean layoutReversed;

    public FlexContainerFlags(final LayoutBox element) {
        this.element = element;
    }

    /**
     * The flags stay false until this runs, so it must be called before the getters, and again
     * whenever the styles change.
     */
    public void computeFlags() {
        final boolean backwards;
        // Any value other than wrap or wrap-reverse is treated as nowrap.
        switch (element.getIdentValueOrInitial(CssProperty.FLEX_WRAP)) {
            case WRAP:
                wrap = true;
                backwards = false;
                break;

            case WRAP_REVERSE:
                wrap = true;
                backwards = true;
                break;

            default:
                wrap = false;
                backwards = false;
                break;
        }

        final boolean backwardsMain;
        switch (element.getIdentValueOrInitial(CssProperty.FLEX_DIRECTION)) {
            case COLUMN:
                column = true;
                backwardsMain = false;
                break;

            case COLUMN_REVERSE:
                column = true;
                backwardsMain = true;
                break;

            case ROW_REVERSE:
                column = false;
                backwardsMain = true;
                break;

            // Any value other than the three above is treated as row.
            default: //case ROW:
                column = false;
                backwardsMain = false;
                break;
        }
        crossReversed = backwards;
        mainReversed = backwardsMain;
        // When the direction is not left-to-right, the inline axis flips. For column containers
        // that is the cross axis, and for row containers the main axis. For example, row-reverse
        // in such a direction ends with mainReversed false. A nowrap column container gets
        // crossReversed true even though wrap is false.
        if (!element.isDirectionLtr()) {
            if (column) {
                crossReversed = !backwards;
            } else {
                mainReversed = !backwardsMain;
            }
        }
    }

    /**
     * Returns {@code true} if wrapping is enabled. This is the case, whenever flex wrapping is enabled, i.e., whenever the {@code flex-wrap}
     * property has a value of {@code wrap} or {@code wrap-reverse}.
     *
     * @return {@code true} whenever wrapping is enabled for this container, otherwise {@code false} for non-wrapping single line layouts
     */
    public boolean isWrap() {
        return wrap;
    }

    /**
     * Returns {@code true} if the cross axis is reversed. This is the case when {@code flex-wrap} is set to {@code wrap-reverse}; for column
     * containers whose direction is not left-to-right, the result is inverted.
     *
     * @return {@code true} whenever the cross axis is reversed
     */
    public boolean isCrossReversed() {
        return crossReversed;
    }

    /**
     * Returns {@code true} whenever the flex container has a vertical main axis. In that case, the height of the container corresponds to the main
     * axis. Vertical axes arise when the {@code flex-direction} property is set to {@code column} or {@code column-reverse}.
     *
     * @return {@code true} whenever the container has a vertical main axis, otherwise {@code false} for a horizontal main axis.
     */
    public boolean isColumn() {
        return column;
    }

    /**
     * True for row-reverse and column-reverse; for row containers whose direction is not
     * left-to-right the result is inverted.
     */
    public boolean isMainReversed() {
        return mainReversed;
    }

    /**
     * Returns {@code true} if the container has a single row of flex lines, i.e., just a single row and no wrapping. A single line layout arises
     * when the main direction is along the x-axis, i.e., {@code flex-direction} is set to {@code row} (or {@code row-reverse}), and wrapping is
     * prohibited by setting the {@code flex-wrap} property to {@code nowrap}.
     *
     * @return {@code true} if the flex container has a single horizontal line
     */
    public boolean isSingleLineRow() {
        return !column && !wrap;
    }

    /**
     * Returns {@code true} if the container holds no flex item.
     */
    public boolean isEmpty() {
        return FlexFormattingContext.getFirstFlexItem(element) == null;
    }

    /**
     * Never set by computeFlags; it changes only through setLayoutReversed.
     */
    public boolean isLayoutReversed() {
        return layoutReversed;
    }

    void setLayoutReversed(final boolean layoutReversed) {
        this.layoutReversed = layoutReversed;
    }

}
