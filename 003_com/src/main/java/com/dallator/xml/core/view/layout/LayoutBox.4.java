package com.dallator.xml.core.view.layout;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.FunctionValue3;
import com.dallator.css.dom.support.InitialValues2;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.model.style.DefaultStyleTables;
import com.dallator.xml.core.util.CursorUtil;
import com.dallator.xml.core.view.background.BorderColors;
import com.dallator.xml.core.view.background.BorderRadii;
import com.dallator.xml.core.view.background.BorderSide;
import com.dallator.xml.core.view.background.BorderStyles;
import com.dallator.xml.core.view.flex.FlexItem;
import com.dallator.xml.core.view.grid.GridItem;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineContext;
import com.dallator.xml.core.view.inline.TextProperties;
import com.dallator.xml.core.view.marker.AnchorMarker;
import com.dallator.xml.core.view.marker.OutlineShapes;
import com.dallator.xml.core.view.page.EdgeSpacing;
import com.dallator.xml.core.view.sidenote.Sidenote;
import com.dallator.xml.core.view.sidenote.SidenoteBox;
import com.dallator.xml.core.view.sidenote.SidenoteSpec;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableLayout;
import com.dallator.xml.core.view.table2.TableRow;
import com.dallator.xml.core.view.transform.TransformProperties;

import java.awt.Color;
import java.awt.Cursor;

/**
 * Abstract base of the layout boxes. applyStyles copies computed CSS into per-box lengths, flags
 * and data entries. When a box continues in a twin, clearBorderWidths and resetBoxDecorations zero
 * the edges on the side where the box is split.
 */
public abstract class LayoutBox implements Comparable<LayoutBox> {
    public enum BoxArea {
        MARGIN_BOX,
        BORDER_BOX,
        PADDING_BOX,
        CONTENT_BOX
    }

    private int order;
    private Overflow overflow = Overflow.VISIBLE;
    private Cursor cursor;

    /**
     * Returns getOuterHeightStart() when the XOR is true, which happens for LTR with
     * reverseDirection true or RTL with reverseDirection false. For example, LTR with
     * reverseDirection false gives true ^ true = false, so the end value is returned.
     */
    public final float getEffectiveWidth(boolean reverseDirection) {
        return isDirectionLtr() ^ !reverseDirection ? getOuterHeightStart() : getOuterHeightEnd();
    }

    /**
     * This is the sum of the start and end values from getOuterHeightStart/End, whatever the
     * method name suggests.
     */
    public final float getOuterWidth() {
        return getOuterHeightStart() + getOuterHeightEnd();
    }

    /**
     * This is the sum of getOuterWidthStart and getOuterWidthEnd.
     */
    public final float getOuterHeight2() {
        return getOuterWidthStart() + getOuterWidthEnd();
    }

    public final float getOuterExtent(boolean vertical) {
        return vertical ? getOuterHeight2() : getOuterWidth();
    }

    /**
     * Margins and paddings are resolved against containerSize so that percentages work, while
     * border widths are used as they are. For example, margin-left 10% in a 200 container adds 20.
     */
    public final float getHorizontalEdges(float containerSize) {
        return getMarginLeft().resolve(containerSize) + getBorderLeft().value
                + getPaddingLeftLength().resolve(containerSize)
                + getPaddingRightLength().resolve(containerSize)
                + getBorderRight().value
                + getMarginRight().resolve(containerSize);
    }

    public final float getVerticalEdges(float containerSize) {
        return getMarginTop().resolve(containerSize) + getBorderTop().value
                + getPaddingTopLength().resolve(containerSize)
                + getPaddingBottomLength().resolve(containerSize)
                + getBorderBottom().value
                + getMarginBottom().resolve(containerSize);
    }

    /**
     * Returns the total edge size outside the given area, where the area is the content box of a
     * box-sizing choice. MARGIN_BOX adds margins, border and padding, and CONTENT_BOX adds
     * nothing. A false verticalContext gives the horizontal sums.
     */
    public final float getEdgeSize(BoxArea edge, boolean verticalContext, float containerSize) {
        if (verticalContext) {
            switch (edge) {
                case MARGIN_BOX:
                    return getVerticalEdges(containerSize);
                case BORDER_BOX:
                    return getPaddingTopLength().resolve(containerSize)
                            + getPaddingBottomLength().resolve(containerSize)
                            + getBorderTop().value
                            + getBorderBottom().value;
                case PADDING_BOX:
                    return getPaddingTopLength().resolve(containerSize)
                            + getPaddingBottomLength().resolve(containerSize);
                case CONTENT_BOX:
                    return 0f;
                default:
                    // Only reachable if BoxArea gains a constant that this switch does not list.
                    throw new IllegalArgumentException("unknown edge type: " + edge);
            }
        }
        return getEdgeSizeWithoutBorder(edge, containerSize);
    }

    public final float getEdgeSizeWithoutBorder(BoxArea edge, float containerSize) {
        switch (edge) {
            case MARGIN_BOX:
                return getHorizontalEdges(containerSize);
            case BORDER_BOX:
                return getPaddingLeftLength().resolve(containerSize)
                        + getPaddingRightLength().resolve(containerSize)
                        + getBorderLeft().value
                        + getBorderRight().value;
            case PADDING_BOX:
                return getPaddingLeftLength().resolve(containerSize)
                        + getPaddingRightLength().resolve(containerSize);
            case CONTENT_BOX:
                return 0f;
            default:
                throw new IllegalArgumentException("unknown edge type: " + edge);
        }
    }

    /**
     * Only on a page box (isPage2) can useA switch to the tableFlag branch. Every other box
     * ignores useA, tableFlag and ifTrue and returns ifDefault when conditionA is set. For
     * example, a non-page box with conditionA false returns 0.
     */
    public float pickLengthIfFlagged(float ifDefault, boolean conditionA, float ifTrue, boolean tableFlag, boolean useA) {
        return (isPage2() ? useA : false)
                ? (tableFlag ? ifTrue : 0f)
                : (conditionA ? ifDefault : 0f);
    }

    public float pickLength(float preferred, boolean constraint) {
        return constraint ? preferred : 0f;
    }

    public final ComputedValue getCssProperty(String name) {
        return getBoxInfo().getCustomValue(name);
    }

    public final ComputedValue getCssValue(CssProperty prop) {
        return getBoxInfo().getValue(prop);
    }

    /**
     * A missing computed value yields defaultKeyword without calling into the value.
     */
    public final CssKeyword getIdentValueOrDefault(CssProperty prop, CssKeyword defaultKeyword) {
        ComputedValue value = getCssValue(prop);
        return value != null ? value.getIdentValue(defaultKeyword) : defaultKeyword;
    }

    /**
     * Falls back in order: the computed ident, then the property's initial ident, then null. A
     * non-ident computed value such as a length skips straight to the initial value.
     */
    public final CssKeyword getIdentValueOrInitial(CssProperty prop) {
        ComputedValue value = getCssValue(prop);
        if (value != null && value.isIdent()) {
            return value.getIdentValue();
        }
        ComputedValue initial = InitialValues2.getInitialValue(prop);
        if (initial != null && initial.isIdent()) {
            return initial.getIdentValue();
        }
        return null;
    }

    public final CssKeyword getIdentValue2(CssProperty prop) {
        ComputedValue value = getCssValue(prop);
        return value != null ? value.getIdentValue() : null;
    }

    /**
     * getIdentValue2 returns null for a missing value, so passing a null keyword also matches an
     * absent property.
     */
    public final boolean hasIdentValue(CssProperty prop, CssKeyword keyword) {
        return getIdentValue2(prop) == keyword;
    }

    /**
     * The layout context's color wins, and the pseudo content color is consulted only when it is
     * null.
     */
    public final Color getBackgroundColor() {
        Color c = getLayoutContext().getBackgroundColor();
        if (c != null) {
            return c;
        }
        return hasPseudoContent() ? getPseudoContent().getColor() : null;
    }

    /**
     * For inherited properties, walks up the parents until a color resolves. It stops at the box
     * whose parent is the view root, so the view root itself is never asked. A non-inherited
     * property checks only this box. Every box reached must have a parent. If nothing resolves,
     * the default style table supplies the value.
     */
    public final Color getInheritedColor(CssProperty prop) {
        LayoutBox current = this;
        Color result;
        boolean inherit = false;
        // walks up the ancestors of inherited properties until a color resolves
        do {
            result = computeColor(current.getCssValue(prop));
            if (current.getParent().isViewRoot()) {
                break;
            }
            if (!inherit && result == null && prop.getInherited()) {
                inherit = true;
            }
            current = current.getParent();
        } while (result == null && inherit);

        if (result == null) {
            result = computeColor(DefaultStyleTables.resolve(prop));
        }
        return result;
    }

    /**
     * A DallaTorException is reported to the layout context when one exists, and null is
     * returned. Callers such as getInheritedColor then keep searching or fall back.
     */
    public final Color computeColor(CssValueExt value) {
        try {
            SpotColor2 spot = getLayoutContext()
                    .getColorSupport()
                    .getResolver()
                    .resolve(value, this);
            return getLayoutContext().getColorSupport().getConverter().toColor(spot);
        } catch (DallaTorException e) {
            LayoutContext ctx = getLayoutContext();
            if (ctx != null) {
                ctx.reportError(e);
            }
            return null;
        }
    }

    /**
     * Boxes with no element and none of these roles skip the hasVisual blocks of applyStyles. They
     * get only the border, text and cursor setup.
     */
    public final boolean hasVisualStyle() {
        return getElement() != null
                || isBorderBox()
                || isAnyTableWrapper()
                || isPageMargin()
                || isPage2()
                || isFootnoteArea()
                || isSidenoteArea()
                || isPageAreaBox()
                || isViewRoot();
    }

    /**
     * Sets every style-derived field of the box. Values that do not apply are explicitly set to
     * null rather than left alone, so a repeated call leaves no values from an earlier call. The
     * color manager is prepared before any color below is resolved.
     */
    protected void applyStyles() {
        getColorManager().prepare(this);
        getTextMetricsOrCreate().reset();
        boolean hasVisual = hasVisualStyle();

        if (hasVisual) {
            overflow = computeOverflow();

            if (isAbsolutelyPositioned() && getLayoutContext().isPositionOriginEnabled()) {
                setProperty(LayoutDataKey.POSITION_ORIGIN, computePositionOrigin());
            }

            computeBreaks();
            setFlagValue(BoxFlag.HAS_CONTINUATION_MARKER_STYLE, isBlock2() && getTextManager().hasContinuationMarker(this));

            if (isPositioned()) {
                setTopLength(getPositionOffset(CssProperty.TOP));
                setBottomLength(getPositionOffset(CssProperty.BOTTOM));
                setLeftLength(getPositionOffset(CssProperty.LEFT));
                setRightLength(getPositionOffset(CssProperty.RIGHT));
            }

            // Width lengths are applied only for isEmptyBox. Other boxes get all three cleared.
            if (isEmptyBox()) {
                applyWidthConstraints();
            } else {
                setWidthLength(null);
                setMinWidthLength(null);
                setMaxWidthLength(null);
            }

            if (isNotInline()) {
                applyHeightConstraints();
            } else {
                setHeightLength(null);
                setMinHeightLength(null);
                setMaxHeightLength(null);
            }

            if (isNotNonBlock()) {
                setMarginTop(getMarginValue(CssProperty.MARGIN_TOP));
                setMarginBottom(getMarginValue(CssProperty.MARGIN_BOTTOM));
                setMarginLeft(getMarginValue(CssProperty.MARGIN_LEFT));
                setMarginRight(getMarginValue(CssProperty.MARGIN_RIGHT));
            }

            if (hasBorderStyles()) {
                setBorderTop(getBorderWidthValue(CssProperty.BORDER_TOP_WIDTH));
                setBorderBottom(getBorderWidthValue(CssProperty.BORDER_BOTTOM_WIDTH));
                setBorderLeft(getBorderWidthValue(CssProperty.BORDER_LEFT_WIDTH));
                setBorderRight(getBorderWidthValue(CssProperty.BORDER_RIGHT_WIDTH));
                ComputedValue borderLen = getCssValue(CssProperty.RO_BORDER_LENGTH);
                // A border length is kept only for length, percentage or calc values. Any keyword
                // clears it.
                if (borderLen.isLengthOrPercentage() || borderLen.isCalcFunction()) {
                    setProperty(LayoutDataKey.BORDER_LENGTH, getCounters().createLength(borderLen));
                } else {
                    setProperty(LayoutDataKey.BORDER_LENGTH, null);
                }
            }

            if (isNonFloatingFlow()) {
                // Padding goes through the same conversion as border widths: an integer 0 or a
                // non-size value leaves the length null.
                setPaddingTopLength(getBorderWidthValue(CssProperty.PADDING_TOP));
                setPaddingBottomLength(getBorderWidthValue(CssProperty.PADDING_BOTTOM));
                setPaddingLeftLength(getBorderWidthValue(CssProperty.PADDING_LEFT));
                setPaddingRightLength(getBorderWidthValue(CssProperty.PADDING_RIGHT));
            }

            resolveAlignmentProperties();
            if (isTextual()) {
                // Only textual boxes read ORDER. A missing integer counts as 0.
                order = getCssValue(CssProperty.ORDER).getIntegerValue(0);
            }

            // Cleared first, then set only when the style is not none and a color resolves, so an
            // outline with no resolvable color stores no data. OUTLINE_WIDTH fills startWidth and
            // OUTLINE_OFFSET fills endWidth.
            setProperty(LayoutDataKey.OUTLINE_DATA, null);
            CssKeyword outlineStyle = getCssValue(CssProperty.OUTLINE_STYLE).getIdentValue();
            if (outlineStyle != null && outlineStyle != CssKeyword.NONE) {
                Color color = getInheritedColor(CssProperty.OUTLINE_COLOR);
                if (color != null) {
                    BorderSide data = setProperty(LayoutDataKey.OUTLINE_DATA, new BorderSide());
                    data.style = outlineStyle;
                    data.color = color;
                    data.startWidth = getCounters().resolveDeclared(getBoxInfo(), CssProperty.OUTLINE_WIDTH);
                    data.endWidth = getCounters().resolveDeclared(getBoxInfo(), CssProperty.OUTLINE_OFFSET);
                }
            }

            updateFirstLetterStyle(getTableManager().resolveFirstLetter(this));

            TransformProperties transformData = null;
            if (isRenderable()) {
                transformData = new TransformProperties();
                // A false result means there is nothing to apply, so the object is reset and null
                // is stored instead.
                if (!transformData.updateFromStyle(this, getBoxInfo())) {
                    transformData.reset();
                    transformData = null;
                }
            }
            setProperty(LayoutDataKey.TRANSFORM_DATA, transformData);

            computeTextDecoration();

            if (hasVisual && isAbsolutelyPositioned()) {
                ComputedValue clip = getCssValue(CssProperty.CLIP);
                if (clip.isFunction(CssFunction.RECT)) {
                    FunctionValue3.RectData rect = clip.getRectValue();
                    // An invalid rect clears all four clip sides together, so no partial clip is
                    // stored.
                    if (rect.isValid()) {
                        LengthFactory factory = getCounters();
                        setClipTop(factory.createLength(rect.getTop()));
                        setClipBottom(factory.createLength(rect.getBottom()));
                        setClipLeft(factory.createLength(rect.getLeft()));
                        setClipRight(factory.createLength(rect.getRight()));
                    } else {
                        setProperty(LayoutDataKey.CLIP_TOP_LENGTH, null);
                        setProperty(LayoutDataKey.CLIP_BOTTOM_LENGTH, null);
                        setProperty(LayoutDataKey.CLIP_LEFT_LENGTH, null);
                        setProperty(LayoutDataKey.CLIP_RIGHT_LENGTH, null);
                    }
                }
            }

            setFlagValue(BoxFlag.PAINT_REORDERING_AVOID,
                    hasIdentValue(CssProperty.RO_PAINT_REORDERING, CssKeyword.AVOID));

            if (isFootnoteCall()) {
                // Footnote calls must be InlineTextBox instances, otherwise this cast throws.
                setProperty(LayoutDataKey.FOOTNOTE_REFERENCE, getLayoutContext()
                        .getLinkManager()
                        .getFootnoteReference((InlineTextBox) this));
            }
        }

        // Border styles and colors (always)
        BorderStyles styles = hasBorderStyles()
                ? BorderStyles.of(
                getIdentValueOrInitial(CssProperty.BORDER_TOP_STYLE),
                getIdentValueOrInitial(CssProperty.BORDER_BOTTOM_STYLE),
                getIdentValueOrInitial(CssProperty.BORDER_LEFT_STYLE),
                getIdentValueOrInitial(CssProperty.BORDER_RIGHT_STYLE)
        )
                : null;

        // Replaced elements always get a BorderStyles, so they also get border colors below.
        if (styles == null && isReplacedElement()) {
            styles = new BorderStyles();
        }

        // Boxes using collapsed borders are not given styles or colors here. Colors are computed
        // only when styles exist.
        if (!isCellWithBorderCollapse() && !isTableWithBorderCollapse()) {
            setProperty(LayoutDataKey.BORDER_STYLES, styles);
            setProperty(LayoutDataKey.BORDER_COLORS,
                    styles == null ? null : new BorderColors(
                            getInheritedColor(CssProperty.BORDER_TOP_COLOR),
                            getInheritedColor(CssProperty.BORDER_BOTTOM_COLOR),
                            getInheritedColor(CssProperty.BORDER_LEFT_COLOR),
                            getInheritedColor(CssProperty.BORDER_RIGHT_COLOR)
                    ));
        }

        setProperty(LayoutDataKey.BORDER_RADII, BorderRadii.parseCorners(
                getCssValue(CssProperty.BORDER_TOP_LEFT_RADIUS),
                getCssValue(CssProperty.BORDER_TOP_RIGHT_RADIUS),
                getCssValue(CssProperty.BORDER_BOTTOM_RIGHT_RADIUS),
                getCssValue(CssProperty.BORDER_BOTTOM_LEFT_RADIUS),
                getLayoutContext()
        ));

        // Must follow the radii parse above, because it zeroes corners on the radii just stored.
        clearBorderWidths();

        if (isInline2()) {
            LineContext flowData = getInlineFormattingData();
            flowData.updateAlignment();
            flowData.updateLastAlignment();
            flowData.updateIndent();
            flowData.resetAvailableWidth();
            flowData.updateOrphansWidows();
            flowData.updateScaleFlag();
        }

        if (isGridItemBox() || isAbsolutelyPositioned()) {
            getDecorationManager().register(this, getAbsPosGridItemData());
        }

        if (isInline() || isReplacedElement()) {
            TextProperties textProps = getPseudoContent();
            textProps.loadColor();
            textProps.updateUnderlineOffset();
            textProps.updateUnderlinePosition();
            textProps.loadTextTransform();
            textProps.updateSpelling();
            textProps.loadHyphenation();
            textProps.loadWrapMode();
            textProps.loadReplaceRules();
        }

        setFlagValue(BoxFlag.BASELINE_GIRD_CREATOR, hasIdentValue(CssProperty.RO_LINE_GRID, CssKeyword.CREATE));
        // Cleared on every pass. Only the creator flag is derived from style here.
        setProperty(LayoutDataKey.BASELINE_GRID, null);

        cursor = CursorUtil.getCursor(getCssValue(CssProperty.CURSOR));

        if (isInline2()) {
            getInlineFormattingData().updateLineGrid();
        }

        if (hasVisual) {
            updateZIndex();
            updateOpacity();

            if (isListItem()) {
                setFlagValue(BoxFlag.IS_MARKER_SIDE_MATCH_PARENT,
                        hasIdentValue(CssProperty.RO_MARKER_SIDE, CssKeyword.MATCH_PARENT));
            }

            setProperty(LayoutDataKey.PAINT_GROUP_DATA, null);
            // Opacity below 1, any filter, or a blend mode other than normal puts the box in an
            // isolated paint group.
            if (getOpacity() < 1f ||
                    getCssValue(CssProperty.FILTER).getIdentValue() != CssKeyword.NONE ||
                    getCssValue(CssProperty.MIX_BLEND_MODE).getIdentValue() != CssKeyword.NORMAL) {
                getPaintGroupData().setIsolated(true);
            }

            boolean hasBoxShadow = getCssValue(CssProperty.BOX_SHADOW).getIdentValue() != CssKeyword.NONE;
            setFlagValue(BoxFlag.HAS_BOX_SHADOW, hasBoxShadow);
            if (hasBoxShadow) {
                // Called only so that paint group data exists after the reset above. The return
                // value is not needed.
                getPaintGroupData();
            }

            setProperty(LayoutDataKey.CHANGE_BAR_DATA, createChangeBarData());

            // A sidenote call pseudo-element takes precedence. An avoid spec applies only to boxes
            // without owner data. Otherwise any existing sidenote content is dropped.
            if (hasSidenoteCallPseudoElement()) {
                setSidenoteData(new SidenoteBox(this));
            } else {
                ComputedValue avoidValue = getCssValue(CssProperty.RO_SIDENOTE_AVOID);
                if (avoidValue != null && !avoidValue.isIdentValue(CssKeyword.NONE)
                        && getSidenoteOwnerData() == null) {
                    setSidenoteData(new SidenoteSpec(this, avoidValue));
                } else {
                    if (getSidenoteContentData() != null) {
                        setSidenoteData((Sidenote) null);
                    }
                }
            }

            // Stays false unless the anchor marker accepts its style. In that case the marker data
            // is cleared below even when a shape exists.
            boolean shapeOrMarkerPresent = false;
            if (hasShape()) {
                OutlineShapes existing = (OutlineShapes) getPropertyValue(LayoutDataKey.SHAPE_DATA);
                // Existing shape data is reused rather than replaced.
                if (existing == null) {
                    OutlineShapes shapes = setProperty(LayoutDataKey.SHAPE_DATA, new OutlineShapes(this));
                }
                ComputedValue symbolValue = getCssValue(CssProperty.RO_ANCHOR_MARKER_SYMBOL);
                if (CssValues.isNotNone(symbolValue)) {
                    AnchorMarker marker = getAnchorMarkerData();
                    if (marker == null) {
                        marker = setProperty(LayoutDataKey.ANCHOR_MARKER_DATA, new AnchorMarker(this));
                    }
                    shapeOrMarkerPresent = marker.applyStyle(symbolValue);
                }
            } else {
                setProperty(LayoutDataKey.SHAPE_DATA, null);
            }

            if (!shapeOrMarkerPresent) {
                clearAnchorMarkerData();
            }
        }
    }

    /**
     * Marker root blocks always size to max-content, whatever WIDTH says. Min and max widths are
     * dropped when the width is unconstrained.
     */
    private void applyWidthConstraints() {
        LengthValue width = isMarkerRootBlock()
                ? LengthValue.maxContentValue
                : getSizeLength(CssProperty.WIDTH);
        setWidthLength(width);

        if (!isWidthUnconstrained()) {
            setMinWidthLength(getSizeLength(CssProperty.MIN_WIDTH));
            setMaxWidthLength(getSizeLength(CssProperty.MAX_WIDTH));
        } else {
            setMinWidthLength(null);
            setMaxWidthLength(null);
        }
    }

    private void applyHeightConstraints() {
        LengthValue height = getLengthValue(CssProperty.HEIGHT);
        LengthValue minHeight = !isHeightUnconstrained()
                ? getLengthValue(CssProperty.MIN_HEIGHT)
                : null;
        LengthValue maxHeight = !isHeightUnconstrained()
                ? getLengthValue(CssProperty.MAX_HEIGHT)
                : null;

        boolean percentHeight = height != null && height.isPercentLike(),
                percentMin = minHeight != null && minHeight.isPercentLike(),
                percentMax = maxHeight != null && maxHeight.isPercentLike();

        // Percent heights on an in-flow box whose height can adjust are treated as auto. Each of
        // the three is nulled only if it is itself a percentage.
        if ((percentHeight || percentMin || percentMax)
                && !isOutOfFlow(true)
                && isHeightAdjustable()) {

            if (percentHeight) {
                height = null;
            }
            if (percentMin) {
                minHeight = null;
            }
            if (percentMax) {
                maxHeight = null;
            }
        }

        setHeightLength(height);
        setMinHeightLength(minHeight);
        setMaxHeightLength(maxHeight);
    }

    private LengthValue getSizeLength(CssProperty property) {
        ComputedValue val = getCssValue(property);
        CssKeyword ident = val.getIdentValue();
        // Besides plain sizes, this accepts the min-content, max-content and fit-content keywords.
        // auto and none give null.
        if (ident != CssKeyword.AUTO && ident != CssKeyword.NONE &&
                (StyleResolver.isSizeValue(val) || ident == CssKeyword.MIN_CONTENT || ident == CssKeyword.MAX_CONTENT || ident == CssKeyword.FIT_CONTENT)) {
            return getCounters().createLength(val);
        }
        return null;
    }

    private LengthValue getLengthValue(CssProperty property) {
        ComputedValue val = getCssValue(property);
        // Every ident is rejected here, so content keywords on heights yield null.
        return (!val.isIdent() && StyleResolver.isSizeValue(val)) ? getCounters().createLength(val) : null;
    }

    private LengthValue getPositionOffset(CssProperty property) {
        ComputedValue val = getCssValue(property);
        return (!val.isIdent() && StyleResolver.isOffsetValue(val)) ? getCounters().createLength(val) : null;
    }

    private LengthValue getMarginValue(CssProperty property) {
        ComputedValue val = getCssValue(property);
        // An integer 0 stores no length. auto is kept as a length so that it can be resolved
        // later, and other non-offset values give null.
        if ((val.isInteger() && val.getRawFloatValue() == 0f)
                || (!StyleResolver.isOffsetValue(val) && val.getIdentValue() != CssKeyword.AUTO)) {
            return null;
        }
        return getCounters().createLength(val);
    }

    private LengthValue getBorderWidthValue(CssProperty property) {
        ComputedValue val = getCssValue(property);
        if ((val.isInteger() && val.getRawFloatValue() == 0f) || !StyleResolver.isSizeValue(val)) {
            return null;
        }
        return getCounters().createLength(val);
    }

    public final boolean isWidthUnconstrained() {
        return isPositioned2();
    }

    public final boolean isHeightFlagged() {
        return isTable();
    }

    public final boolean isHeightUnconstrained() {
        return isPositioned2();
    }

    public final boolean isWidthFlagged() {
        return isTable();
    }

    /**
     * Textual boxes never adjust. Cells and rows adjust only when neither their row group nor the
     * table grid has a specified height. Other boxes need a parent that is not replaced, not the
     * view root and not a flex item, and a height that is not definite.
     */
    private boolean isHeightAdjustable() {
        if (isTextual()) {
            return false;
        } else if (isTableCell()) {
            RowGroupBox rowGroup = ((TableCell2) this).getRow();
            return !rowGroup.isHeightSpecified(true)
                    && !rowGroup.getTableGrid().isHeightSpecified(true);
        } else if (isTableRow2()) {
            RowGroupBox rowGroup = ((TableRow) this).getLayout();
            return !rowGroup.isHeightSpecified(true)
                    && !rowGroup.getTableGrid().isHeightSpecified(true);
        } else {
            LayoutBox parent = getAdjustedParent(true);

            return (parent == null || parent.isReplaced() || parent.isViewRoot() || parent.isFlexItemBox())
                    ? false
                    : !isHeightDefinite(true, true);
        }
    }

    /**
     * Non-percent heights never count. With no adjusted parent, a percentage resolves. A replaced
     * element in a fixed-height parent also needs that parent's height not to be content-sized.
     */
    private boolean isHeightResolvable(LengthValue height) {
        if (!height.isPercentLike()) {
            return false;
        } else if (isGridItemBox()) {
            return ((GridItem) this).isPreLayout2();
        } else {
            LayoutBox parent = getAdjustedParent(true);
            if (parent == null) {
                return true;
            } else if (parent.isGridItemBox()) {
                return ((GridItem) parent).isPreLayout2();
            } else if (parent.isFlexItemBox()) {
                return ((FlexItem) parent).isMainFrozen(true)
                        || !parent.isMainSizeDefinite(true, true);
            } else {
                return parent.hasFixedHeight()
                        && (!isReplacedElement() || !parent.getHeightLength().isContentSized());
            }
        }
    }

    /**
     * Break clones always suppress decoration. A table cell in a collapsed-border table suppresses
     * it only when the shared layout exists and has borders.
     */
    public final boolean isSuppressedDecoration() {
        boolean isBreakClone = hasFlag(BoxFlag.IS_DECORATION_BREAK_CLONE);
        if (!isBreakClone && isTableCell()) {
            TableBox tableGrid = ((TableCell2) this).getTableGrid();
            if (tableGrid.isBorderCollapse()) {
                TableLayout layout = tableGrid.getSharedData();
                return layout != null && layout.hasBorders();
            }
            return false;
        }
        return isBreakClone;
    }

    public final boolean isDecorationBreakVisible() {
        return !isSuppressedDecoration();
    }

    /**
     * Zeroes padding, margin and (unless borders collapse) the border on the side where the box
     * continues into its next twin. Inline boxes pick the corners to zero by direction, and block
     * boxes use a fixed pair.
     */
    public void clearBorderWidths() {
        if (hasNextTwin() && isDecorationBreakVisible()) {
            if (!isCellWithBorderCollapse() && !isTableWithBorderCollapse()) {
                setBorderForSide(LengthValue.zeroValue, true);
            }
            setPaddingLengthFor(LengthValue.zeroValue, true);
            setMarginForSide(LengthValue.zeroValue, true);
            BorderRadii radii = getBorderRadii();
            if (radii != null) {
                if (isInline()) {
                    radii.setCorner(false, isDirectionLtr(),
                            LengthValue.zeroValue, LengthValue.zeroValue,
                            LengthValue.zeroValue, LengthValue.zeroValue);
                } else {
                    radii.setCorner(true, true,
                            LengthValue.zeroValue, LengthValue.zeroValue,
                            LengthValue.zeroValue, LengthValue.zeroValue);
                }
            }
        }
    }

    public void applyBoxDecorations() {
        // Generated boxes, page margins, footnote and page float areas never carry decoration
        // data.
        if (isSuppressedDecoration() || isGenerated() || isPageMargin()
                || isFootnoteArea() || isPageFloatArea()) {
            setProperty(LayoutDataKey.BOX_DECORATION_DATA, null);
        } else {
            LengthValue padding = getPaddingLength(false);
            // Collapsed borders count as zero here, so such boxes can drop their decoration data
            // entirely.
            LengthValue border = (isCellWithBorderCollapse() || isTableWithBorderCollapse())
                    ? LengthValue.zeroBorderValue
                    : getBorderForSide(false);
            LengthValue margin = getMarginForSide(false);
            BorderRadii radii = getBorderRadii();
            // When every edge is zero and there are no radii, no data is stored at all.
            if (padding.isZeroPadding() && border.isZeroBorder()
                    && margin.isZeroMargin() && radii == null) {
                setProperty(LayoutDataKey.BOX_DECORATION_DATA, null);
            } else {
                EdgeSpacing spacing = boxDecorationOrCreate();
                spacing.topStyle = padding;
                spacing.leftWidth = getPaddingValue(false);
                spacing.bottomStyle = border;
                spacing.leftStyle = margin;
                spacing.rightWidth = getMarginValueForSide(false);
                if (radii != null) {
                    // Inline boxes take the right corners in LTR and the left corners in RTL,
                    // while blocks take the bottom corners.
                    if (isInline()) {
                        if (isDirectionLtr()) {
                            spacing.rightStyle = radii.topRightX;
                            spacing.topLeftStyle = radii.topRightY;
                            spacing.topRightStyle = radii.bottomRightX;
                            spacing.bottomLeftStyle = radii.bottomRightY;
                        } else {
                            spacing.rightStyle = radii.topLeftX;
                            spacing.topLeftStyle = radii.topLeftY;
                            spacing.topRightStyle = radii.bottomLeftX;
                            spacing.bottomLeftStyle = radii.bottomLeftY;
                        }
                    } else {
                        spacing.rightStyle = radii.bottomLeftX;
                        spacing.topLeftStyle = radii.bottomLeftY;
                        spacing.topRightStyle = radii.bottomRightX;
                        spacing.bottomLeftStyle = radii.bottomRightY;
                    }
                }
            }
        }
    }

    /**
     * Mirrors clearBorderWidths for the side facing the previous twin. It runs only when
     * decoration data exists. The radii flags are the opposite of those used there.
     */
    public void resetBoxDecorations() {
        if (hasPrevTwin() && getBoxDecorationData() != null) {
            setPaddingLengthFor(LengthValue.zeroValue, false);
            if (!isCellWithBorderCollapse() && !isTableWithBorderCollapse()) {
                setBorderForSide(LengthValue.zeroValue, false);
            }
            setMarginForSide(LengthValue.zeroValue, false);
            BorderRadii radii = getBorderRadii();
            if (radii != null) {
                if (isInline()) {
                    radii.setCorner(false, !isDirectionLtr(),
                            LengthValue.zeroValue, LengthValue.zeroValue,
                            LengthValue.zeroValue, LengthValue.zeroValue);
                } else {
                    radii.setCorner(true, false,
                            LengthValue.zeroValue, LengthValue.zeroValue,
                            LengthValue.zeroValue, LengthValue.zeroValue);
                }
            }
        }
    }

}
