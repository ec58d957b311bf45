/*
 * Paints a start and an end marker on a rectangle. For each end whose marker type is one of the
 * recognised codes, it can draw a dashed edge line, a small label with the marker text, and a pair
 * of stacked triangles, filled or outlined. The setters store the types and text and raise the
 * dirty flag. When dirty is set, paint re-derives labels, fill and line flags in updateState; on
 * every call it picks the cached triangle shapes in updateShapes and draws them relative to the
 * bounds. The colour, stroke and font of the Graphics2D are saved before drawing and restored
 * afterwards.
 */
package com.dallator.xml.core.view.css;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

public class DecorationPainter {

    private static final Color DEFAULT_COLOR = Color.black;
    /**
     * One pixel wide, with dashes of 1 unit on and 3 off; used for the edge lines.
     */
    private static final Stroke DASHED_STROKE = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[]{1,3}, 0);
    private static final Font LABEL_FONT = new Font("sans-serif",Font.PLAIN, 6);

    /**
     * Starts true so that the first paint derives labels and flags; each setter sets it again.
     */
    private boolean dirty = true;
    /**
     * Triangle pairs built on first use and then reused for every later paint and for both ends.
     */
    private Shape lowerShape;
    private Shape upperShape;

    /**
     * The caller's graphics settings, held from saveGraphicsState until restoreGraphicsState
     * within one paint.
     */
    private Color savedColor;
    private Stroke savedStroke;
    private Font savedFont;

    private short startMarkerType;
    private short endMarkerType;

    /**
     * Painting area as grown by setBounds; getBounds returns this same instance.
     */
    private Rectangle bounds = new Rectangle() ;
    /**
     * Becomes the label of each recognised end; a null text makes hasStartMarker and hasEndMarker
     * false, so nothing is drawn.
     */
    private String markerText = "";

    private Shape startShape;
    private Shape endShape;
    private String startLabel;
    private String endLabel;
    private boolean startFilled;
    private boolean endFilled;
    private boolean drawStart;
    private boolean drawEnd;

    /**
     * States and shapes are resolved before the graphics settings are saved, and
     * restoreGraphicsState undoes every colour, stroke and font change made below. An end is drawn
     * only when both its label and its shape are non-null.
     */
    public void paint(final Graphics2D g, final BoxView boxView) {
        if( dirty ) {
            updateState();
        }
        updateShapes( g );
        saveGraphicsState(g);
        g.setColor(resolveColor(boxView));
        if( hasStartMarker() ) {
            if( drawStart ) {
                drawLine( g, true );
            }
            drawLabel( g, true );
            drawMarker( g, true, startShape );
        }
        if( hasEndMarker() ) {
            if( drawEnd ) {
                drawLine( g, false );
            }
            drawLabel( g, false );
            drawMarker( g, false, endShape );
        }
        restoreGraphicsState( g );
    }

    private Color resolveColor(final BoxView boxView) {
        final Color c = boxView.getViewRoot().getStyleRangeManager().getColor(boxView);
        return c != null ? c : DEFAULT_COLOR;
    }

    private void updateState() {
        // Ten codes are recognised, split into four groups by fill and by whether a dashed line is
        // drawn. Each of them takes the current marker text as its label. Any other code clears
        // the label, shape and line flag, so that end is skipped.
        switch (startMarkerType) {
            case 306:
            case 377:
            case 162:
            case 160:
                startLabel = markerText;
                startFilled = true;
                drawStart = true;
                break;

            case 408:
            case 409:
                startLabel = markerText;
                startFilled = false;
                drawStart = true;
                break;

            case 307:
            case 410:
                startLabel = markerText;
                startFilled = true;
                drawStart = false;
                break;

            case 411:
            case 412:
                startLabel = markerText;
                startFilled = false;
                drawStart = false;
                break;

            default:
                startShape = null;
                startLabel = null;
                drawStart = false;
                break;
        }

        // Same mapping as for the start end.
        switch( endMarkerType ) {
            case 306:
            case 377:
            case 162:
            case 160: {
                endLabel = markerText;
                endFilled = true;
                drawEnd = true;
                break;
            }
            case 408:
            case 409: {
                endLabel = markerText;
                endFilled = false;
                drawEnd = true;
                break;
            }
            case 307:
            case 410: {
                endLabel = markerText;
                endFilled = true;
                drawEnd = false;
                break;
            }
            case 411:
            case 412: {
                endLabel = markerText;
                endFilled = false;
                drawEnd = false;
                break;
            }
            default:
                endShape = null;
                endLabel = null;
                drawEnd = false;
                break;
        }
    }

    private void updateShapes(Graphics2D g) {
        // Runs on every paint, not only when dirty. The first six codes take the upper shape, the
        // last four take the lower shape, and unknown codes get no shape.
        switch( startMarkerType ) {
            case 306:
            case 377:
            case 162:
            case 160:
            case 408:
            case 409:
                startShape = getUpperShape( g );
                break;

            case 307:
            case 410:
            case 411:
            case 412:
                startShape = getLowerShape( g );
                break;

            default:
                startShape = null;
                break;
        }

        switch( endMarkerType ) {
            case 306:
            case 377:
            case 162:
            case 160:
            case 408:
            case 409:
                endShape = getUpperShape( g );
                break;

            case 307:
            case 410:
            case 411:
            case 412:
                endShape = getLowerShape( g );
                break;

            default:
                endShape = null;
                break;
        }
    }

    /**
     * The start line runs along the top edge of the grown bounds, the end line along the bottom
     * edge.
     */
    private void drawLine(final Graphics2D g, final boolean start ) {
        g.setStroke( DASHED_STROKE );
        if( start ) {
            g.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y);
        }
        else {
            g.drawLine(bounds.x, bounds.y + bounds.height, bounds.x + bounds.width, bounds.y + bounds.height);
        }
    }

    /**
     * Labels start 2 px right of the left edge. The start label's baseline sits 2 px above the top
     * edge, the end label's 5 px below the bottom edge.
     */
    private void drawLabel( final Graphics2D g, final boolean start ) {
        g.setFont(LABEL_FONT);
        if( start ) {
            if( startLabel != null ) {
                g.drawString(startLabel, bounds.x + 2, bounds.y - 2);
            }
        }
        else if( endLabel != null) {
            g.drawString(endLabel, bounds.x + 2, bounds.y + bounds.height + 5);
        }
    }

    /**
     * The shape is built around the origin, so translating it to the left end of the top or bottom
     * edge centres it vertically on that edge. It is always outlined, and it is also filled when
     * that end's filled flag is set.
     */
    private void drawMarker( final Graphics2D g, final boolean start, final Shape region ) {
        g.setStroke( new BasicStroke( 0.5f ) );
        final int x;
        final int y;
        if( start ) {
            x = bounds.x;
            y = bounds.y ;
        }
        else {
            x = bounds.x;
            y = bounds.y + bounds.height;
        }

        final Shape oShape = AffineTransform.getTranslateInstance( x, y ).createTransformedShape( region );
        g.draw( oShape );
        if(( start && startFilled ) || !start && endFilled ) {
            g.fill( oShape );
        }
    }

    private boolean hasStartMarker() {
        return startLabel != null && startShape != null;
    }

    private boolean hasEndMarker() {
        return endLabel != null && endShape != null;
    }

    /**
     * Copies the values into the held rectangle and grows it by 2 px above and 2 px below; for
     * example, (10, 20, 100, 30) becomes (10, 18, 100, 34).
     */
    public void setBounds( final Rectangle bounds ) {
        this.bounds.setBounds(bounds.x, bounds.y - 2, bounds.width, bounds.height + 4);
    }

    private Shape getUpperShape( Graphics2D g ) {
        if( upperShape == null ) {
            upperShape = createUpperShape( g );
        }
        return upperShape;
    }

    private Shape getLowerShape( Graphics2D g ) {
        if( lowerShape == null ) {
            lowerShape = createLowerShape( g );
        }
        return lowerShape;
    }

    /**
     * Worked with size 6: the down-pointing triangle spans x -12..-6 and y -3..3. The transform
     * translates first and then halves y, so that triangle lands at y 1..4 with its apex at 4. The
     * up-pointing one, shifted by -5, lands at y -4..-1 with its apex at -4. The result is two 3
     * px tall triangles pointing away from the anchor line, 6 to 12 px left of the anchor.
     */
    private Shape createUpperShape(Graphics2D g) {
        final int size = 6;
        final int textHeight = -size;
        final double offset = 5;
        final Shape triangle1 = createTriangle( g, false, size, textHeight );
        final Shape triangle2 = createTriangle( g, true, size, textHeight );
        final Area upper = new Area();
        final AffineTransform trafo = new AffineTransform();
        trafo.scale(1.0, 0.5);
        trafo.translate(0.0, offset);
        upper.add(new Area(trafo.createTransformedShape(triangle1)));
        final AffineTransform trafo2 = new AffineTransform();
        trafo2.scale(1.0, 0.5);
        trafo2.translate(0.0, -offset);
        upper.add(new Area(trafo2.createTransformedShape(triangle2)));
        return upper;
    }

    /**
     * Swaps the offsets of createUpperShape: the down-pointing triangle lands at y -4..-1 and the
     * up-pointing one at 1..4, so both apexes face the anchor line.
     */
    private Shape createLowerShape(Graphics2D g) {
        final int size = 6;
        final int textHeight = -size;
        final double offset = 5;
        final Shape triangle1 = createTriangle( g, false, size, textHeight );
        final Shape triangle2 = createTriangle( g, true, size, textHeight );
        final Area lower = new Area();
        final AffineTransform trafo = new AffineTransform();
        trafo.scale(1.0, 0.5);
        trafo.translate(0.0, -offset);
        lower.add(new Area(trafo.createTransformedShape(triangle1)));
        final AffineTransform trafo2 = new AffineTransform();
        trafo2.scale(1.0, 0.5);
        trafo2.translate(0.0, offset);
        lower.add(new Area(trafo2.createTransformedShape(triangle2)));
        return lower;
    }

    /**
     * Builds a triangle size wide and size tall whose right base corner is at x = angleToBase.
     * With up, the apex is at y -size/2 and the base at +size/2; otherwise the reverse. With size
     * 6 and -6, x spans -12..-6 and the apex is at -9.
     */
    private Shape createTriangle(final Graphics2D g, final boolean up, final int size, final int angleToBase) {
        final Polygon p = new Polygon();
        if( up ) {
            p.addPoint(angleToBase, size/2);
            p.addPoint(angleToBase - size, size/2);
            p.addPoint(angleToBase - size/2, -size/2);
        } else {
            p.addPoint(angleToBase, -size/2);
            p.addPoint(angleToBase - size, -size/2);
            p.addPoint(angleToBase - size/2, +size/2);
        }
        return p;
    }

    private void saveGraphicsState(final Graphics2D g) {
        savedColor = g.getColor();
        savedStroke = g.getStroke();
        savedFont = g.getFont();
    }

    private void restoreGraphicsState(final Graphics2D g) {
        g.setColor(savedColor);
        g.setStroke(savedStroke);
        g.setFont(savedFont);
    }

    public Rectangle getBounds() {
        return bounds;
    }

    boolean isBothEnds() {
        return endMarkerType == 2
                && startMarkerType == 2;
    }

    /**
     * Marks the state dirty so that the next paint re-derives the label and flags for this end.
     */
    public void setEndMarkerType(short endMarker) {
        endMarkerType = endMarker;
        dirty = true;
    }

    public void setStartMarkerType(short startMarker) {
        startMarkerType = startMarker;
        dirty = true;
    }

    public void setMarkerText(String text) {
        this.markerText = text;
        dirty = true;
    }
}
