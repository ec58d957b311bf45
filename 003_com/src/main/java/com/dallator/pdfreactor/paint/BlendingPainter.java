/*
 * Renders a paint group for PDF output as a transparency group. The group's content is painted
 * into a page-sized PDF template, and that template is nested inside a second one whose graphics
 * state carries the group's opacity, blend mode and isolation flag. The returned painter adds the
 * outer template when it is painted. Groups with positive opacity and a filter, and any non-PDF
 * graphics, fall back to the superclass rendering; on PDF graphics that result is wrapped so it is
 * drawn as a grouped layout and then painted again in template mode. A PDF conformance failure is
 * stored on the view root as a terminating exception, and no painter is returned.
 */
package com.dallator.pdfreactor.paint;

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
import com.dallator.pdfreactor.imaging.CachedImage;
import com.dallator.util.ListenerList;
import com.dallator.util.awt.ClipShape;
import com.dallator.xml.core.util.TagCreator;
import com.dallator.xml.core.view.css.paint.BoxPainter;
import com.dallator.xml.core.view.css.paint.PaintGroup;
import com.dallator.xml.core.view.css.paint.PaintGroupRenderer;
import com.dallator.xml.core.view.css.paint.RenderedImagePaint;

import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class BlendingPainter extends PaintGroupRenderer {

    /**
     * Numerator of the scale applied to the content template's graphics; for example, a device
     * scale of 1.5 gives 0.75 / 1.5 = 0.5.
     */
    private static final double templateScale = 0.75;

    public BlendingPainter(BoxPainter painter) {
        super(painter, true);
    }
    @Override
    protected ClipShape renderGroup(Graphics2D g2d, final PaintGroup box) {
        try {
            // Filtered groups and non-PDF graphics use the default group rendering.
            if (box.getOpacity() > 0 && box.hasFilter() || !(g2d instanceof PdfGraphics2D)) {
                // Suspend the paint hooks while the group is rendered for PDF output.
                Object[] hooks = null;
                // Because && binds tighter than ||, PDF graphics reach this branch only for a
                // visible, filtered group, while non-PDF graphics always do. Hooks are removed
                // only when some exist and the target is PDF, and the array copy lets the same
                // handlers be re-added in order after the superclass call.
                ListenerList contextHooks = owner.getPaintHooks();
                if (contextHooks.isNotEmpty() && g2d instanceof PdfGraphics2D) {
                    hooks = contextHooks.toArray();
                    contextHooks.clear();
                }
                ClipShape shape = super.renderGroup(g2d, box);
                if (hooks != null) {
                    for (Object handler : hooks) {
                        contextHooks.add(handler);
                    }
                }
                // Only a non-null shape on PDF graphics is wrapped; a null shape or non-PDF output
                // is returned unchanged.
                return shape != null && g2d instanceof PdfGraphics2D ? new IsolatedLayoutPainter(shape, box) : shape;
            }
            // The content template gets full opacity, no isolation and code 6, which blendModeFor
            // does not map and so turns into Normal; the group's own opacity and blend mode go
            // only on the outer template.
            PdfTemplate groupTemplate = createBlendTemplate(g2d, 1, (short) 6, false);
            // Sub-graphics drawing into the template, sized to the page because
            // createBlendTemplate always makes page-sized templates.
            PdfGraphics2D templateG2 = ((PdfGraphics2D) g2d).createGraphics(groupTemplate, groupTemplate.getWidth(), groupTemplate.getHeight());

            double scale = templateScale / box.getDeviceScale();
            templateG2.scale(scale, scale);
            // The parent's current transform is taken over so that content lands at the same page
            // coordinates as in the parent.
            templateG2.setTransform(g2d.getTransform());
            box.paint(templateG2);
            // Disposing finishes the template's content before it is nested into the outer
            // template.
            templateG2.dispose();

            boolean establishesIsolation = box.getView().getEstablishesIsolationGroup(); 
            // only isolate for the normal blend mode or an explicit isolation value
            if (establishesIsolation) {
                establishesIsolation = box.getBlendMode() == 6 || 392 == box.getView().getCSSNumericalStringValue(CssProperty.ISOLATION);
            }
            // Both templates are page-sized, so the content template is nested at the origin
            // without any offset.
            PdfTemplate targetTemplate = createBlendTemplate(g2d, box.getOpacity(), box.getBlendMode(), establishesIsolation);
            targetTemplate.addTemplate(groupTemplate, 0, 0);
            // Nothing reaches the page yet; the template is only drawn when the returned painter
            // is painted.
            return new TemplatePainter(targetTemplate);
        } catch (PdfXConformanceException e) {
            // The failure is recorded instead of rethrown, and null tells the caller there is
            // nothing to paint.
            box.getView().getViewRoot().setTerminatingException(new PDFreactorPDFConformanceException(e.getMessage(), e));
            return null;
        }
    }

    /**
     * Adds a prepared template at the page origin; on graphics other than PdfGraphics2D it draws
     * nothing.
     */
    private static final class TemplatePainter implements ClipShape {
        private final PdfTemplate template;

        public TemplatePainter(PdfTemplate template) {
            this.template = template;
        }

        @Override
        public void paint(Graphics g) {
            if (g instanceof PdfGraphics2D) {
                ((PdfGraphics2D) g).getContentByte().addTemplate(template, 0, 0);
            }
        }
    }

    /**
     * Wraps the shape from the default rendering: with grouping switched on, it paints the shape
     * between the tag creator's layout marker and its page call, then paints the whole group again
     * in template-painting mode.
     */
    private static final class IsolatedLayoutPainter implements ClipShape {
        private final ClipShape delegate;
        private final PaintGroup box;

        private IsolatedLayoutPainter(ClipShape delegate, PaintGroup box) {
            this.delegate = delegate;
            this.box = box;
        }

        @Override
        public void paint(Graphics g) {
            if (g instanceof PdfGraphics2D) {
                PdfGraphics2D pdfGraphics = (PdfGraphics2D) g;
                TagCreator layoutPainterTagCreator = box.getView().getViewRoot().getTagCreator();
                if (layoutPainterTagCreator != null) {
                    layoutPainterTagCreator.drawMarker("Layout", null, pdfGraphics);
                }
                // The previous grouping state is saved so that it can be restored once the
                // delegate has painted.
                boolean wasGrouping = pdfGraphics.isGrouping();
                pdfGraphics.setGrouping(true);
                // Image paints skip the delegate's own painting: the image transform is
                // concatenated onto the current one, the image is drawn at its pixel size through
                // a CachedImage, and then the transform and the composite are restored in reverse
                // order.
                if (delegate instanceof RenderedImagePaint) {
                    // draw the image directly through a cached image
                    RenderedImagePaint imagePaint = (RenderedImagePaint) delegate;
                    AffineTransform transform = imagePaint.computeTransform(pdfGraphics);
                    java.awt.Composite c = imagePaint.applyComposite(pdfGraphics);
                    AffineTransform xform = pdfGraphics.getTransform();                    
                    pdfGraphics.transform(transform);
                    new CachedImage.ImageFactory(false, true, true, box.getView().getViewRoot())
                            .create(imagePaint.getImage(), null)
                            .draw(pdfGraphics, 0, 0, imagePaint.getImage().getWidth(), imagePaint.getImage().getHeight());
                    pdfGraphics.setTransform(xform);
                    imagePaint.restoreComposite(pdfGraphics, c);
                } else {
                    delegate.paint(pdfGraphics);
                }
                pdfGraphics.setGrouping(wasGrouping);
                if (layoutPainterTagCreator != null) {
                    layoutPainterTagCreator.drawPage(pdfGraphics);
                }
                // repaint the group in template painting mode
                pdfGraphics.setTemplatePainting(true);
                box.paint(pdfGraphics);
                pdfGraphics.setTemplatePainting(false);
            }            
        }
    }
    
    /**
     * Creates a template as large as the current page, with a transparency group of the given
     * isolation and a graphics state whose fill and stroke opacity both equal opacity and whose
     * blend mode comes from blendModeFor.
     */
    private static PdfTemplate createBlendTemplate(Graphics2D g2d, float opacity, short blendMode, boolean isolated) {
        PdfContentByte content = ((PdfGraphics2D) g2d).getContentByte();
        Rectangle pageSize = content.getPdfDocument().getPageSize();
        PdfTemplate template = content.createTemplate(pageSize.getWidth(), pageSize.getHeight());
        PdfTransparencyGroup group = new PdfTransparencyGroup();
        group.setIsolated(isolated);
        template.setGroup(group);
        PdfGState templateBlending = new PdfGState();
        templateBlending.setBlendMode(blendModeFor(blendMode));
        templateBlending.setFillOpacity(opacity);
        templateBlending.setStrokeOpacity(opacity);
        template.setGState(templateBlending);
        return template;
    }

    /**
     * Names for the four non-separable blend modes, returned by blendModeFor alongside the
     * PdfGState constants.
     */
    private static final PdfName hueName = new PdfName("Hue");
    private static final PdfName saturationName = new PdfName("Saturation");
    private static final PdfName colorName = new PdfName("Color");
    private static final PdfName luminosityName = new PdfName("Luminosity");
    // maps the group's blend mode to the PDF blend mode name, anything else is Normal
    private static PdfName blendModeFor(short blendMode) {
        // Codes 496 to 510 map in order onto the fifteen names below; any other code, such as the
        // 6 used for content templates, gives Normal.
        switch (blendMode) {
            case 496:
                return PdfGState.BM_MULTIPLY;
            case 497:
                return PdfGState.BM_SCREEN;
            case 498:
                return PdfGState.BM_OVERLAY;
            case 499:
                return PdfGState.BM_DARKEN;
            case 500:
                return PdfGState.BM_LIGHTEN;
            case 501:
                return PdfGState.BM_COLORDODGE;
            case 502:
                return PdfGState.BM_COLORBURN;
            case 503:
                return PdfGState.BM_HARDLIGHT;
            case 504:
                return PdfGState.BM_SOFTLIGHT;
            case 505:
                return PdfGState.BM_DIFFERENCE;
            case 506:
                return PdfGState.BM_EXCLUSION;
            case 507:
                return hueName;
            case 508:
                return saturationName;
            case 509:
                return colorName;
            case 510:
                return luminosityName;
            default:
                return PdfGState.BM_NORMAL;
        }
    }

}
