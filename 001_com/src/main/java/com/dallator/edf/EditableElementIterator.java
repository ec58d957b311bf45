/*
 * Finds, one at a time, the editable fragments after or before a DOM boundary point, and runs
 * handlers over every such fragment in a range. Fragments are text characters or text runs, plus
 * elements that act as units because of their computed CSS display and float values and their
 * generated content. next and previous answer a text-node start directly; otherwise they position
 * the inner ElementIterator's tree walker, whose nextFragment and previousFragment build a
 * BoundaryContainer through the static forward and backward helpers. The iterate methods chain
 * these calls: each step overwrites the shared fragment container, resumes from that fragment's
 * far edge and hands a clone to the handler. An editor kit must be set first, because it supplies
 * the document root and the styled document.
 */
package com.dallator.edf;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.edf.block.Block;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.inline.InlineFragmentHandler;
import com.dallator.util.css.properties.ReplacedElementProperty;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.TreeWalker;
import com.dallator.xml.core.model.style.StyleResolver;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public final class EditableElementIterator
{
  /**
   * Read by next and previous for the document root and by ElementIterator for computed styles and
   * generated-content checks, so it has to be set before any walk.
   */
  XMLEditorKit editorKit;

  /**
   * Single walker state reused by every next and previous call; each call re-initialises its
   * TreeWalker, so a walk resumes only from the point passed in, never from where the last walk
   * stopped.
   */
  private final ElementIterator elementIterator = new ElementIterator();

  /**
   * Work range of iterate(Block, ...): first set to the requested start and end, then overwritten
   * with its intersection with the block.
   */
  private final BoundaryContainer scratchRange;
  /**
   * Fragment container shared by the iterate methods: each step overwrites it, the following step
   * starts from its end (forward) or start (backward), and handlers only ever receive clones of
   * it.
   */
  private final BoundaryContainer fragment;

  /**
   * Leaves editorKit null, so setEditorKit must follow before next or previous are used.
   */
  public EditableElementIterator()
  {
    scratchRange = new BoundaryContainer();
    fragment = new BoundaryContainer();
  }

  public EditableElementIterator(XMLEditorKit editorKit)
  {
    this();
    setEditorKit(editorKit);
  }

  public void setEditorKit(XMLEditorKit editorKit)
  {
    this.editorKit = editorKit;
  }

  public XMLEditorKit getEditorKit()
  {
    return editorKit;
  }

  /**
   * Forward step from a boundary point with no fragment to reuse and no stop point; a null point
   * yields null.
   */
  public final BoundaryContainer next(BoundaryPoint point, EditableElementConfig config)
  {
    if (point != null) {
      return next(point.getContainer(), point.getOffset(), config, null, null, 0);
    }
    else {
      return null;
    }
  }

  /**
   * Forward step from (node, offset) without a reusable container or a stop point.
   */
  public final BoundaryContainer next(Node node, int offset, EditableElementConfig config)
  {
    return next(node, offset, config, null, null, 0);
  }

  public final BoundaryContainer next(BoundaryPoint point, EditableElementConfig config, BoundaryContainer fragment)
  {
    if (point != null) {
      return next(point.getContainer(), point.getOffset(), config, fragment, null, 0);
    }
    else {
      return null;
    }
  }

  /**
   * Returns the first fragment at or after (node, offset) that config accepts, written into
   * fragment when that is non-null, or null when nothing acceptable lies before the stop point
   * (end, endOffset); a null end means no limit. Other node types, and text offsets outside
   * 0..length, give null.
   */
  public final BoundaryContainer next(Node node, int offset, EditableElementConfig config, BoundaryContainer fragment, Node end, int endOffset)
  {
    if (node != null) {
      switch (node.getNodeType())
      {
      case Node.ELEMENT_NODE:
        // An element start goes straight to the tree walk, bounded by the document root.
        elementIterator.walker.initForwards(node, offset);
        return elementIterator.nextFragment(config, fragment, end, endOffset, editorKit.getDocumentRoot());
      case Node.CDATA_SECTION_NODE:
      case Node.TEXT_NODE:
        // A text start inside the node is answered from the text itself without walking: with
        // fragmentIteration the rest of the node, otherwise the one character after the offset;
        // for "hello" at offset 2 that is 2..5 or 2..3.
        int length = ((CharacterData)node).getLength();
        if (offset >= 0 && offset < length) {
          if (config.fragmentIteration) {
            return forwardTextFragment(node, offset, length, fragment, end, endOffset);
          }
          else {
            return forwardTextFragment(node, offset, offset + 1, fragment, end, endOffset);
          }
        }
        else if (offset == length) {
          // At the end of the text the walk resumes in the parent just after this node: a text
          // node that is child 3 of its parent, at offset == length, restarts the walker at
          // (parent, 4).
          offset = DOMToolkit.indexOf(node) + 1;
          node = node.getParentNode();
          elementIterator.walker.initForwards(node, offset);
          return elementIterator.nextFragment(config, fragment, end, endOffset, editorKit.getDocumentRoot());
        }
      }
    }
    return null;
  }

  public final BoundaryContainer previous(BoundaryPoint point, EditableElementConfig config)
  {
    if (point != null) {
      return previous(point.getContainer(), point.getOffset(), config, null, null, 0);
    }
    else {
      return null;
    }
  }

  public final BoundaryContainer previous(Node node, int offset, EditableElementConfig config)
  {
    return previous(node, offset, config, null, null, 0);
  }

  public final BoundaryContainer previous(BoundaryPoint point, EditableElementConfig config, BoundaryContainer fragment)
  {
    if (point != null) {
      return previous(point.getContainer(), point.getOffset(), config, fragment, null, 0);
    }
    else {
      return null;
    }
  }

  /**
   * Mirror of the forward method: returns the first acceptable fragment ending at or before (node,
   * offset), stopping at (end, endOffset) when end is given.
   */
  public final BoundaryContainer previous(Node node, int offset, EditableElementConfig config, BoundaryContainer fragment, Node end, int endOffset)
  {
    if (node != null) {
      switch (node.getNodeType())
      {
      case Node.ELEMENT_NODE:
        elementIterator.walker.initBackwards(node, offset);
        return elementIterator.previousFragment(config, fragment, end, endOffset, editorKit.getDocumentRoot());
      case Node.CDATA_SECTION_NODE:
      case Node.TEXT_NODE:
        int length = ((CharacterData)node).getLength();
        // Inside the text, fragmentIteration takes everything before the offset, otherwise only
        // the preceding character; for "hello" at offset 3 that is 0..3 or 2..3.
        if (offset > 0 && offset <= length) {
          if (config.fragmentIteration) {
            return backwardTextFragment(node, 0, offset, fragment, end, endOffset);
          }
          else {
            return backwardTextFragment(node, offset - 1, offset, fragment, end, endOffset);
          }
        }
        else if (offset == 0) {
          // At offset 0 the walk resumes in the parent just before this node, at the node's own
          // child index.
          offset = DOMToolkit.indexOf(node);
          node = node.getParentNode();
          elementIterator.walker.initBackwards(node, offset);
          return elementIterator.previousFragment(config, fragment, end, endOffset, editorKit.getDocumentRoot());
        }
      }
    }
    return null;
  }

  /**
   * Iterates elements on the given block.
   *
   * @return without abort, true if the handler stopped the iteration;
   *         with abort, true if fragments were found and the handler accepted all of them.
   */
  public final boolean iterate(Block block, Range range, EditableElementConfig config, InlineFragmentHandler handler, boolean ascending, boolean abort)
  {
    if (range != null) {
      return iterate(block,
                     range.getStartContainer(), range.getStartOffset(),
                     range.getEndContainer(), range.getEndOffset(),
                     config, handler, ascending, abort);
    }
    else {
      return false;
    }
  }

  /**
   * Iterates elements on the given block.
   *
   * @return without abort, true if the handler stopped the iteration;
   *         with abort, true if fragments were found and the handler accepted all of them.
   */
  public boolean iterate(Block block, Node start, int startOffset, Node end, int endOffset, EditableElementConfig config, InlineFragmentHandler handler, boolean ascending, boolean abort)
  {
    // Returns false without calling the handler when block or handler is null, or when the range
    // misses the block.
    if (block != null && handler != null) {
      scratchRange.setAll(start, startOffset, end, endOffset);
      // The intersection is written back into scratchRange, so from here on the range is clipped
      // to the block.
      if (RangeToolkit.intersection(block, scratchRange, scratchRange) != null) {
        if (config == null) {
          // A null config falls back to inline fragments only.
          config = EditableElementConfig.FRAGMENTS_INLINE_ONLY;
        }
        Range fragment;
        // With ascending the walk runs from the clipped end back towards the clipped start using
        // previous, so the handler sees fragments from the end first; otherwise next walks from
        // start to end.
        if (ascending) {
          start = scratchRange.getStartContainer();
          startOffset = scratchRange.getStartOffset();

          // Handle backward iteration
          Node bEnd = scratchRange.getEndContainer();
          int bEndOffset = scratchRange.getEndOffset();

          // The clipped start is the stop point, so no fragment reaches before the block's part of
          // the range.
          fragment = previous(bEnd, bEndOffset, config, this.fragment, start, startOffset);
          if (fragment != null) {
            // First
            if (handler.handleInlineFragment(block, (BoundaryContainer)this.fragment.cloneRange()) ^ abort) {
              return !abort;
            }
            else {
              // Rest
              while ((fragment = previous(this.fragment.getStartContainer(), this.fragment.getStartOffset(),
                                          config, this.fragment, start, startOffset)) != null) {
                if (handler.handleInlineFragment(block, (BoundaryContainer)this.fragment.cloneRange()) ^ abort) {
                  return !abort;
                }
              }
              // Every fragment was handled without a stop: false without abort, true with abort.
              return abort;
            }
          }
        }
        else {
          // Handle forward iteration
          Node fEnd = scratchRange.getEndContainer();
          int fEndOffset = scratchRange.getEndOffset();

          // Forward walk from the clipped start, with the clipped end as stop point.
          fragment = next(scratchRange.getStartContainer(), scratchRange.getStartOffset(), config, this.fragment, fEnd, fEndOffset);
          if (fragment != null) {
            // First
            if (handler.handleInlineFragment(block, (BoundaryContainer)this.fragment.cloneRange()) ^ abort) {
              return !abort;
            }
            else {
              // Rest
              while ((fragment = next(this.fragment.getEndContainer(), this.fragment.getEndOffset(),
                                      config, this.fragment, fEnd, fEndOffset)) != null) {
                if (handler.handleInlineFragment(block, (BoundaryContainer)this.fragment.cloneRange()) ^ abort) {
                  return !abort;
                }
              }
              return abort;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Iterates elements on the given block set.
   *
   * @return true as soon as the iteration of one of the ranges returns true.
   */
  public final boolean iterate(Range[] ranges, EditableElementConfig config, ElementHandler handler, boolean ascending, boolean abort)
  {
    // With ascending the array is visited from the last range to the first, matching the backward
    // walk inside each range. An empty array returns false in both directions, because i starts
    // equal to max.
    if (ranges != null) {
      int i, max, inc;
      if (ascending) {
        i = ranges.length - 1;
        max = -1;
        inc = -1;
      }
      else {
        i = 0;
        max = ranges.length;
        inc = 1;
      }
      while (i != max) {
        // A null element makes iterate(Range, ...) return false, so the loop simply moves on.
        if (iterate(ranges[i], config, handler, ascending, abort)) {
          break;
        }
        else {
          i += inc;
        }
      }
      // True exactly when the loop broke on a range whose iteration returned true.
      return i != max;
    }
    return false;
  }

  /**
   * Iterates elements on the given range.
   *
   * @return without abort, true if the handler stopped the iteration;
   *         with abort, true if elements were found and the handler accepted all of them.
   */
  public final boolean iterate(Range range, EditableElementConfig config, ElementHandler handler, boolean ascending, boolean abort)
  {
    if (range != null) {
      return iterate(range.getStartContainer(), range.getStartOffset(),
                     range.getEndContainer(), range.getEndOffset(),
                     config, handler, ascending, abort);
    }
    return false;
  }

  /**
   * Iterates elements on the given range.
   *
   * @return without abort, true if the handler stopped the iteration;
   *         with abort, true if elements were found and the handler accepted all of them.
   */
  public boolean iterate(Node start, int startOffset, Node end, int endOffset, EditableElementConfig config, ElementHandler handler, boolean ascending, boolean abort)
  {
    // Unlike the block variant, a null config makes this method return false without iterating,
    // and the range is not clipped to any block.
    if (start != null && end != null && config != null && handler != null) {
      BoundaryContainer fragment;
      if (ascending) {
        // Handle backward iteration
        fragment = previous(end, endOffset, config, this.fragment, start, startOffset);
        if (fragment != null) {
          // First
          if (handler.handleElement(this.fragment.cloneRange()) ^ abort) {
            return !abort;
          }
          else {
            // Rest
            while ((fragment = previous(this.fragment.getStartContainer(), this.fragment.getStartOffset(),
                                        config, this.fragment, start, startOffset)) != null) {
              if (handler.handleElement(this.fragment.cloneRange()) ^ abort) {
                return !abort;
              }
            }
            return abort;
          }
        }
      }
      else {
        // Handle forward iteration
        fragment = next(start, startOffset, config, this.fragment, end, endOffset);
        if (fragment != null) {
          // First
          if (handler.handleElement(this.fragment.cloneRange()) ^ abort) {
            return !abort;
          }
          else {
            // Rest
            while ((fragment = next(this.fragment.getEndContainer(), this.fragment.getEndOffset(),
                                    config, this.fragment, end, endOffset)) != null) {
              if (handler.handleElement(this.fragment.cloneRange()) ^ abort) {
                return !abort;
              }
            }
            return abort;
          }
        }
      }
    }
    return false;
  }

  /**
   * Builds the text fragment start..end in node for a forward walk, reusing fragment or allocating
   * one when it is null; returns null when the fragment would run past the stop point.
   */
  static final BoundaryContainer forwardTextFragment(Node node, int start, int end, BoundaryContainer fragment, Node stopNode, int stopOffset)
  {
    // A stop strictly inside the span shortens it: span 0..8 with stop offset 5 in the same node
    // becomes 0..5, which then passes the stop test.
    if (stopNode == node && stopOffset > start && stopOffset < end) { // Within text node
      end = stopOffset;
    }
    // After clipping, the fragment is kept only if comparing the stop point with its end gives
    // zero or more; with no stop node it is always kept.
    if (stopNode == null || BoundaryPoint.compareBoundaryPoints(stopNode, stopOffset, node, end) >= 0) {
      if (fragment == null) {
        fragment = new BoundaryContainer();
      }
      fragment.setStart(node, start);
      fragment.setEnd(node, end);
      fragment.setDirections(true, false);
      return fragment;
    }
    else {
      return null;
    }
  }

  /**
   * Fragment spanning node as one child of its parent, from (parent, i) to (parent, i+1); the stop
   * must not lie before (parent, i+1), and a parentless node yields null.
   */
  static final BoundaryContainer forwardNodeFragment(Node node, BoundaryContainer fragment, Node stopNode, int stopOffset)
  {
    Node parent = node.getParentNode();
    if (parent != null) {
      int index = DOMToolkit.indexOf(node);
      if (stopNode == null || BoundaryPoint.compareBoundaryPoints(stopNode, stopOffset, parent, index + 1) >= 0) {
        if (fragment == null) {
          fragment = new BoundaryContainer();
        }
        fragment.setStart(parent, index);
        fragment.setEnd(parent, index + 1);
        fragment.setDirections(true, false);
        return fragment;
      }
    }
    return null;
  }

  /**
   * Fragment from just before node to (node, 0), which crosses the node's opening edge into its
   * content; the stop must compare at or after (node, 0).
   */
  static final BoundaryContainer forwardContentsFragment(Node node, BoundaryContainer fragment, Node stopNode, int stopOffset)
  {
    if (stopNode == null || BoundaryPoint.compareBoundaryPoints(stopNode, stopOffset, node, 0) >= 0) {
      if (fragment == null) {
        fragment = new BoundaryContainer();
      }
      fragment.setStartBefore(node);
      fragment.setEnd(node, 0);
      fragment.setDirections(true, false);
      return fragment;
    }
    else {
      return null;
    }
  }

  /**
   * Fragment from the node's last offset, as BoundaryPoint.getMaxOffset gives it, out to (parent,
   * i+1), which crosses the node's closing edge; null for a parentless node or a stop before
   * (parent, i+1).
   */
  static final BoundaryContainer forwardEndFragment(Node node, BoundaryContainer fragment, Node stopNode, int stopOffset)
  {
    Node parent = node.getParentNode();
    if (parent != null) {
      int index = DOMToolkit.indexOf(node) + 1;
      if (stopNode == null || BoundaryPoint.compareBoundaryPoints(stopNode, stopOffset, parent, index) >= 0) {
        if (fragment == null) {
          fragment = new BoundaryContainer();
        }
        fragment.setStart(node, BoundaryPoint.getMaxOffset(node));
        fragment.setEnd(parent, index);
        fragment.setDirections(true, false);
        return fragment;
      }
    }
    return null;
  }

  /**
   * Backward counterpart of forwardTextFragment: the span start is clipped to a stop inside it,
   * and the fragment is kept only if its start compares at or after the stop point.
   */
  static final BoundaryContainer backwardTextFragment(Node node, int start, int end, BoundaryContainer fragment, Node stopNode, int stopOffset)
  {
    // For example, span 0..8 with stop offset 3 in the same node becomes 3..8.
    if (stopNode == node && stopOffset > start && stopOffset < end) { // Within text node
      start = stopOffset;
    }
    if (stopNode == null || BoundaryPoint.compareBoundaryPoints(node, start, stopNode, stopOffset) >= 0) {
      if (fragment == null) {
        fragment = new BoundaryContainer();
      }
      fragment.setStart(node, start);
      fragment.setEnd(node, end);
      fragment.setDirections(true, false);
      return fragment;
    }
    else {
      return null;
    }
  }

  /**
   * Same whole-node range as forwardNodeFragment, but the test uses its start (parent, i), since a
   * backward walk approaches the stop from after it.
   */
  static final BoundaryContainer backwardNodeFragment(Node node, BoundaryContainer fragment, Node stopNode, int stopOffset)
  {
    Node parent = node.getParentNode();
    if (parent != null) {
      int index = DOMToolkit.indexOf(node);
      if (stopNode == null || BoundaryPoint.compareBoundaryPoints(parent, index, stopNode, stopOffset) >= 0) {
        if (fragment == null) {
          fragment = new BoundaryContainer();
        }
        fragment.setStart(parent, index);
        fragment.setEnd(parent, index + 1);
        fragment.setDirections(true, false);
        return fragment;
      }
    }
    return null;
  }

  /**
   * Fragment from (parent, i) to (node, 0), crossing the node's opening edge as reached from
   * inside when walking back.
   */
  static final BoundaryContainer backwardBeforeFragment(Node node, BoundaryContainer fragment, Node stopNode, int stopOffset)
  {
    Node parent = node.getParentNode();
    if (parent != null) {
      int index = DOMToolkit.indexOf(node);
      if (stopNode == null || BoundaryPoint.compareBoundaryPoints(parent, index, stopNode, stopOffset) >= 0) {
        if (fragment == null) {
          fragment = new BoundaryContainer();
        }
        fragment.setStart(parent, index);
        fragment.setEnd(node, 0);
        fragment.setDirections(true, false);
        return fragment;
      }
    }
    return null;
  }

  /**
   * Fragment from (node, max offset) to just after node, crossing its closing edge; it needs a
   * parent and a stop that (node, max offset) compares at or after.
   */
  static final BoundaryContainer backwardContentsFragment(Node node, BoundaryContainer fragment, Node stopNode, int stopOffset)
  {
    if (node.getParentNode() != null) {
      int nodeOffset = BoundaryPoint.getMaxOffset(node);
      if (stopNode == null || BoundaryPoint.compareBoundaryPoints(node, nodeOffset, stopNode, stopOffset) >= 0) {
        if (fragment == null) {
          fragment = new BoundaryContainer();
        }
        fragment.setStart(node, nodeOffset);
        fragment.setEndAfter(node);
        fragment.setDirections(true, false);
        return fragment;
      }
    }
    return null;
  } 

  /**
   * Walks the tree from the position its walker was initialised at and stops at the first node
   * config accepts; as an inner class it reads the outer editorKit for computed styles and
   * generated-content checks.
   */
  final class ElementIterator
  {
    /**
     * Positioned by initForwards or initBackwards before each nextFragment or previousFragment
     * call.
     */
    final TreeWalker walker = new TreeWalker();

    /**
     * Lazily created second iterator, used to look ahead inside an inline element with generated
     * content without moving this walker.
     */
    private ElementIterator nested;

    /**
     * Returns null when the kit has no styled document, when the walk reaches null or walkerRoot,
     * or when the chosen helper rejects the fragment against the stop point; such a rejection ends
     * the search rather than moving on.
     */
    final BoundaryContainer nextFragment(EditableElementConfig config, BoundaryContainer fragment, Node stopNode, int stopOffset, Node walkerRoot)
    {
      Node node;
      StyleResolver cssDocument = editorKit.getStyledDocument();
      if (cssDocument != null) {
        node = walker.node;
        walkLoop: while (node != null && node != walkerRoot) {
          switch (node.getNodeType())
          {
          case Node.ELEMENT_NODE:
            ComputedCSSStyleDeclaration cs = cssDocument.getComputedStyle(node);
            // Display and float are compared as numeric codes taken from the computed style.
            short display = cs.getPropertyDeclarationSimple("display").getNumericalStringValue();
            if (display == 1) {
              // Skip the children of this element
              node = walker.next(1); 
              continue walkLoop;
            }
            else {
              short floating = cs.getPropertyDeclarationSimple("float").getNumericalStringValue();
              // Elements whose float code is 166 or 164 yield no fragment here; the walk continues
              // with next(0).
              if (floating != 166 &&
                  floating != 164) {
                switch (display)
                {
                // Code 231: only empty block elements, or replaced ones (those with a
                // replaced-element class string), form a whole-node fragment, each gated by its
                // config flag; other such elements are walked through.
                case 231:
                  if (editorKit.isEmptyBlockElement(node)) {
                    if (config.useEmptyBlockElements) {
                      return forwardNodeFragment(node, fragment, stopNode, stopOffset);
                    }
                  }
                  else if (ReplacedElementProperty.getClassString(cs) != null) {
                    if (config.useReplacedBlockElements) {
                      return forwardNodeFragment(node, fragment, stopNode, stopOffset);
                    }
                  }
                  break;
                // Codes 230, 234 and 236: a replaced element is taken whole; otherwise its
                // generated before and after content decides which fragment the element gives.
                case 230:
                case 234:
                case 236:
                  if (ReplacedElementProperty.getClassString(cs) != null) {
                    if (config.useReplacedInlineElements) {
                      return forwardNodeFragment(node, fragment, stopNode, stopOffset);
                    }
                  }
                  else if (config.useGeneratedInlineElements) { // Generated contents
                    boolean beforeContent = editorKit.isGeneratedContentBeforeInline(node);
                    boolean afterContent = editorKit.isGeneratedContentAfterInline(node);
                    // The walker's last move code decides which edge of the element the walk is
                    // at; codes other than those listed produce nothing here.
                    switch (walker.getLastDirection())
                    {
                    case 3:
                    case 0:
                      if (afterContent && beforeContent) { // Generated before and after
                        return forwardEndFragment(node, fragment, stopNode, stopOffset);
                      }
                      else if (afterContent) { // Generated after content
                        // Only after-content: look inside with the nested iterator, rooted at node
                        // and accepting everything; found content gives the closing-edge fragment,
                        // none gives the whole element. Only before-content in this case produces
                        // nothing.
                        ensureNested();
                        // If we have generated after content, we need to check for nested elements.
                        nested.walker.initForwards(node, 0);
                        // The nested walk may write into fragment, which the helper call that
                        // follows overwrites.
                        if (nested.nextFragment(EditableElementConfig.ALL, fragment, stopNode, stopOffset, node) != null) {
                          // We have nested content.
                          return forwardEndFragment(node, fragment, stopNode, stopOffset);
                        }
                        return forwardNodeFragment(node, fragment, stopNode, stopOffset);
                      }
                      break;
                    case 2:
                    case 1:
                      if (beforeContent && afterContent) { // Generated before and after
                        return forwardContentsFragment(node, fragment, stopNode, stopOffset);
                      }
                      else if (beforeContent || afterContent) {
                        // With exactly one kind of generated content, the nested look-ahead
                        // decides: found content plus before-content gives the opening-edge
                        // fragment, found content with only after-content returns the nested
                        // fragment itself, and no content gives the whole element.
                        ensureNested();
                        // If we have generated content, we need to check for nested elements.
                        nested.walker.initForwards(node, 0);
                        BoundaryContainer nestedFragment = nested.nextFragment(EditableElementConfig.ALL, fragment, stopNode, stopOffset, node);
                        if (nestedFragment != null) {
                          // We have nested content.
                          if (beforeContent) {
                            return forwardContentsFragment(node, fragment, stopNode, stopOffset);
                          }
                          return nestedFragment;
                        }
                        return forwardNodeFragment(node, fragment, stopNode, stopOffset);
                      }
                      break;
                    }
                  }
                }
              }
            }
            break;
          case Node.TEXT_NODE:
          case Node.CDATA_SECTION_NODE:
            int length = ((CharacterData)node).getLength();
            // Empty text nodes are skipped; otherwise the fragment is the whole node or only its
            // first character, depending on fragmentIteration.
            if (length > 0 && config.useTextNodes) {
              if (config.fragmentIteration) {
                return forwardTextFragment(node, 0, length, fragment, stopNode, stopOffset);
              }
              else {
                return forwardTextFragment(node, 0, 1, fragment, stopNode, stopOffset);
              }
            }
            break;
          }
          // next(0) is the ordinary step; next(1) is used only where children are skipped.
          node = walker.next(0);
        }
      }
      return null;
    }

    /**
     * Mirror of nextFragment that walks towards the document start using the backward helpers;
     * text yields the whole node or only its last character.
     */
    final BoundaryContainer previousFragment(EditableElementConfig config, BoundaryContainer fragment, Node stopNode, int stopOffset, Node walkerRoot)
    {
      Node node;
      StyleResolver cssDocument = editorKit.getStyledDocument();
      if (cssDocument != null) {
        node = walker.node;
        walkLoop: while (node != null && node != walkerRoot) {
          switch (node.getNodeType())
          {
          case Node.ELEMENT_NODE:
            ComputedCSSStyleDeclaration cs = cssDocument.getComputedStyle(node);
            short display = cs.getPropertyDeclarationSimple("display").getNumericalStringValue();
            if (display == 1) {
              // Skip the children of this element
              node = walker.previous(1);
              continue walkLoop;
            }
            else {
              short floating = cs.getPropertyDeclarationSimple("float").getNumericalStringValue();
              if (floating != 166 &&
                  floating != 164) {
                switch (display)
                {
                case 231:
                  if (editorKit.isEmptyBlockElement(node)) {
                    if (config.useEmptyBlockElements) {
                      return backwardNodeFragment(node, fragment, stopNode, stopOffset);
                    }
                  }
                  else if (ReplacedElementProperty.getClassString(cs) != null) {
                    if (config.useReplacedBlockElements) {
                      return backwardNodeFragment(node, fragment, stopNode, stopOffset);
                    }
                  }
                  break;
                case 230:
                case 234:
                case 236:
                  if (ReplacedElementProperty.getClassString(cs) != null) {
                    if (config.useReplacedInlineElements) {
                      return backwardNodeFragment(node, fragment, stopNode, stopOffset);
                    }
                  }
                  else if (config.useGeneratedInlineElements) { // Generated contents
                    boolean beforeContent = editorKit.isGeneratedContentBeforeInline(node);
                    boolean afterContent = editorKit.isGeneratedContentAfterInline(node);
                    // The backward walk uses its own last-move codes, 6/0 and 5/4, for the two
                    // edges.
                    switch (walker.getLastDirection())
                    {
                    case 6:
                    case 0:
                      if (beforeContent && afterContent) { // Generated before and after
                        return backwardBeforeFragment(node, fragment, stopNode, stopOffset);
                      }
                      else if (beforeContent) { // Generated before content
                        // Only before-content: the nested look-ahead starts from the element's
                        // end; found content gives the opening-edge fragment, none gives the whole
                        // element.
                        ensureNested();
                        // If we have generated before content, we need to check for nested elements.
                        nested.walker.initBackwards(node, BoundaryPoint.getMaxOffset(node));
                        if (nested.previousFragment(EditableElementConfig.ALL, fragment, stopNode, stopOffset, node) != null) {
                          // We have nested content.
                          return backwardBeforeFragment(node, fragment, stopNode, stopOffset);
                        }
                        return backwardNodeFragment(node, fragment, stopNode, stopOffset);
                      }
                      break;
                    case 5:
                    case 4:
                      if (afterContent && beforeContent) { // Generated before and after
                        return backwardContentsFragment(node, fragment, stopNode, stopOffset);
                      }
                      else if (beforeContent || afterContent) {
                        // Exactly one kind of generated content: found content plus after-content
                        // gives the closing-edge fragment, found content with only before-content
                        // gives the nested fragment itself.
                        ensureNested();
                        // If we have generated content, we need to check for nested elements.
                        nested.walker.initBackwards(node, BoundaryPoint.getMaxOffset(node));
                        BoundaryContainer nestedFragment = nested.previousFragment(EditableElementConfig.ALL, fragment, stopNode, stopOffset, node);
                        if (nestedFragment != null) {
                          // We have nested content.
                          if (afterContent) {
                            return backwardContentsFragment(node, fragment, stopNode, stopOffset);
                          }
                          return nestedFragment;
                        }
                        return backwardNodeFragment(node, fragment, stopNode, stopOffset);
                      }
                      break;
                    }
                  }
                }
              }
            }
            break;
          case Node.TEXT_NODE:
          case Node.CDATA_SECTION_NODE:
            int length = ((CharacterData)node).getLength();
            if (length > 0 && config.useTextNodes) {
              if (config.fragmentIteration) {
                return backwardTextFragment(node, 0, length, fragment, stopNode, stopOffset);
              }
              else {
                return backwardTextFragment(node, length - 1, length, fragment, stopNode, stopOffset);
              }
            }
            break;
          }
          // previous(0) is the ordinary backward step; previous(1) is used only where children are
          // skipped.
          node = walker.previous(0);
        }
      }
      return null;
    }

    /**
     * One nested iterator per level, reused across calls; a look-ahead inside a look-ahead uses
     * the nested iterator's own nested one.
     */
    private void ensureNested()
    {
      if (nested == null) {
        nested = new ElementIterator();
      }
    }

  }

}
