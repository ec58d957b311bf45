package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.events.StyleChangeListener;

import javax.swing.event.EventListenerList;

import org.w3c.dom.css.CSSStyleSheet;

/**
 * Base class of all nodes of the CSS DOM tree.
 */
public abstract class AbstractCSSNode {

	/** Used for an instance of a functionless token */
	public final static int NON_OM_NODE = -1;

	/** Used for an instance that has no endpoint type */
	public final static int UNKNOWN_NODE = 0;

	/** Used for an instance of StyleSheet */
	public final static int STYLESHEET_NODE = 1;

	/** Used for an instance of RuleList */
	public final static int RULELIST_NODE = 2;

	/** Used for an instance of Rule */
	public final static int RULE_NODE = 3;

	/** Used for an instance of StyleDeclaration */
	public final static int STYLE_DECLARATION_NODE = 4;

	/** Used for an instance of MixedDeclaration */
	public final static int MIXED_DECLARATION_NODE = 5;

	/** Used for an instance of Property */
	public final static int PROPERTY_NODE = 6;

	/** Used for an instance of Value */
	public final static int VALUE_NODE = 7;

	private EventListenerList listeners = null;
	private boolean disabled = false;

	public AbstractCSSNode() {
		super();
	}

	/**
	 * Returns the parent of this <code>CSSObject</code> (the superior node of
	 * the tree), or <code>null</code> if this node is a top node.
	 *
	 * @return This node's parent, or <code>null</code> if this node is the top
	 *         node.
	 */
	public abstract AbstractCSSNode getParent();

	/**
	 * Return the first/top child of this <code>CSSObject</code>. Used for
	 * traversing the hierarchy of the CSS DOM tree from top to the leafs.
	 *
	 * @return First child or <code>null</code> if this node is a leaf.
	 */
	public AbstractCSSNode getFirstChild() {
		// Subclasses must override getFirstChild or getChild. Otherwise the two call each other
		// until the stack overflows.
		return getChild(0);
	}

	/**
	 * Return the last/bottom child of this <code>CSSObject</code>. Used for
	 * traversing the hierarchy of the CSS DOM tree from bottom to the top.
	 *
	 * @return Last child or <code>null</code> if this node is a leaf.
	 */
	public AbstractCSSNode getLastChild() {
		// With no children the index is -1, which getChild maps to null. Each call walks the
		// sibling chain twice, once to count and once to reach the end.
		return getChild(getChildCount() - 1);
	}

	public abstract AbstractCSSNode getNextSibling();

	public abstract AbstractCSSNode getPreviousSibling();

	/**
	 * Return the highest ancestor of this <code>CSSObject</code>.
	 * 
	 * @return Highest ancestor, or <code>null</code> if this node has no
	 *         parent.
	 */
	public AbstractCSSNode getHighestAncestor() {
		// Stays null for a node without a parent, so the root never returns itself. For a chain
		// this → P → G the loop ends on G.
		AbstractCSSNode result = null;
		for (AbstractCSSNode parent = getParent();
				parent != null;
				parent = result.getParent()
		) {
			result = parent;
		}
		return result;
	}

	/**
	 * The parent is read before any listener runs, so the event still reaches the original parent
	 * even if a listener detaches this node.
	 */
	protected void fireEvent(StyleChangeEvent event) {
		AbstractCSSNode parent = getParent();
		if (listeners != null) {
			// EventListenerList returns pairs of class and listener. The instanceof test skips the
			// class entries.
			Object[] list = listeners.getListenerList();
			for (int i = 0; i < list.length; ++i) {
				Object listener = list[i];
				if (listener instanceof StyleChangeListener) {
					// A failing listener is only printed. Later listeners and the ancestors are
					// still notified.
					try {
						((StyleChangeListener)listener).styleChanged(event);
					}
					catch (Exception exc) {
						exc.printStackTrace();
					}
				}
			}
		}
		// Events bubble to every ancestor, so a listener on a style sheet sees changes from all
		// its rules and values.
		if (parent != null) {
			parent.fireEvent(event);
		}
	}

	/**
	 * Add a <code>StyleChangeListener</code> as listener to
	 * <code>StyleChangeEvent</code>s triggered by this or any child
	 * <code>CSSObject</code>.
	 *
	 * @param listener The listener to register.
	 *
	 * @see com.dallator.css.dom.events.StyleChangeListener
	 * @see #removeStyleChangeListener
	 */
	public void addStyleChangeListener(StyleChangeListener listener) {
		// The list is created lazily, so nodes that never get a listener carry none.
		if (listeners == null) {
			listeners = new EventListenerList();
		}
		listeners.add(StyleChangeListener.class, listener);
	}

	/**
	 * Remove a <code>StyleChangeListener</code> that was registered before.
	 *
	 * @param listener The listener to remove.
	 *
	 * @see com.dallator.css.dom.events.StyleChangeListener
	 * @see #addStyleChangeListener
	 */
	public void removeStyleChangeListener(StyleChangeListener listener) {
		// Removing from a node that never had a listener does nothing.
		if (listeners != null) {
			listeners.remove(StyleChangeListener.class, listener);
		}
	}

	/**
	 * Check if there are any listeners registered on this node.
	 *
	 * @return <code>true</code> if at least one listener is registered on this
	 * node, <code>false</code> otherwise.
	 */
	final boolean hasStyleChangeListeners() {
		return listeners != null && listeners.getListenerCount() > 0;
	}

	/**
	 * CSSStyleSheet: Used to make this style sheet active or inactive.
	 * CSSStyleSheet: when a style sheet is disabled, it does not apply.
	 * CSSStyleRule: Used to make this rule active or inactive.
	 * CSSStyleRule: when a rule is disabled, it does not apply.
	 *
	 * @param value The new disabled value.
	 */
	public void setDisabled(boolean value) {
		// Setting the current value again sends no event.
		if (disabled != value) {
			disabled = value;
			int flag = (value
					? 19
					: 16);
			fireEvent(new StyleChangeEvent(this, (short) flag, null));
		}
	}

	public final boolean getDisabled() {
		return disabled;
	}

	/**
	 * Return an integer that identifies the type of endpoint of this
	 * {@link CSSObject} within the CSS DOM.
	 *
	 * @return One of the *_NODE constants.
	 */
	public int getCSSOMType() {
		return UNKNOWN_NODE;
	}

	/**
	 * Returns the child at index <code>childIndex</code> of this node, or
	 * <code>null</code> if this node is a leaf node (has no childs) or the given
	 * index is larger than the number of childs.
	 *
	 * @return Child at index, <code>null</code> if this node has no childs or
	 *         there's no such index.
	 *
	 * @see #getFirstChild
	 * @see #getChildCount
	 */
	public AbstractCSSNode getChild(int childIndex) {
		AbstractCSSNode result = null;
		// A negative index gives null. An index past the last child also gives null because the
		// walk runs off the sibling chain.
		if (childIndex >= 0) {
			result = getFirstChild();
			int counter = 0;
			while (result != null && counter < childIndex) {
				result = result.getNextSibling();
				++counter;
			}
		}
		return result;
	}

	/**
	 * Returns the number of childs of this node or 0 if this node is a leaf node
	 * (has no childs)
	 *
	 * @return Number of childs.
	 *
	 * @see #getFirstChild
	 * @see #getChild
	 */
	public int getChildCount() {
		// Counting walks the whole sibling chain, so it takes time linear in the number of
		// children.
		int result = 0;
		AbstractCSSNode child = getFirstChild();
		while (child != null) {
			++result;
			child = child.getNextSibling();
		}
		return result;
	}

	/**
	 * Returns the index of node among its siblings, counted by its previous
	 * siblings. Returns -1 if node is <code>null</code>.
	 *
	 * @see #getChildCount
	 */
	public int indexOf(AbstractCSSNode node) {
		// The argument, not this node, is positioned. A node with two previous siblings gives 2,
		// and a first child gives 0.
		if (node != null) {
			int index = 0;
			node = node.getPreviousSibling();
			while (node != null) {
				++index;
				node = node.getPreviousSibling();
			}
			return index;
		}
		else {
			return -1;
		}
	}

	/**
	 * Returns the path from the root, to get to this <code>CSSObject</code>.
	 * The last element in the path is this <code>CSSObject</code>.
	 *
	 * @return An array of <code>CSSObject</code>s giving the path.
	 *
	 * @see AbstractCSSNode#getPath(AbstractCSSNode)
	 */
	public AbstractCSSNode[] getPath() {
		return getPath(null);
	}

	/**
	 * Returns the path from the given ancestor node to get to this
	 * <code>CSSObject</code>. The last element in the path is this
	 * <code>CSSObject</code> and, if the given node is null, the first node in the
	 * array is the top of hierarchy.
	 * 
	 * @return An array of <code>CSSObject</code>s giving the path, or
	 *         <code>null</code> if the given node is not an ancestor.
	 * 
	 * @see #getPath()
	 */
	public AbstractCSSNode[] getPath(AbstractCSSNode ancestor) {
		// For this → P → G with G as the top: getPath(null) has length 3 and gives [G, P, this],
		// while getPath(G) has length 2 and gives [P, this]. A non-null ancestor is never
		// included, and getPath(this) gives an empty array.
		int length = getDistance(ancestor);
		if (length != -1) {
			AbstractCSSNode[] result = new AbstractCSSNode[length];
			AbstractCSSNode node = this;
			for (int i = length - 1; i >= 0; --i) {
				result[i] = node;
				node = node.getParent();
			}
			return result;
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the number of parent steps from this <code>CSSObject</code> up to
	 * <code>ancestor</code>. If <code>ancestor</code> is not an ancestor of this
	 * <code>CSSObject</code>, -1 is returned. If a <code>null</code> reference
	 * is given, the number of nodes from this node up to and including the
	 * tree's top is returned.
	 *
	 * @return The distance, -1 if not an ancestor.
	 */
	public int getDistance(AbstractCSSNode ancestor) {
		int result = 0;
		AbstractCSSNode node = this;
		// With a null ancestor the loop stops only past the top, so the count includes the top
		// node.
		while (node != null && node != ancestor) {
			node = node.getParent();
			++result;
		}
		// If the ancestor is never met, the walk ends on null and the test fails, giving -1. The
		// test only passes on a miss when the ancestor is null.
		if (node == ancestor) {
			return result;
		}
		else {
			return -1;
		}
	}

	/**
	 * The textual representation for this CSSObject.
	 */
	public String getCssText() {
		StringBuffer buffer = new StringBuffer();
		appendCssText(buffer);
		return buffer.toString();
	}

	abstract void appendCssText(StringBuffer buffer);

	/**
	 * @return The CSSStyleSheet object in which the objects is embedded.
	 * <code>null</code> if there is no style sheet embedding, e.g. if the
	 * CSSObject is standalone.
	 */
	public CSSStyleSheet getStyleSheet() {
		// A style sheet returns itself. Rules use their stored sheet instead of walking up. Every
		// other node asks its parent.
		if (this instanceof CSSStyleSheet) {
			return (CSSStyleSheet)this;
		}
		else if (this instanceof AbstractCSSRule) {
			return ((AbstractCSSRule)this).getParentStyleSheet();
		}
		else {
			AbstractCSSNode parent = getParent();
			return (parent != null ? parent.getStyleSheet() : null);
		}
	}

	// --------------------------------------------------- utility: core mapping

	/**
	 * Utility method only: simply redirects to the getCssText() method which
	 * creates the String representation of this CSSObject.
	 *
	 * @return String representation of this node.
	 *
	 * @see #getCssText
	 */
	public final String toString() {
		// Printing any node builds its full CSS text.
		return getCssText();
	}

}
