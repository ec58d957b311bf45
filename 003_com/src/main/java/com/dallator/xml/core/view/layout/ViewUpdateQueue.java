/*
 * Collects layout boxes that changed or were removed and hands them to registered visitors. Boxes
 * go into three insertion-ordered sets: pending additions, candidates and removed. flush discards
 * the pending additions, then passes each candidate to the phase 0 visitors and each removed box
 * to the phase 1 visitors. Phase 2 and phase 3 visitors are run once against the view root by
 * queueAfterFlush and queueOnFlush. A single flushing flag covers flush and both queue calls, so
 * any of them made while another is running does nothing.
 */
package com.dallator.xml.core.view.layout;


import com.dallator.util.CopyOnWriteList;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An update queue for candidate and removed nodes
 */
public final class ViewUpdateQueue {

    private final CopyOnWriteList<NodeVisitor> pendingLayouts = new CopyOnWriteList<>();

    private final CopyOnWriteList<NodeVisitor> pendingRemovals = new CopyOnWriteList<>();

    private final CopyOnWriteList<NodeVisitor> pendingAfterFlush = new CopyOnWriteList<>();

    private final CopyOnWriteList<NodeVisitor> pendingMarks = new CopyOnWriteList<>();

    /**
     * LinkedHashSet keeps first-insertion order and drops duplicates, so visitors see each box
     * once, in the order it was first queued.
     */
    private Set<LayoutBox> pendingAdds = new LinkedHashSet<>();

    private Set<LayoutBox> candidates = new LinkedHashSet<>();

    private Set<LayoutBox> removed = new LinkedHashSet<>();

    private boolean flushing;

    public void resetSets() {
        pendingAdds = new LinkedHashSet<>();
        candidates = new LinkedHashSet<>();
        removed = new LinkedHashSet<>();
    }

    public void clearAll() {
        // Queued boxes reach the visitors before the sets are replaced; resetSets, by contrast,
        // drops them without notifying anyone.
        flush();
        flushing = false;
        pendingAdds = new LinkedHashSet<>();
        candidates = new LinkedHashSet<>();
        removed = new LinkedHashSet<>();
    }

    public boolean isRunning() {
        return flushing;
    }

    /**
     * Phases 0 to 3 select the list. Any other number, like a null visitor, is ignored without
     * error.
     */
    public void addVisitor(int phase, NodeVisitor visitor) {
        if (visitor != null) {
            switch (phase) {
                case 0:
                    pendingLayouts.add(visitor);
                    break;
                case 1:
                    pendingRemovals.add(visitor);
                    break;
                case 2:
                    pendingAfterFlush.add(visitor);
                    break;
                case 3:
                    pendingMarks.add(visitor);
                    break;
            }
        }
    }

    public void removeVisitor(int phase, NodeVisitor visitor) {
        if (visitor != null) {
            switch (phase) {
                case 0:
                    pendingLayouts.remove(visitor);
                    break;
                case 1:
                    pendingRemovals.remove(visitor);
                    break;
                case 2:
                    pendingAfterFlush.remove(visitor);
                    break;
                case 3:
                    pendingMarks.remove(visitor);
                    break;
            }
        }
    }

    /**
     * Add node to the set of pending additions
     *
     * @param box the pending {@link LayoutBox}
     */
    public void addPending(LayoutBox box) {
        pendingAdds.add(box);
    }

    /**
     * Add node to queue for incremental updates as appropriate on flush
     *
     * @param box the candidate {@link LayoutBox}
     */
    public void addCandidate(LayoutBox box) {
        // A box already pending addition is not also made a candidate.
        if (!pendingAdds.contains(box)) {
            candidates.add(box);
        }
    }

    /**
     * Remove node from the pending additions, or mark it removed on flush if it
     * was not pending
     *
     * @param box the new candidate for removal
     */
    public void removeOrMark(LayoutBox box) {
        // For example, addPending(b) followed by removeOrMark(b) leaves no trace of b.
        // addCandidate(b) followed by removeOrMark(b) moves b from candidates to removed.
        if (!pendingAdds.remove(box)) {
            // wasn't pending, safest to assume visual linkage

            candidates.remove(box);
            removed.add(box);
        }
    }

    /**
     * Flush nodes from update queue
     */
    public void flush() {
        // A nested call from a visitor returns at once, and any boxes it queues wait for the next
        // flush.
        if (!flushing) {
            flushing = true;

            try {
                // pending adds still left at this point are dropped
                pendingAdds.clear();
                // Candidates are visited before removals.
                flushCollection(candidates, 0, pendingLayouts);
                flushCollection(removed, 1, pendingRemovals);
            } finally {
                flushing = false;
            }
        }
    }

    private void flushCollection(Collection<LayoutBox> collection, int i,
                                 CopyOnWriteList<NodeVisitor> visitorList) {
        if (!collection.isEmpty()) {
            if (!visitorList.isEmpty()) {
                LayoutBox[] nodes = collection.toArray(new LayoutBox[collection.size()]);

                // Clearing first lets visitors queue boxes into the emptied set, where they wait
                // for the next flush instead of being lost or visited in this pass.
                collection.clear();  // cleared before the visitors are notified

                for (LayoutBox node : nodes) {
                    visitorList.forEach(i, node, (visitor, phase, box) -> visitor.visit(phase, box));
                }
            } else {
                // With no visitors, the boxes are discarded rather than kept for a later flush.
                collection.clear();
            }
        }
    }

    public void queueAfterFlush(ViewRoot rContext) {
        queueWith(2, rContext, pendingAfterFlush);
    }

    public void queueOnFlush(ViewRoot rContext) {
        queueWith(3, rContext, pendingMarks);
    }

    private void queueWith(int i, LayoutBox onContext,
                           CopyOnWriteList<NodeVisitor> visitorList) {
        // Shares the flag with flush, so a call made from a visitor during a flush or another
        // queue call does not run.
        if (!flushing) {
            flushing = true;

            try {
                if (!visitorList.isEmpty()) {
                    visitorList.forEach(i, onContext, (visitor, phase, box) -> visitor.visit(phase, box));
                }
            } finally {
                flushing = false;
            }
        }
    }
}
