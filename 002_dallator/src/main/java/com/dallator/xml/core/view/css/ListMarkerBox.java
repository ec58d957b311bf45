/*
 * Builds a list marker box that draws its bullet as vector graphics. create maps the item's marker
 * string to one of seven shapes, and the chosen shape serves as the box's image. Each shape is
 * drawn on a square grid sized from the font. drawMarker scales that grid to the requested width
 * and height and draws on a copy of the graphics, so the caller's colour, stroke and transform
 * stay as they were.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.raster.GenericBox;
import com.dallator.xml.core.view.css.raster.LoadedImage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

public class ListMarkerBox extends GenericBox {

    /**
     * Shared geometry and drawing for every marker shape; the image is reported as loaded and
     * scalable with nothing to fetch.
     */
    private static abstract class BaseMarker implements LoadedImage {
        protected final int size;
        protected final int innerSize;
        protected final int offset;
        protected final int dotSize;
        protected final Color color;
        protected final float strokeWidth;

        public BaseMarker(final BoxView markerBox) {
            final float fontSize = markerBox.getViewRoot().getCssPixel( markerBox.getFontData().getFontSize() );
            // With a 16 px CSS font: size = round(10.24) = 10, dotSize = round(3.33) = 3,
            // innerSize = 7, offset = 7/2 = 3, and the stroke is 0.64 wide. A dot then covers x
            // 7..10 and y 3..6, flush with the right edge.
            size = Math.round(0.64f * fontSize);
            dotSize = Math.round(size/3f);
            innerSize = size - dotSize;
            offset = innerSize / 2;
            color = markerBox.getListItemMarker().getColor();
            strokeWidth = fontSize/25f;
        }

        @Override
        public boolean isLoaded() {
            return true;
        }

        @Override
        public boolean isScalable() {
            return true;
        }

        @Override
        public int getWidth() {
            return size;
        }

        @Override
        public int getHeight() {
            return size;
        }

        @Override
        public void drawMarker(Graphics2D g, float x, float y, float width, float height) {
            // Scaling by width/size and height/size maps the size×size grid onto the target; for
            // example, size 10 drawn at 20×20 doubles every coordinate, stroke width included.
            final Graphics2D copy = (Graphics2D) g.create();
            copy.setColor( color );
            final AffineTransform trafo = AffineTransform.getTranslateInstance( x, y );
            trafo.scale( (double) width / getWidth(), (double) height / getHeight() );
            copy.transform( trafo );
            copy.setStroke( new BasicStroke( strokeWidth ));
            drawShape( copy );
        }

        protected abstract void drawShape( Graphics2D g );
    }

    private static final class DiscMarker extends BaseMarker {
        public DiscMarker(final BoxView markerBox) {
            super(markerBox);
        }

        @Override
        protected void drawShape(final Graphics2D g) {
            g.fillOval( innerSize, offset, dotSize, dotSize );
        }
    }

    private static final class CircleMarker extends BaseMarker {
        public CircleMarker(final BoxView markerBox) {
            super(markerBox);
        }

        @Override
        protected void drawShape(final Graphics2D g) {
            g.drawOval( innerSize, offset, dotSize, dotSize );
        }
    }

    private static final class SquareMarker extends BaseMarker {
        public SquareMarker(final BoxView markerBox) {
            super( markerBox );
        }

        @Override
        protected void drawShape(final Graphics2D g) {
            g.fillRect( innerSize, offset, dotSize, dotSize );
        }
    }

    private static final class OpenSquareMarker extends BaseMarker {
        public OpenSquareMarker(final BoxView markerBox) {
            super( markerBox );
        }

        @Override
        protected void drawShape(final Graphics2D g) {
            // Starts at offset on both axes and runs to the far edge; with size 10 it spans 3..10.
            g.drawRect(offset, offset, size - offset, size - offset);
        }
    }

    private static final class CheckMarker extends BaseMarker {
        public CheckMarker(final BoxView markerBox) {
            super(markerBox);
        }

        @Override
        protected void drawShape(final Graphics2D g) {
            // Doubles the width and uses round caps and joins for the tick.
            g.setStroke(new BasicStroke( strokeWidth * 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ));
            final Path2D shape = new Path2D.Double(  );

            // size/4 and size/3 use integer division. With size 10 the tick goes from (2, 6)
            // through control point (3, 6.6) down to (5, 10), then through control point (8, 1) up
            // to the top-right corner (10, 0).
            shape.moveTo( size/4, offset + dotSize);
            shape.quadTo(size/3, offset + dotSize*1.2, size/2, size);
            shape.quadTo( size * 0.8, size * 0.1, size, 0.0);

            g.draw( shape );
        }
    }

    private static final class DiamondMarker extends BaseMarker {
        public DiamondMarker(final BoxView markerBox) {
            super(markerBox);
        }

        @Override
        protected void drawShape( final Graphics2D g ) {
            // Translating to the dot square's centre, rotating 45°, scaling by 1.3 and translating
            // back turns that square about its own centre into an enlarged diamond; with size 10
            // the centre is (8, 4).
            g.translate( innerSize + dotSize /2 , offset + dotSize/2 );
            g.rotate(Math.PI / 4);
            g.scale( 1.3, 1.3 );
            g.translate( -( innerSize + dotSize /2 ), -(offset + dotSize/2) );
            g.fillRect( innerSize, offset, dotSize, dotSize );
        }
    }

    private static final class DashMarker extends BaseMarker {
        public DashMarker(final BoxView markerBox) {
            super(markerBox);
        }

        @Override
        protected void drawShape(final Graphics2D g) {
            // Draws a line across the full width at y = offset + dotSize, which is 6 for size 10.
            g.drawLine(0, offset + dotSize, size, offset + dotSize);
        }
    }

    public static ListMarkerBox create( final BoxView markerBox ) {
        // Compared exactly against seven strings; any other or null string leaves the marker null
        // and create returns null, so callers must handle getting no box.
        final String s = markerBox.getListItemMarker().getMarkerString();
        final BaseMarker marker;
        if( "\u2022".equals( s )) {
            marker = new DiscMarker( markerBox );
        }
        else if( "\u25e6".equals( s )) {
            marker = new CircleMarker( markerBox );
        }
        else if( "\u25aa".equals( s )) {
            marker = new SquareMarker( markerBox );
        }
        else if( "\u25a1".equals( s )) {
            marker = new OpenSquareMarker( markerBox );
        }
        else if( "\u2713".equals( s )) {
            marker = new CheckMarker( markerBox );
        }
        else if( "\u25c6".equals( s )) {
            marker = new DiamondMarker( markerBox );
        }
        else if( "\u2013".equals( s )) {
            marker = new DashMarker( markerBox );
        }
        else {
            marker = null;
        }

        if( marker != null ) {
            return new ListMarkerBox( markerBox, marker );
        }
        return null;
    }

    private ListMarkerBox(final BoxView markerBox, final LoadedImage image) {
        // The marker is stored in the inherited image field of the generic box.
        super(markerBox, 2);
        this.image = image;
    }
}
