/*
 * Holds one text fragment's attributed text together with its layout and decoration switches, and
 * caches the runs and painters derived from them. Each setter compares the new value with the
 * current one, and on a change calls invalidate, which drops the cached LineBox, painter array and
 * bounds. getRuns, getBounds and paint rebuild lazily through the owning DecorationSettings'
 * RunBuilder and DecorationBuilder. The fields are package-visible, so DecorationStyle and the
 * builders read them directly, for example the gapped flags and startX/endX.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.util.GeneralUtils;
import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;

/**
 * Represents a text fragment with associated decorations.
 *
 */
public final class TextBlock implements Paintable {

    /**
     * Supplies the shared builders. A block created through DecorationSettings.newDecoratedText
     * points at the settings that created it.
     */
    private final DecorationSettings owner;

    AttributedCharacterIterator text;

    FontRenderContext renderContext;
    float fontSize;
    float letterSpacing;

    boolean wrapped;

    boolean ligatures;
    boolean kerning;

    /**
     * NaN marks an unset edge. Because NaN != NaN, setting NaN again always counts as a change and
     * invalidates the caches.
     */
    float startX = Float.NaN;
    float endX = Float.NaN;
    float top = Float.NaN;
    float bottom = Float.NaN;

    /**
     * DecorationStyle reads these per-type switches. With a gapped flag set, a segment edge marked
     * to be ignored extends the line out to startX or endX.
     */
    boolean underlined;
    boolean underlineGapped;
    boolean secondaryUnderlined;
    boolean secondaryUnderlineGapped;
    boolean strikethrough;
    boolean strikethroughGapped;
    boolean overline;
    boolean overlineGapped;

    /**
     * Cached results, where null means rebuild on the next access.
     */
    private LineBox runs;
    private Paintable[] decorations;
    /**
     * Package-visible so the layout step can assign it; getBounds returns it without computing it.
     */
    Rectangle2D bounds;

    TextBlock(final DecorationSettings owner) {
        this.owner = owner;
    }

    /**
     * Sets the text rendered by this object.
     *
     * @param iterator an {@link AttributedCharacterIterator}, or <code>null</code>
     */
    public void setText(final AttributedCharacterIterator iterator) {
        // Only a change, as judged by GeneralUtils.isEqual, drops the caches, so setting the same
        // iterator again keeps the runs already built.
        if (!GeneralUtils.isEqual(iterator, this.text)) {
            this.text = iterator;
            invalidate();
        }
    }

    public AttributedCharacterIterator getText() {
        return text;
    }

    /**
     * Sets the font size.
     *
     * @param value float
     */
    public void setFontSize(final float value) {
        if (value != this.fontSize) {
            this.fontSize = value;
            invalidate();
        }
    }

    public float getFontSize() {
        return fontSize;
    }

    /**
     * Sets the letter spacing.
     *
     * @param value float
     */
    public void setLetterSpacing(final float value) {
        if (value != this.letterSpacing) {
            this.letterSpacing = value;
            invalidate();
        }
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }


    /**
     * Sets the <code>{@link FontRenderContext}</code> for the underlying content.
     *
     * @param context the <code>{@link FontRenderContext}</code>
     */
    public void setRenderContextValue(final FontRenderContext context) {
        // RunBuilder measures run bounds with this context, so a new context invalidates the
        // caches.
        if (!GeneralUtils.isEqual(context, this.renderContext)) {
            this.renderContext = context;
            invalidate();
        }
    }

    public FontRenderContext getRenderContext() {
        return renderContext;
    }

    public void setWrapped(final boolean newValue) {
        if (newValue != this.wrapped) {
            this.wrapped = newValue;
            invalidate();
        }
    }

    public boolean isWrapped() {
        return wrapped;
    }

    /**
     * Sets the start of the text, used as left edge of extended decorations.
     *
     * @param value float
     */
    public void setStartX(final float value) {
        if (value != this.startX) {
            this.startX = value;
            invalidate();
        }
    }

    public float getStartX() {
        return startX;
    }

    /**
     * Sets the end of the text, used as right edge of extended decorations.
     *
     * @param value float
     */
    public void setEndX(final float value) {
        if (value != this.endX) {
            this.endX = value;
            invalidate();
        }
    }

    public float getEndX() {
        return endX;
    }

    /**
     * Sets the top of the text.
     *
     * @param value float
     */
    public void setTop(final float value) {
        if (value != this.top) {
            this.top = value;
            invalidate();
        }
    }

    public float getTop() {
        return top;
    }

    /**
     * Sets the bottom of the text.
     *
     * @param value float
     */
    public void setBottom(final float value) {
        if (value != this.bottom) {
            this.bottom = value;
            invalidate();
        }
    }

    public float getBottom() {
        return bottom;
    }

    /**
     * Sets whether ligatures are to be used.
     *
     * @param enabled a <code>boolean</code>
     */
    public void setLigatures(final boolean enabled) {
        if (enabled != this.ligatures) {
            this.ligatures = enabled;
            invalidate();
        }
    }

    public boolean isLigatures() {
        return ligatures;
    }

    /**
     * Sets whether kerning is used.
     *
     * @param enabled a <code>boolean</code>
     */
    public void setKerning(final boolean enabled) {
        if (enabled != this.kerning) {
            this.kerning = enabled;
            invalidate();
        }
    }

    public boolean isKerning() {
        return kerning;
    }

    public void setUnderlined(boolean underlined) {
        if (underlined != this.underlined) {
            this.underlined = underlined;
            invalidate();
        }
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public void setUnderlineGapped(boolean gapped) {
        if (gapped != this.underlineGapped) {
            this.underlineGapped = gapped;
            invalidate();
        }
    }

    public boolean isUnderlineGapped() {
        return underlineGapped;
    }

    public void setSecondaryUnderlined(boolean underlined) {
        if (underlined != this.secondaryUnderlined) {
            this.secondaryUnderlined = underlined;
            invalidate();
        }
    }

    public boolean isSecondaryUnderlined() {
        return secondaryUnderlined;
    }

    public void setSecondaryUnderlineGapped(boolean gapped) {
        if (gapped != this.secondaryUnderlineGapped) {
            this.secondaryUnderlineGapped = gapped;
            invalidate();
        }
    }

    public boolean isSecondaryUnderlineGapped() {
        return secondaryUnderlineGapped;
    }

    public void setStrikethrough(boolean underlined) {
        if (underlined != this.strikethrough) {
            this.strikethrough = underlined;
            invalidate();
        }
    }

    public boolean isStrikethrough() {
        return strikethrough;
    }

    public void setStrikethroughGapped(boolean gapped) {
        if (gapped != this.strikethroughGapped) {
            this.strikethroughGapped = gapped;
            invalidate();
        }
    }

    public boolean isStrikethroughGapped() {
        return strikethroughGapped;
    }

    public void setOverline(boolean underlined) {
        if (underlined != this.overline) {
            this.overline = underlined;
            invalidate();
        }
    }

    public boolean isOverline() {
        return overline;
    }

    public void setOverlineGapped(boolean gapped) {
        if (gapped != this.overlineGapped) {
            this.overlineGapped = gapped;
            invalidate();
        }
    }

    public boolean isOverlineGapped() {
        return overlineGapped;
    }

    /**
     * Clears all three caches together, so runs, painters and bounds are never mixed from
     * different settings.
     */
    private void invalidate() {
        // reset cached values
        this.runs = null;
        this.decorations = null;
        this.bounds = null;
    }

    /**
     * Runs are built from the current text and render context on the first access after
     * invalidation, and later calls return the same LineBox.
     */
    public LineBox getRuns() {
        if (runs == null) {
            runs = owner.lineBuilder.buildRuns(this);
        }
        return runs;
    }

    /**
     * Runs the layout only when the painters are missing, then returns whatever bounds holds
     * afterwards.
     */
    public Rectangle2D getBounds() {
        if (decorations == null) {
            // ensure we rebuild in case of changed values
            decorations = owner.decorationPainter.layout(this);
        }
        return this.bounds;
    }

    @Override
    public void paint(Graphics g) {
        if (decorations == null) {
            // ensure we rebuild in case of changed values
            decorations = owner.decorationPainter.layout(this);
        }
        // If the layout returns null, nothing is painted and the next call tries the layout again.
        // Painters draw in array order, so later items paint over earlier ones.
        if (decorations != null) {
            for (int i = 0; i < decorations.length; i++) {
                decorations[i].paint(g);
            }
        }
    }

}
