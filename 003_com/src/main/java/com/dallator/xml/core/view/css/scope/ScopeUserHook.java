package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.boxgroup.BoxGroup;

/**
 * Implementation of a box hook that automatically adds the user boxes to the
 * scope manager.
 */
public final class ScopeUserHook extends BoxGroup {

    /**
     * Decides which boxes count as users and receives them when they are added or removed.
     */
    private ScopeManager manager = null;

    /**
     * Constructs a new <code>ScopeUserHook</code> for the given manager.
     *
     * @param manager the owner of this hook
     */
    public ScopeUserHook(final ScopeManager manager) {
        this.manager = manager;
    }

    /**
     * Returns a boolean flag indicating whether the specified layout box
     * should be treated as a user box.
     *
     * @param box the layout box to be matched
     * @return <code>true</code> if it matches, otherwise <code>false</code>
     */
    @Override
    public boolean matches(final BlockBox box) {
        return manager.getUserToolkit().hasScopes(box);
    }

    /**
     * Adds the specified layout box as a user to the scope manager of this
     * hook instance, if auto update is enabled.
     *
     * @param box the layout box to be added
     */
    @Override
    public void onBoxAdded(final BlockBox box) {
        // The base class handles the box first; scopes are registered only while auto update is
        // on, so with it off added or removed boxes leave the scope users unchanged.
        super.onBoxAdded(box);
        if (manager.isAutoUpdateEnabled()) {
            manager.getUserToolkit().addScopes(box);
        }
    }

    /**
     * Removes the specified layout box as a user from the scope manager, if
     * auto update is enabled.
     *
     * @param box the layout box to be removed
     */
    @Override
    public void onBoxRemoved(final BlockBox box) {
        super.onBoxRemoved(box);
        if (manager.isAutoUpdateEnabled()) {
            manager.getUserToolkit().removeScopes(box);
        }
    }
}
