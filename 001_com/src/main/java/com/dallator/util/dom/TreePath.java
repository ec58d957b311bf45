package com.dallator.util.dom;

import com.dallator.util.SystemToolkit;

import org.w3c.dom.Node;

/**
 * A TreePath provides a model for identifying individual Nodes in a DOM
 * hierarchy.
 * <br>
 * The following example shows how to gather path information from a DOM Document
 * and navigate in a clone of the original DOM using the information stored in the path:
 * <pre>
 *   // Parse DOM from XML sourceDocument
 *   Document document = DOMToolkit.parse(xmlSource);
 *   // Create a TreePath
 *   TreePath path = new TreePath();
 *   // Get path to the document element from Document
 *   path.setPath(document, document.getDocumentElement());
 *   // Clone document
 *   Document copy = document.cloneNode(true);
 *   // Navigate in clone of document using the path
 *   Node root = path.getNode(copy);
 * </pre>
 *
 */
public class TreePath
{
	/**
	 * Child indexes, with offsets[0] the step nearest the target and the last entry the step just
	 * below the root; null when no path is set.
	 */
	private int[] offsets;
	/**
	 * Zero means not yet computed, so every write to offsets must reset it to 0.
	 */
	private int hashCache;

	/**
	 * Creates a TreePath without any specific location.
	 */
	public TreePath()
	{
	}
	
	/**
	 * Creates a TreePath to the given Node from the root Node of the DOM
	 * hierarchy.
	 * @param node a Node
	 */
	public TreePath(Node node)
	{
		setPath(node);
	}
	
	/**
	 * Creates a TreePath between the given Nodes.
	 * @param root the base Node
	 * @param node the Node to create the TreePath to
	 */
	public TreePath(Node root, Node node)
	{
		setPath(root, node);
	}
	
	/**
	 * Creates a TreePath to the given BoundaryPoint from the root Node of the DOM
	 * hierarchy.
	 * @param point a BoundaryPoint
	 */
	public TreePath(BoundaryPoint point)
	{
		setPath(point);
	}
	
	/**
	 * Sets the path between the given Nodes.
	 * @param root the base Node
	 * @param node the Node to create the TreePath to
	 */
	public void setPath(Node root, Node node)
	{
		if (root != null && node != null) {
			// -1 means node is not below root; the path is then left unchanged rather than
			// cleared.
			int distance = DOMToolkit.getDistance(node, root);
			if (distance != -1) {
				// Reset before the array is rewritten, since allocatePath may reuse the old array
				// in place.
				hashCache = 0;
				allocatePath(distance);
				for (int i = 0; i < distance; i++) {
					// Stored from the target upwards, so a node two levels below root gives
					// {indexOf(node), indexOf(parent)}.
					offsets[i] = DOMToolkit.indexOf(node);
					node = node.getParentNode();
				}
			}
		}
	}
	
	/**
	 * Sets the TreePath between the root Node of the DOM-hierarchy and the
	 * given Node.
	 * @param node the Node to create the TreePath to
	 */
	public void setPath(Node node)
	{
		if (node != null) {
			setPath(DOMToolkit.getOwnerDocument(node), node);
		}
	}
	
	/**
	 * Sets the path between the given Nodes and an additional offset
	 * @param root the base Node
	 * @param node the Node to create the TreePath to
	 * @param offset the offset into the target Node
	 */
	public void setPath(Node root, Node node, int offset)
	{
		// Unlike the two-node overload, there is no null check here, so both arguments must be
		// non-null.
		int distance = DOMToolkit.getDistance(node, root);
		if (distance != -1) {
			hashCache = 0;
			// One extra slot at index 0 holds the offset inside the container; child indexes shift
			// to 1..distance.
			allocatePath(distance + 1);
			for (int i = 1; i <= distance; i++) {
				offsets[i] = DOMToolkit.indexOf(node);
				node = node.getParentNode();
			}
			// Written last because the loop starts at 1 and never touches slot 0.
			offsets[0] = offset;
		}
	}
	
	/**
	 * Sets the path between the given Node and the given BoundaryPoint.
	 * @param root the given Node
	 * @param point a given BoundaryPoint
	 */
	public void setPath(Node root, BoundaryPoint point)
	{
		if (point != null) {
			setPath(root, point.getContainer(), point.getOffset());
		}
	}
	
	/**
	 * Sets the path between the given BoundaryPoint and the root Node of the DOM-hierarchy.
	 * @param point a given BoundaryPoint
	 */
	public void setPath(BoundaryPoint point)
	{
		if (point != null) {
			setPath(DOMToolkit.getOwnerDocument(point.getContainer()), point);
		}
	}
	
	/**
	 * Clears the TreePath.
	 */
	public void clear()
	{
		hashCache = 0;
		offsets = null;
	}
	
	/**
	 * Returns the length of the TreePath.
	 * @return the length of the treepath
	 */
	public int getLength()
	{
		if (this.offsets != null) {
			return this.offsets.length;
		} else {
			return 0;
		}
	}
	
	/**
	 * Return the offset at the given index into the TreePath.
	 * @param index an index into the TreePath
	 * @return the offset for the node
	 */
	public int getOffset(int index)
	{
		// Out-of-range indexes and an unset path both yield -1 instead of throwing.
		if (this.offsets != null && index >= 0 && index < this.offsets.length) {
			return this.offsets[index];
		} else {
			return -1;
		}
	}
	
	/**
	 * Navigates in the given DOM-hierarchy from the given root Node down the
	 * TreePath and returns the corresponding Node.
	 * <p>
	 * This Node will be a related Node to the root Node. If using this method
	 * on a document clone, the corresponding Node from the clones
	 * document-hierarchy will be returned. If returning to the document again
	 * using the same path, the corresponding Node from the initial document
	 * will be returned. 
	 * @param root the root Node to navigate from
	 * @return a DOM-Node
	 */
	public Node getNode(Node root)
	{
		if (offsets != null) {
			Node node = root;
			// Walks from the last entry down to 0, the reverse of the order setPath stored them
			// in.
			for (int i = offsets.length - 1; i >= 0; i--) {
				node = DOMToolkit.getChild(node, offsets[i]);
			}
			return node;
		} else {
			return null;
		}		
	}
	
	/**
	 * Navigates in the given DOM-hierarchy from the given root Node down the
	 * TreePath and returns the corresponding BoundaryPoint.
	 * <p>
	 * The returned BoundaryPoint will have its offset adjusted according to the
	 * offset stored for it in the TreePath.
	 * @param root the root Node to navigate from
	 * @return a BoundaryPoint
	 * @see #getNode(Node)
	 */
	public BoundaryPoint getBoundaryPoint(Node root)
	{
		return getBoundaryPoint(root, null);
	}
	
	/**
	 * Navigates in the given DOM-hierarchy from the given root Node down the
	 * TreePath and returns the corresponding BoundaryPoint.
	 * <p>
	 * The returned BoundaryPoint will have its offset adjusted according to the
	 * offset stored for it in the TreePath.
	 * <p>
	 * If there is a reusableBoundaryPoint available, it will be re-used and returned
	 * as the corresponding BoundaryPoint.
	 * @param root the root Node to navigate from
	 * @param reusableBoundaryPoint a BoundaryPoint that can be re-used by the
	 * 		  method as the returned BoundaryPoint
	 * @return a BoundaryPoint
	 * @see #getNode(Node)
	 */
	public BoundaryPoint getBoundaryPoint(Node root, BoundaryPoint reusableBoundaryPoint)
	{
		if (root != null && offsets != null) {
			Node node = root;
			// Stops before index 0, which holds the offset inside the container rather than a
			// child index.
			for (int i = offsets.length - 1; i > 0; i--) {
				node = DOMToolkit.getChild(node, offsets[i]);
			}
			if (node != null) {
				if (reusableBoundaryPoint == null) {
					reusableBoundaryPoint = new BoundaryPoint();
				}
				// The offset is stored as recorded, not checked against the container's length.
				reusableBoundaryPoint.setBoundaryPoint(node, offsets[0]);
				return reusableBoundaryPoint;
			}
		}
		return null;		
	}
	
	/**
	 * Allocates memory for a TreePath that is <code>length</code> levels
	 * deep.
	 * 
	 * @param length the length of the TreePath in levels
	 */
	private final void allocatePath(int length)
	{
		// Reuses the existing array when the length matches, avoiding an allocation for paths of
		// equal depth.
		if (this.offsets == null || this.offsets.length != length) {
			this.offsets = new int[length];
		}		
	}
	

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o)
	{
		// Compares only offsets, so a node path and a boundary-point path with equal numbers are
		// equal.
		return o == this || 
			(o instanceof TreePath &&
			SystemToolkit.arrayEquals(offsets, ((TreePath) o).offsets));
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
        // A path whose hash works out to 0 is recomputed on every call.
        if (hashCache == 0 && offsets != null) {
            int l = offsets.length;
            for (int i = 0; i < l; i++) {
            	// The +1 makes a leading zero index still change the hash, so {0} and {} differ.
            	hashCache = hashCache * 1621 + (offsets[i]+1) * 163;
            }
        }
        return hashCache;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		if (offsets != null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(SystemToolkit.getSimpleClassName(getClass()));
			buffer.append("[path=");
			int l = offsets.length;
			if (l > 0) {
				buffer.append(offsets[0]);
				for (int i = 1; i < l; i++) {
					buffer.append(",");
					buffer.append(offsets[i]);
				}
			}
			buffer.append("]");
			return buffer.toString();
		} else {
			// An unset path prints as "null" with no class name.
			return "null";
		}
	}
	
}
