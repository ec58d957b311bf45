package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.scope.Scope;
import com.dallator.xml.core.view.css.scope.ScopeHelper;
import com.dallator.xml.core.view.css.scope.ValueRange;

import java.util.List;
import java.util.Map;

public class NamedStringEntry extends ValueRange<String> {

    // static fields
    public static final String EMPTY = "";

    public static final boolean ENABLED = true;

    // fields
    public List<BoxView> generatedBoxes = null;

    //
    // constructors
    //
    /**
     * Sets this range to the box and initial value.
     *
     * @param box       The box to which the range applies.
     * @param namedString The named string associated with this range.
     */
    NamedStringEntry(final Box box, final String namedString) {
        // The range always starts from "", and only a non-empty string replaces the initial value,
        // so null and "" behave the same.
        super(box, EMPTY);

        if (StringUtils.isNotEmpty(namedString)) {
            this.initialValue = namedString;
        }

        this.generatedBoxes = box.getGeneratedBoxes();
    }

    @Override
    public void onInsert(final Box box) {
        super.onInsert(box);

        // Only the insertion of this entry's own box re-aligns its page and invalidates the
        // generated content that depends on it.
        if (box == getBox()) {
            if (container != null) {
                if (!isInCurrentPageBox()) {
                    setPageBox(getBox().getPageBox(), true);
                }
            }

            if (shouldInvalidate()) {
                generatedBoxes = box.getGeneratedBoxes();
                // The generated box list is re-read on every insert, because onChange drops it.
                for (int i = 0; (generatedBoxes != null) && (i < generatedBoxes.size()); i++) {
                    final BoxView childBox = generatedBoxes.get(i);

                    ScopeHelper.invalidateContent(childBox);
                }
            }
        }
    }  // onInsert()

    @Override
    public void onChange(final Box box) {
        super.onChange(box);

        if (box == getBox()) {
            // The cached generated boxes become stale when the own box changes; they are reloaded
            // on insert or remove.
            this.generatedBoxes = null;
        }
    }  // onChange()

    /**
     * Handles the removal of a box.
     *
     * @param box The removed box.
     */
    @Override
    public void onRemove(final Box box) {
        boolean shouldRefresh = false;
        boolean checkNow = false;
        boolean hasChanged = false;

        // check if a new user page alignment must be made
        if (container != null) {
            final Scope scope = container.getUserContainer();

            // Page re-alignment is only done when the user scope is in use; the refresh that
            // follows is deferred until the invalidation check below.
            if (scope != null && !scope.isUnused()) {
                final PageBox page = box.getPageBox();

                if (!isInPageBox(page)) {
                    setPageBox(page, false);
                    shouldRefresh = true;
                }
            }
        }

        Box thisBox = getBox();

        // Removing either this entry's box or the whole view root re-reads the string-set value,
        // since either can change it.
        if (box == thisBox) {
            this.generatedBoxes = thisBox.getGeneratedBoxes();

            // update value from the string-set data of this entry's box
            hasChanged = updateFromScope(thisBox);
            checkNow = hasChanged();
        } else if (box.isViewRoot()) {
            // the current value may have been affected by the change
            hasChanged = updateFromScope(thisBox);
            checkNow = hasChanged();
        }

        if (shouldInvalidate()) {
            // The container is refreshed for a page move, or for a value change that hasChanged()
            // confirms. Content is invalidated only for the value change.
            if (container != null && (shouldRefresh || (checkNow && hasChanged))) {
                container.refreshUser(this);
            }

            // invalidate the content of this entry's box
            if (checkNow && hasChanged) {
                ScopeHelper.invalidateContent(thisBox);
            }
        }
    }  // onRemove()

    //
    // abstract methods
    //
    /**
     * Returns <code>true</code>.
     *
     * @return Returns <code>true</code>.
     */
    @Override
    public final boolean isDynamic() {
        return true;
    }

    /**
     * Returns <code>true</code>.
     *
     * @return Returns <code>true</code>.
     */
    @Override
    public boolean isInRange() {
        return ENABLED;
    }

    @Override
    public void refresh() {
    }

    //
    // private methods
    //
    /**
     * Replaces the current value, but does <i>not</i> post a
     * <code>Scope</code> refresh.
     *
     * @param namedString   The string to apply to this entry.
     * @param invalidate Specifies if a change of the value should be notified.
     */
    private void replaceValue(final String namedString, final boolean invalidate) {
        // replace current value and initial value
        this.currentValue = initialValue;
        this.initialValue = namedString;

        // notify, if the current value has changed
        if (invalidate) {
            notifyIfChanged();
        }
    }  // replaceValue()

    /**
     * Reads the value of this entry's name from the string-set data of the
     * provided box and replaces the current value if it differs.
     *
     * @param box The box whose string-set data is read.
     * @return Returns <code>true</code> if the current value has changed.
     */
    @SuppressWarnings("unchecked")
    private boolean updateFromScope(final Box box) {
        boolean hasChanged = false;
        if (container != null) {
            final NamedStringManager manager = (NamedStringManager) ((NamedStringScope) container.getUserContainer()).getScopeManager();
            // This assumes string-set data was registered under NamedStringManager.NAME for every
            // box; a missing entry throws ClassCastException or NullPointerException.
            final Map<String, String> ss = ((StringSetData) box.getScopeData().getData(NamedStringManager.NAME)).getValues();
            if (ss != null) {
                final String value = ss.get(container.getUserContainer().getScopeName());
                // A missing value for this name leaves the entry unchanged rather than clearing
                // it.
                if (value != null && !value.equals(getValue())) {
                    hasChanged = true;
                    // The value is replaced without notification; onRemove performs the refresh
                    // and invalidation itself.
                    replaceValue(value, false);
                } else {
                    hasChanged = false;
                }
            }
        }
        return hasChanged;
    }

    /**
     * Returns whether invalidation is enabled for the manager of the owner
     * scope or, if it is disabled there, for the manager of the owner scope's
     * parent scope.
     *
     * @return Returns <code>true</code> if invalidations should be performed.
     */
    private boolean shouldInvalidate() {
        final Scope ownerScope = getOwnerScope();
        // Invalidation falls back to the parent scope's manager only when the owner's manager has
        // it disabled. Without an owner scope it is always on.
        if (ownerScope != null && !ownerScope.getScopeManager().isInvalidationEnabled()) {
            final Scope parent = ownerScope.getParentScope();
            if (parent != null) {
                return parent.getScopeManager().isInvalidationEnabled();
            }
            return false;
        }
        return true;
    }  // shouldInvalidate()

    @Override
    public String toString() {
        return super.toString()
                + "\tvalue: " + getValue();
    }  // toString()

}
