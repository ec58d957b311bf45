/*
 * Lays out a table box page by page by measuring a template of its rows instead of every row.
 * scanRowGroups builds, once per TableColumns, the column widths and colors and the cell templates
 * for the header, the first one or two body rows and the footer, and sizeRows derives the extra
 * height of a body row placed first or last on a portion. setOffset then counts how many rows fit
 * in the space left on the current fragment, taking each row's height alternately from the two
 * body template rows, and splits the box when rows remain. A continuation portion starts at the
 * row where the previous one stopped and carries on the alternation.
 */
package com.dallator.xml.core.view.table;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.FloatTolerance;
import com.dallator.util.css.CssValues;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.background.BorderColors;
import com.dallator.xml.core.view.background.BorderStyles;
import com.dallator.xml.core.view.background.PaintStyle;
import com.dallator.xml.core.view.font.FontResolver;
import com.dallator.xml.core.view.page.SplitType;
import com.dallator.xml.core.view.adoption.FragmentBreaker;
import com.dallator.xml.core.view.table.CellBorders.BorderSides;
import com.dallator.xml.core.view.table.TableColumns.TableSection;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Lays out a FastTableBox; the TableColumns from the box's getFastTableData holds the shared state
 * that the scanning methods fill and setOffset reads.
 */
public class TableLayout extends FlowBox {

    public TableLayout(FastTableBox box) {
        super(box);
    }

    @Override
    public BoxType createLayout() {
        return BoxType.FAST_TABLE;
    }

    @Override
    public void setOffset(float verticalSpace) {
		// The split state is reset first so that every call starts from an unsplit, unfinished
		// box.
		getHost().setHasBeenSplit(false);
		setSplittable(true);
		setFinished(false);
		setSplitMode(SplitType.SPLIT_NONE);
		FastTableBox box = (FastTableBox)getHost();
		float computedWidth = box.getComputedWidth();
		Element table = box.getTable();
		TableColumns columns = box.getFastTableData();
		// Builds the templates on first use; once the hidden flag is set this returns at once.
		scanRowGroups(columns, computedWidth);
		Element childElement;
		boolean alternating = false;
		FastTableBox previousPortion = (FastTableBox)box.getPrevTwin2();
		if (previousPortion != null) {
			childElement = previousPortion.getLastRow();
			box.setFirstRow(childElement);
			// This parses as (count is even) == alternating flag; for example a count of 3 and a
			// flag of false give false == false, so this portion starts alternating.
			alternating = previousPortion.getColumnCount2() % 2 == 0 == previousPortion.isAlternating();
			box.setAlternating(alternating);
		} else {
			// For the first portion the search starts at the table element itself, which descends
			// to the first row and skips header, footer, caption and column elements.
			childElement = findRowElement(table, table, true, box.getLayoutContext());
		}
		Element firstRow = childElement;
		int rowCount = 0;
		// The body template; without it there is no row height to measure, so the box keeps its
		// previous row range.
		CellBorders border = columns.getRightEdge();
		if (border == null) {
			return;
		}
		// Space reserved below the rows: the second value applies while more rows follow, the
		// first only to the last row.
		float maxAboveHeight = FragmentBreaker.accumulateLength(getHost(), null, false);
		float maxBelowHeight = FragmentBreaker.accumulateLength(getHost(), null, true);
		float startCoord = distanceToNext(0);
		float offset = 0;
		// offset accumulates the used height, starting with the primary heights of the header and
		// footer templates.
		CellBorders leftBorder = columns.getLeftEdge();
		if (leftBorder != null) {
			offset += leftBorder.getExtra(false);
		}
		CellBorders rightBorder = columns.getTopEdge();
		if (rightBorder != null) {
			offset += rightBorder.getExtra(false);
		}
		float minHeight = 0;
		while (childElement != null) {
			// Each row is assumed to be as tall as the primary or secondary body template row,
			// chosen by the alternating flag.
			float rowHeight = border.getExtra(alternating);
			Element nextRowElement = findRowElement(childElement, table, false, box.getLayoutContext());
			// The first row is always placed, with the leading from sizeRows added, so each
			// portion takes at least one row even when it overflows.
			if (rowCount == 0) {
				rowHeight += border.getLeading(alternating);
			} else {
				// Example: startCoord 500, verticalSpace 100 and a reserve of 20 give 380; with
				// offset 350 and rowHeight 40 the total 390 exceeds it and the loop stops.
				float availableHeight = (startCoord - verticalSpace) - (nextRowElement != null ? maxBelowHeight : maxAboveHeight);
				if (FloatTolerance.isLessThan(availableHeight, offset + rowHeight)) {
					break;
				}
			}
			offset += rowHeight;
			childElement = nextRowElement;
			rowCount++;
			alternating = !alternating;
		}
		if (rowCount > 0) {
			// alternating was flipped after the last placed row, so its negation is that row's
			// parity, and the trailing height of that row kind is added.
			offset += border.getTrailing(!alternating);
		}
		// Rows remain after this portion, so the box is split inside and marked finished.
		if (childElement != null && childElement != firstRow) {
			getFragmentBreaker().splitLeaf(box);
			setFinished(true);
			setSplitMode(SplitType.SPLIT_INSIDE);
		}
		box.setColumnCount(rowCount);
		box.setFirstRow(firstRow);
		// This receives the first row not placed, or null when all fitted; a continuation portion
		// starts there.
		box.setLastRow(childElement);
		box.setScrollOffsetX(computedWidth);
		box.setScrollOffsetY(offset);
    }

    /**
     * Fills columns with column widths, colors and the header, body and footer templates. The
     * hidden flag marks the data as built and is set before building, so even a table without a
     * body is scanned only once.
     */
    public void scanRowGroups(TableColumns columns, float availableWidth) {
        if (columns.getHidden()) {
            return;
        }
        columns.setHidden(true);
        columns.leftEdge = null;
        columns.rightEdge = null;
        columns.topEdge = null;
        columns.rightToLeft = false;
        columns.columnWidths = null;
        columns.pendingWidths = new ArrayList<Float>();
        Element headerGroup = null;
        Element footerGroup = null;
        Element bodyGroup = null;
        ArrayList<Element> columnList = new ArrayList<Element>();
        ViewRoot root = getFormatContext();
        // The scan stops as soon as a header, a footer and a body have all been found, so column
        // elements after that point are not collected.
        for (Element child = firstChildElement(columns.getElement()); (child != null) && ((headerGroup == null) || (footerGroup == null) || (bodyGroup == null)); child = nextSiblingElement(child)) {
            CascadedStyle style = root.getModel().getComputedStyle2(child);
            ComputedValue displayValue = style.getValue(CssProperty.RO_DISPLAY);
            CssKeyword display = displayValue.getIdentValue();
            if (display == null) {
                continue;
            }
            switch (display) {
                // A bare row directly under the table counts as the body group; collectRowElements
                // then uses the row itself.
                case TABLE_ROW_GROUP:
                case TABLE_ROW:
                    // an empty body group is replaced by a later one
                    if ((bodyGroup == null) || (NodeUtils.firstElementChild(bodyGroup) == null)) {
                        bodyGroup = child;
                    }
                    break;
                case TABLE_HEADER_GROUP:
                    // Only the first header and the first footer are used.
                    if (headerGroup == null) {
                        headerGroup = child;
                    }
                    break;
                case TABLE_FOOTER_GROUP:
                    if (footerGroup == null) {
                        footerGroup = child;
                    }
                    break;
                case TABLE_COLUMN:
                    columnList.add(child);
                    break;
                case TABLE_COLUMN_GROUP:
                    // Every element child of a column group is taken as a column, whatever its own
                    // display.
                    for (Element column = firstChildElement(child); column != null; column = nextSiblingElement(column)) {
                        columnList.add(column);
                    }
                    break;
                default:
                    break;
            }
        }
        // Columns are built before the groups so buildRowGroup can read their colors; the first
        // group built with cells then fixes the column count and widths through
        // distributeExtraHeight.
        buildColumns(columns, columnList, availableWidth);
        if (headerGroup != null) {
            columns.leftEdge = buildRowGroup(columns, headerGroup, availableWidth, TableColumns.TableSection.HEAD);
        }
        if (bodyGroup != null) {
            columns.rightEdge = buildRowGroup(columns, bodyGroup, availableWidth, TableColumns.TableSection.BODY);
        }
        // Without a body template the footer is not built and sizeRows is skipped, and setOffset
        // later returns early.
        if (columns.rightEdge == null) {
            return;
        }
        if (footerGroup != null) {
            columns.topEdge = buildRowGroup(columns, footerGroup, availableWidth, TableColumns.TableSection.FOOT);
        }
        sizeRows(columns.rightEdge, columns.leftEdge, columns.topEdge);
    }

    /**
     * Computes for the primary (false) and secondary (true) body rows how much taller each is when
     * first or last on a portion, and stores these as the leading and trailing of that side. Each
     * cell's spacing is set from the same adjustments.
     */
    private void sizeRows(CellBorders border, CellBorders border2, CellBorders border3) {
        int columns = border.getOwner().getColumnCount();
        boolean arg = false;
        do {
            float minHeight = 0;
            float minHeight2 = 0;
            for (int dx = 0; dx < columns; dx++) {
                // The cell comes from the row being sized, the style from the other row of the
                // alternation, whose bottom border width (rightOffset) lies between the two rows.
                CellInfo cellInfo = border.getEdge(dx, arg);
                PaintStyle paintStyleInfo = border.getEdgeInfo(dx, !arg);
                // The loop stops at the first column where either row lacks a cell.
                if ((cellInfo == null) || (paintStyleInfo == null)) {
                    break;
                }
                PaintStyle style = cellInfo.getLayoutBox();
				float minFlow = cellInfo.getMinHeight();
                // Content height plus topInset and rightInset, which applyBorders filled from
                // padding-top and padding-bottom.
                float topStart = minFlow + style.topInset + style.rightInset;
                // For a first row, half of the other row's bottom border is replaced by half of
                // the header's bottom border when a header exists.
                float leftAdjust = -paintStyleInfo.rightOffset / 2;
                if (border2 != null) {
                    PaintStyle relatedStyle = border2.getEdge(dx, false).getLayoutBox();
                    leftAdjust += relatedStyle.rightOffset / 2;
                }
                // Example: other row's bottom border 2, header bottom border 4, own bottom border
                // 2, content 10 and paddings 3 and 3 give leftAdjust -1 + 2 = 1 and a candidate of
                // 1 + 1 + 16 + 1 = 19.
                minHeight = Math.max(minHeight, (paintStyleInfo.rightOffset / 2) + leftAdjust + topStart + (style.rightOffset / 2));
                // For a last row, the cell's own half bottom border is replaced by half of the
                // footer's top border.
                float leftAdjust2 = -style.rightOffset / 2;
                float scalarAdjust = 0;
                // A footer with fewer cells than columns has no edge in the columns it lacks.
                PaintStyle footerEdge = (border3 != null) ? border3.getEdgeInfo(dx, false) : null;
                if (footerEdge != null) {
                    leftAdjust2 += footerEdge.topOffset / 2;
                    scalarAdjust = footerEdge.topOffset / 2;
                }
                minHeight2 = Math.max(minHeight2, (paintStyleInfo.rightOffset / 2) + topStart + scalarAdjust);
                cellInfo.setSpacing(leftAdjust, leftAdjust2);
            }
			// Leading and trailing are kept as differences from the side's normal height, so
			// setOffset can add them to getExtra.
			border.getSides(arg).leading = minHeight - border.getExtra(arg);
			border.getSides(arg).trailing = minHeight2 - border.getExtra(arg);
            // The loop runs exactly twice, primary side then secondary side.
            if (arg) {
                return;
            }
            arg = !arg;
        } while (true);
    }

    /**
     * Appends one pendingWidths entry per spanned column but one colors entry per column element.
     * Example: a column with span 2 and width 50px adds two entries of 50; an auto width adds -1,
     * which marks a column whose width distributeExtraHeight shares out later.
     */
    private void buildColumns(TableColumns columns, ArrayList<Element> columnElements, float availableWidth) {
        int position = 0;
        ViewRoot root = getFormatContext();
        Iterator<Element> elements = columnElements.iterator();
        while (elements.hasNext()) {
            Element element = elements.next();
            CascadedStyle style = root.getModel().getComputedStyle2(element);
            int colIndex = resolveColSpan(element, style);
            int currentIndex = columns.pendingWidths.size();
            for (int index = 0; index < colIndex; index++) {
                columns.pendingWidths.add(Float.valueOf(-1));
            }
            float computedWidth = resolveWidth(style, root, availableWidth);
            for (int colIx = 0; colIx < colIndex; colIx++) {
                columns.pendingWidths.set(currentIndex + colIx, computedWidth);
            }
            boolean colored = false;
            ComputedValue colorValue = style.getValue(CssProperty.BACKGROUND_COLOR);
            if (colorValue != null) {
                Color color = root.toColor(colorValue);
                // Only colors with a nonzero alpha count; a transparent column adds nothing here.
                if ((color != null) && (color.getAlpha() > 0)) {
                    // The list is created on the first colored column and back-filled with null
                    // for earlier positions, so it stays null when no column has a color.
                    if (columns.colors == null) {
                        columns.colors = new ArrayList<Color>();
                        for (int prevIx = 0; prevIx < position; prevIx++) {
                            columns.colors.add(null);
                        }
                    }
                    columns.colors.add(color);
                    colored = true;
                }
            }
            if (!colored && columns.colors != null) {
                // keeps the color list aligned with the column positions
                columns.colors.add(null);
            }
            position++;
        }
    }

    /**
     * Returns the cells of one row in visual order, reversed in a right-to-left context, or null
     * when no row is found. With forward set the row is searched from rowGroupElement by
     * findRowElement; otherwise rowGroupElement is the row itself when displayed as table-row,
     * else its first element child.
     */
    private Element[] collectRowElements(TableColumns columns, Element rowGroupElement, boolean forward) {
        if (rowGroupElement == null) {
            return null;
        }
        Element searchElement = null;
        if (forward) {
            searchElement = findRowElement(rowGroupElement, columns.getElement(), true, getFormatContext());
        } else {
            CascadedStyle style = getFormatContext().getModel().getComputedStyle2(rowGroupElement);
            ComputedValue displayValue = style.getValue(CssProperty.RO_DISPLAY);
            if (displayValue.isIdentValue(CssKeyword.TABLE_ROW)) {
                searchElement = rowGroupElement;
            } else {
                searchElement = firstChildElement(rowGroupElement);
            }
        }
        if (searchElement == null) {
            return null;
        }
        Element firstChild = firstChildElement(searchElement);
        ArrayList<Element> elementList = new ArrayList<Element>();
        for (Element current = firstChild; current != null; current = nextSiblingElement(current)) {
            elementList.add(current);
        }
        if (getHost().isRtlContext()) {
            Collections.reverse(elementList);
        }
        return elementList.toArray(new Element[elementList.size()]);
    }

    /**
     * Builds the cell template of one section. The first row becomes the primary side; a body
     * group also measures the following row as the secondary side, so alternating rows can differ.
     * computeGroupExtents then sets borders, margins and heights, and the first group built also
     * fixes the column widths.
     */
    private CellBorders buildRowGroup(TableColumns columns, Element element, float availableWidth, TableSection section) {
        Element[] rowElements = collectRowElements(columns, element, false);
        if ((rowElements == null) || (rowElements.length == 0)) {
            return null;
        }
        // Once widths are fixed (rightToLeft is set by distributeExtraHeight), later groups take
        // as many cells as there are columns; before that the row's own cell count rules, and the
        // loop below also stops at the row's cell count.
        int maxElements = columns.rightToLeft ? columns.pendingWidths.size() : rowElements.length;
        Element[] primaryElements = rowElements;
        CellBorders group = new CellBorders(columns, section);
        // The group's element is the primary row, the parent of its first cell.
        group.element = (Element) rowElements[0].getParentNode();
        BorderSides currentSide;
        int flag = 0;
        do {
            currentSide = group.getSides(flag != 0);
            currentSide.edges = new CellInfo[maxElements];
            currentSide.extra = 0;
            // Reads group.element, which stays the primary row in both passes.
            applyRowHeight(group, flag != 0);
            ViewRoot root = getFormatContext();
            boolean rtl = getHost().isRtlContext();
            for (int col = 0; (col < maxElements) && (col != rowElements.length); col++) {
                Element cellElement = rowElements[col];
                CascadedStyle style = root.getModel().getComputedStyle2(cellElement);
                CellInfo info = new CellInfo(col, cellElement, group);
                currentSide.edges[col] = info;
                Color color = root.toColor(style.getValue(CssProperty.COLOR));
                // A cell without a resolvable text color falls back to black through the color
                // context.
                if (color == null) {
                    SpotColor2 namedColor = root.getColorContext().getColorFactory().parseString(CssKeyword.BLACK.toString());
                    color = root.getColorContext().getColorConverter().cachedColor(namedColor);
                }
                info.textColor = color;
                // The column color is the default; a visible background on the cell or an ancestor
                // below the table overrides it.
                info.backgroundColor = columns.colorAt(col, currentSide.edges.length, rtl);
                Color bgColor = findBackgroundColor(style, cellElement, columns.getElement());
                if (bgColor != null) {
                    info.backgroundColor = bgColor;
                }
                if (section == TableSection.BODY) {
                    info.explicitWidth = -2;
                }
                info.horizontalAlign = style.getValue(CssProperty.TEXT_ALIGN_ALL).getIdentValue(CssKeyword.START);
                info.verticalAlign = style.getValue(CssProperty.VERTICAL_ALIGN).getIdentValue(CssKeyword.BASELINE);
                FontResolver bgFont = new FontResolver(getHost(), style);
                info.border = bgFont;
                ComputedValue computed = style.getValue(CssProperty.HEIGHT);
                float minHeight = CssValues.isNotAuto(computed) && computed.isAbsoluteLength() ?
                        computed.getFloatValue(CssUnit.PX, root.getDpi()) : bgFont.getLineHeight();
                info.setMinHeight(minHeight);
            }
            // a body group also measures its following row for alternating rows
            if (flag == 0 && section == TableSection.BODY) {
                // With forRelative false this returns the row after the primary one, entering the
                // next group when needed; with none the body has only a primary side.
                Element adjacent = findRowElement(group.element, columns.getElement(), false, root);
                if (adjacent != null) {
                	rowElements = collectRowElements(columns, adjacent, false);
                	// flag can only be 0 here, so this sets it to 1 and the secondary pass runs
                	// once.
                	flag = flag != 0 ? 0 : 1;
                } else {
                    break;
                }
            } else {
                break;
            }
        } while (true);
        // rowElements may now hold the secondary row's cells; distributeExtraHeight measures
        // the primary row's cells.
        computeGroupExtents(group);
        // Only the first group built reaches this call, since distributeExtraHeight sets
        // rightToLeft.
        if (!columns.rightToLeft) {
        	distributeExtraHeight(columns, group, primaryElements, availableWidth);
        }
        return group;
    }

    /**
     * Applies borders and padding to each cell, positions it against its left neighbour, and
     * stores the tallest cell height, with top and bottom spacing, as each side's extra. Outside a
     * body both sides are the same BorderSides and each pair is the same CellInfo, so applyBorders
     * runs on it twice, the second time without the right border.
     */
    private void computeGroupExtents(CellBorders border) {
        TableSection position = border.getPosition();
        boolean hasSecondary = position == TableSection.BODY;
        BorderSides son = border.getSides(false);
        BorderSides son2 = son;
        if (hasSecondary) {
            son2 = border.getSides(true);
        }
        float maxSon = 0;
        float maxSon2 = 0;
        CellInfo leftCell = null;
        CellInfo leftCell2 = null;
        TableSection pos = border.getPosition();
        int sz = border.getOwner().getColumnCount();
        ViewRoot root = getFormatContext();
        for (int dx = 0; dx < sz; dx++) {
            CellInfo info = border.getEdge(dx, false);
            CellInfo info2 = info;
            if (hasSecondary) {
                info2 = border.getEdge(dx, true);
            }
            // Stops at the first column where either row has no cell.
            if ((info == null) || (info2 == null)) {
                break;
            }
            applyBorders(info, sz, border.getPosition(), root, false);
            applyBorders(info2, sz, border.getPosition(), root, true);
            // The secondary pass of applyBorders skips right borders, so the secondary cell takes
            // the primary cell's column separator width.
            info2.getLayoutBox().leftOffset = info.getLayoutBox().leftOffset;
            // Each cell is positioned with the other row's bottom border width, which sets a body
            // cell's top inset.
            positionCell(info, leftCell, info2.getLayoutBox().rightOffset, dx == sz - 1, pos);
            positionCell(info2, leftCell2, info.getLayoutBox().rightOffset, dx == sz - 1, pos);
            maxSon = Math.max(maxSon, info.getTopSpacing(false) + info.getMinHeight() + info.getBottomSpacing(false));
            maxSon2 = Math.max(maxSon2, info2.getTopSpacing(false) + info2.getMinHeight() + info2.getBottomSpacing(false));
            leftCell = info;
            leftCell2 = info2;
        }
        son.extra = maxSon;
        if (hasSecondary) {
            son2.extra = maxSon2;
        }
    }

    /**
     * Fixes column widths from the cells of the first group's primary row. A column without a
     * width takes the cell's explicit width plus getLeftPadding and getBottomPadding; what is left
     * after fixed columns is shared equally. Example: availableWidth 300 and widths [100, -1, -1]
     * leave 200, so 100 each; if fixed widths exceed the total, the share is clamped to 0.
     */
    private void distributeExtraHeight(TableColumns columns, CellBorders border, Element[] cellArray, float availableWidth) {
        // Marks the widths as fixed; buildRowGroup then sizes later groups by pendingWidths and no
        // longer calls this method.
        columns.rightToLeft = true;
        // pendingWidths is padded with -1 and then trimmed so that it has exactly one entry per
        // cell.
        for (int index = columns.pendingWidths.size(); index < cellArray.length; index++) {
            columns.pendingWidths.add(Float.valueOf(-1));
        }
        ViewRoot root = getFormatContext();
        int cellCount = columns.pendingWidths.size();
        while (cellArray.length < cellCount) {
            columns.pendingWidths.remove(--cellCount);
        }
        float remainingWidth = availableWidth;
        int adjustableColumns = 0;
        for (int ix = 0; ix < cellCount; ix++) {
            Element cellElement = cellArray[ix];
            CascadedStyle style = root.getModel().getComputedStyle2(cellElement);
            float explicitWidth = resolveWidth(style, root, availableWidth);
            float pendingWidth = columns.pendingWidths.get(ix).floatValue();
            CellInfo info = border.getEdge(ix, false);
            if ((explicitWidth >= 0) && (pendingWidth < 0)) {
                pendingWidth = (explicitWidth + info.getLeftPadding()) + info.getBottomPadding();
                columns.pendingWidths.set(ix, Float.valueOf(pendingWidth));
            }
            if (pendingWidth < 0) {
                adjustableColumns++;
            } else {
                remainingWidth -= pendingWidth;
            }
        }
        if (adjustableColumns > 0) {
            remainingWidth = Math.max(remainingWidth / adjustableColumns, 0);
            for (int ix = 0; ix < columns.pendingWidths.size(); ix++) {
                if (columns.pendingWidths.get(ix).floatValue() < 0) {
                    columns.pendingWidths.set(ix, remainingWidth);
                }
            }
        }
    }

    /**
     * Sets a cell's margins from its insets plus half of each border it shares, so neighbours
     * split a shared border. Insets hold padding as applyBorders stored it: topInset top,
     * leftInset right, rightInset bottom, bottomInset left. Example: padding-right 4 and a right
     * border of 2 give 5 unless the cell is in the last column.
     */
    private void positionCell(CellInfo info, CellInfo prevInfo, float offsetAdjust, boolean isLastColumn, TableSection section) {
        PaintStyle style = info.getLayoutBox();
        float topInset = style.topInset;
        if (section == TableSection.FOOT) {
            // A footer adds half its own top border, a body cell half the other row's bottom
            // border, a header nothing.
            topInset += style.topOffset / 2;
        } else if (section == TableSection.BODY) {
            topInset += offsetAdjust / 2;
        }
        float leftInset = style.leftInset;
        if (!isLastColumn) {
            leftInset += style.leftOffset / 2;
        }
        float rightInset = style.rightInset;
        if (section != TableSection.FOOT) {
            rightInset += style.rightOffset / 2;
        }
        float bottomInset = style.bottomInset;
        // The first column has no left neighbour, so it gets no half of a separator.
        if (prevInfo != null) {
            bottomInset += prevInfo.getLayoutBox().leftOffset / 2;
        }
        info.setMargins(topInset, leftInset, rightInset, bottomInset);
    }

    /**
     * Sets a side's extra to the row element's height when that is an absolute length; other
     * heights leave the value buildRowGroup reset.
     */
    private void applyRowHeight(CellBorders border, boolean secondary) {
        ViewRoot root = getFormatContext();
        CascadedStyle style = root.getModel().getComputedStyle2(border.element);
        ComputedValue heightValue = style.getValue(CssProperty.HEIGHT);
        if (CssValues.isNotAuto(heightValue) && heightValue.isAbsoluteLength()) {
            border.getSides(secondary).extra = heightValue.getFloatValue(CssUnit.PX, root.getDpi());
        }
    }

    /**
     * Copies a cell's horizontal border and its padding into its layout style. A footer cell uses
     * its top border, kept in topOffset; other cells use the bottom border, kept in rightOffset. A
     * border counts only with a positive absolute width, a style other than none and a visible
     * color.
     */
    private void applyBorders(CellInfo info, int spatialIndex, TableSection section, ViewRoot root, boolean secondary) {
        CascadedStyle style = root.getModel().getComputedStyle2(info.getElement());
        {
        	ComputedValue widthValue;
			CssKeyword styleValue;
			ComputedValue colorValue;
        	if (section == TableSection.FOOT) {
        		widthValue = style.getValue(CssProperty.BORDER_TOP_WIDTH);
        		styleValue = style.getValue(CssProperty.BORDER_TOP_STYLE).getIdentValue(CssKeyword.NONE);
        		colorValue = style.getValue(CssProperty.BORDER_TOP_COLOR);
        	} else {
        		widthValue = style.getValue(CssProperty.BORDER_BOTTOM_WIDTH);
        		styleValue = style.getValue(CssProperty.BORDER_BOTTOM_STYLE).getIdentValue(CssKeyword.NONE);
        		colorValue = style.getValue(CssProperty.BORDER_BOTTOM_COLOR);
        	}
			// Widths that are not absolute lengths count as 0.
			float width = widthValue.isAbsoluteLength() ? widthValue.getFloatValue(CssUnit.PX, root.getDpi()) : 0;
			Color borderColor = getFormatContext().toColor(colorValue);
        	if ((width > 0) && (styleValue != CssKeyword.NONE) && ColorUtils.isVisible(borderColor)) {
        		PaintStyle style2 = info.getLayoutBox();
        		if (section == TableSection.FOOT) {
        			style2.topOffset = width;
        		} else {
        			style2.rightOffset = width;
        		}
        		BorderStyles borders = style2.borders;
				BorderStyles styles = borders;
				// BorderStyles and BorderColors are created on first need and then shared with the
				// right border check.
				if (styles == null) {
        			styles = new BorderStyles();
        			style2.borders = styles;
        		}
        		if (section == TableSection.FOOT) {
        			styles.setTop(styleValue);
        		} else {
        			styles.setBottom(styleValue);
        		}
        		BorderColors editableColors = style2.outline;
				BorderColors clrs = editableColors;
				if (clrs == null) {
        			clrs = new BorderColors();
        			style2.outline = clrs;
        		}
        		if (section == TableSection.FOOT) {
        			clrs.setTopLeftColor(borderColor);
        		} else {
        			clrs.setBottomLeftColor(borderColor);
        		}
        	}
        }
        // The right border acts as the column separator; it is skipped for the last column and in
        // the secondary pass, which copies it from the primary cell.
        if (info.getColumn() < spatialIndex - 1 && !secondary) {
        	ComputedValue widthValue = style.getValue(CssProperty.BORDER_RIGHT_WIDTH);
			CssKeyword styleValue = style.getValue(CssProperty.BORDER_RIGHT_STYLE).getIdentValue(CssKeyword.NONE);
			ComputedValue colorValue = style.getValue(CssProperty.BORDER_RIGHT_COLOR);
			float width = widthValue.isAbsoluteLength() ? widthValue.getFloatValue(CssUnit.PX, root.getDpi()) : 0;
			Color borderColor = getFormatContext().toColor(colorValue);
        	if ((width > 0) && (styleValue != CssKeyword.NONE) && ColorUtils.isVisible(borderColor)) {
        		PaintStyle style2 = info.getLayoutBox();
        		style2.leftOffset = width;
        		BorderStyles sideStyles = style2.borders;
				if (sideStyles == null) {
        			sideStyles = new BorderStyles();
        			style2.borders = sideStyles;
        		}
        		sideStyles.setRight(styleValue);
        		BorderColors cornerColors = style2.outline;
				if (cornerColors == null) {
        			cornerColors = new BorderColors();
        			style2.outline = cornerColors;
        		}
        		cornerColors.setTopRightColor(borderColor);
        	}
        }
        // Only positive absolute paddings are applied; others keep the inset already there. Sides
        // map clockwise: top to topInset, right to leftInset, bottom to rightInset, left to
        // bottomInset.
        ComputedValue paddingValue = style.getValue(CssProperty.PADDING_TOP);
		if (paddingValue != null && paddingValue.isAbsoluteLength()) {
			float paddingTop = paddingValue.getFloatValue(CssUnit.PX, root.getDpi());
			if (paddingTop > 0) {
				info.getLayoutBox().topInset = paddingTop;
			}
		}
		paddingValue = style.getValue(CssProperty.PADDING_RIGHT);
		if (paddingValue != null && paddingValue.isAbsoluteLength()) {
			float paddingRight = paddingValue.getFloatValue(CssUnit.PX, root.getDpi());
			if (paddingRight > 0) {
				info.getLayoutBox().leftInset = paddingRight;
			}
		}
		paddingValue = style.getValue(CssProperty.PADDING_BOTTOM);
		if (paddingValue != null && paddingValue.isAbsoluteLength()) {
			float paddingBottom = paddingValue.getFloatValue(CssUnit.PX, root.getDpi());
			if (paddingBottom > 0) {
				info.getLayoutBox().rightInset = paddingBottom;
			}
		}
		paddingValue = style.getValue(CssProperty.PADDING_LEFT);
		if (paddingValue != null && paddingValue.isAbsoluteLength()) {
			float paddingLeft = paddingValue.getFloatValue(CssUnit.PX, root.getDpi());
			if (paddingLeft > 0) {
				info.getLayoutBox().bottomInset = paddingLeft;
			}
		}
    }

    /**
     * Walks from the cell up through its ancestors, stopping before the table, following the style
     * chain in step. The first visible color is returned; when none is visible the result is the
     * last non-transparent color converted, which may be invisible, or null.
     */
    private Color findBackgroundColor(CascadedStyle style, Element owner, Element tableElement) {
        Color resultColor = null;
        Element current = owner;
        CascadedStyle currentStyle = style;
        while (current != tableElement) {
            ComputedValue colorValue = currentStyle.getValue(CssProperty.BACKGROUND_COLOR);
            if (colorValue.getIdentValue() != CssKeyword.TRANSPARENT) {
                resultColor = getFormatContext().toColor(colorValue);
                if (ColorUtils.isVisible(resultColor)) {
                    return resultColor;
                }
            }
            current = (Element) current.getParentNode();
            currentStyle = currentStyle.getParent();
        }
        return resultColor;
    }

    /**
     * Returns the width in px, or -1 for auto and for values that are neither a percentage nor an
     * absolute length. Example: 25% of a parent width of 400 gives 100.
     */
    private float resolveWidth(CascadedStyle style, ViewRoot root, float parentWidth) {
		float explicitWidth;
		float end;
        {
        	ComputedValue widthValue = style.getValue(CssProperty.WIDTH);
        	if (!CssValues.isNotAuto(widthValue)) {
        		end = -1;
        	} else if (widthValue.isPercentage()) {
				explicitWidth = widthValue.getFloatValue(CssUnit.PERCENTAGE, root.getDpi());
        		end = (explicitWidth / 100) * parentWidth;
        	} else if (widthValue.isAbsoluteLength()) {
				explicitWidth = widthValue.getFloatValue(CssUnit.PX, root.getDpi());
        		end = explicitWidth;
        	} else {
        		end = -1;
        	}
        }
        return end;
    }

    /**
     * Reads the span as an integer, defaulting to 1; zero or negative values are raised to 1.
     */
    private int resolveColSpan(Element element, CascadedStyle style) {
        int colSpanValue = 1;
        ComputedValue spanValue = style.getValue(CssProperty.RO_SPAN);
        if (spanValue != null) {
            if (spanValue.isInteger()) {
                colSpanValue = spanValue.getIntegerValue(1);
            }
        }
        return Math.max(colSpanValue, 1);
    }

    /**
     * These helpers pass Node.ELEMENT_NODE to NodeUtils, so only element children and siblings are
     * visited.
     */
    static Element firstChildElement(Element node) {
		Element result = edgeChildElement(node, false);
		return result;
	}

	static Element edgeChildElement(Element node, boolean isLast) {
		short type = Node.ELEMENT_NODE;
		if (isLast) {
			return (Element)NodeUtils.getLastChildOfType(node, type);
		}
		return (Element)NodeUtils.getFirstChildOfType(node, type);
	}

	static Element nextSiblingElement(Element node) {
		Element result = neighborElement(node, false);
		return result;
	}

	static Element neighborElement(Element node, boolean isPrevious) {
		if (isPrevious) {
			return NodeUtils.previousElementSibling(node);
		}
		return NodeUtils.nextElementSibling(node);
	}

	/**
	 * Finds the next table row starting at the given element. If forRelative is set,
	 * the element itself is returned when it is a row.
	 */
	static Element findRowElement(Element element, Element tableElement, boolean forRelative, ViewRoot root) {
		if (element == null) {
			return null;
		}
		// At the table itself a relative search descends into its first child; a forward search
		// has climbed out of the last group and ends with null.
		if (element == tableElement) {
			return forRelative ? findRowElement(firstChildElement(element), tableElement, true, root) : null;
		}
		CssKeyword props;
		// Shortcut: a non-first element child of a group directly under the table is taken as a
		// row without reading its style; only a group's first child is checked by display.
		if (element.getParentNode().getParentNode() == tableElement && neighborElement(element, true) != null) {
			props = CssKeyword.TABLE_ROW;
		} else {
			CascadedStyle style = root.getModel().getComputedStyle2(element);
			ComputedValue displayValue = style.getValue(CssProperty.RO_DISPLAY);
			// An element without an identifier display counts as inline and ends the search
			// through the default case.
			props = displayValue.getIdentValue(CssKeyword.INLINE);
		}
		switch (props) {
			case NONE:
				{
					// A hidden element is skipped: clearing forRelative sends the code below on to
					// its next sibling.
					forRelative = false;
					break;
				}
			case TABLE_ROW:
				break;
			// A row group is entered on a relative search and otherwise passed over; an empty
			// group also leads to the sibling after it.
			case TABLE_ROW_GROUP:
				if (forRelative) {
					Element nextRow = findRowElement(firstChildElement(element), tableElement, true, root);
					if (nextRow != null) {
						return nextRow;
					}
				}
				return findRowElement(nextSiblingElement(element), tableElement, true, root);
			case TABLE_CAPTION:
				// Captions are skipped while keeping the search mode.
				return findRowElement(nextSiblingElement(element), tableElement, forRelative, root);
			case TABLE_HEADER_GROUP:
			case TABLE_FOOTER_GROUP:
			case TABLE_COLUMN:
			case TABLE_COLUMN_GROUP:
				// Header, footer and column elements never supply rows here.
				return findRowElement(nextSiblingElement(element), tableElement, true, root);
			default:
				return null;
		}
		if (forRelative) {
			return element;
		}
		// Forward step: a next sibling inside a group is returned directly; at the end of a group
		// the search climbs to the group and continues after it.
		Element next = nextSiblingElement(element);
		if (next == null) {
			return findRowElement((Element) element.getParentNode(), tableElement, false, root);
		}
		// A row directly under the table may be followed by a group, so that sibling is checked
		// relatively instead of being returned as is.
		if (next.getParentNode() == tableElement) {
			return findRowElement(next, tableElement, true, root);
		}
		return next;
	}
}
