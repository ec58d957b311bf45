package com.dallator.xml.core.util;

import com.dallator.util.swing.AbstractTreeModel;
import com.dallator.xml.core.view.layout.BoxListener;
import com.dallator.xml.core.view.layout.FlagBits;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

/**
 * TreeModel of the layout boxes of a view, e.g. for display within a JTree.
 */
public class ViewTreeModel extends AbstractTreeModel {

	private ViewRoot root;
	private RootChangeListener listener;

	/**
	 * Initialises this model with the given view. It adds a
	 * {@link RootChangeListener} to react on changes in the layout and will
	 * notify its listeners to update themselves accordingly.
	 * 
	 * This model needs to be {@link #release()}d when the layout gets changed
	 * to remove the {@link RootChangeListener} from it.
	 */
	public void init(ViewRoot root) {
		// Detach from any previous layout first, so the old node manager no longer holds a
		// listener on this model.
		release();

		// A null root leaves the model empty after the release above.
		if (root != null) {
			this.root = root;

			// release() always clears the listener, so every init with a root registers a fresh
			// listener on the new node manager.
			if (this.listener == null) {
				this.listener = new RootChangeListener();
				this.root.getContextBoxListenerList().addListener(this.listener);
			}

			fireRootStructureEvent();
		}
	}

	/**
	 * Releases this model and removes {@link RootChangeListener} from the
	 * layout. This has to be called when the layout gets changed to prevent
	 * this model from notifying changes of the expired layout.
	 */
	public void release() {
		if (this.root != null) {
			if (this.listener != null) {
				this.root.getContextBoxListenerList().removeListener(this.listener);
				this.listener = null;
			}
			this.root = null;
			// Tells views to drop the whole tree of the expired layout.
			fireRootStructureEvent();
		}
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// not editable
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((LayoutBox) parent).getChildAt(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((LayoutBox) parent).getChildCount();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if ((parent == null) || (child == null)) {
			return -1;
		}

		LayoutBox box = (LayoutBox) child;
		// A box's order value is only used as its index when the box really hangs below the given
		// parent; otherwise -1.
		return (box.getParent() == parent) ? box.getSiblingIndex() : -1;
	}

	@Override
	public Object getRoot() {
		return this.root;
	}

	@Override
	public boolean isLeaf(Object node) {
		return !((LayoutBox) node).hasChildren();
	}

	/** Tells the listeners that the tree below the root changed as a whole (a null path without a root). */
	private void fireRootStructureEvent() {
		fireStructureEvent(new TreeModelEvent(this, root == null ? null : new TreePath(root)));
	}

	private void fireRootChangeEvent() {
		fireChangedEvent(new TreeModelEvent(this, root == null ? null : new TreePath(root)));
	}

	final class RootChangeListener implements BoxListener {
		@Override
		public void onChange(FlagBits bits) {
			// flag hints if structure has changed
			if (bits.hasBits()) {
				fireRootStructureEvent();
			} else {
				fireRootChangeEvent();
			}

		}
	}

}
