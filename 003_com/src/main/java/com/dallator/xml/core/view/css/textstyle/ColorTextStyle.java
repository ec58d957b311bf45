/*
 * Groups the text attributes that depend on a foreground and a background color supplied by
 * subclasses. The composite holds a foreground entry, a background entry and three conditional
 * entries keyed by underline, overline and strikethrough color; the conditional entries are
 * enabled exactly when the foreground entry is. The colors are read through the abstract getters
 * each time a style runs, so a subclass can change them between calls.
 */
package com.dallator.xml.core.view.css.textstyle;

import com.dallator.xml.core.view.css.decoration.CssTextKeys;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator.Attribute;

public abstract class ColorTextStyle extends CompositeTextStyle {
	
	abstract class AbstractColorAttribute extends AbstractTextStyle {
		
		@Override
		protected final boolean isEnabled() {
			final Color c = getColor();
			// A null or fully transparent color (alpha 0) disables the entry, so no attribute is
			// written for it.
			return c != null && c.getAlpha() > 0;
		}
		
		@Override
		protected final Object getValue() {
			return getColor();
		}
		
		abstract Color getColor();
	}
	class ForegroundColorAttribute extends AbstractColorAttribute {
		
		@Override
		protected final Attribute getAttribute() {
			return TextAttribute.FOREGROUND;
		}
		
		@Override
		final Color getColor() {
			return getForeground();
		}
		
	}
	
	class BackgroundColorAttribute extends AbstractColorAttribute {
		@Override
		protected final Attribute getAttribute() {
			return TextAttribute.BACKGROUND;
		}
		@Override
		final Color getColor() {
			return getBackground();
		}
	}
	
	public ColorTextStyle() {
		// Passing null leaves styles unset so the array can be built below. The inner attribute
		// objects need this instance, which only exists once super returns.
		super((TextStyle[])null);

		AbstractColorAttribute foreGroundStyle     = new ForegroundColorAttribute();
		
		// The three decoration-color entries share the foreground entry as their enabler.
		styles = new TextStyle[] {
				foreGroundStyle,
				new BackgroundColorAttribute(),
				
				new ConditionalTextStyle(CssTextKeys.underlineColor,     foreGroundStyle),
				new ConditionalTextStyle(CssTextKeys.overlineColor,      foreGroundStyle),
				new ConditionalTextStyle(CssTextKeys.strikethroughColor,  foreGroundStyle),
		};
	}
	protected abstract Color getForeground();
	protected abstract Color getBackground();
}
