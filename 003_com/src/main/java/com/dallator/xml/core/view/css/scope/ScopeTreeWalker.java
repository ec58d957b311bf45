package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.floats.PageFloatAnchor;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>ScopeTreeWalker</code> allows to perform a document-wide operational
 * processing on layout box tree.
 * <code>Manager</code>s can be registered that will work on all boxes of the
 * given root.
 */
class ScopeTreeWalker {
    private ViewRoot viewRoot = null;
    private List<ScopeManager> managers = null;
    private List<ScopeTreeWalker> children = null;

    /**
     * Constructs a new walker instance for the given root. This walker uses
     * the specified {@link ViewRoot} as the root.
     *
     * @param viewRoot the starting node
     */
    public ScopeTreeWalker(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
    }

    /**
     * Executes the walk through the view root.
     */
    public void walk() {
        // Assumes at least one manager was registered, otherwise managers is null here.
        int i = 0;
        for (i = 0; i < managers.size(); i++) {
            (managers.get(i)).initIndividualManagerData();
        }
        // Walks the whole tree in document order, so users and manipulators are met in source
        // order; child walkers run only after this root is finished.
        walkNode(viewRoot.getFirstChild());
        if (children != null) {
            for (i = 0; i < children.size(); i++) {
                (children.get(i)).walk();
            }
        }
    }

    /**
     * Applies the registered managers to the sibling boxes from first to last and their subtrees.
     */
    public void walkRange(BlockBox first, BlockBox last) {
        walkNode(first, last.getNextSibling());
    }

    private void walkNode(BlockBox box) {
        walkNode(box, null);
    }

    private void walkNode(BlockBox box, BlockBox end) {
        BlockBox child = null;
        while (box != null && box != end) {
            applyManagers(box);
            // A page float anchor is followed into its float box, and the content of a page float
            // area is not visited.
            if (box.isPageFloatAnchor()) {
                child = ((PageFloatAnchor) box).getFloatBox();
            } else if (box.isPageFloatArea()) {
                child = null;
            } else {
                child = box.getFirstChild();
            }
            walkNode(child);
            box = box.getNextSibling();
        }
    }

    private void applyManagers(BlockBox box) {
        for (int i = 0; i < managers.size(); i++) {
            applyManager(box, managers.get(i));
        }
    }

    private void applyManager(BlockBox box, ScopeManager manager) {
        // The manipulator is applied before the users of the box are added, so a box that both
        // sets and uses a scope sees its own value.
        if (manager.getManipulatorToolkit().isEligible(box)) {
            manager.getManipulatorToolkit().applyUpdate(box);
        }
        if (manager.getUserToolkit().hasScopes(box)) {
            manager.getUserToolkit().addScopes(box);
        }
    }

    /**
     * Registers the given manager for the walk over the tree. This manager will
     * only be used, if it represents the root of this walker instance. For
     * other managers nothing will be done.
     *
     * @param manager the manager to be added to the list of managers that will
     *                apply themselves on the layout boxes
     */
    public void registerManager(ScopeManager manager) {
        // Managers from another view root are ignored, so a walker only processes its own tree.
        if (manager.getViewRoot() == viewRoot) {
            if (managers == null) {
                managers = new ArrayList<ScopeManager>();
            }
            managers.add(manager);
        }
    }

    /**
     * Removes the given manager from the walker instance. This manager will
     * only be removed, if it represents the root of this walker instance. For
     * other managers nothing will be done.
     *
     * @param manager the manager to be removed to the list of managers that
     *                will apply themselves on the layout boxes
     */
    public void unregisterManager(ScopeManager manager) {
        if (manager.getViewRoot() == viewRoot) {
            if (managers != null) {
                managers.remove(manager);
            }
        }
    }

}
