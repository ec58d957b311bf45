package com.dallator.edf.tables;

/**
 * Defines the set of default tag names that specify the structure of the table elements in the document.
 */
public interface TableConfig {

  String getDefaultTableElement();
  String[] getTableElements();

  String getDefaultTableHeaderGroupElement();
  String[] getTableHeaderGroupElements();

  String getDefaultTableRowGroupElement();
  String[] getTableRowGroupElements();

  String getDefaultTableFooterGroupElement();
  String[] getTableFooterGroupElements();

  String getDefaultTableRowElement();
  String[] getTableRowElements();

  String getDefaultTableCellElement();
  String[] getTableCellElements();

  String getDefaultTableCaptionElement();
  String[] getTableCaptionElements();

  String getDefaultColumnSpanAttribute();

  String getDefaultRowSpanAttribute();

  short getDefaultWidthUnit();

  short getDefaultHeightUnit();

}
