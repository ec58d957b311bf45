package com.dallator.xml.core.view.css.scope;

import com.dallator.util.SystemUtils;
import com.dallator.xml.core.view.css.BlockBox;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The <code>AbstractScope</code> is a generic data structure for manipulating
 * a certain range
 * of layout boxes, depending on the specific scope value.
 * A specific scope has a scope name and can compute the current scope value
 * based on a given layout box
 * that resides in the given scope range.
 *
 * @param <V> a class that extends <code>ScopeValue</code>
 * @param <O> the object type for encoding the scope value
 */
public abstract class AbstractScope<V extends ScopeValue<O>, O> {
    /** The scope manager this scope belongs to. */
    protected ScopeManager scopeManager = null;
    /** The scope name of this scope. */
    protected String name = null;
    /** The scope range of this scope. */
    protected BlockBox range = null;
    /** The owner of the value ranges */
    protected ValueRangeList<V, O> valueRanges = null;
    /** The owner of the users. */
    protected ScopeUserContainer userContainer = null;
    /** The parent of this scope. */
    protected AbstractScope<V, O> parent = null;

    /**
     * Constructs an abstract scope of the given name and range. The scope is
     * identified by the given name.
     *
     * @param name the scope name
     * @param range the range this scope iterates
     */
    public AbstractScope(String name, BlockBox range) {
        this.range = range;
        this.name = name;
        userContainer = new ScopeUserContainer(this);
        valueRanges = new ValueRangeList<V, O>(this);
    }

    /**
     * Disposes all internal data structures.
     */
    public void dispose() {
        // Releasing the user container also detaches every sub scope; the parent link is cut last
        // so this scope leaves its parent's sub scope list.
        userContainer.release();
        valueRanges.removeAll();
        scopeManager = null;
        if (parent != null) {
            parent.detachSubScope(this);
            parent = null;
        }
    }

    /**
     * Returns the scope user container of this scope instance.
     *
     * @return the scope user container
     * @see com.dallator.xml.core.view.css.scope.ScopeUserContainer
     */
    ScopeUserContainer getUserContainer() {
        return userContainer;
    }

    /**
     * Returns the value range of this scope instance.
     *
     * @return the value range list
     * @see com.dallator.xml.core.view.css.scope.ValueRangeList
     */
    public ValueRangeList<V, O> getValueRanges() {
        return valueRanges;
    }

    /**
     * Sets the initial value of this scope.
     *
     * @param value the initial value
     */
    public abstract void setValue(O value);

    /**
     * Returns the initial scope value.
     *
     * @return the initial scope value.
     */
    public abstract O getStartValue();

    /**
     * Returns the scope value of the given scope range.
     *
     * @param range the scope range for which to compute the scope value
     * @return the scope value of the given scope range
     */
    public abstract O getValueFor(BlockBox range);

    /**
     * Adds the given value to this scope.
     *
     * @param value  the value to be added
     * @param append a flag indicating whether to append the value at the end of
     *               the scope ranges
     * @return <code>true</code> if the add was effective, otherwise <code>false</code>
     */
    public boolean addValue(V value, boolean append) {
        return valueRanges.add(value, append);
    }

    /**
     * Returns the value of the specified range respective to the given scope
     * instance.
     *
     * @param block the scope range for which to find a scope value
     * @return the scope value or null, if none exists for the given scope range
     */
    protected ScopeValue<O> findValue(BlockBox block) {
        // Returns a range only when the found range starts exactly at the given box.
        int index = findRangeIndex(block);
        if (index >= 0 &&
            valueRanges.get(index).getBox().equals(block)) {
            return valueRanges.get(index);
        } else {
            return null;
        }
    }

    void attachSubScope(AbstractScope<V, O> scope) {
        userContainer.addSubScope(this, scope);
    }

    AbstractScope detachSubScopeAt(int index) {
        return userContainer.removeSubScopeAt(index);
    }

    void detachSubScope(AbstractScope scope) {
        userContainer.removeSubScope(scope);
    }

    void setParent(AbstractScope<V, O> parent) {
        this.parent = parent;
    }

    public AbstractScope<V, O> getParent() {
        return parent;
    }

    /**
     * Adds the given layout box as a user to the this scope.
     *
     * @param block the user layout box to be added
     */
    public void addUser(BlockBox block) {
        userContainer.addUser(block);
    }

    /**
     * Removed the user from this scope.
     *
     * @param block the user layout box to be removed
     */
    public void removeUser(BlockBox block) {
        userContainer.removeUser(block);
    }

    /**
     * Sets the scope range of this scope.
     *
     * @param range the new scope range
     */
    public void setRange(BlockBox range) {
        this.range = range;
    }

    public <S extends AbstractScope<V, O>> void setManager(ScopeManager<S> manager) {
        this.scopeManager = manager;
    }

    /**
     * Returns the scope range of this scope.
     *
     * @return the scope range
     */
    public BlockBox getRange() {
        return this.range;
    }

    /**
     * Returns the scope manager of this scope.
     *
     * @return the scope manager
     */
    public ScopeManager getManager() {
        return this.scopeManager;
    }

    /**
     * Returns the scope name of this scope.
     *
     * @return the scope name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the current scope value. The current scope value is the value
     * that is currently set.
     *
     * @return the current value
     */
    public O getValue() {
        // Asks for the entry one past the last stored value; null there means the default value is
        // returned.
        ScopeValue current = valueRanges.get(valueRanges.size());
        if (current == null) {
            return getStartValue();
        } else {
            return (O) current.getValue();
        }
    }

    /**
     * Returns <code>true</code> if the argument is before the scope range of
     * this scope. Otherwise
     * <code>false</code> is returned.
     *
     * @param box the box to be checked
     * @return true if the block is before the range of this scope instance,
     *         otherwise false
     */
    public boolean isBeforeRange(BlockBox box) {
        // An index of -1 from findValueIndex means the box lies before the first value of this
        // scope.
        return valueRanges.findRangeIndex(box) == -1;
    }

    /**
     * Returns <code>true</code> if the argument comes before the first user
     * of this scope. Otherwise
     * <code>false</code> is returned.
     *
     * @param box the user layout box to be checked
     * @return true if the block comes before the first user,
     *         otherwise false
     */
    public boolean isBeforeFirstUser(BlockBox box) {
        // Without users every box counts as before the first user.
        return userContainer.users == null || userContainer.users.isEmpty() ||
               (userContainer.compareToFirstUser(box) == -1);
    }

    /**
     * Returns <code>true</code> if the scope does not have any value ranges.
     *
     * @return true if the scope has no value ranges, otherwise false
     */
    public boolean hasNoValueRanges() {
        return valueRanges.isEmpty();
    }

    /**
     * Returns <code>true</code> if the scope does not have any users.
     *
     * @return true if the scope has no users, otherwise false
     */
    public boolean hasNoUsers() {
        return userContainer.isEmpty();
    }

    /**
     * Finds an element index of value for a given box within the scope. The
     * box must be within the scope range,
     * otherwise a negative value is returned.
     *
     * @return negative value or value index
     */
    public int findValueIndex(BlockBox box) {
        return valueRanges.findRangeIndex(box);
    }

    /**
     * Find an element index of a range for a given box within the scope. The
     * box must be within the scope range,
     * otherwise a negative value is returned.
     *
     * @return negative value or range index
     */
    protected int findRangeIndex(BlockBox block) {
        return valueRanges.findRangeIndex(block);
    }

    /**
     * Returns a string representation of this scope.
     *
     * @return a string representation of this scope.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(SystemUtils.getClassSimpleName(getClass()));
        buffer.append(" [");
        buffer.append(hashCode());
        buffer.append("]\n\tName: ");
        buffer.append(name);
        buffer.append("\n\tRange: ");
        buffer.append(range);
        buffer.append("\n\n");
        // Registered scope value ranges
        buffer.append("Value Ranges: \n");
        buffer.append("\tStart Value: ");
        // The start value is printed only when present.
        if (valueRanges.getHead() != null) {
            buffer.append((Object) valueRanges.getHead().getValue());
            buffer.append("\n\n");
        }
        int count = valueRanges.size();
        for (int i = 0; i < count; i++) {
            buffer.append("\t");
            buffer.append(valueRanges.get(i));
            buffer.append("\n");
        }
        buffer.append("\n");
        // Registered scope users
        List users = userContainer.users;
        if (users != null && !users.isEmpty()) {
            buffer.append("User: \n");
            for (int i = 0; i < users.size(); i++) {
                buffer.append("\t");
                buffer.append(users.get(i));
                buffer.append("\n");
            }
            buffer.append("\n");
        }
        if (userContainer.targetUsers != null) {
            Map map = userContainer.targetUsers.getRelations();
            if (map != null && !map.isEmpty()) {
                buffer.append("Target-User: \n");
                for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
                    Entry entry = (Entry) iter.next();
                    buffer.append("\t");
                    buffer.append(entry.getKey());
                    buffer.append("\t");
                    buffer.append(entry.getValue());
                    buffer.append("\n");
                }
            }
        }
        List subScopes = userContainer.subScopes;
        if (subScopes != null && !subScopes.isEmpty()) {
            buffer.append("SubScopes: \n");
            AbstractScope scope;
            for (int i = 0; i < subScopes.size(); i++) {
                buffer.append("\t");
                scope = (AbstractScope) subScopes.get(i);
                buffer.append("Scope [");
                buffer.append(scope.getClass().getName());
                buffer.append(" - ");
                buffer.append(scope.hashCode());
                buffer.append("]\n");
                buffer.append("\t\tscope name:\t");
                buffer.append(scope.getName());
                buffer.append("\n");
                buffer.append("\t\tscope range:\t");
                buffer.append(scope.getRange());
                buffer.append("\n");
            }
        }
        return buffer.toString();
    }
}
