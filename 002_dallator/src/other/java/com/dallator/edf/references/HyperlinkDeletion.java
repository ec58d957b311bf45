/*
 * Removes hyperlinks as one edit operation. For a single hyperlink node, or for each target when
 * no single node is set, it points an inline-formatting sub-edit at the node and runs it once per
 * added hyperlink descriptor. It then runs the sub-edit once more with the default format of the
 * reference toolkit's hyperlink anchor id descriptor. The sub-edit is created on first use, takes
 * this operation's recorder, items and silent flag, and follows editor-kit changes. Node, targets
 * and descriptors are cleared after every doEdit.
 */
package com.dallator.edf.references;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.inline.InlineFormatting2;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class HyperlinkDeletion extends EditOperation
{
  // Properties
  private Node hyperlinkNode;
  private SelectionListModel targets;
  /**
   * FormatBase descriptors whose default formats are applied to every node before the anchor
   * format.
   */
  private List hyperlinks;
  
  // Internal
  private XMLEditorKit activeKit;
  /**
   * Built on first use and kept across runs; one instance serves every node.
   */
  private InlineFormatting2 inlineEdit;
  
  
  public HyperlinkDeletion()
  {
    this(null);
  }
  
  
  public HyperlinkDeletion(XMLEditorKit editorKit)
  {
    super(editorKit, "Hyperlink Deletion");
  }
  
  
  
  public void setHyperlinkNode(Node hyperlinkNode)
  {
    this.hyperlinkNode = hyperlinkNode;
  }
  
  public Node getHyperlinkNode()
  {
    return hyperlinkNode;
  }
  
  
  public void setTargets(SelectionListModel targets)
  {
    this.targets = targets;
  }
  
  public SelectionListModel getTargets()
  {
    return targets;
  }
  
  
  
  public void addHyperlink(FormatBase hyperlink)
  {
    if (hyperlink != null)
    {
      ensureHyperlinks();
      hyperlinks.add(hyperlink);
    }
  }
  
  
  public void clearHyperlinks()
  {
    if (hyperlinks != null)
    {
      hyperlinks.clear();
    }
  }
  
  
  
  /**
   * Keeps an existing sub-edit on the same kit as this operation.
   */
  @Override
  public void setEditorKit(XMLEditorKit editorKit)
  {
    super.setEditorKit(editorKit);
    if (inlineEdit != null)
    {
      inlineEdit.setEditorKit(editorKit);
    }
  }
  
  
  @Override
  public void doEdit()
  {
    prepare();
    try
    {
      activeKit = getEditorKit();
      // The single node wins over the targets selection.
      if (hyperlinkNode != null)
      {
        removeNode(hyperlinkNode);
      }
      else if (targets != null)
      {
        // Reads the live targets model directly, and every element is cast to Node.
        int size = targets.getSize();
        for (int i = 0; i < size; i++)
        {
          Object element = targets.getElementAt(i);
          removeNode((Node)element);
        }
      }
    }
    finally
    {
      reset();
    }
  }
  
  
  private final void removeNode(Node node)
  {
    if (node != null)
    {
      ensureInlineEdit();
      // The block starts at offset 0 of the node, and the caret range spans the node itself.
      inlineEdit.setBlock(new BlockRange(node, 0, activeKit));
      inlineEdit.setRange(new CaretRange(node));
      // Items, recorder and silent flag are set again for each node, because the sub-edit is
      // shared.
      inlineEdit.updateItems(readItems());
      inlineEdit.setRecorder(getRecorder());
      inlineEdit.setSilent(isSilent());
      
      // Remove Hyperlink Entry
      if (hyperlinks != null)
      {
        int size = hyperlinks.size();
        for (int i = 0; i < size; i++)
        {
          inlineEdit.setFormat(((FormatBase)hyperlinks.get(i)).createDefaultFormat());
          // Two descriptors and three target nodes make two plus one anchor run per node, nine
          // runs in all.
          inlineEdit.doEdit();
        }
      }
      
      // Remove Hyperlink Anchor
      inlineEdit.setFormat(getHyperlinkAnchorFormat());
      // The anchor run is last for every node.
      inlineEdit.doEdit();
    }
  }
  
  
  private final FormatValue getHyperlinkAnchorFormat()
  {
    FormatBase hyperlinkAnchorIdDescriptor = activeKit.getReferenceToolkit().getHyperlinkAnchorIdDescriptor();
    if (hyperlinkAnchorIdDescriptor != null)
    {
      return hyperlinkAnchorIdDescriptor.createDefaultFormat();
    }
    return null;
  }
  
  
  @Override
  protected CaretEditObserver createCaretLink()
  {
    return new CaretSelectionOperation();
  }
  
  
  private final void prepare()
  {
  }
  
  
  /**
   * Clears the inputs and the descriptors but keeps the sub-edit.
   */
  private final void reset()
  {
    activeKit = null;
    hyperlinkNode = null;
    targets = null;
    
    clearHyperlinks();
  }
  
  
  private final void ensureHyperlinks()
  {
    if (hyperlinks == null)
    {
      hyperlinks = new ArrayList();
    }
  }
  
  
  private final void ensureInlineEdit()
  {
    if (inlineEdit == null)
    {
      inlineEdit = new InlineFormatting2(activeKit);
    }
  }
}
