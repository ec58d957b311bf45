/*
 * Connects a listener to the editor kit's WordFinishedTrigger: registering detaches from any
 * previous trigger and attaches to the kit's current one, unregistering detaches and clears the
 * reference, and registered state is simply whether a trigger is held. Generic trigger events are
 * narrowed to WordFinishedEvent before reaching subclasses.
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.trigger.TriggerEvent;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.edf.autocorrect.trigger.WordFinishedTrigger;

public abstract class WordFinishedTriggerListener
	extends AbstractTriggerListener
{
	private WordFinishedTrigger wordFinishedTrigger = null;

	public WordFinishedTriggerListener(XMLEditorKit editorKit)
	{
		super(editorKit);
	}

	public void setRegistered(boolean registered)
	{
		if (registered)
		{
			if (wordFinishedTrigger != null)
			{
				wordFinishedTrigger.removeListener(this);
			}
			wordFinishedTrigger = getEditorKit().getWordFinishedTrigger();
			wordFinishedTrigger.addListener(this);
		}
		else
		{
			if (wordFinishedTrigger != null)
			{
				wordFinishedTrigger.removeListener(this);
				wordFinishedTrigger = null;
			}
		}
	}

	public boolean isRegistered()
	{
		return wordFinishedTrigger != null;
	}

	public void handleEvent(TriggerEvent triggerEvent)
	{
		// Exact class comparison, so subclasses of WordFinishedEvent are ignored.
		if (triggerEvent.getClass() == WordFinishedEvent.class)
		{
			handleEvent((WordFinishedEvent) triggerEvent);
		}
	}

	public abstract void handleEvent(WordFinishedEvent wordFinishedEvent);
}
