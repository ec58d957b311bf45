/*
 * Paints one fast table fragment from the layout's fixed section heights: the head, the body rows
 * between the formatter's start and end rows, then the foot, moving a running top coordinate down.
 * For each section the backgrounds are filled first and the borders drawn over them, using one
 * painter per column across all rows plus merged horizontal border runs repeated per row. Cell
 * text is then drawn column by column, trimmed, optionally bidi-reordered and aligned inside the
 * cell padding. Body rows switch between two body sections, and background parity carries over
 * between fragments through the previous twin's row count.
 */
package com.dallator.xml.core.view.css.table;

import com.ibm.icu.text.Bidi;
import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.bidi.BidiFormatter;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderParams;
import com.dallator.xml.core.view.css.border.BorderPainter;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.table.TableSectionLayout.CellInfo;
import com.dallator.xml.core.view.css.table.TableSectionLayout.Section;
import com.dallator.xml.core.view.css.table.TableSectionLayout.SectionType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

public class FastTablePainter {

    /**
     * When true, text is drawn at its position in the current transform; when false, the graphics
     * are translated to the baseline and rescaled by AwtUtils first, then restored.
     */
    private final boolean directText;

    public FastTablePainter() {
        this(false);
    }

    public FastTablePainter(boolean directText) {
        this.directText = directText;
    }

    /**
     * Needs the box's formatter to be a FastTableFormatter that has already run layout, since the
     * row range and the fragment row count come from it.
     */
    public void paint(Graphics2D g, BlockBox box) {
        FastTableFormatter formatter = (FastTableFormatter)box.getFormatter();
        Element startRow = formatter.getStartRow();
        Element endRow = formatter.getEndRow();
        TableSectionLayout layout = box.getFastTableData();
        if (layout.getBodySection(false) == null) {
            return;
        }
        float top = box.getContentBox().y;
        // The array from getRowHeights is used as the per-column widths of every section.
        float[] widths = layout.getRowHeights();
        if (layout.getHeadSection() != null) {
            // The head is painted as a single row at the top of every fragment.
            paintRule(g, box, top, 1, widths, layout.getHeadSection());
            paintCellContents(g, box, layout.getHeadSection().getElement(), top, widths, layout.getHeadSection());
            top += layout.getHeadSection().getHeight();
        }

        // Background and borders for all fragmentRows body rows are painted in one call, with the
        // second body section passed as the alternate.
        paintRules(g, box, top, formatter.getFragmentRows(), widths, layout.getBodySection(false), layout.getBodySection(true));
        Element row = startRow;
        boolean alternate = false;
        // endRow is exclusive, and a null endRow paints to the last row; findRow is the
        // formatter's own walk, so the same rows are visited.
        while (row != null && row != endRow) {
            // Text styles flip between the two body sections after each row, starting from the
            // first body section in every fragment.
            paintCellContents(g, box, row, top, widths, layout.getBodySection(alternate));
            top += layout.getBodySection(alternate).getHeight();
            row = FastTableFormatter.findRow(row, layout.getTableElement(), false, box.getViewRoot());
            alternate = !alternate;
        }
        if (layout.getFootSection() != null) {
            paintRule(g, box, top, 1, widths, layout.getFootSection());
            paintCellContents(g, box, layout.getFootSection().getElement(), top, widths, layout.getFootSection());
        }
    }

    private void paintRule(Graphics2D g, BlockBox box, float top, int rows, float[] widths, Section section) {
        paintRules(g, box, top, rows, widths, section, null);
    }

    /**
     * Backgrounds go first so that borders are drawn over them.
     */
    private void paintRules(Graphics2D g, BlockBox box, float top, int rows, float[] widths, Section section, Section previousSection) {
        paintBackground(g, box, top, rows, widths, section, previousSection);
        paintBorderRuns(g, box, top, rows, widths, section);
    }

    /**
     * Nothing is drawn when the section has no border cells. Column painters cover the full rows *
     * height span, and run painters add the horizontal edges row by row.
     */
    protected void paintBorderRuns(Graphics2D g, BlockBox box, float top, int rows, float[] widths, Section section) {
        if (section.hasBorderCells()) {
            BoxRect rect = box.getContentBox();
            float left = rect.x;
            // paint each column's borders over all rows, without the bottom border
            for (int i = 0; i < widths.length; i++) {
                BorderParams border = section.getBorderCell(i);
                if (border != null) {
                    // The shared BorderParams is changed only while this painter is built and
                    // painted, then restored, so the later passes see the original bottom width.
                    float tmp = border.borderBottom;
                    border.borderBottom = 0;
                    BorderPainter painter = createBorderPainter(left, top, widths[i], section.getHeight() * rows, box.getViewRoot(), border);
                    if (painter != null) {
                        painter.paint(g);
                    }
                    border.borderBottom = tmp;
                }
                left += widths[i];
            }
            // merge equal neighbouring borders to runs
            left = rect.x;
            BorderParams previousBorder = null;
            BorderRun previousRun = null;
            ArrayList runs = new ArrayList();
            for (int i = 0; i < widths.length; i++) {
                BorderParams border = section.getBorderCell(i);
                // Example: widths 50, 50, 80 where the first two columns share the same bottom
                // edge give runs of 100 at x and 80 at x + 100; a null border ends the current
                // run.
                if (sameBorder(previousBorder, border, section.getSectionType() == SectionType.FOOT)) {
                    if (previousRun != null) {
                        previousRun.size += widths[i];
                    }
                }
                else {
                    if (border != null) {
                        previousRun = new BorderRun();
                        previousRun.offset = left;
                        previousRun.size = widths[i];
                        previousRun.border = border;
                        runs.add(previousRun);
                    }
                    else {
                        previousRun = null;
                    }
                    previousBorder = border;
                }
                left += widths[i];
            }

            // for each run create a border painter
            BorderPainter[] painters = new BorderPainter[runs.size()];
            for (int i = 0; i < painters.length; i++) {
                BorderRun border = (BorderRun)runs.get(i);
                // The right edge is zeroed only while the run painter is created, so a run draws
                // no vertical line at its end.
                float tmp = border.border.borderRight;
                border.border.borderRight = 0;
                BorderPainter painter = createBorderPainter(border.offset, top, border.size, section.getHeight(), box.getViewRoot(), border.border);
                border.border.borderRight = tmp;
                painters[i] = painter;
            }

            // paint the runs once per row
            AffineTransform transform = g.getTransform();
            // Body sections repeat the runs rows - 1 times, head and foot rows times; each pass
            // shifts down one section height, and the saved transform is restored afterwards.
            int r = section.getSectionType().isBody() ? rows - 1 : rows;
            for (int i = 0; i < r; i++) {
                for (BorderPainter painter : painters) {
                    if (painter != null) {
                        painter.paint(g);
                    }
                }
                g.translate(0, section.getHeight());
            }
            g.setTransform(transform);
        }
    }

    /**
     * The sections alternate only when previousSection is given and some column colour differs;
     * then each row is filled on its own, otherwise a single rows * height rectangle is filled per
     * colour run.
     */
    protected void paintBackground(Graphics2D g, BlockBox box, float top, int rows, float[] widths, Section section, Section previousSection) {
        boolean hasAlternateStyles = false;
        if (previousSection != null) {
            for (int i = 0; i < widths.length; i++) {
                if (!SystemUtils.areEqual(section.getAlternateColor(i), previousSection.getAlternateColor(i))) {
                    hasAlternateStyles = true;
                    break;
                }
            }
        }
        int startingAlternate = 0;
        float height;
        if (hasAlternateStyles) {
            height = section.getHeight();
            // find out if we have to start with the alternating section
            if (box.hasPreviousTwin()) {
                startingAlternate = ((FastTableFormatter)box.getPreviousTwin().getFormatter()).getRowsBefore();
                startingAlternate = startingAlternate % 2 == 1 ? 1 : 0;
            }
        }
        else {
            height = section.getHeight() * (float)rows;
            rows = 1;
        }
        float t = top;
        for (int i = 0; i < rows; i++) {
            Section currentSection;
            if (hasAlternateStyles && ((i % 2 == 0 ? 1 : 0) == startingAlternate)) {
                currentSection = previousSection;
            }
            else {
                currentSection = section;
            }
            // Adjacent columns with equal colours merge into one rectangle, filled when the colour
            // changes and once at the end; null colours leave gaps. Example: colours A, A, null, B
            // with widths 40, 60, 30, 50 fill A over 100 at x and B over 50 at x + 130.
            if (currentSection.hasAlternateColors()) {
                Color currentColor = null;
                BoxRect rect = box.getContentBox();
                Object s = null;
                Rectangle2D shape = null;
                float left = (float)rect.getX();
                for (int j = 0; j < widths.length; j++) {
                    Color clr = currentSection.getAlternateColor(j);
                    if (currentColor != null && !currentColor.equals(clr)) {
                        g.setColor(currentColor);
                        g.fill(shape);
                        shape = null;
                    }
                    currentColor = clr;
                    if (clr != null) {
                        // extend the current rectangle or start a new one
                        if (shape != null) {
                            shape.setRect(shape.getX(), t, shape.getWidth() + widths[j], height);
                        }
                        else {
                            shape = new Rectangle2D.Float();
                            shape.setRect(left, t, widths[j], height);
                        }
                    }
                    left += widths[j];
                }
                if (shape != null) {
                    g.setColor(currentColor);
                    g.fill(shape);
                }
            }
            t += height;
        }
    }

    /**
     * In an RTL context cells are read from the last child element backwards while x still grows,
     * so DOM order is mirrored on screen. Painting stops at the first column lacking a cell
     * element or cell info, leaving later columns blank.
     */
    private void paintCellContents(Graphics2D g, BlockBox box, Element row, float top, float[] widths, Section section) {
        boolean rtl = box.isRTLContext();
        Element current = FastTableFormatter.getChildElement(row, rtl);
        float left = box.getContentBox().x;
        BidiFormatter processor = box.getViewRoot().getBidiProcessor();
        for (int i = 0; i < widths.length; i++) {
            CellInfo info = section.getCell(i);
            if (current == null || info == null) {
                return;
            }
            g.setColor(section.getColor(i));
            paintText(g, current, left, top, info, widths[i], section.getBorderCell(i), rtl, processor);
            left += widths[i];
            current = FastTableFormatter.getSiblingElement(current, rtl);
        }
    }

    private void paintText(Graphics2D g, Element element, float left, float top, CellInfo info, float width, BorderParams border,
            boolean rtlContext, BidiFormatter processor) {
        String content = element.getTextContent();
        if (StringUtils.isEmpty(content)) {
            return;
        }
        // Leading and trailing whitespace is removed, and inner runs of whitespace collapse to one
        // space.
        content = content.trim().replaceAll("\\s+", " ");
        // Reordering happens here only with a reorder-only processor and either an RTL context or
        // text that needs bidi; without such a processor an RTL context is handled by rtlIterator
        // below.
        if (processor != null && processor.isReorderOnly() && (rtlContext || Bidi.requiresBidi(content.toCharArray(), 0, content.length()))) {
            processor.analyze(content, !rtlContext);
            int runCount = processor.getRunCount();
            byte[] levels = new byte[runCount];
            String[] runs = new String[runCount];

            int lastOffset = 0;
            // Each run spans from the previous run's limit to its own, so together the runs cover
            // the whole string.
            for (int i = 0; i < runCount; i++) {
                levels[i] = processor.getRunLevel(i);
                int runOffset = processor.getRunLimit(i);
                runs[i] = content.substring(lastOffset, runOffset);
                // Only runs with an odd embedding level are shaped and reversed before visual reordering.
                if ((levels[i] & 1) != 0) {
                    String run = processor.shapeArabic(runs[i]);
                    run = processor.reverse(run);
                    runs[i] = run;
                }
                lastOffset = runOffset;
            }

            // The runs are joined in the order they hold after visual reordering.
            processor.reorderVisually(runs, levels);
            StringBuilder builder = new StringBuilder();
            for (String run : runs) {
                builder.append(run);
            }
            content = builder.toString();
        }

        // Padding from the border params narrows the space used for alignment and moves the origin
        // inward; without border params the full width is used from the cell edge.
        float maxwidth = width;
        if (border != null) {
            maxwidth = maxwidth - border.paddingLeft - border.paddingRight;
            left += border.paddingLeft;
            top += border.paddingTop;
        }
        FontResolver resolver = info.getContent();
        short align = info.getTextAlign();
        // resolve the logical alignments against the text direction
        switch (align) {
            case 378:
                // fall through
            case 380:
                if (rtlContext) {
                    align = 164;
                }
                else {
                    align = 166;
                }
                break;
            case 379:
                if (rtlContext) {
                    align = 166;
                }
                else {
                    align = 164;
                }
                break;
        }
        // Only codes 164 and 167 move the text, by the free space or half of it; any other code
        // keeps it at the left padding edge. Example: maxwidth 100 and text width 40 shift by 60
        // or 30. The measured width is kept in the cell info's height, where a negative value
        // means unmeasured, and is reused by later calls on the same info.
        switch (align) {
            case 164: {
                float w = info.getHeight();
                if (w < 0) {
                    w = resolver.getStringWidth(content);
                }
                if (info.isHeightUnset()) {
                    info.setHeight(w);
                }
                left += maxwidth - w;
                break;
                
            }
            case 167: {
                float w = info.getHeight();
                if (w < 0) {
                    w = resolver.getStringWidth(content);
                }
                if (info.isHeightUnset()) {
                    info.setHeight(w);
                }
                left += (maxwidth - w) / 2;
                break;
            }
        }
        // The baseline is one line height below the top minus the descent, e.g. top 10, line
        // height 16 and descent 4 give 22.
        float descent = resolver.getRawDescent();
        float bottom = top + resolver.getLineHeight() - descent;
        resolver.getFont().applyTo(g);
        if (directText) {
            // With a reorder-only processor the string is already in visual order and drawn
            // plainly; otherwise RTL text goes through an attributed iterator so Java 2D lays it
            // out right to left.
            if (rtlContext && (processor == null || !processor.isReorderOnly())) {
                g.drawString(rtlIterator(g, content), left, bottom);
            }
            else {
                g.drawString(content, left, bottom);
            }
        }
        else {
            // The transform is saved and restored so the translation and scale do not carry over
            // to later cells.
            AffineTransform oldTransform = g.getTransform();
            g.translate(left, bottom);
            AwtUtils.computeAndApplyScale(g);
            if (rtlContext && (processor == null || !processor.isReorderOnly())) {
                g.drawString(rtlIterator(g, content), 0, 0);
            }
            else {
                g.drawString(content, 0, 0);
            }
            g.setTransform(oldTransform);
        }
    }

    /**
     * Wraps the text with one attribute set: the current graphics font, embedding level 1,
     * right-to-left run direction and kerning on.
     */
    private AttributedCharacterIterator rtlIterator(Graphics2D g, String content) {
        HashMap map = new HashMap(2, 1.0F);
        map.put(TextAttribute.FONT, g.getFont());
        map.put(TextAttribute.BIDI_EMBEDDING, 1);
        map.put(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
        map.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
        AttributedString str = new AttributedString(content, map);
        return str.getIterator();

    }

    /**
     * Writes the box rectangle and the view transform into the given params, which belong to the
     * section and are reused across calls; the factory may return null, and callers check for it.
     */
    private BorderPainter createBorderPainter(float left, float top, float width, float height, ViewRoot root, BorderParams border) {
        border.borderBox = new BoxRect(left, top, width, height);
        border.transform = root.getTransform();
        BorderPainter painter = root.getBorderFactory().render(border);
        return painter;
    }

    /**
     * Identical references count as equal, and one null as different. Otherwise the width, style
     * and colour of the edge between rows are compared: top for footers, bottom otherwise, though
     * non-footer colours compare the right colour. Two null style sets count as equal without
     * checking colours, and a null colour on the first border counts as different.
     */
    private static boolean sameBorder(BorderParams border1, BorderParams border2, boolean footer) {
        if (border1 == border2) {
            return true;
        }
        else if (border1 == null || border2 == null) {
            return false;
        }
        else {
            if (footer ? border1.borderTop != border2.borderTop : border1.borderBottom != border2.borderBottom) {
                return false;
            }
            BorderStyles styles1 = border1.styles;
            BorderStyles styles2 = border2.styles;

            if (styles1 == styles2) {
                if (styles1 == null) {
                    return true;
                }
            }
            else if (styles1 == null || styles2 == null) {
                return false;
            }
            else if (footer ? styles1.getTop() != styles2.getTop() : styles1.getBottom() != styles2.getBottom()) {
                return false;
            }

            BorderColors colors1 = border1.colors;
            BorderColors colors2 = border2.colors;
            if (colors1 == colors2 && colors1 == null) {
                return true;
            }
            if (colors1 == null || colors2 == null) {
                return false;
            }
            return footer ? (colors1.getTopColor() != null && colors1.getTopColor().equals(colors2.getTopColor())) : (colors1.getRightColor() != null && colors1
                    .getRightColor().equals(colors2.getRightColor()));
        }
    }

    /**
     * A horizontal span of merged columns: its x offset, its width and the border params of its
     * first column.
     */
    private static class BorderRun {
        public float offset = 0.0F;
        public float size = 0.0F;
        public BorderParams border;
    }

}
