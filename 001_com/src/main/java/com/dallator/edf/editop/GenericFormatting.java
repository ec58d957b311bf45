/*
 * Applies a format to each element of the operation's element list and cascades it through
 * block-level containers. A valid format is set on the element while its direct children get the
 * empty format. An empty format first removes the value inherited from formatted ancestors, then
 * is written to the element and everything below it. performEditOperation stores the editor kit
 * and its block-level iterator in fields that every helper reads and that endOperation clears in a
 * finally block, so the helpers only work during that call. The actual writes go to three child
 * operations that are created on first use and then reused: InlineFormatting, BlockFormatting and
 * ElementFormatting. Each one is given this operation's boundary container list and read-only
 * flag, and its recorder only for recorded steps.
 */
package com.dallator.edf.editop;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFormatting;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;

import org.w3c.dom.ranges.Range;

/**
 * This op cascades its formatting to sub-formats. It handles the special semantics of format inheritance: if the
 * sub-format is empty, the formatting is applied; if it is actually different, the formatting is not applied.
 */
public class GenericFormatting extends FormattingOperation {

  // local fields
  private XMLEditorKit editorKit;
  /**
   * Block-level iterator used to walk children, siblings and ancestors; it is set at the start of
   * performEditOperation and reset to null by endOperation.
   */
  private BlockLevelIterator iterator;
  /**
   * Child operations are built by the ensure methods on first use and then reused for every later
   * call; setEditorKit forwards a new kit to those already built.
   */
  private InlineFormatting inlineFormatting;
  private BlockFormatting blockFormatting;
  private ElementFormatting elementFormatting;

  // constructors

  /**
   * Constructor without an editor kit, to be set in <code>setEditorKit</code>.
   *
   * @see #setEditorKit
   */
  public GenericFormatting() {
    // No kit yet; child operations created later take the kit that performEditOperation stores in
    // the editorKit field.
    this(null);
  }

  /**
   * Constructor with an editor kit.
   *
   * @param editorKit the editor kit
   */
  public GenericFormatting(XMLEditorKit editorKit) {
    super(editorKit, "Generic Formatting");
  }

  /**
   * Sets the editor kit for this edit op.
   *
   * @param editorKit the editor kit
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    // Child operations hold their own kit, so each one already created is updated here; ones not
    // yet created take the kit when they are built.
    super.setEditorKit(editorKit);
    if (inlineFormatting != null) {
      inlineFormatting.setEditorKit(editorKit);
    }
    if (blockFormatting != null) {
      blockFormatting.setEditorKit(editorKit);
    }
    if (elementFormatting != null) {
      elementFormatting.setEditorKit(editorKit);
    }
  }

  /**
   * Apply formatting to all nodes within the elementList argument.
   */
  public void performEditOperation() {
    beginOperation();
    try {
      ElementList theElementList = getElementList();
      Format theFormat = getFormat();

      // With no element list or no format nothing is changed, and the finally block still clears
      // the per-call fields.
      if (theElementList != null && theFormat != null) {
        editorKit = getEditorKit();
        // Stored in fields because every helper below reads the kit and iterator from there rather
        // than taking them as arguments.
        iterator = editorKit.getBlockLevelIterator();

        editorKit.lockElements(theElementList);

        int size = theElementList.getSize();
        for (int i = 0; i < size; i++) {
          Object node = theElementList.getElementAt(i);

          // When a format iterator is set, the format used can differ from one element to the
          // next.
          Format format = resolveElementFormat(node, theFormat);
          if (format != null) {
            // A valid format goes on the element while its children get the empty format. For
            // example, a range with two child blocks ends with both children empty and the range
            // holding the format.
            if (format.isValid()) {
              applyFormat(node, format, format.getEmptyFormat());
            } else if (format.isEmpty()) {
              clearFormat(node, format.getFormatDescriptor());
              applyFormat(node, format, format);
            }
          }
        }
      }
    } finally {
      endOperation();
    }
  }

  /**
   * Without a format iterator the requested format is used unchanged. With one, the element's
   * current format for the same descriptor is looked up and the iterator's next format after it is
   * returned. When the element has no format, the requested format is used.
   */
  private Format resolveElementFormat(Object element, Format theFormat) {
    FormatIterator formatIterator = getFormatIterator();
    if (formatIterator != null) {
      Format elementFormat =
          editorKit.getBlockLevelFormatProvider().getFormat(element, theFormat.getFormatDescriptor());
      if (elementFormat != null) {
        return formatIterator.next(elementFormat);
      }
    }
    return theFormat;
  }

  /**
   * Applies the format to the element. For a range that is not a block, the sub-format is applied to all direct
   * children no matter whether they are currently formatted.
   *
   * @param element
   * @param format
   * @param subformat
   */
  private void applyFormat(Object element, Format format, Format subformat) {

    // Any null argument makes this a no-op, as does an element that is neither a BlockFragmentList
    // nor a Range.
    if (element != null && format != null && subformat != null) {

      if (element instanceof BlockFragmentList) {
        BlockFragmentList blockFragmentList = (BlockFragmentList) element;

        // A fragment inside a block only takes inline formatting; the sub-format has no level
        // below it to go to.
        applyInlineFormat(blockFragmentList.getBlock(), blockFragmentList.getFragment(), format, true);
      } else if (element instanceof Range) {
        Range range = (Range) element;

        if (range instanceof Block) {
          // For a block, format becomes the block format and subformat is laid over the block's
          // whole range as inline format.
          applyBlockFormat((Block) element, format, subformat, true);
        } else {
          // apply the sub-format to all the direct children
          BoundaryContainer child = iterator.getFirstChild(range);
          while (child != null) {
            // The next sibling is fetched and locked before the current child is edited; the walk
            // then continues from it.
            BoundaryContainer nextChild = iterator.getNextSibling(child);

            BoundaryContainer.lock(nextChild, true);
            // Each child gets subformat both as its own format and as the value to cascade, so the
            // same value reaches every level below.
            applyFormat(child, subformat, subformat);
            child = nextChild;
          }

          // now apply format to the range
          applyElementFormat(range, format, true);
        }
      }
    }
  }

  private void clearFormat(Object element, FormatDescriptor formatDescriptor) {
    if (element != null && formatDescriptor != null) {
      if (element instanceof BlockFragmentList) {
        BlockFragmentList blockFragmentList = (BlockFragmentList) element;

        Block block = blockFragmentList.getBlock();
        Range fragment = blockFragmentList.getFragment();

        // The search includes the block itself. If neither the block nor any ancestor has a valid
        // value, there is nothing inherited to clear.
        BoundaryContainer ancestor = findFormattedAncestor(block, formatDescriptor, true);
        if (ancestor != null) {
          Format ancestorFormat = editorKit.getFormatForElement(ancestor, formatDescriptor);

          // The block's own value is emptied without recording. The ancestor's format is then put
          // back on the inline parts before and after the fragment, so only the fragment loses it.
          applyElementFormat(block, formatDescriptor.getEmptyFormat(), false);

          BoundaryContainer preEdge = new BoundaryContainer();
          preEdge.setStart(block.getStartContainer(), block.getStartOffset());
          preEdge.setEnd(fragment.getStartContainer(), fragment.getStartOffset());
          preEdge.normalize();
          applyFormatToFragments(block, preEdge, ancestorFormat);

          BoundaryContainer postEdge = new BoundaryContainer();
          postEdge.setStart(fragment.getEndContainer(), fragment.getEndOffset());
          postEdge.setEnd(block.getEndContainer(), block.getEndOffset());
          postEdge.normalize();
          applyFormatToFragments(block, postEdge, ancestorFormat);

          // Pushes ancestorFormat onto the siblings along the path from the block up to the
          // ancestor. When the block itself holds the value, both edges are equal and the call
          // returns at once.
          applyFormatBetween((BoundaryContainer) block, ancestor, ancestorFormat);

          // apply this up the tree
          clearAncestorFormat(ancestor, formatDescriptor);
        }
      } else if (element instanceof BoundaryContainer) {
        // A container that is not a block fragment has no inline parts to restore, so only its
        // ancestors are cleared.
        clearAncestorFormat((BoundaryContainer) element, formatDescriptor);
      }
    }
  }

  /**
   * Returns the nearest container whose format for the descriptor is non-null and valid, starting
   * at container itself only when includeThis is set. It climbs with BlockLevelConfig.ALL and
   * returns null when the top is reached without a match.
   */
  private BoundaryContainer findFormattedAncestor(BoundaryContainer container, FormatDescriptor formatDescriptor, boolean includeThis) {
    if (container != null && formatDescriptor != null) {
      if (includeThis) {
        Format format = editorKit.getFormatForElement(container, formatDescriptor);
        if (format != null && format.isValid()) {
          return container;
        }
      }
      BoundaryContainer ancestor = iterator.getAncestor(container, BlockLevelConfig.ALL);
      while (ancestor != null) {
        Format format = editorKit.getFormatForElement(ancestor, formatDescriptor);
        if (format != null && format.isValid()) {
          return ancestor;
        }
        ancestor = iterator.getAncestor(ancestor, BlockLevelConfig.ALL);
      }
    }
    return null;
  }

  private void clearAncestorFormat(BoundaryContainer element, FormatDescriptor formatDescriptor) {
    if (element != null && formatDescriptor != null) {
      // Each pass takes the next formatted ancestor above the current element and pushes its
      // format down beside the path. That step also empties the ancestor, so the next search from
      // it finds only higher values. The loop ends when no valid value remains above.
      BoundaryContainer ancestor = findFormattedAncestor(element, formatDescriptor, false);
      while (ancestor != null) {
        Format ancestorFormat = editorKit.getFormatForElement(ancestor, formatDescriptor);

        applyFormatBetween(element, ancestor, ancestorFormat);

        element = ancestor;
        ancestor = findFormattedAncestor(element, formatDescriptor, false);
      }
    }
  }

  private void applyFormatBetween(BoundaryContainer leftEdge, BoundaryContainer rightEdge, Format format) {
    // Equal edges leave no level between them to rewrite.
    if (leftEdge == null || rightEdge == null || format == null || leftEdge.equals(rightEdge)) {
      return;
    }

    // The right edge is locked while the levels below it are edited and is unlocked after the
    // walk.
    rightEdge.lock(true);

    // Example with block B under P under rightEdge A: the first pass empties P and gives B's
    // unformatted siblings the format. The second pass empties A, does the same for P's siblings
    // and stops at A. If rightEdge is never met, the walk runs on to the top.
    BoundaryContainer ancestor = iterator.getAncestor(leftEdge, BlockLevelConfig.ALL);
    while (ancestor != null) {
      applyElementFormat(ancestor, format.getEmptyFormat(), false);

      applyFormatToNextSiblings(leftEdge, format);
      applyFormatToPreviousSiblings(leftEdge, format);

      if (ancestor.equals(rightEdge)) {
        break;
      }

      leftEdge = ancestor;
      ancestor = iterator.getAncestor(leftEdge, BlockLevelConfig.ALL);
    }

    rightEdge.unlock();
  }

  private void applyFormatToFragments(Block block, BoundaryContainer container, Format format) {
    if (block == null || container == null || format == null) {
      return;
    }

    InlineToolkit inlineToolkit = editorKit.getInlineToolkit();

    ArrayList fragmentList = new ArrayList();
    // Collects into fragmentList the inline fragments of the block that lie inside container.
    inlineToolkit.collectFragments(block, container, fragmentList, false);
    int size = fragmentList.size();
    if (size > 0) {
      editorKit.lockElements(fragmentList);

      for (int i = 0; i < size; i++) {
        BoundaryContainer fragment = (BoundaryContainer) fragmentList.get(i);

        Format fragmentFormat = inlineToolkit.getFormatForBlockFragment(fragment, block, format.getFormatDescriptor());
        // Fragments with their own value keep it; only unformatted or empty fragments take the
        // format, and this write is not recorded.
        if (fragmentFormat == null || fragmentFormat.isEmpty()) {
          applyInlineFormat(block, fragment, format, false);
        }
      }
    }
  }

  private void applyFormatToNextSiblings(BoundaryContainer container, Format format) {
    if (container == null || format == null) {
      return;
    }

    BoundaryContainer nextSibling = iterator.getNextSibling(container);
    if (nextSibling != null) {
      // The start container stays locked during the walk. Each following sibling is locked before
      // the current one is changed.
      container.lock(true);

      FormatDescriptor formatDescriptor = format.getFormatDescriptor();

      while (nextSibling != null) {
        BoundaryContainer nextSiblingSibling = iterator.getNextSibling(nextSibling);

        BoundaryContainer.lock(nextSiblingSibling, true);

        // Only siblings without their own value receive the format, so a sibling's explicit value
        // is kept.
        if (isFormatEmpty(nextSibling, formatDescriptor)) {
          applyElementFormat(nextSibling, format, false);
        }

        nextSibling = nextSiblingSibling;
      }

      container.unlock();
    }
  }

  private void applyFormatToPreviousSiblings(BoundaryContainer container, Format format) {
    if (container == null || format == null) {
      return;
    }

    // Same walk as applyFormatToNextSiblings, but moving toward the first sibling.
    BoundaryContainer previousSibling = iterator.getPreviousSibling(container);
    if (previousSibling != null) {
      container.lock(true);

      FormatDescriptor formatDescriptor = format.getFormatDescriptor();

      while (previousSibling != null) {
        BoundaryContainer previousSiblingSibling = iterator.getPreviousSibling(previousSibling);

        BoundaryContainer.lock(previousSiblingSibling, true);

        if (isFormatEmpty(previousSibling, formatDescriptor)) {
          applyElementFormat(previousSibling, format, false);
        }

        previousSibling = previousSiblingSibling;
      }

      container.unlock();
    }
  }

  private boolean isFormatEmpty(BoundaryContainer container, FormatDescriptor formatDescriptor) {
    Format format = editorKit.getFormatForElement(container, formatDescriptor);
    // A missing format and an empty one both count as no value for the descriptor.
    return ((format == null) || format.isEmpty());
  }

  // initialize the inline formatting operation
  private void applyInlineFormat(Block block, Range range, Format format, boolean record) {
    if (block != null && range != null) {
      ensureInlineFormatting();

      // Set block, range, and format
      inlineFormatting.setBlock(block);
      inlineFormatting.setRange(range);
      inlineFormatting.setFormat(format);

      // Pass down the locking state and flags
      inlineFormatting.setBoundaryContainerList(getBoundaryContainerList());
      inlineFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
      // With record false, no recorder is passed, so the steps that applyFormat starts are
      // recorded while the clearing steps are not.
      inlineFormatting.setRecorder(record ? getRecorder() : null);

      // perform operation
      inlineFormatting.performEditOperation();

      // do not dispose inlineFormatting
    }
  }

  // initialize the block formatting operation
  private void applyBlockFormat(Block block, Format blockFormat, Format inlineFormat, boolean record) {
    if (block == null) {
      return;
    }

    // Inline formatting over the whole block range runs before the block format; each part is
    // skipped when its format is null.
    if (inlineFormat != null) {
      ensureInlineFormatting();

      // Set block, range, and format
      inlineFormatting.setBlock(block);
      inlineFormatting.setRange(block.getBlockRange());
      inlineFormatting.setFormat(inlineFormat);

      // Pass down the locking state and flags
      inlineFormatting.setBoundaryContainerList(getBoundaryContainerList());
      inlineFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
      inlineFormatting.setRecorder(record ? getRecorder() : null);

      // perform operation
      inlineFormatting.performEditOperation();

      // do not dispose inlineFormatting
    }

    if (blockFormat != null) {
      ensureBlockFormatting();

      // Set block and format
      blockFormatting.setBlock(block);
      blockFormatting.setFormat(blockFormat);

      // Pass down the locking state and flags
      blockFormatting.setBoundaryContainerList(getBoundaryContainerList());
      blockFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
      blockFormatting.setRecorder(record ? getRecorder() : null);

      // perform operation
      blockFormatting.performEditOperation();

      // do not dispose blockFormatting
    }
  }

  // initialize the element formatting operation
  private void applyElementFormat(Range range, Format format, boolean record) {
    // A null range or format skips the call; otherwise the child operation is reconfigured in full
    // before each run.
    if (range != null && format != null) {
      ensureElementFormatting();

      // Set element and format
      elementFormatting.setElement(range);
      elementFormatting.setFormat(format);

      // Pass down the locking state and flags
      elementFormatting.setBoundaryContainerList(getBoundaryContainerList());
      elementFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
      elementFormatting.setRecorder(record ? getRecorder() : null);

      // perform operation
      elementFormatting.performEditOperation();

      // do not dispose elementFormatting
    }
  }

  //
  // private methods
  //

  private final void beginOperation() {

  }

  private final void endOperation() {
    // Drops the per-call kit and iterator; the child operations keep their own references.
    editorKit = null;
    iterator = null;
  }

  private final void ensureInlineFormatting() {
    if (inlineFormatting == null) {
      // Built with the kit stored by the current performEditOperation; the same instance serves
      // later calls.
      inlineFormatting = new InlineFormatting(editorKit);
    }
  }

  private final void ensureBlockFormatting() {
    if (blockFormatting == null) {
      blockFormatting = new BlockFormatting(editorKit);
    }
  }

  private final void ensureElementFormatting() {
    if (elementFormatting == null) {
      elementFormatting = new ElementFormatting(editorKit);
    }
  }

}
