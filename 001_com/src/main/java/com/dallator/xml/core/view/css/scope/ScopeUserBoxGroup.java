/*
 * Tracks the boxes that the manager's user toolkit recognises as scope users. While auto-update is
 * on, it adds each box to that toolkit as a user when the box joins the group and removes it when
 * the box leaves.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.lists.AbstractCollectionBoxGroup;

//////////////////////////////////////////////////////////////////////
////
//// A BoxGroup for the Boxes that act as Scope users.
////
//////////////////////////////////////////////////////////////////////



public final class ScopeUserBoxGroup extends AbstractCollectionBoxGroup {
    private ScopeManager scopeManager = null;


    public ScopeUserBoxGroup(ScopeManager pScopeMan) {
        scopeManager = pScopeMan;
    }


    public boolean isMember(BoxViewNode pBox) {
        // Membership depends only on the manager's user toolkit, which must therefore be assigned
        // before the group is installed.
        return scopeManager.getUserToolkit().isUser(pBox);
    }


    public void boxAdded(BoxViewNode pBox) {
        super.boxAdded(pBox);

        //
        // Add Box as element and user.
        //
        if (scopeManager.isAutoUpdateEnabled()) {
            scopeManager.getUserToolkit().addUser(pBox);
        }
    }


    public void boxRemoved(BoxViewNode pBox) {
        super.boxRemoved(pBox);

        //
        // Remove Box as element and user
        //
        if (scopeManager.isAutoUpdateEnabled()) {
            // The group's own collection is updated regardless; the toolkit is skipped while
            // auto-update is off, for example during the manager's scope teardown.
            scopeManager.getUserToolkit().removeUser(pBox);
        }
    }

}
