package com.dallator.xml.core.view.floating;

import com.dallator.util.FloatTolerance;

/**
 * A special container shape for rounded float boxes (images).
 *
 */
class BoxEdges extends RectangleFloatShape {

    /**
     * Defines the index for left offsets.
     */
    protected static final int INDEX_LEFT = 0;

    /**
     * Defines the index for top offsets.
     */
    protected static final int INDEX_TOP = 1;

    /**
     * Defines the index for right offsets.
     */
    protected static final int INDEX_RIGHT = 2;

    /**
     * Defines the index for bottom offsets.
     */
    protected static final int INDEX_BOTTOM = 3;

    /**
     * Defines the cached edge values for the shapes boundary.
     */
    protected float[] cachedEdges = null;

    /**
     * Creates a new instance of this class.
     *
     * @param psd An objet containing all relevant information for this shape.
     */
    BoxEdges( FloatPositionData psd )
	{
	    super( psd );
	    // cachedEdges is still null at this point, so computeBoxEdges computes the edges instead
	    // of returning a cached value. It stays null when the box has no border radius, and
	    // computeInlineOffset then treats the shape as a plain rectangle.
	    this.cachedEdges = this.computeBoxEdges();
	}

    /**
     * Determines whether this floated elements is shaped by a corresponding
     * floated image.
     * @return <code>true</code> if it is shaped by such image.
    */
    @Override
    protected boolean isShapedByImage()
    {
        return true;
    }

    /**
     * Computes the intersection points of the border radii of this float.
     *
     * @return The intersection points or <code>null</code> if the has no
     * border radius specified.
     */
    protected float[] computeBoxEdges() {
  		// Returns null unless border radii exist and at least one of them is set. The edges are
  		// computed once; later calls return the cached array.
  		if(this.getBoxInfo().getBorderRadii() != null && this.getBoxInfo().getBorderRadii().hasRadius()) {
	    	if (this.cachedEdges == null) {
	    		FloatBox box = this.getBoxInfo();
				float[][] corners = box.getBorderRadii().resolveRadii(box.getMarginBoxWidth(), box.getMarginBoxHeight());

				float e0x, e0y, e1x, e1y;
				float margin;

				// Right floats take corners 1 and 2 and the right margin. Left floats take corners
				// 0 and 3 and the left margin.
				if (this.isRightFloat()) {
					e0x = corners[1][0];
			        e0y = corners[1][1];
			        e1x = corners[2][0];
			        e1y = corners[2][1];
			        margin = box.getMarginRightValue();
				} else {
					e0x = corners[0][0];
			        e0y = corners[0][1];
			        e1x = corners[3][0];
			        e1y = corners[3][1];
			        margin = box.getMarginLeftValue();
				}

		        // The corner lengths come from the margin box size and are adjusted here to the
		        // reference box. Any reference box not listed keeps the values as computed.
		        switch (referenceBox) {
					case MARGIN_BOX:
		        		e0x = this.computeEdge(e0x, margin);
				        e0y = this.computeEdge(e0y, box.getMarginTopValue());
				        e1x = this.computeEdge(e1x, margin);
				        e1y = this.computeEdge(e1y, box.getMarginBottomValue());
		        		break;

					case PADDING_BOX:
		        		e0x -= (isRightFloat() ? box.getAfterMargin() : box.getBeforeMargin());
						e0y -= box.getStartMargin();
						e1x -= (isRightFloat() ? box.getAfterMargin() : box.getBeforeMargin());
						e1y -= box.getEndMargin();
		        		break;

					case CONTENT_BOX:
						// Math.max clamps the combined margin and padding at zero, so negative
						// margins never lengthen an edge.
						e0x -= Math.max((isRightFloat() ? (box.getAfterMargin() + box.getPaddingRight()) : (box.getBeforeMargin() + box.getPaddingLeft())), 0f);
						e0y -= Math.max((box.getStartMargin() + box.getPaddingTop()), 0f);
						e1x -= Math.max((isRightFloat() ? (box.getAfterMargin() + box.getPaddingRight()) : (box.getBeforeMargin() + box.getPaddingLeft())), 0f);
						e1y -= Math.max((box.getEndMargin() + box.getPaddingBottom()), 0f);
						break;
		        }

		        // The stored order is first corner x, first corner y, second corner x, second
		        // corner y. INDEX_LEFT, INDEX_TOP, INDEX_RIGHT and INDEX_BOTTOM address these four
		        // slots.
		        this.cachedEdges = new float[] {e0x, e0y, e1x, e1y};
			}
	    	return this.cachedEdges;
	    }
  		return null;
    }

	private float computeEdge(float value, float margin) {
		float result;
		// The division only runs when margin is above zero, so a zero margin never divides. With
		// value 5 and margin 10, the ratio is 0.5 and the result is 5 + 10 * 0.875 = 13.75. With
		// value 20 and margin 10, the result is 30. With value 5 and margin -8, the result is
		// clamped to 0.
		if (!FloatTolerance.isNotGreaterThan(margin, 0) && !FloatTolerance.isNotLessThan((result = (value / margin)),1)) {
			return (float) (value + margin * (1 + Math.pow(result - 1, 3)));
		}
		return Math.max(value + margin, 0);
	}

    /* (non-Javadoc)
	 * @see com.dallator.xml.core.view.floating.RectangleFloatShape#computeInlineOffset(float, float, float, float)
	 */
	@Override
	protected float computeInlineOffset( float ofs1, float blk1,
			                             float ofs2, float blk2 )
	{
	    /* Is inline obstructed by the bounding rectangle? */
	    if( FloatTolerance.isLessThan( this.getLeftOffset( false ) - this.margin, blk2 ) &&
	        FloatTolerance.isGreaterThan( this.getTopOffset( false ) + this.margin, blk1 ) )

	    {

	    	// Null edges mean the box has no border radius.
	    	if (this.cachedEdges == null) {
	    		/* No rounded borders: compute offset as if it was a rectangle */
	    		return super.computeInlineOffset( ofs1, blk1, ofs2, blk2 );
	    	} else {
		    	/* Left obstructed? */

		        float[] intersect = this.getCornerPoints( true );
		        float result = 0f;
		        // The band starts before the first corner's intersection point, so it touches the
		        // first rounded corner.
		        if( FloatTolerance.isLessThan(blk2, intersect[1]) ) {
		        	// Equal horizontal and vertical edge lengths give a circular arc, otherwise an
		        	// elliptical one.
		        	if (FloatTolerance.isEqual(this.cachedEdges[INDEX_LEFT], this.cachedEdges[INDEX_TOP])) {
		        		/* Border of a circle.*/
		        		result = this.computeCircleOffset(intersect[0], intersect[1], this.getOffset(true, false), ofs1, blk1, ofs2, blk2, this.isRightFloat());
		        	} else {
		        		/* Border of an ellipse */
		        		result = this.computeEllipseOffset(intersect[0], intersect[1], this.getOffset(true, true), this.getOffset(true, false), ofs1, blk1, ofs2, blk2, this.isRightFloat());
		        	}
		        } else {
			        intersect = this.getCornerPoints( false );
			        // The band ends after the second corner's intersection point, so it touches
			        // the second rounded corner.
			        if (FloatTolerance.isGreaterThan(blk1, intersect[1])) {
			        	if (FloatTolerance.isEqual(this.cachedEdges[INDEX_RIGHT], this.cachedEdges[INDEX_BOTTOM])) {
			        		/* Border of a circle.*/
			        		result = this.computeCircleOffset(intersect[0], intersect[1], this.getOffset(false, false), ofs1, blk1, ofs2, blk2, this.isRightFloat());
			        	} else {
			        		/* Border of an ellipse */
			        		result = this.computeEllipseOffset(intersect[0], intersect[1], this.getOffset(false, true), this.getOffset(false, false), ofs1, blk1, ofs2, blk2, this.isRightFloat());
			        	}
			        } else {
			        	// Between the two corners the edge is straight, so the rectangle offset
			        	// applies.
			        	result = super.computeInlineOffset( ofs1, blk1, ofs2, blk2 );
			        }
		        }
		        return result;
	    	}
	    }

	    // The band does not touch the bounding rectangle, so it needs no offset.
	    return 0.0f;
	}

	/**
	 * Computes the intersection point of the first (true) or second (false)
	 * rounded corner as {x, y}.
	 */
	private float[] getCornerPoints(boolean left) {
		float x,y;
		if (left) {
			// The y coordinate comes from the left offset, the same block-axis bound used in the
			// obstruction test of computeInlineOffset.
			y = this.getLeftOffset(false) + this.cachedEdges[INDEX_TOP];
			if (this.isRightFloat()) {
				x = this.getRightOffset(false) - this.cachedEdges[INDEX_LEFT];
			} else {
				x = this.getBottomOffset(false) + this.cachedEdges[INDEX_LEFT];
			}
		} else {
			// The second corner is measured back from the top offset, the other block-axis bound.
			y = this.getTopOffset(false) - this.cachedEdges[INDEX_BOTTOM];
			if (this.isRightFloat()) {
				x = this.getRightOffset(false) - this.cachedEdges[INDEX_RIGHT];
			} else {
				x = this.getBottomOffset(false) + this.cachedEdges[INDEX_RIGHT];
			}
		}
		return new float[] {x,y};
	}

	/**
	 * x selects the first or second corner, and axis selects its horizontal or vertical edge.
	 * Example: a margin of 2 with an edge of 10 gives 12.
	 */
	private float getOffset(boolean x, boolean axis) {
		if (x) {
			return this.margin + (axis ? cachedEdges[INDEX_LEFT] : cachedEdges[INDEX_TOP]);
		} else {
			return this.margin + (axis ? cachedEdges[INDEX_RIGHT] : cachedEdges[INDEX_BOTTOM]);
		}
	}

}
