package com.dallator.util.dom;

import com.dallator.util.Indexable;
import com.dallator.util.SystemToolkit;
import com.dallator.util.swing.AbstractListModel;
import com.dallator.util.swing.ListDataEventExt;
import com.dallator.util.swing.ListModelList;
import com.dallator.util.swing.ListModelSortedSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.traversal.NodeFilter;

/**
 * ElementCollection maintains a collection of elements in a document tree. The collection is updated automatically through
 * DOM mutation events and is kept in document order.
 * <p>
 * <b>Properties:</b>
 * <table border="1">
 * <tr>
 * <td><b>name</b></td>
 * <td><b>type</b></td>
 * <td><b>get</b></td>
 * <td><b>is</b></td>
 * <td><b>set</b></td>
 * <td><b>default</b></td>
 * <td><b>description</b></td>
 * </tr>
 * <tr>
 * <td>root</td>
 * <td>{@link Node}</td>
 * <td>yes</td>
 * <td>no</td>
 * <td>yes</td>
 * <td><code>null</code></td>
 * <td>
 * <p>
 * The root node of the document tree to be handled.
 * </td>
 * </tr>
 * <tr>
 * <td>elementFilter</td>
 * <td>{@link NodeFilter}</td>
 * <td>yes</td>
 * <td>no</td>
 * <td>yes</td>
 * <td><code>null</code></td>
 * <td>
 * <p>
 * A filter of all nodes to be included.
 * </td>
 * </tr>
 * <tr>
 * <td>idAttrFilter</td>
 * <td>{@link NodeFilter}</td>
 * <td>yes</td>
 * <td>no</td>
 * <td>yes</td>
 * <td>{@link #ID_ATTR_FILTER_DEFAULT_VALUE}</td>
 * <td>
 * <p>
 * A filter for an ID attribute of a collected node.
 * </td>
 * </tr>
 * </table>
 * </p>
 * <p>
 * <b>Events:</b>
 * {@link javax.swing.event.ListDataEvent ListDataEvent} The elements in the collection changed. {@link java.beans.PropertyChangeEvent
 * PropertyChangeEvent} A property changed. </p>
 */
public class ElementCollection
    extends AbstractListModel
    implements NodeList, HTMLCollection, Indexable {

    //-------------------- CONSTANTS --------------------
    public static final String ROOT_PROPERTY_NAME = "root";
    public static final String ELEMENT_FILTER_PROPERTY_NAME = "elementFilter";
    public static final String ID_ATTR_FILTER_PROPERTY_NAME = "idAttrFilter";

    //-------------------- DEFAULTS --------------------
    public static final NodeFilter ID_ATTR_FILTER_DEFAULT_VALUE = DOMToolkit.ID_ATTR_FILTER;

    //-------------------- MEMBERS --------------------
    private Node root;
    private NodeFilter elementFilter;
    /**
     * Package-private so the inner listeners can read it; a null filter keeps the listeners from
     * attaching.
     */
    NodeFilter idAttrFilter = ID_ATTR_FILTER_DEFAULT_VALUE;
    /**
     * Accepted nodes, kept in document order; the index of a node here is its position in the list
     * model.
     */
    private final HTMLCollectionImpl nodes = new HTMLCollectionImpl();
    /**
     * Built lazily by ensureNamedIndex; null means names are not tracked, and attribute listeners
     * are not attached either.
     */
    private HashMap namedIndex;
    private DOMNodeInsertedListener insertedListener;
    private final DOMNodeRemovedFromDocumentListener removedListener = new DOMNodeRemovedFromDocumentListener();
    private DOMAttrModifiedListener attrModifiedListener;
    private java.util.List listView;
    private SortedSet sortedView;

    //-------------------- SETTER --------------------
    /**
     * <p>
     * Sets the root node of the document tree to be handled. This method detaches old listeners and notifies attached property
     * change listeners. When root is set, the collection attaches to the given node and all nodes are re-collected. When set
     * to <code>null</code>, the collection is detached from the old root node and all nodes are removed.
     * </p>
     * 
     * @param root
     *            The root node of the document tree.
     * @see #root
     */
    public final void setRoot( Node root ) {
        // The old listeners and nodes are dropped before the root changes, because detachListeners
        // removes the listener from the current root.
        if (!SystemToolkit.objectEquals( root, this.root )) {
            detachListeners();
            Node oldvalue = this.root;
            this.root = root;
            // Re-collects only when root, elementFilter and idAttrFilter are all non-null;
            // otherwise the collection stays empty.
            attachListeners();
            firePropertyChange( ROOT_PROPERTY_NAME, oldvalue, root );
        } // end if
    } // end setter method

    /**
     * <p>
     * Sets the filter of all nodes to be included. This method detaches old listeners, removes all collected nodes,
     * re-attaches the listeners, re-collects all nodes and finally notifies attached property change listeners.
     * </p>
     * 
     * @param elementFilter
     *            A filter of all nodes to be included.
     * @see #elementFilter
     */
    public final void setElementFilter( NodeFilter elementFilter ) {
        if (!SystemToolkit.objectEquals( elementFilter, this.elementFilter )) {
            detachListeners();
            NodeFilter oldvalue = this.elementFilter;
            this.elementFilter = elementFilter;
            attachListeners();
            firePropertyChange( ELEMENT_FILTER_PROPERTY_NAME, oldvalue, elementFilter );
        } // end if
    } // end setter method

    /**
     * <p>
     * Sets the filter for an ID attribute of a collected node. This method detaches old listeners, removes all collected
     * nodes, re-attaches the listeners, re-collects all nodes and finally notifies attached property change listeners.
     * </p>
     * 
     * @param idAttrFilter
     *            A filter for an ID attribute of a collected node.
     * @see #idAttrFilter
     */
    public final void setIdAttrFilter( NodeFilter idAttrFilter ) {
        if (!SystemToolkit.objectEquals( idAttrFilter, this.idAttrFilter )) {
            detachListeners();
            NodeFilter oldvalue = this.idAttrFilter;
            this.idAttrFilter = idAttrFilter;
            attachListeners();
            firePropertyChange( ID_ATTR_FILTER_PROPERTY_NAME, oldvalue, idAttrFilter );
        } // end if
    } // end setter method

    //-------------------- GETTER --------------------
    /**
     * <p>
     * Gets the root node of the document tree to be handled.
     * </p>
     * 
     * @return The root node of the document tree.
     * @see #root
     */
    public final Node getRoot() {
        return root;
    } // end getter method

    /**
     * <p>
     * Gets the filter of all nodes to be included.
     * </p>
     * 
     * @return The filter of all nodes to be included.
     * @see #elementFilter
     */
    public final NodeFilter getElementFilter() {
        return elementFilter;
    } // end getter method

    /**
     * <p>
     * Gets the filter for an ID attribute of a collected node.
     * </p>
     * 
     * @return The filter for an ID attribute of a collected node.
     * @see #idAttrFilter
     */
    public final NodeFilter getIdAttrFilter() {
        return idAttrFilter;
    } // end getter method

    //-------------------- PUBLIC METHODS --------------------
    //-------------------- W3C Interfaces --------------------
    public final int getLength() {
        return nodes.getLength();
    }

    public final int getSize() {
        return nodes.getLength();
    }

    public final boolean isEmpty() {
        return nodes.isEmpty();
    }

    public final boolean hasContent() {
        return (!nodes.isEmpty());
    }

    public final Node item( int index ) {
        return nodes.item( index );
    }

    public final Object getElementAt( int index ) {
        return nodes.item( index );
    }

    /**
     * Looks up the value of the first attribute accepted by idAttrFilter. With several matches it
     * gives the first in document order.
     */
    public final Node namedItem( String name ) {
        ensureNamedIndex();
        // Still null when the collection was empty at the first lookup, so lookups give null until
        // some later call finds nodes.
        if (namedIndex != null) {
            Object node = namedIndex.get( name );
            if (node instanceof HTMLCollectionImpl) {
                return ((HTMLCollectionImpl) node).item( 0 );
            }
            return (Node) node;
        }
        return null;
    }

    /**
     * <p>
     * Gets all nodes with the given name.
     * <br /><b>Note:</b> Because this method performs only a lookup of the named index, iterating over the result may throw an
     * exception when concurrently modifications occur at colliding names.
     * </p>
     * 
     * @return A single node, an HTMLCollection of all nodes with that name if there are several, or <code>null</code>.
     */
    public final Object namedItemAll( String name ) {
        ensureNamedIndex();
        if (namedIndex != null) {
            Object objects = namedIndex.get( name );
            if (objects instanceof HTMLCollectionImpl) {
                HTMLCollectionImpl nodes = (HTMLCollectionImpl) objects;
                // A list left with one entry is returned as that single node, so callers see a
                // Node or a collection as documented.
                if (nodes.getLength() > 1) {
                    return nodes;
                }
                return nodes.item( 0 );
            }
            return objects;
        }
        return null;
    }

    //-------------------- Java.util.List Interfaces --------------------
    public final int indexOf( Object node ) {
        return indexOf( (Node) node );
    }

    /**
     * Nodes appear at most once, so the first index is also the last.
     */
    public final int lastIndexOf( Object node ) {
        return indexOf( (Node) node );
    }

    public final int indexOf( Node node ) {
        if (node != null) {
            return nodes.indexOf( node );
        }
        return -1;
    }

    public final boolean contains( Node node ) {
        return (indexOf( node ) != -1);
    }

    public final Object[] toArray() {
        return SystemToolkit.listModelToArray( this );
    }

    public final Object[] toArray( Object[] array ) {
        return SystemToolkit.listModelToArray( this, array );
    }

    public final java.util.List toList() {
        if (listView == null) {
            listView = new ListModelList( this, this );
        }
        return listView;
    }

    public final SortedSet toSortedSet() {
        if (sortedView == null) {
            sortedView = new ListModelSortedSet( this, this, DOMToolkit.NODE_COMPARATOR );
        }
        return sortedView;
    }

    //-------------------- Indexable Interfaces --------------------
    /**
     * Iterates over all collected nodes inside of a range.
     * 
     * @return <code>true</code> if input handler breaks (returns <code>true</code>). <code>false</code> if no node was
     *         handled or all nodes could be handled.
     * @see Indexable#iterate(org.w3c.dom.ranges.Range, NodeHandler, boolean)
     */
    public final boolean iterate( Range range, NodeHandler handler, boolean backwards ) {
        if ((range != null) && (handler != null)) {
            if (backwards) {
                // getPosition gives the insertion index for the range end. Nodes at indices below
                // it, down to the start position, lie inside the range.
                int lastNode = nodes.getPosition( range.getEndContainer(), range.getEndOffset() );
                if (lastNode != -1) {
                    int firstNode = nodes.getPosition( range.getStartContainer(), range.getStartOffset() );
                    if (firstNode != -1) {
                        // The end index is exclusive, so stepping starts one before it.
                        for (int n = lastNode - 1; n >= firstNode; n--) {
                            Node node = nodes.item( n );
                            if ((node != null) && (handler.handleNode( node ))) {
                                return true;
                            } //end if
                        }
                    } // end if
                } // end if
            } else {
                int firstNode = nodes.getPosition( range.getStartContainer(), range.getStartOffset() );
                if (firstNode != -1) {
                    int lastNode = nodes.getPosition( range.getEndContainer(), range.getEndOffset() );
                    if (lastNode != -1) {
                        // Half-open interval: a node whose position equals the end boundary is not
                        // visited.
                        for (int n = firstNode; n < lastNode; n++) {
                            Node node = nodes.item( n );
                            if ((node != null) && (handler.handleNode( node ))) {
                                return true;
                            } //end if
                        }
                    } // end if
                } // end if
            } // end if
        } // end if
        return false;
    }

    /**
     * Iterates over all collected nodes inside of several ranges in proper order.
     * 
     * @return <code>true</code> if input handler breaks (returns <code>true</code>). <code>false</code> if no node was
     *         handled or all nodes could be handled.
     * @see #iterate(org.w3c.dom.ranges.Range, NodeHandler, boolean)
     * @see Indexable#iterate(org.w3c.dom.ranges.Range[], NodeHandler, boolean)
     */
    public final boolean iterate( Range[] ranges, NodeHandler handler, boolean backwards ) {
        if (ranges != null) {
            int start;
            int end;
            int inc;
            if (backwards) {
                // Ranges are visited last to first when walking backwards, so overall order stays
                // reversed provided the array is in document order.
                start = ranges.length - 1;
                end = -1;
                inc = -1;
            } else {
                start = 0;
                end = ranges.length;
                inc = 1;
            }
            for (int i = start; i != end; i += inc) {
                if (iterate( ranges[i], handler, backwards )) {
                    return true;
                }
            } // end for
        }
        return false;
    }

    //-------------------- LISTENERS --------------------
    private void attachListeners() {
        // Attaching twice would register duplicate listeners and re-add nodes; the null check
        // prevents that.
        if (insertedListener == null) {
            // attach only if all required properties are set
            if ((root != null) && (elementFilter != null) && (idAttrFilter != null)) {
                insertedListener = new DOMNodeInsertedListener();
                ((EventTarget) root).addEventListener( "DOMNodeInserted", insertedListener, true );
                // now find existing nodes
                addSubtree( root );
            }
        }
    }

    private void detachListeners() {
        if (insertedListener != null) {
            // remove listener
            ((EventTarget) root).removeEventListener( "DOMNodeInserted", insertedListener, true );
            insertedListener = null;
            // remove nodes
            final int length = nodes.getLength();
            if (length > 0) {
                final boolean hasListeners = getHasListeners();
                Node[] objects = null;
                if (hasListeners) {
                    // A snapshot is taken before removal because the event carries the removed
                    // nodes, and those are gone from the list afterwards.
                    objects = (Node[]) nodes.toArray( new Node[0] );
                } // end if:
                // Removing from the end keeps the lower indices valid while the loop runs.
                for (int i = length - 1; i >= 0; i--) {
                    removeNodeAt( i );
                }
                if (hasListeners) {
                    // 2: interval removed
                    fireIntervalRemoved( new ListDataEventExt( this, 2, 0, length - 1, objects ) );
                } // end if
            } // end if
        }
    }

    //-------------------- PRIVATE METHODS --------------------
    final void addSubtree( Node node ) {
        // gather all nodes
        ArrayList accepted = collectAccepted( node, null );
        if (accepted != null) {
            final int size = accepted.size();
            int start, end;
            if (size == 1) {
                // standard case
                end = start = addNode2( (Node) accepted.get( 0 ) );
            } else {
                // adds subtree, start to end
                start = addNode2( (Node) accepted.get( 0 ) );
                // Nodes come in document order, so each one is inserted after the last. The
                // reported interval is taken from the first and last insert positions.
                for (int i = 1; i < size - 1; i++) {
                    addNode2( (Node) accepted.get( i ) );
                } // end for
                end = addNode2( (Node) accepted.get( size - 1 ) );
            }
            // notify listeners
            if (getHasListeners()) {
                // 1: interval added
                fireIntervalAdded( new ListDataEventExt( this, 1, start, end ) );
            } // end if
        } // end if
    }

    /**
     * Adds an accepted node to the index.
     */
    private int addNode2( Node node ) {
        int result = nodes.addNode( node );
        if (namedIndex != null) {
            // Names are only indexed once the named index exists; before that, ensureNamedIndex
            // builds them all in one pass.
            addName( idOf( node ), node );
        } // end if
        ((EventTarget) node).addEventListener( "DOMNodeRemovedFromDocument", removedListener, false );
        if (attrModifiedListener != null) {
            ((EventTarget) node).addEventListener( "DOMAttrModified", attrModifiedListener, false );
        } // end if
        return result;
    }

    /**
     * Removes an accepted node from the index and detaches events
     */
    private void removeNodeAt( int index ) {
        Node node = (Node) nodes.remove( index );
        if (namedIndex != null) {
            removeName( idOf( node ), node );
        } // end if
        ((EventTarget) node).removeEventListener( "DOMNodeRemovedFromDocument", removedListener, false );
        if (attrModifiedListener != null) {
            ((EventTarget) node).removeEventListener( "DOMAttrModified", attrModifiedListener, false );
        } // end if
    }

    /**
     * Removes a single accepted node from the index and detaches events
     */
    final void removeNode2( Node node ) {
        // The index comes from a search by document position, so this needs the node still in the
        // ordered list.
        int index = nodes.indexOf( node );
        removeNodeAt( index );
        // notify listeners
        if (getHasListeners()) {
            // 2: interval removed
            fireIntervalRemoved( new ListDataEventExt( this, 2, index, node ) );
        } // end if
    }

    /**
     * Ensures the named index of all ids of the accepted nodes.
     */
    private void ensureNamedIndex() {
        if (namedIndex == null) {
            int length = nodes.getLength();
            if (length > 0) {
                namedIndex = new HashMap();
                // The attribute listener is created together with the index, so ids stay current
                // only from the first named lookup on.
                attrModifiedListener = new DOMAttrModifiedListener();
                for (int i = 0; i < length; i++) {
                    Node node = nodes.item( i );
                    ((EventTarget) node).addEventListener( "DOMAttrModified", attrModifiedListener, false );
                    addName( idOf( node ), node );
                } // end if:
            } // end if
        } // end if
    }

    /**
     * Adds a name to the named index.
     */
    final void addName( String name, Node node ) {
        // Empty or missing ids are never indexed.
        if ((name != null) && (name.length() > 0)) {
            Object o = namedIndex.get( name );
            if (o == null) {
                namedIndex.put( name, node );
            } else if (o instanceof Node) {
                HTMLCollectionImpl v = new HTMLCollectionImpl();
                v.addNode( (Node) o );
                v.addNode( node );
                namedIndex.put( name, v );
            } else {
                // must be a list of nodes
                ((HTMLCollectionImpl) o).addNode( node );
            }
        }
    }

    /**
     * Removes a name from the named index for a specified list.
     */
    final void removeName( String name, Node node ) {
        if ((name != null) && (name.length() > 0)) {
            Object o = namedIndex.get( name );
            // A single-node entry is dropped whatever node is given, without checking it matches.
            if (o instanceof Node) {
                namedIndex.remove( name );
            } else if (o instanceof HTMLCollectionImpl) {
                HTMLCollectionImpl list = (HTMLCollectionImpl) o;
                list.removeNode( node );
                // A list that empties is removed, so that lookups return null instead of an empty
                // list.
                if (list.isEmpty()) {
                    namedIndex.remove( name );
                }
            }
        }
    }

    /**
     * Gets the value of the first attribute accepted by the ID attribute filter.
     */
    private String idOf( Node node ) {
        // Attributes are checked in NamedNodeMap order, so with several accepted attributes the
        // first one wins.
        if (node.hasAttributes()) {
            final NamedNodeMap attributes = node.getAttributes();
            final int count = attributes.getLength();
            for (int a = 0; a < count; a++) {
                Attr attr = (Attr) attributes.item( a );
                if (idAttrFilter.acceptNode( attr ) == NodeFilter.FILTER_ACCEPT) {
                    return attr.getValue();
                } // end if
            } // end for
        } // end if
        return null;
    }

    private ArrayList collectAccepted( Node root, ArrayList list ) {
        // accept root?
        if (elementFilter.acceptNode( root ) == NodeFilter.FILTER_ACCEPT) {
            if (list == null) {
                // The list is created only on the first acceptance; null means nothing was
                // accepted.
                list = new ArrayList( 4 );
            } // end if (list)
            list.add( root );
        } // end if
        // accept children
        Node node = root.getFirstChild();
        for (; node != null; node = node.getNextSibling()) {
            list = collectAccepted( node, list );
        }
        return list;
    }

    //-------------------- INNER CLASSES --------------------
    /**
     * An enhanced HTML Collection implementation. The collection keeps its nodes sorted by document order and includes some
     * basic methods for modification.
     */
    final static class HTMLCollectionImpl
        extends ArrayList
        implements HTMLCollection {

        // methods from HTMLCollection Interface 
        public int getLength() {
            return size();
        }

        public Node item( int index ) {
            if ((index >= 0) && (index < size())) {
                return (Node) get( index );
            }
            return null;
        }

        public Node namedItem( String name ) {
            if (size() >= 1) {
                return (Node) get( 0 );
            }
            return null;
        }

        // methods to maintain
        public Object namedItemAll( String name ) {
            int length = size();
            if (length == 1) {
                return get( 0 );
            } else if (length == 0) {
                return null;
            } else {
                return this;
            }
        }

        /**
         * Uses position 0 of the node as its document-order key, so the sort follows the nodes'
         * own start points.
         */
        public int addNode( Node node ) {
            int position = getPosition( node, 0 );
            this.add( position, node );
            return position;
        }

        public void removeNode( Node node ) {
            remove( indexOf( node ) );
        }

        public int indexOf( Node node ) {
            int len = size();
            // Short lists use a linear identity scan. Longer ones use binary search, which only
            // works while the list stays in document order.
            if (len < 10) {
                for (int i = 0; i < len; i++) {
                    if (node == get( i )) {
                        return i;
                    }
                } // end for
                return -1;
            } else {
                // use binary search
                int i = getPosition( node, 0 );
                if ((i >= 0) && (i < len)) {
                    if (node == get( i )) {
                        return i;
                    }
                }
                return -1;
            } // end if
        }

        /**
         * Returns the index of an equal position, else the insertion index, or -1 for a null node
         * or a position that cannot be compared.
         */
        public int getPosition( Node node, int offset ) {
            int result = -1;
            if (node != null) {
                int start = 0;
                int end = size() - 1;
                while (start <= end) {
                    // Example: size 5 gives start 0 and end 4, so the first probe is index 2.
                    int m = (start + end) / 2;
                    short result2 = BoundaryPoint.compareBoundaryPoints( node, offset, (Node) get( m ), 0 );
                    if (result2 < 0) {
                        // Short.MIN_VALUE from the compare means the positions cannot be ordered,
                        // so the search stops with -1.
                        if (result2 == Short.MIN_VALUE) {
                            return -1;
                        }
                        // before mid
                        end = m - 1;
                    } else if (result2 <= 0) {
                        // at mid
                        return m;
                    } else {
                        start = m + 1;
                    }
                }
                // not found: the position where the node would be inserted
                return start;
            } // end if
            return result;
        }
    }

    /**
     * A listener on the root node which collects the accepted nodes of an inserted subtree.
     */
    final class DOMNodeInsertedListener
        implements EventListener {

        public void handleEvent( Event event ) {
            try {
                // Fires for every insertion under the root; only accepted nodes in the new subtree
                // are added.
                addSubtree( (Node) event.getTarget() );
            } catch (Throwable t) {
                // Errors are printed and swallowed so that a failure does not escape into DOM
                // event dispatch.
                t.printStackTrace();
            }
        }
    }

    final class DOMNodeRemovedFromDocumentListener
        implements EventListener {

        public void handleEvent( Event event ) {
            try {
                // The target is one of the collected nodes, since this listener is only added to
                // nodes in the list.
                removeNode2( (Node) event.getTarget() );
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    final class DOMAttrModifiedListener
        implements EventListener {

        public void handleEvent( Event event ) {
            try {
                MutationEvent me = (MutationEvent) event;
                Attr attr = (Attr) me.getRelatedNode();
                // Only changes on the node itself, to attributes the id filter accepts, affect the named index.
                if ((me.getTarget() == me.getCurrentTarget()) && (idAttrFilter.acceptNode( attr ) == NodeFilter.FILTER_ACCEPT)) {
                    switch (me.getAttrChange()) {
                        case MutationEvent.MODIFICATION:
                            Node node = (Node) me.getTarget();
                            // The old value is removed before the new one is added, so the node is
                            // never listed under both names.
                            removeName( me.getPrevValue(), node );
                            addName( me.getNewValue(), node );
                            break;
                        case MutationEvent.ADDITION:
                            addName( attr.getValue(), (Node) me.getTarget() );
                            break;
                        case MutationEvent.REMOVAL:
                            removeName( attr.getValue(), (Node) me.getTarget() );
                            break;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
