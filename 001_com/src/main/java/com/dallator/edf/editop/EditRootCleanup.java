/*
 * Brings the content of an edit root into line with the paragraph appearance the block toolkit
 * reports for it. Appearance 0 leaves the root alone. An empty root gets a cleanup node inserted.
 * A root with exactly one block-level child has that child reformatted in place, or deleted and
 * replaced by a fresh cleanup node when clearContent asks for it. The work is handed to
 * ChildInsertion, BlockFormatting and RangeDeletion sub-operations, which are created lazily and
 * reused. editorKitRef and blockToolkitRef are cached at the start of performEditOperation and
 * cleared in its finally block, so the private helpers only work while it runs.
 */
package com.dallator.edf.editop;

import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFormatting;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.RangeDeletion;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * EditOperation that cleans up the content of an edit root according to its default paragraph appearance.
 *
 */
public class EditRootCleanup
        extends EditOperation {

    /**
     * Node whose block-level children are inspected; while null, performEditOperation changes
     * nothing.
     */
    private Node editRoot;

    /**
     * When true, a lone child is force-reformatted or replaced instead of being reformatted only
     * when its current form does not match the appearance.
     */
    private boolean clearContent;

    /**
     * Set by performEditOperation and nulled by releaseKits; helpers use them without null checks,
     * so they must only be reached from inside performEditOperation.
     */
    private XMLEditorKit editorKitRef;
    private BlockToolkit blockToolkitRef;

    /**
     * Built on first use with the kit cached at that moment and kept for later runs.
     */
    private ChildInsertion childInsertion;
    private BlockFormatting blockFormatting;
    private RangeDeletion rangeDeletion;

    /**
     * Default Constructor.
     */
    public EditRootCleanup() {
        this(null);
    }


    public EditRootCleanup(XMLEditorKit editorKit) {
        super(editorKit, "Edit Root Cleanup");
    }


    /**
     * Set the value of the edit root.
     *
     * @param root The new edit root.
     */
    public void setEditRoot(Node root) {
        this.editRoot = root;
    }


    /**
     * Returns the value of the edit root.
     *
     * @return The edit root.
     */
    public Node getEditRoot() {
        return editRoot;
    }


    public void setClearContent(boolean flag) {
        this.clearContent = flag;
    }


    public boolean getClearContent() {
        return clearContent;
    }


    /**
     * Passes the new kit on to any sub-operations already built, since they were constructed with
     * the kit that was current at that time.
     */
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (childInsertion != null) {
            childInsertion.setEditorKit(editorKit);
        }
        if (blockFormatting != null) {
            blockFormatting.setEditorKit(editorKit);
        }
        if (rangeDeletion != null) {
            rangeDeletion.setEditorKit(editorKit);
        }
    }


    /**
     * Main method to perform the editing.
     */
    public void performEditOperation() {
        beforeEdit();

        try {
            if (editRoot != null) {
                editorKitRef = getEditorKit();
                blockToolkitRef = editorKitRef.getBlockToolkit();

                int paragraphAppearance = blockToolkitRef.getDefaultParagraphAppearance(editRoot);

                // 0: no default content is required for the edit root
                if (paragraphAppearance != 0) {
                    BlockLevelIterator blockLevelIterator = editorKitRef.getBlockLevelIterator();

                    // Only the first child is fetched; when more than one block-level child
                    // exists, isOnlyChild is false and the root is left unchanged.
                    BoundaryContainer singleChild = blockLevelIterator.getFirstChild(editRoot);
                    if (singleChild == null) {
                        insertEmptyContent(paragraphAppearance);
                    }
                    else {
                        if (blockLevelIterator.isOnlyChild(singleChild)) {
                            if (clearContent) {
                                // A Block child of a root without the document root name is kept
                                // and force-reformatted; a non-Block child, or any child of a
                                // document-named root, is deleted and replaced.
                                if (singleChild instanceof Block && !editorKitRef.hasDocumentRootName(editRoot)) {
                                    cleanupParagraph(singleChild, paragraphAppearance, true);
                                }
                                else {
                                    replaceWithCleanup(singleChild, paragraphAppearance);
                                }
                            }
                            else {
                                cleanupParagraph(singleChild, paragraphAppearance, false);
                            }
                        }
                    }
                }
            }
        } finally {
            releaseKits();
        }
    }


    private void insertEmptyContent(int paragraphAppearance) {
        // The restriction check is made here, which is why the shared ChildInsertion is created
        // with ignoreReadOnly set.
        if (getIgnoreReadOnly() || !editorKitRef.isRestrictedNode(editRoot, true, RestrictionSet.NO_INSERTION)) {
            ensureChildInsertion();
            childInsertion.setPosition(editRoot, 0);
            childInsertion.setNode(createCleanupNode(paragraphAppearance));
            childInsertion.setBoundaryContainerList(getBoundaryContainerList());
            childInsertion.performEditOperation();
        }
    }


    /**
     * Only Blocks are touched. With appearance 1 an anonymous block gets the default paragraph
     * format; with appearance 2 a default paragraph gets the empty format. For example, appearance
     * 2 with force false and a default-paragraph child calls formatParagraph(child, true). With
     * force set, the format is applied without the check.
     */
    private void cleanupParagraph(Range singleChild, int paragraphAppearance, boolean force) {
        if (singleChild instanceof Block) {
            if (paragraphAppearance == 1) {
                if (force || blockToolkitRef.isAnonymous(singleChild)) {
                    formatParagraph(singleChild, false);
                }
            }
            else if (paragraphAppearance == 2) {
                if (force || blockToolkitRef.isDefaultParagraph(singleChild, true)) {
                    formatParagraph(singleChild, true);
                }
            }
        }
    }


    /**
     * makeAnonymous selects the empty paragraph format, otherwise the default paragraph format;
     * the read-only flag and recorder are copied on each call so the sub-operation follows this
     * operation's current settings.
     */
    private void formatParagraph(Range singleChild, boolean makeAnonymous) {
        ensureBlockFormatting();
        blockFormatting.setBlock((Block) singleChild);
        blockFormatting.setFormat((makeAnonymous) ?
                blockToolkitRef.getEmptyParagraphFormat() : blockToolkitRef.getDefaultParagraphFormat());
        blockFormatting.setBoundaryContainerList(getBoundaryContainerList());
        blockFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
        blockFormatting.setRecorder(getRecorder());
        blockFormatting.performEditOperation();
    }


    private void replaceWithCleanup(Range singleChild, int paragraphAppearance) {
        if (singleChild != null) {
            if (!isCleanupNoop(singleChild, paragraphAppearance)) {
                // Grouped as ignoreReadOnly || (child deletable && root insertable), so
                // ignoreReadOnly alone is enough to bypass both checks.
                if (getIgnoreReadOnly() || !editorKitRef.isRestrictedElement(singleChild, false, RestrictionSet.NO_DELETION) &&
                        !editorKitRef.isRestrictedNode(editRoot, true, RestrictionSet.NO_INSERTION)) {
                    Range childRange = editorKitRef.getRangeForElement(singleChild);

                    // The child's start position is captured before deletion so the cleanup node
                    // is inserted where the child used to be.
                    BoundaryPoint insertionPoint = new BoundaryPoint(childRange.getStartContainer(),
                            childRange.getStartOffset());

                    insertionPoint.lock(false);

                    ensureRangeDeletion();
                    rangeDeletion.setRange(childRange);
                    rangeDeletion.setBoundaryContainerList(getBoundaryContainerList());
                    rangeDeletion.performEditOperation();

                    ensureChildInsertion();
                    childInsertion.setPosition(insertionPoint);
                    childInsertion.setNode(createCleanupNode(paragraphAppearance));
                    childInsertion.setBoundaryContainerList(getBoundaryContainerList());
                    childInsertion.performEditOperation();
                }
            }
        }
    }


    /**
     * Skips replacement when the child already has the target form and holds only an NBSP directly
     * in its paragraph container. For example, with appearance 2, an anonymous block containing
     * just an NBSP is left unchanged.
     */
    private boolean isCleanupNoop(Range singleChild, int paragraphAppearance) {
        return matchesCleanupType(singleChild, paragraphAppearance) && isSingleNbspInParagraph(singleChild);
    }


    /**
     * Appearance 1 matches a default paragraph and appearance 2 an anonymous block; any other
     * value never matches, so the replacement goes ahead.
     */
    private boolean matchesCleanupType(Range singleChild, int paragraphAppearance) {
        switch (paragraphAppearance) {
            case 1:
                return blockToolkitRef.isDefaultParagraph(singleChild, true);
            case 2:
                return blockToolkitRef.isAnonymous(singleChild);
            default:
                return false;
        }
    }


    /**
     * True only when the NBSP node's direct parent is the child's paragraph container; an NBSP
     * nested deeper does not count.
     */
    private boolean isSingleNbspInParagraph(Range singleChild) {
        BoundaryContainer singleNbsp = blockToolkitRef.getSingleNBSP(singleChild);

        if (singleNbsp != null) {
            Node nbspNode = singleNbsp.getFragmentNode();
            if (nbspNode != null) {
                Node nbspNodeContainer = nbspNode.getParentNode();
                return nbspNodeContainer != null && nbspNodeContainer == blockToolkitRef.getParagraphContainer(singleChild);
            }
        }

        return false;
    }


    // 1: empty default paragraph, 2: non-breaking space text node
    private Node createCleanupNode(int paragraphAppearance) {
        switch (paragraphAppearance) {
            case 1:
                return editorKitRef.createEmptyDefaultParagraph(editRoot);
            case 2:
                return createNbspNode(editRoot);
            default:
                return null;
        }
    }


    /**
     * Returns null when the context node or its owner document is null.
     */
    private Node createNbspNode(Node contextNode) {
        if (contextNode != null) {
            Document doc = DOMToolkit.getOwnerDocument(contextNode);
            if (doc != null) {
                return doc.createTextNode(StringToolkit.STRING_NBSP);
            }
        }
        return null;
    }


    private void beforeEdit() {
    }


    private void releaseKits() {
        editorKitRef = null;
        blockToolkitRef = null;
    }


    /**
     * ChildInsertion and RangeDeletion ignore read-only because replaceWithCleanup and
     * insertEmptyContent check restrictions before calling them.
     */
    private void ensureChildInsertion() {
        if (childInsertion == null) {
            childInsertion = new ChildInsertion(editorKitRef);
            childInsertion.setIgnoreReadOnly(true);
        }
    }


    private void ensureBlockFormatting() {
        if (blockFormatting == null) {
            blockFormatting = new BlockFormatting(editorKitRef);
        }
    }


    private void ensureRangeDeletion() {
        if (rangeDeletion == null) {
            rangeDeletion = new RangeDeletion(editorKitRef);
            rangeDeletion.setIgnoreReadOnly(true);
        }
    }

}
