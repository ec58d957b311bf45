/*
 * Lays out the rows of a table row group top to bottom, placing each row at a running y offset and
 * adding the table's row spacing after it. After each row, handleRowLayoutResult decides whether
 * the loop stops. It may call handlePageBreak, which uses the view root's PaginationToolkit to
 * split the group. When the rows run out and the table formatter reports pending rows, mergeRows
 * pulls a row back from the group's next twin. Once the loop ends, the content height is set to
 * the stacked y, and surplus height may be handed to the rows by distributeRowHeights, which then
 * re-stacks them.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.pagination.BreakAnalysisResult;
import com.dallator.xml.core.view.css.pagination.MasterBreakOperation;
import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Formats table row group box views.
 */
public class TableRowGroupFormatter extends Formatter {
  //########## CONSTRUCTORS ##############################################

  /**
   * Constructs a new <code>TableRowGroupFormatter</code>.
   * 
   * @param view the view to format
   */
  public TableRowGroupFormatter(BoxView view) {
    super(view);
  }
  
  //########## FORMATING ################################################

  public boolean isTableRowGroupFormatter() {
    return true;
  }
  
  /**
   * yPositions keeps the top y of each row placed in this pass, so a row returned by mergeRows
   * that was already placed restarts at its recorded offset.
   */
  public void layout(int boundsWidth, int boundsHeight) {
    setLayoutComplete(true);
    TableRowGroupBoxView view = (TableRowGroupBoxView)getView();
    view.setHasBeenSplitted(false);

    // Every child of a row group must be a row box, because rows are cast without checks below.
    assert view.getFirstChild()==null || view.getFirstChild().isTableRowBoxView();
    TableRowBoxView child = (TableRowBoxView)view.getFirstChild();
    TableRowBoxView previousChild = null;
    int y = 0;
    Map yPositions = new HashMap();
    int rowSpacing = view.getTableFormatter().getRowSpacing();
    // Both results start at 0, so a group with no first child reaches the header/footer and
    // pending-row checks, and ends with result 0 and height 0 unless a merge supplies a row.
    setLayoutResult((short) 0);
    short childLayoutResult=0;
    do {
      // A null child means the current rows are used up; the loop only goes on if a merge supplies
      // another row.
      if(child==null) {
        if(childLayoutResult!=0) {
          setLayoutResult((short) 2);
          break;
        } else if(getLayoutResult()!=0) {
          break;
        }
        // A group whose last row was split, or a header or footer group, does not pull further
        // rows.
        if((previousChild!=null && previousChild.hasBeenSplitted()) || view.isTableHeaderGroup() || view.isTableFooterGroup()) { //recall: that a table header or footer never continues 
          setLayoutResult((short) 0);
          break;
        }
        if(view.getTableFormatter().hasPendingRows()) {
          child = mergeRows(boundsHeight,y,Integer.MAX_VALUE);
        }
        if(child==null) {
          setLayoutResult((short) 0);
          break;
        }
        Integer pos = (Integer)yPositions.get(child);
        if(pos!=null) {
          y=pos.intValue();
        }
      }
      
      // The height bound is shifted by y, so the bottom limit each row sees stays at boundsHeight
      // in group coordinates.
      child.relayoutBounds(0, y, boundsWidth, boundsHeight + y);
      childLayoutResult=child.getFormatter().getLayoutResult();
      // Child result 1 maps to 1 only while the row still belongs to this group; otherwise it
      // falls through. Results 2 and 3 both map to 2, and any other value maps to 0.
      switch(childLayoutResult) {
        case 1:
          if(child.getParent()==view) {
            setLayoutResult((short) 1);
            break;
          }
          // a row moved out of this group is treated like a break
        case 2:
        case 3:
          setLayoutResult((short) 2);
          break;
        default:
          setLayoutResult((short) 0);
      }
      
      // With result 1 the loop stops at once, without counting this row's height.
      if(getLayoutResult()!=1) {
        if(!handleRowLayoutResult(view, child, previousChild, boundsHeight)) {
          // The offset is recorded before y advances, so the map holds each row's top.
          yPositions.put(child, new Integer(y));
          y+=child.getHeight()+ rowSpacing;
          previousChild=child;
          child=(TableRowBoxView)child.nextSibling;
        } else {
          // A row that was moved out of this group by a break does not add its height here.
          if(child.getParent()==view) {
            y+=child.getHeight()+ rowSpacing;
          } 
          break;
        }
      } else {
        break;
      }
    } while(true);
    
    // The height includes the spacing after the last row; rows of 20 and 30 with spacing 2 give y
    // = 20+2+30+2 = 54.
    Rectangle contentBounds = getContentBounds();
    contentBounds.width = boundsWidth;
    contentBounds.height = y;
    
    //interpret height
    if(needsHeightDistribution() && view.hasChildren()) {
      // Runs only when the group has children, which keeps the divisors in the distribution
      // methods above zero for distributeHeightEvenly.
      view.computeAllRowHeightsMatchDefinedHeight();
      distributeRowHeights(boundsWidth, boundsHeight, rowSpacing);
    }
  }

  /**
   * Recomputes the size of each cell in a row that is attached to a view root; a null row, or
   * cells with no view root, are skipped.
   */
  private void computeCellSizes(BoxViewNode box) {
    if(box!=null) {
      List rowCells = ((TableRowBoxView)box).getRowCells();
      for (int i=0; i<rowCells.size(); i++) {
        TableCellBoxView cellBox=(TableCellBoxView)rowCells.get(i);
        if(cellBox!=null && cellBox.getViewRoot() != null) {
          cellBox.computeSize();
        }
        if(cellBox!=null && cellBox.getViewRoot() == null) {}
      }
    }
  }

  /**
   * True when height is already stored for distribution, or when this is the last fragment (no
   * next twin) and a non-auto height exceeds the laid-out content height.
   */
  private boolean needsHeightDistribution() {
    BoxView view = getView();
    LengthProperty availableHeightInTableContext = view.getHeightComputedValue();
    return ((TableRowGroupBoxView)getView()).getDistributableHeight()>0 || 
        (!availableHeightInTableContext.isAuto() && !view.hasNextTwin() && 
            availableHeightInTableContext.getPixel()>getContentBounds().height);
  }

  /**
   * Adds any surplus of the defined height over the content height to the distributable height;
   * for example, 100 against 80 adds 20, and a shortfall adds nothing because of the max with 0.
   */
  private void distributeRowHeights(int boundsWidth, int boundsHeight, int rowSpacing) {
    TableRowGroupBoxView view = (TableRowGroupBoxView)getView();
    Rectangle contentBounds = getContentBounds();
    LengthProperty availableHeightInTableContext = view.getHeightComputedValue();
    if(!availableHeightInTableContext.isAuto()) {
      view.setDistributableHeight(view.getDistributableHeight() + Math.max(0, availableHeightInTableContext.getPixel()-contentBounds.height)); //just take the additional height
    }
    // distribute height to empty spaces
    if(view.isHeightAsDefined()) {
      distributeHeightEvenly();
    } else {
      distributeHeightToAutoRows();
    }
    // Cleared after handing the height to the rows, so a later layout does not add it a second
    // time.
    view.setDistributableHeight(0);
    view.setLayoutStateInSubtree((short) 1, 2);

    // rearrange rows bounds because of their new heights
    BoxViewNode currentChild = view.firstChild;
    int y=0; // offset relative to this table row group
    while(currentChild!=null) {
      currentChild.relayoutBounds(0, y, boundsWidth, boundsHeight + y);
      y+=currentChild.getHeight()+ rowSpacing;
      currentChild=currentChild.nextSibling;
    }
    contentBounds.width = boundsWidth;
    contentBounds.height = y;
  }
  
  /**
   * Splits the distributable height across all children and gives the remainder to the first row;
   * 23 over 4 rows gives 8, 5, 5, 5.
   */
  private void distributeHeightEvenly() {
    TableRowGroupBoxView view = (TableRowGroupBoxView)getView();
    int distributableHeight = view.getDistributableHeight();
    int numberOfChildren = view.getChildCount();
    int roundingError = distributableHeight%numberOfChildren;
    if(roundingError>0) {
      distributableHeight=distributableHeight-(roundingError);
    }
    int heightPerChild = distributableHeight/numberOfChildren;
    TableRowBoxView tableRow = view.getFirstRow();
    tableRow.setDistributableHeight(heightPerChild+roundingError);
    tableRow=(TableRowBoxView)tableRow.getNextSibling();
    while(tableRow!=null) {
       tableRow.setDistributableHeight(heightPerChild);
       tableRow=(TableRowBoxView)tableRow.getNextSibling();
    }
  }
  
  /**
   * Shares the height only among rows without a defined height, and the first such row also takes
   * the remainder; 10 over 3 such rows gives 4, 3, 3. A count of zero would throw
   * ArithmeticException at the modulo.
   */
  private void distributeHeightToAutoRows() {
    TableRowGroupBoxView view = (TableRowGroupBoxView)getView();
    int distributableHeight = view.getDistributableHeight();
    int numberOfChildren = view.getRowCountHeightDistribution();
    int roundingError = distributableHeight%numberOfChildren;
    if(roundingError>0) {
      distributableHeight=distributableHeight-(roundingError);
    }
    int heightPerChild = distributableHeight/numberOfChildren;
    TableRowBoxView tableRow = view.getFirstRow();
    while(tableRow!=null) {
       if(!tableRow.isHeightAsDefined()) {
       if(roundingError!=0) { 
         tableRow.setDistributableHeight(heightPerChild+roundingError);
         roundingError=0;
       } else {
         tableRow.setDistributableHeight(heightPerChild);
       }
       }
       tableRow=(TableRowBoxView)tableRow.getNextSibling();
    }
  }

  /**
   * Evaluates the layout result of a row.
   * 
   * @return true to break out of loop
   */
  private boolean handleRowLayoutResult(BoxViewNode view, TableRowBoxView child, TableRowBoxView previousChild, int boundsHeight) {
    // Checks run in order: a row moved out of the group, a complete row that was split, an
    // incomplete row, and otherwise a break check for rows attached to a view root. Only a
    // complete, unsplit row reaches the break check.
    if(child.getParent()!=view) { // -- last row broke not in its own table row group, but by a column or page break outside the table --
      // The previous row is the last one kept in this group, so its cells are the ones resized.
      computeCellSizes(previousChild);
      
      view.setHasBeenSplitted(true);
      setLayoutResult((short) 2);
      return true;
    } else if(child.getFormatter().isLayoutComplete()) {
      if(child.hasBeenSplitted()) {
        computeCellSizes(child);
        
        view.setHasBeenSplitted(true);
        setLayoutResult((short) 2);
        return true;
      }
    } else if(child.getParent()==view) {
      setLayoutComplete(false);
      computeCellSizes(previousChild);
      setLayoutResult((short) 1);
      return true;
    }
    if(child.viewRoot!=null) {
      return handlePageBreak(child, boundsHeight, (short) 0);
    }
    return false;
  }

  /**
   * Checks whether a break is needed at the given child and performs it.
   * 
   * @return true to quit loop
   */
  private boolean handlePageBreak(BoxViewNode child, int boundsHeight, short breakType) {
    // Returns true and sets result 1 or 2 when the loop must stop, or returns false with result 0
    // when layout can go on with the next row.
    BoxView view = getView();
    if(view.viewRoot==null) {
      setLayoutComplete(false);
      setLayoutResult((short) 1);
      return true;
    }
    
    if(!child.getFormatter().isLayoutComplete()) {
      if(child.getParent()==view) {
        setLayoutComplete(false);
        setLayoutResult((short) 1);
      } else {
        setLayoutResult((short) 2);
      }
      return true;
    }
    PaginationToolkit paginationToolkit = view.getViewRoot().getPaginationToolkit();
    if(paginationToolkit.isBreakEnvironment(view) && paginationToolkit.isBreakPossible(child)) {
      // A break is only analysed when the row belongs to this group and the group is inside the
      // undividable container currently being laid out; any other breakable case ends with result
      // 2.
      if(child.getParent()==view && view.isInsideLayoutedUndividableContainer(breakType)) { 
        assert child.isInsideLayoutedUndividableContainer(breakType);
        BreakAnalysisResult analysisResult = paginationToolkit.isBreakNecessary(getView(), (BoxView)child, boundsHeight, breakType);
        if(analysisResult!=null) {
          BoxViewNode breakBox = analysisResult.getBreakBox();
          assert analysisResult.isBeforeBreak();
          if(breakBox!=null) {
            // Performs the break through the view root, then marks the break box's subtree with
            // layout state 1.
            MasterBreakOperation breakOperation = new MasterBreakOperation(view.getViewRoot());
            breakOperation.setAnalysisResult(analysisResult);
            breakOperation.perform();
            breakBox.setLayoutStateInSubtree((short) 1);
            // When the break falls at the group's first box, the group is marked incomplete with
            // result 1 instead of result 2.
            if(child!=view.getFirstBoxView() && view.isInsideLayoutedUndividableContainer(breakType)) { 
              setLayoutResult((short) 2);
            } else {
              setLayoutComplete(false);
              setLayoutResult((short) 1);
            }
            return true;
          }
        }
      } else {
        setLayoutResult((short) 2);
        return true;
      }
    }
    // Reached when no break is possible, or when the analysis returns no result or no break box.
    setLayoutResult((short) 0);
    return false;
  }

  /**
   * Installs a fresh formatter on the twin and returns it; only the view is passed on, so no
   * layout state is carried over.
   */
  public Formatter cloneFormatter(BoxView viewTwin) {
    viewTwin.formatter = new TableRowGroupFormatter(viewTwin);
    return viewTwin.formatter;
  }
  
  //########## PAGINATION ################################################

  private TableRowBoxView mergeRows(int boundsHeight, int y, int clientHeight) {
    TableRowGroupBoxView view = (TableRowGroupBoxView)getView();
    TableRowBoxView mergedRow=null;
    PaginationToolkit paginationToolkit = view.getViewRoot().getPaginationToolkit();
    // canMergeNext is true only while no row has been merged and the group still has a next twin,
    // so the loop ends after the first merge that yields a row, or when isMergeAllowed returns
    // null.
    while(canMergeNext(view, mergedRow)) {
      MergeAnalysisResult mergeInfo = paginationToolkit.isMergeAllowed(view, boundsHeight, y, clientHeight);
      if(mergeInfo==null) {
        break;
      } 
      mergedRow = (TableRowBoxView)performMerge(view.getViewRoot(), mergeInfo);
    }
    return mergedRow;
  }

  private boolean canMergeNext(BoxViewNode currentTableRow, BoxViewNode nextSiblingTableRow) {
    return nextSiblingTableRow==null && currentTableRow.hasNextTwin();
  }

  private BoxViewNode performMerge(ViewRoot viewRoot, MergeAnalysisResult mergeInfo) {
    // Every merge here is performed with mergeAfter set to false.
    mergeInfo.setMergeAfter(false);
    MasterMergeOperation mergeOperation = new MasterMergeOperation(viewRoot);
    mergeOperation.setAnalysisResult(mergeInfo);
    mergeOperation.perform();
    return mergeOperation.getResult();
  }
  
}
