/*
 * Tracks at most one open sequence per document, keyed by an identifier object, and notifies
 * registered listeners when it starts and ends. startSequence ignores null and does nothing while
 * another sequence is open. endSequence closes the sequence only for the identifier that opened
 * it, so nested or mismatched calls cause no extra notifications.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.util.CopyOnWriteList;

public class SequenceManager
{
	private PSVIDocumentImplExt document = null;
	private CopyOnWriteList<SequenceListener> listeners = new CopyOnWriteList<>();
	private Object currentSequenceId = null;

	public SequenceManager(PSVIDocumentImplExt document)
	{
		this.document = document;
	}

	public PSVIDocumentImplExt getDocument()
	{
		return this.document;
	}

	public void addSequenceListener(SequenceListener listener)
	{
		this.listeners.add(listener);
	}

	public void removeSequenceListener(SequenceListener listener)
	{
		this.listeners.remove(listener);
	}

	public void startSequence(Object identifier)
	{
		if (identifier != null)
		{
			if (this.currentSequenceId == null)
			{
				this.currentSequenceId = identifier;
				notifySequenceStart();
			}
		}
	}

	public void endSequence(Object identifier)
	{
		if (identifier != null)
		{
			// Identity comparison: an equal but distinct identifier object, such as another String
			// with the same text, leaves the sequence open.
			if (this.currentSequenceId == identifier)
			{
				this.currentSequenceId = null;
				notifySequenceEnd();
			}
		}
	}

	public Object getCurrentSequenceId()
	{
		return this.currentSequenceId;
	}

	private void notifySequenceStart()
	{
		listeners.forEach(listener -> listener.sequenceStart());
	}

	private void notifySequenceEnd()
	{
		listeners.forEach(listener -> listener.sequenceEnd());
	}

}
