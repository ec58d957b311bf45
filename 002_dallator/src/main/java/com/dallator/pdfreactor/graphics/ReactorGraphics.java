/*
 * Draws Java2D output into PDF content. AWT colors and paints become PDF colors, patterns and
 * shadings wherever this class can express them, and anything it cannot express goes to the
 * inherited handling. A GraphicsFactory holds the content, the font mapper, and the font and image
 * caches, which every graphics it creates, derives or clones shares. Colors given to setPaint and
 * setBackground are converted by toPdfColor and interned in a static cache, while the original
 * objects are kept for the getters. Transparency is applied through graphics states cached per
 * alpha value from 0 to 255.
 */
package com.dallator.pdfreactor.graphics;

import com.dallator.apache.batik.gvt.PatternPaint;
import com.dallator.lowagie.text.BadElementException;
import com.dallator.lowagie.text.Image;
import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.lowagie.text.pdf.CMYKColor;
import com.dallator.lowagie.text.pdf.ExtendedColor;
import com.dallator.lowagie.text.pdf.FontMapper;
import com.dallator.lowagie.text.pdf.GrayColor;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfEncodings;
import com.dallator.lowagie.text.pdf.PdfGState;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.lowagie.text.pdf.PdfPatternPainter;
import com.dallator.lowagie.text.pdf.PdfShading;
import com.dallator.lowagie.text.pdf.PdfShadingPattern;
import com.dallator.lowagie.text.pdf.PdfSpotColor;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.lowagie.text.pdf.SpotColor;
import com.dallator.util.WeakCanonicalSet;
import com.dallator.util.awt.color.ColorConversions;
import com.dallator.util.awt.color.SpotColorSpace;
import com.dallator.xml.core.view.css.decoration.DecorationSettings;
import com.dallator.xml.core.view.css.decoration.TextBlock;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Graphics2D implementation for PDFreactor.
 */
public class ReactorGraphics extends PdfGraphics2D {

    /**
     * Holds what the graphics of one factory share: the target content, the font mapper, a map for
     * WinAnsi base fonts, a map for fonts in other encodings, and per-image caches. The image
     * caches are keyed weakly by the AWT image, so an entry can go once its image is no longer
     * referenced elsewhere.
     */
    public static class GraphicsFactory {
        private PdfContentByte content;
        private FontMapper fontMapper;
        private HashMap baseFonts;
        private HashMap fallbackFonts;
        private Map imageCaches;

        public GraphicsFactory(PdfContentByte content, FontMapper fontMapper) {
            this.content = content;
            this.fontMapper = fontMapper;
            baseFonts = new HashMap();
            fallbackFonts = new HashMap();
            imageCaches = new WeakHashMap();
        }

        /**
         * Makes a top-level graphics over the factory's own content. Subclasses change the
         * concrete type by overriding createGraphics, which derive also uses.
         */
        public final ReactorGraphics create2(float width, float height) {
            return createGraphics(content, width, height);
        }

        protected ReactorGraphics createGraphics(PdfContentByte content, float width, float height) {
            return new ReactorGraphics(this, content, width, height);
        }
    }

    protected GraphicsFactory factory;

    /**
     * This set is static, so every ReactorGraphics interns its converted colors into the same set.
     */
    private static final WeakCanonicalSet colorCache = new WeakCanonicalSet();

    /**
     * These keep the color and paint as they were passed in. The superclass receives converted PDF
     * colors, so the getters return these fields instead.
     */
    private Color background;
    private Paint paint;
    private final DecorationSettings textRenderer = new DecorationSettings(null);

    /**
     * When true, setUnknownPaint skips its own pattern and gradient handling and hands every
     * unknown paint to the superclass.
     */
    public boolean fallbackPaint = false;

    /**
     * Used by createPdfGraphics2D. An instance made this way has no factory until
     * applyPdfGraphicsConfig or create sets one.
     */
    protected ReactorGraphics() {
    }

    protected ReactorGraphics(GraphicsFactory factory, PdfContentByte content, float width, float height) {
        super(content, width, height, factory.fontMapper, false, false, 0.0f);
        this.factory = factory;
        // Points the inherited font cache at the factory's map, so all graphics of one factory
        // share their WinAnsi fonts and the lock taken in getCachedBaseFont.
        this.baseFonts = factory.baseFonts;
    }

    /**
     * Creates a graphics on other content, such as a pattern cell, through the factory and copies
     * this graphics' configuration onto it. setUnknownPaint uses this to draw pattern tiles.
     */
    public final ReactorGraphics derive(PdfContentByte content, float width, float height) {
        ReactorGraphics gfx = factory.createGraphics(content, width, height);
        applyPdfGraphicsConfig(gfx);
        return gfx;
    }

    @Override
    protected void applyPdfGraphicsConfig(PdfGraphics2D g2d) {
        super.applyPdfGraphicsConfig(g2d);
        // Copies this factory onto the target, so a graphics made by createPdfGraphics2D gets one
        // too.
        ((ReactorGraphics) g2d).factory = this.factory;
    }

    @Override
    protected PdfGraphics2D createPdfGraphics2D() {
        return new ReactorGraphics();
    }

    @Override
    public Graphics create() {
        ReactorGraphics gfx = (ReactorGraphics) super.create();
        // Keeps the copy on the same factory so that it shares the font and image caches.
        gfx.factory = this.factory;
        return gfx;
    }

    @Override
    public void drawString(AttributedCharacterIterator iter, float x, float y) {
        // Text is laid out and drawn by a TextBlock from the decoration settings rather than by
        // the inherited string drawing. The block paints itself back onto this graphics at (x, y).
        final TextBlock textBlock = textRenderer.createTextBlock();
        textBlock.setText(iter);
        textBlock.setFontRenderContext(getFontRenderContext());
        textBlock.setX(x);
        textBlock.setY(y);
        textBlock.paint(this);
    }

    public AbstractFontMapper getFontMapper() {
        // This cast throws ClassCastException when the mapper given to the factory is not an
        // AbstractFontMapper; getCachedBaseFont relies on the same cast.
        return (AbstractFontMapper) fontMapper;
    }

    /**
     * Fonts for the WinAnsi encoding are cached in the shared base font map, all others in the
     * factory's separate map.
     */
    @Override
    protected BaseFont getCachedBaseFont(Font f, String enc) {
        // The lock is on the shared map even when the fallback map is used, so one lock guards
        // both maps across every graphics of the factory.
        synchronized (baseFonts) {
            final boolean win = PdfEncodings.isWinAnsiEncoding(enc);
            HashMap lookup = win ? baseFonts : factory.fallbackFonts;
            // Fonts are keyed by font name only, so each map holds one BaseFont per name whatever
            // the exact encoding. WinAnsi fonts are requested with noEmbed true, and all others
            // with false.
            BaseFont bf = (BaseFont) lookup.get(f.getFontName());
            if (bf == null) {
                bf = ((AbstractFontMapper) fontMapper).toPdfFont(f, win);
                lookup.put(f.getFontName(), bf);
            }
            return bf;
        }
    }

    @Override
    protected Image getImageInstance(java.awt.Image img, java.awt.Color c, boolean interpolation, boolean useImageMask)
            throws BadElementException, IOException {
        // Looks up the cache for this image, then the entry for this color and flag pair. Only on
        // a miss is the superclass asked to build the PDF image, and the result is stored so that
        // drawing the same image again with the same color and flags reuses one instance.
        ImageCache cache = (ImageCache) factory.imageCaches.get(img);
        Image pdfImage = null;
        if (cache != null) {
            pdfImage = cache.get(c, interpolation, useImageMask);
        } else {
            cache = new ImageCache();
            factory.imageCaches.put(img, cache);
        }
        if (pdfImage == null) {
            pdfImage = super.getImageInstance(img, c, interpolation, useImageMask);
            cache.put(pdfImage, c, interpolation, useImageMask);
        }
        return pdfImage;
    }

    /**
     * Holds one color-keyed map for each of the four combinations of interpolation and image mask;
     * each map is created on its first put.
     */
    private static final class ImageCache {
        private final Map[] caches = {null, null, null, null};

        private int cacheIndex(boolean interpolation, boolean useImageMask) {
            // Encodes the two flags as bits: the mask adds 1 and interpolation adds 2, so
            // interpolation true with no mask gives index 2.
            if (interpolation) {
                return useImageMask ? 3 : 2;
            } else {
                return useImageMask ? 1 : 0;
            }
        }

        Image get(Color c, boolean interpolation, boolean useImageMask) {
            final Map cache = caches[cacheIndex(interpolation, useImageMask)];
            return cache != null ? (Image) cache.get(c) : null;
        }

        Image put(Image image, Color c, boolean interpolation, boolean useImageMask) {
            Image result = get(c, false, useImageMask);
            Map cache = caches[cacheIndex(interpolation, useImageMask)];
            if (cache == null) {
                cache = new HashMap();
                caches[cacheIndex(interpolation, useImageMask)] = cache;
            }
            cache.put(c, image);
            return result;
        }
    }

    @Override
    public Color getBackground() {
        return background;
    }

    @Override
    public void setBackground(Color bg) {
        // This is an identity check, so an equal but distinct Color is converted again. The
        // unconverted color is kept for getBackground.
        if (background != bg) {
            super.setBackground(toPdfColor(bg));
            background = bg;
        }
    }

    @Override
    public Color getColor() {
        // Gradients and patterns have no single color, so defaultColor is reported for them (black
        // unless a subclass overrides it).
        if (paint instanceof Color) {
            return (Color) paint;
        } else {
            return defaultColor();
        }
    }

    protected Color defaultColor() {
        return Color.BLACK;
    }

    // --- Alpha ---

    public int setAlpha(int alpha, boolean fill) {
        // Returns the previous alpha so the caller can restore it. A value outside 0 to 255, or
        // one equal to the current alpha, changes nothing. Each alpha has one PdfGState per mode,
        // built on first use; alpha 128 gives an opacity of 128/255, about 0.502.
        int current = fill ? currentFillGState : currentStrokeGState;
        if (alpha != current && alpha >= 0 && alpha <= 255) {
            PdfGState gstate;
            if (fill) {
                gstate = fillGState[alpha];
                if (gstate == null) {
                    gstate = new PdfGState();
                    gstate.setFillOpacity(alpha / 255f);
                    fillGState[alpha] = gstate;
                }
                currentFillGState = alpha;
            } else {
                gstate = strokeGState[alpha];
                if (gstate == null) {
                    gstate = new PdfGState();
                    gstate.setStrokeOpacity(alpha / 255f);
                    strokeGState[alpha] = gstate;
                }
                currentStrokeGState = alpha;
            }
            // The graphics state is written to the content stream only when the alpha actually
            // changes.
            getContent().setGState(gstate);
        }
        return current;
    }

    // --- Paint ---

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public void setPaint(Paint paint) {
        // A null paint or the same instance is ignored. Only Color instances are converted; other
        // paints reach the superclass unchanged, and getPaint returns the paint as it was passed.
        if (paint != null && this.paint != paint) {
            Paint op = paint;
            if (paint instanceof Color) {
                op = toPdfColor((Color) paint);
            }
            super.setPaint(op);
            this.paint = paint;
        }
    }

    /**
     * Converts colors to PDF colors and returns a canonical instance of the result.
     */
    protected Color toPdfColor(Color color) {
        // ExtendedColor instances, and color spaces not handled below, pass through unconverted.
        // The result is then interned, so equal colors share one instance.
        Color result = color;

        if (result != null && !(result instanceof ExtendedColor)) {
            ColorSpace space = result.getColorSpace();
            switch (space.getType()) {
                case ColorSpace.TYPE_GRAY:
                    assert space.getNumComponents() == 1;
                    // For gray, the single component is used as the gray level.
                    result = new GrayColor(result.getColorComponents(null)[0]);
                    break;
                case ColorSpace.TYPE_CMYK:
                    // fall through: we need to check for 3 or 4 components
                case ColorSpace.TYPE_CMY: {
                    // A four-element array receives three or four components. For a
                    // three-component space the fourth element stays 0, and cmyToCmyk then
                    // converts the array in place.
                    float[] cmyka = result.getColorComponents(new float[4]);
                    if (space.getNumComponents() == 3) {
                        assert cmyka[3] == 0f;
                        ColorConversions.cmyToCmyk(cmyka);
                    }
                    result = new CMYKColor(cmyka[0], cmyka[1], cmyka[2], cmyka[3]);
                    break;
                }
                // type of the spot color space
                case 2147482647:
                    // The spot name and its alternate color, which is itself converted
                    // recursively, define the PDF spot color, and the first component is the tint.
                    SpotColorSpace spotSpace = (SpotColorSpace) space;
                    result = new SpotColor(
                            new PdfSpotColor(
                                    spotSpace.getName(),
                                    toPdfColor(spotSpace.getAlternateColor())
                            ),
                            result.getColorComponents(null)[0]);
                    break;
            }
        }

        return (Color) colorCache.intern(result);
    }

    @Override
    protected void setUnknownPaint(Paint paint, boolean stroke, double sx, double sy, boolean checkTransform) {
        // start from full opacity
        setAlpha(255, checkTransform);

        if (fallbackPaint) {
            super.setUnknownPaint(paint, stroke, sx, sy, checkTransform);
        } else if (paint instanceof PatternPaint) {
            // Renders the pattern's graphics node once into a pattern cell the size of the pattern
            // rectangle, then places the cell on the page with a matrix. Any exception falls back
            // to the superclass.
            PdfContentByte cb = getContent();
            try {
                PatternPaint pattern = (PatternPaint) paint;
                Rectangle2D patternBounds = pattern.getPatternRect();
                double x = patternBounds.getX();
                double y = patternBounds.getY();
                float w = (float) patternBounds.getWidth();
                float h = (float) patternBounds.getHeight();
                PdfPatternPainter pattPainter = cb.createPattern(w, h);
                Graphics2D psg2d = derive(pattPainter, w, h);
                if (x != 0 || y != 0) {
                    // Moves the rectangle's origin to the cell origin. A rectangle at (10, 20) is
                    // drawn shifted by (-10, -20) so it starts at the cell corner, and
                    // computePageMatrix receives x and y for the placement.
                    psg2d.translate(-x, -y);
                }
                pattern.getGraphicsNode().paint(psg2d);
                psg2d.dispose();

                double[] matrix = PdfPaintUtil.computePageMatrix(this, cb, x, y, 1, 1);
                pattPainter.setPatternMatrix(
                        (float) matrix[0], (float) matrix[1], (float) matrix[2], (float) matrix[3], (float) matrix[4], (float) matrix[5]);

                if (checkTransform) {
                    cb.setPatternFill(pattPainter);
                } else {
                    cb.setPatternStroke(pattPainter);
                }
            } catch (Exception ex) {
                super.setUnknownPaint(paint, stroke, sx, sy, checkTransform);
            }
        } else if (paint instanceof MultipleGradientPaint) {
            MultipleGradientPaint mgPaint = (MultipleGradientPaint) paint;
            // fall back if the stops differ in alpha: a shading cannot carry
            // a separate transparency per stop.
            int alpha = -1;
            // Stops with alpha 255, 255 and 128 fail at the third stop and fall back. With no
            // stops, alpha stays -1, which setAlpha then ignores.
            for (Color stop : mgPaint.getColors()) {
                if (alpha < 0) {
                    alpha = stop.getAlpha();
                } else if (alpha != stop.getAlpha()) {
                    super.setUnknownPaint(mgPaint, stroke, sx, sy, checkTransform);
                    return;
                }
            }
            // if the stops all have the same alpha value, we can render by ignoring it for
            // the gradient and applying it as a gsAlpha instead.
            setAlpha(alpha, checkTransform);

            PdfShading shading = null;
            PdfContentByte canvas = getContent();
            PdfWriter writer = canvas.getPdfWriter();
            // Maps the paint's own transform into page space. The result becomes the shading
            // pattern matrix, and it also measures radial repeats.
            AffineTransform transform = PdfPaintUtil.createPageTransform(this, mgPaint.getTransform());
            if (paint instanceof LinearGradientPaint) {
                try {
                    LinearGradientPaint lPaint = (LinearGradientPaint) paint;
                    switch (lPaint.getCycleMethod()) {
                        case NO_CYCLE:
                            shading = PdfPaintUtil.createLinearShading(lPaint, writer);
                            break;
                        case REPEAT:
                            // The repeat length is measured after the current transform and
                            // compared with the page diagonal. A repeat that falls below the
                            // threshold goes to the superclass; otherwise countSteps, from the
                            // same two lengths, gives the step count for the repeated shading.
                            double gradientLen = distance(lPaint.getStartPoint(), lPaint.getEndPoint());
                            double pageDiagonal = getPageDiagonal();
                            if (PdfPaintUtil.isBelowThreshold(gradientLen, pageDiagonal)) {
                                super.setUnknownPaint(lPaint, stroke, sx, sy, checkTransform);
                                return;
                            }
                            shading = PdfPaintUtil.createRepeatedLinearShading(lPaint,
                                    PdfPaintUtil.countSteps(gradientLen, pageDiagonal), writer);
                            break;
                        default:
                            super.setUnknownPaint(lPaint, stroke, sx, sy, checkTransform);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    super.setUnknownPaint(paint, stroke, sx, sy, checkTransform);
                }
            } else if (paint instanceof RadialGradientPaint) {
                try {
                    RadialGradientPaint rPaint = (RadialGradientPaint) paint;
                    switch (rPaint.getCycleMethod()) {
                        case NO_CYCLE:
                            shading = PdfPaintUtil.createRadialShading(rPaint, writer);
                            break;
                        case REPEAT:
                            // Radial repeats are measured by their radius under the page transform
                            // rather than by the distance between two points.
                            double transformedRadius = PdfPaintUtil.measureTransformedRadius(rPaint, transform);
                            double pageDiagonal = getPageDiagonal();
                            if (PdfPaintUtil.isBelowThreshold(transformedRadius, pageDiagonal)) {
                                super.setUnknownPaint(rPaint, stroke, sx, sy, checkTransform);
                                return;
                            }
                            shading = PdfPaintUtil.createRepeatedRadialShading(rPaint,
                                    PdfPaintUtil.countSteps(transformedRadius, pageDiagonal), writer);
                            break;
                        default:
                            super.setUnknownPaint(rPaint, stroke, sx, sy, checkTransform);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    super.setUnknownPaint(paint, stroke, sx, sy, checkTransform);
                }
            }

            // A built shading is wrapped in a pattern whose matrix is the page transform, and it
            // becomes the fill or the stroke. With no shading, the paint goes to the inherited
            // handling.
            if (shading != null) {
                PdfShadingPattern pdfPattern = new PdfShadingPattern(shading);
                double[] p = new double[6];
                transform.getMatrix(p);
                pdfPattern.setMatrix(new float[]{
                        (float) p[0], (float) p[1], (float) p[2], (float) p[3], (float) p[4], (float) p[5]
                });
                if (checkTransform) {
                    canvas.setShadingFill(pdfPattern);
                } else {
                    canvas.setShadingStroke(pdfPattern);
                }
            } else {
                super.setUnknownPaint(mgPaint, stroke, sx, sy, checkTransform);
            }
        } else {
            super.setUnknownPaint(paint, stroke, sx, sy, checkTransform);
        }
    }

    /**
     * Returns the length of the diagonal of the document's page size; a 595 by 842 page gives
     * about 1031.
     */
    private double getPageDiagonal() {
        return Math.sqrt(
                Math.pow(getContent().getPdfDocument().getPageSize().getHeight(), 2) +
                        Math.pow(getContent().getPdfDocument().getPageSize().getWidth(), 2));
    }

    private double distance(Point2D point1, Point2D point2) {
        // Both points first go through the current graphics transform. With a scale of 2, the
        // points (0, 0) and (3, 4), which are 5 apart, give a distance of 10.
        Point2D p1 = getTransform().transform(point1, null);
        Point2D p2 = getTransform().transform(point2, null);
        return Math.sqrt(Math.pow(p2.getY() - p1.getY(), 2) + Math.pow(p2.getX() - p1.getX(), 2));
    }

    public void setFallbackPaint(boolean fallbackPaint) {
        this.fallbackPaint = fallbackPaint;
    }
}
