/*
 * Tree node base shared by the CSS object model classes, together with style-change event
 * delivery. Subclasses supply parent and sibling links. From these the base derives child access
 * by index, child counts, ancestor paths and the owning style sheet by walking the links. Events
 * fired on a node go first to its own listeners and then bubble up through getParent() to every
 * ancestor. The toString text is built by the package-private appendCssText, so concrete nodes
 * must live in this package.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.events.StyleChangeListener;

import javax.swing.event.EventListenerList;

import org.w3c.dom.css.CSSStyleSheet;

/**
 * Nodes have no stored child list; every child and count query walks sibling links each time.
 */
public abstract class AbstractCSSNode {
    /**
     * Values returned by getCSSOMType; -1 marks nodes outside the object model.
     */
    public static final int NON_OM_NODE            = -1;
    public static final int UNKNOWN_NODE           =  0;
    public static final int STYLESHEET_NODE        =  1;
    public static final int RULELIST_NODE          =  2;
    public static final int RULE_NODE              =  3;
    public static final int STYLE_DECLARATION_NODE =  4;
    public static final int MIXED_DECLARATION_NODE =  5;
    public static final int PROPERTY_NODE          =  6;
    public static final int VALUE_NODE             =  7;

    //////////////////////////////////////////////////
    // CONTRACT
    //////////////////////////////////////////////////

    abstract public AbstractCSSNode getParent();
    /**
     * Subclasses must override getFirstChild or getChild. The default getChild starts from
     * getFirstChild, so without an override the two call each other until the stack overflows.
     */
    public AbstractCSSNode getFirstChild() {
        return getChild( 0 );
    }
    /**
     * With no children the index is -1, and getChild returns null for it.
     */
    public AbstractCSSNode getLastChild() {
        return getChild( getChildCount()-1 );
    }
    abstract public AbstractCSSNode getNextSibling();
    abstract public AbstractCSSNode getPreviousSibling();

    //////////////////////////////////////////////////
    // IMPLEMENTATION
    //////////////////////////////////////////////////

    public AbstractCSSNode getHighestAncestor() {
        // Returns the topmost node above this one. A node with no parent gets null, not itself.
        AbstractCSSNode ancestor = null;
        AbstractCSSNode parent = getParent();
        while ( parent != null ) {
            ancestor = parent;
            parent = parent.getParent();
        }
        return ancestor;
    }

    /**
     * Listeners on this node are notified before the event moves to the parent, so nearer nodes
     * see it first.
     */
    protected void fireEvent( StyleChangeEvent event ) {
        AbstractCSSNode parent = getParent();
        if ( styleChangeListeners != null ) {
            // Swing returns alternating Class and listener entries; the instanceof test skips the
            // Class entries.
            Object[] listeners = styleChangeListeners.getListenerList();
            for ( int i=0; i<listeners.length; ++i ) {
                Object o = listeners[i];
                if ( o instanceof StyleChangeListener ) {
                    try {
                        ((StyleChangeListener)o).styleChanged( event );
                    } catch ( Exception ex ) {
                        // The exception is printed and swallowed, so one failing listener stops
                        // neither the remaining listeners nor bubbling.
                        ex.printStackTrace();
                    }
                }
            }
        }
        // events bubble up to the parent node
        if ( parent != null ) {
            parent.fireEvent( event );
        }
    }

    /**
     * Created on the first addStyleChangeListener call; stays null for nodes that never get a
     * listener.
     */
    private EventListenerList styleChangeListeners = null;
    public void addStyleChangeListener(StyleChangeListener listener) {
            if ( styleChangeListeners == null ) {
                   styleChangeListeners = new EventListenerList();
            }
            // The listener Class token is loaded by name once and cached in the static field, so
            // add and remove always use the same key.
            styleChangeListeners.add( styleChangeListenerClass != null ? styleChangeListenerClass : ( styleChangeListenerClass = loadClass( "com.dallator.css.dom.events.StyleChangeListener" ) ) , listener);
    }

    public void removeStyleChangeListener(StyleChangeListener listener) {
            if ( styleChangeListeners != null ) {
                // Removing before any listener was added does nothing.
                styleChangeListeners.remove( styleChangeListenerClass != null ? styleChangeListenerClass : ( styleChangeListenerClass = loadClass( "com.dallator.css.dom.events.StyleChangeListener" ) ) , listener );
            }
    }

    final boolean hasStyleChangeListeners() {
        // False both before any listener is added and after all have been removed.
        return styleChangeListeners != null && styleChangeListeners.getListenerCount() > 0;
    }

    private boolean disabled = false;
    public void setDisabled( boolean isDisabled ) {
        // Fires only on an actual change, so setting the same value twice sends one event.
        if ( disabled != isDisabled ) {
          disabled = isDisabled;
          // 19: disabled, 16: enabled
          int mutationType = disabled ? 19 : 16;
          // The event has no third argument; listeners tell disabling from enabling by the
          // mutation type.
          fireEvent( new StyleChangeEvent( this, (short)mutationType,null ) );
        }
    }

    final public boolean getDisabled() {
        return disabled;
    }

    /**
     * The default reports an unknown node; subclasses return one of the type constants above.
     */
    public int getCSSOMType() {
        return AbstractCSSNode.UNKNOWN_NODE;
    }

    /**
     * Steps along the sibling chain from the first child. An index past the end gives null; for
     * example, index 2 takes two steps after the first child.
     */
    public AbstractCSSNode getChild( int index ) {
        if ( index < 0 ) {
            return null;
        }
        AbstractCSSNode child = getFirstChild();
        int i = 0;
        while ( child != null && i < index ) {
            child = child.getNextSibling();
            ++i;
        }
        return child;
    }

    /**
     * Walks every sibling, so the cost grows with the number of children.
     */
    public int getChildCount() {
        int count = 0;
        AbstractCSSNode child = getFirstChild();
        while (child != null) {
            ++count;
            child = child.getNextSibling();
        }
        return count;
    }

    /**
     * Counts the previous siblings of the given node and never checks that it is a child of this
     * node. A node with two earlier siblings gives 2, and null gives -1.
     */
    public int indexOf(AbstractCSSNode node) {
        if ( node != null ) {
            int index = 0;
            AbstractCSSNode child = node.getPreviousSibling();
            while ( child != null ) {
                ++index;
                child = child.getPreviousSibling();
            }
            return index;
        }
        return -1;
    }
    /**
     * With a null ancestor the walk runs to the root, so the path starts at the root and ends at
     * this node.
     */
    public AbstractCSSNode[] getPath() {
        return getPath(null);
    }

    public AbstractCSSNode[] getPath(AbstractCSSNode ancestor) {
        // The path excludes the ancestor itself. For a direct child of the ancestor the distance
        // is 1, giving [this]; if the ancestor is not above this node, the result is null.
        int distance = getDistance(ancestor);
        if (distance != -1) {
            AbstractCSSNode[] path = new AbstractCSSNode[distance];
            AbstractCSSNode node = this;
            for (int i = distance - 1; i >= 0; i--) {
                path[i] = node;
                node = node.getParent();
            }
            return path;
        }
        return null;
    }

    /**
     * Counts steps up to the ancestor: 0 when this is the ancestor, -1 when the ancestor is not on
     * the chain. With null it counts every node up to and including the root, so a three-level
     * chain gives 3.
     */
    public int getDistance(AbstractCSSNode ancestor) {
        int distance = 0;
        AbstractCSSNode node = this;
        while (node != null && node != ancestor) {
            node = node.getParent();
            ++distance;
        }
        return node == ancestor ? distance : -1;
    }
    //////////////////////////////////////////////////
    // REPRESENTATION
    //////////////////////////////////////////////////
    public String getCssText() {
        // Subclasses append their text to this shared buffer instead of returning strings.
        StringBuffer buf = new StringBuffer();
        appendCssText( buf );
        return buf.toString();
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    abstract void appendCssText( StringBuffer buf );

    public CSSStyleSheet getStyleSheet() {
        // A style sheet returns itself, and a rule returns its stored parent sheet. Any other node
        // asks its parent, which gives null at a root that is not a sheet.
        if ( this instanceof CSSStyleSheet ) {
            return (CSSStyleSheet)this;
        } else if ( this instanceof AbstractCSSRule ) {
            return ((AbstractCSSRule)this).getParentStyleSheet();
        } else {
            AbstractCSSNode parent = getParent();
            return parent != null ? parent.getStyleSheet() : null;
        }
    }

    //////////////////////////////////////////////////////////////////////
    //  REPRESENTATION                                                  //
    //////////////////////////////////////////////////////////////////////

    final public String toString() {
        // Final, so every node prints as its CSS text.
        return getCssText();
    }
    /**
     * Shared by all nodes and filled on first use by the listener methods.
     */
    static Class styleChangeListenerClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError and keeps
     * the original as its cause.
     */
    static Class loadClass( String className ) {
        try {
            return Class.forName( className );
        } catch ( ClassNotFoundException x) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( x );
        }
    }

}
