/*
 * Holds a block's line formatting settings read from its style: general and last-line alignment,
 * text indent, orphans and widows, and the ellipsis and scale-down flags. It also holds the ends
 * of the block's line box chain and a lazily created LineMarkers helper. finish recomputes every
 * style-derived value in one pass, and each update method can also be called alone. The line boxes
 * link to one another; this class keeps only the first and last and walks between them for
 * counting, skipping and hit testing. invalidateLines drops the chain ends and the marker cache
 * together.
 */
package com.dallator.xml.core.view.inline;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.model.style.DefaultStyleTables;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;

import java.util.function.Predicate;

/**
 * Line formatting state of a block.
 */
public final class LineContext {
    /**
     * Default value for `orphans` property.
     */
    private static final int defaultOrphans = DefaultStyleTables.resolve(CssProperty.ORPHANS).getIntegerValueRounded();
    /**
     * Default value for `widows` property.
     */
    private static final int defaultWidows = DefaultStyleTables.resolve(CssProperty.WIDOWS).getIntegerValueRounded();
    /**
     * Upper bound for the `orphans` and `widows` counts.
     */
    private static final int maxCount = 1000000000;
    /**
     * Block whose style and geometry every update reads; it is set only by the constructor.
     */
    private LayoutBox      block;
    private boolean        suppressed;
    /**
     * Defaults until the update methods run: START for all lines and AUTO for the last line.
     */
    private CssKeyword     alignment     = CssKeyword.START;
    private CssKeyword     lastAlignment = CssKeyword.AUTO;
    /**
     * Null when text-indent resolves to zero and is not a calc percentage, or when the block has a
     * marker pseudo-element.
     */
    private LengthValue    indent;
    /**
     * Absolute indent width in use. It is 0 for a null or percentage-like indent until scaleIndent
     * resolves it against a width.
     */
    private float          indentWidth;
    private float          availableWidth;
    /**
     * Clamped to 0..maxCount and left at 0 unless the layout context is paginated.
     */
    private int            orphans;
    private int            widows;
    private boolean        ellipsized;
    private boolean        scaleDown;
    /**
     * Smallest fit ratio found since the first line was adjusted; 1.0 means no scaling.
     */
    private double         scale         = 1.0;
    private LineBox        firstBox;
    private LineBox        lastBox;
    private BoxLinkage     strut;
    /** The y position in the block where its line layout started. */
    private float          top;
    /**
     * Created on the first getCache call and dropped by clearCache and invalidateLines.
     */
    private LineMarkers    cache;

    public LineContext(LayoutBox block) {
        this.block = block;
    }

    // Alignment
    public CssKeyword getAlignment() {
        return alignment;
    }

    /**
     * Recomputes the alignment from the block's style.
     */
    public void updateAlignment() {
        alignment = computeAlignment();
    }

    private CssKeyword computeAlignment() {
        // A block with a marker pseudo-element always aligns to START, whatever text-align-all
        // says.
        if (block.hasMarkerPseudoElement()) {
            return CssKeyword.START;
        } else {
            return block.getIdentValueOrInitial(CssProperty.TEXT_ALIGN_ALL);
        }
    }

    public CssKeyword getLastAlignment() {
        return lastAlignment;
    }

    /**
     * Recomputes the alignment of the last line from the block's style.
     */
    public void updateLastAlignment() {
        lastAlignment = computeLastAlignment();
    }

    private CssKeyword computeLastAlignment() {
        if (block.hasMarkerPseudoElement()) {
            return CssKeyword.START;
        } else {
            return block.getIdentValueOrInitial(CssProperty.TEXT_ALIGN_LAST);
        }
    }

    /**
     * Test if justification policy applies.
     */
    public boolean isJustified() {
        // Either setting is enough; for example, text-align-last: justify alone makes this true.
        return (getAlignment() == CssKeyword.JUSTIFY) || (getLastAlignment() == CssKeyword.JUSTIFY);
    }

    // Text indentation
    public LengthValue getIndent() {
        return indent;
    }

    public float getIndentWidth() {
        return indentWidth;
    }

    public float getIndentOrZero() {
        return getIndent() != null ? getIndentWidth() : 0;
    }

    /**
     * Recomputes the indent from the block's style.
     */
    public void updateIndent() {
        var newIndent = computeIndent();
        indent = newIndent;
        // Percentage-like indents cannot be resolved yet, so their width stays 0 until
        // scaleIndent. For example, a 20px indent gives 20 at once, while 10% gives 0.
        indentWidth = newIndent == null || newIndent.isPercentLike() ? 0 : newIndent.value;
    }

    /** Resolves the indent against the given width. */
    public void scaleIndent(float width) {
        // Resolves percentage indents as well, which updateIndent left at 0; a null indent gives
        // 0.
        indentWidth = indent != null ? indent.resolve(width) : 0;
    }

    private LengthValue computeIndent() {
        LengthValue newIndent = null;
        if (!block.hasMarkerPseudoElement()) {
            LengthValue calculatedIndent = block.getContextLengthFactory().resolveDeclared(
                    block.getBoxInfo(), CssProperty.TEXT_INDENT);

            // A zero value is kept only as a calc percentage, whose resolved width may still be
            // non-zero; any other zero means no indent (null).
            if (calculatedIndent.value != 0 || calculatedIndent.isCalcPercentage()) {
                newIndent = calculatedIndent;
            }
        }
        return newIndent;
    }

    // Available width
    public void setAvailableWidth(float width) {
        availableWidth = width;
    }

    public float getAvailableWidth() {
        return availableWidth;
    }

    public void resetAvailableWidth() {
        setAvailableWidth(computeAvailableWidth());
    }

    private float computeAvailableWidth() {
        // Defaults to the block's content width; setAvailableWidth can override it until the next
        // reset.
        return block.getContentWidth();
    }

    // Orphans & widows functions
    private void setOrphans(int orphans) {
        // Clamps to 0..maxCount. For example, -3 becomes 0 and 2000000000 becomes 1000000000.
        this.orphans = Math.max(Math.min(orphans, maxCount), 0);
    }

    public int getOrphans() {
        return orphans;
    }

    private void setWidows(int widows) {
        this.widows = Math.max(Math.min(widows, maxCount), 0);
    }

    public int getWidows() {
        return widows;
    }

    public void updateOrphansWidows() {
        // Outside paginated layout both counts keep their earlier values, which start at 0.
        if (block.getLayoutContext().isPaginated()) {
            setOrphans(readCount(CssProperty.ORPHANS, defaultOrphans, block));
            setWidows(readCount(CssProperty.WIDOWS, defaultWidows, block));
        }
    }

    private int readCount(CssProperty property, int defaultValue, LayoutBox block) {
        ComputedValue value = block.getCssValue(property);
        // Only a non-negative number is used. Non-numbers and negatives fall back to the default;
        // for example, orphans: -1 gives defaultOrphans.
        if (value.isNumber()) {
            int number = value.getIntegerValueRounded();
            if (number >= 0) {
                return number;
            }
        }
        return defaultValue;
    }

    // Ellipsis
    /**
     * True if text-overflow: ellipsis applies to this block.
     */
    public void setEllipsized(boolean flag) {
        ellipsized = flag;
    }

    public boolean isEllipsized() {
        return ellipsized;
    }

    public void updateEllipsized() {
        // For a stacking-context block, the parent's overflow and text-overflow decide; a null
        // parent gives false.
        LayoutBox block = this.block.isStackingContext() ? this.block.getParent() : this.block;
        setEllipsized(block != null && block.hasOverflow() && block.getIdentValue2(CssProperty.TEXT_OVERFLOW) == CssKeyword.ELLIPSIS);
    }

    // Lines access
    public LineBox getEdge(boolean top) {
        return top ? getFirstBox() : getLastBox();
    }

    public LineBox findEdge(boolean top, Predicate <LineBox> predicate) {
        LineBox line = getEdge(top);
        // Starts at the chosen edge and advances with getOppositeLine(!top) until the predicate
        // matches; returns null when no line matches.
        while (line != null && !predicate.test(line)) {
            line = line.getOppositeLine(!top);
        }
        return line;
    }

    public LineBox findVisibleEdge(boolean top) {
        return findEdge(top, line -> !line.isEmpty());
    }

    void setFirstBox(LineBox box) {
        firstBox = box;
    }

    public LineBox getFirstBox() {
        return firstBox;
    }

    void setLastBox(LineBox box) {
        lastBox = box;
    }

    public LineBox getLastBox() {
        return lastBox;
    }

    public LineBox skipBoxes(int count, boolean top) {
        LineBox line = getEdge(top);
        // Takes count steps from the chosen edge with getAdjacentLine. Returns null if the chain
        // runs out first, and the edge itself for a count of 0 or less.
        while (count > 0 && line != null) {
            line = line.getAdjacentLine(top);
            count--;
        }
        return line;
    }

    public int countBoxes() {
        // Linear walk along getNextLine from the first box; 0 when there are no lines.
        int n = 0;
        LineBox line = getFirstBox();
        while (line != null) {
            n++;
            line = line.getNextLine();
        }
        return n;
    }

    public LineBox findBoxAt(int y) {
        LineBox line = getFirstBox();
        // The fast paths check the first line's top, then the last line's bottom. The scan then
        // runs backwards from the last line. Empty lines never match, and with no match the first
        // line is returned, which may be null.
        if (line != null && line.isTopWithin(y) && !line.isEmpty()) {
            return line;
        }
        line = getLastBox();
        if (line != null && line.isBottomWithin(y) && !line.isEmpty()) {
            return line;
        }
        while (line != null) {
            if (line.isWithinBounds(y) && !line.isEmpty()) {
                return line;
            }
            line = line.getPrevLine();
        }
        return getFirstBox();
    }

    // Scaling
    /**
     * Collect actual scale to fit content.
     */
    public void adjustScale(LineBox line) {
        // Scale resets when the first line is adjusted, so each pass starts at 1.0 and keeps the
        // minimum over its lines.
        if (line == getFirstBox()) {
            scale = 1.0;
        }
        if (scaleDown && line.getFirstBox() != null) {
            double newScale = 1.0;
            // LTR fits the right end of the last inline. For example, content width 300 and an end
            // at 400 give 0.75.
            if (block.isDirectionLtr()) {
                var lastInline = line.getLastBox();
                float bottom = (lastInline.getHorizontalOffset() + lastInline.getWidth());
                float availableWidth = block.getContentWidth();
                if (bottom > availableWidth) {
                    newScale = availableWidth / bottom;
                }
            } else {
                var firstInline = line.getFirstBox();
                float offset = firstInline.getHorizontalOffset();
                // RTL treats a negative start offset as overflow to the left. For example, width
                // 300 and offset -100 give 300/400 = 0.75.
                if (offset < 0) {
                    float availableWidth = block.getContentWidth();
                    newScale = availableWidth / (availableWidth - offset);
                }
            }
            // Only a smaller ratio replaces the current one, so one overflowing line scales the
            // whole block.
            if (newScale < scale) {
                scale = newScale;
            }
        }
    }

    /**
     * Scale factor required to fit the content (computed by adjustScale functions).
     */
    public double getScale() {
        return scale;
    }

    /**
     * True if content should be actually scaled (i.e. if scale less then 1)
     */
    public boolean isScaled() {
        // The tolerance keeps a value within rounding error of 1.0 from counting as scaled.
        return scale < 0.999999;
    }

    public void updateScaleFlag() {
        // Only text-overflow RO_SCALE_DOWN enables scaling in adjustScale.
        scaleDown = block.getIdentValue2(CssProperty.TEXT_OVERFLOW) == CssKeyword.RO_SCALE_DOWN;
    }

    // Strut
    /**
     * Sets the strut.
     */
    public void setTop(float top) {
        this.top = top;
    }

    public float getTop() {
        return top;
    }

    public void setStrut(BoxLinkage strut) {
        this.strut = strut;
    }

    public BoxLinkage getStrut() {
        return strut;
    }

    // Getter/setter
    public LineMarkers getCache() {
        // Created lazily and bound to this block, so its prepared marker data lasts until the
        // cache is cleared.
        if (cache == null) {
            cache = new LineMarkers(block);
        }
        return cache;
    }

    public void clearCache() {
        cache = null;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }


    /** Drops the lines built so far, so the next layout breaks the content again. */
    public void invalidateLines() {
        // Only the chain ends are cleared; the line boxes themselves are not unlinked here.
        firstBox = null;
        lastBox = null;
        clearCache();
    }

    /** A false value marks the lines as stale (their text changed). */
    public void setValid(boolean valid) {
        // A true value does nothing.
        if (!valid) {
            invalidateLines();
        }
    }

    /** Reads the style-derived values of the block again once its style is final. */
    public void finish() {
        // Each update writes its own fields, so no step here relies on an earlier one.
        updateAlignment();
        updateLastAlignment();
        updateIndent();
        updateOrphansWidows();
        updateEllipsized();
        updateScaleFlag();
    }
}
