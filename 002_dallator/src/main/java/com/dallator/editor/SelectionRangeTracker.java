package com.dallator.editor;

import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretState;
import com.dallator.edf.caret.CaretStateListener;
import com.dallator.util.GeneralUtils;
import com.dallator.util.ObserverList;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Maintains a list of ranges around the caret's selection. The list is rebuilt whenever
 * the caret or its state changes, and registered disposables are notified when it changes.<p>
 * <p/>
 * This subscribes to application caret events<p>
 */
public final class SelectionRangeTracker {
    // // //  constants  // // //

    private static final RangeDisposer disposer = new RangeDisposer();

    // // //  fields  // // //

    /**
     * The editor whos caret we are listening to
     */
    private final XMLEditorKit editorKit;

    /**
     * Reference to the caret target. This can be null.
     */
    private Caret caret;

    /**
     * The listener removed and reinstalled when the caret is replaced. This listens to caret events.
     */
    private CaretSelectionListener caretListener;

    /**
     * The current list of ranges
     */
    private ArrayList<Range> ranges = new ArrayList<Range>();

    /**
     * Working list of ranges used while rebuilding
     */
    private ArrayList<Range> pendingRanges = new ArrayList<Range>();

    /**
     * Listeners on the currrent range list. This is triggered only by rebuildRanges. Allocated on demand
     * and removed when empty
     */
    private ObserverList disposables;

    // // //  construction  // // //

    /**
     * Create a new tracker subscribed to the caret of the editor kit.
     */
    SelectionRangeTracker(XMLEditorKit editorKit) {
        this.editorKit = editorKit;
        // Called before the property listener is added, so the initial caret is picked up without
        // an event.
        refreshCaret();
        editorKit.addPropertyChangeListener("caret", new CaretPropertyListener());
    }

    // // //  accessors  // // //

    /**
     * Return the editor kit we are listening to.
     */
    public XMLEditorKit getEditorKit() {
        return editorKit;
    }

    // // //  operations  // // //

    /**
     * Refresh the current caret listener.
     */
    final void refreshCaret() {
        setCaret(editorKit.getCaret());
    }

    /**
     * Set the current caret, removing the caret listener and installing it into the
     * new caret as necessary.
     */
    private void setCaret(Caret newCaret) {
        // Replacing with the same caret does nothing, avoiding a duplicate listener and a needless
        // rebuild.
        if (!GeneralUtils.isEqual(newCaret, caret)) {
            if (caret != null) {
                caret.removeCaretListener(caretListener);
                caretListener = null;
            }
            caret = newCaret;
            if (caret != null) {
                caretListener = new CaretSelectionListener();
                caret.addCaretListener(caretListener);
            }
            rebuildRanges();
        }
    }

    /**
     * Return the number of ranges available.
     */
    public int getRangeCount() {
        return ranges.size();
    }

    /**
     * Return a copy of the range at the specified index.
     */
    public Range getRange(int index) {
        // A clone is returned so callers cannot change the stored ranges.
        return ranges.get(index).cloneRange();
    }

    /**
     * Add an observer to the range list. When the list changes, the observer is notified.
     */
    public void addDisposable(Updatable disposableObserver) {
        if (disposableObserver != null) {
            if (disposables == null) {
                disposables = new ObserverList();
            }
            disposables.add(disposableObserver);
        }
    }

    /**
     * Remove a disposable from the range list
     */
    public void removeDisposable(Updatable disposableObserver) {
        if (disposables != null) {
            disposables.remove(disposableObserver);
            if (disposables.isEmpty()) {
                disposables = null;
            }
        }
    }

    /**
     * Rebuild the current selection range list when the caret changes. The disposables are
     * notified unless both the old and the new list are empty.
     */
    final void rebuildRanges() {
        // The new list is built in the spare list and swapped in, so readers see either the old or
        // the new list whole.
        pendingRanges.clear();
        if (caret != null) {
            /* Reduce range to the innermost comment or the dom root */
            Node commentBody = editorKit.getCommentToolkit().getCommentBodyForNode(caret.getCommonAncestorContainer());
            // Ranges are limited to the innermost comment body when the caret is inside one,
            // otherwise the document root.
            Node root = commentBody != null ? commentBody : editorKit.getDocumentRoot();
            if (root != null) {
                /* The first range covers the whole root */
                pendingRanges.add(new CaretRange(root));
                /* Handle dot selection mode */
                if (caret.hasDotOnly()) {
                    addRangeFor(caret.getDotElement(), root);
                } else if (caret.hasSelection()) {
                    /* Get the range bounding the selection */
                    CaretRange start = caret.getSelectionStartElement();
                    CaretRange end = caret.getSelectionEndElement();
                    if (start != null && end != null) {
                        // A selection that is one block leaf is treated like a dot in that block.
                        if (start.isSameRange((Range) end) && editorKit.isBlockLeaf(start)) {
                            /* Special case for a solo block */
                            addRangeFor(start, root);
                        } else {
                            /* Add ranges for the nodes between the root and the common ancestor of both ends */
                            Node bounds = DomUtil.getCommonAncestor(getRangeNode(start),
                                    getRangeNode(end));
                            // The ancestors of the common ancestor are taken from the root
                            // downwards.
                            Node[] commonElements = DomUtil.getAncestors(root, bounds);
                            addNodeRanges(commonElements);
                        }
                    }
                }
            }
        }
        // Notifies on every rebuild with ranges, even if unchanged; only an empty list replacing
        // an empty list is silent.
        if (pendingRanges.size() != ranges.size() || !pendingRanges.isEmpty()) {
            ArrayList old = ranges;
            ranges = pendingRanges;
            pendingRanges = old;
            /* Notify the disposables */
            if (disposables != null) {
                disposables.visit(disposer);
            }
        }
    }

    /**
     * For the single caret range, add the ranges of the nodes leading down to it, then the range itself
     */
    private void addRangeFor(CaretRange range, Node root) {
        if (range != null) {
            if (range instanceof BlockRange) {
                final BlockRange br = (BlockRange) range;
                /* Add the nodes down to the enclosing block, then the block range itself */
                addNodeRanges(DomUtil.getAncestors(root, br.getEnclosingBlock()));
                pendingRanges.add(br);
            } else if (range.isNodeRange()) {
                /* Add the nodes down to the parent, then the node itself */
                Node element = range.getNode();
                // Ancestors run down to the parent, so the element itself is added only once,
                // after them.
                addNodeRanges(DomUtil.getAncestors(root, element.getParentNode()));
                pendingRanges.add(new CaretRange(element));
            }
        }
    }

    /**
     * Add caret ranges for each element of the given array if it is non-null
     */
    private void addNodeRanges(Node[] nodes) {
        if (nodes != null) {
            for (int i = 0; i < nodes.length; i++) {
                pendingRanges.add(new CaretRange(nodes[i]));
            }
        }
    }

    /**
     * Find the range-containing node for the given caret range. This is
     * the block enclosing it for block ranges, or the range's node otherwise
     */
    private Node getRangeNode(CaretRange range) {
        if (range != null) {
            if (range instanceof BlockRange) {
                return ((BlockRange) range).getEnclosingBlock();
            } else {
                return range.getNode();
            }
        }
        return null;
    }

    // // //  inner classes  // // //

    /**
     * Listen to caret change events to rebuild the range set
     */
    final class CaretPropertyListener implements PropertyChangeListener {

        // // //  methods of PropertyChangeListener  // // //

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            refreshCaret();
        }
    }

    /**
     * Listener for caret changes, rebuilding the range set.
     */
    final class CaretSelectionListener implements CaretStateListener {

        // // //  methods of CaretStateListener  // // //

        @Override
        public void onCaretStateChanged(CaretState e) {
            rebuildRanges();
        }
    }

    /**
     * Notifies each disposable that the range list changed
     */
    static final class RangeDisposer implements ObserverList.ItemVisitor {

        // // //  methods of ItemVisitor  // // //

        @Override
        public void accept(Object object) {
            ((Updatable) object).update();
        }
    }
}
