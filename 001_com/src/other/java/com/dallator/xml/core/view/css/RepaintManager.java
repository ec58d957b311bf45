package com.dallator.xml.core.view.css;

import com.dallator.util.ListenerList;

import java.awt.Rectangle;

/**
 * Dispatcher for RepaintEvents.
 */
public class RepaintManager
{

	/**
	 * One stateless handler is shared by all managers.
	 */
	static final RepaintComponentHandler repaintHandler = new RepaintComponentHandler();

	private ListenerList repaintListeners;

	/**
	 * Add another listener for RepaintEvents.
	 */
	public void addRepaintListener(RepaintListener l)
	{
		if (l == null) return;
		// The list is only created when the first listener is added; a null listener is ignored.
		if (repaintListeners == null)
		{
			repaintListeners = new ListenerList();
		}
		repaintListeners.add(l);
	}

	/**
	 * Remove a listener for RepaintEvents.
	 */
	public void removeRepaintLister(RepaintListener l)
	{
		if (repaintListeners != null) repaintListeners.remove(l);
	}

	/**
	 * Notify all listeners that have registered interest for this
	 * event type.
	 */
	public void markForRepaint(Rectangle clip)
	{
		// Nothing fires before a listener is registered or when there is no clip.
		if (repaintListeners != null && clip != null)
		{
			repaintListeners.fireEvent(clip, repaintHandler);
		}
	}

	// -------------------------------------------------- ListenerHandlers

	/**
	 * Passes the repaint rectangle to a listener.
	 */
	static final class RepaintComponentHandler implements ListenerList.SingleParamHandler
	{

		public void handleEvent(Object l, Object eventObj)
		{
			Rectangle event = (Rectangle) eventObj;
			((RepaintListener) l).repaintComponent(event);
		}
	}

}
