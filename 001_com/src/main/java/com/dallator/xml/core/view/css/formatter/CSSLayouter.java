/*
 * Runs layout for BoxViews and holds layout state that callers set and read. Each layout overload
 * hands the box to a new BoxLayout, so no layout object is kept between calls. The inLayout and
 * inValidate flags and the current child are only stored here; setting and clearing them is up to
 * the callers. Columns are tracked on a stack that callers push and pop through
 * getCurrentLayoutedColumns, and the top of that stack is the current column. The two container
 * lookups answer from the column stack or from the current child.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.UndividableContainerBox;

import java.util.Stack;

/**
 * Lays out {@link BoxView}s and tracks the current layout state.
 */
public final class CSSLayouter {

  private boolean inLayout;
  private boolean inValidate;
  private BoxView currentLayoutedChild;
  
  /**
   * The same mutable stack is handed out to callers, and getTopColumn treats an empty stack as
   * having no current column.
   */
  private Stack<ColumnBox> columnStack = new Stack<ColumnBox>();
  
  public final void layout(BoxView box) {
    BoxLayout layout = new BoxLayout(box);
    layout.layout();
  }

  public final void layout(BoxView box, int width) {
    BoxLayout layout = new BoxLayout(box);
    layout.layout(width);
  }
  
  public final void layout(BoxView box, int width, int height) {
    BoxLayout layout = new BoxLayout(box);
    layout.layout(width, height);
  }
  
  public final void layout(BoxView box, int width, int height, int x, int y) {
    BoxLayout layout = new BoxLayout(box);
    layout.layout(width, height, x, y);
  }
  
  public final boolean isInLayout() {
    return inLayout;
  }

  public void setInLayout(boolean inLayout) {
    this.inLayout = inLayout;
  }
  
  public boolean isInValidate() {
    return inValidate;
  }
  
  public void setInValidate(boolean inValidate) {
    this.inValidate = inValidate;
  }
  
  private BoxView getCurrentLayoutedChild(){
    return currentLayoutedChild;
  }
  
  public void setCurrentLayoutedChild(BoxView box){
    currentLayoutedChild = box;
  }
  
  
  private final ColumnBox getTopColumn(){
    if (columnStack.isEmpty()) {
      return null;
    }
    else {
      return columnStack.peek();
    }
  }
  
  
  public final Stack<ColumnBox> getCurrentLayoutedColumns(){
    return columnStack;
  }

  
  
  /**
   * Matches by identity: a column box against the top of the column stack, and a page or
   * continuous box against the current child. A null box or any other kind of box gives false.
   */
  public final boolean isCurrentLayoutedUndividableContainer(UndividableContainerBox box){
    if (box != null){
      if (box.isColumnBox()){
        return (getTopColumn() == box);
      }
      else if (box.isPageBox() || box.isContinuousBox()){
        return (getCurrentLayoutedChild() == box);
      }
    }
    return false;
  }
  
  /**
   * For a described kind of Container (via type) returns the current
   * Container which was layouted last via this Layouter if it exists and if the
   * last layouted View is the Container itself.
   */
  public final UndividableContainerBox getCurrentLayoutedUndividableContainer(short type){
    // Type 3 returns the top column, or null when the stack is empty. Types 1 and 2 return the
    // current child only when it is an undividable container box. Any other type, or a child that
    // does not qualify, gives null.
    switch(type){
      case 3:
        return getTopColumn();
      case 1:
      case 2:
        BoxViewNode boxOfConatiner = getCurrentLayoutedChild();
        if (boxOfConatiner != null && boxOfConatiner.isUndividableContainerBox()){
          return (UndividableContainerBox)boxOfConatiner;
        }
    }
    return null;
  }
}
