package com.dallator.eong.attributes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This edit operation removes all attributes from the cells of the row at the caret. 
 */

public class RowCellAttributeDeletion extends EditOperation {
  TableToolkit tableToolkit;

  public RowCellAttributeDeletion() {
    this(null);
  }

  public RowCellAttributeDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Row Cell Attribute Deletion");

    // The no-argument constructor passes a null kit; the table toolkit is then taken from the kit
    // set before perform.
    tableToolkit = editorKit == null ? null : editorKit.getTableToolkit();
  }

  @Override
  public void performEditOperation() {
    if (tableToolkit == null) tableToolkit = getTableToolkit();
    Node cell = tableToolkit.getCellByCaret(0);
    Node row = tableToolkit.getRowForCell(cell);
    // The operation does nothing when the caret is not inside a table row.
    if (cell == null || row == null) return;
    setBoundaryContainerList(getBoundaryContainerList());
    NodeList children = row.getChildNodes();
    Node child;
    String name;

    for (int i = 0; i < children.getLength(); i++) {
      child = children.item(i);
      name = child.getNodeName();
      // Only direct td and th children are cleared; text nodes between cells stay as they are.
      if (name.equals("td") || name.equals("th")) {
        DOMToolkit.removeAllAttributes(child);
      }
    }
  }

}
