/*
 * Describes one comment annotation that spans from a start box to an end box, taking its marker
 * text and type from the -ro-comment-start or -ro-comment-end computed style property.
 * createComment builds the layer from the start box, and setEndElement then stores the end box and
 * only then creates the comment style, so the end box must be known before the style exists. The
 * static helpers read the same properties without building a layer, and the start property takes
 * precedence over the end one.
 */
package com.dallator.pdfreactor.graphics;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.util.CommentStyle;
import com.dallator.xml.core.util.StyleContext;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;

import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.List;

/**
 * This class summarize information about commenting
 */
public class CommentLayer extends PdfCommentAnnotation {
    private static final String startKeyword = "start", endKeyword = "end";

    public static final String COMMENT_START_PROPERTY = "-ro-comment-start";
    public static final String COMMENT_END_PROPERTY = "-ro-comment-end";
    /**
     * Used as the end marker or the type when the property gives only one value or no usable
     * second identifier.
     */
    public static final String GENERIC_COMMENT = "ro-generic-comment";

    /**
     * Intialize the collection of the annotation's rectangles
     */
    private final List<Rectangle> rectangles = new LinkedList<Rectangle>();

    /**
     * Start marker's content
     */
    private String startMarker;
    /**
     * Whether the marker was read from the start or the end property
     */
    private String markerPosition;
    /**
     * End marker's content
     */
    private String endMarker;

    /**
     * Boxes where the comment starts and ends
     */
    private InlineBoxView startElement, endElement;

    /**
     * Initialize a comment annotation
     *
     */
    protected CommentLayer(String name, BoxView startBox, StyleContext style, CommentStyle commentStyle) {
        // The superclass gets a null comment style here; setEndElement supplies the real one
        // later.
        super(startBox, style, null);
        // Read the marker from the start property, else from the end property
        CSSValueImpl value = (CSSValueImpl) startBox.getComputedStyle().getPropertyCSSValue(COMMENT_START_PROPERTY);
        // The start property wins when both are set. markerPosition becomes "start" only when the
        // start property is the source, "end" when only the end property is present, and it stays
        // null when neither is set.
        if (value == null) {
            value = (CSSValueImpl) startBox.getComputedStyle().getPropertyCSSValue(COMMENT_END_PROPERTY);
        } else markerPosition = startKeyword;

        if (value != null) {
            if (markerPosition == null) markerPosition = endKeyword;
            // A list of two or more values is split: the first item is the start marker, the
            // second is the end marker, and any further items are ignored. A single value gives
            // its whole string as the start marker and the generic comment as the end marker. With
            // neither property set, both markers stay null.
            if (value.isValueList() && value.getLength() > 1) {
                startMarker = ((CSSValueImpl) value.item(0)).getStringValue();
                endMarker = ((CSSValueImpl) value.item(1)).getStringValue();
            } else {
                startMarker = value.getStringValue();
                endMarker = GENERIC_COMMENT;
            }
        }
    }

    public static CommentLayer createComment(String name, BoxView startBox, BoxView endBox, StyleContext style) {
        // An empty name or a missing start box yields null instead of a layer. The start box must
        // be an InlineBoxView, or the cast throws.
        if (StringUtils.isEmpty((CharSequence) name) || startBox == null) return null;
        CommentLayer layer = new CommentLayer(name, startBox, style, null);
        layer.startElement = (InlineBoxView) startBox;
        // This must follow construction because it builds the comment style from the end box and
        // the layer's context.
        layer.setEndElement(endBox);
        return layer;
    }

    @Override
    protected void setCommentStyle(CommentStyle commentStyle) {
        super.setCommentStyle(commentStyle);
    }

    /**
     * Get the start marker's content
     */
    public String getStartMarker() {
        return startMarker;
    }

    /**
     * Get the list of rectangles
     */
    public List<Rectangle> getRectangles() {
        return rectangles;
    }

    /**
     * Get the element where the annotation is attached
     */
    public InlineBoxView getStartElement() {
        return startElement;
    }

    /**
     * Get the element where the annotation ends
     */
    public InlineBoxView getEndElement() {
        return endElement;
    }

    /**
     * Get the position of the marker (start|end)
     */
    public String getMarkerPosition() {
        return markerPosition;
    }

    /**
     * Get the end marker's content
     */
    public String getEndMarker() {
        return endMarker;
    }

    /**
     * Set the startElementt
     */
    public void setStartElement(BoxView startBox) {
        this.startElement = (InlineBoxView) startBox;
    }

    /**
     * Set the endElement
     */
    public void setEndElement(BoxView endBox) {
        // Each call replaces the comment style with one newly created for this end box.
        this.endElement = (InlineBoxView) endBox;
        // After ending the annotation can create it
        setCommentStyle(PdfCommentAnnotation.create(endBox, getContext()));
    }

    public static boolean hasStartComment(BoxView box) {
        CSSValueImpl value = (CSSValueImpl) box.getComputedStyle().getPropertyCSSValue(COMMENT_START_PROPERTY);
        // A property that is present but holds an empty string still counts as absent.
        return value != null && !StringUtils.isEmpty((CharSequence) value.getStringValue());
    }

    public static boolean hasEndComment(BoxView box) {
        CSSValueImpl value = (CSSValueImpl) box.getComputedStyle().getPropertyCSSValue(COMMENT_END_PROPERTY);
        return value != null && !StringUtils.isEmpty((CharSequence) value.getStringValue());
    }

    public static String getCommentStart(BoxView box) {
        CSSValueImpl value = (CSSValueImpl) box.getComputedStyle().getPropertyCSSValue(COMMENT_START_PROPERTY);
        if (value == null) {
            value = (CSSValueImpl) box.getComputedStyle().getPropertyCSSValue(COMMENT_END_PROPERTY);
        }
        if (value != null) {
            String start = null;
            // For a list, the first item is returned even when the list has only one element;
            // otherwise the whole value's string is returned.
            if (value.isValueList()) {
                start = ((CSSValueImpl) value.item(0)).getStringValue();
            } else {
                start = value.getStringValue();
            }
            return start;
        }
        return null;
    }

    public static String getCommentType(BoxView box) {
        CSSValueImpl value = (CSSValueImpl) box.getComputedStyle().getPropertyCSSValue(COMMENT_START_PROPERTY);
        if (value == null) {
            value = (CSSValueImpl) box.getComputedStyle().getPropertyCSSValue(COMMENT_END_PROPERTY);
        }
        String type = GENERIC_COMMENT;
        // The type comes only from a second list item that is an identifier with non-empty text.
        // For example, a list whose second item is the identifier note yields note, while a string
        // second item yields the generic comment.
        if (value != null && value.isValueList() && value.getLength() > 1) {
            CSSValueImpl typeValue = (CSSValueImpl) value.item(1);
            if (typeValue.isIdentifier()) {
                type = typeValue.getStringValue();
                if (StringUtils.isEmpty((CharSequence) type)) {
                    type = GENERIC_COMMENT;
                }
            }
        }
        return type;
    }
}
