package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.util.StringToolkit;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.scope.Scope;
import com.dallator.xml.core.view.css.scope.ScopeToolkit;
import com.dallator.xml.core.view.css.scope.ValueRange;

import java.util.HashMap;
import java.util.List;

/**
 * Value range of a named string, starting at the box that sets it and tracking its generated boxes
 * for incremental updates.
 */
public class NamedStringValueRange extends ValueRange {

    public final static String NAMED_STRING_DEFAULT_VALUE = "";

    public final static boolean NEEDS_PSEUDO_BOX_LISTENING = true;

    /**
     * The value of the named string.
     */
    private String value = NAMED_STRING_DEFAULT_VALUE;

    private String previousValue = NAMED_STRING_DEFAULT_VALUE;

    /**
     * The generated (pseudo) boxes of the range start. The list is updated
     * when the range start is connected to a view box, and when that view box
     * changes.
     */
    public List existingPseudoBoxes = null;

    NamedStringValueRange(BoxViewNode valueRangeStart, String value) {
        super(valueRangeStart);
        // A null or empty value keeps the default "", so the value is never null.
        if (StringToolkit.hasContent(value)) {
            this.value = value;
        }
        existingPseudoBoxes = valueRangeStart.getGeneratedBoxes(); // may be null
    }

    /**
     * A box just got added to the box tree: it may be added to the
     * {@link NamedStringValueRange range} or just passed by.
     * 
     */
    public void boxAdded(BoxViewNode boxViewNode) {
        super.boxAdded(boxViewNode);
        if (boxViewNode == getRangeStart()) {
            // Keeps the range start's page in sync once the range belongs to a container; page
            // based lookups depend on it.
            if (valueRangeContainer != null && !isRangeStartPageSynced()) {
                setRangeStartPage(getRangeStart().getPageBox(), true);
            }
            if (NEEDS_PSEUDO_BOX_LISTENING && shouldPropagateInvalidation()) {
                existingPseudoBoxes = boxViewNode.getGeneratedBoxes(); //  may be null!
                // Incrementally update all pseudo boxes
                // connected to this one
                if (existingPseudoBoxes != null && existingPseudoBoxes.size() > 0) {
                    for (int i = 0; i < existingPseudoBoxes.size(); i++) {
                        // Generated boxes may show this string, so each is updated when its range
                        // start enters the tree.
                        ScopeToolkit.update((BoxViewNode) existingPseudoBoxes.get(i));
                    }
                }
            }
        }
        return;
    } // boxAdded()

    /**
     * Some box is removed from the box tree.
     */
    public void boxRemoved(BoxViewNode vb) {
        super.boxRemoved(vb);
        if (NEEDS_PSEUDO_BOX_LISTENING && vb == getRangeStart()) {
            // Drops references to pseudo boxes of a removed start box so later updates skip them.
            existingPseudoBoxes = null;
        }
    }

    /*
     * The given box just changed in the tree hierarchy. Syncs the range start
     * page and, if the box is the range start or the view root, the value.
     */
    public void boxChanged(BoxViewNode changedBox) {
        boolean rangeStartPageDidChange = false;
        boolean valueDidChange = false;
        boolean historyDidChange = false;
        if (valueRangeContainer != null) {
            Scope scope = valueRangeContainer.getScope();
            if (scope != null && !scope.isUnObserved()) {
                PageBox pageBox = getRangeStart().getPageBox();
                // Page sync runs only for observed scopes, avoiding work nobody reads.
                if (!isRangeStartPage(pageBox)) {
                    this.setRangeStartPage(pageBox, false);
                    rangeStartPageDidChange = true;
                }
            }
        }

        // Also keeps the existing pseudo boxes synced with the range start.
        BoxViewNode rangeStart = this.getRangeStart();
        if (NEEDS_PSEUDO_BOX_LISTENING && changedBox == rangeStart) {
            existingPseudoBoxes = rangeStart.getGeneratedBoxes(); //  may be null
            valueDidChange = syncValueFromEntries(rangeStart);
            historyDidChange = hasValueChanged();
        } else if (changedBox.isViewRoot()) {
            valueDidChange = syncValueFromEntries(rangeStart);
            historyDidChange = hasValueChanged();
        }

        if (shouldPropagateInvalidation()) {
            if (valueRangeContainer != null) { // no sense otherwise
                // Notifies only on a real page move or a value that differs from the previous one,
                // so unchanged reflows raise no update.
                if (rangeStartPageDidChange || (valueDidChange && historyDidChange)) {
                    // must be called *after* pseudo box sync
                    valueRangeContainer.notifyChange(this);
                }
            }
            // ... *and* update the range start incrementally
            if (NEEDS_PSEUDO_BOX_LISTENING && valueDidChange && historyDidChange) {
                ScopeToolkit.update(rangeStart);
            }
        }

    } // boxChanged()

    public final boolean isNamedStringValueRange() {
        return true;
    }

    protected Object getValue() {
        return getStringValue();
    }

    public String getStringValue() {
        // Return the last value of a sub-scope, if any
        Scope subScope = getSubScope();
        if (subScope != null) {
            // A nested scope overrides the own value with its last value.
            return ((NamedStringScope) subScope).getLastStringValue();
        }

        // Else return our own value
        return value;
    }

    /**
     * Named string value ranges are always independent.
     */
    public boolean isIndependent() {
        return true;
    }

    /*
     * Update value and record the previous one; flag a change if requested.
     */
    private void updateValue(String newValue, boolean recomputeStart) {
        // The old value is kept so hasValueChanged can compare the two.
        previousValue = this.value;
        this.value = newValue;
        if (recomputeStart) {
            setChanged();
        }
    }

    /*
     * Nothing to recompute.
     */
    public void recomputeValue() {}

    /*
     * True if the last value update changed the value.
     */
    public boolean hasValueChanged() {
        // Never null-safe concerns: both fields start as "" and the constructor keeps them
        // non-null.
        return !previousValue.equals(value);
    }

    /*
     * Sync the value with the 'string-set' entries of the range start.
     * Returns true if the value was updated.
     */
    private boolean syncValueFromEntries(BoxViewNode rangeStart) {
        if (valueRangeContainer != null) {
            HashMap scopes = ((NamedStringManager) valueRangeContainer.getScope().getScopeManager()).getNamedStringTools().getNamedStringEntries(rangeStart);
            // Assumes the range start still has 'string-set' entries; a null map makes this lookup
            // fail. A missing name leaves the value unchanged.
            String v = (String) scopes.get(valueRangeContainer.getScope().getScopeName());
            if (v != null && !v.equals(getValue())) {
                updateValue(v, false);
                return true;
            }
        }
        return false;
    }

    private boolean shouldPropagateInvalidation() {
        Scope scope = this.getScope();
        if (scope != null) {
            // When this manager has invalidation off, the enclosing document's manager decides;
            // with no enclosing scope nothing propagates.
            if (!scope.getScopeManager().isInvalidationEnabled()) {
                scope = scope.getSuperScope();
                if (scope != null) {
                    return scope.getScopeManager().isInvalidationEnabled();
                } else { // If there isn't a surrounding scope, don't propagate
                    return false;
                }
            }
        }
        return true;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append(super.toString());
        b.append("\tvalue: " + getStringValue());
        return b.toString();
    }

}
