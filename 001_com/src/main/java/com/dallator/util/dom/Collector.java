package com.dallator.util.dom;

import com.dallator.util.SystemToolkit;

import java.util.Collection;

import javax.swing.ListModel;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Base for walking DOM ranges; subclasses decide which nodes are accepted and supply the document
 * root. Every overload below funnels into the four abstract collect/find methods.
 */
public abstract class Collector {

    //-------------------- collect() --------------------
    /**
     * collects all accepted nodes in the given range.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public abstract Collection collect( Range range, boolean reversed, Collection result, boolean includeContainer, Object data );
    /**
     * collects all accepted nodes in the given ranges.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public abstract Collection collect( Range[] ranges, boolean reversed, Collection result, boolean includeContainers, Object data );

    //-------------------- find() --------------------
    /**
     * finds the first accepted node in the given range.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public abstract Object find( Range range, boolean reversed, Object data );
    /**
     * finds the first accepted node in the given ranges.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public abstract Object find( Range[] ranges, boolean reversed, Object data );

    /**
     * gets the root node of the document.
     */
    public abstract Node getDocumentRoot();

    //-------------------- collect() convenience methods --------------------
    /**
     * collects all accepted nodes in the given range.
     */
    public final Collection collect( Range range ) {
        // Forward order, a fresh result collection and no containing node.
        return collect( range, false, null, false, null );
    }
    /**
     * collects all accepted nodes in the given range.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public final Collection collect( Range range, boolean reversed, Object data ) {
        // Passes a null result, so the implementation supplies the collection that is returned.
        return collect( range, reversed, null, false, data );
    }
    /**
     * collects all accepted nodes in the given ranges.
     */
    public final Collection collect( Range[] ranges ) {
        return collect( ranges, false, null, false, null );
    }
    /**
     * collects all accepted nodes in the given ranges.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public final Collection collect( Range[] ranges, boolean reversed, Object data ) {
        return collect( ranges, reversed, null, false, data );
    }
    /**
     * collects all accepted nodes in the given ranges.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public final Collection collect( RangeSet ranges, boolean reversed, Collection result, boolean includeContainers, Object data ) {
        if (ranges != null) {
            // A null set yields null rather than an empty collection, so callers must check the
            // result.
            return collect( ranges.toArray(), reversed, result, includeContainers, data );
        }
        return null;
    }
    /**
     * collects all accepted nodes in the given ranges.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public final Collection collect( Collection ranges, boolean reversed, Collection result, boolean includeContainers, Object data ) {
        if (ranges != null) {
            // The array is sized to the collection, so toArray fills it in place; a non-Range
            // element fails with ArrayStoreException.
            return collect( (Range[]) ranges.toArray( new Range[ranges.size()] ), reversed, result, includeContainers, data );
        }
        return null;
    }
    /**
     * collects all accepted nodes in the given ranges.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public final Collection collect( ListModel ranges, boolean reversed, Collection result, boolean includeContainer, Object data ) {
        if (ranges != null) {
            // The array is sized from getSize(), so the model must not change between sizing and
            // copying.
            return collect( (Range[]) SystemToolkit.listModelToArray( ranges, new Range[ranges.getSize()] ), reversed, result, includeContainer, data );
        }
        return null;
    }
    /**
     * collects all accepted nodes in the given range started at the given boundary point.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public final Collection collect( Range range, BoundaryPoint start, boolean reversed, Collection result, boolean includeContainer, Object data ) {
        // A collapsed range holds no nodes, so it returns null without calling the implementation.
        if ((range != null) && (!range.getCollapsed()) && (start != null)) {
            // The start point is wrapped as a collapsed range and handled by the
            // range-between-boundaries overload below.
            return collect( range, new BoundaryContainer( start, start ), reversed, result, includeContainer, data );
        }
        return null;
    }
    /**
     * collects all accepted nodes in the given range between the given boundaries.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public final Collection collect( Range range, Range boundaries, boolean reversed, Collection result, boolean includeContainer, Object data ) {
        if ((range != null) && (!range.getCollapsed()) && (boundaries != null)) {
            // First pass covers the range part on the leading side of the boundaries, in the
            // requested direction, and may receive the container.
            result = collect( range, BoundaryPoint.create( boundaries, reversed ), reversed, reversed, result, includeContainer, data );
            // Second pass covers the other side, running in the opposite direction and adding to
            // the first pass's result. The container is not offered again, so it is collected at
            // most once.
            return collect( range, BoundaryPoint.create( boundaries, !reversed ), !reversed, reversed, result, false, data );
        }
        return null;
    }
    /**
     * collects all accepted nodes in the part of the given range cut at the given boundary point.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     *
     * @param range The container range.
     * @param boundary The boundary point where the range is cut.
     * @param reversed Take the part from the range start up to the boundary point, else the part from the boundary point
     *            up to the range end.
     */
    public final Collection collect( Range range, BoundaryPoint boundary, boolean reversed, boolean tail, Collection result, boolean includeContainer, Object data ) {
        // A boundary outside the range is not checked here; the resulting range may then be empty
        // or inverted.
        if ((range != null) && (boundary != null) && (!range.getCollapsed())) {
            BoundaryContainer collectRange = new BoundaryContainer();
            if (reversed) {
                collectRange.setStart( range.getStartContainer(), range.getStartOffset() );
                collectRange.setEndBoundaryPoint( boundary );
            } else {
                collectRange.setStartBoundaryPoint( boundary );
                collectRange.setEnd( range.getEndContainer(), range.getEndOffset() );
            }
            // The cut range is walked in the direction given by tail, not by reversed.
            return collect( collectRange, tail, result, includeContainer, data );
        }
        return null;
    }

    //-------------------- find() convenience methods --------------------
    /**
     * finds the first accepted node in the given ranges.
     */
    public final Object find( Range range ) {
        return find( range, false, null );
    }
    /**
     * finds the first accepted node in the given ranges.
     */
    public final Object find( Range[] ranges ) {
        return find( ranges, false, null );
    }
    /**
     * finds the first accepted node in the given ranges.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public final Object find( RangeSet ranges, boolean reversed, Object data ) {
        if (ranges != null) {
            return find( ranges.toArray(), reversed, data );
        }
        return null;
    }
    /**
     * finds the first accepted node in the given ranges.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public final Object find( Collection ranges, boolean reversed, Object data ) {
        if (ranges != null) {
            return find( (Range[]) ranges.toArray( new Range[ranges.size()] ), reversed, data );
        }
        return null;
    }
    /**
     * finds the first accepted node in the given ranges.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public final Object find( ListModel ranges, boolean reversed, Object data ) {
        if (ranges != null) {
            return find( (Range[]) SystemToolkit.listModelToArray( ranges, new Range[ranges.getSize()] ), reversed, data );
        }
        return null;
    }
    /**
     * finds the first accepted node in the given range started at the given boundary point.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public final Object find( Range range, BoundaryPoint start, boolean reversed, Object data ) {
        if ((range != null) && (!range.getCollapsed()) && (start != null)) {
            return find( range, new BoundaryContainer( start, start ), reversed, data );
        }
        return null;
    }
    /**
     * finds the first accepted node in the given range between the given boundaries.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     */
    public final Object find( Range range, Range boundaries, boolean reversed, Object data ) {
        if ((range != null) && (!range.getCollapsed()) && (boundaries != null)) {
            // The leading side of the boundaries is searched first, so a match there hides any
            // match on the other side.
            Object match = find( range, BoundaryPoint.create( boundaries, reversed ), reversed, reversed, data );
            if (match != null) {
                return match;
            }
            // Only reached when the first side found nothing; this side is searched in the
            // opposite direction.
            return find( range, BoundaryPoint.create( boundaries, !reversed ), !reversed, reversed, data );
        }
        return null;
    }
    /**
     * finds the first accepted node in the part of the given range cut at the given boundary point.
     * <br /><b>Note:</b> The following parameters are optional. Pass <code>null</code> if not used.
     *
     * @param range The container range.
     * @param boundary The boundary point where the range is cut.
     * @param reversed Take the part from the range start up to the boundary point, else the part from the boundary point
     *            up to the range end.
     */
    public final Object find( Range range, BoundaryPoint boundary, boolean reversed, boolean tail, Object data ) {
        if ((range != null) && (boundary != null) && (!range.getCollapsed())) {
            BoundaryContainer collectRange = new BoundaryContainer();
            if (reversed) {
                collectRange.setStart( range.getStartContainer(), range.getStartOffset() );
                collectRange.setEndBoundaryPoint( boundary );
            } else {
                collectRange.setStartBoundaryPoint( boundary );
                collectRange.setEnd( range.getEndContainer(), range.getEndOffset() );
            }
            return find( collectRange, tail, data );
        }
        return null;
    }

    //-------------------- collectInNode() --------------------
    /**
     * @see #collect(org.w3c.dom.ranges.Range, boolean, java.util.Collection, boolean, java.lang.Object)
     */
    public final Collection collectInNode( Node node ) {
        return collectInNode( node, false, null );
    }
    /**
     * @see #collect(org.w3c.dom.ranges.Range, boolean, java.util.Collection, boolean, java.lang.Object)
     */
    public final Collection collectInNode( Node node, boolean reversed, Object data ) {
        if ((node != null) && (node.hasChildNodes())) {
            // A node with no children returns null, even though the node itself could have been
            // accepted.
            return collect( BoundaryContainer.fromNodeContents( node ), reversed, null, false, data );
        }
        return null;
    }
    /**
     * @see #collect(org.w3c.dom.ranges.Range, boolean, java.util.Collection, boolean, java.lang.Object)
     */
    public final Collection collectInNode( Node node, boolean reversed, Collection result, boolean includeNode, Object data ) {
        if ((node != null) && (node.hasChildNodes())) {
            // Unlike the three-argument overload, a childless node returns the caller's result
            // unchanged instead of null.
            return collect( BoundaryContainer.fromNodeContents( node ), reversed, result, includeNode, data );
        }
        return result;
    }
    /**
     * @see #collectInNode(org.w3c.dom.Node, org.w3c.dom.ranges.Range, boolean, java.util.Collection, boolean, java.lang.Object)
     */
    public final Collection collectInNode( Node node, BoundaryPoint start, boolean backwards, Collection result, boolean includeNode, Object data ) {
        if ((node != null) && (node.hasChildNodes()) && (start != null)) {
            // A childless node returns null here, while the overload above returns result.
            return collectInNode( node, new BoundaryContainer( start, start ), backwards, result, includeNode, data );
        }
        return null;
    }
    /**
     * @see #collect(org.w3c.dom.ranges.Range, org.w3c.dom.ranges.Range, boolean, java.util.Collection, boolean, java.lang.Object)
     */
    public final Collection collectInNode( Node node, Range container, boolean reversed, Collection result, boolean includeNode, Object data ) {
        if ((node != null) && (node.hasChildNodes()) && (container != null)) {
            return collect( BoundaryContainer.fromNodeContents( node ), container, reversed, result, includeNode, data );
        }
        return null;
    }
    /**
     * @see #collect(org.w3c.dom.ranges.Range, boolean, java.util.Collection, boolean, java.lang.Object)
     */
    public final Collection collectInNode( Node node, BoundaryPoint boundary, boolean reversed, boolean tail, Collection result, boolean includeNode, Object data ) {
        if ((node != null) && (node.hasChildNodes())) {
            // The cut point becomes part of the node-contents range, and tail sets the walk
            // direction.
            return collect( BoundaryContainer.fromNodeContents( node, boundary, reversed ), tail, result, includeNode, data );
        }

        return result;
    }

    //-------------------- findInNode() --------------------
    /**
     * @see #find(org.w3c.dom.ranges.Range)
     */
    public final Object findInNode( Node node ) {
        return findInNode( node, false, null );
    }
    /**
     * @see #find(org.w3c.dom.ranges.Range, boolean, java.lang.Object)
     */
    public final Object findInNode( Node node, boolean reversed, Object data ) {
        if ((node != null) && (node.hasChildNodes())) {
            return find( BoundaryContainer.fromNodeContents( node ), reversed, data );
        }
        return null;
    }
    /**
     * @see #findInNode(org.w3c.dom.Node, org.w3c.dom.ranges.Range, boolean, java.lang.Object)
     */
    public final Object findInNode( Node node, BoundaryPoint boundary, boolean backwards, Object data ) {
        if ((node != null) && (node.hasChildNodes()) && (boundary != null)) {
            return findInNode( node, new BoundaryContainer( boundary, boundary ), backwards, data );
        }
        return null;
    }
    /**
     * @see #find(org.w3c.dom.ranges.Range, org.w3c.dom.ranges.Range, boolean, java.lang.Object)
     */
    public final Object findInNode( Node node, Range container, boolean backwards, Object data ) {
        if ((node != null) && (node.hasChildNodes()) && (container != null)) {
            return find( BoundaryContainer.fromNodeContents( node ), container, backwards, data );
        }
        return null;
    }
    /**
     * @see #find(org.w3c.dom.ranges.Range, boolean, java.lang.Object)
     */
    public final Object findInNode( Node node, BoundaryPoint boundary, boolean reversed, boolean tail, Object data ) {
        if ((node != null) && (node.hasChildNodes())) {
            return find( BoundaryContainer.fromNodeContents( node, boundary, reversed ), tail, data );
        }

        return null;
    }

    //-------------------- collectInDocument() --------------------
    /**
     * collects all accepted nodes of the document.
     * @see #collectInNode(org.w3c.dom.Node)
     */
    public final Collection collectInDocumnt() {
        // Works on the whole document below the root; a childless root gives null.
        return collectInNode( getDocumentRoot() );
    }
    /**
     * collects all accepted nodes of the document.
     * @see #collectInNode(org.w3c.dom.Node, boolean, java.lang.Object)
     */
    public final Collection collectInDocument( boolean reversed, Object data ) {
        return collectInNode( getDocumentRoot(), reversed, data );
    }
    /**
     * collects all accepted nodes of the document.
     * @see #collectInNode(org.w3c.dom.Node, boolean, java.util.Collection, boolean, java.lang.Object)
     */
    public final Collection collectInDocument( boolean reversed, Collection result, boolean includeNode, Object data ) {
        return collectInNode( getDocumentRoot(), reversed, result, includeNode, data );
    }
    /**
     * @see #collectInDocument(boolean, java.util.Collection, boolean, java.lang.Object)
     */
    public final Collection collectInDocument( BoundaryPoint start, boolean reversed, Collection result, boolean includeNode, Object data ) {
        // No null check here; a null start is passed into the BoundaryContainer constructor.
        return collectInNode( getDocumentRoot(), new BoundaryContainer( start, start ), reversed, result, includeNode, data );
    }
    /**
     * @see #collectInNode(org.w3c.dom.Node, org.w3c.dom.ranges.Range, boolean, java.util.Collection, boolean, java.lang.Object)
     */
    public final Collection collectInDocument( Range container, boolean reversed, Collection result, boolean includeNode, Object data ) {
        // Calls collect directly, so a childless root is not rejected before the boundaries split.
        return collect( BoundaryContainer.fromNodeContents( getDocumentRoot() ), container, reversed, result, includeNode, data );
    }
    /**
     * @see #collectInDocument(boolean, java.util.Collection, boolean, java.lang.Object)
     */
    public final Collection collectInDocument( BoundaryPoint boundary, boolean reversed, boolean tail, Collection result, boolean includeNode, Object data ) {
        return collectInNode( getDocumentRoot(), boundary, reversed, tail, result, includeNode, data );
    }

    //-------------------- findInDocument() --------------------
    /**
     * finds the first accepted node of the document.
     * @see #findInNode(org.w3c.dom.Node)
     */
    public final Object findInDocumnt() {
        // Same as findInDocument(false, null).
        return findInNode( getDocumentRoot(), false, null );
    }
    /**
     * finds the first accepted node of the document.
     * @see #findInNode(org.w3c.dom.Node, boolean, java.lang.Object)
     */
    public final Object findInDocument( boolean reversed, Object data ) {
        return findInNode( getDocumentRoot(), reversed, data );
    }
    /**
     * finds the first accepted node of the document.
     * @see #findInNode(org.w3c.dom.Node, BoundaryPoint, boolean, java.lang.Object)
     */
    public final Object findInDocument( BoundaryPoint boundary, boolean backwards, Object data ) {
        return findInNode( getDocumentRoot(), boundary, backwards, data );
    }
    /**
     * @see #findInNode(org.w3c.dom.Node, org.w3c.dom.ranges.Range, boolean, java.lang.Object)
     */
    public final Object findInDocument( Range container, boolean backwards, Object data ) {
        return findInNode( getDocumentRoot(), container, backwards, data );
    }
    /**
     * @see #findInNode(org.w3c.dom.Node, BoundaryPoint, boolean, boolean, java.lang.Object)
     */
    public final Object findInDocument( BoundaryPoint boundary, boolean reversed, boolean tail, Object data ) {
        return findInNode( getDocumentRoot(), boundary, reversed, tail, data );
    }
}
