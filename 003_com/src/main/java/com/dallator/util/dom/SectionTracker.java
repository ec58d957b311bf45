/*
 * Records which NodeRange sections touch each DOM node, and how (RangeOverlap LEFT, MID, RIGHT or
 * FULL), as user data under a per-tracker key, then answers range queries from those marks.
 * applySection walks from a section's start and end nodes to their shared level: it marks the
 * boundary chains, the whole subtrees between them and every ancestor above. markAfter walks the
 * same nodes and removes the section. Insertion and removal events from the SectionList's elements
 * keep the marks current: an inserted node takes sections from one neighbour or its parent, and a
 * removed subtree loses all its marks. findInRange gathers the sections marked on the siblings
 * that span a DOM Range and tests each against a boundary relation and a filter.
 */
package com.dallator.util.dom;

import com.dallator.util.SystemUtils;

import java.rmi.server.UID;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.ranges.Range;

/**
 * Tracks which sections cover which DOM nodes, see SectionList.
 */
final class SectionTracker {
    private static final int MODE_FORWARD = 0;

    private static final int MODE_BACKWARD = 1;

    /**
     * The *_ROOT modes share the values 0 and 1, so in isVisible the MODE_FORWARD and
     * MODE_BACKWARD cases also serve MODE_FORWARD_ROOT and MODE_BACKWARD_ROOT.
     */
    private static final int MODE_FORWARD_ROOT = 0;

    private static final int MODE_BACKWARD_ROOT = 1;

    private static final int MODE_BOTH = 2;

    /** data key for node property */
    private final String dataKey;

    /** DOM Level 3 UserDataHandler attached with the section data */
    private final SectionUserDataHandler userDataHandler = new SectionUserDataHandler();

    /** current nesting depth for findInRange */
    private int depth;

    /** slots for findInRange */
    private HandlerSlot[] slots;

    /** empty instance to avoid useless reallocation */
    private static final HandlerSlot[] EMPTY_SLOTS = new HandlerSlot[0];

    public SectionTracker(final SectionList sectionList) {
        super();
        // The key is built once per instance from a UID, so two trackers on the same nodes keep
        // separate user data.
        dataKey = new StringBuilder(new UID().toString()).reverse().append("ro")
                .toString();
        slots = EMPTY_SLOTS;
        // Assigns the two listeners on sectionList.elements, replacing any set there before.
        sectionList.elements.insertionListener = new SectionUpdateListener();
        sectionList.elements.removalListener = new SectionClearListener();
    }

    final void markBefore(final NodeRange item) {
        // Adds the section to every node it touches.
        applySection(item, MODE_FORWARD);
    }

    final void markAfter(final NodeRange item) {
        // Visits the same nodes as markBefore but removes the section from each.
        applySection(item, MODE_BACKWARD);
    }

    /**
     * Core update method where we do position changes.
     */
    private void applySection(final NodeRange section, final int mode) {
        final Node p0 = section.getStart();
        final Node p1 = section.getEnd();
        // start and end must both have parents; the branch taken depends on how those parents
        // relate.
        final Node p0p = p0.getParentNode();
        final Node p1p = p1.getParentNode();
        // For sibling p0 and p1, p0 gets LEFT, each sibling between them gets FULL together with
        // its whole subtree, p1 gets RIGHT, and the shared parent and all its ancestors get MID.
        if (p0p == p1p) {
            // same parent (can be sibling, or itself)
            applyRelation(p0, mode, section, RangeOverlap.LEFT);
            // Skipped for a one-node section; the RIGHT put that follows then replaces the LEFT on
            // that node.
            if (p0 != p1) {
                markBetween(p0, p1, mode, section);
            }
            applyRelation(p1, mode, section, RangeOverlap.RIGHT);
            markAncestors(p0p, mode, section);
        }
        else {
            // check parent-child orientations
            Node c = findChildOf(p1p, p0p);
            // c is the child of p0p whose subtree holds p1. p0 gets LEFT, the siblings up to c get
            // FULL and c gets RIGHT. The chain from p1 up to below c gets RIGHT, with the earlier
            // siblings at each level FULL, and p0p upward gets MID.
            if (c != null) {
                // p0p is p1p.c (p0p.c.p1)
                applyRelation(p0, mode, section, RangeOverlap.LEFT);
                markBetween(p0, c, mode, section);
                applyRelation(c, mode, section, RangeOverlap.RIGHT);
                markRightAncestors(p1, c, mode, section);
                markAncestors(p0p, mode, section);
            }
            else {
                c = findChildOf(p0p, p1p);
                // Mirror case: p0 lies below c, a child of p1p. The chain from p0 up to below c
                // takes LEFT, with the following siblings at each level FULL.
                if (c != null) {
                    // p1p is p0p.c (p0p.p0.<>.c.p1)
                    applyRelation(c, mode, section, RangeOverlap.LEFT);
                    markBetween(c, p1, mode, section);
                    applyRelation(p1, mode, section, RangeOverlap.RIGHT);
                    markLeftAncestors(p0, c, mode, section);
                    markAncestors(p1p, mode, section);
                }
                else {
                    // are on separate branches
                    final Node t = NodeUtils.getCommonAncestor(p0, p1);
                    // a0 and a1 are the children of the common ancestor t that hold p0 and p1.
                    // They bound the FULL region at t's level, and t and everything above it get
                    // MID.
                    final Node a0 = findChildOf(p0p, t), a1 = findChildOf(p1p, t);
                    applyRelation(a0, mode, section, RangeOverlap.LEFT);
                    markBetween(a0, a1, mode, section);
                    applyRelation(a1, mode, section, RangeOverlap.RIGHT);
                    markLeftAncestors(p0, a0, mode, section);
                    markRightAncestors(p1, a1, mode, section);
                    markAncestors(t, mode, section);
                }
            }
        }
    }

    private void markAncestors(Node c, final int mode, final NodeRange section) {
        // Marks c and every ancestor up to the root as MID; put replaces any earlier relation of
        // this section on those nodes.
        applyRelation(c, mode, section, RangeOverlap.MID);
        c = c.getParentNode();
        while (c != null) {
            applyRelation(c, mode, section, RangeOverlap.MID);
            c = c.getParentNode();
        }
    }

    private void markBetween(Node c, final Node e, final int mode, final NodeRange section) {
        // Marks the subtrees strictly between c and e. If e is never met, the walk runs to the
        // last sibling.
        c = c.getNextSibling();
        while (c != null && c != e) {
            markSubtree(c, mode, section);
            c = c.getNextSibling();
        }
    }

    private void markLeftAncestors(Node c, final Node e, final int mode,
            final NodeRange section) {
        // The do-while always marks c itself and stops below e, which the caller marks.
        do {
            applyRelation(c, mode, section, RangeOverlap.LEFT);
            markFollowingSiblings(c, mode, section);
            c = c.getParentNode();
        } while (c != null && c != e);
    }

    private void markRightAncestors(Node c, final Node e, final int mode,
            final NodeRange section) {
        do {
            applyRelation(c, mode, section, RangeOverlap.RIGHT);
            markPrecedingSiblings(c, mode, section);
            c = c.getParentNode();
        } while (c != null && c != e);
    }

    private void markFollowingSiblings(Node c, final int mode, final NodeRange section) {
        c = c.getNextSibling();
        while (c != null) {
            markSubtree(c, mode, section);
            c = c.getNextSibling();
        }
    }

    private void markPrecedingSiblings(Node c, final int mode, final NodeRange section) {
        c = c.getPreviousSibling();
        while (c != null) {
            markSubtree(c, mode, section);
            c = c.getPreviousSibling();
        }
    }

    private void markSubtree(Node c, final int mode, final NodeRange section) {
        // Every node in the subtree, c included, gets FULL; recursion depth follows tree depth.
        applyRelation(c, mode, section, RangeOverlap.FULL);
        c = c.getFirstChild();
        while (c != null) {
            markSubtree(c, mode, section);
            c = c.getNextSibling();
        }
    }

    private void applyRelation(final Node c, final int addMode, final NodeRange section,
            final RangeOverlap relation) {
        // Both modes create the node's data when it is missing. Any other mode value does nothing.
        switch (addMode) {
            case MODE_FORWARD:
                getSectionData(c, true).put(section, relation); // add or replace
                break;
            case MODE_BACKWARD:
                getSectionData(c, true).remove(section);
                break;
        }
    }

    //
    // parsing updates
    //

    final void handleNodeChange(final Node newNode) {
        // check the actual new nodes for any section markings
        final Node next = newNode.getNextSibling();
        // Only one reference node is consulted: the next sibling if there is one, else the
        // previous sibling, else the parent.
        if (next != null) {
            markSiblingsBetween(newNode, next, MODE_FORWARD_ROOT);
        }
        else {
            // check for a previous sibling node
            final Node previous = newNode.getPreviousSibling();
            if (previous != null) {
                markSiblingsBetween(newNode, previous, MODE_BACKWARD_ROOT);
            }
            else {
                markSiblingsBetween(newNode, newNode.getParentNode(), MODE_BOTH);
            }
        }
    }

    /**
     * Given a new node in a single parent context, determine which existing
     * sections cover or intersect it and apply them where necessary.
     */
    private void markSiblingsBetween(final Node newNode, final Node e, final int mode) {
        // Reads the reference node's marks without creating data, so an unmarked neighbour leaves
        // the new node unmarked.
        final NodeSectionData ds = getSectionData(e, false);
        if (ds != null && ds.hasEntries()) {
            if (ds.isSingle()) {
                markIfVisible(newNode, ds.getSingleKey(), ds.getSingleValue(), mode);
            }
            else {
                for (final Iterator i = ds.entryIterator(); i.hasNext();) {
                    final Map.Entry entry = (Map.Entry) i.next();
                    markIfVisible(newNode, (NodeRange) entry.getKey(),
                            (RangeOverlap) entry.getValue(), mode);
                }
            }
        }
    }

    private void markIfVisible(final Node newNode, final NodeRange section,
            final RangeOverlap relation, final int mode) {
        // only apply if the range is not already marked on the new node
        final NodeSectionData ds = getSectionData(newNode, false);
        // Sections already on the new node are skipped. Otherwise the whole new subtree is marked
        // FULL for that section.
        if ((ds == null || !ds.containsKey(section)) && isVisible(section, relation, mode))
        {
            markSubtree(newNode, MODE_FORWARD, section);
        }
    }

    private boolean isVisible(final NodeRange section, final RangeOverlap relation,
            final int mode) {
        // Mode 0 (the reference is the next sibling) spreads RIGHT and FULL. Mode 1 (the previous
        // sibling) spreads LEFT and FULL. MODE_BOTH (the parent) spreads only FULL and throws
        // IllegalStateException on MID.
        switch (relation) {
            case LEFT:
                switch (mode) {
                    case MODE_FORWARD:
                        return false;
                    case MODE_BACKWARD:
                        return true;
                    case MODE_BOTH:
                        return false;
                    default:
                        return false;
                }
            case MID:
                switch (mode) {
                    case MODE_FORWARD:
                        return false;
                    case MODE_BACKWARD:
                        return false;
                    case MODE_BOTH:
                        throw new IllegalStateException("invalid section relation");
                    default:
                        return false;
                }
            case RIGHT:
                switch (mode) {
                    case MODE_FORWARD:
                        return true;
                    case MODE_BACKWARD:
                        return false;
                    case MODE_BOTH:
                        return false;
                    default:
                        return false;
                }
            case FULL:
                return true;
        }
        return false;
    }

    //
    // data clearance
    //

    final void clearSections(final Node item) {
        clearUserData(item);
    }

    private void clearUserData(final Node item) {
        // Nulls the data on item and, recursively, on every descendant, which drops all sections
        // at once without reading them.
        item.setUserData(dataKey, null, null);
        Node c = item.getFirstChild();
        while (c != null) {
            clearUserData(c);
            c = c.getNextSibling();
        }
    }

    //
    // finders
    //

    final boolean findInRange(final Range r, final MarkMatcher filter,
            final boolean reverse, final RangeLocation l, final BoundaryRelation br) {
        if (r != null) {
            HandlerSlot slot;
            // slots is a stack indexed by depth, so each active call, including one started from
            // br or filter during the scan, has its own slot. When full it grows to twice its
            // length, at least 4 (0 becomes 4, then 8), and new HandlerSlots fill the added part.
            if (depth == slots.length) {
                // expand
                final HandlerSlot[] t = new HandlerSlot[Math.max(slots.length * 2, 4)];
                System.arraycopy(slots, 0, t, 0, slots.length);
                for (int i = slots.length; i < t.length; i++) {
                    t[i] = new HandlerSlot();
                }
                slots = t;
                slot = slots[depth++];
            }
            else {
                slot = slots[depth++];
            }
            // The finally block resets and releases the slot on every exit, including early
            // returns and exceptions, so depth returns to its value at entry.
            try {
                // table of containing section handler registrations
                collectInRange(r, slot);
                // now pull each section handler out and verify against start and
                // end
                if (slot.single != null) {
                    final NodeRange lsh = slot.single;
                    // A single collected section is tested once, whatever reverse says.
                    if (br.matchesPositions(lsh, l, r) && filter.matches(lsh)) {
                        return true;
                    }
                }
                else if (slot.items.size() > 0) {
                    // Sections are tried in NodeRange.startOrder, or in reverse order when reverse
                    // is set; the first that passes both tests ends the search with true.
                    for (final Iterator i = reverse ? slot.items.descendingIterator()
                            : slot.items.iterator(); i.hasNext();) {
                        final NodeRange lsh = (NodeRange) i.next();
                        if (br.matchesPositions(lsh, l, r) && filter.matches(lsh)) {
                            return true;
                        }
                    }
                }
            }
            finally {
                slots[--depth].reset();
            }
        }
        return false;
    }

    /**
     * Collect a list of all section marks applied in the given range. This is used
     * by incomplete range handling to quickly locate any handlers which may apply.
     */
    private void collectInRange(final Range range, final HandlerSlot slot) {
        Node c0 = range.getStartContainer();
        int i0 = range.getStartOffset();
        final Node c1 = range.getEndContainer();
        int i1 = range.getEndOffset();
        // NOTE: detached or skeleton case
        if (c0 == null || c1 == null) {
            return;
        }
        // Marks are read only from siblings at one level. Because applySection also marks every
        // ancestor of the nodes it marks, such a sibling carries each section that reaches into
        // its subtree.
        if (c0 == c1) {
            // same container
            final int l = DomPosition.nodeLength(c0);
            // An empty or character-data container has no children to scan, so only its own marks
            // are used.
            if (l == 0 || NodeUtils.isTextOrCDATA(c0)) {
                collectSiblingRange(c0, c0, slot);
            }
            else if (i0 <= i1) {
                // NOTE: offsets are relative to DOM position scheme
                i0 = Math.min(Math.max(i0, 0), l);
                i1 = Math.min(Math.max(i1, 0), l);
                // get first and last while adjusting for actual offsets
                final Node n0 = (i0 > 1) ? c0.getChildNodes().item(i0 - 1) : c0
                        .getFirstChild();
                final Node n1 = (i1 < l - 1) ? c0.getChildNodes().item(i1) : c0
                        .getLastChild();
                collectSiblingRange(n0, n1, slot);
            }
        }
        else {
            // 1. check for child/parent relationship while adjusting positions
            Node n = findChildOf(c1, c0); // NOTE: returns the child of c0 containing c1
            if (n != null) {
                // c1 lies inside n, a child of c0. If i0 is past n's index nothing is collected.
                // Otherwise the scan runs from child i0 - 1 (the first child when i0 is 0 or 1) up
                // to n.
                if (i0 <= NodeUtils.getIndex(n)) {
                    final Node s = (i0 > 1) ? c0.getChildNodes().item(i0 - 1) : c0
                            .getFirstChild();
                    collectSiblingRange(s, n, slot);
                }
            }
            else {
                n = findChildOf(c0, c1);
                if (n != null) {
                    // Mirror case: c0 lies inside n, a child of c1. When i1 is past n's index, the
                    // scan runs from n to child i1 (the last child when i1 is at least the length
                    // minus 1).
                    if (i1 > NodeUtils.getIndex(n)) {
                        final Node l = (i1 < DomPosition.nodeLength(c1) - 1) ? c1
                                .getChildNodes().item(i1) : c1.getLastChild();
                        collectSiblingRange(n, l, slot);
                    }
                }
                else {
                    // Neither container holds the other, so the scan runs between the children of
                    // the common ancestor that hold them, and only when c0's side comes first.
                    n = NodeUtils.getCommonAncestor(c0, c1);
                    if (n != null) {
                        final Node s = findChildOf(c0, n), l = findChildOf(c1, n);
                        if (NodeUtils.isBefore(s, l)) {
                            collectSiblingRange(s, l, slot);
                        }
                    }
                }
            }
        }
    }

    private void collectSiblingRange(Node n0, final Node n1, final HandlerSlot slot) {
        // Walks forward from n0 through n1 inclusive, stopping after the last sibling if n1 is
        // never met; HandlerSlot.add folds duplicates.
        do {
            final NodeSectionData nsd = getSectionData(n0, false);
            if (nsd != null && nsd.hasEntries()) {
                if (nsd.isSingle()) {
                    slot.add(nsd.getSingleKey());
                }
                else {
                    for (final Iterator i = nsd.keyIterator(); i.hasNext();) {
                        slot.add((NodeRange) i.next());
                    }
                }
            }
            if (n0 == n1) {
                return;
            }
            else {
                n0 = n0.getNextSibling();
            }
        } while (n0 != null);
    }

    //
    // helpers
    //

    private NodeSectionData getSectionData(final Node item, final boolean force) {
        // With force, missing data is created and stored with userDataHandler, so DOM clone,
        // import and adoption reach it. Without force, null means no marks.
        NodeSectionData ds = (NodeSectionData) item.getUserData(dataKey);
        if (ds == null && force) {
            ds = new NodeSectionData();
            item.setUserData(dataKey, ds, userDataHandler);
        }
        return ds;
    }

    private Node findChildOf(Node item, final Node parent) {
        Node c;
        // Returns the ancestor-or-self of item whose parent is parent, or null when parent is not
        // above item.
        while ((c = item.getParentNode()) != parent) {
            if (c == null) {
                return null;
            }
            item = c;
        }
        return item;
    }

    //
    // support object for section handling
    //

    /**
     * Sections on one node: a single entry inline, a map once there are several.
     */
    static final class NodeSectionData {
        /**
         * Either singleKey is set and entries is null, or entries is in use and singleKey is null.
         * Once entries exists it is kept even when it shrinks to one entry or none, so isSingle
         * stays false.
         */
        private NodeRange singleKey;

        private RangeOverlap singleValue;

        private HashMap<NodeRange, RangeOverlap> entries;

        public boolean hasEntries() {
            return singleKey != null || (entries != null && entries.size() > 0);
        }

        public boolean isSingle() {
            return singleKey != null;
        }

        public NodeRange getSingleKey() {
            return singleKey;
        }

        public RangeOverlap getSingleValue() {
            return singleValue;
        }

        public Iterator<NodeRange> keyIterator() {
            return entries.keySet().iterator();
        }

        public Iterator<Map.Entry<NodeRange, RangeOverlap>> entryIterator() {
            return entries.entrySet().iterator();
        }

        public void put(final NodeRange item, final RangeOverlap relation) {
            if (entries != null) {
                entries.put(item, relation);
            }
            else {
                if (singleKey == null) {
                    singleKey = item;
                    singleValue = relation;
                }
                else {
                    // The same section only updates its relation; a second, distinct section moves
                    // both into a new map.
                    if (SystemUtils.areEqual(item, singleKey)) {
                        singleValue = relation;
                    }
                    else {
                        entries = new HashMap<NodeRange, RangeOverlap>();
                        entries.put(singleKey, singleValue);
                        entries.put(item, relation);
                        singleKey = null;
                        singleValue = null;
                    }
                }
            }
        }

        public void remove(final NodeRange item) {
            if (entries != null) {
                // Removal from the map never returns to the inline form. Removing the inline entry
                // empties the data.
                entries.remove(item);
            }
            else if (SystemUtils.areEqual(item, singleKey)) {
                singleKey = null;
                singleValue = null;
            }
        }

        public boolean containsKey(final NodeRange item) {
            if (singleKey != null) {
                // Uses the key's equals, while put and remove compare with SystemUtils.areEqual.
                return singleKey.equals(item);
            }
            else {
                return entries != null && entries.containsKey(item);
            }
        }
    }

    //
    // support engine plumbing to register and cancel section handlers
    //

    final class SectionUserDataHandler implements UserDataHandler {
        @Override
        public void handle(final short operation, final String key, final Object data,
                final Node n0, final Node n1) {
            switch (operation) {
                case UserDataHandler.NODE_CLONED:
                case UserDataHandler.NODE_IMPORTED:
                    // NOTE: we ignore the data, since that should always be a NDS
                    if (key.equals(dataKey) && data != null) {
                        // The clone or imported copy is n1 and starts without marks, so sections
                        // stay on the source nodes.
                        n1.setUserData(key, null, null);
                    }
                    break;
                case UserDataHandler.NODE_ADOPTED:
                    if (key.equals(dataKey) && data != null) {
                        // For adoption n0 is the adopted node itself, so it loses its marks when
                        // it moves to another document.
                        n0.setUserData(key, null, null);
                    }
                    break;
            }
        }
    }

    final class SectionUpdateListener implements EventListener {
        @Override
        public void handleEvent(final Event evt) {
            // The event target is taken as the inserted node.
            handleNodeChange((Node) evt.getTarget());
        }
    }

    final class SectionClearListener implements EventListener {
        @Override
        public void handleEvent(final Event evt) {
            clearSections((Node) evt.getTarget());
        }
    }

    static final class HandlerSlot {
        /**
         * Holds the first collected section; items takes over once a second, different one
         * arrives.
         */
        public NodeRange single;

        public final TreeSet<NodeRange> items;

        public HandlerSlot() {
            super();
            // The TreeSet orders by NodeRange.startOrder and treats sections that compare as 0
            // there as one, so only one of them is kept.
            items = new TreeSet<>(NodeRange.startOrder);
        }

        public void add(final NodeRange item) {
            // NOTE: keeps one item inline until a second distinct one arrives
            if (items.size() == 0) {
                if (single == null) {
                    single = item;
                }
                else {
                    // equals decides only the first pair; after that, only the comparator decides
                    // duplicates.
                    if (!single.equals(item)) {
                        items.add(single);
                        items.add(item);
                        single = null;
                    }
                }
            }
            else {
                items.add(item);
            }
        }

        public void reset() {
            // Empties the slot for reuse by the next findInRange call at this depth.
            single = null;
            items.clear();
        }
    }
}
