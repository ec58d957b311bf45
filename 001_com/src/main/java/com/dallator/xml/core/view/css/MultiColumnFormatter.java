/*
 * Lays out a box's children as side-by-side column boxes and paints the rules between them.
 * updateListItemMarker copies the -ro-column-* CSS values into the view's MultiColumnData. layout
 * then caps the usable height, turns those values into a used column count, width and gap, places
 * each column box, and may balance the column heights. In paged media, columns that do not fit
 * across the width are split off into a new view tree, and more columns can be merged in from the
 * view's next twin. computeHorizontalRulePositions and paint read the same MultiColumnData to draw
 * the rules.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.SystemToolkit;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.view.css.boxData.MultiColumnData;
import com.dallator.xml.core.view.css.multicolumn.ColumnBalancer;
import com.dallator.xml.core.view.css.multicolumn.RulePainter;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;
import com.dallator.xml.core.view.css.pagination.SplitViewTreeBeforeInternal;
import com.dallator.xml.core.view.css.pagination.ViewTreeMergeOperation;

import org.w3c.dom.css.CSSPrimitiveValue;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Formatter that lays out the content of a box in columns.
 */
public class MultiColumnFormatter extends Formatter {

    /** default value for -ro-column-count */
    public static final int RO_COLUMN_COUNT_DEFAULT_VALUE = 1;

    /**
     * Created on the first applyColumnRule call, so updateListItemMarker must run before paint
     * draws any rule.
     */
    private RulePainter rulePainter = null;
    /**
     * Height limit for column content outside balancing; set by layout from resolveMaxHeight.
     */
    private int layoutColumnHeight = 0;
    /**
     * True only while balanceHeight runs the balancer; switches what getLayoutingColumnHeight
     * returns.
     */
    private boolean balancing = false;

    private ColumnBalancer columnBalancer;
    /**
     * Extra height the balancer tries on top of columnsHeight; only read while balancing is true.
     */
    private int balancingModification = 0;
    /**
     * Unbalanced container height; layout stores it before balancing so the balancer's trial
     * heights start from it.
     */
    private int columnsHeight = 0;

    public MultiColumnFormatter(BoxView view) {
        super(view);
        // The balancer gets this formatter so it can reach the layout and height methods below.
        columnBalancer = new ColumnBalancer(this);
    }

    void updateListItemMarker() {
        super.updateListItemMarker();
        // The CSS values are read in this order into MultiColumnData; computeColumnLayout and
        // paintColumnRules later read the stored results instead of the CSS.
        applyColumnCountAndWidth();
        applyColumnGap();
        applyColumnFill();
        applyColumnRule();
    }

    public void computeHorizontalRulePositions() {
        final MultiColumnData multiColumnData = getView().getMultiColumnData();

        final BoxView view = getView();
        final Rectangle contentRectangle = view.getBoxData().getContent();
        final int childCount = view.getChildCount();
        int[] posData = multiColumnData.getHorizontalRulePositions();
        // With no children, or a rule lacking some defined part, the stored positions are cleared
        // so paintColumnRules draws nothing.
        if ((childCount > 0) && multiColumnData.isColumnRuleFullyDefined()) {
            // There is one rule per gap, so childCount - 1 slots; the old array is reused when its
            // length already matches.
            if (posData == null || (posData.length != childCount - 1)) {
                posData = new int[childCount - 1];
            }
            // Column and gap widths are scaled by the page size multiplier, but the rule width is
            // not.
            final float multiplicator = view.getViewRoot().getPageSizeMultiplier();
            final int columnWidth = (int) (multiColumnData.getUsedColWidth() * multiplicator);
            final int gapWidth = (int) (multiColumnData.getUsedGapWidth() * multiplicator);
            // Centres the rule in the gap, e.g. gap 20 and rule width 4 give offset 8.
            final int offset = (gapWidth - multiColumnData.getColumnRuleWidth().getPixel()) / 2;

            int current;
            final boolean isLtrDir = view.isLeftToRightDirection();
            if (isLtrDir) {
                // LTR example: content x 0, column 100, gap 20, offset 8 gives rules at 108 and
                // 228 for three columns.
                current = contentRectangle.x + columnWidth + offset;
            } else {
                // RTL starts from the right edge, e.g. content width 340 gives 340 - 100 - 20 + 8
                // = 228, then 108.
                current = contentRectangle.x + contentRectangle.width - columnWidth - gapWidth + offset;
            }
            for (int i = 0; i < posData.length; i++) {
                posData[i] = current;
                if (isLtrDir) {
                    current += columnWidth + gapWidth;
                } else {
                    current -= columnWidth + gapWidth;
                }
            }
        } else {
            posData = null;
        }
        multiColumnData.setHorizontalRulePositions(posData);
    }

    public void layout(int availableWidth, int availableHeight) {
        // Starts as complete; layoutColumns clears this if any column box still has content left
        // after layout.
        setLayoutComplete(true);
        setLayoutResult((short) 0);

        final BoxView view = getView();
        final Rectangle contentRectangle = getView().getBoxData().getContent();
        if (view.hasChildren()) {
            // Caps the remaining content height by max-height, or by height when max-height is
            // absent or auto.
            layoutColumnHeight = resolveMaxHeight(getRemainingContentHeight(availableHeight)); // absolute maxHeight of multicolumn
            computeColumnLayout(availableWidth);

            int maxHeightContainer = layoutColumns(availableWidth, availableHeight, false);
            // Set before balancing so getLayoutingColumnHeight has a base height while the
            // balancer runs.
            columnsHeight = maxHeightContainer;
            contentRectangle.height = columnsHeight;
            maxHeightContainer = balanceIfNeeded(availableWidth, availableHeight, maxHeightContainer);
            columnsHeight = maxHeightContainer;
            contentRectangle.height = columnsHeight;
            // The rules painted in paintColumnRules take this height as their length.
            getView().getMultiColumnData().setColumnGapHeight(contentRectangle.height);
        } else {
            contentRectangle.height = 0;
        }
    }

    /**
     * returns height of container, not the balanced height
     */
    public int layoutColumns(int availableWidth, int availableHeight, boolean actualBalancing) {
        final BoxView view = getView();
        // The split-off of overflowing columns happens only in paged media and never during a
        // balancing pass.
        boolean isSingleColumnMediaMode = !actualBalancing && view.viewRoot.pagedMedia;

        BoxViewNode column = view.firstChild;
        final MultiColumnData multiColumnData = getView().getMultiColumnData();
        final int columnWidth = multiColumnData.getUsedColWidth();
        final int singleFullWidth = columnWidth + multiColumnData.getUsedGapWidth();
        int offsetX = 0;

        final boolean isLtrDir = view.isLeftToRightDirection();
        int maxHeightContainer = 0;
        if (isLtrDir) {
            offsetX = 0;
        } else {
            // In RTL the first column sits flush right and each later one moves left by column
            // width plus gap.
            offsetX = availableWidth - columnWidth;
        }

        int remainingWidth = availableWidth;
        boolean enoughSpace = false;

        SplitViewTreeBeforeInternal split = new SplitViewTreeBeforeInternal(view.getViewRoot());
        while (true) {
            if (column == null) {
                // merge in the next column box
                column = mergeNextColumnBox();
                if (column == null) {
                    break;
                }
            }

            if (!column.hasChildren()) {
                // Empty column boxes are removed from the tree instead of taking up a slot.
                final BoxViewNode emptyColumn = column;
                column = column.getNextSibling();
                emptyColumn.detachSingle();
                continue;
            }

            assert column.isColumnBox();
            assert column.getParent() == view;

            // Example: width 600, column 186, gap 20 leaves 394, then 188, then -18 remaining;
            // only after the third column does the next non-empty column start a new view tree.
            if (isSingleColumnMediaMode && enoughSpace) { // no width left for another column: split off the rest
                split.setBox(view);
                split.setFirstChildBoxInNewViewtree(column);
                split.setContainerType((short) 5);
                split.perform();
                enoughSpace = false;
            } else {
                column.relayoutBounds(offsetX, 0, columnWidth, availableHeight);
                // The parent check skips columns that the relayout itself has moved out of this
                // view.
                if (!column.getFormatter().isLayoutComplete() && column.getParent() == view) {
                    setLayoutComplete(false);
                }

                if (isLtrDir) {
                    offsetX += singleFullWidth;
                } else {
                    offsetX -= singleFullWidth;
                }
                remainingWidth -= singleFullWidth;
                // Once true, the next non-empty column goes to the split branch in paged media;
                // otherwise it only records the width test.
                enoughSpace = remainingWidth < columnWidth;
            }

            // A column that a split or relayout moved out of this view ends the pass; its height
            // is not counted.
            if (column.getParent() != view) {
                break;
            }

            // The returned container height is the tallest column laid out in this pass.
            maxHeightContainer = Math.max(column.getHeight(), maxHeightContainer);
            column = column.nextSibling;
        }

        return maxHeightContainer;
    }

    private ColumnBox mergeNextColumnBox() {
        final BoxView view = getView();
        ColumnBox newColumn = null;

        final PaginationToolkit paginationToolkit = view.getViewRoot().getPaginationToolkit();
        // Keeps asking for merges while one yields no column and a next twin still exists; a null
        // analysis from the toolkit stops the loop.
        while ((newColumn == null) && (view.getNextTwin() != null)) {
            final MergeAnalysisResult analysisResult = paginationToolkit.isMergeAllowed(view.getLastChild());
            if (analysisResult == null) {
                break;
            }
            // The merge result is cast to ColumnBox because only column boxes are children here.
            newColumn = (ColumnBox) performMerge(view.getViewRoot(), analysisResult);
        }

        return newColumn;
    }

    private boolean isMergeCandidate(BoxViewNode first, BoxViewNode second) {
        // True when there is no second node but the first still has a next twin.
        return (second == null) && (first.getNextTwin() != null);
    }

    private BoxViewNode performMerge(ViewRoot viewRoot, MergeAnalysisResult analysisResult) {
        final ViewTreeMergeOperation merging = new ViewTreeMergeOperation(viewRoot);
        // The operation needs the analysis result set before perform; its result is read
        // afterwards.
        merging.setAnalysisResult(analysisResult);
        merging.perform();
        return merging.getResult();
    }

    private int balanceIfNeeded(int availableWidth, int availableHeight, int maxHeightContainer) {
        final BoxView view = getView();

        if (view.getChildCount() > 0) {
            final boolean isMultiColumnMode = !view.getViewRoot().pagedMedia;
            // This class returns true from isColumnFillRegarded, so here balancing depends only on
            // the stored fill differing from 2.
            if ((isMultiColumnMode && !isColumnFillRegarded()) || (getView().getMultiColumnData().getFill() != 2)) {
                maxHeightContainer = balanceHeight(availableWidth, availableHeight, maxHeightContainer);
            }
        }
        return maxHeightContainer;

    }

    private int balanceHeight(final int availableWidth, final int availableHeight, final int maxHeightContainer) {
        // The balancer starts from the unbalanced tallest column and the full available height.
        columnBalancer.setWidth(availableWidth);
        columnBalancer.setMaxColumnHeight(maxHeightContainer);
        columnBalancer.setConsumedHeight(availableHeight);
        // The flag is set only around balance, so getLayoutingColumnHeight gives trial heights
        // only during this call.
        balancing = true;
        columnBalancer.balance(getView().getMultiColumnData().getFill());
        balancing = false;
        final int newHeight;
        if (columnBalancer.isBalancingAborted()) {
            // If balancing gives up, the columns are laid out again unbalanced and that height is
            // used.
            newHeight = layoutColumns(availableWidth, availableHeight, false);
        } else {
            newHeight = columnBalancer.getBalancedHeight();
        }
        return newHeight;
    }

    public void paint(Graphics2D g) {
        // The rules are drawn before the inherited painting, so whatever it paints lies over them.
        paintColumnRules(g);
        super.paint(g);
    }

    private void paintColumnRules(Graphics2D g) {

        final MultiColumnData multiColumnData = getView().getMultiColumnData();
        if (multiColumnData.isColumnRuleFullyDefined()) {

            int[] posArray = multiColumnData.getHorizontalRulePositions();
            if (posArray != null) {
                final BoxView view = getView();
                // Every rule starts at the top of the paint rectangle and uses the stored column
                // gap height as its length.
                final int y = view.getPaintRectangle().y;
                rulePainter.setColor(multiColumnData.getColumnRuleColor());
                rulePainter.setStyle(multiColumnData.getColumnRuleStyle());
                rulePainter.setWidth(multiColumnData.getColumnRuleWidth());
                rulePainter.setHeight(multiColumnData.getColumnGapHeight());
                for (int i = 0; i < posArray.length; i++) {
                    rulePainter.paint(view, posArray[i], y, g);
                }
            }
        }
    }

    public boolean isColumnFillRegarded() {
        return true;
    }

    /**
     * Returns the smaller of viewHeight and max-height, or of viewHeight and height when
     * max-height is absent or auto; with both auto it returns viewHeight. Example: 800 with
     * max-height 500 gives 500.
     */
    private int resolveMaxHeight(int viewHeight) {
        final BoxView view = getView();
        if ((view.maxHeight == null) // no maxHeight prop set from css
                || view.maxHeight.isAuto()) {
            if (view.heightProperty.isAuto()) {
                return viewHeight;
            } else {
                int height = view.heightProperty.getPixel();
                return (viewHeight > height) ? height : viewHeight;
            }
        }
        int maxHeight = view.maxHeight.getPixel();
        return (viewHeight > maxHeight) ? maxHeight : viewHeight;
    }

    /**
     * Computes the used column count, column width and gap width.
     */
    private void computeColumnLayout(int availableWidth) {
        float relColWidth = 0;
        float relGapWidth = 0;

        final MultiColumnData multiColumnData = getView().getMultiColumnData();
        // column width
        final LengthProperty relColWidthProp = multiColumnData.getColumnWidthProperty();
        if (relColWidthProp != null) {
            relColWidth = relColWidthProp.resolveAbsolute(availableWidth);
        } else {
            // With no column-width property, a column is taken to be as wide as the whole box.
            relColWidth = availableWidth;
        }
        // column gap width
        final LengthProperty relGapWidthProp = multiColumnData.getGapWidthProperty();
        if (relGapWidthProp != null) {
            relGapWidth = relGapWidthProp.resolveAbsolute(availableWidth);
        } else {
            // With no gap property the columns touch, which also keeps the later divisions by
            // width plus gap free of gap terms.
            relGapWidth = 0;
        }
        multiColumnData.setUsedGapWidth((int) relGapWidth);

        boolean tainted = false;

        int mcColCount = availableWidth;
        int mcColWidth = 0;

        final boolean isColCountAuto = multiColumnData.isColumnCountAuto();
        final boolean isColWidthAuto = multiColumnData.isColumnWidthAuto();
        // Step 1
        if ((isColWidthAuto && isColCountAuto) || (tainted && isColCountAuto)) {
                // With count and width both auto, the used count and width are left unchanged.
                return; //conclude that no actual multicolumn is available
        // Step 2
        } else if (tainted && !isColCountAuto && !isColWidthAuto) {
                multiColumnData.setUsedColCount(multiColumnData.getColCount());
                multiColumnData.setUsedColWidth((int) relColWidth);
                return;
        // Step 3
        } else {
            if (tainted) {
                mcColWidth = availableWidth;
            } else {
                mcColWidth = availableWidth;
            }
        }
        // Step 4
        if (multiColumnData.isColumnWidthAuto()) {
            // case 1: resolve from colCount prop
            int colCount = multiColumnData.getColCount();

            // Example case 1a: width 600, count 3, gap 20: 40 < 600, so width (600 - 40) / 3 =
            // 186.
            if (((colCount - 1) * relGapWidth) < mcColWidth) {
                // case 1a
                    mcColCount = colCount;
                    mcColWidth = (int) (mcColWidth - ((mcColCount - 1) * relGapWidth)) / mcColCount;
            // case 1b
            } else if (relGapWidth >= mcColWidth) {
                    // The gap alone is at least as wide as the box, so one full-width column is
                    // used.
                    mcColCount = 1;
                    mcColWidth = mcColWidth;
            // case 1c
            } else {
                    // Case 1c example: width 100, gap 30, count 5 needs 120 of gaps, so floor(100
                    // / 30) = 3 columns of (100 - 60) / 3 = 13.
                    mcColCount = (int) Math.floor(mcColWidth / relGapWidth);
                    mcColWidth = (int) ((mcColWidth - ((mcColCount - 1) * relGapWidth)) / mcColCount);
                }
        // Step 5
        } else if (multiColumnData.isColumnCountAuto()) {
            //case 2: resolve from colWidth prop
            if (relColWidth >= mcColWidth) {
                //case 2a
                mcColCount = 1;
                mcColWidth = mcColWidth;
            } else {
                // case 2b
                mcColCount = (int) Math.floor((mcColWidth + relGapWidth) / (relColWidth + relGapWidth));
                // Case 2b example: width 600, column 150, gap 20: floor(620 / 170) = 3 columns,
                // width 620 / 3 - 20 = 186.
                mcColWidth = (int) (((mcColWidth + relGapWidth) / mcColCount) - relGapWidth);
            }
        } else {
            //case 3: colCount and colWidth are authored
            if (relColWidth >= mcColWidth) {
                //step 6
                mcColCount = 1;
                // The authored column width does not fit beside another column, so one full-width
                // column is used.
                mcColWidth = mcColWidth;
            } else {
                // case 3a
                mcColCount = Math.min(multiColumnData.getColCount(), (int) Math.floor((mcColWidth + relGapWidth) / (relColWidth + relGapWidth)));
                // case 3b
                mcColWidth = (int) (((mcColWidth + relGapWidth) / mcColCount) - relGapWidth);
            }

        }
        // The used values are stored only when Step 4 or Step 5 ran; the early returns set them
        // earlier or not at all.
        multiColumnData.setUsedColCount(mcColCount);
        multiColumnData.setUsedColWidth(mcColWidth);
    }

    public final boolean isMultiColumnFormatter() {
        return true;
    }

    public int getUsedColumnCount() {
        return getView().getMultiColumnData().getUsedColCount();
    }

    public int getUsedColumnWidth() {
        return getView().getMultiColumnData().getUsedColWidth();
    }

    public int getUsedGapWidth() {
        return getView().getMultiColumnData().getUsedGapWidth();
    }

    public int getLayoutingColumnHeight() {
        // During balancing, columns are laid out against the trial height instead of the capped
        // layout height.
        if (balancing) {
            return columnsHeight + balancingModification;
        }
        return layoutColumnHeight;
    }

    public void setBalancingModification(int balancingModification) {
        this.balancingModification = balancingModification;
    }

    public int getBalancingModification() {
        return balancingModification;
    }

    private void applyColumnCountAndWidth() {
        final BoxView view = getView();
        final MultiColumnData multiColumnData = view.getMultiColumnData();
        // -ro-column-count
        final CSSValueImpl rcCount = view.getCSSValue("-ro-column-count");
        int count = RO_COLUMN_COUNT_DEFAULT_VALUE;
        // Only a plain number is taken; other types keep the default 1, and values below 1 are
        // raised to 1.
        if ((rcCount != null) && (rcCount.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER)) {
            count = (int) rcCount.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
            if (count < 1) {
                count = 1;
            }
        }
        multiColumnData.setColCount(count);
        // A count of 1 is stored as auto, so computeColumnLayout then sizes from the column width
        // alone.
        if (count > 1) {
            multiColumnData.setColumnCountAuto(false);
        } else {
            multiColumnData.setColumnCountAuto(true);
        }

        // -ro-column-width
        final CSSValueImpl rcWidth = view.getCSSValue("-ro-column-width");
        // A missing value or a numerical string value of 2 marks the width auto; any other value
        // marks it authored.
        if ((rcWidth == null) || (rcWidth.getNumericalStringValue() == 2)) {
            multiColumnData.setColumnWidthAuto(true);
        } else {
            multiColumnData.setColumnWidthAuto(false);
        }
        // The existing LengthProperty is reset and refilled instead of replaced, so
        // MultiColumnData keeps the same instance.
        if (rcWidth != null) {
            LengthProperty property = multiColumnData.getColumnWidthProperty();
            if (property == null) {
                property = new LengthProperty(rcWidth, (int) view.viewRoot.getCssPixelResolution(), view.viewRoot.getPixelConversionFactor());
                multiColumnData.setColumnWidthProperty(property);
            } else {
                property.reset();
                property.setFromCSSValue(rcWidth, (int) view.viewRoot.getCssPixelResolution(), view.viewRoot.getPixelConversionFactor());
            }
        }
    }

    private void applyColumnGap() {
        final BoxView view = getView();
        final MultiColumnData multiColumnData = view.getMultiColumnData();
        // -ro-column-gap
        final CSSValueImpl rcGap = view.getCSSValue("-ro-column-gap");
        if (rcGap != null) {
            CSSValueImpl rcGapVal = rcGap;
            // A gap value that is neither a length nor a percentage resolves to the element's
            // font-size.
            if (!rcGap.isLengthOrPercentage()) {
                rcGapVal = view.getCSSValue("font-size");
            }
            final ViewRoot viewRoot = view.viewRoot;
            LengthProperty property = multiColumnData.getGapWidthProperty();
            if (property == null) {
                property = new LengthProperty(rcGapVal, (int) viewRoot.getCssPixelResolution(), viewRoot.getPixelConversionFactor());
                multiColumnData.setGapWidthProperty(property);
            } else {
                property.reset();
                property.setFromCSSValue(rcGapVal, (int) viewRoot.getCssPixelResolution(), viewRoot.getPixelConversionFactor());
            }
        } else {
            // Clearing the property makes computeColumnLayout use a zero gap.
            multiColumnData.setGapWidthProperty(null);
        }
    }

    private void applyColumnFill() {
        final BoxView view = getView();
        // -ro-column-fill

        final CSSValueImpl rcFill = view.getCSSValue("-ro-column-fill");
        short fill = 0;
        if ((rcFill != null) && rcFill.isString()) {
            // Only string values are mapped to numerical constants; other values leave fill at 0.
            fill = CSSPropertyConstantsUtil.getCSSNumericalValue(rcFill.getStringValue());
        }
        // Values 2, 418 and 419 are stored as given; any other value, including a missing one, is
        // stored as 417.
        switch (fill) {
            case 2:
            case 418:
            case 419:
                getView().getMultiColumnData().setFill(fill);
                break;
            default:
                getView().getMultiColumnData().setFill((short) 417);
        }
    }

    private void applyColumnRule() {
        final BoxView view = getView();
        if (rulePainter == null) {
            rulePainter = new RulePainter();
        }
        final ViewRoot viewRoot = view.viewRoot;
        CSSValueImpl rcColor = view.getCSSValue("-ro-column-rule-color");
        try {
            // The colour is parsed from whatever value the view returns for the property, which is
            // passed on to the converter as it is.
            view.getMultiColumnData().setColumnRuleColor(viewRoot.getColorConverter().parseCssValue(rcColor));
        } catch (DallaTorException parsingE) {
            // A colour that fails to parse is recorded on the root rather than thrown.
            viewRoot.setTerminatingException(parsingE);
        }

        // -ro-column-rule-style
        CSSValueImpl rStyle = view.getCSSValue("-ro-column-rule-style");
        // The style stays 1 unless the value is a string, which is then mapped to its numerical
        // constant.
        short cssStyleVal = 1;
        if ((rStyle != null) && rStyle.isString()) {
            String styleValString = rStyle.getStringValue();
            cssStyleVal = CSSPropertyConstantsUtil.getCSSNumericalValue(styleValString);
        }
        view.getMultiColumnData().setColumnRuleStyle(cssStyleVal);

        // -ro-column-rule-width
        CSSValueImpl rcRuleWidth = view.getCSSValue("-ro-column-rule-width");
        CSSValueImpl cssPrimitive = null;
        if ((rcRuleWidth == null) || !rcRuleWidth.isLengthOrPercentage()) {
            // A missing or non-length rule width falls back to the medium keyword.
            cssPrimitive = new CSSValueImpl("medium");
        } else {
            cssPrimitive = rcRuleWidth;
        }

        // A new LengthProperty is built on every call, unlike the column and gap properties, which
        // are reused.
        final LengthProperty length = new LengthProperty(cssPrimitive, (int) viewRoot.getCssPixelResolution(), viewRoot.getPixelConversionFactor());
        view.getMultiColumnData().setColumnRuleWidth(length);

    }

    Rectangle getClipRectangle(Rectangle valueIfLastClipRect, ColumnBox columnBox) throws IllegalArgumentException {
        final BoxView view = getView();

        if (columnBox.getParent() == view) {
            final MultiColumnData multiColumnData = view.getMultiColumnData();
            if (view.isLeftToRightDirection()) {
                // The last column keeps the incoming clip unchanged.
                if (columnBox.isLastChild()) {
                    return valueIfLastClipRect;
                }
                // LTR example: content x 0, column 186, gap 20 clips at 196, the middle of the gap
                // to the right.
                final int right = columnBox.getContentRectangle().x + multiColumnData.getUsedColWidth() + (multiColumnData.getUsedGapWidth() / 2);
                return (new Rectangle(0, 0, right, Integer.MAX_VALUE)).intersection(valueIfLastClipRect);
            } else {
                if (columnBox.isLastChild()) {
                    return valueIfLastClipRect;
                }
                // In RTL the clip begins half a gap left of the column's content x.
                final int left = columnBox.getContentRectangle().x - (multiColumnData.getUsedGapWidth() / 2);
                return (new Rectangle(left, 0, Integer.MAX_VALUE, Integer.MAX_VALUE)).intersection(valueIfLastClipRect);
            }
        } else {
            // Only direct column children of this view can be clipped.
            throw new IllegalArgumentException("The entered ColumnBox to retreive the clip width for is not a child of this MultiColumnFormatter's BoxViewNode.");
        }
    }

    /* (non-Javadoc)
     * @see com.dallator.xml.core.view.css.Formatter#cloneFormatter(com.dallator.xml.core.view.css.BoxView)
     */
    public Formatter cloneFormatter(BoxView view) {
        // The clone gets a fresh balancer and default state; the column data stays with the view
        // passed in.
        return new MultiColumnFormatter(view);
    }

    public String toString() {
        final MultiColumnData multiColumnData = getView().getMultiColumnData();
        final StringBuffer buffer = new StringBuffer();
        // The text shows the used column values and the stored fill, not the CSS values they came
        // from.
        buffer.append(SystemToolkit.getSimpleClassName(getClass()));
        buffer.append(" [");
        buffer.append(hashCode());
        buffer.append("]\n\tBoxView:\t");
        buffer.append(getView().hashCode());
        buffer.append("\n\tcolumn count:\t");
        buffer.append(multiColumnData.getUsedColCount());
        buffer.append("\n\tcolumn width:\t");
        buffer.append(multiColumnData.getUsedColWidth());
        buffer.append("\n\tcolumn fill:\t");
        buffer.append(multiColumnData.getFill());
        buffer.append("\n");
        return buffer.toString();
    }

}
