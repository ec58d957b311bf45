/*
 * Reports DOM changes that fall inside the sections of a SectionList to the registered
 * ChangeVisitors. setSectionList follows the list's document property: updateDocument and
 * attachDocument move the DOM and sequence listeners to the new document. For each node insertion,
 * removal or text change, the sections surrounding the target are found by iteration. Outside a
 * sequence, each section is fired at once as its own SectionSelection. Inside a sequence, sections
 * are gathered into one selection, then pruned and fired at sequence end.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.util.ListenerList;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.LazyRange;
import com.dallator.util.dom.MarkMatcher;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.RangeLocation;
import com.dallator.util.dom.SectionList;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.SequenceListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Tracks DOM changes inside the sections of a SectionList and
 * reports them to the registered change visitors.
 */
final class ChangeTracker {

	/**
	 * Shared relation flags passed to every sectionList.iterate call made by the DOM listener.
	 */
	static final BoundaryRelation iterationFlags =
		new BoundaryRelation(2, 4, 0, 0);

	/**
	 * Stateless notifier shared by all trackers. It casts each listener to ChangeVisitor and the
	 * source to SectionSelection.
	 */
	static final ChangeApplier changeApplier = new ChangeApplier();


	SectionList sectionList;

	private DocumentListener2 documentListener;


	private PSVIDocumentImplExt document;

	private DomEventListener domListener;

	private SequenceHandler sequenceHandler;


	/**
	 * True between sequenceStart and sequenceEnd; while set, matched ranges accumulate in
	 * pendingChange instead of being fired.
	 */
	boolean sequencing;

	SectionSelection pendingChange;


	/**
	 * Registered ChangeVisitors. It is null when none are registered, which makes matches skip
	 * building selections.
	 */
	ListenerList pendingChanges;


	public ChangeTracker() {
	}


	public void setSectionList(SectionList v) {
		// Setting the same list again does nothing. The old list's listener is removed first, so
		// it can no longer trigger updateDocument.
		if (v != sectionList) {
			if (sectionList != null) {
				sectionList.removePropertyChangeListener("document",
														 documentListener);
				documentListener = null;
			}
			sectionList = v;
			if (sectionList != null) {
				documentListener = new DocumentListener2();
				sectionList.addPropertyChangeListener("document",
													  documentListener);
			}

			updateDocument();
		}
	}

	public SectionList getSectionList() {
		return sectionList;
	}


	void updateDocument() {
		Document doc = null;
		if (sectionList != null) {
			doc = sectionList.getDocument();
		}

		// Only a PSVIDocumentImplExt can be attached, because the sequence manager is needed. A
		// null document or any other kind detaches.
		if (doc instanceof PSVIDocumentImplExt) {
			attachDocument((PSVIDocumentImplExt) doc);
		} else {
			attachDocument((PSVIDocumentImplExt) null);
		}
	}

	private void attachDocument(PSVIDocumentImplExt doc2) {
		if (doc2 != document) {
			if (document != null) {
				// Removal passes the same event types and capture flag as registration; under DOM
				// event rules a mismatch would leave the listener attached.
				document.removeEventListener("DOMNodeInserted",
											 domListener, true);
				document.removeEventListener("DOMNodeRemoved",
											 domListener, true);
				document.removeEventListener("DOMCharacterDataModified",
											 domListener, true);
				domListener = null;

				document.getSequenceManager().removeSequenceListener(sequenceHandler);
				sequenceHandler = null;
			}

			document = doc2;

			if (document != null) {
				domListener = new DomEventListener();
				document.addEventListener("DOMNodeInserted",
										  domListener, true);
				document.addEventListener("DOMNodeRemoved",
										  domListener, true);
				document.addEventListener("DOMCharacterDataModified",
										  domListener, true);

				sequenceHandler = new SequenceHandler();
				document.getSequenceManager().addSequenceListener(sequenceHandler);
			}
		}
	}


	public void addChangeHandler(ChangeVisitor listener) {
		if (listener != null) {
			if (pendingChanges == null) {
				pendingChanges = new ListenerList();
			}
			// Null listeners are ignored and the list is created lazily; removeChangeHandler drops
			// it again once it is empty.
			pendingChanges.add(listener);
		}
	}

	public void removeChangeHandler(ChangeVisitor listener) {
		if (listener != null && pendingChanges != null) {
			pendingChanges.remove(listener);
			if (pendingChanges.isEmpty()) {
				pendingChanges = null;
			}
		}
	}


	final class DocumentListener2 implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			updateDocument();
		}

	}


	final class DomEventListener implements EventListener, MarkMatcher {

		@Override
		public void handleEvent(Event evt) {
			try {
				Node target = (Node) evt.getTarget();

				LazyRange range = new LazyRange();
				// The range is collapsed just before the event target, so the iteration finds the
				// sections around the changed node's position.
				range.setStartBefore(target);
				range.setEndBefore(target);
				sectionList.iterate(range, this, false,
									RangeLocation.surrounding,
									iterationFlags);
			} catch (Exception e) {
				// Exceptions are printed and swallowed so none escape the DOM event dispatch.
				e.printStackTrace();
			}

		}

		// Implementation of MarkMatcher.

		@Override
		public boolean matches(NodeRange range) {
			if (sequencing) {
				if (pendingChange == null) {
					pendingChange = new SectionSelection();
				}
				pendingChange.add(range);
			} else {
				if (pendingChanges != null) {
					SectionSelection change = new SectionSelection(range);
					pendingChanges.fire(change, changeApplier);
				}
			}
			// Returns false for every range; matching is used only for the side effect of
			// recording or reporting the range.
			return false;
		}

	}


	final class SequenceHandler implements SequenceListener {


		// Implementation of SequenceListener.

		@Override
		public void sequenceStart() {
			try {
				if (sequencing) {
					// InternalError is an Error, not an Exception, so it escapes the catch below
					// and reaches the caller; the same holds at sequence end.
					throw new InternalError("Invalid sequence start");
				}
				sequencing = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void sequenceEnd() {
			try {
				if (!sequencing) {
					throw new InternalError("Invalid sequence end");
				}
				sequencing = false;


				if (pendingChange != null) {
					SectionSelection change = pendingChange;
					// Cleared before firing so the next sequence starts empty. If no visitors are
					// registered, the gathered ranges are discarded. They are fired only when
					// prune against the section list returns true.
					pendingChange = null;
					if (pendingChanges != null) {
						if (change.prune(sectionList)) {
							pendingChanges.fire(change, changeApplier);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


	static final class ChangeApplier implements ListenerList.Notifier {

		// Implementation of Notifier.

		@Override
		public void notifyListener(Object listener, Object source) {
			((ChangeVisitor) listener).visit((SectionSelection) source);
		}

	}

}
