/*
 * Collects tool tip handlers for one EditorComponent and merges their answers into a single HTML
 * tool tip string. Adding the first handler registers the component with the shared ToolTipManager
 * and attaches a wheel listener. Removing the last handler, or all of them, undoes both, so
 * registration exists exactly while the handler list is non-null. getToolTip maps the event point
 * to a block box and skips layout-level boxes. It then asks each handler in insertion order and
 * joins the non-null answers with separator rules.
 */
package com.dallator.edf.tooltip;

import com.dallator.edf.EditorComponent;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.ToolTipManager;

public class ToolTipHandlerList
{
  /**
   * CSS written into the head of every generated tip; handler text goes into the body beneath it.
   */
  private static final String defaultStyle =
    "html {" +
      "font-family: 'sans-serif';" +
      "font-size: 14px;" +
      "background-color: lightyellow;" +
      "border: solid rgb(127,127,127) 1px;" +
    "}" +
    "body {" +
      "margin: 3px 0px 3px 0px;" +
      "white-space: pre;" +
      "line-height: 20px;" +
    "}";

  private final EditorComponent component;
  private MouseWheelListener wheelListener;
  /**
   * Null whenever no handler is registered; it is created lazily on the first add and also acts as
   * the flag for listener and ToolTipManager registration.
   */
  private ArrayList handlers;

  public ToolTipHandlerList(EditorComponent component)
  {
    super();
    this.component = component;
  }

  public void addToolTipHandler(ToolTipHandler toolTipHandler)
  {
    if(toolTipHandler != null)
    {
      // On the first handler only, the wheel listener is created and the component is registered;
      // later adds just append. Duplicates are not filtered, so a handler added twice is asked
      // twice.
      if(handlers == null)
      {
        handlers = new ArrayList();
        wheelListener = new ComponentMouseWheelListener();
        component.addMouseWheelListener(wheelListener);
        ToolTipManager.sharedInstance().registerComponent(component);
      }
      handlers.add(toolTipHandler);
    }
  }

  public void removeToolTipHandler(ToolTipHandler toolTipHandler)
  {
    if(handlers != null)
    {
      handlers.remove(toolTipHandler);
      // Reaching zero handlers tears down what the first add set up, so a later add starts fresh.
      // Removing a handler that is not in the list changes nothing.
      if(handlers.isEmpty())
      {
        handlers = null;
        component.removeMouseWheelListener(wheelListener);
        wheelListener = null;
        ToolTipManager.sharedInstance().unregisterComponent(component);
      }
    }
  }

  public void removeAllToolTipHandlers()
  {
    if(handlers != null)
    {
      handlers.clear();
      handlers = null;
      component.removeMouseWheelListener(wheelListener);
      wheelListener = null;
      ToolTipManager.sharedInstance().unregisterComponent(component);
    }
  }

  public int getToolTipHandlerCount()
  {
    return (handlers != null) ? handlers.size() : 0;
  }

  public ToolTipHandler getToolTipHandler(int index)
  {
    // Throws for an out-of-range index when handlers exist; returns null when none are registered.
    return (handlers != null) ? (ToolTipHandler)handlers.get(index) : null;
  }

  public String getToolTip(MouseEvent event)
  {
    if((event != null) && (handlers != null))
    {
      // Uses the event source rather than the field, so the event must come from a EditorComponent.
      EditorComponent component = (EditorComponent)event.getSource();
      // The normalized point is used both for the box lookup and as the coordinates stored in the
      // context.
      Point point = component.normalize(event.getPoint());
      BlockBox boxView = component.getViewRoot().findBoxView(point.x, point.y);
      // Root, page, column and continuous boxes never produce a tip, and neither does a null box.
      if(isToolTipApplicable(boxView))
      {
        ToolTipContext toolTipContext =
                new ToolTipContext(event, boxView, point.x, point.y);
        return buildToolTipText(toolTipContext);
      }
    }
    return null;
  }

  private final boolean isToolTipApplicable(BlockBox boxView)
  {
    if(boxView != null)
    {
      // some box view types never show a tool tip
      switch (boxView.getBoxViewType())
      {
        case VIEW_ROOT:
        case PAGE:
        case COLUMN:
        case CONTINUOUS:
          return false;
        default:
          return true;
      }
    }
    return false;
  }

  /**
   * Builds the result lazily: the HTML head and style are written only when the first handler
   * answers, so if every handler returns null this returns null and no tip shows. Example: answers
   * A and B give head and style, div A, separator div, div B, then the closing tags.
   */
  private String buildToolTipText(ToolTipContext toolTipContext)
  {
    if((toolTipContext != null) && (handlers != null))
    {
      StringBuffer toolTipBuffer = null;
      int handlerCount = handlers.size();
      for (int handlerIndex = 0; handlerIndex < handlerCount; handlerIndex++)
      {
        ToolTipDescriptor toolTip = ((ToolTipHandler)handlers.get(handlerIndex)).getToolTip(toolTipContext);
        if (toolTip != null)
        {
          if (toolTipBuffer == null)
          {
            toolTipBuffer = new StringBuffer("<html><head><style>");
            toolTipBuffer.append(defaultStyle);
            toolTipBuffer.append("</style></head><body>");
          }
          else
          {
            // Every answer after the first is preceded by an empty bordered div that draws a
            // separator line.
            toolTipBuffer.append("<div style='border-top: solid rgb(127,127,127) 1px; margin: 3px 0px 3px 0px'/>");
          }
          toolTipBuffer.append("<div style='padding-bottom: 1px; margin: 0px 5px 0px 4px'>");
          // Handler text is inserted as is, so it is read as markup.
          toolTipBuffer.append(toolTip.getText());
          toolTipBuffer.append("</div>");
        }
      }
      if(toolTipBuffer != null)
      {
        toolTipBuffer.append("</body></html>");
        return toolTipBuffer.toString();
      }
    }
    return null;
  }

  /**
   * Handles all mouse wheel events on registered components and
   * clears active tool tips.
   */
  final class ComponentMouseWheelListener
          implements MouseWheelListener
  {
    /**
     * Forwarding the wheel event as a mouse press makes ToolTipManager hide the tip that is
     * showing, so scrolling does not leave an old tip over moved content.
     */
    public void mouseWheelMoved(MouseWheelEvent event)
    {
      try
      {
        ToolTipManager.sharedInstance().mousePressed(event);
      }
      catch(Throwable e)
      {
        e.printStackTrace();
      }
    }
  }
}
