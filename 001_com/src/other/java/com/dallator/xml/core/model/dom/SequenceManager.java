/*
 * Tracks at most one open operation sequence for a document and tells registered SequenceListeners
 * when it starts and ends. startSequence opens a sequence only while none is open, and endSequence
 * closes it only when given the very same id object. Nested starts with other ids are therefore
 * ignored, and listeners see one start/end pair for the outermost sequence. Null ids are ignored
 * by both calls.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.util.ListenerList;

/**
 * Sequence manager for notification of operation sequences.
 */
public class SequenceManager {

	private PSVIDocumentImplExt document = null;

	private ListenerList listeners = new ListenerList();

	private Object currentSequence = null;

	public SequenceManager(PSVIDocumentImplExt document) {
		this.document = document;
	}

	public PSVIDocumentImplExt getDocument() {
		return this.document;
	}

	public void addSequenceListener(SequenceListener listener) {
		this.listeners.add(listener);
	}

	public void removeSequenceListener(SequenceListener listener) {
		this.listeners.remove(listener);
	}

	public void startSequence(Object id) {
		if (id == null)
			return;

		if (this.currentSequence == null) {
			currentSequence = id;

			notifySequenceStart();
		}
	}

	public void endSequence(Object id) {
		if (id == null)
			return;

		// Identity comparison: an equal but distinct id object does not close the sequence.
		if (this.currentSequence == id) {
			currentSequence = null;

			notifySequenceEnd();
		}
	}

	public Object getCurrentSequenceId() {
		return this.currentSequence;
	}

	private void notifySequenceStart() {
		int count = this.listeners.size();
		for (int i = 0; i < count; i++) {
			// A listener that throws is skipped so the remaining listeners are still notified.
			try {
				((SequenceListener) this.listeners.get(i)).sequenceStart();
			} catch (Throwable ignore) {
			}
		}
	}

	private void notifySequenceEnd() {
		int count = this.listeners.size();
		for (int i = 0; i < count; i++) {
			try {
				((SequenceListener) this.listeners.get(i)).sequenceEnd();
			} catch (Throwable ignore) {
			}
		}
	}
}
