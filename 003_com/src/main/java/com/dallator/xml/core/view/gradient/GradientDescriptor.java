package com.dallator.xml.core.view.gradient;

import java.awt.Paint;
import java.util.ArrayList;

/**
 * Holds the stops and the repeating flag, and caches the last Paint keyed by the box geometry.
 */
public class GradientDescriptor {

	private boolean repeating;

	private ArrayList<ColorStop> stops;

	private float cachedX;

	private float cachedY;

	private float cachedWidth;

	private float cachedHeight;

	private Paint cachedPaint;

	public GradientDescriptor() {
	}

	/**
	 * Sets the repeating attribute.
	 * If this flag is set, the gradient will be repeated in a loop. 
	 * Otherwise, colors outside the color stop range will use the margin colors just outside
	 * the first and the last color stops, respectively.
	 *  
	 * @param repeating
	 *            <code>true</code> if the gradient should be repeated,
	 *            <code>false</code> otherwise.
	 */
	public void setRepeating(boolean repeating) {
		// Unlike the subclass setters, this does not call invalidate(). A paint cached earlier
		// stays until the geometry or another property changes.
		this.repeating = repeating;
	}

	/**
	 * Gets the repeating attribute.
	 * If this flag is set, the gradient will be repeated in a loop. 
	 * Otherwise, colors outside the color stop range will use the margin colors just outside
	 * the first and the last color stops, respectively.
	 *  
	 * @return <code>true</code> if the gradient should be repeated,
	 *            <code>false</code> otherwise.
	 */
	public boolean isRepeating() {
		return repeating;
	}

	/**
	 * Adds a color stop.
	 *
	 * @param stop
	 *            the <code>ColorStop</code> to add.
	 */
	public void addStop(ColorStop stop) {
		// Null stops are ignored. Adding a stop does not invalidate the cached paint.
		if (stop != null) {
			if (stops == null) {
				stops = new ArrayList<ColorStop>();
			}
			stops.add(stop);
		}
	}

	/**
	 * Clears the color stops.
	 */
	public void clearStops() {
		if (stops != null) {
			stops.clear();
			// Resetting to null makes getStopCount report 0, the same as before any stop was
			// added.
			stops = null;
		}
	}

	/**
	 * Gets the number of color stops.
	 *
	 * @return the number of color stops.
	 */
	public int getStopCount() {
		return (stops != null ? stops.size() : 0);
	}

	/**
	 * Gets a color stop.
	 *
	 * @param index
	 *            the index to find the desired color stop by.
	 * @return the <code>ColorStop</code> at the designated index.
	 */
	public ColorStop getStop(int index) {
		// Returns null only when no stop was ever added. Otherwise a bad index throws from the
		// list.
		return (stops != null ? stops.get(index) : null);
	}

	/**
	 * Invalidates the gradient's <code>Paint</code>.
	 * Call this method when any gradient property changes.
	 */
	protected final void invalidate() {
		cachedPaint = null;
	}

	/**
	 * The calling agent's entry point for getting the actual gradient
	 * 
	 * @param x
	 *            the left coordinate of the bounding box.
	 * @param y
	 *            the top coordinate of the bounding box.
	 * @param width
	 *            the bounding box width.
	 * @param height
	 *            the bounding box height.
	 * @return the <code>Paint</code> object thus created.
	 */
	public final Paint getPaint(float x, float y, float width, float height) {
		// A cache hit needs exact float equality on all four coordinates. A null result from
		// createPaint is never cached, so it is recomputed on every call.
		if (cachedPaint == null
				|| x != cachedX || y != cachedY || width != cachedWidth || height != cachedHeight) {
			cachedX = x;
			cachedY = y;
			cachedWidth = width;
			cachedHeight = height;
			cachedPaint = createPaint(x, y, width, height);
		}
		return cachedPaint;
	}

	/**
	 * This function is in charge of creating the gradient's <code>Paint</code>.
	 * This is the <code>GradientDescriptor</code>'s interface to subclasses, if any.
	 * 
	 * @param x
	 *            the left coordinate of the bounding box.
	 * @param y
	 *            the top coordinate of the bounding box.
	 * @param width
	 *            the bounding box width.
	 * @param height
	 *            the bounding box height.
	 * @return the <code>Paint</code> object thus created.
	 */
	protected Paint createPaint(float x, float y, float width, float height) {
		// The base descriptor has no geometry, so it paints nothing.
		return null;
	}

}
