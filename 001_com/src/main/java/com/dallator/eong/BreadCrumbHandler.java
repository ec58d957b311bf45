package com.dallator.eong;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.eong.javascript.AbstractJavaScriptCall;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Timer;

import org.json.JSONArray;
import org.w3c.dom.Node;

/**
 * This class is responsible for handling bread crumb related events,
 * such as caret movements.
 */
public class BreadCrumbHandler {
    /**
     * Replaced with the items list from the last computation; entries are either single containers
     * or lists of sibling containers, and selection by index refers to this list.
     */
    private ArrayList<Object> palette = null;
    private XMLEditorKit editorKit;

    private Editor editor;

    private CaretTracker caretTracker;
    private Timer timer;
    private PaletteUpdater paletteUpdater;

    public BreadCrumbHandler() {
        caretTracker = new CaretTracker();
    }

    public void init(Editor editor) {
        // Releasing first detaches listeners from any earlier editor so that a repeated init does
        // not leave duplicate caret listeners.
        release();

        this.editor = editor;

        JXMLComponentExt c = this.editor.getXMLComponent();

        editorKit = c.getEditorKit();
        c.getCaret().addCaretListener(caretTracker);
        // The updater must exist before refreshBreadCrumbs, which posts to it.
        paletteUpdater = new PaletteUpdater();
        paletteUpdater.attach(this.editor);
        refreshBreadCrumbs();
    }

    /**
     * Stops the pending timer before nulling editor, since the timer callback uses editor and
     * editorKit.
     */
    public void release() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (paletteUpdater != null) {
            paletteUpdater.detach();
            paletteUpdater = null;
        }

        if (this.editor != null) {
            this.editor.getXMLComponent().getCaret().removeCaretListener(caretTracker);
        }

        editorKit = null;
        this.editor = null;
    }


    /**
     * Refreshes and updates the palette.
     *
     */
    private void refreshBreadCrumbs() {
        // prohibit breadcrumbs display in comparison mode
        if (!editor.getAPIWrapper().isComparisonMode()) {
            final Node documentRoot = editorKit.getDocumentRoot();
            // The top-level blocks always come first, before the caret path, whatever the caret
            // state.
            addSiblings(editorKit.getDocumentRoot());

            Caret caret = editorKit.getComponent().getCaret();

            if (caret.hasDotOnly()) {
                addContainerPath(caret.getDotElement(), documentRoot);
            } else if (caret.hasSelection()) {
                final BoundaryContainer selectionStartElement = caret.getSelectionStartElement();
                final BoundaryContainer selectionEndElement = caret.getSelectionEndElement();

                if (selectionStartElement != null && selectionEndElement != null) {
                    // A selection exactly covering one block is shown like a caret inside it;
                    // otherwise only the common ancestor path is shown.
                    if (selectionStartElement.equals(selectionEndElement) && isSelectionBlock(selectionStartElement)) {
                        addContainerPath(selectionStartElement, documentRoot);
                    } else {
                        addSelectionPath(selectionStartElement, selectionEndElement, documentRoot);
                    }
                }
            }
        }
    }

    /**
     * Appends the Nodes between the node associated with the container and the document root node as anchors.
     *
     * @param container the container whose path should be added
     */
    private void addContainerPath(BoundaryContainer container, Node documentRootNode) {
        if (container != null) {
            // Note: We do not use the container directly because we might not have a defined node for it.
            // In the case of blocks or the like its easier to just remember its borders
            Node[] path = null;
            BoundaryContainer layer = null;

            // For a block the path ends at its parent, and the block itself is added last as the
            // innermost entry.
            if (container instanceof Block) {
                Block block = (Block) container;
                layer = block;
                path = DOMToolkit.getPath(documentRootNode, block.getBlockParent());
            } else if (container.isSingleNodeFragment()) {
                final Node node = container.getSingleNodeFragmentNode();

                layer = new BoundaryContainer(node);
                path = DOMToolkit.getPath(documentRootNode, node.getParentNode());
            }

            // When the container is neither a block nor a single-node fragment, path and layer
            // stay null; no path is added and null is posted.
            addPathNodes(path);
            addToPalette(layer);
        }
    }


    /**
     * Add all node from the common ancestor to the first and the last node in the selection range.
     *
     * @param start             the first container of the selection
     * @param end               the last container of the selection
     * @param documentRootNode  document root node
     */
    private void addSelectionPath(BoundaryContainer start, BoundaryContainer end, Node documentRootNode) {
        // A null node from either end goes straight into the common-ancestor lookup.
        Node[] path = DOMToolkit.getPath(documentRootNode, DOMToolkit.getCommonAncestorContainer(getContainerNode(start), getContainerNode(end)));
        addPathNodes(path);
    }


    /**
     * Appends the given nodes to the breadcrumb palette
     * @param nodes array of nodes to be added to the palette
     */
    private void addPathNodes(Node[] nodes) {
        if (nodes != null) {
            // Each ancestor is followed by the list of its block-level children, so entries
            // alternate between a node and its siblings.
            for (Node node : nodes) {
                addToPalette(new BoundaryContainer(node));
                // Add siblings of nodes
                addSiblings(node);
            }
        }
    }



    /**
     * Adds the specified container to the palette list if the editor is active.
     * @param container the container to be added
     */
    private void addToPalette(BoundaryContainer container) {
        // Only single entries are skipped while inactive; sibling lists are still posted by
        // addSiblings.
        if (editor.isActive()) {
            paletteUpdater.post(container);
        }
    }




    /**
     * Adds the block level children of the given node to the palette list.
     *
     * @param node node whose children should be added to the list
     */
    private void addSiblings(Node node) {
        ArrayList<BoundaryContainer> nodes = new ArrayList<BoundaryContainer>();
        BoundaryContainer child = editorKit.getBlockLevelIterator().getFirstChild(node);

        while (child != null) {
            nodes.add(child);
            child = editorKit.getBlockLevelIterator().getNextSibling(child);
        }

        paletteUpdater.post(nodes);
    }




    /**
     * Returns the container's node. If the container is a Block the block parent is returned,
     * otherwise its single node fragment node is returned.
     *
     * @param container the container whose node should be retrieved
     * @return  the node associated with the container or null
     */
    private Node getContainerNode(BoundaryContainer container) {
        if (container != null) {
            if (container instanceof Block) {
                return ((Block)container).getBlockParent();
            } else {
                return container.getSingleNodeFragmentNode();
            }
        }
        return null;
    }


    /**
     * Returns whether the given container is not null and is a block or an empty block element.
     *
     * @param start the container to check
     * @return whether the container is a block
     */
    private boolean isSelectionBlock(BoundaryContainer start) {
        return start != null && (start instanceof Block || editorKit.isEmptyBlockElement(start));
    }


    /**
     * Sets the caret to the corresponding range.
     *
     * @param index index in the palette
     * @param childIndex child index in the palette entry
     */

    public void selectDocumentPaletteIndex(int index, int childIndex) {
        editor.getLogger().finest("Called selectDocumentPaletteIndex: [" + index + ", " + childIndex + "]");

        // The palette is null until a computation finishes, and a bad index throws here; unlike
        // the one-argument form, nothing is caught.
        final Object aObj = palette.get(index);

        if (aObj instanceof ArrayList) {
            final ArrayList a = (ArrayList) aObj;
            final Object obj = a.get(childIndex);
            final BoundaryContainer container = (BoundaryContainer) obj;

            editor.getLogger().finest("Selected container: [" + container + ", " + childIndex + "]");
            if (container instanceof Block) {
                // Blocks are selected through their block range, because a block may not map to a
                // single node.
                editorKit.getCaret().select(((Block) container).getBlockRange());
            } else {
                editorKit.getCaret().select(container);
            }
        }
    }

    /**
     * Sets the caret to the corresponding range.
     *
     * @param index index in the palette
     */
    public void selectDocumentPaletteIndex(int index) {
        editor.getLogger().finest("Called selectDocumentPaletteIndex: [" + index + "]");
        try {
            // A sibling-list entry fails this cast, and the exception is swallowed, so clicking it
            // does nothing.
            final BoundaryContainer container = (BoundaryContainer) palette.get(index);
            editor.getLogger().finest("Selected container: [" + container + ", " + index + "]");
            if (container instanceof Block) {
                editorKit.getCaret().select(((Block) container).getBlockRange());
            } else {
                editorKit.getCaret().select(container);
            }
        } catch (Exception e) {
            // ignored
        }
    }


    /**
     * ActionListener that processes the timer behaviour
     */
    ActionListener timerListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // One-shot use: stopped first so it fires once per pause and not repeatedly.
            timer.stop();
            // update the Document Palette
            refreshBreadCrumbs();
        }
    };


    /**
     * Listens to the Caret events and triggers the retrieval and update of the breadcrumb menu.
     *
     */
    private class CaretTracker implements CaretListener {

        /**
         * Responsible for updating the document palette content.
         * To save processing time, the update after a dot change is delayed by a timer,
         * which is restarted whenever the dot changes again.
         *
         * @param event the events that is triggered
         */
        @Override
        public void caretUpdate(CaretEvent event) {

            // reset the PaletteUpdate's items to refresh only with new information
            if (paletteUpdater.hasPendingTask()) {
                // Buffered items from an older caret position are dropped so a refresh shows only
                // the new state.
                paletteUpdater.resetItems();
            }
            editor.getLogger().finest("CaretEvent thrown.");
            if (event.dotChanged()) {

                if (timer == null) {
                    // 350 ms debounce: each dot change restarts the timer, so refreshing waits
                    // until the caret has rested.
                    timer = new Timer(350, timerListener);
                } else {
                    timer.stop();
                }
                timer.start();
            }
        }
    }

    /**
     * PaletteUpdater for document palette update
     *
     */
    private class PaletteUpdater extends AbstractJavaScriptCall<Object> {
        /**
         * Member to lastly computed and executed array to avoid multiple execution of identical arrays.
         */
        private JSONArray lastArray = null;

        /**
         * Constructs new PaletteUpdater and initializes the call to the function {editor}.updateDocumentPalette.
         */
        public PaletteUpdater() {
            super(editor.getJSObjectName() + ".updateDocumentPalette");
        }


        /**
         * Returns task for the computation and building of the palette's items.
         *
         * @return a new {@link PaletteItems} task to compute the for the palette JSONArray
         */
        @Override
        protected Computation<Object, JSONArray> createTask() {
            return new PaletteItems();
        }


        /**
         * Clears pending items in the current running task.
         */
        private void resetItems() {
            ((PaletteItems) getPendingTask()).clearItems();
        }


        /**
         * PaletteItems is a computation that builds the final JSONArray.
         *
         */
        private class PaletteItems extends Computation<Object, JSONArray> {
            /**
             * Member for the buffering of the items.
             */
            ArrayList<Object> items;

            /**
             * Constructs new PaletteItems and intializes the buffer.
             */
            private PaletteItems() {
                super();
                items = new ArrayList<Object>();
            }

            /**
             * Clears the current buffer.
             */
            public void clearItems() {
                items.clear();
            }


            /**
             * Simply adds the given item to the buffer
             *
             * @param item the item to be added to the buffer
             */
            @Override
            public void process(Object item) {
                items.add(item);
            }


            /**
             * Computes the base palette, stores the items as the handler's palette and returns the base palette.
             *
             * @return the base palette, or null if it has not changed
             */
            @Override
            protected JSONArray compute() {
                // The palette field is replaced even when the array is unchanged and null is
                // returned.
                JSONArray array = buildPaletteArray(items);
                if (hasChanged(array)) {
                    return array;
                } else {
                    return null;
                }
            }


            /**
             * Compiles the items list to an JSONArray.
             *
             * @param items the items to be added to the array
             * @return the array containing the items
             */
            private JSONArray buildPaletteArray(ArrayList<Object> items) {
                JSONArray array = new JSONArray();

                try {
                    for (int i = 0, size = items.size(); i < size; i++) {
                        // Each item becomes a JSON array: a sibling list maps to its names, a
                        // single container to a one-element array.
                        if(items.get(i) instanceof ArrayList){
                            ArrayList obj= (ArrayList) items.get(i);
                            JSONArray tempArray= new JSONArray();
                            for (int j = 0; j < obj.size(); j++) {
                                BoundaryContainer container = (BoundaryContainer) obj.get(j);
                                tempArray.put(editorKit.getPresentableName(container));
                            }
                            array.put(tempArray);
                            editor.getLogger().finest("Document Palette Siblings modified: " + tempArray);
                        }else{
                            BoundaryContainer container = (BoundaryContainer) items.get(i);
                            JSONArray tempArray= new JSONArray();
                            tempArray.put(editorKit.getPresentableName(container));
                            array.put(tempArray);
                            editor.getLogger().finest("Document Palette Item modified: " + tempArray);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                palette = items;
                return array;
            }


            /**
             * Compares the given array to the last one and determines if anything has changed.
             *
             * @param array array to be compared to the last array
             * @return true if it has changed or the array has not been initialized. false - otherwise
             */
            private boolean hasChanged(JSONArray array) {
                // Compared as strings because JSONArray has no value equality; an unchanged
                // palette is not sent again.
                if (lastArray == null || !array.toString().equals(lastArray.toString())) {
                    lastArray = array;
                    return true;
                } else {
                    return false;
                }
            }

        }
    }

}
