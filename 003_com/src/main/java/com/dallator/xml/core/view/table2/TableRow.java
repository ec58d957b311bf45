package com.dallator.xml.core.view.table2;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import org.w3c.dom.Element;

/**
 * Layout box of a table row: child of a RowGroupBox, parent of its TableCell2 boxes.
 */
public final class TableRow extends LayoutBox {

  public TableRow(ViewRoot root, Element element, PseudoClassCombination pseudoClass) {
    super(root, element, pseudoClass);
  }

  @Override
  public BoxType2 getBoxType() {
    return BoxType2.TABLE_ROW;
  }
}
