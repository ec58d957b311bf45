/*
 * Removes either one bookmark node or every Node held in a bookmark list, depending on what the
 * caller set before performEditOperation. A bookmark with child nodes keeps its content and only
 * loses formats: each registered descriptor's empty format and then the bookmark anchor empty
 * format are applied over the whole node through one reused InlineFormatting. A bookmark without
 * children is deleted as a node through a reused Deletion. Both sub-operations are created lazily
 * and receive this operation's boundary container list, recorder and read-only flag before every
 * run. endOperation clears the bookmark, the list, the active kit and the descriptors after each
 * run, so these inputs must be set again before every call.
 */
package com.dallator.edf.references;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;

import org.w3c.dom.Node;

/**
 * Implementation of the bookmark deletion process.
 * <p/>
 *
 */
public class BookmarkDeletion extends EditOperation {

  /**
   * The bookmark to be removed.
   */
  private Node bookmark;
  /**
   * Read only when bookmark is null; its Node entries are removed in list order and any other
   * entries are skipped.
   */
  private ElementList bookmarkList;

  /**
   * Created lazily by addFormatDescriptor and emptied at the end of every run.
   */
  private List formatDescriptors;

  // dynamically created sub-objects
  // Only one thread is allowed.
  //
  private XMLEditorKit activeKit;
  /**
   * Created on first use with the kit active at that moment; later kits reach it through
   * setEditorKit.
   */
  private InlineFormatting inlineFormatting;
  private Deletion deletion;


  public BookmarkDeletion() {
    // The editor kit can be supplied later through setEditorKit.
    this(null);
  }

  public BookmarkDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Bookmark Deletion");
  }

  public void setBookmark(Node bookmark) {
    this.bookmark = bookmark;
  }

  public Node getBookmark() {
    return bookmark;
  }

  public void setBookmarkList(ElementList bookmarkList) {
    this.bookmarkList = bookmarkList;
  }

  public ElementList getBookmarkList() {
    return bookmarkList;
  }

  /**
   * Adds the specified FormatDescriptor to the list.
   * @param formatDescriptor The descriptor to add.
   */
  public void addFormatDescriptor(FormatDescriptor formatDescriptor) {
    // Null descriptors are dropped here, so clearBookmarkFormats never reads a null entry.
    if (formatDescriptor != null) {
      ensureFormatDescriptors();
      formatDescriptors.add(formatDescriptor);
    }
  }

  public void removeAllFormatDescriptors() {
    if (formatDescriptors != null) {
      formatDescriptors.clear();
    }
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);

    // Passes the new kit on to sub-operations that already exist, so they do not keep working on
    // the old one.
    if (inlineFormatting != null) {
      inlineFormatting.setEditorKit(editorKit);
    }
    if (deletion != null) {
      deletion.setEditorKit(editorKit);
    }
  }

  public void performEditOperation() {

    beginOperation();
    try {

      activeKit = getEditorKit();

      // A single bookmark takes precedence; the list is only used when no single bookmark was set.
      if (bookmark != null) {

        removeBookmark(bookmark);
      } else if (bookmarkList != null) {

        // The list is read by index through a ListModel; a null model means nothing is removed.
        ListModel listModel = SystemToolkit.listModelToListModel(bookmarkList);

        if (listModel != null) {

          int listSize = listModel.getSize();

          for (int index = 0; index < listSize; index++) {

            Object element = listModel.getElementAt(index);
            if (element instanceof Node) {
              removeBookmark((Node)element);
            }
          }
        }
      }
    } finally {
      // Runs even if a removal throws, so per-run state never leaks into the next call.
      endOperation();
    }
  }

  /**
   * Removes the supplied bookmark.
   * @param bookmark The bookmark to remove.
   */
  private final void removeBookmark(Node bookmark) {

    if (bookmark != null) {

      // A bookmark wrapping content is unformatted instead of deleted, so the wrapped text stays
      // in the document.
      if (bookmark.hasChildNodes()) {

        clearBookmarkFormats(bookmark);
      } else {

        deleteBookmarkNode(bookmark);
      }
    }

  }

  /**
   * Removes the registered formats and the bookmark anchor format from the contents of the bookmark node.
   * @param bookmark The bookmark node.
   */
  private void clearBookmarkFormats(Node bookmark) {

    ensureInlineFormatting();
    // The block starts at offset 0 of the bookmark and the range spans the whole bookmark node.
    inlineFormatting.setBlock(new Block(bookmark, 0, activeKit));
    inlineFormatting.setRange(new BoundaryContainer(bookmark));
    inlineFormatting.setBoundaryContainerList(getBoundaryContainerList());
    inlineFormatting.setRecorder(getRecorder());
    inlineFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
    if (formatDescriptors != null) {

      int numDescriptors = formatDescriptors.size();
      // Each descriptor's empty format is applied in its own run of the same InlineFormatting, in
      // the order the descriptors were added.
      for (int descriptorIndex = 0; descriptorIndex < numDescriptors; descriptorIndex++) {

        inlineFormatting.setFormat(((FormatDescriptor)formatDescriptors.get(descriptorIndex)).getEmptyFormat());
        inlineFormatting.performEditOperation();
      }
    }

    // The anchor id format is removed last; it is null when the reference toolkit has no bookmark
    // anchor id descriptor.
    inlineFormatting.setFormat(getBookmarkEmptyFormat());
    inlineFormatting.performEditOperation();
  }


  private final Format getBookmarkEmptyFormat() {

    FormatDescriptor anchorIdDescriptor = activeKit.getReferenceToolkit().getBookmarkAnchorIdDescriptor();
    if (anchorIdDescriptor != null) {

      return anchorIdDescriptor.getEmptyFormat();
    } else {

      return null;
    }
  }

  /**
   * Deletes the bookmark node.
   * @param bookmark The node to delete.
   */
  private void deleteBookmarkNode(Node bookmark) {

    ensureDeletion();
    // The range spans the bookmark node itself, so the node as a whole is deleted.
    deletion.setRange(new BoundaryContainer(bookmark));
    deletion.setBoundaryContainerList(getBoundaryContainerList());
    deletion.setRecorder(getRecorder());
    deletion.setIgnoreReadOnly(getIgnoreReadOnly());
    deletion.performEditOperation();
  }


  protected CaretUpdate createDefaultCaretUpdate() {

    return new CaretContextInfo();
  }

  private final void beginOperation() {
    // Do nothing
  }

  private final void endOperation() {

    // Only per-run inputs are reset; the lazily created sub-operations are kept for reuse.
    activeKit = null;
    bookmark = null;
    bookmarkList = null;

    removeAllFormatDescriptors();
  }



  private final void ensureFormatDescriptors() {
    if (formatDescriptors == null) {
      formatDescriptors = new ArrayList();
    }
  }

  private final void ensureInlineFormatting() {
      if (inlineFormatting == null) {
      inlineFormatting = new InlineFormatting(activeKit);
    }
  }

  private final void ensureDeletion() {
      if (deletion == null) {
      deletion = new Deletion(activeKit);
    }
  }
}
