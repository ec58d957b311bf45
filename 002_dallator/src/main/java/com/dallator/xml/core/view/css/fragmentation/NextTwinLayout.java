/*
 * Chooses and runs the operation that brings content back across a next-twin boundary, based on
 * the ColumnBoxContext it is given. An inline cursor sends the work to InlineFragmentLayout. A
 * column box whose parent has a previous twin is moved into that twin. Table cells, rows, row
 * groups and other table boxes with a next twin go to RowMerger, EmptyRowLayout, RowGroupMerger or
 * SplitPositionOperation. Any case that does not return falls through to CellSpanOperation.
 * setView must be called before execute, since it also sets source.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;

public class NextTwinLayout extends LayoutBase {

  private ColumnBoxContext view;

  public NextTwinLayout(ViewRoot root) {
    super(root);
  }

  @Override
  public void performLayout() {
    Box box = view.getBox();

    if (hasInlineFragment()) {
      InlineFragmentLayout layout = new InlineFragmentLayout(getViewRoot());
      layout.setSource(view.getSource());
      layout.setCursor(view.getCursor());
      layout.execute();
      result = layout.getResult();
      return;
    }

    if (box.isColumnBox()) {
      // The column box is moved as a single node, since first and last are both the box, into its
      // parent's previous twin.
      Box fragmentParent = box.getParent().getPreviousTwin();
      if (fragmentParent != null) {
        new NodeMoveLayout(fragmentParent, box, box).execute();
        return;
      }
    }

    // Only the first matching table kind is tested. If that box has no next twin, control falls
    // through to CellSpanOperation below instead of trying the other kinds.
    if (view.getSource().isTableCellBoxView()) {
      TableCellBox cell = (TableCellBox) view.getSource();
      if (cell.hasNextTwin()) {
        RowMerger merger = new RowMerger(getViewRoot());
        merger.setSource(cell);
        merger.execute();
        result = merger.getResult();
        return;
      }
    } else
    if (view.getSource().isTableRowBoxView()) {
      TableRowBoxView row = (TableRowBoxView) view.getSource();
      if (row.hasNextTwin()) {
        EmptyRowLayout layout = new EmptyRowLayout(getViewRoot());
        layout.setSource(row);
        layout.execute();
        result = layout.getResult();
        return;
      }
    } else
    if (view.getSource().isTableRowGroupBoxView()) {
      TableRowGroupBox grp = (TableRowGroupBox) view.getSource();
      if (grp.hasNextTwin()) {
        RowGroupMerger merger = new RowGroupMerger(getViewRoot());
        merger.setSource(grp);
        merger.execute();
        result = merger.getResult();
        return;
      }
    } else
    if(view.getSource().isTableBoxSemantic() ) {
      BoxView source = (BoxView) view.getSource();
      if (source.hasNextTwin()) {
        SplitPositionOperation operation = new SplitPositionOperation(getViewRoot());
        operation.setSource(source);
        operation.execute();
        result = operation.getResult();
        return;
      }
    }
    // allowsFragments always returns true, so this runs whenever no case above returned.
    if (allowsFragments()) {

      Box startPoint = box;
      // When the context is not forward, the operation starts from the box's previous twin, which
      // may be null.
      if (!view.isForward()) {
        startPoint = box.getPreviousTwin();
      }
      CellSpanOperation operation = new CellSpanOperation(getViewRoot());
      operation.setSource(startPoint);
      operation.execute();
      result = operation.getResult();
    }
  }

  private boolean hasInlineFragment() {
    return (view.getCursor() != null);
  }

  private boolean allowsFragments() {
    return true;
  }

  /**
   * Keeps source in step with the view's source; a null view clears both.
   */
  public void setView(ColumnBoxContext view) {
    this.view = view;
    if (view != null) {
      this.source = view.getSource();
    } else {
     this.source = null;
    }
  }

  public ColumnBoxContext getView() {
    return view;
  }

  public Box getResult() {
    return result;
  }
}
