/*
 * Base for listeners that react to document events by queueing ranges for spell checking on the
 * spell checker's ticker. Subclasses implement setEnabled to attach or detach themselves;
 * setSpellChecker must be called first, because lookups return nothing without a spell checker.
 * recheck(Node) turns a node into a range, and recheck(Range) chooses the priority it is queued
 * with.
 */
package com.dallator.edf.spellcheck;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public abstract class ReSpellCheckListener {
    private SpellChecker spellChecker = null;
    public final static short PRIORITY_MIN = 0; // low
    public final static short PRIORITY_MAX = 1; // high
    private short priority = PRIORITY_MAX;
    private boolean enabled = false;

    public ReSpellCheckListener() {}

    /**
     * A high-priority listener queues the range at high priority only when the range lies wholly
     * inside the ticker's current high-priority allowed range and differs from it. Everything else
     * goes in at low priority, including the case where the allowed range is null. Example: while
     * a paragraph is the allowed range, a word inside it goes in high and a range in another
     * paragraph goes in low.
     */
    protected void recheck(Range r) {
        if(spellChecker!=null && r!=null) {

            if(priority==PRIORITY_MAX) {
                Range pendingRange = spellChecker.getTicker().getAllowedRange(PRIORITY_MAX);

                if(pendingRange!=null && !pendingRange.equals(r)) {
                    // pending range includes current range, recheck current range
                    // with high priority
                    if(RangeToolkit.inside(pendingRange, RangeToolkit.getStartBoundaryPoint(r)) &&
                       RangeToolkit.inside(pendingRange, RangeToolkit.getEndBoundaryPoint(r))) {
                        spellChecker.getTicker().setUnchecked(r, PRIORITY_MAX);
                        return;
                    }
                }
            }

            // else
            spellChecker.getTicker().setUnchecked(r, PRIORITY_MIN);
        }
    }

    protected void recheck(Node node) {
        if(spellChecker!=null && node!=null) {
            SpellCheckTicker ticker = spellChecker.getTicker();
            Range pendingRange;
            // A whole document is replaced by the ticker's allowed range for this listener's
            // priority. If that range is null, nothing is queued.
            if(node instanceof Document)
                pendingRange = ticker.getAllowedRange(priority);
            else {
                // Any other node becomes the range around it in its parent, from its index to its
                // index plus one.
                Node parent = node.getParentNode();
                int offset = DOMToolkit.indexOf(node);
                pendingRange = new BoundaryContainer(parent, offset, parent, offset+1);
            }
            recheck(pendingRange);
        }
    }

    public abstract void setEnabled(boolean enabled);

    protected Document getDocument() {
        return (spellChecker!=null && spellChecker.getEditorKit()!=null) ?
                spellChecker.getEditorKit().getDocument() : null;
    }

    protected SpellChecker getSpellChecker() {
        return spellChecker;
    }

    public final void setSpellChecker(SpellChecker spellChecker) {
        this.spellChecker = spellChecker;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * setEnabled runs only when the flag actually changes, so repeated calls with the same value
     * do not register a listener twice.
     */
    final void updateEnabled(boolean enabled) {
        if(this.enabled!=enabled) {
            this.enabled = enabled;
            setEnabled(enabled);
        }
    }

    public final short getPriority() {
        return priority;
    }

    /**
     * Only the two priority constants are accepted; any other value throws and leaves the current
     * priority unchanged.
     */
    public final void setPriority(short priority) throws IllegalArgumentException {
        if(priority==PRIORITY_MAX || priority==PRIORITY_MIN)
            this.priority = priority;
        else
            throw new IllegalArgumentException(getClass() + " does not accect this priority value.");
    }
}
