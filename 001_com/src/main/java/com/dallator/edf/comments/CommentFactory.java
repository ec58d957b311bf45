package com.dallator.edf.comments;

import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.NodeRange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Factory for comment sections.
 */
final class CommentFactory
{
	//
	// --- Members ---
	//

	/**
	 * The comment list to which comments from this factory belong.
	 */
	private final CommentList commentList;

	/**
	 * Counter for appending a unique id number to a prefix.
	 */
	private int idCounter = 1;

	/**
	 * Buffer for the unique id value.
	 */
	private StringBuffer idBuffer;

	//
	// --- Construction ---
	//

	/**
	 * Creates a new comment factory for the specified comment list.
	 *
	 * @param commentList the comment list this factory belongs to.
	 */
	public CommentFactory(CommentList commentList)
	{
		this.commentList = commentList;
	}

	//
	// --- CommentFactory ---
	//

	public final NodeRange createComment(String author, String initials,
		String date, String text)
	{
		// Returns null if there is no list, document or config, or if either node cannot be
		// created.
		if (commentList != null)
		{
			final Document document = commentList.getDocument();
			final CommentConfig commentConfig =
				commentList.getCommentConfig();

			if (document != null && commentConfig != null)
			{
				// The uid is generated once and written to both nodes, which is what links the
				// start and end nodes of the comment.
				final String uid = uniqueUID(initials);
				final Node startNode = createStartNode(document, commentConfig,
					uid, author, date, text);
				if (startNode != null)
				{
					final Node endNode =
						createEndNode(document, commentConfig, uid, author, date,
							text);
					if (endNode != null)
						return new NodeRange(startNode, endNode);
				}
			}
		}
		return null;
	}

	/**
	 * Creates and initializes the start node.
	 *
	 * @param document the document to which the node will belong.
	 * @param commentConfig the comment configuration to use.
	 * @param uid the unique id value for the comment node.
	 * @param author the author of the comment.
	 * @param date the date when the comment was created.
	 * @param text the text of the comment.
	 *
	 * @return a newly constructed comment start node.
	 */
	private Node createStartNode(Document document, CommentConfig commentConfig,
		String uid, String author, String date, String text)
	{
		final String namespaceURI = commentConfig.getNamespaceURI();
		final Element startNode = DOMToolkit.createElementNS(document,
			commentConfig.getStartNodeName(), namespaceURI,
			commentConfig.getPreferredNSPrefix());

		DOMToolkit
			.setAttribute(startNode, commentConfig.getUidAttrName(), uid, true);

		// The properties are set on only one node; the other node gets them through createEndNode,
		// and with UNDEFINED neither node gets them.
		switch (commentConfig.getPropertyLocation())
		{
			case CommentConfig.PROPERTY_LOCATION_START:
				setPropertyAttrs(startNode, commentConfig, author, date, text);
				break;
		}
		return startNode;
	}

	/**
	 * Creates and initializes the end node.
	 *
	 * @param document the document to which the node will belong.
	 * @param commentConfig the comment configuration to use.
	 * @param uid the unique id value for the comment node.
	 * @param author the author of the comment.
	 * @param date the date when the comment was created.
	 * @param text the text of the comment.
	 *
	 * @return a newly constructed comment end node.
	 */
	private Node createEndNode(Document document, CommentConfig commentConfig,
		String uid, String author, String date, String text)
	{
		final String namespaceURI = commentConfig.getNamespaceURI();
		final Element endNode = DOMToolkit.createElementNS(
			document, commentConfig.getEndNodeName(), namespaceURI,
			commentConfig.getPreferredNSPrefix());

		DOMToolkit.setAttribute(endNode, commentConfig.getUidAttrName(), uid,
			true);

		switch (commentConfig.getPropertyLocation())
		{
			case CommentConfig.PROPERTY_LOCATION_END:
				setPropertyAttrs(endNode, commentConfig, author, date, text);
				break;
		}
		return endNode;
	}

	/**
	 * Sets the property attributes to a comment node.
	 *
	 * @param node the comment node.
	 * @param commentConfig the comment configuration to use.
	 * @param author the author of the comment.
	 * @param date the date when the comment was created.
	 * @param text the text of the comment.
	 */
	private void setPropertyAttrs(Node node, CommentConfig commentConfig,
		String author, String date, String text)
	{
		DOMToolkit.setAttribute(node, commentConfig.getAuthorAttrName(), author,
			true);
		DOMToolkit.setAttribute(node, commentConfig.getDateAttrName(), date,
			true);
		DOMToolkit
			.setAttribute(node, commentConfig.getTextAttrName(), text, true);
	}

	/**
	 * Returns true if the initials contain any digit, because digits would blur the border between
	 * the prefix and the counter in the uid.
	 */
	public final boolean getInitialsInvalid(String initials)
	{
		if (initials != null)
		{
			final int length = initials.length();
			for (int i = 0; i < length; i++)
			{
				final char ch = initials.charAt(i);
				if (ch >= '0' && ch <= '9')
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the initials string with all digits replaced by letters
	 * ('0' becomes 'a', '1' becomes 'b', and so on).
	 *
	 * @param initials the source initials.
	 *
	 * @return the normalized initials string.
	 */
	public final String normalizeInitials(String initials)
	{
		if (initials != null)
		{
			final StringBuffer buffer = new StringBuffer();
			final int length = initials.length();
			for (int i = 0; i < length; i++)
			{
				final char ch = initials.charAt(i);
				// '1' + '0' is 49 + 48 = 97, which is 'a', and '9' maps to 'j', so no digit
				// remains in the prefix.
				if (ch >= '0' && ch <= '9')
					buffer.append((char)('1' + ch));
				else
					buffer.append(ch);
			}
			return buffer.toString();
		}
		else
			return "";
	}

	/**
	 * Strips the trailing digits, so "ab12" becomes "ab"; a string of only digits becomes empty.
	 */
	public final String extractInitials(String initials)
	{
		if (initials != null)
		{
			int i = initials.length() - 1;
			for (; i >= 0; i--)
			{
				final char ch = initials.charAt(i);
				if (ch < '0' || ch > '9')
					break;
			}
			return initials.substring(0, i + 1);
		}
		else
			return "";
	}

	/**
	 * Constructs a unique id string of the specified prefix.
	 *
	 * @param prefix the prefix for the uid.
	 *
	 * @return the unique id string.
	 */
	private String uniqueUID(String prefix)
	{
		if (commentList != null)
		{
			prefix = normalizeInitials(prefix);
			String uid = nextUID(prefix);
			// Keeps advancing the counter past any uid already in the list; the counter is per
			// factory and never reset.
			while (commentList.isUIDInUse(uid))
				uid = nextUID(prefix);
			return uid;
		}
		else
			return null;
	}

	/**
	 * Constructs the next unique id string of the specified prefix.
	 *
	 * @param prefix the prefix for the uid.
	 *
	 * @return the unique id string.
	 */
	private String nextUID(String prefix)
	{
		if (idBuffer == null)
			idBuffer = new StringBuffer();
		else
			idBuffer.setLength(0);
		idBuffer.append(prefix);
		// For example, prefix "ab" with the counter at 3 yields "ab3" and leaves the counter at 4.
		idBuffer.append(idCounter++);
		return idBuffer.toString();
	}
}
