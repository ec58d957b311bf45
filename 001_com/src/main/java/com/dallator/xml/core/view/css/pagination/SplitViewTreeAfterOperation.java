/*
 * Splits the view tree directly after a box by running SplitViewTreeBeforeInternal on its parent,
 * with the box's next sibling as the first child of the new part. Table cells instead split their
 * parent after itself through a new instance of this operation, and rows also get a layout state
 * that depends on the table's border model. The container type passes unchanged to every nested
 * operation.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableFormatter;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * This operation splits the view tree after the given box. This might
 * mean, that a parent box has to be split too. The parent boxes are
 * split further up until a container box allows splitting internal
 * children.
 */
public class SplitViewTreeAfterOperation extends BreakOperation {

	/**
	 * Must be set before perform, since each nested split copies it.
	 */
	private short containerType2;

	public SplitViewTreeAfterOperation(ViewRoot viewTree) {
		super(viewTree);
	}


    @Override
	public void performInternal() {
    	// An inline box drops its next-line-fragment link before the split.
    	if (box.isInline()) {
    		((InlineBoxView)box).setNextLineFragment(null);
    	}
    	// A cell is never split off on its own; its parent is split after itself, so the cell
    	// stays in it.
    	if (box.isTableCell()) {
    		splitCellParent((TableCellBoxView)box, containerType2);
	    } else if (box.isTableRow()) {
			splitAfterRow((TableRowBoxView)box, containerType2);
		} else {
    		SplitViewTreeBeforeInternal sop = new SplitViewTreeBeforeInternal(getViewRoot());
			sop.setBox(box.getParent());
			// For a last child this is null, so the parent is split after itself, climbing the
			// tree.
			sop.setFirstChildBoxInNewViewtree(box.getNextSibling());
			sop.setContainerType(containerType2);
			sop.perform();
		}
    	
    }
    
	private void splitCellParent(TableCellBoxView cell, short containerType) {
		SplitViewTreeAfterOperation op = new SplitViewTreeAfterOperation(getViewRoot());
		op.setBox(cell.getParent());
		op.setContainerType(containerType);
		op.perform();
	}
		

	private void splitAfterRow(TableRowBoxView row, short containerType) {
		TableFormatter tableFormatter = row.getTableFormatter();
		SplitViewTreeBeforeInternal sop = new SplitViewTreeBeforeInternal(getViewRoot());
		sop.setBox(row.getParent());
		sop.setFirstChildBoxInNewViewtree(row.getNextSibling());
		sop.setContainerType(containerType);
		sop.perform();

		// After the split the row is marked for layout again: state 2 with collapsing borders,
		// otherwise state 1.
		if (tableFormatter.isCollapsingBordersModel()) {
			row.setLayoutState((short) 2);
		} else {
			row.setLayoutState((short) 1);
		}
	}
	

	/**
	 * Copy shallow reference to box.
	 */
	public void setBox(BoxViewNode box) {
		this.box = box;
	}

	public BoxViewNode getBox() {
		return box;
	}


	public void setContainerType(short containerType) {
		this.containerType2 = containerType;
	}

	public short getContainerType() {
		return containerType2;
	}
}
