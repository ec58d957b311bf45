package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.boxData.TableData;
import com.dallator.xml.core.view.css.boxData.TextData;
import com.dallator.xml.core.view.css.font.FontData;
import com.dallator.xml.core.view.css.table.TableMatrix;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Static helpers that fill an int[3] with the min wrapped width (index 0), the min width (index 1)
 * and the max width (index 2). The widthMode bits 1, 2 and 4 select which of these are computed. A
 * slot that is not selected may keep whatever value the array already held.
 */
public class MinMaxWidthToolkit
{
    /**
     * Computes the min width of the boxview by doing a minimal oriented pass
     * over the view tree.
     * @param boxView the boxview to investigate
     * @param containerWidth containerwidth for percentage LengthProperty values
     * @return the min width of the boxview
     */
    public static int computeMinWidth(BoxView boxView, int containerWidth)
    {
        // All three slots are allocated even though only the min width is read, because every
        // handler writes by fixed index.
        final int[] widths = new int[3];
        // mode flag 2 = min width; index 1 = min width
        computeMinMaxWidthInternal(boxView, widths, containerWidth, 2);

        return widths[1];
    }


    /**
     * Computes min wrapped, min, and max width of the specified concrete boxes by traversing
     * the view tree and dispatching the call to the appropriate handlers.
     * @param boxView   The boxview that should be investigated
     * @param widths    An array expected to accept the 3 calculated width values
     * @param containerWidth    The container-width in case we need to resolve DynamicLengthPropertys
     * @param widthMode calculation mode flags (1 = min wrapped, 2 = min, 4 = max)
     */
    public static void computeMinMaxWidthInternal(BoxView boxView, int[] widths, int containerWidth, int widthMode)
    {
        // The first matching content kind wins. Children that fit none of the earlier cases are
        // measured as block children.
        if (boxView.isContentEmpty())
        {
            resetMinMaxWidth(widths, containerWidth, widthMode);
        }
        else if (boxView.isContentInlineDelegate())
        {
            computeInlineChildrenWidth(widths, boxView, containerWidth, 0, widthMode);
        }
        else if (boxView.isContentInline())
        {
            computeInlineContentWidth(boxView, widths, containerWidth, widthMode);
        }
        else if (boxView.isContentReplacedElementContent())
        {
            computeReplacedElementWidth(boxView, widths, containerWidth, widthMode);
        }
        else if (boxView.isContentTableRowGroups())
        {
            computeTableMinMaxWidth(boxView, widths, containerWidth, widthMode);
        }
        else if (boxView.isContentTableCells())
        {
            // A row with cell content reports the widths of the table returned by getTable(), not
            // a width of its own.
            computeTableMinMaxWidth(((TableRowBoxView) boxView).getTable(), widths, containerWidth, widthMode);
        }
        else if (boxView.isContentText())
        {
            computeTextWidth(boxView, widths, containerWidth, widthMode);
        }
        else
        {
            computeBlockChildrenWidth(boxView, widths, containerWidth, widthMode);
        }
    }

    /**
     * Computes the block level children, that is a sequence of blockboxes, floated boxes, or incorrectly mixed block
     * and inline boxes.
     * @param boxView       The view to investigate
     * @param widths        An array expected to accept the 3 calculated width values
     * @param containerWidth    The container-width in case we need to resolve DynamicLengthPropertys
     */
    private static void computeBlockChildrenWidth(BoxView boxView, int[] widths, int containerWidth, int widthMode)
    {
        boolean mnw = (widthMode & 1) > 0;
        boolean min = (widthMode & 2) > 0;
        boolean max = (widthMode & 4) > 0;
        int minWrapWidth = 0;
        int minWidth = 0;
        int maxWidth = 0;
        int maxFloat = 0;

        // When widths propagate to split boxes, the walk starts at the first twin and covers the
        // children of every twin. A child that has a previous twin is skipped, so a split child is
        // counted only once, at its first fragment.
        boolean considerSplit = boxView.isWidthPropagatingToSplittedBoxes();
        BoxViewNode boxViewNode = considerSplit ? boxView.getFirstTwin() : boxView;

        BoxView startNode = (BoxView) boxViewNode.getFirstChild();
        // The inner loop walks the siblings and the outer loop moves on to the next twin. The walk
        // ends when no twin follows or when the next twin has no children.
        do
        {
            while (startNode != null)
            {
                if (!startNode.isAbsolutePositioned() && !(considerSplit && startNode.hasPreviousTwin()))
                {
                    // The shared widths array is overwritten by each child, so the running results
                    // are kept in locals and written back only at the end.
                    startNode.computeMinMaxWidthInternal(widths, containerWidth, widthMode);

                    if (mnw)
                    {
                        minWrapWidth = Math.max(minWrapWidth, widths[0]);
                    }
                    if (min)
                    {
                        minWidth = Math.max(minWidth, widths[1]);
                    }
                    if (max)
                    {
                        // Consecutive floats are taken to sit side by side, so their max widths
                        // add up. A cleared block starts a new row, which folds the float run into
                        // maxWidth and resets it. Example: floats of 100 and 150 followed by a
                        // cleared block of 200 give max(250, 200) = 250.
                        if (startNode.isBlockBoxView() && ((BlockBoxView) startNode).isCleared())
                        {
                            maxWidth = Math.max(maxWidth, maxFloat);
                            maxFloat = 0;
                        }
                        if (startNode.isFloatedBoxView())
                        {
                            maxFloat += widths[2];
                        }
                        else
                        {
                            maxWidth = Math.max(maxWidth, widths[2]);
                        }
                    }
                }
                startNode = (BoxView) startNode.getNextSibling();
            }
            if (considerSplit)
            {
                boxViewNode = boxViewNode.getNextTwin();
                if (boxViewNode != null)
                {
                    startNode = (BoxView) boxViewNode.getFirstChild();
                }
            }
        }
        while (startNode != null);

        widths[0] = minWrapWidth;
        widths[1] = minWidth;
        // A float run that no cleared block follows still counts toward the max width.
        widths[2] = Math.max(maxWidth, maxFloat);
    }

    /**
     * Resets the min-max-widths to 0.
     * This is used in case the specific boxview is empty.
     * @param widths the width array
     * @param containerWidth the container width
     * @param widthMode calculation mode
     */
    private static void resetMinMaxWidth(int[] widths, int containerWidth, int widthMode)
    {
        widths[0] = 0;
        widths[1] = 0;
        widths[2] = 0;
    }

    /**
     * Computes the min-max widths for replaced content.
     * @param boxView the replaced element's view
     * @param widths the width array
     * @param containerWidth the container width
     * @param widthMode calculation mode
     */
    private static void computeReplacedElementWidth(BoxView boxView, int[] widths, int containerWidth, int widthMode)
    {
        // An auto width is replaced by a width derived from a pixel height, or by the intrinsic
        // width when the height is auto. For any other kind of height, the value resolved from the
        // width is kept.
        LengthProperty widthComputed = boxView.getWidthComputedValue();
        int value = widthComputed.resolveAbsolute(containerWidth);
        if (widthComputed.isAuto())
        {
            LengthProperty heightComputed = boxView.getHeightComputedValue();
            ReplacedElementFormatter formatter = (ReplacedElementFormatter) boxView.getFormatter();
            if (heightComputed.isPixel())
            {
                value = formatter.calculateWidthFromHeight(heightComputed.pixel);
            }
            if (heightComputed.isAuto())
            {
                value = formatter.getCoreIntrinsicWidth();
            }
        }
        // Replaced content cannot wrap, so all three widths are equal.
        widths[0] = value;
        widths[1] = value;
        widths[2] = value;
    }

    /**
     * Computes the min-max widths of inline content, including an inside list-item marker.
     * @param boxView       the inline boxview to investigate
     * @param widths        width int-array
     * @param containerWidth    container model width
     * @param widthMode     calculation mode
     */
    private static void computeInlineContentWidth(BoxView boxView, int[] widths, int containerWidth, int widthMode)
    {
        int markerWidth = 0;

        ListItemMarker listItem = boxView.getLocalListItem();
        if (listItem != null && listItem.isInsidePosition())
        {
            // The marker is laid out again only once the view's layout state is at least 1.
            // Otherwise its current width is used.
            if (boxView.getLayoutState() >= 1)
            {
                listItem.layout();
            }
            markerWidth = listItem.getWidth();
        }

        // The marker width seeds all three widths. Min and min wrapped are therefore at least the
        // marker width, and max starts from it.
        computeInlineChildrenWidth(widths, boxView, containerWidth, markerWidth, widthMode);
    }

    /**
     * traverses the inline children to calculate the min-max widths.
     * @param widths        width array
     * @param boxView       the parent inline boxview
     * @param containerWidth    container model width
     * @param initialWidth      the initial width value
     * @param widthMode     calculation mode
     */
    private static void computeInlineChildrenWidth(int[] widths, BoxView boxView, int containerWidth, int initialWidth, int widthMode)
    {
        boolean mnw = (widthMode & 1) > 0;
        boolean min = (widthMode & 2) > 0;
        boolean max = (widthMode & 4) > 0;

        // Min widths take the maximum over the children, since each child may end up on its own
        // line. Max widths add up, since on one line the children sit side by side. Example:
        // marker 10, children with max 40 and 60 and min 30 and 50 give max 110 and min 50.
        int minWrapWidth = initialWidth;
        int minWidth = initialWidth;
        int maxWidth = initialWidth;
        BoxView child;
        assert initialWidth >= 0;
        assert !boxView.isWidthPropagatingToSplittedBoxes() || !boxView.hasPreviousTwin();

        child = (BoxView) boxView.getFirstChild();
        do
        {
            while (child != null)
            {
                // Unlike the block case, a child with a previous twin is skipped whether or not
                // widths propagate to split boxes.
                if (!child.isAbsolutePositioned() && !child.hasPreviousTwin())
                {
                    child.computeMinMaxWidthInternal(widths, containerWidth, widthMode);
                    if (mnw)
                    {
                        minWrapWidth = Math.max(minWrapWidth, widths[0]);
                    }
                    if (min)
                    {
                        minWidth = Math.max(minWidth, widths[1]);
                    }
                    if (max)
                    {
                        maxWidth += widths[2];
                    }
                }
                child = (BoxView) child.getNextSibling();
            }
            if (boxView.isWidthPropagatingToSplittedBoxes())
            {
                // The walk over twins expects to start at the first twin. The parameter is
                // reassigned to each following twin in turn.
                boxView = (BoxView) boxView.getNextTwin();
                if (boxView != null)
                {
                    child = (BoxView) boxView.getFirstChild();
                }
            }
        }
        while (child != null);

        widths[0] = minWrapWidth;
        widths[1] = minWidth;
        widths[2] = maxWidth;
    }

    /**
     * Computes the min-max-widths of a text that is a container object.
     * @param boxView       the inline boxview
     * @param widths        dedicated width array
     * @param containerWidth    used for percentage LengthProperties or replaced elements.
     * @param widthMode     calculation mode
     */
    private static void computeTextWidth(BoxView boxView, int[] widths, int containerWidth, int widthMode)
    {
        boolean mnw = (widthMode & 1) > 0;

        // The min width is also computed when only the min wrapped width is wanted but breaking
        // inside the first word is not permitted. In that case the min wrapped width equals the
        // min width.
        if (((widthMode & 2) > 0) || (mnw && !boxView.getTextData().isPermitBreakInsideFirstWordInLine()))
        {
            widths[1] = widths[0] = computeTextMinWidth((InlineBoxView) boxView, containerWidth);
        }
        // When breaking inside a word is permitted, the min wrapped width is instead the width of
        // the widest single character.
        if (mnw && boxView.getTextData().isPermitBreakInsideFirstWordInLine())
        {
            widths[0] = computeMinWrappedWidth(boxView);
        }
        if ((widthMode & 4) > 0)
        {
            widths[2] = computeTextMaxWidth((InlineBoxView) boxView);
        }
    }

    /**
     * Computes the width of the widest single letter in the boxview's text content.
     * @param boxView the text view
     * @return the min-wrapped-width
     */
    private static final int computeMinWrappedWidth(BoxView boxView)
    {
        TextData textData = boxView.getTextData();
        FontData fontData = boxView.getFontData();

        // A negative cached value means "not yet computed". The result is stored in TextData, so
        // later calls skip the measuring.
        if (textData.getMinWrappedWidth() < 0)
        {
            // Calculate this by splitting into single letters
            ViewTextHelper.computeViewTextContent(boxView);

            textData.setMinWrappedWidth(0);
            assert ((InlineBoxView) boxView).getWrapContent();
            for (int i = textData.getFormatterTextContent().length() - 1; i >= 0; i--)
            {
                textData.setMinWrappedWidth(Math.max(textData.getMinWrappedWidth(), fontData.getStringWidth(textData.getFormatterTextContent().substring(i, i + 1))));
            }
        }

        return textData.getMinWrappedWidth();
    }

    /**
     * Computes the text's min width by finding the width of the widest word.
     * @param textView the text view
     * @param containerWidth the container-block's width for percentage LengthProperty values
     * @return the min width
     */
    private static final int computeTextMinWidth(InlineBoxView textView, int containerWidth)
    {
        TextData textData = textView.getTextData();
        FontData fontData = textView.getFontData();
        TextFormatter formatter = (TextFormatter) textView.getFormatter();

        // A negative cached min width means it has not been computed yet. It is reset to 0 before
        // the maximum is accumulated.
        if (textData.getMinWidth() < 0)
        {
            ViewTextHelper.computeViewTextContent(textView);
            textData.setMinWidth(0);
            switch (textView.getWhiteSpaceBehaviour())
            {
                case 365:
                    // measure each line separately
                    StringTokenizer tokenizer = new StringTokenizer(textData.getFormatterTextContent(), "\n\r\f", false);
                    boolean wrappable = formatter.isWrappable();
                    while (tokenizer.hasMoreElements())
                    {
                        textData.setMinWidth(Math.max(textData.getMinWidth(), formatter.measureWidth(tokenizer.nextToken(), wrappable)));
                    }
                    break;
                case 366:
                    // measure the whole text as a single line
                    textData.setMinWidth(formatter.measureWidth(textData.getFormatterTextContent(), formatter.isWrappable()));
                    break;
                default:
                    // break at every word boundary
                    BreakIterator iterator = textView.getViewRoot().getLineBreakIterator();
                    String formatterString = textData.getFormatterTextContent();
                    iterator.setText(formatterString);
                    int last = iterator.first();
                    int next = iterator.next();
                    while (next != BreakIterator.DONE)
                    {
                        // Each segment is trimmed so that the spaces after a word do not widen it.
                        // Example: the segments "foo " and "barbaz" yield the width of "barbaz".
                        textData.setMinWidth(Math.max(textData.getMinWidth(), fontData.getStringWidth(formatterString.substring(last, next).trim())));
                        last = next;
                        next = iterator.next();
                    }
                    break;
            }
        }
        return textData.getMinWidth();
    }

    /**
     * Computes the text's "narrow" max width.
     * For each text-line we retrieve the resulting width and track the maximum of all retrieved widths.
     * @param textView the text view
     * @return the max width
     */
    private static final int computeTextMaxWidth(InlineBoxView textView)
    {
        TextData textData = textView.getTextData();
        TextFormatter formatter = (TextFormatter) textView.getFormatter();

        // A non-negative cached max width is returned unchanged, though it is stored again.
        int max = textData.getMaxWidth();
        if (textData.getMaxWidth() < 0)
        {
            ViewTextHelper.computeViewTextContent(textView);
            boolean wrappable = formatter.isWrappable();
            // With preserved line breaks the max width is the widest line, and invisible
            // characters are cleaned per line. Otherwise the whole cleaned text is measured as one
            // line.
            if (textView.getPreserveLineBreaks())
            {
                StringTokenizer tokenizer = new StringTokenizer(textData.getFormatterTextContent(), "\n\r\f", false);
                max = 0;
                while (tokenizer.hasMoreTokens())
                {
                    // clean stripped string
                    String nextLine = ViewTextHelper.cleanInvisibleCharacters(tokenizer.nextToken(), textView.getViewRoot().isVisualiseSoftHyphen(), false);
                    int measuredWidth = formatter.measureWidth(nextLine, wrappable);
                    max = Math.max(max, measuredWidth);
                }
            }
            else
            {
                max = formatter.measureWidth(textData.getFormatterCleanedTextContent(), wrappable);
            }
        }
        textData.setMaxWidth(max);
        return max;
    }

    /**
     * Calculates min wrapped, min, and max width of the boxview's table.
     * This method investigates the table's internal grid structure.
     * @param boxView   the table or table row-group
     * @param widths    the width array
     * @param containerWidth    the container width
     * @param calcMode          the calculation mode flag
     */
    private static void computeTableMinMaxWidth(BoxView boxView, int[] widths, int containerWidth, int calcMode)
    {
        TableData tableData = boxView.getTableData();

        boolean mnw = (calcMode & 1) > 0;
        boolean min = (calcMode & 2) > 0;
        boolean max = (calcMode & 4) > 0;

        BoxView table = tableData.getMainView();
        computeTableMinWrappedMinMaxWidth(boxView, widths, mnw, min, max, containerWidth);


        // In case we have a pixel value it is the lower bound of the table's widths
        if (table.getWidthComputedValue().isPixel())
        {
            // The pixel width acts as a lower bound for each selected width. It is truncated to
            // int, so 200.7 raises a width of 150 to 200.
            float pixelWidth = table.getWidthComputedValue().getValue();
            if (mnw && widths[0] < pixelWidth)
            {
                widths[0] = (int) pixelWidth;
            }
            if (min && widths[1] < pixelWidth)
            {
                widths[1] = (int) pixelWidth;
            }
            if (max && widths[2] < pixelWidth)
            {
                widths[2] = (int) pixelWidth;
            }
        }
    }

    /**
     * Calculates all the modes for the specified view and container width.
     * @param boxView the table or table row-group
     * @param widths the width array
     * @param mnw whether to compute the min wrapped width
     * @param min whether to compute the min width
     * @param max whether to compute the max width
     * @param containerWidth the container width
     */
    public static void computeTableMinWrappedMinMaxWidth(BoxView boxView, int[] widths, boolean mnw, boolean min, boolean max, int containerWidth)
    {
        TableData tableData = boxView.getTableData();

        BoxView table = tableData.getMainView();

        // Whether the table counts as laid out decides if its cell matrix is rebuilt before the
        // columns are read.
        List columns = computeTableColumns(boxView, containerWidth, table.getLayoutState() >= 1);
        int columnCount = columns.size();
        // Border spacing is counted once before each column and once after the last. Example: 3
        // columns with spacing 2 add 8. Spacing that is not positive adds nothing.
        int widthSum = tableData.getBorderSpacingVertical() > 0 ? tableData.getBorderSpacingVertical() * (columnCount + 1) : 0;

        // All three slots start from the spacing sum, even the ones whose mode flag is not set.
        widths[0] = widthSum;
        widths[1] = widthSum;
        widths[2] = widthSum;
        for (int colNum = 0; colNum < columnCount; colNum++)
        {
            TableMatrix.Column column = (TableMatrix.Column) columns.get(colNum);

            if (mnw)
            {
                widths[0] += column.getMinWrappedWidth();
            }
            if (min)
            {
                widths[1] += column.getMinWidth();
            }
            if (max)
            {
                widths[2] += column.getMaxWidth();
            }
        }
        return;
    }

    /**
     * Retrieves a list of columns for the specified table.
     * @param boxView        the table
     * @param containerWidth the container-width
     * @param isLayouted     is the boxview already layouted?
     * @return the calculated columns
     */
    private static List computeTableColumns(BoxView boxView, int containerWidth, boolean isLayouted)
    {
        TableData tableData = boxView.getTableData();
        if (!isLayouted && tableData.getMainView().getLayoutState() < 1)
        {
        }
        else
        {
            // The matrix is rebuilt only when the caller reports the table as laid out or the main
            // view's layout state is at least 1. Otherwise the existing matrix is used.
            tableData.getMatrix().computeCellMatrix();
        }

        int columnCount = tableData.getMatrix().getColumnCount();
        List columns = new ArrayList(columnCount);
        tableData.getMatrix().adjustColumns(columns, columnCount);
        tableData.computeColumnWidths(containerWidth, columns, false);

        return columns;
    }
}
