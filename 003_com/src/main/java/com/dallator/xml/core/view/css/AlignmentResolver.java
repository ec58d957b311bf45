/*
 * Maps the keyword lists of CSS box-alignment properties on a layout box to the Alignment enum,
 * then derives the alignment the box actually uses. Each property resolver reads one value list.
 * It accepts either one keyword or a pair whose first item is a safety marker or a baseline
 * marker, checks the keyword against that property's accepted set and converts it through
 * toAlignment. The default and effective resolvers start from the values already stored on the box
 * and adjust them by box kind: flex, grid, table, table cell, replaced or absolutely positioned.
 * For auto self-alignment they use the parent's items value instead. resolveOverflow comes after
 * those steps, once free space is known, and turns each safe value into an unsafe one.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.FloatUtils;
import com.dallator.xml.core.view.css.table2.TableCellBox;

/**
 * Resolves CSS box alignment properties and computes effective alignment values.
 */
public final class AlignmentResolver {

    /**
     * Twenty-six alignment keywords. Center, start, end, self-start, self-end, flex-start,
     * flex-end, left and right each come in a safe and an unsafe form; the other eight constants
     * have no safety.
     */
    public enum Alignment {
        AUTO(false), NORMAL(false), STRETCH(false), SPACE_BETWEEN(false), SPACE_AROUND(false),
        SPACE_EVENLY(false), FIRST_BASELINE(false), LAST_BASELINE(false), CENTER_UNSAFE(false), START_UNSAFE(false),
        END_UNSAFE(false), SELF_START_UNSAFE(false), SELF_END_UNSAFE(false), FLEX_START_UNSAFE(false),
        FLEX_END_UNSAFE(false), LEFT_UNSAFE(false), RIGHT_UNSAFE(false), CENTER_SAFE(true), START_SAFE(true),
        END_SAFE(true), SELF_START_SAFE(true), SELF_END_SAFE(true), FLEX_START_SAFE(true), FLEX_END_SAFE(true),
        LEFT_SAFE(true), RIGHT_SAFE(true);

        /**
         * True only for the nine *_SAFE constants; isSafe exposes it, and resolveOverflow uses it
         * to decide whether overflow can change a value.
         */
        private final boolean safe;

        Alignment(boolean safe) {
            this.safe = safe;
        }

        public boolean isAuto() {
            return this == AUTO;
        }

        public boolean isNormal() {
            return this == NORMAL;
        }

        public boolean isStretch() {
            return this == STRETCH;
        }

        public boolean isSpaceBetween() {
            return this == SPACE_BETWEEN;
        }

        public boolean isSpaceAround() {
            return this == SPACE_AROUND;
        }

        public boolean isSpaceEvenly() {
            return this == SPACE_EVENLY;
        }

        /**
         * Matches either baseline, where isBaseline(boolean) tests just one of them.
         */
        public boolean isBaseline() {
            return this == FIRST_BASELINE || this == LAST_BASELINE;
        }

        public boolean isFirstBaseline() {
            return this == FIRST_BASELINE;
        }

        public boolean isLastBaseline() {
            return this == LAST_BASELINE;
        }

        /**
         * A true argument tests FIRST_BASELINE and a false one tests LAST_BASELINE.
         */
        public boolean isBaseline(boolean first) {
            return first ? this == FIRST_BASELINE : this == LAST_BASELINE;
        }

        public boolean isCenter() {
            return this == CENTER_UNSAFE || this == CENTER_SAFE;
        }

        public boolean isCenterSafe() {
            return this == CENTER_SAFE;
        }

        public boolean isCenterUnsafe() {
            return this == CENTER_UNSAFE;
        }

        public boolean isStart() {
            return this == START_UNSAFE || this == START_SAFE;
        }

        public boolean isStartSafe() {
            return this == START_SAFE;
        }

        public boolean isStartUnsafe() {
            return this == START_UNSAFE;
        }

        public boolean isEnd() {
            return this == END_UNSAFE || this == END_SAFE;
        }

        public boolean isEndSafe() {
            return this == END_SAFE;
        }

        public boolean isEndUnsafe() {
            return this == END_UNSAFE;
        }

        public boolean isSelfStart() {
            return this == SELF_START_UNSAFE || this == SELF_START_SAFE;
        }

        public boolean isSelfStartSafe() {
            return this == SELF_START_SAFE;
        }

        public boolean isSelfStartUnsafe() {
            return this == SELF_START_UNSAFE;
        }

        public boolean isSelfEnd() {
            return this == SELF_END_UNSAFE || this == SELF_END_SAFE;
        }

        public boolean isSelfEndSafe() {
            return this == SELF_END_SAFE;
        }

        public boolean isSelfEndUnsafe() {
            return this == SELF_END_UNSAFE;
        }

        /**
         * True for flex-start and flex-end in either safety; the resolvers use it to find the
         * values that toStartEndAlignment rewrites for boxes outside flex layout.
         */
        public boolean isFlex() {
            return isFlexStart() || isFlexEnd();
        }

        public boolean isFlexStart() {
            return this == FLEX_START_UNSAFE || this == FLEX_START_SAFE;
        }

        public boolean isFlexStartSafe() {
            return this == FLEX_START_SAFE;
        }

        public boolean isFlexStartUnsafe() {
            return this == FLEX_START_UNSAFE;
        }

        public boolean isFlexEnd() {
            return this == FLEX_END_UNSAFE || this == FLEX_END_SAFE;
        }

        public boolean isFlexEndSafe() {
            return this == FLEX_END_SAFE;
        }

        public boolean isFlexEndUnsafe() {
            return this == FLEX_END_UNSAFE;
        }

        public boolean isLeft() {
            return this == LEFT_UNSAFE || this == LEFT_SAFE;
        }

        public boolean isLeftSafe() {
            return this == LEFT_SAFE;
        }

        public boolean isLeftUnsafe() {
            return this == LEFT_UNSAFE;
        }

        public boolean isRight() {
            return this == RIGHT_UNSAFE || this == RIGHT_SAFE;
        }

        public boolean isRightSafe() {
            return this == RIGHT_SAFE;
        }

        public boolean isRightUnsafe() {
            return this == RIGHT_UNSAFE;
        }

        public boolean isSafe() {
            return this.safe;
        }

        /**
         * True for the values that move a cell's content down: first baseline, center and end.
         */
        public boolean isContentAligned() {
            // Both safety forms of center and end count, while LAST_BASELINE, start and the other
            // values return false.
            return isFirstBaseline() || isCenter() || isEnd();
        }

    }


    /**
     * Resolves "normal" self-alignment of an item that does not stretch: it acts as start.
     * Other values are returned as they are.
     */
    public static Alignment resolveNormalSelf(Alignment alignment) {
        return alignment.isNormal() ? Alignment.START_UNSAFE : alignment;
    }

    /**
     * Resolves "normal" content alignment of a box that does not distribute its content: it acts
     * as start. Other values are returned as they are.
     */
    public static Alignment resolveNormalContent(Alignment alignment) {
        return alignment.isNormal() ? Alignment.START_UNSAFE : alignment;
    }

    /**
     * NORMAL is what the resolvers fall back to when auto self-justification has no layout parent
     * to inherit justify-items from.
     */
    public static final Alignment DEFAULT_JUSTIFY = Alignment.NORMAL;
    /**
     * The matching fallback used by resolveAlignWithParent when align-self is auto and no parent's
     * align-items can be read.
     */
    public static final Alignment DEFAULT_ALIGN = Alignment.NORMAL;

    public static final Alignment AUTO_JUSTIFY = Alignment.AUTO;
    public static final Alignment AUTO_ALIGN = Alignment.AUTO;

    public static final Alignment NORMAL_JUSTIFY = Alignment.NORMAL;
    public static final Alignment NORMAL_ALIGN = Alignment.NORMAL;

    /**
     * The view root this resolver is built for; in this class it is only handed back by getRoot.
     */
    private final ViewRoot root;

    public AlignmentResolver(ViewRoot root) {
        this.root = root;
    }
    public ViewRoot getRoot() {
        return root;
    }
    /**
     * Resolves justify-content.
     */
    public Alignment resolveJustifyContent(BlockBox layoutBox) {
        // The computed value is a list of keyword items, so the item count decides how it is read;
        // a missing value gives null.
        CSSValueImpl cssValue = layoutBox.getCSSValue(CssProperty.JUSTIFY_CONTENT);
        if (cssValue != null) {
            int itemCount = cssValue.getItemCount();
            // In a two-item list only the safety marker is tried here; unlike the other resolvers,
            // no baseline pair is checked, so any other first item ends at the final null.
            if (itemCount == 2) {
                Boolean safeFlag = parseSafeFlag(cssValue);
                if (safeFlag != null) {
                    short value = cssValue.getItemAt(1).getNumericalStringValue();
                    // A keyword outside the justify-content set gives null rather than a default,
                    // so callers must handle null; for example the items 473 and 167 give
                    // CENTER_SAFE.
                    return isJustifyContentValue(value) ? toAlignment(value, safeFlag) : null;
                }
            } else if (itemCount == 1) {
                short value = cssValue.getItemAt(0).getNumericalStringValue();
                // A lone keyword is always the unsafe form; for example 458 gives SPACE_BETWEEN
                // and 167 gives CENTER_UNSAFE.
                return isJustifyContentValue(value) ? toAlignment(value, false) : null;
            }
        }
        return null;
    }

    /**
     * Resolves align-content.
     */
    public Alignment resolveAlignContent(BlockBox layoutBox) {
        // Reads align-content with the same item-count rules as justify-content, but its accepted
        // set differs and a pair may also be a baseline form.
        CSSValueImpl cssValue = layoutBox.getCSSValue(CssProperty.ALIGN_CONTENT);
        if (cssValue != null) {
            int itemCount = cssValue.getItemCount();
            if (itemCount == 2) {
                Boolean safeFlag = parseSafeFlag(cssValue);
                if (safeFlag != null) {
                    short value = cssValue.getItemAt(1).getNumericalStringValue();
                    return isAlignContentValue(value) ? toAlignment(value, safeFlag) : null;
                }
                // Without a safety marker the pair may be a baseline form; parseBaseline returns
                // null for anything else, which ends resolution.
                return parseBaseline(cssValue);
            } else if (itemCount == 1) {
                short value = cssValue.getItemAt(0).getNumericalStringValue();
                // A lone 395 is accepted here and toAlignment turns it into FIRST_BASELINE.
                return isAlignContentValue(value) ? toAlignment(value, false) : null;
            }
        }
        return null;
    }

    /**
     * Resolves justify-self: a safety pair first, then a baseline pair, otherwise one keyword from
     * the justify-self set; anything else yields null.
     */
    public Alignment resolveJustifySelf(BlockBox layoutBox) {
        CSSValueImpl cssValue = layoutBox.getCSSValue(CssProperty.JUSTIFY_SELF);
        if (cssValue != null) {
            int itemCount = cssValue.getItemCount();
            if (itemCount == 2) {
                Boolean safeFlag = parseSafeFlag(cssValue);
                if (safeFlag != null) {
                    short value = cssValue.getItemAt(1).getNumericalStringValue();
                    return isJustifySelfValue(value) ? toAlignment(value, safeFlag) : null;
                }
                return parseBaseline(cssValue);
            } else if (itemCount == 1) {
                short value = cssValue.getItemAt(0).getNumericalStringValue();
                return isJustifySelfValue(value) ? toAlignment(value, false) : null;
            }
        }
        return null;
    }

    /**
     * Resolves align-self the same way as justify-self, but against the align-self keyword set,
     * which has no left or right.
     */
    public Alignment resolveAlignSelf(BlockBox layoutBox) {
        CSSValueImpl cssValue = layoutBox.getCSSValue(CssProperty.ALIGN_SELF);
        if (cssValue != null) {
            int itemCount = cssValue.getItemCount();
            if (itemCount == 2) {
                Boolean safeFlag = parseSafeFlag(cssValue);
                if (safeFlag != null) {
                    short value = cssValue.getItemAt(1).getNumericalStringValue();
                    return isAlignSelfValue(value) ? toAlignment(value, safeFlag) : null;
                }
                return parseBaseline(cssValue);
            } else if (itemCount == 1) {
                short value = cssValue.getItemAt(0).getNumericalStringValue();
                return isAlignSelfValue(value) ? toAlignment(value, false) : null;
            }
        }
        return null;
    }

    /**
     * Resolves justify-items, which also accepts a third kind of two-item form after the safety
     * and baseline pairs have failed.
     */
    public Alignment resolveJustifyItems(BlockBox layoutBox) {
        CSSValueImpl cssValue = layoutBox.getCSSValue(CssProperty.JUSTIFY_ITEMS);
        if (cssValue != null) {
            int itemCount = cssValue.getItemCount();
            if (itemCount == 2) {
                Boolean safeFlag = parseSafeFlag(cssValue);
                if (safeFlag != null) {
                    short value = cssValue.getItemAt(1).getNumericalStringValue();
                    return isJustifyItemsValue(value) ? toAlignment(value, safeFlag) : null;
                }
                // A baseline pair wins before the 468 check, so the items 471 and 395 give
                // FIRST_BASELINE.
                Alignment baseline = parseBaseline(cssValue);
                if (baseline != null) {
                    return baseline;
                }
                // Keyword 468 paired with left, right or center, in either order.
                short first = cssValue.getItemAt(0).getNumericalStringValue();
                short second = cssValue.getItemAt(1).getNumericalStringValue();
                // The swap moves 468 into first, so one check covers both orders: the items 167
                // and 468 become 468 and 167 and give CENTER_UNSAFE, and 468 leaves no trace in
                // the result.
                if (second == 468) {
                    short tmp = first;
                    first = second;
                    second = tmp;
                }
                if (first == 468) {
                    switch (second) {
                        case 166: // left
                        case 164: // right
                        case 167: // center
                            return toAlignment(second, false);
                        // Any other partner of 468, or a pair without 468, falls through to the
                        // final null.
                        default:
                            break;
                    }
                }
            } else if (itemCount == 1) {
                short value = cssValue.getItemAt(0).getNumericalStringValue();
                return isJustifyItemsValue(value) ? toAlignment(value, false) : null;
            }
        }
        return null;
    }

    /**
     * Resolves align-items like align-self, against the align-items set, which has no normal.
     */
    public Alignment resolveAlignItems(BlockBox layoutBox) {
        CSSValueImpl cssValue = layoutBox.getCSSValue(CssProperty.ALIGN_ITEMS);
        if (cssValue != null) {
            int itemCount = cssValue.getItemCount();
            if (itemCount == 2) {
                Boolean safeFlag = parseSafeFlag(cssValue);
                if (safeFlag != null) {
                    short value = cssValue.getItemAt(1).getNumericalStringValue();
                    return isAlignItemsValue(value) ? toAlignment(value, safeFlag) : null;
                }
                return parseBaseline(cssValue);
            } else if (itemCount == 1) {
                short value = cssValue.getItemAt(0).getNumericalStringValue();
                return isAlignItemsValue(value) ? toAlignment(value, false) : null;
            }
        }
        return null;
    }

    /**
     * Reads a two-item baseline form: the second item must be 395, then a first item of 471 gives
     * FIRST_BASELINE and 472 gives LAST_BASELINE, and any other combination gives null. It reads
     * item 1 without checking, so callers call it only after seeing a count of two.
     */
    private Alignment parseBaseline(CSSValueImpl cssValue) {
        if (cssValue.getItemAt(1).getNumericalStringValue() == 395) {
            short first = cssValue.getItemAt(0).getNumericalStringValue();
            if (first == 471) {
                return Alignment.FIRST_BASELINE;
            }
            if (first == 472) {
                return Alignment.LAST_BASELINE;
            }
        }
        return null;
    }

    /**
     * Three-state result: TRUE for a first item of 473, FALSE for 474, and null when the first
     * item is neither, which tells the caller to try the other pair forms.
     */
    private Boolean parseSafeFlag(CSSValueImpl cssValue) {
        short first = cssValue.getItemAt(0).getNumericalStringValue();
        if (first == 473) {
            return true;
        }
        if (first == 474) {
            return false;
        }
        return null;
    }

    /**
     * Turns a keyword code into a constant; the safe flag matters only for positional keywords, so
     * auto, normal, stretch and the space-* values ignore it. 395 always becomes FIRST_BASELINE,
     * so a bare baseline means first baseline, and unknown codes give null.
     */
    private Alignment toAlignment(short value, boolean safe) {
        switch (value) {
            case 2:
                return Alignment.AUTO;
            case 6:
                return Alignment.NORMAL;
            case 457:
                return Alignment.SPACE_AROUND;
            case 458:
                return Alignment.SPACE_BETWEEN;
            case 459:
                return Alignment.SPACE_EVENLY;
            case 460:
                return Alignment.STRETCH;
            case 378:
                return safe ? Alignment.START_SAFE : Alignment.START_UNSAFE;
            case 379:
                return safe ? Alignment.END_SAFE : Alignment.END_UNSAFE;
            case 469:
                return safe ? Alignment.SELF_START_SAFE : Alignment.SELF_START_UNSAFE;
            case 470:
                return safe ? Alignment.SELF_END_SAFE : Alignment.SELF_END_UNSAFE;
            case 453:
                return safe ? Alignment.FLEX_END_SAFE : Alignment.FLEX_END_UNSAFE;
            case 454:
                return safe ? Alignment.FLEX_START_SAFE : Alignment.FLEX_START_UNSAFE;
            case 166:
                return safe ? Alignment.LEFT_SAFE : Alignment.LEFT_UNSAFE;
            case 164:
                return safe ? Alignment.RIGHT_SAFE : Alignment.RIGHT_UNSAFE;
            case 167:
                return safe ? Alignment.CENTER_SAFE : Alignment.CENTER_UNSAFE;
            case 395:
                return Alignment.FIRST_BASELINE;
            default:
                return null;
        }
    }

    // property defaults
    public Alignment resolveDefaultJustify(BlockBox layoutBox) {
        // Starts from the justify-content already stored on the box; calling isNormal on it
        // requires that value to be non-null.
        Alignment justify = layoutBox.getJustifyContentValue();
        // normal becomes stretch for multi-column, flex and grid containers and start for every
        // other box, before the container-specific rules below run.
        if (justify.isNormal()) {
            if (layoutBox.isMultiColumnFormattingContext() || layoutBox.isFlexContainer() || layoutBox.isGridContainer()) {
                justify = Alignment.STRETCH;
            } else {
                justify = Alignment.START_UNSAFE;
            }
        }
        // Flex containers keep their value, but stretch becomes flex-start; for example normal on
        // a flex container turns into STRETCH above and then FLEX_START_UNSAFE here.
        if (layoutBox.isFlexContainer()) {
            if (justify.isStretch()) {
                return Alignment.FLEX_START_UNSAFE;
            }
            return justify;
        }
        // Outside flex containers, flex-start and flex-end map to start and end with the same
        // safety, so FLEX_END_SAFE becomes END_SAFE.
        if (justify.isFlex()) {
            return toStartEndAlignment(justify);
        }
        return justify;
    }

    /**
     * Computes the align-content a box uses: normal gets a default chosen by box kind, and other
     * values are adapted to the container type.
     */
    public Alignment resolveAlignDefault(BlockBox layoutBox) {
        Alignment align = layoutBox.getAlignContentValue();
        if (align.isNormal()) {
            // Table cells and page margin boxes take normal from their vertical-align code: 165
            // gives END_UNSAFE, 399 CENTER_UNSAFE and 163 START_UNSAFE, while any other code,
            // including the initial 395, gives FIRST_BASELINE.
            if (layoutBox.isTableCell() || layoutBox.isPageMarginBox()) {
                // This initial value is always overwritten, because the enclosing check guarantees
                // that one of the two branches below runs.
                short vertical = 395;
                if (layoutBox.isTableCell()) {
                    // Each cast relies on the kind check before it; a box that reports isTableCell
                    // must really be a TableCellBox, or the cast throws ClassCastException.
                    vertical = ((TableCellBox) layoutBox).getVerticalAlign();
                } else if (layoutBox.isPageMarginBox()) {
                    vertical = ((MarginBox) layoutBox).getVerticalAlign();
                }
                if (vertical == 165) {
                    return Alignment.END_UNSAFE;
                } else if (vertical == 399) {
                    return Alignment.CENTER_UNSAFE;
                } else if (vertical == 163) {
                    return Alignment.START_UNSAFE;
                }
                return Alignment.FIRST_BASELINE;
            }
            // Remaining boxes get the same normal defaults as justify: stretch for multi-column,
            // flex and grid containers, start for the rest.
            if (layoutBox.isMultiColumnFormattingContext() || layoutBox.isFlexContainer() || layoutBox.isGridContainer()) {
                return Alignment.STRETCH;
            }
            return Alignment.START_UNSAFE;
        }
        // Flex containers keep any non-normal value as it is, space-* and stretch included.
        if (layoutBox.isFlexContainer()) {
            return align;
        }
        // Block containers swap distribution values for a single position, and the flex check
        // below finishes the job; for example SPACE_BETWEEN becomes FLEX_START_UNSAFE and then
        // START_UNSAFE, and SPACE_AROUND becomes CENTER_UNSAFE.
        if (layoutBox.isBlockContainer()) {
            align = toFlexFallback(align);
        }
        if (align.isFlex()) {
            return toStartEndAlignment(align);
        }
        return align;
    }

    /**
     * Computes the effective justify-self value of a box.
     */
    public Alignment resolveEffectiveJustify(BlockBox layoutBox) {
        // For an absolutely positioned box to which justify-self does not apply, the property is
        // skipped and the per-box default is used.
        if (layoutBox.isAbsolutelyPositioned() && !layoutBox.isJustifySelfApplicableForAbsolutelyPositioned()) {
            return resolveDefaultJustifyForBox(layoutBox);
        }
        // auto has already been replaced by the parent's justify-items here, so the switch sees
        // the inherited value.
        Alignment justifySelf = resolveJustifyWithParent(layoutBox);
        // Positional values in either safety are returned unchanged; the default branch handles
        // stretch, flex, baseline, normal and the space-* values.
        switch (justifySelf) {
            case CENTER_SAFE:
            case CENTER_UNSAFE:
            case START_SAFE:
            case START_UNSAFE:
            case END_SAFE:
            case END_UNSAFE:
            case SELF_START_SAFE:
            case SELF_START_UNSAFE:
            case SELF_END_SAFE:
            case SELF_END_UNSAFE:
            case LEFT_SAFE:
            case LEFT_UNSAFE:
            case RIGHT_SAFE:
            case RIGHT_UNSAFE:
                return justifySelf;

            default:
                // stretch takes effect only when the used width is auto, and a table wrapper
                // checks its captioned content width instead; a fixed width falls back to
                // START_UNSAFE.
                if (justifySelf.isStretch()) {
                    return (layoutBox.isTableWrapper()
                            ? layoutBox.getCaptionedContentWidthLength()
                            : layoutBox.getWidthLength()).isAuto() ? Alignment.STRETCH : Alignment.START_UNSAFE;
                }
                // Flex values become start or end, because the flex axis is not taken into account
                // on this path.
                if (justifySelf.isFlex()) {
                    return toStartEndAlignment(justifySelf);
                }
                // Grid items keep whatever value remains, such as normal or a baseline; other
                // boxes go to the per-box default.
                if (layoutBox.isGridItem()) {
                    return justifySelf;
                }
                return resolveDefaultJustifyForBox(layoutBox);
        }
    }

    /**
     * Default justification when no positional value applies: tables always stretch, and other
     * boxes that are not replaced and not a table wrapper stretch only with an auto width.
     * Everything else, including replaced elements and fixed-width boxes, starts.
     */
    private Alignment resolveDefaultJustifyForBox(BlockBox layoutBox) {
        if(layoutBox.isTable()) {
            return Alignment.STRETCH;
        }
        if (!layoutBox.isReplacedElement() && !layoutBox.isTableWrapper() && !layoutBox.isFastTableWrapper() && layoutBox.getWidthLength().isAuto()) {
            return Alignment.STRETCH;
        }
        return Alignment.START_UNSAFE;
    }

    /**
     * Replaces auto justify-self with the parent's justify-items; any other value is returned
     * directly, without looking at the parent.
     */
    public Alignment resolveJustifyWithParent(BlockBox layoutBox) {
        Alignment justify = layoutBox.getJustifySelfValue();
        if (!justify.isAuto()) {
            return justify;
        }
        BlockBox parent = findParentLayout(layoutBox);
        // With no layout parent, or for an absolutely positioned box that does not inherit
        // justify-items, the result is NORMAL. resolveEffectiveJustify later passes that to the
        // per-box default for boxes that are not grid items.
        if (parent == null || (layoutBox.isAbsolutelyPositioned() && !layoutBox.inheritsJustifyItemsWhenAbsolutelyPositioned())) {
            return DEFAULT_JUSTIFY;
        }
        return parent.getJustifyItemsValue();
    }

    /**
     * Computes the effective align-self value of a box.
     */
    public Alignment resolveEffectiveAlign(BlockBox layoutBox) {
        // When align-self does not apply to an absolutely positioned box, replaced elements start
        // and all other boxes stretch.
        if (layoutBox.isAbsolutelyPositioned() && !layoutBox.isAlignSelfApplicableForAbsolutelyPositioned()) {
            return layoutBox.isReplacedElement() ? Alignment.START_UNSAFE : Alignment.STRETCH;
        }
        Alignment align = resolveAlignWithParent(layoutBox);
        // Here STRETCH joins the positional values and comes back unchanged, with no size check
        // like the justify side's auto-width test.
        switch (align) {

            case CENTER_SAFE:
            case CENTER_UNSAFE:
            case START_SAFE:
            case START_UNSAFE:
            case END_SAFE:
            case END_UNSAFE:
            case SELF_START_SAFE:
            case SELF_START_UNSAFE:
            case SELF_END_SAFE:
            case SELF_END_UNSAFE:
            case STRETCH:
                return align;
            default:
                // Flex items keep flex-start and flex-end, and other boxes get start and end with
                // the same safety.
                if (align.isFlex()) {
                    return layoutBox.isFlexItem() ? align : toStartEndAlignment(align);
                }
                // Baselines stay as they are for flex and grid items and become STRETCH for
                // absolutely positioned boxes. Other boxes get the safe self edge, so
                // LAST_BASELINE on a block child gives SELF_END_SAFE.
                if (align.isBaseline()) {
                    if (layoutBox.isFlexItem() || layoutBox.isGridItem()) {
                        return align;
                    }
                    if (layoutBox.isAbsolutelyPositioned()) {
                        return Alignment.STRETCH;
                    }
                    return toSelfSafeBaseline(align);
                }
                // The values left here include normal and the space-* keywords; for grid items
                // they become start for replaced elements and stretch for all others.
                if(layoutBox.isGridItem()) {
                    return layoutBox.isReplacedElement()? Alignment.START_UNSAFE : Alignment.STRETCH;
                }
                // For other boxes, replaced elements start unless they are flex items, and flex
                // items and non-replaced boxes stretch.
                return layoutBox.isReplacedElement() && !layoutBox.isFlexItem() ? Alignment.START_UNSAFE : Alignment.STRETCH;
        }
    }

    /**
     * Mirrors resolveJustifyWithParent: auto align-self takes the parent's align-items, and it
     * falls back to NORMAL when there is no layout parent or when an absolutely positioned box
     * does not inherit.
     */
    private Alignment resolveAlignWithParent(BlockBox layoutBox) {
        Alignment align = layoutBox.getAlignSelfValue();
        if (!align.isAuto()) {
            return align;
        }
        BlockBox parent = findParentLayout(layoutBox);
        if (parent == null || (layoutBox.isAbsolutelyPositioned() && !layoutBox.inheritsAlignItemsWhenAbsolutelyPositioned())) {
            return DEFAULT_ALIGN;
        }
        return parent.getAlignItemsValue();
    }

    /**
     * Page boxes and content container boxes do not count as layout parents, so their children
     * resolve auto as if they had no parent.
     */
    private BlockBox findParentLayout(BlockBox layoutBox) {
        BlockBox parent = layoutBox.getParent();
        if (parent != null && !parent.isPageBox() && !parent.isContentContainerBox()) {
            return parent;
        }
        return null;
    }

    // overflow
    public Alignment resolveOverflowFromOffset(Alignment alignment, float offset) {
        // The offset counts as overflow when FloatUtils judges it significantly below zero; for
        // example CENTER_SAFE with such a negative offset becomes START_UNSAFE.
        return resolveOverflow(alignment, FloatUtils.isSignificantlyLess(offset, 0.0F));
    }

    /**
     * Unsafe values pass through unchanged. A safe value falls back to START_UNSAFE when its
     * subject overflows, and otherwise loses its safety, so CENTER_SAFE becomes CENTER_UNSAFE.
     */
    public Alignment resolveOverflow(Alignment alignment, boolean overflow) {
        if (!alignment.isSafe()) {
            return alignment;
        }
        if (overflow) {
            return Alignment.START_UNSAFE;
        }
        switch (alignment) {
            case CENTER_SAFE:
                return Alignment.CENTER_UNSAFE;
            case START_SAFE:
                return Alignment.START_UNSAFE;
            case END_SAFE:
                return Alignment.END_UNSAFE;
            case SELF_START_SAFE:
                return Alignment.SELF_START_UNSAFE;
            case SELF_END_SAFE:
                return Alignment.SELF_END_UNSAFE;
            case LEFT_SAFE:
                return Alignment.LEFT_UNSAFE;
            case RIGHT_SAFE:
                return Alignment.RIGHT_UNSAFE;
            case FLEX_START_SAFE:
                return Alignment.FLEX_START_UNSAFE;
            case FLEX_END_SAFE:
                return Alignment.FLEX_END_UNSAFE;
            // Every safe constant has a case above, so no current value reaches this branch.
            default:
                return alignment;
        }
    }

    /**
     * Accepted codes for a justify-content keyword; normal and baseline are not in the set, so
     * either one alone makes resolveJustifyContent return null.
     */
    private static boolean isJustifyContentValue(short value) {
        switch (value) {
            case 457: // space-around
            case 453: // flex-end
            case 379: // end
            case 378: // start
            case 454: // flex-start
            case 460: // stretch
            case 459: // space-evenly
            case 458: // space-between
            case 166: // left
            case 164: // right
            case 167: // center
                return true;
            default:
                return false;
        }
    }

    /**
     * The align-content set adds baseline to the justify-content codes but has no left or right.
     */
    private static boolean isAlignContentValue(short value) {
        switch (value) {
            case 457: // space-around
            case 453: // flex-end
            case 379: // end
            case 378: // start
            case 454: // flex-start
            case 460: // stretch
            case 459: // space-evenly
            case 458: // space-between
            case 167: // center
            case 395: // baseline
                return true;
            default:
                return false;
        }
    }

    /**
     * The justify-self set accepts normal, self-start, self-end and baseline, but none of the
     * space-* keywords.
     */
    private static boolean isJustifySelfValue(short value) {
        switch (value) {
            case 378: // start
            case 379: // end
            case 453: // flex-end
            case 454: // flex-start
            case 460: // stretch
            case 469: // self-start
            case 470: // self-end
            case 6: // normal
            case 166: // left
            case 164: // right
            case 167: // center
            case 395: // baseline
                return true;
            default:
                return false;
        }
    }

    /**
     * The same as the justify-self set without left and right.
     */
    private static boolean isAlignSelfValue(short value) {
        switch (value) {
            case 379: // end
            case 378: // start
            case 453: // flex-end
            case 454: // flex-start
            case 460: // stretch
            case 469: // self-start
            case 470: // self-end
            case 6: // normal
            case 167: // center
            case 395: // baseline
                return true;
            default:
                return false;
        }
    }

    /**
     * The justify-items set is the justify-self set without normal; the 468 pair is handled
     * separately in resolveJustifyItems.
     */
    private static boolean isJustifyItemsValue(short value) {
        switch (value) {
            case 379: // end
            case 378: // start
            case 453: // flex-end
            case 454: // flex-start
            case 460: // stretch
            case 469: // self-start
            case 470: // self-end
            case 166: // left
            case 164: // right
            case 167: // center
            case 395: // baseline
                return true;
            default:
                return false;
        }
    }

    /**
     * The align-items set is the align-self set without normal.
     */
    private static boolean isAlignItemsValue(short value) {
        switch (value) {
            case 379: // end
            case 378: // start
            case 453: // flex-end
            case 454: // flex-start
            case 460: // stretch
            case 469: // self-start
            case 470: // self-end
            case 167: // center
            case 395: // baseline
                return true;
            default:
                return false;
        }
    }

    /**
     * Replaces distribution values with one position: space-around and space-evenly become
     * CENTER_UNSAFE, while space-between and stretch become FLEX_START_UNSAFE, and all other
     * values pass through.
     */
    public static Alignment toFlexFallback(Alignment alignment) {
        switch (alignment) {
            case SPACE_AROUND:
                return Alignment.CENTER_UNSAFE;
            case SPACE_BETWEEN:
                return Alignment.FLEX_START_UNSAFE;
            case STRETCH:
                return Alignment.FLEX_START_UNSAFE;
            case SPACE_EVENLY:
                return Alignment.CENTER_UNSAFE;
            default:
                return alignment;
        }
    }

    /**
     * Maps first baseline to SELF_START_SAFE and last baseline to SELF_END_SAFE; values that are
     * not baselines pass through unchanged.
     */
    public static Alignment toSelfSafeBaseline(Alignment baseline) {
        return baseline.isFirstBaseline() ? Alignment.SELF_START_SAFE : baseline.isLastBaseline()? Alignment.SELF_END_SAFE : baseline;
    }

    /**
     * Like toSelfSafeBaseline, but it maps to START_SAFE and END_SAFE instead of the self edges.
     */
    public static Alignment toSafeBaseline(Alignment baseline) {
        return baseline.isFirstBaseline() ? Alignment.START_SAFE : baseline.isLastBaseline()? Alignment.END_SAFE : baseline;
    }

    /**
     * Removes the flex part of flex-start and flex-end while keeping safety, so FLEX_START_SAFE
     * becomes START_SAFE; every other value is returned unchanged.
     */
    private static Alignment toStartEndAlignment(Alignment alignment) {
        switch (alignment) {
            case FLEX_START_SAFE:
                return Alignment.START_SAFE;
            case FLEX_START_UNSAFE:
                return Alignment.START_UNSAFE;
            case FLEX_END_SAFE:
                return Alignment.END_SAFE;
            case FLEX_END_UNSAFE:
                return Alignment.END_UNSAFE;
            default:
                return alignment;
        }
    }
}
