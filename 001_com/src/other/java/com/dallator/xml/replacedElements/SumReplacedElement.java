/*
 * Shows, as laid-out text, the sum of the integers found in the same column of all earlier rows of
 * the table that holds the element. init builds a TextLayout and climbs past the enclosing cell,
 * row and row-group views. It registers a DOMSubtreeModified listener on the element of the first
 * ancestor view that is none of these, then computes the scale. work is called from layout, the
 * size getters and the listener, and recomputes only while needsLayout is set. It sums the column,
 * lays out the text and updates the scaled intrinsic size. paintContent then draws that layout
 * with the same scale.
 */
package com.dallator.xml.replacedElements;

import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.ui.xhtml.FormElementFormatter;
import com.dallator.xml.core.ui.xhtml.TextLayout;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.awt.Insets;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class SumReplacedElement
		extends AbstractReplacedElement
{
	private TextLayout textLayout = null;
	private EventTarget eventTarget = null;
	/**
	 * Starts true so the first work call computes the sum; the listener sets it again after any
	 * change.
	 */
	private boolean needsLayout = true;
	private double scale = 1.0;
	private int intrinsicWidth = 1;
	private int intrinsicHeight = 1;
	/**
	 * Unscaled size of the laid-out text; the intrinsic fields hold these times scale, rounded up.
	 */
	private int contentWidth = 1;
	private int contentHeight = 1;
	// the same instance is needed to remove the listener again
	private final EventListener eventListener = new MyEventListener();

	public SumReplacedElement()
	{
		super();
	}

	/*
	 * @see com.dallator.xml.replacedElements.AbstractReplacedElement#init()
	 */
	public void init()
	{
		// If the element is not inside a table, the upward climb fails and the exception is
		// swallowed, leaving the listener unregistered.
		try
		{
			textLayout = new TextLayout(new FormElementFormatter(((ReplacedElementObjectFormatter) getReplacedElementView()).getView()));

			BoxViewNode boxViewNode = ((ReplacedElementObjectFormatter) getReplacedElementView()).getBoxView();

			// First climbs to the nearest cell, row or row group, and the next loop then climbs
			// past all of them.
			while (!(boxViewNode instanceof TableCellBoxView) &&
						 !(boxViewNode instanceof TableRowBoxView) &&
						 !(boxViewNode instanceof TableRowGroupBoxView))
			{
				boxViewNode = boxViewNode.getParent();
			}

			while ((boxViewNode instanceof TableCellBoxView) ||
						 (boxViewNode instanceof TableRowBoxView) ||
						 (boxViewNode instanceof TableRowGroupBoxView))
			{
				boxViewNode = boxViewNode.getParent();
			}

			// Listening at this ancestor catches edits anywhere below it, because
			// DOMSubtreeModified bubbles up from the changed node.
			eventTarget = (EventTarget) boxViewNode.getElementNode();
			eventTarget.addEventListener("DOMSubtreeModified", eventListener, false);

			updateScale();
		}
		catch (Exception e)
		{
		}
	}

	/*
	 * @see com.dallator.xml.replacedElements.ReplacedElement#layout(int, int)
	 */
	public void layout(int width, int height)
	{
        work();
    }

	public void work()
    {
        if (needsLayout)
		{
			try
			{
				// Cleared before the work, so a failure below is not retried until the next DOM
				// change.
				needsLayout = false;
	
				ReplacedElementObjectFormatter reo = (ReplacedElementObjectFormatter) getReplacedElementView();
				BoxViewNode boxViewNode = reo.getBoxView();
				while (!(boxViewNode instanceof TableCellBoxView))
					boxViewNode = boxViewNode.getParent();
	
				// Counts the siblings before the cell; the third cell of its row gives columnIndex
				// 2.
				int columnIndex = 0;
				BoxViewNode previousBoxViewNode = boxViewNode.getParent().getFirstChild();
				while ((previousBoxViewNode != null) && !previousBoxViewNode.equals(boxViewNode))
				{
					previousBoxViewNode = previousBoxViewNode.getNextSibling();
					columnIndex++;
				}
	
				long sum = 0;
	
				TableRowBoxView table = (TableRowBoxView) boxViewNode.getParent();
				// Walks back through earlier rows until none is left or a lookup throws.
				TableRowBoxView previousTable = table.getPreviousRow(true);
				while (previousTable != null)
				{
					// If this lookup fails, the outer catch skips the update and the previous text
					// and size stay.
					TableCellBoxView cell = (TableCellBoxView) previousTable.getRowCells().get(columnIndex);
					Node cellElement = cell.getElementNode();
					sum += sumNumericText(cellElement);
	
					try
					{
						previousTable = previousTable.getPreviousRow(true);
					}
					catch (Exception e)
					{
						break;
					}
				}
	
				// For example, earlier cells holding 4, 10 and "x" give the text "14".
				textLayout.setModelFromString(sum + "");
				textLayout.setFont(reo.getFont());
				textLayout.setColor(reo.getColor());
				textLayout.setBackgroundColor(reo.getBackgroundColor());
				textLayout.setFontRenderContext(boxViewNode.getViewRoot().getFontRenderContext());
				textLayout.setPadding(new Insets(0, 0, 0, 0));
				textLayout.setAutoHeight(true);
				textLayout.setAutoWidth(true);
				// Lays out with zero padding and automatic width and height, so the content size
				// can be read back below.
				textLayout.layout();
	
				contentWidth = textLayout.getBoxContentWidth();
				contentHeight = textLayout.getBoxContentHeight();
	
				// Converts the new content size into the scaled intrinsic size.
				updateSize();
			}
			catch (Exception e)
			{
			}
		}
	}

	private class MyEventListener
			implements EventListener
	{
		/*
		 * @see org.w3c.dom.events.EventListener#handleEvent(org.w3c.dom.events.Event)
		 */
		public void handleEvent(Event ev)
		{
			// Marks the sum stale and recomputes it at once, so the next size query sees the new
			// value.
			needsLayout = true;
			work();
	    }
	}

	/**
	 * Recursively adds every trimmed text or CDATA child that parses as an int; for <b>7</b> 3 the
	 * result is 10, while text such as 2.5 adds nothing.
	 */
	private long sumNumericText(Node node)
	{
		long sum = 0;

		NodeList childNodes = node.getChildNodes();
		if (childNodes != null)
		{
			Node left = null;
			Node right = null;

			for (int i = 0; i < childNodes.getLength(); i++)
			{
				Node childNode = childNodes.item(i);

				if (DOMToolkit.isTextOrCDATANode(childNode))
				{
					String text = childNode.getNodeValue();
					if (text != null)
					{
						text = text.trim();
						if (text.length() > 0)
						{
							try
							{
								// Values beyond int range fail to parse and are skipped, while the
								// running total is a long.
								int val = Integer.parseInt(text);
								sum += val;
							}
							catch (Exception e)
							{
							}
						}
					}
				}
				else
				{
					sum += sumNumericText(childNode);
				}
			}
		}

		return sum;
	}

	/*
	 * @see com.dallator.xml.replacedElements.AbstractReplacedElement#paintContent(java.awt.Graphics2D)
	 */
	public void paintContent(Graphics2D g)
	{
		Graphics2D g2d = (Graphics2D) g.create();
		// Scales drawing so the layout, measured unscaled, fills the scaled intrinsic box.
		g2d.scale(scale, scale);
		textLayout.paint(g2d);
	}

	/*
	 * @see com.dallator.xml.replacedElements.AbstractReplacedElement#getIntrinsicWidth()
	 */
	public int getIntrinsicWidth()
	{
		work();
		return intrinsicWidth;
	}

	/*
	 * @see com.dallator.xml.replacedElements.AbstractReplacedElement#getIntrinsicHeight()
	 */
	public int getIntrinsicHeight()
	{
		work();
		return intrinsicHeight;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.xml.replacedElements.ReplacedElement#release()
	 */
	public void release()
	{
        // eventTarget stays null when init failed, and removal is then skipped.
        if (eventTarget != null)
            eventTarget.removeEventListener("DOMSubtreeModified", eventListener, false);
		super.release();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dallator.xml.replacedElements.ReplacedElement#updateStyle()
	 */
	public void updateStyle()
	{
		updateScale();
	}

	private void updateScale()
	{
		BoxViewNode boxViewNode = ((ReplacedElementObjectFormatter) getReplacedElementView()).getBoxView();
		ViewRoot viewRoot = boxViewNode.getViewRoot();

			int resolution = viewRoot.getViewRoot().getCssPixelResolution();

		// With 96 over 72 the scale is about 1.333, so content 30 wide becomes 40 after rounding
		// up.
		scale = (double) resolution / viewRoot.getOutputDeviceResolution();

	   	// Uses the current content size, which is the initial 1 by 1 before the first work call.
	   	updateSize();
	}

	private void updateSize()
	{
		// Rounds up so the box never clips the scaled text; with scale 1.5, content 11 gives
		// ceil(16.5) = 17.
		intrinsicWidth = (int) Math.ceil(contentWidth * scale);
		intrinsicHeight = (int) Math.ceil(contentHeight * scale);
	}
}
