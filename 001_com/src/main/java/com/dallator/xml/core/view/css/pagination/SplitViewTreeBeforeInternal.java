package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * This operation splits the view tree before the given box. This might
 * mean, that a parent box has to be split too. The parent boxes are
 * split further up until a container box allows splitting internal
 * children.
 * 
 * Additionally this operation splits a box before the given
 * firstChildBoxInNewViewtree so that the second part begins with
 * that child box.
 * 
 */
public class SplitViewTreeBeforeInternal extends BreakOperation {
	
	private BoxViewNode firstChildBoxInNewViewtree;

	private short containerType3;

	public SplitViewTreeBeforeInternal(ViewRoot viewTree) {
		super(viewTree);
	}

	
    public void performInternal() {
		// Container type 2 is only allowed on paged media.
		assert containerType3 != 2 || containerType3 == 2 && box.getViewRoot().isPagedMedia();    	
		
		// stop recursion when root is reached
		if (box.isViewRoot()) {
			return;
		}

		// in multi column: stop recursion when column is reached
		if (containerType3 == 3 &&
				box.getFormatter() != null && 
				box.getFormatter().isMultiColumnFormatter())
		{
			return;
		}
		
		assert firstChildBoxInNewViewtree == null || firstChildBoxInNewViewtree.getParent() == box;
		assert box.getParent() != null;
		// Asserts may be off, so a detached box still ends the recursion here rather than failing
		// further up.
		if (box.getParent() == null) {
			return;
		}
		// Without a first moved child the second part starts after the box itself, so the split is
		// done after this box.
		if (firstChildBoxInNewViewtree == null) {

			// split after the box
			SplitViewTreeAfterOperation op = new SplitViewTreeAfterOperation(getViewRoot());
			op.setBox(box);
			op.setContainerType(containerType3);
			op.perform();
		} else if (firstChildBoxInNewViewtree.isFirstChild()) {

			// set box to re-layout
			box.setLayoutState((short) 1);

			// split before the box
			SplitViewTreeBeforeOperation op = new SplitViewTreeBeforeOperation(getViewRoot());
			op.setBox(box);
			op.setContainerType(containerType3);
			op.perform();
		} else {
			// break inside a table row group
			if (box.isTableRowGroupBoxView()) {
   				// Splitting spanning cells is requested so cells from rows above continue in the
   				// moved row.
   				TableRowGroupBreak trgb = new TableRowGroupBreak(getViewRoot());
   				trgb.setRowGroup((TableRowGroupBoxView)box);
                // The first moved child of a row group is assumed to be a row.
                trgb.setMovedRow((TableRowBoxView)firstChildBoxInNewViewtree);
   				trgb.setContainerType(containerType3);
   				trgb.setSplitSpanningCells(true);
   				trgb.perform();
   			// table row where all cell boxes (even default boxes) are children
			} else if (box.isTableRowBoxView()) {
   				// A row splits all of its cells together, so the moved child is not passed here.
   				TableRowBreak trb = new TableRowBreak(getViewRoot());
   				trb.setRow((TableRowBoxView)box);
   				trb.setContainerType(containerType3);
   				trb.perform();
   			} else if (box.isTableCellBoxView()) {
                TableCellBreak tcb = new TableCellBreak(getViewRoot());
                tcb.setCell((TableCellBoxView)box);
                tcb.setMovedChild(firstChildBoxInNewViewtree);
    			tcb.setContainerType(containerType3);
    			tcb.perform();
			} else {
   				// general box split 
   				// box is split before firstChildBoxInNewViewtree
				ViewTreeSplitOperation op = new ViewTreeSplitOperation(getViewRoot());
				op.setBox(box);
				op.setFirstMovedChild(firstChildBoxInNewViewtree);
				op.setContainerType(containerType3);
				op.perform();
			}
		}
	}


    /**
     * Retrieve the container type to which this operation was applied.
     *
     * @return the container type which determines the structure of children to
     *         be split
     */
	public short getContainerType() {
		return containerType3;
	}

	public void setContainerType(short containerType) {
		this.containerType3 = containerType;
	}

    public BoxViewNode getFirstChildBoxInNewViewtree() {
        return firstChildBoxInNewViewtree;
    }

    public void setFirstChildBoxInNewViewtree(BoxViewNode firstChildInNewViewtree) {
        this.firstChildBoxInNewViewtree = firstChildInNewViewtree;
    }


	public void setBox(BoxViewNode box) {
		this.box = box;
	}


	public BoxViewNode getBox() {
		return box;
	}

}
