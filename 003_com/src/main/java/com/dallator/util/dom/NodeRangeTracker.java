/*
 * Records which sections cover which DOM nodes by storing a per-node map from section to overlap
 * kind (LEFT, RIGHT, MID, FULL) as DOM user data. markSection walks the tree between a section's
 * start and end nodes to add or remove these entries. The installed mutation listeners keep the
 * data current: inserted nodes copy fitting relations from a neighbour or parent, and removed
 * subtrees lose theirs. findMatch answers range queries by gathering the sections attached to the
 * nodes a range touches, then offering them in order to a filter and a callback. Pooled match
 * buffers let a callback start a nested findMatch without disturbing the outer query.
 */
package com.dallator.util.dom;

import com.dallator.util.ClassNames;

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
 * Tracks which sections cover which DOM nodes by attaching section relations as node user data.
 */
final class NodeRangeTracker {
    /**
     * Marking adds the section relation; relocation copies relations from the following sibling.
     */
    private static final int MODE_NEXT = 0;
    /**
     * Marking removes the section relation; relocation copies relations from the preceding sibling.
     */
    private static final int MODE_PREVIOUS = 1;
    /**
     * Unused by the methods here; these names share their values with MODE_NEXT and MODE_PREVIOUS.
     */
    private static final int MODE_PARENT = 0;
    private static final int MODE_PREVIOUS_SIBLING_ONLY = 1;
    /**
     * Relocation copies relations from the parent node.
     */
    private static final int MODE_CHILDREN = 2;

    /**
     * Starting with an empty pool means the first findMatch call grows it to four buffers.
     */
    private final static RangeMatches[] EMPTY_POOL = new RangeMatches[0];
    /**
     * The key comes from a fresh UID for each tracker, so several trackers can store data on the
     * same nodes without overwriting each other.
     */
    private final String userDataKey = new StringBuilder(new UID().toString()).reverse().append("ro").toString();
    /**
     * Passed with every stored value, so the DOM calls it when a node carrying section data is
     * cloned, imported or adopted.
     */
    private final UserDataHandler userDataHandler = new UserDataCleaner();
    /**
     * Number of pool buffers in use; it rises for each active findMatch call, including nested
     * calls made from callbacks.
     */
    private int poolDepth;
    private RangeMatches[] pool = EMPTY_POOL;

    /**
     * Creates a new node range tracker instance and installs event listeners.
     *
     * @param sections top level section list
     */
    public NodeRangeTracker(SectionList sections) {
        // install DOM event listeners
        sections.eventTarget.insertionListener = new InsertionListener();
        // Plain assignment replaces any listeners already set on the shared event target, so only
        // the latest tracker for that section list gets mutation events.
        sections.eventTarget.removalListener = new RemovalListener();
    }

    /**
     * Attaches the section relation to all nodes covered by the section.
     *
     * @param section the section to process
     */
    final void markBefore(Section section) {
        markSection(section, MODE_NEXT);
    }

    /**
     * Removes the section relation from all nodes covered by the section.
     *
     * @param section the section to process
     */
    final void markAfter(Section section) {
        markSection(section, MODE_PREVIOUS);
    }

    /**
     * Chooses among four shapes, depending on how the parents of the start and end nodes relate.
     * In each shape, the two boundary nodes get LEFT and RIGHT, everything strictly between gets
     * FULL, and the lowest node containing both and all its ancestors get MID.
     */
    private void markSection(Section section, int mode) {
        Node sc = section.getStartNode();
        Node ec = section.getEndNode();
        Node commonParent, cn, en;
        // Same parent: the section is a run of siblings, so only siblings between start and end
        // are fully covered.
        if ((cn = sc.getParentNode()) == (en = ec.getParentNode())) {
            commonParent = cn;
            applyRelation(sc, mode, section, RangeOverlap.LEFT);
            // inbetween
            markBetween(sc, ec, mode, section);
            applyRelation(ec, mode, section, RangeOverlap.RIGHT);
            markWithAncestors(commonParent, mode, section);
        } else {
            // The end lies deeper, under a sibling of the start. That sibling gets RIGHT, and the
            // path from the end node up to it marks the end node and its earlier siblings.
            if ((commonParent = findChildOf(en, cn)) != null) {
                applyRelation(sc, mode, section, RangeOverlap.LEFT);
                markBetween(sc, commonParent, mode, section);
                applyRelation(commonParent, mode, section, RangeOverlap.RIGHT);
                markTrailingAncestors(ec, commonParent, mode, section);
                markWithAncestors(cn, mode, section);
            } else if ((commonParent = findChildOf(cn, en)) != null) {
                applyRelation(commonParent, mode, section, RangeOverlap.LEFT);
                markBetween(commonParent, ec, mode, section);
                applyRelation(ec, mode, section, RangeOverlap.RIGHT);
                markLeadingAncestors(sc, commonParent, mode, section);
                markWithAncestors(en, mode, section);
            } else {
                commonParent = NodeUtils.getCommonAncestor(sc, ec);
                Node subParent1 = findChildOf(cn, commonParent);
                Node subParent2 = findChildOf(en, commonParent);
                applyRelation(subParent1, mode, section, RangeOverlap.LEFT);
                markBetween(subParent1, subParent2, mode, section);
                applyRelation(subParent2, mode, section, RangeOverlap.RIGHT);
                markLeadingAncestors(sc, subParent1, mode, section);
                markTrailingAncestors(ec, subParent2, mode, section);
                markWithAncestors(commonParent, mode, section);
            }
        }
    }

    /**
     * Tags n and every ancestor up to the root as MID, meaning the section lies strictly inside
     * them.
     */
    private void markWithAncestors(Node n, int mode, Section section) {
        applyRelation(n, mode, section, RangeOverlap.MID);
        do {
            n = n.getParentNode();
            if (n == null) {
                break;
            }
            applyRelation(n, mode, section, RangeOverlap.MID);
        } while (true);
    }

    /**
     * Covers siblings strictly between start and end, exclusive of both. If end is not a later
     * sibling, this runs to the last sibling.
     */
    private void markBetween(Node start, Node end, int mode, Section section) {
        Node next = start.getNextSibling();
        while (next != null && next != end) {
            markSubtree(next, mode, section);
            next = next.getNextSibling();
        }
    }

    /**
     * Walks from the start node up to, but not including, end. Each node on the path gets LEFT,
     * and each node's later siblings are fully covered.
     */
    private void markLeadingAncestors(Node n, Node end, int mode, Section section) {
        do {
            applyRelation(n, mode, section, RangeOverlap.LEFT);
            markFollowingSiblings(n, mode, section);
            n = n.getParentNode();
            if (n == null) {
                break;
            }
        } while (n != end);
    }

    /**
     * Walks from the end node up to, but not including, end. Each node on the path gets RIGHT, and
     * each node's earlier siblings are fully covered.
     */
    private void markTrailingAncestors(Node n, Node end, int mode, Section section) {
        do {
            applyRelation(n, mode, section, RangeOverlap.RIGHT);
            markPrecedingSiblings(n, mode, section);
            n = n.getParentNode();
            if (n == null) {
                break;
            }
        } while (n != end);
    }

    private void markFollowingSiblings(Node n, int mode, Section section) {
        n = n.getNextSibling();
        while (n != null) {
            markSubtree(n, mode, section);
            n = n.getNextSibling();
        }
    }

    private void markPrecedingSiblings(Node n, int mode, Section section) {
        n = n.getPreviousSibling();
        while (n != null) {
            markSubtree(n, mode, section);
            n = n.getPreviousSibling();
        }
    }

    /**
     * Recursion depth follows tree depth, and every descendant gets FULL.
     */
    private void markSubtree(Node n, int mode, Section section) {
        applyRelation(n, mode, section, RangeOverlap.FULL);
        n = n.getFirstChild();
        while (n != null) {
            markSubtree(n, mode, section);
            n = n.getNextSibling();
        }
    }

    /**
     * Adding creates the per-node data on demand. Removing also creates an empty holder on nodes
     * that had none.
     */
    private void applyRelation(Node n, int mode, Section section, RangeOverlap relation) {
        switch (mode) {
            case MODE_NEXT:
                getSectionData(n, true).put(section, relation);
                break;
            case MODE_PREVIOUS:
                getSectionData(n, true).remove(section);
                break;
        }
    }

    /**
     * Attaches relations to new nodes.
     *
     * @param node the node inserted
     */
    final void onNodeInserted(Node node) {
        // The following sibling is preferred, then the preceding one, then the parent. A node with
        // no siblings therefore takes its relations from its parent.
        Node other;
        if ((other = node.getNextSibling()) != null) { // 1st best try: use following sibling
            relocateSection(node, other, MODE_NEXT);
        } else if ((other = node.getPreviousSibling()) != null) { // 2nd best try: use preceding sibling
            relocateSection(node, other, MODE_PREVIOUS);
        } else { // last try: use parent node
            relocateSection(node, node.getParentNode(), MODE_CHILDREN);
        }
    }

    /**
     * Applies the relation rules and relocates a section relation to a new location.
     *
     * @param newNode  the new location
     * @param template the node to copy relations from
     * @param mode     how the template node relates to the new location
     */
    private void relocateSection(Node newNode, Node template, int mode) {
        // A template without section data leaves the new node untouched.
        NodeSections sectionData = getSectionData(template, false);
        if (sectionData != null && sectionData.hasEntries()) {
            // The single-entry form avoids iterating a map when only one section covers the
            // template.
            if (sectionData.isSingle()) {
                applyToNode(newNode, sectionData.getSingle(), sectionData.getRelation(), mode);
            } else {
                Iterator<Map.Entry<Section, RangeOverlap>> iterator = sectionData.entries();
                while (iterator.hasNext()) {
                    Map.Entry<Section, RangeOverlap> entry = iterator.next();
                    applyToNode(newNode, entry.getKey(), entry.getValue(), mode);
                }
            }
        }
    }

    /**
     * A section already present on the new node is not re-applied, so an inserted node that
     * already carries data keeps its existing relation.
     */
    private void applyToNode(Node newNode, Section section, RangeOverlap relation, int mode) {
        NodeSections sectionData = getSectionData(newNode, false);
        // A fitting relation marks the whole new subtree FULL, because the inserted content then
        // lies entirely inside the section.
        if ((sectionData == null || !sectionData.containsEntry(section)) && matchesRelation(section, relation, mode)) {
            markSubtree(newNode, MODE_NEXT, section);
        }
    }

    /**
     * Decides whether a node inserted beside or under the template falls inside the section. FULL
     * templates always pass on their section, and NONE never does.
     */
    private boolean matchesRelation(Section section, RangeOverlap relation, int mode) {
        switch (relation) {
            case NONE:
                return false;
            case FULL:
                return true;
            // A LEFT template is the section's start boundary, so only a node inserted after it,
            // where the template is its preceding sibling, lands inside.
            case LEFT:
                switch (mode) {
                    case MODE_NEXT:
                        return false;
                    case MODE_PREVIOUS:
                        return true;
                    case MODE_CHILDREN:
                        return false;
                }
                return false;
            // A RIGHT template is the section's end boundary, so only a node inserted before it,
            // where the template is its following sibling, lands inside.
            case RIGHT:
                switch (mode) {
                    case MODE_NEXT:
                        return true;
                    case MODE_PREVIOUS:
                        return false;
                    case MODE_CHILDREN:
                        return false;
                }
                return false;
            // A MID sibling contains the section rather than lying inside it, so a new sibling of
            // it gets nothing. A parent template carrying MID makes insertion throw
            // IllegalStateException.
            case MID:
                switch (mode) {
                    case MODE_NEXT:
                        return false;
                    case MODE_PREVIOUS:
                        return false;
                    case MODE_CHILDREN:
                        throw new IllegalStateException("invalid section relation");
                }
                return false;
        }
        return false;
    }

    /**
     * Clears all relations attached to a removed node and its descendants.
     *
     * @param node the node removed
     */
    final void onNodeRemoved(Node node) {
        clearUserData(node);
    }

    /**
     * Storing null under the key removes the entry. The recursion clears every descendant, so a
     * removed subtree carries no section data if it is reinserted later.
     */
    private void clearUserData(Node node) {
        node.setUserData(userDataKey, null, null);

        Node n = node.getFirstChild();
        while (n != null) {
            clearUserData(n);
            n = n.getNextSibling();
        }
    }

    /**
     * Finds all sections intersecting with a specified range, calls a range match handler for each one and returns
     * on the first positive handler result.
     *
     * @param area     the range to find intersecting sections for
     * @param filter   the section filter to apply
     * @param reverse  use reverse order
     * @param context  context passed to the handler
     * @param callback the handler to call for each matching section
     * @return true if a section was matched and accepted
     */
    final boolean findMatch(Range area, NodeFilter2 filter, boolean reverse, MatchContext context, RangeMatcher callback) {
        if (area == null) {
            return false;
        }

        // Grows the pool by doubling, starting at four buffers: 0 to 4, then 8, and so on. Each
        // new slot gets a fresh buffer, while buffers still in use by outer calls stay in place.
        if (poolDepth == pool.length) { // grow pool if needed
            RangeMatches[] temp = new RangeMatches[Math.max(pool.length * 2, 4)];
            System.arraycopy(pool, 0, temp, 0, pool.length);
            for (int i = pool.length; i < temp.length; i++) {
                temp[i] = new RangeMatches();
            }
            pool = temp;
        }
        // Taking a buffer by depth gives each nested findMatch its own buffer while the outer call
        // is still iterating its own.
        RangeMatches matches = pool[poolDepth++];
        try {
            collectRange(area, matches);
            // With only one distinct section found, the set is never filled, so the single field
            // is checked first.
            if (matches.single != null) {
                Section section = matches.single;
                // The filter runs first, and the callback only runs when the filter accepted
                // the section.
                if (filter.accept(section) && callback.matches(section, context, area)) {
                    return true;
                }
            } else if (matches.set.size() > 0) {
                // The set is ordered by Section.ORDER, and reverse walks that order backwards;
                // iteration stops at the first section that passes both the filter and the
                // callback.
                Iterator<Section> iterator = reverse ? matches.set.descendingIterator() : matches.set.iterator();
                while (iterator.hasNext()) {
                    Section section = iterator.next();
                    if (filter.accept(section) && callback.matches(section, context, area)) {
                        return true;
                    }
                }
            }
        } finally {
            // Runs on every exit, including a true return or an exception, so the buffer is
            // emptied and the depth restored for the next call.
            pool[--poolDepth].reset();
        }
        return false;
    }

    /**
     * Adds to set every section attached to the nodes the range touches. Boundary children are
     * included on both sides, so neighbours of the range also contribute.
     */
    private void collectRange(Range rangeSpec, RangeMatches set) {
        if (rangeSpec instanceof ReadOnlyRange) {
            ReadOnlyRange readOnlyRange = (ReadOnlyRange) rangeSpec;
            if (collectSpecialRange(readOnlyRange, set)) {
                return;
            }
        }
        Node startNode = rangeSpec.getStartContainer();
        int startIndex = rangeSpec.getStartOffset();
        Node endNode = rangeSpec.getEndContainer();
        int endIndex = rangeSpec.getEndOffset();
        if (startNode == null || endNode == null) {
            return;
        }
        // When both boundaries share a container, the offsets pick child positions inside it.
        if (startNode == endNode) {
            int maxOffset = DomPosition.nodeLength(startNode);
            // Text, CDATA or childless containers have no child positions to pick, so only the
            // container's own sections count.
            if (maxOffset == 0 || NodeUtils.isTextOrCDATA(startNode)) {
                collectSiblings(startNode, startNode, set);
                return;
            }
            // A reversed range returns nothing. Otherwise both offsets are clamped into
            // 0..maxOffset before being turned into child nodes.
            if (startIndex > endIndex) {
                return;
            } else {
                // With five children and offsets 0 and 2, start becomes the first child and end
                // becomes item(2). Sections on children 0 through 2 are collected.
                int start = Math.min(Math.max(startIndex, 0), maxOffset);
                int end = Math.min(Math.max(endIndex, 0), maxOffset);
                collectSiblings(
                        (start > 1) ? startNode.getChildNodes().item(start - 1) : startNode.getFirstChild(),
                        (end < maxOffset - 1) ? startNode.getChildNodes().item(end) : startNode.getLastChild(),
                        set
                );
            }
        } else {
            Node subParent1, subParent2;
            // The end container lies inside the start container. No overlap is possible when the
            // start offset is past the child that holds the end.
            if ((subParent1 = findChildOf(endNode, startNode)) != null) {
                if (startIndex > NodeUtils.getIndex(subParent1)) { // no overlap
                    return;
                }
                collectSiblings(
                        (startIndex > 1) ? startNode.getChildNodes().item(startIndex - 1) : startNode.getFirstChild(),
                        subParent1,
                        set
                );
            } else if ((subParent1 = findChildOf(startNode, endNode)) != null) {
                // The start container lies inside the end container. No overlap is possible when
                // the end offset is at or before the child that holds the start.
                if (endIndex <= NodeUtils.getIndex(subParent1)) { // no overlap
                    return;
                }
                collectSiblings(
                        subParent1,
                        (endIndex < DomPosition.nodeLength(endNode) - 1) ? endNode.getChildNodes().item(endIndex) : endNode.getLastChild(),
                        set
                );
            } else {
                // Otherwise the children of the common ancestor that hold each boundary give the
                // span to collect. That span is collected only when NodeUtils.isAfter returns true
                // for the pair.
                Node ancestor = NodeUtils.getCommonAncestor(startNode, endNode);
                if (ancestor == null) { // different documents
                    return;
                }
                subParent1 = findChildOf(startNode, ancestor);
                subParent2 = findChildOf(endNode, ancestor);
                if (NodeUtils.isAfter(subParent1, subParent2)) {
                    collectSiblings(subParent1, subParent2, set);
                }
            }
        }
    }

    /**
     * Covers ReadOnlyRange boundaries tied to one node. NODE spans the node and its direct
     * neighbours, NODE_CONTENT spans its children (or the node itself when empty), NODE_HEAD spans
     * the previous sibling and the node, and NODE_TAIL spans the node and the next sibling. Any
     * other type returns false so the generic offset path handles it.
     */
    private boolean collectSpecialRange(ReadOnlyRange range, RangeMatches set) {
        if (range.getType() == ReadOnlyRange.BoundaryType.NODE) {
            Node node = range.getNode();
            Node previous = node.getPreviousSibling();
            Node next = node.getNextSibling();
            collectSiblings((previous != null) ? previous : node, (next != null) ? next : node, set);
        } else if (range.getType() == ReadOnlyRange.BoundaryType.NODE_CONTENT) {
            Node node = range.getNode();
            Node first = node.getFirstChild();
            collectSiblings(
                    (first != null) ? first : node,
                    (first != null) ? node.getLastChild() : node,
                    set
            );
        } else if (range.getType() == ReadOnlyRange.BoundaryType.NODE_HEAD) {
            Node node = range.getNode();
            Node previous = node.getPreviousSibling();
            collectSiblings((previous != null) ? previous : node, node, set);
        } else if (range.getType() == ReadOnlyRange.BoundaryType.NODE_TAIL) {
            Node node = range.getNode();
            Node next = node.getNextSibling();
            collectSiblings(node, (next != null) ? next : node, set);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Walks forward from start through end inclusive. If end is never reached, it stops after the
     * last sibling.
     */
    private void collectSiblings(Node start, Node end, RangeMatches set) {
        do {
            NodeSections sectionData = getSectionData(start, false);
            if (sectionData != null && sectionData.hasEntries()) {
                if (sectionData.isSingle()) {
                    set.add(sectionData.getSingle());
                } else {
                    Iterator<Section> keys = sectionData.keys();
                    while (keys.hasNext()) {
                        set.add(keys.next());
                    }
                }
            }
            // Checked after collecting, so a one-node span (start == end) still contributes its
            // sections.
            if (start == end) {
                break;
            }
            start = start.getNextSibling();
        } while (start != null);
    }

    /**
     * Lookups pass false so that read paths never attach empty holders to nodes.
     */
    private NodeSections getSectionData(Node node, boolean createIfAbsent) {
        NodeSections sectionData = (NodeSections) node.getUserData(userDataKey);
        if (sectionData == null && createIfAbsent) {
            sectionData = new NodeSections();
            node.setUserData(userDataKey, sectionData, userDataHandler);
        }
        return sectionData;
    }

    /**
     * Returns the ancestor-or-self of the descendant whose parent is the given ancestor, or null if there is none.
     */
    private Node findChildOf(Node descendant, Node ancestor) {
        // For instance, with descendant a text node inside p inside div and ancestor div, the
        // result is p. If ancestor is not above descendant, the walk reaches the root and returns
        // null.
        Node child = descendant;
        do {
            descendant = child.getParentNode();
            if (descendant == ancestor) {
                return child;
            }
            if (descendant == null) {
                return null;
            }
            child = descendant;
        } while (true);
    }

    /**
     * Notifies on node insertion.
     */
    final class InsertionListener implements EventListener {
        public void handleEvent(Event event) {
            onNodeInserted((Node) event.getTarget());
        }
    }

    /**
     * Notifies on node removal.
     */
    final class RemovalListener implements EventListener {
        public void handleEvent(Event event) {
            onNodeRemoved((Node) event.getTarget());
        }
    }

    /**
     * Drops the attached section data from cloned, imported and adopted nodes.
     */
    final class UserDataCleaner implements UserDataHandler {

        /**
         * Section data must not follow a node into a copy or another document. Cloned and imported
         * copies lose it on the new node, while adoption removes it from the node itself.
         */
        @Override
        public void handle(short operation, String key, Object data, Node src, Node dst) {
            switch (operation) {
                case UserDataHandler.NODE_ADOPTED:
                    if (key.equals(userDataKey) && data != null) {
                        src.setUserData(key, null, null);
                    }
                    break;
                case UserDataHandler.NODE_CLONED:
                case UserDataHandler.NODE_IMPORTED:
                    if (key.equals(userDataKey) && data != null) {
                        dst.setUserData(key, null, null);
                    }
                    break;
            }
        }
    }

    /**
     * Holds one section inline and switches to a map when a second distinct section arrives. After
     * that, the map stays in use even if entries are removed, which is why hasEntries checks its
     * size.
     */
    static final class NodeSections {
        private Section single;
        private RangeOverlap relation;
        private HashMap<Section, RangeOverlap> map;

        public boolean hasEntries() {
            return this.single != null ||
                    this.map != null && this.map.size() > 0;
        }

        public boolean isSingle() {
            return this.single != null;
        }

        public Section getSingle() {
            return this.single;
        }

        public RangeOverlap getRelation() {
            return this.relation;
        }

        public Iterator<Section> keys() {
            return this.map.keySet().iterator();
        }

        public Iterator<Map.Entry<Section, RangeOverlap>> entries() {
            return this.map.entrySet().iterator();
        }

        /**
         * Putting the held single section again only updates its relation, so a re-mark never
         * promotes to the map.
         */
        public void put(Section section, RangeOverlap relation) {
            if (this.map != null) {
                this.map.put(section, relation);
            } else if (this.single == null) {
                this.single = section;
                this.relation = relation;
            } else if (ClassNames.equal(section, this.single)) {
                this.relation = relation;
            } else {
                this.map = new HashMap<>();
                this.map.put(this.single, this.relation);
                this.map.put(section, relation);
                this.single = null;
                this.relation = null;
            }
        }

        /**
         * Removing a section that is not present changes nothing.
         */
        public void remove(Section section) {
            if (this.map != null) {
                this.map.remove(section);
            } else if (ClassNames.equal(section, this.single)) {
                this.single = null;
                this.relation = null;
            }
        }

        public boolean containsEntry(Section section) {
            if (this.single != null) {
                return this.single.equals(section);
            } else {
                return this.map != null && this.map.containsKey(section);
            }
        }
    }

    /**
     * Per-query buffer that keeps one section inline and switches to a Section.ORDER-sorted set
     * once a second distinct section is seen. At any time only one of the two forms is in use.
     */
    static final class RangeMatches {
        public final TreeSet<Section> set = new TreeSet<>(Section.ORDER);

        public Section single;

        /**
         * Adding the inline section again is ignored. Once the set is in use, the set itself
         * removes duplicates.
         */
        public void add(Section section) {
            if (this.set.size() != 0) {
                this.set.add(section);
            } else if (this.single == null) {
                this.single = section;
            } else if (!this.single.equals(section)) {
                this.set.add(this.single);
                this.set.add(section);
                this.single = null;
            }
        }

        /**
         * Clearing both forms lets findMatch reuse this buffer for the next query at the same
         * depth.
         */
        public void reset() {
            this.single = null;
            this.set.clear();
        }
    }
}
