/*
 * Re-queues spell checking for the document sections held in a change list whenever that list
 * reports added, removed or changed entries. setEnabled attaches this listener to the change list
 * reached through the spell checker's editor kit, or detaches it, and does nothing if either of
 * them is missing. All three list callbacks go through recheckChangedRange, which turns each
 * affected entry into a range and passes it to the inherited recheck.
 */
package com.dallator.edf.spellcheck;

import com.dallator.edf.changes.ChangeList;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.swing.ListDataEventExt;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

class ChangesListListener extends ReSpellCheckListener implements ListDataListener {
    public ChangesListListener() {
    }

    public void setEnabled(boolean enabled) {
        SpellChecker spellChecker = getSpellChecker();
        if(spellChecker!=null) {
            ChangeList changeList = spellChecker.getEditorKit().getChangeToolkit().getChangeList();
            if(changeList!=null) {
                if(enabled)
                    changeList.addListDataListener(this);
                else
                    changeList.removeListDataListener(this);
            }
        }
    }

    /**
     * Builds a range that starts just after the section's start and ends just before its end.
     */
    private BoundaryContainer toBoundaryContainer(NodeRange section) {
        return new BoundaryContainer(BoundaryPoint.createAfter(section.getStart()), BoundaryPoint.createBefore(section.getEnd()));
    }

    public void intervalAdded(ListDataEvent e) {
        recheckChangedRange(e);
    }

    public void intervalRemoved(ListDataEvent e) {
        recheckChangedRange(e);
    }

    public void contentsChanged(ListDataEvent e) {
        recheckChangedRange(e);
    }

    /**
     * The event's two indexes are inclusive, so an event with both indexes at 3 runs the loop
     * once, for entry 3. Extended events supply old values, which still exist for entries already
     * removed from the list. Plain events read the current entries from the event source, which
     * must be a ChangeList. Null entries are skipped.
     */
    private void recheckChangedRange(ListDataEvent e) {
        int start = e.getIndex0();
        int end = e.getIndex1();

        if(e instanceof ListDataEventExt) { // getOldValue is available
            ListDataEventExt e2 = (ListDataEventExt)e;

            for(int i=0; i<=end-start; i++) {
                NodeRange section = (NodeRange) e2.getOldValue(start+i);
                if(section!=null)
                    recheck(toBoundaryContainer(section));
            }
        } else {

            ChangeList changeList = (ChangeList) e.getSource();
            for(int i=0; i<=end-start; i++) {
                NodeRange section = (NodeRange)changeList.getElementAt(start+i);
                if(section!=null)
                    recheck(toBoundaryContainer(section));
            }
        }
    }
}
