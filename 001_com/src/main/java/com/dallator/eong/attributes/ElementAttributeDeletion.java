/*
 * Strips every attribute from one node chosen through setTargetNode; performing with no target set
 * leaves the document unchanged.
 */
package com.dallator.eong.attributes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * This edit operation removes all attributes from a selected element. 
 */

public class ElementAttributeDeletion extends EditOperation {
  private Node targetNode = null;

  public ElementAttributeDeletion() {
    this(null);
  }

  public ElementAttributeDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Element Attribute Deletion");
  }

  /**
   * Any node type is accepted here, and no element check is made before the attributes are
   * cleared.
   */
  public void setTargetNode(Node targetNode) {
    this.targetNode = targetNode;
  }

  @Override
  public void performEditOperation() {
    if (targetNode != null) {
      setBoundaryContainerList(getBoundaryContainerList());
      DOMToolkit.removeAllAttributes(targetNode);
    }
  }
}
