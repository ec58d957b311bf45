package com.dallator.xml.core.view.css.gradients;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;

/**
 * A CSS3 linear gradient parser
 *
 */
public final class LinearGradientParser extends GradientParser {

	private final LinearGradientDescriptor descriptor;

	/**
	 * Matched as a single token before any side keyword; only the side keywords after it choose
	 * the direction.
	 */
	private static final String[] toKeyword = {
			"to" //$NON-NLS-N$
	};

	private static final String[] sideKeywords = {
			"left" , //$NON-NLS-N$
			"right" , //$NON-NLS-N$
			"top" , //$NON-NLS-N$
			"bottom" //$NON-NLS-N$
	};


	/**
	 * Constructor
	 */
	public LinearGradientParser( CSSValueImpl[] tokens , BoxView view , LinearGradientDescriptor descriptor ) {
		// The subclass keeps its own typed reference to the same descriptor so that the angle
		// setters can be reached without a cast.
		super( tokens , view , descriptor );
		this.descriptor = descriptor;
	}


	/**
	 * Parses an optional angle or direction followed by the color stops
	 *
	 * @param pos the first token to parse
	 * @return the number of tokens consumed
	 */
	public int parseLinearGradient( int pos ) {
		// linear-gradient(180deg, red, blue);
		// -webkit-linear-gradient(top, #fefbfb, #3f536f)
		int count = parseAngleOrDirection( pos );

		// The direction is optional. When it is absent, parsing of color stops starts at the same
		// token, and the default angle of the descriptor is left untouched.
		if( count > 0 ) {
			return count + parseColorStops( pos + count );
		}
		else {
			return parseColorStops( pos );
		}
	}


	/**
	 * Parses an angle or a "to" direction
	 *
	 * @param pos the first token to parse
	 * @return the number of tokens consumed
	 */
	private int parseAngleOrDirection( int pos ) {
		int count;

		// A bare angle is tried first, so "180deg" and "to bottom" both set the angle, but only
		// one of them is consumed.
		count = parseAngle( pos );
		if( count > 0 ) {
			return count;
		}
		else if( getString( pos , toKeyword ) != null ) {
			// After "to" there must be at least one side keyword. If the next token is not a side,
			// nothing is consumed, not even the "to".
			String directionString = getString( pos + 1 , sideKeywords );
			if( directionString != null ) {
				String directionString2 = getString( pos + 2 , sideKeywords );
				// A second side turns the direction into a corner. Either order is accepted, so
				// "to left top" and "to top left" give the same mode.
				if( directionString2 != null ) {
					int mode = parseCornerMode( directionString , directionString2 );
					// Two sides on the same axis, such as "left right", do not form a corner. They
					// fall through and are read as the single first side, consuming 2 tokens, not
					// 3.
					if( mode != 0 ) {
						descriptor.setAngleMode( mode );
						return 3;
					}
				}

				// A single side maps to a fixed angle: top 0, right 90, bottom 180, left 270
				// degrees.
				float angle = parseSideAngle( directionString );
				if( !Float.isNaN( angle ) ) {
					descriptor.setAngle( angle );
					return 2;
				}
			}
		}

		return 0;
	}


	/**
	 * Parses an angle
	 *
	 * @param pos the token to parse
	 * @return the number of tokens consumed
	 */
	private int parseAngle( int pos ) {
		float angle = getAngle( pos );
		if( !Float.isNaN( angle ) ) {
			descriptor.setAngle( angle );
			return 1;
		}

		return 0;
	}


	/**
	 * Maps two side keywords to a corner mode
	 *
	 * @param first the first side keyword
	 * @param second the second side keyword
	 * @return the corner mode or 0 if the sides do not form a corner
	 */
	private int parseCornerMode( String first , String second ) {
		// Each corner is reachable from both keyword orders, and the pair returns the same mode. A
		// pair on one axis, or an unknown keyword, yields 0.
		if( first != null && second != null ) {
			if( first.equalsIgnoreCase( "left" ) ) { //$NON-NLS-N$
				if( second.equalsIgnoreCase( "top" ) ) { //$NON-NLS-N$
					return 5;
				}
				else if( second.equalsIgnoreCase( "bottom" ) ) { //$NON-NLS-N$
					return 4;
				}
			}
			else if( first.equalsIgnoreCase( "right" ) ) { //$NON-NLS-N$
				if( second.equalsIgnoreCase( "top" ) ) { //$NON-NLS-N$
					return 2;
				}
				else if( second.equalsIgnoreCase( "bottom" ) ) { //$NON-NLS-N$
					return 3;
				}
			}
			else if( first.equalsIgnoreCase( "top" ) ) { //$NON-NLS-N$
				if( second.equalsIgnoreCase( "left" ) ) { //$NON-NLS-N$
					return 5;
				}
				else if( second.equalsIgnoreCase( "right" ) ) { //$NON-NLS-N$
					return 2;
				}
			}
			else if( first.equalsIgnoreCase( "bottom" ) ) { //$NON-NLS-N$
				if( second.equalsIgnoreCase( "left" ) ) { //$NON-NLS-N$
					return 4;
				}
				else if( second.equalsIgnoreCase( "right" ) ) { //$NON-NLS-N$
					return 3;
				}
			}
		}

		return 0;
	}


	/**
	 * Maps a side keyword to an angle in degrees
	 *
	 * @param directionString the side keyword
	 * @return the angle or NaN if the keyword is unknown
	 */
	private float parseSideAngle( String directionString ) {
		if( directionString != null ) {
			if( directionString.equalsIgnoreCase( "top" ) ) { //$NON-NLS-N$
				return 0f;
			}
			else if( directionString.equalsIgnoreCase( "right" ) ) { //$NON-NLS-N$
				return 90f;
			}
			else if( directionString.equalsIgnoreCase( "bottom" ) ) { //$NON-NLS-N$
				return 180f;
			}
			else if( directionString.equalsIgnoreCase( "left" ) ) { //$NON-NLS-N$
				return 270f;
			}
		}

		return Float.NaN;
	}
}
