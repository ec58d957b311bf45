/*
 * Merges an inline element with the neighbouring inline siblings that canMerge accepts, acting
 * either on one element or on the elements found at both ends of a DOM Range. doEdit fixes the
 * scope, suspends block tracking and calls processElement, which takes the leftmost mergeable
 * sibling as base and walks forward, or failing that the rightmost and walks backward. Each step
 * goes through one reused InlineMover; the first or last child taken from each absorbed sibling is
 * then given to TextCleanup if it is text, or processed again if it is an element. A single ranges
 * list is shared with both helpers and refilled before each step.
 */
package com.dallator.edf.inline;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.nodeedit.InlineMover;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Merge an inline element, or the elements at the boundaries of a range, with
 * adjacent mergeable inline siblings and clean up the moved content.
 *
 */
public class InlineElementCleanup extends EditOperation
{
    private BlockRange block;
    private Element element;
    private Range range;
    private CaretRange fragment;

    /**
     * Taken from getEditorKit at the start of doEdit and nulled in endCleanup, so the private
     * helpers that read it work only inside doEdit.
     */
    private XMLEditorKit kit;

    /**
     * Limits which nodes may be merged; it is null, meaning no limit, only when neither fragment
     * nor block is set.
     */
    private CaretRange scope;
    /**
     * Handed by reference to the mover and text cleaner when they are created; collectRanges
     * clears and refills this same object, so both helpers see its current contents.
     */
    private ArrayList ranges;

    /**
     * Both helpers are created lazily with the kit of the first doEdit that needs them;
     * setEditorKit keeps them in step afterward.
     */
    private InlineMover inlineMover;
    private TextCleanup textCleaner;


    /**
     * Create an empty InlineElementCleanup object.
     */
    public InlineElementCleanup()
    {
        this(null);
    }


    /**
     * Create an InlineElementCleanup object with an editor kit.
     */
    public InlineElementCleanup(XMLEditorKit kit)
    {
        super(kit, "Inline Element Cleanup");
    }


    // ------------------ Public methods ------------------//

    /**
     * Set the block.
     *
     * @param block the block
     */
    public void setBlock(BlockRange block)
    {
        this.block = block;
    }


    /**
     * Get the block.
     *
     * @return BlockRange the block
     */
    public BlockRange getBlock()
    {
        return block;
    }


    /**
     * Set the element whose inline content should be cleaned up.
     *
     * @param element specifies which inline element should be cleaned up.
     * @see Element
     */
    public void setElement(Element element)
    {
        // Element and range exclude each other, so doEdit acts on at most one of them.
        this.element = element;
        this.range = null;
    }


    /**
     * Get the element.
     *
     * @return Element the element
     */
    public Element getElement()
    {
        return element;
    }


    /**
     * Set the range to clean up.
     *
     * @param range the range
     */
    public void setRange(Range range)
    {
        this.range = range;
        this.element = null;
    }


    /**
     * Get the range.
     *
     * @return Range the range
     */
    public Range getRange()
    {
        return range;
    }


    /**
     * Set the fragment to cleanup.
     *
     * @param fragment a fragment specifying which range to cleanup
     * @see CaretRange
     */
    public void setFragment(CaretRange fragment)
    {
        this.fragment = fragment;
    }


    /**
     * Get the fragment.
     *
     * @return CaretRange the fragment
     */
    public CaretRange getFragment()
    {
        return fragment;
    }


    /**
     * Set the editor kit.
     *
     * @param editorKit
     */
    @Override
    public void setEditorKit(XMLEditorKit editorKit)
    {
        super.setEditorKit(editorKit);
        if (inlineMover != null)
        {
            inlineMover.setEditorKit(editorKit);
        }
        if (textCleaner != null)
        {
            textCleaner.setEditorKit(editorKit);
        }
    }


    /**
     * Do the edit.
     */
    @Override
    public void doEdit()
    {
        beginCleanup();
        try
		{
            kit = this.getEditorKit();
            if (fragment != null)
            {
                scope = fragment;
            }
            else
            {
                scope = block;
            }
            byte flags;
            byte mode;
            if (block != null)
            {
                // Flags and mode are saved before tracking is switched off and written back after
                // the merge, so the block ends with the values it started with.
                flags = block.getFlags();
                mode = block.getMode();
                block.setTracking(false);
            }
            else
            {
                flags = 0;
                mode = 0;
            }
            if (range != null)
            {
                // Each end resolves to its own element; when both give the same element it is
                // processed twice.
                Element start = findContainerElement(range.getStartContainer(), range.getStartOffset());
                Element end = findContainerElement(range.getEndContainer(), range.getEndOffset());
                processElement(start);
                processElement(end);
            }
            else if (element != null)
            {
                processElement(element);
            }
            if (block != null)
            {
                block.setFlags(flags);
                block.setMode(mode);
            }
        }
        finally
		{
            // Runs even if a merge throws, leaving kit and scope null afterward.
            endCleanup();
        }
    }


    /**
     * Merge an inline element with its mergeable siblings.
     */
    private void processElement(Node n)
    {
        // Nothing happens unless n is an inline, non-replaced element inside the scope and, when
        // not silent, not restricted.
        if (DomUtil.isElement(n))
        {
            if (kit.isInline(n))
            {
                if (scope == null || DomDisplayUtils.containsNode(scope, n))
                {
                    if (!kit.isReplacedElement(n))
                    {
                        if (isSilent() || !kit.isRestrictedNode(n, false, CssFlagMatcher.RESTRICTED_FLAG))
                        {
                            // For <b>1</b><b>2</b><b>3</b> with n the middle b and both neighbours
                            // accepted, the base is the first b and the forward walk hands the
                            // second and third to recordMove; the right side is tried only when
                            // nothing on the left merges.
                            Node nleft = findLeftmostSibling(n);
                            if (nleft != null)
                            {
                                mergeSiblings(nleft, true);
                            }
                            else
                            {
                                Node nright = findRightmostSibling(n);
                                if (nright != null)
                                {
                                    mergeSiblings(nright, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the farthest previous sibling reached while canMerge keeps accepting, or null if the
     * immediate one is rejected.
     */
    private Node findLeftmostSibling(Node n)
    {
        if (n != null)
        {
            Node result = null;
            Node sibling = n.getPreviousSibling();
            while (canMerge(n, sibling))
            {
                result = sibling;
                sibling = sibling.getPreviousSibling();
            }
            return result;
        }
        else
        {
            return null;
        }
    }


    private Node findRightmostSibling(Node n)
    {
        if (n != null)
        {
            Node result = null;
            Node sibling = n.getNextSibling();
            while (canMerge(n, sibling))
            {
                result = sibling;
                sibling = sibling.getNextSibling();
            }
            return result;
        }
        else
        {
            return null;
        }
    }


    private void mergeSiblings(Node n, boolean forward)
    {
        if (n != null && n.getParentNode() != null)
        {
            // Holds the last child of each absorbed sibling on a backward walk, or its first child
            // on a forward one, read before the move; all are cleaned after every move is done.
            ArrayList childNodes = null;
            if (!forward)
            {
                // Keep moving backwards until the merger ends.
                Node a = n.getPreviousSibling();
                while (canMerge(n, a))
                {
                    // The neighbour is read before recordMove so the walk goes on from a's old
                    // position whatever the move does to a.
                    Node prev = a.getPreviousSibling();
                    Node last = a.getLastChild();
                    if (last != null)
                    {
                        if (childNodes == null)
                        {
                            childNodes = new ArrayList();
                        }
                        childNodes.add(last);
                    }
                    // Must run before the first recordMove, because ensureMover hands this list to
                    // the new mover.
                    collectRanges(true);
                    // Backward steps pass a first and n second; forward steps pass n first and a
                    // second.
                    recordMove(a, n, false);
                    a = prev;
                }
            }
            else
            {
                // Keep moving forward until the merger ends.
                Node a = n.getNextSibling();
                while (canMerge(n, a))
                {
                    Node next = a.getNextSibling();
                    Node first = a.getFirstChild();
                    if (first != null)
                    {
                        if (childNodes == null)
                        {
                            childNodes = new ArrayList();
                        }
                        childNodes.add(first);
                    }
                    // Gather the ranges to keep up to date during the move.
                    collectRanges(true);
                    recordMove(n, a, true);
                    a = next;
                }
            }
            // Cleanup moved boundaries.
            if (childNodes != null)
            {
                int size = childNodes.size();
                for (int i = 0;i < size;i++)
                {
                    Node child = (Node) childNodes.get(i);
                    switch (child.getNodeType())
					{
                        case Node.TEXT_NODE:
                            // Refills ranges without the fragment, which goes to the text cleaner
                            // as its anchor instead.
                            collectRanges(false);
                            ensureTextCleaner();
                            textCleaner.setTextNode((CharacterData) child);
                            textCleaner.setBlock(block);
                            textCleaner.setAnchor(fragment);
                            textCleaner.doEdit();
                            break;
                        case Node.ELEMENT_NODE:
                            // An element child is merged with its own siblings in turn, so the
                            // cleanup recurses into nested inline content.
                            processElement(child);
                            break;
                    }
                }
            }
        }
    }


    private boolean canMerge(Node base, Node adjacent)
    {
        boolean recording = isRecording();
        // The adjacent node must be reported adjacent by DomUtil, with the recording state passed
        // along, and be inline, not replaced, not a line break, not generated, inside the scope
        // and, unless silent, not restricted; base itself is not checked.
        return DomUtil.areAdjacent(base, adjacent, recording) && kit.isInline(adjacent)
        && !kit.isReplacedElement(adjacent) && !kit.isLineBreakElement(adjacent)
        && !kit.isGeneratedContent(adjacent)
        && (isSilent() || !kit.isRestrictedNode(adjacent, false, CssFlagMatcher.RESTRICTED_FLAG))
        && (scope == null || DomDisplayUtils.containsNode(scope, adjacent));
    }


    private void recordMove(Node n1, Node n2, boolean forward)
    {
        ensureMover();
        inlineMover.setFirstNode(n1);
        inlineMover.setSecondNode(n2);
        inlineMover.setForward(forward);
        inlineMover.doEdit();
    }


    private Element findContainerElement(Node n, int inlineOffset)
    {
        // The node before the boundary is tried first, then the node after; a text node is swapped
        // for its parent, and null comes back when neither side yields an element.
        Node node = BoundaryPoint.nodeBefore(n, inlineOffset);
        if (DomUtil.isTextNode(node))
        {
            node = node.getParentNode();
        }
        if (DomUtil.isElement(node))
        {
            return (Element) node;
        }
        node = BoundaryPoint.nodeAfter(n, inlineOffset);
        if (DomUtil.isTextNode(node))
        {
            node = node.getParentNode();
        }
        if (DomUtil.isElement(node))
        {
            return (Element) node;
        }
        return null;
    }


    // ----------------------------------------//
    // Operation support functions //
    // ----------------------------------------//

    /**
     * Start a new cleanup.
     */
    private void beginCleanup()
    {
    }


    /**
     * Cleanup.
     */
    private void endCleanup()
    {
        kit = null;
        scope = null;
        if (ranges != null)
        {
            // Cleared rather than dropped, because the mover and text cleaner still hold this
            // list.
            ranges.clear();
        }
    }


    /**
     * Gather required information to perform the merger.
     */
    private void collectRanges(boolean isElement)
    {
        if (ranges == null)
        {
            ranges = new ArrayList();
        }
        else
        {
            ranges.clear();
        }
        List itemList = this.getItems();
        if (itemList != null)
        {
            // The whole items list goes in as one entry, next to the range and, for element moves,
            // the fragment.
            ranges.add(itemList);
        }
        if (range != null)
        {
            ranges.add(range);
        }
        if (isElement && fragment != null)
        {
            ranges.add(fragment);
        }
    }


    /**
     * Ensure we have the inline mover.
     */
    private void ensureMover()
    {
        if (inlineMover == null)
        {
            inlineMover = new InlineMover(kit);
            inlineMover.setItems(ranges);
            inlineMover.setSilent(true);
        }
    }


    /**
     * Ensure we have the cleaner for our single text node.
     */
    private void ensureTextCleaner()
    {
        if (textCleaner == null)
        {
            textCleaner = new TextCleanup(kit);
            textCleaner.setItems(ranges);
            textCleaner.setSilent(true);
        }
    }
}
