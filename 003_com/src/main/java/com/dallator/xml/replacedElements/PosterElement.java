/*
 * Lays out and paints a video-style poster: a fixed 300 by 150 fallback size, a poster image
 * resolved from the poster style property, and a play button drawn over the image or over a plain
 * background. A source given as an empty string or identifier is replaced by the fallback source;
 * if the source ends up empty, nothing is painted at all.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.color.ColorConverter;
import com.dallator.xml.core.color.ColorFactory;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.decoration.DecorationLayout;
import com.dallator.xml.core.view.image.ImageHolder;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.text.AttributedString;

public class PosterElement extends ImageReplacedElement {

	/* Size on screen */
	public static final float DEFAULT_WIDTH = 300f;
	public static final float DEFAULT_HEIGHT = 150f;

	private PosterPainter painter = new PosterPainter(this);

	@Override
	protected ComputedValue getSourceValue() {
		final ComputedValue sourceValue = super.getSourceValue();
		// Only an empty string or identifier is replaced; null and values of any other kind are
		// returned as they are.
		if (sourceValue != null && sourceValue.isStringOrIdent()) {
			if (TextUtils.isEmpty(sourceValue.getStringValue())) {
				return getFallbackSource();
			}
		}
		return sourceValue;
	}

	@Override
	public String getAltText() {
		return TextUtils.isEmpty(source) ? null : source;
	}

	@Override
	protected ImageHolder createImageHolder() {
		final LayoutBox context = getPageContext();
		final ComputedValue posterValue = getPosterProperty();
		// An image is resolved only when the poster property is not "none", is a simple value list
		// and has non-empty string text; otherwise no holder is created.
		if (CssValues.isNotNone(posterValue) && CssValueUtils.isSimpleValueList(posterValue) && !TextUtils.isEmpty(posterValue.getStringValue())) {
			return context.getLayoutContext().getContextGradientFactory().resolveImage(context, image, posterValue, true, ImageHolder.ContextType.CONTEXT_REPLACED_ELEMENT);
		}
		return null;
	}

	protected ComputedValue getPosterProperty() {
		return getStyleProperty(CssProperty.RO_POSTER);
	}

	@Override
	protected float getResourceWidth() {
		// Both resource dimensions report -1 rather than a size taken from the poster.
		return -1;
	}

	@Override
	protected float getResourceHeight() {
		return -1;
	}

	@Override
	protected float getDefaultWidth() {
		return super.getDefaultWidth();
	}

	@Override
	protected float getDefaultHeight() {
		return super.getDefaultHeight();
	}

	@Override
	protected float getFallbackWidth() {
		return DEFAULT_WIDTH;
	}

	@Override
	protected float getFallbackHeight() {
		return DEFAULT_HEIGHT;
	}

	@Override
	public void paint(Graphics2D g) {
		// An empty source suppresses the whole element, including the play button.
		if (TextUtils.isEmpty(source)) {
			return;
		}

		// The resolved image is painted when present; otherwise the painter's background fills the
		// box, and the play button is drawn over either.
		if (hasImage()) {
			paintImage(g);
		} else {
			painter.paintBackground(g);
		}

		// Paint the video button on top of all
		painter.paint(g);
	}

	class PosterPainter extends AltContentPainter {

		/**
		 * Constructor.
		 * 
		 * @param element
		 */
		public PosterPainter(PosterElement element) {
			super(element);
		}

		@Override
		protected void paintIcon(Graphics2D g, float fullWidth, float fullHeight) {
			ColorFactory colorFactory = owner.getPageContext().getLayoutContext().getColorContext().getColorFactory();
			ColorConverter colorConverter = owner.getPageContext().getLayoutContext().getColorContext().getColorConverter();

			float centreX = fullWidth / 2f;
			float centreY = fullHeight / 2f;
			// The icon is sized from the width only: at 300 by 150 the centre is (150, 75), the
			// circle is 60 across at (120, 45) and the arrow runs from (142.5, 60) to (165, 75) to
			// (142.5, 90).
			float radius = fullWidth / 10f;
			float diameter = fullWidth / 5f;
			float radiusOffsetX = centreX - diameter / 2f;
			float radiusOffsetY = centreY - diameter / 2f;

			GeneralPath playArrow = new GeneralPath();
			playArrow.moveTo(centreX - radius / 4f, centreY - radius / 2f);
			playArrow.lineTo(centreX + radius / 2f, centreY);
			playArrow.lineTo(centreX - radius / 4f, centreY + radius / 2f);

			// The stroke width is a fifth of the radius, 6 for a 300-wide box, and is used for the
			// circle outline drawn after the arrow.
			g.setStroke(new BasicStroke(radius / 5f));

			g.setColor(colorConverter.cachedColor(colorFactory.parseString("lightgray")));
			g.fill(new Ellipse2D.Float(radiusOffsetX, radiusOffsetY, diameter, diameter));
			g.setColor(colorConverter.cachedColor(colorFactory.parseString("gray(0,0.25)")));
			g.fill(playArrow);
			g.draw(new Ellipse2D.Float(radiusOffsetX, radiusOffsetY, diameter, diameter));
		}

		@Override
		protected void paintText(Graphics2D g, float fullWidth, float fullHeight, String label) {
			LayoutBox context = owner.getPageContext();
			ViewRoot root = context.getLayoutContext();
			RenderableFont normalFont = context.getFontMetrics();
			// The label font is capped at 15, so with a 12-point page font the dark band is 12 + 2
			// * 5 = 22 tall and the baseline is at y 17.
			float height = Math.min(normalFont.getSize(), 15f);
			RenderableFont font = normalFont.deriveSize(height);
			ColorFactory colorFactory = root.getColorContext().getColorFactory();
			ColorConverter colorConverter = root.getColorContext().getColorConverter();

			final int margin = 5;
			final AttributedString labelString = new AttributedString(label);
			labelString.addAttribute(TextAttribute.FONT, font);
			g.setColor(colorConverter.cachedColor(colorFactory.parseString("gray(0,0.5)")));
			// Semi-transparent band across the full width, behind the label text.
			g.fill(new FloatRect(0f, 0f, fullWidth, height + 2 * margin));
			SpotColor2 fillColor = colorFactory.parseString("lightgray");
			labelString.addAttribute(TextAttribute.FOREGROUND, colorConverter.cachedColor(fillColor));
			DecorationLayout labelLayout = root.getContextDecoratedTextLayout().createLayoutState();
			labelLayout.setText(labelString);
			labelLayout.setRenderContext(root.getFontRenderContext(), root.getViewTransform());
			labelLayout.setX(margin);
			labelLayout.setY(height + margin);
			labelLayout.paint(g);
		}
	}
}
