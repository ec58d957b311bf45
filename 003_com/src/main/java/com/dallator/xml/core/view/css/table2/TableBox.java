package com.dallator.xml.core.view.css.table2;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.FloatUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.BoxKind;
import com.dallator.xml.core.view.css.LayoutDataKey;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.border.BackgroundPainter2;
import com.dallator.xml.core.view.css.border.BackgroundStack;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Box shown by a table element.
 * 
 */
public class TableBox extends BlockBoxView {

  private final Node tableNode;

  /**
   * Lazy cache of row positions; it stays null until first asked for and is cleared by
   * clearRowIndices.
   */
  private Map<TableRowBox2, Integer> rowIndices;

  /**
   * Used collaps model for border collaps. Protocols the borders for cells.
   * 
   */
  private TableBorders borderModel;

  /**
   * The painters for column elements.
   * 
   */
  private BackgroundPainter2[] colCells;

  /**
   * The painters for colgroup elements.
   * 
   */
  private BackgroundPainter2[] colGroupCells;

  /**
   * Additional flag for collapsedBorders
   */
  private boolean collapsedBordersValid;

  /**
   * Elements decribing the top highest borders
   */
  private BorderPainter collapsedBorders;

  public TableBox(final Node pageElement,
                  final ViewRoot viewRoot,
                  final PseudoClassCombination pseudoTarget,
                  final Node node) {
    super(pageElement, viewRoot, pseudoTarget);
    this.tableNode = node;
  }

  @Override
  public final BlockBox.BoxType getBoxViewType() {
    return BlockBox.BoxType.TABLE;
  }

  @Override
  protected void releaseCachedData() {
    super.releaseCachedData();
    clearCaches();
    // The shared table data belongs to the first twin, so only the first twin resets it.
    if (isFirstTwin()) {
      final TableLayouter shared = getSharedTableData();
      if (shared != null) {
        shared.resetLayout();
      }
    }
  }

  public final Node getTableNode() {
    return tableNode;
  }

  public final TableLayouter getSharedTableData() {
    return (TableLayouter) getCachedValue(LayoutDataKey.SHARED_TABLE_DATA);
  }

  public boolean hasCollapsedBorders() {
    final TableLayouter shared = getSharedTableData();
    return (shared != null) && shared.isBorderCollapsed();
  }

  /**
   * Clear cached indices
   */
  public void clearRowIndices() {
    this.rowIndices = null;
  }

  /**
   * @return the cached row indices, computed on first access
   */
  public Map<TableRowBox2, Integer> getRowIndices() {
    // The cache is not rebuilt by itself; callers must call clearRowIndices after rows change.
    if (this.rowIndices == null) {
      this.rowIndices = computeRowIndices();
    }
    return this.rowIndices;
  }

  private Map<TableRowBox2, Integer> computeRowIndices() {
    final Map<TableRowBox2, Integer> indices = new HashMap<TableRowBox2, Integer>();
    int rowIndex = 0;
    // Rows are numbered from 0 across all sections of this box only, not across twins.
    TableRowBox2 row = findRow(true, false);
    while (row != null) {
      indices.put(row, Integer.valueOf(rowIndex++));
      row = row.findRow(true, false);
    }
    return indices;
  }

  public void resetBorderModel() {
    if (this.borderModel != null) {
      this.borderModel.reset();
    }
  }

  public TableBorders getBorderModel() {
    return borderModel;
  }

  /**
   * @see com.dallator.xml.core.view.css.BlockBox#updateBoxStyle()
   */
  @Override
  protected void updateBoxStyle() {
    super.updateBoxStyle();
    // Only the first twin creates and configures the shared layouter; later twins read the one it
    // stored.
    if (isFirstTwin()) {
      TableLayouter shared = getSharedTableData();
      if (shared == null) {
        shared = new TableLayouter(this);
        setCachedValue(LayoutDataKey.SHARED_TABLE_DATA, shared);
      }
      shared.configure();
    }
    // In the collapsed border model the table's own padding and border lengths are cleared, and a
    // fresh border model replaces the old one.
    if (hasCollapsedBorders()) {
      clearPaddingLengths();
      clearBorderLengths();
      this.borderModel = new TableBorders(this);
    } else {
      this.borderModel = null;
    }
  }

  public void invalidateCollapsedBorders() {
    getSharedTableData().getWidthSolver().layout();
  }

  public void registerCollapsedBorders() {
    getSharedTableData().getWidthSolver().layoutRows(this);
  }

  public void applyBorderModel() {
    // Does nothing in the separated border model or before updateBoxStyle has built a model.
    if (!hasCollapsedBorders() || (getBorderModel() == null)) {
      return;
    }

    getBorderModel().applyOuterBorders(this);

    // Apply borders to all cells
    RowGroupBox section = getFirstSection();
    while (section != null) {
      TableRowBox2 row = section.getFirstRow();
      while (row != null) {
        TableCellBox cell = row.getFirstCell();
        while (cell != null) {
          cell.registerWithTable();
          cell = cell.getNextCell();
        }
        row = row.getNextSiblingRow();
      }
      section = section.getNextGroup();
    }
  }

  /** Returns the caption container */
  public BlockBox getCaptionBox() {
    return getCaptionContainer();
  }

  /**
   * Find the first or last section of the current table or its twins.
   * 
   * @param first
   *          <code>true</code> for first lookup, <code>false</code> for last
   * @param examineTwins
   *          <code>true</code> to consider twins
   * @return the first or last section
   */
  public RowGroupBox findEdgeSection(final boolean first, final boolean examineTwins) {
    // Search order in each box: sections of the requested edge type, then bodies, then the
    // opposite edge type. Only if none is found does it move on to the next or previous twin.
    BlockBox table = this;
    do {
      final RowGroupBox edgeSection = findSectionInSet(table, first, BoxSection.forEdge(first).singletonSet());
      if (edgeSection != null) {
        return edgeSection;
      }
      final RowGroupBox bodySection = findSection(table, first, BoxSection.BODY);
      if (bodySection != null) {
        return bodySection;
      }
      final RowGroupBox oppositeEdgeSection = findSectionInSet(table, first, BoxSection.forEdge(!first).singletonSet());
      if (oppositeEdgeSection != null) {
        return oppositeEdgeSection;
      }
      if (!examineTwins) {
        return null;
      }
      table = table.getTwin(first);
    } while (table != null);
    return null;
  }

  /**
   * Return first or last section of the current table box (no twins)
   * 
   * @param first
   *          <code>true</code> for first lookup, <code>false</code> for last
   * @return the first or last section
   */
  public RowGroupBox getChildSection(final boolean first) {
    return (RowGroupBox) getChild(first);
  }

  /** Shortcut for {@code (RowGroupBox) getFirstChild()} */
  public RowGroupBox getFirstSection() {
    return (RowGroupBox) getFirstChild();
  }

  /** Shortcut for {@code (RowGroupBox) getLastChild()} */
  public RowGroupBox getLastSection() {
    return (RowGroupBox) getLastChild();
  }

  /** Shortcut for {@code getSection(true,BoxSection.HEADER)} */
  public RowGroupBox getFirstHeader() {
    return getSection(true, BoxSection.HEADER);
  }

  /** Shortcut for {@code getSection(false,BoxSection.HEADER)} */
  public RowGroupBox getLastHeader() {
    return getSection(false, BoxSection.HEADER);
  }

  /** Shortcut for {@code getSection(true,BoxSection.BODY)} */
  public RowGroupBox getFirstBody() {
    return getSection(true, BoxSection.BODY);
  }

  /** Shortcut for {@code getSection(false,BoxSection.BODY)} */
  public RowGroupBox getLastBody() {
    return getSection(false, BoxSection.BODY);
  }

  /** Shortcut for {@code getSection(true,BoxSection.FOOTER)} */
  public RowGroupBox getFirstFooter() {
    return getSection(true, BoxSection.FOOTER);
  }

  /** Shortcut for {@code getSection(false,BoxSection.FOOTER)} */
  public RowGroupBox getLastFooter() {
    return getSection(false, BoxSection.FOOTER);
  }

  /**
   * Return first or last section of type, current table box (no twins)
   * 
   * @param first
   *          <code>true</code> for first lookup, <code>false</code> for last
   * @param type
   *          the table section type
   * @return the first or last section of type
   */
  public RowGroupBox getSection(final boolean first, final BoxSection type) {
    return findSection(this, first, type);
  }

  /**
   * Return first or last section in set, current table box (no twins)
   * 
   * @param first
   *          <code>true</code> for first lookup, <code>false</code> for last
   * @param set
   *          the table section type
   * @return the first or last section in set
   */
  public RowGroupBox getSectionInSet(final boolean first, final EnumSet<BoxSection> set) {
    return findSectionInSet(this, first, set);
  }

  /**
   * Find the first or last section of type, starting at root
   * 
   * @param root
   *          the search root
   * @param first
   *          <code>true</code> for first lookup, <code>false</code> for last
   * @param type
   *          the table section type
   * @return the first or last section
   */
  private RowGroupBox findSection(final BlockBox root, final boolean first, final BoxSection type) {
    return findSectionInSet(root, first, type.singletonSet());
  }

  /**
   * Find the first or last section of set, starting at root
   * 
   * @param root
   *          the search root
   * @param first
   *          <code>true</code> for first lookup, <code>false</code> for last
   * @param set
   *          the table section type
   * @return the first or last section
   */
  private RowGroupBox findSectionInSet(final BlockBox root, final boolean first, final EnumSet<BoxSection> set) {
    // The children of a table box are taken to be row groups; a child of another type would make
    // this cast fail.
    RowGroupBox group = (RowGroupBox) root.getChild(first);
    while ((group != null) && !group.isGroupTypeIn(set)) {
      group = (RowGroupBox) group.getSibling(first);
    }
    return group;
  }

  /**
   * Determine the total height of all sections of the specified type.
   * 
   * @param type
   *          the table section type
   * @return the total section height
   */
  public float getSectionHeight(final BoxSection type) {
    float result = 0f;
    RowGroupBox section = getSection(true, type);
    while (section != null) {
      result += section.getMarginBoxHeight();
      // Adds only this section and the siblings found from it, in the forward direction.
      section = section.findSiblingGroup(true);
    }
    return result;
  }

  /**
   * Find the first row anywhere, no matter what section it is in.
   * 
   * @param includeTwins
   *          <code>true</code> to include twins
   * @return the first row
   */
  public TableRowBox2 getFirstRow(final boolean includeTwins) {
    return findRow(true, includeTwins);
  }

  /**
   * Find the last row anywhere, no matter what section it is in.
   * 
   * @param includeTwins
   *          <code>true</code> to include twins
   * @return the last row
   */
  public TableRowBox2 getLastRow(final boolean includeTwins) {
    return findRow(false, includeTwins);
  }

  /**
   * Find the first or last row anywhere, no matter what section it is in.
   * 
   * @param first
   *          <code>true</code> for first row, <code>false</code> for last
   * @param includeTwins
   *          <code>true</code> to include twins
   * @return the first or last row
   */
  public TableRowBox2 findRow(final boolean first, final boolean includeTwins) {
    RowGroupBox group = findEdgeSection(first, includeTwins);
    while (group != null) {
      final TableRowBox2 result = group.getEdgeRow(first);
      if (result != null) {
        return result;
      }
      group = group.findAdjacentGroup(first, includeTwins);
    }
    return null;
  }

  /**
   * Find the first row inside a {@code tbody} section.
   * 
   * @return the first row inside a {@code tbody} section.
   */
  public TableRowBox2 getFirstBodyRow() {
    return findFirstRowIn(BoxSection.BODY_SET);
  }

  /**
   * Find the last row inside a {@code tbody} section.
   * 
   * @return the last row inside a {@code tbody} section.
   */
  public TableRowBox2 getLastBodyRow() {
    return findLastRowIn(BoxSection.BODY_SET);
  }

  /**
   * Find the first row in the specified section set.
   * 
   * @param set
   *          the table section set
   * @return the first row anywhere inside the specified set of table sections
   */
  public TableRowBox2 findFirstRowIn(final EnumSet<BoxSection> set) {
    return findRowIn(true, set);
  }

  /**
   * Find the last row in the specified section set.
   * 
   * @param set
   *          the table section set
   * @return the last row anywhere inside the specified set of table sections
   */
  public TableRowBox2 findLastRowIn(final EnumSet<BoxSection> set) {
    return findRowIn(false, set);
  }

  /**
   * Find the first or last row in the specified section set.
   * 
   * @param first
   *          <code>true</code> for first row, <code>false</code> for last
   * @param set
   *          the table section set
   * @return the first or last row anywhere inside the specified set of table sections
   */
  public TableRowBox2 findRowIn(final boolean first, final EnumSet<BoxSection> set) {
    RowGroupBox group = getSectionInSet(first, set);
    while (group != null) {
      final TableRowBox2 result = group.getEdgeRow(first);
      if (result != null) {
        return result;
      }
      group = group.findSiblingGroupOfType(first, set);
    }
    return null;
  }

  /**
   * Count the number of rows in a {@code thead} section. The rows of any twins are not included.
   * 
   * @return the number of rows in a {@code thead} section
   */
  public int getHeaderRowCount() {
    return countRows(BoxSection.HEADER_SET);
  }

  /**
   * Count the number of rows in a {@code tbody} group. The rows of any twins are not included.
   * 
   * @return the number of rows in a {@code tbody} group
   */
  public int getBodyRowCount() {
    return countRows(BoxSection.BODY_SET);
  }

  /**
   * Helper method to count the number of rows in a set of {@link RowGroupBox}s.
   * 
   * @param set
   *          the set of {@link RowGroupBox}s
   * @return the number of rows in the specified set of {@link RowGroupBox}s
   */
  private int countRows(final EnumSet<BoxSection> set) {
    int result = 0;
    RowGroupBox group = getSectionInSet(true, set);
    while (group != null) {
      result += group.getChildCount();
      group = group.findSiblingGroupOfType(true, set);
    }
    return result;
  }

  /**
   * @param y
   *          the vertical position
   * @return the row whose border box contains the position, or <code>null</code>
   */
  public TableRowBox2 getRowAtY(final float y) {
    TableRowBox2 tableRowBox = getFirstRow(false);
    while (tableRowBox != null) {
      final float start = tableRowBox.getBorderBoxY();
      final float length = tableRowBox.getBorderBoxHeight();
      // Both edges count as inside, within a float tolerance, so a y exactly on a shared border
      // matches the upper row first.
      if (FloatUtils.isNotSignificantlyLess(y, start) && FloatUtils.isNotSignificantlyGreater(y, start + length)) {
        return tableRowBox;
      }
      tableRowBox = tableRowBox.getSiblingRow(true);
    }
    return null;
  }

  /**
   * @param x
   *          the horizontal position
   * @return the column track at the position, or <code>null</code>
   */
  public TableColumn getCellAtX(final float x) {
    // The track search works in content-box coordinates, so x is shifted first.
    final float xx = x - getContentBoxX();
    final TrackList trackList = getSharedTableData().getColumnTrackList();
    final int index = trackList.getTrackAt(xx);
    return (index != -1) ? trackList.getTrack(index) : null;
  }

  /**
   * Merge the header and footer row groups with the other twin.
   * 
   * @param other
   */
  public void mergeWith(final TableBox other) {
    // Merging with itself would move rows onto themselves, so it returns at once.
    if (other == this) return;
    // When the other box is the first twin, this box hands its header and footer groups to the
    // other box and then gets copies back. In every other case the other box gets copies of this
    // box's groups.
    if (!isFirstTwin() && other.isFirstTwin()) {
      other.detachMarkedRows();
      moveRowsTo(other);
      other.copyRowsTo(this);
    } else {
      other.detachMarkedRows();
      copyRowsTo(other);
    }
  }

  /**
   * Removes all rows marked as header or footer groups. The groups are simply detached, table borders are untouched.
   */
  private void detachMarkedRows() {
    RowGroupBox section = getFirstSection();
    while (section != null) {
      final RowGroupBox next = section.getNextGroup();
      if (section.isHeaderOrFooterGroup()) {
        // Only detached; borders are not reset here.
        section.detachSingle();
      }
      section = next;
    }
  }

  /**
   * Moves all row groups marked as header or footer to the specified table. Groups before the first body are inserted
   * at the start of the specified table, the others are appended.
   * 
   * @param table
   */
  private void moveRowsTo(final TableBox table) {
    if (table == this) {
      return;
    }
    RowGroupBox section = getFirstSection();
    final RowGroupBox body = getFirstBody();
    final RowGroupBox firstSection = table.getFirstSection();
    boolean inHead = true;
    while (section != null) {
      // The next group is read before the move, because moving the section changes its siblings.
      final RowGroupBox next = section.getNextGroup();
      if (section.isHeaderOrFooterGroup()) {
        if (inHead) {
          // Groups seen before the first body go in front of the target's original first section,
          // so they keep their order; groups after it are appended.
          table.insertBefore(section, firstSection);
        } else {
          table.appendChild(section);
        }
        // Both border models are reset after each move, because the set of sections in each table
        // has changed.
        resetBorderModel();
        table.resetBorderModel();
      } else if (section == body) {
        inHead = false;
      }
      section = next;
    }
  }

  /**
   * Copies all row groups marked as header or footer to the specified table. Groups before the first body are inserted
   * at the start of the specified table, the others are appended.
   * 
   * @param table
   */
  private void copyRowsTo(final TableBox table) {
    if (table == this) {
      return;
    }

    RowGroupBox section = getFirstSection();
    final RowGroupBox body = getFirstBody();
    final RowGroupBox firstSection = table.getFirstSection();

    final BoxKind viewFactory = getViewRoot().getViewFactory();
    boolean inHead = true;
    while (section != null) {
      if (section.isHeaderOrFooterGroup()) {
        final RowGroupBox copy;
        // A section that comes from a real element and not from a pseudo-element is rebuilt from
        // its node; any other section has its box tree copied.
        if ((section.getNode() != null) && (section.getPseudoElement() == null)) {
          copy = (RowGroupBox) viewFactory.buildBox(section.getNode(), table, BoxKind.DEFAULT_OPTIONS);
        } else {
          copy = viewFactory.copyTree(section);
        }
        if (inHead) {
          table.insertBefore(copy, firstSection);
        } else {
          table.appendChild(copy);
        }
        copy.updateStyle();
        // The copy is styled but kept out of layout.
        copy.detachFromLayout();
      } else if (section == body) {
        inHead = false;
      }
      section = section.getNextGroup();
    }
  }

  public void clearCaches() {
    this.colCells = null;
    this.colGroupCells = null;
  }

  /**
   * @param cellIndex
   *          the column index
   * @return the painter for the col element of the column, or <code>null</code>
   */
  public BackgroundPainter2 getColumnElementLayouter(final int cellIndex) {
    final CellCollection cellModel = getSharedTableData().getColumnModel();
    final ColumnSpan cell = cellModel.getCell(cellIndex);
    if ((cell == null) || !cell.hasColElement()) {
      return null;
    }
    // The painter array is sized by the column count when it is first used; clearCaches drops it.
    if (this.colCells == null) {
      this.colCells = new BackgroundPainter2[cellModel.getCellCount()];
    }
    BackgroundPainter2 layouter = this.colCells[cellIndex];
    if (layouter == null) {
      layouter = new BackgroundStack(this, cell.getColElementStyle(), cellIndex);
      this.colCells[cellIndex] = layouter;
    }
    return layouter;
  }

  /**
   * @param cellIndex
   *          the column index
   * @return the painter for the colgroup element of the column, or <code>null</code>
   */
  public BackgroundPainter2 getColumnGroupLayouter(final int cellIndex) {
    final CellCollection cellModel = getSharedTableData().getColumnModel();
    final ColumnSpan cell = cellModel.getCell(cellIndex);
    if ((cell == null) || !cell.hasColGroupElement()) {
      return null;
    }

    if (this.colGroupCells == null) {
      this.colGroupCells = new BackgroundPainter2[cellModel.getCellCount()];
    }
    // Painters are keyed by the start column of the colgroup, so every column in one colgroup
    // shares a single painter that covers start to end.
    BackgroundPainter2 layouter = this.colGroupCells[cell.getStart()];
    if (layouter == null) {
      layouter = new BackgroundStack(this, cell.getColGroupElementStyle(), cell.getStart(), cell.getEnd());
      this.colGroupCells[cell.getStart()] = layouter;
    }
    return layouter;
  }

  /**
   * Reset the model for any borders in this table (used only for border collapse)
   */
  public void resetCollapsedBorders() {
    this.collapsedBordersValid = false;
    this.collapsedBorders = null;
  }

  /**
   * Get or compute the outer border per column and row
   * 
   * @return the highest borders per column and row
   */
  public BorderPainter getCollapsedBorders() {
    // The flag, not a null check, decides whether to recompute, because the factory may return
    // null and that result is cached too.
    if (!this.collapsedBordersValid) {
      this.collapsedBorders = getViewRoot().getCollapsedBorderFactory().build(getBorderModel());
      this.collapsedBordersValid = true;
    }
    return this.collapsedBorders;
  }

}
