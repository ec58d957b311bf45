/*
 * Counts DOM mutation events on a document by kind: insertions, removals, attribute changes,
 * character data changes and element renames. It fires a bean property change on totalCount for
 * each counted event. setDocument moves the capture listeners from the old document to the new one
 * and resets all counts. Nothing is counted until setEnabled(true).
 */
package com.dallator.util.dom;

import com.dallator.util.beans.BeanObject;

import org.w3c.dom.Document;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class MutationCounter extends BeanObject {
	
	public final static String TOTAL_COUNT_PROPERTY_NAME = "totalCount";
	
	
	
	private Document document;
	
	private MutationListener mutationListener;
	
	
	/**
	 * False by default, so events are ignored until counting is enabled.
	 */
	boolean enabled;
	
	int insertionCount;
	
	int removalCount;
	
	int attrModificationCount;
	
	int charDataModificationCount;
	
	int elementNameChangeCount;
	
	
	/**
	 * Sum of the five kind counters since the last reset, since every counted event also bumps
	 * this.
	 */
	int totalCount;
	
	
	
	public MutationCounter() {
	}
	
	public MutationCounter(Document document) {
		setDocument(document);
	}
	
	
	
	/**
	 * Acts only on an identity change; listeners leave the old document before the field switches.
	 * A single listener instance is created lazily and reused, and all counts reset on each
	 * change.
	 */
	public void setDocument(Document document) {
		if (document != this.document) {
			if (this.document != null) {
				EventTarget target = (EventTarget) this.document;
				target.removeEventListener("DOMNodeInserted", mutationListener, true);
				target.removeEventListener("DOMNodeRemoved", mutationListener, true);
				target.removeEventListener("DOMAttrModified", mutationListener, true);
				target.removeEventListener("DOMCharacterDataModified", mutationListener, true);
				target.removeEventListener("DOMElementNameChanged", mutationListener, true);
			}
			this.document = document;
			if (this.document != null) {
				if (mutationListener == null) {
					mutationListener = new MutationListener();
				}
				EventTarget target = (EventTarget) this.document;
				target.addEventListener("DOMNodeInserted", mutationListener, true);
				target.addEventListener("DOMNodeRemoved", mutationListener, true);
				target.addEventListener("DOMAttrModified", mutationListener, true);
				target.addEventListener("DOMCharacterDataModified", mutationListener, true);
				target.addEventListener("DOMElementNameChanged", mutationListener, true);
			} else {
				mutationListener = null;
			}
			reset();
		}
	}
	
	public Document getDocument() {
		return document;
	}
	
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	
	
	/**
	 * Zeroes all counters without firing a property change.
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
	
	
	/**
	 * Arguments are evaluated left to right, so the old value is passed before the increment; e.g.
	 * at 4 this fires 4 to 5 and leaves totalCount at 5.
	 */
	final void fireTotalCountChange() {
		firePropertyChange(TOTAL_COUNT_PROPERTY_NAME,
		totalCount,
		++totalCount);
	}
	
	
	public int getTotalCount() {
		return totalCount;
	}
	
	
	/**
	 * Produces e.g. "Total: 3 [insertions=2,deletions=1,attribute modifications=0,char data
	 * modifications=0,element name changes=0]".
	 */
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("Total: ");
		strBuf.append(totalCount);
		strBuf.append(" [insertions=");
		strBuf.append(insertionCount);
		strBuf.append(",deletions=");
		strBuf.append(removalCount);
		strBuf.append(",attribute modifications=");
		strBuf.append(attrModificationCount);
		strBuf.append(",char data modifications=");
		strBuf.append(charDataModificationCount);
		strBuf.append(",element name changes=");
		strBuf.append(elementNameChangeCount);
		strBuf.append("]");
		return strBuf.toString();
	}
	
	
	
	/**
	 * Selects the counter by event type and ignores other types; throwables are printed so that
	 * they never propagate into the code that mutated the document.
	 */
	final class MutationListener implements EventListener {
		public void handleEvent(Event event) {
			try {
				if (enabled) {
					String type = event.getType();
					if (type.equals("DOMNodeInserted")) {
						++insertionCount;
						fireTotalCountChange();
					} else if (type.equals("DOMNodeRemoved")) {
						++removalCount;
						fireTotalCountChange();
					} else if (type.equals("DOMCharacterDataModified")) {
						++charDataModificationCount;
						fireTotalCountChange();
					} else if (type.equals("DOMAttrModified")) {
						++attrModificationCount;
						fireTotalCountChange();
					} else if (type.equals("DOMElementNameChanged")) {
						++elementNameChangeCount;
						fireTotalCountChange();
					}
				}
			} catch (Throwable thr) {
				thr.printStackTrace();
			}
		}
	}
	
}
