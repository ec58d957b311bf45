/*
 * A context menu that attaches itself to a tree when it is constructed. On the platform's popup
 * trigger it selects the row under the pointer and shows Expand and Collapse items. Those items
 * act on the whole subtree of the selected row, and subclasses add their own items and use
 * getTree.
 */
package com.dallator.xml.tools.marthainspector.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * <p>
 * Popup menu with expand/collapse item.
 * </p>
 */
public class TreePopupMenu extends JPopupMenu {
    private JTree tree = null;
    private JMenuItem expandItem = null;
    private JMenuItem collapseItem = null;

    public TreePopupMenu(JTree tree) {
        expandItem = new JMenuItem("Expand");
        expandItem.addActionListener(new ExpandListener());
        add(expandItem);
        collapseItem = new JMenuItem("Collapse");
        collapseItem.addActionListener(new CollapseListener());
        add(collapseItem);
        // The mouse listener reads this field only when later events arrive, so assigning it after
        // the items are created is enough.
        this.tree = tree;
        tree.addMouseListener(new PopupMouseListener());
    }

    /**
     * Recurses depth first through the model and handles each node's children before the node
     * itself. Example: with a root and two leaf children, both leaves are visited first, where
     * expandPath and collapsePath do nothing, and then the root is expanded or collapsed.
     */
    private void expandOrCollapse(JTree tree, TreePath treePath, boolean expand) {
        if (treePath != null) {
            TreeModel model = tree.getModel();
            Object node = treePath.getLastPathComponent();
            if (!model.isLeaf(node)) {
                int childCount = model.getChildCount(node);
                for (int i = 0; i < childCount; i++) {
                    Object child = model.getChild(node, i);
                    TreePath childPath = treePath.pathByAddingChild(child);
                    expandOrCollapse(tree, childPath, expand);
                }
            }
            if (expand) {
                tree.expandPath(treePath);
            } else {
                tree.collapsePath(treePath);
            }
        }
    }

    public JTree getTree() {
        return tree;
    }

    class ExpandListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // With nothing selected the path is null and nothing happens.
            expandOrCollapse(tree, tree.getSelectionPath(), true);
        }
    }

    class CollapseListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            expandOrCollapse(tree, tree.getSelectionPath(), false);
        }
    }

    class PopupMouseListener extends MouseAdapter {
        private void showPopupIfTriggered(MouseEvent e) {
            // This is checked on both press and release because platforms differ in which of the
            // two mouse events carries the popup trigger.
            if (e.isPopupTrigger()) {
                e.getPoint();
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path != null) {
                    tree.setSelectionPath(path);
                    show(e.getComponent(), e.getX(), e.getY());
                }
                // The event is consumed even when no row lies under the pointer, in which case no
                // menu is shown.
                e.consume();
            }
        }

        public void mousePressed(MouseEvent e) {
            showPopupIfTriggered(e);
        }

        public void mouseReleased(MouseEvent e) {
            showPopupIfTriggered(e);
        }
    }

}
