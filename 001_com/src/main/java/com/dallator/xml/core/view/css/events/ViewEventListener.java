package com.dallator.xml.core.view.css.events;

import com.dallator.xml.core.view.css.BoxViewNode;

/**
 * A <code>ViewEventListener</code> is notified of view events related to a specific node.
 * <ol>
 * <li><code>ADDED</code> - this <code>viewNode</code> has been added to the view
 * <li><code>CHANGED</code> - this <code>viewNode</code> has been changed
 * <li><code>REMOVED</code> - this <code>viewNode</code> has been removed from the view
 * </ol>
 */
public interface ViewEventListener {

	/** a new BoxView has been added */
	public static final int EVENT_TYPE_BOX_ADDED = 0;

	/**
	 * a BoxView has been modified.
	 * This also occurs when a box is moved.
	 */
	public static final int EVENT_TYPE_BOX_CHANGED = 1;

	/** a BoxView has been removed */
	public static final int EVENT_TYPE_BOX_REMOVED = 2;

	/** start of a batch of view events */
	public static final int EVENT_TYPE_VIEW_EVENTS_START = 3;

	/** end of a batch of view events */
	public static final int EVENT_TYPE_VIEW_EVENTS_END = 4;

	/**
	 * eventType is one of the EVENT_TYPE constants; for batch start and end the node is the view
	 * root.
	 */
	public void handleViewEvent(int eventType, BoxViewNode viewNode);

}
