package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.dom.event.StyleChangeListener;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import javax.swing.event.EventListenerList;

/**
 * Base class for css object model objects.
 */
public abstract class AbstractCSSNode {

    /**
     * Constant for non org.w3c.dom-nodes.
     */
    @HideFromJs
    public static final int NON_OM_NODE = -1;

    /**
     * Node type constant for an unknow node
     */
    @HideFromJs
    public static final int UNKNOWN_NODE = 0;

    /**
     * Node type constant for stylesheet nodes
     */
    @HideFromJs
    public static final int STYLESHEET_NODE = 1;

    /**
     * Node type constant for rule-list nodes
     */
    @HideFromJs
    public static final int RULELIST_NODE = 2;

    /**
     * Node type constant for rule nodes
     */
    @HideFromJs
    public static final int RULE_NODE = 3;

    /**
     * Node type constant for style declaration nodes
     */
    @HideFromJs
    public static final int STYLE_DECLARATION_NODE = 4;

    /**
     * Node type constant for mixed declaration nodes
     */
    @HideFromJs
    public static final int MIXED_DECLARATION_NODE = 5;

    /**
     * Node type constant for property nodes
     */
    @HideFromJs
    public static final int PROPERTY_NODE = 6;

    /**
     * Node type constant for value nodes
     */
    @HideFromJs
    public static final int VALUE_NODE = 7;

    /**
     * Created only on the first addStyleChangeListener(); null means no listener was ever added.
     */
    private EventListenerList styleChangeListeners = null;
    private boolean disabled = false;

    /**
     * Created on demand by getSourceInfo(), or replaced by a shared instance in adoptSourceInfo().
     */
    private SourceInfo sourceInfo = null;

    /**
     * Constructor for creating a css model node
     */
    public AbstractCSSNode() {
        super();
    }

    /**
     * Returns the parent css model node of this node.
     *
     * @return the parent css model node
     */
    public abstract AbstractCSSNode getParent();

    /**
     * Returns the first child css model node of this node.
     *
     * @return the first child css model node
     */
    public abstract AbstractCSSNode getFirstChild();

    /**
     * Returns the last child css model node of this node.
     *
     * @return the last child css model node
     */
    public AbstractCSSNode getLastChild() {
        // The default walks the sibling chain twice. With no children this asks for index -1,
        // which getChild answers with null.
        return getChild(getChildCount() - 1);
    }

    /**
     * Returns the next sibling css model node of this node.
     *
     * @return the next sibling css model node
     */
    public abstract AbstractCSSNode getNextSibling();

    /**
     * Returns the previous sibling css model node of this node.
     *
     * @return the previous sibling css model node
     */
    public abstract AbstractCSSNode getPreviousSibling();

    /**
     * Returns the highest ancestor css model node of this node.
     *
     * @return the highest ancestor css model node
     */
    public AbstractCSSNode getHighestAncestor() {
        // Returns null for a node without a parent, not the node itself; otherwise it returns the
        // topmost ancestor.
        AbstractCSSNode cssNode = null;
        for (AbstractCSSNode parent = getParent(); parent != null; parent = cssNode.getParent()) {
            cssNode = parent;
        }
        return cssNode;
    }

    /**
     * Workings of the event propagation to parent css model nodes.
     *
     * @param e the style change event to fire event in parent css model node
     */
    protected void fireEvent(StyleChangeEvent e) {
        // The parent is read before the listeners run. This node's listeners are called first,
        // then the event bubbles to each ancestor in turn.
        AbstractCSSNode cssNode = getParent();
        if (styleChangeListeners != null) {
            Object[] lst = styleChangeListeners.getListenerList();
            // EventListenerList stores class and listener entries alternately. The instanceof test
            // skips the Class entries.
            for (int i = 0; i < lst.length; i++) {
                if (lst[i] instanceof StyleChangeListener) {
                    try {
                        ((StyleChangeListener) lst[i]).styleChanged(e);
                    } catch (Exception ex) {
                        // An exception from one listener is printed and does not stop the
                        // remaining listeners or the bubbling.
                        ex.printStackTrace();
                    }
                }
            }
        }
        if (cssNode != null) {
            cssNode.fireEvent(e);  // work on message bubbles through parent node
        }
    }

    /**
     * Adds a {@link StyleChangeListener} to this css model node.
     *
     * @param l the style change listener
     */
    public void addStyleChangeListener(StyleChangeListener l) {
        if (styleChangeListeners == null) { // create style listener list when necessary
            styleChangeListeners = new EventListenerList();
        }
        styleChangeListeners.add(StyleChangeListener.class, l);
    }

    /**
     * Removes a {@link StyleChangeListener} from this css model node.
     *
     * @param l the style change listener
     */
    public void removeStyleChangeListener(StyleChangeListener l) {
        if (styleChangeListeners != null) { // remove style listener if available
            styleChangeListeners.remove(StyleChangeListener.class, l);
        }
    }

    /**
     * Returns true/false flag if a {@link StyleChangeListener} exists in this css model node.
     *
     * @return the style change listener present flag
     */
    @HideFromJs
    public final boolean hasStyleChangeListener() {
        return styleChangeListeners != null && styleChangeListeners.getListenerCount() > 0;
    }

    /**
     * Enables or disables this css model node and fires a style change event when the state changes.
     *
     * @param disabled whether this node is disabled
     */
    public void setDisabled(boolean disabled) {
        // An event is fired only on a real change. Disabling and enabling send different event
        // codes.
        if (this.disabled != disabled) {
            this.disabled = disabled;
            int eventType = disabled ? 19 : 16;
            fireEvent(new StyleChangeEvent(this, (short) eventType, null));
        }
    }

    /**
     * Returns whether this css model node is disabled.
     *
     * @return the disabled state
     */
    public final boolean getDisabled() {
        return disabled;
    }

    /**
     * Subclasses override this; the default reports UNKNOWN_NODE.
     */
    public int getCSSOMType() {
        return UNKNOWN_NODE;
    }

    /**
     * Returns the indexed child at this css model node.
     *
     * @param index the index of the child to return
     * @return the css model node at the specified index
     */
    public AbstractCSSNode getChild(int index) {
        // A negative index and an index past the last child both return null. The lookup walks
        // index siblings from the first child.
        if (index < 0) return null;
        AbstractCSSNode c = getFirstChild();
        int i = 0;
        while (c != null && i < index) {
            c = c.getNextSibling();
            i++;
        }
        return c;
    }

    /**
     * Helper method to get children count of this css model node.
     *
     * @return the number of children
     */
    public int getChildCount() {
        // Counted by walking the sibling chain, so each call costs one pass over the children.
        int count = 0;
        AbstractCSSNode c = getFirstChild();
        while (c != null) {
            count++;
            c = c.getNextSibling();
        }
        return count;
    }

    /**
     * Returns the index of the given css model node among its siblings.
     *
     * @param child the css model node as child to get index
     * @return the index of child.
     */
    public int indexOf(AbstractCSSNode child) {
        // The index depends only on the child's own previous-sibling chain. A null child returns
        // -1.
        if (child != null) {
            AbstractCSSNode cn = child.getPreviousSibling();
            int index = 0;
            while (cn != null) {
                index++;
                cn = cn.getPreviousSibling();
            }
            return index;
        }
        return -1;
    }

    /**
     * Returns the path from root node to this css model node.
     *
     * @return the path as sorted array to root node
     */
    public AbstractCSSNode[] getPath() {
        return getPath(null);
    }

    /**
     * Returns the path from an ancestor node to this css model node.
     *
     * @param n the target ancestor node
     * @return the path as sorted array to ancestor node
     */
    public AbstractCSSNode[] getPath(AbstractCSSNode n) {
        // The path runs from the node below n down to this node, with n excluded. With root R,
        // child A and grandchild B, B.getPath(R) gives [A, B] and B.getPath(null) gives [R, A, B].
        int count = getDistance(n);
        if (count == -1) {
            return null;
        }
        AbstractCSSNode[] path = new AbstractCSSNode[count];
        AbstractCSSNode cn = this;
        for (int i = count - 1; i >= 0; i--) {
            path[i] = cn;
            cn = cn.getParent();
        }
        return path;
    }

    /**
     * Returns the distance from this css model node to ancestor node.
     *
     * @param ancestor the other node in this node's ancestor tree
     * @return the distance as hop count, -1 when ancestor is not in ancestor tree
     */
    public int getDistance(AbstractCSSNode ancestor) {
        // Returns 0 when ancestor is this node and -1 when it is never reached. A null ancestor
        // counts every node from this one to the root, inclusive.
        int count = 0;
        AbstractCSSNode cn = this;
        while (cn != null && cn != ancestor) {
            cn = cn.getParent();
            count++;
        }
        if (cn == ancestor) {
            return count;
        } else {
            return -1;
        }
    }

    /**
     * Serializes the formatted css model node cssText representation
     * using a convenience {@link StringBuilder} buffer for style sheets.
     * <p>
     * Note: Is recursive, thus originated by style sheet top node, this attribute
     * value will include all its children's response.
     *
     * @return the css representation of the style sheet
     */
    public String getCssText() {
        StringBuilder buf = new StringBuilder();
        appendCssText(buf);
        return buf.toString();
    }

    /**
     * Default source info enabled behaviour.
     */
    @HideFromJs
    public boolean isSourceInfoEnabled() {
        // Inherited from the parent chain. A node without a parent reports false unless a subclass
        // overrides this.
        AbstractCSSNode parent = getParent();
        if (parent != null) {
            return parent.isSourceInfoEnabled();
        }
        return false;
    }

    @HideFromJs
    public boolean hasSourceInfo() {
        return sourceInfo != null;
    }

    @HideFromJs
    public SourceInfo getSourceInfo() {
        // Calling the getter creates the info. Use hasSourceInfo() to test without creating it.
        if (sourceInfo == null) {
            sourceInfo = new SourceInfo(this);
        }
        return sourceInfo;
    }

    /**
     * Allows to adopt informations about an individual node.
     *
     * @param node to be read from
     */
    @HideFromJs
    public void adoptSourceInfo(AbstractCSSNode node) {
        if (node == null) {
            return;
        }
        if (!node.hasSourceInfo()) {
            return;
        }
        // The other node's info is sealed and then the same instance is shared by both nodes.
        // Nothing happens when that node has none.
        node.getSourceInfo().seal();
        this.sourceInfo = node.getSourceInfo();
    }

    /**
     * Serializes the formatted css model node cssText representation
     * into a convenience {@link StringBuilder} buffer for style sheets.
     * <p>
     * Note: Is recursive, thus originated by style sheet top node, this attribute
     * value will include all its children's response.
     *
     * @param buf buffer for constructing the representation of css model node
     */
    abstract void appendCssText(StringBuilder buf);

    /**
     * Resolves to the node itself if it is a sheet, to a rule's own parent sheet, or else through
     * the parent chain. The result is null when the node is detached.
     */
    public CSSStyleSheet getStyleSheet() {
        if (this instanceof CSSStyleSheet) {
            return (CSSStyleSheet) this;
        } else if (this instanceof AbstractCSSRule) {
            return ((AbstractCSSRule) this).getParentStyleSheet();
        } else {
            AbstractCSSNode cssNode = getParent();
            if (cssNode != null) {
                return cssNode.getStyleSheet();
            } else {
                return null; // is an suspended or incomplete part of object tree
            }
        }
    }

    @Override
    public final String toString() {
        return getCssText();
    }
}
