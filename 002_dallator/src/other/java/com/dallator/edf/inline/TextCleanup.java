/*
 * Merges runs of adjacent text-node siblings around a given text node, or around both boundaries
 * of a range, passing each pairwise merge to a TextMerge created on first use. Merging is confined
 * to the anchor, or to the block when no anchor is set. Unless the operation is silent, a
 * restricted target is skipped. For each target, the farthest preceding text sibling absorbs all
 * text siblings after it; when there is none, the farthest following sibling absorbs those before
 * it. The block's two flags are saved before merging and written back afterwards.
 */
package com.dallator.edf.inline;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.nodeedit.TextMerge;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Merges the text nodes that are adjacent siblings of a given text node, or of
 * the text nodes at the boundaries of a given range. Unless the operation is
 * silent, restricted text nodes within the boundary are not merged.
 */
public class TextCleanup extends EditOperation
{

    private BlockRange block;

    private CharacterData textNode;

    private Range range;

    private CaretRange anchor;

    private TextMerge textMerger;

    /**
     * Limit that applies during one doEdit: the anchor if set, otherwise the block. When neither
     * is set it is null, and any text sibling may then merge.
     */
    private CaretRange boundary;

    /**
     * Items for TextMerge: the getItems result, then the anchor, then the range. The list is
     * rebuilt in place for each doEdit.
     */
    private ArrayList targets;

    // Constructors

    /**
     * No argument constructor without default editor kit.
     */

    public TextCleanup()
    {
        this(null);
    }


    /**
     * Constructor with default editor kit.
     */

    public TextCleanup(XMLEditorKit kit)
    {
        super(kit, "Text Cleanup");
    }

    // Property access methods

    public void setBlock(BlockRange block)
    {
        this.block = block;
    }


    public BlockRange getBlock()
    {
        return block;
    }


    public void setTextNode(CharacterData node)
    {
        this.textNode = node;
        // The text node and the range are alternatives; setting either one clears the other.
        this.range = null;
    }


    public CharacterData getTextNode()
    {
        return textNode;
    }


    public void setRange(Range range)
    {
        this.range = range;
        this.textNode = null;
    }


    public Range getRange()
    {
        return range;
    }

    /**
     * Limits merging to text nodes within the given range. Without an anchor
     * the block is used.
     */
    public void setAnchor(CaretRange boundary)
    {
        this.anchor = boundary;
    }


    public CaretRange getAnchor()
    {
        return anchor;
    }


    @Override
    public void setEditorKit(XMLEditorKit kit)
    {
        super.setEditorKit(kit);
        // Keeps a merger built with an earlier kit in step with this operation.
        if (textMerger != null)
        {
            textMerger.setEditorKit(kit);
        }
    }

    // Editing

    /**
     * Merges the text siblings adjacent to the target text node, or to the
     * text nodes at the boundaries of the range.
     *
     * @see #setTextNode
     * @see #setRange
     */

    @Override
    public void doEdit()
    {
        prepare();
        try
        {
            if (anchor != null)
            {
                boundary = anchor;
            }
            else
            {
                boundary = block;
            }
            // Both flags are read before the block's suspension is changed and are written back
            // after merging. They are not touched when the block is null.
            byte saveFlagA = 0;
            byte saveFlagB = 0;
            if (block != null)
            {
                saveFlagA = block.getFlagA();
                saveFlagB = block.getFlagB();
                block.setSuspended(false);
            }
            if (range != null)
            {
                // Both boundary text nodes are looked up before any merge starts, because the
                // first merge can change the nodes around the end boundary.
                CharacterData startText = textAtBoundary(range.getStartContainer(), range
                        .getStartOffset());
                CharacterData endText = textAtBoundary(range.getEndContainer(), range
                        .getEndOffset());
                collectTargets();
                targets.add(range);
                cleanTextNode(startText);
                cleanTextNode(endText);
            }
            else
                if (textNode != null)
                {
                    collectTargets();
                    cleanTextNode(textNode);
                }
            if (block != null)
            {
                block.setFlagA(saveFlagA);
                block.setFlagB(saveFlagB);
            }
        }
        finally
        {
            clearState();
        }
    }


    private void cleanTextNode(CharacterData target)
    {
        // A null boundary skips both the containment test and the restriction test.
        if ((boundary == null) || (DomDisplayUtils.isWithin(boundary, target)
                && (isSilent() || !getEditorKit().isRestrictedNode(target, false, CssFlagMatcher.RESTRICTION_FLAG))))
        {
            // Example: for siblings T1, T2, target T3 and T4, all text inside the boundary, T1 is
            // found and T2, T3 and T4 are merged into it one at a time. For T3, T4 and T5 with
            // nothing before T3, T5 is found and T4 and then T3 are merged into it.
            CharacterData first = findFirstSibling(target);
            if (first != null)
            {
                mergeSiblings(first, true);
            }
            else
            {
                CharacterData last = findLastSibling(target);
                if (last != null)
                {
                    mergeSiblings(last, false);
                }
            }
        }
    }


    private CharacterData findFirstSibling(CharacterData child)
    {
        // Returns the farthest previous sibling in an unbroken run of mergeable nodes, or null
        // when the immediate previous sibling is not mergeable.
        CharacterData node = null;
        if (child != null)
        {
            Node sibling = child.getPreviousSibling();
            while (isMergeable(sibling))
            {
                node = (CharacterData)sibling;
                sibling = sibling.getPreviousSibling();
            }
        }
        return node;
    }


    private CharacterData findLastSibling(CharacterData child)
    {
        CharacterData node = null;
        if (child != null)
        {
            Node sibling = child.getNextSibling();
            while (isMergeable(sibling))
            {
                node = (CharacterData)sibling;
                sibling = sibling.getNextSibling();
            }
        }
        return node;
    }


    private void mergeSiblings(CharacterData child, boolean forward)
    {
        // Nodes without a parent are left alone.
        if ((child != null) && (child.getParentNode() != null))
        {
            if (!forward)
            {
                // Merge the preceding text siblings with this node.
                Node sibling = child.getPreviousSibling();
                while (isMergeable(sibling))
                {
                    // The next sibling is read before the merge, so the walk does not depend on
                    // the links after TextMerge edits the tree.
                    Node next = sibling.getPreviousSibling();
                    // In backward mode each preceding sibling is passed as first and the kept node
                    // as second, with forward false.
                    recordMerge((CharacterData)sibling, child, false);
                    sibling = next;
                }
            }
            else
            {
                // Merge the following text siblings into this node.
                Node sibling = child.getNextSibling();
                while (isMergeable(sibling))
                {
                    Node next = sibling.getNextSibling();
                    recordMerge(child, (CharacterData)sibling, true);
                    sibling = next;
                }
            }
        }
    }


    private boolean isMergeable(Node node)
    {
        // When there is no boundary, any text node qualifies.
        return DomUtil.isTextNode(node)
                && ((boundary == null) || DomDisplayUtils.isWithin(boundary, node));
    }


    private void recordMerge(CharacterData first, CharacterData second, boolean forward)
    {
        ensureTextMerger();
        textMerger.setFirst(first);
        textMerger.setSecond(second);
        textMerger.setForward(forward);
        textMerger.doEdit();
    }


    private CharacterData textAtBoundary(Node node, int offset)
    {
        // Prefers the text node just before the boundary point, then the one just after it;
        // returns null when neither is text.
        Node bn = BoundaryPoint.nodeBefore(node, offset);
        if (DomUtil.isTextNode(bn))
        {
            return (CharacterData)bn;
        }
        Node an = BoundaryPoint.nodeAfter(node, offset);
        if (DomUtil.isTextNode(an))
        {
            return (CharacterData)an;
        }
        return null;
    }

    // Internal implementation methods.

    private void prepare()
    {}


    private void clearState()
    {
        boundary = null;
        if (targets != null)
        {
            targets.clear();
        }
    }


    private void collectTargets()
    {
        // Once created, the same list object is reused.
        if (targets == null)
        {
            targets = new ArrayList();
        }
        else
        {
            targets.clear();
        }
        List items = getItems();
        if (items != null)
        {
            targets.add(items);
        }
        if (anchor != null)
        {
            targets.add(anchor);
        }
    }


    private void ensureTextMerger()
    {
        if (textMerger == null)
        {
            // Built with the kit current at first use and with targets as its items, and runs
            // silently.
            textMerger = new TextMerge(getEditorKit());
            textMerger.setItems(targets);
            textMerger.setSilent(true);
        }
    }

}
