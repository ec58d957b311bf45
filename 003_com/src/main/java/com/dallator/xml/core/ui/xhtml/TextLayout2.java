/*
 * Lays out and paints plain text for form controls. Text is split into source lines, each source
 * line into words and separators, and the words are wrapped against a clip width into visual lines
 * made of positioned segments. Before layout the caller must set a margin, a render context and
 * text or a model, and layout must run before paint, since paint reads the sizes and lines it
 * computes. Sizes come from fixed values, the measured text, or an estimate from columns and rows.
 * A selected index or a selection model decides which lines are shown or highlighted.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.util.StringUtils;
import com.dallator.util.awt.PaintHelper;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderParams;
import com.dallator.xml.core.view.css.border.BorderPainter;
import com.dallator.xml.core.view.css.border.BorderRenderer;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.decoration.CssTextKeys;
import com.dallator.xml.core.view.css.decoration.TextRun;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class TextLayout2 {

    /**
     * One string per source line; wrapLines casts each element to String.
     */
    private ListModel model;
    private TextFont font;
    /**
     * Used for every measurement; set through setRenderContext before layout.
     */
    FontRenderContext fontRenderContext;
    AffineTransform transform;
    /**
     * -1 means no fixed size, and layout then falls back to auto or estimated sizing.
     */
    private float fixedWidth = -1;
    private float fixedHeight = -1;
    /**
     * With no fixed width, true stops wrapping and lets the width grow to the longest line.
     */
    private boolean autoWidth;
    private boolean autoHeight;
    /**
     * Used only by the width estimate.
     */
    private int columns;
    /**
     * Used only when the height is neither fixed nor auto: rows times the line height.
     */
    private int rows;
    /**
     * When false every word is appended to the current line, so each source line becomes one
     * visual line.
     */
    private boolean wrapText = true;
    private ListSelectionModel selectionModel;
    /**
     * -1 shows all lines; any other value shows only the visual lines of that source line, moved
     * to the top.
     */
    private int selectedIndex = -1;
    private Color background;
    /**
     * Thickness of the highlight frame and inset of the content on every side.
     */
    private float padding;
    private BorderStyles cornerRadius = new BorderStyles((short) 198);
    private Color highlightColor;
    /**
     * Border colours of the padding frame, all set to the highlight colour by setHighlightColor.
     */
    private BorderColors borderPaint = new BorderColors();
    private Color selectionColor;
    private Insets margin;
    /**
     * Outer size including padding and margins; contentWidth and contentHeight exclude them.
     */
    private float width;
    private float height;
    private float baseline;
    private float contentWidth;
    private float contentHeight;
    private LineBuilder lineBuilder = new LineBuilder();
    CssTextKeys textToolkit;
    BorderRenderer borderFactory;

    public TextLayout2(FormElementFormatter formatter) {
        font = formatter.getBoxView().getViewRoot().getFontMatcher().resolveFont("SansSerif", 12.0F);
        textToolkit = formatter.getBoxView().getViewRoot().getTextToolkit();
        borderFactory = formatter.getBorderFactory();
        setSelectionColor(formatter.getBlack());
        setBackground(formatter.getWhite());
        setHighlightColor(formatter.getSilver());
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public Color getBackground() {
        return background;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public float getPadding() {
        return padding;
    }

    public void setHighlightColor(Color highlightColor) {
        this.highlightColor = highlightColor;
        // Also recolours all four sides of the padding frame.
        this.borderPaint.setAll(highlightColor);
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public void setMargin(Insets margin) {
        this.margin = margin;
    }

    public Insets getMargin() {
        return margin;
    }

    public void setFont(TextFont font) {
        this.font = font;
    }

    public TextFont getFont() {
        return font;
    }

    public void setRenderContext(FontRenderContext fontRenderContext, AffineTransform transform) {
        this.fontRenderContext = fontRenderContext;
        this.transform = transform;
    }

    public FontRenderContext getFontRenderContext() {
        return fontRenderContext;
    }

    public void setSelectionColor(Color selectionColor) {
        this.selectionColor = selectionColor;
    }

    public Color getSelectionColor() {
        return selectionColor;
    }

    public void setFixedWidth(float fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    public float getFixedWidth() {
        return fixedWidth;
    }

    public void setFixedHeight(float fixedHeight) {
        this.fixedHeight = fixedHeight;
    }

    public float getFixedHeight() {
        return fixedHeight;
    }

    public void setAutoWidth(boolean autoWidth) {
        this.autoWidth = autoWidth;
    }

    public boolean isAutoWidth() {
        return autoWidth;
    }

    public void setAutoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
    }

    public boolean isAutoHeight() {
        return autoHeight;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getColumns() {
        return columns;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getRows() {
        return rows;
    }

    public void setWrapText(boolean wrapText) {
        this.wrapText = wrapText;
    }

    public boolean isWrapText() {
        return wrapText;
    }

    public void setModel(ListModel model) {
        this.model = model;
    }

    /**
     * Splits at newlines into a new DefaultListModel, one element per line without the newline.
     * "ab\ncd" gives "ab", "cd". A trailing newline adds no empty line, so "ab\n" gives just "ab",
     * while "\n\n" gives two empty lines. Empty text gives an empty model, and null leaves the
     * model unchanged.
     */
    public void setText(String text) {
        if (text != null) {
            // Normalised first through StringUtils, so the scan below looks only for '\n'.
            text = StringUtils.normalizeCarriageReturns(text);
            model = new DefaultListModel();
            int p0 = 0;
            int p1 = 0;

            int length = text.length();
            while (p0 < length) {
                // Find start of line break
                p1 = p0;
                while (true) {
                    // No next line
                    if (p1 >= length) {
                        ((DefaultListModel) model).addElement(text.substring(p0, p1));
                        break;
                    }
                    // New line
                    if (text.charAt(p1) == '\n') {
                        ((DefaultListModel) model).addElement(text.substring(p0, p1));
                        p1++;
                        break;
                    }
                    p1++;
                }
                p0 = p1;
            }
        }
    }

    public void setSelectionModel(ListSelectionModel selectionModel) {
        this.selectionModel = selectionModel;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight4() {
        return height;
    }

    public float getContentWidth() {
        return contentWidth;
    }

    public float getContentHeight() {
        return contentHeight;
    }

    public float getBaseline() {
        return baseline;
    }

    public void layout() {
        // The line height, descent and leading all come from the metrics of "m".
        LineMetrics metrics = font.getLineMetrics("m", fontRenderContext);

        // The clip width decides wrapping: the fixed width, effectively unlimited for auto width,
        // or the column estimate.
        float clipWidth;
        if (fixedWidth != -1) {
            clipWidth = fixedWidth;
        } else {
            if (autoWidth) {
                clipWidth = Integer.MAX_VALUE;
            } else {
                clipWidth = estimateSize();
            }
        }

        lineBuilder.layoutLines(clipWidth);

        if (fixedWidth != -1) {
            width = fixedWidth;
        } else {
            if (autoWidth) {
                // Auto width is the widest laid-out line, but never narrower than one "m".
                width = Math.max(lineBuilder.maxLineWidth, font.getStringWidth("m", fontRenderContext));
            } else {
                width = estimateSize();
            }
        }
        // Content size excludes padding and margin, and the outer size then adds padding on both
        // sides plus the margins. With contentWidth 100, padding 2 and margins of 3 left and
        // right, width is 100 + 4 + 6 = 110.
        contentWidth = width;
        width += padding * 2 + (margin.left + margin.right);

        if (fixedHeight != -1) {
            height = fixedHeight;
        } else {
            if (autoHeight) {
                // Auto height is the laid-out height but at least one line, rounded up; with no
                // text totalHeight is 0 and one line's height is used.
                height = Math.max(lineBuilder.totalHeight, (int) Math.ceil(metrics.getHeight()));
            } else {
                // Otherwise the height is rows lines, whatever the text holds; zero rows gives
                // zero content height.
                height = rows * (metrics.getHeight());
            }
        }
        contentHeight = height;
        height += padding * 2 + (margin.top + margin.bottom);

        // The baseline is measured up from the bottom edge: padding, bottom margin, then the
        // font's descent and leading.
        baseline = padding + margin.bottom + metrics.getDescent() + metrics.getLeading();
    }

    /**
     * Two ems plus half an em per column. At 12 points with 20 columns: 24 + 20 * 6 = 144.
     */
    private float estimateSize() {
        float pointSize = font.getSize2D();
        return pointSize * 2 + columns * (pointSize / 2);
    }

    public void paintAt(Graphics2D g, int x, int y) {
        // Works on a copy so the translate and clip below don't affect the caller.
        g = (Graphics2D) g.create();
        // The background fills the whole outer box, margins included.
        if (PaintHelper.isVisible(background)) {
            g.setColor(background);
            g.fill(new BoxRect(x, y, width, height));
        }
        // The padding band is drawn as a border of padding thickness around the outer box, with
        // cornerRadius styles and highlight colours. It is skipped with no highlight colour, with
        // zero padding, or when the factory returns no painter.
        if (highlightColor != null && padding > 0) {

            BorderParams params = new BorderParams();
            params.borderBox = new BoxRect(x, y, width, height);
            params.borderTop = padding;
            params.borderBottom = padding;
            params.borderLeft = padding;
            params.borderRight = padding;
            params.styles = cornerRadius;
            params.colors = borderPaint;
            params.transform = g.getTransform();
            BorderPainter designer = borderFactory.render(params);
            if (designer != null) {
                designer.paint(g);
            }
        }
        // Moves the origin to the content box and clips to it, so text that runs past the content
        // size is cut off.
        g.translate((x + padding + margin.left), (y + padding + margin.top));
        g.clip(new BoxRect(0, 0, contentWidth, contentHeight));
        lineBuilder.paint(g);
        g.dispose();
    }

    public void paint(Graphics2D g) {
        paintAt(g, 0, 0);
    }

    /**
     * Turns the model into visual Line objects made of positioned Segments, tracking the pen while
     * wrapping; layoutLines rebuilds everything and paint draws the result.
     */
    final class LineBuilder {

        private ArrayList lines = new ArrayList();
        /**
         * Index of the source line being wrapped; addLine copies it into each Line.
         */
        private int lineIndex;
        /**
         * Width already used on the current visual line; 0 means the next segment opens a new
         * line.
         */
        private float lineWidth;
        /**
         * Top of the current visual line.
         */
        private float penY;
        private float maxLineWidth;
        private float totalHeight;
        private float lineHeight;

        public int getLastLineIndex() {
            return lines.size() - 1;
        }

        /**
         * Splits into words and single-character separators, each space or newline becoming its
         * own token. "a  b" becomes "a", " ", " ", "b"; null or empty input gives an empty list.
         */
        private ArrayList splitWords(String s) {
            ArrayList words = new ArrayList(1);
            if (s != null) {
                s = StringUtils.normalizeCarriageReturns(s);
                int p0 = 0;
                int p1 = 0;

                int length = s.length();
                while (p0 < length) {
                    // Find end of word
                    p1 = p0;
                    while (p1 < length && s.charAt(p1) != ' ' && s.charAt(p1) != '\n') {
                        p1++;
                    }
                    // Separator at current position - take it as a single character
                    if (p1 == p0) {
                        // The scan stopped on a separator at p0; taking that one character as a
                        // token keeps the loop advancing.
                        p1++;
                    }
                    // Queue word
                    words.add(s.substring(p0, p1));
                    p0 = p1;
                }
            }
            return words;
        }

        /**
         * totalHeight adds one lineHeight per visual line, counting only the visual lines of the
         * selected source line when selectedIndex is set; maxLineWidth is the furthest right edge
         * of any segment.
         */
        private void computeMetrics() {
            maxLineWidth = 0;
            totalHeight = 0;

            int lineCount = lines.size();
            for (int i = 0; i < lineCount; i++) {
                Line line = (Line) lines.get(i);
                int segmentCount = line.segments.size();

                if (selectedIndex == -1 || selectedIndex == line.lineIndex) {
                    totalHeight += lineHeight;
                }

                for (int k = 0; k < segmentCount; k++) {
                    Segment segment = (Segment) line.segments.get(k);
                    maxLineWidth = java.lang.Math.max(maxLineWidth, segment.x + segment.width);
                }
            }
        }

        /**
         * Resets the pen and the line list so repeated layouts don't pile up lines, then wraps and
         * measures.
         */
        public void layoutLines(float clipWidth) {
            this.lineWidth = 0;
            penY = 0;
            lines.clear();

            wrapLines(clipWidth);

            computeMetrics();
        }

        /**
         * Cuts a word wider than the clip into chunks that each fit, and places each chunk at x 0
         * on its own visual line; wrapLines calls it with lineWidth at 0. The pen moves down
         * between chunks, and after the last chunk lineWidth becomes its width, so the following
         * words continue on that line.
         */
        private void breakWord(String text, float clipWidth, float lineHeight) {
            int length = text.length();
            int p0 = 0;
            while (length - p0 > 0) {
                int p1 = findBreak(text, p0, clipWidth);
                // p1 is the last index that fits, inclusive, hence the + 1.
                String lineText = text.substring(p0, p1 + 1);

                Rectangle2D bounds = font.getStringBounds(lineText, fontRenderContext);
                LineMetrics aLineMetrics2 = font.getLineMetrics(lineText, fontRenderContext);
                float wordWidth = (float) bounds.getWidth();
                float wordHeight = (float) bounds.getHeight();

                addSegment(lineText, 0, penY, wordWidth, wordHeight, aLineMetrics2.getAscent());
                p0 = p1 + 1;
                if (p0 < length) {
                    penY += lineHeight;
                } else {
                    lineWidth = wordWidth;
                }
            }
        }

        /**
         * Returns the index of the last character whose prefix from start still fits beside
         * lineWidth. If the clip holds four characters of "abcdef" from 0, the scan overflows at i
         * 4 and returns 3. If even one character overflows, start is returned, so each chunk holds
         * at least one character and breakWord always advances.
         */
        private int findBreak(String text, int start, float clipWidth) {
            int length = text.length();
            int i = start;
            while (i < length) {
                float deltaWidth = font.getSubstringWidth(text, start, i + 1, fontRenderContext);
                if (lineWidth + deltaWidth > clipWidth) {
                    break;
                }
                i++;
            }
            return java.lang.Math.max(start, i - 1);
        }

        /**
         * Records the visual line's top and source index; its selected flag comes from the
         * selection model when there is one and stays false otherwise.
         */
        private void addLine(float top) {
            Line line = new Line();
            line.top = top;
            line.lineIndex = lineIndex;
            if (selectionModel != null) {
                line.selected = selectionModel.isSelectedIndex(lineIndex);
            }
            lines.add(line);
        }

        private void addSegment(String text, float x, float y, float width, float height, float ascent) {
            // A segment at x 0 always opens a new visual Line at y, so lines are created by the
            // first segment placed on them; later segments join the last Line.
            if (x == 0) {
                addLine(y);
            }
            Segment segment = new Segment();
            segment.text = text;
            segment.x = x;
            segment.y = y;
            segment.width = width;
            segment.height = height;
            segment.ascent = ascent;
            ((Line) lines.get(getLastLineIndex())).segments.add(segment);
        }

        private void wrapLines(float clipWidth) {
            int size = model.getSize();
            // All lines share the height of "m", whatever words they hold.
            lineHeight = font.getLineMetrics("m", fontRenderContext).getHeight();
            for (lineIndex = 0; lineIndex < size; lineIndex++) {
                String line = (String) model.getElementAt(lineIndex);
                ArrayList words = splitWords(line);
                int wordCount = words.size();

                if (wordCount > 0) {
                    for (int i = 0; i < wordCount; i++) {
                        String word = (String) words.get(i);

                        Rectangle2D bounds = font.getStringBounds(word, fontRenderContext);
                        LineMetrics aLineMetrics2 = font.getLineMetrics(word, fontRenderContext);
                        float wordWidth = (float) bounds.getWidth();
                        float wordHeight = (float) bounds.getHeight();

                        // # 1 Fit current word to current line
                        if (lineWidth + wordWidth <= clipWidth || !wrapText) {
                            addSegment(word, lineWidth, penY, wordWidth, wordHeight, aLineMetrics2.getAscent());
                            lineWidth += wordWidth;
                        }
                        // # 6 Word longer than line - write what will fit and break word
                        else if (wordWidth > clipWidth) {
                            // Advance to next line if current line already has content
                            if (lineWidth != 0) {
                                lineWidth = 0;
                                penY += lineHeight;
                            }
                            breakWord(word, clipWidth, lineHeight);
                        }
                        // # 7 Current line too full - place word on on next line
                        else {
                            if (lineWidth == 0) {
                                addSegment(word, 0, penY, wordWidth, wordHeight, aLineMetrics2.getAscent());
                                penY += lineHeight;
                            } else {
                                // A space that overflows is dropped, not carried over. The pen
                                // moves down only if more tokens follow, and the next word then
                                // opens the line at x 0. A trailing space changes nothing, since
                                // the end-of-line step advances anyway.
                                if (!word.equalsIgnoreCase(" ")) {
                                    penY += lineHeight;
                                    lineWidth = wordWidth;
                                    addSegment(word, 0, penY, wordWidth, wordHeight, aLineMetrics2.getAscent());
                                } else if (i < wordCount - 1) {
                                    penY += lineHeight;
                                    lineWidth = 0;
                                }
                            }
                        }
                    }
                } else {
                    // An empty source line still gets an empty segment, and with lineWidth 0 that
                    // opens a visual line one lineHeight tall.
                    addSegment("", lineWidth, penY, 0, lineHeight, 0);
                }
                // Each source line closes the current visual line, so the next one starts fresh.
                lineWidth = 0;
                penY += lineHeight;
            }
        }

        public void paint(Graphics2D g) {
            g = (Graphics2D) g.create();

            int translated = 0;
            int lineCount = lines.size();
            for (int i = 0; i < lineCount; i++) {
                Line line = (Line) lines.get(i);

                // Only show the selected line
                if (selectedIndex != -1) {
                    if (line.lineIndex == selectedIndex) {
                        // Offset the lines
                        if (translated == 0) {
                            translated = 1;
                            g.translate(0, -line.top);
                        }
                        line.paint(g, font, selectionColor);
                    }
                } // Show all lines as contiguous
                else {
                    // Otherwise all lines are drawn in place, and lines the selection model marks
                    // as selected get a highlight band across the content width behind their text.
                    if (line.selected) {
                        g.setColor(highlightColor);
                        g.fill(new Rectangle2D.Float(0, line.top, contentWidth, lineHeight));
                    }
                    // Text always uses selectionColor, whether or not the line is selected.
                    line.paint(g, font, selectionColor);
                }
            }
            g.dispose();
        }
    }

    /**
     * One visual line: its segments, its top, the index of its source line and its selection flag.
     */
    final class Line {

        public ArrayList segments = new ArrayList();
        public float top;
        public boolean selected;
        public int lineIndex;

        public void paint(Graphics2D g, TextFont font, Color color) {
            int size = segments.size();
            for (int k = 0; k < size; k++) {
                ((Segment) segments.get(k)).paint(g, font, color);
            }
        }
    }

    /**
     * A piece of text with its position inside the content box, its measured size and its ascent.
     */
    final class Segment {

        public String text;
        public float x;
        public float y;
        public float width;
        public float height;
        public float ascent;

        public void paint(Graphics2D g, TextFont font, Color color) {
            // Empty segments from blank lines are skipped; they only hold a line's place.
            if (!text.isEmpty()) {
                AttributedString str = new AttributedString(text);
                str.addAttribute(TextAttribute.FONT, font);
                str.addAttribute(TextAttribute.FOREGROUND, color);

                // Each segment is drawn through a new TextRun from the text toolkit, with the
                // render context and transform from setRenderContext; setFontSize receives x and
                // setBaseSize receives the baseline y + ascent.
                TextRun fs = textToolkit.createState();
                fs.setText(str);
                fs.setRenderingState(fontRenderContext, transform);
                fs.setFontSize(x);
                fs.setBaseSize(y + ascent);
                fs.paint(g);
            }
        }
    }
}
