package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.content.RelationMap;
import com.dallator.xml.core.view.css.block.GeneratedText;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A <code>ScopeUserContainer</code> allows to keep track of the scope users.
 * Each scope has one user container and this container manages all layout boxes
 * that use the scope when rendering.
 * Depending on the used scopes, the container will revalidate e.g. counter
 * texts.
 */
public class ScopeUserContainer {
    /**
     * Boxes whose layout state did not yet reach the normal level when a value changed; insertion
     * order is kept and duplicates collapse, so each is invalidated once on flush.
     */
    private Set<BlockBox> pendingInvalidations = new LinkedHashSet<BlockBox>();
    /**
     * The boxes in source order that use the scope to draw its string
     * representation
     */
    protected List<BlockBox> users = null;
    /** List of scopes that are sub scopes of this */
    protected List<AbstractScope> subScopes = null;
    /**
     * The map that keeps track of target relations.
     */
    protected RelationMap targetUsers = null;
    /** The scope that owns this container. */
    protected AbstractScope owner = null;

    /**
     * Constructs a new <code>ScopeUserContainer</code> of the given owner. This
     * container manages all users of the scope values of the owner.
     */
    public ScopeUserContainer(AbstractScope owner) {
        this.owner = owner;
    }

    /**
     * Drops users and target relations and detaches every sub scope from its parent, so this
     * container no longer keeps the scope tree linked.
     */
    void release() {
        users = null;
        if (subScopes != null) {
            for (AbstractScope subScope : new ArrayList<AbstractScope>(subScopes)) {
                // Detaching goes through the sub scope's parent, which is normally the owner of
                // this container and then removes it from subScopes, so a copy is walked.
                subScope.getParent().detachSubScope(subScope);
            }
            subScopes = null;
        }
        targetUsers = null;
    }

    /**
     * True only when there are no users, no sub scopes and no target relations; an absent list
     * counts as empty.
     */
    public boolean isUnused() {
        return (users == null || users.isEmpty()) &&
               (subScopes == null || subScopes.isEmpty()) &&
               (targetUsers == null || targetUsers.isEmpty());
    }

    /**
     * Adds the given user to the counter user list.
     *
     * @param box the user to be added
     */
    public void addUser(BlockBox box) {
        // Adding a box that is already registered is a no-op and causes no invalidation.
        boolean added = false;

        if (users == null) {
            users = new ArrayList<BlockBox>();
        }
        if (users.isEmpty()) {
            added = users.add(box);
        } else if (!users.contains(box)) {
            // Users are kept sorted by BlockBox.compareTo, which later range lookups by binary
            // search rely on.
            int index = findInsertIndex(box);
            int size = users.size();
            users.add(index, box);
            added = size < users.size();
        }
        // A newly added user must redraw with the current scope value, but only while invalidation
        // is enabled here or on the parent's manager.
        if (added && canInvalidate()) {
            ScopeUtils.invalidateNode(box);
        }
    }

    /**
     * Binary search over the sorted users; returns the index of an equal box, otherwise the
     * position where the box would be inserted, from 0 to the user count.
     */
    private int findInsertIndex(BlockBox box) {
        int low = 0;
        int high = getUserCount();

        while (low < high) {
            // Written this way instead of (low + high) / 2 so the sum cannot overflow.
            final int mid = low + ((high - low) / 2);
            final int compareTo = box.compareTo(users.get(mid));

            if (compareTo > 0) {
                if (mid == high) {
                    return high + 1;
                } else {
                    low = mid + 1;
                }
            } else if (compareTo < 0) {
                if (mid == low) {
                    return low; // key not found
                } else {
                    high = mid;
                }
            } else {
                return mid;
            }
        }
        return high;
    }

    /**
     * Removes the given user from the counter user list.
     *
     * @param box the user to be removed
     */
    public void removeUser(BlockBox box) {
        // Removing from a missing or empty list, or removing an unknown box, does nothing.
        if (users != null && !users.isEmpty()) {
            users.remove(box);
        }
    }

    /**
     * Recursively invalidates descending counter users depending on the
     * previous and current counter state.
     * If <code>updateTargets</code> is <code>true</code>, the pending
     * invalidations are flushed immediately.
     *
     * @param request the scope request representing the old scope value and the
     *                new scope value
     * @param updateTargets the flag that indicates, whether to flush the
     *                      pending invalidations
     */
    public void propagateInvalidation(ScopeRequest request,
                                      boolean updateTargets) {
        // When auto update is off for this scope and its parent, this scope's users and target
        // users are skipped, but sub scopes are still visited below.
        if (canAutoUpdate()) {
            if (this.users != null && !this.users.isEmpty()) {
                ScopeValue value = request.getNewRange();
                // Nothing needs redrawing unless the start value itself or the range it covers has
                // changed.
                if (value.isValueChanged() || value.isRangeChanged()) {
                    int start = 0;
                    int end = 0;
                    // named strings invalidate all users
                    if (value.getClass() == NamedStringEntry.class) {
                        start = 0;
                        end = users.size() - 1;
                    } else {
                        ScopeValue other = request.getOldRange();
                        BlockBox first = value.getBox();
                        // Without an end value, the range runs to the box before the next value,
                        // or to the end of the scope range.
                        BlockBox last = other != null
                                         ? other.getBox()
                                         : findLastAffectedUser(value);

                        // Insert positions are used as bounds, so boxes that are not users
                        // themselves still mark where the affected slice starts and ends; for
                        // example users at 0..4 with first between 1 and 2 and last equal to user
                        // 3 give start 2 and end 3.
                        start = findInsertIndex(first);
                        if (first == last) {
                            end = start;
                        } else {
                            end = findInsertIndex(last);
                        }
                    }
                    if (start > -1 && canInvalidate()) {
                        // The size check keeps an end equal to the user count inside the list.
                        for (int i = start; i <= end && i < users.size(); i++) {
                            BlockBox box = users.get(i);
                            if (box != null) {
                                // Boxes already laid out, or whose invalidation is deferred, only
                                // get their generated text marked changed; the others wait in the
                                // pending set.
                                if (box.getLayoutState().isAtLeast(UpdateLevel.NORMAL) ||
                                    box.getViewRoot().isDeferredInvalidate(box)) {
                                    if (box.isGeneratedTextFormattingContext()) {
                                        ((GeneratedText) box.getFormatter()).refreshGeneratedText();
                                    }
                                } else {
                                    pendingInvalidations.add(box);
                                }
                            }
                        }
                        if (updateTargets) {
                            flushPendingInvalidations();
                        }
                    }
                }
            }

            updateTargetUsers(request);
        }
        if (subScopes != null && !subScopes.isEmpty()) {
            int size = subScopes.size();
            for (int i = 0; i < size; i++) {
                AbstractScope subScope = subScopes.get(i);
                ScopeValue firstValue = subScope.getValueRanges().getHead();
                // Each sub scope is revalidated from its first value with no end value, so the
                // whole sub range counts as affected.
                ScopeRequest sub = new ScopeRequest(subScope, firstValue, null);
                subScope.getUserContainer().propagateInvalidation(sub,
                        updateTargets);
            }
        }
    }

    /**
     * Each box is taken out of the set before it is invalidated, so a box is invalidated once per
     * flush.
     */
    public void flushPendingInvalidations() {
        if (pendingInvalidations.isEmpty()) {
            return;
        }
        for (Iterator iterator = pendingInvalidations.iterator();
             iterator.hasNext(); ) {
            BlockBox box = (BlockBox) iterator.next();
            iterator.remove();
            ScopeUtils.invalidateNode(box);
        }
    }

    /**
     * Update target users in the given range.
     *
     * @param request the request holding the range to be updated
     */
    public void updateTargetUsers(ScopeRequest request) {
        if (targetUsers != null && !targetUsers.isEmpty()) {
            targetUsers.invalidateRange(request.getNewRange(), request.getOldRange());
        }
    }

    /**
     * Defaults to the last descendant of the scope range; cut short to just before the next value
     * when that value starts inside the range.
     */
    private BlockBox findLastAffectedUser(ScopeValue value) {
        BlockBox last = owner.getRange().getLastTwin().getLastDescendant();
        ValueRangeList ranges = owner.getValueRanges();
        int count = ranges.size();
        int index = ranges.indexOf(value);
        if (index > -1 && index < count) {
            ranges.get(index);
            if (index + 1 < count) {
                ScopeValue end = ranges.get(index + 1);
                // the next value ends the affected range if it comes before
                // the last descendant of the scope range
                if (last.compareTo(end.getBox()) > 0) {
                    // take the box just before the next value
                    BlockBox twin = end.getBox().getFirstTwin();
                    // With no previous sibling, the parent's last twin is taken as the last
                    // affected box.
                    if (twin.getPreviousSibling() != null) {
                        last = twin.getPreviousSibling().
                                getLastTwin().
                                getLastDescendant();
                    } else {
                        last = twin.getParent().getLastTwin();
                    }
                }
            }
        }
        return last;
    }

    void addSubScope(AbstractScope parent, AbstractScope subScope) {
        if (subScopes == null) {
            subScopes = new ArrayList<AbstractScope>();
        }
        // A sub scope is added and given this parent only once.
        if (!subScopes.contains(subScope)) {
            subScopes.add(subScope);
            subScope.setParent(parent);
        }
    }

    /**
     * Besides unlinking, this also unregisters the sub scope from its manager when it still has
     * one.
     */
    AbstractScope removeSubScopeAt(int index) {
        AbstractScope subScope = subScopes.remove(index);
        subScope.setParent((AbstractScope) null);
        if (subScope.getManager() != null) {
            subScope.getManager().removeScope(subScope);
        }
        return subScope;
    }

    /**
     * Returns null when the scope is not a sub scope of this container.
     */
    AbstractScope removeSubScope(AbstractScope subScope) {
        if (subScopes != null) {
            int index = subScopes.indexOf(subScope);
            if (index >= 0) {
                return removeSubScopeAt(index);
            }
        }
        return null;
    }

    /**
     * Returns the map of target users, creating it if needed.
     *
     * @return the map of target users
     */
    public RelationMap getTargetUsers() {
        if (targetUsers == null) {
            targetUsers = new RelationMap();
        }
        return targetUsers;
    }

    /**
     * Same test as isUnused.
     */
    public boolean isEmpty() {
        return (users == null || users.isEmpty()) &&
               (subScopes == null || subScopes.isEmpty()) &&
               (targetUsers == null || targetUsers.isEmpty());
    }

    /**
     * Returns a string representation of this user container.
     *
     * @return a string representation of this container.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ScopeUserContainer [");
        buffer.append(hashCode());
        buffer.append("] : size = ");
        buffer.append(getUserCount());
        // Registered boxes
        buffer.append("\nregistered user boxes");
        for (int i = 0; i < getUserCount(); i++) {
            buffer.append("\n\t");
            buffer.append(users.get(i));
        }
        buffer.append("\nregistered target user boxes");
        buffer.append("\n\t not available yet");
        buffer.append("\nregistered sub scopes");
        buffer.append("\n\t not available yet");
        return buffer.toString();
    }

    /**
     * Returns the first user of the list.
     *
     * @return the first user or <code>null</code> if there is none
     */
    public BlockBox getFirstUser() {
        return users == null || users.isEmpty() ? null : users.get(0);
    }

    /**
     * Returns the user count of the list.
     *
     * @return the list size.
     */
    public int getUserCount() {
        return users != null ? users.size() : 0;
    }

    /**
     * Returns a user at a specified index.
     *
     * @param index index of element to return
     * @return the user at the specified position or <code>null</code> if the
     *         index is not in range.
     */
    public BlockBox getUser(int index) {
        if (users != null) {
            return index < users.size() ? users.get(index) : null;
        }
        return null;
    }

    /**
     * Returns -1 when there are no users, so callers treat the box as coming first.
     */
    int compareToFirstUser(BlockBox newNode) {
        if (getUserCount() == 0) {
            return -1;
        }
        return newNode.compareTo(getUser(0));
    }

    /**
     * Invalidation is allowed when this scope's manager or, failing that, the parent's manager has
     * it enabled; a scope without parent relies on its own manager only.
     */
    private boolean canInvalidate() {
        if (!owner.getManager().isInvalidationEnabled()) {
            AbstractScope parent = owner.getParent();
            return parent != null
                   ? parent.getManager().isInvalidationEnabled()
                   : false;
        } else {
            return true;
        }
    }

    /**
     * Same fallback to the parent's manager as canInvalidate, for auto update.
     */
    private boolean canAutoUpdate() {
        if (!owner.getManager().isAutoUpdateEnabled()) {
            AbstractScope parent = owner.getParent();
            return parent != null
                   ? parent.getManager().isAutoUpdateEnabled()
                   : false;
        } else {
            return true;
        }
    }

    public List<BlockBox> getUsers() {
        return users;
    }

    public List<AbstractScope> getSubScopes() {
        return subScopes;
    }
}
