package com.dallator.edf.tables;

import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.ElementCollector;
import com.dallator.edf.IterationMode;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ActionOverride;
import com.dallator.edf.action.BaseAction;
import com.dallator.edf.action.CumulativeAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.action.FormatAction;
import com.dallator.edf.action.FormatPropertiesAction;
import com.dallator.edf.block.BlockElement;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.DeleteOperation;
import com.dallator.edf.editop.ElementFormatProvider;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormatOperation;
import com.dallator.edf.editop.InsertCaptionOperation;
import com.dallator.edf.editop.Restrictions;
import com.dallator.edf.format.FormatProperties;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.FormatRegistry;
import com.dallator.edf.format.IdFormat;
import com.dallator.edf.format.IdFormatDescriptor;
import com.dallator.util.NumberFormatter;
import com.dallator.util.ObjectUtils;
import com.dallator.util.Quantity;
import com.dallator.util.StringUtil;
import com.dallator.util.beans.SimpleListModel;
import com.dallator.util.css.CssUnits;
import com.dallator.util.dom.ElementRange;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.RangePoint;
import com.dallator.util.dom.RangeUtils;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.box.ContentBoxInfo;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ListModel;

import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.ranges.Range;

/**
 * TableToolkit offers convenience operations for table handling.
 * Access to this class is best done via {@link XMLEditorKit}.
 *
 */
public class TableToolkit extends BaseToolkit {

  public static final int START_POSITION=0;
  public static final int END_POSITION=1;

  public static final short ANY_GROUP=0;
  public static final short ROW_GROUP=1;
  public static final short HEADER_GROUP=2;
  public static final short FOOTER_GROUP=3;
  public static final short HEADER_FOOTER_GROUP=4;

  /**
   * The caret property for the current tables or {@code null} if no tables
   * are intersected.
   *
   * @see #getCurrentTables()
   */
  public static final String CURRENT_TABLES_PROPERTY="currentTables";

  /**
   * The caret property for the current table split positions or {@code null} if
   * no splittable positions are determined.
   *
   * @see #getCurrentTableSplitPositions()
   */
  public static final String CURRENT_TABLE_SPLIT_POSITIONS_PROPERTY=
          "currentTableSplitPositions";

  /**
   * The caret property for the current table rows or {@code null} if no rows
   * are intersected.
   *
   * @see #getCurrentRows()
   */
  public static final String CURRENT_ROWS_PROPERTY="currentRows";

  /**
   * The caret property for the current table cells or {@code null} if no cells
   * are intersected.
   *
   * @see #getCurrentCells()
   */
  public static final String CURRENT_CELLS_PROPERTY="currentCells";

  /**
   * The caret property for the current table captions or {@code null} if no
   * captions are fully intersected.
   *
   * @see #getCurrentCaptions()
   */
  public static final String CURRENT_CAPTIONS_PROPERTY="currentCaptions";

  public static final int MODE_FIRST=0;
  public static final int MODE_MIDDLE=1;
  public static final int MODE_LAST=2;

  public static final int LAYOUT_AUTO = 0;
  public static final int LAYOUT_FIXED = 1;
  public static final int LAYOUT_PERCENT = 2;
  public static final int LAYOUT_PROPORTIONAL = 3;

  static final String WIDTH_STYLE_NAME = "width";
  static final String HEIGHT_STYLE_NAME = "height";
  static final String WIDTH_NAME = "width";
  static final String HEIGHT_NAME = "height";
  static final String MIN_WIDTH_NAME = "min-width";
  static final String MIN_HEIGHT_NAME = "min-height";
  static final String MAX_WIDTH_NAME = "max-width";
  static final String MAX_HEIGHT_NAME = "max-height";
  static final String MARGIN_LEFT_NAME = "margin-left";
  static final String MARGIN_RIGHT_NAME = "margin-right";

  private static final String HEIGHT_KEY = "height";
  private static final String WIDTH_KEY = "width";

  /**
   * The associated {@code XMLEditorKit}.
   */
  XMLEditorKit editorKit4;

  private TableConfig tableConfig = new DefaultTableConfig();
  private boolean useColumnElements;
  private boolean keepTableWidthOnColumnDeletion;
  private boolean suppressLayout;
  private ElementCollector tableCollector;
  private ElementCollector captionCollector;
  private ElementCollector rowCollector;
  private ElementCollector cellCollector;
  private final ArrayList<Node> collectedTables=new ArrayList<Node>();
  private String[] tableNames;
  private String[] headerGroupNames;
  private String[] rowGroupNames;
  private String[] footerGroupNames;
  private String[] rowNames;
  private String[] cellNames;
  private String[] columnNames;
  private String[] columnGroupNames;
  private String[] captionNames;

  private TableElementList tableList=new TableElementList();
  private ElementFormatProvider tableFormatProvider
          =new ElementFormatProvider();
  private FormatRegistry tableFormats
          =new FormatRegistry();
  private TableSplitPositionList tableSplitPositionList
          =new TableSplitPositionList();

  private RowElementList rowList=new RowElementList();
  private ElementFormatProvider rowFormatProvider
          =new ElementFormatProvider();
  private FormatRegistry rowFormats
          =new FormatRegistry();

  private CellElementList cellList=new CellElementList();
  private ElementFormatProvider cellFormatProvider
          =new ElementFormatProvider();
  private FormatRegistry cellFormats
          =new FormatRegistry();

  private CaptionElementList captionList=new CaptionElementList();
  private ElementFormatProvider captionFormatProvider
          =new ElementFormatProvider();
  private FormatRegistry captionFormats
          =new FormatRegistry();

  public TableToolkit(XMLEditorKit editorKit) {
    super(editorKit);
    if(editorKit!=null) {
      this.editorKit4=editorKit;

      tableCollector=new ElementCollector(editorKit);
      tableCollector.setIterationMode(IterationMode.TABLES);

      captionCollector=new ElementCollector(editorKit);
      captionCollector.setIterationMode(IterationMode.CAPTIONS);

      rowCollector=new ElementCollector(editorKit);
      rowCollector.setIterationMode(IterationMode.ROWS);

      cellCollector=new ElementCollector(editorKit);
      cellCollector.setIterationMode(IterationMode.CELLS);

      tableList.setEditorKit(editorKit);
      tableSplitPositionList.setEditorKit(editorKit);
      rowList.setEditorKit(editorKit);
      cellList.setEditorKit(editorKit);
      captionList.setEditorKit(editorKit);

      tableFormats.setElementList(tableList);
      tableFormats.setProvider(tableFormatProvider);
      rowFormats.setElementList(rowList);
      rowFormats.setProvider(rowFormatProvider);
      cellFormats.setElementList(cellList);
      cellFormats.setProvider(cellFormatProvider);
      captionFormats.setElementList(captionList);
      captionFormats.setProvider(captionFormatProvider);
    }
  }

  /**
   * Sets a new table config.
   *
   * @param tableConfig the new config
   */
  public void setTableConfig(TableConfig tableConfig) {
    // The names are cached only when the config actually changes; setting an equal config fires no
    // event.
    if(!ObjectUtils.isEqual(tableConfig,this.tableConfig)) {
      TableConfig old=this.tableConfig;
      this.tableConfig=tableConfig;
      try {
        if(this.tableConfig!=null) {
          tableNames=this.tableConfig.getTableNames();
          headerGroupNames=this.tableConfig.getHeaderGroupNames();
          rowGroupNames=this.tableConfig.getRowGroupNames();
          footerGroupNames=this.tableConfig.getFooterGroupNames();
          rowNames=this.tableConfig.getRowNames();
          cellNames=this.tableConfig.getCellNames();
          columnNames=this.tableConfig.getColumnNames();
          columnGroupNames=this.tableConfig.getColumnGroupNames();
          captionNames=this.tableConfig.getCaptionNames();
        }
        else {
          tableNames=null;
          headerGroupNames=null;
          rowGroupNames=null;
          footerGroupNames=null;
          rowNames=null;
          cellNames=null;
          columnNames=null;
          columnGroupNames=null;
          captionNames=null;
        }
      }
      catch(Exception exception) {
        getLog().throwable(exception,"Unable to set table config");
      }
      firePropertyChange("tableConfig",old,this.tableConfig);
    }
  }

  /**
   * Returns the current table config.
   *
   * @return the current table config
   */
  public TableConfig getTableConfig() {
    return tableConfig;
  }

  /**
   * Sets whether the kit is to create column elements for tables (default is
   * {@code false}).
   *
   * @param useColumnElements {@code true} for the kit to create column
   *    elements automatically.
   */
  public void setUseColumnElements(boolean useColumnElements) {
    if(useColumnElements!=this.useColumnElements) {
      this.useColumnElements=useColumnElements;
      // The old value is by definition the opposite of the new one, since the method returns early
      // when they are equal.
      firePropertyChange("useColumnElements",!useColumnElements,
              useColumnElements);
    }
  }

  public boolean getUseColumnElements() {
    return useColumnElements;
  }

  /**
   * Sets whether the table width should be kept on column deletion.
   */
  public void setKeepTableWidthOnColumnDeletion(boolean full) {
    keepTableWidthOnColumnDeletion=full;
  }

  public boolean getKeepTableWidthOnColumnDeletion() {
    return keepTableWidthOnColumnDeletion;
  }

  /**
   * Enables or disables table layout.
   *
   * @param suppressLayout {@code true} to disable layout, {@code false} to
   *    enable
   */
  final void setSuppressLayout(boolean suppressLayout) {
    this.suppressLayout=suppressLayout;
  }

  /**
   * Returns {@code true} if table layout is not relevant.
   *
   * @return {@code true} to disable layout, {@code false} to enable
   */
  final boolean isSuppressLayout() {
    return suppressLayout;
  }

  /**
   * Checks whether the specified node is a table node.
   *
   * @param node the node
   * @return {@code true} if the specified node is a table node, otherwise
   *         {@code false}
   */
  public boolean isTable(Node node) {
    // display: table
    return editorKit4.getComputedNumericalPropertyValue(node,"display")
            ==230;
  }

  /**
   * Checks whether the start node of the specified range is a table node.
   *
   * @param range the range
   * @return {@code true} if the start node of the range is a table node,
   *         otherwise {@code false}
   */
  public boolean isTable(Range range) {
    return range!=null&&isTable(RangeUtils.getStartNode(range));
  }

  public boolean hasTableName(Node node) {
    return matchesNameList(node,tableNames);
  }

  public boolean isTableGroup(Range range) {
    return isTableGroup(RangeUtils.getStartNode(range));
  }

  /**
   * Checks whether the specified node is any kind of table group node.
   *
   * @param node the node
   * @return {@code true} if the specified node is any kind of table group
   *    node, otherwise {@code false}
   */
  public boolean isTableGroup(Node node) {
    short disp=editorKit4.getComputedNumericalPropertyValue(node,"display");
    return disp==235
            ||disp==232
            ||disp==233;
  }

  public boolean hasTableGroupName(Node node) {
    return hasTableRowGroupName(node)||hasTableHeaderGroupName(node)||
            hasTableFooterGroupName(node);
  }

  /**
   * Checks whether the specified node is a table header group.
   *
   * @param node the node
   * @return {@code true} if the specified node is a table header group,
   *    otherwise {@code false}
   */
  public boolean isTableHeaderGroup(Node node) {
    return editorKit4.getComputedNumericalPropertyValue(node,"display")
            ==232;
  }

  public boolean hasTableHeaderGroupName(Node node) {
    return matchesNameList(node,headerGroupNames);
  }

  public boolean isTableRowGroup(Node node) {
    return editorKit4.getComputedNumericalPropertyValue(node,"display")
            ==235;
  }

  public boolean hasTableRowGroupName(Node node) {
    return matchesNameList(node,rowGroupNames);
  }

  /**
   * Checks whether the specified node is a table footer group.
   *
   * @param node the node
   * @return {@code true} if the specified node is a table footer group,
   *    otherwise {@code false}
   */
  public boolean isTableFooterGroup(Node node) {
    return editorKit4.getComputedNumericalPropertyValue(node,"display")
            ==233;
  }

  public boolean hasTableFooterGroupName(Node node) {
    return matchesNameList(node,footerGroupNames);
  }

  /**
   * Checks whether the start node of the specified range is a table row
   * node.
   *
   * @param range the range
   * @return {@code true} if the start node of the range is a table row node,
   *         otherwise {@code false}
   */
  public boolean isTableRow(Range range) {
    return isTableRow(RangeUtils.getStartNode(range));
  }

  /**
   * Checks whether the specified node is a table row node.
   *
   * @param node the node
   * @return {@code true} if the specified node is a table row node, otherwise
   *         {@code false}
   */
  public boolean isTableRow(Node node) {
    return editorKit4.getComputedNumericalPropertyValue(node,"display")
            ==234;
  }

  public boolean hasTableRowName(Node node) {
    return matchesNameList(node,rowNames);
  }

  public boolean isTableCell(Range range) {
    return range!=null&&isTableCell(RangeUtils.getStartNode(range));
  }

  /**
   * Checks whether the specified node is a table cell node.
   *
   * @param node the node
   * @return {@code true} if the specified node is a table cell node, otherwise
   *         {@code false}
   */
  public boolean isTableCell(Node node) {
    return editorKit4.getComputedNumericalPropertyValue(node,"display")
            ==238;
  }

  public boolean hasTableCellName(Node node) {
    return matchesNameList(node,cellNames);
  }

  public boolean hasTableColName(Node node) {
    return matchesNameList(node,columnNames);
  }

  public boolean hasTableColGroupName(Node node) {
    return matchesNameList(node,columnGroupNames);
  }

  public boolean isTableCaption(Range range) {
    return range!=null&&isTableCaption(RangeUtils.getStartNode(range));
  }

  /**
   * Checks whether the specified node is a table caption node.
   *
   * @param node the node
   * @return {@code true} if the specified node is a table caption node,
   *          otherwise {@code false}
   */
  public boolean isTableCaption(Node node) {
    return editorKit4.getComputedNumericalPropertyValue(node,"display")
            ==239;
  }

  public boolean hasTableCaptionName(Node node) {
    return matchesNameList(node,captionNames);
  }

  private boolean matchesNameList(Node node,String[] names) {
    boolean match=false;
    if(node!=null&&names!=null) {
      String name=NodeUtils.getElementName(node);
      if(name!=null) {
        for(int i=0;i<names.length;i++) {
          // The comparison ignores case, and null entries in the name list are skipped.
          if(names[i]!=null&&name.equalsIgnoreCase(names[i])) {
            match=true;
            break;
          }
        }
      }
    }
    return match;
  }

  /**
   * Returns the first child in the specified table which is a table caption,
   * otherwise {@code null}.
   *
   * @param table the table node
   * @return the first caption node in the specified table, or {@code null}
   */
  public Node getFirstCaption(Node table) {
    return isTable(table)?firstCaptionFrom(table.getFirstChild()):null;
  }

  /**
   * Returns the last child in the specified table which is a table caption,
   * otherwise {@code null}.
   *
   * @param table the table node
   * @return the last caption node in the specified table, or {@code null}
   */
  public Node getLastCaption(Node table) {
    return isTable(table)?lastCaptionFrom(table.getLastChild()):null;
  }

  /**
   * Returns the table caption sibling of the specified table caption element if
   * there is one, otherwise {@code null}.
   *
   * @param caption a table caption element
   * @return the next table caption sibling element or {@code null}
   */
  public Node getNextCaption(Node caption) {
    if(isTableCaption(caption)) {
      Node parent=caption.getParentNode();
      if(isTable(parent)) {
        return firstCaptionFrom(caption.getNextSibling());
      }
      else if(isTableGroup(parent)&&isTable(parent.getParentNode())) {
        // A caption inside a group first looks at its siblings in that group, then continues after
        // the group at table level.
        for(Node sibling=caption.getNextSibling();sibling!=null;
            sibling=sibling.getNextSibling()) {
          if(isTableCaption(sibling)) {
            return sibling;
          }
        }
        return firstCaptionFrom(parent.getNextSibling());
      }
    }
    return null;
  }

  /**
   * Returns the table caption sibling of the specified table caption element if
   * there is one, otherwise {@code null}.
   *
   * @param caption a table caption element
   * @return the previous table caption sibling element or {@code null}
   */
  public Node getPreviousCaption(Node caption) {
    if(isTableCaption(caption)) {
      Node parent=caption.getParentNode();
      if(isTable(parent)) {
        return lastCaptionFrom(caption.getPreviousSibling());
      }
      else if(isTableGroup(parent)&&isTable(parent.getParentNode())) {
        for(Node sibling=caption.getPreviousSibling();sibling!=null;
            sibling=sibling.getPreviousSibling()) {
          if(isTableCaption(sibling)) {
            return sibling;
          }
        }
        return lastCaptionFrom(parent.getPreviousSibling());
      }
    }
    return null;
  }

  private Node firstCaptionFrom(Node node) {
    for(;node!=null;node=node.getNextSibling()) {
      if(isTableCaption(node)) {
        return node;
      }
      else if(isTableGroup(node)) {
        for(Node kid=node.getFirstChild();kid!=null;
            kid=kid.getNextSibling()) {
          if(isTableCaption(kid)) {
            return kid;
          }
        }
      }
    }
    return null;
  }

  private Node lastCaptionFrom(Node node) {
    for(;node!=null;node=node.getPreviousSibling()) {
      if(isTableCaption(node)) {
        return node;
      }
      else if(isTableGroup(node)) {
        for(Node kid=node.getLastChild();kid!=null;kid=kid.getPreviousSibling()) {
          if(isTableCaption(kid)) {
            return kid;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the table node in which the specified caption node resides, or
   * {@code null} if the caption is not a table caption.
   *
   * @param caption a caption node
   * @return its table node or {@code null} if the caption node is not a
   * valid table caption
   */
  public Node getTableForCaption(Node caption) {
    if(isTableCaption(caption)) {
      Node parent=caption.getParentNode();
      if(isTable(parent)) {
        return parent;
      }
      else if(isTableGroup(parent)) {
        Node grandParent=parent.getParentNode();
        if(isTable(grandParent)) {
          return grandParent;
        }
      }
    }
    return null;
  }

  /**
   * Checks whether the specified table caption node is the first caption
   * element of its parent table.
   *
   * @param caption a caption node
   * @return {@code true} if the caption node is the first one of its table
   */
  public boolean isFirstCaptionOfTable(Node caption) {
    if(isTableCaption(caption)) {
      Node table=getTableForCaption(caption);
      if(table!=null) {
        return caption==getFirstCaption(table);
      }
    }
    return false;
  }

  /**
   * Checks whether the specified table caption node is the last caption element
   * of its parent table.
   *
   * @param caption a caption node
   * @return {@code true} if the caption node is the last one of its table
   */
  public boolean isLastCaptionOfTable(Node caption) {
    if(isTableCaption(caption)) {
      Node table=getTableForCaption(caption);
      if(table!=null) {
        return caption==getLastCaption(table);
      }
    }
    return false;
  }

  /**
   * Returns the first child table group node of the specified table.
   *
   * @param table the table element node
   * @param groupType one of {@link #ANY_GROUP}, {@link #ROW_GROUP},
   *     {@link #HEADER_GROUP}, {@link #FOOTER_GROUP}, or
   *     {@link #HEADER_FOOTER_GROUP}
   * @return the first child table group node
   */
  public Node getFirstTableGroup(Node table, short groupType) {
    if(isTable(table)) {
      for(Node kid=table.getFirstChild();kid!=null;kid=kid.getNextSibling()) {
        if(isGroupOfKind(kid,groupType)) {
          return kid;
        }
      }
    }
    return null;
  }

  /**
   * Returns the last child table group node of the specified table.
   *
   * @param table the table element node
   * @param groupType one of {@link #ANY_GROUP}, {@link #ROW_GROUP},
   *     {@link #HEADER_GROUP}, {@link #FOOTER_GROUP}, or
   *     {@link #HEADER_FOOTER_GROUP}
   * @return the last child table group node
   */
  public Node getLastTableGroup(Node table, short groupType) {
    if(isTable(table)) {
      for(Node kid=table.getLastChild();kid!=null;kid=kid.getPreviousSibling()) {
        if(isGroupOfKind(kid,groupType)) {
          return kid;
        }
      }
    }
    return null;
  }

  /**
   * Returns the table group sibling of the specified table group element if
   * there is one, otherwise {@code null}.
   *
   * @param group a table group element
   * @param groupType one of {@link #ANY_GROUP}, {@link #ROW_GROUP},
   *     {@link #HEADER_GROUP}, {@link #FOOTER_GROUP}, or
   *     {@link #HEADER_FOOTER_GROUP}
   * @return the next table group sibling element or {@code null}
   */
  public Node getNextTableGroup(Node group, short groupType) {
    if(isGroupType(group)) {
      for(Node sibling=group.getNextSibling();sibling!=null;
          sibling=sibling.getNextSibling()) {
        if(isGroupOfKind(sibling,groupType)) {
          return sibling;
        }
      }
    }
    return null;
  }

  /**
   * Returns the table group sibling of the specified table group element if
   * there is one, otherwise {@code null}.
   *
   * @param group a table group element
   * @param groupType one of {@link #ANY_GROUP}, {@link #ROW_GROUP},
   *     {@link #HEADER_GROUP}, {@link #FOOTER_GROUP}, or
   *     {@link #HEADER_FOOTER_GROUP}
   * @return the previous table group sibling element or {@code null}
   */
  public Node getPreviousTableGroup(Node group, short groupType) {
    if(isGroupType(group)) {
      for(Node sibling=group.getPreviousSibling();sibling!=null;
          sibling=sibling.getPreviousSibling()) {
        if(isGroupOfKind(sibling,groupType)) {
          return sibling;
        }
      }
    }
    return null;
  }

  /**
   * Returns the table node in which the specified group node resides, or
   * {@code null} if the group is not a table group.
   *
   * @param group a group node
   * @return its table node or {@code null} if the group node is not a
   * valid table group
   */
  public Node getTableForGroup(Node group) {
    if(isTableGroup(group)) {
      Node parent=group.getParentNode();
      if(isTable(parent)) {
        return parent;
      }
    }
    return null;
  }

  /**
   * Checks whether the specified node is known as a table group type.
   *
   * @param node a table group element
   * @return {@code true} if the node is of any table group type
   */
  private boolean isGroupType(Node node) {
    // 232, 233 and 235 are the header, footer and row group display values used by the checks
    // above. ROW_GROUP, being 1, never matches.
    switch(getTableGroupType(node)) {
      case 232:
      case 233:
      case 235:
        return true;
    }
    return false;
  }

  /**
   * Returns the display value of the specified node if it is a table group
   * display, otherwise {@link #ROW_GROUP}.
   *
   * @param node a table group element
   *
   * @return the group type that the specified node is supposed to be
   */
  public short getTableGroupType(Node node) {
    // Any non-group display maps to ROW_GROUP, which is 1, so a caller cannot tell a row group
    // from a non-group by this value alone.
    short type=editorKit4.getComputedNumericalPropertyValue(node,"display");
    switch(type) {
      case 232:
      case 233:
      case 235:
        return type;
    }
    return ROW_GROUP;
  }

  /**
   * Checks whether the specified node is of the kind specified by the
   * {@code groupType} argument.
   *
   * @param group a table group element
   * @param groupType one of {@link #ANY_GROUP}, {@link #ROW_GROUP},
   *     {@link #HEADER_GROUP}, {@link #FOOTER_GROUP}, or
   *     {@link #HEADER_FOOTER_GROUP}
   */
  final boolean isGroupOfKind(Node group, short groupType) {
    short type=getTableGroupType(group);
    switch(groupType) {
      case ANY_GROUP:
        return type==235
                ||type==232
                ||type==233;
      case ROW_GROUP:
        return type==235;
      case HEADER_GROUP:
        return type==232;
      case FOOTER_GROUP:
        return type==233;
      case HEADER_FOOTER_GROUP:
        return type==232||
                type==233;
    }
    return false;
  }

  /**
   * Returns the first child in the specified table which is a table row,
   * otherwise {@code null}.
   *
   * @param table the table node
   * @return the first row node in the specified table, or {@code null}
   */
  public Node getFirstRow(Node table) {
    return isTable(table)?firstRowFrom(table.getFirstChild()):null;
  }

  /**
   * Returns the last child in the specified table which is a table row,
   * otherwise {@code null}.
   *
   * @param table the table node
   * @return the last row node in the specified table, or {@code null}
   */
  public Node getLastRow(Node table) {
    return isTable(table)?lastRowFrom(table.getLastChild()):null;
  }

  /**
   * Returns the row sibling of the specified row if there is one, otherwise
   * {@code null}.
   *
   * @param row a table row
   * @param previous if {@code true} the previous sibling, otherwise the next
   *    sibling is returned
   * @return the row sibling element or {@code null}
   */
  public Node getSiblingRow(Node row, boolean previous) {
    return previous?getPreviousRow(row):getNextRow(row);
  }

  /**
   * Returns the row sibling of the specified row if there is one, otherwise
   * {@code null}.
   *
   * @param row a table row
   * @return the next row sibling element or {@code null}
   */
  public Node getNextRow(Node row) {
    if(isTableRow(row)) {
      Node parent=row.getParentNode();
      if(isTable(parent)) {
        return firstRowFrom(row.getNextSibling());
      }
      else if(isTableGroup(parent)&&isTable(parent.getParentNode())) {
        // Rows within the same group are searched first, then the search continues after the
        // group.
        for(Node sibling=row.getNextSibling();sibling!=null;
            sibling=sibling.getNextSibling()) {
          if(isTableRow(sibling)) {
            return sibling;
          }
        }
        return firstRowFrom(parent.getNextSibling());
      }
    }
    return null;
  }

  /**
   * Returns the row sibling of the specified row if there is one, otherwise
   * {@code null}.
   *
   * @param row a table row
   * @return the previous row sibling element or {@code null}
   */
  public Node getPreviousRow(Node row) {
    if(isTableRow(row)) {
      Node parent=row.getParentNode();
      if(isTable(parent)) {
        return lastRowFrom(row.getPreviousSibling());
      }
      else if(isTableGroup(parent)&&isTable(parent.getParentNode())) {
        for(Node sibling=row.getPreviousSibling();sibling!=null;
            sibling=sibling.getPreviousSibling()) {
          if(isTableRow(sibling)) {
            return sibling;
          }
        }
        return lastRowFrom(parent.getPreviousSibling());
      }
    }
    return null;
  }

  Node firstRowFrom(Node node) {
    for(;node!=null;node=node.getNextSibling()) {
      if(isTableRow(node)) {
        return node;
      }
      else if(isTableGroup(node)) {
        for(Node kid=node.getFirstChild();kid!=null;kid=kid.getNextSibling()) {
          if(isTableRow(kid)) {
            return kid;
          }
        }
      }
    }
    return null;
  }

  Node lastRowFrom(Node node) {
    for(;node!=null;node=node.getPreviousSibling()) {
      if(isTableRow(node)) {
        return node;
      }
      else if(isTableGroup(node)) {
        for(Node kid=node.getLastChild();kid!=null;kid=kid.getPreviousSibling()) {
          if(isTableRow(kid)) {
            return kid;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the table node in which the specified row node resides, or
   * {@code null} if the row is not a table row.
   *
   * @param row a row node
   * @return its table node or {@code null} if the row node is not a valid
   *         table row
   */
  public Node getTableForRow(Node row) {
    if(isTableRow(row)) {
      Node parent=row.getParentNode();
      if(isTable(parent)) {
        return parent;
      }
      else if(isTableGroup(parent)) {
        Node grandParent=parent.getParentNode();
        if(isTable(grandParent)) {
          return grandParent;
        }
      }
    }
    return null;
  }

  /**
   * Checks whether the specified table row node is the first row element of
   * its parent table.
   *
   * @param row a row node
   * @return {@code true} if the row node is the first one of its table
   */
  public boolean isFirstRowOfTable(Node row) {
    if(isTableRow(row)) {
      Node table=getTableForRow(row);
      if(table!=null) {
        return row==getFirstRow(table);
      }
    }
    return false;
  }

  /**
   * Checks whether the specified table row node is the last row element of
   * its parent table.
   *
   * @param row a row node
   * @return {@code true} if the row node is the last one of its table
   */
  public boolean isLastRowOfTable(Node row) {
    if(isTableRow(row)) {
      Node table=getTableForRow(row);
      if(table!=null) {
        return row==getLastRow(table);
      }
    }
    return false;
  }

  /**
   * Returns the row group in which the specified row node resides, or
   * {@code null} if the row is not a row group row.
   *
   * @param row a row node
   * @return its row group or {@code null} if the row node is not contained in
   * a row group
   */
  public Node getRowGroupForRow(Node row) {
    if(isTableRow(row)) {
      Node parent=row.getParentNode();
      if(isTableGroup(parent)) {
        return parent;
      }
    }
    return null;
  }

  /**
   * Returns the first table row child of the specified row group, otherwise
   * {@code null}.
   *
   * @param rowGroup a row group element
   * @return the first row node or {@code null}
   */
  public Node getFirstRowOfGroup(Node rowGroup) {
    if(isTableGroup(rowGroup)) {
      for(Node kid=rowGroup.getFirstChild();kid!=null;kid=kid.getNextSibling()) {
        if(isTableRow(kid)) {
          return kid;
        }
      }
    }
    return null;
  }

  /**
   * Returns the last table row child of the specified row group, otherwise
   * {@code null}.
   *
   * @param rowGroup a row group element
   * @return the last row node or {@code null}
   */
  public Node getLastRowOfGroup(Node rowGroup) {
    if(isTableGroup(rowGroup)) {
      for(Node kid=rowGroup.getLastChild();kid!=null;kid=kid.getPreviousSibling()) {
        if(isTableRow(kid)) {
          return kid;
        }
      }
    }
    return null;
  }

  /**
   * Returns the table row child following the specified table row element
   * inside its row group or {@code null} if the specified row is not contained
   * in a row group.
   *
   * @param row a row element inside a row group
   * @return the next table row sibling inside the same row group or
   *          {@code null}
   */
  public Node getNextRowOfGroup(Node row) {
    if(isTableRow(row)) {
      Node group=row.getParentNode();
      if(isTableGroup(group)) {
        for(Node sibling=row.getNextSibling();sibling!=null;
            sibling=sibling.getNextSibling()) {
          if(isTableRow(sibling)) {
            return sibling;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the table row child preceding the specified table row element
   * inside its row group or {@code null} if the specified row is not contained
   * in a row group.
   *
   * @param row a row element inside a row group
   * @return the previous table row sibling inside the same row group or
   *          {@code null}
   */
  public Node getPreviousRowOfGroup(Node row) {
    if(isTableRow(row)) {
      Node group=row.getParentNode();
      if(isTableGroup(group)) {
        for(Node sibling=row.getPreviousSibling();sibling!=null;
            sibling=sibling.getPreviousSibling()) {
          if(isTableRow(sibling)) {
            return sibling;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the first cell element child in the specified row, otherwise
   * {@code null} if the specified node is not a row.
   *
   * @param row a row element
   * @return the first cell node in the specified row, or {@code null}
   */
  public Node getFirstCell(Node row) {
    if(isTableRow(row)) {
      for(Node kid=row.getFirstChild();kid!=null;kid=kid.getNextSibling()) {
        if(isTableCell(kid)) {
          return kid;
        }
      }
    }
    return null;
  }

  /**
   * Returns the last cell element child in the specified row, otherwise
   * {@code null} if the specified node is not a row.
   *
   * @param row a row element
   * @return the last cell node in the specified row, or {@code null}
   */
  public Node getLastCell(Node row) {
    if(isTableRow(row)) {
      for(Node kid=row.getLastChild();kid!=null;kid=kid.getPreviousSibling()) {
        if(isTableCell(kid)) {
          return kid;
        }
      }
    }
    return null;
  }

  /**
   * Returns the cell element sibling of the specified table cell element or
   * {@code null} if the specified node is not a table cell.
   *
   * @param cell a cell element
   * @return the next sibling cell element or {@code null}
   */
  public Node getNextCell(Node cell) {
    if(isTableCell(cell)) {
      for(Node sibling=cell.getNextSibling();sibling!=null;
          sibling=sibling.getNextSibling()) {
        if(isTableCell(sibling)) {
          return sibling;
        }
      }
    }
    return null;
  }

  /**
   * Returns the cell element sibling of the specified table cell element or
   * {@code null} if the specified node is not a table cell.
   *
   * @param cell a cell element
   * @return the previous sibling cell element or {@code null}
   */
  public Node getPreviousCell(Node cell) {
    if(isTableCell(cell)) {
      for(Node sibling=cell.getPreviousSibling();sibling!=null;
          sibling=sibling.getPreviousSibling()) {
        if(isTableCell(sibling)) {
          return sibling;
        }
      }
    }
    return null;
  }

  /**
   * Returns the containing row of a table cell.
   *
   * @param cell a table cell that is inside a table row
   *
   * @return the row element containing the cell,
   *     or {@code null} if either there is no such row or the specified node is
   *     not a cell
   */
  public Node getRowForCell(Node cell) {
    if(isTableCell(cell)) {
      Node parent=cell.getParentNode();
      if(isTableRow(parent)) {
        return parent;
      }
    }
    return null;
  }

  /**
   * Returns the containing row group if there is any for the specified table
   * cell.
   *
   * @param cell a table cell element
   *
   * @return a containing row group if one is found, otherwise {@code null}
   */
  public Node getRowGroupForCell(Node cell) {
    return getRowGroupForRow(getRowForCell(cell));
  }

  /**
   * Returns the containing table element for a given table cell
   * node.
   *
   * @param cell the cell node to determine the containing table
   *    for
   *
   * @return the containing table, or {@code null} if either there is no such
   *     table or the argument is not a table cell node
   */
  public Node getTableForCell(Node cell) {
    return getTableForRow(getRowForCell(cell));
  }

  /**
   * Returns the <i>column-span</i> of a particular table cell as declared in
   * its style.
   *
   * @param cell the table cell node to check for
   *
   * @return the declared <i>column-span</i> of the specified table cell, or
   *     {@code 1} if the argument is not a table cell,
   *     no such style was declared, or the <i>column-span</i> is
   *     defined to be less than one
   *
   * @see #getSpanFromStyle(Node,String)
   */
  public int getColumnSpan(Node cell) {
    return getSpanFromStyle(cell,"-ro-columnspan");
  }

  /**
   * Returns the <i>row-span</i> of a particular table cell as declared in
   * its style.
   *
   * @param cell the table cell node to check for
   *
   * @return the declared <i>row-span</i> of the specified table cell, or
   *     {@code 1} if the argument is not a table cell,
   *     no such style was declared, or the <i>rows-span</i> is
   *     defined to be less than one
   *
   * @see #getSpanFromStyle(Node,String)
   */
  public int getRowSpan(Node cell) {
    return getSpanFromStyle(cell,"-ro-rowspan");
  }

  private int getSpanFromStyle(Node cell,String styleName) {
    if(isTableCell(cell)) {
      PropertyInterface property=editorKit4.getStyledDocument()
              .getStyleDeclaration(cell).getPropertyDeclarationRaw(styleName);
      if(property!=null) {
        try {
          // The value is rounded to the nearest integer and clamped to at least 1. For example,
          // 2.6 gives 3, and 0 or a negative value gives 1.
          int span=Math.round(property.getValue().getFloatValue(
              CSSPrimitiveValue.CSS_NUMBER));
          return span>=1?span:1;
        }
        catch(DOMException exception) {
          getLog().throwable(exception,
                  "Unable to determine cell \"span\" by style",false);
        }
      }
    }
    return 1;
  }

  /**
   * Returns the <i>column-span</i> of a particular table cell if the
   * corresponding attribute name is configured in the current
   * {@code TableConfig}.
   *
   * @param cell the table cell node to check for
   *
   * @return the declared <i>column-span</i> of the specified table cell, or
   *     {@code 1} if the argument is not a table cell,
   *     no such attribute was declared, or the <i>column-span</i> is
   *     defined to be less than one
   *
   * @see #getSpanFromAttr(Node,boolean)
   * @see #setColumnSpan(Node,int)
   * @see #setRowSpan(Node,int)
   */
  public int getColumnSpanByAttr(Node cell) {
    return getSpanFromAttr(cell,false);
  }

  /**
   * Returns the <i>row-span</i> of a particular table cell if the corresponding
   * attribute name is configured in the current {@code TableConfig}.
   *
   * @param cell the table cell node to check for
   *
   * @return the declared <i>row-span</i> of the specified table cell, or
   *     {@code 1} if the argument is not a table cell,
   *     no such attribute was declared, or the <i>rows-span</i> is
   *     defined to be less than one
   *
   * @see #getSpanFromAttr(Node,boolean)
   * @see #setColumnSpan(Node,int)
   * @see #setRowSpan(Node,int)
   */
  public int getRowSpanByAttr(Node cell) {
    return getSpanFromAttr(cell,true);
  }

  private int getSpanFromAttr(Node cell,boolean row) {
    // No attributes at all means the default span of 1, which skips the configuration lookup.
    if(isTableCell(cell)&&cell.hasAttributes()) {
      TableConfig config=editorKit4.getTableConfig();
      String attrName=row?config.getRowSpanAttribute():config.getColumnSpanAttribute();
      if(attrName!=null) {
        Node attr=cell.getAttributes().getNamedItem(attrName);
        if(attr!=null) {
          try {
            // Values below 1 count as 1. For example, "0" or "-3" give 1, while "abc" throws, is
            // caught, and also falls back to 1.
            return Math.max(1,Integer.parseInt(attr.getNodeValue()));
          }
          catch(NumberFormatException exception) {
            // invalid span values count as 1
          }
        }
      }
    }
    return 1;
  }

  /**
   * Sets the <i>column-span</i> of a particular table cell to a specified value
   * referenced by the attribute name as configured in the current
   * {@code TableConfig}.
   * The corresponding attribute is created if necessary or removed if
   * <code>colSpan</code> is less than or equal to <i>1</i>.
   *
   * @param cell the target table cell node
   * @param colSpan the new <i>column-span</i> value
   *
   * @see #setSpanAttribute(Node,boolean,int)
   */
  public void setColumnSpan(Node cell,int colSpan) {
    setSpanAttribute(cell,false,colSpan);
  }

  /**
   * Sets the <i>row-span</i> of a particular table cell to a specified value
   * referenced by the attribute name as configured in the current
   * {@code TableConfig}.
   * The corresponding attribute is created if necessary or removed if
   * <code>rowSpan</code> is less than or equal to <i>1</i>.
   *
   * @param cell the target table cell node
   * @param rowSpan the new <i>row-span</i> value
   *
   * @see #setSpanAttribute(Node,boolean,int)
   */
  public void setRowSpan(Node cell,int rowSpan) {
    setSpanAttribute(cell,true,rowSpan);
  }

  private void setSpanAttribute(Node cell,boolean row,int span) {
    if(isTableCell(cell)) {
      TableConfig config=editorKit4.getTableConfig();
      String attrName=row?config.getRowSpanAttribute():config.getColumnSpanAttribute();
      if(attrName!=null) {
        Node attr=cell.getAttributes().getNamedItem(attrName);
        // Spans of 1 or less remove the attribute, since 1 is the implied default.
        if(span>1) {
          if(attr==null) {
            attr=cell.getOwnerDocument().createAttribute(attrName);
            cell.getAttributes().setNamedItem(attr);
          }
          attr.setNodeValue(Integer.toString(span));
        }
        else if(attr!=null) {
          cell.getAttributes().removeNamedItem(attrName);
        }
      }
    }
  }

  /*
   * Checks whether attribute names are set for cell spanning.
   */
  final boolean hasSpanAttributeNames() {
    XMLEditorKit editorKit=getEditorKit();
    TableConfig config=editorKit.getTableConfig();
    String rowAttr=config.getRowSpanAttribute();
    String colAttr=config.getColumnSpanAttribute();
    return StringUtil.isNotEmpty((CharSequence)rowAttr)
            &&StringUtil.isNotEmpty((CharSequence)colAttr);
  }

  /**
   * Checks whether the specified cell element is the first cell element of its
   * containing row.
   *
   * @param cell a cell element node
   *
   * @return {@code true} if the cell node is the first cell node of its
   *     containing row
   */
  public boolean isFirstCellOfRow(Node cell) {
    if(isTableCell(cell)) {
      Node row=getRowForCell(cell);
      return row!=null&&cell==getFirstCell(row);
    }
    return false;
  }

  /**
   * Checks whether the specified cell element is the last cell element of its
   * containing row.
   *
   * @param cell a cell element node
   *
   * @return {@code true} if the cell node is the last cell node of its
   *     containing row
   */
  public boolean isLastCellOfRow(Node cell) {
    if(isTableCell(cell)) {
      Node row=getRowForCell(cell);
      return row!=null&&cell==getLastCell(row);
    }
    return false;
  }

  /**
   * Checks whether the specified cell is the first cell of its table.
   *
   * @param cell a cell element node
   * @return {@code true} if the cell is the first one of its table
   */
  public boolean isFirstCellOfTable(Node cell) {
    return isFirstCellOfRow(cell)&&isFirstRowOfTable(getRowForCell(cell));
  }

  /**
   * Checks whether the specified cell is the last cell of its table.
   *
   * @param cell a cell element node
   * @return {@code true} if the cell is the last one of its table
   */
  public boolean isLastCellOfTable(Node cell) {
    return isLastCellOfRow(cell)&&isLastRowOfTable(getRowForCell(cell));
  }

  /**
   * Returns the first element inside a table cell. This could be either a block
   * or a nested table.
   *
   * @param cell the table cell to check for a starting (block) element
   *
   * @return the first element or {@code null} if there is no such element
   */
  public ElementRange getFirstElementOfCell(Node cell) {
    return editorKit4.getBlockLevelIterator().getFirstElement(cell);
  }

  /**
   * Returns the first paragraph inside a table cell.
   *
   * @param cell the table cell to check for a starting (block) element
   *
   * @return the first block of the cell, or {@code null} if there is no such
   *     block (i.e. the first element is no block)
   */
  public BlockElement getFirstBlockOfCell(Node cell) {
    ElementRange firstElement=getFirstElementOfCell(cell);
    if(firstElement instanceof BlockElement) {
      return (BlockElement)firstElement;
    }
    return null;
  }

  /**
   * Returns the last element inside a table cell. This could be either a block
   * or a nested table. This method does not guarantee to return a block
   * element.
   *
   * @param cell the table cell to check for a last block
   *
   * @return the last element or {@code null} if there is no such element
   */
  public ElementRange getLastElementOfCell(Node cell) {
    return editorKit4.getBlockLevelIterator().getLastElement(cell);
  }

  /**
   * Returns the last paragraph inside a table cell.
   *
   * @param cell the table cell to check for a last block
   *
   * @return the last block of the cell, or {@code null} if there is no such
   *     block (i.e. the last element is no block)
   */
  public BlockElement getLastBlockOfCell(Node cell) {
    ElementRange lastElement=getLastElementOfCell(cell);
    if(lastElement instanceof BlockElement) {
      return (BlockElement)lastElement;
    }
    return null;
  }

  /**
   * Returns the first element of the first cell of a table.
   *
   * @param table the table to check for a first block
   *
   * @return the first element,
   *     or {@code null} if the specified range is no table
   *     or the table has no cells
   *
   * @see #getLastElementOfTable(Range)
   */
  public ElementRange getFirstElementOfTable(Range table) {
    if(table!=null) {
      Node startNode=RangeUtils.getStartNode(table);
      if(isTable(startNode)) {
        Node firstCell=getFirstCellOfTable(startNode);
        if(firstCell!=null) {
          return getFirstElementOfCell(firstCell);
        }
      }
    }
    return null;
  }

  /**
   * Returns the last element of the last cell of a table.
   *
   * @param table the table to check for a last block
   *
   * @return the last element,
   *     or {@code null} if the specified range is no table
   *     or the table has no cells
   *
   * @see #getFirstElementOfTable(Range)
   */
  public ElementRange getLastElementOfTable(Range table) {
    if(table!=null) {
      Node startNode=RangeUtils.getStartNode(table);
      if(isTable(startNode)) {
        Node lastCell=getLastCellOfTable(startNode);
        if(lastCell!=null) {
          return getLastElementOfCell(lastCell);
        }
      }
    }
    return null;
  }

  /**
   * Returns the first table item which is either a table row, a table group,
   * or a table caption.
   *
   * @param table the table to check
   *
   * @return the first table item node or {@code null} if no
   *     such child item exists (this also is the case if the argument is not
   *     a table element)
   */
  public Node getFirstTableItem(Node table) {
    return isTable(table)?firstItemFrom(table.getFirstChild()):null;
  }

  /**
   * Returns the last table item which is either a table row, a table group,
   * or a table caption.
   *
   * @param table the table to check
   *
   * @return the last table item node or {@code null} if no
   *     such child item exists (this also is the case if the argument is not
   *     a table element)
   */
  public Node getLastTableItem(Node table) {
    return isTable(table)?lastItemFrom(table.getLastChild()):null;
  }

  /**
   * Returns the next sibling table item which is either a table row, a table
   * group, or a table caption.
   *
   * @param item a table item element
   * @return a table item sibling element, or {@code null}
   */
  public Node getNextTableItem(Node item) {
    return item!=null?firstItemFrom(item.getNextSibling()):null;
  }

  /**
   * Returns the previous sibling table item which is either a table row, a
   * table group, or a table caption.
   *
   * @param item a table item element
   * @return a table item sibling element, or {@code null}
   */
  public Node getPreviousTableItem(Node item) {
    return item!=null?lastItemFrom(item.getPreviousSibling()):null;
  }

  private Node firstItemFrom(Node node) {
    for(;node!=null;node=node.getNextSibling()) {
      if(isTableRow(node)||isTableGroup(node)||isTableCaption(node)) {
        return node;
      }
    }
    return null;
  }

  private Node lastItemFrom(Node node) {
    for(;node!=null;node=node.getPreviousSibling()) {
      if(isTableRow(node)||isTableGroup(node)||isTableCaption(node)) {
        return node;
      }
    }
    return null;
  }

  /**
   * Checks whether the specified table item node has neither a previous nor a
   * next table item sibling.
   *
   * @param item a table item node
   * @return {@code true} if the table item is the only table item of its parent
   */
  public boolean isOnlyChildTableItem(Node item) {
    return getPreviousTableItem(item)==null&&getNextTableItem(item)==null;
  }

  public Node getTableForTableItem(Node item) {
    if(isTableRow(item)) {
      return getTableForRow(item);
    }
    else if(isTableGroup(item)) {
      return getTableForGroup(item);
    }
    else if(isTableCaption(item)) {
      return getTableForCaption(item);
    }
    return null;
  }

  /**
   * Returns the first cell of a table if any exists.
   *
   * @param table the table
   *
   * @return the first cell of the specified table
   *     or {@code null} if there is no such cell (either because the
   *     specified node is no table or it has no rows containing cells)
   */
  public Node getFirstCellOfTable(Node table) {
    Node firstRow=getFirstRow(table);
    if(firstRow!=null) {
      return getFirstCell(firstRow);
    }
    return null;
  }

  /**
   * Returns the last cell of a table if any exists.
   *
   * @param table the table
   *
   * @return the last cell of the specified table
   *     or {@code null} if there is no such cell (either because the
   *     specified node is no table or it has no rows containing cells)
   */
  public Node getLastCellOfTable(Node table) {
    Node lastRow=getLastRow(table);
    if(lastRow!=null) {
      return getLastCell(lastRow);
    }
    return null;
  }

  /**
   * Returns the element immediately before the specified table element.
   *
   * @param table the table node
   * @return the previous element before the node, or {@code null} if no such
   *    element exists
   *
   * @see #getElementAfterTable(Node)
   * @see #getBlockBeforeTable(Node)
   * @see #getBlockAfterTable(Node)
   */
  public ElementRange getElementBeforeTable(Node table) {
    return isTable(table)?
            editorKit4.getBlockLevelIterator().getPreviousElement(
                    new ElementRange(table)):null;
  }

  /**
   * Returns the block immediately before the specified table element.
   *
   * @param table the table node
   * @return the previous block before the node, or {@code null} if there is no
   *    block or the previous element is no block
   *
   * @see #getElementBeforeTable(Node)
   * @see #getElementAfterTable(Node)
   * @see #getBlockAfterTable(Node)
   */
  public BlockElement getBlockBeforeTable(Node table) {
    ElementRange elt=getElementBeforeTable(table);
    return elt instanceof BlockElement?(BlockElement)elt:null;
  }

  /**
   * Returns the element immediately after the specified table element.
   *
   * @param table the table node
   * @return the next element after the node, or {@code null} if no such
   *    element exists
   *
   * @see #getElementBeforeTable(Node)
   * @see #getBlockAfterTable(Node)
   * @see #getBlockBeforeTable(Node)
   */
  public ElementRange getElementAfterTable(Node table) {
    return isTable(table)?
            editorKit4.getBlockLevelIterator().getNextElement(
                    new ElementRange(table)):null;
  }

  /**
   * Returns the block immediately after the specified table element.
   *
   * @param table the table node
   * @return the next block after the node, or {@code null} if there is no block
   *    or the next element is no block
   *
   * @see #getElementBeforeTable(Node)
   * @see #getElementAfterTable(Node)
   * @see #getBlockBeforeTable(Node)
   */
  public BlockElement getBlockAfterTable(Node table) {
    ElementRange elt=getElementAfterTable(table);
    return elt instanceof BlockElement?(BlockElement)elt:null;
  }

  final String getRowSpanAttrName() {
    TableConfig config=editorKit4.getTableConfig();
    return config!=null?config.getRowSpanAttrName():null;
  }

  final String getColumnSpanAttrName() {
    TableConfig config=editorKit4.getTableConfig();
    return config!=null?config.getColumnSpanAttrName():null;
  }

  /*
   * Reads the row span attribute of a cell.
   */
  final int readRowSpanAttr(Node cell) {
    return NodeUtils.getIntAttribute(cell,
            getRowSpanAttrName(),1,1,true);
  }

  /*
   * Reads the column span attribute of a cell.
   */
  final int readColumnSpanAttr(Node cell) {
    return NodeUtils.getIntAttribute(cell,
            getColumnSpanAttrName(),1,1,true);
  }

  /**
   * Checks whether the specified node has no direct child with a column
   * element name.
   *
   * @param node the parent element
   * @return {@code true} if the node contains no column child elements
   */
  final boolean hasNoColumnChildren(Node node) {
    // A null node yields false, not true, even though it has no column children.
    if(node!=null) {
      for(Node kid=node.getFirstChild();kid!=null;kid=kid.getNextSibling()) {
        if(hasTableColName(kid)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the first ancestor table cell that contains the
   * specified table.
   *
   * @see #getParentTableCellForTableCell(Node)
   * @see #getParentTableForTable(Node)
   * @see #getParentTableForTableCell(Node)
   */
  public Node getParentTableCellForTable(Node table) {
    if(isTable(table)) {
      for(Node parent=table.getParentNode();parent!=null;
            parent=parent.getParentNode()) {
        if(isTableCell(parent)) {
          return parent;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first ancestor table cell that contains the
   * cell's table.
   *
   * @see #getParentTableCellForTable(Node)
   * @see #getParentTableForTable(Node)
   * @see #getParentTableForTableCell(Node)
   */
  public Node getParentTableCellForTableCell(Node cell) {
    return getParentTableCellForTable(getTableForCell(cell));
  }

  /**
   * Returns the first ancestor table that contains the
   * specified table.
   *
   * @see #getParentTableCellForTable(Node)
   * @see #getParentTableCellForTableCell(Node)
   * @see #getParentTableForTableCell(Node)
   */
  public Node getParentTableForTable(Node table) {
    return getTableForCell(getParentTableCellForTable(table));
  }

  /**
   * Returns the first ancestor table that contains the
   * specified cell's table.
   *
   * @see #getParentTableCellForTable(Node)
   * @see #getParentTableCellForTableCell(Node)
   * @see #getParentTableForTable(Node)
   */
  public Node getParentTableForTableCell(Node cell) {
    return getTableForCell(getParentTableCellForTableCell(cell));
  }

  /**
   * Returns the ancestor table cell that is contained in a specified ancestor
   * table for a table cell.
   *
   * @param node the table cell to check for the ancestor cell
   * @param ancestorTable the ancestor table
   * @param includeSelf {@code true} if the cell itself might match
   * @param fallback return the node itself if an ancestor table cell was
   *    not found
   * @return the ancestor element of {@code node} which is a table cell
   *    inside {@code ancestorTable}, or {@code node}
   */
  public Node getAncestorTableCellForTableCell(Node node, Node ancestorTable,
          boolean includeSelf, boolean fallback) {
    if(node!=null&&ancestorTable!=null) {
      Node parent=getTableForCell(node);
      if(parent!=null) {
        if(parent==ancestorTable) {
          if(includeSelf) {
            return node;
          }
        }
        else {
          // The update expression calls getParentTableCellForTable(parent), and parent is
          // reassigned in the body to the table of the found cell, so each pass climbs one table
          // level outward until no enclosing cell remains.
          for(Node cell=getParentTableCellForTable(parent);
                  cell!=null;cell=getParentTableCellForTable(parent)) {
            parent=getTableForCell(cell);
            if(parent!=null&&parent==ancestorTable) {
              return cell;
            }
          }
        }
      }
    }
    return fallback?node:null;
  }

  /**
   * Returns the number of ancestor tables until a specified ancestor table is
   * reached.
   *
   * @param cell the table to check for an ancestor table
   * @param ancestor the ancestor table
   * @return the number &gt;= 0 if the table is an ancestor table of
   *    {@code cell}, -1 otherwise
   */
  public int getTableDistance(Node cell, Node ancestor) {
    if(isTable(cell)&&isTable(ancestor)) {
      int i=0;
      // Each step climbs one nesting level; -1 is returned if ancestor never appears on the chain.
      while(cell!=null) {
        if(cell==ancestor) {
          return i;
        }
        cell=getParentTableForTable(cell);
        i++;
      }
    }
    return -1;
  }

  /**
   * Returns the root ancestor table for the specified table or the table itself
   * if it has no table ancestor.
   *
   * @param table the table to get the root of
   * @return the root table, or {@code null} if the node is no table
   */
  public Node getRootTable(Node table) {
    if(isTable(table)) {
      // The update expression re-reads the parent of the original argument, not of the last
      // ancestor found, so with two or more levels of nesting the loop keeps getting the same
      // parent and never ends.
      for(Node parent=getParentTableForTable(table);
          parent!=null;
          parent=getParentTableForTable(table)) {
        table=parent;
      }
      return table;
    }
    return null;
  }

  /**
   * Returns the table containing the specified range position, or {@code null}
   * if no such table was found.
   *
   * @param rangePoint the range position to get the table for
   *
   * @param which which the desired table (of cascaded tables) to get
   *
   * @return the table in the specified position
   *
   * @see #START_POSITION
   * @see #END_POSITION
   */
  public Node getTable(RangePoint rangePoint, int which) {
    if(rangePoint!=null) {
      // determineBlock is expected to return a block for any non-null position; a null result
      // would throw here.
      BlockElement block=editorKit4.getBlockToolkit().determineBlock(rangePoint);
      if(which==START_POSITION) {
        return block.getStartTable();
      }
      else {
        return block.getEndTable();
      }
    }
    return null;
  }

  /**
   * Returns the table containing the dot position, or {@code null}
   * if no such table was found.
   *
   * @param which which the desired table (of cascaded tables) to get
   *
   * @return the table in the specified position
   *
   * @see #START_POSITION
   * @see #END_POSITION
   */
  public Node getTableByCaret(int which) {
    Caret caret=getCaret();
    if(caret!=null) {
      return getTable(caret.getDot(),which);
    }
    return null;
  }

  /**
   * Returns the cell containing the specified range position, or {@code null}
   * if no such cell was found.
   *
   * @param rangePoint the range position to get the cell for
   *
   * @param which which the desired table cell (of cascaded cells) to get
   *
   * @return the table cell in the specified position
   *
   * @see #START_POSITION
   * @see #END_POSITION
   */
  public Node getCell(RangePoint rangePoint, int which) {
    if(rangePoint!=null) {
      BlockElement block=editorKit4.getBlockToolkit().determineBlock(rangePoint);
      if(which==START_POSITION) {
        return block.getStartCell();
      }
      else {
        return block.getEndCell();
      }
    }
    return null;
  }

  /**
   * Returns the cell containing the dot position, or {@code null}
   * if no such cell was found.
   *
   * @param which which the desired table cell (of cascaded cells) to get
   *
   * @return the table cell in the specified position
   *
   * @see #START_POSITION
   * @see #END_POSITION
   */
  public Node getCellByCaret(int which) {
    Caret caret=getCaret();
    if(caret!=null) {
      return getCell(caret.getDot(),which);
    }
    return null;
  }

  /**
   * Returns the caption containing the specified range position, or
   * {@code null} if no such caption was found.
   *
   * @param rangePoint the range position to get the caption for
   * @param which which the desired caption (of captions) to get
   * @return the caption in the specified position
   *
   * @see #START_POSITION
   * @see #END_POSITION
   */
  public Node getCaption(RangePoint rangePoint, int which) {
    if(rangePoint!=null) {
      BlockElement block=editorKit4.getBlockToolkit().determineBlock(rangePoint);
      if(which==START_POSITION) {
        return block.getStartCaption();
      }
      else {
        return block.getEndCaption();
      }
    }
    return null;
  }

  /**
   * Returns all caption elements currently associated with the current
   * selection or {@code null} if there is neither a selection nor a dot.
   *
   * @return a new list with all caption elements that
   *     are within the selection, or {@code null}
   *
   * @see #getCurrentCaptions()
   */
  public ArrayList getCaptionsByCaret() {
    Caret caret=getCaret();
    // getCaret() is not checked for null here, unlike the other caret-based getters.
    if(caret.hasSelection()) {
      ArrayList captions=new ArrayList();
      collectTableCaptions(caret.getSelectionList(),captions);
      return captions;
    }
    else if(caret.hasDot()) {
      ArrayList captions=new ArrayList();
      Node caption=getCaption(caret.getDot(),START_POSITION);
      if(caption!=null) {
        captions.add(caption);
      }
      return captions;
    }
    return null;
  }

  /**
   * Returns the row containing the specified range position, or {@code null} if
   * no such row was found.
   *
   * @param rangePoint the range position to get the row for
   * @param which which the desired row (of nested tables) to get
   * @return the row in the specified position
   *
   * @see #START_POSITION
   * @see #END_POSITION
   */
  public Node getRow(RangePoint rangePoint, int which) {
    if(rangePoint!=null) {
      BlockElement block;
      block=editorKit4.getBlockToolkit().determineBlock(rangePoint);
      if(which==START_POSITION) {
        return getRowForCell(block.getStartCell());
      }
      else {
        return getRowForCell(block.getEndCell());
      }
    }
    return null;
  }

  /**
   * Returns the row containing the dot position, or {@code null} if no such
   * row was found.
   *
   * @param which which the desired row (of nested tables) to get
   * @return the row in the specified position
   *
   * @see #START_POSITION
   * @see #END_POSITION
   */
  public Node getRowByCaret(int which) {
    Caret caret=getCaret();
    if(caret!=null) {
      return getRow(caret.getDot(),which);
    }
    return null;
  }

  /**
   * Returns the column containing the specified range position as a list
   * of cells.
   *
   * @param rangePoint the range position to get the column for
   *
   * @param which which the desired column (of nested tables) to get
   * @return the column in the specified position
   *
   * @see #START_POSITION
   * @see #END_POSITION
   */
  public List getColumn(RangePoint rangePoint, int which) {
    if(rangePoint!=null) {
      BlockElement block;
      block=editorKit4.getBlockToolkit().determineBlock(rangePoint);
      if(which==START_POSITION) {
        return getColumnForCell(block.getStartCell());
      }
      else {
        return getColumnForCell(block.getEndCell());
      }
    }
    return null;
  }

  /**
   * Returns the column containing the dot position, as a list
   * of cells, or {@code null} if no such column was found.
   *
   * @param which which the desired column (of nested tables) to get
   *
   * @return the column in the specified position
   *
   * @see #START_POSITION
   * @see #END_POSITION
   */
  public List getColumnByCaret(int which) {
    if(editorKit4!=null) {
      Caret caret=getCaret();
      if(caret!=null) {
        return getColumn(caret.getDot(),which);
      }
    }
    return null;
  }

  /**
   * Returns the cells of all columns intersected by the selection, or the
   * column at the dot position.
   *
   * @return a list of column cells, or {@code null} if there is neither a
   *    selection nor a dot
   *
   * @see #collectTableColumns(Range[],Collection)
   */
  public List getColumnsByCaret() {
    Caret caret=getCaret();
    if(caret.hasSelection()) {
      ArrayList columns=new ArrayList();
      collectTableColumns(caret.getSelectionList(),columns);
      return columns;
    }
    else if(caret.hasDot()) {
      return getColumn(caret.getDot(),START_POSITION);
    }
    return null;
  }

  /**
   * Returns the cell at the dot position if it is the first cell of its table,
   * otherwise {@code null}.
   *
   * @param which which the desired table cell (of nested tables) to get
   *
   * @return the first table cell at the dot position or {@code null}
   *
   * @see #START_POSITION
   * @see #END_POSITION
   */
  public Node getFirstTableCellByCaret(int which) {
    Caret caret=getCaret();
    if(caret!=null) {
      Node cell=getCell(caret.getDot(),which);
      if(isFirstCellOfTable(cell)) {
        return cell;
      }
    }
    return null;
  }

  /**
   * Returns the cell at the dot position if it is the last cell of its table,
   * otherwise {@code null}.
   *
   * @param which which the desired table cell (of nested tables) to get
   *
   * @return the last table cell at the dot position or {@code null}
   *
   * @see #START_POSITION
   * @see #END_POSITION
   */
  public Node getLastTableCellByCaret(int which) {
    Caret caret=getCaret();
    if(caret!=null) {
      Node cell=getCell(caret.getDot(),which);
      if(isLastCellOfTable(cell)) {
        return cell;
      }
    }
    return null;
  }

  /**
   * Returns the cell for the specified element, if it is inside a table
   * cell.
   *
   * @param block the block (or other child element of a cell)
   *
   * @param mode the iteration mode
   *
   * @return a table cell or {@code null}
   */
  public Node getCellForElement(Range block, IterationMode mode) {
    Node result=getEditorKit().getBlockLevelIterator().getAncestorNode(block,mode);
    return isTableCell(result)?result:null;
  }

  /**
   * Returns the innermost table containing the specified element, if it is
   * contained in a table cell.
   *
   * @param block the block (or other child element of a cell to check for the
   *    table)
   * @param mode the iteration mode
   * @return a table element or {@code null}
   */
  public Node getTableForElement(Range block, IterationMode mode) {
    return getTableForCell(getCellForElement(block,mode));
  }

  /**
   * Returns an element list implementation for table tracking.
   *
   * @return the tables list
   */
  public final ElementList getTables() {
    return tableList;
  }

  /**
   * Returns the list of tables which intersect the current selection.
   *
   * @return {@code null} if no tables intersect the current
   *     selection, otherwise a list of tables within (or overlapping) the
   *     selection
   *
   * @see #getCurrentTable(int)
   * @see #getCurrentTableCount()
   * @see #getTables()
   */
  public List getCurrentTables() {
    return tableList.getElements();
  }

  /**
   * Returns the number of the currently intersected tables.
   *
   * @return the number of currently intersected tables
   *
   * @see #getCurrentTable(int)
   * @see #getCurrentTables()
   * @see #getTables()
   */
  public int getCurrentTableCount() {
    return tableList.getSize();
  }

  /**
   * Returns a current table at the specified position.
   *
   * @param index the requested table index
   * @return the table at specified index
   *
   * @see #getCurrentTables()
   * @see #getCurrentTableCount()
   */
  public Node getCurrentTable(int index) {
    return (Node)tableList.getElementAt(index);
  }

  /**
   * Returns an element list implementation for table split position tracking.
   *
   * @return the table split positions list
   */
  public final ElementList getTableSplitPositions() {
    return tableSplitPositionList;
  }

  /**
   * Returns the list of table split positions of the current selection.
   *
   * @return {@code null} if there are no split positions, otherwise a list of
   *     split positions
   *
   * @see #getCurrentTableSplitPosition(int)
   * @see #getCurrentTableSplitPositionCount()
   * @see #getTableSplitPositions()
   */
  public List getCurrentTableSplitPositions() {
    return tableSplitPositionList.getElements();
  }

  /**
   * Returns the number of the current table split positions.
   *
   * @return the number of current table split positions
   *
   * @see #getCurrentTableSplitPosition(int)
   * @see #getCurrentTableSplitPositions()
   * @see #getTableSplitPositions()
   */
  public int getCurrentTableSplitPositionCount() {
    return tableSplitPositionList.getSize();
  }

  /**
   * Returns the current table split position at the specified index.
   *
   * @param index the requested index
   * @return the table split position at specified index
   *
   * @see #getCurrentTableSplitPositions()
   * @see #getCurrentTableSplitPositionCount()
   */
  public RangePoint getCurrentTableSplitPosition(int index) {
    return (RangePoint)tableSplitPositionList.getElementAt(index);
  }

  /**
   * Returns an element list implementation for table row tracking.
   *
   * @return the table row list
   */
  public final ElementList getRows() {
    return rowList;
  }

  /**
   * Returns the list of rows intersected by the current selection.
   *
   * @return {@code null} if no rows intersect the current
   *     selection, otherwise a list of rows within (or overlapping with)
   *     the selection
   *
   * @see #getCurrentRow(int)
   * @see #getCurrentRowCount()
   * @see #getRows()
   */
  public List getCurrentRows() {
    return rowList.getElements();
  }

  /**
   * Returns the number of the currently intersected rows.
   *
   * @return the number of currently intersected rows
   *
   * @see #getCurrentRow(int)
   * @see #getCurrentRows()
   * @see #getRows()
   */
  public int getCurrentRowCount() {
    return rowList.getSize();
  }

  /**
   * Returns a current row at the specified position.
   *
   * @param index the requested table row index
   * @return the table row at specified index
   *
   * @see #getCurrentRows()
   * @see #getCurrentRowCount()
   */
  public Node getCurrentRow(int index) {
    return (Node)rowList.getElementAt(index);
  }

  /**
   * Returns an element list implementation for table cell tracking.
   *
   * @return the table cell list
   */
  public final ElementList getCells() {
    return cellList;
  }

  /**
   * Returns the list of cells intersected by the current selection.
   *
   * @return {@code null} if no cells intersect the current
   *     selection, otherwise a list of cells within (or overlapping with)
   *     the selection
   *
   * @see #getCurrentCell(int)
   * @see #getCurrentCellCount()
   * @see #getCells()
   */
  public List getCurrentCells() {
    return cellList.getElements();
  }

  /**
   * Returns the number of the currently intersected cells.
   *
   * @return the number of currently intersected cells
   *
   * @see #getCurrentCell(int)
   * @see #getCurrentCells()
   * @see #getCells()
   */
  public int getCurrentCellCount() {
    return cellList.getSize();
  }

  /**
   * Returns a current cell at the specified position.
   *
   * @param index the requested table cell index
   * @return the table cell at specified index
   *
   * @see #getCurrentCells()
   * @see #getCurrentCellCount()
   */
  public Node getCurrentCell(int index) {
    return (Node)cellList.getElementAt(index);
  }

  /**
   * Returns an element list implementation for table caption tracking.
   *
   * @return the captions list
   */
  public final ElementList getCaptions() {
    return captionList;
  }

  /**
   * Returns the list of captions of the tables in the current selection.
   *
   * @return {@code null} if there are no such captions,
   *     otherwise a list of captions
   *
   * @see #getCurrentCaption(int)
   * @see #getCurrentCaptionCount()
   * @see #getCaptions()
   */
  public List getCurrentCaptions() {
    return captionList.getElements();
  }

  /**
   * Returns the number of the current captions.
   *
   * @return the number of current captions
   *
   * @see #getCurrentCaption(int)
   * @see #getCurrentCaptions()
   * @see #getCaptions()
   */
  public int getCurrentCaptionCount() {
    return captionList.getSize();
  }

  /**
   * Returns a current caption at the specified position.
   *
   * @param index the requested caption index
   * @return the caption at specified index
   *
   * @see #getCurrentCaptions()
   * @see #getCurrentCaptionCount()
   */
  public Node getCurrentCaption(int index) {
    return (Node)captionList.getElementAt(index);
  }

  /**
   * Creates an independent {@code ElementCollector} for collecting tables.
   *
   * @return a new {@code ElementCollector} for tables that is independent of
   *    internally used instances.
   */
  public final ElementCollector createTableCollector() {
    return (ElementCollector)tableCollector.clone();
  }

  /**
   * Collects tables intersected by the specified range, whether whole or
   * partially.
   *
   * @param range the range to collect tables in
   *
   * @param out a collection to put the collected table elements into
   *
   * @see #collectTables(Range[],Collection)
   * @see #collectTableCaptions(Range,Collection)
   * @see #getCurrentTables()
   * @see #getTables()
   */
  public void collectTables(Range range, Collection out) {
    tableCollector.collect(range,out);
  }

  /**
   * Collects tables intersected by all specified ranges, whether whole or
   * partially.
   *
   * @param lists the list of ranges to collect tables in
   * @param out a collection to put the collected table elements into
   *
   * @see #collectTables(Range,Collection)
   * @see #collectTableCaptions(Range[],Collection)
   * @see #getCurrentTables()
   * @see #getTables()
   */
  public void collectTables(Range[] lists, Collection out) {
    tableCollector.collect(lists,out);
  }

  /**
   * Creates an independent {@code ElementCollector} for collecting table rows.
   *
   * @return a new {@code ElementCollector} for table rows that is independent
   *    of internally used instances.
   */
  public final ElementCollector createTableRowCollector() {
    return (ElementCollector)rowCollector.clone();
  }

  /**
   * Collects rows intersected by the range.
   *
   * @param range the range to collect table rows in
   * @param out a collection to put the collected rows into
   */
  public void collectTableRows(Range range, Collection out) {
    rowCollector.collect(range,out);
  }

  /**
   * Collects rows intersected by the ranges.
   *
   * @param lists the list of ranges to collect table rows in
   * @param out a collection to put the collected rows into
   */
  public void collectTableRows(Range[] lists, Collection out) {
    rowCollector.collect(lists,out);
  }

  /**
   * Returns all rows currently associated with the current selection or
   * {@code null} if there is neither a selection nor a dot.
   *
   * @return a new list with the rows that are within (or overlapping with)
   *     the selection
   *
   * @see #getCurrentRows()
   */
  public ArrayList getRowsByCaret() {
    Caret caret=getCaret();
    if(caret.hasSelection()) {
      ArrayList rows=new ArrayList();
      collectTableRows(caret.getSelectionList(),rows);
      return rows;
    }
    else if(caret.hasDot()) {
      ArrayList rows=new ArrayList();
      Node row=getRow(caret.getDot(),START_POSITION);
      if(row!=null) {
        rows.add(row);
      }
      return rows;
    }
    return null;
  }

  /**
   * Collects the cells of each column in the selection
   * into an output collection.
   *
   * @param lists the list of ranges to collect columns in
   *
   * @param out   an output collection into which the cells of the
   *              collected columns are added
   */
  public void collectTableColumns(Range [] lists,Collection out)
  {
    if(lists!=null)
    {
      //temp set avoiding duplicated cells
      Set cols=new LinkedHashSet();
      // Insertion-ordered sets keep the document order and drop cells shared by several columns,
      // such as column-spanning cells.
      Set cells=new LinkedHashSet();
      collectTableCells(lists,cells);

      List column;
      Iterator it=cells.iterator();
      while(it.hasNext())
      {
        column=getColumnForCell((Node)it.next());

        // A null column, for a cell whose column cannot be resolved, adds nothing.
        int co=(column!=null?column.size():0);
        for(int ov=0;ov<co;ov++)
        {
          cols.add(column.get(ov));
        }
      }

      out.addAll(cols);
    }
  }

  /**
   * Collects the cells of each column in the range
   * into an output collection.
   *
   * @param rg     the range to collect columns in
   *
   * @param out   an output collection into which the cells of the
   *              collected columns are added
   *
   * @see #collectTableColumns(Range[],Collection)
   */
  public void collectTableColumns(Range rg,Collection out)
  {
    collectTableColumns(new Range[]{rg},out);
  }

  /**
   * Creates an independent {@code ElementCollector} for collecting table cells.
   *
   * @return a new {@code ElementCollector} for table cells that is
   *    independent of internally used instances.
   */
  public final ElementCollector createTableCellCollector() {
    return (ElementCollector)cellCollector.clone();
  }

  /**
   * Collects cells intersected by the range.
   *
   * @param range the range to collect table cells in
   * @param out a collection to put the collected cells into
   */
  public void collectTableCells(Range range, Collection out) {
    cellCollector.collect(range,out);
  }

  /**
   * Collects cells intersected by the ranges.
   *
   * @param lists the list of ranges to collect table cells in
   * @param out a collection to put the collected cells into
   */
  public void collectTableCells(Range[] lists, Collection out) {
    cellCollector.collect(lists,out);
  }

  /**
   * Returns all cells currently associated with the current selection or
   * {@code null} if there is neither a selection nor a dot.
   *
   * @return a new list with the cells that are within (or overlapping with)
   *     the selection
   *
   * @see #getCurrentCells()
   */
  public ArrayList getCellsByCaret() {
    Caret caret=getCaret();
    if(caret.hasSelection()) {
      ArrayList cells=new ArrayList();
      collectTableCells(caret.getSelectionList(),cells);
      return cells;
    }
    else if(caret.hasDot()) {
      ArrayList cells=new ArrayList();
      Node cell=getCell(caret.getDot(),START_POSITION);
      if(cell!=null) {
        cells.add(cell);
      }
      return cells;
    }
    return null;
  }

  /**
   * Collects all cells of a table row.
   *
   * @param row a table row element
   * @param out the collection to collect the cells in
   */
  public void collectTableCellsForRow(Node row,Collection out) {
    if(row!=null&&out!=null) {
      for(Node cell=getFirstCell(row);cell!=null;cell=getNextCell(cell)) {
        out.add(cell);
      }
    }
  }

  /**
   * Collects all cells of the rows in a row collection.
   *
   * @param rows a collection of rows
   * @param out the collection to collect the cells in
   */
  public void collectTableCellsForRows(Collection rows,Collection out) {
    for(Iterator it=rows.iterator();it.hasNext();) {
      Object row=it.next();
      if(row instanceof Node) {
        collectTableCellsForRow((Node)row,out);
      }
    }
  }

  /**
   * Collects all captions of the tables intersected by the ranges.
   *
   * @param lists a list of ranges to check for captions
   * @param out a collection to put the captions into (cleared first)
   */
  public void collectTableCaptions(Range[] lists, Collection out) {
    if(lists!=null) {
      // The output is cleared first, so the result holds only the captions of the tables found
      // now.
      out.clear();
      // collectedTables is a shared scratch list of this toolkit, so this method is not
      // re-entrant.
      collectedTables.clear();
      collectTables(lists,collectedTables);
      if(!collectedTables.isEmpty()) {
        for(int i=0,size=collectedTables.size();i<size;i++) {
          collectTableCaptions(collectedTables.get(i),out);
        }
      }
    }
  }

  /**
   * Collects all captions of the tables intersected by the range.
   *
   * @param range the range to check for captions
   * @param out a collection to put the captions into (cleared first)
   */
  public void collectTableCaptions(Range range, Collection out) {
    if(range!=null) {
      out.clear();
      collectedTables.clear();
      collectTables(range,collectedTables);
      if(!collectedTables.isEmpty()) {
        for(int i=0,size=collectedTables.size();i<size;i++) {
          collectTableCaptions(collectedTables.get(i),out);
        }
      }
    }
  }

  /**
   * Collects all captions of a table.
   *
   * @param table the table to get the captions of
   * @param out a collection to put the captions into
   */
  public void collectTableCaptions(Node table, Collection out) {
    if(table!=null) {
      for(Node caption=getFirstCaption(table);caption!=null;
          caption=getNextCaption(caption)) {
        out.add(caption);
      }
    }
  }

  /**
   * Groups a list of cells by their associated parent tables.
   *
   * @param cells the cells to group
   *
   * @return a mapping of the tables to their cells in the specified list
   */
  final HashMap<Node, ArrayList<Node>> groupCellsByTable(ArrayList<Node> cells) {
    HashMap map=new HashMap();
    for(int i=0;i<cells.size();i++) {
      Node cell=cells.get(i);
      Node table=getTableForCell(cell);
      ArrayList tableCells=(ArrayList)map.get(table);
      if (tableCells == null) {
        tableCells = new ArrayList<>();
        map.put(table, tableCells);
      }
      tableCells.add(cell);
    }
    return map;
  }

  /**
   * Checks whether the specified node contains a table caption elements.
   *
   * @param node the node to check for captions
   * @return {@code true} if the node is an element or a document fragment and
   *    contains caption elements
   */
  public boolean containsTableCaptions(Node node) {
    if(node!=null) {
      if(node instanceof Element) {
        return NodeUtils.hasChildNamed(node,captionNames,true);
      }
      else if(node instanceof DocumentFragment) {
        for(Node kid=node.getFirstChild();kid!=null;kid=kid.getNextSibling()) {
          if(NodeUtils.hasChildNamed(kid,captionNames,true)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Checks whether the specified node contains any table header group
   * elements.
   *
   * @param node the node to check for header groups
   * @return {@code true} if the node is an element or a document fragment and
   *    contains header group elements
   */
  public boolean containsTableHeaderGroupElements(Node node) {
    if(node!=null) {
      if(node instanceof Element) {
        return NodeUtils.hasChildNamed(node,headerGroupNames,true);
      }
      else if(node instanceof DocumentFragment) {
        for(Node kid=node.getFirstChild();kid!=null;kid=kid.getNextSibling()) {
          if(NodeUtils.hasChildNamed(kid,headerGroupNames,true)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Checks whether the specified node contains any table row group elements.
   *
   * @param node the node to check for table row groups
   * @return {@code true} if the node is an element or a document fragment and
   *    contains table row group elements
   */
  public boolean containsTableRowGroupElements(Node node) {
    if(node!=null) {
      if(node instanceof Element) {
        return NodeUtils.hasChildNamed(node,rowGroupNames,true);
      }
      else if(node instanceof DocumentFragment) {
        for(Node kid=node.getFirstChild();kid!=null;kid=kid.getNextSibling()) {
          if (NodeUtils.hasChildNamed(kid, rowGroupNames, true)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Checks whether the specified node contains any table footer group
   * elements.
   *
   * @param node the node to check for footer groups
   * @return {@code true} if the node is an element or a document fragment and
   *    contains footer group elements
   */
  public boolean containsTableFooterGroupElements(Node node) {
    if(node!=null) {
      if(node instanceof Element) {
        return NodeUtils.hasChildNamed(node,footerGroupNames,true);
      }
      else if(node instanceof DocumentFragment) {
        for(Node kid=node.getFirstChild();kid!=null;kid=kid.getNextSibling()) {
          if(NodeUtils.hasChildNamed(kid,footerGroupNames,true)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Checks whether the specified node contains table row elements.
   *
   * @param node the node to check for table rows
   * @return {@code true} if the node is an element or a document fragment and
   *    contains table row elements
   */
  public boolean containsTableRows(Node node) {
    if(node!=null) {
      if(node instanceof Element) {
        return NodeUtils.hasChildNamed(node,rowNames,true);
      }
      else if(node instanceof DocumentFragment) {
        for(Node kid=node.getFirstChild();kid!=null;kid=kid.getNextSibling()) {
          if(NodeUtils.hasChildNamed(kid,rowNames,true)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Checks whether the specified node contains table cell elements.
   *
   * @param node the node to check for table cells
   * @return {@code true} if the node is an element or a document fragment and
   *    contains table cell elements
   */
  public boolean containsTableCells(Node node) {
    if(node!=null) {
      if(node instanceof Element) {
        return NodeUtils.hasChildNamed(node,cellNames,true);
      }
      else if(node instanceof DocumentFragment) {
        for(Node kid=node.getFirstChild();kid!=null;kid=kid.getNextSibling()) {
          if(NodeUtils.hasChildNamed(kid,cellNames,true)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Creates a default table caption element for a specified text.
   *
   * @param text the caption text
   * @return a caption element containing the specified text, or {@code null}
   *    if the caption could not be created
   *
   * @see TableConfig#getCaptionElementName()
   * @see #createDefaultTableCaption(String,Node)
   */
  public Element createDefaultTableCaption(String text) {
    return createTextElement(editorKit4.getTableConfig().getCaptionElementName(),
            text,null);
  }

  /**
   * Creates a default table caption element for a specified text.
   *
   * @param text the caption text
   * @param elt an context element for applying formats
   * @return a caption element containing the specified text, or {@code null} if
   *    the caption could not be created
   *
   * @see #createDefaultTableCaption(String)
   */
  public Element createDefaultTableCaption(String text, Node elt) {
    return createTextElement(editorKit4.getTableConfig().getCaptionElementName(),
            text,elt);
  }

  /**
   * Creates a default table cell element for a specified text.
   *
   * @param text the cell text
   * @return a cell element containing the specified text, or {@code null}
   *    if the cell could not be created
   *
   * @see #createDefaultTableCell(String,Node)
   * @see TableConfig#getCellElementName()
   */
  public Element createDefaultTableCell(String text) {
    return createTextElement(editorKit4.getTableConfig().getCellElementName(),
            text,null);
  }

  /**
   * Creates a default table cell element for a specified text.
   *
   * @param text the cell text
   * @param elt a context element for applying formats
   * @return a cell element containing the specified text, or {@code null} if
   *    the cell could not be created
   *
   * @see #createDefaultTableCell(String)
   */
  public Element createDefaultTableCell(String text,Node elt) {
    return createTextElement(editorKit4.getTableConfig().getCellElementName(),
            text,elt);
  }

  /*
   * Creates an element with just one text node child.
   */
  private Element createTextElement(String tagName,String text,
          Node elt) {
    // An empty tag name yields null, so a config without a caption or cell name creates nothing.
    if(!StringUtil.isEmpty((CharSequence)tagName)) {
      Element caption;
      if(elt!=null) {
        caption=editorKit4.createElement(elt,tagName);
      }
      else {
        caption=editorKit4.createElement(tagName);
      }
      if(caption!=null) {
        Text textNode=editorKit4.createTextNode(text);
        if(textNode!=null) {
          caption.appendChild(textNode);
          return caption;
        }
      }
    }
    return null;
  }

  /**
   * Creates a row element with default cell content.
   *
   * @param cells the cells count to create
   * @param text the text for the cells
   * @return the row element, or {@code null} if one could not be created
   */
  public Element createDefaultTableRow(int cells, String text) {
    return createRowElement(cells,text,null);
  }

  /**
   * Creates a row element with default cell content.
   *
   * @param cells the cells count to create
   * @param text the text for the cells
   * @param elt the element to clone formats from (optional)
   * @return the row element, or {@code null} if one could not be created
   *
   * @see #createDefaultTableRow(int,String)
   */
  public Element createDefaultTableRow(int cells, String text,
          Node elt) {
    return createRowElement(cells,text,elt);
  }

  /*
   * Creates a row with {@code cells} cells, each containing {@code text}.
   */
  private Element createRowElement(int cells, String text, Node elt) {
    TableConfig config=editorKit4.getTableConfig();
    if(config!=null) {
      String name=config.getRowElementName();
      if(name!=null) {
        // create the row
        Element row;
        if(elt!=null) {
          row=editorKit4.createElement(elt,name);
        }
        else {
          row=editorKit4.createElement(name);
        }
        if(row!=null) {
          // create the cell elements
          Element cell;
          // Cells that fail to be created are skipped, so the row can hold fewer than the
          // requested number of cells.
          for(int i=0;i<cells;i++) {
            // create the cell
            cell=createDefaultTableCell(text,elt);
            if(cell!=null) {
              // add the cell
              row.appendChild(cell);
            }
          }
          return row;
        }
      }
    }
    return null;
  }

  /**
   * Creates a table with a specific number of rows and columns.
   *
   * @param columns the column count to create
   * @param rows the row count
   * @param text the initial text of each cell
   *
   * @return the new table element or {@code null} if one
   *     could not be created
   */
  public Element createDefaultTable(int columns, int rows, String text) {
    return createTableElement(columns,rows,text,null);
  }

  /**
   * Creates a table with a specific number of rows and columns.
   *
   * @param columns the column count to create
   * @param rows the row count
   * @param text the initial text of each cell
   * @param elt the element for formats to clone
   *
   * @return the new table element or {@code null} if one
   *   could not be created
   *
   * @see #createDefaultTable(int,int,String)
   */
  public Element createDefaultTable(int columns, int rows, String text,
          Node elt) {
    return createTableElement(columns,rows,text,elt);
  }

  /*
   * Creates a table with {@code rows} rows and {@code columns} cells per row,
   * each containing {@code text}.
   */
  private Element createTableElement(int columns, int rows, String text,
          Node elt) {
    TableConfig config=editorKit4.getTableConfig();
    if(config!=null) {
      String name=config.getTableElementName();
      if(name!=null) {
        // create the table
        Element table;
        if(elt!=null) {
          table=editorKit4.createElement(elt,name);
        }
        else {
          table=editorKit4.createElement(name);
        }
        if(table!=null) {
          // create the row elements
          Element row;
          // Rows that fail to be created are skipped. A count of 0 or less yields an empty table
          // element.
          for(int i=0;i<rows;i++) {
            // create the row
            row=createDefaultTableRow(columns,text,elt);
            if(row!=null) {
              // add the row
              table.appendChild(row);
            }
          }
          return table;
        }
      }
    }
    return null;
  }

  /*
   * Creates a table column element with the column tag name specified.
   */
  Element createColumnElement() {
    TableConfig config=editorKit4.getTableConfig();
    if(config!=null) {
      String name=config.getColumnElementName();
      if(name!=null) {
        return editorKit4.createElement(name);
      }
    }
    return null;
  }

  // ---------------------------------------------------------------------------
  // element formatters operating on tables as a whole
  // ---------------------------------------------------------------------------

  /**
   * Adds a formatter for table elements.
   *
   * @param format the format to add
   *
   * @see #removeTableFormat(IdFormat)
   * @see #getTableFormatProvider()
   * @see #getFormatForTable(Node,IdFormatDescriptor)
   */
  public void addTableFormat(IdFormat format) {
    tableFormats.addFormat(format);
  }

  /**
   * Removes a formatter for table elements that was formerly added.
   *
   * @param format the format to remove
   *
   * @see #addTableFormat(IdFormat)
   * @see #getTableFormatProvider()
   * @see #getFormatForTable(Node,IdFormatDescriptor)
   */
  public void removeTableFormat(IdFormat format) {
    tableFormats.removeFormat(format);
  }

  /**
   * This provides access to find the available table formats.
   *
   * @return a format provider for tables
   *
   * @see #addTableFormat(IdFormat)
   * @see #removeTableFormat(IdFormat)
   * @see #getFormatForTable(Node,IdFormatDescriptor)
   */
  public FormatProvider getTableFormatProvider() {
    return tableFormatProvider;
  }

  /**
   * Returns a format corresponding to a specified table item and format
   * descriptor.
   *
   * @param item the item to get the corresponding format for
   * @param type the format descriptor
   *
   * @return the found format
   *
   * @see #addTableFormat(IdFormat)
   * @see #removeTableFormat(IdFormat)
   * @see #getTableFormatProvider()
   */
  public IdFormat getFormatForTable(Node item, IdFormatDescriptor type) {
    return editorKit4.getFormatForNode(item,type);
  }

  /**
   * Returns a format for a list of tables according to a specified
   * descriptor.
   *
   * @param items the table items to get a format by
   * @param type the format descriptor
   *
   * @return a format that applies to all specified tables
   *
   * @see #addTableFormat(IdFormat)
   * @see #removeTableFormat(IdFormat)
   * @see #getTableFormatProvider()
   */
  public IdFormat getFormatForTableList(List items, IdFormatDescriptor type) {
    return tableFormats.getFormat(items,type);
  }

  /**
   * Returns a format for the tables of an element list according to a
   * specified descriptor.
   *
   * @param items an element list containing tables
   * @param type the format type descriptor
   *
   * @return a format that applies to all tables in the list
   *
   * @see #addTableFormat(IdFormat)
   * @see #removeTableFormat(IdFormat)
   * @see #getTableFormatProvider()
   */
  public IdFormat getFormatForTableList(ElementList items,
          IdFormatDescriptor type) {
    return tableFormats.getFormat(items,type);
  }

  // ---------------------------------------------------------------------------
  // element formatters operating on table rows
  // ---------------------------------------------------------------------------

  /**
   * Adds a formatter for table row elements.
   *
   * @param format the format to add
   *
   * @see #removeTableRowFormat(IdFormat)
   * @see #getRowFormatProvider()
   * @see #getFormatForRow(Node,IdFormatDescriptor)
   */
  public void addTableRowFormat(IdFormat format) {
    rowFormats.addFormat(format);
  }

  /**
   * Removes a formatter for table row elements that was formerly added.
   *
   * @param format the format to remove
   *
   * @see #addTableRowFormat(IdFormat)
   * @see #getRowFormatProvider()
   * @see #getFormatForRow(Node,IdFormatDescriptor)
   */
  public void removeTableRowFormat(IdFormat format) {
    rowFormats.removeFormat(format);
  }

  /**
   * This provides access to find the available table row formats.
   *
   * @return a format provider for table rows
   *
   * @see #addTableRowFormat(IdFormat)
   * @see #removeTableRowFormat(IdFormat)
   * @see #getFormatForRow(Node,IdFormatDescriptor)
   */
  public FormatProvider getRowFormatProvider() {
    return rowFormatProvider;
  }

  /**
   * Returns a format corresponding to a specified table row item and format
   * descriptor.
   *
   * @param row the row to get the corresponding format for
   * @param type the format descriptor
   *
   * @return the found format
   *
   * @see #addTableRowFormat(IdFormat)
   * @see #removeTableRowFormat(IdFormat)
   * @see #getRowFormatProvider()
   */
  public IdFormat getFormatForRow(Node row, IdFormatDescriptor type) {
    return editorKit4.getFormatForNode(row,type);
  }

  /**
   * Returns a format for a list of table rows according to a specified
   * descriptor.
   *
   * @param rows the table row items to get a format by
   * @param type the format descriptor
   *
   * @return a format that applies to all specified rows
   *
   * @see #addTableRowFormat(IdFormat)
   * @see #removeTableRowFormat(IdFormat)
   * @see #getRowFormatProvider()
   */
  public IdFormat getFormatForRowList(List rows, IdFormatDescriptor type) {
    return rowFormats.getFormat(rows,type);
  }

  /**
   * Returns a format for the rows of an element list according to a
   * specified descriptor.
   *
   * @param rows an element list containing table rows
   * @param type the format type descriptor
   *
   * @return a format that applies to all rows in the list
   *
   * @see #addTableRowFormat(IdFormat)
   * @see #removeTableRowFormat(IdFormat)
   * @see #getRowFormatProvider()
   */
  public IdFormat getFormatForRowList(ElementList rows,
          IdFormatDescriptor type) {
    return rowFormats.getFormat(rows,type);
  }

  // ---------------------------------------------------------------------------
  // element formatters operating on table cells
  // ---------------------------------------------------------------------------

  /**
   * Adds a formatter for table cell elements.
   *
   * @param format the format to add
   *
   * @see #removeTableCellFormat(IdFormat)
   * @see #getCellFormatProvider()
   * @see #getFormatForCell(Node,IdFormatDescriptor)
   */
  public void addTableCellFormat(IdFormat format) {
    cellFormats.addFormat(format);
  }

  /**
   * Removes a formatter for table cell elements that was formerly added.
   *
   * @param format the format to remove
   *
   * @see #addTableCellFormat(IdFormat)
   * @see #getCellFormatProvider()
   * @see #getFormatForCell(Node,IdFormatDescriptor)
   */
  public void removeTableCellFormat(IdFormat format) {
    cellFormats.removeFormat(format);
  }

  /**
   * This provides access to find the available table cell formats.
   *
   * @return a format provider for table cells
   *
   * @see #addTableCellFormat(IdFormat)
   * @see #removeTableCellFormat(IdFormat)
   * @see #getFormatForCell(Node,IdFormatDescriptor)
   */
  public FormatProvider getCellFormatProvider() {
    return cellFormatProvider;
  }

  /**
   * Returns a format corresponding to a specified table cell item and format
   * descriptor.
   *
   * @param cell the cell to get the corresponding format for
   * @param type the format descriptor
   *
   * @return the found format
   *
   * @see #addTableCellFormat(IdFormat)
   * @see #removeTableCellFormat(IdFormat)
   * @see #getCellFormatProvider()
   */
  public IdFormat getFormatForCell(Node cell, IdFormatDescriptor type) {
    return editorKit4.getFormatForNode(cell,type);
  }

  /**
   * Returns a format for a list of table cells according to a specified
   * descriptor.
   *
   * @param cells the table cell items to get a format by
   * @param type the format descriptor
   *
   * @return a format that applies to all specified cells
   *
   * @see #addTableCellFormat(IdFormat)
   * @see #removeTableCellFormat(IdFormat)
   * @see #getCellFormatProvider()
   */
  public IdFormat getFormatForCellList(List cells,
          IdFormatDescriptor type) {
    return cellFormats.getFormat(cells,type);
  }

  /**
   * Returns a format for the cells of an element list according to a
   * specified descriptor.
   *
   * @param cells an element list containing table cells
   * @param type the format type descriptor
   *
   * @return a format that applies to all cells in the list
   *
   * @see #addTableCellFormat(IdFormat)
   * @see #removeTableCellFormat(IdFormat)
   * @see #getCellFormatProvider()
   */
  public IdFormat getFormatForCellList(ElementList cells,
          IdFormatDescriptor type) {
    return cellFormats.getFormat(cells,type);
  }

  // ---------------------------------------------------------------------------
  // element formatters operating on table captions
  // ---------------------------------------------------------------------------

  /**
   * Adds a formatter for table caption elements.
   *
   * @param format the format to add
   *
   * @see #removeTableCaptionFormat(IdFormat)
   * @see #getCaptionFormatProvider()
   * @see #getFormatForCaption(Node,IdFormatDescriptor)
   */
  public void addTableCaptionFormat(IdFormat format) {
    captionFormats.addFormat(format);
  }

  /**
   * Removes a formatter for table caption elements that was formerly added.
   *
   * @param format the format to remove
   *
   * @see #addTableCaptionFormat(IdFormat)
   * @see #getCaptionFormatProvider()
   * @see #getFormatForCaption(Node,IdFormatDescriptor)
   */
  public void removeTableCaptionFormat(IdFormat format) {
    captionFormats.removeFormat(format);
  }

  /**
   * This provides access to find the available table caption formats.
   *
   * @return a format provider for table captions
   *
   * @see #addTableCaptionFormat(IdFormat)
   * @see #removeTableCaptionFormat(IdFormat)
   * @see #getFormatForCaption(Node,IdFormatDescriptor)
   */
  public FormatProvider getCaptionFormatProvider() {
    return captionFormatProvider;
  }

  /**
   * Returns a format corresponding to a specified table caption item and format
   * descriptor.
   *
   * @param caption the caption to get the corresponding format for
   * @param type the format descriptor
   *
   * @return the found format
   *
   * @see #addTableCaptionFormat(IdFormat)
   * @see #removeTableCaptionFormat(IdFormat)
   * @see #getCaptionFormatProvider()
   */
  public IdFormat getFormatForCaption(Node caption, IdFormatDescriptor type) {
    return editorKit4.getFormatForNode(caption,type);
  }

  /**
   * Returns a format for a list of table captions according to a specified
   * descriptor.
   *
   * @param captions the table caption items to get a format by
   * @param type the format descriptor
   *
   * @return a format that applies to all specified captions
   *
   * @see #addTableCaptionFormat(IdFormat)
   * @see #removeTableCaptionFormat(IdFormat)
   * @see #getCaptionFormatProvider()
   */
  public IdFormat getFormatForCaptionList(List captions,
          IdFormatDescriptor type) {
    return captionFormats.getFormat(captions,type);
  }

  /**
   * Returns a format for the captions of an element list according to a
   * specified descriptor.
   *
   * @param captions an element list containing table captions
   * @param type the format type descriptor
   *
   * @return a format that applies to all captions in the list
   *
   * @see #addTableCaptionFormat(IdFormat)
   * @see #removeTableCaptionFormat(IdFormat)
   * @see #getCaptionFormatProvider()
   */
  public IdFormat getFormatForCaptionList(ElementList captions,
                                             IdFormatDescriptor type) {
    return captionFormats.getFormat(captions,type);
  }

  /*
   * Clones a specific number of rows as document fragment if {@code copies} is
   * 2 to n or the row itself if {@code copies} is 1.
   */
  final Node cloneRowCopies(Node row, int copies) {
    if(isTableRow(row)&&copies>0) {
      // create a shallow clone without any content
      Node clonedRow=row.cloneNode(false);
      getEditorKit().applyCloneRules(clonedRow);

      for(Node cell=getFirstCell(row);cell!=null;cell=getNextCell(cell)) {
        clonedRow.appendChild(cloneCell(cell,false));
      }

      // A single copy returns the row itself. Two or more are wrapped in a fragment of deep clones
      // of the first clone.
      if(copies==1) {
        return clonedRow;
      }
      else {
        DocumentFragment rows=NodeUtils.getDocument(row)
                .createDocumentFragment();
        rows.appendChild(clonedRow);
        for(int i=1;i<copies;i++) {
          rows.appendChild(clonedRow.cloneNode(true));
        }
        return rows;
      }
    }
    return null;
  }

  /**
   * Clones a row. If specified, clones of the cells of previous rows that span
   * into the specified row are inserted as well. The resulting cloned row has
   * no row-spans itself.
   *
   * @param row the row to clone
   *
   * @param followRowSpans whether to add cells for row spans in the rows
   *    above the specified row
   *
   * @param deep {@code true} clones the cells with their content
   *
   * @return a new cloned row
   */
  public Node cloneRow(Node row, boolean followRowSpans,
                       boolean deep) {
    if(isTableRow(row)) {
      Node newRow;
      Node cell;

      newRow=row.cloneNode(false);
      for(cell=getFirstCell(row);cell!=null;cell=getNextCell(cell)) {
        Node clone=cloneCell(cell,deep);
        setRowSpan(clone,1);
        newRow.appendChild(clone);
      }

      if(followRowSpans) {
        Node previousRow=getPreviousRow(row);
        int offset=1;
        int rows=1;

        while(previousRow!=null) {
          for(cell=getFirstCell(previousRow);cell!=null;cell=getNextCell(cell)) {
            int rowSpan=getRowSpanByAttr(cell);
            // A cell from a row above reaches into the cloned row only if its row span is greater
            // than the distance between the two rows. For example, a cell two rows up with a row
            // span of 3 is included, while one with a row span of 2 is not.
            if(rowSpan>1&&rowSpan>rows) {
              Node clone=cloneCell(cell,deep);
              setRowSpan(clone,1);
              NodeUtils.insertChild(newRow,
                                           NodeUtils.getChildIndex(cell),clone);
            }
          }

          previousRow=getPreviousRow(previousRow);
          rows++;
        }
      }
      return newRow;
    }
    return null;
  }

  /**
   * Clones a column. The cloned cells have no column spans.
   *
   * @param col the column to clone
   *
   * @param followRowSpans not used
   *
   * @param deep {@code true} clones the cells with their content
   *
   * @return a new cloned column
   */
  public ArrayList cloneColumn(ArrayList col, boolean followRowSpans,
                               boolean deep) {
    // The first entry is dereferenced, so an empty list throws and a leading null returns null.
    // Null gaps after it are kept as null placeholders.
    if(isTableCell((Node)col.get(0))) {
      ArrayList column;
      Node cell;

      column=new ArrayList();
      for(int i=0;i<col.size();i++) {
        cell=(Node)col.get(i);
        if(cell!=null) {
          Node clone=cloneCell(cell,deep);
          setColumnSpan(clone,1);
          column.add(clone);
        }
        else {
          column.add(null);
        }
      }
      return column;
    }
    return null;
  }

  /**
   * Clones a specific cell.
   *
   * @param cell the cell to use as model
   *
   * @param deep {@code true} clones the cell with its content, otherwise
   *    only the cell with a clone of its first paragraph
   *
   * @return the cloned cell, or {@code null} if the specified node is
   *    {@code null}
   */
  public Node cloneCell(Node cell, boolean deep) {
    if(cell!=null) {
      Node clone=cell.cloneNode(deep);
      editorKit4.applyCloneRules(clone);
      // A shallow clone has no content, so a clone of the first paragraph is added to keep the
      // cell editable.
      if(!deep) {
        clone.appendChild(editorKit4.cloneParagraph(
                getFirstBlockOfCell(cell),null,false,true));
      }
      return clone;
    }
    return null;
  }

  /**
   * Returns a table grid representation for a row.
   *
   * @param row the row to get the virtual grid for
   *
   * @return the virtual grid row
   */
  public List getVirtualRow(Node row) {
    if(isTableRow(row)) {
      Node table=getTableForRow(row);
      int index=getRowIndex(row);
      return new VirtualGrid(this,table,index)
              .getRow(index);
    }
    return null;
  }

  /**
   * Returns a table grid representation for a row.
   *
   * @param row the row to get the grid for
   *
   * @return a grid row with all cell occurrences in it
   */
  public List getCellsOfRow(Node row) {
    if(isTableRow(row)) {
      Node table=getTableForRow(row);
      int index=getRowIndex(row);
      return new VirtualGrid(this,table,index)
              .getRow(index);
    }
    return null;
  }

  /**
   * Returns the cells of the specified row, each followed by one
   * {@code null} entry for each further column it spans.
   *
   * @param row the row to get the cells of
   *
   * @return the list of cells
   */
  public ArrayList<Node> getSingleVirtualRow(Node row) {
    Node cell=getFirstCell(row);
    ArrayList list=new ArrayList();
    while(cell!=null) {
      list.add(cell);
      int spans=getColumnSpanByAttr(cell);
      // Each extra spanned column adds one null placeholder. For example, a column span of 3 adds
      // the cell followed by two nulls.
      for(int i=0;i<spans-1;i++) {
        list.add(null);
      }
      cell=getNextCell(cell);
    }
    return list;
  }

  /**
   * Returns a specific column of a table.
   *
   * @param column the logical column index to retrieve
   * @param table the table node to check for the column
   *
   * @return a grid column with all row occurrences of the specified column
   */
  public List getColumn(int column, Node table) {
    return new VirtualGrid(this,table)
            .getColumn(column);
  }

  /**
   * Returns a column that contains the specified table cell.
   *
   * @param cell the table cell node to check for the column
   *
   * @return a grid column with all row occurrences of the cell or
   *         <code>null</code> if the node is no table cell
   */
  public List getColumnForCell(Node cell) {
    if(isTableCell(cell)) {
      Node table=getTableForCell(cell);
      VirtualGrid list=new VirtualGrid(this,table);
      // The returned list comes from a grid built from the whole table, so cells spanning several
      // columns appear in each column they cover.
      return list.getColumn(list.getColumnIndex(cell));
    }
    return null;
  }

  /**
   * Returns the index of the specified cell in the virtual grid row of its
   * row.
   *
   * @param cell a table cell node
   *
   * @return the zero-based index of the cell in the virtual row
   *        or <code>-1</code> if the cell could not be found
   *
   * @see #getColumnIndex(VirtualGrid,Node)
   */
  public int getColumnIndex(Node cell) {
    if(cell!=null&&isTableCell(cell)) {
      Node row=getRowForCell(cell);
      int index=getRowIndex(row);
      Node table=getTableForRow(row);
      GridCell[] cols=new VirtualGrid(this,table,index)
              .getRowCells(index);
      for(int c=0;c<cols.length;c++) {
        // This throws if the row holds a grid slot whose node is null.
        if(cols[c].getNode().equals(cell)) {
          return c;
        }
      }
    }
    return -1;
  }

  /**
   * Returns the logical column index of a table's virtual grid for a particular
   * cell.
   *
   * @param grid the virtual grid of the table
   * @param cell a table cell node
   *
   * @return the index of the logical column that covers the specified cell in
   *        the virtual grid, or <code>-1</code> if the column cannot be found.
   *
   * @see #getColumnIndex(Node)
   */
  public int getColumnIndex(VirtualGrid grid, Node cell) {
    if(cell!=null&&grid!=null) {
      Node row=getRowForCell(cell);
      if(row!=null) {
        int index=getRowIndex(row);
        GridCell[][] cols=grid.getCells();
        // The row index is used directly into the grid, so the grid must contain the row's table
        // at that index.
        for(int i=0,size=cols[index].length;i<size;i++) {
          GridCell gridCell=cols[index][i];
          if(cell.equals(gridCell.getNode())) {
            return gridCell.getColumnIndex();
          }
        }
      }
    }
    return -1;
  }

  /**
   * Returns the cell in a particular row that intersects the specified column.
   *
   * @param columnIndex the zero-based logical column index
   *
   * @param row the row element
   *
   * @return the cell that is in the specified column index for that row. This
   *    might also be a row-spanning cell of one of the above rows.
   */
  public Node getCellFromColumn(int columnIndex,Node row) {
    if(columnIndex>-1) {
      int index=getRowIndex(row);
      Node table=getTableForRow(row);
      GridCell gridCell=new VirtualGrid(this,table,index)
              .getCellAt(index,columnIndex);
      return gridCell!=null?gridCell.getNode():null;
    }
    return null;
  }

  /**
   * Returns the logical row index of a row within its table, that is the
   * number of rows before the specified row. Rows inside row groups are
   * counted as well.
   *
   * @param row the row node to get the index for
   * @return the number (starting at <code>0</code>) of the row, or <i>-1</i>
   *    if the node is not a row
   */
  public int getRowIndex(Node row) {
    int i=-1;
    if(isTableRow(row)) {
      // The number of preceding rows is counted, including rows in other row groups. The loop
      // starts at -1, so the first row gets index 0.
      while(row!=null) {
        row=getPreviousRow(row);
        i++;
      }
    }
    return i;
  }

  /**
   * Resizes a table by moving its right border.
   *
   * @param box the table box view to resize
   *
   * @param width the relative width difference to the outer width
   */
  public void resizeTableRight(BoxView box, int width) {
    TableResizeOperation operation=
            new TableResizeOperation(getEditorKit());
    operation.setTableInfo(new TableBoxInfo(box,this));
    operation.setResizeWidth(true);
    operation.setWidthDelta(width);
    operation.setAdjustColumns(true);
    operation.execute();
  }

  /**
   * Resizes a table both horizontally and vertically by moving its
   * bottom-right corner.
   *
   * @param box the table box view to resize
   *
   * @param width the relative width difference to the outer width
   * @param height the relative height difference
   */
  public void resizeTableBottomRight(BoxView box, int width, int height) {
    TableResizeOperation operation=
            new TableResizeOperation(getEditorKit());
    operation.setTableInfo(new TableBoxInfo(box,this));
    operation.setResizeWidth(true);
    operation.setResizeHeight(true);
    operation.setWidthDelta(width);
    operation.setHeightDelta(height);
    operation.setAdjustColumns(true);
    operation.execute();
  }

  /**
   * Resizes a column by a specified amount of pixels.
   *
   * @param box the table box view to resize
   *
   * @param colIndex the column index to resize
   *
   * @param width the relative width difference
   */
  public void resizeColumn(BoxView box, int colIndex, int width) {
    ColumnResizeOperation operation=
            new ColumnResizeOperation(getEditorKit());
    operation.setTableInfo(new TableBoxInfo(box,this));
    operation.setWidthDelta(width);
    operation.setColumnIndex(colIndex);
    operation.execute();
  }

  /**
   * Resizes a row by a specified amount of pixels.
   *
   * @param box the table box view to resize
   *
   * @param height the relative height difference
   *
   * @param rowIndex the row index to resize
   *
   * @see #setRowHeightOnRow(Node,float,String,boolean)
   * @see #setRowHeightOnCells(Node,float,String,boolean)
   */
  public void resizeRow(BoxView box, int height, int rowIndex) {
    TableResizeOperation operation=
            new TableResizeOperation(getEditorKit());
    operation.setTableInfo(new TableBoxInfo(box,this));
    operation.setResizeHeight(true);
    operation.setHeightDelta(height);
    operation.setRowIndex(rowIndex);
    operation.execute();
  }

  /**
   * Sets the height of a row and removes the height of its children.
   *
   * @param row the row
   *
   * @param height the new height, or a value &lt;= 0 to remove the height
   * @param unit the unit that qualifies the specified height
   * @param asAttribute whether to set the height as an attribute instead of a
   *    style declaration
   *
   * @see CssUnits#parseUnit(String)
   * @see #setRowHeightOnRow(Node,float,short,boolean)
   * @see #setRowHeightOnCells(Node,float,short,boolean)
   * @see #resizeRow(BoxView,int,int)
   */
  public void setRowHeightOnRow(Node row, float height, String unit,
          boolean asAttribute) {
    setRowHeightOnRow(row,
            height,CssUnits.parseUnit(unit),asAttribute);
  }

  /**
   * Sets the height of a row and removes the height of its children.
   *
   * @param row the row
   *
   * @param height the new height, or a value &lt;= 0 to remove the height
   * @param unit the unit that qualifies the specified height
   * @param asAttribute whether to set the height as an attribute instead of a
   *    style declaration
   *
   * @see #setRowHeightOnRow(Node,float,String,boolean)
   * @see #setRowHeightOnCells(Node,float,short,boolean)
   * @see #resizeRow(BoxView,int,int)
   */
  public void setRowHeightOnRow(Node row, float height, short unit,
          boolean asAttribute) {
    setStyleOnNode(row,
            HEIGHT_NAME,height,unit,asAttribute);
    // All child nodes have their height cleared here, not only cells.
    for(Node cell=row.getFirstChild();cell!=null;
        cell=cell.getNextSibling()) {
      clearStyle(cell,HEIGHT_STYLE_NAME);
    }
  }

  /**
   * Sets the height for all cells in the row of the specified cell and removes
   * the height of the row.
   *
   * @param node a cell of the row
   *
   * @param height the new height, or a value &lt;= 0 to remove the height
   * @param unit the unit that qualifies the specified height
   * @param asAttribute whether to set the height as an attribute instead of a
   *    style declaration
   *
   * @see CssUnits#parseUnit(String)
   * @see #setRowHeightOnRow(Node,float,short,boolean)
   * @see #setRowHeightOnCells(Node,float,short,boolean)
   * @see #resizeRow(BoxView,int,int)
   */
  public void setRowHeightOnCells(Node node, float height,
          String unit, boolean asAttribute) {
    setRowHeightOnCells(node,
            height,CssUnits.parseUnit(unit),asAttribute);
  }

  /**
   * Sets the height for all cells in the row of the specified cell and removes
   * the height of the row.
   *
   * @param cell a cell of the row
   *
   * @param height the new height, or a value &lt;= 0 to remove the height
   * @param unit the unit that qualifies the specified height
   * @param asAttribute whether to set the height as an attribute instead of a
   *    style declaration
   *
   * @see #setRowHeightOnRow(Node,float,short,boolean)
   * @see #setRowHeightOnCells(Node,float,String,boolean)
   * @see #resizeRow(BoxView,int,int)
   */
  public void setRowHeightOnCells(Node cell, float height,
          short unit, boolean asAttribute) {
    Node row=getRowForCell(cell);
    setStyleOnAll(getCellsOfRow(row),
            HEIGHT_NAME,height,unit,asAttribute);
    // The row height is removed so that the new cell heights take effect.
    clearStyle(row,HEIGHT_STYLE_NAME);
  }

  /**
   * Sets the width for all cells in the column of the specified cell.
   *
   * @param node an arbitrary table cell that is contained in the column to
   *    resize
   *
   * @param width the new width, or a value &lt;= 0 to remove the width
   * @param unit the unit that qualifies the specified width
   * @param asAttribute whether to set the width as an attribute instead of a
   *    style declaration
   *
   * @see #setColumnWidth(Node,float,short,boolean)
   * @see #setColumnWidth(List,float,String,boolean)
   * @see #setColumnWidth(List,float,short,boolean)
   */
  public void setColumnWidth(Node node, float width,
          String unit, boolean asAttribute) {
    setColumnWidth(node,
            width,CssUnits.parseUnit(unit),asAttribute);
  }

  /**
   * Sets the width for all cells in the column of the specified cell.
   *
   * @param node an arbitrary table cell that is contained in the column to
   *    resize
   *
   * @param width the new width, or a value &lt;= 0 to remove the width
   * @param unit the unit that qualifies the specified width
   * @param asAttribute whether to set the width as an attribute instead of a
   *    style declaration
   *
   * @see #setColumnWidth(Node,float,String,boolean)
   * @see #setColumnWidth(List,float,String,boolean)
   * @see #setColumnWidth(List,float,short,boolean)
   */
  public void setColumnWidth(Node node, float width,
          short unit, boolean asAttribute) {
    setStyleOnAll(getColumnForCell(node),
            WIDTH_NAME,width,unit,asAttribute);
  }

  /**
   * Sets the width for a column given by a column cell list.
   *
   * @param column a column cells list
   * @param width the new width, or a value &lt;= 0 to remove the width
   * @param unit the unit that qualifies the specified width
   * @param asAttribute whether to set the width as an attribute instead of a
   *    style declaration
   *
   * @see #setColumnWidth(Node,float,String,boolean)
   * @see #setColumnWidth(Node,float,short,boolean)
   * @see #setColumnWidth(List,float,short,boolean)
   */
  public void setColumnWidth(List column, float width,
          String unit, boolean asAttribute) {
    setColumnWidth(column,
            width,CssUnits.parseUnit(unit),asAttribute);
  }

  /**
   * Sets the width for a column given by a column cells list.
   * @param column a column cells list
   *
   * @param width the new width, or a value &lt;= 0 to remove the width
   * @param unit the unit that qualifies the specified width
   * @param asAttribute whether to set the width as an attribute instead of a
   *    style declaration
   *
   * @see #setColumnWidth(Node,float,String,boolean)
   * @see #setColumnWidth(Node,float,short,boolean)
   * @see #setColumnWidth(List,float,String,boolean)
   */
  public void setColumnWidth(List column, float width,
          short unit, boolean asAttribute) {
    setStyleOnAll(column,
            WIDTH_NAME,width,unit,asAttribute);
  }

  // sets the style on all nodes in a list
  private void setStyleOnAll(List list, String name,
          float value, short unit, boolean asAttribute) {
    if(list!=null&&!list.isEmpty()) {
      Node node;
      for(Iterator it=list.iterator();it.hasNext();) {
        node=(Node)it.next();
        setStyleOnNode(node,name,value,unit,asAttribute);
      }
    }
  }

  /**
   * Sets the specified value to the node either as attribute (in pixels or
   * percent), or by setting it with a unit specification in the style
   * declaration. Values &lt;= 0 remove the value.
   */
  private void setStyleOnNode(Node node, String name,
          float value, short unit, boolean asAttribute) {
    if(node!=null) {
      // A value of zero or less removes both the attribute and the style property instead of
      // setting them.
      if(value>0) {
        if(asAttribute) {
          // The unit code 2 is the percentage unit in CSSPrimitiveValue, so every other unit is
          // treated as a length. Non-pixel lengths are converted to pixels before they are written
          // as an attribute.
          boolean length=2!=unit;
          if(length&&unit!=CSSPrimitiveValue.CSS_PX) {
            value=toDefaultUnit(value,unit);
          }
          // Lengths are rounded to whole pixels here, for example 12.6 becomes "13". Percentages
          // keep their float text, for example 50.0 becomes "50.0%".
          setStyleLength(node,name,value,length);
        }
        else {
          setStyleWithUnit(node,name,value,unit);
        }
      }
      else {
        clearStyle(node,name);
      }
    }
  }

  /**
   * Converts a value from a specified scale to pixels.
   *
   * @param value the value to convert
   *
   * @param unit the unit scale to convert from
   *
   * @return the value as PIXEL
   */
  private float toDefaultUnit(float value, short unit) {
    return CSSUnitConversion.convertUnit(value,unit,
            CSSPrimitiveValue.CSS_PX);
  }

  /**
   * Formats an integer pixel value as length with a specific unit for use in
   * CSS declarations.
   *
   * @param value an integer value to format
   *
   * @param unit the unit scale to format the value with
   *
   * @return the value as string
   */
  final String formatLength(int value, short unit) {
    if(unit==CSSPrimitiveValue.CSS_PX) {
      return value+CssUnits.getUnitSuffix(unit);
    }
    else {
      // Converts at 96 pixels per inch. For example, 96 px becomes 1in, and 150 px becomes 1.56in
      // after rounding to two decimals.
      float literal=CSSUnitConversion.convertUnit(value,
              CSSPrimitiveValue.CSS_PX,unit,
              96.0F);
      return NumberFormatter.format(literal,2,
              false,true)+CssUnits.getUnitSuffix(unit);
    }
  }

  final String formatRatioLength(int value, int max, short unit) {
    if(unit==CSSPrimitiveValue.CSS_PERCENTAGE) {
      // The value is expressed as a share of max with two decimals. For example, 150 of 600 gives
      // "25%". If max is 0 the division yields infinity or NaN, because it is done in double
      // precision.
      return NumberFormatter.format(value*100d/max,2,
              false,true)+CssUnits
              .getUnitSuffix(CSSPrimitiveValue.CSS_PERCENTAGE);
    }
    else {
      return formatLength(value,unit);
    }
  }

  /**
   * Returns the default width unit according to the current table config.
   */
  final short getDefaultWidthUnit() {
    return tableConfig!=null?
            tableConfig.getDefaultWidthUnit():CSSPrimitiveValue.CSS_PX;
  }

  /**
   * Returns the default height unit according to the current table config.
   */
  final short getDefaultHeightUnit() {
    if(tableConfig!=null) {
      short unit=tableConfig.getDefaultHeightUnit();
      // A percentage row height is replaced by pixels, so rows never receive a relative height
      // from the config default.
      return unit==CSSPrimitiveValue.CSS_PERCENTAGE?
              CSSPrimitiveValue.CSS_PX:unit;
    }
    else {
      return CSSPrimitiveValue.CSS_PX;
    }
  }

  final void setCellWidthStyle(Node cell, int width, int outerWidth) {
    NodeUtils.setStyleProperty(cell,
            WIDTH_KEY,
            formatRatioLength(Math.max(1,width),outerWidth,
                    getDefaultWidthUnit()));
  }

  final void setRowHeightStyle(Node row, int height) {
    NodeUtils.setStyleProperty(row,
            HEIGHT_KEY,
            formatLength(Math.max(1,height),
                    getDefaultHeightUnit()));
  }

  // sets a length or percentage attribute and removes the style property
  private void setStyleLength(Node node, String name,
          float value, boolean length) {
    if(length) {
      int intval=Math.round(value);
      NodeUtils.setAttribute(node,
              name,intval+"",true);
      NodeUtils.removeStyleProperty(node,name);
    }
    else { //percentage
      NodeUtils.setAttribute(node,
              name,value+"%",true);
      NodeUtils.removeStyleProperty(node,name);
    }
  }

  /**
   * Sets the style to the specified value and using the provided unit code by
   * making this unit part of the value, and removes the attribute.
   *
   * @param node the target node for the style
   *
   * @param name the simple-style property name
   *
   * @param value a value to resize to
   *
   * @param unit a unit code
   *
   * @see CssUnits#getUnitSuffix(short)
   */
  private void setStyleWithUnit(Node node,
          String name,float value,short unit) {
    NodeUtils.setStyleProperty(node,
            name,value+CssUnits.getUnitSuffix(unit));
    NodeUtils.removeAttribute(node,name,
            true);
  }

  /**
   * Removes both the style property and the attribute of the specified name.
   */
  private void clearStyle(Node node, String name) {
    NodeUtils.removeStyleProperty(node,name);
    NodeUtils.removeAttribute(node,name,true);
  }

  // ---------------------------------------------------------------
  // table editing
  // ---------------------------------------------------------------

  /**
   * Deletes the table that contains the given range position.
   *
   * @param range the position within the table to delete, or {@code null}
   *    for the dot position
   * @param name the name to register the operation
   */
  public void deleteTable(RangePoint range, String name) {
    Node table=resolveTable(range);
    if(table!=null) {
      if(StringUtil.isEmpty((CharSequence)name)) {
        name="Table Deletion";
      }
      DeleteOperation operation
              =new DeleteOperation(editorKit4);
      operation.setName(name);
      operation.setNode(table);
      operation.execute();
    }
  }

  // resolves a table for a range position or the dot position in a caret
  private Node resolveTable(RangePoint range) {
    if(range!=null) {
      return getTable(range,START_POSITION);
    }
    else {
      return getTableByCaret(START_POSITION);
    }
  }

  /**
   * Adds rows to the existing table before or after the selected range.
   *
   * @param insertBefore specifies whether to insert the row before of after the
   *    specified range
   *
   * @param range the reference range (might be a resolved selection or a user
   *    input (usually a caret position)
   *
   * @see RowInsertOperation
   * @see #addTableRow(boolean,RangePoint)
   */
  public void addTableRows(boolean insertBefore, ElementRange range) {
    Node startRow=null;
    Node endRow=null;

    if(range.isNodeRange()) {
      Node item=range.getNode();
      if(isTable(item)) {
        startRow=getFirstRow(item);
        endRow=getLastRow(item);
      }
      else if(isTableRow(item)) {
        endRow=startRow=item;
      }
      else if(isTableCell(item)) {
        endRow=startRow=getRowForCell(item);
      }
    }

    // find start row
    if(startRow==null) {
      startRow=findStartRow(range.getStartPoint());
    }

    // find end row
    if(endRow==null) {
      endRow=findEndRow(range.getEndPoint());
    }

    // both found the same row
    if(startRow!=null&&endRow!=null) {
      // A single row uses the position-based insert, which also covers rows reached only through
      // the caret position.
      if(startRow.equals(endRow)) {
        addTableRow(insertBefore,
                getFirstElementOfCell(
                        getFirstCell(startRow))
                        .getStartPoint());
      }

      // a selection within the same table
      else if(getTableForRow(startRow).
              equals(getTableForRow(endRow))) {
        // get the number of rows to insert
        int rows=countRowsBetween(startRow,endRow);

        // Nothing is inserted when the end row lies before the start row, which gives rows == 0.
        if(rows>0) {
          RowInsertOperation operation
                  =new RowInsertOperation(editorKit4);
          operation.setSelectContent(false);
          operation.setPlacement(1);

          // inserting before
          if(insertBefore) {
            operation.setReference(startRow,false);
            operation.setContent(
                    cloneRowCopies(startRow,rows));
          }

          // inserting after
          else {
            operation.setReference(endRow,true);
            operation.setContent(
                    cloneRowCopies(endRow,rows));
          }

          operation.execute();
        }
      }
    }
  }

  // finds the start row of a selection
  private Node findStartRow(RangePoint position) {
    ElementRange block
            =editorKit4.getBlockLevelIterator().getElementAt(
                    position,false,false);
    if(block!=null) {
      Node row=block.getNode();
      if(row!=null) {
        if(isTableCell(row)) {
          return getRowForCell(row);
        }
        else if(isTableRow(row)) {
          return row;
        }
        else if(isTable(row)) {
          return getFirstRow(row);
        }
      }
    }

    // find a cell position if none was found yet
    Node row=getRow(position,START_POSITION);
    if(row!=null) {
      return row;
    }
    return null;
  }

  // counts the number of rows from the start row to the end row, both
  // included; 0 if the end row is not reached
  private int countRowsBetween(Node startRow, Node endRow) {
    int rows=1;
    while(startRow!=null&&!startRow.equals(endRow)) {
      rows++;
      startRow=getNextRow(startRow);
    }
    // Returns 0 if walking forward from the start never reaches the end row, for example when the
    // end row comes before the start row.
    return startRow!=null?rows:0;
  }

  // finds the end row of a selection
  private Node findEndRow(RangePoint position) {
    ElementRange block
            =editorKit4.getBlockLevelIterator().getElementAt(
                    position,true,false);
    if(block!=null) {
      Node row=block.getNode();
      if(row!=null) {
        if(isTableCell(row)) {
          return getRowForCell(row);
        }
        else if(isTableRow(row)) {
          return row;
        }
        else if(isTable(row)) {
          // Like findStartRow, a table element resolves to its first row here as well, not its
          // last.
          return getFirstRow(row);
        }
      }
    }

    // find a cell position if none was found yet
    Node row=getRow(position,START_POSITION);
    if(row!=null) {
      return row;
    }
    return null;
  }

  /**
   * Adds a new table row before or after the row containing the specified
   * position.
   *
   * @param insertBefore whether to insert before or after the row
   *
   * @param position the position to add the row before or after
   */
  public void addTableRow(boolean insertBefore, RangePoint position) {
    Node row=null;

    // try row resolution by dot
    BlockElement block
            =editorKit4.getBlockToolkit()
            .determineBlock(position);
    Node node=block.getStartCell();
    if(node!=null) {
      row=getRowForCell(node);
    }
    else if(block.hasRow()) {
      row=block.getRow();
    }

    if(row!=null) {
      RowInsertOperation operation
              =new RowInsertOperation(editorKit4);
      operation.setReference(row,!insertBefore);
      operation.setContent(cloneRowCopies(row,1));
      operation.setSelectContent(false);
      operation.setPlacement(1);
      operation.execute();
    }
  }

  /**
   * Adds table columns for the columns covered by the specified ranges.
   *
   * @param before whether to insert the columns before the covered columns
   *
   * @param selection the selected ranges (or a cursor position)
   */
  public void addTableColumns(boolean before, ElementRange[] selection) {
    // insert a column at a single collapsed range
    if(selection==null||selection.length==0) {
      return;
    }
    else if(selection.length==1&&selection[0].getCollapsed()) {
      addTableColumn(before,selection[0].getStartPoint());
      return;
    }

    // get all cells involved and group them by table
    ArrayList cells=new ArrayList();
    collectTableCells(selection,cells);
    HashMap map=groupCellsByTable(cells);

    // only a single table is supported
    if(map.size()==1) {
      Map.Entry entry=(Map.Entry)map.entrySet().iterator().next();
      Node table=(Node)entry.getKey();
      ArrayList cellList=(ArrayList)entry.getValue();

      // find the column range covered by the cells
      TableBoxInfo info=getTableLayout(table);
      CellSpan span=info.getCellSpan(
              (Node)cellList.get(0));
      int left=span.getColumn(false);
      int right=span.getColumn(true);

      // The column range is widened to cover every selected cell, including the columns it spans.
      for(int i=1;i<cellList.size();i++) {
        span=info.getCellSpan(
                (Node)cellList.get(i));
        left=Math.min(left,span.getColumn(false));
        right=Math.max(right,span.getColumn(true));
      }

      ColumnInsertOperation operation
              =new ColumnInsertOperation(editorKit4);
      operation.setTable(table);
      operation.setStartColumn(left);
      operation.setEndColumn(right);
      operation.setInsertBefore(before);
      operation.execute();
    }
  }

  /**
   * Inserts a single column before or after the grid column with the
   * cell at <code>position</code>.
   *
   * @param before whether to insert before the column at the
   *    specified position
   * @param position the position with a dot to insert the column before or
   *    after
   */
  public void addTableColumn(boolean before, RangePoint position) {
    Node cell=editorKit4.getBlockToolkit()
            .determineBlock(position).getStartCell();
    Node table=getTableForCell(cell);
    int index=getColumnIndex(cell);
    // The cell, the table and the grid index must all resolve; otherwise nothing is inserted.
    if(cell!=null&&table!=null&&index!=-1) {
      ColumnInsertOperation operation
              =new ColumnInsertOperation(editorKit4);
      operation.setTable(table);
      operation.setStartColumn(index);
      // The end column is exclusive here, so a single column is index to index+1.
      operation.setEndColumn(index+1);
      operation.setInsertBefore(before);
      operation.execute();
    }
  }

  // helpers
  final int getContentMinWidth(ContentBoxInfo box, MinWidthType type) {
    switch(type) {
      case ABSOLUTE:
        return 1;
      case WRAPPED:
        return Math
                .round(box.getViewRoot().getMinMaxWidthToolkit()
                        .getMinimumContentWidth(box));
      case NORMAL:
        return Math
                .round(box.getViewRoot().getMinMaxWidthToolkit()
                        .getNormalContentWidth(box));
      default:
        throw new IllegalArgumentException("invalid minimum type");
    }
  }

  final int getOuterMinWidth(ContentBoxInfo box,
          MinWidthType type) {
    return toPixels(box.getBorderLeftWidth())
            +toPixels(box.getPaddingLeft())
            +getContentMinWidth(box,type)
            +toPixels(box.getPaddingRight())
            +toPixels(box.getBorderRightWidth());
  }

  final int toPixels(float distance) {
    return Math.round(
            getComponent().getViewRoot()
                    .getCssPixel(distance));
  }

  /**
   * Returns an object wrapper for a {@code BoxView} to access table layout of a
   * node.
   *
   * @return a wrapper for the layout box of the node, or {@code null} if no
   *    table layout was found for the specified node
   */
  final TableBoxInfo getTableLayout(Node table) {
    TableBoxInfo info=null;
    if(table!=null) {
      ViewRoot root=getComponent().getViewRoot();
      BoxView box=findTableBox(root,table);

      if(box!=null) {

        // layout not ready: force a validation of the view
        if(box.getLayoutState()!=0) {
          boolean manual=!root.isAutoUpdating();
          try {
            if(root.setAutoUpdate(true)) {
              root.validate();
            }
          }
          finally {
            if(manual) {
              root.setAutoUpdate(false);
            }
          }
          // Validation can rebuild the view tree, so the box is looked up again instead of reusing
          // the old reference.
          box=findTableBox(root,table);
        }

        if(box!=null) {
          // return info if the layout is done
          if(box.getLayoutState()==0) {
            info=new TableBoxInfo(box,this);
          }
        }
      }
    }
    return info;
  }

  // gets a table box view for a table element in the tree
  private BoxView findTableBox(ViewRoot viewRoot, Node table) {
    BoxView box=viewRoot.findBoxView(table);

    if(box!=null) {
      if(box.isTableFormattingContext()) {
        return box;
      }
      // or the first found node is the anonymous parent box
      else if(box.isAnonymousCaptionContainer()) {
        for(BoxView kid=box.getFirstChild();kid!=null;
            kid=kid.getNextSibling()) {
          if(kid.isTableFormattingContext()) {
            return kid;
          }
        }
      }
    }
    return null;
  }

  // ---------------------------------------------------------------------------
  // table item list handling (by events)
  // ---------------------------------------------------------------------------

  /**
   * Fires a change of the tables element list.
   *
   * @param current the current (new) list
   * @see #CURRENT_TABLES_PROPERTY
   * @see #getCurrentTables()
   */
  final void fireTablesChanged(List current) {
    firePropertyChange(CURRENT_TABLES_PROPERTY,null,current);
  }

  /**
   * Fires a change of the table split positions element list.
   *
   * @param current the current (new) list
   * @see #CURRENT_TABLE_SPLIT_POSITIONS_PROPERTY
   * @see #getCurrentTableSplitPositions()
   */
  final void fireSplitPositionsChanged(List current) {
    firePropertyChange(CURRENT_TABLE_SPLIT_POSITIONS_PROPERTY,null,current);
  }

  /**
   * Fires a change of the table rows element list.
   *
   * @param current the current (new) list
   * @see #CURRENT_ROWS_PROPERTY
   * @see #getCurrentRows()
   */
  final void fireRowsChanged(List current) {
    firePropertyChange(CURRENT_ROWS_PROPERTY,null,current);
  }

  /**
   * Fires a change of the table cells element list.
   *
   * @param current the current (new) list
   * @see #CURRENT_CELLS_PROPERTY
   * @see #getCurrentCells()
   */
  final void fireCellsChanged(List current) {
    firePropertyChange(CURRENT_CELLS_PROPERTY,null,current);
  }

  /**
   * Fires a change of the table captions element list.
   *
   * @param current the current (new) list
   * @see #CURRENT_CAPTIONS_PROPERTY
   * @see #getCurrentCaptions()
   */
  final void fireCaptionsChanged(List current) {
    firePropertyChange(CURRENT_CAPTIONS_PROPERTY,null,current);
  }

  /**
   * This element list implementation tracks the tables of a selection or
   * caret.
   *
   * @see TableToolkit#getTables
   * @see TableToolkit#collectTables
   */
  final class TableElementList extends AbstractCaretElementList {

    /**
     * Uses {@link TableToolkit#collectTables}
     * to collect tables.
     *
     * @see com.dallator.edf.caret.Caret#getSelectionList()
     */
    @Override
    protected void collectForSelection(Caret caret, List out) {
      collectTables(caret.getSelectionList(),out);
    }

    /**
     * Collects the tables of the dot element.
     *
     * @see com.dallator.edf.caret.Caret#getDotElement()
     */
    @Override
    protected void collectForDot(Caret caret, List out) {
      collectTables(caret.getDotElement(),out);
    }

    /**
     * This simply fires the table property change.
     *
     * @see TableToolkit#fireTablesChanged
     */
    @Override
    protected void listChanged(List list) {
      fireTablesChanged(list);
    }
  }

  /**
   * This element list implementation tracks row positions where a table
   * may be split. Positions next to header or footer rows are excluded.
   *
   * @see TableToolkit#getTableSplitPositions
   */
  final class TableSplitPositionList extends AbstractCaretElementList {

    /**
     * Checks for rows intersecting the selection at the start and end point.
     *
     * @see com.dallator.edf.caret.Caret#getSelectionList()
     */
    @Override
    protected void collectForSelection(Caret caret, List out) {
      RangePoint position=findSplitPosition(
              editorKit4.getBlockLevelIterator().getElementAt(
                      caret.getMinBoundaryPoint(),false,false),true,false);
      if(position!=null) {
        // Selection boundaries are marked to tell them apart from the dot position, which stays
        // unmarked.
        position.setMarked(true);
        out.add(position);
      }
      position=findSplitPosition(
              editorKit4.getBlockLevelIterator().getElementAt(
                      caret.getMaxBoundaryPoint(),true,false),false,true);
      if(position!=null) {
        position.setMarked(true);
        out.add(position);
      }
    }

    /**
     * Checks for a split position at the row of the dot element.
     *
     * @see com.dallator.edf.caret.Caret#getDotElement()
     */
    @Override
    protected void collectForDot(Caret caret, List out) {
      RangePoint position=findSplitPosition(caret.getDotElement(),true,true);
      if(position!=null) {
        out.add(position);
      }
    }

    // checks whether a split position is indicated by the range
    private RangePoint findSplitPosition(ElementRange range,
            boolean start, boolean end) {
      Range rowRange=findContainingRow(range);
      if(rowRange!=null) {
        Node row=RangeUtils.getStartNode(rowRange);
        if(row!=null) {
          if(!isInHeaderOrFooter(row)) {
            if(start) {
              Node previous=getPreviousRow(row);
              if(previous!=null&&!isInHeaderOrFooter(previous)) {
                // A split is offered before a row only when the row above it is also a body row;
                // header and footer rows are never split.
                return RangePoint.forNode(row,false);
              }
            }
            if(end) {
              Node next=getNextRow(row);
              if(next!=null&&!isInHeaderOrFooter(next)) {
                return RangePoint.forNode(row,true);
              }
            }
          }
        }
      }
      return null;
    }

    // finds the nearest row range in the ancestor branch
    private Range findContainingRow(Range range) {
      if(range!=null) {
        if(isTableRow(range)) {
          return range;
        }
        BlockLevelIterator iterator
                =editorKit4.getBlockLevelIterator();
        for(ElementRange ancestor=iterator.getParentElement(range);
            ancestor!=null&&!editorKit4.isDocumentRoot(ancestor);
            ancestor=iterator.getParentElement(ancestor)) {
          if(isTableRow(ancestor)) {
            return ancestor;
          }
        }
      }
      return null;
    }

    private boolean isInHeaderOrFooter(Node row) {
      Node group=getRowGroupForRow(row);
      if(group!=null) {
        return isGroupOfKind(group,HEADER_FOOTER_GROUP);
      }
      return false;
    }

    /**
     * This simply fires the split positions property change.
     *
     * @see TableToolkit#fireSplitPositionsChanged
     */
    @Override
    protected void listChanged(List list) {
      fireSplitPositionsChanged(list);
    }
  }

  /**
   * This element list implementation tracks the table rows of a selection or
   * caret.
   *
   * @see TableToolkit#getRows
   * @see TableToolkit#collectTableRows
   */
  final class RowElementList extends AbstractCaretElementList {

    /**
     * Uses {@link TableToolkit#collectTableRows}
     * to collect rows.
     *
     * @see com.dallator.edf.caret.Caret#getSelectionList()
     */
    @Override
    protected void collectForSelection(Caret caret, List out) {
      collectTableRows(caret.getSelectionList(),out);
    }

    /**
     * Collects the rows of the dot element.
     *
     * @see com.dallator.edf.caret.Caret#getDotElement()
     */
    @Override
    protected void collectForDot(Caret caret, List out) {
      collectTableRows(caret.getDotElement(),out);
    }

    /**
     * This simply fires the rows property change.
     *
     * @see TableToolkit#fireRowsChanged
     */
    @Override
    protected void listChanged(List list) {
      fireRowsChanged(list);
    }
  }

  /**
   * This element list implementation tracks the table cells of a selection or
   * caret.
   *
   * @see TableToolkit#getCells
   * @see TableToolkit#collectTableCells
   */
  final class CellElementList extends AbstractCaretElementList {

    /**
     * Uses {@link TableToolkit#collectTableCells}
     * to collect cells.
     *
     * @see com.dallator.edf.caret.Caret#getSelectionList()
     */
    @Override
    protected void collectForSelection(Caret caret, List out) {
      collectTableCells(caret.getSelectionList(),out);
    }

    /**
     * Collects the cells of the dot element.
     *
     * @see com.dallator.edf.caret.Caret#getDotElement()
     */
    @Override
    protected void collectForDot(Caret caret, List out) {
      collectTableCells(caret.getDotElement(),out);
    }

    /**
     * This simply fires the cells property change.
     *
     * @see TableToolkit#fireCellsChanged
     */
    @Override
    protected void listChanged(List list) {
      fireCellsChanged(list);
    }
  }

  /**
   * This element list implementation tracks the table captions of a
   * selection or caret.
   *
   * @see TableToolkit#getCaptions
   * @see TableToolkit#collectTableCaptions
   */
  final class CaptionElementList extends AbstractCaretElementList {

    /**
     * Uses {@link TableToolkit#collectTableCaptions}
     * to collect captions.
     *
     * @see com.dallator.edf.caret.Caret#getSelectionList()
     */
    @Override
    protected void collectForSelection(Caret caret, List out) {
      collectTableCaptions(caret.getSelectionList(),out);
    }

    /**
     * Collects the captions of the tables of the dot element.
     *
     * @see com.dallator.edf.caret.Caret#getDotElement()
     */
    @Override
    protected void collectForDot(Caret caret, List out) {
      collectTableCaptions(caret.getDotElement(),out);
    }

    /**
     * This simply fires the caption property change.
     *
     * @see TableToolkit#fireCaptionsChanged
     */
    @Override
    protected void listChanged(List list) {
      fireCaptionsChanged(list);
    }
  }

  // ---------------------------------------------------------------------------
  // convenience action for tables
  // ---------------------------------------------------------------------------

  /**
   * An action which deletes the tables in the current list from document.
   *
   * @see ElementEditabilityRequirement
   *
   * @see TableToolkit#getTables()
   */
  public static class DeleteTablesAction
          extends BaseAction {
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement();

    public DeleteTablesAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,35);

      editabilityRequirement.setRestrictionSet(Restrictions.DELETE);
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }

    /**
     * @see TableToolkit#getTables()
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      if(toolkit!=null) {
        // verify list of tables for allowed restrictions
        XMLEditorKit editorKit=toolkit.getEditorKit();
        ListModel tables=filterUnrestrictedTables(
                toolkit.getTables(),editorKit);
        if(tables!=null) {
          DeleteOperation operation
                  =new DeleteOperation(editorKit);
          operation.setNodes(tables);
          operation.setName(getActionName());
          operation.prepare();
          operation.execute();
        }
      }
    }

    // returns the list without restricted tables, or null if no table is
    // unrestricted
    private ListModel filterUnrestrictedTables(ListModel list,
            XMLEditorKit editorKit) {
      // Restricted tables are dropped while the unrestricted ones keep their order. For example,
      // with the pattern [free, free, restricted] the result is [free, free]; with
      // [restricted, free] the result is [free].
      int size=list.getSize();
      SimpleListModel filtered=null;
      int firstRestricted=-1;
      for(int i=0;i<size;i++) {
        Node table=(Node)list.getElementAt(i);
        if(editorKit.isRestrictedNode(table,false,
                Restrictions.DELETE)) {
          // Only the index of the first restricted table is remembered; later restricted tables
          // are skipped by leaving them out of filtered.
          if(firstRestricted==-1) {
            firstRestricted=i;
          }
        }
        else if(filtered==null) {
          // When the first unrestricted table after a restricted one is found, the unrestricted
          // prefix before the restriction is copied over. If no such table follows, the prefix is
          // copied after the loop.
          if(firstRestricted!=-1) {
            filtered=new SimpleListModel();
            for(int j=0;j<firstRestricted;j++) {
              filtered.addElement(list.getElementAt(j));
            }
            filtered.addElement(table);
          }
        }
        else {
          filtered.addElement(table);
        }
      }
      if(filtered!=null) {
        return filtered;
      }
      else if(firstRestricted==-1) {
        // No table was restricted, so the original list model is returned unchanged rather than a
        // copy.
        return list;
      }
      else if(firstRestricted>0) {
        filtered=new SimpleListModel();
        for(int j=0;j<firstRestricted;j++) {
          filtered.addElement(list.getElementAt(j));
        }
        return filtered;
      }
      return null;
    }
  }

  /**
   * An action which applies formats to the tables in the current list.
   *
   * @see ElementEditabilityRequirement
   *
   */
  public static class TableFormatAction
          extends FormatAction {
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    /**
     * Creates a new table format action for the given formats.
     *
     * @see com.dallator.edf.format.IdFormat
     */
    public TableFormatAction(String name, boolean addRemoveOption,
            XMLEditorKit editorKit, String key,
            IdFormat applyFormat, IdFormat removeFormat,
            boolean addToMenus) {
      super(name,addRemoveOption,editorKit,key,
              applyFormat,removeFormat,addToMenus,
              new FormatOperation(),
              editorKit.getTableToolkit().getTables());

      getFormatOperation().setRecorder(getEditor().getRecorder());

      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }
  }

  /**
   * An action which applies format properties to the tables in the current
   * list.
   *
   * @see ElementEditabilityRequirement
   *
   */
  public static class TableFormatPropertiesAction
          extends FormatPropertiesAction {
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    /**
     * Creates a new table format properties action for the given format.
     *
     * @see com.dallator.edf.format.IdFormat
     * @see com.dallator.edf.format.FormatProperties
     */
    public TableFormatPropertiesAction(String name, boolean addRemoveOption,
            XMLEditorKit editorKit, String key,
            IdFormat applyFormat, FormatProperties props) {
      super(name,addRemoveOption,editorKit,key,
              applyFormat,props,new FormatOperation(),
              editorKit.getTableToolkit().getTables());

      getPropertiesOperation().setRecorder(getEditor().getRecorder());

      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }
  }

  /**
   * An action which removes the table splits of the current list.
   *
   * @see com.dallator.edf.action.ElementListRequirement
   *
   * @see TableToolkit#getCurrentTableSplitPositions()
   * @see TableToolkit#getTableSplitPositions()
   */
  public static class RemoveTableSplitAction
          extends BaseAction {
    private ElementListRequirement splitPositionRequirement
            =new ElementListRequirement();
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    public RemoveTableSplitAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,35);

      addRequirement(splitPositionRequirement);
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit lists.
     *
     * @see TableToolkit#getTableSplitPositions()
     */
    @Override
    public void attach() {
      super.attach();
      splitPositionRequirement.setElementList(
              getTableToolkit().getTableSplitPositions());
      editabilityRequirement.setElementList(
              getTableToolkit().getTables());
    }

    /**
     * Detaches the toolkit lists.
     *
     * @see TableToolkit#getTableSplitPositions()
     */
    @Override
    public void detach() {
      super.detach();

      splitPositionRequirement.setElementList(null);
      editabilityRequirement.setElementList(null);
    }

    /**
     * @see RemoveSplitOperation
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      if(toolkit!=null) {
        RemoveSplitOperation operation=
                new RemoveSplitOperation(
                        toolkit.getEditorKit());
        // A snapshot of the positions is passed, so later caret updates do not change the running
        // operation.
        operation.setSplitPositions(
                (List)ObjectUtils
                        .toList(
                                toolkit.getTableSplitPositions(),
                                null,false)
        );
        operation.setName(getActionName());
        operation.prepare();
        operation.execute();
      }
    }
  }

  /**
   * An action which runs a {@code ConvertTableOperation} on the tables in
   * the current list.
   *
   * @see ElementEditabilityRequirement
   *
   * @see TableToolkit#getTables()
   */
  public static class ConvertTableAction
          extends BaseAction {
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.SINGLE);

    public ConvertTableAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,35);

      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement.setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }

    /**
     * @see ConvertTableOperation
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      if(toolkit!=null) {
        ConvertTableOperation operation
                =new ConvertTableOperation(
                toolkit.getEditorKit());
        operation.setTables((List)ObjectUtils.toList(
                toolkit.getTables(),null,false)
        );
        operation.setName(getActionName());
        operation.prepare();
        operation.execute();
      }
    }
  }

  /**
   * This action selects all tables in the current list.
   *
   * @see com.dallator.edf.action.ElementListRequirement
   *
   * @see TableToolkit#getTables()
   */
  public static class SelectTablesAction
          extends BaseAction {
    private ElementListRequirement listRequirement
            =new ElementListRequirement();

    public SelectTablesAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,35);
      addRequirement(listRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      listRequirement.setElementList(
              getTableToolkit().getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      listRequirement.setElementList(null);
    }

    /**
     * @see TableToolkit#getTables()
     * @see com.dallator.edf.caret.Caret#selectNodes(Collection)
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      Caret caret=getCaret();
      if(toolkit!=null&&caret!=null) {
        caret.selectNodes(toolkit.getTables());
      }
    }
  }

  /**
   * This action runs a {@code TableOperation} on the current tables.
   *
   * @see ElementEditabilityRequirement
   *
   * @see TableToolkit#getTables()
   */
  public static class TableOperationAction
          extends BaseAction {
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    public TableOperationAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,35);

      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement.setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }

    /**
     * @see TableToolkit#getCurrentTables()
     * @see TableOperation
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      if(toolkit!=null) {
        List tables=toolkit.getCurrentTables();
        if(tables!=null&&tables.size()>0) {
          TableOperation operation=
                  new TableOperation(
                          toolkit.getEditorKit());
          operation.setTables(tables);
          operation.setName(getActionName());
          operation.prepare();
          operation.execute();
          onOperationCreated(operation);
        }
      }
    }

    protected void onOperationCreated(
            TableOperation operation) {
    }
  }

  /**
   * This action runs a {@code TableOperationDialog} operation on the current
   * tables.
   *
   * @see ElementEditabilityRequirement
   *
   * @see TableToolkit#getTables()
   */
  public static class TableOperationDialogAction
          extends BaseAction {
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    public TableOperationDialogAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,35);
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement.setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }

    /**
     * @see TableToolkit#getCurrentTables()
     * @see TableOperationDialog
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      if(toolkit!=null) {
        List tables=toolkit.getCurrentTables();
        if(tables!=null&&tables.size()>0) {
          TableOperationDialog operation
                  =new TableOperationDialog(
                  toolkit.getEditorKit());
          operation.setTables(tables);
          operation.setFlags(false,true,
                  true,true);

          operation.setModal(true);
          operation.setResizable(true);

          operation.setName(getActionName());
          operation.prepare();
          operation.execute();
          onOperationCreated(operation);
        }
      }
    }

    protected void onOperationCreated(
            TableOperationDialog operation) {
    }
  }

  // ---------------------------------------------------------------------------
  // convenience actions for rows
  // ---------------------------------------------------------------------------

  /**
   * An action which inserts new rows before or after the rows in the current
   * list.
   *
   * @see ElementEditabilityRequirement
   *
   * @see TableToolkit#getRows()
   */
  public static class InsertRowsAction
          extends BaseAction {
    private boolean insertBefore;
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    public InsertRowsAction(String text, XMLEditorKit editorKit,
            String name, boolean before) {
      super(text,true,editorKit,name,39);

      insertBefore=before;

      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }

    /**
     * @see TableToolkit#addTableRows(boolean,ElementRange)
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      if(toolkit!=null) {
        ElementList rows=toolkit.getRows();
        int rowCount=rows.getSize();
        if(rowCount>0) {
          ElementRange insertionPoint=
                  new ElementRange();
          insertionPoint.setStartBefore(
                  (Node)rows
                          .getElementAt(0));
          insertionPoint.setEndAfter(
                  (Node)rows
                          .getElementAt(rowCount-1));
          toolkit.addTableRows(insertBefore,
                  insertionPoint);
        }
      }
    }
  }

  /**
   * An action which deletes the rows in the current list.
   *
   * @see com.dallator.edf.action.ElementListRequirement
   *
   * @see TableToolkit#getRows()
   */
  public static class DeleteRowsAction
          extends BaseAction {
    private ElementListRequirement listRequirement
            =new ElementListRequirement();
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    public DeleteRowsAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,39);

      addRequirement(listRequirement);
      editabilityRequirement.setRestrictionSet(Restrictions.DELETE);
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit lists.
     *
     * @see TableToolkit#getRows()
     */
    @Override
    public void attach() {
      super.attach();

      listRequirement.setElementList(getTableToolkit().getRows());
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the toolkit lists.
     *
     * @see TableToolkit#getRows()
     */
    @Override
    public void detach() {
      super.detach();
      listRequirement.setElementList(null);
      editabilityRequirement.setElementList(null);
    }

    /**
     * @see DeleteOperation
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      if(toolkit!=null) {
        DeleteOperation operation
                =new DeleteOperation(
                toolkit.getEditorKit());
        operation.setNodes(toolkit.getRows());
        operation.setName(getActionName());
        operation.prepare();
        operation.execute();
      }
    }
  }

  /**
   * An action which applies formats to the rows in the current list.
   *
   * @see ElementEditabilityRequirement
   *
   * @see TableToolkit#getRows()
   */
  public static class RowFormatAction
          extends FormatAction {
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    /**
     * Creates a new table row format action for the given formats.
     *
     * @see com.dallator.edf.format.IdFormat
     */
    public RowFormatAction(String name, boolean addRemoveOption,
            XMLEditorKit editorKit, String key,
            IdFormat applyFormat, IdFormat removeFormat,
            boolean addToMenus) {
      super(name,addRemoveOption,editorKit,key,
              applyFormat,removeFormat,addToMenus,
              new FormatOperation(),
              editorKit.getTableToolkit().getRows());

      getFormatOperation().setRecorder(getEditor().getRecorder());

      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement.setElementList(getTableToolkit()
              .getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }
  }

  /**
   * An action which applies format properties to the rows in the current list.
   *
   * @see ElementEditabilityRequirement
   *
   * @see TableToolkit#getRows()
   */
  public static class RowFormatPropertiesAction
          extends FormatPropertiesAction {
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    /**
     * Creates a new table row format properties action for the given format.
     *
     * @see com.dallator.edf.format.IdFormat
     * @see com.dallator.edf.format.FormatProperties
     */
    public RowFormatPropertiesAction(String name, boolean addRemoveOption,
            XMLEditorKit editorKit, String key,
            IdFormat applyFormat, FormatProperties props) {
      super(name,addRemoveOption,editorKit,key,
              applyFormat,props,new FormatOperation(),
              editorKit.getTableToolkit().getRows());

      getPropertiesOperation().setRecorder(getEditor().getRecorder());

      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }
  }

  /**
   * This action selects all rows in the current list.
   *
   * @see com.dallator.edf.action.ElementListRequirement
   *
   * @see TableToolkit#getRows()
   */
  public static class SelectRowsAction
          extends BaseAction {
    private ElementListRequirement listRequirement
            =new ElementListRequirement();

    public SelectRowsAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,35);
      addRequirement(listRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getRows()
     */
    @Override
    public void attach() {
      super.attach();
      listRequirement.setElementList(
              getTableToolkit().getRows());
    }

    /**
     * Detaches the row list.
     *
     * @see TableToolkit#getRows()
     */
    @Override
    public void detach() {
      super.detach();
      listRequirement.setElementList(null);
    }

    /**
     * @see TableToolkit#getRows()
     * @see com.dallator.edf.caret.Caret#selectNodes(Collection)
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      Caret caret=getCaret();
      if(toolkit!=null&&caret!=null) {
        caret.selectNodes(toolkit.getRows());
      }
    }
  }

  // ---------------------------------------------------------------------------
  // convenience actions for cells
  // ---------------------------------------------------------------------------

  /**
   * An action which inserts columns before or after the columns of the cells
   * in the current list.
   *
   * @see ElementEditabilityRequirement
   *
   * @see TableToolkit#getCells()
   */
  public static class InsertColumnsAction
          extends BaseAction {
    private boolean insertBefore;
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    public InsertColumnsAction(String text, XMLEditorKit editorKit,
            String name, boolean before) {
      super(text,true,editorKit,name,39);
      insertBefore=before;

      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }

    /**
     * @see TableToolkit#addTableColumns(boolean,ElementRange[])
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      if(toolkit!=null) {
        ElementList cells=toolkit.getCells();
        int cellCount=cells.getSize();
        if(cellCount>0) {
          ElementRange[] ranges=new ElementRange[cellCount];
          for(int i=0;i<cellCount;i++) {
            Node cell=
                    (Node)cells.getElementAt(i);
            ranges[i]=new ElementRange(cell);
          }
          toolkit.addTableColumns(insertBefore,
                  ranges);
        }
      }
    }
  }

  /**
   * An action which deletes the columns containing the cells in the current
   * list.
   *
   * @see com.dallator.edf.action.ElementListRequirement
   *
   * @see TableToolkit#getCells()
   */
  public static class DeleteColumnsAction
          extends BaseAction {
    private ElementListRequirement listRequirement
            =new ElementListRequirement();
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    public DeleteColumnsAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,39);

      addRequirement(listRequirement);
      editabilityRequirement.setRestrictionSet(Restrictions.DELETE);
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit lists.
     *
     * @see TableToolkit#getRows()
     */
    @Override
    public void attach() {
      super.attach();

      listRequirement.setElementList(getTableToolkit().getRows());
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the toolkit lists.
     *
     * @see TableToolkit#getRows()
     */
    @Override
    public void detach() {
      super.detach();
      listRequirement.setElementList(null);
      editabilityRequirement.setElementList(null);
    }

    /**
     * @see DeleteColumnsOperation
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      if(toolkit!=null) {
        DeleteColumnsOperation operation
                =new DeleteColumnsOperation(
                toolkit.getEditorKit());
        // A copy of the current cells is passed to the operation.
        operation.setCells(new ArrayList(
                toolkit.getCurrentCells()));
        operation.setKeepTableWidth(toolkit.getKeepTableWidthOnColumnDeletion());
        operation.setName(getActionName());
        operation.prepare();
        operation.execute();
      }
    }
  }

  /**
   * This action selects all columns of the current cell list.
   *
   * @see com.dallator.edf.action.ElementListRequirement
   *
   * @see TableToolkit#getCells()
   */
  public static class SelectColumnsAction
          extends BaseAction {
    private ElementListRequirement listRequirement
            =new ElementListRequirement();

    public SelectColumnsAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,35);
      addRequirement(listRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getCells()
     */
    @Override
    public void attach() {
      super.attach();
      listRequirement.setElementList(
              getTableToolkit().getCells());
    }

    /**
     * Detaches the cell list.
     *
     * @see TableToolkit#getCells()
     */
    @Override
    public void detach() {
      super.detach();
      listRequirement.setElementList(null);
    }

    /**
     * @see TableToolkit#getColumnsByCaret()
     * @see com.dallator.edf.caret.Caret#selectNodes(Collection)
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      Caret caret=getCaret();
      if(toolkit!=null&&caret!=null) {
        List columns=toolkit.getColumnsByCaret();
        if(columns!=null) {
          //nodes sorted by document order
          Collections.sort(columns,
                  NodeUtils.DOCUMENT_ORDER);
          caret.selectNodes(columns);
        }
      }
    }
  }

  /**
   * An action which merges/spans cells in the current list.
   *
   * @see com.dallator.edf.action.ElementListRequirement
   *
   * @see TableToolkit#getCells()
   */
  public abstract static class MergeCellsAction
          extends BaseAction {
    private ElementListRequirement listRequirement
            =new ElementListRequirement();
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    public MergeCellsAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,35);

      addRequirement(listRequirement);
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit lists.
     *
     * @see TableToolkit#getCells()
     */
    @Override
    public void attach() {
      super.attach();

      listRequirement.setElementList(getTableToolkit().getCells());
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the toolkit lists.
     *
     * @see TableToolkit#getCells()
     */
    @Override
    public void detach() {
      super.detach();
      listRequirement.setElementList(null);
      editabilityRequirement.setElementList(null);
    }

    /**
     * Delegates to {@link #performMerge(ActionEvent)}.
     *
     * @see #performMerge(ActionEvent)
     */
    @Override
    protected void performAction(ActionEvent e) {
      performMerge(e);
    }

    /**
     * Performs the merge, usually by calling
     * {@link #mergeCells(int,int,boolean)}.
     *
     * @param e the action event that caused the action to execute
     */
    public abstract void performMerge(ActionEvent e);

    /**
     * Merges the current cells if more than one row or column is spanned.
     *
     * @see MergeCellsOperation
     */
    public void mergeCells(int rows, int cols,
                           boolean merge) {
      if(cols>1||rows>1) {
        MergeCellsOperation operation
                =new MergeCellsOperation(getEditorKit());
        operation.setCells(getSelectedCells());
        operation.setColumnSpan(cols);
        operation.setRowSpan(rows);
        operation.setName(getActionName());
        operation.prepare();
        operation.execute();
      }
    }

    // gets selected cells from current list
    private ElementRange[] getSelectedCells() {
      ListModel list=getTableToolkit().getCells();
      ElementRange[] cells=new ElementRange[list.getSize()];
      for(int i=0;i<cells.length;i++) {
        Node node=(Node)list.getElementAt(i);
        cells[i]=new ElementRange(node);
      }
      return cells;
    }
  }

  /**
   * A new split operation is created whenever the action is executed.
   * If the cells were not split, {@link #performSplit(ActionEvent)} is called.
   *
   * @see SplitCellsOperation
   */
  public abstract static class SplitCellsAction
          extends BaseAction {
    private ElementListRequirement listRequirement
            =new ElementListRequirement(
                    Quantity.SINGLE);
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    public SplitCellsAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,35);

      addRequirement(listRequirement);
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit lists.
     *
     * @see TableToolkit#getCells()
     */
    @Override
    public void attach() {
      super.attach();

      listRequirement.setElementList(
              getTableToolkit().getCells());
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the toolkit lists.
     *
     * @see TableToolkit#getCells()
     */
    @Override
    public void detach() {
      super.detach();
      listRequirement.setElementList(null);
      editabilityRequirement.setElementList(null);
    }

    /**
     * First tries to split the cells. If they were not split,
     * the method {@link #performSplit(ActionEvent)} is called.
     *
     * @see SplitCellsOperation#wasSplit()
     *
     * @see #performSplit(ActionEvent)
     */
    @Override
    protected void performAction(ActionEvent e) {
      // The callback runs only when the operation reported that no split happened.
      if(!checkCanSplit()) {
        performSplit(e);
      }
    }

    /**
     * Gives an implementation the chance to inform the user that splitting is
     * not possible at the moment.
     *
     * @param e the action event that triggered the call
     */
    public abstract void performSplit(ActionEvent e);

    // runs the split operation and returns whether the cells were split
    private boolean checkCanSplit() {
      SplitCellsOperation operation
              =new SplitCellsOperation(getEditorKit());
      operation.setCells(getSelectedCells());
      operation.setName(getActionName());
      operation.prepare();
      operation.execute();
      return operation.wasSplit();
    }

    // gets selected cells from current list
    private ElementRange[] getSelectedCells() {
      ListModel list=getTableToolkit().getCells();
      ElementRange[] cells=new ElementRange[list.getSize()];
      for(int i=0;i<cells.length;i++) {
        Node node=(Node)list.getElementAt(i);
        cells[i]=new ElementRange(node);
      }
      return cells;
    }
  }

  /**
   * An action which applies formats to the cells in the current list.
   *
   * @see ElementEditabilityRequirement
   *
   * @see TableToolkit#getCells()
   */
  public static class CellFormatAction
          extends FormatAction {
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    /**
     * Creates a new table cell format action for the given formats.
     *
     * @see com.dallator.edf.format.IdFormat
     */
    public CellFormatAction(String name, boolean addRemoveOption,
            XMLEditorKit editorKit, String key,
            IdFormat applyFormat, IdFormat removeFormat,
            boolean addToMenus) {
      super(name,addRemoveOption,editorKit,key,
              applyFormat,removeFormat,addToMenus,
              new FormatOperation(),
              editorKit.getTableToolkit().getCells());

      getFormatOperation().setRecorder(getEditor().getRecorder());

      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }
  }

  /**
   * An action which applies format properties to the cells in the current
   * list.
   *
   * @see ElementEditabilityRequirement
   *
   */
  public static class CellFormatPropertiesAction
          extends FormatPropertiesAction {
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    /**
     * Creates a new table cell format properties action for the given format.
     *
     * @see com.dallator.edf.format.IdFormat
     * @see com.dallator.edf.format.FormatProperties
     */
    public CellFormatPropertiesAction(String name, boolean addRemoveOption,
            XMLEditorKit editorKit, String key,
            IdFormat applyFormat, FormatProperties props) {
      super(name,addRemoveOption,editorKit,key,
              applyFormat,props,new FormatOperation(),
              editorKit.getTableToolkit().getCells());

      getPropertiesOperation().setRecorder(getEditor().getRecorder());

      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }
  }

  /**
   * This action selects all cells in the current list.
   *
   * @see com.dallator.edf.action.ElementListRequirement
   *
   * @see TableToolkit#getCells()
   */
  public static class SelectCellsAction
          extends BaseAction {
    private ElementListRequirement listRequirement
            =new ElementListRequirement();

    public SelectCellsAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,35);
      addRequirement(listRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getCells()
     */
    @Override
    public void attach() {
      super.attach();
      listRequirement.setElementList(
              getTableToolkit().getCells());
    }

    /**
     * Detaches the cell list.
     *
     * @see TableToolkit#getCells()
     */
    @Override
    public void detach() {
      super.detach();
      listRequirement.setElementList(null);
    }

    /**
     * @see TableToolkit#getCells()
     * @see com.dallator.edf.caret.Caret#selectNodes(Collection)
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      Caret caret=getCaret();
      if(toolkit!=null&&caret!=null) {
        caret.selectNodes(toolkit.getCells());
      }
    }
  }

  // ---------------------------------------------------------------------------
  // convenience actions for captions
  // ---------------------------------------------------------------------------

  /**
   * This cumulative action adds a new default caption to the table of the
   * current selection if exactly one table is selected.
   *
   * @see ElementEditabilityRequirement
   * @see ElementListRequirement
   *
   * @see TableToolkit#getTables()
   * @see TableToolkit#getCaptions()
   */
  public static class InsertCaptionAction
          extends CumulativeAction {
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);
    private ElementListRequirement listRequirement
            =new ElementListRequirement(Quantity.NONE);

    public InsertCaptionAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name);
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
      addRequirement(listRequirement);
    }

    /**
     * Attaches to the current toolkit lists.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
      listRequirement.setElementList(getTableToolkit()
              .getCaptions());
    }

    /**
     * Detaches the toolkit lists.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
      listRequirement.setElementList(null);
    }

    /**
     * If the table list contains exactly one table, a default caption is
     * inserted into it, positioned relative to the first cell of the table.
     *
     * @see TableToolkit#createDefaultTableCaption(String,Node)
     * @see TableToolkit#getFirstCellOfTable(Node)
     * @see InsertCaptionOperation
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      if(toolkit!=null) {
        ElementList tables=toolkit.getTables();
        if(tables.getSize()==1) {
          Node table=(Node)tables.getElementAt(0);
          if(table!=null) {
            InsertCaptionOperation createOperation
                    =createInsertOperation();
            Element caption
                    =toolkit
                    .createDefaultTableCaption(StringUtil.EMPTY,table);
            createOperation.setContent(caption);
            // The caption is placed relative to offset 0 of the table's first cell using placement
            // code 2.
            createOperation.setPosition(toolkit
                    .getFirstCellOfTable(table),0);
            createOperation.setPlacement(2);
            createOperation.prepare();
            createOperation.execute();
          }
        }
      }
    }
  }

  /**
   * This action deletes all captions in the current list.
   *
   * @see ElementEditabilityRequirement
   *
   * @see TableToolkit#getCaptions()
   */
  public static class SelectCaptionsAction
          extends BaseAction {
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement();

    public SelectCaptionsAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,35);

      editabilityRequirement.setRestrictionSet(Restrictions.DELETE);
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getCaptions()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement.setElementList(
              getTableToolkit().getCaptions());
    }

    /**
     * Detaches the caption list.
     *
     * @see TableToolkit#getCaptions()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }

    /**
     * @see TableToolkit#getCaptions()
     * @see DeleteOperation
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      if(toolkit!=null) {
        DeleteOperation operation
                =new DeleteOperation(
                toolkit.getEditorKit());
        operation.setNodes(toolkit.getCaptions());
        operation.setName(getActionName());
        operation.prepare();
        operation.execute();
      }
    }
  }

  /**
   * An action which applies formats to the captions in the current list.
   *
   * @see ElementEditabilityRequirement
   *
   * @see TableToolkit#getCaptions()
   */
  public static class CaptionFormatAction
          extends FormatAction {
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    /**
     * Creates a new table caption format action for the given formats.
     *
     * @see com.dallator.edf.format.IdFormat
     */
    public CaptionFormatAction(String name, boolean addRemoveOption,
            XMLEditorKit editorKit, String key,
            IdFormat applyFormat, IdFormat removeFormat,
            boolean addToMenus) {
      super(name,addRemoveOption,editorKit,key,
              applyFormat,removeFormat,addToMenus,
              new FormatOperation(),
              editorKit.getTableToolkit().getCaptions());

      getFormatOperation().setRecorder(getEditor().getRecorder());

      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }
  }

  /**
   * An action which applies format properties to the captions in the current
   * list.
   *
   * @see ElementEditabilityRequirement
   *
   */
  public static class CaptionFormatPropertiesAction
          extends FormatPropertiesAction {
    private ElementEditabilityRequirement editabilityRequirement
            =new ElementEditabilityRequirement(
                    Quantity.ALL);

    /**
     * Creates a new table caption format properties action for the given
     * format.
     *
     * @see com.dallator.edf.format.IdFormat
     * @see com.dallator.edf.format.FormatProperties
     */
    public CaptionFormatPropertiesAction(String name, boolean addRemoveOption,
            XMLEditorKit editorKit, String key,
            IdFormat applyFormat, FormatProperties props) {
      super(name,addRemoveOption,editorKit,key,
              applyFormat,props,new FormatOperation(),
              editorKit.getTableToolkit().getCaptions());

      getPropertiesOperation().setRecorder(getEditor().getRecorder());

      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void attach() {
      super.attach();
      editabilityRequirement
              .setElementList(getTableToolkit().getTables());
    }

    /**
     * Detaches the table list.
     *
     * @see TableToolkit#getTables()
     */
    @Override
    public void detach() {
      super.detach();
      editabilityRequirement.setElementList(null);
    }
  }

  /**
   * This action selects all captions in the current list.
   *
   * @see com.dallator.edf.action.ElementListRequirement
   *
   * @see TableToolkit#getCaptions()
   */
  public static class SelectCaptionElementsAction
          extends BaseAction {
    private ElementListRequirement listRequirement
            =new ElementListRequirement();

    public SelectCaptionElementsAction(String text, XMLEditorKit editorKit,
            String name) {
      super(text,true,editorKit,name,35);
      addRequirement(listRequirement);
    }

    /**
     * Attaches to the current toolkit list.
     *
     * @see TableToolkit#getCaptions()
     */
    @Override
    public void attach() {
      super.attach();
      listRequirement.setElementList(
              getTableToolkit().getCaptions());
    }

    /**
     * Detaches the caption list.
     *
     * @see TableToolkit#getCaptions()
     */
    @Override
    public void detach() {
      super.detach();
      listRequirement.setElementList(null);
    }

    /**
     * @see TableToolkit#getCaptions()
     * @see com.dallator.edf.caret.Caret#selectNodes(Collection)
     */
    @Override
    protected void performAction(ActionEvent e) {
      TableToolkit toolkit=getTableToolkit();
      Caret caret=getCaret();
      if(toolkit!=null&&caret!=null) {
        caret.selectNodes(toolkit.getCaptions());
      }
    }
  }

  // Editing action overriding

  /**
   * Moves to the next table cell if the dot is inside a table cell.
   */
  public static final class NextCellAction
          extends ActionOverride {
    private XMLEditorKit editorKit;

    public NextCellAction(XMLEditorKit editorKit) {
      this.editorKit=editorKit;
    }

    /**
     * Checks whether the caret is a dot caret inside a table cell and then
     * invokes the <i>move-next-table-cell</i> action.
     *
     * @see TableToolkit#getCellByCaret
     * @see com.dallator.edf.caret.Caret#hasDotOnly()
     * @see XMLEditorKit#invokeAction(String)
     */
    @Override
    public boolean handle() {
      // check if in table (any cell). If not, no override effect at all
      if(editorKit.getCaret().hasDotOnly()
              &&editorKit.getTableToolkit()
              .getCellByCaret(TableToolkit.END_POSITION)!=null) {
        // reroute to generic table cell jumping action
        editorKit.invokeAction("move-next-table-cell");
        return true;
      }
      return false;
    }
  }

  /**
   * Moves to the previous table cell if the dot is inside a table cell.
   */
  public static final class PreviousCellAction
          extends ActionOverride {
    private XMLEditorKit editorKit;

    public PreviousCellAction(XMLEditorKit editorKit) {
      this.editorKit=editorKit;
    }

    /**
     * Checks whether the caret is a dot caret inside a table cell and then
     * invokes the <i>move-previous-table-cell</i> action.
     *
     * @see TableToolkit#getCellByCaret
     * @see com.dallator.edf.caret.Caret#hasDotOnly()
     * @see XMLEditorKit#invokeAction(String)
     */
    @Override
    public boolean handle() {
      if(editorKit.getCaret().hasDotOnly()
              &&editorKit.getTableToolkit()
              .getCellByCaret(TableToolkit.END_POSITION)!=null) {
        editorKit.invokeAction("move-previous-table-cell");
        return true;
      }
      return false;
    }
  }

  /**
   * This action inserts a new table row before the first row if the dot is
   * in the first cell of a table.
   */
  public static final class InsertRowBeforeAction
          extends ActionOverride {
    private XMLEditorKit editorKit;

    public InsertRowBeforeAction(XMLEditorKit editorKit) {
      this.editorKit=editorKit;
    }

    /**
     * Checks whether the caret is a dot caret in the first cell of a table and
     * then inserts a row before and moves to the previous cell.
     *
     * @see TableToolkit#getFirstTableCellByCaret
     * @see com.dallator.edf.caret.Caret#hasDotOnly()
     * @see XMLEditorKit#invokeAction(String)
     */
    @Override
    public boolean handle() {
      if(editorKit.getCaret().hasDotOnly()
              &&editorKit.getTableToolkit()
              .getFirstTableCellByCaret(TableToolkit.END_POSITION)!=null) {
        // The row is inserted first, and only then is the caret moved into the new row's cell.
        editorKit.invokeAction("insert-row-before");
        editorKit.invokeAction("move-previous-table-cell");
        return true;
      }
      return false;
    }
  }

  /**
   * This action appends a new table row after the last row if the dot is in
   * the last cell of a table.
   */
  public static final class InsertRowAfterAction
          extends ActionOverride {
    private XMLEditorKit editorKit;

    public InsertRowAfterAction(XMLEditorKit editorKit) {
      this.editorKit=editorKit;
    }

    /**
     * Checks whether the caret is a dot caret in the last cell of a table and
     * then inserts a row after and moves to the next cell.
     *
     * @see TableToolkit#getLastTableCellByCaret
     * @see com.dallator.edf.caret.Caret#hasDotOnly()
     * @see XMLEditorKit#invokeAction(String)
     */
    @Override
    public boolean handle() {
      if(editorKit.getCaret().hasDotOnly()
              &&editorKit.getTableToolkit()
              .getLastTableCellByCaret(TableToolkit.END_POSITION)!=null) {
        editorKit.invokeAction("insert-row-after");
        editorKit.invokeAction("move-next-table-cell");
        return true;
      }
      return false;
    }
  }

  /**
   * This action leaves the table before its start if the dot is at the start
   * of the first cell of a table.
   */
  public static final class LeaveTableBeforeAction
          extends ActionOverride {
    private final XMLEditorKit editorKit;

    public LeaveTableBeforeAction(XMLEditorKit editorKit) {
      this.editorKit=editorKit;
    }

    /**
     * Checks whether the caret is a dot caret at the start of the first table
     * cell in the first row of a table and the previous element is no block.
     * If so, it invokes the action <i>leave-element-before</i> in the editor kit.
     *
     * @see #isAtTableStart()
     */
    @Override
    public boolean handle() {
      if(isAtTableStart()) {
        editorKit.invokeAction("leave-element-before");
        return true;
      }
      return false;
    }

    // checks whether the caret points at the immediate start of a table
    private boolean isAtTableStart() {
      Caret caret=editorKit.getCaret();
      if(caret!=null&&caret.hasDotOnly()) {
        BlockElement block=caret.getDotBlock();
        if(block!=null&&block
                .isStartPosition(caret.getDot())) {
          BlockLevelIterator iterator
                  =editorKit.getBlockLevelIterator();
          TableToolkit toolkit=
                  editorKit.getTableToolkit();
          ElementRange cellRange
                  =iterator.getAncestorElement(block,
                  IterationMode.CELL);
          Node cell=RangeUtils.getStartNode(cellRange);
          if(toolkit.isFirstCellOfRow(cell)) {
            Node row=toolkit.getRowForCell(cell);
            Node table=toolkit.getTableForRow(row);
            // Leaving is allowed only at the very start of the first cell, when the block is
            // either restricted or empty, and when no block precedes the table that could take the
            // caret.
            if(toolkit.isFirstRowOfTable(row)&&
                    iterator.isAtBoundary(
                            (Range)block,(Range)cellRange,
                            false)&&(
                    editorKit.isRestrictedElement(
                            block,false,
                            Restrictions.EDIT)||
                            block.getContentNode()==null)&&
                            !(editorKit
                                    .getBlockLevelIterator().getElementBefore(table) instanceof
                                    BlockElement)) {
              return true;
            }
          }
        }
      }
      return false;
    }
  }

  /**
   * This action leaves the table after its end if the dot is in the last
   * block of a cell in the last row of a table.
   */
  public static final class LeaveTableAfterAction
          extends ActionOverride {
    private final XMLEditorKit editorKit;

    public LeaveTableAfterAction(XMLEditorKit editorKit) {
      this.editorKit=editorKit;
    }

    @Override
    public boolean handle() {
      if(isAtTableEnd()) {
        editorKit.invokeAction("leave-element-after");
        return true;
      }
      return false;
    }

    private boolean isAtTableEnd() {
      Caret caret=editorKit.getCaret();
      if(caret!=null&&caret.hasDotOnly()) {
        BlockElement block=caret.getDotBlock();
        if(block!=null) {
          BlockLevelIterator iterator
                  =editorKit.getBlockLevelIterator();
          TableToolkit toolkit=
                  editorKit.getTableToolkit();
          ElementRange el
                  =iterator.getAncestorElement(block,IterationMode.CELL);
          // Unlike the start check, the cell is verified here before it is used.
          if(toolkit.isTableCell(el)) {
            Node cell=RangeUtils.getStartNode(el);
            Node row=toolkit.getRowForCell(cell);
            Node table=toolkit.getTableForRow(row);
            // This mirrors isAtTableStart for the end, but an unrestricted block must also be
            // empty, and no block may follow the table.
            if(toolkit.isLastRowOfTable(row)&&iterator
                    .isAtBoundary((Range)block,(Range)el,true)&&(
                    editorKit.isRestrictedElement(block,false,
                            Restrictions.EDIT)||
                            (block.getContentNode()==null&&block.isEmptyBlock()))&&!(editorKit
                    .getBlockLevelIterator()
                    .getElementAfter(table) instanceof
                    BlockElement)) {
              return true;
            }
          }
        }
      }
      return false;
    }
  }
}
