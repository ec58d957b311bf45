/*
 * Resolves the comment-specific part of an annotation's style from CSS properties: comment style,
 * state and position. Each missing value is taken from a base style, and the result is exposed as
 * a CommentType plus color data. resolveIndex turns the style keyword into a numeric index and
 * records the matching highlight name. resolveAll lets the superclass resolve first and then fills
 * position and open, inheriting them only when the base is itself a CommentAnnotation. When no
 * explicit color is set, color queries fall back to the highlight color, and asNote switches an
 * instance to note rendering.
 */
package com.dallator.pdfreactor.annotation;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.lowagie.text.pdf.CMYKColor;
import com.dallator.xml.core.color.ColorContext;
import com.dallator.xml.core.util.CommentStyle;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Color;

public class CommentAnnotation extends CommentStyle {

    private String position;

    private boolean open;

    /**
     * Set only by asNote; it changes which type fromValue falls back to, not the stored index.
     */
    private boolean forcedNote = false;

    public static final String STATE_OPEN = "open";

    public static final String STYLE_AUTO = CssKeyword.AUTO.toString();

    public static final String PAGE_LEFT = "page-left";

    public static final String PAGE_RIGHT = "page-right";

    public static final String LEFT = "left";

    public static final String RIGHT = "right";

    public static final String STYLE_HIGHLIGHT = CssKeyword.RO_COMMENT_HIGHLIGHT.toString();

    public static final String STYLE_UNDERLINE = CssKeyword.RO_COMMENT_UNDERLINE.toString();

    public static final String STYLE_STRIKEOUT = CssKeyword.RO_COMMENT_STRIKEOUT.toString();

    /**
     * Squiggly reuses the underline keyword and note reuses the highlight keyword, so a highlight
     * name alone does not tell these pairs apart.
     */
    public static final String STYLE_SQUIGGLY = STYLE_UNDERLINE;

    public static final String STYLE_NOTE = CssKeyword.RO_COMMENT_HIGHLIGHT.toString();

    /**
     * The numeric values are the indexes that resolveIndex stores; AUTO's -1 is also what
     * resolveIndex returns when neither a style nor a base style exists.
     */
    public enum CommentType {

        AUTO(-1, null),

        HIGHLIGHT(0, "highlight"),

        UNDERLINE(1, "underline"),

        STRIKEOUT(2, "strikeout"),

        SQUIGGLY(3, "squiggly"),

        NOTE(100, "note"),

        INVISIBLE(300, "invisible");

        private final int value;

        private final String label;

        private CommentType(int value, String label) {
            this.value = value;
            this.label = label;
        }

        /**
         * Skips AUTO, so -1 or any unmatched number falls back to NOTE when forced and to
         * HIGHLIGHT otherwise; a matched index wins even when forcedNote is set, so a highlight
         * index stays HIGHLIGHT after asNote.
         */
        public static CommentType fromValue(int value, boolean forcedNote) {
            for (CommentType type : CommentType.values()) {
                if (type != AUTO) {
                    if (type.getValue() == value) {
                        return type;
                    }
                }
            }
            return forcedNote ? NOTE : HIGHLIGHT;
        }


        public String getLabel() {
            return label;
        }

        public int getValue() {
            return value;
        }
    }

    protected CommentAnnotation(LayoutBox destinationContext, ColorContext colorContext) {
        this(destinationContext, colorContext, null);
    }

    protected CommentAnnotation(LayoutBox destinationContext, ColorContext colorContext, CommentStyle baseStyle) {
        super(destinationContext, colorContext, baseStyle);
    }

    @Override
    protected void resolveAll(CommentStyle baseStyle) {
        super.resolveAll(baseStyle);
        CommentAnnotation baseAnnotation = null;
        if (baseStyle instanceof CommentAnnotation) {
            baseAnnotation = (CommentAnnotation) baseStyle;
        }

        position = resolvePosition(baseAnnotation);
        open = resolveOpen(baseAnnotation);

    }

    @Override
    protected int resolveIndex(CommentStyle baseStyle) {
        String index = readCssText(getStyleSource(), CssProperty.RO_COMMENT_STYLE);
        if (index == null) {
            // no style set: fall back to the base style's index
            return baseStyle == null ? -1 : baseStyle.getIndex();
        }
        if (index.equalsIgnoreCase(CommentType.HIGHLIGHT.getLabel())) {
            setHighlightName(STYLE_HIGHLIGHT);
            return CommentType.HIGHLIGHT.getValue();
        } else if (index.equalsIgnoreCase(CommentType.UNDERLINE.getLabel())) {
            setHighlightName(STYLE_UNDERLINE);
            return CommentType.UNDERLINE.getValue();
        } else if (index.equalsIgnoreCase(CommentType.STRIKEOUT.getLabel())) {
            setHighlightName(STYLE_STRIKEOUT);
            return CommentType.STRIKEOUT.getValue();
        } else if (index.equalsIgnoreCase(CommentType.SQUIGGLY.getLabel())) {
            setHighlightName(STYLE_SQUIGGLY);
            return CommentType.SQUIGGLY.getValue();
        } else if (index.equalsIgnoreCase(CommentType.INVISIBLE.getLabel())) {
            // Apart from the inherited case, this is the only branch that sets no highlight name.
            return CommentType.INVISIBLE.getValue();
        } else {
            // Any other keyword lands here and yields NOTE, the literal "note" included; all
            // comparisons ignore case.
            setHighlightName(STYLE_NOTE);
            return CommentType.NOTE.getValue();
        }
    }

    protected boolean resolveOpen(CommentAnnotation baseAnnotation) {
        String open = readCssText(getStyleSource(), CssProperty.RO_COMMENT_STATE);
        if (open == null) {
            // Without a state property the base's state is inherited; with one, only "open" in any
            // case yields true.
            return baseAnnotation != null ? baseAnnotation.isOpen() : false;
        }
        return open.equalsIgnoreCase(STATE_OPEN);
    }

    protected String resolvePosition(CommentAnnotation baseAnnotation) {
        final String position = readCssText(getStyleSource(), CssProperty.RO_COMMENT_POSITION);
        if (position == null) {
            // Null is kept when neither this style nor a CommentAnnotation base gives a position.
            return baseAnnotation != null ? baseAnnotation.getPosition() : null;
        }
        return position;
    }

    public static CommentAnnotation create(LayoutBox destinationContext, ColorContext colorContext) {
        // A missing destination box yields no annotation instead of an exception.
        if (destinationContext == null) {
            return null;
        }
        return new CommentAnnotation(destinationContext, colorContext);
    }

    public String getPosition() {
        return position;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isInvisible() {
        return this.getIndex() == CommentType.INVISIBLE.getValue();
    }

    public boolean isTextMarkup() {
        // Text markup covers indexes 0 to 3; NOTE, INVISIBLE and the inherited -1 are excluded.
        return this.getIndex() == CommentType.HIGHLIGHT.getValue() ||
                this.getIndex() == CommentType.UNDERLINE.getValue() ||
                this.getIndex() == CommentType.STRIKEOUT.getValue() ||
                this.getIndex() == CommentType.SQUIGGLY.getValue();
    }

    public boolean isNote() {
        return this.getIndex() == CommentType.NOTE.getValue();
    }

    public boolean isAuto() {
        return this.getIndex() == CommentType.AUTO.getValue();
    }

    public CommentType getType() {
        // Never returns AUTO, because fromValue skips it, so getLabel on the result is never null.
        return CommentType.fromValue(getIndex(), forcedNote);
    }

    public CommentAnnotation asNote() {
        setHighlightName(STYLE_NOTE);
        forcedNote = true;
        return this;
    }

    @Override
    public float[] getRgbComponents() {
        // Resolved on every call, before the cache check, so a missing highlight name is defaulted
        // even when the components are already cached.
        Color color = getColor2();

        // Computed once and then reused; for a CMYKColor the array holds four values in cyan,
        // magenta, yellow, black order instead of three RGB values.
        if (rgbComponents == null) {
            if (color instanceof CMYKColor) {
                CMYKColor cmyk = (CMYKColor) color;
                rgbComponents = new float[]{cmyk.getCyan(), cmyk.getMagenta(), cmyk.getYellow(), cmyk.getBlack()};
            } else {
                rgbComponents = color.getRGBColorComponents(null);
            }
        }
        return rgbComponents;
    }

    @Override
    public int getTransparency2() {
        // Maps the java.awt.Transparency constants OPAQUE 1, BITMASK 2 and TRANSLUCENT 3 to 1, 0
        // and -1.
        return 2 - getColor2().getTransparency();
    }

    private Color getColor2() {
        Color color = getColor();
        if (color == null) {
            // An explicit color wins; otherwise a default highlight name is set first so
            // getHighlightColor has a name to resolve.
            if (highlightName == null) {
                setHighlightName(DEFAULT_HIGHLIGHT);
            }
            color = getHighlightColor();
        }
        return color;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces text such as: highlight comment "Title"; the quoted part is left out when there
        // is no title.
        sb.append(getType().getLabel());
        sb.append(" comment");
        if (getTitle() != null) {
            sb.append(" \"");
            sb.append(getTitle());
            sb.append("\"");
        }
        return sb.toString();
    }
}
