/*
 * Turns positions from several sources into caret dots (BoxViewBoundary) and SelectionDescriptor
 * objects that carry a dot, a mark and a list of ranges. The sources are DOM boundary points and
 * ranges, screen coordinates, indices into the component's ViewCharSequence, and units such as
 * word, sentence, line, block, table cell, page and document. Range-based requests mostly pass
 * through the five-argument getSelection: it runs the range through the shared SelectionNormalizer
 * and then chooses the dot with the six-argument getCaretDot, which looks for editable elements at
 * the range edges. Text-unit requests map character indices to boundary points and then re-enter
 * getSelection through getFromTextLayer. Point requests ask each registered PointHandler in turn
 * before falling back to the caret toolkit's hit test.
 */
package com.dallator.edf.caret;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.breakiterator.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.text.BreakIterator;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Holds no selection of its own; every method builds a fresh dot or descriptor from the caret, its
 * component and the editor kit at call time.
 */
public class SelectionManager {

  /**
   * Source of the component, editor kit, current mark and page boundaries; set once and never
   * replaced.
   */
  private Caret caret;

  /**
   * Read from the component only in the constructor, so it stays null if the caret had no
   * component then, and the coordinate and text-layer methods that check it return null.
   */
  private ViewRoot viewRoot;

  /**
   * Consulted in insertion order by getAtPoint, where the first non-null selection wins; it holds
   * PointHandler instances added through addPointHandler.
   */
  private ArrayList pointHandlers = new ArrayList();

  /**
   * Created on first use by getWordBreakIterator and then reused for every word lookup.
   */
  private BreakIterator wordIterator;

  /**
   * Created on first use by getSentenceBreakIterator and reused for every sentence lookup.
   */
  private BreakIterator sentenceIterator;

  /**
   * Receives this manager on construction; every getSelection and getBoundarySelection call runs
   * through it before a descriptor is built.
   */
  private final SelectionNormalizer normalizer = new SelectionNormalizer(this);

  /**
   * Captures the view root up front and installs the replaced-element handler before any caller
   * can add one.
   */
  public
  SelectionManager(Caret caret) {
    this.caret = caret;
    EditorComponent component = caret.getComponent();
    if (component != null) {
      viewRoot = component.getViewRoot();
    }
    // Registered first, so replaced elements are matched before any handler added later.
    addPointHandler(new ReplacedElementPointHandler());
  }

  public final Caret
  getCaret() {
    return caret;
  }

  // User interaction points
  //--------------------------------------------------------------------------
  
  public BoxViewBoundary
  getCaretDot(BoundaryPoint point) {
    // Converts the point to a DOM position, lets the caret toolkit snap it to the nearest caret
    // position, and wraps the result as a dot.
    return BoxViewBoundary.fromCaret(viewRoot.getCaretToolkit().getPositionForBoundary(BoxViewBoundary.toDomPosition(point)));
  }

  public BoxViewBoundary
  getCaretDot(Node n, int offset) {
    return BoxViewBoundary.fromCaret(viewRoot.getCaretToolkit().getPositionForBoundary(new DomPosition(n, offset)));
  }

  public BoxViewBoundary
  getCaretDot(Range r, boolean isForward, boolean preferTextBlock) {
    if (r != null) {
      // Unpacks both ends so the six-argument overload can search from either edge.
      return getCaretDot(r.getStartContainer(), r.getStartOffset(), r.getEndContainer(), r.getEndOffset(), isForward, preferTextBlock);
    }
    return null;
  }

  /**
   * Gets the proper caret dot for an arbitrary range based on the direction.
   */
  public BoxViewBoundary
  getCaretDot(Node startContainer, int startOffset, Node endContainer, int endOffset, boolean isForward, boolean preferTextBlock) {
    XMLEditorKit kit = getEditorKit();
    BoundaryContainer container;
    BoundaryPoint bp;
    if (kit != null) {
      // Forward searches from the range start; the mirrored branch below searches from the range
      // end.
      if (isForward) {
        bp = new BoundaryPoint(startContainer, startOffset);
        // Finds the block-level element that contains the start point; only a Block offers the
        // editable-element lookup used next.
        container = kit.getBlockLevelIterator().getElement(bp, true, false);
        if (container instanceof Block) {
          BoundaryContainer next = ((Block)container).getNextEditableElement(startContainer, startOffset);
          // Accepts the block's next editable element only if it ends at or before the range end,
          // so the dot never lands outside the range.
          if (next != null &&
              BoundaryPoint.compareBoundaryPoints(endContainer, endOffset, next.getEndContainer(), next.getEndOffset()) >= 0) {
            return getCaretDot(next.getStartContainer(), next.getStartOffset());
          }
        }
        // With preferTextBlock, the next editable element found between start and end wins over
        // the fallback.
        if (preferTextBlock) {
          container = kit.getEditableElementIterator().next(startContainer, startOffset, EditableElementConfig.ALL, null, endContainer, endOffset);
          if (container != null) {
            return getCaretDot(container.getStartContainer(), container.getStartOffset());
          }
        }
        // Fallback: the dot goes to the end of the editable element just before the start point.
        container = kit.getEditableElementIterator().previous(startContainer, startOffset, EditableElementConfig.ALL);
        if (container != null) {
          return getCaretDot(container.getEndContainer(), container.getEndOffset());
        }
      }
      else {
        // Mirror of the forward branch: starts at the range end and looks backward.
        bp = new BoundaryPoint(endContainer, endOffset);
        container = kit.getBlockLevelIterator().getElement(bp, false, false);
        if (container instanceof Block) {
          BoundaryContainer previous = ((Block)container).getPreviousEditableElement(endContainer, endOffset);
          // Accepts the previous editable element only if it starts at or after the range start.
          if (previous != null &&
              BoundaryPoint.compareBoundaryPoints(previous.getStartContainer(), previous.getStartOffset(),
                                                  startContainer, startOffset) >= 0) {
            return getCaretDot(previous.getEndContainer(), previous.getEndOffset());
          }
        }
        if (preferTextBlock) {
          container = kit.getEditableElementIterator().previous(endContainer, endOffset, EditableElementConfig.ALL, null, startContainer, startOffset);
          if (container != null) {
            return getCaretDot(container.getEndContainer(), container.getEndOffset());
          }
        }
        // Fallback: the dot goes to the start of the editable element just after the end point.
        container = kit.getEditableElementIterator().next(endContainer, endOffset, EditableElementConfig.ALL);
        if (container != null) {
          return getCaretDot(container.getStartContainer(), container.getStartOffset());
        }
      }
      // Reached in either direction when no editable element qualifies; the dot is the caret
      // position nearest the range end.
      return getCaretDot(endContainer, endOffset);
    }
    return null;
  }

  // Selection interaction points
  //--------------------------------------------------------------------------

  public SelectionDescriptor
  getSelection(Range range) {
    if (range != null) {
      // Uses reverse false, so the dot is searched from the range end.
      return getSelection(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset(), false);
    }
    return null;
  }

  public SelectionDescriptor
  getSelection(BoundaryPoint startPoint, BoundaryPoint endPoint) {
    if (startPoint != null && endPoint != null) {
      return getSelection(startPoint.getContainer(), startPoint.getOffset(), endPoint.getContainer(), endPoint.getOffset(),
                          false);
    }
    return null;
  }

  public SelectionDescriptor
  getSelection(Node startContainer, int startOffset, Node endContainer, int endOffset) {
    return getSelection(startContainer, startOffset, endContainer, endOffset, false);
  }

  /**
   * Builds a descriptor straight from an already normalized range list, without running the
   * normalizer again.
   */
  public SelectionDescriptor
  getDescriptor(BoundaryContainer[] list, boolean extend) {
    if (list != null && list.length > 0) {
      SelectionDescriptor descriptor = new SelectionDescriptor();
      if (extend) {
        // When extending, the dot comes from the first range's end side (isForward false) and the
        // mark sits at that range's start; without extend the descriptor carries only the list.
        descriptor.setDot(getCaretDot(list[0], false, true));
        descriptor.setMark(getCaretDot(list[0].getStartContainer(), list[0].getStartOffset()));
      }
      descriptor.setRangeList(list);
      return descriptor;
    }
    return null;
  }

  public SelectionDescriptor
  getSelection(Node startContainer, int startOffset, Node endContainer, int endOffset, boolean reverse) {
    BoundaryContainer range = new BoundaryContainer(startContainer, startOffset, endContainer, endOffset);
    // The normalizer may return several ranges; only the first one decides the dot and the mark,
    // while the whole list is stored.
    BoundaryContainer[] list = normalizer.normalizeSelection(range);
    if (list != null) {
      range = list[0];
      if (range != null) {
        SelectionDescriptor descriptor = new SelectionDescriptor();
        XMLEditorKit kit = getEditorKit();
        // A first range whose single node is a replaced element gets no dot, so the selection
        // carries only the mark and the ranges.
        if (list.length > 0 && list[0] != null && kit != null &&
            !kit.isReplacedElement(list[0].getSingleNodeFragmentNode())) {
          // Passing reverse as isForward means a default call (reverse false) searches from the
          // range end, while the mark takes the boundary point for the opposite flag.
          descriptor.setDot(getCaretDot(range, reverse, true));
        }
        descriptor.setMark(getCaretDot(range.getBoundaryPoint(!reverse)));
        descriptor.setRangeList(list);
        return descriptor;
      }
    }
    return null;
  }

  SelectionDescriptor
  getBoundarySelection(BoxViewBoundary dot, BoundaryContainer range) {
    if (dot != null) {
      Caret caret = getCaret();
      XMLEditorKit kit = getEditorKit();
      // The mark comes from the caret for this dot; without one no boundary selection is possible.
      BoxViewBoundary mark = caret.getCurrentMark(dot);
      if (mark != null) {
        if (range == null) {
          // With no explicit range, the selection spans from the mark to the dot.
          range = new BoundaryContainer(mark, dot);
        }
        BoundaryContainer[] list = normalizer.normalizeSelection(range);
        if (list != null && list.length > 0) {
          BoundaryContainer c = list[0];
          if (c != null) {
            // Exactly one range covering a replaced element clears the dot, leaving a mark-only
            // selection of that element.
            if (list.length == 1 && kit != null &&
                kit.isReplacedElement(c.getSingleNodeFragmentNode())) {
              dot = null;
            }
            SelectionDescriptor descriptor = new SelectionDescriptor();
            descriptor.setDot(dot);
            descriptor.setMark(mark);
            descriptor.setRangeList(list);
            return descriptor;
          }
        }
      }
    }
    return null;
  }
  
  // Layer-based interaction points
  //--------------------------------------------------------------------------
  
  /**
   * Adds a custom PointHandler to handle selection calculation for custom objects.
   */
  public void
  addPointHandler(PointHandler handler) {
    // Null is ignored; the same handler can be added twice and would then be asked twice.
    if (handler != null) {
      pointHandlers.add(handler);
    }
  }
  
  /**
   * Removes a previously registered PointHandler.
   */
  public void
  removePointHandler(PointHandler handler) {
    if (handler != null) {
      // ArrayList.remove drops only the first matching entry.
      pointHandlers.remove(handler);
    }
  }
  
  /**
   * Finds the box view boundary object for the specified location.
   */
  public BoxViewBoundary
  getBoxViewBoundary(int x, int y) {
    if (viewRoot != null) {
      // The hit-test result is passed back through getCaretDot, so the caret toolkit snaps it to a
      // valid caret position.
      return getCaretDot(BoxViewBoundary.fromCaret(viewRoot.getCaretToolkit().getPositionAt(viewRoot, x, y)));
    }
    return null;
  }
  
  /**
   * Gets the selection at a specified point.
   */
  public SelectionDescriptor
  getAtPoint(int x, int y) {
    // Hit testing needs an initialized view; before that every point returns null.
    if (viewRoot != null && viewRoot.isInitialized()) {
      BlockBox node = viewRoot.findBoxView(x, y);
      if (node != null) {
        int size = pointHandlers.size();
        // Handlers run in registration order, so the replaced-element handler added by the
        // constructor is asked first.
        for (int i = 0; i < size; i++) {
          SelectionDescriptor selection = ((PointHandler)pointHandlers.get(i)).getSelection(x, y, node);
          if (selection != null) {
            return selection;
          }
        }
        // Fallback: a collapsed descriptor with a dot only, no mark and no range list.
        BoxViewBoundary boundary = getBoxViewBoundary(x, y);
        if (boundary != null) {
          SelectionDescriptor descriptor = new SelectionDescriptor();
          descriptor.setDot(boundary);
          return descriptor;
        }
      }
    }
    return null;
  }


  // Text layer points
  //--------------------------------------------------------------------------

  public BoxViewBoundary
  getCaretDot(int index) {
    // Try to locate the position in the document using the ViewCharSequence
    if (viewRoot != null && index >= 0) {
      // The cast requires the component's sequence to be an AbstractViewCharSequence.
      AbstractViewCharSequence sequence =(AbstractViewCharSequence)caret.getComponent().getViewCharSequence();
      if (sequence != null) {
        // Asks for the boundary after character index - 1, so index 3 gives the boundary after
        // character 2, and index 0 passes -1.
        return sequence.getBoxViewBoundaryAfter(index - 1);
      }
    }
    return null;
  }
  
  public SelectionDescriptor
  getFromTextLayer(int startIndex, int endIndex) {
    if (viewRoot != null) {
      ViewCharSequence sequence = caret.getComponent().getViewCharSequence();
      if (sequence != null) {
        int length = sequence.length();
        if (length >= 0) {
          // Reversed arguments are swapped first, then both ends are clamped to 0..length. For
          // example, (9, 2) on a length of 5 becomes (2, 9) and then (2, 5).
          if (startIndex > endIndex) {
            int temp = startIndex;
            startIndex = endIndex;
            endIndex = temp;
          }
          startIndex = Math.min(Math.max(startIndex, 0), length);
          endIndex = Math.min(Math.max(endIndex, 0), length);
          // Equal indices after clamping give a collapsed selection; if no dot can be found there,
          // the method falls through to null.
          if (startIndex == endIndex) {
            SelectionDescriptor dot = new SelectionDescriptor();
            BoxViewBoundary boundary = getCaretDot(startIndex);
            if (boundary != null) {
              dot.setDot(boundary);
              // The mark is built as a new boundary from the dot rather than sharing the same
              // object.
              dot.setMark(new BoxViewBoundary(dot.getDot()));
              return dot;
            }
          }
          else {
            // The end is exclusive: indices (2, 5) run from before character 2 to after character
            // 4, covering characters 2, 3 and 4.
            return getSelection(sequence.getBoundaryPointBefore(startIndex), sequence.getBoundaryPointAfter(endIndex - 1));
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Gets the next boundary for the specified dot in the specified direction,
   * or null if no boundary is to left or right.
   */
  public BoxViewBoundary
  getRelativeHorizontalDotBoundary(BoxViewBoundary dot, boolean isLeft) {
    if (dot != null) {
      if (isLeft) {
        return dot.moveLeft();
      }
      else {
        return dot.moveRight();
      }
    }
    return null;
  }

  /**
   * Gets the next boundary for the specified dot in the vertical direction,
   * or null if no boundary is above or below.
   */
  public BoxViewBoundary
  getRelativeVerticalDotBoundary(BoxViewBoundary dot, boolean isTop) {
    if (dot != null) {
      if (isTop) {
        return dot.moveUp();
      }
      else {
        return dot.moveDown();
      }
    }
    return null;
  }

  public SelectionDescriptor
  getWordSelection(BoundaryPoint bp) {
    if (bp != null) {
      ViewCharSequence sequence = caret.getComponent().getViewCharSequence();
      if (sequence != null) {
        if (sequence.length() > 0) {
          // The word span around the first index for bp is turned into a text-layer selection,
          // with the span's index and end serving as the start and exclusive end.
          Span sp = StringToolkit.getCurrentWordSection(sequence, sequence.getFirstIndexForBoundaryPoint(bp), getWordBreakIterator());
          if (sp != null) {
            SelectionDescriptor descriptor = getFromTextLayer(sp.index, sp.getEnd());
            if (descriptor != null) {
              // Type 1 is set only here; sentence, block and document selections use 2, 4 and 6.
              descriptor.setSelectionType(1);
              return descriptor;
            }
          }
        }
      }
    }
    return null;
  }

  public BoxViewBoundary
  getRelativeWordBoundary(SelectionDescriptor selection, boolean forward, boolean reverseRtl) {
    if (selection != null) {
      BoxViewBoundary dot = selection.getDot();
      if (dot != null) {
        ViewCharSequence sequence = getDocumentCharSequence();
        if (sequence != null) {
          int length = sequence.length();
          // The dot is mapped to a character index, and word stepping happens on that index before
          // it is mapped back to a dot.
          int index = sequence.getFirstIndexForBoundaryPoint(dot);
          boolean next = forward;
          // With reverseRtl in a right-to-left context the step direction flips: forward true then
          // looks for the previous word.
          if (reverseRtl && !dot.isLeftToRightDirectionContext()) {
            next = !next;
          }
          if (next) {
            index = StringToolkit.getNextWord(sequence, index, getWordBreakIterator());
            // An index outside 0..length, or an empty sequence, yields null instead of a dot.
            if (length > 0 && index >= 0 && index <= length) {
              return getCaretDot(sequence.getBoundaryPointBefore(index));
            }
          }
          else {
            index = StringToolkit.getPreviousWord(sequence, index, getWordBreakIterator());
            if (length > 0 && index >= 0 && index <= length) {
              return getCaretDot(sequence.getBoundaryPointBefore(index));
            }
          }
        }
      }
    }
    return null;
  }

  public SelectionDescriptor
  getSentenceSelection(BoundaryPoint bp) {
    if (bp != null) {
      ViewCharSequence sequence = caret.getComponent().getViewCharSequence();
      if (sequence != null) {
        if (sequence.length() > 0) {
          // Same flow as word selection, but it uses the sentence iterator and type 2.
          Span sp = StringToolkit.getCurrentSentence(sequence, sequence.getFirstIndexForBoundaryPoint(bp), getSentenceBreakIterator());
          if (sp != null) {
            SelectionDescriptor descriptor = getFromTextLayer(sp.index, sp.getEnd());
            if (descriptor != null) {
              descriptor.setSelectionType(2);
              return descriptor;
            }
          }
        }
      }
    }
    return null;
  }

  // Document view interaction points
  //--------------------------------------------------------------------------

  /**
   * Gets the line for the specified dot.
   */
  public SelectionDescriptor
  getLineSelection(BoxViewBoundary dot) {
    if (dot != null) {
      // Both line ends come from the dot itself, and the result goes through getSelection, so it
      // is normalized; no selection type is set.
      BoxViewBoundary startDot = dot.moveLineStart();
      if (startDot != null) {
        BoxViewBoundary endDot = dot.moveLineEnd();
        if (endDot != null) {
          return getSelection(startDot.getContainer(), startDot.getOffset(), endDot.getContainer(), endDot.getOffset());
        }
      }
    }
    return null;
  }

  /**
   * Gets the first or last position on the specified dot's line.
   */
  public BoxViewBoundary
  getLocalLineBoundary(BoxViewBoundary dot, boolean last) {
    if (dot != null) {
      // The chosen line end is snapped through getCaretDot before it is returned.
      BoxViewBoundary boundary =(last) ? dot.moveLineEnd() : dot.moveLineStart();
      return getCaretDot(boundary);
    }
    return null;
  }

  /**
   * Gets the block for the specified position.
   */
  public SelectionDescriptor
  getBlockSelection(BoundaryPoint bp) {
    if (bp != null) {
      XMLEditorKit kit = getEditorKit();
      if (kit != null) {
        // The block that contains bp is found first; the list item and table caption cases below
        // can widen the selection beyond it.
        Block block = kit.getBlockToolkit().determineBlock(bp);
        Node listItem = block.getListItem();
        if (listItem != null) {
          ListToolkit listToolkit = kit.getListToolkit();
          // A block that is both the first and last element of its list item selects the whole
          // list item instead.
          if (block.equals(listToolkit.getFirstElement(listItem)) &&
              block.equals(listToolkit.getLastElement(listItem))) {
            return getSelection(new BoundaryContainer(listItem));
          }
        }
        Node caption = block.getContainingTableCaption();
        // A block inside a table caption selects the whole caption; this path and the list-item
        // path leave the selection type unset.
        if (caption != null) {
          return getSelection(new BoundaryContainer(caption));
        }
        // The normal case spans the block's start to end position and is tagged as type 4.
        SelectionDescriptor descriptor = getSelection(block.getStartPosition(), block.getEndPosition());
        if (descriptor != null) {
          descriptor.setSelectionType(4);
          return descriptor;
        }
      }
    }
    return null;
  }

  public BoxViewBoundary
  getRelativeBlockDotBoundary(BoxViewBoundary dot, boolean movePastEndPoint, boolean forward) {
    if (dot != null) {
      XMLEditorKit kit = getEditorKit();
      if (kit != null) {
        BlockToolkit toolkit = kit.getBlockToolkit();
        // Finds the editable block element that holds the dot; without one the method returns
        // null.
        Range range = kit.getEditableBlockElement(dot);
        if (range != null) {
          // With movePastEndPoint, the dot first moves within its own block, unless the
          // first-position check (forward) or last-position check (backward) shows it is already
          // there.
          if (movePastEndPoint) {
            if (forward) {
              if (!toolkit.isFirstPosition(range, dot)) {
                return getCaretDot(BoundaryPoint.create(range, true));
              }
            }
            else if (!toolkit.isLastPosition(range, dot)) {
              return getCaretDot(BoundaryPoint.create(range, false));
            }
          }
          // Otherwise it steps to the sibling block-level leaf in that direction and takes that
          // leaf's create(range, true) point, whatever the direction.
          Range nextRange = toolkit.getSiblingBlockLevelLeaf(range, forward);
          if (nextRange != null) {
            return getCaretDot(BoundaryPoint.create(nextRange, true));
          }
          else {
            // With no sibling left, it falls back to an edge of the current block, again unless
            // the dot is already at the checked position; otherwise it returns null.
            if (forward) {
              if (!toolkit.isFirstPosition(range, dot)) {
                return getCaretDot(BoundaryPoint.create(range, forward));
              }
            }
            else if (!toolkit.isLastPosition(range, dot)) {
              return getCaretDot(BoundaryPoint.create(range, forward));
            }
          }
        }
      }
    }
    return null;
  }

  BoxViewBoundary
  getRelativeSelectionBlockBoundary(SelectionDescriptor descriptor, boolean forward) {
    if (descriptor != null) {
      XMLEditorKit kit = getEditorKit();
      BoxViewBoundary current = descriptor.getDot();
      if (kit != null && current != null) {
        BlockToolkit toolkit = kit.getBlockToolkit();
        // Extends a selection block by block. The current block comes from the dot, and the next
        // block is compared with the mark so that the dot does not jump past it.
        Range range = kit.getEditableBlockElement(current);
        Range next = toolkit.getSiblingBlockLevelLeaf(range, forward);
        BoxViewBoundary mark = descriptor.getMark();
        if (forward) {
          // Forward: if the next block ends at or after the mark, the dot takes that block's
          // create(next, false) point.
          if (next != null &&
              BoundaryPoint.compareBoundaryPoints(next.getEndContainer(), next.getEndOffset(),
                                                  mark.getContainer(), mark.getOffset()) >= 0) {
            return getCaretDot(BoundaryPoint.create(next, !forward));
          }
          else if (!toolkit.isFirstPosition(range, current)) {
            return getCaretDot(BoundaryPoint.create(range, forward));
          }
        }
        else {
          if (next != null &&
              BoundaryPoint.compareBoundaryPoints(mark.getContainer(), mark.getOffset(),
                                                  next.getStartContainer(), next.getStartOffset()) >= 0) {
            return getCaretDot(BoundaryPoint.create(next, !forward));
          }
          else if (!toolkit.isLastPosition(range, current)) {
            return getCaretDot(BoundaryPoint.create(range, forward));
          }
        }
        // Used when neither condition applies and the dot was already at the checked position of
        // its block.
        if (next != null) {
          return getCaretDot(BoundaryPoint.create(next, forward));
        }
      }
    }
    return null;
  }

  /**
   * If the dot is in a table cell, gets the next cell boundary in the specified direction.
   */
  public BoxViewBoundary
  getRelativeTableCellBoundary(BoxViewBoundary dot, boolean forward) {
    if (dot != null) {
      XMLEditorKit kit = getEditorKit();
      if (kit != null) {
        BlockToolkit blockToolkit = kit.getBlockToolkit();
        TableToolkit tableToolkit = kit.getTableToolkit();
        Range block = kit.getEditableBlockElement(dot);
        if (block != null) {
          // Looks up the table cell holding the current block, limited by the EDIT_ROOTS
          // configuration; outside a cell the result is null.
          Node cell = tableToolkit.getCellForElement(block, BlockLevelConfig.EDIT_ROOTS);
          if (cell != null) {
            Range range = blockToolkit.getSiblingBlockLevelLeaf(block, forward);
            // Walks sibling leaves and skips those still in the same cell. For example, with two
            // paragraphs in cell A and the dot in the first, the second paragraph is skipped and
            // the first leaf in cell B gives B's first point.
            while (range != null) {
              Node c = tableToolkit.getCellForElement(range, BlockLevelConfig.EDIT_ROOTS);
              if (c != cell) {
                if (c != null) {
                  return getCaretDot(BoundaryPoint.createFirst(c));
                }
                else {
                  // A leaf outside any cell ends the search, so the method returns null.
                  break;
                }
              }
              range = blockToolkit.getSiblingBlockLevelLeaf(range, forward);
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Gets the page for the specified dot.
   */
  public SelectionDescriptor
  getPageSelection(BoxViewBoundary dot) {
    if (dot != null) {
      // The page comes from the dot's block box, and the selection spans from the first inline
      // box's leading edge to the last inline box's trailing edge.
      PageBox page = findPageBox(dot);
      InlineBox firstLine = BoxViewBoundary.getFirstInlineBox(page);
      InlineBox lastLine = BoxViewBoundary.getLastInlineBox(page);
      if (firstLine != null && lastLine != null) {
        BoxViewBoundary startDot = BoxViewBoundary.getEdgeBoundary(firstLine, true);
        BoxViewBoundary endDot = BoxViewBoundary.getEdgeBoundary(lastLine, false);
        if (startDot != null && endDot != null) {
          return getSelection(startDot.getContainer(), startDot.getOffset(), endDot.getContainer(), endDot.getOffset());
        }
      }
    }
    return null;
  }

  /**
   * Gets the first or last position on the specified dot's page.
   */
  public BoxViewBoundary
  getLocalPageBoundary(BoxViewBoundary dot, boolean last) {
    if (dot != null) {
      PageBox page = findPageBox(dot);
      if (page != null) {
        // The page edge is delegated to the caret, and the last flag is passed through unchanged.
        return caret.getPageBoundary(page, last);
      }
    }
    return null;
  }

  public BoxViewBoundary
  getRelativePageDotBoundary(BoxViewBoundary dot, boolean forward) {
    // Snaps the adjacent page's boundary through getCaretDot, while
    // getRelativePageSelectionBoundary below returns it unsnapped.
    return getCaretDot(caret.getPageBoundary(getAdjacentPageBox(dot, forward), true));
  }

  public BoxViewBoundary
  getRelativePageSelectionBoundary(BoxViewBoundary dot, boolean forward) {
    return caret.getPageBoundary(getAdjacentPageBox(dot, forward), true);
  }

  private com.dallator.xml.core.view.css.PageBox
  findPageBox(BoxViewBoundary dot) {
    if (dot != null) {
      // A dot with no view, or a view with no page, gives null.
      BlockBox view = dot.getView();
      if (view != null) {
        return view.getPageBox();
      }
    }
    return null;
  }

  private PageBox
  getAdjacentPageBox(BoxViewBoundary dot, boolean previous) {
    // With no sibling page in the chosen direction, the current page is returned, so stepping past
    // the first or last page stays put; null comes back only when the dot has no page.
    PageBox page = findPageBox(dot);
    if (page != null) {
      PageBox adjacent = null;
      if (previous) {
        BlockBox sibling = page.getPreviousSibling();
        if (sibling instanceof PageBox) {
          adjacent =(PageBox)sibling;
        }
      }
      else {
        BlockBox sibling = page.getNextSibling();
        if (sibling instanceof PageBox) {
          adjacent =(PageBox)sibling;
        }
      }
      if (adjacent != null) {
        page = adjacent;
      }
    }
    return page;
  }

  /**
   * Gets the whole document.
   */
  public SelectionDescriptor
  getDocumentSelection() {
    XMLEditorKit kit = getEditorKit();
    if (kit != null) {
      Node root = kit.getDocumentRoot();
      if (root != null) {
        // Spans offset 0 to the root's maximum offset and then tags the result as type 6.
        SelectionDescriptor descriptor = getSelection(root, 0, root, BoundaryPoint.getMaxOffset(root));
        if (descriptor != null) {
          descriptor.setSelectionType(6);
          return descriptor;
        }
      }
    }
    return null;
  }

  public BoxViewBoundary
  getLocalDocumentBoundary(boolean startPoint) {
    ViewCharSequence sequence = getDocumentCharSequence();
    if (sequence != null) {
      if (startPoint) {
        // The start dot is the boundary before index 0. The end dot is the boundary after the last
        // character, so an empty sequence gives null for the end.
        return getCaretDot(sequence.getBoundaryPointBefore(0));
      }
      else {
        int length = sequence.length();
        if (length > 0) {
          return getCaretDot(sequence.getBoundaryPointAfter(length - 1));
        }
      }
    }
    return null;
  }

  // Private accessors
  //--------------------------------------------------------------------------

  private XMLEditorKit
  getEditorKit() {
    if (caret != null) {
      // Each call asks the caret again, so callers always get its current editor kit.
      return caret.getEditorKit();
    }
    return null;
  }

  private ViewCharSequence
  getDocumentCharSequence() {
    if (caret != null) {
      EditorComponent component = caret.getComponent();
      if (component != null) {
        ViewRoot root = component.getViewRoot();
        if (root != null) {
          // Unlike the viewRoot field, this checks the component's view root at call time before
          // returning the sequence.
          return component.getViewCharSequence();
        }
      }
    }
    return null;
  }

  private BreakIterator
  getWordBreakIterator() {
    if (wordIterator == null) {
      // Created once per manager; BreakIterator holds the text it is iterating, so the instance is
      // reused in turn rather than kept for later.
      wordIterator = BreakIteratorFactory.getWordInstance();
    }
    return wordIterator;
  }

  private BreakIterator
  getSentenceBreakIterator() {
    if (sentenceIterator == null) {
      sentenceIterator = BreakIteratorFactory.getSentenceInstance();
    }
    return sentenceIterator;
  }

  /**
   * Default PointHandler for replaced elements to return an appropriate selection.
   */
  final class ReplacedElementPointHandler implements PointHandler {

    public SelectionDescriptor
    getSelection(int x, int y, BlockBox node) {
      // Ignores x and y and relies only on the hit box: a replaced element with a DOM node gives a
      // single range around that node, with no dot or mark because extend is false.
      if (node != null && node.isReplacedElement()) {
        Node n = node.getNode();
        if (n != null) {
          BoundaryContainer[] list = new BoundaryContainer[1];
          list[0] = new BoundaryContainer(n);
          return getDescriptor(list, false);
        }
      }
      return null;
    }

  }

}
