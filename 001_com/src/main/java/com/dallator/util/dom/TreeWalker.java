package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * A TreeWalker allows you to walk a tree structure of Nodes without using
 * a recursive algorithm. It remembers the direction it went in, which
 * determines where the next step leads.
 * <p>
 * Here's an example code to walk a DOM tree:
 * <pre>
 *   Node node = document.getElementById("someNode");
 *   TreeWalker walker = new TreeWalker(node);
 *   while (node != null) {
 *     System.out.println(node.getNodeName());
 *     node = walker.next(TreeWalker.TYPE_ALL);
 *   }
 * </pre>
 */
public class TreeWalker
{
	
	/**
	 * Walk types passed to next and previous; any other value behaves like TYPE_NO_CHILDREN.
	 */
	public static final int TYPE_ALL         = 0;
	public static final int TYPE_NO_CHILDREN = 1;
	public static final int TYPE_PARENTS_ONLY = 2;
	
	/**
	 * Directions 1 to 3 are forward moves and 4 to 6 backward ones; isValidDirection relies on
	 * this order.
	 */
	public static final int DIRECTION_NONE             = 0;
	public static final int DIRECTION_NEXT_CHILDREN    = 1;
	public static final int DIRECTION_NEXT_SIBLING     = 2;
	public static final int DIRECTION_NEXT_PARENT      = 3;
	public static final int DIRECTION_PREVIOUS_CHILDREN = 4;
	public static final int DIRECTION_PREVIOUS_SIBLING = 5;
	public static final int DIRECTION_PREVIOUS_PARENT = 6;
	
	/**
	 * Public and written directly by callers; changing it does not reset lastDirection.
	 */
	public Node node;
	private int lastDirection = DIRECTION_NONE;
	
	/**
	 * Creates an empty TreeWalker.
	 */
	public TreeWalker()
	{
		
	}
	
	/**
	 * Creates a TreeWalker for the given Node. 
	 */
	public TreeWalker(Node node)
	{
		this.node = node;
	}
	
	/**
	 * Sets the direction that the TreeWalker will treat as the last.
	 * <p>
	 * Directions outside the range <code>DIRECTION_NONE</code> to
	 * <code>DIRECTION_PREVIOUS_PARENT</code> are ignored.
	 * @param direction the direction to set
	 */
	public void setLastDirection(int direction)
	{
		// check if direction is valid
		if (isValidDirection(direction)) {
			this.lastDirection = direction;
		}
	}
	
	/**
	 * Returns the last direction the TreeWalker went. 
	 */
	public int getLastDirection()
	{
		return lastDirection;
	}
	
	/**
	 * Returns the next Node in the tree. The direction it walks is dependent of
	 * the previous direction it walked in.
	 * @param type the type of walk to make<br>
	 *             {@link #TYPE_ALL} = children if available, siblings if not
	 *             {@link #TYPE_NO_CHILDREN} = siblings if possible, parent else<br>
	 *             {@link #TYPE_PARENTS_ONLY} = walks up the DOM tree only
	 * @return the next node, or <code>null<code> if none left
	 */
	public Node next(int type)
	{
		if (node != null) {
	    	Node child = node.getFirstChild();
	    	
	    	// walk down only if not hit children already once
	        if (child != null && type == TYPE_ALL && lastDirection != DIRECTION_NEXT_PARENT) {
	        	lastDirection = DIRECTION_NEXT_CHILDREN;
	            node = child;
	        } else {
	        	Node sibling = node.getNextSibling();
	            if (sibling == null || type == TYPE_PARENTS_ONLY) {
            		// Climbs even if the parent has no further sibling, so returning to a parent
            		// takes one call of its own.
            		node = node.getParentNode();
            		
            		if (node != null) {
            			lastDirection = DIRECTION_NEXT_PARENT;
            		} else {
            			// Reaching past the root ends the walk; later calls keep returning null.
            			lastDirection = DIRECTION_NONE;
            		}
	            } else {
	            	lastDirection = DIRECTION_NEXT_SIBLING;
	                node = sibling;
	            }
	        }
		} else {
			lastDirection = DIRECTION_NONE;
		}
		
		return node;
	}
	
	/**
	 * Returns the previous Node in the tree.
	 * @param type the type of walk to make<br>
	 *             {@link #TYPE_ALL} = children if available, siblings if not<br>
	 *             {@link #TYPE_NO_CHILDREN} = siblings if possible, parent else<br>
	 *             {@link #TYPE_PARENTS_ONLY} = walks up the DOM tree only
	 * @return the previous node, or <code>null<code> if none left
	 */
	public Node previous(int type)
	{
		if (node != null) {
	    	Node child = node.getLastChild();
	        
	    	// walk down only if not hit children already once
	        if (child != null && type == TYPE_ALL && lastDirection != DIRECTION_PREVIOUS_PARENT) {
	        	lastDirection = DIRECTION_PREVIOUS_CHILDREN;
	            node = child;
	        } else {
	        	Node sibling = node.getPreviousSibling();
	        	if (sibling == null || type == TYPE_PARENTS_ONLY) {
            		// this.node and node are the same field here.
            		node = this.node.getParentNode();
            		
            		if (node != null) {
            			lastDirection = DIRECTION_PREVIOUS_PARENT;
            		} else {
            			lastDirection = DIRECTION_NONE;
            		}
	            } else {
	            	lastDirection = DIRECTION_PREVIOUS_SIBLING;
	                node = sibling;
	            }
	        }
		} else {
			lastDirection = DIRECTION_NONE;
		}
		
		return node;
	}
		
	/**
	 * Initializes the TreeWalker walking forwards at a give spot in the tree.
	 */
	public void initForwards(Node container, int offset)
	{
		if (container != null) {
			short nodeType = container.getNodeType();			
			if (nodeType == Node.ELEMENT_NODE) {
				
				// An offset at or past the child count means the point is after the last child, so
				// the walk resumes as if returning from it.
				if (offset < DOMToolkit.getChildCount(container)) {
					node = DOMToolkit.getChild(container, offset);
					
					if (node != null) {
						// A node with earlier siblings is treated as reached by a sibling step; a
						// first child as reached by descending. Either way the next call may
						// descend into it.
						if (node.getPreviousSibling() != null) {
							lastDirection = DIRECTION_NEXT_SIBLING;
						} else {
							lastDirection = DIRECTION_NEXT_CHILDREN;
						}
					} else {
						node = container;
						lastDirection = DIRECTION_NEXT_PARENT;
					}
				} else {
					node = container;
					lastDirection = DIRECTION_NEXT_PARENT;
				}
				
			} else if (nodeType == Node.TEXT_NODE 
					   || nodeType == Node.COMMENT_NODE
					   || nodeType == Node.CDATA_SECTION_NODE) {
								
				node = container;
				if (container.getPreviousSibling() != null) {
					lastDirection = DIRECTION_NEXT_SIBLING;
				} else {
					lastDirection = DIRECTION_NEXT_CHILDREN;
				}				
			} else {
				reset();
			}
		} else {
			reset();
		}
	}

	public void initForwards(BoundaryPoint point)
	{
		if (point != null) {
			initForwards(point.getContainer(), point.getOffset());
		}
	}

	/**
	 * Initializes the TreeWalker walking backwards at a give spot in the tree.
	 */
	public void initBackwards(Node container, int offset)
	{			
		if (container != null) {
			short nodeType = container.getNodeType();			
			if (nodeType == Node.ELEMENT_NODE) {
												
				// Offset 0 is before the first child, so there is no child to its left and the
				// walk starts as if leaving the container upwards.
				if (offset > 0) {
					// The child to the left of the boundary, e.g. offset 3 selects child 2.
					node = DOMToolkit.getChild(container, offset - 1);
					
					if (node != null) {
						if (node.getNextSibling() != null) {
							lastDirection = DIRECTION_PREVIOUS_SIBLING;
						} else {
							lastDirection = DIRECTION_PREVIOUS_CHILDREN;
						}
					} else {
						node = container;
						lastDirection = DIRECTION_PREVIOUS_PARENT;
					}
				} else {
					node = container;
					lastDirection = DIRECTION_PREVIOUS_PARENT;
				}
				
			} else if (nodeType == Node.TEXT_NODE
					   || nodeType == Node.COMMENT_NODE
					   || nodeType == Node.CDATA_SECTION_NODE) {
				
				node = container;
				if (container.getNextSibling() != null) {
					lastDirection = DIRECTION_PREVIOUS_SIBLING;
				} else {
					lastDirection = DIRECTION_PREVIOUS_CHILDREN;
				}
			} else {
				reset();
			}
		} else {
			reset();
		}
	}

	public void initBackwards(BoundaryPoint point)
	{
		if (point != null) {
			initBackwards(point.getContainer(), point.getOffset());
		}
	}
	
	/**
	 * Resets the TreeWalker. It will forget its direction
	 * and current Node position.
	 */
	public void reset()
	{
		node = null;
		lastDirection = DIRECTION_NONE;
	}
		
	/**
	 * Returns a BoundaryPoint for the current position of the TreeWalker.
	 * @return a BoundaryPoint for the current position or null if no
	 *         direction is known
	 */
	public BoundaryPoint getCurrentBoundaryPoint()
	{
		if (lastDirection == DIRECTION_NONE) {
			return null;
		} else {
			// The flag is true for directions after which the boundary lies after node, such as
			// returning up to a parent or stepping backwards.
			return BoundaryPoint.create(
				node,
				lastDirection == DIRECTION_NEXT_PARENT
				|| lastDirection == DIRECTION_PREVIOUS_SIBLING
				|| lastDirection == DIRECTION_PREVIOUS_CHILDREN
			);
		}
	}
	
	/**
	 * Not referenced within this class.
	 */
	private static boolean isNextDirection(int direction)
	{
		return direction >= DIRECTION_NONE && direction <= DIRECTION_NEXT_PARENT; 
	}
		
	/**
	 * Returns <code>true</code> if the given direction is a valid direction
	 */
	private static boolean isValidDirection(int direction)
	{
		return direction >= DIRECTION_NONE && direction <= DIRECTION_PREVIOUS_PARENT;
	}
	
}
