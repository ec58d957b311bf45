package com.dallator.edf.references;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * This <CODE>EditOperation</CODE> deletes a single hyperlink or multiple
 * hyperlinks. The hyperlink is specified by a DOM node when one single hyperlink
 * should be deleted or via a <CODE>ElementList</CODE>. When a node is defined
 * then the <CODE>ElementList</CODE> will be ignored.
 * To perform the deletion of a single hyperlink give the DOM node that
 * represents the DocumentElementContainerNode that contains the hyperlink to
 * be deleted to the <CODE>hyperlink</CODE> PARAMETER.
 */
public class HyperlinkDeletion extends EditOperation {

  private Node hyperlink;
  private ElementList hyperlinkList;
  private List formatDescriptors;

  private XMLEditorKit currentEditorKit;
  private InlineFormatting formatting;

  /**
   * Constructs a new <CODE>HyperlinkDeletion</CODE>.
   */
  public HyperlinkDeletion() {
    this(null);
  }

  /**
   * Constructs a new <CODE>HyperlinkDeletion</CODE> for the given editor kit.
   *
   * @param editorKit the editor kit for this operation.
   */
  public HyperlinkDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Hyperlink Deletion");
  }

  // *******************************************************************************************
  // * CONFIGURATION
  // *******************************************************************************************

  /**
   * Sets the hyperlink to delete.
   *
   * @param hyperlink the hyperlink node.
   */
  public void setHyperlink(Node hyperlink) {
    this.hyperlink = hyperlink;
  }

  /**
   * Returns the hyperlink to delete.
   *
   * @return the hyperlink node.
   */
  public Node getHyperlink() {
    return hyperlink;
  }

  /**
   * Sets the hyperlink list to delete.
   *
   * @param hyperlinkList the hyperlinks list.
   */
  public void setHyperlinkList(ElementList hyperlinkList) {
    this.hyperlinkList = hyperlinkList;
  }

  /**
   * Returns the hyperlink list to delete.
   *
   * @return the hyperlink list.
   */
  public ElementList getHyperlinkList() {
    return hyperlinkList;
  }

  /**
   * Adds a format descriptor. This format descriptor will be applied by this
   * edit operation; the range specified by the element container node
   * will be processed: all non-empty formats of type <CODE>formatDescriptor</CODE>
   * will be replaced by empty formats of the same type for the specified
   * element container node.
   *
   * @param formatDescriptor the format descriptor to be applied.
   */
  public void addFormatDescriptor(FormatDescriptor formatDescriptor) {
    if (formatDescriptor != null) {
      ensureFormatDescriptors();
      formatDescriptors.add(formatDescriptor);
    }
  }

  /**
   * Removes all specified format descriptors.
   */
  public void removeAllFormatDescriptors() {
    if (formatDescriptors != null) {
      formatDescriptors.clear();
    }
  }

  /**
   * @see com.dallator.edf.editop.EditOperation#setEditorKit(com.dallator.edf.XMLEditorKit)
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);

    if (formatting != null) {
      formatting.setEditorKit(editorKit);
    }
  }

  // *******************************************************************************************
  // * EDIT OPERATION
  // *******************************************************************************************

  /**
   * Performs the edit operation. Removes the hyperlink formats from the
   * specified hyperlink node or from each node of the hyperlink list.
   */
  public void performEditOperation() {
    prepareEdit();
    try {
      currentEditorKit = getEditorKit();

      // A single hyperlink takes precedence; the list is then ignored even if set.
      if (hyperlink != null) {
        deleteHyperlinkNode(hyperlink);
      } else if (hyperlinkList != null) {
        int size = hyperlinkList.getSize();
        for (int i = 0; i < size; i++) {
          deleteHyperlinkNode((Node) hyperlinkList.getElementAt(i));
        }
      }
    } finally {
      // Clears the targets and the format descriptors after every run, so each run must be
      // configured again.
      resetState();
    }
  }

  /**
   * Deletes the given hyperlink node. That means empty all format descriptors
   * specified for this edit operation and replace the id-format by an empty
   * format.
   *
   * @param hyperlinkNode the hyperlink node to delete.
   */
  private final void deleteHyperlinkNode(Node hyperlinkNode) {
    if (hyperlinkNode != null) {
      ensureFormatting();
      // The block and the range cover the whole hyperlink node.
      formatting.setBlock(new Block(hyperlinkNode, 0, currentEditorKit));
      formatting.setRange(new BoundaryContainer(hyperlinkNode));
      // Recorder, list and read-only flag are set again for each node because one formatting
      // object is reused for all nodes.
      formatting.setBoundaryContainerList(getBoundaryContainerList());
      formatting.setRecorder(getRecorder());
      formatting.setIgnoreReadOnly(getIgnoreReadOnly());
      // Each added descriptor's empty format is applied first, replacing that format type on the
      // node's range.
      if (formatDescriptors != null) {
        int size = formatDescriptors.size();
        for (int i = 0; i < size; i++) {
          formatting.setFormat(((FormatDescriptor) formatDescriptors.get(i)).getEmptyFormat());
          formatting.performEditOperation();
        }
      }

      // The anchor id is emptied last; if the toolkit has no anchor descriptor a null format is
      // passed on.
      formatting.setFormat(findEmptyAnchorFormat());
      formatting.performEditOperation();
    }
  }

  /**
   * Returns the empty id-format. This is needed to remove the id format from
   * the block fragments.
   *
   * @return the empty format.
   */
  private final Format findEmptyAnchorFormat() {
    FormatDescriptor descriptor = currentEditorKit.getReferenceToolkit().getHyperlinkAnchorIdDescriptor();
    if (descriptor != null) {
      return descriptor.getEmptyFormat();
    }
    return null;
  }

  /**
   * This default implementation returns a newly created CaretContextInfo object.
   *
   * @return the default CaretUpdate object, a CaretContextInfo object in this case.
   */
  protected CaretUpdate createDefaultCaretUpdate() {
    return new CaretContextInfo();
  }

  /**
   * Intentionally empty.
   */
  private final void prepareEdit() {
  }

  private final void resetState() {
    currentEditorKit = null;
    hyperlink = null;
    hyperlinkList = null;

    removeAllFormatDescriptors();
  }

  private final void ensureFormatDescriptors() {
    if (formatDescriptors == null) {
      formatDescriptors = new ArrayList();
    }
  }

  /**
   * Ensures the configuration of the private inline formatting.
   */
  private final void ensureFormatting() {
    if (formatting == null) {
      formatting = new InlineFormatting(currentEditorKit);
    }
  }
}
