/*
 * Builds the final list of gradient stops from a GradientDescriptor. positions and colors are
 * parallel lists, and every step changes both at the same index. With two or more stops the
 * constructor runs these steps in order: fillStops, then applyMode, which may rescale the line
 * length, then removeDuplicates, enforceIncreasing and enforceBelowOne. The helpers that insert,
 * trim and rotate rely on findStopIndex, so positions must stay in ascending order between steps.
 * The getters copy the result out, and interpolate reduces all stops to one alpha-weighted average
 * color.
 */
package com.dallator.xml.core.view.gradient;

import com.dallator.xml.core.view.layout.LengthValue;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.ArrayList;

/**
 * Contains the positions of the color stops, obtained by resolving the
 * percentages and/or lengths and applying the rules for fixup. The length is
 * retained for later retrieval.
 *
 * When the fixup mode is ZERO_TO_MAX, a stop is inserted at zero. When mode is
 * MIN_TO_MAX, the stops before the wrapped position of zero are moved to the
 * end and the positions are normalized to the range from zero to one.
 */
public final class GradientStops {

	/**
	 * The algorithm to use in fixing up stop positions.
	 */
	public enum FixupMode {UNDEFINED, DISABLED, ZERO_TO_MAX, MIN_TO_MAX}

	/**
	 * Makes ArrayList's protected removeRange public, so trimming and wrapping can drop a prefix
	 * or suffix of both parallel lists in one call each.
	 */
	@SuppressWarnings("serial")
	static final class RangeList<E> extends ArrayList<E> {
		@Override
		public void removeRange(final int fromIndex, final int toIndex) {
			super.removeRange(fromIndex, toIndex);
		}
	}

	private static final Float ZERO= Float.valueOf(0);

	/**
	 * Stop positions as fractions of the line length. Each index matches the same index in colors.
	 */
	private final RangeList<Float> positions= new RangeList<>();

	private final RangeList<Color> colors= new RangeList<>();

	/**
	 * Can differ from the constructor's length when applyMode normalizes the stops to a smaller or
	 * larger range.
	 */
	private final float lineLength;

	public GradientStops(final GradientDescriptor descriptor, final float length, final FixupMode mode) {
		super();
		final int stopsCount= descriptor.getStopCount();
		float mutableLength= length;
		// With zero stops both lists stay empty and the length is kept unchanged.
		if (stopsCount>=2) {
			// set positions for each stop and interpolate missing
			fillStops(descriptor, length);
			// apply fixup mode
			mutableLength= applyMode(length, mode);
			// remove duplicate stops
			removeDuplicates();
			// make positions strictly increasing
			enforceIncreasing();
			// enforce that positions are at most one
			enforceBelowOne();
		}
		else if (stopsCount==1) {
			// A single stop is pinned at position 0, and none of the fixup steps run.
			colors.add(descriptor.getStop(0).getColor());
			positions.add(ZERO);
		}
		this.lineLength= mutableLength;
	}

	public float[] getPositions() {
		final int size= positions.size();
		final float[] positionsF= new float[size];
		for (int i= 0; i<size; ++i) {
			positionsF[i]= positions.get(i);
		}
		return positionsF;
	}

	public Color[] getColors() {
		return colors.toArray(new Color[0]);
	}

	/**
	 * An empty stop list counts as not uniform.
	 */
	public boolean isUniform() {
		final int colorsCount= colors.size();
		if (colorsCount>0) {
			final Color first= colors.get(0);
			for (int i= 1; i<colorsCount; ++i) {
				if (!colors.get(i).equals(first)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Each segment adds both of its end colors, premultiplied by alpha and weighted by step. When
	 * the position span is at least 1, the step is the segment width divided by twice the span, so
	 * all weights add up to 1. For example, positions 0, 0.25 and 1 give steps 0.125 and 0.375, so
	 * the colors weigh 0.125, 0.5 and 0.375. Otherwise every segment uses 0.5/(n-1); with 3 colors
	 * the weights are 0.25, 0.5 and 0.25. The components are then divided by the total alpha, and
	 * the result uses the first color's color space.
	 */
	public Color interpolate() {
		final int colorsCount= colors.size();
		if (colorsCount>1) {
			final ColorSpace space= colors.get(0).getColorSpace();
			final int channels= space.getNumComponents();
			final int stops= positions.size();
			final float[] colorComps= new float[channels];
			float alpha= 0.0f;
			final float firstPosition= positions.get(0);
			final float lastPosition= positions.get(stops-1);
			final float length= lastPosition-firstPosition;
			final float scale= length>=1 ? 1f/(length*2) : 0.5f;
			final float defaultStep= (1f/(colorsCount-1))*0.5f;
			for (int i= 0; i<colorsCount-1; ++i) {
				final float step= (length>=1) ? (positions.get(i+1)-positions.get(i))*scale : defaultStep;

				final float[] color1= colors.get(i).getColorComponents(null);
				final float alpha1= (colors.get(i).getAlpha()/255f);
				for (int j= 0; j<channels; ++j) {
					colorComps[j]+= color1[j]*alpha1*step;
				}
				alpha+= alpha1*step;

				final float[] color2= colors.get(i+1).getColorComponents(null);
				final float alpha2= (colors.get(i+1).getAlpha()/255f);
				for (int j= 0; j<channels; ++j) {
					colorComps[j]+= color2[j]*alpha2*step;
				}
				alpha+= alpha2*step;
			}
			alpha= Math.min(Math.max(alpha, 0), 1);

			// If the total alpha is zero, the premultiplied sums are zero too, so they are kept as
			// they are rather than divided by zero.
			if (alpha!=0) {
				for (int i= 0; i<channels; ++i) {
					colorComps[i]= Math.min(Math.max(colorComps[i]/alpha, 0), 1);
				}
			}
			return new Color(space, colorComps, alpha);
		}
		else if (colorsCount==1) {
			return colors.get(0);
		}
		// Returns null only when there are no stops.
		return null;
	}

	public float getLength() {
		return lineLength;
	}

	/**
	 * The first stop defaults to 0 and the last to 1, so the last placeholder is always filled. A
	 * stop with no position stays unset until the next stop that has one, and then the gap is
	 * filled evenly. For example, stops at 0, unset, unset and 90% give 0.3 and 0.6 for the middle
	 * two (entriesInSpan is 3).
	 */
	private void fillStops(final GradientDescriptor descriptor, final float length) {
		final int stopsCount= descriptor.getStopCount();
		int stopIndex= -1;
		float maxPosition= -Float.MAX_VALUE;
		for (int stopOffset= 0; stopOffset<stopsCount; ++stopOffset) {
			final ColorStop stop= descriptor.getStop(stopOffset);
			colors.add(stop.getColor());
			// The placeholder keeps the indexes lined up, so the set calls below can reach a
			// deferred stop by its index.
			positions.add(null); // temporary placeholder
			final LengthValue position= stop.getPosition();
			float value;
			if (position!=null) {
				if (position.isPercentage()) {
					value= position.value; // already relative
				}
				else {
					// A length is divided by the line length so it becomes relative like a
					// percentage. For example, 50 on a length of 200 gives 0.25.
					value= position.resolve(length)/length;
				}
			}
			else if (stopOffset==0) {
				value= 0f;
			}
			else if (stopOffset==stopsCount-1) {
				value= 1f;
			}
			else {
				continue; // defer to next loop
			}
			// A stop placed before an earlier one is moved up to it. For example, 50% followed by
			// 20% makes the second stop 0.5, which keeps the list sorted for findStopIndex.
			if (value<maxPosition) {
				value= maxPosition;
			}
			positions.set(stopOffset, value);
			maxPosition= value;
			// Positions of unspecified intermediate stops are computed as
			// evenly spaced within any previously computed span.
			final int entriesInSpan= (stopOffset-stopIndex);
			if (entriesInSpan>1) {
				final float span= positions.get(stopOffset)-positions.get(stopIndex);
				for (int halfwayOffset= 1; halfwayOffset<entriesInSpan; ++halfwayOffset) {
					final float filler= positions.get(stopIndex)+span*halfwayOffset/entriesInSpan;
					positions.set(stopIndex+halfwayOffset, filler);
				}
			}
			stopIndex= stopOffset;
		}
	}

	/**
	 * MIN_TO_MAX wraps 0 into the stop range, inserts a stop there, rotates the list to start at
	 * it and normalizes. ZERO_TO_MAX inserts a stop at 0, cuts everything before it and
	 * normalizes. For example, stops 0.2 and 0.6 become 0, 0.2 and 0.6, then 0, 0.333 and 1, and
	 * the length is multiplied by 0.6. DISABLED clips the stops to the range 0 to 1 and keeps the
	 * length.
	 */
	private float applyMode(final float length, final FixupMode mode) {
		float mutableLength= length;
		final float position;
		switch (mode) {
		case MIN_TO_MAX:
			position= 0.0f;
			final float relative= wrapPosition(position);
			insertStop(relative);
			wrapStart(relative);
			mutableLength= normalizeStops(length);
			break;
		case ZERO_TO_MAX:
			final float relativePosition= 0.f;
			insertStop(relativePosition);
			trimStops(relativePosition, true);
			mutableLength= normalizeStops(length);
			break;
		case DISABLED:
			final float relativePosition2up= 1.f;
			insertStop(0.0f);
			insertStop(relativePosition2up);
			trimStops(0.0f, true);
			trimStops(relativePosition2up, false);
			break;
		case UNDEFINED:
			break;
		}
		return mutableLength;
	}

	/**
	 * Nothing is inserted when a stop already sits exactly at the position. Before the first stop
	 * the first color is copied, and after the last stop the last color is copied. Between two
	 * stops the color is blended by the fraction: inserting 0.5 between 0.2 and 0.6 blends at
	 * 0.75.
	 */
	private void insertStop(final float position) {
		final int insertionPoint= findStopIndex(position);
		if (insertionPoint<0) {
			final int insertAtPosition= -(insertionPoint+1);
			if (insertAtPosition==0) {
				positions.add(0, position);
				colors.add(0, colors.get(0));
			}
			else if (insertAtPosition==positions.size()) {
				positions.add(position);
				colors.add(colors.get(insertAtPosition-1));
			}
			else {
				final float firstPosition= positions.get(insertAtPosition-1);
				final float lastPosition= positions.get(insertAtPosition);
				positions.add(insertAtPosition, position);
				final Color newColor= com.dallator.xml.core.color.ColorUtils.interpolate(colors.get(insertAtPosition-1), colors.get(insertAtPosition), (position-firstPosition)/(lastPosition-firstPosition));
				colors.add(insertAtPosition, newColor);
			}
		}
	}

	/**
	 * Leading mode removes every stop before the position, and a stop exactly at it stays.
	 * Trailing mode removes every stop after it. For example, trimming after 1 on 0, 0.5, 1 and
	 * 1.2 finds index 2, moves to 3 and removes only 1.2.
	 */
	private void trimStops(final float position, final boolean leading) {
		int insertionPoint= findStopIndex(position);
		if (insertionPoint<0)
		// not found: use the insertion point
		{
			insertionPoint= -(insertionPoint+1);
		}
		else if (!leading)
		// found: keep the matching stop when trimming trailing stops
		{
			insertionPoint++;
		}
		if (leading) {
			if (insertionPoint>0) {
				positions.removeRange(0, insertionPoint);
				colors.removeRange(0, insertionPoint);
			}
		}
		else {
			if (insertionPoint<positions.size()) {
				positions.removeRange(insertionPoint, positions.size());
				colors.removeRange(insertionPoint, colors.size());
			}
		}
	}

	/**
	 * A position inside the stop range is returned as it is. Otherwise it is shifted using the
	 * range. For example, stops from 0.2 to 1.2 move 0 to 1.2 - (0.2 % 1) = 1.0.
	 */
	private float wrapPosition(final float position) {
		final int stopsCount= positions.size();
		final float firstPosition= positions.get(0);
		final float lastPosition= positions.get(stopsCount-1);
		final float range= lastPosition-firstPosition;
		float wrappedPosition= position;
		if (position<firstPosition) {
			wrappedPosition= lastPosition-firstPosition%range;
		}
		else if (position>lastPosition) {
			wrappedPosition= firstPosition-lastPosition%range;
		}
		return wrappedPosition;
	}

	/**
	 * For example, take stops 0.2(A), 0.6(B), 1.0(X) and 1.2(D), with X found at index 2. A is
	 * added at 1.2 and B at 1.6, then both are removed from the front. X is added again at 2.0,
	 * which gives 1.0, 1.2, 1.2, 1.6 and 2.0: one full period starting at X. An index of 0 needs
	 * no rotation.
	 */
	private void wrapStart(final float position) {
		final int position2index= findStopIndex(position);
		if (position2index>0) {
			final float firstPosition= positions.get(0);
			final float lastPosition= positions.get(positions.size()-1);
			// the stops before the position are moved to the end, exchanging
			// the two portions
			for (int i= 0; i<position2index; ++i) {
				positions.add(lastPosition+(positions.get(i)-firstPosition));
				colors.add(colors.get(i));
			}
			positions.removeRange(0, position2index);
			colors.removeRange(0, position2index);
			positions.add(lastPosition+(positions.get(0)-firstPosition));
			colors.add(colors.get(0));
		}
	}

	/**
	 * Maps the first stop to 0 and the last to 1, and returns the length scaled by the old range.
	 * For example, a range of 0.6 on a length of 200 gives 120. A zero range puts every stop at 0
	 * and makes the length 0.
	 */
	private float normalizeStops(final float length) {
		final int stopsCount= positions.size();
		final float firstPosition= positions.get(0);
		final float lastPosition= positions.get(stopsCount-1);
		final float range= lastPosition-firstPosition;
		float newLength;
		if (range>0) {
			for (int i= 0; i<stopsCount; ++i) {
				positions.set(i, (positions.get(i)-firstPosition)/range);
			}
			newLength= length*range;
		}
		else {
			for (int i= 0; i<stopsCount; ++i) {
				positions.set(i, ZERO);
			}
			newLength= 0;
		}
		return newLength;
	}

	/**
	 * A binary search on ascending positions. It returns the index of a matching stop (any one of
	 * several equal stops), or -(insertionPoint+1) when there is no match, the same convention as
	 * Arrays.binarySearch.
	 */
	private int findStopIndex(final float find) {
		int lo= 0, hi= positions.size()-1, i;
		float stopPos;
		while (lo<=hi) {
			i= (lo+hi)/2;
			stopPos= positions.get(i);
			if (find<stopPos) {
				hi= i-1;
			}
			else if (find>stopPos) {
				lo= i+1;
			}
			else {
				return i;
			}
		}
		return -(lo+1);
	}

	private void removeDuplicates() {
		final int stopsCount= positions.size();
		// The loop runs backwards so that a removal does not shift indexes that are still to be
		// visited. Only neighbors equal in both position and color are merged; a repeated position
		// with a different color is kept as a hard edge.
		for (int i= stopsCount-1; i>0; --i) {
			if (positions.get(i).equals(positions.get(i-1))
					&& colors.get(i).equals(colors.get(i-1))) {
				positions.remove(i);
				colors.remove(i);
			}
		}
	}

	private void enforceIncreasing() {
		float max= Float.NEGATIVE_INFINITY;
		final int stopsCount= positions.size();
		for (int i= 0; i<stopsCount; ++i) {
			float stop= positions.get(i);
			// A position not above the one before it is nudged to the next float up. For example,
			// 0.5 followed by 0.5 becomes 0.5 followed by 0.5 plus one ulp.
			if (stop<=max) {
				stop= Math.nextAfter(max, Double.POSITIVE_INFINITY);
				positions.set(i, stop);
			}
			max= stop;
		}
	}

	/**
	 * This runs from the end. A last stop above 1 becomes exactly 1, and each earlier stop that
	 * reaches the stop after it drops one float below that stop. For example, 0.9, 1.0 and 1.0+ulp
	 * become 0.9, just under 1, and 1.0.
	 */
	private void enforceBelowOne() {
		float min= Math.nextAfter(1f, Double.POSITIVE_INFINITY);
		final int stopsCount= positions.size();
		for (int i= stopsCount-1; i>=0; --i) {
			float stop= positions.get(i);
			if (stop>=min) {
				stop= Math.nextAfter(min, Double.NEGATIVE_INFINITY);
				positions.set(i, stop);
			}
			min= stop;
		}
	}
}
