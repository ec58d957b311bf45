package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Puts the cells of a row back in column order after cells were merged into it (a merge appends
 * them after the cells the row holds) and marks the row for layout.
 */
final class RowReverser extends BreakAction {

  private TableRow row;

  public RowReverser(ViewRoot context) {
    super(context);
  }

  public void setRow(TableRow row) {
    this.row = row;
  }

  public TableRow getRow() {
    return row;
  }

  @Override
  public void apply() {
    if (row == null || row.getChildCount() < 2) {
      return;
    }
    List<TableCell2> cells = new ArrayList<>();
    for (LayoutBox child = row.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!(child instanceof TableCell2)) {
        return;
      }
      cells.add((TableCell2) child);
    }
    List<TableCell2> sorted = new ArrayList<>(cells);
    sorted.sort(Comparator.comparingInt(TableCell2::getColumnIndex));
    if (!sorted.equals(cells)) {
      for (TableCell2 cell : sorted) {
        row.appendChild(cell);
      }
    }
    row.invalidateLayoutSelf();
  }
}
