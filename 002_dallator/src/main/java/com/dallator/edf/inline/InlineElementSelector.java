/*
 * Turns a selection list of per-block fragment lists into a list of DOM nodes. For each examined
 * fragment it resolves a node in two ways: first the toolkit's element reference node, which must
 * be a non-comment element and pass the format filter; then the toolkit's same-format search. The
 * selection mode decides which fragments are examined: the first fragment of the first block, all
 * fragments of a lone block that must agree on one node, or every fragment of every block.
 * Resolved nodes gather in an insertion-ordered set kept as instance state, which transform
 * empties in its finally block on every exit.
 */
package com.dallator.edf.inline;

import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementListTransform;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatBase;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import java.util.LinkedHashSet;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class InlineElementSelector implements ElementListTransform
{
  /**
   * Values for selectionMode; NONE_FLAG, or any unlisted value, matches no case in transform,
   * which then returns null.
   */
  public static final int NONE_FLAG = 0;
  public static final int FIRST_FLAG = 1;
  public static final int COLLAPSED_FLAG = 2;
  public static final int ALL_FLAG = 3;

  private InlineToolkit inlineToolkit;
  private FormatBase formatFilter;
  private int selectionMode = COLLAPSED_FLAG;
  /**
   * When true, a collapsed caret is resolved from the content around it rather than from the empty
   * range itself.
   */
  private boolean collapsedAllowed = true;
  private boolean formatFallback = true;
  /**
   * If both this and formatFallback are false, resolveRangeNode finds nothing and transform always
   * returns null.
   */
  private boolean elementFallback = true;
  /**
   * Keeps first-seen order and drops repeats, so a node reached by several fragments appears once.
   */
  private LinkedHashSet resultNodes;

  public InlineElementSelector()
  {
    super();
  }


  public InlineElementSelector(InlineToolkit inlineToolkit)
  {
    super();
    setInlineToolkit(inlineToolkit);
  }


  public void setInlineToolkit(InlineToolkit inlineToolkit)
  {
    this.inlineToolkit = inlineToolkit;
  }


  public InlineToolkit getInlineToolkit()
  {
    return inlineToolkit;
  }


  public void setFormatFilter(FormatBase formatFilter)
  {
    this.formatFilter = formatFilter;
  }


  public FormatBase getFormatFilter()
  {
    return formatFilter;
  }


  public void setSelectionMode(int selectionMode)
  {
    this.selectionMode = selectionMode;
  }


  public int getSelectionMode()
  {
    return selectionMode;
  }


  public void setCollapsedAllowed(boolean collapsedAllowed)
  {
    this.collapsedAllowed = collapsedAllowed;
  }


  public boolean isCollapsedAllowed()
  {
    return collapsedAllowed;
  }


  public void setFormatFallback(boolean formatFallback)
  {
    this.formatFallback = formatFallback;
  }


  public boolean isFormatFallback()
  {
    return formatFallback;
  }


  public void setElementFallback(boolean elementFallback)
  {
    this.elementFallback = elementFallback;
  }


  public boolean isElementFallback()
  {
    return elementFallback;
  }


  @Override
  public SelectionListModel transform(SelectionListModel list)
  {
    // Without a list or a toolkit there is nothing to resolve.
    if ((list == null) || (inlineToolkit == null))
      return null;

    try
    {
      int size = list.getSize();

      if (size > 0)
      {
        Range range;
        BlockRange block;
        Node node;

        switch (selectionMode)
        {

          case FIRST_FLAG:
          {
            // Every list element is expected to be a BlockFragmentList, and every fragment in it a
            // CaretRange.
            BlockFragmentList block0 = (BlockFragmentList) list.getElementAt(0);

            if (!block0.isEmpty())
            {
              range = (CaretRange) block0.get(0);
              block = block0.getBlock();

              // add node
              node = resolveNode(range, block);
              if (node != null)
              {
                addResultNode(node);
              }
            }
          }
          break;

          case COLLAPSED_FLAG:
          {
            // This mode acts only on a single-block list; two or more blocks leave the set empty
            // and yield null.
            if (size == 1)
            {
              BlockFragmentList block0 = (BlockFragmentList) list.getElementAt(0);
              block = block0.getBlock();
              int fragmentSize = block0.size();

              for (int i = 0; i < fragmentSize; i++)
              {
                // check fragment
                range = (CaretRange) block0.get(i);

                // add node
                node = resolveNode(range, block);
                if (node != null)
                {
                  // The first node starts the set, and matching nodes are accepted again. A
                  // different node clears the set and stops, so the result is null unless every
                  // resolved fragment agrees. Fragments that resolve to null are skipped and do
                  // not break agreement. For example, the sequence A, null, A yields [A], while A
                  // then B yields null.
                  if ((resultNodes == null) || resultNodes.isEmpty() || resultNodes.contains(node))
                  {
                    addResultNode(node);
                  }
                  else
                  {
                    resultNodes.clear();
                    break;
                  }
                }
              }
            }
          }
          break;

          case ALL_FLAG:
          {
            // Every fragment of every block is resolved, and nodes shared between fragments are
            // kept once by the set.
            for (int i = 0; i < size; i++)
            {
              BlockFragmentList block0 = (BlockFragmentList) list.getElementAt(i);
              block = block0.getBlock();
              int fragmentSize = block0.size();

              for (int j = 0; j < fragmentSize; j++)
              {
                // check fragment
                range = (CaretRange) block0.get(j);

                // add node
                node = resolveNode(range, block);
                if (node != null)
                {
                  addResultNode(node);
                }
              }
            }
          }
          break;
        }

        if ((resultNodes != null) && !resultNodes.isEmpty())
        {
          // The new list carries the source list's selection descriptor.
          return new DefaultElementList(resultNodes, list.getSelectionDescriptor());
        }
      }
    }
    finally
    {
      // Runs on every exit, including exceptions, so the next call starts with an empty set.
      if (resultNodes != null)
      {
        resultNodes.clear();
      }
    }

    return null;
  }


  private Node resolveNode(Range fragment, BlockRange block)
  {
    // Tries the content just before the caret first and uses the content after it only if the
    // backward side resolves to nothing.
    if (collapsedAllowed && fragment.getCollapsed())
    {
      Node backwardNode = fragment.getStartContainer();
      int backwardOffset = fragment.getStartOffset();
      Range backwardFragment = block.getRangeBackward(backwardNode, backwardOffset);

      Node node = resolveRangeNode(block, backwardFragment);
      if (node != null)
      {
        return node;
      }
      else
      {
        Range forwardFragment = block.getRangeForward(backwardNode, backwardOffset);
        return resolveRangeNode(block, forwardFragment);
      }
    }
    else
    {
      // Non-collapsed fragments, or any fragment when collapsedAllowed is false, are resolved as
      // given.
      return resolveRangeNode(block, fragment);
    }
  }


  private final Node resolveRangeNode(BlockRange block, Range fragment)
  {
    if ((block != null) && (fragment != null))
    {
      if (elementFallback)
      {
        Node result = inlineToolkit.determineElementRefNode(fragment);

        // The reference node counts only if it is an element and not a comment node.
        if (DomUtil.isElement(result) && !inlineToolkit.getEditorKit().getCommentToolkit().isCommentNode(result))
        {
          // A null format filter accepts any element.
          if ((formatFilter == null) || formatFilter.matches(result))
          {
            return result;
          }
        }
      }

      if (formatFallback)
      {
        // Reached when the element path is off or found no match; formatFilter, possibly null, is
        // passed on to the toolkit.
        Node result = inlineToolkit.getNodeWithSameFormat(fragment, block, formatFilter);

        if (result != null)
        {
          return result;
        }
      }
    }

    return null;
  }


  private final void addResultNode(Node node)
  {
    if (resultNodes == null)
    {
      resultNodes = new LinkedHashSet();
    }

    resultNodes.add(node);
  }
}
