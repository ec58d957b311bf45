/*
 * Applies a format to each root block in an element list by driving one reusable
 * RootBlockFormatting per element. performEditOperation reads the list and the format, and
 * applyToElements copies the read-only flag, the boundary container list and the recorder onto the
 * helper once before its loop. For each element the format may be replaced by getFormatForElement,
 * which steps from that element's own current format when a format iterator is set.
 */
package com.dallator.edf.rootblock;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.util.dom.BoundaryContainer;

import javax.swing.ListModel;

import org.w3c.dom.ranges.Range;

//------------------------------------------------------------------------------

public class RootBlockFormattingOperation extends FormattingOperation {

  /**
   * Created with getEditorKit() the first time a non-empty list is formatted; setEditorKit
   * forwards any later kit to it.
   */
  private RootBlockFormatting rootFormatting;

//------------------------------------------------------------------------------

  public RootBlockFormattingOperation() {
    this(null);
  }

//------------------------------------------------------------------------------

  public RootBlockFormattingOperation(XMLEditorKit editor) {
    super(editor, "Root Block Formatting");
  }

//------------------------------------------------------------------------------

  public void setEditorKit(XMLEditorKit editor) {
    super.setEditorKit(editor);
    if (rootFormatting != null) {
      rootFormatting.setEditorKit(editor);
    }
  }

//------------------------------------------------------------------------------

  public void performEditOperation() {
    beginOperation();
    try {
      ElementList roots = getElementList();
      Format format = getFormat();

      // If either the list or the format is null, nothing happens.
      if ((roots != null) && (format != null)) {
        applyToElements(format, toListModel(roots, format));
      }

    } finally {
      endOperation();
    }
  }

//------------------------------------------------------------------------------

  private ListModel toListModel(ElementList roots, Format format) {
    // The ElementList is passed through unchanged as a ListModel, and the format is not used here.
    return roots;
  }

//------------------------------------------------------------------------------

  private void applyToElements(Format format, ListModel roots) {
    int size = roots.getSize();
    // On an empty list the helper is not even created.
    if (size > 0) {
      ensureRootFormatting();
      rootFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
      rootFormatting.setBoundaryContainerList(getBoundaryContainerList());
      rootFormatting.setRecorder(getRecorder());

      for (int i = 0; i < size;i++) {
        // Each entry must be a BoundaryContainer; any other entry makes the cast throw
        // ClassCastException.
        BoundaryContainer element = (BoundaryContainer)roots.getElementAt(i);
        rootFormatting.setElement(element);
        // The format is computed per element, so with an iterator set, different elements can
        // receive different formats. For example, an element currently at format A gets
        // iterator.next(A), while one at B gets iterator.next(B).
        rootFormatting.setFormat(getFormatForElement(element, format));
        rootFormatting.performEditOperation();
      }
    }
  }

//------------------------------------------------------------------------------

  protected Format getFormatForElement(Range range, Format format) {
    // The current format is looked up through the root block toolkit by the descriptor of the
    // requested format. Without an iterator, or when no current format is found, the requested
    // format is returned unchanged.
    FormatIterator iterator = getFormatIterator();
    if (iterator != null) {
      Format sourceFormat = getRootBlockToolkit().getFormatForRootBlock(range, format.getFormatDescriptor());
      if (sourceFormat != null) {
        return iterator.next(sourceFormat);
      }
    }

    return format;
  }

//------------------------------------------------------------------------------
//  Helper
//------------------------------------------------------------------------------

  private final void beginOperation() {
  }

//------------------------------------------------------------------------------

  private final void endOperation() {
  }

//------------------------------------------------------------------------------

  private final void ensureRootFormatting() {
    // Uses the kit that is set at creation time; setEditorKit keeps it in sync afterwards.
    if (rootFormatting == null) {
      rootFormatting = new RootBlockFormatting(getEditorKit());
    }
  }

}
