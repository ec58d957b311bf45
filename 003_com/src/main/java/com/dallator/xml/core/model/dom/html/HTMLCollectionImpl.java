/*
 * Presents the element children of one node, chosen by a filter, as a live collection. No result
 * is cached: length, index lookup, name lookup and array export each walk the tree from the top
 * node again. The walk runs in document order. In deep mode it descends only into elements the
 * filter rejects, so elements below an accepted element are never reached.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.xml.core.javascript.dom.ProtoHTMLCollection;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Default implementation of {@link com.dallator.w3c.dom.html.HTMLCollection}.
 */
public class HTMLCollectionImpl implements HTMLCollection, ProtoHTMLCollection {

     private final Node topLevel;

     private final HTMLCollectionFilter filter;

     private final boolean deep;

    /**
     * Create a new {@link com.dallator.w3c.dom.html.HTMLCollection} that collects all elements of
     * the given top level element.
     * @param topLevel  top level
     * @param filter    filter to use
     * @param deep      true if all elements in the hierarchy below the top level should be collected,
     *                  false if only direct children are collected
     */
    public HTMLCollectionImpl( final Node topLevel, final HTMLCollectionFilter filter, final boolean deep) {
        // A null top node fails here instead of on the first query.
        if( topLevel == null) {
            throw new NullPointerException("HTM011 Argument 'topLevel' is null.");
        }
        this.topLevel = topLevel;
        this.filter = filter;
        this.deep = deep;
    }

    /**
     * @see com.dallator.w3c.dom.html.HTMLCollection#getLength()
     */
    public final int getLength() {
        // Recounted on every call, so the cost is linear in the walked nodes and the value
        // reflects current children.
        return countElements( this.topLevel);
    }

    private int countElements( final Node parent) {
        int count = 0;
        for( Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if( child instanceof Element) {
                if( this.filter.acceptNode( child)) {
                    count++;
                } else if( this.deep) {
                    count += countElements( child);
                }
            }
        }
        return count;
    }

    /**
     * @see com.dallator.w3c.dom.html.HTMLCollection#item(int)
     */
    public final Node item( final int idx) {
        // Negative indexes return null, and an index past the end also ends in null after a full
        // walk.
        if( idx >= 0) {
            return itemAt( this.topLevel, new CollectionIndex( idx));
        }
        return null;
    }

    /**
     * The shared counter is decremented once per accepted element across recursive calls. For
     * index 2, the first two matches bring it to 0, and the third match is returned.
     */
    private Node itemAt( final Node parent, final CollectionIndex cidx) {
        for( Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if( child instanceof Element) {
                final Node elem = child;
                if( this.filter.acceptNode( elem)) {
                    if( cidx.index > 0) {
                        cidx.index--;
                    } else {
                        return elem;
                    }
                } else if( this.deep) {
                    final Node result = itemAt( child, cidx);
                    if( result != null) {
                        return result;
                    }
                }
            }

        }
        return null;
    }

    /**
     * @see com.dallator.w3c.dom.html.HTMLCollection#namedItem(java.lang.String)
     */
    public Node namedItem( final String name) {
        return findNamedItem( this.topLevel, name);
    }

    /**
     * The first element accepted by the name-aware filter wins. When the loop runs out, child is
     * null, so no match yields null.
     */
    private Node findNamedItem( final Node parent, final String name) {
        Node child = null;
        for( child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if( child instanceof Element) {
                final Node elem = child;
                if( this.filter.acceptNode( elem, name)) {
                    return elem;
                } else if( this.deep) {
                    final Node result = findNamedItem( child, name);
                    if( result != null) {
                        return result;
                    }
                }
            }

        }
        return child;
    }

    public Node[] toNodeArray() {
        // No matches yields null rather than an empty array.
        final ArrayList<Node> col = collectElements( this.topLevel, null);
        return col != null ? col.toArray( new Node[0]) : null;
    }

    private ArrayList<Node> collectElements( final Node parent, ArrayList<Node> col) {
        for( Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if( child instanceof Element) {
                final Node elem = child;
                if( this.filter.acceptNode( elem)) {
                    if( col == null) {
                        col = new ArrayList<Node>();
                    }
                    col.add( elem);
                } else if( this.deep) {
                    col = collectElements( child, col);
                }
            }
        }
        return col;
    }

    /**
     * A mutable holder, so recursive itemAt calls consume one shared remaining count.
     */
    static final class CollectionIndex {

        public int index;

        CollectionIndex( final int index) {
            this.index = index;
        }

    }

}
