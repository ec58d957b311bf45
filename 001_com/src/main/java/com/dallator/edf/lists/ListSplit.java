package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeSplit;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * Splits a list at a position; optionally the second list continues the
 * numbering of the first one.
 */
public class ListSplit extends AbstractSplit {

  /**
   * By default the second list gets no start attribute.
   */
  public static final boolean ADJUST_LIST_LEVEL_DEFAULT_VALUE = false;

  private boolean adjustListLevel = ADJUST_LIST_LEVEL_DEFAULT_VALUE;
  private Node firstList;
  private Node secondList;

  private boolean performed;

  private ListToolkit      listToolkit;
  private NodeSplit splitImplementation;

  /**
   * Creates a new split instance.
   */
  public ListSplit() {
    this(null);
  }

  /**
   * Creates a new split instance.
   * 
   * @param editorKit
   *          the editor kit for which this object has been instantiated.
   */
  public ListSplit(XMLEditorKit editorKit) {
    super(editorKit, "List Split");
  }

  public void setAdjustListLevel(boolean adjust) {
    this.adjustListLevel = adjust;
  }

  public boolean getAdjustListLevel() {
    return this.adjustListLevel;
  }

  public Node getFirstList() {
    return this.firstList;
  }

  public Node getSecondList() {
    return this.secondList;
  }
  
  public BoundaryPoint getSplitBoundary() {
    throw new UnsupportedOperationException("Method not implemented.");
  }

  public boolean hasBeenPerformed() {
    return this.performed;
  }

  /**
   * Sets the editor kit for which this object has been instantiated.
   * 
   * @param editorKit
   *          the editor kit for which this object has been instantiated.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (this.splitImplementation != null) {
      this.splitImplementation.setEditorKit(editorKit);
    }
  }


  public void performEditOperation() {
    resetState();

    try {
     BoundaryPoint position = getPosition();
      // Without a position, or when the container is not a list, nothing is split and
      // hasBeenPerformed stays false.
      if (position != null) {
       listToolkit = getListToolkit();
        Node parent = position.getContainer();
        if (listToolkit.isList(parent)) {
          boolean insertAfter = isInsertAfter();
          // The item at the offset; which side of the offset is taken depends on insertAfter.
          Node listItem = listToolkit.getListItem(parent, position.getOffset(), insertAfter);
          if (listItem != null) {
            ensureNodeSplit();
            splitImplementation.setPosition(listItem, !insertAfter);
            splitImplementation.setInsertAfter(insertAfter);
            splitImplementation.setBoundaryContainerList(getBoundaryContainerList());
            splitImplementation.setIgnoreReadOnly(getIgnoreReadOnly());
            splitImplementation.performEditOperation();
            if (splitImplementation.hasBeenPerformed()) {
              this.firstList = splitImplementation.getFirstNode();
              this.secondList= splitImplementation.getSecondNode();
              // The second list's start attribute is set only after a successful split.
              if (this.adjustListLevel) {
                updateStartAttribute();
              }
              this.performed = true;
            }
          }
        }
      }
    }
    finally {
      releaseToolkit();
    }
  }

  private void updateStartAttribute() {
    // For example, a first list left with 3 items gives the second list start="4".
    int start = listToolkit.getListItemCount(this.firstList) + 1;
    DOMToolkit.setAttribute(this.secondList, "start", "" + start, true);
  }

  /**
   * Resets the state of this <code>EditOperation</code> object.
   */
  private final void resetState() {
    this.performed = false;
    this.firstList = null;
    this.secondList = null;
  }

  /**
   * Releases the resources held by this object.
   */
  private final void releaseToolkit() {
    // Only the toolkit is released. The NodeSplit instance is kept and gets later kit changes
    // through setEditorKit.
    listToolkit = null;
  }

  /**
   * Ensures that the node split has been initialized properly.
   */
  private final void ensureNodeSplit() {
    if (splitImplementation == null) {
      splitImplementation = new NodeSplit(getEditorKit());
    }
  }

}
