/*
 * Creates a change as a pair of start and end marker elements that share one uid attribute. The
 * author, date and type attributes go on whichever marker the ChangeConfig's property location
 * names. The uid is the normalized initials followed by a counter that belongs to this factory,
 * and it is regenerated until the ChangeList reports it unused. When there is no list, document or
 * config, null is returned and nothing is built.
 */
package com.dallator.edf.changes;

import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.NodeRange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 *
 *	Util for Change creation.
 *
 */
final class ChangeFactory {





	//--------------------------------------------------------------------
	//Instance variables.

	/**
	 *	The ChangeList for which this ChangeFactory
	 *	will create Changes.
	 */
	private final ChangeList changeList;

	/**
	 *	Counter of change id.
	 */
	private int counter = 1;

	/** StringBuffer for uid generation. */
	private StringBuffer buffer;




	//--------------------------------------------------------------------
	//Construction

	/**
	 *	Creates a ChangeFactory creating changes
	 *	for the given ChangeList. Without a ChangeList
	 *	no changes are created.
	 */
	public ChangeFactory(ChangeList changeList) {

		this.changeList = changeList;
	}




	//--------------------------------------------------------------------
	//Change creation.

	/**
	 *	Creates a change with the given author.
	 */
	public final NodeRange createChange(final String author, final String uidBase, final String date, final String type) {

		if (changeList != null) {

			final Document document = changeList.getDocument();
			final ChangeConfig changeConfig = changeList.getChangeConfig();

			if (document != null && changeConfig != null) {

				// The uid is generated once, before both nodes are created, so start and end carry
				// the same value. The counter has already advanced at this point even if node
				// creation then yields nothing.
				final String uid = generateUID(uidBase);

				final Node startNode = createStartNode(document, changeConfig, uid, author, date, type);

				if (startNode != null) {

					final Node endNode = createEndNode(document, changeConfig, uid, author, date, type);

					if (endNode != null) {

						return new NodeRange(startNode, endNode);
					}
				}
			}
		}

		return null;
	}




	private Node createStartNode(final Document document, final ChangeConfig changeConfig, final String uid, final String author, final String date, final String type) {

		final Element startNode = DOMToolkit.createElementNS(document,
			                                                 changeConfig.getStartNodeName(),
			                                                 changeConfig.getNamespaceURI(),
			                                                 changeConfig.getPreferredNSPrefix());

		DOMToolkit.setAttribute(startNode, changeConfig.getUidAttrName(), uid, true);

		// Only PROPERTY_LOCATION_START puts the properties here; with END or UNDEFINED the start
		// marker gets only the uid.
		switch (changeConfig.getPropertyLocation()) {

			case ChangeConfig.PROPERTY_LOCATION_START:

				setAttributes(startNode, changeConfig, author, date, type);

				break;
		}

		return startNode;
	}




	private Node createEndNode(final Document document, final ChangeConfig changeConfig, final String uid, final String author, final String date, final String type) {

		final Element endNode = DOMToolkit.createElementNS(document,
		                                                   changeConfig.getEndNodeName(),
		                                                   changeConfig.getNamespaceURI(),
		                                                   changeConfig.getPreferredNSPrefix());

		DOMToolkit.setAttribute(endNode, changeConfig.getUidAttrName(), uid, true);

		// With PROPERTY_LOCATION_UNDEFINED, neither marker receives author, date or type.
		switch (changeConfig.getPropertyLocation()) {

			case ChangeConfig.PROPERTY_LOCATION_END:

				setAttributes(endNode, changeConfig, author, date, type);

				break;
		}

		return endNode;
	}




	private void setAttributes(final Node node, final ChangeConfig changeConfig, final String author, final String date, final String type) {

		DOMToolkit.setAttribute(node, changeConfig.getAuthorAttrName(), author, true);
		DOMToolkit.setAttribute(node, changeConfig.getDateAttrName(), date, true);
		DOMToolkit.setAttribute(node, changeConfig.getTypeAttrName(), type, true);
	}




	//--------------------------------------------------------------------
	//Author utilities.

	public final boolean getInitialsInvalid(final String initials) {

		// Returns true as soon as any ASCII digit is found; null or empty input gives false.
		if (initials != null) {

			final int length = initials.length();

			for (int i = 0; i < length; i++) {

				final char c = initials.charAt(i);

				if (c >= '0' && c <= '9') {

					return true;
				}
			}
		}

		return false;
	}




	public final String normalizeInitials(final String initials) {

		if (initials != null) {

			final StringBuffer buffer = new StringBuffer();

			final int length = initials.length();

			for (int i = 0; i < length; i++) {

				final char c = initials.charAt(i);

				// '1' plus a digit character shifts '0' through '9' onto 'a' through 'j', so "ab3"
				// becomes "abd".
				if (c >= '0' && c <= '9') {

					// digits are mapped to letters so they can't mix with the counter
					buffer.append((char) ('1' + c));

				} else {

					buffer.append(c);
				}
			}

			return buffer.toString();

		} else {

			// Null initials make the uid consist of the counter alone, for example "1".
			return "";
		}
	}




	public final String extractInitials(final String authorName) {

		if (authorName != null) {

			// Scans back from the end over trailing digits only: "xy12" gives "xy", "a1b2" gives
			// "a1b", and "123" leaves i at -1 and gives "".
			int i = authorName.length() - 1;

			for (; i >= 0; i--) {

				final char c = authorName.charAt(i);

				if (c >= '0' && c <= '9') {

				} else {

					break;
				}
			}

			return authorName.substring(0, i + 1);

		} else {

			return "";
		}
	}




	//--------------------------------------------------------------------
	//Identification utilities.

	private String generateUID(final String initials) {

		if (changeList != null) {

			final String usableInitials = normalizeInitials(initials);

			String uid = appendCounter(usableInitials);

			// The counter keeps its value across calls, so each retry tries a new suffix: if "ab1"
			// is in use, "ab2" is tried next. The loop ends only when the list reports an unused
			// uid.
			while (changeList.isUIDInUse(uid)) {

				uid = appendCounter(usableInitials);
			}

			return uid;
		}

		return null;
	}




	private String appendCounter(final String base) {

		// The buffer is reused across calls and reset to length zero instead of being reallocated.
		if (buffer == null) {

			buffer = new StringBuffer();

		} else {

			buffer.setLength(0);
		}

		buffer.append(base);
		// Post-increment, so the first uid from a new factory ends in 1 and each call advances the
		// counter by one.
		buffer.append(counter++);

		return buffer.toString();
	}
}
