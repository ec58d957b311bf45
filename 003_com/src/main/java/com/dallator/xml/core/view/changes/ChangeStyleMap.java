package com.dallator.xml.core.view.changes;

import static com.dallator.util.ClassNames.equal;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.decoration.DecoratedTextLayout;
import com.dallator.xml.core.view.css.textstyle.AbstractTextStyle;
import com.dallator.xml.core.view.css.textstyle.CompositeTextStyle;
import com.dallator.xml.core.view.css.textstyle.ConditionalTextStyle;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;

/**
 * Stores the colors, amounts and modes used for tracked change rendering.
 *
 * <p>The map holds one {@link StyleSlot} per nesting level of tracked changes. Each slot caches the
 * text styles built from its colors until one of those colors changes.</p>
 */
final class ChangeStyleMap {

    /**
     * TextStyle information for a single nesting level of tracked changes.
     *
     * Foreground color, background color, amount, mode and emphasis color are defined for insertions, deletions,
     * inline formatting and block formatting. Furthermore, a common fallback value is available. Text styles are
     * created on demand and kept until one of their colors changes.
     */
    static final class StyleSlot {

        /**
         * Each change type has five values: foreground, background, amount, mode and emphasis. The
         * default group is the fallback for a null or unrecognised type.
         */
        private Color insertionForeground;
        private Color insertionBackground;
        private float insertionAmount;
        private CssKeyword insertionMode;
        private Color insertionEmphasis;
        private Color deletionForeground;
        private Color deletionBackground;
        private float deletionAmount;
        private CssKeyword deletionMode;
        private Color deletionEmphasis;
        private Color inlineForeground;
        private Color inlineBackground;
        private float inlineAmount;
        private CssKeyword inlineMode;
        private Color inlineEmphasis;
        private Color blockForeground;
        private Color blockBackground;
        private float blockAmount;
        private CssKeyword blockMode;
        private Color blockEmphasis;
        private Color defaultForeground;
        private Color defaultBackground;
        private float defaultAmount;
        private CssKeyword defaultMode;
        private Color defaultEmphasis;
        /**
         * Cached styles. Null means the style is rebuilt on the next getter call. Only the
         * foreground and background setters reset these, because the styles are built from those
         * two colors alone.
         */
        private UnderlineStyle insertionStyle;
        private StrikethroughStyle deletionStyle;
        private FormattingStyle inlineStyle;
        private FormattingStyle blockStyle;
        private DefaultStyle defaultStyle;

        /**
         * Sets one of the foreground colors in this slot.
         *
         * @param type color type
         * @param color new color
         */
        public void setForeground(String type, Color color) {
            // A null or unrecognised type, such as "ro-edf-change", skips the switch and updates
            // only the fallback below.
            if (type != null) {
                switch (type) {
                    case "ro-edf-insertion":
                        // Skipping an unchanged color keeps the cached style, so repeated
                        // identical calls do not rebuild it.
                        if (!equal(color, this.insertionForeground)) {
                            this.insertionForeground = color;
                            this.insertionStyle = null; // invalidate cached style
                        }
                        break;
                    case "ro-edf-deletion":
                        if (!equal(color, this.deletionForeground)) {
                            this.deletionForeground = color;
                            this.deletionStyle = null;
                        }
                        break;
                    case "ro-edf-inline-formatting":
                        if (!equal(color, this.inlineForeground)) {
                            this.inlineForeground = color;
                            this.inlineStyle = null;
                        }
                        break;
                    case "ro-edf-block-formatting":
                        if (!equal(color, this.blockForeground)) {
                            this.blockForeground = color;
                            this.blockStyle = null;
                        }
                        break;
                    default:
                        break;
                }
            }
            // set fallback value and invalidate cached style
            if (!equal(color, this.defaultForeground)) {
                this.defaultForeground = color;
                this.defaultStyle = null;
            }
        }

        /**
         * Returns one of the foreground colors in this slot.
         *
         * @param type color type
         * @return specified foreground color
         */
        public Color getForeground(String type) {
            // The fallback returned here is not kept apart from the typed values. Every
            // setForeground call overwrites it, whatever the type, so it holds the color of the
            // most recent call.
            if (type != null) {
                switch (type) {
                    case "ro-edf-insertion":
                        return this.insertionForeground;
                    case "ro-edf-deletion":
                        return this.deletionForeground;
                    case "ro-edf-inline-formatting":
                        return this.inlineForeground;
                    case "ro-edf-block-formatting":
                        return this.blockForeground;
                }
            }

            // return fallback value
            return this.defaultForeground;
        }

        /**
         * Sets one of the background colors in this slot.
         *
         * @param type color type
         * @param color new color
         */
        public void setBackground(String type, Color color) {
            // Same rule as setForeground: a typed call updates its own color and the fallback, and
            // a null type updates only the fallback.
            if (type != null) {
                switch (type) {
                    case "ro-edf-insertion":
                        if (!equal(color, this.insertionBackground)) {
                            this.insertionBackground = color;
                            this.insertionStyle = null; // invalidate cached style
                        }
                        break;
                    case "ro-edf-deletion":
                        if (!equal(color, this.deletionBackground)) {
                            this.deletionBackground = color;
                            this.deletionStyle = null;
                        }
                        break;
                    case "ro-edf-inline-formatting":
                        if (!equal(color, this.inlineBackground)) {
                            this.inlineBackground = color;
                            this.inlineStyle = null;
                        }
                        break;
                    case "ro-edf-block-formatting":
                        if (!equal(color, this.blockBackground)) {
                            this.blockBackground = color;
                            this.blockStyle = null;
                        }
                        break;
                    default:
                        break;
                }
            }

            // set fallback value and invalidate cached style
            if (!equal(color, this.defaultBackground)) {
                this.defaultBackground = color;
                this.defaultStyle = null;
            }
        }

        /**
         * Returns one of the background colors in this slot.
         *
         * @param type color type
         * @return specified background color
         */
        public Color getBackground(String type) {
            if (type != null) {
                switch (type) {
                    case "ro-edf-insertion":
                        return this.insertionBackground;
                    case "ro-edf-deletion":
                        return this.deletionBackground;
                    case "ro-edf-inline-formatting":
                        return this.inlineBackground;
                    case "ro-edf-block-formatting":
                        return this.blockBackground;
                }
            }

            // return fallback value
            return this.defaultBackground;
        }

        /**
         * Sets one of the amount values in this slot.
         *
         * @param type calculation type
         * @param amount new percentage value
         */
        public void setAmount(String type, float amount) {
            if (type != null) {
                switch (type) {
                    case "ro-edf-insertion":
                        // Amounts and modes take no part in any cached style, so no cache is
                        // reset. A NaN amount always compares unequal and is simply stored again.
                        if (amount != this.insertionAmount) {
                            this.insertionAmount = amount;
                        }
                        break;
                    case "ro-edf-deletion":
                        if (amount != this.deletionAmount) {
                            this.deletionAmount = amount;
                        }
                        break;
                    case "ro-edf-inline-formatting":
                        if (amount != this.inlineAmount) {
                            this.inlineAmount = amount;
                        }
                        break;
                    case "ro-edf-block-formatting":
                        if (amount != this.blockAmount) {
                            this.blockAmount = amount;
                        }
                        break;
                    default:
                        break;
                }
            }

            // set fallback value
            if (amount != this.defaultAmount) {
                // Like the colors, the fallback amount always follows the last value set, whatever
                // its type.
                this.defaultAmount = amount;
            }
        }

        /**
         * Returns one of the amount values in this slot.
         *
         * @param type calculation type
         * @return specified amount value
         */
        public float getAmount(String type) {
            if (type != null) {
                switch (type) {
                    case "ro-edf-insertion":
                        return this.insertionAmount;
                    case "ro-edf-deletion":
                        return this.deletionAmount;
                    case "ro-edf-inline-formatting":
                        return this.inlineAmount;
                    case "ro-edf-block-formatting":
                        return this.blockAmount;
                }
            }

            // return fallback value
            return this.defaultAmount;
        }

        /**
         * Sets one of the mode values in this slot.
         *
         * @param type calculation type
         * @param mode new calculation mode
         */
        public void setMode(String type, CssKeyword mode) {
            if (type != null) {
                switch (type) {
                    case "ro-edf-insertion":
                        if (mode != this.insertionMode) {
                            this.insertionMode = mode;
                        }
                        break;
                    case "ro-edf-deletion":
                        if (mode != this.deletionMode) {
                            this.deletionMode = mode;
                        }
                        break;
                    case "ro-edf-inline-formatting":
                        if (mode != this.inlineMode) {
                            this.inlineMode = mode;
                        }
                        break;
                    case "ro-edf-block-formatting":
                        if (mode != this.blockMode) {
                            this.blockMode = mode;
                        }
                        break;
                    default:
                        break;
                }
            }

            // set fallback value
            if (mode != this.defaultMode) {
                this.defaultMode = mode;
            }
        }

        /**
         * Returns one of the mode values in this slot.
         *
         * @param type calculation type
         * @return specified calculation mode
         */
        public CssKeyword getMode(String type) {
            if (type != null) {
                switch (type) {
                    case "ro-edf-insertion":
                        return this.insertionMode;
                    case "ro-edf-deletion":
                        return this.deletionMode;
                    case "ro-edf-inline-formatting":
                        return this.inlineMode;
                    case "ro-edf-block-formatting":
                        return this.blockMode;
                }
            }

            // return fallback value
            return this.defaultMode;
        }

        /**
         * Sets one of the emphasis colors in this slot.
         *
         * @param type color type
         * @param color new color
         */
        public void setEmphasis(String type, Color color) {
            // Emphasis colors are not used by the cached styles, so changing one leaves every
            // cached style in place.
            if (type != null) {
                switch (type) {
                    case "ro-edf-insertion":
                        if (!equal(color, this.insertionEmphasis)) {
                            this.insertionEmphasis = color;
                        }
                        break;
                    case "ro-edf-deletion":
                        if (!equal(color, this.deletionEmphasis)) {
                            this.deletionEmphasis = color;
                        }
                        break;
                    case "ro-edf-inline-formatting":
                        if (!equal(color, this.inlineEmphasis)) {
                            this.inlineEmphasis = color;
                        }
                        break;
                    case "ro-edf-block-formatting":
                        if (!equal(color, this.blockEmphasis)) {
                            this.blockEmphasis = color;
                        }
                        break;
                    default:
                        break;
                }
            }

            // set fallback value
            if (!equal(color, this.defaultEmphasis)) {
                this.defaultEmphasis = color;
            }
        }

        /**
         * Returns one of the emphasis colors in this slot.
         *
         * @param type color type
         * @return specified emphasis color
         */
        public Color getEmphasis(String type) {
            if (type != null) {
                switch (type) {
                    case "ro-edf-insertion":
                        return this.insertionEmphasis;
                    case "ro-edf-deletion":
                        return this.deletionEmphasis;
                    case "ro-edf-inline-formatting":
                        return this.inlineEmphasis;
                    case "ro-edf-block-formatting":
                        return this.blockEmphasis;
                }
            }

            // return fallback value
            return this.defaultEmphasis;
        }

        /**
         * Copies all values from the specified slot to this slot.
         *
         * @param src source slot
         */
        public void copyFrom(StyleSlot src) {
            // A null source leaves this slot unchanged. Each typed set call also overwrites this
            // slot's fallback. The null-type calls must therefore stay last in each group, or the
            // fallback ends up as the source's block value instead of the source's fallback.
            if (src != null) {
                // copy colors
                setForeground("ro-edf-insertion", src.getForeground("ro-edf-insertion"));
                setForeground("ro-edf-deletion", src.getForeground("ro-edf-deletion"));
                setForeground("ro-edf-inline-formatting", src.getForeground("ro-edf-inline-formatting"));
                setForeground("ro-edf-block-formatting", src.getForeground("ro-edf-block-formatting"));
                // Restores the source fallback, which the typed calls above have just overwritten
                // with the block color.
                setForeground(null, src.getForeground(null));

                setBackground("ro-edf-insertion", src.getBackground("ro-edf-insertion"));
                setBackground("ro-edf-deletion", src.getBackground("ro-edf-deletion"));
                setBackground("ro-edf-inline-formatting", src.getBackground("ro-edf-inline-formatting"));
                setBackground("ro-edf-block-formatting", src.getBackground("ro-edf-block-formatting"));
                setBackground(null, src.getBackground(null));

                setAmount("ro-edf-insertion", src.getAmount("ro-edf-insertion"));
                setAmount("ro-edf-deletion", src.getAmount("ro-edf-deletion"));
                setAmount("ro-edf-inline-formatting", src.getAmount("ro-edf-inline-formatting"));
                setAmount("ro-edf-block-formatting", src.getAmount("ro-edf-block-formatting"));
                setAmount(null, src.getAmount(null));

                setMode("ro-edf-insertion", src.getMode("ro-edf-insertion"));
                setMode("ro-edf-deletion", src.getMode("ro-edf-deletion"));
                setMode("ro-edf-inline-formatting", src.getMode("ro-edf-inline-formatting"));
                setMode("ro-edf-block-formatting", src.getMode("ro-edf-block-formatting"));
                setMode(null, src.getMode(null));

                setEmphasis("ro-edf-insertion", src.getEmphasis("ro-edf-insertion"));
                setEmphasis("ro-edf-deletion", src.getEmphasis("ro-edf-deletion"));
                setEmphasis("ro-edf-inline-formatting", src.getEmphasis("ro-edf-inline-formatting"));
                setEmphasis("ro-edf-block-formatting", src.getEmphasis("ro-edf-block-formatting"));
                setEmphasis(null, src.getEmphasis(null));
            }
        }

        /**
         * Built lazily and shared: the same instance is returned until an insertion foreground or
         * background change clears it. Null colors give a style with only the underline.
         */
        public TextStyle getInsertionStyle() {
            if (this.insertionStyle == null) {
                this.insertionStyle = new UnderlineStyle(this.insertionForeground, this.insertionBackground);
            }
            return this.insertionStyle;
        }

        /**
         * Same caching rule as the insertion style, reset only by deletion color changes. Null
         * colors give a strikethrough-only style.
         */
        public TextStyle getDeletionStyle() {
            if (this.deletionStyle == null) {
                this.deletionStyle = new StrikethroughStyle(this.deletionForeground, this.deletionBackground);
            }
            return this.deletionStyle;
        }

        /**
         * Inline and block formatting use the same style class but are cached and reset
         * separately.
         */
        public TextStyle getInlineStyle() {
            if (this.inlineStyle == null) {
                this.inlineStyle = new FormattingStyle(this.inlineForeground, this.inlineBackground);
            }
            return this.inlineStyle;
        }

        public TextStyle getBlockStyle() {
            if (this.blockStyle == null) {
                this.blockStyle = new FormattingStyle(this.blockForeground, this.blockBackground);
            }
            return this.blockStyle;
        }

        /**
         * Built from the fallback colors, which track the last color set for any type.
         */
        public TextStyle getDefaultStyle() {
            if (this.defaultStyle == null) {
                this.defaultStyle = new DefaultStyle(this.defaultForeground, this.defaultBackground);
            }
            return this.defaultStyle;
        }

    }

    /**
     * TextStyle element setting a color for a single text attribute.
     */
    static final class ForegroundAttribute extends AbstractTextStyle {

        /** Decorated text attribute */
        private final AttributedCharacterIterator.Attribute attribute;

        /** Decoration color */
        private final Color color;

        /**
         * Used for both the foreground and the background text attribute. The color must not be
         * null, because isEnabled reads its alpha. createAttributes only passes non-null colors.
         */
        public ForegroundAttribute(AttributedCharacterIterator.Attribute attribute, Color color) {
            this.attribute = attribute;
            this.color = color;
        }

        /**
         * Returns <code>true</code> if the color is not fully transparent.
         *
         * @return decoration is enabled flag
         */
        @Override
        protected boolean isEnabled() {
            // A fully transparent color (alpha 0) turns the attribute off instead of painting
            // nothing.
            return this.color.getAlpha() > 0;
        }

        @Override
        protected final AttributedCharacterIterator.Attribute getAttribute() {
            return this.attribute;
        }

        @Override
        protected Object getValue() {
            return this.color;
        }

    }

    /**
     * Generic style element setting an arbitrary value for a single text attribute.
     */
    static final class CustomAttribute extends AbstractTextStyle {

        /** Decorated text attribute */
        private final AttributedCharacterIterator.Attribute attribute;

        /** Decoration value */
        private final Object value;

        /**
         * The value is stored as given and may be null.
         */
        public CustomAttribute(AttributedCharacterIterator.Attribute attribute, Object value) {
            this.attribute = attribute;
            this.value = value;
        }

        /**
         * Returns the wrapped attribute.
         *
         * @return wrapped attribute
         */
        @Override
        protected final AttributedCharacterIterator.Attribute getAttribute() {
            return this.attribute;
        }

        /**
         * Returns the wrapped value.
         *
         * @return wrapped value
         */
        @Override
        protected Object getValue() {
            return this.value;
        }

    }

    /**
     * Composite text style for insertions: the provided colors plus an underline.
     */
    static final class UnderlineStyle extends CompositeTextStyle {

        public UnderlineStyle(Color foreground, Color background) {
            // UNDERLINE_ON is the single-line underline value of the underline text attribute.
            super(createAttributes(foreground, background, TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
        }

    }

    /**
     * Composite text style for deletions: the provided colors plus a strikethrough.
     */
    static final class StrikethroughStyle extends CompositeTextStyle {

        public StrikethroughStyle(Color foreground, Color background) {
            // Boolean.TRUE is the value that switches the strikethrough attribute on.
            super(createAttributes(foreground, background, TextAttribute.STRIKETHROUGH, Boolean.TRUE));
        }

    }

    /**
     * Text style used for inline and block formatting. The provided colors are applied.
     */
    static final class FormattingStyle extends CompositeTextStyle {

        public FormattingStyle(Color foreground, Color background) {
            // No custom attribute, so this style carries only the given colors and is empty if
            // both are null.
            super(createAttributes(foreground, background, null, null));
        }

    }

    /**
     * Fallback text style built from the fallback colors of a slot.
     */
    static final class DefaultStyle extends CompositeTextStyle {

        public DefaultStyle(Color foreground, Color background) {
            super(createAttributes(foreground, background, null, null));
        }

    }

    /**
     * Creates an array of text styles from foreground and background color and an optional custom attribute. The
     * foreground color is also applied to the underline, strikethrough and overline colors, whereas the background
     * color is appended directly.
     *
     * Provided values which are <code>null</code> are ignored. If both colors and the custom attribute are
     * <code>null</code>, an array of zero length is returned.
     *
     * @param foreground foreground color (<code>null</code> allowed)
     * @param background background color (<code>null</code> allowed)
     * @param custom     custom attribute (<code>null</code> allowed)
     * @param customValue value of the custom attribute
     * @return created array
     */
    static TextStyle[] createAttributes(Color foreground, Color background, TextAttribute custom, Object customValue) {
        // Order of entries: the foreground, then its three decoration colors, then the background,
        // then the custom attribute. For example, both colors plus an underline give 4 + 1 + 1 = 6
        // entries. Both colors null with no custom attribute give an empty array.
        ArrayList<TextStyle> resultList = new ArrayList<TextStyle>();

        if (foreground != null) {
            ForegroundAttribute colorStyle = new ForegroundAttribute(TextAttribute.FOREGROUND, foreground);

            // add main color attribute and match dependent colors
            resultList.add(colorStyle);
            // Each decoration color entry wraps the same foreground entry, so the three
            // decorations share the foreground color.
            resultList.add(new ConditionalTextStyle(DecoratedTextLayout.underlineColor, colorStyle));
            resultList.add(new ConditionalTextStyle(DecoratedTextLayout.strikethroughColor, colorStyle));
            resultList.add(new ConditionalTextStyle(DecoratedTextLayout.overlineColor, colorStyle));
        }
        // end if

        if (background != null) {
            // The background also goes through ForegroundAttribute, with a different text
            // attribute.
            resultList.add(new ForegroundAttribute(TextAttribute.BACKGROUND, background));
        }
        // end if

        if (custom != null) {
            // customValue is only used when custom is non-null. Otherwise it is ignored, even if
            // set.
            resultList.add(new CustomAttribute(custom, customValue));
        }
        // end if

        return resultList.toArray(new TextStyle[resultList.size()]);
    }

    /** Contained slots */
    private StyleSlot[] slots;

    /** Number of slots */
    private int size;

    /**
     * Construction of style map.
     */
    public ChangeStyleMap() {
        super();
    }

    /**
     * Resizes the contained map to the specified size (with sanity checks). If <code>newSize</code> is zero, the internal
     * array is dropped as well; negative sizes are ignored.
     *
     * @param newSize new internal capacity
     */
    final void resize(int newSize) {
        // ignore invalid or identical size
        if (newSize != this.size && newSize >= 0) {
            // size and slots change together. Size 0 leaves slots null, and slot() then rejects
            // every layer.
            this.size = newSize;
            // allocate reads the current array before this assignment replaces it, which lets
            // existing slots be carried over.
            this.slots = allocate(newSize);
        }
        // end if
    }

    /**
     * Allocates a new slot array with the specified size, copying slots from the current array as needed.
     *
     * @param newCapacity slot count
     * @return new slot array
     */
    private StyleSlot[] allocate(int newCapacity) {
        // Stays null for a capacity of 0 or less. Only resize calls this, and it passes
        // non-negative sizes.
        StyleSlot[] newSlots = null;
        int index;

        if (newCapacity > 0) {
            // create new array and populate it
            newSlots = new StyleSlot[newCapacity];

            // Every position first gets an empty slot. The copy below replaces the positions that
            // existed before.
            for (index = 0; index < newSlots.length; index++) {
                newSlots[index] = new StyleSlot();
            }
            // end for
            // copy old values
            if (this.slots != null) {
                // Old slots are moved by reference, not duplicated. Growing from 2 to 4 keeps
                // layers 0 and 1 with their values and cached styles, and gives layers 2 and 3
                // empty slots. Shrinking from 4 to 2 drops layers 2 and 3.
                System.arraycopy(this.slots, 0, newSlots, 0, Math.min(newCapacity, this.slots.length));
            }
        }
        // end if

        return newSlots;
    }

    /**
     * Sets the foreground color and invalidates the affected cached styles.
     *
     * @param type rendering type
     * @param layer nesting index
     * @param color color value
     */
    public void setForeground(String type, int layer, Color color) {
        // A layer outside 0 to size - 1 yields no slot, so the call is silently ignored.
        StyleSlot slot = slot(layer);

        if (slot != null) {
            slot.setForeground(type, color);
        }
        // end if
    }

    /**
     * Returns the foreground color of the given style slot or the fallback color being identical to the underlying
     * {@code default} color.
     *
     * @param type rendering type
     * @param layer nesting index
     * @return specified color
     */
    public Color getForeground(String type, int layer) {
        StyleSlot slot = slot(layer);
        Color color = null;

        if (slot != null) {
            color = slot.getForeground(type);
        }
        // end if

        return color;
    }

    /**
     * Sets the background color and invalidates the affected cached styles.
     *
     * @param type rendering type
     * @param layer nesting index
     * @param color color value
     */
    public void setBackground(String type, int layer, Color color) {
        StyleSlot slot = slot(layer);

        if (slot != null) {
            slot.setBackground(type, color);
        }
        // end if
    }

    /**
     * Returns the background color of the given style slot or the fallback color being identical to the underlying
     * {@code default} color.
     *
     * @param type rendering type
     * @param layer nesting index
     * @return color value
     */
    public Color getBackground(String type, int layer) {
        StyleSlot slot = slot(layer);
        Color color = null;

        if (slot != null) {
            color = slot.getBackground(type);
        }
        // end if

        return color;
    }

    /**
     * Sets the amount value of the given style slot.
     *
     * @param type rendering type
     * @param layer nesting index
     * @param amount amount value
     */
    public void setAmount(String type, int layer, float amount) {
        StyleSlot slot = slot(layer);

        if (slot != null) {
            slot.setAmount(type, amount);
        }
        // end if
    }

    /**
     * Returns the amount value of the given style slot or the fallback amount being identical to the underlying
     * {@code default} amount.
     *
     * @param type rendering type
     * @param layer nesting index
     * @return amount value
     */
    public float getAmount(String type, int layer) {
        StyleSlot slot = slot(layer);
        // An out-of-range layer yields 0. A valid layer whose amount was never set also yields 0.
        float amount = 0f;

        if (slot != null) {
            amount = slot.getAmount(type);
        }
        // end if

        return amount;
    }

    /**
     * Sets the mode value of the given style slot.
     *
     * @param type rendering type
     * @param layer nesting index
     * @param mode mode value
     */
    public void setMode(String type, int layer, CssKeyword mode) {
        StyleSlot slot = slot(layer);

        if (slot != null) {
            slot.setMode(type, mode);
        }
        // end if
    }

    /**
     * Returns the mode value of the given style slot or the fallback mode being identical to the underlying
     * {@code default} mode.
     *
     * @param type rendering type
     * @param layer nesting index
     * @return mode value
     */
    public CssKeyword getMode(String type, int layer) {
        StyleSlot slot = slot(layer);
        // NONE is returned only for an out-of-range layer. A valid layer whose mode was never set
        // returns null.
        CssKeyword mode = CssKeyword.NONE;

        if (slot != null) {
            mode = slot.getMode(type);
        }
        // end if

        return mode;
    }

    /**
     * Sets the emphasis of the given style slot.
     *
     * @param type rendering type
     * @param layer nesting index
     * @param color color value
     */
    public void setEmphasis(String type, int layer, Color color) {
        StyleSlot slot = slot(layer);

        if (slot != null) {
            slot.setEmphasis(type, color);
        }
        // end if
    }

    /**
     * Returns the emphasis of the given style slot or the fallback color being identical to the underlying
     * {@code default} color.
     *
     * @param type rendering type
     * @param layer nesting index
     * @return color value
     */
    public Color getEmphasis(String type, int layer) {
        StyleSlot slot = slot(layer);
        Color color = null;

        if (slot != null) {
            color = slot.getEmphasis(type);
        }
        // end if

        return color;
    }

    /**
     * Sets the foreground color of all change types in the given layer.
     *
     * @param layer nesting index
     * @param color new color
     */
    public void setAllForegrounds(int layer, Color color) {
        setForeground("ro-edf-insertion", layer, color);
        setForeground("ro-edf-deletion", layer, color);
        setForeground("ro-edf-inline-formatting", layer, color);
        setForeground("ro-edf-block-formatting", layer, color);
        // "ro-edf-change" matches no typed field, so this call reaches only the fallback. Each
        // call above has already set the fallback to the same color.
        setForeground("ro-edf-change", layer, color);
    }

    /**
     * Sets the background color of all change types in the given layer.
     *
     * @param layer nesting index
     * @param color new color
     */
    public void setAllBackgrounds(int layer, Color color) {
        setBackground("ro-edf-insertion", layer, color);
        setBackground("ro-edf-deletion", layer, color);
        setBackground("ro-edf-inline-formatting", layer, color);
        setBackground("ro-edf-block-formatting", layer, color);
        setBackground("ro-edf-change", layer, color);
    }

    /**
     * Sets the emphasis color of all change types in the given layer.
     *
     * @param layer nesting index
     * @param color new color
     */
    public void setAllEmphases(int layer, Color color) {
        setEmphasis("ro-edf-insertion", layer, color);
        setEmphasis("ro-edf-deletion", layer, color);
        setEmphasis("ro-edf-inline-formatting", layer, color);
        setEmphasis("ro-edf-block-formatting", layer, color);
        setEmphasis("ro-edf-change", layer, color);
    }

    /**
     * Sets the foreground color for all layers.
     *
     * @param type rendering type
     * @param color color value
     */
    public void setForegroundInAll(String type, Color color) {
        // iterate over all layers
        for (int index = 0; index < this.size; index++) {
            // With size 0 the loop does nothing. Each layer's fallback is overwritten as a side
            // effect.
            setForeground(type, index, color);
        }
    }

    /**
     * Sets the background color for all layers.
     *
     * @param type rendering type
     * @param color color value
     */
    public void setEmphasisInAll(String type, Color color) {
        // iterate over all layers
        for (int index = 0; index < this.size; index++) {
            setBackground(type, index, color);
        }
    }

    /**
     * Sets the emphasis color for all layers.
     *
     * @param type rendering type
     * @param color color value
     */
    public void setBackgroundInAll(String type, Color color) {
        // iterate over all layers
        for (int index = 0; index < this.size; index++) {
            setEmphasis(type, index, color);
        }
    }

    /**
     * Sets the amount value for all layers.
     *
     * @param type rendering type
     * @param amount amount value
     */
    public void setAmountInAll(String type, float amount) {
        // iterate over all layers
        for (int index = 0; index < this.size; index++) {
            // Amounts do not affect cached styles, so this loop resets no style in any layer.
            setAmount(type, index, amount);
        }
    }

    /**
     * Sets the mode value for all layers.
     *
     * @param type rendering type
     * @param mode value
     */
    public void setModeInAll(String type, CssKeyword mode) {
        // iterate over all layers
        for (int index = 0; index < this.size; index++) {
            setMode(type, index, mode);
        }
    }

    /**
     * Copies all values from the specified map to this map (with capacity check).
     *
     * @param src source map
     */
    public void copyFrom(ChangeStyleMap src) {
        if (src != null) {
            StyleSlot[] srcSlots = src.slots;
            // Both maps must have been resized to a positive size, because the lengths of both
            // slot arrays are read. Only the shared layers are copied: with 3 layers here and 5 in
            // the source, layers 0 to 2 are copied. Any extra layers in this map keep their
            // values.
            int len = Math.min(this.slots.length, srcSlots.length);

            for (int index = 0; index < len; index++) {
                this.slots[index].copyFrom(srcSlots[index]);
            }
            // end for
        }
        // end if
    }

    /**
     * Returns a cached read-only text style for the given slot and tracking type.
     * 
     * @param type tracking type; types other than insertion, deletion, inline and block formatting yield the fallback style
     * @param layer nesting index
     * @return requested style
     */
    public TextStyle getStyle(String type, int layer) {
        TextStyle style = null;

        // A null type gives null even for a valid layer, not the fallback style.
        if (type != null) {
            StyleSlot slot = slot(layer);

            if (slot != null) {
                if (type.equals("ro-edf-insertion")) {
                    style = slot.getInsertionStyle();
                } else if (type.equals("ro-edf-deletion")) {
                    style = slot.getDeletionStyle();
                } else if (type.equals("ro-edf-inline-formatting")) {
                    style = slot.getInlineStyle();
                } else if (type.equals("ro-edf-block-formatting")) {
                    style = slot.getBlockStyle();
                } else {
                    // Any type not listed above, including "ro-edf-change", gets the fallback
                    // style.
                    style = slot.getDefaultStyle();
                }
                // end if
            }
            // end if
        }
        // end if

        return style;
    }

    /**
     * Accesses the indexed slot of this map (with sanity checks).
     *
     * @param layer nesting index
     * @return matching slot
     */
    private StyleSlot slot(int layer) {
        StyleSlot slot;

        // size equals slots.length whenever slots is non-null, and is 0 when it is null. This
        // single check therefore also guards against a null array.
        if (layer >= 0 && layer < this.size) {
            slot = this.slots[layer];
        } else {
            slot = null;
        }
        // end if

        return slot;
    }

}
