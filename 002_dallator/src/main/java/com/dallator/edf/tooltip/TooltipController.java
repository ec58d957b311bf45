/*
 * Connects tooltip providers to an XMLDocumentView. The first added provider registers the view
 * with the shared ToolTipManager and adds a wheel listener. Removing the last provider, or calling
 * clear, undoes both, so these hooks exist only while the provider list is non-null.
 * getTooltipText maps the mouse point to a box view, skips some box types and asks every provider
 * in order, joining their fragments into one HTML document with a shared stylesheet.
 */
package com.dallator.edf.tooltip;

import com.dallator.editor.XMLDocumentView;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.ToolTipManager;

public class TooltipController
{
	/**
	 * Styles the whole tooltip document; white-space: pre keeps the spaces and line breaks in
	 * provider text as written.
	 */
	private static final String TOOLTIP_CSS = "html {"
		+ "font-family: 'sans-serif';"
		+ "font-size: 14px;"
		+ "background-color: lightyellow;"
		+ "border: solid rgb(127,127,127) 1px;"
		+ "}"
		+ "body {"
		+ "margin: 3px 0px 3px 0px;"
		+ "white-space: pre;"
		+ "line-height: 20px;"
		+ "}";
	
	private final XMLDocumentView component;

	private MouseWheelListener wheelListener;
	private ArrayList<ChangeDescriber> providers;
	
	public TooltipController(XMLDocumentView component)
	{
		this.component = component;
	}

	public void addProvider(ChangeDescriber provider)
	{
		if (provider != null)
		{
			// The list, the wheel listener and the registration are created together, only for the
			// first non-null provider.
			if (providers == null)
			{
				providers = new ArrayList<ChangeDescriber>();
				wheelListener = new WheelForwarder();
				component.addMouseWheelListener(wheelListener);
				ToolTipManager.sharedInstance().registerComponent(component);
			}
			providers.add(provider);
		}
	}

	public void removeProvider(ChangeDescriber provider)
	{
		if (providers != null)
		{
			providers.remove(provider);
			// Removing an unknown provider leaves the list unchanged; only an empty list drops the
			// hooks.
			if (providers.isEmpty())
			{
				providers = null;
				component.removeMouseWheelListener(wheelListener);
				wheelListener = null;
				ToolTipManager.sharedInstance().unregisterComponent(component);
			}
		}
	}

	public void clear()
	{
		if (providers != null)
		{
			providers.clear();
			providers = null;
			component.removeMouseWheelListener(wheelListener);
			wheelListener = null;
			ToolTipManager.sharedInstance().unregisterComponent(component);
		}
	}

	public int getProviderCount()
	{
		if (providers != null)
		{
			return providers.size();
		}
		return 0;
	}

	public ChangeDescriber getProvider(int index)
	{
		if (providers != null)
		{
			return providers.get(index);
		}
		return null;
	}

	public String getTooltipText(MouseEvent event)
	{
		if (event != null && providers != null)
		{
			// The event source is cast to XMLDocumentView, so only events from such a view may be
			// passed in.
			XMLDocumentView source = (XMLDocumentView) event.getSource();

			// The view normalizes the point before hit-testing, and the same normalized
			// coordinates go into the request.
			Point point = source.normalize(event.getPoint());

			BoxView box = (BoxView) source.getViewRoot().findBoxViewNode(
				point.x,
				point.y);

			if (isTooltipTarget(box))
			{
				ChangeDescribeRequest request = new ChangeDescribeRequest(
					event,
					box,
					point.x,
					point.y);

				return buildTooltipText(request);
			}
		}
		return null;
	}

	private boolean isTooltipTarget(BoxView box)
	{
		if (box != null)
		{
			// box view types that never show a tooltip
			switch (box.getBoxViewType())
			{
				case 0:
				case 7:
				case 11:
				case 12:
				case 13:
				{
					return false;
				}
				default:
				{
					return true;
				}
			}
		}
		return false;
	}

	private String buildTooltipText(ChangeDescribeRequest request)
	{
		if (request != null && providers != null)
		{
			// The buffer is created on the first non-null description, so if every provider
			// returns null the result is null rather than an empty page. Example: two descriptions
			// give the head and style, the first div, a separator div, the second div, then the
			// closing tags.
			StringBuffer buffer = null;

			int size = providers.size();
			for (int i = 0; i < size; i++)
			{
				ChangeDescription description = providers.get(i)
						.provideTooltip(request);
				if (description != null)
				{
					if (buffer == null)
					{
						buffer = new StringBuffer("<html><head><style>");
						buffer.append(TOOLTIP_CSS);
						buffer.append("</style></head><body>");
					} else
					{
						buffer.append("<div style='border-top: solid rgb(127,127,127) 1px; margin: 3px 0px 3px 0px'/>");
					}

					buffer.append("<div style='padding-bottom: 1px; margin: 0px 5px 0px 4px'>");

					buffer.append(description.getHtml());

					buffer.append("</div>");
				}
			}

			if (buffer != null)
			{
				buffer.append("</body></html>");
				return buffer.toString();
			}
		}
		return null;
	}

	// passes wheel movement on to the tooltip manager like a mouse press
	static final class WheelForwarder implements MouseWheelListener
	{
		public void mouseWheelMoved(MouseWheelEvent event)
		{
			try
			{
				ToolTipManager.sharedInstance().mousePressed(event);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
