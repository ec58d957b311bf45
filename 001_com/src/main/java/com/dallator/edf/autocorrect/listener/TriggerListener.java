/*
 * Minimal contract for a switchable listener that receives java.awt.Event objects.
 */
package com.dallator.edf.autocorrect.listener;

import java.awt.Event;

public abstract interface TriggerListener
{
	public abstract void handleEvent(Event event);

	public abstract void setEnabled(boolean enabled);

	public abstract boolean isEnabled();
}
