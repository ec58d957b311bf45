package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;

import org.w3c.dom.Node;

/**
 * This class performs an isolation operation from the editing operation toolkit. 
 * A node will be isolated along its ancestor path. The node has to be a valid
 * descendant of the ancestor. The isolation is done by two path splits, one
 * before and one after the node.
 * The boundary containers of the operation are adjusted while the splits
 * are performed.
 */
public class PathIsolation extends EditOperation {

// constants ------------------------------------------------------------------  
  /**
   * The ancestor itself is used as isolated ancestor.
   */
  public static final int ISOLATION_TYPE_INNER = 0;
  
  /**
   * The first split is made before the node, the second after it. The node
   * created last by the splits is used as isolated ancestor.
   */
  public static final int ISOLATION_TYPE_OUTER_START = 1;
  
  /**
   * Mirrored variant of <code>ISOLATION_TYPE_OUTER_START</code>.
   */
  public static final int ISOLATION_TYPE_OUTER_END = 2;

// variables ------------------------------------------------------------------  
  /**
   * The node to be isolated.
   */
  private Node node;
  
  /**
   * The ancestor of the node.
   */
  private Node ancestor;
  
  /**
   * True, if the splits stop at the ancestor itself instead of at its parent.
   */
  private boolean excludeAncestor;

  /**
   * The isolation type defining the procedure within the path mode.
   */
  private int isolationType = ISOLATION_TYPE_INNER;

  /**
   * Flag whether this operation has been performed.
   */
  private boolean performed;
  
  /**
   * Holding the isolated ancestor node after perfoming.
   */
  private Node isolatedAncestor;

  /**
   * Reused split in path mode.
   */
  private PathSplit pathSplit;

// construction ---------------------------------------------------------------  
  /**
   * Constructs a new <code>PathIsolation</code> object.
   */
  public PathIsolation() {
    // A null editor kit must be set later through setEditorKit before the operation runs.
    this(null);
  }

  /**
   * Constructs a new <code>PathIsolation</code> object.
   * 
   * @param editorKit the editor kit containing and representing all toolkits 
   * necessary for this operation.
   */
  public PathIsolation(XMLEditorKit editorKit) {
    super(editorKit, "Path Isolation");
  }

// accessing ------------------------------------------------------------------  
  /**
   * Sets the node to be isolated. The node has to be a descendant node of
   * the ancestor.
   * 
   * @param node the node to be isolated of the ancestor.
   */
  public void setNode(Node node) {
    this.node = node;
  }
  
  /**
   * Returns the node, which will be isolated of the ancestor.
   * 
   * @return the node isolated of the ancestor.
   */
  public Node getNode() {
    return node;
  }

  /**
   * Sets the ancestor of the node. The node has to be a descendant node of
   * the ancestor.
   * 
   * @param ancestor the ancestor of the node to be isolated.
   */
  public void setAncestor(Node ancestor) {
    this.ancestor = ancestor;
  }
  
  /**
   * Returns the ancestor of the node, which will be isolated.
   * 
   * @return the ancestor of the node to be isolated.
   */
  public Node getAncestor() {
    return ancestor;
  }
  
  /**
   * Sets whether the ancestor itself is excluded from the isolation, that is
   * the splits stop at the ancestor instead of at its parent.
   * 
   * @param excludeAncestor <code>true</code> if the ancestor itself has to be
   * excluded from the isolation, <code>false</code> else.
   */
  public void setExcludeAncestor(boolean excludeAncestor) {
    this.excludeAncestor = excludeAncestor;
  }
  
  /**
   * Returns whether this operation exludes the ancestor node from being isolated.
   * 
   * @return <code>true</code> if this exludes the ancestor node for being isolated,
   * <code>false</code> else.
   */
  public boolean getExcludeAncestor() {
    return excludeAncestor;
  }
  
  /**
   * Sets the type of isolation for the ancestor hierarchy. For a description, please
   * refere to the documentation of the corresponding constants.
   * 
   * @param isolationType the type of isolation. This should be one of the
   * types defined in this class.
   */
  public void setIsolationType(int isolationType) {
    this.isolationType = isolationType;
  }
  
  /**
   * Returns the type of isolation for the ancestor hierarchy. For a description, please
   * refere to the documentation of the corresponding constants.
   * 
   * @return the type of isolation for the ancestor hierarchy
   */
  public int getIsolationType() {
    return isolationType;
  }

  /**
   * Sets the editor kit containing the editor toolkits that will be used to perform
   * this operation.
   * 
   * @param editorKit the editor kit associated with this operation.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    
    // The reused path split is created with the editor kit at hand at that time, so later changes
    // of the kit are passed on to it.
    if (pathSplit != null) {
      pathSplit.setEditorKit(editorKit);
    }
  }

  /**
   * Returns whether this operation has been performed successfully.
   * 
   * @return <code>true</code> if this has been performed, <code>false</code> else
   */
  public boolean hasBeenPerformed() {
    return performed;
  }
  
  /**
   * Returns the isolated ancestor.
   * 
   * @return the isolated ancestor or <code>null</code> if the operation has not
   * been performed.
   */
  public Node getIsolatedAncestor() {
    return isolatedAncestor;
  }

// editing --------------------------------------------------------------------
  /**
   * Performs this edit operation.
   */
  public void performEditOperation() {
    // Clears results first, so a run that ends early reports no isolated ancestor from an earlier
    // run.
    resetState();
    
    if (node != null) {
      // With the ancestor included, the splits run up to the ancestor's parent so the ancestor
      // itself is split. A null ancestor, or one without a parent, stops the operation.
      Node splitAncestor = getSplitAncestor();
      
      if (splitAncestor != null) {
        // get the insert flags
        boolean firstAfter = isFirstInsertAfter();
        boolean secondAfter = isSecondInsertAfter();
        
        ensurePathSplit();
        
        // set ancestor (other values are the same as given)
        pathSplit.setAncestor(splitAncestor);
        // Both splits share the same boundary containers, so positions set up by the first split
        // are adjusted again by the second.
        pathSplit.setBoundaryContainerList(getBoundaryContainerList());
        
        // the first subsequent pathsplit    
        pathSplit.setPosition(node, firstAfter);
        // The insert-after flag decides which half of each split becomes the new node; the second
        // split uses the opposite flags so the node ends up between the two cuts.
        pathSplit.setInsertAfter(secondAfter);
        pathSplit.setIgnoreReadOnly(getIgnoreReadOnly());
        // If the first split fails, the second is not tried, but the first split's changes stay in
        // the document.
        pathSplit.performEditOperation();
        
        if (pathSplit.hasBeenPerformed()) {
          // Kept before the second split, since each run of pathSplit resets its new node.
          Node firstNode = pathSplit.getNewNode();
            
          // one more pathsplit to go
          pathSplit.setPosition(node, !firstAfter);
          pathSplit.setInsertAfter(!secondAfter);
          pathSplit.performEditOperation();
          
          if (pathSplit.hasBeenPerformed()) {
            Node secondNode = pathSplit.getNewNode();
                
            performed = true;
            
            // Since the switch has no default, an unknown isolation type is still marked as
            // performed but leaves the isolated ancestor null.
            switch (isolationType) {
              case PathIsolation.ISOLATION_TYPE_INNER : {
                isolatedAncestor = ancestor;                
                break;
              }
              case PathIsolation.ISOLATION_TYPE_OUTER_START :
              case PathIsolation.ISOLATION_TYPE_OUTER_END : {
                // Prefers the node from the second split and falls back to the first; a split may
                // create no node, for example when the cut lies on a border.
                if (secondNode != null) {
                  isolatedAncestor = secondNode;
                } else if (firstNode != null) {
                  isolatedAncestor = firstNode;
                } else {
                  // no new nodes created by the splits
                  isolatedAncestor = ancestor;
                }
              }                
            }
          }
        }          
      }
    }
  }

  /**
   * Checks whether this operation can be performed.
   *
   * @return <code>true</code> if this operation can be performed,
   *         <code>false</code> else
   */
  public boolean canBePerformed() {
    if (node != null) {
      Node splitAncestor = getSplitAncestor();
      
      if (splitAncestor != null) {
        // get the insert flags
        boolean firstAfter = isFirstInsertAfter();
        boolean secondAfter = isSecondInsertAfter();
        
        // The check reuses the same split object as the operation, so its settings afterwards are
        // those of the second split.
        ensurePathSplit();
        
        // set ancestor (other values are the same as given)
        pathSplit.setAncestor(splitAncestor);
        
        // check the first subsequent pathsplit    
        pathSplit.setPosition(node, firstAfter);
        pathSplit.setInsertAfter(secondAfter);
        pathSplit.setIgnoreReadOnly(getIgnoreReadOnly());
        
        // Both splits are checked against the tree as it is now; the first split is not applied
        // before the second is checked, so a true result is only an estimate.
        if (pathSplit.canBePerformed()) {
          // check one more pathsplit to go ...
          pathSplit.setPosition(node, !firstAfter);
          pathSplit.setInsertAfter(!secondAfter);
          
          return pathSplit.canBePerformed();
        }               
      }
    }
    
    // failed
    return false;
  }
  
  /**
   * Returns the actuall ancestor for the split, which depends on whether the ancestor
   * shall be excluded.
   * 
   * @return the effective ancestor for the split.
   */
  private Node getSplitAncestor() {
    // A null ancestor gives null, which makes perform and check do nothing.
    return ancestor != null
      ? (excludeAncestor ? ancestor : ancestor.getParentNode())
      : ancestor;
  }
  
  /**
   * Returns the position flag for the node of the first pathsplit (the second
   * pathsplit uses the opposite).
   * 
   * @return <code>true</code> if the first pathsplit is positioned after
   * the node, <code>false</code> else.
   */
  private boolean isFirstInsertAfter() {
    // whether to insert after or before the current node in the path
    switch (isolationType) {
      // Both flags false: the first split cuts before the node and the second after it.
      case PathIsolation.ISOLATION_TYPE_INNER: {
        return false;
      }
      case PathIsolation.ISOLATION_TYPE_OUTER_START: {
        return false;
      }
      case PathIsolation.ISOLATION_TYPE_OUTER_END: {
        // Outer end mirrors outer start: the first split cuts after the node.
        return true;
      }
    }
    
    // unknown isolation type
    return false;
  }
  
  /**
   * Returns the insert after flag of the first pathsplit (the second
   * pathsplit uses the opposite).
   * 
   * @return <code>true</code> if the first pathsplit inserts after,
   * <code>false</code> else.
   */
  private boolean isSecondInsertAfter() {
    // whether to insert after or before the current node in the path
    switch (isolationType) {
      case PathIsolation.ISOLATION_TYPE_INNER: {
        return false;
      }
      case PathIsolation.ISOLATION_TYPE_OUTER_START: {
        return true;
      }
      case PathIsolation.ISOLATION_TYPE_OUTER_END: {
        return false;
      }
    }
    
    // unknown isolation type
    return false;
  }  
  
  /**
   * Reset the state of this path isolation.
   */
  private final void resetState() {
    this.performed = false;
    this.isolatedAncestor = null;
  }

  /**
   * Ensures that a path split instance is avaialble, belonging to the parent 
   * editor kit of this path isolation.
   */
  private final void ensurePathSplit() {
    // Created once with the current editor kit; later kit changes reach it through setEditorKit.
    if (pathSplit == null) {      
      pathSplit = new PathSplit(getEditorKit());
      // Empty elements are forbidden, so a cut on a border of a container creates no empty
      // sibling.
      pathSplit.setAllowEmptyElements(false);      
    }
  }
}
