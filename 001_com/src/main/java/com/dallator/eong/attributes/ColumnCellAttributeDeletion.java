package com.dallator.eong.attributes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

/**
 * This edit operation removes all attributes from the cells of the column at the caret. 
 */

public class ColumnCellAttributeDeletion extends EditOperation {
  TableToolkit tableToolkit;

  public ColumnCellAttributeDeletion() {
    this(null);
  }

  public ColumnCellAttributeDeletion(XMLEditorKit editorKit) {
    // getTableToolkit runs here only when a kit is given; the no-argument constructor passes
    // null, and the table toolkit is then taken from the kit set before perform.
    super(editorKit, "Colum Cell Attribute Deletion");

    tableToolkit = editorKit == null ? null : editorKit.getTableToolkit();
  }

  @Override
  public void performEditOperation() {
    if (tableToolkit == null) tableToolkit = getTableToolkit();
    // Assumes the caret is inside a table; this uses no null check, unlike the row operation.
    Node cell = tableToolkit.getCellByCaret(0);
    List column = tableToolkit.getColumnForCell(cell);
    Node node;

    for (int i = 0; i < column.size(); i++) {
      node = (Node) column.get(i);
      DOMToolkit.removeAllAttributes(node);
    }
  }

}
