/*
 * Base for editor trigger listeners: it keeps the XMLEditorKit given at construction and an
 * enabled flag that starts false and is published as the bound property triggerListenerEnabled,
 * while subclasses decide how events are handled, how registration works and whether handled
 * events are consumed.
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.trigger.TriggerEvent;
import com.dallator.util.beans.BeanObject;

public abstract class AbstractTriggerListener extends BeanObject
{
	public static final String TRIGGERLISTENER_ENABLED_PROPERTY_NAME = "triggerListenerEnabled";
	public static final boolean TRIGGERLISTENER_ENABLED_DEFAULT_VALUE = false;
	private XMLEditorKit editorKit;
	private boolean enabled = TRIGGERLISTENER_ENABLED_DEFAULT_VALUE;

	public AbstractTriggerListener(XMLEditorKit editorKit)
	{
		super();

		this.editorKit = editorKit;
	}

	public abstract void handleEvent(TriggerEvent triggerEvent);

	public void setEnabled(boolean enabled)
	{
		// The old value is read first so the change notification carries both states.
		boolean oldValue = this.enabled;

		this.enabled = enabled;

		firePropertyChange(TRIGGERLISTENER_ENABLED_PROPERTY_NAME, oldValue, this.enabled);
	}

	public abstract void setRegistered(boolean registered);

	public boolean isEnabled()
	{
		return enabled;
	}

	public abstract boolean isRegistered();

	public XMLEditorKit getEditorKit()
	{
		return editorKit;
	}

	public abstract boolean isConsuming();
}
