/*
 * Pairs a block range with a fragment range and acts on both at once. activate and deactivate
 * reach whichever of the two is set, and the static activateAll and deactivateAll apply them to
 * each entry of a list. isFragmentWithin tests the fragment against the block's editable start and
 * end ranges rather than its raw boundaries.
 */
package com.dallator.edf.block;

import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import java.util.List;

import org.w3c.dom.Node;

public class BlockFragment {
	
	public BlockFragment() {
	}
	
	public BlockFragment(
		BlockRange block, 
		CaretRange fragment
	) {

		this.block = block;
		this.fragment = fragment;
	}
	
	private BlockRange block;

	public void setBlock(
		BlockRange block
	) {

		this.block = block;
	}

	public BlockRange getBlock() {
		
		return this.block;
	}
		
	public Node getBlockNode() {
		
		return (this.block != null) ? this.block.getBlockNode() : null;
	}
	
	
	private CaretRange fragment;

	public void setFragment(
		CaretRange fragment
	) {

		this.fragment = fragment;
	}

	public CaretRange getFragment() {
		
		return this.fragment;
	}


	public void activate() {
		
		if (this.block != null) {
			this.block.setActive(true);
		}
		if (this.fragment != null) {
			this.fragment.setActive(true);
		}
	}

	public void deactivate() {
		
		// deactivate, unlike activate, calls each range's own deactivate rather than
		// setActive(false).
		if (this.block != null) {
			this.block.deactivate();
		}
		if (this.fragment != null) {
			this.fragment.deactivate();
		}
	}
	

	public boolean isFragmentWithin() {

		// Stays false when the block, the fragment or either editable range is missing.
		boolean isWithin = false;
		
		if (this.block != null && this.fragment != null) {
			CaretRange start = this.block.getStartRange();
			CaretRange end = this.block.getEndRange();
			if (start != null && end != null) {
				// Both comparisons must give zero or more: the block's editable start against the
				// fragment start, then the fragment end against the block's editable end.
				isWithin = BoundaryPoint.compare(
					start.getStartContainer(), start.getStartOffset(), 
					this.fragment.getStartContainer(), this.fragment.getStartOffset()) >= 0 &&
				BoundaryPoint.compare(
					this.fragment.getEndContainer(), this.fragment.getEndOffset(), 
					end.getEndContainer(), end.getEndOffset()) >= 0;
			}
		}
	
		return isWithin;
	}
	
	
	public boolean equals(
		Object o
	) {

		if (o == this) {
			return true;
		}

		if (o instanceof BlockFragment) {
			BlockFragment bf = (BlockFragment) o;
			return
				GeneralUtils.isEqual(bf.block, this.block) &&
				GeneralUtils.isEqual(bf.fragment, this.fragment);
		}

		return false;
	}
	

	public String toString() {

		StringBuffer buf = new StringBuffer();

		buf.append(getClass().getName());
		buf.append("[Block:");
		buf.append(this.block);
		buf.append(", Fragment:");
		buf.append(this.fragment);
		buf.append("]");

		return buf.toString();
	}
	
	
	public static void activateAll(
		List fragments
	) {

		if (fragments != null) {
			for (int i = 0, n = fragments.size(); i < n; i++) {
				// Every element must be a BlockFragment or the cast throws ClassCastException; a
				// null list is ignored.
				BlockFragment fragment = (BlockFragment) fragments.get(i);
				fragment.activate();
			}
		}
	}
	
	public static void deactivateAll(
		List fragments
	) {

		if (fragments != null) {
			for (int i = 0, n = fragments.size(); i < n; i++) {
				BlockFragment fragment = (BlockFragment) fragments.get(i);
				fragment.deactivate();
			}
		}
	}
}
