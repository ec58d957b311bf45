/*
 * Tracks the boxes that the manager's manipulator toolkit recognises as scope manipulators. While
 * the manager's auto-update flag is on, it registers each box with that toolkit as the box enters
 * the group and unregisters it as the box leaves.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.lists.AbstractCollectionBoxGroup;

//////////////////////////////////////////////////////////////////////
////
//// A BoxGroup for the Boxes that act as Scope manipulators.
////
//////////////////////////////////////////////////////////////////////



public final class ScopeManipulatorBoxGroup extends AbstractCollectionBoxGroup {
    private ScopeManager scopeManager = null;


    public ScopeManipulatorBoxGroup(ScopeManager pScopeMan) {
        scopeManager = pScopeMan;
    }


    /**
     * Membership is decided entirely by the manager's manipulator toolkit, so that toolkit must be
     * set before the group is used.
     */
    public boolean isMember(BoxViewNode pBox) {
        return scopeManager.getManipulatorToolkit().isManipulator(pBox);
    }


    public void boxRemoved(BoxViewNode pBox) {
        super.boxRemoved(pBox);

        //
        // Remove Box as element and manipulator
        //
        if (scopeManager.isAutoUpdateEnabled()) {
            // The base bookkeeping above always runs. Only the toolkit update is skipped when
            // auto-update is off, as happens while the manager releases its scopes.
            scopeManager.getManipulatorToolkit().removeManipulator(pBox);
        }
    }


    public void boxAdded(BoxViewNode pBox) {
        super.boxAdded(pBox);

        //
        // Add Box as element and manipulator
        //
        if (scopeManager.isAutoUpdateEnabled()) {
            scopeManager.getManipulatorToolkit().addManipulator(pBox);
        }
    }

}
