/*
 * Mutable record of inputs for one border build: box, per-side widths, radii, styles, colours and
 * transform. BorderPainter.create fills most fields and hands it to the border factory.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.xml.core.util.BoxRect;

import java.awt.geom.AffineTransform;

public final class BorderParams {

	public BoxRect borderBox;
	public float borderTop;
	public float borderBottom;
	public float borderLeft;
	public float borderRight;
	public float paddingTop;
	public float paddingBottom;
	public float paddingLeft;
	public float paddingRight;

	public BorderRadius radii;
	public BorderStyles styles;
	public BorderColors colors;
	/**
	 * Stays -1 unless a caller sets it. create leaves it unset.
	 */
	public float scale = -1f;

	public boolean startOpen;
	public boolean endOpen;
	public boolean inline;

	public AffineTransform transform;
}
