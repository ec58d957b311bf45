/*
 * Lays out a box without content: zero minimum and maximum widths, no size when inline, and for a
 * block box one line of full width only when it carries a list item marker.
 */
package com.dallator.xml.core.view.css;

import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Node;

/**
 * A formatter for boxes without content. Inline boxes get no size; block boxes only get
 * a line's height when they carry a list item marker.
 */
public class EmptyFormatter extends Formatter
{


    public EmptyFormatter(BoxView parent)
    {
        super(parent);
    }

    public boolean isEmptyFormatter()
    {
        return true;
    }

    void computeMinMaxWidth(int[] widthMinMax, int availableWidth, int relWidth)
    {
        // All three slots are zeroed, so this box never widens its container.
        widthMinMax[0] = widthMinMax[1] = widthMinMax[2] = 0;
    }

    public void layout(int availableWidth, int relWidth)
    {
        BoxView view = getView();
        Rectangle rect = getContentBounds();

        if (view.isInline())
        {
            rect.width = rect.height = 0;
        }
        else
        {
            ListItemMarker marker = getListItemMarker();
            if (marker != null)
            {
                marker.measure();
                rect.width = availableWidth;
                // One normal line, e.g. font size 12 with a factor of 1.2 rounds 14.4 to 14.
                rect.height = Math.round(getFontSize() * view.viewRoot.getLineHeightNormalValue());
            }
        }
    }

    protected Point getCaretPosition(Node node, int offset)
    {
        BoxView view = getView();
        // Null for any other node.
        return view.getNodeOrAnonymousNode() == node ? view.getStartCaretPosition() : null;
    }

    protected BoxViewBoundary getBoxViewBoundary(int x, int y)
    {
        BoxView view = getView();
        final Point caretPosition = view.getStartCaretPosition();
        // Any x and y map to offset 0 at the start caret.
        return new BoxViewBoundary(view, view.getNodeOrAnonymousNode(), 0, caretPosition);
    }


    public Formatter cloneFormatter(BoxView boxView)
    {
        EmptyFormatter formatter = new EmptyFormatter(boxView);
        // The clone becomes the new view's formatter before it is returned.
        boxView.setFormatter(formatter);
        return formatter;
    }


}
