package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.events.BoxModifiedListener;

/**
 * This class defines a range of values computed against XML document
 */
public abstract class ValueRange implements Comparable, BoxModifiedListener {

    /** the sorted container that contains this range */
    protected ValueRangeContainer valueRangeContainer = null;

    /** the range start */
    private BoxViewNode rangeStart = null;

    /** snapshot of the page of the range start */
    private PageBox rangeStartPage = null;

    /** keep reference of the scope that is obtained from current range */
    private Scope subScope = null;

    /** if this range has been changed..., then it is marked dirty.... */
    private boolean dirty = false;

    /**
     * Adapter that turns typed box events into calls to boxAdded, boxRemoved and boxChanged.
     */
    private ValueRange.ValueRangeBoxChangeListener boxChangeListener;

    protected ValueRange(BoxViewNode rangeStart) {
        this.rangeStart = rangeStart;
        // Records which page the start box is on when the range is created, so that later page
        // moves can be detected.
        this.rangeStartPage = rangeStart.getPageBox();
        boxChangeListener = new ValueRangeBoxChangeListener();
    }

    void registerListener() {
        // Requires a container that belongs to a scope. If no container is set, getScope returns
        // null and this line throws.
        BoxModifiedListenerTranslator listener = getScope().getScopeManager().getBoxModifiedListenerTranslator();
        assert listener != null;
        if (listener != null) {
            listener.addListener(this);
        }
    }
    void unregisterListener() {
        BoxModifiedListenerTranslator listener = getScope().getScopeManager().getBoxModifiedListenerTranslator();
        if (listener != null) {
            listener.removeListener(this);
        }
    }

    /**
     * Obtain information about independent range
     * @return boolean <code>true</code> if range is independent
     */
    public abstract boolean isIndependent();

    /**
     * Indicates if the current value range is of type counter.
     * @return boolean <code>true</code> if range type is counter,
     * <code>false</code> otherwise
     */
    public boolean isCounterValueRange() {
        return false;
    }

    /**
     * Indicates if range is a named string type or not.
     * @return boolean <code>true</code> if type is named string.
     */
    public boolean isNamedStringValueRange() {
        return false;
    }

    /**
     * Check if range is synchronized with current page.
     * @return boolean <code>true</code> if the page is the same,
     * <code>false</code> otherwise.
     */
    public boolean isRangeStartPageSynced() {
        return isRangeStartPage(rangeStart.getPageBox());
    }

    protected boolean isRangeStartPage(PageBox rangePage) {
        // Compares pages by identity, not with equals.
        return rangeStartPage == rangePage;
    }

    protected void setRangeStartPage(PageBox rangePage, boolean setChanged) {
        this.rangeStartPage = rangePage;
        if (setChanged) {
            if (valueRangeContainer != null) {
                // Notifies the container even when the value itself has not changed, because a
                // page move alone can change dependent output.
                valueRangeContainer.notifyChange(this);
            }
        }
    }

    public void boxAdded(BoxViewNode box) {
    }

    public abstract void boxChanged(BoxViewNode box);

    public void boxRemoved(BoxViewNode box) {
        if (box == rangeStart) {
            /* range start has been removed, so we need to remove this range
             * from valueRangeContainer */
            if (valueRangeContainer != null) {
                // A range whose start box has been removed has no anchor any more, so it removes
                // itself from its container.
                valueRangeContainer.remove(this);
            }
        }
    }

    public void modificationEnd() {
    }
    public void modificationStart() {
    }

    /**
     * Set the ValueRangeContainer
     */
    void setValueRangeContainer(ValueRangeContainer vrc) {
        this.valueRangeContainer = vrc;
    }

    /**
     * Marks the range as changed.
     * Method <code>getValue</code> could be still called in later time.
     * The value should be computed on the fly, otherwise
     * subclasses must override this method !
     */
    protected void setChanged() {
        // Users are notified only when recomputeValue actually produced a different value.
        if (valueRangeContainer != null && hasValueChanged()) {
            valueRangeContainer.notifyChange(this);
        }
    }

    /**
     * Recompute range value
     */
    public abstract void recomputeValue();

    /**
     * Indicates if the range value
     * has been changed by calling <code>recomputeValue</code> after
     * object creation time.
     * @return boolean <code>true</code> if the value has changed,
     * <code>false</code> otherwise.
     */
    public abstract boolean hasValueChanged();

    public BoxViewNode getRangeStart() {
        return rangeStart;
    }

    protected abstract Object getValue();

    public Scope getSubScope() {
        return this.subScope;
    }

    /**
     * Returns the scope that owns this value range.
     * @return scope that owns this range or <code>null</code> if
     * no scope is associated with this ValueRange
     */
    public Scope getScope() {
        return valueRangeContainer == null
                ? null
                : valueRangeContainer.getScope();
    }

    public ValueRangeBoxChangeListener getBoxChangeListener() {
        return boxChangeListener;
    }

    boolean isDirty() {
        return dirty;
    }
    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public boolean equals(Object o) {
        // Throws on a null argument. Equal ranges need the same class, the same start box and
        // equal values.
        if (o.getClass() == this.getClass()) {
            ValueRange vro = (ValueRange) o;
            if (rangeStart.equals(vro.getRangeStart())) {
                return this.getValue().equals(vro.getValue());
            }
        }
        return false;
    }

    /**
     * Compare an object with this ValueRange. ValuesRanges are compared based on their
     * <code>rangeStart</code> property.
     *
     * @param o the object to compare to
     * @return an integer less than zero, zero or greater than zero as the
     * specified object is greater than, equal to or less than this ValueRange
     */
    public int compareTo(Object o) {
        if (o instanceof ValueRange) {
            BoxViewNode oRangeStart = ((ValueRange) o).rangeStart;
            return this.rangeStart.compareTo(oRangeStart);
        }
        // A non-range object compares as equal, which matches the behaviour of the container's
        // comparator.
        return 0;
    }

    // Debug tools
    /**
     * String representation of this object.
     * Use this method for debugging purpose only.
     * @return a String representation of this value range.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ValueRange [");
        sb.append(
                this.getClass().getName().replaceFirst(
                        new StringBuffer().append(this.getClass().getPackage().getName()).append(".").toString(),
                        ""));
        sb.append(" - ");
        sb.append(this.hashCode());
        sb.append("]: ");
        sb.append("range start[");
        sb.append(isInViewRoot());
        sb.append("]: ");
        sb.append(rangeStart);
        return sb.toString();
    }

    boolean isInViewRoot() {
        assert rangeStart != null;
        if (rangeStart == null) {
            return false;
        }
        /* if the node is in root, then this MUST be the root node
         * i.e. the only one that does not have a parent.
         */
        BoxViewNode lastChild = rangeStart;
        BoxViewNode currentPointer = rangeStart;
        // Walks up to the topmost ancestor. The range is in the view root only when that ancestor
        // is the view root.
        while (currentPointer != null) {
            lastChild = currentPointer;
            currentPointer = currentPointer.getParent();
        }
        if (lastChild.isViewRoot()) {
            return true;
        }
        return false;
    }

    private class ValueRangeBoxChangeListener
            implements BoxModifiedListenerTranslator.BoxModifiedTranslatorListener {

        public void handleEvent(BoxModifiedListenerTranslator.BoxChangedEvent event) {
            final BoxViewNode boxNode = event.getBox();
            /* event types: 1 = added, 2 = removed, 3 = changed */
            switch (event.getType()) {
                case 1:
                    boxAdded(boxNode);
                    break;
                case 2:
                    boxRemoved(boxNode);
                    break;
                case 3:
                    boxChanged(boxNode);
                    break;
                default:
                    break;
            }
        }
    }
}
