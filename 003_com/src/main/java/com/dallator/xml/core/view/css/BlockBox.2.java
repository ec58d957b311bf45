package com.dallator.xml.core.view.css;

import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.block.BaseFormatter;
import com.dallator.xml.core.view.css.block.FormatterFactory;
import com.dallator.xml.core.view.css.boxes.ColumnBox;
import com.dallator.xml.core.view.css.floats2.FloatFormatter;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.grid.GridItemBox;
import com.dallator.xml.core.view.css.grid.GridStyle;
import java.awt.Cursor;
import org.w3c.dom.Node;

public abstract class BlockBox implements Comparable<BlockBox> {

    private static final short DEFAULT_VALUE = 0;

    private static class BoxPair {

        private final BlockBox first;
        private final BlockBox second;

        public BoxPair(BlockBox inFirst, BlockBox inSecond) {
            first = inFirst;
            second = inSecond;
        }

        public BlockBox getSecond() {
            return second;
        }

        public BlockBox getFirst() {
            return first;
        }
    }

    public enum BoxType {
        VIEW_ROOT,
        CONTINUOUS,
        PAGE,
        COLUMN,
        REGION_FLOW_CONTENT,
        CONTENT_CONTAINER,
        INLINE,
        BLOCK,
        FLOATED,
        TABLE,
        TABLE_ROW_GROUP,
        TABLE_ROW,
        TABLE_CELL,
        FAST_TABLE,
        FLEX_ITEM,
        GRID_ITEM,
        PAGE_MARGIN,
        FOOTNOTE_AREA,
        PAGE_FLOAT,
        PAGE_FLOAT_ANCHOR,
        PAGE_FLOAT_AREA
    }

    private final int boxId;

    /**
     * Reference to associated node
     */
    Node node;
    private ViewRoot viewRoot;
    private BlockBox nextSibling;
    /**
     * The initial value is one of the modes getContainingBlockBox sends to the relative-or-static
     * search.
     */
    private short containingBlockMode = 335;
    private short floatSide = -1;
    private float cachedWidth2;
    private float cachedWidth;
    private float cachedHeight;
    private float borderTopWidth;
    private float borderBottomWidth;

    private BaseFormatter formatter;

    private int index2;

    private FontResolver fontData;

    private Cursor cursor;

    /**
     * Resolves the rectangle this box is laid out against. Absolutely positioned boxes in paged
     * media are checked first against a cached position origin. Captioned content then defers to
     * its wrapper, and a page uses its own margin box. Every other box resolves through its
     * parent's type and the ancestor searches below.
     */
    public BoxRect getContainingBlock() {
        if (isAbsolutelyPositioned() && getViewRoot().isPagedMedia()) {
            Object value = getCachedValue(LayoutDataKey.POSITION_ORIGIN);
            // Only a Short origin selects a page rectangle. Any other cached value, no value, or
            // an unmatched code falls through to the general lookup.
            if (value instanceof Short) {
                switch (((Short)value).intValue()) {
                    case 185:
                        PageBox pageBox = getPageBox();
                        return pageBox.getTrimBounds().shrinkInto(pageBox.getMarginTop(),
                                pageBox.getMarginBottom(), pageBox.getMarginLeft(), pageBox.getMarginRight(),
                                new BoxRect());
                    case 186:
                        pageBox = getPageBox();
                        // Same as the previous case but also insets by the page border widths;
                        // e.g. margin top 20 plus border top 2 moves the top edge in by 22.
                        return pageBox.getTrimBounds().shrinkInto(
                                pageBox.getMarginTop() + pageBox.getBorderTopWidth(),
                                pageBox.getMarginBottom() + pageBox.getBorderBottomWidth(),
                                pageBox.getMarginLeft() + pageBox.getBorderLeftWidth(),
                                pageBox.getMarginRight() + pageBox.getBorderRightWidth(),
                                new BoxRect());
                    case 187:
                        return getPageBox().getContentBox();
                    case 575:
                        return getPageBox().getTrimBounds();
                    case 576:
                        return getPageBox().getBleedBounds();
                }
            }
        }
        // Tables and captioned replaced elements take their wrapper's containing block, so the
        // content and its caption share one reference.
        if (isCaptionedContent()) {
            return getCaptionContainer().getContainingBlock();
        }
        switch (getBoxViewType()) {
            case PAGE:
                return getMarginBox();
            default:
                BlockBox parent = getParent();
                if (parent == null) {
                    return viewRoot.getInitialContainingBlock();
                }
                switch (parent.getBoxViewType()) {
                    case PAGE:
                        if (isPageMarginBox()) {
                            return getPageMarginContainingRect((PageBox)parent);
                        }
                        return ((PageBox)parent).getContentBox2();
                    case VIEW_ROOT:
                        return viewRoot.getInitialContainingBlock();
                    case CONTINUOUS:
                        return viewRoot.getInitialContainingBlock();
                    case COLUMN:
                        return ((ColumnBox)parent).getColumnContentBox();
                    default:
                        // Children of a footnote area skip this grandparent column check.
                        if (!parent.isFootnoteArea()) {
                            BlockBox blockBox = parent.getParent();
                            if (blockBox != null && blockBox.getBoxViewType() == BoxType.COLUMN) {
                                return ((ColumnBox)blockBox).getColumnContentBox();
                            }
                        }
                        // If no ancestor establishes a containing block, control falls through to
                        // the paged-media or initial containing block fallback below.
                        if (isAbsolutelyPositioned()) {
                            BlockBox blockBox = isFixedPositioned() ? findFixedContainingBlock(parent) : findAbsoluteContainingBlock(parent);
                            if (blockBox != null) {
                                return getContainingBlockRect(blockBox);
                            }
                        } else {
                            BlockBox blockBox = findRelativeContainingBlock(parent);
                            if (blockBox != null) {
                                BoxRect result = blockBox.getContentBox();
                                BlockBox box2 = blockBox;
                                // A nearest block that is an anonymous inline-formatting wrapper,
                                // but not a caption wrapper, keeps its own origin and takes its
                                // width and height from its parent; e.g. origin (10,5) with parent
                                // content 400x300 gives (10,5,400,300).
                                if (box2 != null && box2.isAnonymous()
                                        && !box2.isAnonymousCaptionContainer()
                                        && box2.isInlineFormattingContext()) {
                                    box2 = box2.getParent();
                                }
                                if (box2 != null && box2 != blockBox) {
                                    BoxRect content = box2.getContentBox();
                                    result = new BoxRect(result.x, result.y, content.width, content.height);
                                }
                                if (isBlockBoxView()) {
                                    float offset = ((BlockBoxView)this).getOffset();
                                    // The width is reduced on a new BoxRect; e.g. width 500 with
                                    // offset 20 gives 480. A zero or negative offset leaves the
                                    // rectangle as is.
                                    if (offset > 0.0f) {
                                        result = new BoxRect(result);
                                        result.width -= offset;
                                    }
                                } else if (isGridItem() && blockBox.isGridContainer()) {
                                    GridStyle grid = blockBox.getGridData();
                                    if (grid != null) {
                                        // A grid item inside a grid container uses its grid area
                                        // bounds. Without grid data it falls back to the content
                                        // box.
                                        return grid.getBounds((GridItemBox)this, null, true);
                                    }
                                } else if (isColumnBox()) {
                                    result.width = ((ColumnBox)this).getMarginLeft2();
                                    return result;
                                }
                                return result;
                            }
                        }
                        // Reached only when no ancestor establishes a containing block.
                        if (viewRoot.isPagedMedia()) {
                            BoxRect result = getPageBox().getContentBox2();
                            if (isColumnBox()) {
                                result.width = ((ColumnBox)this).getMarginLeft2();
                            }
                            return result;
                        }
                        return viewRoot.getInitialContainingBlock();
                }
        }
    }

    /**
     * Page and continuous boxes answer with their parent, and the view root has none. Other boxes
     * search their ancestors by containingBlockMode. Unhandled modes and failed searches fall back
     * to the page box in paged media, otherwise to the view root's first child.
     */
    public final BlockBox getContainingBlockBox() {
        switch (getBoxViewType()) {
            case PAGE:
            case CONTINUOUS:
                return getParent();
            case VIEW_ROOT:
                return null;
            default:
                switch (containingBlockMode) {
                    case 179:
                        BlockBox fixedBlockBox = findFixedContainingBlock(getParent());
                        if (fixedBlockBox != null) {
                            return fixedBlockBox;
                        }
                        break;
                    case 335:
                    case 336:
                        BlockBox relativeBlockBox = findRelativeContainingBlock(getParent());
                        if (relativeBlockBox != null) {
                            return relativeBlockBox;
                        }
                        break;
                    case 337:
                        BlockBox absoluteBlockBox = findAbsoluteContainingBlock(getParent());
                        if (absoluteBlockBox != null) {
                            return absoluteBlockBox;
                        }
                        break;
                }
                if (viewRoot.isPagedMedia()) {
                    return getPageBox();
                }
                return viewRoot.getFirstChild();
        }
    }

    /**
     * The search starts at the given box itself, not at its parent. A null start returns null.
     */
    private BlockBox findRelativeContainingBlock(BlockBox blockBox) {
        for (BlockBox result = blockBox; result != null; result = result.getParent()) {
            if (result.establishesContainingBlockRelativeOrStatic()) {
                return result;
            }
        }
        return null;
    }

    private BlockBox findAbsoluteContainingBlock(BlockBox blockBox) {
        for (BlockBox result = blockBox; result != null; result = result.getParent()) {
            // The isBubble flag of this box, not of the ancestor, decides whether shape ancestors
            // are skipped.
            if (result.establishesContainingBlockAbsolute(isBubble())) {
                return result;
            }
        }
        return null;
    }

    private BlockBox findFixedContainingBlock(BlockBox blockBox) {
        for (BlockBox result = blockBox; result != null; result = result.getParent()) {
            if (result.establishesContainingBlockFixed()) {
                return result;
            }
        }
        return null;
    }

    public boolean establishesContainingBlockRelativeOrStatic() {
        return isBlockContainer()
                || isTable()
                || isFlexFormattingContext()
                || isGridFormattingContext()
                || isTransformedElement()
                || isRegionFormattingContext()
                || isColumnBox();
    }

    /**
     * With checkShape true, a shape never qualifies, whatever else holds. The isolation rule
     * excludes the root element.
     */
    public boolean establishesContainingBlockAbsolute(boolean checkShape) {
        return (!checkShape || !isShape())
                && (isPositioned()
                || isRegionFormattingContext()
                || isTransformedElement()
                || (hasPaintGroupData()
                && getPaintGroupData().getIsolationGroup() != null
                && getPaintGroupData().getIsolationGroup().isolatesPaint()
                && (!NodeUtils.isRootElement(getNode())))
                || isPageMarginBox()
                || isFootnoteArea());
    }

    /**
     * Same conditions as the absolute case, minus positioned boxes and region formatting contexts,
     * and without the shape check.
     */
    public boolean establishesContainingBlockFixed() {
        return isTransformedElement()
                || (hasPaintGroupData()
                && getPaintGroupData().getIsolationGroup() != null
                && getPaintGroupData().getIsolationGroup().isolatesPaint()
                && (!NodeUtils.isRootElement(getNode())))
                || isPageMarginBox()
                || isFootnoteArea();
    }

    /**
     * Grid containers give the placed grid bounds, and inline boxes with fragments give the union
     * of their fragment rectangles. Any other box gives its padding box, and a null box gives
     * null.
     */
    private BoxRect getContainingBlockRect(BlockBox containingBlockBox) {
        if (containingBlockBox != null) {
            if (containingBlockBox.isGridContainer()) {
                GridStyle gridData = containingBlockBox.getGridData();
                if (gridData != null) {
                    return gridData.placeAndGetBounds(containingBlockBox, this, null, true);
                }
            }
            if (containingBlockBox.isInline() && ((InlineBox)containingBlockBox).getFirstFragment() != null) {
                // union of the rectangles of the inline box's fragments
                BoxRect result = null;
                BaseFragment fragment = ((InlineBox)containingBlockBox).getFirstFragment();
                while (fragment != null) {
                    BoxLayoutInfo layoutInfo = fragment;
                    // Delegate fragments are unwrapped down to the innermost sub-fragment, whose
                    // metrics are then used.
                    while (layoutInfo instanceof InlineDelegateFragment) {
                        layoutInfo = ((InlineDelegateFragment)layoutInfo).getSubFragment();
                    }
                    BlockBox inlineBox = containingBlockBox.getInlineFormattingContext(true);
                    BoxRect rect = new BoxRect(layoutInfo.getHeight() + inlineBox.getMarginBoxX(), layoutInfo.getBaselineOffset() + inlineBox.getMarginBoxY(), layoutInfo.getTopOffset(), layoutInfo.getLeftOffset());
                    if (result == null) {
                        result = rect;
                    } else {
                        result.add(rect);
                    }
                    // The walk ends at the first fragment without parent info, after its rectangle
                    // is added.
                    if (fragment.getParentInfo() == null) {
                        break;
                    }
                    fragment = fragment.getParentBox();
                }
                if (result != null) {
                    return result;
                }
            }
            return containingBlockBox.getPaddingBox();
        }
        return null;
    }

    /**
     * Precondition: this box is a MarginBox, otherwise the cast throws. Both branches end shifted
     * by the page's margin-box origin; e.g. trim x 0, box offset 10 and margin box x 100 give x
     * 90.
     */
    private BoxRect getPageMarginContainingRect(PageBox pageBox) {
        MarginBox marginBox = (MarginBox)this;
        BoxRect boxRect;
        if (marginBox.isAbsolutelyPositioned()) {
            // Works on a new BoxRect, so the subtraction does not touch the rectangle returned by
            // getTrimBounds.
            boxRect = new BoxRect(pageBox.getTrimBounds());
            boxRect.x -= pageBox.getBoxOffsetX();
            boxRect.y -= pageBox.getBoxOffsetY();
        } else {
            boxRect = getViewRoot().getStaticPositionToolkit().getStaticPosition(marginBox);
        }
        boxRect.x += pageBox.getMarginBoxX();
        boxRect.y += pageBox.getMarginBoxY();
        return boxRect;
    }

    /**
     * Boxes of non-element nodes and caption wrappers are anonymous. A box with no node is
     * anonymous unless it is captioned content.
     */
    public boolean isAnonymous() {
        if (node != null) {
            return node.getNodeType() != Node.ELEMENT_NODE || isAnonymousCaptionContainer();
        } else {
            return !isCaptionedContent();
        }
    }

    public final boolean isAnonymousCaptionContainer() {
        return isTableWrapper()
                || isFastTableWrapper()
                || isReplacedElementWrapper();
    }

    public final boolean isCaptionedContent() {
        return isTable()
                || isFastTable()
                || isCaptionedReplacedElement();
    }

    public final boolean isCaptionedReplacedElement() {
        return hasFlag(BoxFlag.IS_CAPTIONED_REPLACED_ELEMENT);
    }

    /**
     * Returns the parent when it is the matching wrapper, and throws when the parent is some other
     * box. A null parent returns null without throwing, as does a box that is not captioned
     * content.
     */
    public final BlockBox getCaptionContainer() {
        if (isTable()) {
            BlockBox wrapper = getParent();
            if (wrapper != null && !wrapper.isTableWrapper()) {
                throw new IllegalStateException("no table wrapper found");
            }
            return wrapper;
        }
        if (isFastTable()) {
            BlockBox wrapper = getParent();
            if (wrapper != null && !wrapper.isFastTableWrapper()) {
                throw new IllegalStateException("no fast table wrapper found");
            }
            return wrapper;
        }
        if (isCaptionedReplacedElement()) {
            BlockBox wrapper = getParent();
            if (wrapper != null && !wrapper.isReplacedElementWrapper()) {
                throw new IllegalStateException("no replaced element wrapper found");
            }
            return wrapper;
        }
        return null;
    }

    public final BlockBox getCaptionedContent() {
        if (isTableWrapper()) {
            return getFirstChildWithCondition(box -> box.isTable());
        }
        if (isFastTableWrapper()) {
            return getFirstChildWithCondition(box -> box.isFastTable());
        }
        if (isReplacedElementWrapper()) {
            return getFirstChildWithCondition(box -> box.isCaptionedReplacedElement());
        }
        return null;
    }

    public CssValue getCaptionedContentWidthLength() {
        BlockBox content = getCaptionedContent();
        // Without captioned content, a fixed keyword value is returned instead of a length.
        return content != null ? content.getWidthLength() : CssValue.KEYWORD_TWO_ALT;
    }

    public CssValue getCaptionedContentHeightLength() {
        BlockBox content = getCaptionedContent();
        return content != null ? content.getHeightLength() : CssValue.KEYWORD_TWO_C;
    }

    public boolean isGeneratedNbsp() {
        return hasFlag(BoxFlag.IS_GENERATED_NBSP);
    }

    void setGeneratedNbsp(boolean value) {
        setFlagValue(BoxFlag.IS_GENERATED_NBSP, value);
    }

    public final BaseFormatter getFormatter() {
        return formatter;
    }

    public final void setFormatter(BaseFormatter formatter) {
        this.formatter = formatter;
    }

    public final FormatterFactory.FormatterType getFormatterType() {
        return formatter != null ? formatter.getType() : null;
    }

    /**
     * Precondition: this box has a parent. The next sibling, parent and fallback ancestor are read
     * before detaching. If the parent has no view root afterwards, the fallback ancestor takes its
     * place.
     */
    public final void removeAndAdjustParentFormatter(boolean singleDetach) {
        BlockBox next = getNextSibling();
        BlockBox parent = getParent();
        BlockBox grandParent = getNonFillerWithSingleChildParent();
        if (singleDetach) {
            detachSingle();
        } else {
            detach();
        }
        if (parent.getViewRoot() == null) {
            parent = grandParent;
        }
        if (!parent.isViewRoot() && !parent.isMultiColumnFormattingContext()) {
            // Table-internal parents keep their formatter. Instead, they and every ancestor up to
            // the top are marked for layout.
            if (parent.isTableInternal()) {
                while (parent != null) {
                    parent.setLayoutState(UpdateLevel.NEED_LAYOUT);
                    parent = parent.getParent();
                }
                return;
            }
            parent.changeFormatter(next);
        }
    }

    /**
     * Only when this box's formatter type actually changed, and the box is split into twins, the
     * new type is pushed to every twin in both directions. This keeps all parts of one box on one
     * formatter type. Each twin passes its own first child for the list-item update.
     */
    public void changeFormatter(BlockBox followingBox) {
        if (updateFormatter((FormatterFactory.FormatterType)null, followingBox) && hasTwin()) {
            FormatterFactory.FormatterType type = getFormatter().getType();
            BlockBox box = getPreviousTwin();
            while (box != null) {
                box.updateFormatter(type, box.getFirstChild());
                box = box.getPreviousTwin();
            }
            for (box = getNextTwin(); box != null; box = box.getNextTwin()) {
                box.updateFormatter(type, box.getFirstChild());
            }
        }
    }

    /**
     * Returns whether the formatter type changed, and does nothing when the box has no view root.
     * A null type is resolved from the box after its computed style is cleared.
     */
    private boolean updateFormatter(FormatterFactory.FormatterType type, BlockBox followingBox) {
        if (viewRoot == null) {
            return false;
        }
        clearComputedStyle();
        FormatterFactory factory = viewRoot.getFormatterFactory();
        if (type == null) {
            type = factory.resolveFormatterType(this);
        }
        boolean formatterChanged = getFormatter().getType() != type;
        if (formatterChanged) {
            BaseFormatter formatter = factory.createFormatter(this, type);
            BaseFormatter oldFormatter = getFormatter();
            // The before=true call runs while the old formatter is set and the before=false call
            // after the new one is set, so the two calls must stay on either side of setFormatter.
            updateInlineMarkers(true);
            releaseReplacedElementData();
            setFormatter(formatter);
            updateInlineMarkers(false);
            updateReplacedElement();
            clearViewCharSequence();
            // When a text box turns inline, only the first twin hands its text node to the DOM
            // view tree manager, so the replacement happens once.
            if ((oldFormatter.getType() == FormatterFactory.FormatterType.TEXT
                    || oldFormatter.getType() == FormatterFactory.FormatterType.GENERATED_TEXT)
                    && (getFormatter().getType() == FormatterFactory.FormatterType.INLINE
                    || getFormatter().getType() == FormatterFactory.FormatterType.INLINE_DELEGATE)
            ) {
                BlockBox oldBox = oldFormatter.getBox();
                if (!oldBox.hasPreviousTwin()) {
                    viewRoot.getDOMViewTreeManager().replaceTextNode(this, oldBox.getTextData().getNode(false));
                }
            }
            if (getFormatter().getType() == FormatterFactory.FormatterType.TEXT) {
                getTextData().refreshText();
            }
        } else if (getViewRoot().getBoxSequenceProvider().isStale(this)) {
            clearViewCharSequence();
        }
        viewRoot.getViewFactory().onBoxChanged(this);
        // A box without a parent stops here, with no layout invalidation, list-item remeasure or
        // annotation flush.
        if (getParent() == null) {
            return formatterChanged;
        }
        if (formatterChanged) {
            if (!needsStyle()) {
                updateLayoutDependentData();
            }
            viewRoot.moveBlocksToCorrectPlace();
        }
        invalidate(UpdateLevel.NEED_LAYOUT);
        updateFollowingListItem(followingBox);
        updateAnnotations();
        return formatterChanged;
    }

    public final void updateAnnotations() {
        if (isInline() && (isTextFormattingContext() || isGeneratedTextFormattingContext())) {
            getTextData().getTextLayout().flush();
        }
        if (isInlineFormattingContext()) {
            getInlineFormattingData().flush();
        }
    }

    public final ListItemMarker getListItemMarker() {
        return (ListItemMarker)getCachedValue(LayoutDataKey.LIST_ITEM_MARKER);
    }

    private void clearListItemMarker() {
        ListItemMarker listItemMarker = getListItemMarker();
        if (listItemMarker != null) {
            listItemMarker.release();
            setCachedValue(LayoutDataKey.LIST_ITEM_MARKER, null);
        }
    }

    public final void updateFollowingListItem(BlockBox startBox) {
        BlockBox current = startBox;
        // Skips forward to the first sibling that has a marker. That marker is remeasured only if
        // the sibling's layout state is NORMAL.
        while (current != null && current.getListItemMarker() == null) {
            current = current.getNextSibling();
        }
        if (current != null && current.getLayoutState() == UpdateLevel.NORMAL) {
            current.getListItemMarker().measure();
        }
    }

    /**
     * Returns its own marker first. Otherwise it climbs while each box is the first normal-flow
     * child without a marker, stopping at the view root.
     */
    public final ListItemMarker getLocalListItem() {
        ListItemMarker lim = getListItemMarker();
        if (lim != null) {
            return lim;
        }
        BlockBox current = this;
        while (current != null && !current.isViewRoot() && current.isFirstNormalFlowChild() && current.getListItemMarker() == null) {
            current = current.getParent();
        }
        return current != null ? current.getListItemMarker() : null;
    }

    public final AnchorMarkerData getAnchorMarkerData() {
        return (AnchorMarkerData)getCachedValue(LayoutDataKey.ANCHOR_MARKER_DATA);
    }

    private void clearAnchorMarkerData() {
        AnchorMarkerData anchorMarkerData = getAnchorMarkerData();
        if (anchorMarkerData != null) {
            anchorMarkerData.release();
            setCachedValue(LayoutDataKey.ANCHOR_MARKER_DATA, null);
        }
    }

    final boolean isRegistered() {
        return hasFlag(BoxFlag.IS_REGISTERED);
    }

    final void setRegistered(boolean registered) {
        setFlagValue(BoxFlag.IS_REGISTERED, registered);
    }

    /**
     * Children are released before the box itself, so the tree is torn down depth first.
     * Replaced-element data is cleared whether or not the box was registered.
     */
    final void releaseAll() {
        BlockBox child = getFirstChild();
        while (child != null) {
            child.releaseAll();
            child = child.getNextSibling();
        }
        FloatFormatter floatFormatter = getFloatFormatterSimple();
        if (floatFormatter != null) {
            floatFormatter.finishLayout();
            setCachedValue(LayoutDataKey.FLOAT_FORMATTER, null);
        }
        releaseBackgroundLayerList();
        clearListItemMarker();
        clearAnchorMarkerData();
        // The flag is cleared before unregistering, so a second call never decrements the counts
        // again.
        if (isRegistered()) {
            setRegistered(false);
            unregister();
            clearViewCharSequence();
            viewRoot.removeBox(this);
        }
        clearReplacedElementData();
    }

    /**
     * Without a view root nothing is counted. The per-type counter is indexed by the box type's
     * ordinal and must be matched by unregister.
     */
    protected void register() {
        if (viewRoot != null) {
            viewRoot.boxCount++;
            viewRoot.boxCountsByType[getBoxViewType().ordinal()]++;
            viewRoot.getNodeMap().addBox(this);
        }
    }

    /**
     * The view root itself is never counted down. Other boxes assume a non-null view root here.
     */
    protected void unregister() {
        if (!isViewRoot()) {
            viewRoot.boxCount--;
            viewRoot.boxCountsByType[getBoxViewType().ordinal()]--;
            viewRoot.getNodeMap().removeBox(this);
            updateInlineMarkers(true);
        }
    }

    protected final void updateInlineMarkers(boolean before) {
        if (isInlineFormattingContext()) {
            if (before) {
                getViewRoot().getMarkerManager().addMarkers(this);
            } else {
                getViewRoot().getMarkerManager().removeMarkers(this);
            }
        }
    }

    /**
     * A zero length is not stored, so the getter returns the shared ZERO_VALUE. A percentage or
     * calc value stores 0 as the numeric margin; e.g. 12px stores 12, while 50% stores 0.
     */
    public final void setMarginTopLength(CssValue value) {
        setCachedValue(LayoutDataKey.MARGIN_TOP_LENGTH, value.isZeroValue() ? null : value);
        setMarginTop(!value.isPercentOrCalc() ? value.number : 0.0f);
    }

    public final CssValue getMarginTopLength() {
        return getCachedValueOrDefault(LayoutDataKey.MARGIN_TOP_LENGTH, CssValue.ZERO_VALUE);
    }

    public final void setMarginBottomLength(CssValue value) {
        setCachedValue(LayoutDataKey.MARGIN_BOTTOM_LENGTH, value.isZeroValue() ? null : value);
        setMarginBottom(!value.isPercentOrCalc() ? value.number : 0.0f);
    }

    public final CssValue getMarginBottomLength() {
        return getCachedValueOrDefault(LayoutDataKey.MARGIN_BOTTOM_LENGTH, CssValue.ZERO_VALUE);
    }

    public final void setMarginLeftLength(CssValue value) {
        setCachedValue(LayoutDataKey.MARGIN_LEFT_LENGTH, value.isZeroValue() ? null : value);
        setMarginLeft(!value.isPercentOrCalc() ? value.number : 0.0f);
    }

    public final CssValue getMarginLeftLength() {
        return getCachedValueOrDefault(LayoutDataKey.MARGIN_LEFT_LENGTH, CssValue.ZERO_VALUE);
    }

    public final void setMarginRightLength(CssValue value) {
        setCachedValue(LayoutDataKey.MARGIN_RIGHT_LENGTH, value.isZeroValue() ? null : value);
        setMarginRight(!value.isPercentOrCalc() ? value.number : 0.0f);
    }

    public final CssValue getMarginRightLength() {
        return getCachedValueOrDefault(LayoutDataKey.MARGIN_RIGHT_LENGTH, CssValue.ZERO_VALUE);
    }

    /**
     * vertical picks top or bottom over left or right, and last picks bottom or right over top or
     * left.
     */
    public final CssValue getMarginLength(boolean vertical, boolean last) {
        if (vertical) {
            return last ? getMarginBottomLength() : getMarginTopLength();
        } else {
            return last ? getMarginRightLength() : getMarginLeftLength();
        }
    }

    /**
     * Table-internal boxes have no margins.
     */
    public final boolean supportsMargin() {
        return !isTableInternal();
    }

    public final void setMarginTop(float value) {
        setFloatValue(LayoutProperty.MARGIN_TOP, value);
    }

    public final float getMarginTop() {
        return getFloatValue(LayoutProperty.MARGIN_TOP);
    }

    public final void setMarginBottom(float value) {
        setFloatValue(LayoutProperty.MARGIN_BOTTOM, value);
    }

    public final float getMarginBottom() {
        return getFloatValue(LayoutProperty.MARGIN_BOTTOM);
    }

    public final void setMarginLeft(float value) {
        setFloatValue(LayoutProperty.MARGIN_LEFT, value);
    }

    public final float getMarginLeft() {
        return getFloatValue(LayoutProperty.MARGIN_LEFT);
    }

    public final void setMarginRight(float value) {
        setFloatValue(LayoutProperty.MARGIN_RIGHT, value);
    }

    public final float getMarginRight() {
        return getFloatValue(LayoutProperty.MARGIN_RIGHT);
    }

    /**
     * Same axis and side selection as getMarginLength.
     */
    public final void setMargin(boolean vertical, boolean last, float value) {
        if (vertical) {
            if (last) {
                setMarginBottom(value);
            } else {
                setMarginTop(value);
            }
        } else {
            if (last) {
                setMarginRight(value);
            } else {
                setMarginLeft(value);
            }
        }
    }

}
