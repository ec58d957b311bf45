/*
 * Turns a TextBlock's attributed text into a LineBox of TextRun items. buildRuns splits the
 * iterator at attribute-run boundaries. In horizontal mode each piece is split again into spans of
 * one direction, and spans that run against the paragraph direction are reversed with their
 * brackets mirrored. Each span becomes one TextRun that carries the font, the measured bounds, and
 * the colors, styles, overlay text and shadow taken from the attributes. The fields current and
 * result hold state only during one buildRuns call, and the buffer is reused, so the builder
 * serves one call at a time.
 */
package com.dallator.xml.core.view.css.decoration;

import static com.dallator.xml.core.view.css.decoration.DecorationSettings.OVERLAY_TEXT;
import static com.dallator.xml.core.view.css.decoration.DecorationSettings.OVERLINE;
import static com.dallator.xml.core.view.css.decoration.DecorationSettings.OVERLINE_COLOR;
import static com.dallator.xml.core.view.css.decoration.DecorationSettings.OVERLINE_ON;
import static com.dallator.xml.core.view.css.decoration.DecorationSettings.OVERLINE_STYLE;
import static com.dallator.xml.core.view.css.decoration.DecorationSettings.SECONDARY_UNDERLINE;
import static com.dallator.xml.core.view.css.decoration.DecorationSettings.SECONDARY_UNDERLINE_COLOR;
import static com.dallator.xml.core.view.css.decoration.DecorationSettings.SECONDARY_UNDERLINE_ON;
import static com.dallator.xml.core.view.css.decoration.DecorationSettings.SECONDARY_UNDERLINE_STYLE;
import static com.dallator.xml.core.view.css.decoration.DecorationSettings.SHADOW;
import static com.dallator.xml.core.view.css.decoration.DecorationSettings.STRIKETHROUGH_COLOR;
import static com.dallator.xml.core.view.css.decoration.DecorationSettings.STRIKETHROUGH_STYLE;
import static com.dallator.xml.core.view.css.decoration.DecorationSettings.UNDERLINE_COLOR;
import static com.dallator.xml.core.view.css.decoration.DecorationSettings.UNDERLINE_STYLE;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.CharacterIterator;
import java.util.Map;

/**
 * Package-private helper that assembles the TextRun items of a LineBox from a TextBlock.
 */
final class RunBuilder {

    private final DecorationSettings context;
    /**
     * Collects the characters of the current attribute run. It is cleared after each flush and in
     * the finally block.
     */
    private final StringBuffer buffer = new StringBuffer();
    private TextBlock current;
    private LineBox result;

    public RunBuilder(final DecorationSettings context) {
        this.context = context;
    }

    /**
     * An empty iterator yields an empty LineBox. The finally block clears per-call state even when
     * appendDecorations throws, so the shared builder stays usable.
     */
    public LineBox buildRuns(TextBlock source) {
        try {
            this.current = source;
            this.result = new LineBox(context);
            AttributedCharacterIterator iterator = source.text;
            Map<Attribute, Object> lastAttrs = null;
            for (char ch = iterator.first(); ch != CharacterIterator.DONE; ch = iterator.next()) {
                // getRunStart covers all attributes, so a change in any attribute starts a new
                // run. The buffered text is flushed with the previous run's attributes before
                // lastAttrs is replaced.
                if (iterator.getIndex() == iterator.getRunStart()) {
                    if (buffer.length() > 0) {
                        addRun(buffer.toString(), lastAttrs);
                        buffer.setLength(0);
                    }
                    lastAttrs = iterator.getAttributes();
                }
                buffer.append(ch);
            }
            // Flushes the final run, because no boundary follows it.
            if (buffer.length() > 0) {
                addRun(buffer.toString(), lastAttrs);
            }
            // Reordering is skipped for vertical text, which matches addRun keeping vertical runs
            // whole.
            if (!context.isVerticalText()) {
                this.result.reverseMarkedRuns();
            }
            return this.result;
        } finally {
            this.current = null;
            this.result = null;
            buffer.setLength(0);
        }
    }

    private void addRun(String text, Map<Attribute, Object> attributes) {
        if (context.isVerticalText()) {
            // no Bidi -- process run as a whole
            appendDecorations(text, attributes);
        } else {
            // The paragraph direction comes from a Boolean RUN_DIRECTION value; a missing or
            // non-Boolean value means left-to-right.
            final Object directionAttr = attributes.get(TextAttribute.RUN_DIRECTION);
            final boolean rightToLeft = (directionAttr instanceof Boolean? ((Boolean)directionAttr).booleanValue() : false);
            // Spans are taken in logical order and appended in that order. Only the characters
            // inside a span are reversed, never the order of the spans.
            OffsetSpec span = nextRun(text, 0, rightToLeft);
            while (span != null) {
                String segment = text.substring(span.offset, span.offset + span.size);
                if (span.inset) {
                    segment = reverseString(segment);
                }
                appendDecorations(segment, attributes);
                span = nextRun(text, span.offset + span.size, rightToLeft);
            }
        }
    }

    /**
     * The first character sets the starting direction, and neutral characters (0) join any span.
     * The first strong character fixes the span direction, and the span ends before the first
     * strong character of the opposite direction. For example, "12ab" is one span, because digits
     * are neutral here and 'a' sets direction 1. The inset flag marks a span that opposes the
     * paragraph: in a right-to-left paragraph that includes all-neutral spans (direction 0), and
     * in a left-to-right paragraph only direction < 0.
     */
    private OffsetSpec nextRun(String text, int start, boolean rightToLeft) {
        final int count = text.length();
        if (start < count) {
            int direction = directionOf(Character.getDirectionality(text.charAt(start)));
            int end = start + 1;
            while (end < count) {
                final int charDir = directionOf(Character.getDirectionality(text.charAt(end)));
                if (!sameDirection(direction, charDir)) {
                    break;
                }
                if (charDir != 0) {
                    direction = charDir;
                }
                end++;
            }
            return new OffsetSpec(start, end - start, rightToLeft? (direction >= 0) : (direction < 0));
        }
        return null;
    }

    /**
     * A missing or non-Font FONT value makes this fail with IllegalArgumentException, because
     * measuring needs a font.
     */
    private void appendDecorations(String text, Map<Attribute, Object> attributes) {
        // take values for font, color
        final Object fontValue = attributes.get(TextAttribute.FONT);
        if (!(fontValue instanceof Font)) {
            throw new IllegalArgumentException("font must be specified and can not be null");
        }
        final Font font = (Font)fontValue;
        // There is no default here, so textColor is null when FOREGROUND is absent or is a dropped
        // transparent color. Decoration colors that default to it are then null too.
        final Color textColor = getColorAttribute(attributes, null, TextAttribute.FOREGROUND);
        // build run
        final TextRun run = new TextRun();
        run.text = text;
        run.font = font;
        // The underline flag holds the RUN_DIRECTION value and is true only for Boolean.TRUE.
        // LineBox.reverseMarkedRuns reorders runs by it.
        run.underline = getBooleanAttribute(attributes, TextAttribute.RUN_DIRECTION);
        // The bounds are measured with the block's render context. Their x, y, width and height go
        // into ascent, descent, leading and spacing, and LineBox.computeBounds uses leading and
        // spacing.
        final Rectangle2D vector = font.getStringBounds(text, current.getRenderContext());
        run.ascent = (float)vector.getX();
        run.descent = (float)vector.getY();
        run.leading = (float)vector.getWidth();
        run.spacing = (float)vector.getHeight();
        // populate decorations
        run.topColor = getColorAttribute(attributes, null, TextAttribute.BACKGROUND);
        run.rightColor = textColor;
        // Each decoration is recorded only when its switch attribute equals its on value. Its
        // color defaults to the text color, and its style may stay null for DecorationStyle to
        // resolve later.
        if (hasAttributeValue(attributes, TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)) {
            run.bottomColor = getColorAttribute(attributes, textColor, UNDERLINE_COLOR);
            run.topStyle = getDecorationAttribute(attributes, UNDERLINE_STYLE);
        }
        if (hasAttributeValue(attributes, SECONDARY_UNDERLINE, SECONDARY_UNDERLINE_ON)) {
            run.leftColor = getColorAttribute(attributes, textColor, SECONDARY_UNDERLINE_COLOR);
            run.rightStyle = getDecorationAttribute(attributes, SECONDARY_UNDERLINE_STYLE);
        }
        if (hasAttributeValue(attributes, TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON)) {
            run.textColor = getColorAttribute(attributes, textColor, STRIKETHROUGH_COLOR);
            run.bottomStyle = getDecorationAttribute(attributes, STRIKETHROUGH_STYLE);
        }
        if (hasAttributeValue(attributes, OVERLINE, OVERLINE_ON)) {
            run.decorationColor = getColorAttribute(attributes, textColor, OVERLINE_COLOR);
            run.leftStyle = getDecorationAttribute(attributes, OVERLINE_STYLE);
        }
        run.textContent = (String)attributes.get(OVERLAY_TEXT);
        final Object shadowAttr = attributes.get(SHADOW);
        // Offsets and blur are converted to pixels, and a missing shadow color falls back to the
        // text color. The result is a new TextShadow, and the attribute's own object is left as it
        // is.
        TextShadow cssShadow = shadowAttr == null ? null : (TextShadow)shadowAttr;
        if (cssShadow != null) {
            Color shadowColor = cssShadow.getColor();
            if (shadowColor == null) {
                shadowColor = textColor;
            }
            cssShadow = new TextShadow(toPixels(cssShadow.getOffsetX()), toPixels(cssShadow.getOffsetY()), toPixels(cssShadow.getBlur()), shadowColor);
        }
        run.shadow = cssShadow;
        // add run to list
        result.runs.add(run);
    }

    /**
     * Neutral (0) is compatible with anything, and a strong direction rejects only the opposite
     * strong direction.
     */
    private boolean sameDirection(int first, int second) {
        if (first > 0) {
            return second >= 0;
        }
        if (first < 0) {
            return second <= 0;
        }
        return true;
    }

    /**
     * Only the explicit left-to-right and right-to-left classes are strong. Numbers, separators,
     * whitespace and every other class count as neutral 0.
     */
    private int directionOf(byte type) {
        switch (type) {
        case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
        case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
        case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
        case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
            return -1;
        case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
        case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
        case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
            return 1;
        default:
            return 0;
        }
    }

    /**
     * Reverses the string and mirrors each character, so "a(b" becomes "b)a".
     */
    private String reverseString(String source) {
        final int count = source.length();
        final StringBuffer temp = new StringBuffer(count);
        for (int i = count -1; i > -1; i--) {
            temp.append(mirrorChar(source.charAt(i)));
        }
        return temp.toString();
    }

    /**
     * Swapping bracket pairs keeps their shapes correct after reversal: "(x)" reversed alone would
     * read ")x(", and mirroring turns it back into "(x)".
     */
    private char mirrorChar(char ch) {
        return switch (ch) {
            case '<' -> '>';
            case '>' -> '<';
            case '{' -> '}';
            case '}' -> '{';
            case '(' -> ')';
            case ')' -> '(';
            case '[' -> ']';
            case ']' -> '[';
            default -> ch;
        };
    }

    private boolean getBooleanAttribute(Map<Attribute, Object> attributeMap, Object attribute) {
        final Object before = attributeMap.get(attribute);
        return before instanceof Boolean && ((Boolean)before).booleanValue();
    }

    /**
     * equals is called on the expected value, so a missing key gives false and not a
     * NullPointerException. The stored value must equal the expected one exactly;
     * TextAttribute.UNDERLINE_ON is an Integer, so a Boolean under UNDERLINE does not match.
     */
    private boolean hasAttributeValue(Map<Attribute, Object> attributeMap, Object key, Object value) {
        return value.equals(attributeMap.get(key));
    }

    /**
     * An explicit Color wins even when it is transparent. With transparency excluded it yields
     * null and not the default, so an alpha-0 UNDERLINE_COLOR gives no color at all instead of the
     * text color. Non-Color values fall through to the default.
     */
    private Color getColorAttribute(Map<Attribute, Object> attributeMap, Paint defaultValue, Object key) {
        final Object value = attributeMap.get(key);
        if (value instanceof Color) {
            final Color candidate = (Color)value;
            if (candidate.getAlpha() <= 0 && !context.isIncludeTransparent()) {
                return null;
            }
            return candidate;
        }
        if (defaultValue instanceof Color) {
            final Color color = (Color)defaultValue;
            if (color.getAlpha() > 0 || context.isIncludeTransparent()) {
                return color;
            }
        }
        return null;
    }

    /**
     * The value is cast, so a value of another type throws ClassCastException, and a missing value
     * gives null.
     */
    private BorderLineStyle getDecorationAttribute(Map<Attribute, Object> attributeMap, Object key) {
        return (BorderLineStyle)attributeMap.get(key);
    }

    /**
     * Without a converter the value passes through unchanged. Otherwise the converter's float
     * result is rounded with Math.round, so 2.5 becomes 3.
     */
    private int toPixels(final int value) {
        if (context.converter != null) {
            return Math.round(context.converter.getCorePixel(value));
        }
        return value;
    }
}
