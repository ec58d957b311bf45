/*
 * Builds a description of one page for script code: the page's margin, border, padding and content
 * rectangles, five page-level rectangles (trim, bleed, media, crop, art) and a table of
 * descriptions for the boxes placed in the page margins. All rectangles are computed once in the
 * constructor, each with the container and RectangleType.MARGIN as reference arguments, and kept
 * in final fields. Margin boxes are found by walking the container's children, turning each
 * page-margin child into a BoxDescription through the supplied Layout and filing it in
 * MarginBoxData under its margin type. The rect getters pass a stored rectangle through scaleRect
 * with the parsed length unit on each call.
 */
package com.dallator.xml.core.javascript.objects.ro;

import com.dallator.xml.core.bom.script.JsToString;
import com.dallator.xml.core.bom.script.annotations.ReturnUndefinedForNull;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;

import java.util.Collections;

/**
 * The fields fall into two groups: five page-level rectangles that are final after construction,
 * and one MarginBoxData instance created with the object and filled while the constructor runs.
 * The Layout argument is used only during construction and is not kept in a field.
 */
@JsToString
public class PageDescription extends AbstractDescription
//---------------------------------------------------------------------------------------------------------------------
{

    /**
     * Margin box data
     */
    @ReturnUndefinedForNull
    public static class MarginBoxData
    //-----------------------------------------------------------------------------------------------------------------
    {

        /**
         * One slot per margin type handled by the constructor's switch, named after that type
         * without its prefix: AT_BOTTOM_LEFT_CORNER fills bottomLeftCorner, AT_TOP fills top, and
         * so on. Every slot starts null and stays null when the page has no margin box of that
         * type or when Layout returns no description for it.
         */
        private BoxDescription        bottom            = null;

        private BoxDescription        bottomCenter      = null;

        private BoxDescription        bottomLeft        = null;

        private BoxDescription        bottomLeftCorner  = null;

        private BoxDescription        bottomRight       = null;

        private BoxDescription        bottomRightCorner = null;

        private BoxDescription        leftBottom        = null;

        private BoxDescription        leftMiddle        = null;

        private BoxDescription        leftTop           = null;

        private BoxDescription        rightBottom       = null;

        private BoxDescription        rightMiddle       = null;

        private BoxDescription        rightTop          = null;

        private BoxDescription        top               = null;

        private BoxDescription        topCenter         = null;

        private BoxDescription        topLeft           = null;

        private BoxDescription        topLeftCorner     = null;

        private BoxDescription        topRight          = null;

        private BoxDescription        topRightCorner    = null;

        /**
         * Filled from RO_AT_BUBBLE_AREA, the one margin type in the switch without the AT_ prefix;
         * otherwise it is handled like the other slots.
         */
        private BoxDescription        bubbleArea        = null;

        /**
         * The getters return the stored reference as is, null for any slot the constructor did not
         * fill.
         */
        public BoxDescription getBottom()
        //-------------------------------------------------------------------------------------------------------------
        {
            return bottom;
        }

        /**
         * The setters overwrite their slot unconditionally. The constructor calls one setter per
         * page-margin child, so when two children share a type, the one later in sibling order
         * wins.
         */
        public void setBottom(BoxDescription bottom)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.bottom = bottom;
        }

        public BoxDescription getBottomCenter()
        //-------------------------------------------------------------------------------------------------------------
        {
            return bottomCenter;
        }

        public void setBottomCenter(BoxDescription bottomCenter)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.bottomCenter = bottomCenter;
        }

        public BoxDescription getBottomLeft()
        //-------------------------------------------------------------------------------------------------------------
        {
            return bottomLeft;
        }

        public void setBottomLeft(BoxDescription bottomLeft)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.bottomLeft = bottomLeft;
        }

        public BoxDescription getBottomLeftCorner()
        //-------------------------------------------------------------------------------------------------------------
        {
            return bottomLeftCorner;
        }

        public void setBottomLeftCorner(BoxDescription bottomLeftCorner)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.bottomLeftCorner = bottomLeftCorner;
        }

        public BoxDescription getBottomRight()
        //-------------------------------------------------------------------------------------------------------------
        {
            return bottomRight;
        }

        public void setBottomRight(BoxDescription bottomRight)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.bottomRight = bottomRight;
        }

        public BoxDescription getBottomRightCorner()
        //-------------------------------------------------------------------------------------------------------------
        {
            return bottomRightCorner;
        }

        public void setBottomRightCorner(BoxDescription bottomRightCorner)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.bottomRightCorner = bottomRightCorner;
        }

        public BoxDescription getLeftBottom()
        //-------------------------------------------------------------------------------------------------------------
        {
            return leftBottom;
        }

        public void setLeftBottom(BoxDescription leftBottom)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.leftBottom = leftBottom;
        }

        public BoxDescription getLeftMiddle()
        //-------------------------------------------------------------------------------------------------------------
        {
            return leftMiddle;
        }

        public void setLeftMiddle(BoxDescription leftMiddle)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.leftMiddle = leftMiddle;
        }

        public BoxDescription getLeftTop()
        //-------------------------------------------------------------------------------------------------------------
        {
            return leftTop;
        }

        public void setLeftTop(BoxDescription leftTop)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.leftTop = leftTop;
        }

        public BoxDescription getRightBottom()
        //-------------------------------------------------------------------------------------------------------------
        {
            return rightBottom;
        }

        public void setRightBottom(BoxDescription rightBottom)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.rightBottom = rightBottom;
        }

        public BoxDescription getRightMiddle()
        //-------------------------------------------------------------------------------------------------------------
        {
            return rightMiddle;
        }

        public void setRightMiddle(BoxDescription rightMiddle)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.rightMiddle = rightMiddle;
        }

        public BoxDescription getRightTop()
        //-------------------------------------------------------------------------------------------------------------
        {
            return rightTop;
        }

        public void setRightTop(BoxDescription rightTop)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.rightTop = rightTop;
        }

        public BoxDescription getTop()
        //-------------------------------------------------------------------------------------------------------------
        {
            return top;
        }

        public void setTop(BoxDescription top)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.top = top;
        }

        public BoxDescription getTopCenter()
        //-------------------------------------------------------------------------------------------------------------
        {
            return topCenter;
        }

        public void setTopCenter(BoxDescription topCenter)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.topCenter = topCenter;
        }

        public BoxDescription getTopLeft()
        //-------------------------------------------------------------------------------------------------------------
        {
            return topLeft;
        }

        public void setTopLeft(BoxDescription topLeft)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.topLeft = topLeft;
        }

        public BoxDescription getTopLeftCorner()
        //-------------------------------------------------------------------------------------------------------------
        {
            return topLeftCorner;
        }

        public void setTopLeftCorner(BoxDescription topLeftCorner)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.topLeftCorner = topLeftCorner;
        }

        public BoxDescription getTopRight()
        //-------------------------------------------------------------------------------------------------------------
        {
            return topRight;
        }

        public void setTopRight(BoxDescription topRight)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.topRight = topRight;
        }

        public BoxDescription getTopRightCorner()
        //-------------------------------------------------------------------------------------------------------------
        {
            return topRightCorner;
        }

        public void setTopRightCorner(BoxDescription topRightCorner)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.topRightCorner = topRightCorner;
        }

        public BoxDescription getBubbleArea()
        //-------------------------------------------------------------------------------------------------------------
        {
            return bubbleArea;
        }

        public void setBubbleArea(BoxDescription bubbleArea)
        //-------------------------------------------------------------------------------------------------------------
        {
            this.bubbleArea = bubbleArea;
        }
    }

    /**
     * Set once per instance. For a page box it comes from the page's trim area; otherwise it is
     * built from the container's own rectangle, and bleedRect and mediaRect point to this same
     * object.
     */
    private final HTMLElementImpl.DOMRect trimRect;

    /**
     * The page's bleed area for page boxes, else the same object as trimRect.
     */
    private final HTMLElementImpl.DOMRect bleedRect;

    /**
     * Taken from getPageArea2() for page boxes, else the same object as trimRect.
     */
    private final HTMLElementImpl.DOMRect mediaRect;

    /**
     * Taken from getCropOrTrimArea() for page boxes; null for any other container.
     */
    private final HTMLElementImpl.DOMRect cropRect;

    /**
     * Taken from getArtArea() for page boxes; null for any other container.
     */
    private final HTMLElementImpl.DOMRect artRect;

    /**
     * Created with the object, so getMarginBoxDescriptions never returns null, even for a non-page
     * container whose slots all stay empty.
     */
    private final MarginBoxData           marginBoxes = new MarginBoxData();

    /**
     * The container's box rectangles must go to the superclass first, as Java requires; only after
     * that are the page-level rectangles and margin boxes set. The layout is called once per
     * page-margin child of a page container, so it must be non-null in that case.
     */
    public PageDescription(Container2 container, Layout layout)
    //-----------------------------------------------------------------------------------------------------------------
    {
        // The four box rectangles are computed from the container with its MARGIN rectangle as
        // reference, and the same set of four is passed twice, in the same order.
        super(container,
              relativeDomRect(container, RectangleType.MARGIN, container, RectangleType.MARGIN),
              relativeDomRect(container, RectangleType.BORDER, container, RectangleType.MARGIN),
              relativeDomRect(container, RectangleType.PADDING, container, RectangleType.MARGIN),
              relativeDomRect(container, RectangleType.CONTENT, container, RectangleType.MARGIN),
              relativeDomRect(container, RectangleType.MARGIN, container, RectangleType.MARGIN),
              relativeDomRect(container, RectangleType.BORDER, container, RectangleType.MARGIN),
              relativeDomRect(container, RectangleType.PADDING, container, RectangleType.MARGIN),
              relativeDomRect(container, RectangleType.CONTENT, container, RectangleType.MARGIN));

        // Only a non-null container that reports isPage2() gets page areas and margin boxes; every
        // other container takes the else branch.
        if (container != null && container.isPage2()) {
            // These casts rely on isPage2() being true only for PageBox instances; any other class
            // throws ClassCastException here. Each area is converted with the container's MARGIN
            // rectangle as reference, matching the box rectangles passed above.
            trimRect = toDomRect(((PageBox)container).getTrimArea(), container, RectangleType.MARGIN);
            bleedRect = toDomRect(((PageBox)container).getBleedArea(), container, RectangleType.MARGIN);
            mediaRect = toDomRect(((PageBox)container).getPageArea2(), container, RectangleType.MARGIN);
            cropRect = toDomRect(((PageBox)container).getCropOrTrimArea(), container, RectangleType.MARGIN);
            artRect = toDomRect(((PageBox)container).getArtArea(), container, RectangleType.MARGIN);

            // Walks the container's direct children in sibling order, from getFirstChild() until
            // getNextSibling() returns null; grandchildren are not visited.
            LayoutBox child = container.getFirstChild();
            while (child != null) {
                // Children that are not page margins are skipped, and the cast to PageMarginBox
                // below relies on this test.
                if (child.isPageMargin()) {
                    // Each margin child is described on its own, wrapped in a one-element list,
                    // with this page passed along and false as the last argument; only the first
                    // element of the returned array is used.
                    BoxDescription[] descriptions = layout.createBoxDescriptions(Collections.singletonList(child), this, false);
                    // A null or empty result leaves the matching slot untouched, so it stays null
                    // unless an earlier sibling of the same type filled it.
                    if (descriptions != null && descriptions.length > 0) {
                        BoxDescription desc = descriptions[0];
                        // Maps each margin type to the slot of the same name; for example, a child
                        // of type AT_TOP_LEFT_CORNER yields a description stored through
                        // setTopLeftCorner, and getTopLeftCorner then returns it.
                        switch (((PageMarginBox)child).getPageMarginType()) {
                        case AT_BOTTOM:
                            marginBoxes.setBottom(desc);
                            break;
                        case AT_BOTTOM_CENTER:
                            marginBoxes.setBottomCenter(desc);
                            break;
                        case AT_BOTTOM_LEFT:
                            marginBoxes.setBottomLeft(desc);
                            break;
                        case AT_BOTTOM_LEFT_CORNER:
                            marginBoxes.setBottomLeftCorner(desc);
                            break;
                        case AT_BOTTOM_RIGHT:
                            marginBoxes.setBottomRight(desc);
                            break;
                        case AT_BOTTOM_RIGHT_CORNER:
                            marginBoxes.setBottomRightCorner(desc);
                            break;
                        case AT_LEFT_BOTTOM:
                            marginBoxes.setLeftBottom(desc);
                            break;
                        case AT_LEFT_MIDDLE:
                            marginBoxes.setLeftMiddle(desc);
                            break;
                        case AT_LEFT_TOP:
                            marginBoxes.setLeftTop(desc);
                            break;
                        case AT_RIGHT_BOTTOM:
                            marginBoxes.setRightBottom(desc);
                            break;
                        case AT_RIGHT_MIDDLE:
                            marginBoxes.setRightMiddle(desc);
                            break;
                        case AT_RIGHT_TOP:
                            marginBoxes.setRightTop(desc);
                            break;
                        case AT_TOP:
                            marginBoxes.setTop(desc);
                            break;
                        case AT_TOP_CENTER:
                            marginBoxes.setTopCenter(desc);
                            break;
                        case AT_TOP_LEFT:
                            marginBoxes.setTopLeft(desc);
                            break;
                        case AT_TOP_LEFT_CORNER:
                            marginBoxes.setTopLeftCorner(desc);
                            break;
                        case AT_TOP_RIGHT:
                            marginBoxes.setTopRight(desc);
                            break;
                        case AT_TOP_RIGHT_CORNER:
                            marginBoxes.setTopRightCorner(desc);
                            break;
                        case RO_AT_BUBBLE_AREA:
                            marginBoxes.setBubbleArea(desc);
                            break;
                        // Any other margin type is dropped: its description has been created but
                        // is not stored.
                        default:
                            break;
                        }
                    }
                }
                // Advances to the next sibling whether or not the current child was stored.
                child = child.getNextSibling();
            }
        } else {
            // A non-page container uses its own rectangle as the trim, bleed and media rect, and
            // the margin box table keeps all its slots null.
            trimRect = toDomRect(container.getRectangle(), container, RectangleType.MARGIN);
            // Bleed and media share the trimRect object rather than getting copies of it.
            bleedRect = trimRect;
            mediaRect = trimRect;
            // No crop or art area is set outside a page box, so getCropRect and getArtRect hand a
            // null rectangle to scaleRect for such a container.
            cropRect = null;
            artRect = null;
        }
    }

    /**
     * Each rect getter parses lengthUnit and passes the result, with the stored rectangle, to
     * scaleRect on every call; the stored field itself is final and never reassigned.
     */
    public HTMLElementImpl.DOMRect getTrimRect(String lengthUnit)
    //-----------------------------------------------------------------------------------------------------------------
    {
        return scaleRect(parseLengthUnit(lengthUnit), trimRect);
    }

    /**
     * Same steps as getTrimRect, applied to the bleed rectangle.
     */
    public HTMLElementImpl.DOMRect getBleedRect(String lengthUnit)
    //-----------------------------------------------------------------------------------------------------------------
    {
        return scaleRect(parseLengthUnit(lengthUnit), bleedRect);
    }

    /**
     * Same steps as getTrimRect, applied to the media rectangle.
     */
    public HTMLElementImpl.DOMRect getMediaRect(String lengthUnit)
    //-----------------------------------------------------------------------------------------------------------------
    {
        return scaleRect(parseLengthUnit(lengthUnit), mediaRect);
    }

    public HTMLElementImpl.DOMRect getCropRect(String lengthUnit)
    //-----------------------------------------------------------------------------------------------------------------
    {
        return scaleRect(parseLengthUnit(lengthUnit), cropRect);
    }

    public HTMLElementImpl.DOMRect getArtRect(String lengthUnit)
    //-----------------------------------------------------------------------------------------------------------------
    {
        return scaleRect(parseLengthUnit(lengthUnit), artRect);
    }

    /**
     * Returns the live table, not a copy; its setters are public, so changes made through it are
     * seen by every later call.
     */
    public MarginBoxData getMarginBoxDescriptions()
    //-----------------------------------------------------------------------------------------------------------------
    {
        return marginBoxes;
    }
}
