package com.dallator.xml.core.view.table2;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.layout.BoxFlag;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LayoutDataKey;
import com.dallator.xml.core.view.layout.ViewRoot;

import org.w3c.dom.Element;

/**
 * Layout box of a table: holds the row groups, the column tracks and the table's grid of cells.
 */
public final class TableBox extends LayoutBox {

  public TableBox(ViewRoot root, Element element, PseudoClassCombination pseudoClass) {
    super(root, element, pseudoClass);
  }

  @Override
  public BoxType2 getBoxType() {
    return BoxType2.TABLE;
  }

  /** @return the table data shared by all twins of this table, created on first request */
  public TableLayout getSharedData() {
    TableLayout tableData = getProperty(LayoutDataKey.SHARED_TABLE_DATA);
    return tableData != null ? tableData : setProperty(LayoutDataKey.SHARED_TABLE_DATA, new TableLayout((TableBox) getTwinHead()));
  }

  /** @return whether the table's border-collapse is collapse (flag set from the computed style) */
  public boolean isBorderCollapse() {
    return hasFlag(BoxFlag.IS_BORDER_COLLAPSE);
  }

  /** @return the first (or last) row group of the given kind among this box's children, or null */
  private RowGroupBox findGroup(boolean first, SectionType type) {
    for (LayoutBox child = first ? getFirstChild() : getLastChild(); child != null;
        child = first ? child.getNextSibling() : child.getPrevSibling()) {
      if (child.isTableRowGroup() && ((RowGroupBox) child).getGroupType() == type) {
        return (RowGroupBox) child;
      }
    }
    return null;
  }

  public RowGroupBox getBodyFirstRow() {
    return findGroup(true, SectionType.BODY);
  }

  public RowGroupBox getBodyLastRow() {
    return findGroup(false, SectionType.BODY);
  }

  public RowGroupBox getHeaderFirstRow() {
    return findGroup(true, SectionType.HEADER);
  }

  public RowGroupBox getFooterFirstRow() {
    return findGroup(true, SectionType.FOOTER);
  }

  public boolean hasHeaderRows() {
    return getHeaderFirstRow() != null;
  }

  public boolean hasFooterRows() {
    return getFooterFirstRow() != null;
  }
}
