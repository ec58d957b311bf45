/*
 * Base handler that maps the box under the pointer to its DOM node, or its anonymous node, and
 * lets a subclass supply text for it. A null box, node or text gives no descriptor, so this
 * handler adds nothing to the combined tip.
 */
package com.dallator.edf.tooltip;

import com.dallator.edf.EditorComponent;
import com.dallator.xml.core.view.css.BlockBox;

import org.w3c.dom.Node;

public abstract class NodeToolTipHandler
        implements ToolTipHandler
{
  private EditorComponent component;

  public NodeToolTipHandler(EditorComponent component)
  {
    this.component = component;
  }

  public EditorComponent getComponent()
  {
    return component;
  }

  public ToolTipDescriptor getToolTip(ToolTipContext context)
  {
    ToolTipDescriptor toolTipDescriptor = null;
    BlockBox boxView = context.getBoxView();
    if(boxView != null)
    {
      Node node = boxView.getNodeOrAnonymousNode();
      if(node != null)
      {
        String toolTipText = getToolTipText(node);
        if (toolTipText != null)
        {
          toolTipDescriptor = new ToolTipDescriptor(toolTipText);
        }
      }
    }
    return toolTipDescriptor;
  }

  /**
   * Return null to show no tip for this node.
   */
  protected abstract String getToolTipText(Node node);
}
