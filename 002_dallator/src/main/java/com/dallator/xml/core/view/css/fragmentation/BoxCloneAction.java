package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ViewRoot;

public class BoxCloneAction extends ConfigurableLayout {

  /** Also link the clone into the fraternal twin chain */
  private boolean keepFraternalTwin = false;

  public BoxCloneAction(ViewRoot viewRoot) {
    super(viewRoot);
  }
  
  public BoxCloneAction(Box source, boolean keepFraternalTwin) {
    super(source.getViewRoot());
    this.node = source;
    this.keepFraternalTwin = keepFraternalTwin;
  }

  @Override
  public void doRun() {
    // The clone is still made, and twin is overwritten below.
    if (node.isViewRoot()) {
      twin = node;
    }
    
    Box clone = node.cloneBoxViewNode();
    // The clone is put right after the node on the fraternal axis. It points back to the node and
    // forward to the node's old next fraternal twin, for example A, C becomes A, clone, C, and the
    // old next points back to the clone.
    if (keepFraternalTwin) {
      Box nextSibling = node.getNextFraternalTwin();
      clone.setPreviousFraternalTwin(node);
      clone.setNextFraternalTwin(nextSibling);
      node.setNextFraternalTwin(clone);
      if (nextSibling != null) {
        nextSibling.setPreviousFraternalTwin(clone);
      }
    }
    // The result is ignored. If either box is not dividable, the clone stays off the twin chain
    // but is still returned, and the node is still marked as split.
    linkTwin(node, clone);
    node.setHasBeenSplitted(true);
    clone.setLayoutState((short) 1);
    twin = clone;
  }

  /**
   * Inserts tbox right after sbox in the twin chain, for example S, N becomes S, T, N. Returns
   * false only when either box is not dividable. A null sbox changes nothing, and a null tbox
   * clears sbox's next twin.
   */
  private final boolean linkTwin(final Box sbox, final Box tbox) {
    if (null == sbox){
      return true;
    } else if (null == tbox) {
      sbox.setNextTwin(null);      
      return true;
    } else {
      // check if boxes are "dividable"
      PaginationToolkit ptkit = getPaginationToolkit();
      if (ptkit.isDividable(sbox)
          && ptkit.isDividable(tbox)) {
        
        // link new twin
        tbox.setNextTwin(sbox.getNextTwin());
        if (sbox.getNextTwin() != null) {
          sbox.getNextTwin().setPreviousTwin(tbox);
        }
        tbox.setPreviousTwin(sbox);
        sbox.setNextTwin(tbox);
        
        // Table-semantic boxes also carry their table data over to the twin.
        if (sbox.isTableBoxSemantic()) {
          tbox.getTableData().b(sbox.getTableData().bb());
        }
        return true;
        
      } else {
        return false;
      }

    }
  }


  /**
   * Indicates whether the clone is also linked on the fraternal twin axis.
   * 
   * @return <code>true</code> if {@link Box#getPreviousFraternalTwin()} and {@link Box#getNextFraternalTwin()}
   *         shall be set in the clone.
   */
  public boolean isKeepFraternalTwin() {
    return keepFraternalTwin;
  }

  /**
   * 
   * @param keepFraternalTwin <code>true</code> if {@link Box#getPreviousFraternalTwin()} and {@link Box#getNextFraternalTwin()}
   *                                         shall be set in the clone.
   */
  public void setKeepFraternalTwin(boolean keepFraternalTwin) {
    this.keepFraternalTwin = keepFraternalTwin;
  }
  
  /**
   * The <I>source</i> is the node to clone.
   * 
   * @return The node to clone.
   */
  public Box getSource() {
    return node;
  }
  
  public void setSource(Box source) {
    this.node = source;
  }
  
  /**
   * The <i>clone</i> refers to the actual clone.
   * 
   */
  public Box getClone() {
    return twin;
  }
}
