package com.dallator.util.dom;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Copies the contents of one or more {@link Range}s into a {@code DocumentFragment}, optionally wrapped in
 * shallow copies of their ancestors and marked with comments.
 */
public class RangeExtractor {

    private boolean contentsOnly;
    private boolean addMarkers;
    private String startMarker;
    private String endMarker;
    private boolean rangeMarkers;
    private String rangeStartMarker;
    private String rangeEndMarker;
    private Document document;
    /**
     * Maps source nodes to their shallow copies during one extraction, so ancestors shared by
     * several ranges are copied once and nest into the same wrapper.
     */
    private HashMap<Node, Node> clonedNodes = new HashMap<>();

    public RangeExtractor() {
        super();
    }

    /**
     * Set whether the <code>DocumentFragment DocumentFragments</code> returned by extraction routines will contain
     * only the <i>inside</i> contents or also the <i>outside</i> ancestor <code>Node</code> tree branches.
     *
     * @param flag
     *                {@code true} if only the inside contents <i>(text, P, BR, H1 etc.)</i> should be contained
     *                by the <code>DocumentFragment DocumentFragments</code>, {@code false} if all the <code>Node</code>
     *                tree branches shall remain intact <i>(HTML, BODY, P etc.)</i>.
     */
    public void setContentsOnly(boolean flag) {
        contentsOnly = flag;
    }

    /**
     * Indicates whether the <code>DocumentFragment DocumentFragments</code> returned by extraction routines will contain
     * only the <i>inside</i> contents or also the <i>outside</i> ancestor <code>Node</code> tree branches.
     *
     * @return {@code true} if only the inside contents <i>(text, P, BR, H1 etc.)</i> will be contained by
     *         the <code>DocumentFragment DocumentFragments</code>, {@code false} if all the <code>Node</code>
     *         tree branches will remain intact <i>(HTML, BODY, P etc.)</i>.
     */
    public boolean isContentsOnly() {
        return contentsOnly;
    }

    /**
     * Set whether the <code>DocumentFragment DocumentFragments</code> returned by extraction routines will contain
     * comments at the beginning and end of the fragment.
     *
     * @param flag
     *                {@code true} if comments will be added to the <code>DocumentFragment
     *                DocumentFragments</code> returned by extraction routines, {@code false} if no comments are
     *                to be inserted.
     *
     * @see #setStartMarker(String)
     * @see #setEndMarker(String)
     */
    public void setAddMarkers(boolean flag) {
        addMarkers = flag;
    }

    /**
     * Indicates whether the <code>DocumentFragment DocumentFragments</code> returned by extraction routines will contain
     * comments at the beginning and end of the fragment.
     *
     * @return {@code true} if comments will be added to the <code>DocumentFragment
     *                DocumentFragments</code> returned by extraction routines, {@code false} if no comments are
     *                to be inserted.
     *
     * @see #setStartMarker(String)
     * @see #setEndMarker(String)
     */
    public boolean isAddMarkers() {
        return addMarkers;
    }

    /**
     * Set the comment text inserted at the beginning of the fragments created by this extractor.
     *
     * @param comment
     *                The comment text.
     *
     * @see #setEndMarker(String)
     */
    public void setStartMarker(String comment) {
        startMarker = comment;
    }

    /**
     *
     * @see #setStartMarker(String)
     */
    public String getStartMarker() {
        return startMarker;
    }

    /**
     * Set the comment text appended at the end of the fragments created by this extractor.
     *
     * @param comment
     *                The comment text.
     *
     * @see #setStartMarker(String)
     */
    public void setEndMarker(String comment) {
        endMarker = comment;
    }

    /**
     *
     * @see #setEndMarker(String)
     */
    public String getEndMarker() {
        return endMarker;
    }

    /**
     * Set whether the contents of each single {@code Range} will be enclosed in comments.
     *
     * @param flag
     *                {@code true} if comments will be added around the contents of each {@code Range},
     *                {@code false} if no comments are to be inserted.
     *
     * @see #setRangeStartMarker(String)
     * @see #setRangeEndMarker(String)
     */
    public void setRangeMarkers(boolean flag) {
        rangeMarkers = flag;
    }

    /**
     * Indicates whether the contents of each single {@code Range} will be enclosed in comments.
     *
     * @return {@code true} if comments will be added around the contents of each {@code Range},
     *         {@code false} if no comments are to be inserted.
     *
     * @see #setRangeStartMarker(String)
     * @see #setRangeEndMarker(String)
     */
    public boolean isRangeMarkers() {
        return rangeMarkers;
    }

    /**
     * Set the comment text inserted before the contents of each {@code Range}.
     *
     * @param pre
     *                The comment text.
     *
     * @see #setRangeEndMarker(String)
     */
    public void setRangeStartMarker(String pre) {
        rangeStartMarker = pre;
    }

    /**
     *
     * @see #setRangeStartMarker(String)
     */
    public String getRangeStartMarker() {
        return rangeStartMarker;
    }

    /**
     * Set the comment text appended after the contents of each {@code Range}.
     *
     * @param post
     *                The comment text.
     *
     * @see #setRangeStartMarker(String)
     */
    public void setRangeEndMarker(String post) {
        rangeEndMarker = post;
    }

    /**
     *
     * @see #setRangeEndMarker(String)
     */
    public String getRangeEndMarker() {
        return rangeEndMarker;
    }

    /**
     * Returns a new {@code DocumentFragment} containing a copy of the selected {@code Range}.
     *
     * @param range
     *                The range to be copied from the original document.
     *
     * @return A newly created {@code DocumentFragment} with the selected content.
     */
    public DocumentFragment extractFragment(Range range) {
        return extractFragment(new Range[] { range });
    }

    /**
     * Returns a new {@code DocumentFragment} containing copies of the selected {@code Ranges}.
     *
     * @param ranges
     *                The ranges to be copied from the original document.
     *
     * @return A newly created {@code DocumentFragment} with the selected content, or {@code null} if
     *         there are no ranges or no owner document.
     */
    public DocumentFragment extractFragment(Range[] ranges) {
        if (ranges != null) {
            int l = ranges.length;
            if (l > 0) {
                try {
                    // All ranges are assumed to belong to the document of the first range.
                    document = RangeUtils.getOwnerDocument(ranges[0]);
                    if (document != null) {
                        Node commonAncestor = toContainer(commonContainer(ranges));
                        DocumentFragment fragment = document.createDocumentFragment();
                        for (int i = 0; i < l; i++) {
                            // With contentsOnly off, wrapping includes a copy of the common
                            // ancestor itself, so every branch ends in the same cached wrapper
                            // node.
                            fragment.appendChild(buildBranch(ranges[i], commonAncestor, !contentsOnly));
                        }
                        if (addMarkers) {
                            addMarkers(fragment, startMarker, endMarker);
                        }
                        Element element = document.getDocumentElement();
                        // When the common ancestor is already the document element, no further
                        // ancestors remain to wrap.
                        if (contentsOnly || commonAncestor == element) {
                            return fragment;
                        } else {
                            // Continues the wrapping from the parent of the common ancestor up to
                            // and including the document element.
                            return toFragment(wrapUpTo(commonAncestor.getParentNode(), element, true,
                                    fragment));
                        }
                    }
                } finally {
                    // The fields only hold state for a single call; clearing them keeps cached
                    // copies out of the next extraction, even after an exception.
                    document = null;
                    if (!clonedNodes.isEmpty()) {
                        clonedNodes.clear();
                    }
                }
            }
        }
        return null;
    }

    private Node buildBranch(Range range, Node targetAncestor, boolean clone) {
        Node commonAncestor = toContainer(range.getCommonAncestorContainer());
        Node currentAncestor = toContainer(commonAncestor(range));
        // cloneContents omits the ancestors between the range's own common container and the
        // ancestor chosen by commonAncestor(range), so they are added here as shallow copies. They
        // are equal by default and nothing is wrapped.
        DocumentFragment fragment = toFragment(wrapUpTo(commonAncestor,
                currentAncestor, false, range.cloneContents()));
        if (rangeMarkers) {
            addMarkers(fragment, rangeStartMarker, rangeEndMarker);
        }
        // Wraps up to the shared target ancestor. With cached clones, the same wrapper is reused
        // across ranges, and appending to it adds siblings rather than duplicate ancestors.
        return wrapUpTo(currentAncestor, targetAncestor, clone, fragment);
    }

    /**
     * Walks up the ancestor chain from <var>source</var> and wraps <var>aggregator</var> in a shallow copy
     * of each node, up to <var>finalTarget</var>.
     *
     * @param source
     *                The start node of the hierarchy.
     * @param finalTarget
     *                The end of the source hierarchy.
     * @param clone
     *                Whether <var>finalTarget</var> itself is copied as well.
     * @param aggregator
     *                The node to be wrapped.
     *
     * @return The outermost wrapper, or <var>aggregator</var> if nothing was wrapped.
     */
    private Node wrapUpTo(Node source, Node finalTarget, boolean clone, Node aggregator) {
        while (source != null) {
            // If finalTarget is not an ancestor of source, the loop runs to the root and wraps
            // every ancestor.
            boolean last = source == finalTarget;
            if (!last || clone) {
                Node wrapper = cloneShallow(source);
                // When the wrapper comes from the cache it may already hold earlier branches; this
                // one is appended after them.
                wrapper.appendChild(aggregator);
                aggregator = wrapper;
            }
            if (last) {
                break;
            }
            source = source.getParentNode();
        }
        return aggregator;
    }

    /**
     * Returns the common ancestor container of all <var>ranges</var>.
     *
     * @param ranges
     *                The ranges.
     *
     * @return The common ancestor container.
     *
     * @see #commonAncestor(Range)
     */
    protected Node commonContainer(Range[] ranges) {
        if (ranges != null && ranges.length > 0) {
            Node aux = commonAncestor(ranges[0]);
            for (int i = 1; i < ranges.length; i++) {
                aux = NodeUtils.getCommonAncestor(commonAncestor(ranges[i]), aux);
            }
            return toContainer(aux);
        }
        return null;
    }

    /**
     * Returns the ancestor up to which the contents of <var>range</var> are wrapped.
     * <p>
     * By default, this function behaves exactly as {@code range.getCommonAncestorContainer()}.
     *
     * @param range
     *                The range to start from.
     *
     * @return The ancestor node.
     */
    protected Node commonAncestor(Range range) {
        return range.getCommonAncestorContainer();
    }

    /**
     * Returns the parent of the <var>source</var> node if it is a character node.
     *
     * @param source
     *                The source Node.
     *
     * @return The node itself or the immediate ancestor it is held in.
     */
    private Node toContainer(Node source) {
        // Text-like containers cannot have element children, so wrapping starts from their parent.
        return DomPosition.isCharacterNode(source) ? source.getParentNode() : source;
    }

    private DocumentFragment toFragment(Node source) {
        if (source.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            return (DocumentFragment) source;
        } else {
            DocumentFragment fragment = document.createDocumentFragment();
            fragment.appendChild(source);
            return fragment;
        }
    }

    /**
     * Clones a single {@code Node} provided it's not cached and returns the cached or newly cloned <var>source</var>.
     *
     * @param source
     *                The original source to clone.
     *
     * @return The cached or newly cloned <var>source</var>.
     */
    private Node cloneShallow(Node source) {
        if (source != null) {
            Node clone = clonedNodes.get(source);
            if (clone == null) {
                clone = source.cloneNode(false);
                clonedNodes.put(source, clone);
            }
            return clone;
        }
        return null;
    }

    private void addMarkers(Node aggregator, String preMarker, String postMarker) {
        // Both markers must be set; if either is null, no comments are added.
        if (aggregator != null && preMarker != null && postMarker != null) {
            // insertBefore with a null reference child appends, so an empty aggregator also gets
            // the start marker.
            aggregator.insertBefore(document.createComment(preMarker), aggregator.getFirstChild());
            aggregator.appendChild(document.createComment(postMarker));
        }
    }

}
