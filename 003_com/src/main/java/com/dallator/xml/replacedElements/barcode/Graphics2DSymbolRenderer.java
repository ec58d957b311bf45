/*
 * Draws an Okapi barcode symbol onto a Java2D surface as filled shapes, optionally with prepared
 * text lines. The constructor only stores the target graphics, colour, text layout and placement
 * settings. Each call to render works on a copy of the graphics made with create(). It applies
 * rotation first, then scaling or a horizontal shift chosen by the scale mode. It then fills the
 * rectangles as one path, draws the glyph runs, fills the hexagons and fills the target rings,
 * offsetting every shape by the symbol's quiet zones.
 */
package com.dallator.xml.replacedElements.barcode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.List;

import com.dallator.xml.replacedElements.barcode.BarcodeElement.ScaleMode;
import com.dallator.xml.replacedElements.barcode.BarcodeReplacedElement.TextLayout2;
import com.dallator.xml.replacedElements.barcode.BarcodeReplacedElement.TextLine;

import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.graphics.Circle;
import uk.org.okapibarcode.graphics.Hexagon;
import uk.org.okapibarcode.graphics.Rectangle;
import uk.org.okapibarcode.output.SymbolRenderer;

public class Graphics2DSymbolRenderer implements SymbolRenderer {
    private Graphics2D graphics;
    private final Color color;
    private TextLayout2 textLayer;
    private ScaleMode renderMode;
    private double horizontalOffset;
    private double scale;
    private int rotation;
    /**
     * Used only when rotating, to move the rotated drawing back into view; for 90° it shifts by
     * this amount and for 180° it shifts both axes.
     */
    private float heightOffset;
    private float widthOffset;

    public Graphics2DSymbolRenderer(Graphics2D g2d, Color color, TextLayout2 textLayer, ScaleMode renderMode, double horizontalOffset, double scale, int rotation, float heightOffset, float widthOffset) {
        this.graphics = g2d;
        this.color = color;
        this.textLayer = textLayer;
        this.renderMode = renderMode;
        this.horizontalOffset = horizontalOffset;
        this.scale = scale;
        this.rotation = rotation;
        this.heightOffset = heightOffset;
        this.widthOffset = widthOffset;
    }

    @Override
    public void render(Symbol symbol) {
        int quietX = symbol.getQuietZoneHorizontal();
        int quietY = symbol.getQuietZoneVertical();

        // The transforms below then apply only to this copy, which is disposed at the end, so the
        // caller's graphics keep their own transform and colour.
        graphics = (Graphics2D) graphics.create();
        if (rotation != 0) {
            switch (rotation) {
                case 90: {
                    graphics.rotate(Math.PI / 2);
                    // This translate runs after rotate, so it acts in the rotated coordinate
                    // system.
                    graphics.translate(0, -heightOffset);
                    break;
                }
                case 180: {
                    graphics.rotate(Math.PI);
                    graphics.translate(-heightOffset, -widthOffset);
                    break;
                }
                case 270: {
                    graphics.rotate((Math.PI * 3.0d) / 2.0d);
                    graphics.translate(-widthOffset, 0);
                    break;
                }
                // Any rotation other than 90, 180 or 270 leaves the drawing unrotated.
                default: {
                    break;
                }
            }
        }

        switch (renderMode) {
            case SCALE:
            case SCALE_WITH_LARGER_DEFAULT:
            case MAXICODE:
            case SWISS_QR: {
                // Uniform scaling affects every shape and text drawn afterwards in these modes.
                graphics.scale(scale, scale);
                break;
            }
            case SCALE_1D_BARCODE:
            case HORIZONTAL_EXTEND: {
                // In these modes the graphics are not scaled; only the rectangle path is stretched
                // horizontally further down.
                graphics.translate(horizontalOffset, 0);
                break;
            }
            case NONE: {
                break;
            }
            default: {
                throw new IllegalStateException("Unknown RenderMode: " + renderMode.toString());
            }
        }
        graphics.setColor(color);
        Path2D.Double path = new Path2D.Double();
        // All rectangles go into one path and are filled once, and fill closes each open subpath.
        // For example, r.x=2 with quietX=10 starts that bar at x=12.
        for (Rectangle r : symbol.getRectangles()) {
            double x = r.x + quietX;
            double y = r.y + quietY;
            double w = r.width;
            double h = r.height;
            path.moveTo(x, y);
            path.lineTo(x + w, y);
            path.lineTo(x + w, y + h);
            path.lineTo(x, y + h);
        }
        if (renderMode == ScaleMode.SCALE_1D_BARCODE || renderMode == ScaleMode.HORIZONTAL_EXTEND) {
            // Scales x by scale and leaves y unchanged: with scale 2, a bar from x=12 to 15
            // becomes 24 to 30. Hexagons and circles do not get this stretch.
            AffineTransform tx = AffineTransform.getScaleInstance(scale, 1);
            path.transform(tx);
        }
        graphics.fill(path);

        if (textLayer != null) {
            for (TextLine run : textLayer.parts) {
                // The x position comes from computeTextX using the same scale; the y position is
                // the text box's y.
                graphics.drawGlyphVector(run.glyphs, BarcodeReplacedElement.computeTextX(run, (float)scale), (float) run.textBox.y);
            }
        }

        for (Hexagon hexagon : symbol.getHexagons()) {
            Path2D.Double hp = new Path2D.Double();
            // Each hexagon has six vertices, indices 0 to 5, and fill closes the shape back to
            // vertex 0.
            hp.moveTo(hexagon.getX(0) + quietX, hexagon.getY(0) + quietY);
            for (int i = 1; i < 6; i++) {
                hp.lineTo(hexagon.getX(i) + quietX, hexagon.getY(i) + quietY);
            }
            graphics.fill(hp);
        }

        // Target circles come in pairs: each outer circle minus the following inner one forms a ring
        List<Circle> target = symbol.getTarget();
        // The loop condition drops a last circle that has no partner.
        for (int i = 0; i + 1 < target.size(); i += 2) {
            Ellipse2D.Double outer = toEllipse(target.get(i), quietX, quietY);
            Ellipse2D.Double inner = toEllipse(target.get(i + 1), quietX, quietY);
            Area donut = new Area(outer);
            donut.subtract(new Area(inner));
            graphics.fill(donut);
        }

        graphics.dispose();
    }

    /**
     * Turns a centre-and-radius circle into its bounding box. For example, centre 20, radius 5 and
     * quiet zone 4 give x=19 and width 10.
     */
    private static Ellipse2D.Double toEllipse(Circle circle, int quietX, int quietY) {
        double x = quietX + circle.centreX - circle.radius;
        double y = quietY + circle.centreY - circle.radius;
        double width = circle.radius * 2;
        double height = circle.radius * 2;
        return new Ellipse2D.Double(x, y, width, height);
    }
}
