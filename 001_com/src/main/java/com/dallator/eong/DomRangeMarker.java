package com.dallator.eong;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.TreeWalker;

import java.util.HashSet;
import java.util.Random;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * DomRangeMarker
 * 
 * Used to mark a boundary point in a document with a comment.  
 * 
 */
class DomRangeMarker {

	private final StringBuilder buffer = new StringBuilder();

	private final HashSet<String> textValues = new HashSet<String>();

	private final HashSet<String> commentValues = new HashSet<String>();

	private final BoundaryPoint boundary;

	private String markerText;

	private int index;

	/**
	 * Creates a marker with the supplied boundary.
	 */
	DomRangeMarker(BoundaryPoint boundary) {
		this.boundary = boundary;
	}

	/**
	 * Removes a previously inserted marker from the supplied text and
	 * returns the cleaned text.
	 */
	String removeMarker(String text) {
		// Assigns index as a side effect. After a miss it holds -1, and while no marker exists it
		// keeps its old value.
		if ((null != markerText) && (0 <= (index = text.indexOf(markerText)))) {
			// The buffer is shared with createMarkerComment, so it is cleared before reuse.
			buffer.setLength(0);
			buffer.append(text);
			buffer.delete(index, index + markerText.length());
			text = buffer.toString();
		}
		return text;
	}

	/**
	 * Inserts a marker comment at the boundary into the supplied DOM
	 * document, walking the supplied text document in step to locate
	 * the boundary.
	 */
	void markBoundary(Document document, Document textDocument) {

		final int offset = boundary.getOffset();
		final Node container = boundary.getContainer();
		final NodeList childNodes = container.getChildNodes();
		// A container without children is treated as a character container: offset is then a
		// character position to split at, not a child index.
		final boolean falseBoundary = (0 >= childNodes.getLength());

		Node referenceNode;
		Node referredNode;

		if (falseBoundary) {

			referredNode = referenceNode = container;

		} else if (0>= offset) {

			referenceNode = container;
			referredNode = container.getFirstChild();

		} else {

			// Offset counts children. The reference node is the child before the boundary. The
			// referred node is the child after it, or the container itself when the boundary is
			// past the last child.
			referenceNode = childNodes.item(offset - 1);
			referredNode = (offset < childNodes.getLength()) ? 
					childNodes.item(offset) : container;
		}

		Node element = document;
		Node text = textDocument;

		final TreeWalker treeWalker = new TreeWalker(document);
		final TreeWalker textWalker = new TreeWalker(textDocument);

		Node previousElement;

		// Walks both documents in lockstep, so they must share the same node structure; the text
		// document locates the node and the DOM document receives the marker.
		while (true) {

			final Node previousText = text;
			text = textWalker.next(0);
			// the text walk is over once it leaves the document node again
			if ((previousText == textDocument) && 
				(1 != textWalker.getLastDirection())) return;
			previousElement = element;
			element = treeWalker.next(0);
			// Nodes passed before the boundary are collected so the marker can be chosen not to
			// collide with existing content.
			if (referredNode != text) {
				collectValue(element);
				continue;
			}

			if (falseBoundary) {

				final Node parentNode = element.getParentNode();
				Text textElement;
				if ((Node.TEXT_NODE == element.getNodeType()) && 
						(offset < (textElement = (Text)element).getLength())) {
					if (0 < offset) {
						element = textElement.splitText(offset);
					}
				} else {
					collectValue(element);
					element = element.getNextSibling();
				}
				insertMarker(parentNode, element, document);
				return;
			}

			if (referenceNode == previousText) {
				break;
			}
			collectValue(element);
		}

		Node parentNode = previousElement.getParentNode();
		// When the walker stepped up to the previous node's parent, the boundary is at the
		// container's end, so a null next sibling appends the marker.
		if (element == parentNode) {
			element = null;
		} else {
			parentNode = element.getParentNode();
		}
		insertMarker(parentNode, element, document);
	}

	/**
	 * Returns the index at which the marker was last found.
	 */
	int getIndex() {
		return index;
	}

	/**
	 * Collects the supplied node in a content set.
	 */
	@SuppressWarnings("fallthrough")
	private boolean collectValue(Node node) {
		switch (node.getNodeType()) {
			case Node.CDATA_SECTION_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE: textValues.add(node.getNodeValue());
			break;
			case Node.COMMENT_NODE: commentValues.add(((Comment)node).getData());
			break;
		}
		// Always returns false; callers ignore the result.
		return false;
	}

	/**
	 * Inserts a marker comment into the supplied DOM document with the
	 * supplied parent and next sibling.
	 */
	private final void insertMarker(Node parent, Node next, Document document) {
		if (null != parent) {
			parent.insertBefore(createMarkerComment(document), next);
		}
	}

	/**
	 * Creates a marker comment using a fixed comment prefix and
	 * a random suffix.  Retries until a viable combination is found.
	 */
	private final Comment createMarkerComment(Document document) {
		String markerComment;
		buffer.setLength(0);
		buffer.append(" &<");
		final Random compositer = new Random();
		do {
			// Yields '1' through 'P'. Values above '9' are shifted to lower case, for example ':'
			// becomes 'b', so each slug is one of 1-9 or b-x.
			char slug = (char)('1' + compositer.nextInt(32));
			if ('9' < slug) slug = (char)(slug - '9' + 'a');
			// The buffer is not reset, so every retry appends one more character and the marker
			// grows until it is unique.
			markerComment = buffer.append(slug).toString();
		} while ((commentValues.contains(markerComment)) || 
				 (null == (markerText = buildMarkerText(buffer))));
		return document.createComment(markerComment);
	}

	/**
	 * Renders a marker comment element to use as the marker text, or
	 * returns null if a collected text value already contains it.
	 */
	private final String buildMarkerText(StringBuilder markerComment) {
		// Wraps the comment as it appears serialized, for example " &<k" becomes "<!-- &<k-->".
		String markerText = markerComment.insert(0, "<!--").append("-->").toString();
		// Strips the "-->" and then the "<!--" again, so the buffer holds the bare comment text
		// for the next retry.
		markerComment.setLength(markerComment.length() - 3);
		markerComment.delete(0, 4);
		for (String value : textValues) {
			if (0 <= value.indexOf(markerText)) {
				markerText = null;
				break;
			}
		}
		return markerText;
	}
}
