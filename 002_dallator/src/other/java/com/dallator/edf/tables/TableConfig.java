/*
 * Supplies element names for table parts, mostly a preferred name plus accepted alternatives, and
 * the largest row and column spans allowed.
 */
package com.dallator.edf.tables;

public interface TableConfig {

	String getTableName();
	
	String[] getTableNames();

	String getCellName();

	String[] getCellNames();

	String getGroupName();

	String[] getGroupNames();

	String getHeaderName();

	String[] getHeaderNames();

	String getRowName();

	String[] getRowNames();

	String getFooterName();

	String[] getFooterNames();

	String getCaptionName();

	String[] getCaptionNames();

	String getColumnName();

	String getColumnNames();

	short getMaxRowSpan();

	short getMaxColumnSpan();
}
