package com.dallator.css.rule;

import com.dallator.css.rule.event.StyleChangeEvent;
import com.dallator.css.rule.event.StyleChangeListener;
import com.dallator.css.serialize.CssSerializable;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import javax.swing.event.EventListenerList;

/**
 * Base class for nodes holding CSS style data.
 */
public abstract class StyleNode implements CssSerializable {
    // ---------------------------------------------------------------------------
    // Constants.
    // ---------------------------------------------------------------------------

    /** no kind. */
    @HideFromJs
    public static final int KIND_NONE = -1;

    /** Kind 0. */
    @HideFromJs
    public static final int KIND_0 = 0;

    /** Kind 1. */
    @HideFromJs
    public static final int KIND_1 = KIND_0 + 1;

    /** Kind 2. */
    @HideFromJs
    public static final int KIND_2 = KIND_1 + 1;

    /** Kind 3. */
    @HideFromJs
    public static final int KIND_3 = KIND_2 + 1;

    /** Kind 4. */
    @HideFromJs
    public static final int KIND_4 = KIND_3 + 1;

    /** Kind 5. */
    @HideFromJs
    public static final int KIND_5 = KIND_4 + 1;

    /** Kind 6. */
    @HideFromJs
    public static final int KIND_6 = KIND_5 + 1;

    /** Kind 7. */
    @HideFromJs
    public static final int KIND_7 = KIND_6 + 1;

    // ---------------------------------------------------------------------------
    // Members.
    // ---------------------------------------------------------------------------

    /** The parent node. */
    private StyleNode parent = null;

    /** The event listeners. */
    private EventListenerList listeners = null;

    /** Disabled status. */
    private boolean disabled = false;

    /** The rule origin. */
    private RuleOrigin origin = null;

    // ---------------------------------------------------------------------------
    // Public methods.
    // ---------------------------------------------------------------------------

    /**
     * Returns the parent node.
     * @return the parent node.
     */
    public StyleNode getParent() {
	return this.parent;
    }

    /**
     * Sets the parent node.
     * @param parent
     *            the parent node.
     */
    public void setParent(StyleNode parent) {
	this.parent = parent;
    }

    /**
     * Informs all listeners about a change to this node.
     * @param event
     *            The style change event.
     */
    protected void fireStyleChange(StyleChangeEvent event) {
	// The parent is read before any listener runs, so a listener that re-parents this node does
	// not change which parent receives the event.
	StyleNode parent = getParent();
	if (this.listeners != null) {
	    Object[] actualListeners = this.listeners.getListenerList();
	    // The listener list holds class/listener pairs. The instanceof test skips the class
	    // entries and keeps only the listeners.
	    for (int i = 0; i < actualListeners.length; i++) {
		Object listener = actualListeners[i];
		if (listener instanceof StyleChangeListener) {
		    try {
			((StyleChangeListener) listener).onStyleChange(event);
		    } catch (Exception exception) {
			// A failing listener is printed and skipped, so the remaining listeners and the parent
			// still receive the event.
			exception.printStackTrace();
		    }
		}
	    }
	}
	// Events bubble through every ancestor. Each level notifies its own listeners before passing
	// the event upward.
	if (parent != null) {
	    parent.fireStyleChange(event);
	}
    }

    /**
     * Adds a style change listener.
     * @param listener
     *            the listener to add.
     */
    public void addStyleChangeListener(StyleChangeListener listener) {
	// The list is created lazily, so nodes that never get a listener hold none.
	if (this.listeners == null) {
	    this.listeners = new EventListenerList();
	}
	this.listeners.add(StyleChangeListener.class, listener);
    }

    /**
     * Removes a style change listener.
     * @param listener
     *            the listener to remove.
     */
    public void removeStyleChangeListener(StyleChangeListener listener) {
	// Removing before any listener was added does nothing.
	if (this.listeners != null) {
	    this.listeners.remove(StyleChangeListener.class, listener);
	}
    }

    /**
     * Tells whether the style sheet has active listeners.
     * @return Returns whether the style sheet has active listeners.
     */
    @HideFromJs
    public final boolean hasListeners() {
	return this.listeners != null && this.listeners.getListenerCount() > 0;
    }

    /**
     * Sets the disabled status and fires a change event if it changed.
     * @param disabled
     *            the new disabled status.
     */
    public void setDisabled(boolean disabled) {
	// An event fires only on an actual change, so setting the same value twice fires once.
	// Disabling and enabling use different event types.
	if (this.disabled != disabled) {
	    this.disabled = disabled;

	    // Fire event.
	    int type = disabled ? 19 : 16;
	    fireStyleChange(new StyleChangeEvent(this, (short) type, null));
	}
    }

    /**
     * Returns the disabled status.
     * @return the disabled status.
     */
    public final boolean isDisabled() {
	return this.disabled;
    }

    /**
     * Returns the kind of this node.
     * @return the kind of this node.
     */
    public int getKind() {
	return KIND_0;
    }

    // ---------------------------------------------------------------------------
    // Implementation.
    // ---------------------------------------------------------------------------

    /**
     * Returns the first rule.
     * @return the first rule.
     */
    public StyleNode getFirstRule() {
	// With no rules, the result is whatever the subclass's getRuleAt returns for index 0.
	return getRuleAt(0);
    }

    /**
     * Returns the <code>i</code>th rule.
     * @param i
     *            The index of the rule.
     * @return The rule.
     */
    public abstract StyleNode getRuleAt(int i);

    /**
     * Returns the number of rules.
     * @return the number of rules.
     */
    public abstract int getRuleCount();

    /**
     * returns the index of the rule.
     * @param rule
     *            The rule.
     * @return The index or <code>-1</code> if it was not found.
     */
    public int indexOf(StyleNode rule) {
	// Rules are matched by identity, not equals, so an equal but distinct rule gives -1. The first
	// match wins, and null gives -1 without scanning.
	int result = -1;
	if (rule != null) {
	    int count = getRuleCount();
	    for (int i = 0; i < count; i++) {
		if (getRuleAt(i) == rule) {
		    result = i;
		    break;
		}
	    }
	}
	return result;
    }

    /**
     * Returns the CSS text for this node.
     * @return the CSS text for this node.
     */
    public String getCssText() {
	return toCssText(null);
    }

    /**
     * Tells whether this node is locked, as determined by its parent.
     * @return whether this node is locked.
     */
    @HideFromJs
    public boolean isLocked() {
	// This walks up to the root. A root that does not override isLocked reports unlocked.
	if (getParent() != null) {
	    return getParent().isLocked();
	} else {
	    return false;
	}
    }

    /**
     * Tells whether this node has a rule origin.
     * @return whether this node has a rule origin.
     */
    @HideFromJs
    public boolean hasOrigin() {
	return this.origin != null;
    }

    /**
     * Returns the rule origin, creating it if needed.
     * @return the rule origin.
     */
    @HideFromJs
    public RuleOrigin getOrigin() {
	// The origin is created on first access, so this never returns null. Use hasOrigin to test for
	// one without creating it.
	if (this.origin == null) {
	    this.origin = new RuleOrigin(this);
	}
	return this.origin;
    }

    /**
     * Shares the rule origin of the given node with this node. If the node has no origin, nothing happens.
     * @param piNode
     *            The node to share the origin with.
     */
    @HideFromJs
    public void shareOrigin(StyleNode piNode) {
	// After this call, both nodes hold the same RuleOrigin instance.
	if (piNode != null && piNode.hasOrigin()) {
	    if (this.origin != null && this.origin != piNode.getOrigin()) {
		this.origin.release();
	    }
	    this.origin = piNode.getOrigin();
	}
    }

    /**
     * Returns the style sheet to which this style node belongs or <code>null</code> if it cannot be determined.
     * @return the style sheet.
     */
    public CSSStyleSheet getStyleSheet() {
	CSSStyleSheet result = null;
	// A sheet returns itself. A rule returns its own parent sheet, which may be null, and does not
	// fall back to the parent chain. Any other node walks up its parents.
	if (this instanceof CSSStyleSheet) {
	    result = (CSSStyleSheet) this;
	} else if (this instanceof AbstractRule) {
	    result = ((AbstractRule) this).getParentStyleSheet();
	} else {
	    StyleNode parent = getParent();
	    if (parent != null) {
		result = parent.getStyleSheet();
	    }
	}
	return result;
    }

    /**
     * Returns the CSS text representation of this style node.
     * @return the CSS text representation of this style node.
     */
    @Override
    public final String toString() {
	// This serializes the full CSS text, so it costs as much as getCssText. It is final, so every
	// node prints its CSS.
	return getCssText();
    }

}
