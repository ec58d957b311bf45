package com.dallator.edf.tables;

import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.BlockLevelCollector;
import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.util.IntegerSet;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.ListProperty;
import com.dallator.util.css.CSSToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.style.StyleResolver;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ListModel;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.ranges.Range;

public class TableToolkit
    extends BaseToolkit
{
    /**
     * Depth selectors for the insideCell parameter of getTable, getCell, getCaption, getRow and
     * getColumn: DEPTH_DOCUMENT_ROOT asks the block for its containing table element, while any
     * other value, DEPTH_EDIT_ROOT included, takes the block's own getTable, getTableCell or
     * getTableCaption result.
     */
    public static final int DEPTH_DOCUMENT_ROOT = 0;
    public static final int DEPTH_EDIT_ROOT = 1;
    // -- Table group kinds
    public static final short TABLE_GROUP_ANY = 0;
    /**
     * Group kinds accepted by isTableGroupOfKind and the group navigation methods; TABLE_GROUP_ANY
     * matches a group of any kind, and a value outside these constants matches nothing.
     */
    public static final short TABLE_GROUP_ROW = 1;
    public static final short TABLE_GROUP_HEAD = 2;
    public static final short TABLE_GROUP_FOOT = 3;
    /**
     * TABLE_GROUP_HEAD_OR_FOOT is the kind the split-position list uses to keep split points away
     * from rows of header and footer groups.
     */
    public static final short TABLE_GROUP_HEAD_OR_FOOT = 4;
    /**
     * Property names fired by fireTablesChanged and its siblings when the matching caret element
     * list changes; listeners registered under these names receive the new element list as the new
     * value.
     */
    public static final String CURRENT_TABLES_PROPERTY_NAME = "currentTables";
    public static final String CURRENT_TABLE_SPLIT_POSITIONS_PROPERTY_NAME = "currentTableSplitPositions";
    public static final String CURRENT_ROWS_PROPERTY_NAME = "currentRows";
    public static final String CURRENT_CELLS_PROPERTY_NAME = "currentCells";
    public static final String CURRENT_CAPTIONS_PROPERTY_NAME = "currentCaptions";
    public static final int COMPOSE_UNDEFINED = 0;
    public static final int COMPOSE_OVERWRITE = 1;
    public static final int COMPOSE_INSERT = 2;
    public static final int PRESERVE_UNDEFINED = 0;
    public static final int PRESERVE_ALL = 1;
    public static final int PRESERVE_NOTHING = 2;
    public static final int PRESERVE_AS_SPECIFIED = 3;
    private static final String cssMinPrefix = "min-";
    private static final String cssMaxPrefix = "max-";
    static final String cssWidth = "width";
    static final String cssHeight = "height";
    /**
     * Package-visible CSS dimension names composed from the prefixes, so cssMinWidth is
     * "min-width" and cssMaxHeight is "max-height".
     */
    static final String cssMinWidth = cssMinPrefix + cssWidth;
    static final String cssMinHeight = cssMinPrefix + cssHeight;
    static final String cssMaxWidth = cssMaxPrefix + cssWidth;
    static final String cssMaxHeight = cssMaxPrefix + cssHeight;
    /**
     * The same string serves as attribute name and as inline CSS property name: applyDimension
     * writes one form and removes the other under this single name, so a dimension never stays in
     * both forms after a write.
     */
    private static final String heightAttribute = "height";
    private static final String widthAttribute = "width";
    /**
     * Editor kit every display-based role check reads through; it is assigned only when the
     * constructor receives a non-null kit.
     */
    XMLEditorKit editorKit51;
    /**
     * Configuration whose element-name arrays are cached below; the span attribute names and the
     * default element names used for creation are read from the editor kit's own getTableConfig
     * instead, so the two configs can differ.
     */
    private TableConfig tableConfig = new DefaultTableConfig();
    /**
     * One collector per block-level configuration, gathering the tables, row groups, rows or cells
     * that touch a range; the create...Collector methods return clones, and these shared instances
     * stay private.
     */
    private BlockLevelCollector tableCollector;
    private BlockLevelCollector rowGroupCollector;
    private BlockLevelCollector rowCollector;
    private BlockLevelCollector cellCollector;
    /**
     * Scratch list reused by both range-based collectTableCaptions overloads; each call clears it
     * at the start, so two such calls must not run interleaved on the same toolkit.
     */
    private java.util.ArrayList tableBuffer = new java.util.ArrayList();
    /**
     * Name arrays copied from tableConfig by setTableConfig and read by matchesName and the
     * contains... checks; the field initializer does not fill them, so they stay null until
     * setTableConfig is called with a config that differs from the current one.
     */
    private String[] tableNames;
    private String[] headerGroupNames;
    private String[] rowGroupNames;
    private String[] footerGroupNames;
    private String[] rowNames;
    private String[] cellNames;
    private String[] captionNames;
    /**
     * Caret-driven lists with their format machinery; the constructor binds each FormatList to one
     * element list and one NodeFormatProvider, so format queries for tables, rows, cells and
     * captions each go through their own pair.
     */
    private TableElementList tableList = new TableElementList();
    private NodeFormatProvider tableFormatProvider = new NodeFormatProvider();
    private FormatList tableFormatList = new FormatList();
    /**
     * Unlike the other caret lists this one holds BoundaryPoint objects, the positions between
     * rows at which the current table could be split.
     */
    private TableSplitPositionList splitPositionList = new TableSplitPositionList();
    private RowElementList rowList = new RowElementList();
    private NodeFormatProvider rowFormatProvider = new NodeFormatProvider();
    private FormatList rowFormatList = new FormatList();
    private CellElementList cellList = new CellElementList();
    private NodeFormatProvider cellFormatProvider = new NodeFormatProvider();
    private FormatList cellFormatList = new FormatList();
    private CaptionElementList captionList = new CaptionElementList();
    private NodeFormatProvider captionFormatProvider = new NodeFormatProvider();
    private FormatList captionFormatList = new FormatList();

    public TableToolkit(XMLEditorKit editorKit)
    {
        // The base class receives the kit even when it is null; the wiring below runs only for a
        // non-null kit, and otherwise the four collectors stay null and the lists stay unbound.
        super(editorKit);
        if (editorKit != null)
        {
            this.editorKit51 = editorKit;
            tableCollector = new BlockLevelCollector(editorKit);
            tableCollector.setElementConfig(BlockLevelConfig.TABLES);
            rowGroupCollector = new BlockLevelCollector(editorKit);
            rowGroupCollector.setElementConfig(BlockLevelConfig.TABLE_ROW_GROUPS);
            rowCollector = new BlockLevelCollector(editorKit);
            rowCollector.setElementConfig(BlockLevelConfig.TABLE_ROWS);
            cellCollector = new BlockLevelCollector(editorKit);
            cellCollector.setElementConfig(BlockLevelConfig.TABLE_CELLS);
            tableList.setEditorKit(editorKit);
            splitPositionList.setEditorKit(editorKit);
            rowList.setEditorKit(editorKit);
            cellList.setEditorKit(editorKit);
            captionList.setEditorKit(editorKit);
            // Pairs each format list with the element list it summarizes and the provider it reads
            // formats from; the getFormatFor...List methods depend on this pairing.
            tableFormatList.setElementList(tableList);
            tableFormatList.setFormatProvider(tableFormatProvider);
            rowFormatList.setElementList(rowList);
            rowFormatList.setFormatProvider(rowFormatProvider);
            cellFormatList.setElementList(cellList);
            cellFormatList.setFormatProvider(cellFormatProvider);
            captionFormatList.setElementList(captionList);
            captionFormatList.setFormatProvider(captionFormatProvider);
        }
    }

    public void setTableConfig(final TableConfig config)
    {
        // Configs that SystemToolkit.objectEquals judges equal return at once, without refreshing
        // the cached names and without firing an event.
        if (!SystemToolkit.objectEquals(config, tableConfig))
        {
            // The previous config is kept so the property change event fired after the refresh can
            // carry both values.
            final TableConfig oldConfig = tableConfig;
            tableConfig = config;
            // Any throwable from a config getter is logged; arrays assigned before the failure
            // keep their new values, the rest keep their earlier ones, and the tableConfig event
            // still fires.
            try
            {
                if (tableConfig != null)
                {
                    tableNames = tableConfig.getTableElements();
                    headerGroupNames = tableConfig.getTableHeaderGroupElements();
                    rowGroupNames = tableConfig.getTableRowGroupElements();
                    footerGroupNames = tableConfig.getTableFooterGroupElements();
                    rowNames = tableConfig.getTableRowElements();
                    cellNames = tableConfig.getTableCellElements();
                    captionNames = tableConfig.getTableCaptionElements();
                }
                else
                {
                    // A null config clears every cached name array, so every has...Name check
                    // answers false afterwards, since matchesName returns false for a null array.
                    tableNames = null;
                    headerGroupNames = null;
                    rowGroupNames = null;
                    footerGroupNames = null;
                    rowNames = null;
                    cellNames = null;
                    captionNames = null;
                }
            }
            catch (Throwable t)
            {
                getLog().throwable(t);
            }
            firePropertyChange("tableConfig", oldConfig, tableConfig);
        }
    }

    public TableConfig getTableConfig()
    {
        return tableConfig;
    }

    public boolean isTable(Node node)
    {
        // The role is decided from the computed numeric display value, not from the element name;
        // only the single fixed code compared here counts as a table, so an element named like a
        // table but styled otherwise fails this check.
        return editorKit51.getComputedNumericalPropertyValue(node, "display") == ((short) 235);
    }

    public boolean isTable(Range range)
    {
        // Range variants look at the one node the range wraps, as returned by
        // RangeToolkit.getSingleNodeFragmentNode; a null range gives false here without asking for
        // that node.
        return range != null && isTable(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    public boolean hasTableName(Node node)
    {
        // Name-based counterpart to isTable, matched case-insensitively against the configured
        // table names; it does not look at the display value.
        return matchesName(node, tableNames);
    }

    public boolean isTableGroup(Range range)
    {
        return isTableGroup(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    public boolean isTableGroup(Node node)
    {
        final short display = editorKit51.getComputedNumericalPropertyValue(node, "display");
        // Accepts three display codes: the one isTableRowGroup tests, the one isTableHeaderGroup
        // tests and the one isTableFooterGroup tests, so body, header and footer groups all count
        // as groups here.
        return ((display == ((short) 240)) || (display == ((short) 237)) || (display == ((short) 238)));
    }

    public boolean hasTableGroupName(Node node)
    {
        // Checks the header, footer and row-group name arrays in that order; a name listed in any
        // of them makes the node a group by name.
        if (hasTableHeaderGroupName(node))
            return true;
        if (hasTableFooterGroupName(node))
            return true;
        return hasTableRowGroupName(node);
    }

    public boolean isTableHeaderGroup(Node node)
    {
        return editorKit51.getComputedNumericalPropertyValue(node, "display") == ((short) 237);
    }

    public boolean hasTableHeaderGroupName(Node node)
    {
        return matchesName(node, headerGroupNames);
    }

    public boolean isTableRowGroup(Node node)
    {
        return editorKit51.getComputedNumericalPropertyValue(node, "display") == ((short) 240);
    }

    public boolean hasTableRowGroupName(Node node)
    {
        return matchesName(node, rowGroupNames);
    }

    public boolean isTableFooterGroup(Node node)
    {
        return editorKit51.getComputedNumericalPropertyValue(node, "display") == ((short) 238);
    }

    public boolean hasTableFooterGroupName(Node node)
    {
        return matchesName(node, footerGroupNames);
    }

    public boolean isTableRow(Range range)
    {
        return isTableRow(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    public boolean isTableRow(Node node)
    {
        // Rows are recognised by their own display code; a row may sit directly in a table or
        // inside a group, and the navigation methods below handle both placements.
        return editorKit51.getComputedNumericalPropertyValue(node, "display") == ((short) 239);
    }

    public boolean hasTableRowName(Node node)
    {
        return matchesName(node, rowNames);
    }

    public boolean isTableCell(Range range)
    {
        return range != null && isTableCell(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    public boolean isTableCell(Node node)
    {
        return editorKit51.getComputedNumericalPropertyValue(node, "display") == ((short) 243);
    }

    public boolean hasTableCellName(Node node)
    {
        return matchesName(node, cellNames);
    }

    public boolean isTableCaption(Range range)
    {
        return range != null && isTableCaption(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    public boolean isTableCaption(Node node)
    {
        return editorKit51.getComputedNumericalPropertyValue(node, "display") == ((short) 244);
    }

    public boolean hasTableCaptionName(Node node)
    {
        return matchesName(node, captionNames);
    }

    /**
     * Compares the DOM local name case-insensitively with each entry, skipping null entries; for
     * example a node whose local name is TR matches an array holding "tr". A null node, a null
     * array or a node without a local name gives false.
     */
    private boolean matchesName(Node node, String[] names)
    {
        if (node == null || names == null)
            return false;
        final String name = DOMToolkit.getLocalName(node);
        if (name != null)
        {
            for (int i = 0; i < names.length; i++)
            {
                if (names[i] != null && name.equalsIgnoreCase(names[i]))
                    return true;
            }
        }
        return false;
    }

    // ========================================================================
    // === table caption methods
    // ========================================================================

    public Node getFirstCaption(Node table)
    {
        // Scans forward from the table's first child, testing direct children and, for groups,
        // their children one level down.
        if (isTable(table))
            return firstCaptionFrom(table.getFirstChild());
        return null;
    }

    public Node getLastCaption(Node table)
    {
        // Mirror of getFirstCaption, scanning backward from the table's last child.
        if (isTable(table))
            return lastCaptionFrom(table.getLastChild());
        return null;
    }

    public Node getNextCaption(Node caption)
    {
        // Two placements are handled: a caption directly inside the table resumes the table-level
        // scan at its next sibling, while a caption inside a group first checks its later siblings
        // in that group. Captions nested deeper, or in a group that is not a direct child of a
        // table, give null.
        if (isTableCaption(caption))
        {
            final Node parent = caption.getParentNode();
            if (isTable(parent))
                return firstCaptionFrom(caption.getNextSibling());
            if (isTableGroup(parent) && isTable(parent.getParentNode()))
            {
                for (Node node = caption.getNextSibling(); node != null; node = node.getNextSibling())
                {
                    if (isTableCaption(node))
                        return node;
                }
                // The group holds no later caption, so the search resumes at table level after the
                // group and may descend into the groups that follow.
                return firstCaptionFrom(parent.getNextSibling());
            }
        }
        return null;
    }

    public Node getPreviousCaption(Node caption)
    {
        if (isTableCaption(caption))
        {
            final Node parent = caption.getParentNode();
            // Backward counterpart of getNextCaption with the same two placements, searching
            // earlier siblings and then the table level before the group.
            if (isTable(parent))
                return lastCaptionFrom(caption.getPreviousSibling());
            if (isTableGroup(parent) && isTable(parent.getParentNode()))
            {
                for (Node node = caption.getPreviousSibling(); node != null; node = node.getPreviousSibling())
                {
                    if (isTableCaption(node))
                        return node;
                }
                return lastCaptionFrom(parent.getPreviousSibling());
            }
        }
        return null;
    }

    private Node firstCaptionFrom(Node node)
    {
        // Tests the given node and each following sibling; a group has its children searched first
        // to last before the scan moves on. Example: for children [group(row, row), caption] the
        // group yields nothing and the caption after it is returned.
        while (node != null)
        {
            if (isTableCaption(node))
                return node;
            if (isTableGroup(node))
            {
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
                {
                    if (isTableCaption(child))
                        return child;
                }
            }
            node = node.getNextSibling();
        }
        return null;
    }

    private Node lastCaptionFrom(Node node)
    {
        // Mirror of firstCaptionFrom: each group's children are searched last to first before the
        // scan moves to the previous sibling.
        while (node != null)
        {
            if (isTableCaption(node))
                return node;
            if (isTableGroup(node))
            {
                for (Node child = node.getLastChild(); child != null; child = child.getPreviousSibling())
                {
                    if (isTableCaption(child))
                        return child;
                }
            }
            node = node.getPreviousSibling();
        }
        return null;
    }

    public Node getTableForCaption(Node node)
    {
        // A caption belongs to a table either as its direct child or as a child of a group whose
        // parent is the table; any other placement gives null.
        if (isTableCaption(node))
        {
            final Node parent = node.getParentNode();
            if (isTable(parent))
                return parent;
            if (isTableGroup(parent))
            {
                final Node grandParent = parent.getParentNode();
                if (isTable(grandParent))
                    return grandParent;
            }
        }
        return null;
    }

    public boolean isFirstCaptionOfTable(Node node)
    {
        // Resolves the caption's table and compares by identity with the first caption found from
        // that table, so a caption that getFirstCaption's scan cannot reach is never reported as
        // first.
        if (isTableCaption(node))
        {
            final Node table = getTableForCaption(node);
            if (table != null)
                return node == getFirstCaption(table);
        }
        return false;
    }

    public boolean isLastCaptionOfTable(Node node)
    {
        if (isTableCaption(node))
        {
            final Node table = getTableForCaption(node);
            if (table != null)
                return node == getLastCaption(table);
        }
        return false;
    }

    // ========================================================================
    // === table group methods
    // ========================================================================

    public Node getFirstTableGroup(Node table, short groupKind)
    {
        // Returns the first direct child of the table whose kind matches groupKind; a non-table
        // node or a table without such a child gives null.
        if (isTable(table))
        {
            Node node = table.getFirstChild();
            // Inspects the first child itself before moving on, so non-group children such as
            // captions or text before the groups are skipped.
            while ((node != null) && !isTableGroupOfKind(node, groupKind))
                node = node.getNextSibling();
            return node;
        }
        return null;
    }

    public Node getLastTableGroup(Node table, short groupKind)
    {
        if (isTable(table))
        {
            final Node node = table.getLastChild();
            if (isTableGroupOfKind(node, groupKind))
                return node;
            return getPreviousTableGroup(node, groupKind);
        }
        return null;
    }

    public Node getNextTableGroup(Node group, short groupKind)
    {
        // The starting node must be a group of any kind; the loop then steps over later siblings,
        // skipping captions, rows and text, until one of the requested kind appears or the
        // siblings run out.
        if (isAnyTableGroup(group))
        {
            Node node = group;
            do
            {
                node = node.getNextSibling();
            }
            while ((node != null) && !isTableGroupOfKind(node, groupKind));
            return node;
        }
        return null;
    }

    public Node getPreviousTableGroup(Node group, short groupKind)
    {
        // Backward counterpart of getNextTableGroup with the same starting rule.
        if (isAnyTableGroup(group))
        {
            Node node = group;
            do
            {
                node = node.getPreviousSibling();
            }
            while ((node != null) && !isTableGroupOfKind(node, groupKind));
            return node;
        }
        return null;
    }

    public Node getTableForGroup(Node group)
    {
        // Only a group whose direct parent is a table has one; groups placed deeper in the tree
        // give null.
        if (isTableGroup(group))
        {
            final Node table = group.getParentNode();
            if (isTable(table))
                return table;
        }
        return null;
    }

    private boolean isAnyTableGroup(Node group)
    {
        return isTableGroup(group) || isTableHeaderGroup(group) || isTableFooterGroup(group);
    }

    final boolean isTableGroupOfKind(Node group, short groupKind)
    {
        // Maps a TABLE_GROUP_* constant to its display test; TABLE_GROUP_HEAD_OR_FOOT accepts
        // either of two kinds, and any value outside the constants matches nothing.
        switch (groupKind)
        {
            case TABLE_GROUP_ANY:
                return isAnyTableGroup(group);
            case TABLE_GROUP_ROW:
                return isTableRowGroup(group);
            case TABLE_GROUP_HEAD:
                return isTableHeaderGroup(group);
            case TABLE_GROUP_FOOT:
                return isTableFooterGroup(group);
            case TABLE_GROUP_HEAD_OR_FOOT:
                return isTableHeaderGroup(group) || isTableFooterGroup(group);
            default:
                return false;
        }
    }

    // ========================================================================
    // === table row methods
    // ========================================================================

    public Node getFirstRow(Node table)
    {
        // Searches from the table's first child, accepting direct rows and rows one level inside
        // groups, so the first row may lie in a header group.
        if (isTable(table))
            return firstRowFrom(table.getFirstChild());
        return null;
    }

    public Node getLastRow(Node table)
    {
        if (isTable(table))
            return lastRowFrom(table.getLastChild());
        return null;
    }

    public Node getSiblingRow(Node row, boolean previous)
    {
        // A true flag delegates to getPreviousRow, false to getNextRow.
        if (previous)
            return getPreviousRow(row);
        return getNextRow(row);
    }

    public Node getNextRow(Node row)
    {
        // Row order crosses group boundaries: inside a group the later siblings are checked first,
        // then the search continues at table level after the group, so the row after a group's
        // last row is the first row found after that group, whether directly in the table or
        // inside a later group.
        if (isTableRow(row))
        {
            final Node parent = row.getParentNode();
            if (isTable(parent))
                return firstRowFrom(row.getNextSibling());
            if (isTableGroup(parent) && isTable(parent.getParentNode()))
            {
                for (Node node = row.getNextSibling(); node != null; node = node.getNextSibling())
                {
                    if (isTableRow(node))
                        return node;
                }
                return firstRowFrom(parent.getNextSibling());
            }
        }
        return null;
    }

    public Node getPreviousRow(Node row)
    {
        // Same traversal as getNextRow in reverse, ending at the last row found before the group.
        if (isTableRow(row))
        {
            final Node parent = row.getParentNode();
            if (isTable(parent))
                return lastRowFrom(row.getPreviousSibling());
            if (isTableGroup(parent) && isTable(parent.getParentNode()))
            {
                for (Node node = row.getPreviousSibling(); node != null; node = node.getPreviousSibling())
                {
                    if (isTableRow(node))
                        return node;
                }
                return lastRowFrom(parent.getPreviousSibling());
            }
        }
        return null;
    }

    /**
     * Package-private helper that tests the given node and each following sibling, searching one
     * level into groups, in the same way as firstCaptionFrom does for captions.
     */
    Node firstRowFrom(Node node)
    {
        while (node != null)
        {
            if (isTableRow(node))
                return node;
            if (isTableGroup(node))
            {
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
                {
                    if (isTableRow(child))
                        return child;
                }
            }
            node = node.getNextSibling();
        }
        return null;
    }

    /**
     * Backward mirror of firstRowFrom, searching each group's children last to first.
     */
    Node lastRowFrom(Node node)
    {
        while (node != null)
        {
            if (isTableRow(node))
                return node;
            if (isTableGroup(node))
            {
                for (Node child = node.getLastChild(); child != null; child = child.getPreviousSibling())
                {
                    if (isTableRow(child))
                        return child;
                }
            }
            node = node.getPreviousSibling();
        }
        return null;
    }

    public Node getTableForRow(Node node)
    {
        // Same two placements as getTableForCaption: the row's parent is the table, or a group
        // whose parent is the table.
        if (isTableRow(node))
        {
            final Node parent = node.getParentNode();
            if (isTable(parent))
                return parent;
            if (isTableGroup(parent))
            {
                final Node grandParent = parent.getParentNode();
                if (isTable(grandParent))
                    return grandParent;
            }
        }
        return null;
    }

    public boolean isFirstRowOfTable(Node node)
    {
        if (isTableRow(node))
        {
            final Node table = getTableForRow(node);
            if (table != null)
                return node == getFirstRow(table);
        }
        return false;
    }

    public boolean isLastRowOfTable(Node node)
    {
        if (isTableRow(node))
        {
            final Node table = getTableForRow(node);
            if (table != null)
                return node == getLastRow(table);
        }
        return false;
    }

    public Node getRowGroupForRow(Node row)
    {
        // Returns the row's direct parent only when that parent is a group; a row placed directly
        // in a table gives null even though it has a table.
        if (isTableRow(row))
        {
            Node parent = row.getParentNode();
            if (isTableGroup(parent))
                return parent;
        }
        return null;
    }

    public Node getFirstRowOfGroup(Node rowGroup)
    {
        if (isTableGroup(rowGroup))
        {
            // Checks the group's direct children only; rows nested deeper are ignored.
            for (Node node = rowGroup.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (isTableRow(node))
                    return node;
            }
        }
        return null;
    }

    public Node getLastRowOfGroup(Node rowGroup)
    {
        if (isTableGroup(rowGroup))
        {
            for (Node node = rowGroup.getLastChild(); node != null; node = node.getPreviousSibling())
            {
                if (isTableRow(node))
                    return node;
            }
        }
        return null;
    }

    public Node getNextRowOfGroup(Node row)
    {
        // Stays inside the group: at the group's last row this gives null, unlike getNextRow,
        // which continues into whatever follows the group.
        if (isTableRow(row) && isTableGroup(row.getParentNode()))
        {
            for (Node node = row.getNextSibling(); node != null; node = node.getNextSibling())
            {
                if (isTableRow(node))
                    return node;
            }
        }
        return null;
    }

    public Node getPreviousRowOfGroup(Node row)
    {
        if (isTableRow(row) && isTableGroup(row.getParentNode()))
        {
            for (Node node = row.getPreviousSibling(); node != null; node = node.getPreviousSibling())
            {
                if (isTableRow(node))
                    return node;
            }
        }
        return null;
    }

    // ========================================================================
    // === table cell methods
    // ========================================================================

    public Node getFirstCell(Node row)
    {
        // Direct children of the row only; children that are not cells, such as whitespace text
        // nodes, are skipped.
        if (isTableRow(row))
        {
            for (Node node = row.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (isTableCell(node))
                    return node;
            }
        }
        return null;
    }

    public Node getLastCell(Node row)
    {
        if (isTableRow(row))
        {
            for (Node node = row.getLastChild(); node != null; node = node.getPreviousSibling())
            {
                if (isTableCell(node))
                    return node;
            }
        }
        return null;
    }

    public Node getNextCell(Node cell)
    {
        // Scans siblings only, so the next cell never lies in another row; at the row's last cell
        // the result is null.
        if (isTableCell(cell))
        {
            for (Node node = cell.getNextSibling(); node != null; node = node.getNextSibling())
            {
                if (isTableCell(node))
                    return node;
            }
        }
        return null;
    }

    public Node getPreviousCell(Node cell)
    {
        if (isTableCell(cell))
        {
            for (Node node = cell.getPreviousSibling(); node != null; node = node.getPreviousSibling())
            {
                if (isTableCell(node))
                    return node;
            }
        }
        return null;
    }

    public Node getRowForCell(Node cell)
    {
        if (isTableCell(cell))
        {
            final Node parent = cell.getParentNode();
            if (isTableRow(parent))
                return parent;
        }
        return null;
    }

    public Node getRowGroupForCell(Node cell)
    {
        // Null when the cell's row sits directly in the table rather than in a group.
        if (isTableCell(cell))
        {
            final Node parent = cell.getParentNode();
            if (isTableRow(parent))
            {
                final Node grandParent = parent.getParentNode();
                if (isTableGroup(grandParent))
                    return grandParent;
            }
        }
        return null;
    }

    public Node getTableForCell(Node node)
    {
        // Climbs from cell to row and then takes either the table directly above the row or the
        // table above the row's group; a cell whose parent is not a row gives null.
        if (isTableCell(node))
        {
            final Node row = node.getParentNode();
            if (isTableRow(row))
            {
                final Node outerNode = row.getParentNode();
                if (isTable(outerNode))
                    return outerNode;
                else if (isTableGroup(outerNode))
                {
                    final Node table = outerNode.getParentNode();
                    if (isTable(table))
                        return table;
                }
            }
        }
        return null;
    }

    public int getColumnSpan(Node node)
    {
        if (isTableCell(node))
        {
            // Reads the computed -ro-columnspan declaration from the styled document of the kit's
            // component; a missing declaration means a span of 1.
            final PropertyInterface declaration = currentStyledDocument().getComputedStyle(node).getPropertyDeclarationRaw("-ro-columnspan");
            if (declaration != null)
            {
                try
                {
                    // The value is rounded and clamped to at least 1; for example 2.4 gives 2, 2.5
                    // gives 3 and 0 gives 1. Any throwable while reading it is logged and 1 is
                    // returned.
                    final int span = Math.round(declaration.getValue().getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
                    if (span < 1)
                        return 1;
                    else
                        return span;
                }
                catch (Throwable ex)
                {
                    getLog().throwable(ex);
                }
            }
        }
        return 1;
    }

    public int getColumnSpanByAttr(Node node)
    {
        if (isTableCell(node))
        {
            // Attribute-based variant: reads the span attribute named by the editor kit's table
            // config instead of the computed style, so it sees only what is written in the
            // document; a missing attribute or a null attribute name gives 1.
            final String attributeName = editorKit51.getTableConfig().getDefaultColumnSpanAttribute();
            if (attributeName != null && node.hasAttributes())
            {
                final Node attributeNode = node.getAttributes().getNamedItem(attributeName);
                // Integer.parseInt is applied to the raw value without a catch, so a value that is
                // not a decimal integer throws NumberFormatException to the caller, and values are
                // not clamped, so "0" gives 0.
                if (attributeNode != null)
                    return Integer.parseInt(attributeNode.getNodeValue());
            }
        }
        return 1;
    }

    public int getRowSpan(Node node)
    {
        if (isTableCell(node))
        {
            // Same lookup, rounding and clamping as getColumnSpan, using the -ro-rowspan
            // declaration.
            final PropertyInterface declaration = currentStyledDocument().getComputedStyle(node).getPropertyDeclarationRaw("-ro-rowspan");
            if (declaration != null)
            {
                try
                {
                    final int span = Math.round(declaration.getValue().getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
                    if (span < 1)
                        return 1;
                    else
                        return span;
                }
                catch (Throwable ex)
                {
                    getLog().throwable(ex);
                }
            }
        }
        return 1;
    }

    public int getRowSpanByAttr(Node node)
    {
        if (isTableCell(node))
        {
            // Same contract as getColumnSpanByAttr for the row span attribute named by the editor
            // kit's table config.
            final String attributeName = editorKit51.getTableConfig().getDefaultRowSpanAttribute();
            if (attributeName != null && node.hasAttributes())
            {
                final Node attributeNode = node.getAttributes().getNamedItem(attributeName);
                if (attributeNode != null)
                    return Integer.parseInt(attributeNode.getNodeValue());
            }
        }
        return 1;
    }

    public void setColumnSpan(Node node, int span)
    {
        if (isTableCell(node))
        {
            // The attribute name comes from the editor kit's table config; a null name leaves the
            // cell untouched.
            final String attributeName = editorKit51.getTableConfig().getDefaultColumnSpanAttribute();
            if (attributeName != null)
            {
                // get attribute node:
                Node colspanNode = node.getAttributes().getNamedItem(attributeName);
                // Spans above 1 are written as text, creating the attribute on first use; for
                // example span 3 yields the value "3".
                if (span > 1)
                {
                    if (colspanNode == null)
                    {
                        colspanNode = node.getOwnerDocument().createAttribute(attributeName);
                        node.getAttributes().setNamedItem(colspanNode);
                    }
                    colspanNode.setNodeValue(Integer.toString(span));
                }
                else  // span <= 1 ==> value of span attribute must be "1":
                {
                    // A span of 1 or less removes the attribute; getColumnSpanByAttr reads a
                    // missing attribute as 1, so absence and a span of 1 mean the same.
                    if (colspanNode != null)
                        node.getAttributes().removeNamedItem(attributeName);
                }
            }
        }
    }

    public void setRowSpan(Node node, int span)
    {
        if (isTableCell(node))
        {
            // Same rule as setColumnSpan for the row span attribute: above 1 it is written,
            // otherwise it is removed.
            final String attributeName = editorKit51.getTableConfig().getDefaultRowSpanAttribute();
            if (attributeName != null)
            {
                // get attribute node:
                Node rowspanNode = node.getAttributes().getNamedItem(attributeName);
                if (span > 1)
                {
                    if (rowspanNode == null)
                    {
                        rowspanNode = node.getOwnerDocument().createAttribute(attributeName);
                        node.getAttributes().setNamedItem(rowspanNode);
                    }
                    rowspanNode.setNodeValue(Integer.toString(span));
                }
                else  // span <= 1 ==> value of span attribute must be "1":
                {
                    if (rowspanNode != null)
                        node.getAttributes().removeNamedItem(attributeName);
                }
            }
        }
    }

    boolean hasSpanAttributeNames()
    {
        // True only when both span attribute names from the editor kit's table config have
        // content, the names that the ...ByAttr getters and the set...Span methods read.
        final TableConfig config = getEditorKit().getTableConfig();
        final String rowspan = config.getDefaultRowSpanAttribute();
        final String colspan = config.getDefaultColumnSpanAttribute();
        return StringToolkit.hasContent(rowspan) && StringToolkit.hasContent(colspan);
    }

    public boolean isFirstCellOfRow(Node cell)
    {
        // Compares by identity with getFirstCell of the cell's own row; a cell outside a row gives
        // false.
        if (isTableCell(cell))
        {
            final Node row = getRowForCell(cell);
            if (row != null)
                return cell == getFirstCell(row);
        }
        return false;
    }

    public boolean isLastCellOfRow(Node cell)
    {
        if (isTableCell(cell))
        {
            final Node row = getRowForCell(cell);
            if (row != null)
                return cell == getLastCell(row);
        }
        return false;
    }

    public boolean isFirstCellOfTable(Node cell)
    {
        // A cell is first in the table when it is first in its row and that row is the table's
        // first row, which may lie in a header group.
        return isFirstCellOfRow(cell) && isFirstRowOfTable(getRowForCell(cell));
    }

    public boolean isLastCellOfTable(Node cell)
    {
        return isLastCellOfRow(cell) && isLastRowOfTable(getRowForCell(cell));
    }

    public BoundaryContainer getFirstElementOfCell(Node cell)
    {
        // Delegates to the block-level iterator, so the result is the cell's first block-level
        // child, which may be a Block or another container such as a nested table.
        return editorKit51.getBlockLevelIterator().getFirstChild(cell);
    }

    public Block getFirstBlockOfCell(Node cell)
    {
        final BoundaryContainer firstChild = getFirstElementOfCell(cell);
        // Narrows to Block; any other kind of first child, or none, gives null.
        if (firstChild instanceof Block)
            return (Block)firstChild;
        else
            return null;
    }

    public BoundaryContainer getLastElementOfCell(Node cell)
    {
        return editorKit51.getBlockLevelIterator().getLastChild(cell);
    }

    public Block getLastBlockOfCell(Node cell)
    {
        final BoundaryContainer lastChild = getLastElementOfCell(cell);
        if (lastChild instanceof Block)
            return (Block)lastChild;
        else
            return null;
    }

    public BoundaryContainer getFirstElementOfTable(Range table)
    {
        BoundaryContainer element = null;
        if (table != null)
        {
            // The range must wrap exactly one table node; its first cell is the first cell of its
            // first row, and the result is that cell's first block-level child.
            final Node tableNode = RangeToolkit.getSingleNodeFragmentNode(table);
            if (isTable(tableNode))
            {
                final Node cell = getFirstCellOfTable(tableNode);
                if (cell != null)
                    element = getFirstElementOfCell(cell);
            }
        }
        return element;
    }

    /**
     * Mirror of getFirstElementOfTable: the last cell of the last row, then that cell's last
     * block-level child.
     */
    public BoundaryContainer getLastElementOfTable(Range table)
    {
        BoundaryContainer element = null;
        if (table != null)
        {
            final Node tableNode = RangeToolkit.getSingleNodeFragmentNode(table);
            if (isTable(tableNode))
            {
                final Node cell = getLastCellOfTable(tableNode);
                if (cell != null)
                    element = getLastElementOfCell(cell);
            }
        }
        return element;
    }

    public Node getFirstTableItem(Node table)
    {
        // Table items are children that are rows, groups or captions; text and any other child is
        // skipped during the scan.
        if (isTable(table))
            return firstTableItemFrom(table.getFirstChild());
        return null;
    }

    public Node getLastTableItem(Node table)
    {
        if (isTable(table))
            return lastTableItemFrom(table.getLastChild());
        return null;
    }

    public Node getNextTableItem(Node tableItem)
    {
        // Scans the following siblings of any given node; the node need not itself be a table
        // item.
        if (tableItem != null)
            return firstTableItemFrom(tableItem.getNextSibling());
        return null;
    }

    public Node getPreviousTableItem(Node tableItem)
    {
        if (tableItem != null)
            return lastTableItemFrom(tableItem.getPreviousSibling());
        return null;
    }

    private Node firstTableItemFrom(Node tableItem)
    {
        while (tableItem != null)
        {
            if (isTableRow(tableItem) || isTableGroup(tableItem) || isTableCaption(tableItem))
                return tableItem;
            tableItem = tableItem.getNextSibling();
        }
        return null;
    }

    private Node lastTableItemFrom(Node tableItem)
    {
        while (tableItem != null)
        {
            if (isTableRow(tableItem) || isTableGroup(tableItem) || isTableCaption(tableItem))
                return tableItem;
            tableItem = tableItem.getPreviousSibling();
        }
        return null;
    }

    public boolean isOnlyChildTableItem(Node tableItem)
    {
        // True when no row, group or caption sibling precedes or follows the item; siblings of
        // other kinds, such as text, do not count.
        return (getPreviousTableItem(tableItem) == null) && (getNextTableItem(tableItem) == null);
    }

    public Node getTableForTableItem(Node tableItem)
    {
        // Dispatches on the item's role to the matching getTableFor... method; a node of any other
        // role gives null.
        if (isTableRow(tableItem))
            return getTableForRow(tableItem);
        else if (isTableGroup(tableItem))
            return getTableForGroup(tableItem);
        else if (isTableCaption(tableItem))
            return getTableForCaption(tableItem);
        else
            return null;
    }

    public Node getFirstCellOfTable(Node table)
    {
        // The first row found may lie in a header group, and a first row without cells gives null.
        final Node firstRow = getFirstRow(table);
        if (firstRow != null)
            return getFirstCell(firstRow);
        return null;
    }

    public Node getLastCellOfTable(Node table)
    {
        final Node lastRow = getLastRow(table);
        if (lastRow != null)
            return getLastCell(lastRow);
        return null;
    }

    public BoundaryContainer getElementBeforeTable(Node table)
    {
        // Asks the block-level iterator for the block-level sibling before the table; a non-table
        // node gives null.
        if (isTable(table))
            return editorKit51.getBlockLevelIterator().getPreviousSibling(new BoundaryContainer(table));
        return null;
    }

    public Block getBlockBeforeTable(Node table)
    {
        final BoundaryContainer previousSibling = getElementBeforeTable(table);
        if (previousSibling instanceof Block)
            return (Block)previousSibling;
        else
            return null;
    }

    public BoundaryContainer getElementAfterTable(Node table)
    {
        if (isTable(table))
            return editorKit51.getBlockLevelIterator().getNextSibling(new BoundaryContainer(table));
        return null;
    }

    public Block getBlockAfterTable(Node table)
    {
        final BoundaryContainer nextSibling = getElementAfterTable(table);
        if (nextSibling instanceof Block)
            return (Block)nextSibling;
        else
            return null;
    }

    public Node getParentTableCellForTable(Node table)
    {
        if (isTable(table))
        {
            // Climbs every ancestor, not only the direct parent, so a table wrapped in other
            // elements inside a cell still finds that cell; a top-level table gives null.
            for (Node node = table.getParentNode(); node != null; node = node.getParentNode())
            {
                if (isTableCell(node))
                    return node;
            }
        }
        return null;
    }

    public Node getParentTableCellForTableCell(Node cell)
    {
        // Chains getTableForCell and getParentTableCellForTable: the cell's own table, then the
        // cell enclosing that table.
        return getParentTableCellForTable(getTableForCell(cell));
    }

    public Node getParentTableForTable(Node table)
    {
        // Goes up one nesting level: the cell enclosing the table, then the table owning that
        // cell.
        return getTableForCell(getParentTableCellForTable(table));
    }

    public Node getParentTableForTableCell(Node cell)
    {
        return getTableForCell(getParentTableCellForTableCell(cell));
    }

    public Node getAncestorTableCellForTableCell(Node cell, Node table, boolean returnCellIfTableContainsCell, boolean returnCellIfNoAncestorFound)
    {
        // Finds, for a cell in a nested table, the cell of the given table that encloses it. A
        // cell directly in that table is returned when returnCellIfTableContainsCell is true;
        // otherwise the nesting is climbed cell by cell.
        if ((cell != null) && (table != null))
        {
            final Node cellTable = getTableForCell(cell);
            if (cellTable != null)
            {
                if (cellTable == table)
                {
                    if (returnCellIfTableContainsCell)
                        return cell;
                }
                else
                {
                    // Example: cell c lies in table T1, T1 inside cell c2 of T2, and T2 inside
                    // cell c3 of T3; asking for T3 visits c2, whose table T2 does not match, then
                    // c3, whose table T3 matches, and c3 is returned.
                    Node ancestorCell = getParentTableCellForTable(cellTable);
                    while (ancestorCell != null)
                    {
                        final Node ancestorTable = getTableForCell(ancestorCell);
                        if ((ancestorTable != null) && (ancestorTable == table))
                        {
                            return ancestorCell;
                        }
                        ancestorCell = getParentTableCellForTable(ancestorTable);
                    }
                }
            }
        }
        // Reached when nothing matched, including when the table already contained the cell but
        // returnCellIfTableContainsCell was false; returnCellIfNoAncestorFound then chooses
        // between the cell and null.
        if (returnCellIfNoAncestorFound)
            return cell;
        return null;
    }

    public int getTableDistance(Node firstTable, Node secondTable)
    {
        // Counts nesting levels from firstTable up to secondTable. Example: with A inside a cell
        // of B and B inside a cell of C, distance(A, A) is 0 and distance(A, C) is 2, while
        // distance(C, A) is -1 because A is never reached by climbing from C.
        if (isTable(firstTable) && isTable(secondTable))
        {
            int distance = 0;
            Node table = firstTable;
            while (table != null)
            {
                if (table == secondTable)
                    return distance;
                table = getParentTableForTable(table);
                distance++;
            }
        }
        return -1;
    }

    public Node getRootTable(Node table)
    {
        // Climbs parent tables until none is left and returns the outermost; a top-level table
        // returns itself.
        if (isTable(table))
        {
            Node parentTable = getParentTableForTable(table);
            while (parentTable != null)
            {
                table = parentTable;
                parentTable = getParentTableForTable(table);
            }
            return table;
        }
        return null;
    }

    /**
     * @param insideCell one of the DEPTH_* constants
     */
    public Node getTable(BoundaryPoint point, int insideCell)
    {
        if (point != null)
        {
            // The block at the point decides the answer; DEPTH_DOCUMENT_ROOT asks for the block's
            // containing table, any other depth for its getTable result.
            final Block block = editorKit51.getBlockToolkit().determineBlock(point);
            if (insideCell == DEPTH_DOCUMENT_ROOT)
                return block.getContainingTable();
            else
                return block.getTable();
        }
        return null;
    }

    public Node getTableByCaret(int insideCell)
    {
        // Uses the caret's dot only, so the other end of a selection plays no part.
        final Caret caret = getCaret();
        if (caret != null)
            return getTable(caret.getDot(), insideCell);
        else
            return null;
    }

    public Node getCell(BoundaryPoint point, int insideCell)
    {
        if (point != null)
        {
            final Block block = editorKit51.getBlockToolkit().determineBlock(point);
            if (insideCell == DEPTH_DOCUMENT_ROOT)
                return block.getContainingTableCell();
            else
                return block.getTableCell();
        }
        return null;
    }

    public Node getCellByCaret(int insideCell)
    {
        final Caret caret = getCaret();
        if (caret != null)
            return getCell(caret.getDot(), insideCell);
        else
            return null;
    }

    public Node getCaption(BoundaryPoint point, int insideCell)
    {
        if (point != null)
        {
            final Block block = editorKit51.getBlockToolkit().determineBlock(point);
            if (insideCell == DEPTH_DOCUMENT_ROOT)
                return block.getContainingTableCaption();
            else
                return block.getTableCaption();
        }
        return null;
    }

    public java.util.ArrayList getCaptionsByCaret()
    {
        // Three outcomes: with a selection the captions of every table touching it are collected,
        // with only a dot the list holds the caption at the dot or nothing, and with neither a
        // selection nor a dot the result is null.
        Caret caret = getCaret();
        if (caret.hasSelection())
        {
            java.util.ArrayList array = new java.util.ArrayList();
            collectTableCaptions(caret.getSelectionList(), array);
            return array;
        }
        if (caret.hasDot())
        {
            java.util.ArrayList array = new java.util.ArrayList();
            Node caption = getCaption(caret.getDot(), DEPTH_DOCUMENT_ROOT);
            if (caption != null)
                array.add(caption);
            return array;
        }
        else
            return null;

    }

    /**
     * @param insideCell one of the DEPTH_* constants
     */
    public Node getRow(BoundaryPoint point, int insideCell)
    {
        if (point != null)
        {
            final Block block = editorKit51.getBlockToolkit().determineBlock(point);
            if (insideCell == DEPTH_DOCUMENT_ROOT)
                return getRowForCell(block.getContainingTableCell());
            else
                return getRowForCell(block.getTableCell());
        }
        return null;
    }

    /**
     * @param insideCell one of the DEPTH_* constants
     */
    public Node getRowByCaret(int insideCell)
    {
        final Caret caret = getCaret();
        if (caret != null)
            return getRow(caret.getDot(), insideCell);
        else
            return null;
    }

    /**
     * @param insideCell one of the DEPTH_* constants
     */
    public java.util.List getColumn(BoundaryPoint point, int insideCell)
    {
        if (point != null)
        {
            // Returns every cell of the column holding the cell at the point, as computed by
            // getColumnForCell through a TableMatrix of that cell's table.
            final Block block = editorKit51.getBlockToolkit().determineBlock(point);
            if (insideCell == DEPTH_DOCUMENT_ROOT)
                return getColumnForCell(block.getContainingTableCell());
            else
                return getColumnForCell(block.getTableCell());
        }
        return null;
    }

    /**
     * @param insideCell one of the DEPTH_* constants
     */
    public java.util.List getColumnByCaret(int insideCell)
    {
        if (editorKit51 != null)
        {
            final Caret caret = getCaret();
            if (caret != null)
                return getColumn(caret.getDot(), insideCell);
        }
        return null;
    }

    public java.util.List getColumnsByCaret()
    {
        Caret caret = getCaret();
        // With a selection the columns of all selected cells are merged without duplicates; with
        // only a dot the dot's column at document-root depth is returned; with neither, the result
        // is null.
        if (caret.hasSelection())
        {
            java.util.ArrayList list = new java.util.ArrayList();
            collectTableColumns(caret.getSelectionList(), list);
            return list;
        }
        if (caret.hasDot())
        {
            return getColumn(caret.getDot(), DEPTH_DOCUMENT_ROOT);
        }
        else
            return null;
    }

    public Node getFirstTableCellByCaret(int insideCell)
    {
        final Caret caret = getCaret();
        if (caret != null)
        {
            // Returns the cell at the dot only when it is the first cell of its table;
            // InsertRowBeforeDotHandler keys on a non-null result.
            final Node cell = getCell(caret.getDot(), insideCell);
            if (isFirstCellOfTable(cell))
                return cell;
        }
        return null;
    }

    public Node getLastTableCellByCaret(int insideCell)
    {
        final Caret caret = getCaret();
        if (caret != null)
        {
            // Counterpart returning the dot's cell only when it is the table's last cell;
            // InsertRowAfterDotHandler keys on it.
            final Node cell = getCell(caret.getDot(), insideCell);
            if (isLastCellOfTable(cell))
                return cell;
        }
        return null;
    }

    public Node getCellForElement(Range element, BlockLevelConfig blockLevel)
    {
        BlockLevelIterator blockLevelIterator = getEditorKit().getBlockLevelIterator();
        // The ancestor is chosen by the block-level config, for example
        // BlockLevelConfig.EDIT_ROOTS in InsertParagraphAfterTableDotHandler, and is returned only
        // when it is a cell.
        Node ancestor = blockLevelIterator.getAncestorNode(element, blockLevel);
        return isTableCell(ancestor) ? ancestor : null;
    }

    public Node getTableForElement(Range element, BlockLevelConfig blockLevel)
    {
        return getTableForCell(getCellForElement(element, blockLevel));
    }

    // ========================================================================
    // === current table list methods
    // ========================================================================

    public final ElementList getTables()
    {
        // Returns the live caret-driven list itself; the actions bind their requirements to it and
        // read it again when they perform.
        return tableList;
    }

    public java.util.List getCurrentTables()
    {
        // Convenience accessors over the same list through its getElements, getSize and
        // getElementAt.
        return tableList.getElements();
    }

    public int getCurrentTableCount()
    {
        return tableList.getSize();
    }

    public Node getCurrentTable(int index)
    {
        return (Node)tableList.getElementAt(index);
    }

    public final ElementList getTableSplitPositions()
    {
        // Entries are BoundaryPoint objects, which getCurrentTableSplitPosition casts to.
        return splitPositionList;
    }

    public java.util.List getCurrentTableSplitPositions()
    {
        return splitPositionList.getElements();
    }

    public int getCurrentTableSplitPositionCount()
    {
        return splitPositionList.getSize();
    }

    public BoundaryPoint getCurrentTableSplitPosition(int index)
    {
        return (BoundaryPoint)splitPositionList.getElementAt(index);
    }

    public final ElementList getRows()
    {
        return rowList;
    }

    public java.util.List getCurrentRows()
    {
        return rowList.getElements();
    }

    public int getCurrentRowCount()
    {
        return rowList.getSize();
    }

    public Node getCurrentRow(int index)
    {
        return (Node)rowList.getElementAt(index);
    }

    public final ElementList getCells()
    {
        return cellList;
    }

    public java.util.List getCurrentCells()
    {
        return cellList.getElements();
    }

    public int getCurrentCellCount()
    {
        return cellList.getSize();
    }

    public Node getCurrentCell(int index)
    {
        return (Node)cellList.getElementAt(index);
    }

    public final ElementList getCaptions()
    {
        return captionList;
    }

    public java.util.List getCurrentCaptions()
    {
        return captionList.getElements();
    }

    public int getCurrentCaptionCount()
    {
        return captionList.getSize();
    }

    public Node getCurrentCaption(int index)
    {
        return (Node)captionList.getElementAt(index);
    }

    // ========================================================================
    // === table collection methods
    // ========================================================================

    public final BlockLevelCollector createTableCollector()
    {
        // Returns a clone, so the shared collector that collectTables uses is not handed out.
        return (BlockLevelCollector)tableCollector.clone();
    }

    public void collectTables(Range range, Collection targets)
    {
        // Adds every table that the collector, configured with BlockLevelConfig.TABLES, finds
        // touching the range.
        tableCollector.collect(range, targets);
    }

    public void collectTables(Range[] ranges, Collection targets)
    {
        // The array form covers several selection ranges in one collector pass.
        tableCollector.collect(ranges, targets);
    }

    public final BlockLevelCollector createTableRowCollector()
    {
        return (BlockLevelCollector)rowCollector.clone();
    }

    public void collectTableRows(Range range, Collection targets)
    {
        rowCollector.collect(range, targets);
    }

    public void collectTableRows(Range[] ranges, Collection targets)
    {
        rowCollector.collect(ranges, targets);
    }

    public java.util.ArrayList getRowsByCaret()
    {
        // Same three outcomes as getCaptionsByCaret: the collected rows for a selection, zero or
        // one row for a dot, null for neither.
        Caret caret = getCaret();
        if (caret.hasSelection())
        {
            java.util.ArrayList array = new java.util.ArrayList();
            collectTableRows(caret.getSelectionList(), array);
            return array;
        }
        if (caret.hasDot())
        {
            java.util.ArrayList array = new java.util.ArrayList();
            Node row = getRow(caret.getDot(), DEPTH_DOCUMENT_ROOT);
            if (row != null)
                array.add(row);
            return array;
        }
        else
            return null;
    }

    public void collectTableColumns(Range[] ranges, Collection col)
    {
        if (ranges != null)
        {
            // Cells are first gathered into a set, then each cell's whole column is computed
            // through its own TableMatrix and merged into tempTable, so a column-spanning cell
            // found in two selected columns is added once. The targets receive the set's contents
            // in hash order, not document order.
            java.util.HashSet tempTable = new java.util.HashSet();
            java.util.HashSet cells = new java.util.HashSet();
            collectTableCells(ranges, cells);

            final java.util.Iterator itCells = cells.iterator();

            while (itCells.hasNext())
            {
                final java.util.List columnCells = getColumnForCell((Node)itCells.next());
                if (columnCells != null)
                {
                    for (int i = 0, count = columnCells.size(); i < count; i++)
                    {
                        tempTable.add(columnCells.get(i));
                    }
                }
            }
            col.addAll(tempTable);
        }
    }

    public void collectTableColumns(Range range, Collection col)
    {
        collectTableColumns(new Range[]{range}, col);
    }

    public final BlockLevelCollector createTableCellCollector()
    {
        return (BlockLevelCollector)cellCollector.clone();
    }

    public void collectTableCells(Range range, Collection targets)
    {
        cellCollector.collect(range, targets);
    }

    public void collectTableCells(Range[] ranges, Collection targets)
    {
        cellCollector.collect(ranges, targets);
    }

    public java.util.ArrayList getCellsByCaret()
    {
        // Same three outcomes as getRowsByCaret, applied to cells.
        Caret caret = getCaret();
        if (caret.hasSelection())
        {
            java.util.ArrayList array = new java.util.ArrayList();
            collectTableCells(caret.getSelectionList(), array);
            return array;
        }
        if (caret.hasDot())
        {
            java.util.ArrayList array = new java.util.ArrayList();
            Node cell = getCell(caret.getDot(), DEPTH_DOCUMENT_ROOT);
            if (cell != null)
                array.add(cell);
            return array;
        }
        else
            return null;
    }

    public void collectTableCellsForRow(Node row, Collection targets)
    {
        // Adds the row's cells in document order; a null row or null targets do nothing.
        if (row != null && targets != null)
        {
            Node cell = getFirstCell(row);
            while (cell != null)
            {
                targets.add(cell);
                cell = getNextCell(cell);
            }
        }
    }

    public void collectTableCellsForRows(Collection startRows, Collection targets)
    {
        // Entries that are not Nodes are skipped; each Node is handed to collectTableCellsForRow
        // as a row.
        final Iterator startRowsIt = startRows.iterator();
        while (startRowsIt.hasNext())
        {
            final Object next = startRowsIt.next();
            if (next instanceof Node)
            {
                collectTableCellsForRow((Node)next, targets);
            }
        }
    }

    public void collectTableCaptions(Range[] ranges, Collection captions)
    {
        if (ranges != null)
        {
            // The target collection is cleared first, so earlier contents are lost; the tables
            // touching the ranges are gathered into the shared tableBuffer and their captions
            // appended table by table.
            captions.clear();
            tableBuffer.clear();
            collectTables(ranges, tableBuffer);
            if (!tableBuffer.isEmpty())
            {
                for (int i = 0, count = tableBuffer.size(); i < count; i++)
                {
                    collectTableCaptions((Node)tableBuffer.get(i), captions);
                }
            }
        }
    }

    public void collectTableCaptions(Range range, Collection captions)
    {
        if (range != null)
        {
            // Same as the array overload for a single range, including clearing captions and
            // reusing tableBuffer.
            captions.clear();
            tableBuffer.clear();
            collectTables(range, tableBuffer);
            if (!tableBuffer.isEmpty())
            {
                for (int i = 0, count = tableBuffer.size(); i < count; i++)
                {
                    collectTableCaptions((Node)tableBuffer.get(i), captions);
                }
            }
        }
    }

    public void collectTableCaptions(Node table, Collection targets)
    {
        if (table != null)
        {
            // Walks from the table's first caption through getNextCaption, adding each in document
            // order; captions nested deeper than one group level are not visited.
            Node node = getFirstCaption(table);
            while (node != null)
            {
                targets.add(node);
                node = getNextCaption(node);
            }
        }
    }

    public boolean containsTableCaptions(Node node)
    {
        if (node != null)
        {
            // Name-based, unlike the display-based checks: an Element is tested against the
            // configured caption names, a DocumentFragment through each direct child, and any
            // other node type gives false.
            if (node instanceof Element)
                return DOMToolkit.hasNameFromArray(node, captionNames, true);
            else if (node instanceof DocumentFragment)
            {
                Node child = node.getFirstChild();
                while (child != null)
                {
                    if (DOMToolkit.hasNameFromArray(child, captionNames, true))
                        return true;
                    child = child.getNextSibling();
                }
            }
        }
        return false;
    }

    public boolean containsTableRows(Node node)
    {
        if (node != null)
        {
            // Same scheme as containsTableCaptions, using the configured row names.
            if (node instanceof Element)
                return DOMToolkit.hasNameFromArray(node, rowNames, true);
            else if (node instanceof DocumentFragment)
            {
                Node child = node.getFirstChild();
                while (child != null)
                {
                    if (DOMToolkit.hasNameFromArray(child, rowNames, true))
                        return true;
                    child = child.getNextSibling();
                }
            }
        }
        return false;
    }

    public boolean containsTableCells(Node node)
    {
        if (node != null)
        {
            // Same scheme as containsTableCaptions, using the configured cell names.
            if (node instanceof Element)
                return DOMToolkit.hasNameFromArray(node, cellNames, true);
            else if (node instanceof DocumentFragment)
            {
                Node child = node.getFirstChild();
                while (child != null)
                {
                    if (DOMToolkit.hasNameFromArray(child, cellNames, true))
                        return true;
                    child = child.getNextSibling();
                }
            }
        }
        return false;
    }

    // ========================================================================
    // === new element creation methods
    // ========================================================================

    public Element createDefaultTableCaption(String content)
    {
        // Builds a caption from the editor kit's default caption element name with one text child
        // holding content; null when the name is empty or element or text creation fails.
        return createTextElement(editorKit51.getTableConfig().getDefaultTableCaptionElement(), content, null);
    }

    public Element createDefaultTableCaption(String content, Node targetTable)
    {
        return createTextElement(editorKit51.getTableConfig().getDefaultTableCaptionElement(), content, targetTable);
    }

    public Element createDefaultTableCell(String content)
    {
        return createTextElement(editorKit51.getTableConfig().getDefaultTableCellElement(), content, null);
    }

    public Element createDefaultTableCell(String content, Node targetTable)
    {
        return createTextElement(editorKit51.getTableConfig().getDefaultTableCellElement(), content, targetTable);
    }

    private Element createTextElement(String elementName, String content, Node targetTable)
    {
        // An empty or null element name gives null. With a targetTable the element is created
        // through createElement(targetTable, name), otherwise through createElement(name), and it
        // is returned only once its text node has been appended.
        if (!StringToolkit.isEmpty(elementName))
        {
            Element element;
            if (targetTable != null)
                element = editorKit51.createElement(targetTable, elementName);
            else
                element = editorKit51.createElement(elementName);
            if (element != null)
            {
                final Text text = editorKit51.createTextNode(content);
                if (text != null)
                {
                    element.appendChild(text);
                    return element;
                }
            }
        }
        return null;
    }

    public Element createDefaultTableRow(int cols, String content)
    {
        return createDefaultRowElement(cols, content, null);
    }

    public Element createDefaultTableRow(int cols, String content, Node targetTable)
    {
        return createDefaultRowElement(cols, content, targetTable);
    }

    private Element createDefaultRowElement(int cols, String content, Node targetTable)
    {
        Element rowElement = null;
        // Row and cell names come from the editor kit's table config. cols cells are appended,
        // each with its own text node; cols of 0 or less yields an empty row, and a cell that
        // cannot be created is skipped, so the row may hold fewer than cols cells.
        TableConfig tableConfig = editorKit51.getTableConfig();
        if (tableConfig != null)
        {
            String rowName = tableConfig.getDefaultTableRowElement();
            if (rowName != null)
            {
                if (targetTable != null)
                {
                    rowElement = editorKit51.createElement(targetTable, rowName);
                }
                else
                {
                    rowElement = editorKit51.createElement(rowName);
                }
                if (rowElement != null)
                {
                    for (int i = 0; i < cols; i++)
                    {
                        Element cell = createDefaultTableCell(content, targetTable);
                        if (cell != null)
                        {
                            rowElement.appendChild(cell);
                        }
                    }
                    return rowElement;
                }
            }
        }
        return null;
    }

    public Element createDefaultTable(int cols, int rows, String content)
    {
        return createDefaultTableElement(cols, rows, content, null);
    }

    public Element createDefaultTable(int cols, int rows, String content, Node targetTable)
    {
        return createDefaultTableElement(cols, rows, content, targetTable);
    }

    /**
     * Example: cols 3 and rows 2 give a table element with two row children of three cells each,
     * six cells in all; with rows of 0 the empty table element is still returned.
     */
    private Element createDefaultTableElement(int cols, int rows, String content, Node targetTable)
    {
        Element tableElement = null;
        TableConfig tableConfig = editorKit51.getTableConfig();
        if (tableConfig != null)
        {
            String tableName = tableConfig.getDefaultTableElement();
            if (tableName != null)
            {
                if (targetTable != null)
                {
                    tableElement = editorKit51.createElement(targetTable, tableName);
                }
                else
                {
                    tableElement = editorKit51.createElement(tableName);
                }
                if (tableElement != null)
                {
                    for (int i = 0; i < rows; i++)
                    {
                        Element row = createDefaultTableRow(cols, content, targetTable);
                        if (row != null)
                        {
                            tableElement.appendChild(row);
                        }
                    }
                    return tableElement;
                }
            }
        }
        return null;
    }

    // ========================================================================
    // === formatting methods
    // ========================================================================

    public void addTableFormat(Format format)
    {
        // Registers a format with tableFormatList, which getFormatForTableList consults through
        // tableFormatProvider.
        tableFormatList.addFormat(format);
    }

    public void removeTableFormat(Format format)
    {
        tableFormatList.removeFormat(format);
    }

    public FormatProvider getTableFormatProvider()
    {
        return tableFormatProvider;
    }

    public Format getFormatForTable(Node table, FormatDescriptor descriptor)
    {
        // A single table bypasses the format list and asks the editor kit directly; the list
        // variants below go through tableFormatList.
        return editorKit51.getFormatForNode(table, descriptor);
    }

    public Format getFormatForTableList(List tables, FormatDescriptor descriptor)
    {
        // List variants resolve one format for all given tables through tableFormatList and its
        // provider.
        return tableFormatList.getFormat(tables, descriptor);
    }

    public Format getFormatForTableList(ElementList tables, FormatDescriptor descriptor)
    {
        return tableFormatList.getFormat(tables, descriptor);
    }

    // ========================================================================

    public void addTableRowFormat(Format format)
    {
        rowFormatList.addFormat(format);
    }

    public void removeTableRowFormat(Format format)
    {
        rowFormatList.removeFormat(format);
    }

    public FormatProvider getRowFormatProvider()
    {
        return rowFormatProvider;
    }

    public Format getFormatForRow(Node row, FormatDescriptor descriptor)
    {
        // Same split as for tables: a single row asks the editor kit, while lists go through
        // rowFormatList.
        return editorKit51.getFormatForNode(row, descriptor);
    }

    public Format getFormatForRowList(List rows, FormatDescriptor descriptor)
    {
        return rowFormatList.getFormat(rows, descriptor);
    }

    public Format getFormatForRowList(ElementList rows, FormatDescriptor descriptor)
    {
        return rowFormatList.getFormat(rows, descriptor);
    }

    // ========================================================================

    public void addTableCellFormat(Format format)
    {
        cellFormatList.addFormat(format);
    }

    public void removeTableCellFormat(Format format)
    {
        cellFormatList.removeFormat(format);
    }

    public FormatProvider getCellFormatProvider()
    {
        return cellFormatProvider;
    }

    public Format getFormatForCell(Node cell, FormatDescriptor descriptor)
    {
        // Same split for cells: a single cell asks the editor kit, lists go through
        // cellFormatList.
        return editorKit51.getFormatForNode(cell, descriptor);
    }

    public Format getFormatForCellList(List cells, FormatDescriptor descriptor)
    {
        return cellFormatList.getFormat(cells, descriptor);
    }

    public Format getFormatForCellList(ElementList cells, FormatDescriptor descriptor)
    {
        return cellFormatList.getFormat(cells, descriptor);
    }

    // ========================================================================

    public void addTableCaptionFormat(Format format)
    {
        captionFormatList.addFormat(format);
    }

    public void removeTableCaptionFormat(Format format)
    {
        captionFormatList.removeFormat(format);
    }

    public FormatProvider getCaptionFormatProvider()
    {
        return captionFormatProvider;
    }

    public Format getFormatForCaption(Node caption, FormatDescriptor descriptor)
    {
        // Same split for captions: a single caption asks the editor kit, lists go through
        // captionFormatList.
        return editorKit51.getFormatForNode(caption, descriptor);
    }

    public Format getFormatForCaptionList(List captions, FormatDescriptor descriptor)
    {
        return captionFormatList.getFormat(captions, descriptor);
    }

    public Format getFormatForCaptionList(ElementList captions, FormatDescriptor descriptor)
    {
        return captionFormatList.getFormat(captions, descriptor);
    }

    // ========================================================================
    // === clone row/cell methods
    // ========================================================================

    /**
     * Creates and returns a clone of the table row <code>tableRow</code> containing
     * clones of its cells, each with a row span of 1.
     * If <code>repeatSpannedCells</code> is <code>true</code>, clones of cells of upper
     * rows which span into this row because of their row span are inserted into the clone as well.
     * <p>
     * If <code>tableRow</code> is not a valid table row, <code>null</code> is returned.
     *
     * @param tableRow The row node which is to be cloned.
     * @param repeatSpannedCells whether cells spanning into the row from upper rows are cloned into it.
     * @param deep whether the cells are cloned with their content.
     *
     * @return The cloned row, or <code>null</code>.
     */
    public Node cloneRow(Node tableRow, boolean repeatSpannedCells, boolean deep)
    {
        if (isTableRow(tableRow))
        {
            // create a clone of the table row:
            Node fragRow = tableRow.cloneNode(false);
            // iterate through the row cells, clone them, and add the clones to the row:
            Node cell = getFirstCell(tableRow);
            while (cell != null)
            {
                // The row span of each clone is reset to 1, which removes the span attribute from
                // the clone.
                Node cloneCell = cloneCell(cell, deep);
                setRowSpan(cloneCell, 1);
                fragRow.appendChild(cloneCell);
                cell = getNextCell(cell);
            }
            // if row-spanned cells are to be cloned to the new row:
            if (repeatSpannedCells)
            {
                Node aboveNode = getPreviousRow(tableRow);
                // i is the distance from the cloned row to the row being scanned: 1 for the row
                // directly above, 2 for the one above that, and so on for each step upward.
                int i = 1, rowSpan = 1;
                while (aboveNode != null)
                {
                    cell = getFirstCell(aboveNode);
                    while (cell != null)
                    {
                        // A cell i rows above reaches the cloned row when its attribute row span
                        // exceeds i. Example: in the row directly above (i = 1) a span of 2
                        // reaches down here, while two rows above (i = 2) it takes a span of at
                        // least 3.
                        rowSpan = getRowSpanByAttr(cell);
                        // spanned cell:
                        if (rowSpan > 1 && rowSpan > i)
                        {
                            Node cloneCell = cloneCell(cell, deep);
                            setRowSpan(cloneCell, 1);
                            // The clone is inserted into the new row at the index
                            // DOMToolkit.indexOf gives for the source cell within its own row.
                            DOMToolkit.insertChild(fragRow, DOMToolkit.indexOf(cell), cloneCell);
                        }
                        cell = getNextCell(cell);
                    }
                    aboveNode = getPreviousRow(aboveNode);
                    i++;
                }
            }
            return fragRow;
        }
        else
            return null;
    }

    /**
     * Creates <code>repeatTimes</code> clones of the table row <code>row</code>;
     * the cells of each clone are shallow cell clones as created by <code>cloneCell(cell, false)</code>.
     *
     * @param row The row node which is to be cloned.
     * @param repeatTimes The number of clones to create.
     *
     * @return The row clone if <code>repeatTimes</code> is 1, a <code>DocumentFragment</code>
     * containing all row clones otherwise, or <code>null</code> if <code>row</code> is not a
     * valid table row or <code>repeatTimes</code> is not positive.
     */
    Node cloneRowMultiple(Node row, int repeatTimes)
    {
        if (isTableRow(row) && repeatTimes > 0)
        {
            // create single row clone:
            final Node rowClone = row.cloneNode(false);
            // Clone rules from the editor kit are applied to the row shell; each cell receives
            // them inside cloneCell.
            getEditorKit().applyCloneRules(rowClone);
            // add cloned cells to row clone:
            for (Node cell = getFirstCell(row); cell != null; cell = getNextCell(cell))
            {
                // Each cell is a shallow cloneCell copy, which carries a copy of only the source
                // cell's first block.
                rowClone.appendChild(cloneCell(cell, false));
            }
            if (repeatTimes == 1)
                return rowClone;
            // add row clone to document fragment:
            Document document = DOMToolkit.getOwnerDocument(row);
            DocumentFragment fragTableRows = document.createDocumentFragment();
            fragTableRows.appendChild(rowClone);
            // create row clones and add them to document fragment:
            for (int i = 1; i < repeatTimes; i++)
            {
                // Further copies are deep clones of the first finished copy, so clone rules and
                // cell copies are not computed again; repeatTimes 3 yields a fragment of three
                // equal rows.
                fragTableRows.appendChild(rowClone.cloneNode(true));
            }
            return fragTableRows;
        }
        return null;
    }

    int rowIndexOf(Node node)
    {
        // Counts how many rows precede the node through getPreviousRow, which crosses group
        // boundaries; starting at -1 makes the first row 0 and a null node -1. Example: the first
        // row of a body group placed after a two-row header group gives 2.
        int index = -1;
        while (node != null)
        {
            index++;
            node = getPreviousRow(node);
        }
        return index;
    }

    public java.util.ArrayList cloneColumn(java.util.ArrayList nodes, boolean repeatSpannedCells, boolean deep)
    {
        // Expects a non-empty list whose first entry is a cell; null entries stay null in the
        // result so positions line up with the input, and each clone is set to column span 1.
        if (isTableCell((Node)nodes.get(0)))
        {
            java.util.ArrayList cloneArrayList = new java.util.ArrayList();
            for (int i = 0; i < nodes.size(); i++)
            {
                Node node = (Node)nodes.get(i);
                if (node != null)
                {
                    Node cloneNode = cloneCell(node, deep);
                    setColumnSpan(cloneNode, 1);
                    cloneArrayList.add(cloneNode);
                }
                else
                {
                    cloneArrayList.add(null);
                }
            }
            return cloneArrayList;
        }
        return null;
    }

    public Node cloneCell(Node cell, boolean deep)
    {
        if (cell != null)
        {
            Node cellClone = cell.cloneNode(deep);
            // Clone rules from the editor kit are applied in both modes, before any block is
            // appended.
            editorKit51.applyCloneRules(cellClone);
            // a shallow clone gets a clone of the cell's first block
            if (!deep)
                cellClone.appendChild(editorKit51.cloneParagraph(getFirstBlockOfCell(cell), null, false, true));
            return cellClone;
        }
        return null;
    }

    // ========================================================================
    // === virtual row/column methods
    // ========================================================================

    public java.util.List getVirtualRow(Node row)
    {
        // Builds a TableMatrix of the row's table, passing the row's index as the third
        // constructor argument, and returns the cells the matrix lists for that row.
        if (isTableRow(row))
        {
            Node table = getTableForRow(row);
            int rowidx = rowIndexOf(row);
            TableMatrix matrix = new TableMatrix(this, table, rowidx);
            java.util.List cells = matrix.getCellsOfRow(rowidx);
            return (cells);
        }
        return null;
    }

    public java.util.List getCellsOfRow(Node row)
    {
        if (isTableRow(row))
        {
            // Same computation as getVirtualRow.
            Node table = getTableForRow(row);
            int rowidx = rowIndexOf(row);
            TableMatrix matrix = new TableMatrix(this, table, rowidx);
            java.util.List cells = matrix.getCellsOfRow(rowidx);
            return (cells);
        }
        return null;
    }

    public java.util.ArrayList getSingleVirtualRow(Node row)
    {
        // Plain DOM view of one row: each cell is followed by one null per extra column of its
        // attribute column span, ignoring cells that reach in from rows above. Example: cells a, b
        // and c with column spans 1, 3 and 1 give [a, b, null, null, c].
        Node cell = getFirstCell(row);
        java.util.ArrayList array = new java.util.ArrayList();
        while (cell != null)
        {
            array.add(cell);
            // one null placeholder for every further column the cell spans
            int colspan = getColumnSpanByAttr(cell);
            for (int i = 0; i < colspan - 1; i++)
            {
                array.add(null);
            }
            cell = getNextCell(cell);
        }
        return array;
    }

    public java.util.List getColumn(int index, Node node)
    {
        // Builds a matrix of the whole table passed as node and returns the cells of the column at
        // index.
        java.util.List list = new TableMatrix(this, node).getCellsOfColumn(index);
        return list;
    }

    public java.util.List getColumnForCell(Node selectedNode)
    {
        if (isTableCell(selectedNode))
        {
            // Builds a matrix of the cell's table and returns the cells of the column the matrix
            // reports for this cell; a non-cell gives null.
            Node tableNode = getTableForCell(selectedNode);
            TableMatrix matrix = new TableMatrix(this, tableNode);
            java.util.List columnCellNodes = matrix.getCellsOfColumn(matrix.columnIndexOf(selectedNode));
            return columnCellNodes;
        }
        return null;
    }

    //    Berechnet Spaltennummer für das übergebene <td>-Element
    public int getColumnIndex(Node cellNode)
    {
        int columnIndex = -1;

        if (cellNode != null && isTableCell(cellNode))
        {
            // Scans the matrix row of the cell's row and returns the first array position whose
            // cell node equals this cell; -1 when none matches or the node is not a cell.
            int rowIndex = rowIndexOf(getRowForCell(cellNode));
            Node tableNode = getTableForRow(getRowForCell(cellNode));
            TableMatrix tableMatrix = new TableMatrix(this, tableNode, rowIndex);
            Cell[] cellNodes = tableMatrix.getRow(rowIndex);
            for (int i = 0; i < cellNodes.length; i++)
            {
                if (cellNodes[i].getCellNode().equals(cellNode))
                {
                    columnIndex = i;
                    break;
                }
            }
        }

        return columnIndex;
    }

    public int getColumnIndex(TableMatrix matrix, Node cell)
    {
        int columnIndex = -1;

        if (cell != null && matrix != null)
        {
            // Reads the grid row at the cell's row index and returns the column index stored in
            // the matching grid entry, unlike getColumnIndex(Node), which returns the array
            // position; -1 when cell, row or matrix is missing or no entry matches.
            Node row = getRowForCell(cell);
            if (row != null)
            {
                int rowidx = rowIndexOf(row);
                Cell[][] cellVector = matrix.getGrid();
                int rowCount = cellVector[rowidx].length;

                for (int i = 0; i < rowCount; i++)
                {
                    Cell element = cellVector[rowidx][i];
                    if (cell.equals(element.getCellNode()))
                    {
                        columnIndex = element.getColIndex();
                        break;
                    }
                }
            }
        }

        return columnIndex;
    }

    public Node getCellFromColumn(int columnIndex, Node rowNode)
    {
        if (columnIndex > -1)
        {
            // A negative column index gives null; otherwise the matrix entry at the row's index
            // and that column is returned as its cell node, or null when the entry is empty.
            int rowIndex = rowIndexOf(rowNode);
            Node tableNode = getTableForRow(rowNode);
            TableMatrix tableMatrix = new TableMatrix(this, tableNode, rowIndex);
            Cell cellNode = tableMatrix.getCellAt(rowIndex, columnIndex);
            return cellNode != null ? cellNode.getCellNode() : null;
        }
        return null;
    }

    public void minimizeSpanInColumn(Node cell)
    {
        // Reduces column spans in the column where the matrix places this cell; a cell the matrix
        // does not know leaves every span unchanged.
        final Node tableNode = getTableForCell(cell);
        TableMatrix matrix = new TableMatrix(this, tableNode);
        Cell tableCell = matrix.getCell(cell);
        if (tableCell != null)
        {
            reduceSpans(matrix, tableCell.getColIndex(), true);
        }
    }

    public void minimizeSpanInColumn(int columnIdx, Node table)
    {
        TableMatrix matrix = new TableMatrix(this, table);
        reduceSpans(matrix, columnIdx, true);
    }

    public void minimizeSpanInRow(Node cell)
    {
        // Reduces row spans in the cell's row, indexed by rowIndexOf.
        Node row = getRowForCell(cell);
        Node table = getTableForRow(row);
        TableMatrix matrix = new TableMatrix(this, table);
        reduceSpans(matrix, rowIndexOf(row), false);
    }

    public void setRowHeightOnRow(Node rowNode, float height, String heightUnit, boolean convertToAttribute)
    {
        // String unit variants convert the unit name with CSSToolkit.getUnitShort and delegate to
        // the short-unit overload.
        setRowHeightOnRow(rowNode, height, CSSToolkit.getUnitShort(heightUnit), convertToAttribute);
    }

    public void setRowHeightOnRow(Node rowNode, float height, short heightUnit, boolean convertToAttribute)
    {
        // The height goes on the row and is stripped, in attribute and inline CSS form, from every
        // child node of the row, so the row alone carries it.
        applyDimension(rowNode, heightAttribute, height, heightUnit, convertToAttribute);
        for (Node cell = rowNode.getFirstChild(); cell != null; cell = cell.getNextSibling())
        {
            removeDimension(cell, heightAttribute);
        }
    }

    public void setRowHeightOnCells(Node cell, float height, String heightUnit, boolean convertToAttribute)
    {
        setRowHeightOnCells(cell, height, CSSToolkit.getUnitShort(heightUnit), convertToAttribute);
    }

    public void setRowHeightOnCells(Node cell, float height, short heightUnit, boolean convertToAttribute)
    {
        // Opposite placement: the height goes on each cell the matrix lists for the row and is
        // removed from the row itself.
        final Node rowNode = getRowForCell(cell);
        applyDimensionToList(getCellsOfRow(rowNode), heightAttribute, height, heightUnit, convertToAttribute);
        removeDimension(rowNode, heightAttribute);
    }

    public void setColumnWidth(Node cell, float width, String widthUnit, boolean convertToAttribute)
    {
        setColumnWidth(cell, width, CSSToolkit.getUnitShort(widthUnit), convertToAttribute);
    }

    public void setColumnWidth(Node cell, float width, short widthUnit, boolean convertToAttribute)
    {
        // Applies the width to every cell of the cell's column, as computed by getColumnForCell.
        applyDimensionToList(getColumnForCell(cell), widthAttribute, width, widthUnit, convertToAttribute);
    }

    public void setColumnWidth(List columnList, float width, String widthUnit, boolean convertToAttribute)
    {
        setColumnWidth(columnList, width, CSSToolkit.getUnitShort(widthUnit), convertToAttribute);
    }

    public void setColumnWidth(List columnList, float width, short widthUnit, boolean convertToAttribute)
    {
        applyDimensionToList(columnList, widthAttribute, width, widthUnit, convertToAttribute);
    }

    private void applyDimensionToList(List list, String property, float value, short unit, boolean useAttribute)
    {
        // Null or empty lists do nothing; each entry is cast to Node, and null entries reach
        // applyDimension, which skips them.
        if (list != null && !list.isEmpty())
        {
            for (Iterator it = list.iterator(); it.hasNext();)
            {
                final Node cell = (Node)it.next();
                applyDimension(cell, property, value, unit, useAttribute);
            }
        }
    }

    private void applyDimension(Node targetNode, String property, float value, short unit, boolean useAttribute)
    {

        if (targetNode != null)
        {
            // A value of 0 or less removes the dimension in both forms instead of writing it.
            if (value > 0.0f)
            {
                if (useAttribute)
                {
                    // Attributes hold either a percentage, kept as a float, or an integer pixel
                    // value; non-pixel units are first converted to pixels and then rounded.
                    // Example: 33.5 percent becomes "33.5%", while 120.6 px becomes "121".
                    boolean useInteger = unit != CSSPrimitiveValue.CSS_PERCENTAGE;
                    if (useInteger && (unit != CSSPrimitiveValue.CSS_PX))
                    {
                        value = normalizeUnit(value, unit);
                    }
                    setDimensionAttribute(targetNode, property, value, useInteger);
                }
                else
                {
                    // Style form: the value is written with its unit string as an inline CSS
                    // property, and the attribute of the same name is removed.
                    setDimensionStyle(targetNode, property, value, unit);
                }
            }
            else
            {
                removeDimension(targetNode, property);
            }
        }

    }

    private float normalizeUnit(float dimensionValue, short valueUnitID)
    {
        // Converts to pixels with CSSUnitConversion.convertUnit.
        return CSSUnitConversion.convertUnit(dimensionValue, valueUnitID, CSSPrimitiveValue.CSS_PX);
    }

    private void setDimensionAttribute(Node targetNode, String property, float value, boolean convertToInt)
    {
        if (convertToInt)
        {
            // Math.round turns 99.5 into 100; the inline CSS property of the same name is removed
            // so the attribute alone defines the dimension.
            int tempValue = Math.round(value);
            DOMToolkit.setAttribute(targetNode, property, tempValue + "", true);
            DOMToolkit.removeCSSInlineProperty(targetNode, property);
        }
        else
        {
            // Float concatenation keeps the decimal form, so 50 percent is written as "50.0%".
            DOMToolkit.setAttribute(targetNode, property, value + "%", true);
            DOMToolkit.removeCSSInlineProperty(targetNode, property);
        }
    }

    private void setDimensionStyle(Node targetNode, String property, float value, short unit)
    {
        // The value is concatenated as a float, so 12 is written as "12.0" followed by the unit
        // string.
        DOMToolkit.setCSSInlineProperty(targetNode, property, value + CSSToolkit.getUnitString(unit), null);
        DOMToolkit.removeAttribute(targetNode, property, true);
    }

    private void removeDimension(Node targetNode, String property)
    {
        // Removes both forms, so a dimension written either way is cleared.
        DOMToolkit.removeCSSInlineProperty(targetNode, property);
        DOMToolkit.removeAttribute(targetNode, property, true);
    }

    // ========================================================================
    // === delete table method
    // ========================================================================

    /**
     * @param position If <code>position</code> isn't <code>null</code>, the table to be
     * deleted is the one at <code>position</code>.
     * If <code>position</code> is <code>null</code>, it is the table at the caret.
     */
    public void deleteTable(BoundaryPoint position, String presentationName)
    {
        // The table is resolved at DEPTH_DOCUMENT_ROOT from the position, or from the caret dot
        // when the position is null; when no table is found nothing happens.
        final Node table = tableForPointOrCaret(position);
        if (table != null)
        {
            if (StringToolkit.isEmpty(presentationName))
            {
                // A blank name falls back to a fixed presentation name for the deletion.
                presentationName = "Table Deletion";
            }
            // The Deletion covers exactly the table node and is performed at once.
            final Deletion deletion = new Deletion(editorKit51);
            deletion.setPresentationName(presentationName);
            deletion.setRangeByNode(table);
            deletion.perform();
        }
    }

    private Node tableForPointOrCaret(BoundaryPoint position)
    {
        if (position != null)
            return getTable(position, DEPTH_DOCUMENT_ROOT);
        else
            return getTableByCaret(DEPTH_DOCUMENT_ROOT);
    }

    // ========================================================================
    // === helper methods
    // ========================================================================

    private StyleResolver currentStyledDocument()
    {
        // Source of computed styles for getColumnSpan and getRowSpan; null when the kit has no
        // component.
        final EditorComponent component = editorKit51.getComponent();
        if (component != null)
            return component.getStyledDocument();
        return null;
    }

    /**
     * Reduces the column spans (if <code>isColumn</code> is <code>true</code>) or the row spans
     * of the cells of the given column or row of the matrix by the span all of them share
     * beyond a single column or row.
     */
    void reduceSpans(TableMatrix matrix, int index, boolean isColumn)
    {
        // The set of matrix cells for the column or row at index; a null set leaves every span as
        // it is.
        final Set spanCells;
        if (isColumn)
            spanCells = matrix.getColumnCellSet(index);
        else
            spanCells = matrix.getRowCellSet(index);
        if (spanCells == null)
            return;
        // get the highest start index and the lowest end index:
        int topIndex = Integer.MIN_VALUE;
        // topIndex ends as the largest start index and lastRowIndex as the smallest end index,
        // start plus attribute span, over the set, in column or row terms alike. Example for a
        // column: a cell starting at 0 with span 3 and one starting at 1 with span 2 give 1 and 3.
        int lastRowIndex = Integer.MAX_VALUE;
        for (Iterator it = spanCells.iterator(); it.hasNext();)
        {
            final Cell cell = (Cell)it.next();
            if (isColumn)
            {
                topIndex = Math.max(topIndex, cell.getColIndex());
                lastRowIndex = Math.min(lastRowIndex, cell.getColIndex() + getColumnSpanByAttr(cell.getCellNode()));
            }
            else
            {
                topIndex = Math.max(topIndex, cell.getRowIndex());
                lastRowIndex = Math.min(lastRowIndex, cell.getRowIndex() + getRowSpanByAttr(cell.getCellNode()));
            }
        }
        // check if minimization can be applied:
        if ((topIndex < lastRowIndex) && ((lastRowIndex - topIndex) > 0))
        {
            // newSpan is how many columns or rows every cell in the set still covers beyond one;
            // in the example 3 - 1 - 1 = 1, so the spans drop to 2 and 1. With an empty set both
            // values keep their start values and their difference overflows to -1, so nothing
            // changes.
            int newSpan = lastRowIndex - topIndex - 1;
            if (newSpan > 0)
            {
                // adjust the spans of the cells in column or row "index" accordingly:
                for (Iterator it = spanCells.iterator(); it.hasNext();)
                {
                    final Cell cell = (Cell)it.next();
                    if (cell != null)
                    {
                        // Each span is reduced through setColumnSpan or setRowSpan, so a result of
                        // 1 or less removes the attribute.
                        if (isColumn)
                            setColumnSpan(cell.getCellNode(), getColumnSpanByAttr(cell.getCellNode()) - newSpan);
                        else
                            setRowSpan(cell.getCellNode(), getRowSpanByAttr(cell.getCellNode()) - newSpan);
                    }
                }
            }
        }
    }

    /**
     * @return the number of table rows from firstRow to lastRow inclusive, or 0 if lastRow
     *         is not reached from firstRow
     */
    private int countRowsBetween(Node firstRow, Node lastRow)
    {
        // Example: rows r1, r2, r3 in order give 3 for (r1, r3) and 1 for (r2, r2), while (r3, r1)
        // walks off the last row and gives 0.
        int count = 1;
        while ((firstRow != null) && !firstRow.equals(lastRow))
        {
            count++;
            firstRow = getNextRow(firstRow);
        }
        if (firstRow == null)
            return 0;
        return count;
    }

    /**
     * Inserts before or after a number (equal to the number of table rows inclusive by back
     * of a given BoundaryContainer) of empty table rows.
     * @param insertBefore if true the blank table rows are inserted before or else after
     *        the lowest table row parent of the back point of a given BoundaryContainer.
     * @param container the BoundaryContainer whose back point determines the number and
     *        relative position of the inserted table rows.
     */
    public void addTableRows(boolean insertBefore, BoundaryContainer container)
    {
        Node firstRow = null;
        Node lastRow = null;
        // A container wrapping a single node decides both ends directly: a whole table takes its
        // first and last rows, a row or a cell its own row.
        if (container.isSingleNodeFragment())
        {
            final Node node = container.getSingleNodeFragmentNode();
            if (isTable(node))
            {
                firstRow = getFirstRow(node);
                lastRow = getLastRow(node);
            }
            else if (isTableRow(node))
            {
                firstRow = node;
                lastRow = firstRow;
            }
            else if (isTableCell(node))
            {
                firstRow = getRowForCell(node);
                lastRow = firstRow;
            }
        }
        // Ends still unknown are resolved from the container's start and end points through
        // rowAtStart and rowAtEnd.
        if (firstRow == null)
            firstRow = rowAtStart(container.getStartBoundaryPoint());
        if (lastRow == null)
            lastRow = rowAtEnd(container.getEndBoundaryPoint());
        if ((firstRow != null) && (lastRow != null))
        {
            // A single row is handled by addTableRow at the start of the first element of the
            // row's first cell, inserting one row.
            if (firstRow.equals(lastRow))
            {
                addTableRow(insertBefore, getFirstElementOfCell(getFirstCell(firstRow)).getStartBoundaryPoint());
            }
            else
            {
                // Rows of different tables do nothing; otherwise count copies of the first row go
                // before it, or count copies of the last row after it. Example: a selection over
                // three rows with insertBefore true inserts three clones of the first row above
                // them.
                if (getTableForRow(firstRow).equals(getTableForRow(lastRow)))
                {
                    int count = countRowsBetween(firstRow, lastRow);
                    if (count > 0)
                    {
                        final TableRowInsertion rowInsertion = new TableRowInsertion(editorKit51);
                        rowInsertion.setSplitRowSpanningCells(false);
                        rowInsertion.setCaretUpdate(1);
                        if (insertBefore)
                        {
                            // The second argument to setPosition chooses the side, false before
                            // the row and true after it, matching addTableRow's use of
                            // !insertBefore.
                            rowInsertion.setPosition(firstRow, false);
                            rowInsertion.setNode(cloneRowMultiple(firstRow, count));
                        }
                        else
                        {
                            rowInsertion.setPosition(lastRow, true);
                            rowInsertion.setNode(cloneRowMultiple(lastRow, count));
                        }
                        rowInsertion.perform();
                    }
                }
            }
        }
    }

    private Node rowAtStart(BoundaryPoint point)
    {
        // First tries the block-level element at the point: a cell gives its row, a row itself, a
        // table its first row; otherwise it falls back to the row around the point at
        // document-root depth.
        BoundaryContainer element = editorKit51.getBlockLevelIterator().getElement(point, false, false);
        if (element != null)
        {
            final Node node = element.getSingleNodeFragmentNode();
            if (node != null)
            {
                if (isTableCell(node))
                    return getRowForCell(node);
                else if (isTableRow(node))
                    return node;
                else if (isTable(node))
                    return getFirstRow(node);
            }
        }
        Node row = getRow(point, DEPTH_DOCUMENT_ROOT);
        if (row != null)
            return row;
        return null;
    }

    private Node rowAtEnd(BoundaryPoint point)
    {
        // Same resolution order as rowAtStart, applied to the container's end point.
        BoundaryContainer element = editorKit51.getBlockLevelIterator().getElement(point, true, false);
        if (element != null)
        {
            final Node node = element.getSingleNodeFragmentNode();
            if (node != null)
            {
                if (isTableCell(node))
                    return getRowForCell(node);
                if (isTableRow(node))
                    return node;
                if (isTable(node))
                    return getFirstRow(node);
            }
        }
        Node row = getRow(point, DEPTH_DOCUMENT_ROOT);
        if (row != null)
            return row;
        return null;
    }

    /**
     * The given point denotes an outer/inner block.
     * Inserts before/after the table row corresponding to the point an empty table row.
     */
    public void addTableRow(boolean insertBefore, BoundaryPoint point)
    {
        // The row comes from the block's containing table cell; a block outside any cell but built
        // on a fragment uses its fragment node as the row, and otherwise nothing is inserted.
        final Block block = editorKit51.getBlockToolkit().determineBlock(point);
        final Node cell = block.getContainingTableCell();
        Node row = null;
        if (cell != null)
            row = getRowForCell(cell);
        else if (block.isFragment())
            row = block.getFragmentNode();
        if (row != null)
        {
            final TableRowInsertion rowInsertion = new TableRowInsertion(editorKit51);
            // One shallow clone of the row is inserted on the requested side without splitting
            // row-spanning cells.
            rowInsertion.setPosition(row, !insertBefore);
            rowInsertion.setNode(cloneRowMultiple(row, 1));
            rowInsertion.setSplitRowSpanningCells(false);
            rowInsertion.setCaretUpdate(1);
            rowInsertion.perform();
        }
    }

    private int countColumnsBetween(Node table, Node cellOnTheLeft, Node cellOnTheRight)
    {
        // The matrix is built with the larger of the two row indices as its third argument, and
        // the two column indices from it give the count. Example: indices 1 and 3 give 3, equal
        // indices give 1, and a right index below the left or a missing left index gives 0.
        Node rowOfLeftSideCell = getRowForCell(cellOnTheLeft);
        Node rowOfRightSideCell = getRowForCell(cellOnTheRight);
        int leftSideRowIndex = rowIndexOf(rowOfLeftSideCell);
        int rightSideRowIndex = rowIndexOf(rowOfRightSideCell);
        final TableMatrix matrix = new TableMatrix(this, table, Math.max(leftSideRowIndex, rightSideRowIndex));
        int cellOnTheLeftIndex = getColumnIndex(matrix, cellOnTheLeft);
        int cellOnTheRightIndex = getColumnIndex(matrix, cellOnTheRight);
        if (cellOnTheLeftIndex >= 0)
        {
            if (cellOnTheLeftIndex == cellOnTheRightIndex)
                return 1;
            if (cellOnTheLeftIndex < cellOnTheRightIndex)
                return cellOnTheRightIndex - cellOnTheLeftIndex + 1;
        }
        return 0;
    }

    /**
     * Inserts before/after the selection as many empty table columns as the selection spans.
     */
    public void addTableColumns(boolean insertBefore, BoundaryContainer[] boundaryContainers)
    {
        // An empty array does nothing. The first container's start and the last container's end
        // bound the selection; when they coincide a single column is added at that point.
        if (boundaryContainers.length < 1)
            return;
        BoundaryPoint start = boundaryContainers[0].getStartBoundaryPoint();
        BoundaryPoint end = boundaryContainers[boundaryContainers.length - 1].getEndBoundaryPoint();
        if (start.equals(end))
        {
            addTableColumn(insertBefore, start);
            return;
        }
        // Each end resolves to its cell at document-root depth; outside a cell, the left end takes
        // the child at the start offset, never below 0, and the right end the child just before
        // the end offset, capped below BoundaryPoint.getMaxOffset of its container.
        Node cellOnTheLeft = getCell(start, DEPTH_DOCUMENT_ROOT);
        if (cellOnTheLeft == null)
        {
            cellOnTheLeft = DOMToolkit.getChild(start.getContainer(), Math.max(start.getOffset(), 0));
        }
        Node cellOnTheRight = getCell(end, DEPTH_DOCUMENT_ROOT);
        if (cellOnTheRight == null)
        {
            cellOnTheRight = DOMToolkit.getChild(end.getContainer(), Math.min(end.getOffset() - 1, BoundaryPoint.getMaxOffset(end.getContainer())
                                                                              - 1));
        }
        // Both ends in the same cell add a single column at offset 0 of that cell.
        if (cellOnTheLeft.equals(cellOnTheRight))
        {
            addTableColumn(insertBefore, new BoundaryPoint(cellOnTheLeft, 0));
            return;
        }
        if (cellOnTheRight != null)
        {
            // Columns are added only when both cells belong to the same table; count blank columns
            // go before the left cell or after the right cell.
            final Node table = getTableForCell(cellOnTheLeft);
            if (table.equals(getTableForCell(cellOnTheRight)))
            {
                final TableColumnInsertion columnInsertion = new TableColumnInsertion(editorKit51);
                int count = countColumnsBetween(table, cellOnTheLeft, cellOnTheRight);
                if (count > 0)
                {
                    if (insertBefore)
                    {
                        columnInsertion.setBlankColumnInsertionCase(cellOnTheLeft, true, count);
                    }
                    else
                    {
                        columnInsertion.setBlankColumnInsertionCase(cellOnTheRight, false, count);
                    }
                }
                // The insertion gets a fresh empty container list, and the caret state is kept
                // around perform: selection containers get directions through
                // BoundaryContainer.setDirections, are copied in and reselected afterwards, or the
                // dot is restored. With neither, perform is not called.
                java.util.ArrayList tempSelection = new java.util.ArrayList();
                columnInsertion.setBoundaryContainerList(tempSelection);
                Caret caret = getCaret();
                if (caret.hasSelection())
                {
                    BoundaryContainer[] selections = caret.getSelectionList();
                    BoundaryContainer.setDirections(selections, true, false);
                    for (int i = 0; i < selections.length; i++)
                    {
                        tempSelection.add(selections[i]);
                    }
                    columnInsertion.perform();
                    caret.select(selections);
                }
                else if (caret.hasDot())
                {
                    BoundaryPoint dot = caret.getDot();
                    columnInsertion.perform();
                    caret.move(dot);
                }
            }
        }
    }

    /**
     * The given point denotes an outer/inner block.
     * Inserts before/after the table cell corresponding to the point an empty table column.
     */
    public void addTableColumn(boolean insertBefore, BoundaryPoint point)
    {
        // Inserts one blank column on the requested side of the cell containing the point's block;
        // a point outside any cell does nothing.
        final Block block = editorKit51.getBlockToolkit().determineBlock(point);
        final Node cell = block.getContainingTableCell();
        if (cell != null)
        {
            final TableColumnInsertion columnInsertion = new TableColumnInsertion(editorKit51);
            columnInsertion.setBoundaryContainerList(new java.util.ArrayList());
            columnInsertion.setBlankColumnInsertionCase(cell, insertBefore);
            columnInsertion.perform();
        }
    }

    /**
     * Each fire...Changed method is called from listChanged of the matching caret element list
     * below.
     */
    void fireTablesChanged(List newTables)
    {
        firePropertyChange(CURRENT_TABLES_PROPERTY_NAME, null, newTables);
    }

    void fireSplitPositionsChanged(List newSplitPositions)
    {
        firePropertyChange(CURRENT_TABLE_SPLIT_POSITIONS_PROPERTY_NAME, null, newSplitPositions);
    }

    void fireRowsChanged(List newRows)
    {
        firePropertyChange(CURRENT_ROWS_PROPERTY_NAME, null, newRows);
    }

    void fireCellsChanged(List newCells)
    {
        firePropertyChange(CURRENT_CELLS_PROPERTY_NAME, null, newCells);
    }

    void fireCaptionsChanged(List newCaptions)
    {
        firePropertyChange(CURRENT_CAPTIONS_PROPERTY_NAME, null, newCaptions);
    }

    // ========================================================================
    // === helper (private, inner) classes
    // ========================================================================

    final class TableElementList
        extends AbstractCaretElementList
    {
        /**
         * Tables touching the caret selection or, without one, the dot element.
         */
        protected void collectForSelection(Caret caret, List list)
        {
            collectTables(caret.getSelectionList(), list);
        }

        protected void collectForDot(Caret caret, List list)
        {
            collectTables(caret.getDotElement(), list);
        }

        protected void listChanged(List newContent)
        {
            fireTablesChanged(newContent);
        }
    }

    final class TableSplitPositionList
        extends AbstractCaretElementList
    {
        /**
         * For a selection up to two points are added: a split before the row at the minimum point,
         * when that row has a previous row and neither lies in a header or footer group, and a
         * split after the row at the maximum point under the same rule. Both points are locked
         * before being added.
         */
        protected void collectForSelection(Caret caret, List list)
        {
            // --- minimum point in caret selection:
            BoundaryPoint min = splitPositionFor(editorKit51.getBlockLevelIterator().getElement(caret.getMinBoundaryPoint(), false, false), true, false);
            if (min != null)
            {
                min.lock(true);
                list.add(min);
            }
            // --- maximum point in caret selection:
            BoundaryPoint max = splitPositionFor(editorKit51.getBlockLevelIterator().getElement(caret.getMaxBoundaryPoint(), true, false), false, true);
            if (max != null)
            {
                max.lock(true);
                list.add(max);
            }
        }

        protected void collectForDot(Caret caret, List list)
        {
            // At a dot at most one point is added: before the dot's row when a previous row allows
            // it, otherwise after it when a next row does.
            BoundaryPoint point = splitPositionFor(caret.getDotElement(), true, true);
            if (point != null)
            {
                list.add(point);
            }
        }

        private BoundaryPoint splitPositionFor(BoundaryContainer element, boolean checkBefore, boolean checkAfter)
        {
            // The element is first lifted to its enclosing row; an element outside any row gives
            // null.
            Range rowRange = rowRangeOf(element);
            if (rowRange != null)
            {
                Node row = RangeToolkit.getSingleNodeFragmentNode(rowRange);
                if (row != null)
                {
                    // --- disabled for rows in table head or foot:
                    if (!isInHeaderOrFooter(row))
                    {
                        // --- row before selection start:
                        if (checkBefore)
                        {
                            Node beforeRow = getPreviousRow(row);
                            if (beforeRow != null && !isInHeaderOrFooter(beforeRow))
                            {
                                // BoundaryPoint.create(row, false) stands for the position before
                                // the row, matching the previous-row check, and true in the next
                                // branch for the position after it.
                                return BoundaryPoint.create(row, false);
                            }
                        }
                        // --- row after selection end:
                        if (checkAfter)
                        {
                            Node afterRow = getNextRow(row);
                            if (afterRow != null && !isInHeaderOrFooter(afterRow))
                            {
                                return BoundaryPoint.create(row, true);
                            }
                        }
                    }
                }
            }
            return null;
        }

        private Range rowRangeOf(Range element)
        {
            // A range that already wraps a row is returned as it is; otherwise block-level parents
            // are climbed until a row is found or the document root ends the search.
            if (element != null)
            {
                if (isTableRow(element))
                {
                    return element;
                }
                final BlockLevelIterator blockIterator = editorKit51.getBlockLevelIterator();
                BoundaryContainer parent = blockIterator.getParent(element);
                while ((parent != null) && !editorKit51.isDocumentRoot(parent))
                {
                    if (isTableRow(parent))
                    {
                        return parent;
                    }
                    parent = blockIterator.getParent(parent);
                }
            }
            return null;
        }

        private boolean isInHeaderOrFooter(Node child)
        {
            // A row counts as header or footer only when its direct parent group is of kind
            // TABLE_GROUP_HEAD_OR_FOOT; rows placed directly in the table do not.
            Node parent = getRowGroupForRow(child);
            if (parent != null)
            {
                return isTableGroupOfKind(parent, TABLE_GROUP_HEAD_OR_FOOT);
            }
            return false;
        }

        protected void listChanged(List newContent)
        {
            fireSplitPositionsChanged(newContent);
        }
    }

    final class RowElementList
        extends AbstractCaretElementList
    {
        protected void collectForSelection(Caret caret, List list)
        {
            // Rows collected from the selection ranges or, without a selection, from the dot
            // element.
            collectTableRows(caret.getSelectionList(), list);
        }

        protected void collectForDot(Caret caret, List list)
        {
            collectTableRows(caret.getDotElement(), list);
        }

        protected void listChanged(List newContent)
        {
            fireRowsChanged(newContent);
        }
    }

    final class CellElementList
        extends AbstractCaretElementList
    {
        protected void collectForSelection(Caret caret, List list)
        {
            // Cells collected from the selection ranges or, without a selection, from the dot
            // element.
            collectTableCells(caret.getSelectionList(), list);
        }

        protected void collectForDot(Caret caret, List list)
        {
            collectTableCells(caret.getDotElement(), list);
        }

        protected void listChanged(List newContent)
        {
            fireCellsChanged(newContent);
        }
    }

    final class CaptionElementList
        extends AbstractCaretElementList
    {
        protected void collectForSelection(Caret caret, List list)
        {
            // Captions of the tables touching the selection or dot element; collectTableCaptions
            // clears the list before filling it.
            collectTableCaptions(caret.getSelectionList(), list);
        }

        protected void collectForDot(Caret caret, List list)
        {
            collectTableCaptions(caret.getDotElement(), list);
        }

        protected void listChanged(List newContent)
        {
            fireCaptionsChanged(newContent);
        }
    }

    // ========================================================================
    // === table actions
    // ========================================================================

    public static class DeleteTableAction
        extends DefaultXMLAction
    {
        /**
         * Requirement restricted by RestrictionSet.NO_DELETION, bound to the current tables in
         * init and taking part in the action's enabled state.
         */
        private ElementEditabilityRequirement deletionRequirement = new ElementEditabilityRequirement();

        public DeleteTableAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 35);
            // --- editability:
            deletionRequirement.setRestrictionSet(RestrictionSet.NO_DELETION);
            deletionRequirement.setEditorKit(editorKit);
            addEnabledStateRequirement(deletionRequirement);
        }

        /**
         * The requirement is bound after the base init and unbound in release, so the action
         * follows the toolkit's table list only between the two calls.
         */
        public void init()
        {
            super.init();
            deletionRequirement.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            deletionRequirement.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            if (toolkit != null)
            {
                XMLEditorKit kit = toolkit.getEditorKit();
                // Tables restricted against deletion are filtered out first; when every table is
                // restricted the result is null and nothing is deleted.
                ListModel tables = removeRestrictedNodes(toolkit.getTables(), kit);
                if (tables != null)
                {
                    Deletion deletion = new Deletion(kit);
                    deletion.setRangeListByNodeList(tables);
                    deletion.setPresentationName(getName());
                    deletion.setRecorderByChangeToolkit();
                    deletion.perform();
                }
            }
        }

        private ListModel removeRestrictedNodes(ListModel list, XMLEditorKit editorKit)
        {
            // Builds a list without restricted nodes and copies only when needed: as long as
            // nothing is restricted no list is created. Example: [A, B(restricted), C] gives a new
            // list [A, C], [A, B(restricted)] gives [A], and an all-restricted list gives null.
            final int length = list.getSize();
            ListProperty result = null;
            int firstIndex = -1;
            for (int i = 0; i < length; i++)
            {
                Node node = (Node)list.getElementAt(i);
                if (editorKit.isRestrictedNode(node, false, RestrictionSet.NO_DELETION))
                {
                    // firstIndex remembers only the first restricted position; later restricted
                    // nodes are dropped simply by not being added.
                    if (firstIndex == -1)
                        firstIndex = i;
                }
                else
                {
                    if (result == null)
                    {
                        // The first unrestricted node after a restricted one creates the result,
                        // copying the prefix before firstIndex and then the node; while firstIndex
                        // is still -1 nothing is copied.
                        if (firstIndex != -1)
                        {
                            result = new ListProperty();
                            int n = 0;
                            while (n < firstIndex)
                            {
                                result.add(list.getElementAt(n));
                                n++;
                            }
                            result.add(node);
                        }
                    }
                    else
                    {
                        result.add(node);
                    }
                }
            }
            // Three fallbacks: no restricted node returns the input list, restricted nodes only at
            // the end return the prefix, and a restricted first node with no unrestricted node
            // after it returns null.
            if (result != null)
                return result;
            else if (firstIndex == -1)
                return list;
            else if (firstIndex > 0)
            {
                // only the trailing nodes are restricted
                result = new ListProperty();
                for (int n = 0; n < firstIndex; n++)
                    result.add(list.getElementAt(n));
                return result;
            }
            else
                return null;
        }

    }

    // --- formatting:

    public static class TableFormattingAction
        extends FormattingAction
    {
        /**
         * Editability requirement built with IntegerSet.ONE and bound to the current tables; the
         * formatting itself acts on the tables list handed to the base class.
         */
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public TableFormattingAction(String displayName, boolean hasShortDescription, XMLEditorKit editorKit, String key, Format background, Format forground, boolean transpose)
        {
            super(displayName, hasShortDescription, editorKit, key,
                  background, forground, transpose, new ElementFormattingOperation(), editorKit.getTableToolkit().getTables());
            // The formatting operation records into the change toolkit's recorder.
            getFormatting().setRecorder(getChangeToolkit().getRecorder());
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            tableEditability.setElementList(null);
        }
    }

    public static class TableFormatIterationAction
        extends FormatIterationAction
    {
        /**
         * Same editability rule as TableFormattingAction, here for format iteration over the
         * current tables.
         */
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public TableFormatIterationAction(String displayName, boolean hasShortDescription, XMLEditorKit editorKit, String key, Format format, FormatIterator iterator)
        {
            super(displayName, hasShortDescription, editorKit, key,
                  format, iterator, new ElementFormattingOperation(), editorKit.getTableToolkit().getTables());
            getFormatting().setRecorder(getChangeToolkit().getRecorder());
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            tableEditability.setElementList(null);
        }
    }

    // ========================================================================
    // === split table actions
    // ========================================================================

    public static class SplitTableAction
        extends DefaultXMLAction
    {
        /**
         * Enabled state depends on the current split positions and on table editability; perform
         * splits at every current split position.
         */
        private ElementListRequirement splitPositionsRequirement = new ElementListRequirement();
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public SplitTableAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 35);
            // --- split positions:
            addEnabledStateRequirement(splitPositionsRequirement);
            // --- editability:
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            splitPositionsRequirement.setElementList(getTableToolkit().getTableSplitPositions());
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            splitPositionsRequirement.setElementList(null);
            // --- editability:
            tableEditability.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            if (toolkit != null)
            {
                TableMultiSplit split = new TableMultiSplit(toolkit.getEditorKit());
                // The live split-position list is copied into a plain List through
                // SystemToolkit.listModelToCollection before the split runs.
                split.setSplitPositions((List)SystemToolkit.listModelToCollection(toolkit.getTableSplitPositions(), null, false));
                split.setPresentationName(getName());
                split.setRecorderByChangeToolkit();
                split.perform();
            }
        }
    }

    // ========================================================================
    // === merge table actions
    // ========================================================================

    public static class MergeTableAction
        extends DefaultXMLAction
    {
        /**
         * Requirement built with IntegerSet.TWO_OR_MORE over the current tables and bound in init.
         */
        private ElementEditabilityRequirement mergeRequirement = new ElementEditabilityRequirement(IntegerSet.TWO_OR_MORE);

        public MergeTableAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 35);
            // --- can be merged:
            mergeRequirement.setEditorKit(editorKit);
            addEnabledStateRequirement(mergeRequirement);
        }

        public void init()
        {
            super.init();
            mergeRequirement.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            mergeRequirement.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            if (toolkit != null)
            {
                TableMultiMerge merge = new TableMultiMerge(toolkit.getEditorKit());
                // Every current table is copied into a List and handed to TableMultiMerge as one
                // operation.
                merge.setList((List)SystemToolkit.listModelToCollection(toolkit.getTables(), null, false));
                merge.setPresentationName(getName());
                merge.setRecorderByChangeToolkit();
                merge.perform();
            }
        }
    }

    // ========================================================================
    // === select table actions
    // ========================================================================

    public static class SelectTableAction
        extends DefaultXMLAction
    {
        private ElementListRequirement tableListRequirement = new ElementListRequirement();

        public SelectTableAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 35);
            // --- table list:
            addEnabledStateRequirement(tableListRequirement);
        }

        public void init()
        {
            super.init();
            tableListRequirement.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            tableListRequirement.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            final Caret caret = getCaret();
            if ((toolkit != null) && (caret != null))
            {
                // Selects the nodes of the current tables list through the caret.
                caret.selectNodes(toolkit.getTables());
            }
        }
    }

    // ========================================================================
    // === table dimension conversion action
    // ========================================================================

    public static class ConvertTableAction
        extends DefaultXMLAction
    {
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public ConvertTableAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 35);
            // --- editability:
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            // --- editability:
            tableEditability.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            if (toolkit != null)
            {
                // Runs only with at least one current table; performAfterwards receives the
                // finished conversion.
                final List tables = toolkit.getCurrentTables();
                if ((tables != null) && (tables.size() > 0))
                {
                    final TableDimensionConversion conversion = new TableDimensionConversion(toolkit.getEditorKit());
                    conversion.setTableList(tables);
                    conversion.setPresentationName(getName());
                    conversion.setRecorderByChangeToolkit();
                    conversion.perform();
                    performAfterwards(conversion);
                }
            }
        }

        protected void performAfterwards(TableDimensionConversion conversion)
        {
            // empty hook for subclasses
        }
    }

    // ========================================================================
    // === table auto-fit-content action
    // ========================================================================

    public static class AutoFitTableContentAction
        extends DefaultXMLAction
    {
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public AutoFitTableContentAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 35);
            // --- editability:
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            // --- editability:
            tableEditability.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            if (toolkit != null)
            {
                final List tables = toolkit.getCurrentTables();
                if ((tables != null) && (tables.size() > 0))
                {
                    // Deletes formatting of the current tables with the mask and flags set below,
                    // dimensions and margins included; performAfterwards then receives the
                    // deletion.
                    final TableElementFormattingDeletion deletion = new TableElementFormattingDeletion(toolkit.getEditorKit());
                    deletion.setTableList(tables);
                    deletion.setDeletionMask(false, true, true, true);
                    deletion.setDeleteDimensions(true);
                    deletion.setDeleteMargins(true);
                    deletion.setPresentationName(getName());
                    deletion.setRecorderByChangeToolkit();
                    deletion.perform();
                    performAfterwards(deletion);
                }
            }
        }

        protected void performAfterwards(TableElementFormattingDeletion deletion)
        {
            // empty hook for subclasses
        }
    }

    // ========================================================================
    // === table row actions
    // ========================================================================

    public static class InsertRowAction
        extends DefaultXMLAction
    {
        /**
         * Side chosen at construction: true inserts above the current rows, false below them.
         */
        private boolean insertBefore;
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public InsertRowAction(String name, XMLEditorKit editorKit, String key, boolean insertBefore)
        {
            super(name, true, editorKit, key, 39);
            this.insertBefore = insertBefore;
            // --- editability:
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            // --- editability:
            tableEditability.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            if (toolkit != null)
            {
                final ElementList rows = toolkit.getRows();
                final int length = rows.getSize();
                if (length > 0)
                {
                    // A container from before the first current row to after the last one makes
                    // addTableRows insert as many rows as are current, above or below them.
                    BoundaryContainer selection = new BoundaryContainer();
                    selection.setStartBefore((Node)rows.getElementAt(0));
                    selection.setEndAfter((Node)rows.getElementAt(length - 1));
                    toolkit.addTableRows(insertBefore, selection);
                }
            }
        }
    }

    public static class DeleteRowAction
        extends DefaultXMLAction
    {
        /**
         * Both requirements take part in the enabled state: one over the current rows, one
         * checking the current tables against NO_DELETION.
         */
        private ElementListRequirement rowListRequirement = new ElementListRequirement();
        // --- table deletion restriction:
        private ElementEditabilityRequirement tableDeletionRequirement = new ElementEditabilityRequirement(IntegerSet.ONE);

        public DeleteRowAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 39);
            // --- row list:
            addEnabledStateRequirement(rowListRequirement);
            // --- table deletion restriction:
            tableDeletionRequirement.setRestrictionSet(RestrictionSet.NO_DELETION);
            tableDeletionRequirement.setEditorKit(editorKit);
            addEnabledStateRequirement(tableDeletionRequirement);
        }

        public void init()
        {
            super.init();
            rowListRequirement.setElementList(getTableToolkit().getRows());
            // --- table deletion restriction:
            tableDeletionRequirement.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            rowListRequirement.setElementList(null);
            // --- table deletion restriction:
            tableDeletionRequirement.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            if (toolkit != null)
            {
                Deletion deletion = new Deletion(toolkit.getEditorKit());
                // Deletes every current row as one Deletion.
                deletion.setRangeListByNodeList(toolkit.getRows());
                deletion.setPresentationName(getName());
                deletion.setRecorderByChangeToolkit();
                deletion.perform();
            }
        }
    }

    // --- formatting:

    public static class TableRowFormattingAction
        extends FormattingAction
    {
        /**
         * The formatting targets the current rows while editability is checked on the current
         * tables.
         */
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public TableRowFormattingAction(String displayName, boolean hasShortDescription, XMLEditorKit editorKit, String key, Format background, Format forground, boolean transpose)
        {
            super(displayName, hasShortDescription, editorKit, key,
                  background, forground, transpose, new ElementFormattingOperation(), editorKit.getTableToolkit().getRows());
            getFormatting().setRecorder(getChangeToolkit().getRecorder());
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            tableEditability.setElementList(null);
        }
    }

    public static class TableRowFormatIterationAction
        extends FormatIterationAction
    {
        /**
         * Same split as TableRowFormattingAction: rows are iterated, tables are checked for
         * editability.
         */
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public TableRowFormatIterationAction(String displayName, boolean hasShortDescription, XMLEditorKit editorKit, String key, Format format, FormatIterator iterator)
        {
            super(displayName, hasShortDescription, editorKit, key,
                  format, iterator, new ElementFormattingOperation(), editorKit.getTableToolkit().getRows());
            getFormatting().setRecorder(getChangeToolkit().getRecorder());
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            tableEditability.setElementList(null);
        }
    }

    // ========================================================================
    // === select table row actions
    // ========================================================================

    public static class SelectRowAction
        extends DefaultXMLAction
    {
        private ElementListRequirement rowListRequirement = new ElementListRequirement();

        public SelectRowAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 35);
            // --- row list:
            addEnabledStateRequirement(rowListRequirement);
        }

        public void init()
        {
            super.init();
            rowListRequirement.setElementList(getTableToolkit().getRows());
        }

        public void release()
        {
            super.release();
            rowListRequirement.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            final Caret caret = getCaret();
            if ((toolkit != null) && (caret != null))
            {
                // Selects the nodes of the current rows list through the caret.
                caret.selectNodes(toolkit.getRows());
            }
        }
    }

    // ========================================================================
    // === table column actions
    // ========================================================================

    public static class InsertColumnAction
        extends DefaultXMLAction
    {
        /**
         * Side chosen at construction: true inserts before the first current cell's column, false
         * after the last one's.
         */
        private boolean insertBefore;
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public InsertColumnAction(String name, XMLEditorKit editorKit, String key, boolean insertBefore)
        {
            super(name, true, editorKit, key, 39);
            this.insertBefore = insertBefore;
            // --- editability:
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            // --- editability:
            tableEditability.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            if (toolkit != null)
            {
                final ElementList cells = toolkit.getCells();
                final int length = cells.getSize();
                if (length > 0)
                {
                    // Only the first and last current cells are passed, so addTableColumns counts
                    // the columns between them.
                    toolkit.addTableColumns(insertBefore,
                                            new BoundaryContainer[]{new BoundaryContainer((Node)cells.getElementAt(0)),
                                                                    new BoundaryContainer((Node)cells.getElementAt(length - 1))});
                }
            }
        }
    }

    public static class DeleteColumnAction
        extends DefaultXMLAction
    {
        private ElementListRequirement rowListRequirement = new ElementListRequirement();
        // --- table deletion restriction:
        private ElementEditabilityRequirement tableDeletionRequirement = new ElementEditabilityRequirement(IntegerSet.ONE);

        public DeleteColumnAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 39);
            // --- row list:
            addEnabledStateRequirement(rowListRequirement);
            // --- table deletion restriction:
            tableDeletionRequirement.setRestrictionSet(RestrictionSet.NO_DELETION);
            tableDeletionRequirement.setEditorKit(editorKit);
            addEnabledStateRequirement(tableDeletionRequirement);
        }

        public void init()
        {
            super.init();
            rowListRequirement.setElementList(getTableToolkit().getRows());
            // --- table deletion restriction:
            tableDeletionRequirement.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            rowListRequirement.setElementList(null);
            // --- table deletion restriction:
            tableDeletionRequirement.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            if (toolkit != null)
            {
                // TableColumnDeletion receives the current cells list and runs as one operation.
                final TableColumnDeletion deletion = new TableColumnDeletion(toolkit.getEditorKit());
                deletion.setCells(toolkit.getCells());
                deletion.setPresentationName(getName());
                deletion.setRecorderByChangeToolkit();
                deletion.perform();
            }
        }
    }

    // ========================================================================
    // === select table column actions
    // ========================================================================

    public static class SelectColumnAction
        extends DefaultXMLAction
    {
        private ElementListRequirement cellListRequirement = new ElementListRequirement();

        public SelectColumnAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 35);
            // --- cell list:
            addEnabledStateRequirement(cellListRequirement);
        }

        public void init()
        {
            super.init();
            cellListRequirement.setElementList(getTableToolkit().getCells());
        }

        public void release()
        {
            super.release();
            cellListRequirement.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            final Caret caret = getCaret();
            if ((toolkit != null) && (caret != null))
            {
                // Selects whole columns: getColumnsByCaret expands the caret's cells to every cell
                // of their columns.
                caret.selectNodes(toolkit.getColumnsByCaret());
            }
        }
    }

    // ========================================================================
    // === split table cell actions
    // ========================================================================

    public static abstract class SplitCellsAction
        extends DefaultXMLAction
    {
        /**
         * Enabled state follows the current cells and the editability of the current tables.
         */
        private ElementListRequirement cellListRequirement = new ElementListRequirement();
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public SplitCellsAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 35);
            // --- cell list:
            addEnabledStateRequirement(cellListRequirement);
            // --- editability:
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            // --- cells to be split:
            cellListRequirement.setElementList(getTableToolkit().getCells());
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            cellListRequirement.setElementList(null);
            // --- editability:
            tableEditability.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            // Delegates entirely to the subclass hook getDataForSplit.
            getDataForSplit(e);
        }

        public void splitCells(int rows, int columns, boolean remergeThenImmediately)
        {
            // Runs only when at least one count exceeds 1, so 1 by 1 changes nothing; every
            // current cell is split with the same counts.
            if ((columns > 1) || (rows > 1))
            {
                TableCellSplit split = new TableCellSplit(getEditorKit());
                split.setBlocks(cellContainers());
                split.setColumnSplitCount(columns);
                split.setRowSplitCount(rows);
                split.setPresentationName(getName());
                split.setRecorderByChangeToolkit();
                split.perform();
            }
        }

        public abstract void getDataForSplit(ActionEvent e);

        /**
         * Wraps each current cell node in its own BoundaryContainer, in list order.
         */
        private BoundaryContainer[] cellContainers()
        {
            final ListModel cellsList = getTableToolkit().getCells();
            final int length = cellsList.getSize();
            BoundaryContainer[] cells = new BoundaryContainer[length];
            for (int i = 0; i < length; i++)
            {
                cells[i] = new BoundaryContainer((Node)cellsList.getElementAt(i));
            }
            return cells;
        }
    }

    // ========================================================================
    // === merge table cell actions
    // ========================================================================

    public static abstract class MergeCellsAction
        extends DefaultXMLAction
    {
        /**
         * Merging needs cells matching IntegerSet.TWO_OR_MORE and current tables that pass the
         * editability check.
         */
        private ElementListRequirement mergeableCellsRequirement = new ElementListRequirement(IntegerSet.TWO_OR_MORE);
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public MergeCellsAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 35);
            // --- cells to be merged:
            addEnabledStateRequirement(mergeableCellsRequirement);
            // --- editability:
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            // --- cells to be merged:
            mergeableCellsRequirement.setElementList(getTableToolkit().getCells());
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            mergeableCellsRequirement.setElementList(null);
            // --- editability:
            tableEditability.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            // When TableCellMerge reports that no merge happened, the subclass hook ifNotMerged
            // receives the event.
            final boolean merged = performMerge();
            if (!merged)
            {
                ifNotMerged(e);
            }
        }

        public abstract void ifNotMerged(ActionEvent e);

        private boolean performMerge()
        {
            TableCellMerge merge = new TableCellMerge(getEditorKit());
            merge.setBlocks(cellContainers());
            // The merge may wrap an anonymous first block, and isMergePerformed is read after
            // perform to decide on the fallback.
            merge.setWrapAnonymousFirstBlockEnabled(true);
            merge.setPresentationName(getName());
            merge.setRecorderByChangeToolkit();
            merge.perform();
            return merge.isMergePerformed();
        }

        private BoundaryContainer[] cellContainers()
        {
            final ListModel cellsList = getTableToolkit().getCells();
            final int length = cellsList.getSize();
            BoundaryContainer[] cells = new BoundaryContainer[length];
            for (int i = 0; i < length; i++)
            {
                cells[i] = new BoundaryContainer((Node)cellsList.getElementAt(i));
            }
            return cells;
        }
    }

    // --- formatting:

    public static class TableCellFormattingAction
        extends FormattingAction
    {
        /**
         * The formatting targets the current cells while editability is checked on the current
         * tables.
         */
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public TableCellFormattingAction(String displayName, boolean hasShortDescription, XMLEditorKit editorKit, String key, Format background, Format forground, boolean transpose)
        {
            super(displayName, hasShortDescription, editorKit, key,
                  background, forground, transpose, new ElementFormattingOperation(), editorKit.getTableToolkit().getCells());
            getFormatting().setRecorder(getChangeToolkit().getRecorder());
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            tableEditability.setElementList(null);
        }
    }

    public static class TableCellFormatIterationAction
        extends FormatIterationAction
    {
        /**
         * Same split as TableCellFormattingAction: cells are iterated, tables are checked for
         * editability.
         */
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public TableCellFormatIterationAction(String displayName, boolean hasShortDescription, XMLEditorKit editorKit, String key, Format format, FormatIterator iterator)
        {
            super(displayName, hasShortDescription, editorKit, key,
                  format, iterator, new ElementFormattingOperation(), editorKit.getTableToolkit().getCells());
            getFormatting().setRecorder(getChangeToolkit().getRecorder());
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            tableEditability.setElementList(null);
        }
    }

    // ========================================================================
    // === select table cell actions
    // ========================================================================

    public static class SelectCellAction
        extends DefaultXMLAction
    {
        private ElementListRequirement cellListRequirement = new ElementListRequirement();

        public SelectCellAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 35);
            // --- cell list:
            addEnabledStateRequirement(cellListRequirement);
        }

        public void init()
        {
            super.init();
            cellListRequirement.setElementList(getTableToolkit().getCells());
        }

        public void release()
        {
            super.release();
            cellListRequirement.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            final Caret caret = getCaret();
            if ((toolkit != null) && (caret != null))
            {
                // Selects the nodes of the current cells list through the caret.
                caret.selectNodes(toolkit.getCells());
            }
        }
    }

    // ========================================================================
    // === table caption actions
    // ========================================================================

    public static class InsertCaptionAction
        extends InsertionAction
    {
        /**
         * Requirements: the current tables pass editability with IntegerSet.ONE, and the current
         * captions list matches IntegerSet.ZERO.
         */
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);
        private ElementListRequirement captionListRequirement = new ElementListRequirement(IntegerSet.ZERO);

        public InsertCaptionAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key);
            // --- editability:
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
            // --- caption list:
            addEnabledStateRequirement(captionListRequirement);
        }

        public void init()
        {
            super.init();
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
            captionListRequirement.setElementList(getTableToolkit().getCaptions());
        }

        public void release()
        {
            super.release();
            tableEditability.setElementList(null);
            captionListRequirement.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            if (toolkit != null)
            {
                final ElementList tables = toolkit.getTables();
                // Acts only when exactly one table is current; a caption holding a no-break space
                // is created for that table and inserted at offset 0 of the table's first cell.
                if (tables.getSize() == 1)
                {
                    Node table = (Node)tables.getElementAt(0);
                    if (table != null)
                    {
                        final Insertion insertion = getInsertion();
                        insertion.setNode(toolkit.createDefaultTableCaption(StringToolkit.STRING_NBSP, table));
                        insertion.setPosition(toolkit.getFirstCellOfTable(table), 0);
                        insertion.setCaretUpdate(2);
                        insertion.setRecorderByChangeToolkit();
                        insertion.perform();
                    }
                }
            }
        }
    }

    public static class DeleteCaptionAction
        extends DefaultXMLAction
    {
        /**
         * NO_DELETION editability check over the current captions.
         */
        private ElementEditabilityRequirement captionDeletionRequirement = new ElementEditabilityRequirement();

        public DeleteCaptionAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 35);
            // --- editability:
            captionDeletionRequirement.setRestrictionSet(RestrictionSet.NO_DELETION);
            captionDeletionRequirement.setEditorKit(editorKit);
            addEnabledStateRequirement(captionDeletionRequirement);
        }

        public void init()
        {
            super.init();
            captionDeletionRequirement.setElementList(getTableToolkit().getCaptions());
        }

        public void release()
        {
            super.release();
            captionDeletionRequirement.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            if (toolkit != null)
            {
                Deletion deletion = new Deletion(toolkit.getEditorKit());
                // Deletes every current caption as one Deletion.
                deletion.setRangeListByNodeList(toolkit.getCaptions());
                deletion.setPresentationName(getName());
                deletion.setRecorderByChangeToolkit();
                deletion.perform();
            }
        }
    }

    // --- formatting:

    public static class TableCaptionFormattingAction
        extends FormattingAction
    {
        /**
         * The formatting targets the current captions while editability is checked on the current
         * tables.
         */
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public TableCaptionFormattingAction(String displayName, boolean hasShortDescription, XMLEditorKit editorKit, String key, Format background, Format forground, boolean transpose)
        {
            super(displayName, hasShortDescription, editorKit, key,
                  background, forground, transpose, new ElementFormattingOperation(), editorKit.getTableToolkit().getCaptions());
            getFormatting().setRecorder(getChangeToolkit().getRecorder());
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            tableEditability.setElementList(null);
        }
    }

    public static class TableCaptionFormatIterationAction
        extends FormatIterationAction
    {
        /**
         * Same split as TableCaptionFormattingAction: captions are iterated, tables are checked
         * for editability.
         */
        private ElementEditabilityRequirement tableEditability = new ElementEditabilityRequirement(IntegerSet.ONE);

        public TableCaptionFormatIterationAction(String displayName, boolean hasShortDescription, XMLEditorKit editorKit, String key, Format format, FormatIterator iterator)
        {
            super(displayName, hasShortDescription, editorKit, key,
                  format, iterator, new ElementFormattingOperation(), editorKit.getTableToolkit().getCaptions());
            getFormatting().setRecorder(getChangeToolkit().getRecorder());
            tableEditability.setEditorKit(editorKit);
            addEnabledStateRequirement(tableEditability);
        }

        public void init()
        {
            super.init();
            // --- editability:
            tableEditability.setElementList(getTableToolkit().getTables());
        }

        public void release()
        {
            super.release();
            tableEditability.setElementList(null);
        }
    }

    // ========================================================================
    // === select table caption actions
    // ========================================================================

    public static class SelectCaptionAction
        extends DefaultXMLAction
    {
        private ElementListRequirement captionListRequirement = new ElementListRequirement();

        public SelectCaptionAction(String name, XMLEditorKit editorKit, String key)
        {
            super(name, true, editorKit, key, 35);
            // --- caption list:
            addEnabledStateRequirement(captionListRequirement);
        }

        public void init()
        {
            super.init();
            captionListRequirement.setElementList(getTableToolkit().getCaptions());
        }

        public void release()
        {
            super.release();
            captionListRequirement.setElementList(null);
        }

        protected void actionPerformedImpl(ActionEvent e)
        {
            final TableToolkit toolkit = getTableToolkit();
            final Caret caret = getCaret();
            if ((toolkit != null) && (caret != null))
            {
                // Selects the nodes of the current captions list through the caret.
                caret.selectNodes(toolkit.getCaptions());
            }
        }
    }

    // ========================================================================
    // === table context handlers
    // ========================================================================

    public static final class MoveNextTableCellDotHandler
        extends ContextHandler
    {
        private XMLEditorKit editorKit;

        public MoveNextTableCellDotHandler(XMLEditorKit editorKit)
        {
            this.editorKit = editorKit;
        }

        /**
         * Handles the context only for a bare dot inside a table cell at edit-root depth, then
         * runs the move-next-table-cell action; true marks it handled, while false leaves it
         * unhandled.
         */
        public boolean handle()
        {
            if (editorKit.getCaret().hasDotOnly() && (editorKit.getTableToolkit().getCellByCaret(DEPTH_EDIT_ROOT) != null))
            {
                editorKit.invokeAction("move-next-table-cell");
                return true;
            }
            return false;
        }
    }

    public static final class MovePreviousTableCellDotHandler
        extends ContextHandler
    {
        private XMLEditorKit editorKit;

        public MovePreviousTableCellDotHandler(XMLEditorKit editorKit)
        {
            this.editorKit = editorKit;
        }

        /**
         * Same condition as MoveNextTableCellDotHandler, running move-previous-table-cell instead.
         */
        public boolean handle()
        {
            if (editorKit.getCaret().hasDotOnly() && (editorKit.getTableToolkit().getCellByCaret(DEPTH_EDIT_ROOT) != null))
            {
                editorKit.invokeAction("move-previous-table-cell");
                return true;
            }
            return false;
        }
    }

    public static final class InsertRowBeforeDotHandler
        extends ContextHandler
    {
        private XMLEditorKit editorKit;

        public InsertRowBeforeDotHandler(XMLEditorKit editorKit)
        {
            this.editorKit = editorKit;
        }

        public boolean handle()
        {
            // Fires only when the dot is in the first cell of its table: a row is inserted before,
            // and the caret then moves to the previous cell.
            if (editorKit.getCaret().hasDotOnly() && (editorKit.getTableToolkit().getFirstTableCellByCaret(DEPTH_EDIT_ROOT) != null))
            {
                editorKit.invokeAction("insert-row-before");
                editorKit.invokeAction("move-previous-table-cell");
                return true;
            }
            return false;
        }
    }

    public static final class InsertRowAfterDotHandler
        extends ContextHandler
    {
        private XMLEditorKit editorKit;

        public InsertRowAfterDotHandler(XMLEditorKit editorKit)
        {
            this.editorKit = editorKit;
        }

        public boolean handle()
        {
            // Fires only in the table's last cell: a row is inserted after, and the caret then
            // moves to the next cell.
            if (editorKit.getCaret().hasDotOnly() && (editorKit.getTableToolkit().getLastTableCellByCaret(DEPTH_EDIT_ROOT) != null))
            {
                editorKit.invokeAction("insert-row-after");
                editorKit.invokeAction("move-next-table-cell");
                return true;
            }
            return false;
        }
    }

    public static final class InsertParagraphBeforeTableDotHandler
        extends ContextHandler
    {
        private XMLEditorKit editorKit;

        public InsertParagraphBeforeTableDotHandler(XMLEditorKit editorKit)
        {
            this.editorKit = editorKit;
        }

        public boolean handle()
        {
            if (isDotAtTableStart())
            {
                editorKit.invokeAction("insert-paragraph-before-table");
                return true;
            }
            return false;
        }

        private boolean isDotAtTableStart()
        {
            // True only for a bare dot at the first position of the first block of the table's
            // top-left cell, when that table is the dot block's ancestor at
            // BlockLevelConfig.NO_STRUCTURE_CHILDREN level and the block-level element before the
            // table is not a Block.
            final Caret caret = editorKit.getCaret();
            if ((caret != null) && caret.hasDotOnly())
            {
                final BoundaryPoint dot = caret.getDot();
                final Block dotBlock = caret.getDotBlock();
                if ((dot != null) && (dotBlock != null))
                {
                    final TableToolkit tableToolkit = editorKit.getTableToolkit();
                    final BoundaryContainer paragraph = editorKit.getBlockLevelIterator().getAncestor(dotBlock, BlockLevelConfig.NO_STRUCTURE_CHILDREN);
                    if (tableToolkit.isTable(paragraph) && dotBlock.equals(firstCellElement(tableToolkit, paragraph)) &&
                        dotBlock.isFirstPosition(dot) && !(editorKit.getBlockLevelIterator().getPreviousSibling(paragraph) instanceof Block))
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        private Range firstCellElement(TableToolkit tableToolkit, Range table)
        {
            // The top-left cell is taken from a TableMatrix at (0, 0) rather than from DOM order,
            // and its first block-level element is what the dot block is compared with.
            return tableToolkit.getFirstElementOfCell(new TableMatrix(tableToolkit, RangeToolkit.getSingleNodeFragmentNode(table)).getCellNode(0, 0));
        }
    }

    public static final class InsertParagraphAfterTableDotHandler
        extends ContextHandler
    {
        private XMLEditorKit editorKit;

        public InsertParagraphAfterTableDotHandler(XMLEditorKit editorKit)
        {
            this.editorKit = editorKit;
        }

        public boolean handle()
        {
            if (isDotAfterTable())
            {
                editorKit.invokeAction("insert-paragraph-after-table");
                return true;
            }
            return false;
        }

        private boolean isDotAfterTable()
        {
            // True for a bare dot in the last block-level element of the table's last cell, with
            // the cell found at BlockLevelConfig.EDIT_ROOTS level, and only when that block is
            // restricted against insertion or holds only spaces; the dot's position inside the
            // block is not checked.
            final Caret caret = editorKit.getCaret();
            if ((caret != null) && caret.hasDotOnly())
            {
                final Block dotBlock = caret.getDotBlock();
                if (dotBlock != null)
                {
                    final TableToolkit tableToolkit = editorKit.getTableToolkit();
                    final Node cell = tableToolkit.getCellForElement(dotBlock, BlockLevelConfig.EDIT_ROOTS);
                    if ((cell != null) && tableToolkit.isLastCellOfTable(cell)
                        && dotBlock.equals(tableToolkit.getLastElementOfCell(cell))
                        && (editorKit.isRestrictedElement(dotBlock, false, RestrictionSet.NO_INSERTION) || dotBlock.isSpaceOnly()))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
