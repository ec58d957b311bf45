/*
 * Sets the foreground and background text colors, which come from two abstract getters that
 * subclasses implement. Each inner attribute reads its color from the enclosing instance on every
 * apply call, so the colors are not fixed at construction. Clearing nulls both keys whatever the
 * colors are.
 */
package com.dallator.xml.core.view.css.textstyle;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;

public abstract class ColorStyle extends StyleComposite {

    // Applies a color only when it is set and not fully transparent
    abstract class ColorAttribute extends AbstractStyle {

        @Override
		protected final boolean isEnabled() {
            Color color = getColor();
            return (   (color != null)
                    && (color.getAlpha() > 0));
        }

        @Override
		protected final Object getValue() {
            return getColor();
        }

        abstract Color getColor();
    }

    class ForegroundAttribute extends ColorAttribute {

        @Override
		protected final AttributedCharacterIterator.Attribute getKey() {
            return TextAttribute.FOREGROUND;
        }

        @Override
		final Color getColor() {
            return ColorStyle.this.getForeground();
        }
    }

    class BackgroundAttribute extends ColorAttribute {

        @Override
		protected final AttributedCharacterIterator.Attribute getKey() {
            return TextAttribute.BACKGROUND;
        }

        @Override
		final Color getColor() {
            return ColorStyle.this.getBackground();
        }
    }

    public ColorStyle() {
        // The null array selects the array constructor and leaves styles null. The inner appliers
        // need the enclosing instance, so they cannot be built as super arguments and are assigned
        // after super returns.
        super((StyleApplier[]) null);
        this.styles = new StyleApplier[]{new ForegroundAttribute(), new BackgroundAttribute()};
    }

    protected abstract Color getForeground();

    protected abstract Color getBackground();
}
