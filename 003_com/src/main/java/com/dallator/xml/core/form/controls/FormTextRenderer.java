package com.dallator.xml.core.form.controls;

import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.form.FormElement;
import com.dallator.xml.core.form.TextBlock;
import com.dallator.xml.core.util.FloatRect;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;

/**
 * Paints a text sized to fit it (such as an alternative text) through the form controls' text
 * block: as wide as its longest line, as high as its lines, inside the insets, on an optional
 * background and within an optional border line.
 */
public class FormTextRenderer {

	private final TextBlock block;

	private String text = "";
	private RenderableFont font;
	private Color backgroundColor;
	private Color borderColor;
	private FontRenderContext fontRenderContext;
	private Insets insets = new Insets(0, 0, 0, 0);
	private boolean multiline;
	private boolean readOnly;
	private float baseline;

	public FormTextRenderer(FormElement element) {
		block = new TextBlock(element);
	}

	public void setText(String text) {
		this.text = text != null ? text : "";
	}

	/** The font the text is measured and painted with. */
	public void setFont(RenderableFont font) {
		this.font = font;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/** The colour of a one unit line around the text, or null for none. */
	public void setBorder(Color borderColor) {
		this.borderColor = borderColor;
	}

	public void setRenderContext(FontRenderContext fontRenderContext, AffineTransform transform) {
		this.fontRenderContext = fontRenderContext;
		block.setRenderContext(fontRenderContext, transform);
	}

	public void setInsets(Insets insets) {
		this.insets = insets != null ? insets : new Insets(0, 0, 0, 0);
	}

	/** True keeps the text's line feeds; false shows it on one line. */
	public void setMultiline(boolean multiline) {
		this.multiline = multiline;
	}

	/**
	 * A text that can't be edited takes no field background of its own: without a background
	 * colour it shows what lies behind it, where an editable one is white.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/** Measures the lines; the text, font and render context must be set. */
	public void layout() {
		String[] lines = multiline ? text.split("\n", -1) : new String[] { text.replace('\n', ' ') };
		float width = 0;
		for (String line : lines) {
			width = Math.max(width, font.measureWidth(line, fontRenderContext));
		}
		block.setText(multiline ? text : lines[0]);
		block.setFont(font);
		block.setTextColor(Color.BLACK);
		block.setPadding(insets);
		// one unit more than the longest line, so that the block breaks no line of its own
		block.setAutoWidth(false);
		block.setAvailableWidth((float) Math.ceil(width) + 1);
		block.setAutoHeight(true);
		block.setRows(lines.length);
		block.setWrapping(multiline);
		block.setSpacing(0);
		block.setBackgroundColor(backgroundColor == null && !readOnly ? Color.WHITE : backgroundColor);
		block.layout();

		// measured up from the bottom edge, as the replaced element's descent
		LineMetrics metrics = font.getLineMetrics("m", fontRenderContext);
		baseline = insets.bottom + metrics.getDescent() + metrics.getLeading();
	}

	public float getWidth() {
		return block.getTotalWidth();
	}

	public float getHeight() {
		return block.getTotalHeight();
	}

	public float getBaseline() {
		return baseline;
	}

	public void paint(Graphics2D graphics) {
		block.paint(graphics);
		if (borderColor != null) {
			Graphics2D copy = (Graphics2D) graphics.create();
			copy.setColor(borderColor);
			copy.draw(new FloatRect(0, 0, getWidth() - 1, getHeight() - 1));
			copy.dispose();
		}
	}
}
