/*
 * Turns a box effect into a Paintable for PDF output. When the effect has a visible filter, or the
 * graphics is not a PdfGraphics2D, the inherited EffectRenderer builds the renderer. On PDF output
 * that renderer is wrapped in a ContentLayer, which paints the delegate content and then paints
 * the effect in hidden mode. In every other case the effect is painted into a page-sized template
 * with normal blending. That template is then nested inside a second template that carries the
 * effect's opacity, blend mode and isolation, and a TemplateLayer draws it. A
 * PdfXConformanceException raised while building is stored as the layout context's terminating
 * exception, and null is returned.
 */
package com.dallator.pdfreactor.paint;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfGState;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfTemplate;
import com.dallator.lowagie.text.pdf.PdfTransparencyGroup;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.image.ImageBox;
import com.dallator.util.CopyOnWriteList;
import com.dallator.util.awt.Paintable;
import com.dallator.xml.core.util.PaintHandler;
import com.dallator.xml.core.view.effect.BlendedImage;
import com.dallator.xml.core.view.effect.BoxEffect;
import com.dallator.xml.core.view.effect.EffectRenderer;
import com.dallator.xml.core.view.effect.Painter;
import com.dallator.xml.core.view.effect.ViewPainter;

import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

/**
 * Renders box effects (filter, opacity and mix-blend-mode) into PDF
 * transparency groups.
 */
public class BlendModePainter extends EffectRenderer {

	private final static double templateScale = 0.75;

	/**
	 * Names for the four non-separable blend modes, built once and returned by blendModeName.
	 */
	private final static PdfName hueName = new PdfName("Hue");
	private final static PdfName saturationName = new PdfName("Saturation");
	private final static PdfName colorName = new PdfName("Color");
	private final static PdfName luminosityName = new PdfName("Luminosity");

	public BlendModePainter(ViewPainter config) {
		super(config, true);
	}

	@Override
	protected Paintable createRenderer(Graphics2D g2d, BoxEffect effect) {
		try {
			// Because && binds tighter than ||, PDF output takes the template branch for an
			// unfiltered effect and also for a filtered effect with opacity 0.
			if (effect.getOpacity() > 0 && effect.hasFilter()
					|| !(g2d instanceof PdfGraphics2D)) { // visible filter or non-PDF output -> let the parent render it

				Object[] shadowArray = null;
				CopyOnWriteList shadows = config.getBubbles();
				if (shadows.isNotEmpty() && g2d instanceof PdfGraphics2D) {
					// keep the shadows away from the parent renderer and restore them afterwards
					shadowArray = shadows.toArray();
					shadows.clear();
				}
				Paintable parent = super.createRenderer(g2d, effect);
				if (shadowArray != null) {
					// The shadows are re-added in their original order, so the config holds the
					// same list after the parent renderer is built.
					for (Object shadow : shadowArray) {
						shadows.add((Painter) shadow);
					}
				}
				// The wrapping happens only for PDF output and only when the parent produced a
				// renderer.
				if (parent != null && g2d instanceof PdfGraphics2D) {
					parent = new ContentLayer(parent, effect);
				}
				return parent;

			} else {
				// The inner template is fully opaque, uses normal blending and is not isolated, so
				// all compositing is left to the outer template.
				PdfTemplate filter = createBlendTemplate(g2d, 1f,
						CssKeyword.NORMAL, false);
				PdfGraphics2D templateG2d = ((PdfGraphics2D) g2d)
						.createGraphics(filter, filter.getWidth(), filter
								.getHeight());
				double scale = templateScale / effect.getSupersampleScale();
				templateG2d.scale(scale, scale);
				templateG2d.setTransform(g2d.getTransform());
				effect.paint(templateG2d);
				templateG2d.dispose();

				// The group is isolated only when the box needs a paint group and either its blend
				// mode is normal or isolation is 'isolate'.
				boolean isolation = effect.getBox().needsPaintGroup()
						&& (effect.getMixBlendMode() == CssKeyword.NORMAL
								|| effect.getBox().getIdentValue2(CssProperty.ISOLATION) == CssKeyword.ISOLATE);
				PdfTemplate writer = createBlendTemplate(g2d,
						effect.getOpacity(), effect.getMixBlendMode(),
						isolation);
				// Both templates are page-sized, so drawing the inner one at the origin keeps the
				// coordinates aligned.
				writer.addTemplate(filter, 0, 0);

				return new TemplateLayer(writer);
			}
		} catch (PdfXConformanceException e) {
			// The layout is ended through the context, and the null result means nothing is
			// painted for this effect.
			effect.getBox().getLayoutContext().setTerminatingException(
					new PDFreactorPDFConformanceException(e));
			return null;
		}
	}

	/**
	 * Draws a prepared template at the page origin; graphics that are not a PdfGraphics2D are
	 * ignored.
	 */
	private final static class TemplateLayer implements Paintable {

		private final PdfTemplate template;

		public TemplateLayer(PdfTemplate template) {
			this.template = template;
		}

		@Override
		public void paint(Graphics g) {
			if (g instanceof PdfGraphics2D) {
				PdfGraphics2D hq = (PdfGraphics2D) g;
				// Opacity is set to 255 before the template is added; the template's own graphics
				// state carries the effect's opacity.
				hq.setOpacity(255, true);
				hq.getContentByte().addTemplate(template, 0, 0);
			}
		}

	}

	/**
	 * Paints the delegate's visible content and then runs the box effect with the graphics hidden.
	 */
	private final static class ContentLayer implements Paintable {

		private final Paintable delegate;
		private final BoxEffect paintable;

		private ContentLayer(Paintable delegate, BoxEffect paintable) {
			this.delegate = delegate;
			this.paintable = paintable;
		}

		@Override
		public void paint(Graphics g) {
			if (g instanceof PdfGraphics2D) {
				PdfGraphics2D hq = (PdfGraphics2D) g;
				final PaintHandler paintHandler = paintable.getBox().getLayoutContext()
						.getPaintHandler();
				// The paint handler brackets the content: paintContent is called before it and
				// paintPage after it.
				if (paintHandler != null)
					paintHandler.paintContent("Layout", null, hq);
				// The previous interpolation hint is restored afterwards only if it was non-null;
				// otherwise bilinear stays set.
				final Object oldValue = hq.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
				hq.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				// A BlendedImage is drawn through an ImageBox under its own transform and
				// composite, and both are restored in reverse order.
				if (delegate instanceof BlendedImage) {
					BlendedImage image = (BlendedImage) delegate;
					AffineTransform imageTransform = image.computeTransform(hq);
					Composite oldComposite = image.applyComposite(hq);
					AffineTransform oldTransform = hq.getTransform();
					hq.transform(imageTransform);
					new ImageBox.ImageBoxFactory(false, true, true, false,
							paintable.getBox().getLayoutContext()).createImageBox(
							image.getImage(), null, false).paint(hq,
							0, 0, image.getImage().getWidth(), image.getImage()
									.getHeight());
					hq.setTransform(oldTransform);
					image.restoreComposite(hq, oldComposite);
				} else {
					delegate.paint(hq);
				}
				if (oldValue != null)
					hq.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldValue);
				if (paintHandler != null)
					paintHandler.paintPage(hq);
				// The hidden flag wraps only the effect's own paint call.
				hq.setHidden(true);
				paintable.paint(hq);
				hq.setHidden(false);
			}
		}

	}

	/**
	 * Builds a page-sized template with a transparency group and a graphics state that applies the
	 * opacity to both fill and stroke. The graphics must be a PdfGraphics2D, or the cast throws.
	 */
	private final static PdfTemplate createBlendTemplate(Graphics2D g2d,
			float opacity, CssKeyword blendMode, boolean isolation) {
		PdfContentByte cb = ((PdfGraphics2D) g2d).getContentByte();
		Rectangle pagesize = cb.getPdfDocument().getPageSize();
		PdfTemplate filter = cb.createTemplate(pagesize.getWidth(), pagesize
				.getHeight());
		PdfTransparencyGroup group = new PdfTransparencyGroup();
		group.setIsolated(isolation);
		filter.setGroup(group);
		PdfGState state = new PdfGState();
		state.setBlendMode(blendModeName(blendMode));
		state.setFillOpacity(opacity);
		state.setStrokeOpacity(opacity);
		filter.setGState(state);
		return filter;
	}

	/**
	 * Every keyword not listed, including NORMAL, maps to the normal blend mode; a null keyword
	 * throws NullPointerException at the switch.
	 */
	private final static PdfName blendModeName(CssKeyword blendMode) {
		switch (blendMode) {
		case MULTIPLY:
			return PdfGState.BM_MULTIPLY;
		case SCREEN:
			return PdfGState.BM_SCREEN;
		case OVERLAY:
			return PdfGState.BM_OVERLAY;
		case DARKEN:
			return PdfGState.BM_DARKEN;
		case LIGHTEN:
			return PdfGState.BM_LIGHTEN;
		case COLOR_DODGE:
			return PdfGState.BM_COLORDODGE;
		case COLOR_BURN:
			return PdfGState.BM_COLORBURN;
		case HARD_LIGHT:
			return PdfGState.BM_HARDLIGHT;
		case SOFT_LIGHT:
			return PdfGState.BM_SOFTLIGHT;
		case DIFFERENCE:
			return PdfGState.BM_DIFFERENCE;
		case EXCLUSION:
			return PdfGState.BM_EXCLUSION;
		case HUE:
			return hueName;
		case SATURATION:
			return saturationName;
		case COLOR:
			return colorName;
		case LUMINOSITY:
			return luminosityName;
		default:
			return PdfGState.BM_NORMAL;
		}
	}

}
