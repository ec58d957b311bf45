/*
 * Immutable bundle of one tooltip request: the mouse event, the box view hit and the pointer
 * position. The constructor is package-private, so only this package creates requests.
 */
package com.dallator.edf.tooltip;

import com.dallator.xml.core.view.css.BoxView;

import java.awt.event.MouseEvent;

public final class ChangeDescribeRequest
{
	private final MouseEvent event;
	private final BoxView boxView;
	/**
	 * The coordinates come from the view's normalize, not the raw event point.
	 */
	private final int pointX;
	private final int pointY;

	ChangeDescribeRequest(
		MouseEvent event,
		BoxView box,
		int pointX,
		int pointY)
	{
		this.event = event;
		boxView = box;
		this.pointX = pointX;
		this.pointY = pointY;
	}

	public MouseEvent getEvent()
	{
		return event;
	}

	public BoxView getBoxView()
	{
		return boxView;
	}

	public int getPointX()
	{
		return pointX;
	}

	public int getPointY()
	{
		return pointY;
	}
}
