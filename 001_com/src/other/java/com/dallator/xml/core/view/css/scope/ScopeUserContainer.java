package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.crossreferences.TargetReferencesContainer;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringValueRange;

import java.util.ArrayList;

/**
 * Tracks everything that depends on one scope: the box users kept in document order, the
 * sub-scopes, and the target-counter references.
 */
public class ScopeUserContainer {

    /** sorted list of user nodes */
    protected ArrayList registeredUsers = null;
    /** list of sub scopes */
    protected ArrayList subScopes = null;
    /** container holding all dependent views for this scopes, used by target-counter */
    protected TargetReferencesContainer targetCounterContainer = null;
    /** owning scope */
    protected Scope scope = null;

    public ScopeUserContainer(Scope scope) {
        this.scope = scope;
    }

    /**
     * Detaches every sub-scope from its super scope and drops all users. Each removal goes through
     * the sub-scope's own super scope, which can be a different scope from this one.
     */
    void clear() {
        registeredUsers = null;
        if (subScopes != null) {
            Object[] subs = subScopes.toArray();
            for(int i=0; i<subs.length; i++) {
                Scope subScope = (Scope) subs[i];
                // removeSubScope may remove from this same list while the loop runs, so the loop
                // walks a copy of it.
                subScope.getSuperScope().removeSubScope(subScope);
            }
            subScopes = null;
        }
        targetCounterContainer = null;
    }

    /**
     * Indicates if this container is empty or not.
     * @return  <code>true</code> if this container has no any user
     * registered (user boxes or sub-scopes)
     * <code>false</code> otherwise.
     */
    public boolean isEmpty() {
        // An empty container is one with no users, no sub-scopes and no target references. A null
        // list counts the same as an empty one.
        return (registeredUsers == null || registeredUsers.isEmpty() )
        && (subScopes == null || subScopes.isEmpty() )
        && (targetCounterContainer == null || targetCounterContainer.isEmpty());
    }

    /**
     * If a box references a scope, then it becomes a user of this scope
     * @param user
     */
    public void registerUser(BoxViewNode user) {
        // A user counts as registered only when the list actually grew, so a box that is already
        // registered triggers no update.
        boolean registered = false;
        if (registeredUsers == null) {
            registeredUsers = new ArrayList();
        }
        if (registeredUsers.isEmpty()) {
            registered = registeredUsers.add(user);
        } else {
            // The contains check keeps the list free of duplicates, so findInsertIndex never has
            // to handle an element that is already present.
            if (! registeredUsers.contains(user)) {
                int indexToInsert = findInsertIndex(user);
                int sizeBefore = registeredUsers.size();
                registeredUsers.add(indexToInsert, user);
                registered = sizeBefore < registeredUsers.size();
            }
        }
        // Updates the new user straight away, but only when invalidation is on for this scope's
        // manager or its super scope's manager.
        if (registered && isInvalidationEnabled2()) {
            ScopeToolkit.update(user);
        }
    }

    /**
     * Binary search over the sorted users that returns the index of an equal node, or the index
     * where the target would be inserted. For example, with users [a, c, e] and target d, the
     * search returns 2.
     */
    private int findInsertIndex(BoxViewNode targetNode) {
        int start = 0;
        int end = registeredUsers.size();
        while (start < end) {
            int mid = start + (end - start)/2;
            /* get midpoints value */
            BoxViewNode midNode = (BoxViewNode) registeredUsers.get(mid);
            int diff = targetNode.compareTo(midNode);
            /*Check if targetNode is greater than, equal to, or less than
            the middle element */
            if (diff > 0) {
                /* The target node is greater, so cut off first half
                and continue in the next step.*/
                if (mid == end) {
                    // mid always stays below end, so this branch is never taken.
                    return end + 1;
                }
                start = mid+1;
            } else if (diff < 0) {
                /* The targetNode is smaller, so cut off the second
                 half and continue in the next step.*/
                if (mid == start) {
                    return start;
                }
                end = mid;
            } else {
                /* We have found the index of the element we were looking
                for, now we return.*/
                return mid;
            }
        }
        // When the loop ends, start equals end, which is the insertion point that keeps the list
        // ascending.
        return end;
    }

    /**
     * If a box does not reference a scope anymore, then it is no longer
     * a user of this scope
     * @param user
     */
    public void unregisterUser(BoxViewNode user) {
        if (registeredUsers != null && !registeredUsers.isEmpty()) {
            registeredUsers.remove(user);
        }
    }


    /**
     * Updates the registered users affected by the changed value range
     * and propagates the update to all sub scopes.
     * @param scopeUpdateEvent the event describing the changed range
     */
    public void notifyUser(ScopeUpdateEvent scopeUpdateEvent) {
        // Own users and target references are updated only when auto-update is on. Sub-scopes and
        // target users below are notified either way.
        if (isAutoUpdateEnabled2()) {
            if (registeredUsers != null && !registeredUsers.isEmpty()) {
                ValueRange startValueRange = scopeUpdateEvent.getUpdateStartRange();
                if (startValueRange.hasValueChanged() || startValueRange.isDirty()) {
                    int startUpdate = -1;
                    int endUpdate = -1;
                    // A named-string change can affect any user in the scope, so every registered
                    // user is refreshed.
                    if (startValueRange.getClass() == NamedStringValueRange.class) {
                        startUpdate = 0;
                        endUpdate = registeredUsers.size()-1;
                    } else {
                        /* get first node that needs update */
                        BoxViewNode firstNode = startValueRange.getRangeStart();
                        /* get last node that needs update */
                        BoxViewNode lastNode = findLastUserNode(startValueRange);
                        /* where to start the update */
                        startUpdate = findInsertIndex(firstNode);
                        /* where to end the update*/
                        endUpdate= findInsertIndex(lastNode);
                    }
                    /* we have to update boxes that reference a scope */
                    if (startUpdate > -1) {
                        // The endUpdate index is inclusive. The size check stops an insertion
                        // index past the end of the list from going out of bounds.
                        for(int i=startUpdate; i<=endUpdate && i<registeredUsers.size(); i++) {
                            BoxViewNode user = (BoxViewNode) registeredUsers.get(i);
                            if (user != null && isInvalidationEnabled2()) {
                                ScopeToolkit.update(user);
                            }
                        }
                    }
                }
            }
            if (targetCounterContainer != null && !targetCounterContainer.isEmpty()) {
                targetCounterContainer.notifyTargetUser();
            }
        }
        if (subScopes != null && !subScopes.isEmpty()) {
            int subScopesSize = subScopes.size();
            /* trigger an update event for every sub scope, starting at its start value */
            for(int i=0; i<subScopesSize; i++) {
                Scope subScope = (Scope) subScopes.get(i);
                // Each sub-scope is restarted from its own start value, not from the range that
                // changed here.
                ScopeUpdateEvent subScopeUpdate = new ScopeUpdateEvent(subScope, subScope.getValueRangeContainer().startValue);
                subScope.getScopeUserContainer().notifyUser(subScopeUpdate);
            }
        }
        // When auto-update is on and references exist, notifyTargetUser runs twice.
        notifyTargetUser(scopeUpdateEvent);
    }

    /**
     * Notifies the target references of this scope.
     */
    public void notifyTargetUser(ScopeUpdateEvent scopeUpdateEvent) {
        if (targetCounterContainer != null && !targetCounterContainer.isEmpty()) {
            targetCounterContainer.notifyTargetUser();
        }
    }

    /**
     * Finds the last box affected by the start range. It starts from the end of the scope and
     * narrows to just before the next range that follows the dependent ranges, once that range
     * starts earlier.
     */
    private BoxViewNode findLastUserNode(ValueRange startValueRange) {
        BoxViewNode lastUserNode = this.scope.getScopeRange().getLastTwin().getLastDescendant();
        /*
         * we have to find next range after startValueRange, that is dependant
         * on it....
         */
       ValueRangeContainer container = scope.getValueRangeContainer();
       int containerSize = container.size();
       int startIndex = container.getIndexOfLastDependentRange(startValueRange);
       if (startIndex > -1 && startIndex < containerSize) {
           /* from now on, we have to start from this value range */
           ValueRange fromValue = container.get(startIndex);
           // When a later range exists, the end moves to the last descendant of that range's start
           // box.
           lastUserNode = fromValue.getRangeStart().getLastTwin().getLastDescendant();
           /* we have to fetch next value range */
           if (startIndex + 1 < containerSize) {
               ValueRange nextValueRange = container.get(startIndex+1);
               // The computed end passes the next range's start, so it is pulled back to the node
               // just before that range.
               if (lastUserNode.compareTo(nextValueRange.getRangeStart()) > 0) {
                   BoxViewNode firstDescendant = nextValueRange.getRangeStart().getFirstTwin();
                   if (firstDescendant.getPreviousSibling() != null) {
                       lastUserNode = firstDescendant.getPreviousSibling().getLastTwin().getLastDescendant();
                   } else {
                       // When there is no previous sibling, the end is set to the parent's last
                       // twin.
                       lastUserNode = firstDescendant.getParent().getLastTwin();
                   }
               }
           }
       }
        return lastUserNode;
    }

    /**
     * Add a sub-scope to this scope.
     * @param superScope the scope to set as super scope of the sub-scope.
     * @param subScope the scope to add.
     */
    void addSubScope(Scope superScope, Scope subScope) {
        if (subScopes == null) {
            subScopes = new ArrayList();
        }
        // Duplicates are ignored, so the super scope is set only once, when the sub-scope is first
        // added.
        if (! subScopes.contains(subScope)) {
            subScopes.add(subScope);
            /* set this scope as super scope */
            subScope.setSuperScope(superScope);
        }
    }

    /**
     * Remove scope at specified index and release
     * it's reference.
     * @param index the index to remove
     * @return the scope that has been removed.
     */
    Scope removeSubScopeAt(int index) {
        // Throws if subScopes is null or the index is out of range. Callers go through
        // removeSubScope, which checks both first.
        Scope removedScope = (Scope) subScopes.remove(index);
        removedScope.setSuperScope(null);
        // Also removes the sub-scope from its manager, so after removal it is fully detached.
        if (removedScope.getScopeManager() != null) {
            removedScope.getScopeManager().removeScope(removedScope);
        }
        return removedScope;
    }

    /**
     * Remove a sub-scope from this scope.
     * @param subScope the scope to remove.
     * @return Scope the sub scope that has been removed or <code>null</code>
     * if no such sub scope exists.
     */
    Scope removeSubScope(Scope subScope) {
        if (subScopes != null) {
            int index = subScopes.indexOf(subScope);
            if (index >= 0) {
                return removeSubScopeAt(index);
            }
        }
        return null;
    }

    /**
     * Returns the <code>TargetReferencesContainer</code> associated with this scope,
     * creating it if none exists yet.
     * @return an instance of <code>TargetReferencesContainer</code>
     */
    public TargetReferencesContainer getTargetReferencesContainer() {
        if (targetCounterContainer == null) {
            targetCounterContainer = new TargetReferencesContainer();
        }
        return targetCounterContainer;
    }


    /**
     * Indicates if no users of this scope was found.
     * @return <code>true</code> if there are no other scopes and
     * views derived from this scope.
     */
    public boolean isUnObserved() {
        // Uses the same conditions as isEmpty.
        return
            (registeredUsers == null || registeredUsers.isEmpty() )
            && (subScopes == null || subScopes.isEmpty() )
            && (targetCounterContainer == null || targetCounterContainer.isEmpty());
    }

    /**
     * String representation of this object.
     * Use this method for debugging purpose only.
     * @return a string representation of this container.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ScopeUserContainer [");
        sb.append(hashCode());
        sb.append("] : size = ");
        // Throws when no user was ever registered.
        sb.append(registeredUsers.size());
        sb.append("\nregistered user boxes");
        for(int i=0; i<registeredUsers.size(); i++) {
            sb.append("\n\t");
            sb.append(registeredUsers.get(i));
        }
        sb.append("\nregistered target user boxes");
        sb.append("\n\t not available yet");
        sb.append("\nregistered sub scopes");
        sb.append("\n\t not available yet");
        return sb.toString();
    }

    public BoxViewNode getFirstUser() {
        // Throws when there are no users. Callers should check getUserCount or isEmpty first.
        return (BoxViewNode) registeredUsers.get(0);
    }

    public int getUserCount() {
        if (registeredUsers == null) {
            return 0;
        }
        return registeredUsers.size();
    }

    public BoxViewNode getScopeUser(int i) {
        if (registeredUsers != null) {
            // A negative index is not guarded against here and will throw.
            if (i < registeredUsers.size()) {
                return (BoxViewNode) registeredUsers.get(i);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Compares the specified node with the first registered user.
     * @param numberNode the node to compare
     * @return the comparison result, or -1 if this container is empty
     */
    int compareToFirstUser(BoxViewNode numberNode) {
        // Also returns -1 when only sub-scopes or target references exist. In that case
        // getScopeUser(0) would return null.
        if (registeredUsers == null || registeredUsers.isEmpty()) {
            return -1;
        }
        return numberNode.compareTo(getScopeUser(0));
    }

    /**
     * Returns true when either this scope's manager or its super scope's manager allows
     * invalidation.
     */
    private boolean isInvalidationEnabled2() {
        if (! this.scope.getScopeManager().isInvalidationEnabled()) {
            Scope superScope = this.scope.getSuperScope();
            if (superScope != null) {
                return superScope.getScopeManager().isInvalidationEnabled();
            }
            return false;
        }
        return true;
    }

    private boolean isAutoUpdateEnabled2() {
        if (! this.scope.getScopeManager().isAutoUpdateEnabled()) {
            Scope superScope = this.scope.getSuperScope();
            if (superScope != null) {
                return superScope.getScopeManager().isAutoUpdateEnabled();
            }
            return false;
        }
        return true;
    }

    public ArrayList getRegisteredUsers() {
        return registeredUsers;
    }

    public ArrayList getSubScopes() {
        return subScopes;
    }
}
