/*
 * Keeps an already built box tree in step with a live DOM document. The five listeners that
 * setDocument registers receive node insertions, removals, style changes, character-data edits and
 * attribute changes. Unless the view root has updates suspended, each listener informs the
 * running-element and flow-region resolvers, rebuilds, detaches or dirties the affected boxes, and
 * then calls afterUpdate. New boxes come from relayoutFor and findLayoutFor through the box tree
 * builder, and insertBefore decides where a new box goes among existing children. relayoutChain
 * dirties every box from a changed box up to the root, while table, flex, grid, column and region
 * work is queued in pendingDepths by scheduleUpdate and applied only by flushPending, which
 * resetPending can cancel.
 */
package com.dallator.xml.core.view.events;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.util.ClassNames;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.model.dom.InlineStyleDeclaration;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.BoxLinkers;
import com.dallator.xml.core.view.layout.InlineWhiteSpaceCollapser;
import com.dallator.xml.core.view.layout.InlineWhiteSpaceCollapser.Anchor;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.inline.BlockBox;
import com.dallator.xml.core.view.inline.BoxLinkage;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.TextWrapper;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.pagefloat.PageFloat;
import com.dallator.xml.core.view.sidenote.SidenoteBox;
import com.dallator.xml.core.view.sidenote.SidenoteFloatHandler;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableLayout;
import com.dallator.xml.core.view.table2.TableRow;
import com.dallator.xml.replacedElements.EmbeddedSvgReplacedElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

public final class LayoutUpdater extends BoxContextHolder {

    /**
     * Document whose mutation events are listened to; null until setDocument gets one, and the
     * document the listeners are removed from when it changes.
     */
    private PSVIDocumentImplExt document;
    /**
     * The listener instances are kept so the same objects can be given to removeEventListener,
     * which matches a registration by listener identity.
     */
    private NodeInsertListener nodeInsertListener;
    private NodeRemoveListener nodeRemoveListener;
    private StyleChangeListener styleChangeListener;
    private CharDataListener charDataListener;
    private AttrChangeListener attrChangeListener;

    /**
     * Boxes waiting for invalidation, each with the highest-ranked Depth asked for so far;
     * insertion order is the order flushPending handles them in. Null while nothing is queued, and
     * replaced by a fresh map on every flush.
     */
    private LinkedHashMap<LayoutBox, Depth> pendingDepths;
    /**
     * Set by markDirty; makes the next flushPending refresh every page before it handles the
     * queued boxes.
     */
    private boolean dirty;

    /** Blocks registered with this updater, in registration order. */
    private final BlockRegistry blockRegistry = new BlockRegistry();


    BlockRegistry getBlockRegistry() {
        return blockRegistry;
    }

    /** Registers an inline-level block once the layout engine has laid it out. */
    public void inlineLaidOut(BlockBox block) {
        blockRegistry.register(block, false);
    }

    /** A set of blocks kept in registration order. */
    static final class BlockRegistry {

        private final Set<BlockBox> blocks = new LinkedHashSet<>();

        boolean isRegistered(BlockBox block) {
            return blocks.contains(block);
        }

        /** Adds the block; with moved, a block already present goes to the end of the order. */
        void register(BlockBox block, boolean moved) {
            if (moved) {
                blocks.remove(block);
            }
            blocks.add(block);
        }
    }

    /**
     * How far down flushPending invalidates a queued box. The value is passed to
     * invalidateLayoutDepth, except -1 for ALL, which makes flushPending call invalidateDeep
     * instead. scheduleUpdate ranks depths by declaration order, not by value, so ALL outranks
     * FOUR although its value is smaller.
     */
    enum Depth {

        ONE(1),
        THREE(3),
        FOUR(4),
        ALL(-1);

        private final int value;


        Depth(int value) {
            this.value = value;
        }


        public int getValue() {
            return value;
        }

    }


    /**
     * Handles DOMNodeInserted. After the resolvers learn of the new node, updateNode builds boxes
     * for it under its parent's box. No style event is passed, so only the current display is
     * checked for table columns. A LayoutAbortException skips afterUpdate without logging; any
     * other exception is logged and also skips it.
     */
    final class NodeInsertListener implements EventListener {
        public void handleEvent(Event event) {
            try {
                if (getContext().isUpdateSuspended()) {
                    return;
                }
                Node node = (Node) event.getTarget();
                LayoutUpdater.this.getRunningElementResolver().onNodeInserted(node);
                LayoutUpdater.this.getFlowRegionResolver().onNodeInserted(node);
                getFlowRegionResolver().onIntoNodeInserted(node);
                LayoutUpdater.this.updateNode(node, null);

                LayoutUpdater.this.getContext().afterUpdate();
            } catch (ViewRoot.LayoutAbortException e) {
                // ignore
            } catch (Exception e) {
                LayoutUpdater.this.getLog().throwable(e, "Unable to handle event in NodeInsertedListener");
            }
        }
    }


    /**
     * Handles DOMNodeIsRemoved by invalidating the boxes of the event's related node and then
     * telling both resolvers about the removal, with afterUpdate last.
     */
    final class NodeRemoveListener implements EventListener {
        public void handleEvent(Event event) {
            try {
                if (getContext().isUpdateSuspended()) {
                    return;
                }
                MutationEvent e = (MutationEvent) event;
                Node parent = e.getRelatedNode();
                Node target = (Node) e.getTarget();
                // The event's attrChange value minus one is used as a child index of the target.
                // When that child exists, generated text is re-evaluated after it; otherwise the
                // target itself is the anchor and the search runs before it.
                Node child = NodeUtils.getChildAt(target, e.getAttrChange() - 1);
                Anchor anchor = Anchor.AFTER;
                if (child == null) {
                    child = target;
                    anchor = Anchor.BEFORE;
                }
                // updateSiblings receives the related node as n and the target as parent, in that
                // order.
                LayoutUpdater.this.updateSiblings(parent, target, child, anchor);
                LayoutUpdater.this.getRunningElementResolver().onNodeRemoved(target, parent);
                LayoutUpdater.this.getFlowRegionResolver().onChildRemoved(parent, target);
                getFlowRegionResolver().onIntoChildRemoved(parent, target);

                LayoutUpdater.this.getContext().afterUpdate();
            } catch (ViewRoot.LayoutAbortException e) {
                // ignore
            } catch (Exception e) {
                LayoutUpdater.this.getLog().throwable(e, "Unable to handle node removed event");
            }
        }
    }


    /**
     * Handles CSSStyleChanged only for events whose view is this updater's layout context, so a
     * style computed for another view leaves these boxes alone. The flow-region resolver is told
     * the element was removed before onStyleChanged rebuilds its boxes.
     */
    final class StyleChangeListener implements EventListener {
        public void handleEvent(Event event) {
            try {
                if (getContext().isUpdateSuspended()) {
                    return;
                }
                CSSStyleChangedEvent ev = (CSSStyleChangedEvent) event;
                if (ev.getView() == LayoutUpdater.this.getLayoutContext()) {
                    Node element = (Node) ev.getTarget();
                    LayoutUpdater.this.getRunningElementResolver().onNodeChanged(element);
                    LayoutUpdater.this.getFlowRegionResolver().onNodeRemoved(element);
                    LayoutUpdater.this.getFlowRegionResolver().onIntoNodeRemoved(element);
                    LayoutUpdater.this.onStyleChanged(element, ev);

                    LayoutUpdater.this.getContext().afterUpdate();
                }
            } catch (ViewRoot.LayoutAbortException e) {
                // ignore
            } catch (Exception e) {
                LayoutUpdater.this.getLog().throwable(e, "Unable to handle event in StyleChangedListener");
            }
        }
    }


    /**
     * Handles DOMCharacterDataModified by passing the previous and new text to updateText, which
     * compares them to decide whether the following visible text must have its white space redone.
     */
    final class CharDataListener implements EventListener {
        public void handleEvent(Event event) {
            try {
                if (getContext().isUpdateSuspended()) {
                    return;
                }
                MutationEvent ev = (MutationEvent) event;
                Node node = (Node) ev.getTarget();
                String oldValue = ev.getPrevValue();
                String newValue = ev.getNewValue();
                LayoutUpdater.this.getRunningElementResolver().onChildRemoved(node);
                LayoutUpdater.this.updateText(node, oldValue, newValue);

                LayoutUpdater.this.getContext().afterUpdate();
            } catch (ViewRoot.LayoutAbortException e) {
                // ignore
            } catch (Exception e) {
                LayoutUpdater.this.getLog().throwable(e, "Unable to handle CharacterDataModifiedEvent");
            }
        }
    }


    /**
     * Handles DOMAttrModified for replaced content only. findOwnerBox returns null unless the
     * nearest box at or above the changed node is replaced, so attribute changes anywhere else are
     * not acted on by this listener.
     */
    final class AttrChangeListener implements EventListener {
        public void handleEvent(Event event) {
            try {
                if (getContext().isUpdateSuspended()) {
                    return;
                }
                Node node = (Node) event.getTarget();
                LayoutBox box = findOwnerBox(node);
                if (box == null) {
                    return;
                }
                // The whole box is relaid out when the attribute belongs to the replaced element
                // itself, or when the replaced content is not an embedded SVG; only a change
                // deeper inside an embedded SVG takes the lighter path.
                if (node == box.getElement() || !(box.getReplacedElementImage() instanceof EmbeddedSvgReplacedElement)) {
                    LayoutUpdater.this.getContext().relayoutBox(box);
                    return;
                }
                // Attribute change below the element of an embedded SVG: refresh the replaced content only
                box.refreshReplacedContent();
            } catch (ViewRoot.LayoutAbortException darn) {
                // ignore
            } catch (Exception e) {
                LayoutUpdater.this.getLog().throwable(e, "Unable to handle event in AttributeChangeListener");
            }
        }


        /**
         * Climbs parent nodes from the changed node to the first node that has a box and stops
         * there. A non-replaced box ends the search with null rather than continuing upward.
         */
        private LayoutBox findOwnerBox(Node node) {
            Node n = node;
            while (n != null) {
                LayoutBox b = LayoutUpdater.this.getContext().getBox(n);
                if (b != null) {
                    return b.isReplaced() ? b : null;
                }
                n = n.getParentNode();
            }
            return null;
        }
    }


    public LayoutUpdater(ViewRoot context) {
        super(context);
    }


    /**
     * Moves all five listeners from the old document to the new one; when ClassNames.equal reports
     * the two as equal, nothing changes. Passing null only removes them. The listeners are
     * registered without capture, so events fired on nodes inside the document reach them only
     * when those events bubble.
     */
    public void setDocument(PSVIDocumentImplExt doc) {
        if (ClassNames.equal(doc, document)) {
            return;
        }
        if (document != null) {
            document.removeEventListener("DOMNodeInserted", nodeInsertListener, false);
            nodeInsertListener = null;
            document.removeEventListener("DOMNodeIsRemoved", nodeRemoveListener, false);
            nodeRemoveListener = null;
            document.removeEventListener("CSSStyleChanged", styleChangeListener, false);
            styleChangeListener = null;
            document.removeEventListener("DOMCharacterDataModified", charDataListener, false);
            charDataListener = null;
            document.removeEventListener("DOMAttrModified", attrChangeListener, false);
            attrChangeListener = null;
        }
        document = doc;
        if (document != null) {
            nodeInsertListener = new NodeInsertListener();
            document.addEventListener("DOMNodeInserted", nodeInsertListener, false);
            nodeRemoveListener = new NodeRemoveListener();
            document.addEventListener("DOMNodeIsRemoved", nodeRemoveListener, false);
            styleChangeListener = new StyleChangeListener();
            document.addEventListener("CSSStyleChanged", styleChangeListener, false);
            charDataListener = new CharDataListener();
            document.addEventListener("DOMCharacterDataModified", charDataListener, false);
            attrChangeListener = new AttrChangeListener();
            document.addEventListener("DOMAttrModified", attrChangeListener, false);
        }
    }


    /**
     * Rebuilds boxes for each node collected as an orphaned table cell; a null list, returned when
     * no such cell was found, does nothing.
     */
    private void updateNodes(List<Node> affectedNodes) {
        if (affectedNodes != null) {
            for (Node n : affectedNodes) {
                updateNode(n, null);
            }
        }
    }


    /**
     * Rebuilds the boxes of a node inside its parent's box. Nothing happens for a null node, for a
     * parent that is not an element, or for a parent without a box. Table columns and column
     * groups instead make handleTableStyle refresh the owning table and stop there.
     */
    private void updateNode(Node node, CSSStyleChangedEvent ev) {
        if (node == null) {
            return;
        }
        Node parent = node.getParentNode();
        if (!NodeUtils.isElement(parent)) {
            return;
        }

        if (handleTableStyle(node, parent, ev)) {
            return;
        }

        LayoutBox parentBox = getContext().getBox(parent);
        if (parentBox == null) {
            return;
        }

        updateBox(parentBox, parent, node);
    }


    /**
     * Skips replaced parents and nodes for which hasSeparateBoxes is true.
     */
    private void updateBox(LayoutBox parentBox, Node parentNode, Node node) {
        if (parentBox.isReplaced() || getContext().hasSeparateBoxes(node)) {
            return;
        }

        LayoutBox layout = null;
        // A text node added to an inline element whose box lays out lines itself and has no inline
        // child boxes needs no new box: the parent box is reused and only marked as not laid out.
        if (NodeUtils.isText(node)
                && parentBox.isInline()
                && parentBox.hasLineLayout()
                && parentNode.getNodeType() == Node.ELEMENT_NODE
                && !parentBox.hasInlineChildren()) {
            layout = parentBox;
            parentBox.setLaidOut(false);
        } else {
            layout = relayoutFor(parentBox, node);
        }

        // When a box was rebuilt or reused, the next visible text after the node is re-evaluated,
        // since its white-space handling may depend on what precedes it.
        if (layout != null) {
            updateGenerated(parentBox, node, Anchor.AFTER);
        }

        // Resets the pseudo content of every text-bearing descendant of the inline box, visiting
        // descendants in order through getFirstDescendant and getNextDescendant.
        if (layout != null && layout.isInline()) {
            LayoutBox b = layout.getFirstDescendant();
            while (b != null) {
                if (b.hasText()) {
                    (b.getPseudoContent()).reset();
                }
                b = b.getNextDescendant();
            }
        }
    }


    /**
     * Invalidates the boxes of node n for a removal reported on parent. The boxes are marked
     * changed or, for sidenotes, removed, their ancestor chains are dirtied, and the generated
     * text around child is re-evaluated in the anchor direction. When n has no boxes, a text n
     * only marks parent's inline boxes for relayout, and an element n is still checked as a
     * possible table column or column group.
     */
    private void updateSiblings(Node n, Node parent, Node child, Anchor anchor) {
        List<LayoutBox> boxes = getContext().getBoxes(n);
        if (boxes == null) {
            if (NodeUtils.isText(n)) {
                unmarkChildren(parent);
            } else {
                handleTableStyle(n, parent, null);
            }
            return;
        }
        // If the chosen box has a linked box, the linked box's first continuation and each of its
        // previous twins join the box list, so the whole linked chain is invalidated as well.
        LayoutBox flowFrom = pickBox(boxes);
        if (flowFrom != null) {
            flowFrom = flowFrom.getLinkedBox();
        }
        if (flowFrom != null) {
            LayoutBox b = flowFrom.getFirstContinuation();
            do {
                boxes.add(b);
                b = b.getPreviousTwin();
            } while (b != null);
        }

        List<Node> affectedNodes = collectUpdates(boxes, child, anchor, null);
        // Boxes of descendant nodes for which hasSeparateBoxes is true are invalidated too. They
        // are given no anchor node, so collectUpdates does not re-evaluate generated text for
        // them.
        List<Node> mapped = collectBoxes(n, null);
        if (mapped != null) {
            for (Node mappedNode : mapped) {
                List<LayoutBox> mappedBoxes = getContext().getBoxes(mappedNode);
                if (mappedBoxes != null) {
                    affectedNodes = collectUpdates(mappedBoxes, null, Anchor.NODE, affectedNodes);
                }
            }
        }
        // Orphaned cells found in the invalidated rows are rebuilt only after all invalidation is
        // done; then the inline boxes of parent are marked not laid out.
        updateNodes(affectedNodes);
        unmarkChildren(parent);
    }


    /**
     * Orphaned cell nodes are gathered first because detachCells below detaches every cell of each
     * row. Boxes are then handled from last to first. A box with sidenote owner data is removed
     * through the sidenote handler instead of being marked changed. The list passed in is
     * returned, or a new one when it was null and a cell was found.
     */
    private List<Node> collectUpdates(List<LayoutBox> boxes, Node anchorNode, Anchor anchor, List<Node> affectedNodes) {
        affectedNodes = collectCellNodes(boxes, affectedNodes);
        dirtyBoxes(boxes);
        for (int i = boxes.size() - 1; i >= 0; i--) {
            LayoutBox b = boxes.get(i);
            LayoutBox p = b.getParent();
            if (b.isTableRow()) {
                detachCells((TableRow) b);
            }
            if (b.getSidenoteOwnerData() != null) {
                getSidenoteFloatHandler().removeSidenote(b);
            } else {
                b.markChanged(true);
            }
            if (anchorNode != null) {
                updateGenerated(p, anchorNode, anchor);
            }
        }
        return affectedNodes;
    }


    /**
     * Adds the element of every orphaned cell in each table row of the list, creating the list
     * only on the first find; null comes back when there are no rows or no orphans.
     */
    private List<Node> collectCellNodes(List<LayoutBox> boxes, List<Node> affectedNodes) {
        for (int i = 0; i < boxes.size(); i++) {
            LayoutBox b = boxes.get(i);
            if (!b.isTableRow()) {
                continue;
            }
            TableRow tr = (TableRow) b;
            TableCell2 c = tr.getFirstCell();
            while (c != null) {
                if (isOrphanCell(c, tr)) {
                    if (affectedNodes == null) {
                        affectedNodes = new ArrayList<Node>();
                    }
                    affectedNodes.add(c.getElement());
                }
                c = c.getNextCell();
            }
        }
        return affectedNodes;
    }


    /**
     * A non-anonymous cell counts as orphaned when its element's DOM parent is not the element of
     * the box that getBox returns for the cell. Anonymous cells and cells without an element never
     * count.
     */
    private boolean isOrphanCell(TableCell2 c, TableRow tr) {
        boolean isOrphanCell = false;
        if (!c.isAnonymous()) {
            Element e = c.getElement();
            if ((e != null) && (e.getParentNode() != c.getBox().getElement())) {
                isOrphanCell = true;
            }
        }
        return isOrphanCell;
    }


    /**
     * Marks each inline box of the node as not laid out; other boxes, and a node with no boxes,
     * are left as they are.
     */
    private void unmarkChildren(Node parent) {
        List<LayoutBox> boxes = getContext().getBoxes(parent);
        if (boxes != null) {
            for (int i = boxes.size() - 1; i >= 0; i--) {
                LayoutBox b = boxes.get(i);
                if (b.isInline()) {
                    b.setLaidOut(false);
                }
            }
        }
    }


    /**
     * A change on the document node triggers a full relayout. Otherwise the node's own boxes are
     * used or, failing those, the generated-content boxes the hit index finds for it. A node with
     * neither goes to updateNode, which can build a box for it.
     */
    private void onStyleChanged(Node node, CSSStyleChangedEvent ev) {
        if (node == getDocument()) {
            getContext().fullRelayout();
            return;
        }
        List<LayoutBox> boxes = getContext().getBoxes(node);
        if (boxes == null) {
            List<LayoutBox> gcBoxes = getContext().findBoxes(node, HitIndex.Scope.GC);
            if (gcBoxes != null) {
                for (LayoutBox b : gcBoxes) {
                    if (b.isGeneratedContent()) {
                        if (boxes == null) {
                            boxes = new ArrayList<LayoutBox>();
                        }
                        boxes.add(b);
                    }
                }
            }
        }
        if (boxes == null) {
            updateNode(node, ev);
            return;
        }
        // Changes that isInNonViewCriticalChange accepts keep the boxes. Each box loses its cached
        // style, has its ancestor chain dirtied and is queued for full-depth invalidation from its
        // first continuation.
        if (InlineStyleDeclaration.isInNonViewCriticalChange(ev)) {
            for (LayoutBox b : boxes) {
                b.clearStyle();
                relayoutChain(b);
                scheduleUpdate(b.getFirstContinuation(), Depth.ALL);
            }
        } else {
            // Every other change replaces the boxes. The parent, containing block and linked box
            // or page-float anchor are read from the chosen box while it is still attached;
            // whether the parent became detached is checked only after detaching.
            LayoutBox b = pickBox(boxes);
            if (b == null) {
                return;
            }
            LayoutBox parentBox = b.getParent();
            LayoutBox fc = b.getContainingBlock();
            LayoutBox by = null;
            if (b.getLinkedBox() != null) {
                by = b.getLinkedBox();
            } else if (b.isPageFloat()) {
                by = ((PageFloat) b).getAnchor();
            }

            List<Node> affectedNodes = detachBoxes(boxes, null);
            List<Node> mapped = collectBoxes(node, null);
            if (mapped != null) {
                for (Node mappedNode : mapped) {
                    List<LayoutBox> mappedBoxes = getContext().getBoxes(mappedNode);
                    if (mappedBoxes != null) {
                        affectedNodes = detachBoxes(mappedBoxes, affectedNodes);
                    }
                }
            }

            // If detaching also detached the parent box, the new boxes are built into the
            // containing block instead.
            LayoutBox reference = parentBox.isDetached()? fc : parentBox;
            SidenoteBox sidenote = b.getSidenoteOwnerData();
            // When the node is a sidenote node, or the chosen box is the sidenote's own box, that
            // box is kept, restyled and rescheduled, and no rebuild happens. Otherwise the rebuild
            // goes into the sidenote box's parent, and the sidenote's parent entry is removed
            // through the handler.
            if (sidenote != null) {
                if (SidenoteFloatHandler.isSidenoteNode(node, getContext())
                        || sidenote.getBox() == b) {
                    b = sidenote.getBox();
                    b.clearStyle();
                    b.scheduleLayout();
                    relayoutChain(b);
                    return;
                }
                reference = sidenote.getBox().getParent();
                LayoutBox sidenoteParent = sidenote.getParent();
                if (sidenoteParent != null) {
                    getSidenoteFloatHandler().removeSidenote(sidenoteParent);
                }
            } else if (by != null) {
                reference = by.getFirstContinuation().getParent();
                List<LayoutBox> rgnBoxes = new ArrayList<LayoutBox>();
                LayoutBox rgnBox = by.getFirstContinuation();
                do {
                    rgnBoxes.add(rgnBox);
                    rgnBox = rgnBox.getPreviousTwin();
                } while (rgnBox != null);
                detachBoxes(rgnBoxes, affectedNodes);
            }
            // relayoutFor builds the new boxes for the node under the chosen reference box;
            // orphaned cells gathered while detaching are rebuilt afterwards.
            relayoutFor(reference, node);
            updateNodes(affectedNodes);
        }
    }


    /**
     * Works like collectUpdates but detaches each box instead of marking it. Orphaned cell nodes
     * are still read before any cell is detached.
     */
    private List<Node> detachBoxes(List<LayoutBox> boxes, List<Node> affectedNodes) {
        affectedNodes = collectCellNodes(boxes, affectedNodes);
        dirtyBoxes(boxes);
        for (int i = boxes.size() - 1; i >= 0; i--) {
            LayoutBox b = boxes.get(i);
            if (b.isTableRow()) {
                detachCells((TableRow) b);
            }
            b.detach();
        }
        return affectedNodes;
    }


    /**
     * Walks n and its descendants depth first, collecting each node for which hasSeparateBoxes is
     * true and not searching below it; n itself is collected when it qualifies. Returns l, created
     * on the first find, so null means none were found.
     */
    private List<Node> collectBoxes(Node n, List<Node> l) {
        if (getContext().hasSeparateBoxes(n)) {
            if (l == null) {
                l = new ArrayList<Node>();
            }
            l.add(n);
            return l;
        }
        Node child = n.getFirstChild();
        while (child != null) {
            l = collectBoxes(child, l);
            child = child.getNextSibling();
        }
        return l;
    }


    /**
     * A text node with its own box updates that box in place. Otherwise its parent's box rebuilds
     * it through updateBox, and a parent without a box means nothing is done.
     */
    private void updateText(Node textNode, String oldValue, String newValue) {
        LayoutBox box = getContext().getBox(textNode);
        if (box != null) {
            updateTextBox(box, textNode, oldValue, newValue);
        } else {
            Node parent = textNode.getParentNode();
            LayoutBox parentBox = getContext().getBox(parent);

            if (parentBox != null) {
                updateBox(parentBox, parent, textNode);
            }
        }
    }


    /**
     * Expects an inline text box, as the later cast to InlineTextBox shows. When the box belongs
     * neither to the text node nor, as an inline text box of the text's parent, to pseudo content
     * holding that node, the box is treated as a parent and updateBox rebuilds the text's boxes.
     */
    private void updateTextBox(LayoutBox box, Node textNode, String oldValue, String newValue) {
        if (box.isReplaced()) {
            return;
        }
        Node boxNode = box.getNode();
        if ((boxNode != textNode)
                && !((boxNode == textNode.getParentNode())
                    && box.isInlineText()
                    && (textNode == box.getPseudoContent().getCharacterData()))) {
            updateBox(box,boxNode, textNode);
            return;
        }
        // Style is cleared and ancestors are dirtied before the text is rebuilt. The wrapper is
        // read before rebuildText so that a change of wrapper can be detected below.
        box.clearStyle();
        relayoutChain(box);
        TextWrapper tw = (TextWrapper) box.getTextWrapper();
        box.rebuildText();
        CssKeyword we = ((InlineTextBox) box).getWhiteSpace();
        // When white space collapses, old and new text are compared after collapsing. An empty old
        // value, or a change in whether the text ends with a space, sends the next visible text
        // through updateGenerated. Example: collapsed old "ab " and collapsed new "ab" give true
        // and false from endsWithSpace.
        if (InlineWhiteSpaceCollapser.collapsesWhiteSpace(we)) {
            CharacterData n = box.getPseudoContent().getCharacterData();
            newValue = getInlineWhiteSpaceCollapser().collapseSpaces(newValue, we);
            if (newValue != oldValue) {
                oldValue = getInlineWhiteSpaceCollapser().collapseSpaces(oldValue, we);
                if (oldValue.length() == 0 || endsWithSpace(oldValue) != endsWithSpace(newValue)) {
                    updateGenerated(box, n, Anchor.AFTER);
                    // The steps below read the parent, so the method stops when the box has no
                    // parent after updateGenerated.
                    if (box.getParent() == null){
                        return;
                    }
                }
            }
            // When isCollapsibleString holds for the box's own text, the box is only marked
            // changed. Otherwise the lines holding the wrapper's host are refreshed, unless
            // rebuildText swapped the wrapper, and the parent's line layout is dropped.
            if ((box.getNode() == textNode)
                    && getInlineWhiteSpaceCollapser().isCollapsibleString(n, newValue, CssProperty.RO_DISPLAY)) {
                box.markChanged(false);
            } else {
                if (tw == box.getTextWrapper()) {
                    refreshInline((InlineTextBox) tw.getHost());
                }
                if (box.getParent().hasLineLayout()) {
                    box.getParent().setLaidOut(false);
                }
            }
        } else {
            // Text whose white space does not collapse always refreshes the lines of the wrapper's
            // host.
            refreshInline((InlineTextBox) tw.getHost());
        }
    }


    /**
     * Detached boxes are ignored. If the strut of the enclosing scroll box has this box as its
     * fragment, that strut is reset.
     */
    private void refreshInline(InlineTextBox box) {
        if (box.isDetached()) {
            return;
        }
        LayoutBox layoutBox = box.findScrollBoxWithin(true);
        if (layoutBox != null) {
            BoxLinkage link = layoutBox.getInlineFormattingData().getStrut();
            if ((link != null) && (link.getFragment() == box)) {
                link.reset();
            }
        }
        // When no laid-out lines hold the box, it is only marked not laid out. Otherwise the lines
        // of the container's previous part, of the box and its previous twins, and of the
        // neighbouring text boxes are invalidated, the neighbours with false as the argument.
        if (relayoutLines(box) == null) {
            box.setLaidOut(false);
        } else {
            LayoutBox b = (layoutBox != null)? layoutBox.getPreviousPart() : null;
            if ((b != null) && b.hasLines()) {
                b.invalidateLines(true);
            }
            b = box;
            do {
                if (b.hasLines()) {
                    b.invalidateLines(true);
                }
                b = b.getPreviousTwin();
            } while (b != null);
            b = box.getPreviousTextBox();
            if (b != null) {
                b.invalidateLines(false);
            }
            b = box.getNextTextBox();
            if (b != null) {
                b.invalidateLines(false);
            }
        }
    }


    /**
     * Drops the lines of the box that lays out the lines holding the given box, so that its next
     * layout breaks them again with the new text.
     *
     * @return that box, or null when the box sits in no laid-out line (a full layout places it)
     */
    private LayoutBox relayoutLines(InlineTextBox box) {
        LayoutBox container = box.findScrollBoxWithin(true);
        if ((container == null) || !container.hasLines()) {
            return null;
        }
        container.invalidateLines(true);
        return container;
    }


    /**
     * Finds the next visible text node from child in the anchor direction and redoes its
     * white-space handling with unchanged text, passing its value as both old and new. A match in
     * the inline boxes after parent is updated in place. Otherwise that node and, when child is
     * text with its own box, child itself go through updateText. A null parent does nothing.
     */
    private void updateGenerated(LayoutBox parent, Node child, Anchor anchor) {
        if (parent == null) {
            return;
        }
        Node n = getInlineWhiteSpaceCollapser().findNextVisibleNode(child, anchor, CssProperty.RO_DISPLAY);
        if (n != null) {
            String value = n.getNodeValue();
            // With a BEFORE anchor, the walk may start inside parent's own inline children;
            // otherwise it starts with the boxes after parent.
            InlineTextBox box = findNextBox(parent, anchor == Anchor.BEFORE);
            if ((box != null) && (box.getPseudoContent().getCharacterData() == n)) {
                updateTextBox(box, n, value, value);
            } else {
                updateText(n, value, value);
                if (NodeUtils.isText(child) && getContext().getBox(child) != null) {
                    String value2 = NodeUtils.getTextContent(child);
                    updateText(child, value2, value2);
                }
            }
        }
    }


    /**
     * Walks the inline boxes following the given box and returns the first inline text box, or null when a
     * non-inline or replaced box is reached first.
     */
    private InlineTextBox findNextBox(LayoutBox box, boolean fd) {
        // Starts from the last part, so a box split into parts is left from its final piece.
        LayoutBox nb = box.getLastPart();
        boolean down = fd;
        do {
            LayoutBox next;
            // After a sibling step, down becomes true so the next step may enter that sibling's
            // children. After climbing, down is false so the box just left is not entered again.
            if (down && nb.hasInlineChildren()) {
                next = nb.getFirstInlineChild();
            } else {
                next = nb.getNextInline();
                down = true;
            }
            if (next != null) {
                nb = next;
            } else {
                // At the end of a child list, the walk moves to the last part when a next part
                // exists, otherwise to the parent. Reaching a non-inline or replaced box on the
                // way ends the search with null.
                nb = nb.getNextPart() != null ? nb.getLastPart() : nb.getParent();
                down = false;
            }
            if (nb != null) {
                if (!nb.isInline() || nb.isReplaced()) {
                    return null;
                }
                if (nb.isInlineText()) {
                    return (InlineTextBox) nb;
                }
            }
        } while (nb != null);
        return null;
    }


    /**
     * Only a plain space counts; tabs and newlines do not, and an empty string gives false.
     */
    private boolean endsWithSpace(String s) {
        int length = s.length();
        return length > 0 && s.charAt(length - 1) == ' ';
    }


    /**
     * A column inside a column group passes the change on to the group's parent. A column directly
     * inside a table or inline table updates that table. Any other parent display does nothing.
     */
    private void onColumnChanged(Element col, Element p) {
        CssKeyword display = displayOf(p);
        if (display == CssKeyword.TABLE_COLUMN_GROUP) {
            Node pp = p.getParentNode();
            if (NodeUtils.isElement(pp)) {
                onColumnGroupChanged(p, (Element) pp);
            }
        } else if (display == CssKeyword.TABLE || display == CssKeyword.INLINE_TABLE) {
            updateTableOf(p);
        }
    }


    private void onColumnGroupChanged(Element cg, Element t) {
        CssKeyword display = displayOf(t);
        if (display == CssKeyword.TABLE || display == CssKeyword.INLINE_TABLE) {
            updateTableOf(t);
        }
    }


    /**
     * Resets the shared geometry of the table reached from the element's chosen box, then clears
     * its cached flags, queues it at depth FOUR and marks it dirty.
     */
    private void updateTableOf(Element e) {
        LayoutBox t = pickBox(getContext().getBoxes(e));
        if (t != null) {
            TableBox tt = tableOf(t);
            if (tt != null) {
                if (tt.getSharedData() != null) {
                    tt.getSharedData().getGeometry().reset();
                }
                updateTable(tt);
                tt.setDirty();
            }
        }
    }


    /**
     * Maps a table-part box to its table grid. Cells, rows, row groups and wrappers go through
     * getTableGrid, a table maps to itself, and any other box gives null.
     */
    private TableBox tableOf(LayoutBox t) {
        if (t.isTableCell()) {
            return ((TableCell2) t).getTableGrid();
        }
        if (t.isTableRow()) {
            return ((TableRow) t).getTableGrid();
        }
        if (t.isRowGroup()) {
            return ((RowGroupBox) t).getTableGrid();
        }
        if (t.isTable()) {
            return (TableBox) t;
        }
        if (t.isTableWrapper()) {
            return t.getTableGrid();
        }
        return null;
    }


    /**
     * Called for table captions: only a caption whose parent is a table wrapper updates the
     * wrapper's grid.
     */
    private void updateBlockTable(LayoutBox b) {
        LayoutBox p = b.getParent();
        if ((p == null) || !p.isTableWrapper()) {
            return;
        }
        TableBox t = p.getTableGrid();
        if (t != null) {
            updateTable(t);
        }
    }


    /**
     * Clears the shared layout's cached flags when a shared layout exists, and queues the table's
     * first continuation at depth FOUR.
     */
    private void updateTable(TableBox t) {
        TableLayout ts = t.getSharedData();
        if (ts != null) {
            ts.resetCachedFlags();
        }
        scheduleUpdate(t.getFirstContinuation(), Depth.FOUR);
    }


    /**
     * Blocks, flex containers and grid containers are all queued at depth ONE, the lowest-ranked
     * invalidation.
     */
    private void updateBlock(LayoutBox b) {
        scheduleUpdate(b.getFirstContinuation(), Depth.ONE);
    }


    /**
     * Queues both the start of the flow named by the box's flow-from name and the box's flow
     * owner, each at full depth; either one may be missing.
     */
    private void updateRegion(LayoutBox b) {
        LayoutBox f = getFlowRegionResolver().getFlowStart(b.getFlowFromName());
        if (f != null) {
            scheduleUpdate(f, Depth.ALL);
        }
        f = getFlowRegionResolver().getFlowOwner(b);
        if (f != null) {
            scheduleUpdate(f, Depth.ALL);
        }
    }


    /**
     * The parent of the column or flow-content box is dirtied and queued at depth FOUR from its
     * first continuation.
     */
    private void updateColumn(LayoutBox cb) {
        LayoutBox col = cb.getParent();
        if (col != null) {
            col.setDirty();
            scheduleUpdate(col.getFirstContinuation(), Depth.FOUR);
        }
    }


    private void updateFlex(LayoutBox b) {
        scheduleUpdate(b.getFirstContinuation(), Depth.ONE);
    }


    private void updateGrid(LayoutBox b) {
        scheduleUpdate(b.getFirstContinuation(), Depth.ONE);
    }


    /**
     * Returns true when the node is a table column or column group, after its table has been
     * refreshed, so callers skip building boxes for it. Both node and parent must be elements, or
     * false is returned.
     */
    private boolean handleTableStyle(Node node, Node parent, CSSStyleChangedEvent ev) {
        if (!(NodeUtils.isElement(node) && NodeUtils.isElement(parent))) {
            return false;
        }
        CssKeyword c = tableDisplayOf((Element) node, ev);
        if (c == CssKeyword.TABLE_COLUMN) {
            onColumnChanged((Element) node, (Element) parent);
            return true;
        }
        if (c == CssKeyword.TABLE_COLUMN_GROUP) {
            onColumnGroupChanged((Element) node, (Element) parent);
            return true;
        }
        return false;
    }


    /**
     * Checks the current computed display first and then, when a style event is given, the display
     * before the change, so an element that stops being a column still refreshes its table. Any
     * other display gives null.
     */
    private CssKeyword tableDisplayOf(Element e, CSSStyleChangedEvent ev) {
        CssKeyword display = displayOf(e);
        if ((display == CssKeyword.TABLE_COLUMN) || (display == CssKeyword.TABLE_COLUMN_GROUP)) {
            return display;
        }
        if (ev == null) {
            return null;
        }
        display = displayFromValue((ev).getBeforeStyle());
        if ((display == CssKeyword.TABLE_COLUMN) || (display == CssKeyword.TABLE_COLUMN_GROUP)) {
            return display;
        }
        return null;
    }


    /**
     * Records a box for invalidation at flush time. A box already queued keeps its entry unless
     * the new depth ranks higher in declaration order: queuing ONE then FOUR stores FOUR, while
     * queuing FOUR then ONE keeps FOUR. A null box or depth is ignored.
     */
    private void scheduleUpdate(LayoutBox box, Depth depth) {
        if (box == null || depth == null) {
            return;
        }
        Depth oldDepth = null;
        if (pendingDepths != null) {
            oldDepth = pendingDepths.get(box);
        }
        if ((oldDepth != null) && (depth.ordinal() <= oldDepth.ordinal())) {
            return;
        }
        box.setDirty();
        if (pendingDepths == null) {
            pendingDepths = new LinkedHashMap<LayoutBox, Depth>();
        }
        pendingDepths.put(box, depth);
    }


    /**
     * Discards the queued invalidations and the page-refresh flag without applying either.
     */
    public void resetPending() {
        pendingDepths = null;
        dirty = false;
    }


    /**
     * Refreshes every page first when markDirty was called since the last flush.
     */
    public void flushPending() {
        if (dirty) {
            refreshDirtyLayouts();
            dirty = false;
        }
        if ((pendingDepths == null) || pendingDepths.isEmpty()) {
            return;
        }
        // The queue is taken and the field cleared before the loop, so updates queued while this
        // loop or refreshTree runs go into a new map for a later flush.
        LinkedHashMap<LayoutBox, Depth> p = pendingDepths;
        pendingDepths = null;
        for (Map.Entry<LayoutBox, Depth> e : p.entrySet()) {
            LayoutBox b = e.getKey();
            // Boxes detached since they were queued are skipped.
            if (b.isDetached()) {
                continue;
            }
            int depth = (e.getValue()).getValue();
            LayoutBox lb = b.getFirstContinuation();
            // Each box from the first continuation through its previous twins is dirtied and
            // invalidated. The value -1 means invalidateDeep; any other value is the depth passed
            // to invalidateLayoutDepth.
            while (lb != null) {
                lb.setDirty();
                if (depth == -1) {
                    lb.invalidateDeep();
                } else {
                    lb.invalidateLayoutDepth(depth);
                }
                lb = lb.getPreviousTwin();
            }
        }
        // The refresh starts at the view root, which is itself a box.
        refreshTree(getContext());
    }


    /**
     * Refreshes b, through refreshLayout for anonymous boxes and from its first continuation
     * otherwise, then recurses only into children that report dirty descendants.
     */
    private void refreshTree(LayoutBox b) {
        if (b.isAnonymous()) {
            b.refreshLayout();
        } else {
            b.refreshLayoutFrom(b.getFirstContinuation());
        }
        LayoutBox c = b.getFirstChild();
        while (c != null) {
            if (c.hasDirtyDescendants()) {
                refreshTree(c);
            }
            c = c.getNextSibling();
        }
    }


    public void markDirty() {
        dirty = true;
    }


    /**
     * Walks the page list from the first page through getNextContainer and refreshes each page;
     * without pages nothing happens.
     */
    private void refreshDirtyLayouts() {
        if (getContext().hasPages()) {
            PageBox p = getContext().getFirstPage();
            while (p != null) {
                p.refreshLayout();
                p = p.getNextContainer();
            }
        }
    }


    /**
     * Inserts a new box into parent after first marking it not attached. An empty multi-column
     * parent gets a new column holding the box, which is laid out at once. A page container places
     * a positioned box in document order and adds any other box through Container2. Other parents
     * take the position pickInsertPoint gives, or document order when it gives none.
     */
    public final void insertBefore(LayoutBox parent, LayoutBox newBox, boolean follow) {
        newBox.setAttached(false);
        if (parent.isMultiColumn() && (parent.getFirstChild() == null)) {
            ColumnBox col = getBoxTreeBuilder().createColumn(parent);
            col.getContentRoot().addContent(newBox);
            getBoxTreeBuilder().layoutColumnContent(col.getContentRoot());
            return;
        }
        if (parent.isPageContainer()) {
            if (parent.isPositioned()) {
                insertInDocumentOrder(parent, newBox, follow);
            } else {
                ((Container2) parent).addChild(newBox);
            }
            return;
        }
        Pair stop = pickInsertPoint(parent, newBox, follow);
        if (stop != null) {
            LayoutBox p = stop.getFirst();
            p.insertChild(newBox, stop.getSecond());
        } else {
            insertInDocumentOrder(parent, newBox, follow);
        }
    }


    /**
     * Returns the box to insert into and the child to insert before, or null to fall back to
     * document order. A pseudo box entering a non-pseudo parent goes before the first child when
     * it has a break pseudo at the start, or gets a null child when the break pseudo is at the
     * end. A non-anonymous cell without follow goes before the first cell starting after its
     * previous part's start column: with that column 2 and cells at 0, 2 and 3, it goes before the
     * cell at 3.
     */
    private Pair pickInsertPoint(LayoutBox parent, LayoutBox newBox, boolean follow) {
        if (newBox.isPseudoBox() && !parent.isPseudoBox()) {
            if (newBox.hasBreakPseudoAt(true)) {
                return new Pair(parent, parent.getFirstChild());
            }
            if (newBox.hasBreakPseudoAt(false)) {
                return new Pair(parent, null);
            }
            return null;
        }
        if (newBox.isTableCell()) {
            if (!follow && !newBox.isAnonymous()) {
                int col = ((TableCell2) newBox.getPreviousPart()).getStartColumn();
                TableCell2 tcb = ((TableRow) parent).getFirstCell();
                while ((tcb != null) && (tcb.getStartColumn() <= col)) {
                    tcb = tcb.getNextCell();
                }
                return new Pair(parent, tcb);
            }
            return null;
        }
        // A caption whose side mismatches goes into the first continuation, before the first child
        // that is not such a caption or that does not precede it in order. Otherwise it goes into
        // the last continuation, just after the last child that is not a caption with
        // isCaptionSideMismatch(false) or that newBox compares at or after; when no such child
        // exists, the child is null.
        if (newBox.isTableCaption()) {
            if (parent.isTableWrapper() || parent.isTable()) {
                if (newBox.isCaptionSideMismatch(true)) {
                    LayoutBox p = parent.getFirstContinuation();
                    LayoutBox stop = p.findForward(visual -> !(visual.isTableCaption() && visual.isCaptionSideMismatch(true)) || visual.compareOrder(newBox) >= 0);
                    return new Pair(p, stop);
                }
                LayoutBox p = parent.getLastContinuation();
                LayoutBox stop = p.findBackward(visual -> !(visual.isTableCaption() && visual.isCaptionSideMismatch(false)) || newBox.compareOrder(visual) >= 0);
                return new Pair(p, stop != null ? stop.getNextSibling() : null);
            }
            return null;
        }
        return null;
    }


    /**
     * Inserts the new box behind the last child (also in following columns and, if requested, following parts)
     * that precedes it in document order.
     */
    private void insertInDocumentOrder(LayoutBox parent, LayoutBox newBox, boolean follow) {
        LayoutBox nextSibling = null;
        LayoutBox sibling = null;
        LayoutBox p = parent;
        LayoutBox stop = parent;
        do {
            // A multi-column box is searched through its first column's content root, which
            // becomes the fallback parent. An empty multi-column box gets a new column holding the
            // box instead.
            if (p.isMultiColumn()) {
                if (p.getFirstChild() == null) {
                    ColumnBox col = getBoxTreeBuilder().createColumn(p);
                    col.getContentRoot().addContent(newBox);
                    getBoxTreeBuilder().layoutColumnContent(col.getContentRoot());
                    return;
                }
                p = ((ColumnBox) p.getFirstChild()).getContentRoot();
                stop = p;
            }
            LayoutBox child = p.getFirstChild();
            // nextSibling starts as the first child of the fallback parent, so a box that follows
            // no child goes to the front.
            if (p == stop) {
                nextSibling = child;
            }
            while (child != null) {
                // Positioned, floating and marker children are skipped. Among the children that
                // newBox sorts at or after by layout, the latest in order is kept as sibling; an
                // equal order replaces the earlier pick, so the last of equal children wins.
                if (!(child.isPositioned()
                        || child.isFloat()
                        || child.isMarker())) {
                    if (newBox.compareToByLayout(child) >= 0) {
                        if ((sibling == null) || (child.compareOrder(sibling) >= 0)) {
                            nextSibling = null;
                            sibling = child;
                        }
                    }
                }
                child = child.getNextSibling();
                // At the end of one column's content, the scan continues in the next column's
                // content root.
                if ((child == null)
                        && (p.getParent() != null)
                        && p.getParent().isColumn()) {
                    LayoutBox nextColumn = p.getParent().getNextSibling();
                    if (nextColumn != null) {
                        LayoutBox b = ((ColumnBox) nextColumn).getContentRoot();
                        if (b != null) {
                            p = b;
                            child = p.getFirstChild();
                        }
                    }
                }
            }
            if (!follow) {
                break;
            }
            p = p.getNextPart();
        } while (p != null);

        LayoutBox nsp;
        if (sibling != null) {
            // A sibling without a node whose DOM end boundary compares after the new box's start
            // boundary receives the box through a recursive insertBefore. If the box is a block
            // already in the registry, it is then moved to the end of the registration order.
            if (sibling.getNode() == null) {
                DomPosition p1 = DocumentOrder.getBoundary(sibling, false);
                if (p1 != null) {
                    DomPosition p2 = DocumentOrder.getBoundary(newBox, true);
                    if ((p2 != null) && (DomPosition.compare(p1, p2) == 1)) {
                        insertBefore(sibling, newBox, follow);
                        if (newBox.isBlock()) {
                            BlockBox block = (BlockBox) newBox;
                            if (getBlockRegistry().isRegistered(block)) {
                                getBlockRegistry().register(block, true);
                            }
                        }
                        return;
                    }
                }
            }
            nsp = sibling.getParent();
            nextSibling = sibling.getNextSibling();
        } else {
            nsp = stop;
        }
        // A break pseudo at the start of the following child keeps its place, so the new box is
        // inserted after it.
        if ((nextSibling != null) && nextSibling.hasBreakPseudoAt(true)) {
            nextSibling = nextSibling.getNextSibling();
        }
        nsp.insertChild(newBox, nextSibling);
    }


    /**
     * Display keyword from the element's computed style in the layout context; displayFromValue
     * gives null when there is no style.
     */
    private CssKeyword displayOf(Element e) {
        return displayFromValue(getLayoutContext().getComputedStyle2(e));
    }


    private CssKeyword displayFromValue(CascadedStyle style) {
        return style != null ? (style.getValue(CssProperty.RO_DISPLAY)).getIdentValue() : null;
    }


    /**
     * Pre-order search below b for the first box whose node is n; b itself is not checked.
     */
    private LayoutBox findDescendantBox(LayoutBox b, Node n) {
        LayoutBox found = null;
        b = b.getFirstChild();
        while (b != null) {
            if (b.getNode() == n) {
                return b;
            }
            found = findDescendantBox(b, n);
            if (found != null) {
                return found;
            }
            b = b.getNextSibling();
        }
        return null;
    }


    /**
     * Prefers the hit index's choice with false, then its choice with true, and otherwise falls
     * back to the first continuation of the first box. An empty list gives null.
     */
    private LayoutBox pickBox(List<LayoutBox> l) {
        LayoutBox selectedBox = null;
        if (l.isEmpty()) {
            return null;
        }
        selectedBox = getHitIndex().selectHit(l, false);
        if (selectedBox == null) {
            selectedBox = getHitIndex().selectHit(l, true);
        }
        if (selectedBox == null) {
            selectedBox = l.get(0).getFirstContinuation();
        }
        return selectedBox;
    }


    /**
     * Dirties each box's parent and whole ancestor chain, going from the last box to the first;
     * each box here is expected to have a parent.
     */
    private void dirtyBoxes(List<LayoutBox> boxes) {
        for (int i = boxes.size() - 1; i >= 0; i--) {
            LayoutBox b = boxes.get(i);
            b.getParent().setDirty();
            relayoutChain(b);
        }
    }


    /**
     * Climbs from b to the root, dirtying every box and, according to its display and box type,
     * queuing the container that needs new layout. Table wrappers, flex and grid go at depth ONE,
     * tables and the parents of columns at FOUR, and regions at full depth; other boxes only dirty
     * their dependent box. A table caption also updates the grid under its wrapper.
     */
    private void relayoutChain(LayoutBox b) {
        while (b != null) {
            b.setDirty();
            switch (b.getDisplayType()) {
                case BLOCK:
                    if (b.isTableWrapper()) {
                        updateBlock(b);
                    } else {
                        refreshContent(b);
                    }
                    break;
                case FLEX:
                    updateFlex(b);
                    break;
                case GRID:
                    updateGrid(b);
                    break;
                case REGION:
                    updateRegion(b);
                    break;
                default:
                    refreshContent(b);
            }

            switch (b.getBoxType()) {
                case BLOCK:
                    if (b.isTableCaption()) {
                        updateBlockTable(b);
                    }
                    break;
                case TABLE:
                    updateTable((TableBox) b);
                    break;
                case COLUMN:
                case REGION_FLOW_CONTENT:
                    updateColumn(b);
                    break;
            }
            b = b.getParent();
        }
    }


    /**
     * Dirties the dependent box when there is one.
     */
    private void refreshContent(LayoutBox b) {
        if (b.getDependentBox() != null) {
            b.getDependentBox().setDirty();
        }
    }


    private void detachCells(TableRow tr) {
        TableCell2 cell = tr.getFirstCell();
        while (cell != null) {
            // The next cell is read before detach unlinks the current one.
            TableCell2 next = cell.getNextCell();
            cell.detach();
            cell = next;
        }
    }


    /**
     * Rebuilds the boxes of the given node inside the parent box and schedules the new box for layout. Returns null
     * if no box was built or the built box is detached.
     */
    public final LayoutBox relayoutFor(LayoutBox parentBox, Node n) {
        // Counting children before and after catches builds that changed parentBox's children
        // without returning a box, so that parent's layout is still dropped.
        int beforeCount = parentBox.getChildCount();
        LayoutBox newBox = findLayoutFor(parentBox, n);
        int afterCount = parentBox.getChildCount();
        if (newBox != null) {
            (newBox.getParent()).setLaidOut(false);
        } else if (beforeCount != afterCount) {
            parentBox.setLaidOut(false);
        }
        if ((newBox != null) || (beforeCount != afterCount)) {
            getContext().setLayoutComplete(false);
        }
        // A detached result is reported as null and gets no layout, although the laid-out and
        // layout-complete changes above still stand.
        if ((newBox == null) || newBox.isDetached()) {
            return null;
        }
        newBox.scheduleLayout();
        relayoutChain(newBox);
        return newBox;
    }


    /**
     * Chooses the node to build boxes for: starting at n, it climbs while the current node's
     * parent is neither cb's content node nor a node with a box at or under cb. Example: n is text
     * inside span S inside content node B, and S has no box, so p is S, c becomes S and p becomes
     * B, and boxes are built for S. Sidenote nodes in a box that allows sidenotes are built as
     * they are. Null when n is null, is the content node, or is not under it.
     */
    public LayoutBox findLayoutFor(LayoutBox cb, Node n) {
        if (n == null) {
            return null;
        }
        Node b = cb.getContentNode();
        if (b == n) {
            return null;
        }
        Node p = n.getParentNode();
        Node c = n;
        boolean isSidenote = false;
        if (cb.allowsSidenotes() && (n instanceof Element)) {
            isSidenote = SidenoteFloatHandler.isSidenoteNode(n, getContext());
        }
        if (!isSidenote) {
            while (p != b) {
                LayoutBox lb = findBoxOf(cb, p);
                if (lb != null) {
                    break;
                }
                c = c.getParentNode();
                if (c == null) {
                    return null;
                }
                p = c.getParentNode();
            }
        }
        return getBoxTreeBuilder().buildBoxes(c, cb, null, BoxLinkers.conditionalPrependLinker);
    }


    /**
     * Matches nb itself by node, or as an inline text box whose pseudo content holds the text node
     * n, before searching its descendants.
     */
    private LayoutBox findBoxOf(LayoutBox nb, Node n) {
        if (n == null) {
            return null;
        }
        if ((n == nb.getNode())
                || ((nb.isInlineText() && (NodeUtils.isText(n)) && (n == nb.getPseudoContent().getCharacterData())))) {
            return nb;
        }
        return findDescendantBox(nb, n);
    }


    /**
     * Insert position produced by pickInsertPoint: first is the box to insert into, and second is
     * the child passed to insertChild as the insertion point, null when the box goes at the end.
     */
    static final class Pair {

        private final LayoutBox second;
        private final LayoutBox first;


        public Pair(LayoutBox first, LayoutBox second) {
            this.first = first;
            this.second = second;
        }


        public LayoutBox getSecond() {
            return second;
        }


        public LayoutBox getFirst() {
            return first;
        }
    }
}
