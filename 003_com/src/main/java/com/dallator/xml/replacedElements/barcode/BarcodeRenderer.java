/*
 * Draws an Okapi Barcode symbol into a Graphics2D in a single colour, applying the placement its
 * Barcode.RenderMode asks for. render works on a child graphics context and first sets up scaling
 * or translation. It then fills all bar rectangles as one path, draws any pre-laid-out text runs,
 * and finally fills hexagons and ring-shaped targets, offsetting every shape by the symbol's quiet
 * zones.
 */
package com.dallator.xml.replacedElements.barcode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import uk.org.okapibarcode.backend.Hexagon;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.output.SymbolRenderer;

public class BarcodeRenderer implements SymbolRenderer {

    private Graphics2D graphics;

    private final Color color;

    private BarcodeElement.TextLayout2 textLayout;

    private Barcode.RenderMode renderMode;

    private double offsetX;

    private double scale;

    /**
     * offsetX is used only by the horizontally stretched modes; scale applies either to the whole
     * context or only to bar x coordinates, depending on renderMode.
     */
    public BarcodeRenderer(Graphics2D graphics, Color color, BarcodeElement.TextLayout2 textLayout, Barcode.RenderMode renderMode, double offsetX, double scale) {
        this.graphics = graphics;
        this.color = color;
        this.textLayout = textLayout;
        this.renderMode = renderMode;
        this.offsetX = offsetX;
        this.scale = scale;
    }

    @Override
    public void render(Symbol symbol) {
        boolean zoom = scale > 2;
        int xQzone = symbol.getQuietZoneHorizontal();
        int yQzone = symbol.getQuietZoneVertical();
        // The child context keeps the scale and translate calls below off the caller's Graphics2D;
        // it is disposed at the end of render.
        graphics = (Graphics2D) graphics.create();
        switch (renderMode) {
            case SCALE:
            case SCALE_WITH_LARGER_DEFAULT:
            case MAXICODE:
                graphics.scale(scale, scale);
                break;
            case NONE:
                break;
            case HORIZONTAL_EXTEND:
            case SCALE_1D_BARCODE:
                graphics.translate(offsetX, 0);
                break;
            default:
                throw new IllegalStateException("Unknown RenderMode: " + renderMode.toString());
        }
        // render barcode
        graphics.setColor(color);
        final Path2D.Double barcodePath = new Path2D.Double();
        for (final Rectangle2D.Double rect : symbol.getRectangles()) {
            final double x = rect.x + xQzone;
            final double y = rect.y + yQzone;
            final double w = rect.width;
            final double h = rect.height;
            // Each rectangle becomes an open four-point subpath; fill closes it implicitly, so all
            // bars are painted in one call.
            barcodePath.moveTo(x, y);
            barcodePath.lineTo(x + w, y);
            barcodePath.lineTo(x + w, y + h);
            barcodePath.lineTo(x, y + h);
        }
        // In these modes scale stretches x only. For example, a bar at x 10 with width 2, a quiet
        // zone of 5 and scale 3 spans 45 to 51 (plus offsetX), while heights are unchanged and
        // hexagons and targets are only translated.
        if (renderMode == Barcode.RenderMode.SCALE_1D_BARCODE || renderMode == Barcode.RenderMode.HORIZONTAL_EXTEND) {
            barcodePath.transform(AffineTransform.getScaleInstance(scale, 1));
        }
        graphics.fill(barcodePath);

        // render text
        if (textLayout != null) {
            for (final BarcodeElement.TextRun run : textLayout.runs) {
                graphics.drawGlyphVector(run.glyphs, BarcodeElement.computeRunX(run, (float)scale), (float)run.textBox.y);
            }
        }

        for (final Hexagon hexagon : symbol.getHexagons()) {
            final Path2D.Double hexPath = new Path2D.Double();
            hexPath.moveTo(hexagon.pointX[0] + xQzone, hexagon.pointY[0] + yQzone);
            for (int i = 1; i < 6; i++) {
                hexPath.lineTo(hexagon.pointX[i] + xQzone, hexagon.pointY[i] + yQzone);
            }
            graphics.fill(hexPath);
        }

        final List<?> target = symbol.getTarget();
        // Targets arrive as outer and inner ellipse pairs; each pair is filled as a ring by
        // subtracting the inner area, and an unpaired last entry is skipped.
        for (int i = 0; i + 1 < target.size(); i += 2) {
            Ellipse2D.Double outer = (Ellipse2D.Double)target.get(i);
            Ellipse2D.Double inner = (Ellipse2D.Double)target.get(i + 1);
            Area a = new Area(translateEllipse(outer, xQzone, yQzone));
            a.subtract(new Area(translateEllipse(inner, xQzone, yQzone)));
            graphics.fill(a);
        }

        graphics.dispose();
    }

    private static Ellipse2D.Double translateEllipse(Ellipse2D.Double ellipse, int xQzone, int yQzone) {
        double x = ellipse.x + xQzone;
        double y = ellipse.y + yQzone;
        double w = ellipse.width;
        double h = ellipse.height;
        return new Ellipse2D.Double(x, y, w, h);
    }

}
