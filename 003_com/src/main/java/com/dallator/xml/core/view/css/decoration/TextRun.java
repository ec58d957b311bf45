/*
 * Stores the styling and geometry of one text run and leaves measuring and building decorations to
 * the owner. Most setters mark the run invalid only when the value actually changes. getBounds and
 * paint then call the owner's layoutText once before reading bounds or decorations. The
 * package-level fields are the data that layoutText works with. A new run starts invalid, so the
 * first getBounds or paint always lays it out.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.util.SystemUtils;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

/**
 * Holds the text, metrics and decoration settings of a run of text and
 * paints its decorations. Changing a setting invalidates the layout, which is
 * redone by the owner on the next access.
 */
public final class TextRun {

	private final CssTextKeys owner;

	// styled text
	AttributedString text;

	// metrics
	FontRenderContext renderContext;
	AffineTransform transform;

	/**
	 * NaN means the value is not set. Because NaN != NaN, setting NaN again still counts as a
	 * change and invalidates the layout.
	 */
	float letterSpacing = Float.NaN;
	float wordSpacing = Float.NaN;
	float ascentOverride = Float.NaN;
	float descentOverride = Float.NaN;
	boolean italic;

	// state
	private boolean valid;
	boolean visible;
	/**
	 * Set during layout and painted in array order by paint.
	 */
	Decoration[] decorations;

	// layout parameters
	float fontSize;
	float baseSize;
	float leftOffset;
	float lineOffset;
	float extraWidth;

	// decoration settings
	boolean underline;
	boolean overline;
	boolean strikethrough;
	boolean secondaryUnderline;
	boolean bold;
	boolean smallCaps;

	Rectangle2D bounds;
	boolean enabled;
	boolean justified;
	boolean rightToLeft;
	boolean ligatures;
	boolean kerning;

	TextRun(CssTextKeys owner) {
		this.owner = owner;
	}

	public void setText(AttributedString text) {
		// Layout is redone only when SystemUtils.areEqual reports that the text differs.
		if (!SystemUtils.areEqual(text, this.text)) {
			this.text = text;
			invalidate();
		}
	}

	public AttributedString getText() {
		return this.text;
	}

	public void setFontSize(float fontSize) {
		if (fontSize != this.fontSize) {
			this.fontSize = fontSize;
			invalidate();
		}
	}

	public float getFontSize() {
		return this.fontSize;
	}

	public void setBaseSize(float baseSize) {
		if (baseSize != this.baseSize) {
			// Resets all three offsets to the new base size, so custom offsets must be set after
			// this call. For example, setLeftOffset(2) then setBaseSize(5) leaves leftOffset at 5.
			// An unchanged base size leaves the offsets alone.
			this.baseSize = baseSize;
			this.leftOffset = this.baseSize;
			this.lineOffset = this.baseSize;
			this.extraWidth = this.baseSize;
			invalidate();
		}
	}

	public float getBaseSize() {
		return this.baseSize;
	}

	/**
	 * Unlike most setters, this does not invalidate. A layout already built is not redone for the
	 * new offset until some other change forces it.
	 */
	public void setLeftOffset(float leftOffset) {
		this.leftOffset = leftOffset;
	}

	public void setLineOffset(float lineOffset) {
		this.lineOffset = lineOffset;
	}

	public void setExtraWidth(float extraWidth) {
		this.extraWidth = extraWidth;
	}

	public void setRenderingState(FontRenderContext renderContext, AffineTransform transform) {
		// Compared by reference, so a new but equal context or transform object still forces a
		// relayout.
		if ((renderContext != this.renderContext) || (transform != this.transform)) {
			this.renderContext = renderContext;
			this.transform = transform;
			invalidate();
		}
	}

	public FontRenderContext getRenderContext() {
		return this.renderContext;
	}

	public void setEnabled(boolean enabled) {
		if (enabled != this.enabled) {
			this.enabled = enabled;
			invalidate();
		}
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isBold() {
		return this.bold;
	}

	public boolean isRightToLeft() {
		return this.rightToLeft;
	}

	public boolean isSmallCaps() {
		return this.smallCaps;
	}

	/**
	 * Does not invalidate either, so a layout already built is not redone for this flag.
	 */
	public void setSmallCaps(boolean smallCaps) {
		this.smallCaps = smallCaps;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public void setLetterSpacing(float letterSpacing) {
		if (letterSpacing != this.letterSpacing) {
			this.letterSpacing = letterSpacing;
			invalidate();
		}
	}

	public float getLetterSpacing() {
		return this.letterSpacing;
	}

	public void setWordSpacing(float wordSpacing) {
		if (wordSpacing != this.wordSpacing) {
			this.wordSpacing = wordSpacing;
			invalidate();
		}
	}

	public float getWordSpacing() {
		return this.wordSpacing;
	}

	public void setAscentOverride(float ascentOverride) {
		if (ascentOverride != this.ascentOverride) {
			this.ascentOverride = ascentOverride;
			invalidate();
		}
	}

	public float getAscentOverride() {
		return this.ascentOverride;
	}

	public void setDescentOverride(float descentOverride) {
		if (descentOverride != this.descentOverride) {
			this.descentOverride = descentOverride;
			invalidate();
		}
	}

	public float getDescentOverride() {
		return this.descentOverride;
	}

	public void setUnderline(boolean underline) {
		if (underline != this.underline) {
			this.underline = underline;
			invalidate();
		}
	}

	public boolean isUnderline() {
		return this.underline;
	}

	public void setOverline(boolean overline) {
		if (overline != this.overline) {
			this.overline = overline;
			invalidate();
		}
	}

	public boolean isOverline() {
		return this.overline;
	}

	public void setStrikethrough(boolean strikethrough) {
		if (strikethrough != this.strikethrough) {
			this.strikethrough = strikethrough;
			invalidate();
		}
	}

	public boolean isStrikethrough() {
		return this.strikethrough;
	}

	public void setSecondaryUnderline(boolean secondaryUnderline) {
		if (secondaryUnderline != this.secondaryUnderline) {
			this.secondaryUnderline = secondaryUnderline;
			invalidate();
		}
	}

	public boolean isSecondaryUnderline() {
		return this.secondaryUnderline;
	}

	public void setJustified(boolean justified) {
		if (justified != this.justified) {
			this.justified = justified;
			invalidate();
		}
	}

	public boolean isJustified() {
		return this.justified;
	}

	public void setRightToLeft(boolean rightToLeft) {
		if (rightToLeft != this.rightToLeft) {
			this.rightToLeft = rightToLeft;
			invalidate();
		}
	}

	public void setLigatures(boolean ligatures) {
		if (ligatures != this.ligatures) {
			this.ligatures = ligatures;
			invalidate();
		}
	}

	public boolean isLigatures() {
		return this.ligatures;
	}

	public void setKerning(boolean kerning) {
		if (kerning != this.kerning) {
			this.kerning = kerning;
			invalidate();
		}
	}

	public boolean isKerning() {
		return this.kerning;
	}

	public void setVisible(boolean visible) {
		if (visible != this.visible) {
			this.visible = visible;
			invalidate();
		}
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setItalic(boolean italic) {
		if (italic != this.italic) {
			this.italic = italic;
			invalidate();
		}
	}

	public boolean isItalic() {
		return this.italic;
	}

	private void invalidate() {
		this.valid = false;
	}

	/**
	 * The owner measures this run through layoutText. valid is set only after that call returns,
	 * so an exception leaves the run to be laid out again on the next access.
	 */
	private void layout() {
		if (!this.valid) {
			this.owner.layoutText(this);
			this.valid = true;
		}
	}

	public Rectangle2D getBounds() {
		layout();
		return this.bounds;
	}

	/**
	 * Relies on decorations having been set by the layout just triggered; the array is walked in
	 * order.
	 */
	public void paint(Graphics2D g) {
		layout();
		for (int i = 0; i < this.decorations.length; i++) {
			this.decorations[i].paint(g);
		}
	}

}
