package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;
import java.util.List;

class ScopeRebuilder {
    private List childRebuilders;
    private List scopeManagers;
    private ViewRoot viewRoot;

    public ScopeRebuilder(ViewRoot vr) {
        viewRoot = vr;
    }

    /**
     * Requires at least one manager with this ViewRoot to have been added; otherwise scopeManagers
     * is null and the first loop throws.
     */
    public void rebuildScopes() {
        // For each of our managers, initialize data.
        for (int k = 0; k < scopeManagers.size(); k++) {
            ScopeManager mgr = (ScopeManager) (scopeManagers.get(k));
            mgr.initIndividualManagerData();
        }

        // Traverse all reachable nodes in the rendering tree and add
        // as users and manipulators.
        BoxViewNode firstChild = viewRoot.getFirstChild();
        traverseNodes(firstChild);

        // Now get inner managers to do the same thing
        if (childRebuilders != null) {
            // Child rebuilders run only after this tree is complete, so outer scopes exist before
            // inner ones look for them.
            for (int k = 0; k < childRebuilders.size(); k++) {
                ScopeRebuilder rebuilder = (ScopeRebuilder) (childRebuilders.get(k));
                rebuilder.rebuildScopes();
            }
        }
    }

    /**
     * Recursion follows the first child and siblings are walked in a loop, so stack depth grows
     * with tree depth only.
     */
    private void traverseNodes(BoxViewNode pNode) {
        while (pNode != null) {
            processNode(pNode);
            traverseNodes(pNode.getFirstChild());
            pNode = pNode.getNextSibling();
        }
    }

    private void processNode(BoxViewNode pNode) {

        // Pass on Box to each manager.
        for (int k = 0; k < scopeManagers.size(); k++) {
            ScopeManager mgr = (ScopeManager) (scopeManagers.get(k));
            processNodeForManager(pNode, mgr);
        }
    }

    private void processNodeForManager(BoxViewNode pNode, ScopeManager pMgr) {
        // Manipulators are added before users for each node, so a Box that is both updates its
        // scope before reading it.
        if (pMgr.getManipulatorToolkit().isManipulator(pNode)) {
            pMgr.getManipulatorToolkit().addManipulator(pNode);
        }

        if (pMgr.getUserToolkit().isUser(pNode)) {
            pMgr.getUserToolkit().addUser(pNode);
        }
    }

    public void addScopeManager(ScopeManager pMgr) {
        // Managers of a different ViewRoot are silently ignored.
        if (pMgr.getViewRoot() == viewRoot) {
            if (scopeManagers == null) {
                scopeManagers = new ArrayList();
            }

            scopeManagers.add(pMgr);
        }
    }

    public void removeScopeManager(ScopeManager pMgr) {
        if ((pMgr.getViewRoot() == viewRoot) && (scopeManagers != null)) {
            scopeManagers.remove(pMgr);
        }
    }
}
