/*
 * Walks a DOM subtree or a list of targets and rewrites their formatting according to a
 * FormatRuleList. It also deletes material that does not sit in a recognised structural child.
 * performEditOperation hands each target to cleanupRange, which dispatches by structural kind
 * (block, container, list, table, row, cell, caption, document root). Each per-kind helper cleans
 * its children first and then formats its own node, so formatting is applied bottom-up. Formats
 * for the node or fragments being handled gather in the shared formats list and are cleared after
 * use, while fragments holds the inline pieces of the current block. Every sub-operation is
 * created lazily and shares editBoundaries, so ranges registered there are adjusted as nodes are
 * split, cut, deleted and reinserted.
 */
package com.dallator.edf.format;

import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFormatting;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.PathIsolation;
import com.dallator.edf.dom.RangeOperation;
import com.dallator.edf.dom.TextSplit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.EditRootCleanup;
import com.dallator.edf.editop.ElementFormatting;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.inline.LineBreakCleanup;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Edit operation configured through its setters before performEditOperation runs. The toolkit
 * fields are filled at the start of that call and nulled again by resetState, so the private
 * helpers only work while a run is in progress.
 */
public class FormatRuleCleanup
        extends EditOperation {

    /**
     * Supplies the rules and the mode for each numbered category. When it is null,
     * performEditOperation changes nothing but still resets its state.
     */
    private FormatRuleList formatRuleList;
    /**
     * At most one of targetNode and targetElements is set at a time, because each setter clears
     * the other.
     */
    private Node targetNode;
    private ElementList targetElements;
    /**
     * When true, cleanupFragmentRanges also deletes the content lying between and around the
     * inline fragments of a block.
     */
    private boolean deleteInterspaces;
    /**
     * Cached from getEditorKit() at the start of each run; the prepare methods build
     * sub-operations with this value.
     */
    private XMLEditorKit kit;
    private InlineToolkit inlineToolkit;
    private BlockToolkit blockToolkit;
    private ListToolkit listToolkit;
    private TableToolkit tableToolkit;
    private BlockLevelIterator blockIterator;
    /**
     * Format changes gathered for the node or fragments being processed. During text formatting it
     * runs parallel to fragments (entry i is a List or null); otherwise it is a flat list of
     * Format for one element. It is cleared after each use.
     */
    private ArrayList formats = new ArrayList();
    /**
     * Inline fragments of the current block as filled by collectFragments; the code reads every
     * entry as a BoundaryContainer.
     */
    private ArrayList fragments = new ArrayList();
    /**
     * Sub-operations, each created on first use by its prepare method and reused for later calls
     * and later runs.
     */
    private TextSplit textSplit;
    private PathIsolation pathIsolation;
    private NodeCutting nodeCutting;
    private InlineFormatting inlineFormatting;
    private RangeDeletionExt rangeDeletion;
    private ChildInsertion childInsertion;
    private BlockFormatting blockFormatting;
    private ElementFormatting elementFormatting;
    private LineBreakCleanup lineBreakCleanup;
    private EditRootCleanup editRootCleanup;
    /**
     * Ranges handed to every sub-operation via setBoundaryContainerList so their boundaries follow
     * DOM changes. resetBoundaries seeds it with this operation's own boundary container list, and
     * applyTextFormats adds text fragments to it temporarily.
     */
    private ArrayList editBoundaries = new ArrayList();

    /**
     * No editor kit is set here; one must be given through setEditorKit before a run, since
     * performEditOperation reads every toolkit from getEditorKit().
     */
    public FormatRuleCleanup() {
        this(null);
    }

    public FormatRuleCleanup(XMLEditorKit editorKit) {
        super(editorKit, "Format Rule Cleanup");
    }

    public void setFormatRuleList(FormatRuleList formatRuleList) {
        this.formatRuleList = formatRuleList;
    }

    public FormatRuleList getFormatRuleList() {
        return formatRuleList;
    }

    /**
     * Targets one node, cleaned as a whole, and drops any element list.
     */
    public void setNode(Node node) {
        targetNode = node;
        targetElements = null;
    }

    public Node getNode() {
        return targetNode;
    }

    /**
     * Targets a list whose entries may be BlockFragmentList, Range or Node; any single-node target
     * is dropped.
     */
    public void setElementList(ElementList elementList) {
        targetElements = elementList;
        targetNode = null;
    }

    public ElementList getElementList() {
        return targetElements;
    }

    public void setDeleteInterspaces(boolean deleteInterspaces) {
        this.deleteInterspaces = deleteInterspaces;
    }

    public boolean getDeleteInterspaces() {
        return deleteInterspaces;
    }

    /**
     * Passes the new kit to each sub-operation that already exists. Ones not yet created receive
     * the run's cached kit when their prepare method first builds them.
     */
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (textSplit != null) {
            textSplit.setEditorKit(editorKit);
        }
        if (pathIsolation != null) {
            pathIsolation.setEditorKit(editorKit);
        }
        if (nodeCutting != null) {
            nodeCutting.setEditorKit(editorKit);
        }
        if (inlineFormatting != null) {
            inlineFormatting.setEditorKit(editorKit);
        }
        if (rangeDeletion != null) {
            rangeDeletion.setEditorKit(editorKit);
        }
        if (childInsertion != null) {
            childInsertion.setEditorKit(editorKit);
        }
        if (blockFormatting != null) {
            blockFormatting.setEditorKit(editorKit);
        }
        if (elementFormatting != null) {
            elementFormatting.setEditorKit(editorKit);
        }
        if (lineBreakCleanup != null) {
            lineBreakCleanup.setEditorKit(editorKit);
        }
        if (editRootCleanup != null) {
            editRootCleanup.setEditorKit(editorKit);
        }
    }

    /**
     * Sets up the toolkits, then cleans either the single node or every list entry. The finally
     * block drops the cached toolkits and empties the lists even when a sub-operation throws.
     */
    public void performEditOperation() {
        prepareEdit();
        try {
            if (formatRuleList != null) {
                kit = getEditorKit();
                inlineToolkit = kit.getInlineToolkit();
                blockToolkit = kit.getBlockToolkit();
                listToolkit = kit.getListToolkit();
                tableToolkit = kit.getTableToolkit();
                blockIterator = kit.getBlockLevelIterator();
                // Starts editBoundaries from this operation's own boundary list so those ranges
                // track the edits made below.
                resetBoundaries();
                if (targetNode != null) {
                    cleanupRange(new BoundaryContainer(targetNode));
                } else if (targetElements != null) {
                    // Locks the entries so their ranges stay valid while other entries are being
                    // edited.
                    kit.lockElements(targetElements);
                    // Entries are processed from last to first; with entries A, B, C the order is
                    // C, B, A.
                    for (int i = (targetElements.getSize() - 1); i >= 0; i--) {
                        Object o = targetElements.getElementAt(i);
                        // Only the given fragment of the block is cleaned here; unlike
                        // cleanupBlock, the block element is not formatted.
                        if (o instanceof BlockFragmentList) {
                            BlockFragmentList blockFragmentList = (BlockFragmentList) o;
                            cleanupBlockFragments(blockFragmentList.getBlock(), blockFragmentList.getFragment());
                        } else if (o instanceof Range) {
                            cleanupRange((Range) o);
                        } else if (o instanceof Node) {
                            cleanupRange(new BoundaryContainer((Node) o));
                        }
                    }
                }
            }
        } finally {
            resetState();
        }
    }

    /**
     * The tests run in this order and the first match wins, so a Block never reaches the
     * empty-block or container tests. Every non-Block branch works on the single node the range
     * spans. A range of no recognised kind ends in cleanupOther and is deleted.
     */
    private void cleanupRange(Range range) {
        if (range instanceof Block) {
            cleanupBlock((Block) range);
        } else if (kit.isEmptyBlockElement(range)) {
            cleanupEmptyBlock(RangeToolkit.getSingleNodeFragmentNode(range));
        } else if (kit.isContainer(range)) {
            cleanupContainer(RangeToolkit.getSingleNodeFragmentNode(range));
        } else if (listToolkit.isList(range)) {
            cleanupList(RangeToolkit.getSingleNodeFragmentNode(range));
        } else if (listToolkit.isListItem(range)) {
            cleanupListItem(RangeToolkit.getSingleNodeFragmentNode(range));
        } else if (tableToolkit.isTable(range)) {
            cleanupTable(RangeToolkit.getSingleNodeFragmentNode(range));
        } else if (tableToolkit.isTableRow(range)) {
            cleanupTableRow(RangeToolkit.getSingleNodeFragmentNode(range));
        } else if (tableToolkit.isTableCell(range)) {
            cleanupTableCell(RangeToolkit.getSingleNodeFragmentNode(range));
        } else if (tableToolkit.isTableCaption(range)) {
            cleanupCaption(RangeToolkit.getSingleNodeFragmentNode(range));
        } else if (kit.isDocumentRoot(range)) {
            cleanupDocumentRoot(RangeToolkit.getSingleNodeFragmentNode(range));
        } else {
            cleanupOther(range);
        }
    }

    /**
     * Cleans every structural child first, then deletes material between, before and after those
     * children.
     */
    private void cleanupChildren(Node logicalParent) {
        if (logicalParent != null) {
            cleanupSiblingRange(blockIterator.getFirstChild(logicalParent), blockIterator.getLastChild(logicalParent));
            cleanupInterChildGaps(logicalParent);
        }
    }

    /**
     * Walks the iterator's siblings from first to last inclusive. This happens only when both have
     * the same non-null parent and kit.isEarlierElement accepts their order; otherwise nothing is
     * cleaned.
     */
    private void cleanupSiblingRange(BoundaryContainer firstSibling, BoundaryContainer lastSibling) {
        if ((firstSibling != null) && (lastSibling != null)) {
            Node parent1 = blockIterator.getParentNode(firstSibling);
            Node parent2 = blockIterator.getParentNode(lastSibling);
            if ((parent1 != null) && (parent2 == parent1) && kit.isEarlierElement(firstSibling, lastSibling, true)) {
                // Locking keeps these ranges valid while cleanupRange changes the DOM around them.
                BoundaryContainer.lock(firstSibling, true);
                BoundaryContainer.lock(lastSibling, true);
                BoundaryContainer cursor = firstSibling;
                BoundaryContainer next;
                while (cursor != null) {
                    // The next sibling is fetched and locked before the current one is cleaned,
                    // since cleaning may remove or replace the current sibling.
                    next = blockIterator.getNextSibling(cursor);
                    BoundaryContainer.lock(next, true);
                    // The end test is taken before cleaning, so the loop still stops after
                    // lastSibling even if cleaning changes that range.
                    boolean end = cursor.equals(lastSibling);
                    cleanupRange(cursor);
                    if (end) {
                        break;
                    }
                    cursor = next;
                }
            }
        }
    }

    /**
     * Children are cleaned before the root itself is formatted and passed to EditRootCleanup.
     */
    private void cleanupDocumentRoot(Node rootNode) {
        if (rootNode != null) {
            cleanupChildren(rootNode);
            cleanupEditRoot(rootNode);
        }
    }

    /**
     * Inline content over the whole block is handled first, then the block element and its line
     * breaks.
     */
    private void cleanupBlock(Block block) {
        if (block != null) {
            cleanupBlockFragments(block, block);
            cleanupBlockElement(block);
        }
    }

    /**
     * Collects the block's inline fragments within scope into fragments, formats each fragment's
     * node as an element, and then applies text-level formats to the fragments.
     */
    private void cleanupBlockFragments(Block block, Range scope) {
        if ((block != null) && (scope != null)) {
            inlineToolkit.collectFragments(block, scope, fragments, true);
            formatFragments(block, scope);
            applyTextFormats(block, scope);
        }
    }

    /**
     * An empty block element only receives the category 5 element formats.
     */
    private void cleanupEmptyBlock(Node node) {
        if (node != null) {
            applyNodeFormat(node);
        }
    }

    /**
     * Children are cleaned first; afterwards the container may be formatted, cut out, or deleted
     * when no child is left.
     */
    private void cleanupContainer(Node node) {
        if (node != null) {
            cleanupChildren(node);
            cleanupContainerNode(node);
        }
    }

    private void cleanupList(Node node) {
        if (node != null) {
            cleanupListItems(listToolkit.getFirstListItem(node), listToolkit.getLastListItem(node));
            cleanupListNode(node);
        }
    }

    /**
     * Visits items from firstItem up to and including lastItem. This happens only when both belong
     * to one list and compareSiblings(lastItem, firstItem) is non-negative. next is computed up
     * front so the walk ends at the item following lastItem.
     */
    private void cleanupListItems(Node firstItem, Node lastItem) {
        if ((firstItem != null) && (lastItem != null)) {
            Node list1 = listToolkit.getListForListItem(firstItem);
            Node list2 = listToolkit.getListForListItem(lastItem);
            if ((list1 != null) && (list2 == list1) && (DOMToolkit.compareSiblings(lastItem, firstItem) >= 0)) {
                Node next = listToolkit.getNextListItem(lastItem);
                Node sibling = firstItem;
                Node nextSibling;
                // Stopping on null as well ends the walk when there is no item after lastItem or
                // the chain runs out early.
                while ((sibling != null) && (sibling != next)) {
                    nextSibling = listToolkit.getNextListItem(sibling);
                    cleanupListItem(sibling);
                    sibling = nextSibling;
                }
            }
        }
    }

    /**
     * Same two-step shape as a container: children first, then the item itself as an edit root.
     */
    private void cleanupListItem(Node node) {
        if (node != null) {
            cleanupChildren(node);
            cleanupItemRoot(node);
        }
    }

    /**
     * Captions come first, then the rows, then the table element itself. Each next caption is read
     * before the current one is cleaned.
     */
    private void cleanupTable(Node node) {
        if (node != null) {
            Node nextCaption;
            Node caption = tableToolkit.getFirstCaption(node);
            while (caption != null) {
                nextCaption = tableToolkit.getNextCaption(caption);
                cleanupCaption(caption);
                caption = nextCaption;
            }
            cleanupTableRows(tableToolkit.getFirstRow(node), tableToolkit.getLastRow(node));
            cleanupTableNode(node);
        }
    }

    /**
     * Visits rows from firstRow through lastRow, reading each next row before cleaning the current
     * one, in the same way as cleanupListItems.
     */
    private void cleanupTableRows(Node firstRow, Node lastRow) {
        if ((firstRow != null) && (lastRow != null)) {
            Node table1 = tableToolkit.getTableForRow(firstRow);
            Node table2 = tableToolkit.getTableForRow(firstRow);
            if ((table1 != null) && (table2 == table1) && (DOMToolkit.compareSiblings(lastRow, firstRow) >= 0)) {
                Node next = tableToolkit.getNextRow(lastRow);
                Node sibling = firstRow;
                Node nextSibling;
                while ((sibling != null) && (sibling != next)) {
                    nextSibling = tableToolkit.getNextRow(sibling);
                    cleanupTableRow(sibling);
                    sibling = nextSibling;
                }
            }
        }
    }

    private void cleanupCaption(Node node) {
        if (node != null) {
            cleanupChildren(node);
            cleanupCaptionRoot(node);
        }
    }

    /**
     * Cells are cleaned before the row element is formatted and its gaps removed.
     */
    private void cleanupTableRow(Node node) {
        if (node != null) {
            cleanupTableCells(tableToolkit.getFirstCell(node), tableToolkit.getLastCell(node));
            cleanupTableRowNode(node);
        }
    }

    /**
     * Visits cells from firstCell through lastCell, reading each next cell before cleaning the
     * current one.
     */
    private void cleanupTableCells(Node firstCell, Node lastCell) {
        if ((firstCell != null) && (lastCell != null)) {
            Node row1 = tableToolkit.getRowForCell(firstCell);
            Node row2 = tableToolkit.getRowForCell(firstCell);
            if ((row1 != null) && (row2 == row1) && (DOMToolkit.compareSiblings(lastCell, firstCell) >= 0)) {
                Node next = tableToolkit.getNextCell(lastCell);
                Node sibling = firstCell;
                Node nextSibling;
                while ((sibling != null) && (sibling != next)) {
                    nextSibling = tableToolkit.getNextCell(sibling);
                    cleanupTableCell(sibling);
                    sibling = nextSibling;
                }
            }
        }
    }

    private void cleanupTableCell(Node node) {
        if (node != null) {
            cleanupChildren(node);
            cleanupCellRoot(node);
        }
    }

    /**
     * Root formats are applied only when the mode is not 1. EditRootCleanup then runs on the node
     * whatever the mode.
     */
    private void cleanupEditRoot(Node rootNode) {
        if (rootNode != null) {
            int mode = formatRuleList.determineMode(1);
            if (mode != 1) {
                applyElementFormats(rootNode, mode, 1);
            }
            prepareEditRootCleanup();
            editRootCleanup.setEditRoot(rootNode);
            editRootCleanup.performEditOperation();
        }
    }

    /**
     * Deletes everything between consecutive children, plus the leading and trailing material of
     * the parent. Example: children A and B in parent P, with text before A and between them, give
     * the ranges (end A, start B), (P 0, start A) and (end B, end of P). Collapsed ranges are
     * skipped by removeRangeContents.
     */
    private void cleanupInterChildGaps(Node logicalParent) {
        if (logicalParent != null) {
            BoundaryContainer firstSibling = blockIterator.getFirstChild(logicalParent);
            BoundaryContainer lastSibling = blockIterator.getLastChild(logicalParent);
            if ((firstSibling != null) && (lastSibling != null)) {
                // Locked so that deleting the gaps does not disturb the outer children's
                // boundaries, which are read again below.
                firstSibling.lock(true);
                lastSibling.lock(true);
                BoundaryContainer sibling = firstSibling;
                BoundaryContainer nextSibling;
                while (sibling != null) {
                    nextSibling = blockIterator.getNextSibling(sibling);
                    if (nextSibling != null) {
                        BoundaryContainer gap = new BoundaryContainer();
                        gap.setStart(sibling.getEndContainer(), sibling.getEndOffset());
                        gap.setEnd(nextSibling.getStartContainer(), nextSibling.getStartOffset());
                        removeRangeContents(gap);
                    }
                    sibling = nextSibling;
                }
                // One range object is reused, first for the leading region and then for the
                // trailing one.
                BoundaryContainer childRange = new BoundaryContainer();
                childRange.setStart(logicalParent, 0);
                childRange.setEnd(firstSibling.getStartContainer(), firstSibling.getStartOffset());
                removeRangeContents(childRange);
                childRange.setStart(lastSibling.getEndContainer(), lastSibling.getEndOffset());
                childRange.setEnd(logicalParent, BoundaryPoint.getMaxOffset(logicalParent));
                removeRangeContents(childRange);
            }
        }
    }

    /**
     * Applies category 3 element rules to the node of each fragment unless the mode is 1. The
     * block is locked meanwhile so its range survives changes to those nodes.
     */
    private void formatFragments(Block block, Range scope) {
        if ((block != null) && (scope != null)) {
            int mode = formatRuleList.determineMode(3);
            if (mode != 1) {
                block.lock(false);
                int count = fragments.size();
                for (int i = 0; i < count; i++) {
                    applyElementFormats(((BoundaryContainer) fragments.get(i)).determineFragmentNode(), mode, 3);
                }
                block.unlock();
            }
        }
    }

    /**
     * Runs only when the block has fragments, the mode is not 1 and the block has a paragraph
     * container. All formats are gathered before any DOM change, then styled ancestors may be
     * stripped (mode 3 only), and finally the gathered formats are re-applied inline.
     */
    private void applyTextFormats(Block block, Range scope) {
        if ((block != null) && (scope != null)) {
            if (!fragments.isEmpty()) {
                int mode = formatRuleList.determineMode(2);
                if (mode != 1) {
                    Node rootNode = blockToolkit.getParagraphContainer(block);
                    if (rootNode != null) {
                        try {
                            int count = fragments.size();
                            for (int i = 0; i < count; i++) {
                                Object fragment = fragments.get(i);
                                // Only text or CDATA fragments are registered in editBoundaries,
                                // so the text splits and cuts below keep them aligned.
                                if ((fragment instanceof BoundaryContainer) && ((BoundaryContainer) fragment).isTextOrCDATAFragment()) {
                                    editBoundaries.add(fragment);
                                }
                            }
                            collectFragmentFormats(block, rootNode, mode);
                            cleanupFragmentRanges(block, rootNode, (mode == 3));
                            applyInlineFormats(block);
                        } finally {
                            formats.clear();
                            resetBoundaries();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds formats in parallel with fragments, so entry i is null or the list of changes for
     * fragment i. For each category 2 rule, the fragment's current format is taken from its
     * nearest matching ancestor, and collectFormatChanges decides what to add.
     */
    private void collectFragmentFormats(Block block, Node rootNode, int mode) {
        block.lock(false);
        int fragmentCount = fragments.size();
        int ruleCount = formatRuleList.getFormatRuleCount(2);
        for (int i = 0; i < fragmentCount; i++) {
            // A null placeholder is added first so indexes stay aligned even for fragments without
            // a node or without changes.
            formats.add(null);
            Node node = ((BoundaryContainer) fragments.get(i)).determineFragmentNode();
            if (node != null) {
                List formatChanges = null;
                for (int j = 0; j < ruleCount; j++) {
                    FormatRule rule = formatRuleList.getFormatRule(j, 2);
                    if (rule != null) {
                        FormatDescriptor formatDescriptor = rule.getDescriptor();
                        if (formatDescriptor != null) {
                            formatChanges = collectFormatChanges(formatDescriptor, rule.getIterator(), findAncestorFormat(node, formatDescriptor, rootNode), formatChanges, mode);
                        }
                    }
                }
                if (formatChanges != null) {
                    // Replaces the placeholder just added for this fragment, which is always the
                    // last entry.
                    formats.set(formats.size() - 1, formatChanges);
                }
            }
        }
        block.unlock();
    }

    /**
     * With deleteInterspaces set, deletes content between consecutive fragments, then before the
     * first fragment and after the last within the block. With removeStyledElements set, lifts
     * each fragment's node out of every ancestor below rootNode.
     */
    private void cleanupFragmentRanges(Block block, Node rootNode, boolean removeStyledElements) {
        block.lock(false);
        kit.lockElements(fragments);
        int count = fragments.size();
        if (deleteInterspaces) {
            BoundaryContainer range = new BoundaryContainer();
            // Starts at 1 so each fragment is paired with the one before it; with F0, F1, F2 the
            // gaps are F0 to F1 and F1 to F2.
            for (int i = 1; i < count; i++) {
                BoundaryContainer fragment1 = (BoundaryContainer) fragments.get(i - 1);
                BoundaryContainer fragment2 = (BoundaryContainer) fragments.get(i);
                range.setStart(fragment1.getEndContainer(), fragment1.getEndOffset());
                range.setEnd(fragment2.getStartContainer(), fragment2.getStartOffset());
                removeRangeContents(range);
            }
            // fragments.get(0) is safe because applyTextFormats only gets here when fragments is
            // not empty. The leading range ends at the common ancestor position of the first
            // fragment's start and the block start. The flag false pairs with the setStart above,
            // and true below pairs with the setEnd that follows.
            BoundaryContainer fragment = (BoundaryContainer) fragments.get(0);
            range.setStart(block.getStartContainer(), block.getStartOffset());
            RangeToolkit.setBoundaryPoint(range,
                    BoundaryPoint.getCommonAncestorPosition(fragment.getStartBoundaryPoint(), block.getStartBoundaryPoint()),
                    false);
            removeRangeContents(range);
            RangeToolkit.setBoundaryPoint(range,
                    BoundaryPoint.getCommonAncestorPosition(((BoundaryContainer) fragments.get(count - 1)).getEndBoundaryPoint(), block.getEndBoundaryPoint()),
                    true);
            range.setEnd(block.getEndContainer(), block.getEndOffset());
            removeRangeContents(range);
        }
        if (removeStyledElements) {
            // Each fragment node is resolved first, splitting text so the node covers exactly the
            // fragment, and then lifted out of its ancestors.
            for (int i = 0; i < count; i++) {
                removeAncestorsUpTo(resolveFragmentNode((BoundaryContainer) fragments.get(i), rootNode), rootNode);
            }
        }
        block.unlock();
    }

    /**
     * Prefers a text node split to exactly the fragment, then the single node the fragment spans,
     * then a collapsed fragment's start container. A candidate counts only if it has a parent
     * other than rootNode; a direct child of rootNode has no ancestor to remove.
     */
    private Node resolveFragmentNode(Range fragmentRange, Node rootNode) {
        Node node = resolveTextNode(fragmentRange, rootNode);
        if (node != null) {
            return node;
        }
        node = RangeToolkit.getSingleNodeFragmentNode(fragmentRange);
        if (hasParentOtherThan(node, rootNode)) {
            return node;
        }
        if (fragmentRange.getCollapsed()) {
            node = fragmentRange.getStartContainer();
            if (hasParentOtherThan(node, rootNode)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns a node holding exactly the fragment's characters, or null. It needs the fragment to
     * lie in a text or CDATA node that is not a direct child of rootNode and to select at least
     * one character.
     */
    private Node resolveTextNode(Range fragmentRange, Node rootNode) {
        CharacterData textCDATASection = RangeToolkit.getTextOrCDATAFragmentNode(fragmentRange);
        if (hasParentOtherThan(textCDATASection, rootNode)) {
            String text = textCDATASection.getData();
            int length = text.length();
            int startOffset = fragmentRange.getStartOffset();
            int endOffset = fragmentRange.getEndOffset();
            // Example with data of length 6: offsets 2..4 pass, while 3..3 fails start < end and
            // 6..8 fails start < length.
            if ((startOffset < endOffset) && (startOffset < length) && (endOffset > 0)) {
                return splitTextNode(textCDATASection, startOffset, endOffset, length);
            }
        }
        return null;
    }

    /**
     * The end is split before the start so startOffset still indexes the original node. After a
     * start split the returned piece is textSplit's new node; after an end-only split it is the
     * original node. With length 6, offsets 2..4 split twice, 0..4 only at 4, 2..6 only at 2, and
     * 0..6 not at all.
     */
    private Node splitTextNode(CharacterData textCDATASection, int startOffset, int endOffset, int length) {
        if ((startOffset > 0) && (endOffset < length)) {
            preparTextSplit();
            textSplit.setPosition(textCDATASection, endOffset);
            textSplit.performEditOperation();
            textSplit.setPosition(textCDATASection, startOffset);
            textSplit.performEditOperation();
            return textSplit.getNewNode();
        } else if (startOffset > 0) {
            preparTextSplit();
            textSplit.setPosition(textCDATASection, startOffset);
            textSplit.performEditOperation();
            return textSplit.getNewNode();
        } else if (endOffset < length) {
            preparTextSplit();
            textSplit.setPosition(textCDATASection, endOffset);
            textSplit.performEditOperation();
            return textCDATASection;
        }
        return textCDATASection;
    }

    /**
     * True only when node is non-null and has a parent that differs from the given one. A null or
     * parentless node gives false.
     */
    private boolean hasParentOtherThan(Node node, Node parent) {
        if (node != null) {
            node = node.getParentNode();
            if ((node != null) && (node != parent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * PathIsolation first isolates the node's path up to ancestor, with the ancestor itself
     * excluded as set in preparePathIsolation. Each ancestor between node and ancestor is then
     * cut, innermost first. parent is read before child is cut, so the walk never relies on a cut
     * node's links.
     */
    private void removeAncestorsUpTo(Node node, Node ancestor) {
        if (node != null) {
            preparePathIsolation();
            pathIsolation.setAncestor(ancestor);
            pathIsolation.setNode(node);
            pathIsolation.performEditOperation();
            Node parent = node.getParentNode();
            Node child;
            while ((parent != null) && (parent != ancestor)) {
                child = parent;
                parent = child.getParentNode();
                prepareNodeCutting();
                nodeCutting.setNode(child);
                nodeCutting.performEditOperation();
            }
        }
    }

    /**
     * Applies each fragment's gathered changes with one InlineFormatting run per Format, in list
     * order. The fragment is taken out of editBoundaries while its own range is being formatted
     * and added back afterwards.
     */
    private void applyInlineFormats(Block block) {
        block.lock(false);
        kit.lockElements(fragments);
        prepareInlineFormatting();
        inlineFormatting.setBlock(block);
        int count = fragments.size();
        for (int i = 0; i < count; i++) {
            BoundaryContainer range = (BoundaryContainer) fragments.get(i);
            if (range.determineFragmentNode() != null) {
                // Index i matches because collectFragmentFormats filled formats in parallel with
                // fragments, one entry per fragment.
                List formatChanges = (List) formats.get(i);
                if (formatChanges != null) {
                    int changeCount = formatChanges.size();
                    if (changeCount > 0) {
                        SystemToolkit.removeObject(editBoundaries, range);
                        inlineFormatting.setRange(range);
                        for (int j = 0; j < changeCount; j++) {
                            inlineFormatting.setFormat((Format) formatChanges.get(j));
                            inlineFormatting.performEditOperation();
                        }
                        editBoundaries.add(range);
                    }
                }
            }
        }
        block.unlock();
    }

    /**
     * For a non-anonymous block with an element, gathers category 4 formats, clears all attributes
     * in mode 3, and applies the formats through BlockFormatting. Then, for any block, one with no
     * inline content is deleted and one with inline content has its line breaks cleaned.
     */
    private void cleanupBlockElement(Block block) {
        if (block != null) {
            int mode = formatRuleList.determineMode(4);
            if (mode != 1) {
                if (!block.isAnonymous()) {
                    Element blockElement = block.getBlockElement();
                    if (blockElement != null) {
                        try {
                            collectElementFormats(blockElement, 4, mode);
                            if (mode == 3) {
                                // Attributes are cleared only after collectElementFormats has read
                                // the formats from them, so in mode 3 the element keeps only what
                                // the rules re-apply.
                                DOMToolkit.removeAllAttributes(blockElement);
                            }
                            applyBlockFormats(block);
                        } finally {
                            formats.clear();
                        }
                    }
                }
                if (!block.hasInlineContent()) {
                    block.lock(false);
                    removeRangeContents(block.getBlockRange());
                    block.unlock();
                } else {
                    prepareLineBreakCleanup();
                    lineBreakCleanup.setBlock(block);
                    lineBreakCleanup.performEditOperation();
                }
            }
        }
    }

    /**
     * Runs one BlockFormatting pass per gathered format, in the order collected.
     */
    private void applyBlockFormats(Block block) {
        int formatCount = formats.size();
        if (formatCount > 0) {
            prepareBlockFormatting();
            blockFormatting.setBlock(block);
            for (int i = 0; i < formatCount; i++) {
                blockFormatting.setFormat((Format) formats.get(i));
                blockFormatting.performEditOperation();
            }
        }
    }

    /**
     * Formats a single node with category 5 rules unless that mode is 1.
     */
    private void applyNodeFormat(Node node) {
        if (node != null) {
            int mode = formatRuleList.determineMode(5);
            if (mode != 1) {
                applyElementFormats(node, mode, 5);
            }
        }
    }

    /**
     * A node with a container name gets its element formats; any other container is cut out.
     * Afterwards, if the block iterator finds no child, the node's whole range is deleted.
     */
    private void cleanupContainerNode(Node node) {
        if (node != null) {
            int mode = formatRuleList.determineMode(6);
            if (mode != 1) {
                if (kit.getContainerToolkit().hasContainerName(node)) {
                    applyElementFormats(node, mode, 6);
                } else {
                    prepareNodeCutting();
                    nodeCutting.setNode(node);
                    nodeCutting.performEditOperation();
                }
                if (blockIterator.getFirstChild(node) == null) {
                    removeRangeContents(new BoundaryContainer(node));
                }
            }
        }
    }

    /**
     * Formats the list, then deletes content between items and before the first and after the last
     * item. A list with no items is deleted whole.
     */
    private void cleanupListNode(Node node) {
        if (node != null) {
            int mode = formatRuleList.determineMode(7);
            if (mode != 1) {
                applyElementFormats(node, mode, 7);
                Node firstItem = listToolkit.getFirstListItem(node);
                Node lastItem = listToolkit.getLastListItem(node);
                if ((firstItem != null) && (lastItem != null)) {
                    Node item = firstItem;
                    Node nextItem;
                    while (item != null) {
                        nextItem = listToolkit.getNextListItem(item);
                        if (nextItem != null) {
                            BoundaryContainer gap = new BoundaryContainer();
                            // The gap runs from just after one item to just before the next, so
                            // the items themselves are kept.
                            gap.setStartAfter(item);
                            gap.setEndBefore(nextItem);
                            removeRangeContents(gap);
                        }
                        item = nextItem;
                    }
                    BoundaryContainer childRange = new BoundaryContainer();
                    childRange.setStart(node, 0);
                    childRange.setEndBefore(firstItem);
                    removeRangeContents(childRange);
                    childRange.setStartAfter(lastItem);
                    childRange.setEnd(node, BoundaryPoint.getMaxOffset(node));
                    removeRangeContents(childRange);
                } else {
                    removeRangeContents(new BoundaryContainer(node));
                }
            }
        }
    }

    /**
     * Formats the item unless the mode is 1; EditRootCleanup runs on it in every case.
     */
    private void cleanupItemRoot(Node node) {
        if (node != null) {
            int mode = formatRuleList.determineMode(8);
            if (mode != 1) {
                applyElementFormats(node, mode, 8);
            }
            prepareEditRootCleanup();
            editRootCleanup.setEditRoot(node);
            editRootCleanup.performEditOperation();
        }
    }

    /**
     * Formats the table, then deletes it whole when it has no rows left.
     */
    private void cleanupTableNode(Node node) {
        if (node != null) {
            int mode = formatRuleList.determineMode(9);
            if (mode != 1) {
                applyElementFormats(node, mode, 9);
                if (tableToolkit.getFirstRow(node) == null) {
                    removeRangeContents(new BoundaryContainer(node));
                }
            }
        }
    }

    /**
     * Formats the row and removes content between, before and after its cells. A row with no cells
     * is deleted whole.
     */
    private void cleanupTableRowNode(Node node) {
        if (node != null) {
            int mode = formatRuleList.determineMode(10);
            if (mode != 1) {
                applyElementFormats(node, mode, 10);
                Node firstCell = tableToolkit.getFirstCell(node);
                Node lastCell = tableToolkit.getLastCell(node);
                if ((firstCell != null) && (lastCell != null)) {
                    Node cell = firstCell;
                    Node nextCell;
                    while (cell != null) {
                        nextCell = tableToolkit.getNextCell(cell);
                        if (nextCell != null) {
                            BoundaryContainer gap = new BoundaryContainer();
                            gap.setStartAfter(cell);
                            gap.setEndBefore(nextCell);
                            removeRangeContents(gap);
                        }
                        cell = nextCell;
                    }
                    BoundaryContainer childRange = new BoundaryContainer();
                    childRange.setStart(node, 0);
                    childRange.setEndBefore(firstCell);
                    removeRangeContents(childRange);
                    childRange.setStartAfter(lastCell);
                    childRange.setEnd(node, BoundaryPoint.getMaxOffset(node));
                    removeRangeContents(childRange);
                } else {
                    removeRangeContents(new BoundaryContainer(node));
                }
            }
        }
    }

    /**
     * Formats the cell unless the mode is 1, then always runs EditRootCleanup on it.
     */
    private void cleanupCellRoot(Node node) {
        if (node != null) {
            int mode = formatRuleList.determineMode(11);
            if (mode != 1) {
                applyElementFormats(node, mode, 11);
            }
            prepareEditRootCleanup();
            editRootCleanup.setEditRoot(node);
            editRootCleanup.performEditOperation();
        }
    }

    /**
     * Formats the caption unless the mode is 1, then always runs EditRootCleanup on it.
     */
    private void cleanupCaptionRoot(Node node) {
        if (node != null) {
            int mode = formatRuleList.determineMode(12);
            if (mode != 1) {
                applyElementFormats(node, mode, 12);
            }
            prepareEditRootCleanup();
            editRootCleanup.setEditRoot(node);
            editRootCleanup.performEditOperation();
        }
    }

    /**
     * Content of no recognised structural kind is deleted outright.
     */
    private void cleanupOther(Range range) {
        if (range != null) {
            removeRangeContents(new BoundaryContainer(range));
        }
    }

    /**
     * Returns the format of the nearest ancestor below rootNode that carries
     * the descriptor's format, or the descriptor's empty format.
     */
    private Format findAncestorFormat(Node fragmentNode, FormatDescriptor formatDescriptor, Node rootNode) {
        // The fragment node itself is checked first, then each ancestor in turn.
        while ((fragmentNode != null) && (fragmentNode != rootNode)) {
            if (formatDescriptor.isSameFormat(fragmentNode)) {
                return formatDescriptor.getFormat(fragmentNode);
            }
            fragmentNode = fragmentNode.getParentNode();
        }
        return formatDescriptor.getEmptyFormat();
    }

    /**
     * Adds to formatChanges, creating it when null, and returns it. Without an iterator, mode 2
     * adds the descriptor's empty format and mode 3 keeps the node's format if it is valid. With
     * an iterator, next(nodeFormat) gives the preferred format. In mode 2 it is added only when it
     * differs from the node's format, or after the empty format when it belongs to another
     * descriptor. In mode 3 it is added if valid. Other modes add nothing.
     */
    private List collectFormatChanges(FormatDescriptor formatDescriptor, FormatIterator formatIterator, Format nodeFormat, List formatChanges, int mode) {
        if (formatIterator == null) {
            if (mode == 2) {
                if (formatChanges == null) {
                    formatChanges = newFormatList();
                }
                formatChanges.add(formatDescriptor.getEmptyFormat());
            } else if (mode == 3) {
                if (nodeFormat.isValid()) {
                    if (formatChanges == null) {
                        formatChanges = newFormatList();
                    }
                    formatChanges.add(nodeFormat);
                }
            }
        } else {
            Format preferredFormat = formatIterator.next(nodeFormat);
            if (preferredFormat != null) {
                if (mode == 2) {
                    // Example: node format F1 with a preferred F2 of the same descriptor adds
                    // [F2]; a preferred format equal to F1 adds nothing.
                    if (formatDescriptor.equals(preferredFormat.getFormatDescriptor())) {
                        if (!preferredFormat.equals(nodeFormat)) {
                            if (formatChanges == null) {
                                formatChanges = newFormatList();
                            }
                            formatChanges.add(preferredFormat);
                        }
                    } else {
                        if (formatChanges == null) {
                            formatChanges = newFormatList();
                        }
                        // For a format of another descriptor, this descriptor's empty format goes
                        // first, then the preferred one.
                        formatChanges.add(formatDescriptor.getEmptyFormat());
                        formatChanges.add(preferredFormat);
                    }
                } else if (mode == 3) {
                    if (preferredFormat.isValid()) {
                        if (formatChanges == null) {
                            formatChanges = newFormatList();
                        }
                        formatChanges.add(preferredFormat);
                    }
                }
            }
        }
        return formatChanges;
    }

    private List newFormatList() {
        return new ArrayList();
    }

    /**
     * Only element nodes are formatted. formats is cleared in finally, so a failure leaves no
     * entries behind for the next node.
     */
    private void applyElementFormats(Node element, int mode, int nodeType) {
        if ((element != null) && (element.getNodeType() == Node.ELEMENT_NODE)) {
            try {
                collectElementFormats(element, nodeType, mode);
                if (mode == 3) {
                    DOMToolkit.removeAllAttributes(element);
                }
                int formatCount = formats.size();
                if (formatCount > 0) {
                    prepareElementFormatting();
                    elementFormatting.setElement((Element) element);
                    for (int i = 0; i < formatCount; i++) {
                        elementFormatting.setFormat((Format) formats.get(i));
                        elementFormatting.performEditOperation();
                    }
                }
            } finally {
                formats.clear();
            }
        }
    }

    /**
     * Appends directly to the shared formats list; the return value of collectFormatChanges can be
     * ignored because formats is never null.
     */
    private void collectElementFormats(Node element, int nodeType, int mode) {
        if ((element != null) && (element.getNodeType() == Node.ELEMENT_NODE)) {
            int ruleCount = formatRuleList.getFormatRuleCount(nodeType);
            for (int i = 0; i < ruleCount; i++) {
                FormatRule rule = formatRuleList.getFormatRule(i, nodeType);
                if (rule != null) {
                    FormatDescriptor formatDescriptor = rule.getDescriptor();
                    if (formatDescriptor != null) {
                        collectFormatChanges(formatDescriptor, rule.getIterator(), formatDescriptor.getFormat(element), formats, mode);
                    }
                }
            }
        }
    }

    /**
     * Collapsed or null ranges are skipped. Deletion runs with type 2 while RangeDeletionExt
     * gathers replaced elements and marker comments. Each gathered node is then inserted at the
     * range's start position, read again on every pass.
     */
    private void removeRangeContents(Range range) {
        if ((range != null) && (!range.getCollapsed())) {
            prepareRangeDeletion();
            rangeDeletion.setType(2);
            rangeDeletion.setRange(range);
            rangeDeletion.performEditOperation();
            // reinsert the nodes that were kept aside during deletion
            List nodes = rangeDeletion.nodeList;
            int count = nodes.size();
            if (count > 0) {
                prepareChildInsertion();
                for (int i = 0; i < count; i++) {
                    childInsertion.setPosition(range.getStartContainer(), range.getStartOffset());
                    childInsertion.setNode((Node) nodes.get(i));
                    childInsertion.performEditOperation();
                }
            }
        }
    }

    /**
     * Uses CaretContextInfo as this operation's default caret update.
     */
    protected CaretUpdate createDefaultCaretUpdate() {
        return new CaretContextInfo();
    }

    private void prepareEdit() {
    }

    /**
     * Drops the toolkits cached for one run and empties the working lists. Sub-operations are kept
     * so later runs reuse them.
     */
    private void resetState() {
        kit = null;
        inlineToolkit = null;
        blockToolkit = null;
        listToolkit = null;
        tableToolkit = null;
        blockIterator = null;
        if (formats != null) {
            formats.clear();
        }
        if (fragments != null) {
            fragments.clear();
        }
        if (editBoundaries != null) {
            editBoundaries.clear();
        }
    }

    /**
     * Restores editBoundaries to hold only this operation's own boundary list, if there is one.
     */
    private void resetBoundaries() {
        editBoundaries.clear();
        List rangeList = getBoundaryContainerList();
        if (rangeList != null) {
            editBoundaries.add(rangeList);
        }
    }

    /**
     * Created once with the kit current at that time and the shared editBoundaries. The read-only
     * flag is refreshed on every call so it follows this operation's setting.
     */
    private void preparTextSplit() {
        if (textSplit == null) {
            textSplit = new TextSplit(kit);
            textSplit.setBoundaryContainerList(editBoundaries);
        }
        textSplit.setIgnoreReadOnly(getIgnoreReadOnly());
    }

    private void preparePathIsolation() {
        if (pathIsolation == null) {
            pathIsolation = new PathIsolation(kit);
            pathIsolation.setBoundaryContainerList(editBoundaries);
            // Set once at creation, so the ancestor passed in removeAncestorsUpTo is never itself
            // isolated.
            pathIsolation.setExcludeAncestor(true);
        }
        pathIsolation.setIgnoreReadOnly(getIgnoreReadOnly());
    }

    private void prepareNodeCutting() {
        if (nodeCutting == null) {
            nodeCutting = new NodeCutting(kit);
            nodeCutting.setBoundaryContainerList(editBoundaries);
        }
        nodeCutting.setIgnoreReadOnly(getIgnoreReadOnly());
    }

    private void prepareInlineFormatting() {
        if (inlineFormatting == null) {
            inlineFormatting = new InlineFormatting(kit);
            inlineFormatting.setBoundaryContainerList(editBoundaries);
        }
        inlineFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
    }

    private void prepareRangeDeletion() {
        if (rangeDeletion == null) {
            rangeDeletion = new RangeDeletionExt(kit);
            rangeDeletion.setBoundaryContainerList(editBoundaries);
        }
        rangeDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
    }

    private void prepareChildInsertion() {
        if (childInsertion == null) {
            childInsertion = new ChildInsertion(kit);
            childInsertion.setBoundaryContainerList(editBoundaries);
        }
        childInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
    }

    private void prepareBlockFormatting() {
        if (blockFormatting == null) {
            blockFormatting = new BlockFormatting(kit);
            blockFormatting.setBoundaryContainerList(editBoundaries);
        }
        blockFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
    }

    private void prepareElementFormatting() {
        if (elementFormatting == null) {
            elementFormatting = new ElementFormatting(kit);
            elementFormatting.setBoundaryContainerList(editBoundaries);
        }
        elementFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
    }

    private void prepareLineBreakCleanup() {
        if (lineBreakCleanup == null) {
            lineBreakCleanup = new LineBreakCleanup(kit);
            lineBreakCleanup.setBoundaryContainerList(editBoundaries);
            // The mode is set only when the instance is first created and is not reset on later
            // calls.
            lineBreakCleanup.setMode(2);
        }
        lineBreakCleanup.setIgnoreReadOnly(getIgnoreReadOnly());
    }

    private void prepareEditRootCleanup() {
        if (editRootCleanup == null) {
            editRootCleanup = new EditRootCleanup(kit);
            editRootCleanup.setBoundaryContainerList(editBoundaries);
        }
        editRootCleanup.setIgnoreReadOnly(getIgnoreReadOnly());
        // The recorder is refreshed on each call, like the read-only flag, so EditRootCleanup
        // always uses this operation's current recorder.
        editRootCleanup.setRecorder(getRecorder());
    }

    /**
     * Range deletion that collects replaced elements and clipboard fragment
     * marker comments from fully selected content so they can be reinserted.
     */
    final class RangeDeletionExt
            extends RangeOperation {

        /**
         * Nodes set aside during the latest deletion; cleared at the start of each run and read by
         * removeRangeContents.
         */
        public ArrayList nodeList = new ArrayList();

        public RangeDeletionExt(XMLEditorKit editorKit) {
            super(editorKit);
        }

        public void performEditOperation() {
            nodeList.clear();
            super.performEditOperation();
        }

        /**
         * Collects before the superclass deletes, while the node's subtree is still intact.
         */
        protected void deleteFullySelected(Node node) {
            collectReplacedNodes(node, nodeList);
            super.deleteFullySelected(node);
        }

        /**
         * Depth-first search. A matching node is added and its children are not searched, so a
         * replaced element inside another one is carried along through the outer node.
         */
        private void collectReplacedNodes(Node node, ArrayList replacedNodes) {
            if (node != null) {
                switch (node.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        if (getEditorKit().isReplacedElement(node)) {
                            replacedNodes.add(node);
                            return;
                        }
                        break;
                    case Node.COMMENT_NODE: {
                        String s = node.getNodeValue();
                        // The match ignores case and needs a non-null comment value.
                        if ((s != null) && (s.equalsIgnoreCase("StartFragment") || s.equalsIgnoreCase("EndFragment"))) {
                            replacedNodes.add(node);
                            return;
                        }
                        break;
                    }
                    default:
                        break;
                }
                Node child = node.getFirstChild();
                while (child != null) {
                    collectReplacedNodes(child, replacedNodes);
                    child = child.getNextSibling();
                }
            }
        }
    }
}
