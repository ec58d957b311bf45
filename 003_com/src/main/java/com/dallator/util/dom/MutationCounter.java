package com.dallator.util.dom;

import com.dallator.util.beans.BeanObject;

import org.w3c.dom.Document;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Counts DOM mutation events on one document by kind. Counting happens only while enabled, which
 * starts as false.
 */
public class MutationCounter extends BeanObject {

  public static final String TOTAL_COUNT_PROPERTY = "totalCount";

  private Document document;
  private MutationEventListener eventListener;
  boolean enabled;
  int insertionCount;
  int removalCount;
  int attrModificationCount;
  int charDataModificationCount;
  int elementNameChangeCount;
  int totalCount;

  public MutationCounter() {
  }

  /**
   * Creates a new mutation counter for the given document, disabled and with
   * all counts at zero. Note that it will create a strong reference to
   * the document.
   * 
   * @see #setDocument(Document)
   * @see #setEnabled(boolean)
   * @see #reset()
   * 
   * @param document
   *          The Document to monitor.
   */
  public MutationCounter(Document document) {
    setDocument(document);
  }

  /**
   * Sets the document for which the number of mutations shall be counted and
   * resets all counts. Note that this implementation holds a strong reference
   * to the document.
   * 
   * @param document
   *          The Document to monitor.
   */
  public void setDocument(Document document) {
    // Listeners are removed from the old document with the same listener and capture flag before
    // the field changes. Otherwise the old document would keep counting into this object.
    if (document != this.document) {
      // Remove listeners
      if (this.document != null) {
        EventTarget target = (EventTarget)this.document;
        target.removeEventListener("DOMNodeInserted", eventListener, true);
        target.removeEventListener("DOMNodeRemoved", eventListener, true);
        target.removeEventListener("DOMAttrModified", eventListener, true);
        target.removeEventListener("DOMCharacterDataModified", eventListener, true);
        target.removeEventListener("DOMElementNameChanged", eventListener, true);
      }

      // Assign new value
      this.document = document;

      // Add listeners
      if (this.document != null) {
        // One listener instance is reused so that removeEventListener matches what was added.
        if (eventListener == null) {
          eventListener = new MutationEventListener();
        }
        EventTarget target = (EventTarget)this.document;
        target.addEventListener("DOMNodeInserted", eventListener, true);
        target.addEventListener("DOMNodeRemoved", eventListener, true);
        target.addEventListener("DOMAttrModified", eventListener, true);
        target.addEventListener("DOMCharacterDataModified", eventListener, true);
        target.addEventListener("DOMElementNameChanged", eventListener, true);
      } else {
        eventListener = null;
      }

      // All counts restart at zero on every document change, including a change to null.
      reset();
    }
  }

  public Document getDocument() {
    return document;
  }

  /**
   * Controls whether mutations of the document are actually counted.
   * 
   * @param enabled
   *          The desired behaviour.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Resets mutation count for the document, does not change whether the
   * document is actually monitored.
   */
  public void reset() {
    insertionCount = 0;
    removalCount = 0;
    attrModificationCount = 0;
    charDataModificationCount = 0;
    elementNameChangeCount = 0;
    totalCount = 0;
  }

  /**
   * Returns a count of inserted nodes since last mutation count reset.
   * 
   * @return A count of inserted nodes.
   */
  public int getInsertionCount() {
    return insertionCount;
  }

  /**
   * Returns a count of removed nodes since last mutation count reset.
   * 
   * @return A count of removed nodes.
   */
  public int getRemovalCount() {
    return removalCount;
  }

  /**
   * Returns a count of modified attributes since last mutation count reset.
   * 
   * @return A count of modified attributes.
   */
  public int getAttrModificationCount() {
    return attrModificationCount;
  }

  /**
   * Returns a count of modified character data since last mutation count reset.
   * 
   * @return A count of modified character data.
   */
  public int getCharDataModificationCount() {
    return charDataModificationCount;
  }

  /**
   * Returns a count of modified element names since last mutation count reset.
   * 
   * @return A count of modified element names.
   */
  public int getElementNameChangeCount() {
    return elementNameChangeCount;
  }

  final void notifyTotalChanged() {
    // Java evaluates arguments left to right, so the old total is read before the increment. A
    // total of 4 is reported as 4 to 5.
    firePropertyChange(TOTAL_COUNT_PROPERTY, totalCount, ++totalCount);
  }

  /**
   * Returns the total mutation count since last count reset.
   * 
   * @return The total mutation count.
   */
  public int getTotalCount() {
    return totalCount;
  }

  @Override
  public String toString() {
    StringBuffer ret = new StringBuffer();
    ret.append("Total: ");
    ret.append(totalCount);
    ret.append(" [insertions=");
    ret.append(insertionCount);
    ret.append(",deletions=");
    ret.append(removalCount);
    ret.append(",attribute modifications=");
    ret.append(attrModificationCount);
    ret.append(",char data modifications=");
    ret.append(charDataModificationCount);
    ret.append(",element name changes=");
    ret.append(elementNameChangeCount);
    ret.append("]");
    return ret.toString();
  }

  final class MutationEventListener implements EventListener {

    @Override
    public void handleEvent(Event evt) {
      try {
        if (enabled) {
          String type = evt.getType();
          if (type.equals("DOMNodeInserted")) {
            ++insertionCount;
            notifyTotalChanged();
          } else if (type.equals("DOMNodeRemoved")) {
            ++removalCount;
            notifyTotalChanged();
          } else if (type.equals("DOMCharacterDataModified")) {
            ++charDataModificationCount;
            notifyTotalChanged();
          } else if (type.equals("DOMAttrModified")) {
            ++attrModificationCount;
            notifyTotalChanged();
          } else if (type.equals("DOMElementNameChanged")) {
            ++elementNameChangeCount;
            notifyTotalChanged();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
