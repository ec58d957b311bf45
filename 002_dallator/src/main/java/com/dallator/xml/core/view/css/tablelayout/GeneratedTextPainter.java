package com.dallator.xml.core.view.css.tablelayout;

import com.dallator.util.StringUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.decoration.DecorationSettings;
import com.dallator.xml.core.view.css.decoration.TextBlock;
import com.dallator.xml.core.view.css.traverse.NodeFilter2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Paints the generated text behind a box and the markers of its empty page break boxes.
 */
public final class GeneratedTextPainter {

    //===========================================================================================
    // Members
    //===========================================================================================

    /**
     * The default font for rendering generated text markers.
     */
    private static final Font defaultFont = new Font("Serif", Font.PLAIN, 20);

    /**
     * The text painted after the box. The two markers below are chosen by writing direction.
     */
    private static String fallbackText = StringUtils.PILCROW;
    private static String forwardMarker = StringUtils.codePointToString(8626);
    private static String backwardMarker = StringUtils.codePointToString(8627);


    private final BoxView box;

    /**
     * Used to avoid multiple initialization of the painting data.
     */
    private boolean initialized;

    private int textX;
    private int textTop;
    private int textBaseline;
    private int textSize;

    private boolean rightToLeft;
    private int anchorX;

    private AttributedString styledText;

    /**
     * This variable is set to a non-null value if the text block
     * is to be clipped by a box.
     */
    private Rectangle clipArea;

    /**
     * Controls the initialization of the list of boxes
     * needing a marker to be displayed.
     */
    private boolean collected;

    /**
     * The boxes below the current box which need a marker to be displayed.
     */
    private ArrayList<BoxView> collectedBoxes;

    /** Accepts empty inline page break boxes. */
    private ContentFilter contentFilter = new ContentFilter();

    //===========================================================================================
    // Constructors
    //===========================================================================================

    /**
     * Initializes a new <code>GeneratedTextPainter</code> object.
     */
    public GeneratedTextPainter(BoxView aBox) {
        box = aBox;
    }

    //===========================================================================================
    // Methods
    //===========================================================================================

    /**
     * Initializes the text data if it has not already been initialized.
     */
    private void prepare() {
        // Ignore calls after initialized.
        if ((!initialized)) {
            // The flag is set before any of the work, so a box that paints nothing is still not
            // checked again.
            initialized = true;


            // Only a box without a following twin paints the generated text.
            if (!box.hasNextTwin()) {

                ViewRoot view = box.getViewRoot();
                LineBox margins = box.getInlineData().getLineBox();

                InlineBoxView container = null;
                Rectangle paddingEdge = null;
                if (margins != null) {
                    // Uses the box inside any inline delegate fragments of the first item on the
                    // line.
                    BoxModel content = skipWrappers(margins.findFirstItem());
                    if (content != null) {
                        container = content.getComputedStyle3();
                        paddingEdge = content.getMarginRectangle();
                    }
                }

                // styledText is set only when all three are present. Otherwise nothing is painted.
                if (container != null && paddingEdge != null && margins != null) {
                    Font font = getFontFor(container, fallbackText);

                    styledText = new AttributedString(fallbackText);
                    styledText.addAttribute(TextAttribute.FONT, font);
                    styledText.addAttribute(TextAttribute.FOREGROUND, getTextColor(container));

                    CaretRange boundaryRange = createBoundaryRange();
                    view.getStyleRangeManager().applyStyleRanges(styledText, box, boundaryRange);

                    boolean reversed = isRightToLeft(box);
                    if (reversed) {
                        // In right-to-left text the fallback text ends one pixel left of the
                        // margin edge. In edit mode it is moved right by the text box width plus
                        // 1.
                        textX = paddingEdge.x - 1
                                - measureTextWidth(fallbackText, font) + getExtraWidth(container, paddingEdge);
                        rightToLeft = true;
                        anchorX = paddingEdge.x;
                    } else {
                        // In left-to-right text the text starts one pixel past the right margin
                        // edge, less the edit-mode extra width.
                        textX = paddingEdge.x + paddingEdge.width + 1 - getExtraWidth(container, paddingEdge);
                        rightToLeft = false;
                        anchorX = paddingEdge.x + paddingEdge.width;
                    }
                    // If the container is an empty page-break box, its marker will also be
                    // painted. The text is moved by the width of the marker so the two do not
                    // overlap.
                    if (contentFilter.accepts(container)) {
                        // Make room for the marker.
                        String text = reversed ? backwardMarker : forwardMarker;
                        font = getFontFor(container, text);
                        int textWidth = measureTextWidth(text, font);
                        if (reversed) {
                            textX -= textWidth;
                        } else {
                            textX += textWidth;
                        }
                    }
                    textTop = margins.getContentY() + margins.getBaseline2();
                    textBaseline = margins.getContentY();
                    textSize = margins.getBottom();

                    // Clip the text to the padding area of an enclosing table cell or caption.
                    BoxView ancestorWithWidth = findTableAncestor(box);
                    if (ancestorWithWidth != null) {
                        // Clips to the padding rectangle of the nearest cell or caption, so the
                        // text cannot spill outside it.
                        clipArea = ((BoxView)ancestorWithWidth).getPaddingRectangle();
                    } else {
                        clipArea = null;
                    }
                }
            }
        }
    }

    /**
     * Skips inline delegate fragments and returns the box they wrap.
     *
     * @param box  the box to start with.
     * @return  the contained box or the box itself if it is not a wrapper.
     */

    private BoxModel skipWrappers(BoxModel box) {
        while (box instanceof InlineDelegateFragment) {
            box = ((InlineDelegateFragment) box).getSubFragment();
        }

        return box;
    }

    /**
     * Returns the extra width for a text box in edit mode, otherwise 0.
     *
     * @param container a box displaying a text fragment.
     * @param aBounds the bounding box of the box.
     */
    private int getExtraWidth(InlineBoxView container, Rectangle aBounds) {
        // The extra width is the box width plus 1, but only for a text or generated-text box in
        // edit mode.
        return container != null && (container.isContentText() || container.isContentGeneratedText()) && container.isInEditMode()
                ? aBounds.width + 1 : 0;
    }

    /**
     * Collects the boxes accepted by the content filter, once.
     */
    private void collectBoxes() {
        if (!collected) {
            collected = true;
            // Collects once. Boxes added later are not picked up, because the collected flag stays
            // set.
            collectedBoxes = (ArrayList)box.getViewRoot().getBoxViewCollector()
                    .collect(box, false, false, contentFilter, null, false);
        }
    }

    /**
     * Paints the generated text and the markers of the collected boxes.
     */
     public void paint2(Graphics2D anAwtGraphics) {
        prepare();
        if (styledText != null) {

            java.awt.Shape bounds = null;
            boolean clipped = false;

            // The current clip is saved before being narrowed, so it can be restored after the
            // text block is painted.
            if (clipArea != null) {
                // Clip the output to the given rectangle.
                bounds = anAwtGraphics.getClip();
                clipped = true;
                anAwtGraphics.clipRect(clipArea.x, clipArea.y, clipArea.width, clipArea.height);
            }
            TextBlock layout = createTextObject();
            layout.paint(anAwtGraphics);

            // If the clip was not narrowed, it is not reset.
            if (clipped) {
                anAwtGraphics.setClip(bounds);
            }
        }

        // Paint the text markers.
        collectBoxes();
        if (collectedBoxes != null) {
            int count = collectedBoxes.size();
            ViewRoot view = box.getViewRoot();
            DecorationSettings toolkit = view.getTextToolkit();
            for (int i = 0; i < count; i++) {
                InlineBoxView container = (InlineBoxView)collectedBoxes.get(i);
                boolean reversed = isRightToLeft(container);
                String text = reversed ? backwardMarker : forwardMarker;
                Font font = getFontFor(container, text);
                AttributedString str = new AttributedString(text);
                str.addAttribute(TextAttribute.FONT, font);
                str.addAttribute(TextAttribute.FOREGROUND, getTextColor(container));

                view.getStyleRangeManager().applyStyleRanges(str, container, null);

                int x = container.getX();
                if (reversed) {
                    // In right-to-left text the marker is moved left by its own width, so that it
                    // ends at the container's x.
                    x -= measureTextWidth(text, font);
                }
                TextBlock textBlock = toolkit.createTextBlock();
                textBlock.setText(str.getIterator());
                textBlock.setX(x);
                textBlock.setY(container.getY() + container.getBaseline());
                textBlock.setFontRenderContext(view.getPaintFontRenderContext());
                LineBox linebox = container.getMargins();
                textBlock.setLineTop(linebox.getContentY());
                textBlock.setLineBottom(linebox.getBottom());
				textBlock.paint(anAwtGraphics);
            }
        }
    }
    
    /**
     * Returns null until prepare has produced styled text.
     */
    public TextBlock createTextObject() {
        if (styledText != null) {
            ViewRoot view = box.getViewRoot();
            DecorationSettings toolkit = view.getTextToolkit();
            TextBlock textBlock = toolkit.createTextBlock();
            textBlock.setText(styledText.getIterator());
            textBlock.setFontRenderContext(view.getPaintFontRenderContext());
            textBlock.setX(textX);
            textBlock.setY(textTop);
            textBlock.setLineTop(textBaseline);
            textBlock.setLineBottom(textSize);
            // Clips and hides the border, padding, margin and decoration on the anchor side, so
            // the text looks attached to the box edge.
            if (rightToLeft) {
                textBlock.setRightEdge(anchorX);
                textBlock.setClipRight(true);
                textBlock.setHideRightBorder(true);
                textBlock.setHideRightPadding(true);
                textBlock.setHideRightMargin(true);
                textBlock.setHideRightDecoration(true);
            } else {
                textBlock.setLeftEdge(anchorX);
                textBlock.setClipLeft(true);
                textBlock.setHideLeftBorder(true);
                textBlock.setHideLeftPadding(true);
                textBlock.setHideLeftMargin(true);
                textBlock.setHideLeftDecoration(true);
            }
            return textBlock;
        }
        return null;
    }
    
    
    /**
     * Creates a caret range describing the data represented by this
     * text painter.
     * This method uses the node if the box has one; for an anonymous box
     * the range is taken from the surrounding boundary points.
     *
     * @return a new caret range, or <code>null</code>
     */
    private CaretRange createBoundaryRange() {
        Node node = box.getNode();
        if (node != null) {
            CaretRange range = new CaretRange();
            range.setNode(node);
            return range;
        } else if (box.isAnonymous()) {
            // Extract the boundary information from the surrounding boxes.
            BoundaryPoint start = box.getEndBoundaryPoint();
            if (start != null) {
                BoundaryPoint end = findNextBoundary();
                // The range is used only if the next boundary comes strictly after the start.
                // Otherwise the parent point is used as the end.
                if (end != null && end.compareTo(start) > 0) {
                    return new CaretRange(start, end);
                } else {
                    BoundaryPoint parent = start.getParentPoint();
                    if (parent != null) {
                        return new CaretRange(start, parent);
                    }
                }
            }
        }
        // Returns null for a box that has neither a node nor an anonymous flag, or whose
        // boundaries could not be found.
        return null;
    }

    /**
     * Finds the boundary point following the box.
     *
     * @return a boundary point at the next position or <code>null</code> if none could be found.
     */
    private BoundaryPoint findNextBoundary() {
        // Uses the start of the next sibling, or the surrounding point of the parent if there is
        // no sibling.
        BoxView sibling = (BoxView)box.getNextSibling();
        if (sibling != null) {
            return sibling.getStartBoundaryPoint();
        } else {
            BoxView parent = (BoxView)box.getParent();
            return parent != null ? parent.getSurroundingBoundaryPoint(false) : null;
        }
    }

    /**
     * Retrieves the effective color from the source text if it exists.
     * Use the override color if defined or fall back to black, if neither is specified.
     *
     * @param box a box to use for inspection.
     * @return the text color.
     */
    private Color getTextColor(BoxView box) {
        if (box.isContentText()) {
            return box.getTextData().getEffectiveColor();
        } else {
            java.awt.Color color = box.getViewRoot().getOverrideColor();
            if (color != null) {
                return color;
            } else {
                return Color.BLACK;
            }
        }
    }

    /**
     * Finds an appropriate font to display the given text.
     */
    private Font getFontFor(BoxView box, String text) {
        if (box != null) {
            Font font = box.getFont();
            if (font != null) {
                // canDisplayUpTo returns -1 when the font can show every character of the text.
                if (font.canDisplayUpTo(text) == -1) {
                    return font;
                } else {
                    // Keeps the style and size of the box font, but uses the default face for
                    // glyphs the box font lacks.
                    return defaultFont.deriveFont(font.getStyle(), font.getSize2D());
                }
            }
        }
        return defaultFont;
    }
    
    /**
     * @return the width of the text using the specified font.
     */
    private int measureTextWidth(String text, Font font) {
        // The width is rounded to the nearest pixel using the view root's font render context.
        return (int) Math.round(font.getStringBounds(text, box.getViewRoot().getFontRenderContext())
                .getWidth());
    }

    private boolean isRightToLeft(BoxView aBox) {
        return aBox != null && !aBox.isLeftToRightDirection();
    }


    /**
     * Returns the nearest table cell or caption box, starting with the given box.
     */
    private BoxView findTableAncestor(BoxView aStart) {
        BoxView ancestor = aStart;
        while (ancestor != null) {
            // The start box itself counts, so a cell or caption returns itself.
            if (ancestor.isTableCell() || ancestor.isTableCaption()) {
                return ancestor;
            } else {
                ancestor = (BoxView)ancestor.getParent();
            }
        }
        return null;
    }

    /**
     * Accepts inline boxes whose node has no children and which are page breaks.
     */
    final class ContentFilter implements NodeFilter2 {

        @Override
        public boolean accepts(BoxView aTranslator) {
            Node node = aTranslator.getNode();
            InlineBoxView filtered = null;

            // Only a node with no children is accepted. Anonymous boxes with no node are always
            // rejected.
            if (node != null
                && !node.hasChildNodes()) {
                if (aTranslator instanceof InlineBoxView) {
                    filtered = (InlineBoxView)aTranslator;
                    return filtered.isPageBreak();
                }

            }

            return false;
        }

    }
    
}
