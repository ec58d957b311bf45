/*
 * Applies a break to a target box by choosing a helper action from the pending child and the
 * target's type. A missing pending child breaks the target itself, and a pending first child
 * relocates the whole target. Otherwise the target is split before the pending child by a
 * row-group, row, cell or generic insert action. Each helper receives the same view root, break
 * mode and context.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;

public class ColumnLayoutPass extends ConfigurableLayout {

  private Box pendingBox;

  private short breakMode;

  public ColumnLayoutPass(final ViewRoot root) {
    super(root);
  }

  @Override
  public void doRun() {
    assert breakMode != 2 || breakMode == 2 && node.getViewRoot().isPagedMedia();
    // The view root is never processed. Column content in break mode 3 and region flow content in
    // break mode 4 are left as they are.
    if (node.isViewRoot()) {
      return;
    }
    if (breakMode == 3 && node.isContentColumns()) {
      return;
    }
    if (breakMode == 4 && node.isContentRegionFlowContent()) {
      return;
    }

    // Precondition: the pending box, when set, is a direct child of the target.
    assert pendingBox == null || pendingBox.getParent() == node;
    assert node.getParent() != null;
    if (node.getParent() == null)
    {
      return;
    }
    // With no pending child, the break applies to the target itself.
    if (null == pendingBox) {
      BreakLayout breakLayout = new BreakLayout(getContext());
      breakLayout.setNode(node);
      breakLayout.setBreakMode(breakMode);
      breakLayout.setContext(context);
      breakLayout.run();
    } else if (pendingBox.isFirstChild()) {
      node.setLayoutState((short) 1);
      BoxRelocator relocator = new BoxRelocator(getContext());
      relocator.setNode(node);
      relocator.setBreakMode(breakMode);
      relocator.setContext(context);
      relocator.run();
    } else if (node.isTableRowGroupBoxView()) {
      HeaderFooterRepeater repeater = new HeaderFooterRepeater(getContext());
      repeater.setNode((TableRowGroupBox) node);
      repeater.setInsertionNode((TableRowBoxView) pendingBox);
      repeater.setBreakMode(breakMode);
      // Headers are repeated in the new row-group fragment.
      repeater.setRepeatHeaders(true);
      repeater.setContext(context);
      repeater.run();
    } else if (node.isTableRowBoxView()) {
      final RowBreaker rowBreaker = new RowBreaker(getContext());
      rowBreaker.setRow((TableRowBoxView) node);
      rowBreaker.setBreakMode(breakMode);
      rowBreaker.setContext(context);
      rowBreaker.run();
    } else if (node.isTableCellBoxView()) {
      final TableRowSplitLayout splitLayout = new TableRowSplitLayout(getContext());
      splitLayout.setNode((TableCellBox) node);
      splitLayout.setInsertionNode(pendingBox);
      splitLayout.setBreakMode(breakMode);
      splitLayout.setContext(context);
      splitLayout.run();
    } else {
      BoxInsertAction insertAction = new BoxInsertAction(getContext());
      insertAction.setBox(node);
      insertAction.setInsertedBox(pendingBox);
      insertAction.setBreakMode(breakMode);
      insertAction.setContext(context);
      insertAction.run();
    }
  }

  @Override
  public short getBreakMode() {
    return breakMode;
  }

  @Override
  public void setBreakMode(final short breakMode) {
    this.breakMode = breakMode;
  }

  public Box getPendingBox() {
    return pendingBox;
  }

  public void setPendingBox(final Box box) {
    pendingBox = box;
  }

  public void setTargetBox(final Box targetBox) {
    node = targetBox;
  }

  public Box getTargetBox() {
    return node;
  }

}
