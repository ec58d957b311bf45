package com.dallator.edf.marker;

import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

/**
 * DOM listener implementation that automatically adapt the offsets
 * of the virtual markers.
 *
 * @see VirtualMarkerData
 */
public class VirtualMarkerAdaptionListener implements EventListener {

  private AbstractVirtualMarkerHandler markerHandler;

  public VirtualMarkerAdaptionListener(AbstractVirtualMarkerHandler markerHandler) {
    this.markerHandler = markerHandler;
  }

  public void handleEvent(Event event) {

    // Only two mutation types are handled; every other event type reaching this listener is
    // ignored.
    Node target = (Node) event.getTarget();
    String eventType = event.getType();

      if (eventType.equals("DOMCharacterDataModified")) {

        MutationEvent mutationEvent = (MutationEvent) event;
        // The diff compares the character data before and after the change, so the marker
        // adjustment is computed from the edit itself rather than from the whole text.
        StringToolkit.Diff diff = new StringToolkit.Diff(mutationEvent.getPrevValue(), mutationEvent.getNewValue());

        // A start of -1 means the two values did not differ, so no offsets need adjusting.
        if (diff.getDiffStart() > -1) {
          // The shift is the length of the new slice minus the old one; replacing "ab" with "abcd"
          // at offset 3 passes offset 3 and delta +2, and a deletion gives a negative delta.
          markerHandler.adjustOffsets((CharacterData) target,
                                      diff.getDiffStart(),
                                      diff.getDiffB().length() - diff.getDiffA().length(),
                                      startsWithNonLetterOrDigit(diff.getDiffB()));
          // Subclasses see the diff only after the offsets have already been adjusted.
          handleDiffCase((CharacterData) target, diff);
        }
      } else if (eventType.equals("DOMNodeRemoved") && DOMToolkit.isTextOrCDATANode(target)) {

        // A removed text or CDATA node can no longer hold markers, so all of its markers are
        // dropped rather than shifted.
        markerHandler.removeAllMarkerForNode((CharacterData) target);
      }
   }



  /**
   * Callback method that notifies subclasses that text has been modified
   * at a specific offset in order to further examine the diff case.
   * <p/>
   * This implementation does nothing.
   * <p/>
   *
   * @param target The CharacterData only.
   * @param diff   The case that occurred.
   */
  protected void handleDiffCase(CharacterData target, StringToolkit.Diff diff) {
    // does nothing
  }

   /**
    * Examines if the supplied string starts with a non letter or digit character.
    * @param text The string to examine.
    * @return True if the string does not start with a letter or digit character,
    *         false otherwise.
    */
   protected boolean startsWithNonLetterOrDigit(String text) {

     // Null or empty text yields false, so a pure deletion never counts as starting with a
     // separator.
     if (text != null && text.length() > 0) {

        return !Character.isLetterOrDigit(text.charAt(0));
     } else {

        return false;
     }
   }

    public AbstractVirtualMarkerHandler getMarkerHandler() {
      return markerHandler;
    }
}
