package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.url.URLToolkit;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Specialized style sheet that lives under a <link> node.
 *
 */
public abstract class LinkNodeCSSStyleSheet extends ElementCSSStyleSheet {

	// ----------------------------------------------------------------
	//                          private members
	// ----------------------------------------------------------------

	private int parseNesting;

	// ----------------------------------------------------------------
	//                            constructor
	// ----------------------------------------------------------------

	/**
	 * Creates a new LinkNodeCSSStyleSheet which is associated with the specified
	 * <link> node.
	 *
	 * @param ownerNode The node that associates this style sheet to the
	 * document.
	 */
	public LinkNodeCSSStyleSheet(NodeImpl ownerNode) {
		super(ownerNode);

		// Watch the associated <link> for changes.
		NodeListener listener = new NodeListener();
		ownerNode.addEventListener("DOMNodeInserted", listener, true);
		// These events fire on changes to the link node or its subtree and trigger a reparse.
		ownerNode.addEventListener("DOMNodeRemoved", listener, true);
		ownerNode.addEventListener("DOMCharacterDataModified", listener, true);

		// Set the resolved href of the sheet.
		parseNesting = -1;
		setHref(getResolvedHref());
	}


	// ----------------------------------------------------------------
	//                             abstract methods
	// ----------------------------------------------------------------

	/**
	 * Returns the URL/Href of the owner's source data.
	 */
	protected abstract String getHrefFromNode();

	/**
	 * Returns the URL of the source data in the node, resolved against
	 * the owner node's base URI, or null if it cannot be resolved.
	 */
	protected String getResolvedHref() {
		Node ownerNode = getOwnerNode();
		String href = getHrefFromNode();
		if (ownerNode != null && href != null) {
			try {
				// The relative href is resolved against the node's base URI; a malformed result
				// yields null and no input source.
				URL url = URLToolkit.newURL(DOMToolkit.getBaseURI(ownerNode),
						href);
				return (url != null) ? url.toString() : null;
			} catch (MalformedURLException exception) {
				return null;
			}
		} else {
			return null;
		}
	}


	// ----------------------------------------------------------------
	//                          parsing/loading support
	// ----------------------------------------------------------------

	/**
	 * Creates an input source from the resolved href of the node.
	 */
	protected InputSource createInputSource() {
		String href = getResolvedHref();
		return (href != null) ? new InputSource(href) : null;
	}

	/**
	 * The listener that updates the state of the style sheet when the link
	 * node is modified.
	 */
	final class NodeListener implements EventListener {

		/**
		 * Listens for inserted, removed or modified nodes and reparses
		 * the style sheet.
		 *
		 * @param event the event from DOM
		 */
		public void handleEvent(Event event) {
			// Reload the sheets.
			parseStyleSheet();
		}
	}

	/**
	 * Reads the CSS text from the node directly into this.
	 * If the type match fails this style sheet is emptied. This method
	 * is protected from reentrance in order to stop infinite loops that
	 * can occur due to event listening.
	 */
	public void parseStyleSheet() {
		// Parsing can fire DOM events that return here; those nested calls are ignored instead of
		// recursing.
		if (isIdle()) {
			parseNesting++;
			super.parseStyleSheet();
			// There is no finally, but ElementCSSStyleSheet.parseStyleSheet catches Throwable
			// internally, so the counter is always restored.
			parseNesting--;
		}
	}

	/**
	 * Returns true if we aren't in the middle of loading/parsing.
	 *
	 * @return true if we can enter parse
	 */
	private boolean isIdle() {
		return parseNesting < 0;
	}

}
