/*
 * Fans one paint call out to every registered ClipShape, optionally on a copy of the graphics
 * context so that painters' changes to colour, clip or transform stay off the caller's context.
 */
package com.dallator.util.awt;

import com.dallator.util.ListenerList;

import java.awt.Graphics;

public class CompositePainter implements ClipShape
{

	/**
	 * When set, the listeners paint on a copy of the graphics context.
	 */
	private boolean isolatePainting;

	private ListenerList<ClipShape> listeners;

	public void setIsolatePainting(boolean isolatePainting)
	{
		this.isolatePainting = isolatePainting;
	}

	public boolean isIsolatePainting()
	{
		return isolatePainting;
	}

	public void addListener(ClipShape listener)
	{
		if (listener != null) {
			// Null listeners are ignored, and the list is created only on the first real add.
			if (listeners == null)
				listeners = new ListenerList<ClipShape>();
			listeners.add(listener);
		}
	}

	public void removeListener(ClipShape listener)
	{
		if (listeners != null) {
			listeners.remove(listener);
			// Dropping the emptied list lets paint skip all work through its null check.
			if (listeners.isEmpty())
				listeners = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dallator.util.awt.ClipShape#paint(java.awt.Graphics)
	 */
	@Override
	public void paint(Graphics graphics)
	{
		if (listeners != null) {
			if (isolatePainting) {
				Graphics graphics1 = graphics.create();
				try {
					listeners.fireEvent(graphics1, (listener, graphics2) -> ((ClipShape) listener).paint((Graphics) graphics2));
				} finally {
					// Disposing in finally releases the copy even when a painter throws.
					graphics1.dispose();
				}
			} else
				listeners.fireEvent(graphics, (listener, graphics2) -> ((ClipShape) listener).paint((Graphics) graphics2));
		}
	}

}
