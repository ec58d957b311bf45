/*
 * Creates a named bookmark for a selection that has exactly one entry in elementList, and only
 * when the name has content. A collapsed selection gets a new bookmark anchor node inserted at the
 * normalized caret position, unless text there already carries the anchor format. A selection that
 * covers a single element gets the anchor id format set on that element. Any other selection gets
 * the format applied to its range. The Insertion, InlineFormatting and ElementFormatting
 * sub-operations are created lazily, reused across runs, and all share boundaryContainerLists,
 * which gains this operation's boundary container list at the start of each qualifying run and is
 * emptied again in endOperation.
 */
package com.dallator.edf.references;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementFormatting;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Implementation of the bookmark insertion process.
 * <p/>
 * If the selection is collapsed, a bookmark anchor node is inserted. If the selection is a single element,
 * the bookmark format is applied to that element. Otherwise the bookmark format is applied to the selected range.
 * <p/>
 */
public class BookmarkInsertion extends EditOperation {

  /**
   * Must hold exactly one entry, a BlockFragmentList, for anything to be inserted.
   */
  private ElementList elementList;
  /**
   * Becomes the bookmark id, either as content of the anchor node or through the anchor id
   * descriptor's getFormat; nothing happens when it has no content.
   */
  private String name;
  /**
   * Only handed to the Insertion used for a collapsed selection.
   */
  private boolean applyInlineFormats;

  // dynamically created sub-objects
  // Only one thread is allowed.
  //
  private XMLEditorKit activeKit;
  /**
   * A list of boundary container lists, handed by reference to every sub-operation when it is
   * created, so entries added later are seen by all of them.
   */
  private ArrayList boundaryContainerLists;
  private Insertion insertion;
  private InlineFormatting inlineFormatting;
  private ElementFormatting elementFormatting;


  public BookmarkInsertion() {
    this(null);
  }

  public BookmarkInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Bookmark Insertion");
  }

  public void setElementList(ElementList elementList) {
    this.elementList = elementList;
  }

  public ElementList getElementList() {
    return elementList;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setApplyInlineFormats(boolean applyInlineFormats) {
    this.applyInlineFormats = applyInlineFormats;
  }

  public boolean getApplyInlineFormats() {
    return applyInlineFormats;
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);

    // Forwards the new kit to sub-operations that already exist so none keeps the old one.
    if (insertion != null) {
      insertion.setEditorKit(editorKit);
    }
    if (inlineFormatting != null) {
      inlineFormatting.setEditorKit(editorKit);
    }
    if (elementFormatting != null) {
      elementFormatting.setEditorKit(editorKit);
    }
  }

  public void performEditOperation() {

    beginOperation();
    try {

      activeKit = getEditorKit();

      // All three conditions must hold; otherwise the run does nothing apart from endOperation.
      if (elementList != null && StringToolkit.hasContent(name) && elementList.getSize() == 1) {

        // Adds the current boundary container list to the shared list before any sub-operation
        // runs.
        ensureBoundaryContainers();
        // A non-null result means the single entry is a collapsed selection.
        BlockFragmentList singleCollapsedBFL = activeKit.getInlineToolkit().getSingleCollapsedBFL(elementList);

        if (singleCollapsedBFL != null) {
          insertInlineBookmark(singleCollapsedBFL.getBlock(), singleCollapsedBFL.getFragment());
        } else {

            // The single entry is cast to BlockFragmentList.
            BlockFragmentList blockFragmentList = (BlockFragmentList) elementList.getElementAt(0);

          // If the one fragment covers exactly one node, that node is formatted directly;
          // otherwise the whole range is formatted.
          Node singleNodeFragment = getSingleNodeAnchor(blockFragmentList);
          if (singleNodeFragment != null) {
            insertElementBookmark(singleNodeFragment);
          } else {
            insertBookmarkInRange(blockFragmentList.getBlock(), blockFragmentList.getFragment());
          }
        }
      }
    } finally {
      // Runs even on an exception, so the shared list is emptied and the kit reference dropped.
      endOperation();
    }
  }


  /**
   * Inserts the bookmark anchor node at a collapsed range.
   * @param block The block.
   * @param range The collapsed range.
   */
  private void insertInlineBookmark(Block block, Range range) {

    // Only a collapsed range is handled; any other range leaves the document unchanged.
    if (block != null && range != null && range.getCollapsed()) {

      InlineToolkit inlineToolkit = activeKit.getInlineToolkit();

      BoundaryPoint boundaryPoint = new BoundaryPoint(range.getStartContainer(),
                                                      range.getStartOffset());
      // The position is normalized within the block and the range start is moved to it, so the
      // format lookup and the insertion both use the same position.
      inlineToolkit.normalizePosition(boundaryPoint, block, false);
      range.setStart(boundaryPoint.getContainer(), boundaryPoint.getOffset());

      Node matchingTextNode = inlineToolkit.getNodeWithSameFormat(range, block, activeKit.getReferenceToolkit().getBookmarkAnchorIdDescriptor());

      // An existing node with the bookmark anchor format at this position means a bookmark is
      // already there, so no second anchor is inserted.
      if (matchingTextNode == null) {

        ensureInsertion();
        insertion.setPosition(boundaryPoint);
        insertion.setNode(createAnchorNode(boundaryPoint.getContainer()));
        insertion.setApplyInlineFormats(applyInlineFormats);
        insertion.setIgnoreReadOnly(getIgnoreReadOnly());
        // This path takes its recorder from the change toolkit, while the formatting paths use
        // this operation's recorder.
        insertion.setRecorderByChangeToolkit();
        insertion.performEditOperation();
      }
    }
  }


  /**
   * Creates the bookmark anchor node for the supplied context node.
   * @param source The context node.
   * @return The anchor node.
   */
  private Node createAnchorNode(Node source) {

    ReferenceToolkit referenceToolkit = activeKit.getReferenceToolkit();
    // The anchor node is created with the bookmark anchor node name, the bookmark name and the
    // anchor id descriptor, in the context of the node at the insertion position.
    return referenceToolkit.createFormattedElement(referenceToolkit.getBookmarkAnchorNodeName(), name, source, referenceToolkit.getBookmarkAnchorIdDescriptor());
  }



  private Node getSingleNodeAnchor(BlockFragmentList blockFragmentList) {

    // Only a list with one fragment that is a Range can name a single node; any other case returns
    // null.
    if (blockFragmentList != null && blockFragmentList.size() == 1) {

      Object blockFragment = blockFragmentList.get(0);
      if (blockFragment instanceof Range) {

        return RangeToolkit.getSingleNodeFragmentNode((Range) blockFragment);
      }
    }

    return null;
  }



  private void insertElementBookmark(Node source) {

    // Non-element nodes are left unchanged, so a single text node fragment gets no bookmark.
    if (source instanceof Element) {

      FormatDescriptor anchorIdDescriptor = activeKit.getReferenceToolkit().getBookmarkAnchorIdDescriptor();
      ensureElementFormatting();
      elementFormatting.setElement((Element) source);
      elementFormatting.setFormat(anchorIdDescriptor.getFormat(name));
      elementFormatting.setRecorder(getRecorder());
      elementFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
      elementFormatting.performEditOperation();
    }
  }


  /**
   * Applies the bookmark anchor format to the supplied range.
   * @param block The block.
   * @param range The range.
   */
  private void insertBookmarkInRange(Block block, Range range) {

    if (block != null && range != null) {

      // Create format
      FormatDescriptor anchorIdDescriptor = activeKit.getReferenceToolkit().getBookmarkAnchorIdDescriptor();

      ensureInlineFormatting();
      inlineFormatting.setBlock(block);
      inlineFormatting.setRange(range);
      inlineFormatting.setType(1);
      inlineFormatting.setFormat(anchorIdDescriptor.getFormat(name));
      inlineFormatting.setRecorder(getRecorder());
      inlineFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
      inlineFormatting.performEditOperation();
    }
  }


  protected CaretUpdate createDefaultCaretUpdate() {

    CaretContextInfo contextInfo = new CaretContextInfo();
    // A new CaretContextInfo is created on each call, with a dot adjustment of 1.
    contextInfo.setDotAdjustment(1);

    return contextInfo;
  }

  private final void beginOperation() {
    // Do nothing
  }

  private final void endOperation() {

    activeKit = null;

    // The list is cleared instead of replaced because every sub-operation holds a reference to
    // this same object.
    if (boundaryContainerLists != null) {
      boundaryContainerLists.clear();
    }
  }

  private final void ensureBoundaryContainers() {

    if (boundaryContainerLists == null) {
      boundaryContainerLists = new ArrayList();
    }

    List boundaryContainerList = getBoundaryContainerList();
    if (boundaryContainerList != null) {
      boundaryContainerLists.add(boundaryContainerList);
    }
  }

  private final void ensureInsertion() {

    if (insertion == null) {

      insertion = new Insertion(activeKit);
      // The shared list is only attached on creation; later runs reuse the same list reference.
      insertion.setBoundaryContainerList(boundaryContainerLists);
    }
  }

  private final void ensureInlineFormatting() {
    if (inlineFormatting == null) {

      inlineFormatting = new InlineFormatting(activeKit);
      inlineFormatting.setBoundaryContainerList(boundaryContainerLists);
    }
  }

  private final void ensureElementFormatting() {

    if (elementFormatting == null) {

      elementFormatting = new ElementFormatting(activeKit);
      elementFormatting.setBoundaryContainerList(boundaryContainerLists);
    }
  }
}
