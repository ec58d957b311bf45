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

/**
 * This class paints the before and after break labels and markers of a box
 * view within its paint rectangle.
 */
class BreakPainter {
	
	/**
	 * Default break color that is used when no color can be retrieved from the
	 * style information.
	 */
	private static final Color defaultColor = Color.black;

	/**
	 * This stroke is used to draw the break labels.
	 */
	private static final Stroke dashedStroke = new BasicStroke(1.0f,
               BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL,
               1.0f, new float[] {1.0f, 3.0f}, 0.0f);
	
	/**
	 * This font is used for break labels.
	 */
	private static final Font breakFont = new Font("sans-serif", Font.PLAIN, 6);
	
	// The painter stores the following temporary graphics state properties
	
	private Color savedColor;
	private Stroke savedStroke;
	private Font savedFont;

	// Dirty flag and cached marker shapes
	
	private boolean dirty = true;
	private Shape bottomMarker;
	private Shape topMarker;	
	
	// The following variables store the crucial state of the page break painter
	
	private short pageBreakBefore;
	private short pageBreakAfter;
	private short columnBreakBefore;
	private short columnBreakAfter;
	
	private Rectangle paintRectangle = new Rectangle();
	
	// The following variables define the label here 
	
	private String pageText = "";
	private String columnText = "";
	
	// For rendering, we use the following markers
	
	private Shape beforeMarker;
	private Shape afterMarker;

	// Using the state conditioned, we compute the following variables which
	// are used for rendering the label information
	
	private String beforeText;
	private String afterText;
	private boolean beforeFilled;
	private boolean afterFilled;
	private boolean beforeLine;
	private boolean afterLine;
	
	public BreakPainter() {
	}
	
	public void paintBreak(Graphics2D g2, BoxView view) {
		// Break state must be computed before the markers, because the fallback branches clear a
		// marker that createMarkerShapes then reassigns.
		if(dirty) {
			updateBreakState();
		}
		
		// Markers are looked up on every paint; the shapes themselves are built once and cached.
		createMarkerShapes(g2);
		
		// Color, stroke and font are saved here and restored at the end so the caller's Graphics2D
		// state is left as it was.
		saveGraphicsState(g2);
		g2.setColor(breakColor(view));
		
		if(hasBeforeBreak()) {
			if(beforeLine) {
				drawBreakLabel(g2, true);
			}
			drawMarker(g2, true, beforeMarker);
		}
		
		if(hasAfterBreak()) {
			if(afterLine) {
				drawBreakLabel(g2, false);
			}			
			drawMarker(g2, false, afterMarker);
		}
		
		restoreGraphicsState(g2);
	}
	
	private Color breakColor(BoxView view) {
		Color c = view.getViewRoot().getStyleRangeManager().getColor(view);
		return c != null ? c : defaultColor;
	}
	
	private void updateBreakState() {
		// Determine the before break
		if(pageBreakBefore == 296) {
			beforeText  = pageText;
			beforeFilled = true;
			beforeLine = true;
		} else if(columnBreakBefore == 296) {
			beforeText = columnText;
			beforeFilled = false;
			beforeLine = true;
		} else if(columnBreakBefore == 297) {
			beforeText = columnText;
			beforeFilled = false;
			beforeLine = false;
		} else if(pageBreakBefore == 297) {
			beforeText = pageText;
			beforeFilled = true;
			beforeLine = false;
		} else {
			// With no break, both text and marker are cleared, so hasBeforeBreak stays false until
			// a break value is set.
			beforeMarker = null;
			beforeText = null;
			beforeLine = false;
		}
		
		// Determine the after break
		if(pageBreakAfter == 296) {
			afterText = pageText;
			afterFilled = true;
			afterLine = true;
		} else if(columnBreakAfter == 296) {
			afterText = columnText;
			afterFilled = false;
			afterLine = true;
		} else if(columnBreakAfter == 297) {
			afterText = columnText;
			afterFilled = false;
			afterLine = false;
		} else if(pageBreakAfter == 297) {
			afterText = pageText;
			afterFilled = true;
			afterLine = false;
		} else {
			afterMarker = null;
			afterText = null;
			afterLine = false;
		}
	}
	
	private void createMarkerShapes(Graphics2D g2) {

		// Determine the before marker (if necessary)
		if(pageBreakBefore == 296) {
			beforeMarker = getTopMarker(g2);
		} else if(columnBreakBefore == 296) {
			beforeMarker = getTopMarker(g2);
		} else if(columnBreakBefore == 297) {
			beforeMarker = getBottomMarker(g2);
		} else if(pageBreakBefore == 297) {
			beforeMarker = getBottomMarker(g2);
		} else {
			beforeMarker = null;
		}
		
		// Determine the after marker (if necessary)
		if(pageBreakAfter == 296) {
			afterMarker = getTopMarker(g2);
		} else if(columnBreakAfter == 296) {
			afterMarker = getTopMarker(g2);
		} else if(columnBreakAfter == 297) {
			afterMarker = getBottomMarker(g2);
		} else if(pageBreakAfter == 297) {
			afterMarker = getBottomMarker(g2);
		} else {
			afterMarker = null;
		}		
	}
	
	private void drawBreakLabel(Graphics2D g2, boolean before) {
		g2.setFont(breakFont);
		g2.setStroke(dashedStroke);

		if(before) {
			g2.drawLine(paintRectangle.x,paintRectangle.y, 
					paintRectangle.x+paintRectangle.width, paintRectangle.y);      
			// The label is drawn 2 px right of the rectangle and 2 px above the dashed line; the
			// after label sits 5 px below the bottom line.
			g2.drawString(beforeText, paintRectangle.x+2, paintRectangle.y-2);
		} else {
			g2.drawLine(paintRectangle.x, paintRectangle.y+paintRectangle.height, 
					paintRectangle.x+paintRectangle.width, paintRectangle.y+paintRectangle.height);      
			g2.drawString(afterText, 
					paintRectangle.x+2, paintRectangle.y+paintRectangle.height+5);
		}		
	}
	
	private void drawMarker(Graphics2D g2, boolean before, Shape marker) {

		// Use a stroke with lesser intensity
		g2.setStroke(new BasicStroke(0.5f));

		int transX, transY;
		
		if(before) {
			transX = paintRectangle.x;
			transY = paintRectangle.y;
		} else {
			transX = paintRectangle.x;
			transY = paintRectangle.y+paintRectangle.height;
		}

	  // Move the marker shape into place and determine whether it should be filled
		Shape shape = AffineTransform.getTranslateInstance(transX,transY).
 										createTransformedShape(marker);
		
		g2.draw(shape);
		if((before && beforeFilled) || (!before && afterFilled)) {
			g2.fill(shape);
		}
	}
	
	private boolean hasBeforeBreak() {
		// A side is painted only when both its label text and its marker are present; an empty
		// label string still counts as present.
		return beforeText != null && beforeMarker != null;
	}
	
	private boolean hasAfterBreak() {
		return afterText != null && afterMarker != null;
	}

	public void computePaintRectangle(Rectangle contentRect) {
		// Compute the paint rectangle from the content area and the global modifiers
		paintRectangle.setBounds(contentRect.x, contentRect.y-2,contentRect.width,
				contentRect.height+4);
	}
	
	private Shape getTopMarker(Graphics2D g2) {
		if(topMarker == null) {
			topMarker = createTopMarker(g2);
		}
		return topMarker;
	}
	
	private Shape getBottomMarker(Graphics2D g2) {
		if(bottomMarker == null) {
			bottomMarker = createBottomMarker(g2);
		}
		return bottomMarker;
	}
	
	private Shape createTopMarker(Graphics2D g2) {
		final int H = 6; // triangle height in pixels
		// Starting at -H puts the marker left of the paint rectangle's x, spanning about x =
		// -12..-6 once translated.
		final int S = -H;  // triangle start in pixels
		final double pivot = 5.0; // pivot point in pixels
		
		Shape shape1 = createTriangle(g2, false, H, S);
		Shape shape2 = createTriangle(g2, true, H, S);
		
		Area area = new Area();
		
		AffineTransform transform = new AffineTransform();
		// The y scale of 0.5 halves the triangles; since scale is applied after translate, a pivot
		// of 5 becomes a 2.5 px shift, pushing the two halves apart into a double arrow.
		transform.scale(1.0, 0.5);
		transform.translate(0.0, pivot); // <- pivot in the middle
		
		area.add(new Area(transform.createTransformedShape(shape1)));
		
		transform = new AffineTransform();
		transform.scale(1.0, 0.5);
		transform.translate(0.0, -pivot); // <- pivot in the middle
		
		area.add(new Area(transform.createTransformedShape(shape2)));
	
		return area;
	}

	private Shape createBottomMarker(Graphics2D g2) {
		final int H = 6; // triangle height in pixels
		final int S = -H; // triangle start in pixels
		final double pivot = 4.0; // pivot point in pixels
		
		Shape shape1 = createTriangle(g2, false, H, S);
		Shape shape2 = createTriangle(g2, true, H, S);
		
		Area area = new Area();
		
		AffineTransform transform = new AffineTransform();
		transform.scale(1.0, 0.5);
		// The opposite signs compared with the top marker turn the two triangles toward each
		// other.
		transform.translate(0.0, -pivot); // <- pivot at the top
		
		area.add(new Area(transform.createTransformedShape(shape1)));
		
		transform = new AffineTransform();
		transform.scale(1.0, 0.5);
		transform.translate(0.0, pivot); // <- pivot at the bottom
		
		area.add(new Area(transform.createTransformedShape(shape2)));
	
		return area;	
	}

	private Shape createTriangle(Graphics2D g2, boolean flip, int h, int S) {
		Polygon triangle = new Polygon();
		
		if(flip) {
			// With h = 6 and S = -6, the flipped triangle has points (-6,3), (-12,3) and (-9,-3),
			// pointing up; the unflipped one points down.
			triangle.addPoint(S, h / 2);
		  triangle.addPoint(S - h, h / 2);
		  triangle.addPoint(S - h / 2, -h / 2);
		}else {
			triangle.addPoint(S, -h / 2);
		  triangle.addPoint(S - h, -h / 2);
		  triangle.addPoint(S - h / 2, h / 2);
		}
		
		return triangle;
	}
	
	private void saveGraphicsState(Graphics2D g2) {
		savedColor = g2.getColor();
		savedStroke = g2.getStroke();
		savedFont = g2.getFont();
	}

	private void restoreGraphicsState(Graphics2D g2) {
		g2.setColor(savedColor);
		g2.setStroke(savedStroke);
		g2.setFont(savedFont);
	}
	
	public Rectangle getPaintRectangle() {
		return paintRectangle;
	}
	
	boolean isAutoBreak() {
		// Reports auto only when all four break values are 2; the zero default of an unset field
		// does not count.
		return pageBreakAfter == 2 &&
           pageBreakBefore == 2 &&
           columnBreakAfter == 2 &&
           columnBreakBefore == 2;
	}
	
	/**
	 * Sets the pageBreakAfter property.
	 */
	public void setPageBreakAfter(short pageBreakAfter) {
		this.pageBreakAfter = pageBreakAfter;
		dirty = true;
	}
	
	/**
	 * Sets the pageBreakBefore property.
	 */
	public void setPageBreakBefore(short pageBreakBefore) {
		this.pageBreakBefore = pageBreakBefore;
		dirty = true;
	}	
	
	/**
	 * Sets the columnBreakAfter property.
	 */
	public void setColumnBreakAfter(short columnBreakAfter) {
		this.columnBreakAfter = columnBreakAfter;
		dirty = true;
	}
	
	/**
	 * Sets the columnBreakBefore property.
	 */
	public void setColumnBreakBefore(short columnBreakBefore) {
		this.columnBreakBefore = columnBreakBefore;
		dirty = true;
	}	

	/**
	 * Sets the pageText property.
	 */
	public void setPageText(String pageText) {
		this.pageText = pageText;
		dirty = true;
	}
	
	/**
	 * Sets the columnText property.
	 */
	public void setColumnText(String columnText) {
		this.columnText = columnText;
		dirty = true;
	}
	
}
