package com.dallator.xml.core.view.css.gradients;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.LengthProperty;

/**
 * A CSS3 radial gradient parser
 *
 */
public final class RadialGradientParser extends GradientParser {

	private final RadialGradientDescriptor descriptor;

	/**
	 * "at" introduces the center position and must come after any shape or size.
	 */
	private static final String[] positionKeyword = {
			"at" //$NON-NLS-N$
	};


	private static final String[] shapeKeywords = {
			"circle" , //$NON-NLS-N$
			"ellipse" //$NON-NLS-N$
	};

	/**
	 * The keyword strings map onto the size mode constants in parseSizeMode. The farthest-side
	 * keyword uses SIZE_MODE_FARTHEST_SIZE.
	 */
	private static final String[] sizeKeywords = {
			"closest-corner" , //$NON-NLS-N$
			"closest-side" , //$NON-NLS-N$
			"farthest-corner" , //$NON-NLS-N$
			"farthest-side" //$NON-NLS-N$
	};


	/**
	 * Constructor
	 */
	public RadialGradientParser( CSSValueImpl[] tokens , BoxView view , RadialGradientDescriptor descriptor ) {
		// The typed reference is the same descriptor as the one given to the superclass. It is
		// kept so the radial setters can be called.
		super( tokens , view , descriptor );
		this.descriptor = descriptor;
	}


	/**
	 * Parses shape and size, position and the color stops
	 *
	 * @param pos the first token to parse
	 * @return the number of tokens consumed
	 */
	public int parseRadialGradient( int pos ) {
		int shapeAndSizePos = 0;

		// The order is fixed: shape and size, then position, then color stops. Each part may
		// consume zero tokens, and the next part starts right after it.
		shapeAndSizePos = parseShapeAndSize( pos );

		int origin = parsePosition( pos + shapeAndSizePos );

		int colors = parseColorStops( pos + shapeAndSizePos + origin );

		return shapeAndSizePos + origin + colors;
	}


	/**
	 * Parses shape and size in either order
	 *
	 * @param pos the first token to parse
	 * @return the number of tokens consumed
	 */
	private int parseShapeAndSize( int pos ) {
		int shapeEndPos = parseShape( pos );
		if( shapeEndPos > 0 ) {
			// After a shape, explicit lengths take priority over a size keyword. If neither
			// follows, the shape alone is consumed.
			int sizeEndPos = parseSizeLengths( pos + shapeEndPos );
			if( sizeEndPos > 0 ) {
				// shape + lengths
				return shapeEndPos + sizeEndPos;
			}
			else {
				// shape + size keyword
				shapeEndPos += parseSizeMode( pos + shapeEndPos );

				return shapeEndPos;
			}
		}
		else {
			// Without a leading shape, lengths or a size keyword may come first, optionally
			// followed by a shape. This allows either order, as in "circle 10px" and "10px
			// circle".
			int sizeEndPos = parseSizeLengths( pos );
			if( sizeEndPos > 0 ) {
				// lengths + shape
				sizeEndPos += parseShape( pos + sizeEndPos );
				return sizeEndPos;
			}
			else {
				sizeEndPos = parseSizeMode( pos );
				if( sizeEndPos > 0 ) {
					// size keyword + shape
					sizeEndPos += parseShape( pos + sizeEndPos );
					return sizeEndPos;
				}
			}
		}

		return 0;
	}


	/**
	 * Parses the "at" position
	 *
	 * @param pos the first token to parse
	 * @return the number of tokens consumed
	 */
	private int parsePosition( int pos ) {
		if( getString( pos , positionKeyword ) != null ) {
			// One or two position values may follow "at". A single value is used for both x and y.
			LengthProperty x = getPosition( pos + 1 , getBoxView() );
			if( x != null ) {
				LengthProperty y = getPosition( pos + 2 , getBoxView() );
				if( y != null ) {
					descriptor.setPosX( x );
					descriptor.setPosY( y );
					return 3;
				}
				else {
					// With one value, x and y share the same LengthProperty instance. It is
					// resolved against width and then height in turn.
					descriptor.setPosX( x );
					descriptor.setPosY( x );
					return 2;
				}
			}
		}

		return 0;
	}


	/**
	 * Parses the shape keyword
	 *
	 * @param pos the token to parse
	 * @return the number of tokens consumed
	 */
	private int parseShape( int pos ) {
		String shapeString = getString( pos , shapeKeywords );
		if( shapeString != null ) {
			if( shapeString.equalsIgnoreCase( "circle" ) ) { //$NON-NLS-N$
				descriptor.setShape( RadialGradientDescriptor.SHAPE_CIRCLE );
				return 1;
			}
			else if( shapeString.equalsIgnoreCase( "ellipse" ) ) { //$NON-NLS-N$
				descriptor.setShape( RadialGradientDescriptor.SHAPE_ELLIPSE );
				return 1;
			}
		}

		return 0;
	}


	/**
	 * Parses one or two size lengths
	 *
	 * @param pos the first token to parse
	 * @return the number of tokens consumed
	 */
	private int parseSizeLengths( int pos ) {
		LengthProperty sx = getLengthOrPercentage( pos , getBoxView() );
		if( sx != null ) {
			// A single length sets only sizeX and leaves sizeY unchanged. With an automatic shape,
			// and sizeY still null, this makes a circle.
			LengthProperty sy = getLengthOrPercentage( pos + 1 , getBoxView() );
			if( sy != null ) {
				// two lengths
				descriptor.setSizeX( sx );
				descriptor.setSizeY( sy );
				return 2;
			}
			else {
				// single length
				descriptor.setSizeX( sx );
				return 1;
			}
		}

		return 0;
	}


	/**
	 * Parses the size keyword
	 *
	 * @param pos the token to parse
	 * @return the number of tokens consumed
	 */
	private int parseSizeMode( int pos ) {
		// Only one size keyword is read. Lengths and keywords are not combined.
		String sizeString = getString( pos , sizeKeywords );
		if( sizeString != null ) {
			if( sizeString.equalsIgnoreCase( "closest-corner" ) ) { //$NON-NLS-N$
				descriptor.setSizeMode( RadialGradientDescriptor.SIZE_MODE_CLOSEST_CORNER );
				return 1;
			}
			else if( sizeString.equalsIgnoreCase( "closest-side" ) ) { //$NON-NLS-N$
				descriptor.setSizeMode( RadialGradientDescriptor.SIZE_MODE_CLOSEST_SIDE );
				return 1;
			}
			else if( sizeString.equalsIgnoreCase( "farthest-corner" ) ) { //$NON-NLS-N$
				descriptor.setSizeMode( RadialGradientDescriptor.SIZE_MODE_FARTHEST_CORNER );
				return 1;
			}
			else if( sizeString.equalsIgnoreCase( "farthest-side" ) ) { //$NON-NLS-N$
				descriptor.setSizeMode( RadialGradientDescriptor.SIZE_MODE_FARTHEST_SIZE );
				return 1;
			}
		}

		return 0;
	}
}
