/*
 * Holds the shared configuration and measuring helpers for decorated text. It defines the custom
 * attribute keys that callers put into an AttributedCharacterIterator, switches for transparency,
 * bidi and vertical text, and the FontRenderContext used for measuring. Each TextBlock made by
 * newDecoratedText keeps a reference back to these settings and uses their single RunBuilder and
 * DecorationBuilder, so every block from one settings object shares those two builders. The caret
 * and hit-test helpers build a fresh TextLayout over the position's current string with whatever
 * render context is stored when they are called.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.xml.core.view.css.BoxPosition;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;

/**
 * Holds the settings and shared helpers used to lay out and paint decorated text.
 */
public final class DecorationSettings {

    /**
     * RunBuilder reads these keys. AttributedCharacterIterator.Attribute compares by identity, so
     * callers must use these constants and not new instances that have the same name.
     */
    public static final AttributedCharacterIterator.Attribute UNDERLINE_COLOR = new DecorationAttribute("underline_color");
    public static final AttributedCharacterIterator.Attribute UNDERLINE_STYLE = new DecorationAttribute("underline_style");
    public static final AttributedCharacterIterator.Attribute SECONDARY_UNDERLINE = new DecorationAttribute("secondary_underline");
    /**
     * SECONDARY_UNDERLINE must hold exactly this value for RunBuilder to record a secondary
     * underline. Boolean.FALSE, any other value or no value leaves it off.
     */
    public static final Boolean SECONDARY_UNDERLINE_ON = Boolean.TRUE;
    public static final AttributedCharacterIterator.Attribute SECONDARY_UNDERLINE_COLOR = new DecorationAttribute("secondary_underline_color");
    public static final AttributedCharacterIterator.Attribute SECONDARY_UNDERLINE_STYLE = new DecorationAttribute("secondary_underline_style");
    public static final AttributedCharacterIterator.Attribute STRIKETHROUGH_COLOR = new DecorationAttribute("strikethrough_color");
    public static final AttributedCharacterIterator.Attribute STRIKETHROUGH_STYLE = new DecorationAttribute("strikethrough_style");
    public static final AttributedCharacterIterator.Attribute OVERLINE = new DecorationAttribute("overline");
    /**
     * OVERLINE must hold exactly this value for RunBuilder to record an overline.
     */
    public static final Boolean OVERLINE_ON = Boolean.TRUE;
    public static final AttributedCharacterIterator.Attribute OVERLINE_COLOR = new DecorationAttribute("overline_color");
    public static final AttributedCharacterIterator.Attribute OVERLINE_STYLE = new DecorationAttribute("overline_style");
    /**
     * RunBuilder casts the OVERLAY_TEXT value to String and the SHADOW value to TextShadow, so
     * values of other types fail with ClassCastException while runs are built.
     */
    public static final AttributedCharacterIterator.Attribute OVERLAY_TEXT = new DecorationAttribute("overlay_text");
    public static final AttributedCharacterIterator.Attribute SHADOW = new DecorationAttribute("shadow");

    /**
     * RunBuilder uses this to convert shadow offsets and blur to pixels. It may be null, and then
     * those values pass through unchanged.
     */
    final ViewRoot converter;

    /**
     * There is one builder of each kind per settings object. RunBuilder keeps a buffer and
     * per-call fields, so buildRuns calls that share these settings must not overlap or re-enter
     * each other.
     */
    final RunBuilder lineBuilder = new RunBuilder(this);
    final DecorationBuilder decorationPainter = new DecorationBuilder(this);

    public DecorationSettings(final ViewRoot converter) {
        this.converter = converter;
    }

    /**
     * When true, fully transparent colors count as visible, both here and in RunBuilder's color
     * lookup, instead of being dropped as null.
     */
    private boolean includeTransparent;

    public void setIncludeTransparent(boolean include) {
        this.includeTransparent = include;
    }

    public boolean isIncludeTransparent() {
        return includeTransparent;
    }

    /**
     * A Color is visible when its alpha is above zero or transparency is included. Any other
     * non-null Paint counts as visible, and null does not.
     */
    public boolean isPaintVisible(Paint paint) {
        if (paint instanceof Color) {
            return ((Color)paint).getAlpha() > 0 || includeTransparent;
        }
        return paint != null;
    }

    private boolean bidiEnabled;

    public void setBidiEnabled(boolean enabled) {
        this.bidiEnabled = enabled;
    }

    public boolean isBidiEnabled() {
        return bidiEnabled;
    }

    private boolean reordered;

    public void setReordered(boolean reordered) {
        this.reordered = reordered;
    }

    public boolean isReordered() {
        return reordered;
    }

    private FontRenderContext renderContext;

    public void setRenderContext(FontRenderContext fontContext) {
        this.renderContext = fontContext;
    }

    public FontRenderContext getRenderContext() {
        return renderContext;
    }

    private AffineTransform transform;

    public void setTransform(AffineTransform transform) {
        this.transform = transform;
    }

    public AffineTransform getTransform() {
        return transform;
    }


    /**
     * When true, RunBuilder skips direction splitting and run reordering and keeps each attribute
     * run whole.
     */
    private boolean verticalText;

    public void setVerticalText(boolean vertical) {
        this.verticalText = vertical;
    }

    public boolean isVerticalText() {
        return verticalText;
    }

    public TextBlock newDecoratedText() {
        return new TextBlock(this);
    }

    /**
     * The advance is the width of the font's logical string bounds in the given context, not a
     * TextLayout measurement.
     */
    public double stringAdvance(final String string, final Font font, final FontRenderContext fontContext) {
        return stringBounds(string, font, fontContext).getWidth();
    }

    public Rectangle2D stringBounds(String str, Font font, FontRenderContext context) {
        return font.getStringBounds(str, context);
    }

    /**
     * start and end follow String.substring, so indices out of range throw
     * StringIndexOutOfBoundsException.
     */
    public double substringAdvance(final String string, final Font font, final FontRenderContext fontContext, final int start, final int end) {
        return stringAdvance(string.substring(start, end), font, fontContext);
    }

    /**
     * Offset 0 maps to the leading edge of character 0, and any larger offset n maps to the
     * trailing edge of character n-1; for example, offset 3 becomes trailing(2). Element 0 of the
     * caret info is the caret's position along the baseline.
     */
    public float caretOffset(BoxPosition position, int offset) {
        boolean leading = true;
        int pos = offset;
        if (pos > 0) {
            pos--;
            leading = false;
        }
        return createLayout(position).getCaretInfo(leading ? TextHitInfo.leading(pos) : TextHitInfo.trailing(pos))[0];
    }


    /**
     * Returns the insertion index nearest to the given x offset, hit-tested at y 0 on a new
     * layout.
     */
    public int hitTestIndex(BoxPosition position, float offset) {
        return createLayout(position).hitTestChar(offset, 0).getInsertionIndex();
    }


    /**
     * A new layout is built on each call and nothing is cached. TextLayout rejects zero-length
     * text, so both caret helpers need a non-empty current string.
     */
    private TextLayout createLayout(BoxPosition position) {
        return new TextLayout(position.getCurrentString().getIterator(), renderContext);
    }


    public int layoutDecorated(BoxPosition position, float width) {
        final TextBlock block = newDecoratedText();
        block.setText(position.getCurrentString().getIterator());
        block.setRenderContextValue(renderContext);
        return 0;
    }

    /**
     * Attribute's constructor is protected, so this subclass is needed to create the keys above.
     */
    static final class DecorationAttribute extends AttributedCharacterIterator.Attribute {

        protected DecorationAttribute(String name) {
            super(name);
        }

    }
}
