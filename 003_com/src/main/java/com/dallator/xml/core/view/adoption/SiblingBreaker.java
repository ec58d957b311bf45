package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;

/**
 * Merges a table row with its twin that continues it: each cell of the row takes over the content
 * of its own twin cell (see {@link BlockPlacer}); the twin row is detached once it holds no cell.
 */
final class SiblingBreaker extends BreakAction {

  private TableRow row;

  private LayoutBox sibling;

  public SiblingBreaker(ViewRoot context) {
    super(context);
  }

  public void setRow(TableRow row) {
    this.row = row;
  }

  public TableRow getRow() {
    return row;
  }

  /** @return the first box taken over from the twin row, or null when none was */
  public LayoutBox getSibling() {
    return sibling;
  }

  @Override
  public void apply() {
    TableRow twin = row.getNextTwin();
    BlockPlacer placer = new BlockPlacer(getRenderContext());
    for (LayoutBox child = row.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof TableCell2 && child.hasNextTwin()) {
        placer.setBox((TableCell2) child);
        placer.layout();
        if (sibling == null) {
          sibling = placer.getResult();
        }
      }
    }
    if (twin != null && !twin.isDetached() && !twin.hasChildren()) {
      twin.detachFromParent();
    }
    row.invalidateLayoutSelf();
  }
}
