/*
 * Counts DOM mutation events of one document by type, plus a running total, but only while
 * enabled; enabled starts false. One listener is registered in capture phase on the document for
 * five event types, so mutations anywhere in it are counted. Switching documents moves the
 * listener and resets the counters. Each counted event also fires a totalCount property change.
 */
package com.dallator.util.dom;

import com.dallator.util.beans.BeanObject;

import org.w3c.dom.Document;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Counts the DOM Level 2 mutation events of a document
 * while it is enabled. The total count is a bound property.
 */
public class MutationCounter extends BeanObject {
	
	public static final String TOTAL_COUNT_PROPERTY = "totalCount";
	
	private Document document;
	
	private MutationListener listener;
	
	boolean enabled;
	
	int insertionCount;
	
	int removalCount;
	
	int attrModificationCount;
	
	int charDataModificationCount;
	
	int elementNameChangeCount;
	
	int totalCount;
	
	public MutationCounter() {
	}
	
	public MutationCounter(Document document) {
		setDocument(document);
	}
	
	/**
	 * Registration is moved only when the document actually changes. The same listener instance is
	 * reused from one document to the next and dropped when the document becomes null. The
	 * counters always restart at zero.
	 */
	public void setDocument(Document document) {
		if (document != this.document) {
			if (this.document != null) {
				EventTarget et = (EventTarget)this.document;
				et.removeEventListener("DOMNodeInserted", listener, true);
				et.removeEventListener("DOMNodeRemoved", listener, true);
				et.removeEventListener("DOMAttrModified", listener, true);
				et.removeEventListener("DOMCharacterDataModified", listener, true);
				et.removeEventListener("DOMElementNameChanged", listener, true);
			}
			this.document = document;
			if (this.document != null) {
				if (listener == null) {
					listener = new MutationCounter.MutationListener();
				}
				EventTarget et = (EventTarget)this.document;
				et.addEventListener("DOMNodeInserted", listener, true);
				et.addEventListener("DOMNodeRemoved", listener, true);
				et.addEventListener("DOMAttrModified", listener, true);
				et.addEventListener("DOMCharacterDataModified", listener, true);
				et.addEventListener("DOMElementNameChanged", listener, true);
			} else {
				this.listener = null;
			}
			reset();
		}
	}
	
	public Document getDocument() {
		return document;
	}
	
	/**
	 * The argument becomes the enabled flag unchanged; true turns counting on.
	 */
	public void setEnabled(boolean ignore) {
		enabled = ignore;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Sets the counters to zero without firing a property change, so listeners do not see the
	 * total drop.
	 */
	public void reset() {
		insertionCount = 0;
		removalCount = 0;
		attrModificationCount = 0;
		charDataModificationCount = 0;
		elementNameChangeCount = 0;
		totalCount = 0;
	}
	
	public int getInsertionCount() {
		return insertionCount;
	}
	
	public int getRemovalCount() {
		return removalCount;
	}
	
	public int getAttrModificationCount() {
		return attrModificationCount;
	}
	
	public int getCharDataModificationCount() {
		return charDataModificationCount;
	}
	
	public int getElementNameChangeCount() {
		return elementNameChangeCount;
	}
	
	final void fireTotalCountChanged() {
		// The old value is read before ++ runs, so a total of 4 fires the change from 4 to 5 and
		// leaves the field at 5.
		firePropertyChange(TOTAL_COUNT_PROPERTY, totalCount, ++totalCount);
	}
	
	public int getTotalCount() {
		return totalCount;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		// Produces text such as "Total: 3 [insertions=2,deletions=1,...]", using the counters'
		// current values.
		StringBuffer b = new StringBuffer();
		b.append("Total: ");
		b.append(totalCount);
		b.append(" [insertions=");
		b.append(insertionCount);
		b.append(",deletions=");
		b.append(removalCount);
		b.append(",attribute modifications=");
		b.append(attrModificationCount);
		b.append(",char data modifications=");
		b.append(charDataModificationCount);
		b.append(",element name changes=");
		b.append(elementNameChangeCount);
		b.append("]");
		return b.toString();
	}
	
	final class MutationListener implements EventListener {

		/**
		 * Exceptions, including those from property change listeners, are printed rather than
		 * passed back to the code that dispatched the event.
		 */
		public void handleEvent(Event e) {
			try {
				if (enabled) {
					String eventType = e.getType();
					// Each branch raises its own counter and then the total, so the total equals
					// the sum of the five counters since the last reset.
					if (eventType.equals("DOMNodeInserted")) {
						insertionCount++;
						fireTotalCountChanged();
					} else if (eventType.equals("DOMNodeRemoved")) {
						removalCount++;
						fireTotalCountChanged();
					} else if (eventType.equals("DOMCharacterDataModified")) {
						charDataModificationCount++;
						fireTotalCountChanged();
					} else if (eventType.equals("DOMAttrModified")) {
						attrModificationCount++;
						fireTotalCountChanged();
					} else if (eventType.equals("DOMElementNameChanged")) {
						elementNameChangeCount++;
						fireTotalCountChanged();
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
	}
	
}
