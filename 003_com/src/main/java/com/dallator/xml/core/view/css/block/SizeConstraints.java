package com.dallator.xml.core.view.css.block;

/**
 * A structure to convey both size / bounds as well as preferred aspect ratio of a box.
 */
public final class SizeConstraints {

	/**
	 * Content size of a box.
	 */
	public float				width, height;

	/**
	 * Minimum size of box.
	 */
	public float				minWidth, minHeight;
	
	/**
	 * Tell whether maxWidth and maxHeight hold a limit; when false the box has no maximum.
	 */
	public boolean				hasMaxWidth, hasMaxHeight;
	
	/**
	 * Maximum size of box. 
	 * These values are only valid if hasMaxWidth / hasMaxHeight are set.
	 */
	public float				maxWidth, maxHeight;
	
	/**
	 * Tells whether ratio holds a value.
	 */
	public boolean				hasRatio;

	/**
	 * Aspect ratio of the box; only valid if hasRatio is set.
	 */
	public float				ratio;

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("w=").append(width);
		b.append(", h=").append(height);
		b.append(", minW=").append(minWidth);
		b.append(", minH=").append(minHeight);
		// The cast to Object lets a single append call print either the number or "none".
		b.append(", maxW=").append(hasMaxWidth ? (Object) Float.valueOf(maxWidth) : "none");
		b.append(", maxH=").append(hasMaxHeight ? (Object) Float.valueOf(maxHeight) : "none");
		b.append(", ratio=").append(hasRatio ? (Object) Float.valueOf(ratio) : "none");
		return b.toString();
	}

}
