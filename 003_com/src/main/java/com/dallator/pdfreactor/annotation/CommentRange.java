/*
 * Builds a comment range from layout boxes whose CSS carries a comment start or end marker
 * property. The constructor reads the marker of the start box, checking the start property before
 * the end property, and takes a uid and kind from it, falling back to the preferred uid and
 * GENERIC_COMMENT. create then sets the start node and, when given, the end node. Setting the end
 * node resolves the comment style, finds the first inline box from each end, and may extract the
 * text of a configured ancestor. The static readers give the same marker data without building a
 * range.
 */
package com.dallator.pdfreactor.annotation;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.util.dom.DomRange;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.TextExtractor;
import com.dallator.xml.core.color.ColorContext;
import com.dallator.xml.core.util.CommentStyle;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.comments.CommentConfig;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.page.PageBox;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Represents a range annotation in a PDF document.
 */
public class CommentRange extends CommentAnnotation {

    /**
     * Represents a mark to signal start of a range annotation
     */
    private static final String START_MARK = "start";

    /**
     * Represents a mark to signal end of a range annotation
     */
    private static final String END_MARK = "end";

    /**
     * Represents a generic comment marker.
     */
    public static final String GENERIC_COMMENT = "-ro-generic-comment";

    private final List<FloatRect> comments = new LinkedList<>();

    private final String uid;
    private final String position2; // "start", "end" or null
    private final String kind;

    private LayoutBox startNode;
    private LayoutBox endNode;
    private LayoutBox parentNode;

    private InlineTextBox startComment;
    private InlineTextBox endComment;
    /** The text of the ancestor that the comment configuration selects around the end node. */
    private String rangeContent;


    /**
     * Create a range annotation
     *
     * @param preferredUid   to optionally provide a preferable identifier when markers do not exist.
     * @param startBox       a box of the comment layout
     * @param colorContext   color context
     * @param commentContext unused
     */
    protected CommentRange(String preferredUid, LayoutBox startBox, ColorContext colorContext, CommentStyle commentContext) {
        super(startBox, colorContext, null);

        // The start property is checked first, so a box carrying both markers counts as START_MARK
        // and takes its uid and kind from the start value.
        ComputedValue v = findMarkerValue(startBox, false);
        if (v == null) {
            v = findMarkerValue(startBox, true);
            position2 = (v != null) ? END_MARK : null;
        } else {
            position2 = START_MARK;
        }

        if (v != null) {
            // A list of two or more items is read as uid then kind, and further items are ignored;
            // both must be strings or identifiers or both fall back, so a number as first item
            // gives preferredUid and GENERIC_COMMENT even when the second item is a valid string.
            if (v.getItemCount() > 1) {
                ComputedValue uidValue = v.getItemAt(0);
                ComputedValue kindValue = v.getItemAt(1);

                if (uidValue.isStringOrIdent() && kindValue.isStringOrIdent()) {
                    uid = uidValue.getStringValue();
                    kind = kindValue.getStringValue();
                } else {
                    uid = preferredUid;
                    kind = GENERIC_COMMENT;
                }
            } else {
                // A single value can supply only the uid; the kind is GENERIC_COMMENT here.
                uid = v.isStringOrIdent() ? v.getStringValue() : preferredUid;
                kind = GENERIC_COMMENT;
            }
        } else {
            // With no marker on the box, position2 stays null and the uid may be null too if no
            // preferred uid was given.
            uid = preferredUid;
            kind = GENERIC_COMMENT;
        }
    }

    /**
     * Create a range annotation
     *
     * @param startBox     a box of the comment layout
     * @param endBox       a box of the comment layout
     * @param colorContext color context
     */
    public static CommentRange create(LayoutBox startBox, LayoutBox endBox, ColorContext colorContext) {
        return create(null, startBox, endBox, colorContext);
    }

    /**
     * Create a range annotation
     *
     * @param preferredUid to optionally provide a preferable identifier when markers do not exist.
     * @param startBox     a box of the comment layout
     * @param colorContext color context
     */
    public static CommentRange create(String preferredUid, LayoutBox startBox, LayoutBox endBox, ColorContext colorContext) {

        // Returns null for a null start box. The end box is optional, and only setEndNode resolves
        // the style and searches for the inline boxes, so a range built without an end box keeps
        // null startComment and endComment.
        if (startBox != null) {

            CommentRange range = new CommentRange(preferredUid, startBox, colorContext, null);
            // The start node must be set before the end node, because setEndNode runs findComment,
            // which reads both nodes.
            range.setStartNode(startBox);

            if (endBox != null) {
                range.setEndNode(endBox);
            }

            return range;
        }

        return null;
    }

    /**
     * Walks from the start or end node towards the other end and returns the first inline box found.
     */
    public InlineTextBox findComment(boolean start) {

        LayoutBox current = start ? getStartNode() : getEndNode();
        // The walk is bounded by the block ancestor of the opposite node, and the direction flag
        // is inverted relative to start.
        LayoutBox limit = ViewUtils.getBlockAncestor(start ? getEndNode() : getStartNode(), !start);

        // The walk stops at null, at the limit or at a visible box; the first inline box reached
        // before that is the result.
        while (current != null && current != limit && !current.isVisibleBox()) {
            if (current.isInline()) {
                return (InlineTextBox) current;
            }

            // A page box is entered through its first child, while any other box steps to a layout
            // ancestor in the direction given by !start.
            if (current.isPage2()) {
                current = ((PageBox) current).getFirstChildBox();
            } else {
                current = ViewUtils.getLayoutAncestor(current, !start);
            }
        }

        // Null when no inline box lies between the end and the limit.
        return null;
    }

    @Override
    protected void resolveAll(CommentStyle commentContext) {
        super.resolveAll(commentContext);
    }


    public String getUid() {
        return uid;
    }

    public List<FloatRect> getComments() {
        return comments;
    }

    public LayoutBox getStartNode() {
        return startNode;
    }

    public LayoutBox getEndNode() {
        return endNode;
    }

    public LayoutBox getParentNode() {
        return parentNode;
    }

    public InlineTextBox getStartComment() {
        return startComment;
    }

    public String getPosition2() {
        return position2;
    }

    public InlineTextBox getEndComment() {
        return endComment;
    }

    public String getKind() {
        return kind;
    }

    public void setStartNode(LayoutBox previousNode) {
        this.startNode = previousNode;
    }

    public void setEndNode(LayoutBox nextNode) {
        // attachNode resolves the style for the new end node before the searches run.
        this.endNode = nextNode;
        attachNode(nextNode);

        // Both inline boxes are recomputed on every call, since either search depends on the end
        // node.
        startComment = findComment(true);
        endComment = findComment(false);

        // rangeContent is only overwritten when the comments model has a config, that config
        // treats the DOM node as an end node, and an ancestor with the config's body name exists;
        // otherwise it keeps its earlier value.
        if (this.endNode != null) {
            CommentConfig config = this.endNode.getLayoutContext().getCommentsModel().getCommentConfig();

            if (null != config) {
                Node node = this.endNode.findNode();

                if (config.isEndNode(node)) {

                    Node parent = NodeUtils.findAncestorByLocalName(node, config.getBodyName(), false);

                    if (null != parent) {
                        rangeContent = new TextExtractor().rangeToText(new DomRange(parent, true));
                    }
                }
            }
        }
    }

    public void setParentNode(LayoutBox parentNode) {
        // Like setEndNode, this resolves the comment style for the new box through attachNode.
        this.parentNode = parentNode;
        attachNode(parentNode);
    }

    /**
     * Clears the collected rectangles, both ends and their inline boxes; parentNode, rangeContent,
     * uid, kind and position2 are kept.
     */
    public void reset() {
        if (comments != null) {
            comments.clear();
        }

        startNode = null;
        startComment = null;
        endNode = null;
        endComment = null;
    }

    public static boolean hasStartMarker(LayoutBox layoutBox) {
        return (findMarkerValue(layoutBox, false) != null);
    }

    public static boolean hasEndMarker(LayoutBox layoutBox) {
        return (findMarkerValue(layoutBox, true) != null);
    }

    /**
     * Uses the same start-before-end order as the constructor but reads item 0 without checking
     * the item count, and returns null rather than a preferred uid when that item is not a string
     * or identifier.
     */
    public static String readUid(LayoutBox box) {
        ComputedValue v = findMarkerValue(box, false);

        if (v == null) {
            v = findMarkerValue(box, true);
        }

        if (v != null) {
            ComputedValue uid = v.getItemAt(0);
            return uid.isStringOrIdent() ? uid.getStringValue() : null;
        } else {
            return null;
        }
    }

    /**
     * Only a value list of at least two items with a non-empty string or identifier as second item
     * yields its own kind; an empty string, any other shape or no marker all give GENERIC_COMMENT.
     * Unlike the constructor, the first item need not be valid.
     */
    public static String readKind(LayoutBox box) {
        ComputedValue v = findMarkerValue(box, false);

        if (v == null) {
            v = findMarkerValue(box, true);
        }

        if (v != null) {
            if (v.isValueList() && (v.getItemCount() > 1)) {
                ComputedValue kind = v.getItemAt(1);

                if (kind.isStringOrIdent()) {
                    String val = kind.getStringValue();
                    return TextUtils.isEmpty(val) ? GENERIC_COMMENT : val;
                }
            }
        }

        return GENERIC_COMMENT;
    }


    /**
     * Values for which CssValues.isNotNone is false become null, so callers treat them as a
     * missing marker.
     */
    private static ComputedValue findMarkerValue(LayoutBox box, boolean commentEnd) {

        CssProperty start = commentEnd ? CssProperty.RO_COMMENT_END : CssProperty.RO_COMMENT_START;

        ComputedValue value = box.getCssValue(start);

        return CssValues.isNotNone(value) ? value : null;
    }


    /**
     * Creates a comment style for the box from this annotation's context and resolves all values
     * with it; the end and parent nodes pass through here, the start node does not.
     */
    private void attachNode(LayoutBox node) {
        CommentStyle style = CommentAnnotation.create(node, getContext());
        resolveAll(style);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());

        // The uid is appended only when present, giving for example " (UID: c1)" after the
        // superclass text.
        if (uid != null) {
            sb.append(" (UID: ");
            sb.append(getUid());
            sb.append(")");
        }

        return sb.toString();
    }
}
