package com.dallator.xml.core.view.css;

/**
 * Base class for formatters which relayout the floats of their view before laying out
 * its contents, and afterwards lay out the absolutely positioned boxes reached through
 * inline children.
 */
public abstract class FloatLayoutingFormatter extends Formatter
{

    public FloatLayoutingFormatter(BoxView parent)
    {
        super(parent);
    }


    public void layout(int availableWidth, int availableHeight)
    {
        BoxView view = getView();
        ListItemMarker listItemMarker = getListItemMarker();

        // The marker is measured before the contents are laid out.
        if (listItemMarker != null)
        {
            listItemMarker.measure();
        }

        FloatFormatter floatFormatter = view.getFloatFormatter();
        if (floatFormatter != null)
        {
            // The floats are relaid and marked for placement before the contents are laid out, so
            // layoutContents() can place them.
            floatFormatter.relayoutFloats(view, availableWidth, availableHeight);
        }


        // The flags are set before layoutContents(), which may change them again, for example when
        // splitting.
        setLayoutComplete(true);
        setSplitLayout(false);

        layoutContents(availableWidth, availableHeight);
        // Absolutely positioned children are laid out after the contents, so their static position
        // and the containing block are known.
        layoutViewChildren(availableWidth, availableHeight);
    }

    /**
     * This method should contain the actual layout code for the contents
     * of this container box.
     *
     * @param availableWidth
     * @param relWidth
     */
    abstract void layoutContents(int availableWidth, int relWidth);

    /**
     * Relayouts an absolutely positioned box; when paginated, its vertical position is
     * taken from the top of its containing block. Inline boxes are searched for such boxes.
     *
     * @param availableWidth
     * @param relWidth
     */
    private void layoutBox(BoxView boxView, int availableWidth, int relWidth)
    {
        if (boxView.isAbsolutePositioned())
        {
            int actualRelWidth = relWidth;
            if (getView().viewRoot.pagedMedia)
            {
                final BoxViewNode containgBlockBox = boxView.getContainingBlockBox();

                if (!containgBlockBox.isViewRoot())
                {
                    final BoxView cbb = (BoxView)containgBlockBox;
                    boxView.computeUsedValues();
                    // When paginated, the second argument carries a vertical position: the
                    // containing block's content top, plus the box's top offset and top border,
                    // plus any bubble offset.
                    actualRelWidth = cbb.contentTop + boxView.offsets.top.pixel + boxView.getBorderEdge().top.pixel;
                    final BlockBoxView.BubbleData bubbleData = boxView.getBubbleData();
                    if (bubbleData != null)
                    {
                        actualRelWidth += bubbleData.offset;
                    }
                }
            }
            boxView.relayout(availableWidth, actualRelWidth);
        }
        else if (boxView.isInline())
        {
            // Inline boxes are searched further, because absolutely positioned boxes can be nested
            // inside them.
            layoutChildBoxes(boxView, availableWidth, relWidth);
        }
    }


    /**
     * Applies layoutBox() to all children of the given box.
     *
     * @param availableWidth
     * @param relWidth
     */
    private void layoutChildBoxes(BoxView boxView, int availableWidth, int relWidth)
    {
        final BoxView view = boxView;
        BoxView child = (BoxView)view.getFirstChild();
        while (child != null)
        {
            layoutBox(child, availableWidth, relWidth);
            child = (BoxView)child.getNextSibling();
        }
    }

    /**
     * See layoutChildBoxes().
     *
     * @param availableWidth
     * @param relWidth
     */
    private void layoutViewChildren(int availableWidth, int relWidth)
    {
        layoutChildBoxes(getView(), availableWidth, relWidth);
    }

    public void unregister()
    {
        super.unregister();
    }


}
