package com.dallator.edf.xhtml;

import com.dallator.edf.tables.DefaultTableConfig;

/**
 * Maps table structure to HTML elements, so that each table part has one default name and an array
 * of accepted names.
 */
public class XHTMLTableConfig extends DefaultTableConfig {
    public static final String TABLE_NAME = "table";
    /**
     * These public arrays are handed out by the getters unchanged; writing to them alters the
     * configuration for all users.
     */
    public static final String[] TABLE_NAMES = new String[]{TABLE_NAME};

    public static final String TABLE_HEAD_NAME = "thead";
    public static final String[] TABLE_HEADER_GROUP_NAMES = new String[]{TABLE_HEAD_NAME};

    public static final String TABLE_BODY_NAME = "tbody";
    public static final String[] TABLE_ROW_GROUP_NAMES = new String[]{TABLE_BODY_NAME};

    public static final String TABLE_FOOTER_NAME = "tfoot";
    public static final String[] TABLE_FOOTER_GROUP_NAMES = new String[]{TABLE_FOOTER_NAME};

    public static final String TABLE_ROW_NAME = "tr";
    public static final String[] TABLE_ROW_NAMES = new String[]{TABLE_ROW_NAME};

    public static final String TABLE_CELL_NAME = "td";
    public static final String TABLE_CELL_HEAD_NAME = "th";
    /**
     * Both td and th count as cells, but new cells are always created as td.
     */
    public static final String[] TABLE_CELL_NAMES = new String[]{TABLE_CELL_NAME, TABLE_CELL_HEAD_NAME};

    public static final String TABLE_CAPTION_NAME = "caption";
    public static final String[] TABLE_CAPTION_NAMES = new String[]{TABLE_CAPTION_NAME};

    /**
     * Span attributes are used when cells are created that span several columns or rows.
     */
    public static final String COLSPAN_ATTRIBUTE = "colspan";
    public static final String ROWSPAN_ATTRIBUTE = "rowspan";

    public XHTMLTableConfig() {
    }


    /**
     * Returns the preferred table element name; new tables will be created by EDF with this element name.
     *
     * @return The default preferred name of a table element.
     */
    public String getDefaultTableElement() {
        // Every default name below is also the sole or first entry of the matching array, keeping
        // created and recognized elements consistent.
        return TABLE_NAME;
    }

    /**
     * Returns an array of all table element names in a document.
     *
     * @return an array of all table element names in a document.
     */
    public String[] getTableElements() {
        return TABLE_NAMES;
    }

    /**
     * Returns the preferred table header group element name; new table head groups will be created by EDF with this element name.
     * For HTML, a table head group is, for example, "thead".
     *
     * @return The default preferred name of a table header group element.
     */
    public String getDefaultTableHeaderGroupElement() {
        return TABLE_HEAD_NAME;
    }

    /**
     * Returns an array of all table header group element names in a document.
     * For HTML, a table head group is, for example, "thead".
     *
     * @return an array of all table header group element names in a document.
     */
    public String[] getTableHeaderGroupElements() {
        return TABLE_HEADER_GROUP_NAMES;
    }

    /**
     * Returns the preferred table row group element name; new table body groups will be created by EDF with this element name.
     * For HTML, a table body group is, for example, "tbody".
     *
     * @return The default preferred name of a table row group element.
     */
    public String getDefaultTableRowGroupElement() {
        return TABLE_BODY_NAME;
    }

    /**
     * Returns an array of all table row group element names in a document.
     * For HTML, a table row group is, for example, "tbody".
     *
     * @return an array of all table row group element names in a document.
     */
    public String[] getTableRowGroupElements() {
        return TABLE_ROW_GROUP_NAMES;
    }

    /**
     * Returns the preferred table footer group element name; new table footer groups will be created by EDF with this element name.
     * For HTML, a table footer group is, for example, "tfoot".
     *
     * @return The default preferred name of a table footer group element.
     */
    public String getDefaultTableFooterGroupElement() {
        return TABLE_FOOTER_NAME;
    }

    /**
     * Returns an array of all table footer group element names in a document.
     * For HTML, a table footer group is, for example, "tfoot".
     *
     * @return an array of all table footer group element names in a document.
     */
    public String[] getTableFooterGroupElements() {
        return TABLE_FOOTER_GROUP_NAMES;
    }

    /**
     * Returns the preferred table row element name; new table rows will be created by EDF with this element name.
     *
     * @return The default preferred name of a table row element.
     */
    public String getDefaultTableRowElement() {
        return TABLE_ROW_NAME;
    }

    /**
     * Returns an array of all table row element names in a document.
     *
     * @return an array of all table row element names in a document.
     */
    public String[] getTableRowElements() {
        return TABLE_ROW_NAMES;
    }

    /**
     * Returns the preferred table cell element name; new table cells will be created by EDF with this element name.
     *
     * @return The default preferred name of a table cell element.
     */
    public String getDefaultTableCellElement() {
        return TABLE_CELL_NAME;
    }

    /**
     * Returns an array of all table cell element names in a document.
     *
     * @return an array of all table cell element names in a document.
     */
    public String[] getTableCellElements() {
        return TABLE_CELL_NAMES;
    }

    /**
     * Returns the preferred table caption element name; new table captions will be created by EDF with this element name.
     *
     * @return The default preferred name of a table caption element.
     */
    public String getDefaultTableCaptionElement() {
        return TABLE_CAPTION_NAME;
    }


    /**
     * Returns an array of all table caption element names in a document.
     *
     * @return an array of all table caption element names in a document.
     */
    public String[] getTableCaptionElements() {
        return TABLE_CAPTION_NAMES;
    }

    /**
     * Returns the preferred column span attribute name; new cells required to span multiple columns will have this attribute.
     *
     * @return The default preferred column span attribute.
     */
    public String getDefaultColumnSpanAttribute() {
        return COLSPAN_ATTRIBUTE;
    }

    /**
     * Returns the preferred row span attribute name; new cells required to span multiple rows will have this attribute.
     *
     * @return The default preferred row span attribute.
     */
    public String getDefaultRowSpanAttribute() {
        return ROWSPAN_ATTRIBUTE;
    }
}
