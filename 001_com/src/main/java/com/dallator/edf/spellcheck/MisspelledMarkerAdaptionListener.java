/*
 * Extends the marker adaption listener so that DOM mutations also mark the touched text as
 * unchecked in the spell checker's ticker at high priority. handleDiffCase stores the edited span
 * of a character node as a pending range. After the base class has run, handleEvent queues that
 * range, or a whole inserted node, and then clears it.
 */
package com.dallator.edf.spellcheck;

import com.dallator.edf.marker.VirtualMarkerAdaptionListener;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.ranges.Range;

class MisspelledMarkerAdaptionListener extends VirtualMarkerAdaptionListener {

    private Range pendingRange = null;
    private SpellChecker spellChecker;
    private short priority = ReSpellCheckListener.PRIORITY_MAX;

    public MisspelledMarkerAdaptionListener(MisspelledMarkerHandler handler) {
        super(handler);
        spellChecker = handler.getSpellChecker();
    }

    public void handleEvent(Event evt) {
        super.handleEvent(evt);

        Node target = (Node) evt.getTarget();
        String evtType = evt.getType();

        SpellCheckTicker ticker = spellChecker.getTicker();
        // An inserted node that has a parent is queued in full, from offset 0 to its maximum
        // offset, replacing any pending diff range.
        if(evtType.equals("DOMNodeInserted") && target.getParentNode()!=null) {
            pendingRange = new BoundaryContainer(target, 0, target, BoundaryPoint.getMaxOffset(target));
        }

        if(pendingRange!=null) {
            ticker.setUnchecked(pendingRange, priority);

            // reset pending data
            pendingRange = null;
        }
    }

    /**
     * Widens the diff by one character on each side of the longer text and clamps the result to
     * the node. Example: the diff starts at 4, old text "ab", new text "abcd". The start becomes 3
     * and the end becomes 4+1+4=9, cut down to max if the node is shorter.
     */
    protected void handleDiffCase(CharacterData target, StringToolkit.Diff diff) {
        int max = BoundaryPoint.getMaxOffset(target);
        int start = diff.getDiffStart();
        int end = diff.getDiffStart() + 1;

        if(diff.getDiffB().length()-diff.getDiffA().length()>0)
            end = end + diff.getDiffB().length();
        else
            end = end + diff.getDiffA().length();

        if (start > 0) {
			start--;
		} else {
			start = 0;
		}

        if (end > max) {
			end = max;
		}

        pendingRange = new BoundaryContainer(target, start, target, end);
    }
}
