package com.dallator.edf.editop;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatValue;

import javax.swing.ListModel;

import org.w3c.dom.Element;
import org.w3c.dom.ranges.Range;

/**
 * This operation allows to apply a single format descriptor to
 * a selection of elements and fragments.
 */
public class ElementFormattingOperation
  extends FormattingOperation {

  /**
   * An operation for performing the actual formatting.
   */
  private ElementFormattingOperation2 formatOperation;

  /**
   * Creates a new element formatting operation.
   */
  public ElementFormattingOperation() {
    this(null);
  }

  /**
   * Creates a new element formatting operation for the given editor kit.
   *
   * @param editorKit the editor kit to perform this operation on.
   */
  public ElementFormattingOperation(XMLEditorKit editorKit) {
    super(editorKit, "Element Formatting");

  }

  /**
   * Defines the editor kit to perform this operation on.
   *
   * @param editorKit the editor kit to edit.
   */
  @Override
  public void setEditorKit(XMLEditorKit editorKit) {

    super.setEditorKit(editorKit);

    // Update inner operations.
    if (formatOperation != null)
      formatOperation.setEditorKit(editorKit);
  }

  /**
   * Iterates the selection and applies the user-specified format
   * to each object.
   */
  @Override
  public void doEdit() {

    // Begin iteration.
    beginFormatting();
    
    try {

      SelectionListModel list = getSelection();
      FormatValue format = getTargetFormat();
      // Without a selection or a target format the edit does nothing, but beginFormatting and
      // endFormatting still run.
      if (list != null && format != null) {
  
        // Apply format to each item in the list.
        applyFormat(format, toModel(list, format));
      }

    } finally {

      // End format operation
      endFormatting();
    }

  } // doEdit

  /**
   * Returns the list model to iterate for the given selection.
   * 
   * @param selection the selection of objects to process.
   * @param format the format to apply.
   * 
   * @return the ListModel that should really be iterated.
   */
  private ListModel toModel(SelectionListModel selection,
          FormatValue format) {

    // The selection is returned unchanged; the format is not used here.
    return selection;
  }

  /**
   * Applies the given format to all nodes and ranges in the list model. If a
   * set of formats is specified in addition to the format, all compatible formats
   * among nodes and ranges are first mapped to the target format.
   *
   * @param format the target format to apply.
   * @param list the list of ranges or nodes to process.
   */
  private void applyFormat(FormatValue format, ListModel list) {

    int count = list.getSize();
    if (count > 0) {

      // Prepare the cached format operation.
      ensureFormatOperation();
      // The cached operation is configured once per edit; only the range or element and the format
      // change per item.
      formatOperation.setReadItems(readItems());
      formatOperation.setSilent(isSilent());
      formatOperation.setRecorder(getRecorder());

      // Iterate all nodes.
      for (int i = 0; i < count; i++) {

        Object obj = list.getElementAt(i);

        // Resolve ranges to formats how the ranges represent themselves.
        if (obj instanceof Range) {
          Range range = (Range)obj;
          FormatValue rangeFormat = formatForRange(range, format);
          // A null from the mapper means this range's existing format has no mapping, so the range
          // is left alone.
          if (rangeFormat != null) {

            // Apply format to range.
            formatOperation.setRange(range);
            formatOperation.setFormat(rangeFormat);
            formatOperation.doEdit();
          }
        }

        // Resolve elements to formats.
        else if (obj instanceof Element) {
          Element elem = (Element)obj;
          FormatValue elemFormat = formatForElement(elem, format);
          if (elemFormat != null) {

            // Apply format to element.
            formatOperation.setElement(elem);
            formatOperation.setFormat(elemFormat);
            formatOperation.doEdit();
          }
        }
      }
    }

  } // applyFormat

  /**
   * Returns the format to use for a given object. If a set of formats is
   * given in addition to the format, this implementation will map the
   * existing format to the target format.
   *
   * @param range the range to retrieve the existing format for.
   * @param formatSetup the format that is currently set during this operation.
   *
   * @return the format to apply, or null if the mapping yields none.
   */
  private FormatValue formatForRange(Range range, FormatValue formatSetup) {

    FormatMapper formatMaps = getFormatSet();
    if (formatMaps != null) {

      // Resolve existing format.
      FormatValue rangeFormat = getEditorKit().getFormatForElement(range, formatSetup.getBaseFormat());
      if (rangeFormat != null)
        return formatMaps.map(rangeFormat);
    }

    // Without a format set, every range receives the target format directly.
    return formatSetup;

  } // formatForRange

  /**
   * Returns the format to use for a given object. If a set of formats is
   * given in addition to the format, this implementation will map the
   * existing format to the target format.
   *
   * @param element the element to retrieve the existing format for.
   * @param formatSetup the format that is currently set during this operation.
   *
   * @return the format to apply, or null if the mapping yields none.
   */
  private FormatValue formatForElement(Element element, FormatValue formatSetup) {

    FormatMapper formatMaps = getFormatSet();
    if (formatMaps != null) {

      // Resolve existing format.
      FormatValue elemFormat = getEditorKit().getFormatForNode(element, formatSetup.getBaseFormat());
      if (elemFormat != null)
        return formatMaps.map(elemFormat);
    }

    // Without a format set, every element receives the target format directly.
    return formatSetup;

  } // formatForElement
  
  /**
   * Called before formatting; does nothing.
   */
  private final void beginFormatting() {
  }

  /**
   * Called after formatting; does nothing.
   */
  private final void endFormatting() {
  }

  // Ensure that the cached format operation is in place and
  // ready to accept invocations.
  private final void ensureFormatOperation() {

    if (formatOperation == null) {
      // The operation is created with the kit in effect at that moment, and setEditorKit keeps it
      // up to date afterwards.
      formatOperation = new ElementFormattingOperation2(getEditorKit());
    }
  }

} // class ElementFormattingOperation
