package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * This class performs a split operation from the editing toolkit along a path of
 * node hierarchies, from the position's container up to the ancestor.
 * The boundary containers of the operation are adjusted while the splits
 * are performed.
 */
public class PathSplit extends AbstractSplit {

// variables ------------------------------------------------------------------  
  /**
   * The ancestor at which the split stops.
   */
  private Node ancestor;
  
  /**
   * The node created by the last split.
   */
  private Node newNode;
  
  /**
   * The first node of the last split.
   */
  private Node firstNode;
  
  /**
   * The second node of the last split.
   */
  private Node secondNode;
  
  /**
   * representation of the boundary point at which the split actually occured.
   */
  private BoundaryPoint splitBoundary;

  /**
   * Also set when the position already lies in the ancestor, although nothing is split then.
   */
  private boolean performed;
  
  // just for performEditOperation()  
  private XMLEditorKit editorKit;

  // reused split toolkits
  private TextSplit textSplit;
  private NodeSplit nodeSplit;

// construction ---------------------------------------------------------------  
  /**
   * Constructs a new <code>PathSplit</code> object.
   */
  public PathSplit() {
    this(null);
  }

  /**
   * Constructs a new <code>PathSplit</code> object.
   * 
   * @param editorKit the editor kit containing and representing all toolkits 
   * necessary for this operation.
   */
  public PathSplit(XMLEditorKit editorKit) {
    super(editorKit, "Path Split");
  }

// accessing ------------------------------------------------------------------  
  /**
   * Sets the ancestor node, at which the split will stop.
   * 
   * @param theNode the ancestor node for the split.
   */
  public void setAncestor(Node theNode) {
    this.ancestor = theNode;
  }

  /**
   * Returns the ancestor that defines the end of the path.
   * 
   * @return the ancestor node
   */
  public Node getAncestor() {
    return this.ancestor;
  }

  /**
   * Sets the editor kit applying this toolkit inside.
   * 
   * @param editorKit the editor kit applying this toolkit inside.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    
    if (textSplit != null) {
      textSplit.setEditorKit(editorKit);
    }
    
    if (nodeSplit != null) {
      nodeSplit.setEditorKit(editorKit);
    }
  }
  
  /**
   * Returns the node created and inserted into the document by the last
   * split, or <code>null</code> if there is none.
   * 
   * @return the node created by the last split or <code>null</code>.
   */
  public Node getNewNode() {
    return newNode;
  }
  
  /**
   * Returns the first node of the last split, or <code>null</code>.
   * 
   * @return the first node of the last split or <code>null</code>.
   */
  public Node getFirstNode() {
    return firstNode;
  }
  
  /**
   * Returns the second node of the last split, or <code>null</code>.
   * 
   * @return the second node of the last split or <code>null</code>.
   */
  public Node getSecondNode() {
    return secondNode;
  }  
  
  /**
   * Returns a copy of the boundary point which is used for defining the
   * boundary position of the split.
   * 
   * @return the boundary point used for the split or <code>null</code>
   */
  public BoundaryPoint getSplitBoundary() {
    if (this.splitBoundary != null) {    
      return new BoundaryPoint(this.splitBoundary);
    } else {
      return null;
    }    
  }  
  
  /**
   * Returns whether this path split has been performed.
   * 
   * @return <code>true</code> if this path split has been performed 
   * successfully, <code>false</code> otherwise
   */
  public boolean hasBeenPerformed() {
    return performed;
  }

// editing --------------------------------------------------------------------
  /**
   * Performs this edit operation.
   */
  public void performEditOperation() {
    // Results from an earlier run are cleared first, because a failing run returns without setting
    // them.
    resetState();
    
    try {
      editorKit = getEditorKit();

      // get the boundary point
      BoundaryPoint position = getPosition();

      // definition of data: stop, when no container exists
      if (position != null) {
        Node container = position.getContainer();

        if (container != null) {
          // wait till ancestor reached
          if (container != ancestor) {
            // No split happens if the position is not below the ancestor or any node on the path
            // is not editable. The inner splits ignore read-only state, since this check covers
            // the whole path.
            boolean adjust = DOMToolkit.hasAncestorNode(container, ancestor)
              && !editorKit.isRestrictedPath(container, ancestor, false, RestrictionSet.NOT_EDITABLE);

            if (adjust && splitAt(position)) {              
              // continue with the next container
              while (hasContainerBelowAncestor(this.splitBoundary)) {
                if (!splitAt(this.splitBoundary)) {
                  // failed: reset the results
                  resetState();
                  return;
                }
              }
            }
          } else {
            // A position already in the ancestor needs no split; the result is a copy of the
            // position.
            this.splitBoundary = new BoundaryPoint(position);
            performed = true;
          }
        }
      }
    } finally {
      // clear state
      clearEditorKit();
    }
  }
  
  /**
   * Checks whether the given split boundary has set a container which is below
   * the ancestor.
   * 
   * @param theSplitBoundary the split boundary to check for a container.
   * @return <code>true</code> if there is a boundary point container which is different
   * from the ancestor, <code>false</code> else.
   */
  private boolean hasContainerBelowAncestor(BoundaryPoint theSplitBoundary) {
    if (theSplitBoundary != null) {
      Node container = theSplitBoundary.getContainer();
      return (container != null) && (container != ancestor);
    } else {
      return false;
    }
  }

  /**
   * Splits the container of the given boundary point and stores the results of
   * the split.
   * 
   * @param theBoundaryPoint the boundary point to split at
   * @return <code>true</code> if split was successfull, <code>false</code>
   *         otherwise
   */
  private boolean splitAt(BoundaryPoint theBoundaryPoint) {
    if (theBoundaryPoint != null) {
      Node container = theBoundaryPoint.getContainer();
      
      if (container != null) {
        // Text and CDATA containers are split by offset into the character data; other containers
        // are split by child index.
        if (DOMToolkit.isTextOrCDATANode(container)) {
          // this will split the text container
          ensureTextSplit();
          // Settings are copied onto the reused split on every call, since the operation's
          // settings may change between runs.
          textSplit.setAllowEmptyElements(isAllowEmptyElements());
          textSplit.setInsertAfter(isInsertAfter());
          textSplit.setBoundaryContainerList(getBoundaryContainerList());                    
          textSplit.setPosition(theBoundaryPoint);
          textSplit.performEditOperation();

          if (textSplit.hasBeenPerformed()) {
            // Results are overwritten at each level, so after the loop they describe the topmost
            // split only.
            splitBoundary = textSplit.getSplitBoundary();
            newNode = textSplit.getNewNode();
            firstNode = textSplit.getFirstNode();
            secondNode = textSplit.getSecondNode();                        
            performed = true;
            return true;
          }
        } else {
          // this will split the node container
          ensureNodeSplit();
          nodeSplit.setAllowEmptyElements(isAllowEmptyElements());
          nodeSplit.setInsertAfter(isInsertAfter());
          nodeSplit.setBoundaryContainerList(getBoundaryContainerList());
          nodeSplit.setPosition(theBoundaryPoint);
          nodeSplit.performEditOperation();

          if (nodeSplit.hasBeenPerformed()) {
            splitBoundary = nodeSplit.getSplitBoundary();
            newNode = nodeSplit.getNewNode();
            firstNode = nodeSplit.getFirstNode();
            secondNode = nodeSplit.getSecondNode();
            performed = true;
            return true;
          }
        }
      }
    }

    // failed
    return false;
  }

  /**
   * Checks whether this operation can be performed.
   *
   * @return <code>true</code> if this operation can be performed,
   *         <code>false</code> else
   */
  public boolean canBePerformed() {
    resetState();

    try {
      editorKit = getEditorKit();

      // get the boundary point
      BoundaryPoint position = getPosition();

      if (position == null) {
        return false;
      }

      Node container = position.getContainer();

      if (container == null) {
        return false;
      }

      // A position already in the ancestor needs no split and passes without a restriction check.
      if (container == ancestor) {
        return true;
      }

      // the container has to reference the ancestor
      // AND there's no restriction for path operations
      return DOMToolkit.hasAncestorNode(container, ancestor)
        && !editorKit.isRestrictedPath(container, ancestor, false, RestrictionSet.NOT_EDITABLE);
    } finally {
      // clear state
      clearEditorKit();
    }
  }  

// reset state ----------------------------------------------------------------
  /**
   * Reset the state of this path split.
   */
  private final void resetState() {
    this.newNode = null;
    this.firstNode = null;
    this.secondNode = null;
    this.splitBoundary = null;
    this.performed = false;
  }

  /**
   * Clears the editor kit instance (necessary to avoid memory leaks from the 
   * references chain and for GC).
   */
  private final void clearEditorKit() {
    // Releases the kit after each call; the kit is fetched again at the start of the next one.
    editorKit = null;
  }  

// ensure methods -------------------------------------------------------------
  /**
   * Ensures that a text split exists, which ignores read-only restrictions.
   */
  private final void ensureTextSplit() {
    if (this.textSplit == null) {
      // Created with the kit of the running operation; later kit changes reach it through
      // setEditorKit.
      this.textSplit = new TextSplit(editorKit);
      // Restrictions are checked once for the whole path before splitting, so the single splits
      // skip their own check.
      this.textSplit.setIgnoreReadOnly(true);
    }
  }

  /**
   * Ensures that a node split exists, which ignores read-only restrictions.
   */
  private final void ensureNodeSplit() {
    if (this.nodeSplit == null) {
      this.nodeSplit = new NodeSplit(editorKit);
      this.nodeSplit.setIgnoreReadOnly(true);
    }
  }
}
