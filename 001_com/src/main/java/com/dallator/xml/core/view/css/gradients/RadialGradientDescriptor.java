package com.dallator.xml.core.view.css.gradients;

import com.dallator.xml.core.view.css.LengthProperty;

import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * CSS3 radial gradient descriptor
 *
 */
public final class RadialGradientDescriptor extends GradientDescriptor {

	/** The gradient shape: Undefined */
	public static final int SHAPE_UNDEFINED = 0;

	/** The gradient shape: Auto */
	public static final int SHAPE_AUTO = 1;

	/** The gradient shape: Circle */
	public static final int SHAPE_CIRCLE = 2;

	/** The gradient shape: Ellipse */
	public static final int SHAPE_ELLIPSE = 3;

	/** The gradient size mode: Undefined */
	public static final int SIZE_MODE_UNDEFINED = 0;

	/** The gradient size mode: Closest side */
	public static final int SIZE_MODE_CLOSEST_SIDE = 1;

	/** The gradient size mode: Farthest side */
	public static final int SIZE_MODE_FARTHEST_SIZE = 2;

	/** The gradient size mode: Closest corner */
	public static final int SIZE_MODE_CLOSEST_CORNER = 3;

	/** The gradient size mode: Farthest corner */
	public static final int SIZE_MODE_FARTHEST_CORNER = 4;


	/**
	 * The defaults are an automatic shape sized to the farthest corner. A gradient with no shape
	 * or size tokens therefore still has a usable size.
	 */
	private int shape = SHAPE_AUTO;
	private int sizeMode = SIZE_MODE_FARTHEST_CORNER;
	private LengthProperty sizeX;
	private LengthProperty sizeY;
	private LengthProperty posX;
	private LengthProperty posY;


	/**
	 * Sets the shape
	 *
	 * @param shape the shape to set
	 */
	public void setShape( int shape ) {
		// Each setter clears the cached paint only on a real change. Lengths are compared by
		// reference, so passing an equal but distinct LengthProperty still clears the cache.
		if( shape != this.shape ) {
			this.shape = shape;
			clearCache();
		}
	}


	/**
	 * @return the shape
	 */
	public int getShape() {
		return this.shape;
	}


	/**
	 * Sets the mode for computing the initial gradient size
	 *
	 * @param mode the mode to set
	 */
	public void setSizeMode( int mode ) {
		if( mode != this.sizeMode ) {
			this.sizeMode = mode;
			clearCache();
		}
	}


	/**
	 * @return the mode for computing the initial gradient size
	 */
	public int getSizeMode() {
		return this.sizeMode;
	}


	/**
	 * Sets the first component of the initial gradient size
	 *
	 * @param size the size to set
	 */
	public void setSizeX( LengthProperty size ) {
		if( size != this.sizeX ) {
			this.sizeX = size;
			clearCache();
		}
	}


	/**
	 * @return the first component of the initial gradient size
	 */
	public LengthProperty getSizeX() {
		return this.sizeX;
	}


	/**
	 * Sets the second component of the initial gradient size
	 *
	 * @param size the size to set
	 */
	public void setSizeY( LengthProperty size ) {
		if( size != this.sizeY ) {
			this.sizeY = size;
			clearCache();
		}
	}


	/**
	 * @return the second component of the initial gradient size
	 */
	public LengthProperty getSizeY() {
		return this.sizeY;
	}


	/**
	 * Sets the x coordinate of the initial position
	 *
	 * @param posX the x coordinate to set
	 */
	public void setPosX( LengthProperty posX ) {
		if( posX != this.posX ) {
			this.posX = posX;
			clearCache();
		}
	}


	/**
	 * @return the x coordinate of the initial position
	 */
	public LengthProperty getPosX() {
		return this.posX;
	}


	/**
	 * Sets the y coordinate of the initial position
	 *
	 * @param posY the y coordinate to set
	 */
	public void setPosY( LengthProperty posY ) {
		if( posY != this.posY ) {
			this.posY = posY;
			clearCache();
		}
	}


	/**
	 * @return the y coordinate of the initial position
	 */
	public LengthProperty getPosY() {
		return this.posY;
	}


	/* ------------------------------------------------------------ */
	// Rendering code

	/* (non-Javadoc)
	 * @see com.dallator.xml.core.view.css.gradients.GradientDescriptor#createPaint()
	 */
	@Override
	protected Paint createPaint( float x , float y , float width , float height ) {

		// With no color stops there is nothing to paint, and null is returned before any geometry
		// is computed.
		switch( getColorStopCount() ) {
			case 0: {
				return null; // Nothing to paint
			}
			case 1: {
				getColorStop( 0 ).getColor();
				break;
			}
			default: {
				break;
			}
		}

		// The initial gradient ellipse
		// This defines the starting stop
		Ellipse2D.Float ellipse = computeEllipse( x , y , width , height );
		float cx = ( float ) ellipse.getCenterX();
		float cy = ( float ) ellipse.getCenterY();
		Point2D.Float center = new Point2D.Float( cx , cy );

		float radiusX = ( float ) ellipse.getWidth() / 2;
		float radiusY = ( float ) ellipse.getHeight() / 2;

		// The color stops are laid out along a circle with the larger radius. The transform below
		// squashes that circle into the ellipse along the shorter axis. For example, rx 50 and ry
		// 25 give a radius of 50 and a y scale of 0.5.
		float radius = Math.max( radiusX , radiusY );

		// The transform that is required to turn the circle given by the color stops
		// into the ellipse
		AffineTransform at = new AffineTransform();
		// Scaling has to happen about the center, so the translation wraps the scale. Without it,
		// the ellipse would shift toward the origin.
		at.translate( cx , cy );
		if( radiusY < radiusX ) {
			at.scale( 1 , radiusY / radiusX );
		}
		else if( radiusX < radiusY ) {
			at.scale( radiusX / radiusY , 1 );
		}
		at.translate( -cx , -cy );

		// The whole line length is the larger radius, so stop fractions are relative to the outer
		// edge of the ellipse along its longer axis.
		ComputedColorStops colorStops = new ComputedColorStops( this , radius , getRepeat() ? 3 : 2 );

		// If all colors are the same, we can just paint a solid color
		// Do this before checking degeneration due to zero length
		if( colorStops.getAllColorsAreEqual() ) {
			// The solid-color test comes before the zero-radius test. Because of this order, a
			// single-color gradient in a zero-size ellipse still paints its color rather than an
			// average.
			return colorStops.getColorArray()[ 0 ];
		}

		// Check for various degeneration cases
		if( isDegenerate( colorStops ) ) {
			// If the gradient becomes completely degenerated
			return colorStops.getAverageColor();
		}

		// All cases check out. We have a real gradient and we can create a paint object
		return new RadialGradientPaint( center ,
				colorStops.getGradientLineLength() ,
				center ,
				colorStops.getFractionArray() ,
				colorStops.getColorArray() ,
				getRepeat() ? MultipleGradientPaint.CycleMethod.REPEAT : MultipleGradientPaint.CycleMethod.NO_CYCLE ,
						MultipleGradientPaint.ColorSpaceType.SRGB ,
						at );
	}



	// X/Y position & size stuff ----------------------------------

	private Ellipse2D.Float computeEllipse( float x , float y , float width , float height ) {

		// Positions resolve against the box size, and the result is an offset from the box origin
		// at (x, y). A missing position means the center of the box.
		float posX = resolveLength( this.posX , width );
		float posY = resolveLength( this.posY , height );

		float cx = x + posX;
		float cy = y + posY;

		// A circle gets equal radii from computeRadius. An ellipse gets separate horizontal and
		// vertical radii.
		boolean circle = effectiveShape() == SHAPE_CIRCLE;
		float rx = computeRadius( width , height , posX , posY , circle , false );
		float ry = computeRadius( width , height , posX , posY , circle , true );

		return new Ellipse2D.Float( cx - rx , cy - ry , rx * 2 , ry * 2 );
	}

	/**
	 * Resolves a length against the given reference size, defaulting to the center
	 *
	 * @param property the length or null
	 * @param reference the reference size
	 * @return the length in pixels
	 */
	private float resolveLength( LengthProperty property , float reference ) {
		if( property != null ) {
			// The property is resolved in place against the reference size before its pixel value
			// is read, so the same property resolves again on each paint.
			property.computeAbsolute( reference );
			return property.getPixel();
		}
		return reference * 0.5f;
	}

	/**
	 * Returns the shape to use; an automatic shape is a circle if exactly one size is given
	 *
	 * @return the shape
	 */
	private int effectiveShape() {
		// With an automatic shape, a single explicit size makes a circle. Two sizes, or none, make
		// an ellipse.
		if( shape == SHAPE_AUTO ) {
			if( sizeX != null && sizeY == null ) {
				return SHAPE_CIRCLE;
			}
			return SHAPE_ELLIPSE;
		}
		return shape;
	}

	/**
	 * From Spec: If one or two <lengths> or <percentages> are provided, then horizontal and vertical radius
	 * are equal to the value. If no radii are provided, then the default value is farthest-corner
	 *
	 * So we just use the specified lengths if present and switch to the size mode otherwise.
	 *
	 * @param width
	 * @param height
	 * @param posX
	 * @param posY
	 * @param circle
	 * @param vertical
	 * @return the radius
	 */
	private float computeRadius( float width , float height , float posX , float posY , boolean circle , boolean vertical ) {
		LengthProperty lengthProperty = selectSizeProperty( vertical );
		if( lengthProperty != null ) {
			// Length given. Just use it.
			// For CSS3: Note that we compute the radius in respect to the smaller dimension if a circle was specified.
			lengthProperty.computeAbsolute( circle ? Math.min( width , height ) : ( vertical ? height : width ) );
			return lengthProperty.getPixel();
		}
		else {
			// The size mode applies only when no explicit length was given. An unknown mode yields
			// a radius of 0.
			switch( sizeMode ) {
				case SIZE_MODE_CLOSEST_SIDE: {
					return sideRadius( width , height , posX , posY , circle , vertical , false );
				}
				case SIZE_MODE_FARTHEST_SIZE: {
					return sideRadius( width , height , posX , posY , circle , vertical , true );
				}
				case SIZE_MODE_CLOSEST_CORNER: {
					return ellipseCornerRadius( width , height , posX , posY , circle , vertical , false );
				}
				case SIZE_MODE_FARTHEST_CORNER: {
					return ellipseCornerRadius( width , height , posX , posY , circle , vertical , true );
				}
				default: {
					return 0;
				}
			}
		}
	}

	/**
	 * Returns the size property to lookup the radius for
	 *
	 * @param vertical
	 * @return
	 */
	private LengthProperty selectSizeProperty( boolean vertical ) {
		// The horizontal radius always uses sizeX. The vertical radius uses sizeY when it exists
		// and otherwise reuses sizeX, which gives a circle-like size.
		if( !vertical || sizeY == null ) {
			return sizeX;
		}
		else {
			return sizeY;
		}
	}


	/**
	 * From Spec: The required corner is determined by finding that corner closest/farthest to
	 * the center of the box.
	 *
	 * @param width
	 * @param height
	 * @param posX
	 * @param posY
	 * @param circle
	 * @param vertical
	 * @param farthest
	 * @return the radius
	 */
	private float ellipseCornerRadius( float width , float height , float posX , float posY , boolean circle , boolean vertical , boolean farthest ) {
		// The circle radius is the straight-line distance to the chosen corner. For example, side
		// distances of 30 and 40 give 50.
		if( circle ) {
			// i) *circle*: the radius is computed so that the circle touches the corner
			// Just compute the respective side distance for width and height with pythagoras

			float dx = sideDistance( width , posX , farthest );
			float dy = sideDistance( height, posY , farthest );
			return ( float ) Math.sqrt( dx * dx + dy * dy );
		}
		else {
			// ii) *ellipse*: the radii keep the aspect ratio given by the side distances.
			//
			// Let dx, dy be the side distances. Say dy > dx:
			//
			// ratio = sqrt( dy^2 - dx^2 ) / dy
			// r = sqrt( ( dx^2 + dy^2 - dy^2 * ratio^2 ) / ( 1 - ratio^2 ) )
			//
			// r is the radius along the larger distance, the other one is r * sqrt( 1 - ratio^2 )

			float dx = sideDistance( width , posX , farthest );
			float dy = sideDistance( height, posY , farthest );
			if( dx == 0 || dy == 0 ) {
				return ( vertical ? dy : dx ) * ( float ) Math.sqrt( 2 );
			}

			// The ratio keeps the ellipse's aspect equal to the side distances, and the ellipse
			// passes exactly through the corner. For example, with dx 30 and dy 40, ratio squared
			// is 700/1600 = 0.4375 and r = sqrt(1800/0.5625) ≈ 56.57 vertically. Horizontally it
			// is r * 0.75 ≈ 42.43, and 900/1800 + 1600/3200 = 1 confirms the corner lies on the
			// ellipse.
			boolean heightDominant = dy > dx;
			float ratio = heightDominant ? ( ( float ) Math.sqrt( dy * dy - dx * dx ) / dy ) : ( ( float ) Math.sqrt( dx * dx - dy * dy ) / dx );

			dx = sideDistance( width , posX , farthest );
			dy = sideDistance( height, posY , farthest );

			float r = heightDominant ? ( ( float ) Math.sqrt( ( dx * dx + dy * dy - dy * dy * ratio * ratio ) / ( 1 - ratio * ratio ) ) ) : (  ( float ) Math.sqrt( ( dy * dy + dx * dx - dx * dx * ratio * ratio ) / ( 1 - ratio * ratio )  ) );
			// The longer radius is kept on the dominant axis. Only the other axis is shortened by
			// sqrt(1 - ratio^2).
			if( vertical ^ heightDominant ) {
				r *= ( float ) Math.sqrt( 1 - ratio * ratio );
			}
			return r;
		}
	}



	/**
	 * Returns the distance to the closest or farthest side along one dimension
	 *
	 * @param dim the size of the box in this dimension
	 * @param pos the position of the center in this dimension
	 * @param farthest whether to use the farthest side
	 * @return the distance
	 */

	private float sideDistance( float dim , float pos , boolean farthest ) {
		// Distances are measured from the center at pos to the edges 0 and dim. For example, with
		// dim 100 and pos 20, the closest distance is 20 and the farthest is 80. At exactly the
		// middle, both are equal.
		if( pos < dim / 2 ) {
			// This side is clearly closest
			return farthest ? dim - pos : pos;
		}
		else {
			// This side is either as close as the other side or more close
			return farthest ? pos : dim - pos;
		}
	}


	/**
	 * From Spec: The required side is determined by finding that side closest/farthest to
	 * the center of the box.
	 *
	 * The distance of the picked side depends solely on the distance to the
	 * closest (or farthest) side of the box:
	 * a_x = | px - x(left) |		a_y = | py - y(top) |
	 * a_x = | px - x(right)| 		a_y = | py - y(bottom) |
	 *
	 * @param width
	 * @param height
	 * @param posX
	 * @param posY
	 * @param circle
	 * @param vertical
	 * @param farthest
	 * @return the radius
	 */
	private float sideRadius( float width , float height , float posX , float posY , boolean circle , boolean vertical , boolean farthest ) {
		// For a circle, both calls return the same side distance, so the horizontal and
		// vertical radii agree.
		if( circle ) {
			// CSS3: In case of circle, the closest or farthest of the chosen sides is used
			return farthest ? Math.max( sideDistance( width , posX , farthest ) , sideDistance( height , posY , farthest ) ) : Math.min( sideDistance( width , posX , farthest ) , sideDistance( height , posY , farthest ) );

		}
		else {
			// The vertical radius uses the height, the horizontal radius the width
			float sideDistance = vertical ? sideDistance( height , posY , farthest ) : sideDistance( width , posX , farthest );
			return sideDistance;
		}
	}


	/**
	 * Checks given color stops for various degeneration cases
	 *
	 * @param colorStops
	 * @return
	 */

	private boolean isDegenerate( ComputedColorStops colorStops ) {
		// The only degeneration case we have here is a circle with 0 radius
		boolean degenerate = colorStops.getGradientLineLength() == 0 ;
		// Only a zero gradient line length counts as degenerate. In that case the average color is
		// painted instead of a gradient.
		return degenerate;
	}

}
