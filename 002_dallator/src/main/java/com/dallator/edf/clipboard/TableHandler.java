package com.dallator.edf.clipboard;

import com.dallator.edf.tables.TableDimensionConverter;

/**
 * Converts the dimensions of all tables in a pasted document.
 */
public class TableHandler implements Action2 {

  /**
   * Converts the tables of the pasted document.
   * @param command The command holding the editor kit to use.
   * @param context The paste context holding the document holding the pasted
   *      element.
   * @return This method will always return <code>false</code>.
   */
  @Override
  public boolean apply(ImportRequest command, PasteContext context) {
    TableDimensionConverter converter = new TableDimensionConverter(command.getEditor().getEditorKit());
    // Collects every table in the pasted document before converting their dimensions.
    converter.collectTablesInDocument(context.getDocument());
    converter.doEdit();
    // Returns false in every case, as the other handlers do.
    return false;
  }
}
