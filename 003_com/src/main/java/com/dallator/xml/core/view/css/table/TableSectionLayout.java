/*
 * Lays out a table's head, body and foot sections, together with per-slot widths, from the
 * computed CSS of the table element's children. layout runs once per instance. It picks the first
 * head, foot and body children and collects column-like entries by their numeric display value.
 * measureRows then seeds a shared list of per-slot widths. buildSection turns each section's cells
 * into a Section holding colors, borders, paddings, cell info and a height; the first section
 * built also pads and finishes that width list. getRowHeights later freezes the list into an
 * array, mirrored for right-to-left contexts, so it should be read only after layout.
 */
package com.dallator.xml.core.view.css.table;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.StringUtils;
import com.dallator.util.awt.PaintHelper;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderParams;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.font.FontResolver;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Element;

public class TableSectionLayout {

    /**
     * Both markers are negative, so every "< 0f" check in buildSection treats an unset width slot
     * as still needing a value; AUTO_HEIGHT is only given to body cell heights.
     */
    private final static float UNSET_HEIGHT = -1f;
    private final static float AUTO_HEIGHT  = -2f;

    /**
     * Body sections come in two kinds so that alternating body rows can carry their own styling;
     * isBody is true for both.
     */
    public enum SectionType {

        BODY_ODD, BODY_EVEN, HEAD, FOOT;

        public boolean isBody() {
            return this == BODY_ODD || this == BODY_EVEN;
        }
    }

    /**
     * All per-slot arrays are sized to the slot count when the section is built. The getters
     * return null, rather than throwing, for an absent array or an index outside it.
     */
    public static class Section {

        private final SectionType   sectionType;
        private       Color[]       rowColors       = null;
        private       Color[]       alternateColors = null;
        private       BorderParams[] borderCells     = null;
        private       CellInfo[]    cells           = null;
        private       float         height          = 0f;
        private       Element       parentElement   = null;

        public Section(SectionType sectionType) {
            this.sectionType = sectionType;
        }

        public Color getColor(int row) {
            return rowColors == null ? null : (row >= 0 && row < rowColors.length ? rowColors[row] : null);
        }

        public boolean hasAlternateColors() {
            return alternateColors != null;
        }

        public Color getAlternateColor(int row) {
            return alternateColors == null ? null : (row >= 0 && row < alternateColors.length ? alternateColors[row] : null);
        }

        public boolean hasBorderCells() {
            return borderCells != null;
        }

        public BorderParams getBorderCell(int row) {
            return borderCells == null ? null : (row >= 0 && row < borderCells.length ? borderCells[row] : null);
        }

        /**
         * Allocates the array on first use and the entry on demand; countRows only matters on that
         * first call, and row must be below the length chosen then.
         */
        private BorderParams ensureBorderCell(int row, int countRows) {
            if (borderCells == null) borderCells = new BorderParams[countRows];
            if (borderCells[row] == null) borderCells[row] = new BorderParams();
            return borderCells[row];
        }

        public Element getParentElement() {
            return parentElement;
        }

        public CellInfo getCell(int row) {
            return cells == null ? null : (row >= 0 && row < cells.length ? cells[row] : null);
        }

        public float getHeight() {
            return height;
        }

        public Element getElement() {
            return parentElement;
        }

        public SectionType getSectionType() {
            return sectionType;
        }
    }

    /**
     * Height starts as UNSET_HEIGHT, and buildSection sets AUTO_HEIGHT for body cells.
     * isHeightUnset compares exactly against -1, so a body cell marked AUTO_HEIGHT does not count
     * as unset.
     */
    public static class CellInfo {

        private float       height  = UNSET_HEIGHT;
        private FontResolver content = null;
        private short       textAlign = 0;

        public FontResolver getContent() {
            return content;
        }

        public short getTextAlign() {
            return textAlign;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public float getHeight() {
            return height;
        }

        public boolean isHeightUnset() {
            return height == UNSET_HEIGHT;
        }
    }

    private final BlockBox context;
    private final Element   tableElement;

    /**
     * Set on the first layout call; later calls return at once and keep the sections already
     * built.
     */
    private boolean                 laidOut         = false;
    private Section                 headSection     = null;
    private Section                 oddBodySection  = null;
    private Section                 evenBodySection = null;
    private Section                 footSection     = null;
    /**
     * Filled during layout from resolved width values, one entry per span slot; set to null once
     * getRowHeights has copied it into rowHeights.
     */
    private ArrayList<Float>        pendingRowHeights  = null;
    private float[]                 rowHeights      = null;
    /**
     * Only the first section that buildSection actually builds pads this list and resolves widths
     * from its cells' styles.
     */
    private boolean                 rowsPadded      = false;
    /**
     * Created lazily the first time a column entry has a background with nonzero alpha; it holds
     * one entry per column element, not per span slot.
     */
    private ArrayList<Color>        rowBackgrounds  = null;

    public Element getTableElement() {
        return tableElement;
    }

    /**
     * Converts the pending list once and caches the result. In a right-to-left context it fills
     * from the end, so [10, 20, 30] becomes [30, 20, 10]. Returns null if layout has not run.
     */
    public float[] getRowHeights() {
        if (rowHeights == null && pendingRowHeights != null) {
            rowHeights = new float[pendingRowHeights.size()];
            boolean isRTLContext = context.isRTLContext();
            int nextRtlRow = isRTLContext ? pendingRowHeights.size() - 1 : 0;
            for (Float rowWidth : pendingRowHeights) {
                rowHeights[nextRtlRow] = rowWidth;
                if (isRTLContext) nextRtlRow--;
                else nextRtlRow++;
            }
            pendingRowHeights = null;
        }
        return rowHeights;
    }

    /**
     * After layout, the even section is the odd one whenever no separate even row was found, so
     * both arguments give a usable section while a body exists.
     */
    public Section getBodySection(boolean even) {
        return even ? evenBodySection : oddBodySection;
    }

    public Section getHeadSection() {
        return headSection;
    }
    public Section getFootSection() {
        return footSection;
    }

    public TableSectionLayout(BlockBox context) {
        this.context = context;
        tableElement = context.getElementNode();
    }

    /**
     * Clears every result field before scanning, and sets laidOut first so that a second call is a
     * no-op.
     */
    public void layout(float availableWidth) {
        if (laidOut) return;

        laidOut = true;
        headSection = null;
        oddBodySection = null;
        evenBodySection = null;
        footSection = null;
        rowsPadded = false;
        rowHeights = null;
        pendingRowHeights = new ArrayList<Float>();

        Element headElement = null;
        Element footElement = null;
        Element bodyElement = null;
        ArrayList<Element> columnRows = new ArrayList<Element>();

        final ViewRoot viewRoot = context.getViewRoot();

        Element child = FastTableFormatter.getFirstChildElement(tableElement);
        // The scan stops as soon as head, foot and body have all been found, so column entries
        // after that point are not collected.
        while (child != null && (headElement == null || footElement == null || bodyElement == null)) {
            // The computed display value is read as a numeric code. Only the first child with the
            // head code or the foot code is kept.
            final int display = ((CSSValueImpl)((CSSStyleDeclarationImpl)viewRoot.getComputedStyle(child, null)).getPropertyCSSValue(CssProperty.RO_DISPLAY)).getNumericalStringValue();
            switch (display) {
                case 237:
                    if (headElement == null) headElement = child;
                    break;
                case 238:
                    if (footElement == null) footElement = child;
                    break;
                // Both codes lead to the body, and the first matching child wins.
                case 239:
                case 240:
                    if (bodyElement == null) bodyElement = child;
                    break;
                case 241:
                    columnRows.add(child);
                    break;
                // A group child contributes each of its element children as a separate column
                // entry, in document order.
                case 242:
                    Element columnRow = FastTableFormatter.getFirstChildElement(child);
                    while (columnRow != null) {
                        columnRows.add(columnRow);
                        columnRow = FastTableFormatter.getNextSiblingElement(columnRow);
                    }
                    break;
            }
            child = FastTableFormatter.getNextSiblingElement(child);
        }

        // Must run before any buildSection call, because buildSection sizes its arrays from
        // pendingRowHeights.
        measureRows(columnRows, availableWidth);

        if (headElement != null) headSection = buildSection(getSectionRows(headElement, false), availableWidth, SectionType.HEAD);
        if (bodyElement != null) {
            // The odd body rows are found through findRow with true. The even row is then searched
            // relative to the parent of the first odd row, with false.
            Element[] bodyRows = getSectionRows(bodyElement, true);
            oddBodySection = buildSection(bodyRows, availableWidth, SectionType.BODY_ODD);
            if (bodyRows != null && bodyRows.length > 0) {
                Element parent = (Element) bodyRows[0].getParentNode();
                Element even = FastTableFormatter.findRow(parent, tableElement, false, viewRoot);
                if (even != null) {
                    evenBodySection = buildSection(getSectionRows(even, false), availableWidth, SectionType.BODY_EVEN);
                }
            }
            if (evenBodySection == null) evenBodySection = oddBodySection;
        } else {
            return; // Without a body section the foot section is not built either
        }
        if (footElement != null) footSection = buildSection(getSectionRows(footElement, false), availableWidth, SectionType.FOOT);
    }

    /**
     * Each column entry adds one slot per span, all holding its resolved width, or -1 when none
     * resolves. For example, span 3 and width 50 append three entries of 50. Backgrounds are
     * tracked per column entry through currentRow.
     */
    private void measureRows(ArrayList<Element> columnRows, float availableWidth) {
        int currentRow = 0;
        for (Element row : columnRows) {
            ComputedCSSStyleDeclaration rowStyle = context.getViewRoot().getCSSStyledDocument().computeStyle(row, null);
            int rowSpan = getRowSpan(row, rowStyle);
            // The placeholders are appended first and then overwritten by index from startRow, so
            // the span's slots stay contiguous.
            int startRow = pendingRowHeights.size();
            for (int i = 0; i < rowSpan; i++) {
                pendingRowHeights.add(UNSET_HEIGHT);
            }

            float rowWidth = resolveWidth(rowStyle, context.getViewRoot(), availableWidth);
            for (int i = 0; i < rowSpan; i++) {
                pendingRowHeights.set(startRow + i, rowWidth);
            }

            CSSValueImpl bgValue = rowStyle.getPropertyCSSValueSimple(CssProperty.BACKGROUND_COLOR);
            if (bgValue != null) {
                Color bgColor = context.getViewRoot().parseColor(bgValue);
                if (bgColor != null && bgColor.getAlpha() > 0) {
                    // When the first visible background appears, nulls are backfilled for the
                    // earlier column entries so its index lines up with currentRow.
                    if (rowBackgrounds == null) {
                        rowBackgrounds = new ArrayList<Color>();
                        for (int i = 0; i < currentRow; i++) {
                            rowBackgrounds.add(null);
                        }
                    }
                    rowBackgrounds.add(bgColor);
                }
            }
            currentRow++;
        }
    }

    /**
     * In a right-to-left context the index is mirrored: with countRows 4, row 0 reads entry 3.
     * Indexes outside the list give null.
     */
    private Color getRowBackground(int row, int countRows, boolean isRTLContext) {
        if (rowBackgrounds == null) return null;

        if(isRTLContext) {
            row = countRows -1 - row;
        }
        return row >= 0 && row < rowBackgrounds.size() ? rowBackgrounds.get(row) : null;
    }

    /**
     * Body rows are found through findRow. For other sections, an element whose display is not
     * code 239 is first replaced by its first child. The children of the resulting element become
     * the cells, reversed when the context is right-to-left. Returns null when nothing is found.
     */
    private Element[] getSectionRows(Element sectionElement, boolean isBody) {
        if (sectionElement == null) return null;

        if (isBody) {
            sectionElement = FastTableFormatter.findRow(sectionElement, tableElement, true, context.getViewRoot());
        } else {
            if (!((CSSValueImpl)((CSSStyleDeclarationImpl)context.getViewRoot().getComputedStyle(sectionElement, null)).getPropertyCSSValue(CssProperty.RO_DISPLAY)).isNumericalStringValue((short) 239)) {
                sectionElement = FastTableFormatter.getFirstChildElement(sectionElement);
            }
        }
        if (sectionElement == null) return null;

        sectionElement = FastTableFormatter.getFirstChildElement(sectionElement);
        ArrayList<Element> rows = new ArrayList<Element>();
        while (sectionElement != null) {
            rows.add(sectionElement);
            sectionElement = FastTableFormatter.getNextSiblingElement(sectionElement);
        }
        if (context.isRTLContext()) Collections.reverse(rows);
        return rows.toArray(new Element[rows.size()]);
    }

    /**
     * Returns null for a null or empty cell array. The first call pads the slot list up to its
     * cell count: a list of 2 entries and 5 cells gain 3 UNSET_HEIGHT entries. A longer list gains
     * nothing.
     */
    private Section buildSection(Element[] rows, float availableWidth, SectionType sectionType) {
        if (rows == null || rows.length == 0) return null;

        // The first section built pads the width list up to its own cell count
        boolean padRows = false;
        if (!rowsPadded) {
            int headLength = pendingRowHeights.size();
            for (int i = headLength; i < rows.length; i++) {
                pendingRowHeights.add(UNSET_HEIGHT);
            }
            rowsPadded = true;
            padRows = true;
        }

        // Arrays are sized to the slot count. The loop below stops at rows.length, so when there
        // are fewer cells than slots the trailing entries stay null.
        int countRows = pendingRowHeights.size();
        Section section = new Section(sectionType);
        section.rowColors = new Color[countRows];
        section.cells = new CellInfo[countRows];
        // The parent of the first cell is what setSectionHeight reads its height from.
        section.parentElement = (Element) rows[0].getParentNode();
        section.height = 0f;

        // Column backgrounds pre-fill alternateColors; a cell's own background found below
        // overwrites its index.
        if (rowBackgrounds != null) {
            section.alternateColors = new Color[countRows];

            boolean isRTLContext = context.isRTLContext();
            for (int i=0; i<countRows; i++) {
                section.alternateColors[i] = getRowBackground(i, countRows, isRTLContext);
            }
        }

        // This gives the base height. The Math.max below turns an explicit section height into a
        // minimum that taller cells can exceed.
        setSectionHeight(section);

        float availableWidthLeft = availableWidth;
        int countAutoWidth = 0;
        for (int i = 0; i < countRows; i++) {
            if (i == rows.length) break;

            Element row = rows[i];
            ViewRoot viewRoot = context.getViewRoot();
            ComputedCSSStyleDeclaration rowStyle = viewRoot.getCSSStyledDocument().computeStyle(row, null);
            // Only the padding section resolves widths, and a cell width fills a slot only while
            // that slot is still negative. With 300 available and slots [100, -1, -1], 200 is left
            // for two auto slots.
            if (padRows) {
                float rowWidth = resolveWidth(rowStyle, viewRoot, availableWidth);
                if (rowWidth >= 0f && pendingRowHeights.get(i) < 0f) {
                    pendingRowHeights.set(i, rowWidth);
                }
                if (pendingRowHeights.get(i) < 0f) {
                    countAutoWidth++;
                } else {
                    availableWidthLeft -= pendingRowHeights.get(i);
                }
            }

            // Color
            CSSValueImpl colorValue = rowStyle.getPropertyCSSValueSimple(CssProperty.COLOR);
            // A color that cannot be parsed falls back to black, so every built cell has a
            // non-null text color.
            Color color = context.parseColor(colorValue);
            if (color == null) {
                color = viewRoot.getColorConverter().parseColor("black");
            }
            section.rowColors[i] = color;

            // Background color
            final Color bg = findBackgroundColor(rowStyle, viewRoot, row, tableElement);
            if (bg != null) {
                if (section.alternateColors == null) section.alternateColors = new Color[countRows];
                section.alternateColors[i] = bg;
            }

            // Border
            applyCellBorders(section, i, rowStyle, viewRoot, countRows);

            // Create CellInfo
            section.cells[i] = new CellInfo();
            // Body cells are marked AUTO_HEIGHT; head and foot cells keep UNSET_HEIGHT.
            if (sectionType.isBody()) {
                section.cells[i].height = AUTO_HEIGHT;    // Auto height
            }

            // Text align
            final CSSValueImpl textAlign = rowStyle.getPropertyCSSValueSimple(CssProperty.TEXT_ALIGN_ALL);
            section.cells[i].textAlign = textAlign.getNumericalStringValue();

            // Content
            section.cells[i].content = new FontResolver(context, rowStyle);

            // Determine height
            CSSValueImpl cssHeight = rowStyle.getPropertyCSSValueSimple(CssProperty.HEIGHT);
            float height;
            // An absolute, non-percentage height is converted directly. Otherwise the line height
            // is used plus any vertical padding, which is why applyCellBorders has to run before
            // this step.
            if (CssValueUtil.isNotPercentage(cssHeight) && cssHeight.isAbsoluteLength()) {
                height = cssHeight.getFloatValue((short) 5, viewRoot.getCssPixelResolution());
            } else {
                height = section.cells[i].content.getLineHeight();

                // If there are cell paddings, add them to height
                if (section.borderCells != null && section.borderCells[i] != null) {
                    height += section.borderCells[i].paddingTop + section.borderCells[i].paddingBottom;
                }
            }

            // The section height is the tallest cell, or the explicit section height if that is
            // larger.
            section.height = Math.max(section.height, height);
        }

        // Leftover width is shared equally and clamped at 0: 100 available, 150 fixed and one auto
        // slot give 0. Every slot still negative gets this share, including padded slots past this
        // section's cell count.
        if (countAutoWidth > 0) {
            float autoRowWidth = Math.max(availableWidthLeft / countAutoWidth, 0f);
            for (int i = 0; i < pendingRowHeights.size(); i++) {
                if (pendingRowHeights.get(i) < 0f) {
                    pendingRowHeights.set(i, autoRowWidth);
                }
            }
        }

        return section;
    }

    /**
     * Only an absolute, non-percentage height on the section element is applied; otherwise the
     * height stays at the 0 set in buildSection.
     */
    private void setSectionHeight(Section section) {
        ViewRoot viewRoot = context.getViewRoot();
        ComputedCSSStyleDeclaration divStyle = viewRoot.getCSSStyledDocument().computeStyle(section.parentElement, null);
        CSSValueImpl cssSectionHeight = divStyle.getPropertyCSSValueSimple(CssProperty.HEIGHT);
        if (CssValueUtil.isNotPercentage(cssSectionHeight) && cssSectionHeight.isAbsoluteLength()) {
            section.height = cssSectionHeight.getFloatValue((short) 5, viewRoot.getCssPixelResolution());
        }
    }

    /**
     * In the foot section the border is taken from the top side, elsewhere from the bottom. A
     * border is recorded only when its width is positive, its style value is not a number and its
     * color is visible. The BorderParams entry is created only when something is recorded.
     */
    private void applyCellBorders(Section section, int row, ComputedCSSStyleDeclaration rowStyle,
                                  ViewRoot viewRoot, int countRows) {
        // Bottom (top in the foot section)
        CSSValueImpl bBWValue;
        CSSValueImpl bBSValue;
        CSSValueImpl bBCValue;
        if (section.getSectionType()==SectionType.FOOT) {
            bBWValue = rowStyle.getPropertyCSSValueSimple(CssProperty.BORDER_TOP_WIDTH);
            bBSValue = rowStyle.getPropertyCSSValueSimple(CssProperty.BORDER_TOP_STYLE);
            bBCValue = rowStyle.getPropertyCSSValueSimple(CssProperty.BORDER_TOP_COLOR);
        } else {
            bBWValue = rowStyle.getPropertyCSSValueSimple(CssProperty.BORDER_BOTTOM_WIDTH);
            bBSValue = rowStyle.getPropertyCSSValueSimple(CssProperty.BORDER_BOTTOM_STYLE);
            bBCValue = rowStyle.getPropertyCSSValueSimple(CssProperty.BORDER_BOTTOM_COLOR);
        }
        float bbw = bBWValue.getFloatValue((short) 5, viewRoot.getCssPixelResolution());
        Color bbc = context.parseColor(bBCValue);

        if (bbw > 0f && CssValueUtil.isNotNumber(bBSValue) && PaintHelper.isVisible(bbc)) {
            BorderParams params = section.ensureBorderCell(row, countRows);
            if (section.getSectionType()==SectionType.FOOT) {
                params.borderTop = bbw;
            } else {
                params.borderBottom = bbw;
            }

            // Styles and colors objects are created lazily per cell and shared by the bottom/top
            // and right sides of the same cell.
            BorderStyles styles = section.borderCells[row].styles;
            if (styles==null) {
                styles = new BorderStyles();
                section.borderCells[row].styles = styles;
            }
            if (section.getSectionType()==SectionType.FOOT) {
                styles.setTop(bBSValue.getNumericalStringValue());
            } else {
                styles.setBottom(bBSValue.getNumericalStringValue());
            }

            BorderColors colors = section.borderCells[row].colors;
            if (colors==null) {
                colors = new BorderColors();
                section.borderCells[row].colors = colors;
            }
            if (section.getSectionType()==SectionType.FOOT) {
                colors.setTopColor(bbc);
            } else {
                colors.setRightColor(bbc);
            }
        }

        // Right
        if (row < countRows - 1) {
            CSSValueImpl rBWValue = rowStyle.getPropertyCSSValueSimple(CssProperty.BORDER_RIGHT_WIDTH);
            CSSValueImpl rBSValue = rowStyle.getPropertyCSSValueSimple(CssProperty.BORDER_RIGHT_STYLE);
            CSSValueImpl rBCValue = rowStyle.getPropertyCSSValueSimple(CssProperty.BORDER_RIGHT_COLOR);
            float rbw = rBWValue.getFloatValue((short) 5, viewRoot.getCssPixelResolution());
            Color rbc = context.parseColor(rBCValue);

            if (rbw > 0f && CssValueUtil.isNotNumber(rBSValue) && PaintHelper.isVisible(rbc)) {
                BorderParams params = section.ensureBorderCell(row, countRows);
                params.borderRight = rbw;
                BorderStyles styles = section.borderCells[row].styles;
                if (styles==null) {
                    styles = new BorderStyles();
                    section.borderCells[row].styles = styles;
                }
                styles.setRight(rBSValue.getNumericalStringValue());

                BorderColors colors = section.borderCells[row].colors;
                if (colors==null) {
                    colors = new BorderColors();
                    section.borderCells[row].colors = colors;
                }
                colors.setLeftColor(rbc);
            }
        }

        // Inner padding
        CSSValueImpl paddingTopValue = rowStyle.getPropertyCSSValueSimple(CssProperty.PADDING_TOP);
        // Each padding side is stored only when positive, so a zero padding never allocates a
        // BorderParams entry.
        if (paddingTopValue != null) {
            float padding = paddingTopValue.getFloatValue((short) 5, viewRoot.getCssPixelResolution());
            if (padding > 0f) {
                section.ensureBorderCell(row, countRows).paddingTop = padding;
            }
        }
        CSSValueImpl paddingRightValue = rowStyle.getPropertyCSSValueSimple(CssProperty.PADDING_RIGHT);
        if (paddingRightValue != null) {
            float padding = paddingRightValue.getFloatValue((short) 5, viewRoot.getCssPixelResolution());
            if (padding > 0f) {
                section.ensureBorderCell(row, countRows).paddingRight = padding;
            }
        }
        CSSValueImpl paddinBottomValue = rowStyle.getPropertyCSSValueSimple(CssProperty.PADDING_BOTTOM);
        if (paddinBottomValue != null) {
            float padding = paddinBottomValue.getFloatValue((short) 5, viewRoot.getCssPixelResolution());
            if (padding > 0f) {
                section.ensureBorderCell(row, countRows).paddingBottom = padding;
            }
        }
        CSSValueImpl paddingLeftValue = rowStyle.getPropertyCSSValueSimple(CssProperty.PADDING_LEFT);
        if (paddingLeftValue != null) {
            float padding = paddingLeftValue.getFloatValue((short) 5, viewRoot.getCssPixelResolution());
            if (padding > 0f) {
                section.ensureBorderCell(row, countRows).paddingLeft = padding;
            }
        }
    }

    /**
     * Walks from the cell up its ancestors, with the matching parent computed styles, stopping
     * before stopElement. Values with code 160 are skipped. The first visible color is returned;
     * otherwise the last parsed color, which may be invisible, or null.
     */
    private Color findBackgroundColor(ComputedCSSStyleDeclaration rowStyle, ViewRoot viewRoot, Element row, Element stopElement) {
        Element currentElement = row;
        ComputedCSSStyleDeclaration currentStyleDeclaration = rowStyle;
        Color color = null;
        while (currentElement != stopElement) {
            CSSValueImpl bgValue = currentStyleDeclaration.getPropertyCSSValueSimple(CssProperty.BACKGROUND_COLOR);
            if (bgValue.getNumericalStringValue()!= 160) {
                color = context.parseColor(bgValue);
                if (PaintHelper.isVisible(color)) return color;
            }
            currentElement = (Element)currentElement.getParentNode();
            currentStyleDeclaration = currentStyleDeclaration.getParentComputedStyle();
        }
        return color;
    }

    /**
     * Returns the resolved width, or -1 when no branch applies; callers treat any negative result
     * as an unresolved width.
     */
    private float resolveWidth(CSSStyleDeclarationImpl rowStyle, ViewRoot viewRoot, float availableWidth) {
        CSSValueImpl cssWidth = rowStyle.getPropertyCSSValueSimple(CssProperty.WIDTH);
        if (CssValueUtil.isNotPercentage(cssWidth)) {
            if (cssWidth.isPercentage()) {
                return cssWidth.getFloatValue((short) 2, viewRoot.getCssPixelResolution()) / 100f * availableWidth;
            } else if (cssWidth.isAbsoluteLength()) {
                return cssWidth.getFloatValue((short) 5, viewRoot.getCssPixelResolution());
            }
        }
        return -1f;
    }

    /**
     * Reads the span property as an integer. Empty, unparsable, zero or negative values all give
     * 1, so "3" gives 3 while "0" and "x" give 1.
     */
    private int getRowSpan(Element tableRow, CSSStyleDeclaration rowStyle) {
        int rowSpan = 1;
        final String span = rowStyle.getPropertyValue(CssProperty.RO_SPAN.toString());
        if (!StringUtils.isEmpty(span)) {
            try {
                rowSpan = Integer.parseInt(span);
            } catch (NumberFormatException nfex) {
            }
        }
        return Math.max(rowSpan, 1);
    }

}
