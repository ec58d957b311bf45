package com.dallator.edf.autocorrect.trigger;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.listener.AbstractTriggerListener;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.util.ListenerList;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Abstract trigger implementation
 */
public abstract class AbstractTrigger {

	private XMLEditorKit editorKit;
	private ListenerList consumingListenerList;
	private ListenerList nonConsumingListenerList;

	/**
	 * Counts registered listeners whose isEnabled is true; kept current by the property listener
	 * so fireEvent can skip all work when it is zero.
	 */
	private int enabledListenerCount = 0;
	private TrigerListenerEnabledListener listenerEnabledListener = null;

	public AbstractTrigger(XMLEditorKit editorKit) {
		this.editorKit = editorKit;
		consumingListenerList = new ListenerList();
		nonConsumingListenerList = new ListenerList();
		listenerEnabledListener = new TrigerListenerEnabledListener();
	}

	/**
	 * Enables/disables the trigger
	 *
	 * @param b
	 */
	public abstract void setEnabled(boolean b);

	/**
	 * Returns <code>true</code> if the trigger is enabled
	 *
	 * @return
	 */
	public abstract boolean isEnabled();

	/**
	 * Analyzes the current caret and sends the event to eventually registered
	 * and enabled listeners
	 */
	public abstract void analyzeAndTrigger();

	public boolean hasRegisteredListener() {
		return !consumingListenerList.isEmpty()
				|| !nonConsumingListenerList.isEmpty();
	}

	public boolean hasEnabledListener() {
		return enabledListenerCount > 0;
	}

	/**
	 * Adds the passed listener to the trigger. Non-consuming listeners are
	 * triggered before consuming listeners; consuming listeners are only
	 * triggered until the event has been consumed. Listeners that are disabled
	 * will be ignored on triggering.
	 *
	 * @param listener the <code>AutoCorrectlistener</code> instance that is to
	 *        be added
	 */
	public void addListener(AbstractTriggerListener listener) {

		// A listener is filed by isConsuming at add time; removeListener looks in the list chosen
		// by the same flag, so a listener whose flag changes while registered is not found and
		// stays.
		if (listener.isConsuming()) {
			consumingListenerList.add(listener);
		} else {
			nonConsumingListenerList.add(listener);
		}
		// Registered before the count is read so later enable changes are tracked; adding the same
		// listener twice counts it twice.
		listener.addPropertyChangeListener("triggerListenerEnabled",
				listenerEnabledListener);
		if (listener.isEnabled()) {
			enabledListenerCount++;
		}
	}

	public void removeListener(AbstractTriggerListener listener) {
		boolean removed;
		if (listener.isConsuming()) {
			removed = consumingListenerList.remove(listener);
		} else {
			removed = nonConsumingListenerList.remove(listener);
		}
		// Only a listener that was actually in the list is unhooked and uncounted, so removing an
		// unknown listener leaves the count alone.
		if (removed) {
			listener.removePropertyChangeListener("triggerListenerEnabled",
					listenerEnabledListener);
			if (listener.isEnabled()) {
				enabledListenerCount--;
			}
		}
	}

	/**
	 * Non-consuming listeners all run first; consuming ones run in order until one consumes the
	 * event. A throwing listener is printed and skipped, so the rest still run.
	 */
	protected void fireEvent(TriggerEvent event) {
		if (!hasEnabledListener()) {
			return;
		}
		// Sizes are read once before each loop, so listeners added during dispatch are not reached
		// in this pass.
		int count = nonConsumingListenerList.size();
		for (int i = 0; i < count; i++) {
			try {
				AbstractTriggerListener listener = (AbstractTriggerListener) nonConsumingListenerList
						.get(i);
				if (listener.isEnabled()) {
					listener.handleEvent(event);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		count = consumingListenerList.size();
		// The consumed flag is checked before each listener, so nothing after the consuming
		// listener sees the event.
		for (int i = 0; !event.isConsumed() && i < count; i++) {
			try {
				AbstractTriggerListener listener = (AbstractTriggerListener) consumingListenerList
						.get(i);
				if (listener.isEnabled()) {
					listener.handleEvent(event);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Returns the editor kit
	 *
	 * @return
	 */
	protected XMLEditorKit getEditorKit() {
		return editorKit;
	}

	/**
	 * Returns the caret
	 *
	 * @return
	 */
	protected Caret getCaret() {
		return editorKit.getCaret();
	}

	/**
	 * Returns the view character sequence of the editor kit
	 *
	 * @return
	 */
	protected ViewCharSequence getViewCharSequence() {
		return editorKit.getComponent().getViewCharSequence();
	}

	/**
	 * Returns a view char sequence for the block of the passed dot
	 *
	 * @param dot
	 * @return
	 */
	protected ViewCharSequence getViewCharSequenceForBlock(BoundaryPoint dot) {
		return getViewCharSequenceForBlock(new Block(dot, editorKit));
	}

	/**
	 * Returns a view char sequence for the passed block
	 *
	 * @param block
	 * @return
	 */
	protected ViewCharSequence getViewCharSequenceForBlock(Block block) {
		ViewCharSequence viewCharSequence = getViewCharSequence();
		return viewCharSequence.viewSubSequence(block);
	}

	protected ListenerList getConsumingListenerList() {
		return consumingListenerList;
	}

	protected ListenerList getNonConsumingListenerList() {
		return nonConsumingListenerList;
	}

	/**
	 * Listener listening to listener's enablement state. Increments or
	 * decrements the enabled listener count.
	 */
	private class TrigerListenerEnabledListener implements
			PropertyChangeListener {

		/*
		 * (non-Javadoc)
		 *
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent ev) {
			// The new value must be a Boolean; any other type fails the cast, and null fails on
			// unboxing.
			boolean enabled = ((Boolean) ev.getNewValue()).booleanValue();
			if (enabled) {
				enabledListenerCount++;
			} else {
				enabledListenerCount--;
				// The count must not go negative; a disable event for a listener never counted
				// would break this.
				assert (enabledListenerCount > -1);
			}

		}
	}
}
