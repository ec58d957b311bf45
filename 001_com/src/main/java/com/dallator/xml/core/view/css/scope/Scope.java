/*
 * Holds one named value that can change along the boxes of a view: a start value, ordered value
 * ranges each begun by a manipulating box, users that read the value, and nested sub-scopes.
 * Toolkits add and remove ranges and users, and call isUnchanging and isUnObserved to decide when
 * the ScopeManager can drop the scope. Subclasses define how the start value is stored and how the
 * value at a given box is computed.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.BoxViewNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class Scope {
    protected ScopeManager ownerScopeManager = null;
    protected String scopeName = null;
    /**
     * Box that bounds where this scope applies; the constructor sets it, and setScopeRange can
     * replace it.
     */
    protected BoxViewNode scopeRange = null;
    protected ValueRangeContainer valueRanges = null;
    protected ScopeUserContainer scopeUsers = null;
    /**
     * Enclosing scope, if any; release detaches this scope from it.
     */
    protected Scope superScope = null;

    public Scope(String scopeName, BoxViewNode scopeRange) {
        this.scopeRange = scopeRange;
        this.scopeName = scopeName;

        // Both containers take this scope as their owner.
        scopeUsers = new ScopeUserContainer(this);
        valueRanges = new ValueRangeContainer(this);
    }

    /**
     * Empties users and ranges and unlinks the scope from its manager and enclosing scope. The
     * super scope must still be set when removeSubScope is called, so the link is cleared only
     * afterwards.
     */
    public void release() {
        scopeUsers.clear();
        valueRanges.clear();

        ownerScopeManager = null;

        if (superScope != null) {
            superScope.removeSubScope(this);
            superScope = null;
        }
    }

    ScopeUserContainer getScopeUsers() { return scopeUsers; }
    ValueRangeContainer getValueRanges() { return valueRanges; }

    public abstract void setStartValue(Object startValue);
    public abstract Object getStartValue();

    public abstract Object getValue(BoxViewNode boxProxy);

    /**
     * getIndexForBox gives the index the range container reports for the box. Removal only happens
     * when the range at that index starts exactly at this box, so a box lying inside another box's
     * range removes nothing and null is returned.
     */
    protected ValueRange removeValue(BoxViewNode box) {
        int index = getIndexForBox(box);

        if (index >= 0 &&
            valueRanges.get(index).getRangeStart().equals(box)) {

            return (ValueRange)valueRanges.remove(index);
        }

        return null;
    }

    void attachSubScope(Scope user) {
        scopeUsers.addSubScope(this, user);
    }

    /**
     * Removes the sub-scope at i from the user container and returns it.
     */
    Scope getSubScope(int i) {
        return scopeUsers.removeSubScopeAt(i);
    }

    void removeSubScope(Scope user) {
        scopeUsers.removeSubScope(user);
    }

    void setSuperScope(Scope scope) { this.superScope = scope; }

    public Scope getSuperScope() { return superScope; }

    public void registerUser(BoxViewNode user) {
        scopeUsers.registerUser(user);
    }

    public void unregisterUser(BoxViewNode user) {
        scopeUsers.unregisterUser(user);
    }

    public void setScopeRange(BoxViewNode range) {
        this.scopeRange = range;
    }

    void setScopeManager(ScopeManager scopeManager) {
        this.ownerScopeManager = scopeManager;
    }

    public BoxViewNode getScopeRange() {
        return scopeRange;
    }

    public ScopeManager getScopeManager() {
        return ownerScopeManager;
    }

    public String getScopeName() {
        return scopeName;
    }

    /**
     * Returns the value in effect after the last range, or the start value when no range exists;
     * for example, with ranges valued a then b it returns b.
     */
    public Object getLastValue() {
        ValueRange vr = valueRanges.isEmpty() ? null : (ValueRange)valueRanges.get(valueRanges.size() - 1);
        if (vr == null) return getStartValue();
        else return vr.getValue();
    }

    public boolean isBeforeFirstManipulator(BoxViewNode box) {
        // A result of -1 from relationToScopeStart means the box lies before the scope start.
        return (valueRanges.relationToScopeStart(box) == -1);
    }

    public boolean isBeforeFirstUser(BoxViewNode box) {
        // With no registered users, every box counts as before the first user.
        return (scopeUsers.registeredUsers == null ||
                scopeUsers.registeredUsers.isEmpty() ||
                scopeUsers.relationToFirstUser(box) == -1);
    }

    /**
     * No value ranges means the start value holds everywhere.
     */
    public boolean isUnchanging() {
        return valueRanges.isEmpty();
    }

    public boolean isUnObserved() {
        return scopeUsers.isUnObserved();
    }

    public int relationToScopeStart(BoxViewNode other) {
        return valueRanges.relationToScopeStart(other);
    }

    protected int getIndexForBox(BoxViewNode box) {
        return valueRanges.getIndexForBox(box);
    }

    /**
     * Builds a multi-line diagnostic dump of name, range, start value, ranges, users,
     * target-counter agents and sub-scopes; the user, target and sub-scope sections are omitted
     * when empty.
     */
    public String toString() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(SystemToolkit.getSimpleClassName(getClass()))
                .append(" [")
                .append(hashCode())
                .append("]\n");

        strBuf.append("\tName: ").append(scopeName)
                .append("\n");
        strBuf.append("\tRange: ").append(scopeRange)
                .append("\n\n");

        strBuf.append("Value Ranges: \n");
        strBuf.append("\tStart Value: ");
        // Without a start value the label is printed with no value and no line break, so the first
        // range follows on the same line.
        if (valueRanges.getStartValue() != null) {
            strBuf.append(valueRanges.getStartValue().getValue())
                    .append("\n\n");
        }

        for (int i = 0, size = valueRanges.size(); i < size; i++) {
            strBuf.append("\t").append(valueRanges.get(i)).append("\n");
        }
        strBuf.append("\n");

        List users = scopeUsers.registeredUsers;
        if (users != null && !users.isEmpty()) {
            strBuf.append("User: \n");
            for (int i = 0; i < users.size(); i++) {
                strBuf.append("\t").append(users.get(i)).append("\n");
            }
            strBuf.append("\n");
        }

        TargetCounterContainer tcc = scopeUsers.targetCounterContainer;
        if (tcc != null) {
            Map map = tcc.getRegisteredAgents();
            if (map != null && !map.isEmpty()) {
                strBuf.append("Target-User: \n");

                Map.Entry entry;
                for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                    entry = (Map.Entry) i.next();
                    strBuf.append("\t").append(entry.getKey())
                            .append("\t").append(entry.getValue())
                            .append("\n");
                }
            }
        }

        List subsc = scopeUsers.subScopes;
        if (subsc != null && !subsc.isEmpty()) {
            strBuf.append("SubScopes: \n");

            Scope s;
            for (int i = 0; i < subsc.size(); i++) {
                strBuf.append("\t");

                s = (Scope)subsc.get(i);
                strBuf.append("Scope [")
                        .append(s.getClass().getName())
                        .append(" - ")
                        .append(s.hashCode())
                        .append("]\n");
                strBuf.append("\t\tscope name:\t")
                        .append(s.getScopeName())
                        .append("\n");
                strBuf.append("\t\tscope range:\t")
                        .append(s.getScopeRange())
                        .append("\n");
            }
        }

        return strBuf.toString();
    }
}
