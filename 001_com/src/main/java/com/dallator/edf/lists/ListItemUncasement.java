package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFormatting;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>ListItemUncasement</code> performs a <b>ListItem uncasement</b>
 * operation: <br/>
 * The contents of the given <code>listItem</code> Element are directly inserted
 * into its parent Element. Anonymous blocks inside the list item are formatted
 * with the default paragraph format before the list item is cut.
 * <br/><br/><b>Hint:</b> The <code>listItem</code> has to be specified using
 * the {@link #setListItem(Node)} method, before this
 * <code>ListItemUncasement</code> operation can be started. <br/>
 * After performing, the former child nodes of the list item can be
 * queried from this <code>ListItemUncasement</code> using the
 * {@link #getResultingElements()} method.
 */
public class ListItemUncasement extends EditOperation {

  /**
   * The listItem.
   */
  private Node listItem = null;

  /**
   * The elements that are the result of the list item uncasement.
   */
  private Node[] resultingElements = null;

  /**
   * Creates a <code>ListItemUncasement</code> instance for the given editor
   * kit.
   */
  public ListItemUncasement(XMLEditorKit editorKit) {
    super(editorKit, "ListItem Uncasement");
  }

  /**
   * Creates a <code>ListItemUncasement</code> instance for the given editor
   * kit and the given listItem.
   * 
   * @param editorKit
   *          the editor kit that has to be operated on.
   * @param listItem the <code>listItem</code> which shall be uncased.
   */
  public ListItemUncasement(XMLEditorKit editorKit, Node listItem) {
    this(editorKit);
    setListItem(listItem);
  }

  /**
   * Sets the listItem.
   */
  public void setListItem(Node listItem) {
    this.listItem = listItem;
  }

  /**
   * Retrieves the resulting elements of this <code>ListItemUncasement</code>, if the
   * operation has been performed. <br/>
   * Before performing, this method returns <code>null</code>. During
   * performing, the child nodes of the list item are stored in this
   * <code>ListItemUncasement</code>.
   */
  public Node[] getResultingElements() {
    return resultingElements;
  }

  /**
   * This method will perform the initialized <code>ListItemUncasement</code>
   * operation.
   */
  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    ListToolkit listToolkit = getListToolkit();
    if (editorKit != null && listToolkit != null) {
      // Only a list item that belongs to a list is uncased; otherwise nothing changes and
      // resultingElements stays as it was.
      Node list = listToolkit.getListForListItem(listItem);
      if (list != null) {
        // Anonymous blocks get the default paragraph format first, so their content keeps a block
        // wrapper once it lands directly in the parent element.
        for (BoundaryContainer child =
               editorKit.getBlockLevelIterator().getFirstChild(listItem);
             child != null;
             child = editorKit.getBlockLevelIterator().getNextSibling(child)) {
          formatAnonymousBlock(child);
        }
        // The child nodes are snapshotted into an array because the live NodeList would change
        // once the list item is cut below.
        NodeList childNodes = listItem.getChildNodes();
        resultingElements = new Node[childNodes.getLength()];
        for (int i = 0; i< resultingElements.length; i++) {
          resultingElements[i] = childNodes.item(i);
        }
        // Cutting the list item leaves its former children in place of it in the parent, so
        // resultingElements then refers to nodes in the parent.
        NodeCutting nodeCutting = new NodeCutting(editorKit);
        nodeCutting.setNode(listItem);
        nodeCutting.setBoundaryContainerList(getBoundaryContainerList());
        nodeCutting.performEditOperation();
      }    
    }
  }

  /**
   * If the given <code>child</code> is an anonymous <code>Block</code>, a
   * subsequent <code>BlockFormatting</code> operation is performed to format
   * it with the default block format.
   */
  private void formatAnonymousBlock(BoundaryContainer child) {
    if (child instanceof Block) {
      Block block = (Block) child;
      if (block.isAnonymous()) {
        BlockFormatting blockFormatting = new BlockFormatting(getEditorKit());
        blockFormatting.setBlock(block);
        blockFormatting.setFormat(getBlockToolkit().getDefaultParagraphFormat());
        blockFormatting.setBoundaryContainerList(getBoundaryContainerList());
        blockFormatting.performEditOperation();
      }
    }
  }

}
