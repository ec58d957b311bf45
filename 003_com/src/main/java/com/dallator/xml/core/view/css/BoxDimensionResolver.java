package com.dallator.xml.core.view.css;

import com.dallator.util.FloatUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.block.SizeConstraints;
import com.dallator.xml.core.view.css.flex.FlexFlags;
import com.dallator.xml.core.view.css.flex.FlexItem;
import com.dallator.xml.core.view.css.grid.GridItemBox;
import com.dallator.xml.core.view.css.replacedelement.ReplacedElementManager;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;
import com.dallator.xml.core.view.css.table2.TrackList;
import com.dallator.xml.replacedElements.ReplacedElement;

/**
 * Computes and applies layout box dimensions, offsets, margins, padding, and alignment.
 *
 * <p>The class translates CSS lengths (pixels, percentages, keywords) and alignment values into
 * concrete sizes and positions, accounting for containing blocks, box sizing, aspect ratios, and
 * formatting-context-specific rules for block, inline, floated, positioned, flex, grid, and table
 * layout.</p>
 */
public final class BoxDimensionResolver {

    /** Layout engine utility providing the toolkits used for sizing. */
    private final ViewRoot toolkit;

    /**
     * Creates a resolver bound to the given layout engine utility.
     *
     * @param toolkit The layout engine utility.
     */
    BoxDimensionResolver(final ViewRoot toolkit) {

        this.toolkit = toolkit;
    }

    /**
     * Returns the layout engine utility this resolver is bound to.
     *
     * @return The layout engine utility.
     */
    public final ViewRoot getToolkit() {

        return toolkit;
    }

    /**
     * Computes the used size for a given specified value, resolving percentages against the inline size.
     *
     * @param layoutBox       Box whose size is being resolved.
     * @param widthCV         Specified value.
     * @param containingWidth Width of the containing block.
     * @param isHorizontal    Whether percentages of the width may be resolved.
     * @param isLeft          Passed on as {@code considerLeft}.
     * @param defaultWidth    Fallback size when resolution cannot be performed.
     * @return The used size for the box.
     */
    public final float computeWidth(final BlockBox layoutBox, final CssValue widthCV, final float containingWidth, final boolean isHorizontal, final boolean isLeft, final float defaultWidth) {

        return resolveWidth(layoutBox, widthCV, containingWidth, isHorizontal, 0, false, isLeft, false, defaultWidth);
    }

    /**
     * Resolves a pixel or percentage size; {@code considerRight} selects the block size as percentage
     * reference, otherwise the inline size is used.
     */
    public final float resolveWidth(
            final BlockBox layoutBox,
            final CssValue specifiedWidth,
            float inlineSize,
            final boolean isHorizontal,
            final float blockSize,
            final boolean isHorizontal1,
            final boolean considerLeft,
            final boolean considerRight,
            final float defaultWidth)
    {
        float usedSize;
        if ( specifiedWidth.isPixels() ) {
            // The surrounding area is resolved with the same reference flags as the value itself,
            // so applyBoxSizing can subtract border and padding from a border-box size.
            final float minSize = layoutBox.getSurroundingAreaRefSize(inlineSize, isHorizontal, blockSize, isHorizontal1, considerRight);
            usedSize = layoutBox.applyBoxSizing(specifiedWidth.number, considerRight, minSize);
        } else if ( specifiedWidth.isPercentOrCalc() && (considerRight ? isHorizontal1 : isHorizontal)  ) {
            // percentages are only resolved if the reference size may be used
            if ( ! considerRight && layoutBox.isTable() ) {
                // adjust containing block width for width of the caption
                final BlockBox captionBox = layoutBox.getCaptionContainer();
                // A caption that is not a block box adds nothing, and the table keeps the plain
                // containing inline size.
                if ( captionBox != null && captionBox.isBlockBox() ) {
                    // table wrapper containing block = table + captionBox
                    inlineSize += ( (BlockBoxView)captionBox ).getOffset();
                }
            }
            usedSize = layoutBox.applyBoxSizing(specifiedWidth.resolve( considerRight ? blockSize : inlineSize), considerRight,
                    layoutBox.getSurroundingAreaRefSize(inlineSize, isHorizontal, blockSize, isHorizontal1, considerRight)
            );
        } else {
            usedSize = defaultWidth;
        }
        return usedSize;
    }

    /**
     * Returns the used size of `width` or `height` (depending on `isHorizontal`).
     *
     * <ul>
     *   <li>Returns 0 for `auto`.</li>
     *   <li>Resolves intrinsic sizing keywords.</li>
     * </ul>
     *
     * @param layoutBox        Box to resolve.
     * @param widthCV          Specified size value.
     * @param containingHeight Percentage reference size.
     * @param isHorizontal     Whether the value is a vertical size (uses the reference size directly).
     * @param isLeft           Whether intrinsic widths may be computed.
     * @return The resolved dimension.
     */
    private float resolveLengthWidth(final BlockBox layoutBox, final CssValue widthCV, final float containingHeight, final boolean isHorizontal, final boolean isLeft) {

        // For isUnitTwo values 0 is returned rather than a fallback. The callers then size the box
        // in the later formatting-context passes.
        if ( widthCV.isUnitTwo() ) return 0;
        if ( widthCV.isPixels() ) {
            return layoutBox.applyBoxSizing( widthCV.number, isHorizontal );
        } else if ( widthCV.isPercentOrCalc() ) {
            return layoutBox.applyBoxSizing(
                    widthCV.resolve( isHorizontal ? containingHeight : layoutBox.getPercentageReferenceWidth(containingHeight) ),
                    isHorizontal
            );
        } else {
            return resolveIntrinsicWidth(layoutBox, widthCV, containingHeight, isLeft, isHorizontal, 0.0F);
        }
    }

    /**
     * Resolves a size using the element's specified length.
     *
     * <ul>
     *   <li>Returns the default for `auto` and `none`.</li>
     *   <li>Resolves percentages only if the containing block size is definite.</li>
     *   <li>Resolves intrinsic sizing keywords.</li>
     * </ul>
     *
     * @param layoutBox       Box to resolve.
     * @param specifiedLength Specified size value.
     * @param containingWidth Percentage reference size.
     * @param useWidthRef     Whether intrinsic widths may be computed.
     * @param isPercentRef    Whether the value is a vertical size (uses the reference size directly).
     * @param defaultWidth    Fallback dimension when the value is `auto` or `none`.
     * @return The resolved dimension.
     */
    public float resolveLength(final BlockBox layoutBox, final CssValue specifiedLength, final float containingWidth, final boolean useWidthRef, final boolean isPercentRef, final float defaultWidth) {

        // NaN is the usual default from applyMinMaxSizes, so isUnitTwo, isUnitOne and unresolvable
        // percentages all come out as non-finite there.
        if (specifiedLength.isUnitTwo() || specifiedLength.isUnitOne() ) return defaultWidth;
        if (specifiedLength.isPixels() ) {
            return layoutBox.applyBoxSizing( specifiedLength.number, isPercentRef);
        } else if ( specifiedLength.isPercentOrCalc()) {
            // A percentage against an indefinite containing block is not resolved, and the default
            // is returned instead.
            if( layoutBox.hasCBWithDefiniteSize( useWidthRef, isPercentRef) ) {
                return layoutBox.applyBoxSizing( specifiedLength.resolve(
                        isPercentRef ? containingWidth : layoutBox.getPercentageReferenceWidth(containingWidth)
                ), isPercentRef);
            }
            return defaultWidth;
        }
        return resolveIntrinsicWidth(layoutBox, specifiedLength, containingWidth, useWidthRef, isPercentRef, defaultWidth);
    }

    /**
     * Resolves intrinsic sizing keywords, factoring in replaced-element intrinsic sizes.
     *
     * @param layoutBox       Box being resolved.
     * @param specifiedLength Specified width or height keyword.
     * @param containingWidth Containing block width.
     * @param useWidthRef     Whether intrinsic widths may be computed.
     * @param isPercentRef    Whether the value is a vertical size.
     * @param defaultWidth    Value returned when no keywords apply.
     * @return Resolved dimension value.
     */
    private float resolveIntrinsicWidth(final BlockBox layoutBox, final CssValue specifiedLength, final float containingWidth, final boolean useWidthRef, final boolean isPercentRef, final float defaultWidth) {

        if ( specifiedLength.isKeywordTwoD() ) {
            if ( layoutBox.isReplacedElement() ) {
                return resolveReplacedSize(layoutBox, isPercentRef, defaultWidth);
            }
            // Intrinsic content widths are only computed for the horizontal axis and only when
            // useWidthRef allows it. Vertical keywords on non-replaced boxes fall through to the
            // default.
            if ( useWidthRef && !isPercentRef) {
                return toolkit.getMinMaxWidthToolkit().computeWidth(layoutBox, containingWidth, true, BlockBox.BoxArea.CONTENT_BOX);
            }
        } else if (specifiedLength.isKeywordOneB()) {
            if ( layoutBox.isReplacedElement() ) {
                return resolveReplacedSize(layoutBox, isPercentRef, defaultWidth);
            }
            if ( useWidthRef && ! isPercentRef) {
                return toolkit.getMinMaxWidthToolkit().getBoxWidth(layoutBox, containingWidth, BlockBox.BoxArea.CONTENT_BOX);
            }
        }
        return defaultWidth;
    }

    /**
     * Returns either the horizontal or vertical intrinsic size of a replaced element.
     * If there is no intrinsic size in the desired direction, the passed in `defaultWidth` value is returned.
     *
     * @param layoutBox    the replaced element
     * @param isPercentRef whether to return the vertical (true) or horizontal (false) size
     * @param defaultWidth the default size in the desired direction
     * @return the horizontal or vertical intrinsic size
     */
    private float resolveReplacedSize(final BlockBox layoutBox, final boolean isPercentRef, final float defaultWidth) {

        ReplacedElement replacedElement = layoutBox.getReplacedElement();
        if (replacedElement != null) {
            if (isPercentRef) {
                return replacedElement.hasIntrinsicHeight() ? replacedElement.getIntrinsicHeight() : defaultWidth;
            } else {
                return replacedElement.hasIntrinsicWidth() ? replacedElement.getIntrinsicWidth() : defaultWidth;
            }
        }
        return defaultWidth;
    }

    /**
     * Updates all offsets, margins, padding, and sizes on the given layout box to their
     * final used values.
     *
     * @param layoutBox the box to lay out
     */
    /**
     * Whether the box's width is its content width: plain (not independent) non-replaced inline
     * boxes, whose width layoutBox leaves alone, and the view root, as wide as its widest row of pages.
     */
    public boolean usesContentWidth(BlockBox layoutBox) {
        return (layoutBox.isInline() && !layoutBox.isIndependentInline() && !layoutBox.isReplacedElement()) || layoutBox.isViewRoot();
    }

    /**
     * Whether the box's height is its content height: an auto height on a box that is neither
     * replaced nor an undividable container (those take their intrinsic or page size), except a
     * column, whose height is that of its content, and the continuous box, as tall as the document
     * it holds.
     */
    public boolean usesContentHeight(BlockBox layoutBox) {
        return layoutBox.getHeightLength().isUnitTwo() && !layoutBox.isReplacedElement()
                && (!layoutBox.isUndividableContainerBox() || layoutBox.isColumnBox() || layoutBox.isContinuousBox());
    }

    public void layoutBox(BlockBox layoutBox) {

        // Boxes already at UpdateLevel.NORMAL are skipped, so calling this again for an unchanged
        // box does nothing.
        if (layoutBox.getLayoutState() == UpdateLevel.NORMAL) return;

        // use containing block for percentage width and margins
        final BoxRect containingBlock = layoutBox.getContainingBlock();
        final float containingWidth = containingBlock.width;
        final float containingHeight = containingBlock.height;

        // prepareForLayout runs before any value is written, and margins and padding are resolved
        // before sizes. Later steps read getSurroundingAreaWidth and the margin box size.
        layoutBox.prepareForLayout();

        applyMarginsAndPadding(layoutBox, containingWidth, containingHeight);

        // Min and max limits must be set before the size passes below, because those passes clamp
        // against them.
        applyMinMaxSizes(layoutBox, containingWidth, containingHeight);

        // Insets are only resolved for positioned boxes. For other boxes, getLeft and getRight
        // keep whatever value they already had.
        if (layoutBox.isPositioned()) {
            applyOffsets(layoutBox, containingWidth, containingHeight);
        }

        if (layoutBox.isReplacedElement()) {
            // A replaced element goes through the general block sizing if either axis is not
            // isUnitTwo. Only when both are isUnitTwo are the intrinsic size and aspect ratio
            // applied.
            if ( layoutBox.getWidthLength().isUnitTwo() == false || layoutBox.getHeightLength().isUnitTwo() == false ) {
                // width or height specified
                applyBlockSizes(layoutBox, containingWidth, containingHeight);
            } else {
                // both width and height auto
                applyReplacedSizes(layoutBox, containingWidth, containingHeight);
            }
        } else if ( layoutBox.isUndividableContainerBox()) {
            if (layoutBox.isPageBox()) {
                // A page box ignores its containing block and takes the page size.
                applyRootPageSize((PageBox)layoutBox);
            } else if (layoutBox.isColumnBox()
                    || layoutBox.isRegionFlowContentBox()
                    || layoutBox.isContinuousBox() ) {
                fitWidthToContainer(layoutBox, containingWidth);
            }
        } else {
            applyBlockSizes(layoutBox, containingWidth, containingHeight);
        }
    }

    /**
     * Resolves and applies margins and padding.
     *
     * <p>Vertical edges resolve against the containing block width, except for page boxes,
     * which use the containing block height.</p>
     *
     * @param layoutBox        Box being laid out.
     * @param containingWidth  Percentage reference width for horizontal edges.
     * @param containingHeight Percentage reference height for vertical edges of page boxes.
     */
    public void applyMarginsAndPadding(BlockBox layoutBox, float containingWidth, float containingHeight) {

        // For non-page boxes, vertical margins and padding use the width as their percentage
        // reference. Example: 10% top padding in a 600 wide block is 60, whatever the height.
        if ( ! layoutBox.isPageBox() )  // percentages of vertical edges refer to the width
            containingHeight = containingWidth;
        layoutBox.setMarginTop( layoutBox.getMarginTopLength().resolve(containingHeight));
        layoutBox.setMarginBottom(layoutBox.getMarginBottomLength().resolve(containingHeight));
        layoutBox.setMarginLeft(layoutBox.getMarginLeftLength().resolve(containingWidth));
        layoutBox.setMarginRight(layoutBox.getMarginRightLength().resolve(containingWidth));
        layoutBox.setPaddingTop(layoutBox.getPaddingTopLength().resolve(containingHeight));
        layoutBox.setPaddingBottom(layoutBox.getPaddingBottomLength().resolve(containingHeight));
        layoutBox.setPaddingLeft(layoutBox.getPaddingLeftLength().resolve(containingWidth));
        layoutBox.setPaddingRight(layoutBox.getPaddingRightLength().resolve(containingWidth));
    }

    /**
     * Resolves `min-width`, `max-width`, `min-height`, and `max-height`, adjusting for replaced
     * element intrinsic ratios where needed.
     *
     * @param layoutBox        Box being laid out.
     * @param containingWidth  Percentage reference width for horizontal values.
     * @param containingHeight Percentage reference height for vertical values.
     */
    public void applyMinMaxSizes(BlockBox layoutBox, float containingWidth, float containingHeight) {

        // NaN marks "no limit". It flows into the intrinsic-ratio fill-in below and is then mapped
        // to 0 or to hasMax=false.
        float fMinW = resolveLength( layoutBox, layoutBox.getMinWidthLength(), containingWidth, true,false, Float.NaN);
        float fMaxW = resolveLength( layoutBox, layoutBox.getMaxWidthLength(), containingWidth, true,false, Float.NaN);
        float fMinH = resolveLength( layoutBox, layoutBox.getMinHeightLength(), containingHeight, true,true, Float.NaN);
        float fMaxH = resolveLength( layoutBox, layoutBox.getMaxHeightLength(), containingHeight, true,true, Float.NaN);

        // With an intrinsic ratio, a missing limit on one axis is derived from the limit on the
        // other axis. This is skipped when that axis already has a definite size.
        if ( layoutBox.isReplacedElement() && toolkit.getReplacedElementToolkit().hasIntrinsicSize( layoutBox ) ) {
            if ( ! Float.isFinite(fMinW) && Float.isFinite(fMinH) && ! layoutBox.isWidthDefinite(true) ) {
                fMinW = toolkit.getReplacedElementToolkit().widthFromHeight( layoutBox.getReplacedElement(), fMinH );
                if ( Float.isFinite(fMaxW) ) {
                    // The derived minimum is capped by an existing maximum, so the pair stays
                    // ordered.
                    fMinW = Math.min(fMinW, fMaxW);
                }
            }
            if ( ! Float.isFinite(fMaxW) && Float.isFinite(fMaxH) && ! layoutBox.isWidthDefinite(true) ) {
                fMaxW = toolkit.getReplacedElementToolkit().widthFromHeight( layoutBox.getReplacedElement(), fMaxH );
                if ( Float.isFinite(fMinW) ) {
                    // The derived maximum is raised to an existing minimum for the same reason.
                    fMaxW = Math.max(fMaxW, fMinW);
                }
            }
            if ( ! Float.isFinite(fMinH) && Float.isFinite(fMinW) && ! layoutBox.isHeightDefinite(true) ) {
                fMinH = toolkit.getReplacedElementToolkit().heightFromWidth( layoutBox.getReplacedElement(), fMinW );
                if ( Float.isFinite(fMaxH) ) {
                    fMinH = Math.min(fMinH, fMaxH);
                }
            }
            if ( ! Float.isFinite(fMaxH) && Float.isFinite(fMaxW) && ! layoutBox.isHeightDefinite(true) ) {
                fMaxH = toolkit.getReplacedElementToolkit().heightFromWidth( layoutBox.getReplacedElement(), fMaxW );
                if ( Float.isFinite(fMinH) ) {
                    fMaxH = Math.max(fMaxH, fMinH);
                }
            }
        }
        // A missing minimum becomes 0. A missing maximum is recorded with hasMaxWidth false, and
        // the stored 0 must not be read as a limit.
        layoutBox.setMinWidth(Float.isFinite(fMinW) ? fMinW : 0);
        if ( Float.isFinite( fMaxW ) ) {
            // When the maximum is below the minimum, the minimum wins.
            layoutBox.setMaxWidth( Math.max( fMaxW, layoutBox.getMinWidth() ));
            layoutBox.setHasMaxWidth( true );
        } else {
            layoutBox.setMaxWidth(0);
            layoutBox.setHasMaxWidth( false );
        }
        layoutBox.setMinHeight(Float.isFinite(fMinH) ? fMinH : 0);
        if ( Float.isFinite( fMaxH ) ) {
            layoutBox.setMaxHeight( Math.max( fMaxH, layoutBox.getMinHeight() ));
            layoutBox.setHasMaxHeight( true );
        } else {
            layoutBox.setMaxHeight(0);
            layoutBox.setHasMaxHeight( false );
        }
    }

    private float getClampedWidth(BlockBox layoutBox) {

        float clampedWidth = layoutBox.getWidth();
        if ( layoutBox.hasMaxWidth() ) {
            clampedWidth = Math.min(clampedWidth, layoutBox.getMaxWidth());
        }
        // The minimum is applied last, so it overrides the maximum when the two conflict.
        return Math.max(clampedWidth, layoutBox.getMinWidth());
    }

    private float getClampedHeight(BlockBox layoutBox) {

        float clampedHeight = layoutBox.getHeight();
        if ( layoutBox.hasMaxHeight() ) {
            clampedHeight = Math.min(clampedHeight, layoutBox.getMaxHeight());
        }
        return Math.max(clampedHeight, layoutBox.getMinHeight());
    }

    /**
     * Resolves and applies positioned offsets (top, right, bottom, left) for positioned boxes.
     *
     * @param layoutBox        Box being laid out.
     * @param containingWidth  Percentage reference width for horizontal offsets.
     * @param containingHeight Percentage reference height for vertical offsets.
     */
    private void applyOffsets(BlockBox layoutBox, float containingWidth, float containingHeight) {

        layoutBox.setTop(layoutBox.getTopLength().resolve(containingHeight));
        layoutBox.setBottom(layoutBox.getBottomLength().resolve(containingHeight));
        layoutBox.setLeft(layoutBox.getLeftLength().resolve(containingWidth));
        layoutBox.setRight(layoutBox.getRightLength().resolve(containingWidth));
    }

    /**
     * Resolves the specified `width` and `height` into used `w` and `h`.
     *
     * @param layoutBox        Box being laid out.
     * @param containingWidth  Percentage reference width for the horizontal size.
     * @param containingHeight Percentage reference height for the vertical size.
     */
    private void applyWidthAndHeight(BlockBox layoutBox, float containingWidth, float containingHeight) {

        boolean pageMarginBox = ( layoutBox.isPageMarginBox() && ! layoutBox.isAbsolutelyPositioned() );
        final CssValue widthCV = layoutBox.getWidthLength();
        final CssValue heightCV = layoutBox.getHeightLength();

        // A page-margin box in normal flow keeps an isUnitTwo size untouched. Its size is resolved
        // later by applyPageMarginBoxWidth.
        if ( ! pageMarginBox || ! widthCV.isUnitTwo() ) {
            layoutBox.setWidth( resolveLengthWidth( layoutBox, widthCV, containingWidth, false, true) );
        }
        if ( ! pageMarginBox || ! heightCV.isUnitTwo() ) {
            // The height passes true as isHorizontal, so a percentage uses containingHeight
            // directly.
            layoutBox.setHeight( resolveLengthWidth( layoutBox, heightCV, containingHeight, true, true) );
        }
    }

    /**
     * Applies sizing rules, clamping to min/max limits and adjusting alignment and
     * replaced-element constraints.
     *
     * @param layoutBox        Box being laid out.
     * @param containingWidth  Percentage reference width for horizontal values.
     * @param containingHeight Percentage reference height for vertical values.
     */
    private void applyBlockSizes(BlockBox layoutBox, float containingWidth, float containingHeight) {

        // set raw width and height first
        applyWidthAndHeight(layoutBox, containingWidth, containingHeight);
        // fillV and fillH record whether width or height is isUnitTwo. A clamp below clears fillV,
        // so the later passes treat the width as fixed.
        boolean fillV = layoutBox.getWidthLength().isUnitTwo();
        boolean fillH = layoutBox.getHeightLength().isUnitTwo();

        // now adjust width and height for min/max values
        applyHorizontalWidth(layoutBox, containingWidth, fillV );
        // Tables are excluded because their table layout has already applied min and max. Clamping
        // again would change the computed table width.
        if (layoutBox.hasMaxWidth() && layoutBox.getWidth() > layoutBox.getMaxWidth() && ! layoutBox.isTable() ) {  // table already had re-applied min/max widths --> ignore
            layoutBox.setWidth( layoutBox.getMaxWidth() );
            // The horizontal pass runs again after the clamp, so margins and alignment offsets
            // match the new width.
            applyHorizontalWidth(layoutBox, containingWidth, false);
            fillV = false;  // width fully defined now
        }
        if (layoutBox.getWidth() < layoutBox.getMinWidth() && ! layoutBox.isTable() ) {  // table already had re-applied min/max widths --> ignore
            layoutBox.setWidth( layoutBox.getMinWidth() );
            applyHorizontalWidth(layoutBox, containingWidth,false);
            fillV = false;  // width fully defined now
        }

        // The height pass runs only after the width is final, because replaced and flex heights
        // can be derived from the width.
        applyVerticalHeight(layoutBox, containingHeight, fillV, fillH);
        // The clamp order matches the width: first the maximum, then the minimum. The minimum
        // therefore wins in a conflict.
        if (layoutBox.hasMaxHeight() && layoutBox.getHeight() > layoutBox.getMaxHeight()) {
            layoutBox.setHeight( layoutBox.getMaxHeight() );
            applyVerticalHeight(layoutBox, containingHeight, fillV, false);
        }
        if (layoutBox.getHeight() < layoutBox.getMinHeight() ) {
            layoutBox.setHeight( layoutBox.getMinHeight() );
            applyVerticalHeight(layoutBox, containingHeight, fillV, false);
        }
    }

    //-----------------------------------------------------------------------------------------------
    // applyHorizontalWidth
    //-----------------------------------------------------------------------------------------------

    /**
     * Applies specified/available/intrinsic widths based on formatting context rules.
     * Applies auto margins and resolves offsets (left/right) if required.
     *
     * @param layoutBox       Box being laid out.
     * @param containingWidth Containing block width.
     * @param fillV           Whether the width is auto.
     */
    private void applyHorizontalWidth(BlockBox layoutBox, float containingWidth, boolean fillV) {

        // special handling for table wrapper
        if (layoutBox.isTableWrapper()) {
            // A wrapper without captioned content keeps fillV unchanged and is sized by the normal
            // rules below.
            final TableBox table = (TableBox) layoutBox.getCaptionedContent();
            if ( table != null ) {
                layoutBox.setWidth( table.getSharedTableData().getBoxMinWidth( layoutBox, containingWidth ));
                // outer width fully resolved (table + caption side)
                fillV = false;
            }
        }
        if ( layoutBox.isInline() ) {
            if ( layoutBox.isIndependentInline()) {
                // auto width of independent inline boxes (inline-table, inline-block) is shrink-to-fit
                if ( fillV ) {
                    layoutBox.setWidth( toolkit.getMinMaxWidthToolkit().getPreferredWidth(layoutBox, containingWidth ) );
                }
            } else if ( layoutBox.isReplacedElement() ) {
                applyReplacedWidth(layoutBox, fillV );
            } // NOTE: no action required for inlines & text
        } else if ( layoutBox.isBlock() && layoutBox.isNormalFlow()
                || layoutBox.isFootnoteArea()
                || layoutBox.isPageFloat() || layoutBox.isPageFloatArea()) {
            applyHorizontalFlow(layoutBox, containingWidth, fillV, false, layoutBox.getUsedJustifySelf() );
        } else if ( layoutBox.isFloatedBox() ) {
            if ( layoutBox.isReplacedElement() == false ) {
                if ( fillV ) {
                    // auto width of floated non-replaced elements is shrink-to-fit
                    layoutBox.setWidth( toolkit.getMinMaxWidthToolkit().getPreferredWidth(layoutBox, containingWidth ) );
                }
            } else {
                applyReplacedWidth(layoutBox, fillV );
            }
        } else if (layoutBox.isAbsolutelyPositioned()) {
            applyAbsoluteHorizontal(layoutBox, containingWidth, fillV);
        } else if ( layoutBox.isFlexItem()) {
            applyFlexWidth( (FlexItem) layoutBox, containingWidth, fillV);
        } else if ( layoutBox.isGridItem()) {
            applyGridWidth( (GridItemBox)layoutBox,containingWidth, fillV );
        } else if ( layoutBox.isTableCell() ) {
            // The cell width already includes border and padding, so the surrounding area is
            // subtracted to get the content width.
            layoutBox.setWidth( ( (TableCellBox)layoutBox ).getSpanWidth() - layoutBox.getSurroundingAreaWidth()  );
        } else if ( layoutBox.isTableRow() ) {
            TrackList cols = ( (TableRowBox2)layoutBox ).getTable().getSharedTableData().getColumnTrackList();
            // With at least one column, the spacing is removed twice, otherwise once. Example:
            // total 300 and spacing 5 with three columns gives 290.
            final int thinstrokes = cols.getTrackCount() >= 1 ? 2 : 1;
            layoutBox.setWidth(cols.getCurrentOffset() - cols.getGap() * thinstrokes );
        } else if ( layoutBox.isTableRowGroup() ) {
            TrackList cols = ( (RowGroupBox)layoutBox ).getTable().getSharedTableData().getColumnTrackList();
            final int thinstrokes = cols.getTrackCount() >= 1 ? 2 : 1;
            layoutBox.setWidth(cols.getCurrentOffset() - cols.getGap() * thinstrokes );
        } else if ( layoutBox.isPageMarginBox() ) {
            applyPageMarginBoxHorizontal( (MarginBox)layoutBox, containingWidth );
        }
    }

    //-----------------------------------------------------------------------------------------------
    // SECTION - applyVerticalHeight
    //-----------------------------------------------------------------------------------------------

    /**
     * Applies specified/available/intrinsic heights based on formatting context rules.
     * Applies auto margins and resolves offsets (top/bottom) if required.
     *
     * @param layoutBox        Box being laid out.
     * @param containingHeight Containing block height.
     * @param fillV            Whether the width is auto.
     * @param fillH            Whether the height is auto.
     */
    private void applyVerticalHeight(BlockBox layoutBox, float containingHeight, boolean fillV, boolean fillH) {

        // Flex and grid items are checked before the replaced and positioned cases, so their
        // container logic takes precedence.
        if ( layoutBox.isFlexItem()) {
            applyFlexHeight( (FlexItem) layoutBox, containingHeight, fillV, fillH);
        } else if ( layoutBox.isGridItem()) {
            applyGridHeight( (GridItemBox)layoutBox, containingHeight, fillV, fillH);
        } else if ( layoutBox.isReplacedElement()
                && ( ( layoutBox.isInline() ||
                layoutBox.isBlock() && layoutBox.isNormalFlow()) ||
                layoutBox.isFloatedBox() || layoutBox.isPageFloat() )) {
            applyReplacedHeight(layoutBox, fillV, fillH);
        } else if (layoutBox.isAbsolutelyPositioned()) {
            applyVerticalFlow(layoutBox, containingHeight, fillV, fillH);
        } else if ( layoutBox.isPageMarginBox() ) {
            applyPageMarginBoxVertical( (MarginBox)layoutBox, containingHeight );
        } else if ( layoutBox.isTableCell() ) {
            final TableCellBox tableCell = (TableCellBox)layoutBox;
            // A cell height is only applied once the row height is known. Before that, the height
            // from applyWidthAndHeight stays.
            if ( tableCell.isRowHeightKnown() ) {
                applyTableCellHeight(tableCell,false);
            }
        }
    }

    /**
     * Applies normal-flow horizontal sizing with justify-self support:
     * - stretches or shrinks the width to fit
     * - applies auto margins
     * - aligns the box in accordance with its justify-self value
     *
     * @param layoutBox       Box being sized horizontally.
     * @param containingWidth Containing block width.
     * @param fillV           Whether the width is auto.
     * @param fillH           Whether replaced elements are sized like non-replaced ones.
     * @param defaultJustify  Justify-self value of the layout box.
     */
    private void applyHorizontalFlow(BlockBox layoutBox, float containingWidth, boolean fillV, boolean fillH, AlignmentResolver.Alignment defaultJustify) {

        // fillH true makes a replaced element take the non-replaced path. The grid code uses this
        // for replaced items without an intrinsic size.
        if ( layoutBox.isReplacedElement() && fillH == false ) {
            if ( isSelfAlignedSafely(layoutBox,defaultJustify,fillV) ) {
                // stretch to available width
                layoutBox.setWidth(containingWidth - layoutBox.getSurroundingAreaWidth());
            } else {
                applyReplacedWidth(layoutBox,fillV );
            }
            applyAlignedMargins(layoutBox, containingWidth, defaultJustify);
        } else {
            if ( layoutBox.isTable() ) {
                final TableBox table = (TableBox) layoutBox;
                // The table layout returns the outer width including the caption side, so it is
                // not stretched again below.
                layoutBox.setWidth( table.getSharedTableData().getBoxMinWidth( table,containingWidth ));
                fillV = false;  // outer width fully resolved (table + caption side)
            }
            // Any justify other than stretch makes an isUnitTwo width shrink-to-fit. After that
            // the width counts as fixed, so auto margins are resolved.
            if ( ! defaultJustify.isStretch() && fillV ) {
                // not stretched: shrink-to-fit
                layoutBox.setWidth(toolkit.getMinMaxWidthToolkit().getPreferredWidth(layoutBox, containingWidth ));
                fillV = false;
            }
            if ( fillV ) {
                fitWidthToContainer(layoutBox, containingWidth);
            } else {
                applyAlignedMargins(layoutBox, containingWidth, defaultJustify);
            }
        }
        // The X offset is applied in every branch, after the width and margins are final.
        applyAlignOffsetX(layoutBox, defaultJustify, containingWidth);
    }

    /**
     * Sizes a replaced element whose width and height are both auto and applies the aspect ratio.
     *
     * @param layoutBox        Box being sized.
     * @param containingWidth  Containing block width for horizontal percentages.
     * @param containingHeight Containing block height for vertical percentages.
     */
    private void applyReplacedSizes(BlockBox layoutBox, float containingWidth, float containingHeight) {

        ReplacedElement replacedElement = layoutBox.getReplacedElement();
        boolean fillV = true;
        // Flex items and elements with any intrinsic dimension, or without a positive intrinsic
        // size, are sized by the usual replaced rules. Only the remaining case fills the
        // container.
        if ( layoutBox.isFlexItem()
                || replacedElement.hasIntrinsicWidth()
                || replacedElement.hasIntrinsicHeight()
                || ! toolkit.getReplacedElementToolkit().hasPositiveIntrinsicSize( replacedElement )) {
            applyHorizontalWidth(layoutBox,containingWidth, true );
            // A flex item's width is then treated as fixed, so its height is derived from the
            // width rather than from an intrinsic height.
            if ( layoutBox.isFlexItem() ) fillV = false;
        } else {
            // no intrinsic size: fill the available width
            fitWidthToContainer(layoutBox,containingWidth);
            fillV = false;
        }
        applyVerticalHeight( layoutBox, containingHeight, fillV, true );
        // The aspect ratio is applied after both axes, so min and max limits are enforced while
        // the ratio is kept.
        applyReplacedAspectRatio(layoutBox);
        // the width may have changed: auto margins and offsets are placed again for it, as
        // applyBlockSizes does after its clamps
        applyHorizontalWidth(layoutBox, containingWidth, false);
    }

    void applyReplacedAspectRatio(BlockBox layoutBox) {

        final ReplacedElementManager toolkit = this.toolkit.getReplacedElementToolkit();
        // Without an intrinsic size, there is no ratio to keep, and the sizes stay as they are.
        if ( ! toolkit.hasIntrinsicSize(layoutBox) ) {
            return;
        }

        SizeConstraints constraints = new SizeConstraints();
        constraints.width = layoutBox.getWidth();
        constraints.height = layoutBox.getHeight();
        constraints.minWidth = layoutBox.getMinWidth();
        constraints.minHeight = layoutBox.getMinHeight();
        constraints.hasMaxWidth = layoutBox.hasMaxWidth();
        constraints.hasMaxHeight = layoutBox.hasMaxHeight();
        constraints.maxWidth = layoutBox.getMaxWidth();
        constraints.maxHeight = layoutBox.getMaxHeight();
        constraints.hasRatio = true;
        constraints.ratio = toolkit.getAspectRatio( layoutBox );

        applyAspectRatioConstraints( constraints );
        layoutBox.setWidth( constraints.width );
        layoutBox.setHeight( constraints.height );
    }

    /**
     * Applies aspect-ratio sizing constraints to width/height.
     *
     * @param constraints Constraint data describing the size, limits, and ratio.
     */
    public void applyAspectRatioConstraints(SizeConstraints constraints) {

        if ( ! constraints.hasRatio ) {
            return;
        }
        float fW = constraints.width;
        float fH = constraints.height;
        float fMinW = constraints.minWidth;
        // The fallback maximum only has to exceed any real size. It is never written back, because
        // only width and height are copied out of the constraints.
        float fMaxW = constraints.hasMaxWidth
                ? constraints.maxWidth
                : 2.1474836E09F;  // no maximum
        float fMinH = constraints.minHeight;
        float fMaxH = constraints.hasMaxHeight
                ? constraints.maxHeight
                : 2.1474836E09F;  // no maximum

        // ensure that maximum sizes are not smaller than minimum sizes (min-property overrides max-property if that happens)
        fMaxW = Math.max(fMinW, fMaxW);
        fMaxH = Math.max(fMinH, fMaxH);

        // Both limits are exceeded. The smaller factor is the bigger violation, so that axis is
        // pinned to its maximum and the other is scaled by the same factor. Example: 400x200 with
        // max 200x150 gives fX 0.5 and fY 0.75, so the result is 200x100.
        if (fW > fMaxW && fH > fMaxH) {
            // keep aspect-ratio and smaller violation
            float fX = fMaxW / fW;
            float fY = fMaxH / fH;
            if (fX <= fY) {
                constraints.width =  fMaxW;
                constraints.height =  Math.max(fMinH, fX * fH);
            } else {
                constraints.width =  Math.max(fMinW, fY * fW);
                constraints.height =  fMaxH;
            }
        } else if ( fW < fMinW && fH < fMinH ) {
            // keep aspect-ratio and smaller violation
            float fX = fMinW / fW;
            float fY = fMinH / fH;
            if (fX <= fY) {
                constraints.width =  Math.min(fMaxW, fY * fW);
                constraints.height =  fMinH;
            } else {
                constraints.width =  fMinW;
                constraints.height =  Math.min(fMaxH, fX * fH);
            }
        } else if ( fW < fMinW ) {
            // preserve minimum w, adjust h if max h allows it, otherwise stick to max h
            constraints.width =  fMinW;
            if ( fH > fMaxH ) {
                constraints.height =  fMaxH;
            } else {
                // A ratio of zero is replaced by infinity so the division yields 0 instead of
                // infinity, and the height then falls back to Math.min with fMaxH.
                float fTemp = fMinW / ( constraints.ratio != 0.f ? constraints.ratio : Float.POSITIVE_INFINITY );
                constraints.height =  Math.min( fTemp, fMaxH );
            }
        } else if ( fW > fMaxW ) {
            // preserve maximum w, adjust h if min h allows it, otherwise stick to min h
            constraints.width =  fMaxW;
            if ( fH < fMinH ) {
                constraints.height =  fMinH;
            } else {
                float fTemp = fMaxW / ( constraints.ratio != 0.f ? constraints.ratio : Float.POSITIVE_INFINITY );
                constraints.height =  Math.max( fTemp, fMinH );
            }
        } else if ( fH > fMaxH ) {
            // preserve maximum h, adjust w if min w allows it, otherwise stick to min w
            constraints.width =  Math.max( fMaxH * constraints.ratio, fMinW );
            constraints.height =  fMaxH;
        } else if ( fH < fMinH ) {
            // preserve minimum h, adjust w if max w allows it, otherwise stick to max w
            constraints.width =  Math.min( fMinH * constraints.ratio, fMaxW );
            constraints.height =  fMinH;
        }
    }

    private void applyReplacedWidth(BlockBox layoutBox, boolean fillV) {

        if (fillV) {
            ReplacedElementManager toolkit = this.toolkit.getReplacedElementToolkit();
            ReplacedElement replacedElement = layoutBox.getReplacedElement();
            boolean fillH = layoutBox.getHeightLength().isUnitTwo();
            // For a flex item whose height is still to be resolved, the height is treated as
            // fixed, so the width is derived through the ratio.
            if ( fillH && layoutBox.isFlexItem()) fillH = ! ( (FlexItem)layoutBox ).needsResolution( true );
            if ( fillH && replacedElement.hasIntrinsicWidth()) {
                /* h = auto -> use intrinsic size */
                layoutBox.setWidth( toolkit.getIntrinsicWidthPx(layoutBox));
            } else if ( !fillH && toolkit.hasPositiveIntrinsicSize( replacedElement ) ||
                    fillH && ! replacedElement.hasIntrinsicWidth()
                            && replacedElement.hasIntrinsicHeight()
                            && toolkit.hasPositiveIntrinsicSize( replacedElement )) {
                /* derive w from h using the intrinsic ratio */
                layoutBox.setWidth( toolkit.widthFromHeight(replacedElement, getClampedHeight(layoutBox)));
            } else if ( ! toolkit.isInnerXHTML(replacedElement)) {
                /*
                 * no intrinsic w + h + aspect ratio:
                 * --> set w:h := 2:1
                 */
                layoutBox.setWidth( this.toolkit.getCorePixel( 300.f ));
            }
        }
    }

    /**
     * Returns whether the height is still open, so flex and grid callers know if a later pass must
     * size it.
     */
    private boolean applyReplacedHeight( BlockBox lb, boolean fillV, boolean fillH) {

        if(fillH) {
            ReplacedElementManager toolkit = this.toolkit.getReplacedElementToolkit();
            ReplacedElement replacedElement = lb.getReplacedElement();
            if(fillV && replacedElement.hasIntrinsicHeight()) {
                /* w = auto --> use intrinsic size */
                lb.setHeight( toolkit.getIntrinsicHeightPx(lb) );
                fillH = false;
            }else {
                if(toolkit.hasPositiveIntrinsicSize(replacedElement)) {
                    // The height comes from the width when the width is fixed, or when the element
                    // has an intrinsic width and no intrinsic height.
                    if(!fillV ||
                            !(replacedElement.hasIntrinsicHeight() || !replacedElement.hasIntrinsicWidth()) ) {
                        /* derive h from w using the intrinsic ratio */
                        lb.setHeight( toolkit.heightFromWidth( replacedElement, getClampedWidth(lb) ) );
                        fillH = false;
                    }
                }
                if(fillH && !toolkit.isInnerXHTML(replacedElement) ) {
                    /* no intrinsic w + h + aspect ratio:
                     * --> set w:h := 2:1
                     */
                    lb.setHeight( this.toolkit.getCorePixel( 150.f ) );
                    fillH = false;
                }
            }
        }
        return fillH;
    }

    //-----------------------------------------------------------------------------------------------
    // SECTION - applyTableCellHeight
    //-----------------------------------------------------------------------------------------------

    /**
     * Sets the height of a table cell from the cell height, minus its surrounding area.
     *
     * @param tableCellBox      cell to apply the height to
     * @param getMinimumMetrics whether to update the used sizes afterwards
     */
    public void applyTableCellHeight(TableCellBox tableCellBox, boolean getMinimumMetrics) {

        // The cell height includes border and padding, so they are subtracted to get the content
        // height.
        tableCellBox.setHeight( tableCellBox.getSpannedHeight() - tableCellBox.getSurroundingAreaHeight() );
        if ( getMinimumMetrics ) updateUsedSizes( tableCellBox );
    }

    //-----------------------------------------------------------------------------------------------
    // SECTION - applyFlexHeight / applyFlexWidth
    //-----------------------------------------------------------------------------------------------

    /**
     * Resolves the width of a flex item using the current layout stage, the flex basis and the
     * stretch behavior, including intrinsic-size handling for replaced items.
     *
     * @param box   the flex item to resolve
     * @param cw    the containing block width
     * @param fillH true if the width is auto and should be filled
     */
    private void applyFlexWidth(final FlexItem box, final float cw, final boolean fillH) {

        // Table wrappers inside flex containers are skipped here. Their width comes from the
        // wrapper branch of applyHorizontalWidth.
        if (box.isTableWrapper()) return;

        boolean fillW = fillH;
        if ( box.isRowContainer()) {
            // Column flex items only take their flex width once the cross size base stage is
            // reached. Row items take it at the base size stage.
            if (box.hasReachedStage( FlexItem.LayoutStage.S4_CROSS_SIZE_BASE ) ) {
                box.setWidth( box.getMainBaseSize() );
                fillW = false;
            }
        } else {
            if ( box.hasReachedStage( FlexItem.LayoutStage.S1_BASE_SIZE_DETERMINED ) ) {
                box.setWidth( box.getMainBaseSize() );
                fillW = false;
            } else {
                CssValue flexBasis = box.getEffectiveBasis( false );
                // In the early row stage, a flex-basis that is not isUnitTwo can only enlarge the
                // width, never shrink it.
                if ( ! flexBasis.isUnitTwo() ) {
                    // resolve flex-basis independently of width
                    float fW = box.applyBoxSizing( flexBasis.resolve( cw ), false );
                    if ( fW > box.getWidth() ) {
                        box.setWidth( fW );
                        fillW = false;
                    }
                }
            }
        }
        if (fillW) {
            FlexFlags flexItemData = box.getContainer().getFlexData();
            if ( ! flexItemData.isWrap()
                    && box.isRowContainer() && box.getUsedAlignSelf().isStretch()
                    && box.isAutoStretch() ) {
                // stretch nowrap columns to the containing block width
                box.setWidth(Math.max(cw - box.getSurroundingAreaWidth(), 0 ));
            } else {
                if (box.isReplacedElement()) {
                    applyReplacedWidth(box,fillW);
                } else {
                    // limit the shrink-to-fit width to the available width
                    box.setWidth(Math.min(toolkit.getMinMaxWidthToolkit().getPreferredWidth(box, cw),
                            Math.max(cw - box.getSurroundingAreaWidth(), 0)));
                }
            }
            // In a row container at the flexed stage, the main size is reapplied so that the new
            // width does not replace the flexed size.
            if ( flexItemData.isRow() && box.getLayoutStage() == FlexItem.LayoutStage.S2_MAIN_SIZE_FLEXED ) {
                box.reapplyMainSize();
            }
        }
    }

    private void applyFlexHeight(FlexItem box, float containingHeight, boolean fillV, boolean fillH) {

        if ( box.isRowContainer() ) {
            if ( box.hasReachedStage( FlexItem.LayoutStage.S1_BASE_SIZE_DETERMINED ) ) {
                box.setHeight( box.getCrossBaseSize() );
                fillH = false;
            } else if ( box.isReplacedElement() ) {
                fillH = applyReplacedHeight(box, fillV, fillH );
            }
        } else {
            if ( box.hasReachedStage( FlexItem.LayoutStage.S4_CROSS_SIZE_BASE ) ) {
                box.setHeight( box.getCrossBaseSize() );
                fillH = false;
            } else if ( box.isReplacedElement() ) {
                fillH = applyReplacedHeight( box, fillV, fillH );
            }
        }
    }

    /**
     * Sizes grid items horizontally, handling justify-self stretch and alignment offsets.
     *
     * @param gridItemBox     the grid item being sized
     * @param containingWidth the containing block width
     * @param fillV           whether the width is auto
     */
    private void applyGridWidth(GridItemBox gridItemBox, float containingWidth, boolean fillV) {

        AlignmentResolver.Alignment usedJustify = gridItemBox.getUsedJustifySelf();
        AlignmentResolver.Alignment defaultJustify = resolveGridJustify( gridItemBox, usedJustify );

        // A normal justify keeps the replaced path only for replaced items with an intrinsic size.
        // Any explicit justify sizes replaced items like non-replaced ones.
        if ( usedJustify.isNormal() ) {
            applyHorizontalFlow(gridItemBox,containingWidth,fillV,
                    ! gridItemBox.isReplacedElement() || ! toolkit.getReplacedElementToolkit().hasIntrinsicSize( gridItemBox ),
                    defaultJustify);
        } else {
            applyHorizontalFlow(gridItemBox,containingWidth,fillV, true, defaultJustify);
        }
    }

    /* handle default / stretch cases here */
    public AlignmentResolver.Alignment resolveGridJustify(GridItemBox gridItemBox, AlignmentResolver.Alignment defaultJustify) {

        if ( defaultJustify.isNormal() ) {
            // An auto margin on either side, or a replaced item with an intrinsic size, resolves a
            // normal justify to unsafe start and not to stretch.
            if ( gridItemBox.getMarginLeftLength().isUnitTwo() || gridItemBox.getMarginRightLength().isUnitTwo() ||
                    gridItemBox.isReplacedElement() && toolkit.getReplacedElementToolkit().hasIntrinsicSize( gridItemBox ) ) {
                // margin auto or replaced with intrinsic size => start
                defaultJustify = AlignmentResolver.Alignment.START_UNSAFE;
            } else if ( (gridItemBox.isTableWrapper() ? gridItemBox.getCaptionedContentWidthLength() : gridItemBox.getWidthLength() ).isUnitTwo() ) {
                // width auto => stretch
                defaultJustify = AlignmentResolver.Alignment.STRETCH;
            } else {
                defaultJustify = AlignmentResolver.Alignment.START_UNSAFE;
            }
        } else if ( defaultJustify.isStretch()
                && ( gridItemBox.getMarginLeftLength().isUnitTwo() || gridItemBox.getMarginRightLength().isUnitTwo() )) {
            // stretch with auto margins -> start
            defaultJustify = AlignmentResolver.Alignment.START_UNSAFE;
        }
        return defaultJustify;
    }

    /**
     * Sizes grid items vertically, handling align-self stretch and auto margins, then aligns the
     * item based on its align-self value.
     *
     * @param gridItemBox      the grid item being sized
     * @param containingHeight the containing block height
     * @param fillV            whether the width is auto
     * @param fillH            whether the height is auto
     */
    private void applyGridHeight(GridItemBox gridItemBox, float containingHeight, boolean fillV, boolean fillH) {

        if (gridItemBox.isReplacedElement()) {
            if ( fillH ) {
                // A grid item stretches vertically only when align-self is stretch, neither
                // vertical margin is isUnitTwo, and stretch is not suppressed.
                if (isGridItemAlignmentSafe(gridItemBox)) {
                    // stretch
                    gridItemBox.setHeight( containingHeight - gridItemBox.getSurroundingAreaHeight() );
                    applyVerticalMargins( gridItemBox, containingHeight);
                    fillH = false;
                } else {
                    // apply intrinsic size
                    fillH = applyReplacedHeight(gridItemBox, fillV, fillH);
                }
            }
        } else {
            if ( fillH ) {
                if ( isGridItemAlignmentSafe(gridItemBox)) {
                    gridItemBox.setHeight( containingHeight - gridItemBox.getSurroundingAreaHeight() );
                    applyVerticalMargins( gridItemBox, containingHeight );
                    fillH = false;
                }
            } else {
                applyVerticalMargins( gridItemBox, containingHeight);
            }
        }
        // fillH is passed on so that center and end alignment are not applied while the height is
        // still open. updateUsedSizes calls this again once the content is known.
        alignGridItemOffsetY( gridItemBox, gridItemBox.resolveAlignSelf( false ), containingHeight, fillH );
    }

    public boolean isGridItemAlignmentSafe(GridItemBox gridItemBox) {

        return gridItemBox.resolveAlignSelf( false).isStretch()
                && ! gridItemBox.getMarginTopLength().isUnitTwo()
                && ! gridItemBox.getMarginBottomLength().isUnitTwo()
                && ! gridItemBox.isPreLayout();
    }

    //-----------------------------------------------------------------------------------------------
    // SECTION - applyAbsoluteHorizontal
    //-----------------------------------------------------------------------------------------------

    /**
     * Resolves width, insets and margins of absolutely positioned boxes horizontally.
     *
     * @param layoutBox       the absolutely positioned box
     * @param containingWidth the containing block width
     * @param fillV           whether the width is auto
     */
    private void applyAbsoluteHorizontal(BlockBox layoutBox, float containingWidth, boolean fillV) {

        AlignmentResolver.Alignment defaultJustify = layoutBox.getUsedJustifySelf();

        if ( ! layoutBox.isReplacedElement() ) {
            applyBoxHorizontal(layoutBox,containingWidth,fillV, defaultJustify);
        } else {
            // A replaced element stretches only with stretch, an isUnitTwo width and no auto
            // horizontal margins. It then fills the space between the insets.
            if ( isSelfAlignedSafely(layoutBox,defaultJustify,fillV) ) {
                // stretch between the insets
                layoutBox.setWidth( containingWidth - layoutBox.getSurroundingAreaWidth() - layoutBox.getLeft() - layoutBox.getRight() );
                fillV = false;
            }
            applyAbsoluteHorizontalMargins(layoutBox,containingWidth, fillV, defaultJustify, defaultJustify.isStart() );
        }
        applyAlignOffsetXEnd(layoutBox, defaultJustify, containingWidth);
    }

    /**
     * Resolves horizontal insets and sizes for absolutely positioned non-replaced boxes.
     * Determines whether to shrink-to-fit, stretch to available space or use specified
     * insets/margins.
     *
     * @param layoutBox             the layout box to position horizontally
     * @param containingWidth       the containing block width
     * @param stretchToFitContainer true if the width is auto
     * @param defaultJustify        justify-self value
     */
    private void applyBoxHorizontal(BlockBox layoutBox, float containingWidth, boolean stretchToFitContainer, AlignmentResolver.Alignment defaultJustify) {

        // Any justify other than stretch shrinks an isUnitTwo width to fit between the insets. The
        // inset rules below then run as for a fixed width.
        if ( ! defaultJustify.isStretch() && stretchToFitContainer) {
            // shrink-to-fit within inset-defined available space
            float availableWidth = containingWidth - layoutBox.getLeft() - layoutBox.getRight();
            layoutBox.setWidth( toolkit.getMinMaxWidthToolkit().computeClampedWidth(layoutBox, containingWidth, availableWidth ));
            stretchToFitContainer = false;
        }
        boolean xlen = layoutBox.getLeftLength().isUnitTwo(); // check left separation
        boolean ylen = layoutBox.getRightLength().isUnitTwo(); // check right separation
        if ( stretchToFitContainer ) {
            if (xlen) {
                if (ylen) {
                    // With both insets isUnitTwo, the static position is taken on the start side
                    // of the containing block's direction. The opposite inset gets the rest of the
                    // space.
                    if (isLeftToRightFor(layoutBox)) {
                        // left = static position
                        float availableWidth = containingWidth - layoutBox.computeStaticPositionLeft();
                        layoutBox.setLeft( layoutBox.computeStaticPositionLeft()  );
                        layoutBox.setWidth( toolkit.getMinMaxWidthToolkit().computeClampedWidth(layoutBox, containingWidth, availableWidth ));
                        // The right inset is whatever remains after the margin box: 500 available
                        // and a 320 margin box leaves 180.
                        layoutBox.setRight( availableWidth - layoutBox.getMarginBoxWidth() );
                    } else {
                        // right = static position
                        float availableWidth = containingWidth - layoutBox.computeStaticPositionRight();
                        layoutBox.setRight( layoutBox.computeStaticPositionRight() );
                        layoutBox.setWidth( toolkit.getMinMaxWidthToolkit().computeClampedWidth(layoutBox, containingWidth, availableWidth ));
                        layoutBox.setLeft( availableWidth - layoutBox.getMarginBoxWidth() );
                    }
                } else {
                    float availableWidth = containingWidth - layoutBox.getRight();
                    layoutBox.setWidth( toolkit.getMinMaxWidthToolkit().computeClampedWidth(layoutBox, containingWidth, availableWidth ));
                    layoutBox.setLeft( availableWidth - layoutBox.getMarginBoxWidth() );
                }
            } else {
                if (ylen) {
                    float availableWidth = containingWidth - layoutBox.getLeft();
                    layoutBox.setWidth( toolkit.getMinMaxWidthToolkit().computeClampedWidth(layoutBox, containingWidth, availableWidth ));
                    layoutBox.setRight( availableWidth - layoutBox.getMarginBoxWidth() );
                } else {
                    // both insets specified: fill the space between them
                    fitWidthToContainer(layoutBox,containingWidth);
                }
            }
        } else { //no stretch
            if (xlen) {
                if (ylen) {
                    // left & right both auto --> static position
                    if ( isLeftToRightFor(layoutBox) || isStartAlignmentSafe(defaultJustify) ) {
                        layoutBox.setLeft( layoutBox.computeStaticPositionLeft());
                        layoutBox.setRight( containingWidth - layoutBox.getMarginBoxWidth() - layoutBox.getLeft() );
                    } else {
                        layoutBox.setRight( layoutBox.computeStaticPositionRight());
                        layoutBox.setLeft( containingWidth - layoutBox.getMarginBoxWidth() - layoutBox.getRight() );
                    }
                } else {
                    layoutBox.setLeft( containingWidth - layoutBox.getMarginBoxWidth() - layoutBox.getRight() );
                }
            } else if (ylen) {
                layoutBox.setRight( containingWidth - layoutBox.getMarginBoxWidth() - layoutBox.getLeft() );
            } else {
                // With both insets given, only the margins are left to absorb the extra space.
                applyAbsoluteMargins(layoutBox,containingWidth, defaultJustify.isStretch() );
            }
        }
    }

    private void applyAbsoluteHorizontalMargins(BlockBox layoutBox, float containingWidth, boolean fillV, AlignmentResolver.Alignment defaultJustify, boolean alignStart ) {

        boolean cvx = layoutBox.getLeftLength().isUnitTwo(); // check left separation
        boolean cvy = layoutBox.getRightLength().isUnitTwo(); // check right separation

        boolean marginLeftAuto = layoutBox.getMarginLeftLength().isUnitTwo();
        boolean marginRightAuto = layoutBox.getMarginRightLength().isUnitTwo();
        boolean needsMarginAutoRules;  // used if all separations are defined

        if ( fillV ) {
            // auto width: use the intrinsic width or derive it from the height
            if ( layoutBox.getHeightLength().isUnitTwo() ) {
                // Without a fixed height, the intrinsic width is used. Otherwise the width follows
                // the clamped height through the ratio.
                layoutBox.setWidth(toolkit.getReplacedElementToolkit().getIntrinsicWidthPx(layoutBox));
            }else {
                layoutBox.setWidth(toolkit.getReplacedElementToolkit().widthFromHeight(layoutBox.getReplacedElement(), getClampedHeight(layoutBox)));
            }
        }
        // both insets auto: use the static position on one side
        if ( cvx && cvy ) {
            if ( isLeftToRightFor(layoutBox) || isStartAlignmentSafe(defaultJustify) ) {
                layoutBox.setLeft( layoutBox.computeStaticPositionLeft());
                cvx = false;
            } else {
                layoutBox.setRight( layoutBox.computeStaticPositionRight());
                cvy = false;
            }
        }

        // an auto inset takes precedence over auto margins
        if ( cvx || cvy) {
            needsMarginAutoRules = false;
            marginRightAuto = needsMarginAutoRules;
            marginLeftAuto = marginRightAuto;
        }

        if ( marginLeftAuto && marginRightAuto ) {
            // both margins are auto - share the available space
            float availableWidth = containingWidth - ( layoutBox.getLeft() ) - ( layoutBox.getRight() ) - layoutBox.getBorderBoxWidth();
            // Negative space is not split. It all goes to the end-side margin of the containing
            // block's direction.
            if ( availableWidth >= 0 ) {
                // The right margin gets the halved share and the left margin gets the rest, so
                // float rounding never loses space.
                layoutBox.setMarginRight( availableWidth / 2 );
                layoutBox.setMarginLeft( availableWidth - layoutBox.getMarginRight());
            } else if ( layoutBox.containingBlockIsLeftToRightDirection() ) {
                // ltr: the right margin takes the negative space
                layoutBox.setMarginRight( availableWidth);
            } else  {
                // rtl: the left margin takes the negative space
                layoutBox.setMarginLeft( availableWidth);
            }
        } else if ( cvx ) {
            final float left = containingWidth - layoutBox.getRight() - ( layoutBox.getMarginBoxWidth() );
            layoutBox.setLeft( left );
        } else if ( cvy ) {
            final float right = containingWidth - layoutBox.getLeft() - ( layoutBox.getMarginBoxWidth() );
            layoutBox.setRight( right );
        } else if ( marginLeftAuto ) {
            float margin = containingWidth - layoutBox.getLeft() - layoutBox.getRight() - layoutBox.getMarginRight() - layoutBox.getBorderBoxWidth();
            layoutBox.setMarginLeft( margin );
        } else if ( marginRightAuto ) {
            float margin = containingWidth - layoutBox.getLeft()-  layoutBox.getRight() - layoutBox.getMarginLeft() - layoutBox.getBorderBoxWidth();
            layoutBox.setMarginRight( margin );
        } else if ( alignStart ) {
            // over-constrained: the inset at the end side takes the remaining space
            if ( layoutBox.containingBlockIsLeftToRightDirection() ) {
                float right = Math.max(containingWidth - layoutBox.getLeft() - layoutBox.getMarginBoxWidth(), 0);
                layoutBox.setRight( right );
            } else {
                float left = Math.max(containingWidth - layoutBox.getRight() - layoutBox.getMarginBoxWidth(), 0);
                layoutBox.setLeft( left );
            }
        }
    }

    private boolean isLeftToRightFor( final BlockBox layoutBox ) {

        // Grid items take their direction from the grid container. Other boxes look for the
        // nearest block container below the view root.
        final BlockBox containingBlockBox = layoutBox.getParent();
        if ( containingBlockBox != null && containingBlockBox.isGridContainer() ) {
            return containingBlockBox.isLeftToRightDirection();
        }

        // find the closest block container
        BlockBox containingBlock = layoutBox.getParent();
        while ( containingBlock != null && ! containingBlock.isViewRoot() && ! containingBlock.isBlockContainer() ) {
            containingBlock = containingBlock.getParent();
        }

        // When only the view root or nothing is found, the box's own direction is used.
        return ( containingBlock == null || containingBlock.isViewRoot() )
                ? layoutBox.isLeftToRightDirection() : containingBlock.isLeftToRightDirection();
    }

    //-----------------------------------------------------------------------------------------------
    // SECTION - applyVerticalFlow
    //-----------------------------------------------------------------------------------------------

    /**
     * Resolves vertical insets and sizes for absolutely positioned boxes. Applies stretch,
     * alignment offsets and aspect-ratio handling depending on the align-self value,
     * whether the height is auto, and whether the box is replaced.
     *
     * @param layoutBox        the layout box being adjusted
     * @param containingHeight the containing block height
     * @param fillV            whether the width is auto
     * @param fillH            whether the height is auto
     */
    void applyVerticalFlow(BlockBox layoutBox, float containingHeight, boolean fillV, boolean fillH) {

        AlignmentResolver.Alignment defaultAlign = layoutBox.getUsedAlignSelf();

        if (! layoutBox.isReplacedElement() ) {
            // Only stretch keeps an isUnitTwo height open for filling. Any other value keeps the
            // height from content.
            if ( ! defaultAlign.isStretch() && fillH ) {
                fillH = false;
            }
            // The stretch flag lets an isUnitTwo bottom margin take the leftover space in the
            // over-constrained case.
            applyVerticalOffsets(layoutBox, containingHeight, fillH, defaultAlign.isStretch() );
        } else {
            if ( defaultAlign.isStretch() && fillH
                    && ! layoutBox.getMarginTopLength().isUnitTwo() && ! layoutBox.getMarginBottomLength().isUnitTwo() ) {
                // stretch between the insets
                layoutBox.setHeight( containingHeight - layoutBox.getSurroundingAreaHeight() - layoutBox.getTop() - layoutBox.getBottom() );
                fillH = false;
            }
            applyAbsoluteVerticalFull(layoutBox, containingHeight, fillV, fillH, defaultAlign.isStart() );
        }
        applyAlignOffsetY(layoutBox, defaultAlign, containingHeight);
    }

    /**
     * Applies vertical offsets and heights for absolutely positioned non-replaced boxes.
     * Adjusts top, bottom, height or margins depending on which values are auto.
     *
     * @param layoutBox             the layout box being positioned vertically
     * @param containingHeight      the containing block height
     * @param stretchToFitContainer true to resolve the auto height using the available space
     * @param fillH                 true to let an auto bottom margin take the remaining space
     */
    private void applyVerticalOffsets(BlockBox layoutBox, float containingHeight, boolean stretchToFitContainer, boolean fillH) {

        boolean yCv = layoutBox.getTopLength().isUnitTwo();
        boolean xCv = layoutBox.getBottomLength().isUnitTwo();

        if ( stretchToFitContainer ) {
            if ( yCv ) {
                if ( xCv ) {
                    // top = static position
                    layoutBox.setTop( layoutBox.computeStaticPositionTop());
                    layoutBox.setBottom( containingHeight - layoutBox.getTop() - layoutBox.getMarginBoxHeight());
                } else {
                    // top is derived from the margin box, so the margins and height must be final
                    // before this call.
                    layoutBox.setTop( containingHeight - layoutBox.getMarginBoxHeight()  - layoutBox.getBottom() );
                }
            } else {
                if ( xCv ) {
                    layoutBox.setBottom( containingHeight - layoutBox.getMarginBoxHeight() - layoutBox.getTop() );
                } else {
                    // both insets specified: fill the space between them
                    layoutBox.setHeight( containingHeight - layoutBox.getSurroundingAreaHeight() - layoutBox.getTop() - layoutBox.getBottom() );
                }
            }
        } else {
            if (yCv) {
                if (xCv) {
                    // top = static position
                    layoutBox.setTop( layoutBox.computeStaticPositionTop());
                    layoutBox.setBottom( containingHeight - layoutBox.getMarginBoxHeight() - layoutBox.getTop() );
                } else {
                    layoutBox.setTop( containingHeight - layoutBox.getMarginBoxHeight() - layoutBox.getBottom() );
                }
            } else if (xCv) {
                layoutBox.setBottom( containingHeight - layoutBox.getMarginBoxHeight() - layoutBox.getTop() );
            } else {
                // both insets specified: resolve auto margins
                final float availableHeight = containingHeight - layoutBox.getTop() - layoutBox.getBorderBoxHeight() - layoutBox.getBottom();
                if ( layoutBox.getMarginTopLength().isUnitTwo() ) {
                    if ( layoutBox.getMarginBottomLength().isUnitTwo() ) {
                        layoutBox.setMarginBottom( availableHeight / 2 );
                    }
                    // When both margins are isUnitTwo, the top gets the space left over after the
                    // halved bottom share.
                    layoutBox.setMarginTop( availableHeight - layoutBox.getMarginBottom() );
                } else if ( layoutBox.getMarginBottomLength().isUnitTwo() || fillH) {
                    // The bottom margin is floored at 0, so a box taller than the space does not
                    // get a negative margin here.
                    layoutBox.setMarginBottom( Math.max(availableHeight - layoutBox.getMarginTop(), 0) );
                }
            }
        }
    }

    /**
     * Resolves vertical insets, margins and the height of absolutely positioned replaced elements.
     *
     * @param layoutBox         the layout box being positioned vertically
     * @param containingHeight  the containing block height
     * @param horizontalMargins true if the width is auto (the intrinsic height is used)
     * @param fillH             true if the height is auto
     * @param defaultAlign      true if the box is start aligned
     */
    private void applyAbsoluteVerticalFull(BlockBox layoutBox, float containingHeight, boolean horizontalMargins, boolean fillH, boolean defaultAlign ) {

        boolean yCv = layoutBox.getTopLength().isUnitTwo(); // check top separation
        boolean xCv = layoutBox.getBottomLength().isUnitTwo(); // check bottom separation

        if ( fillH ) {
            if ( horizontalMargins ) {
                // An isUnitTwo width means the intrinsic height is used. A fixed width gives a
                // height through the ratio from the clamped width.
                layoutBox.setHeight( toolkit.getReplacedElementToolkit().getIntrinsicHeightPx(layoutBox));
            } else {
                layoutBox.setHeight( toolkit.getReplacedElementToolkit().heightFromWidth( layoutBox.getReplacedElement(),
                        getClampedWidth(layoutBox) ));
            }
        }

        if ( yCv && xCv ) {
            // both insets auto: top = static position
            layoutBox.setTop( layoutBox.computeStaticPositionTop());
            yCv = false;
        }

        boolean cvx = layoutBox.getMarginTopLength().isUnitTwo();
        boolean cvy = layoutBox.getMarginBottomLength().isUnitTwo();
        // An isUnitTwo bottom inset cancels auto vertical margins, and the inset takes the
        // remaining space.
        if (xCv) {
            // an auto bottom inset takes precedence over auto margins
            cvx = false;
            cvy = cvx;
        }

        if (cvx && cvy) {
            float availableHeight = containingHeight - layoutBox.getTop() - layoutBox.getBottom() - layoutBox.getBorderBoxHeight();
            // both margins are auto - share the available space
            layoutBox.setMarginBottom( availableHeight / 2 );
            layoutBox.setMarginTop(availableHeight - layoutBox.getMarginBottom() );
        } else if ( yCv ) {
            layoutBox.setTop( containingHeight - layoutBox.getMarginBoxHeight() - layoutBox.getBottom() );
        } else if ( xCv ) {
            final float bottom = containingHeight - layoutBox.getMarginBoxHeight() - layoutBox.getTop();
            layoutBox.setBottom( bottom );
        } else if ( cvx ) {
            // start margin length is auto
            float availableHeight = containingHeight - layoutBox.getBorderBoxHeight() - layoutBox.getMarginBottom() - layoutBox.getTop() - layoutBox.getBottom();
            layoutBox.setMarginTop( availableHeight);
        } else if ( cvy ) {
            // margin-bottom is set to the remaining distance
            final float distanceLeft = containingHeight - layoutBox.getBorderBoxHeight() - layoutBox.getMarginTop() - layoutBox.getTop() - layoutBox.getBottom();
            layoutBox.setMarginBottom( distanceLeft );
        } else if ( defaultAlign ) {
            float amh = Math.max(containingHeight - layoutBox.getMarginBoxHeight() - layoutBox.getTop(), 0.f);
            layoutBox.setBottom( amh );
        }
    }

    /**
     * Sets the width to fill the available space of the containing block, excluding insets of
     * absolutely positioned boxes and the caption of tables.
     *
     * @param layoutBox       the layout box
     * @param containingWidth available width
     */
    private void fitWidthToContainer(BlockBox layoutBox, float containingWidth) {

        // Tables subtract their caption container's surrounding area. Absolutely positioned boxes
        // subtract both insets instead.
        if ( layoutBox.isTable() || layoutBox.isFastTable() ) {
            containingWidth -= ( layoutBox.getCaptionContainer().getSurroundingAreaWidth() );
        } else if (layoutBox.isAbsolutelyPositioned()) {
            containingWidth -= (layoutBox.getLeft() + layoutBox.getRight());
        }
        float minw = 0.f;
        // Table wrappers never get narrower than their min-content width, even if the container is
        // smaller.
        if ( layoutBox.isTableWrapper() || layoutBox.isFastTableWrapper() ) {
            // do not go below the table's minimum width
            minw = toolkit.getMinMaxWidthToolkit().computeWidth( layoutBox, containingWidth, true, BlockBox.BoxArea.CONTENT_BOX);
        }
        layoutBox.setWidth( Math.max(containingWidth - layoutBox.getSurroundingAreaWidth(), minw ) );
    }

    /**
     * Lets the box's auto margins fill up the available width. If the margin box is wider than
     * the available width, auto margins are treated as specified.
     *
     * @param layoutBox      Box whose margins are to be applied.
     * @param availableWidth Width available for the margin box.
     * @param defaultAlign   Justify-self value for the box.
     */
    private void applyAlignedMargins(BlockBox layoutBox, float availableWidth, AlignmentResolver.Alignment defaultAlign) {

        // Captioned content is skipped because its table and caption sizes already fix the
        // margins.
        if ( ! layoutBox.isCaptionedContent() ) {  // table wrappers already have well defined table / caption & margin sizes
            boolean marginLeftAuto;
            boolean marginRightAuto;
            // When the margin box overflows the available width, auto margins are no longer
            // resolved, so they do not go negative.
            if (FloatUtils.isSignificantlyGreater(layoutBox.getMarginBoxWidth(), availableWidth)) {
                marginLeftAuto = false;
                marginRightAuto = false;
            } else {
                marginLeftAuto = layoutBox.getMarginLeftLength().isUnitTwo();
                marginRightAuto = layoutBox.getMarginRightLength().isUnitTwo();
            }

            if (marginLeftAuto) {
                if (marginRightAuto) {
                    // fill gap evenly
                    float availableSpace = availableWidth - layoutBox.getBorderBoxWidth();
                    layoutBox.setMarginLeft(availableSpace / 2);
                    layoutBox.setMarginRight(availableSpace - layoutBox.getMarginLeft() );
                } else {
                    layoutBox.setMarginLeft( availableWidth - layoutBox.getBorderBoxWidth() - layoutBox.getMarginRight() );
                }
            } else {
                if (marginRightAuto) {
                    layoutBox.setMarginRight( availableWidth - layoutBox.getMarginLeft() - layoutBox.getBorderBoxWidth() );
                } else if ( ! isSelfAlignmentSafeFor(layoutBox,defaultAlign) ){
                    // over-constrained: the margin at the end side takes the remaining space
                    if ( layoutBox.containingBlockIsLeftToRightDirection() ) {
                        layoutBox.setMarginRight( Math.max(0, availableWidth - layoutBox.getMarginLeft() - layoutBox.getBorderBoxWidth() ) );
                    } else {
                        layoutBox.setMarginLeft( Math.max(0, availableWidth - layoutBox.getBorderBoxWidth() - layoutBox.getMarginRight() ) );
                    }
                }
            }
        }
    }

    /** vertical counterpart of the auto margin resolution */
    private void applyVerticalMargins(BlockBox layoutBox, float availableHeight) {

        boolean topAuto;
        boolean bottomAuto;
        // The same overflow rule applies vertically. An overflowing box keeps its resolved
        // margins.
        if (FloatUtils.isSignificantlyGreater(layoutBox.getMarginBoxHeight(), availableHeight)) {
            topAuto = false;
            bottomAuto = false;
        } else {
            topAuto = layoutBox.getMarginTopLength().isUnitTwo();
            bottomAuto = layoutBox.getMarginBottomLength().isUnitTwo();
        }

        if (topAuto) {
            if (bottomAuto) {
                float availableSpace = availableHeight - layoutBox.getBorderBoxHeight();
                layoutBox.setMarginTop( availableSpace / 2);
                layoutBox.setMarginBottom( availableSpace - layoutBox.getMarginTop() );
            } else {
                layoutBox.setMarginTop( availableHeight - layoutBox.getBorderBoxHeight() - layoutBox.getMarginBottom() );
            }
        } else if (bottomAuto) {
            layoutBox.setMarginBottom( availableHeight - layoutBox.getBorderBoxHeight() - layoutBox.getMarginTop() );
        }
    }

    /**
     * Applies horizontal auto-margin resolution for absolutely positioned non-replaced boxes
     * whose insets are both specified. Auto margins consume the remaining space; otherwise the
     * end-side inset is optionally adjusted.
     *
     * @param layoutBox           the box being positioned
     * @param availableWidth      the containing block width
     * @param defaultJustifyRight whether the end-side inset is adjusted
     */
    private void applyAbsoluteMargins(BlockBox layoutBox, float availableWidth, boolean defaultJustifyRight) {

        boolean marginLeftAuto = layoutBox.getMarginLeftLength().isUnitTwo();
        boolean marginRightAuto = layoutBox.getMarginRightLength().isUnitTwo();
        float availableSpace = availableWidth - layoutBox.getLeft() - layoutBox.getBorderBoxWidth() - layoutBox.getRight();
        if ( marginLeftAuto ) {
            if ( marginRightAuto ) {
                if ( availableSpace >= 0 ) {
                    // both margins are equal to available / 2
                    layoutBox.setMarginRight( availableSpace / 2 );
                    layoutBox.setMarginLeft( availableSpace - layoutBox.getMarginRight());
                } else if ( layoutBox.containingBlockIsLeftToRightDirection() ) {
                    // ltr: the right margin takes the negative space
                    layoutBox.setMarginRight( availableSpace );
                } else  {
                    // rtl: the left margin takes the negative space
                    layoutBox.setMarginLeft( availableSpace );
                }
            } else {
                layoutBox.setMarginLeft( availableSpace - layoutBox.getMarginRight() );
            }
        } else {
            if ( marginRightAuto ) {
                layoutBox.setMarginRight( availableSpace - layoutBox.getMarginLeft() );
            } else if ( defaultJustifyRight )  {
                // over-constrained: the end-side inset takes the remaining space
                float left = availableSpace - layoutBox.getMarginLeft()-  layoutBox.getMarginRight();
                if (layoutBox.containingBlockIsLeftToRightDirection()) {
                    layoutBox.setRight( left + layoutBox.getRight() );
                } else {
                    layoutBox.setLeft( left + layoutBox.getLeft() );
                }
            }
        }
    }

    private void applyAlignOffsetX(BlockBox layoutBox, AlignmentResolver.Alignment defaultAlign, float availableWidth) {

        // distribute left over space as box offset
        if ( ! layoutBox.isFlexItem() && isStartAlignmentSafe(defaultAlign) ) {
            float cbStart = layoutBox.isGridItem() ? ( (GridItemBox)layoutBox ).getGridStart() : layoutBox.getCBStartPos();
            float availableSpace = getMarginBoxWidthRemainder(layoutBox, availableWidth);
            // resolveOverflow may turn the value into another alignment when availableSpace is
            // negative, before center or end is applied.
            AlignmentResolver.Alignment realAlign = toolkit.getAlignmentToolkit().resolveOverflowFromOffset(defaultAlign, availableSpace);
            if ( realAlign.isCenter() ) {
                layoutBox.setBoxOffsetX( cbStart + availableSpace / 2 );
            } else if ( ! resolveAlignSafety(layoutBox, realAlign, true).isEnd() ) {
                layoutBox.setBoxOffsetX( cbStart );
            } else {
                layoutBox.setBoxOffsetX( cbStart + availableSpace );
            }
        }
    }

    private void applyAlignOffsetXEnd(BlockBox layoutBox, AlignmentResolver.Alignment defaultAlign, float availableWidth) {

        if ( isStartAlignmentSafe(defaultAlign) ) {
            // Boxes that use the container's inline space measure against the flex or grid content
            // box. Others subtract both insets.
            float availableSpace = getInlineAlignRemainder(layoutBox, availableWidth);
            AlignmentResolver.Alignment realAlign = toolkit.getAlignmentToolkit().resolveOverflowFromOffset(defaultAlign, availableSpace);
            if ( realAlign.isCenter() ) {
                layoutBox.setBoxOffsetX( availableSpace / 2 );
            } else if ( ! resolveAlignSafety(layoutBox,realAlign,true).isEnd() ) {
                layoutBox.setBoxOffsetX( 0 );
            } else {
                layoutBox.setBoxOffsetX( availableSpace );
            }
        }
    }

    private void alignGridItemOffsetY(GridItemBox gridItemBox, AlignmentResolver.Alignment defaultAlign, float availableHeight, boolean fillH) {

        // distribute left over space as box offset
        if ( isSelfAlignmentSafe(defaultAlign)) {
            float cbStart = gridItemBox.getGridEnd();
            float availableSpace = getGridHeightRemainder(gridItemBox, availableHeight);
            AlignmentResolver.Alignment realAlign = toolkit.getAlignmentToolkit().resolveOverflowFromOffset(defaultAlign, availableSpace);
            if ( realAlign.isCenter() ) {
                if ( ! fillH ) {
                    gridItemBox.setBoxOffsetY( cbStart + availableSpace / 2 );
                }
            } else if ( ! resolveJustifyStart(gridItemBox, realAlign ).isEnd() ) {
                gridItemBox.setBoxOffsetY( cbStart );
            } else {
                if ( ! fillH ) {
                    gridItemBox.setBoxOffsetY( cbStart + availableSpace );
                }
            }
        }
    }

    public void applyGridOffsets(GridItemBox gridItemBox) {

        // apply self offset
        AlignmentResolver.Alignment safeJustify = gridItemBox.resolveAlignSelf(false);
        // Baseline alignment sets the offset directly from the baseline shift. Last baseline
        // measures from the area end.
        if ( safeJustify.isFirstBaseline() ) {
            gridItemBox.setBoxOffsetY( gridItemBox.getGridEnd() + gridItemBox.getResolvedOffset() );
        } else if ( safeJustify.isLastBaseline() ) {
            gridItemBox.setBoxOffsetY( gridItemBox.getGridEnd() + getGridHeightRemainder(gridItemBox, gridItemBox.getGridSpacingAfter() ) - gridItemBox.getResolvedOffset() );
        }

        // apply content offset
        safeJustify = gridItemBox.resolveAlignContent(false);
        if ( safeJustify.isBaseline()) {
            // A non-stretched item grows by the baseline shift, so the shifted content still fits.
            if ( ! isGridItemAlignmentSafe(gridItemBox)) {
                gridItemBox.setHeight(gridItemBox.getContentHeight() + gridItemBox.getResolvedOffset());
            }
            gridItemBox.setContentOffsetY( gridItemBox.getResolvedOffset() );
            if ( safeJustify.isLastBaseline() ) {
                // handle last-baseline
                gridItemBox.setBoxOffsetY( gridItemBox.getGridEnd() + getGridHeightRemainder( gridItemBox,gridItemBox.getGridSpacingAfter() ) - gridItemBox.getResolvedOffset() );
            }
        }
    }

    private void applyAlignOffsetY(BlockBox layoutBox, AlignmentResolver.Alignment defaultAlign, float availableHeight) {

        // distribute left over space as box offset
        if ( isSelfAlignmentSafe(defaultAlign)) {
            float availableSpace = getBlockHeightRemainder(layoutBox, availableHeight);
            AlignmentResolver.Alignment realAlign = toolkit.getAlignmentToolkit().resolveOverflowFromOffset(defaultAlign, availableSpace);
            if ( realAlign.isCenter() ) {
                layoutBox.setBoxOffsetY( availableSpace / 2 );
            } else if ( ! resolveJustifyStart(layoutBox,realAlign).isEnd() ) {
                layoutBox.setBoxOffsetY( 0 );
            } else {
                layoutBox.setBoxOffsetY( availableSpace );
            }
        }
    }

    /**
     * Sets the vertical content offset of the layout box from its align-content value.
     *
     * @param layoutBox the layout box being vertically aligned
     */
    public void applyContentOffsetY(BlockBox layoutBox) {

        layoutBox.setContentOffsetY( computeContentOffsetY(layoutBox) );
    }

    /**
     * Computes the Y offset for content alignment within the given layout box.
     *
     * <p>
     * The offset depends on the box's align-content value (baseline, center or end) and the
     * difference between the box's height and its content height.
     * </p>
     *
     * @param layoutBox the layout box for which the content offset is to be computed.
     * @return the Y offset of the content in pixels, ensuring it is non-negative.
     */
    private float computeContentOffsetY(BlockBox layoutBox) {

        float y = 0;
        AlignmentResolver.Alignment defaultAlign = layoutBox.getUsedAlignContent();
        if ( defaultAlign.isFirstBaseline()) {
            if(layoutBox.isPageMarginBox()) {
                // For page-margin boxes, the offset is the distance between the box baseline and
                // the first child baseline.
                y = layoutBox.getBaseline() - layoutBox.getFirstChild().getBaseline();
            } else if ( layoutBox.isTableCell() ) {
                y = InlineBaselineKt.getLineBoxOffset( (TableCellBox)layoutBox);
            }
        } else if ( defaultAlign.isCenter() ) {
            float availableHeight = layoutBox.getHeight();
            float allowedHeight = layoutBox.getContentHeight();
            float availableSpace = availableHeight - allowedHeight;
            AlignmentResolver.Alignment realAlign = toolkit.getAlignmentToolkit().resolveOverflowFromOffset(defaultAlign, availableSpace);
            if ( realAlign.isCenter() ) {
                y = availableSpace / 2;
            }
        } else if ( defaultAlign.isEnd() ) {
            float availableHeight = layoutBox.getHeight();
            float allowedHeight = layoutBox.getContentHeight();
            float availableSpace = availableHeight - allowedHeight;
            AlignmentResolver.Alignment realAlign = toolkit.getAlignmentToolkit().resolveOverflowFromOffset(defaultAlign, availableSpace);
            if ( realAlign.isEnd() ) {
                y = availableSpace;
            }
        }
        // Negative offsets are cut to 0, so overflowing content stays at the top edge.
        return Math.max( y, 0 );
    }

    private float getMarginBoxWidthRemainder(BlockBox layoutBox, float availableWidth) {
        return availableWidth - layoutBox.getMarginBoxWidth();
    }

    private float getInlineAlignRemainder(BlockBox layoutBox, float availableWidth) {
        if ( layoutBox.usesContainerInlineSpace() ) {
            return getFlexContainerWidth(layoutBox,availableWidth ) - layoutBox.getMarginBoxWidth();
        } else {
            return availableWidth - layoutBox.getMarginBoxWidth() - layoutBox.getLeft() - layoutBox.getRight();
        }
    }

    private float getGridHeightRemainder(GridItemBox gridItemBox, float availableHeight) {

        return availableHeight - gridItemBox.getMarginBoxHeight();
    }

    private float getBlockHeightRemainder(BlockBox layoutBox, float availableHeight) {
        if ( layoutBox.usesContainerBlockSpace() ) {
            return getFlexContainerHeight(layoutBox,availableHeight ) - layoutBox.getMarginBoxHeight();
        } else {
            return availableHeight - layoutBox.getMarginBoxHeight() - layoutBox.getTop() - layoutBox.getBottom();
        }
    }

    private float getFlexContainerWidth(BlockBox layoutBox, float availableWidth) {

        BlockBox validFlexContainer = layoutBox.getParent();
        if ( validFlexContainer != null ) {
            if ( validFlexContainer.isFlexContainer() ) {
                return validFlexContainer.getContentBoxWidth();
            } else if ( validFlexContainer.isGridContainer() ) {
                // A positioned grid container uses the given available size rather than its own
                // content box.
                return validFlexContainer.isPositioned() ? availableWidth : validFlexContainer.getContentBoxWidth();
            }
        }
        // Without a flex or grid parent, the reference size is 0, so the remainder is minus the
        // margin box.
        return 0;
    }

    private float getFlexContainerHeight(BlockBox layoutBox, float availableHeight) {

        BlockBox validFlexContainer = layoutBox.getParent();
        if ( validFlexContainer != null ) {
            if ( validFlexContainer.isFlexContainer() ) {
                return validFlexContainer.getContentBoxHeight();
            } else if ( validFlexContainer.isGridContainer() ) {
                return validFlexContainer.isPositioned() ? availableHeight : validFlexContainer.getContentBoxHeight();
            }
        }
        return 0;
    }

    /**
     * Maps a justify-self value to a physical start or end value, taking the direction into account.
     *
     * @param layoutBox   the box being aligned
     * @param justifySelf alignment value
     * @param horizontal  whether the direction of the containing box is checked for start/end
     * @return the resolved alignment
     */
    public AlignmentResolver.Alignment resolveAlignSafety(BlockBox layoutBox, AlignmentResolver.Alignment justifySelf, boolean horizontal) {

        if ( justifySelf.isStart() ) {
            // Start and end only flip for the horizontal axis. Left and right always map to start
            // and end, whatever the direction.
            if ( horizontal && ! isLeftToRightFor(layoutBox,true,horizontal) ) {
                justifySelf = justifySelf.isSafe() ? AlignmentResolver.Alignment.END_SAFE : AlignmentResolver.Alignment.END_UNSAFE;
            }
        } else if ( justifySelf.isEnd() ) {
            if ( horizontal && ! isLeftToRightFor(layoutBox,true,horizontal) ) {
                justifySelf = justifySelf.isSafe() ? AlignmentResolver.Alignment.START_SAFE : AlignmentResolver.Alignment.START_UNSAFE;
            }
        } else if ( justifySelf.isSelfStart() ) {
            justifySelf =  layoutBox.isLeftToRightDirection() ? ( justifySelf.isSafe() ? AlignmentResolver.Alignment.START_SAFE : AlignmentResolver.Alignment.START_UNSAFE ) :
                    ( justifySelf.isSafe() ? AlignmentResolver.Alignment.END_SAFE : AlignmentResolver.Alignment.END_UNSAFE );
        } else if ( justifySelf.isSelfEnd() ) {
            justifySelf =  layoutBox.isLeftToRightDirection() ? ( justifySelf.isSafe() ? AlignmentResolver.Alignment.END_SAFE : AlignmentResolver.Alignment.END_UNSAFE ) :
                    ( justifySelf.isSafe() ? AlignmentResolver.Alignment.START_SAFE : AlignmentResolver.Alignment.START_UNSAFE );
        } else if ( justifySelf.isLeft() ) {
            justifySelf =  justifySelf.isSafe() ? AlignmentResolver.Alignment.START_SAFE : AlignmentResolver.Alignment.START_UNSAFE;
        } else if ( justifySelf.isRight() ) {
            justifySelf =  justifySelf.isSafe() ? AlignmentResolver.Alignment.END_SAFE : AlignmentResolver.Alignment.END_UNSAFE;
        }
        return justifySelf;
    }

    /**
     * Maps self-start and self-end values to start and end.
     */
    public AlignmentResolver.Alignment resolveJustifyStart(BlockBox layoutBox, AlignmentResolver.Alignment justifySelf) {

        if ( justifySelf.isSelfStart() ) {
            justifySelf = justifySelf.isSafe() ? AlignmentResolver.Alignment.START_SAFE : AlignmentResolver.Alignment.START_UNSAFE;
        } else if ( justifySelf.isSelfEnd() ) {
            justifySelf =  justifySelf.isSafe() ? AlignmentResolver.Alignment.END_SAFE : AlignmentResolver.Alignment.END_UNSAFE;
        }
        return justifySelf;
    }

    private boolean isLeftToRightFor(BlockBox layoutBox, boolean forItem, boolean horizontal) {

        BlockBox containingBlock = findDirectionContainer(layoutBox,forItem,horizontal);
        // When no direction container is found, left-to-right is assumed.
        return ( containingBlock == null || containingBlock.isLeftToRightDirection() );
    }

    private BlockBox findDirectionContainer(BlockBox valid, boolean forItem, boolean horizontal) {

        if ( forItem ) {
            if ( horizontal ) {
                if ( valid.isBlockLevel() || valid.isAbsolutelyPositioned() ) {
                    return valid.getContainingBlockBox();
                } else if ( valid.isGridItem() ) {
                    return valid.getParent();
                }
            } else if ( valid.isFlexContainer() || valid.isGridContainer() || valid.isMultiColumnFormattingContext() ) {
                return valid;
            }
        } else {
            if ( horizontal ) {
                if (valid.isAbsolutelyPositioned()) {
                    return valid.getContainingBlockBox();
                } else if (valid.isGridItem()) {
                    return valid.getParent();
                }
            } else if (valid.isBlockContainer() || valid.isFlexContainer() || valid.isGridContainer() || valid.isMultiColumnFormattingContext()) {
                return valid ;
            }
        }
        return null;
    }

    /**
     * Checks whether the supplied value is a positional alignment, including left and right.
     *
     * @param defaultAlign the align value
     * @return true if the value is center, start, end, self-start, self-end, left or right
     */
    private boolean isStartAlignmentSafe(AlignmentResolver.Alignment defaultAlign) {

        // Left and right count as positional here. isSelfAlignmentSafe excludes them for
        // block-axis use.
        switch (defaultAlign) {
            case CENTER_SAFE:
            case START_SAFE:
            case SELF_START_SAFE:
            case LEFT_SAFE:
            case END_SAFE:
            case SELF_END_SAFE:
            case RIGHT_SAFE:
            case CENTER_UNSAFE:
            case START_UNSAFE:
            case SELF_START_UNSAFE:
            case LEFT_UNSAFE:
            case END_UNSAFE:
            case SELF_END_UNSAFE:
            case RIGHT_UNSAFE:
                return true;
            default: return false;
        }
    }

    private boolean isSelfAlignedSafely(BlockBox valid, AlignmentResolver.Alignment justifySelf, boolean fillH) {
        return justifySelf.isStretch() && fillH
                && ! valid.getMarginLeftLength().isUnitTwo() // auto margins prevent stretching
                && ! valid.getMarginRightLength().isUnitTwo();
    }

    /**
     * Checks whether the supplied value is a positional alignment, excluding left and right.
     *
     * @param align the align value
     * @return true if the value is center, start, end, self-start or self-end
     */
    private boolean isSelfAlignmentSafe(AlignmentResolver.Alignment align) {

        switch (align) {
            case CENTER_SAFE:
            case START_SAFE:
            case SELF_START_SAFE:
            case END_SAFE:
            case SELF_END_SAFE:
            case CENTER_UNSAFE:
            case START_UNSAFE:
            case SELF_START_UNSAFE:
            case END_UNSAFE:
            case SELF_END_UNSAFE:
                return true;
            default: return false;
        }
    }

    /**
     * Checks whether both the box's default alignment and the given alignment are neither normal nor stretch.
     *
     * @param layoutBox the box being aligned
     * @param self      the self alignment
     * @return true if the box is aligned explicitly
     */
    private boolean isSelfAlignmentSafeFor(BlockBox layoutBox, AlignmentResolver.Alignment self) {

        AlignmentResolver.Alignment defaultAlign = getToolkit().getAlignmentToolkit().resolveJustifyWithParent(layoutBox);
        // This is true only when both the container's default alignment and the given value are
        // explicit, so neither is normal or stretch.
        if ( defaultAlign != AlignmentResolver.Alignment.NORMAL && defaultAlign != AlignmentResolver.Alignment.STRETCH ) {
            if ( self != AlignmentResolver.Alignment.NORMAL && self != AlignmentResolver.Alignment.STRETCH ) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Applies the page size to the page box.
     *
     * @param layoutBox box whose page geometry is being set
     */
    private void applyRootPageSize(PageBox layoutBox) {

        layoutBox.setWidth( layoutBox.getContentWidth() );
        layoutBox.setHeight( layoutBox.getSheetContentHeight() );
        layoutBox.resetBoxes();
    }

    /**
     * Applies horizontal sizing rules for page-margin boxes.
     *
     * @param layoutBox       the page-margin box being adjusted
     * @param containingWidth the containing width
     */
    private void applyPageMarginBoxHorizontal(MarginBox layoutBox, float containingWidth) {

        if ( layoutBox.isBlockLevelMargin() ) {
            applyPageMarginBoxWidth(layoutBox, false);
        }
    }

    /**
     * Applies vertical sizing rules for page-margin boxes.
     *
     * @param layoutBox        the page-margin box
     * @param containingHeight vertical containing block size
     */
    private void applyPageMarginBoxVertical(MarginBox layoutBox, float containingHeight) {

        if ( layoutBox.isInlineLevelMargin() ) {
            applyPageMarginBoxWidth(layoutBox, true);
        }
    }

    /**
     * Resolves auto margins and auto size of a page-margin box along one axis.
     *
     * @param layoutBox the margin box being adjusted
     * @param vertical  true if adjusting vertical axis, false for horizontal
     */
    private void applyPageMarginBoxWidth(MarginBox layoutBox, boolean vertical) {

        boolean cvA = layoutBox.isReversed(vertical);
        final CssValue cv1 = layoutBox.getMarginLength(vertical, ! cvA);
        final CssValue cv2 = layoutBox.getMarginLength(vertical, cvA);
        float m1 = layoutBox.getMargin(vertical, ! cvA);
        float m2 = layoutBox.getMargin(vertical, cvA);
        boolean c1 = cv1.isUnitTwo();
        boolean c2 = cv2.isUnitTwo();
        final CssValue b1CV = layoutBox.getBorderLength(vertical, ! cvA);
        final CssValue b2CV = layoutBox.getBorderLength(vertical, cvA);
        float b1 = layoutBox.getBorder(vertical, ! cvA);
        float b2 = layoutBox.getBorder( vertical, cvA);
        final CssValue r1CV = layoutBox.getPaddingLength(vertical, ! cvA);
        final CssValue r2CV = layoutBox.getPaddingLength(vertical, cvA);
        float r1 = layoutBox.getPadding(vertical, ! cvA);
        float r2 = layoutBox.getPadding(vertical, cvA);
        final CssValue vCV = layoutBox.getSizeLength( vertical);
        float v = layoutBox.getSize( vertical);

        float avVX = layoutBox.getStaticPositionSize(vertical);

        // disable auto margins if the specified values do not fit
        float cAlignVX = 0 + ( c1 ? 0 : m1 ) + ( c2 ? 0 : m2 ) + ( b1CV.isUnitTwo() ? 0 : b1 ) + ( b2CV.isUnitTwo() ? 0 : b2 ) + ( r1CV.isUnitTwo() ? 0 : r1 ) + ( r2CV.isUnitTwo() ? 0 : r2 );
        // When fixed margins, borders and padding overflow the available size, isUnitTwo margins
        // become 0 and stay that way.
        if ( cAlignVX > avVX ) {
            if ( c1 ) {
                layoutBox.setMargin( vertical, ! cvA, 0 );
                m1 = 0;
                c1 = false;
            }
            if ( c2 ) {
                layoutBox.setMargin( vertical, cvA, 0 );
                m2 = 0;
                c2 = false;
            }
        }
        // When size and both margins are fixed, the first margin is treated as isUnitTwo and takes
        // the difference.
        if ( ! vCV.isUnitTwo() && ! c1 && ! c2 ) {
            // over-constrained: treat the first margin as auto
            c1 = true;
        }

        int countAutoLayouts = 0;
        if ( vCV.isUnitTwo() ) countAutoLayouts++;
        if ( c1 ) countAutoLayouts++;
        if ( c2 ) countAutoLayouts++;
        float availableWidth;
        if ( countAutoLayouts == 1 ) {
            if (vCV.isUnitTwo()) {
                // set remaining size
                layoutBox.setSize(Math.max(avVX - m1 - b1 - r1 - r2 - b2 - m2, 0), vertical);
            } else if (c1) {
                availableWidth = avVX - b1 - r1 - v - r2 - b2 - m2;
                // apply first margin
                layoutBox.setMargin(vertical, ! cvA, availableWidth);
            } else if (c2) {
                availableWidth = avVX - m1 - b1 - r1 - v - r2 - b2;
                layoutBox.setMargin(vertical, cvA, availableWidth);
            }
        } else if ( vCV.isUnitTwo() ) {
            if ( c1 ) {
                layoutBox.setMargin(vertical, ! cvA, 0);
                m1 = 0;
            }
            if ( c2 ) {
                layoutBox.setMargin( vertical, cvA, 0);
                m2 = 0;
            }
            layoutBox.setSize(Math.max(avVX - m1 - b1 - r1 - r2 - b2 - m2, 0), vertical);
        } else {
            // With both margins isUnitTwo and a fixed size, the space is split. The first margin
            // takes the larger half when the split is odd: 7 gives 4 and 3.
            availableWidth = avVX - b1 - r1 - v - r2 - b2;
            layoutBox.setMargin(vertical, ! cvA, availableWidth - availableWidth / 2);
            layoutBox.setMargin(vertical, cvA, availableWidth / 2);
        }
    }


    /**
     * Checks whether the width of the box still has to be determined by layout.
     *
     * @param valid the box to test
     * @return true if the width is to be determined by layout
     */
    boolean needsReplacedWidth(BlockBox valid) {
        if (valid.isAbsolutelyPositioned()) {
            // An absolutely positioned box only needs layout for its width when that width is
            // isUnitTwo and the box is not stretched between two given insets.
            return valid.getWidthLength().isUnitTwo() && (
                    !valid.getUsedJustifySelf().isStretch()
                            || valid.getLeftLength().isUnitTwo()
                            || valid.getRightLength().isUnitTwo()
            );
        } else if (valid.isTableInternal() || valid.isTable() || valid.isFastTable() ) {
            return true;
        } else if (valid.isInlineGrid()) {
            return false;
        } else if (valid.isBlockLevel() || valid.isGridItem() || valid.isPageMarginBox() ) {
            return false;
        } else if (valid.isFlexLevel() ) {
            if (valid.isTableWrapper()) return false;
            else if ( ((FlexItem)valid).isColumnContainer() ) {
                // A row flex item's width stays open until the main size has been flexed.
                return ! ( (FlexItem)valid ).hasReachedStage( FlexItem.LayoutStage.S2_MAIN_SIZE_FLEXED );
            } else {
                return valid.getWidthLength().isUnitTwo();
            }
        } else {
            return valid.getWidthLength().isUnitTwo();
        }
    }

    /**
     * Checks whether the height of the box still has to be determined by layout.
     *
     * @param valid the box to test
     * @return true if the height is to be determined by layout
     */
    boolean needsReplacedHeight(BlockBox valid) {

        if (valid.isAbsolutelyPositioned()) {
            return valid.getHeightLength().isUnitTwo() && (!valid.getUsedAlignSelf().isStretch() || valid.getTopLength().isUnitTwo() || valid.getBottomLength().isUnitTwo());
        } else if (valid.isBlockLevel() ) {
            return valid.getHeightLength().isUnitTwo();
        } else if ( valid.isFlexLevel() ) {
            boolean needed;
            // A flex item still awaiting resolution reports false here, because flex layout will
            // set its height.
            if (((FlexItem) valid).needsResolution(true)) {
                needed = false;
            } else if (((FlexItem) valid).isRowContainer()) {
                needed = true;
            } else if (valid.getHeightLength().isUnitTwo()) {
                needed = true;
            } else if ( valid.getHeightLength().isPercentOrCalc()) {
                // A percentage height only counts as open when the containing block is indefinite.
                needed = !valid.hasCBWithDefiniteSize(true, true);
            } else {
                needed = false;
            }
            return needed;
        } else if (valid.isGridLevel()) {
            return valid.getHeightLength().isUnitTwo() && !isGridItemAlignmentSafe((GridItemBox)valid);
        } else {
            return valid.getHeightLength().isUnitTwo() && ! valid.isPageMarginBox();
        }
    }

    /**
     * Extends the content height of a block formatting context root with auto height so that
     * it contains its floats.
     *
     * @param valid the box to check
     */
    public void updateBlockFormattingHeight(BlockBox valid) {

        if (valid.isBlockFormattingContextRoot() && valid.getHeightLength().isUnitTwo()) {
            final float bfch = valid.getFloatFormatter().getFloatsBottom();
            // The content height only grows to the floats' bottom and is never reduced here.
            if ( ( bfch > valid.getContentHeight() ) || bfch > valid.getHeight() ) {
                valid.updateContentHeight( bfch );
            }
        }
    }

    /**
     * Updates used sizes and offsets after the content has been laid out: grid item margins and
     * offsets, the content size of replaced elements with auto size, and the content offset of
     * block containers.
     *
     * @param valid the box to update
     */
    public void updateUsedSizes(BlockBox valid) {

        if (valid.isGridItem()) {
            GridItemBox gb = (GridItemBox) valid;
            // Grid items with an isUnitTwo height and no stretch get their vertical margins and
            // offset only now, after the content height is known.
            if ( gb.getHeightLength().isUnitTwo() && ! isGridItemAlignmentSafe( gb ) ) {
                applyVerticalMargins(gb, gb.getContainingBlock().height  );
            }
            alignGridItemOffsetY( gb, gb.resolveAlignSelf( false ), gb.getContainingBlock().height, false );
        } else if ( valid.isReplacedElement()
                 && valid.getWidthLength().isUnitTwo() && valid.getHeightLength().isUnitTwo()
                && toolkit.getReplacedElementToolkit().isInnerXHTML( valid.getReplacedElement() )) {
            // Inner XHTML replaced elements with isUnitTwo width and height take their content
            // size from the replaced element after its layout.
            valid.updateContentWidth(valid.getReplacedElement().getIntrinsicWidth());
            valid.updateContentHeight(valid.getReplacedElement().getIntrinsicHeight());
        }
        if ( valid.isBlockContainer() || valid.isMultiColumnFormattingContext() ) {
            // update y alignment offset
            applyContentOffsetY( valid );
        }
    }

}
