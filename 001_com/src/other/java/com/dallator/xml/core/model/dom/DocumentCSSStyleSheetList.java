package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.stylesheets.LinkStyle;

/**
 * Specialized CSS style sheet list for documents.
 *
 */
public class DocumentCSSStyleSheetList extends CSSStyleSheetListImpl {

	/**
	 * Lists the sheets of member link or style nodes, tracking insertion and removal through DOM
	 * mutation events.
	 */
	private final PSVIDocumentImplExt document;
	private final ElementModifiedListener listener;

	public DocumentCSSStyleSheetList(PSVIDocumentImplExt document) {
		super();

		this.document = document;

		// Add style sheets of nodes inserted later.
		this.listener = new ElementModifiedListener();
		// Registered as capturing on the document so inserts anywhere below it are seen.
		document.addEventListener("DOMNodeInserted", listener, true);

		// Check for existing style sheets.
		LinkStyle[] linkStyleNodes =
		(LinkStyle[])document.linkStyleElements.toArray(new LinkStyle[0]);
		if (linkStyleNodes != null) {
			for (int loop = 0; loop < linkStyleNodes.length; loop++) {
				addIfMember((NodeImpl)linkStyleNodes[loop]);
			}
		}
	}

	/**
	 * Returns true if the object belongs to this list. Subclasses override
	 * this; the default returns false.
	 *
	 * @param object the object to test
	 * @return true if the object is a member
	 */
	protected boolean isMember(EventTarget object) {
		return false;
	}

	/**
	 * Tests whether the specified object is a member. If so, its sheet
	 * is added to the list of known style sheets.
	 *
	 * @param object the object to test
	 */
	private void addIfMember(NodeImpl object) {
		if (object != null && isMember(object)) {
			LinkStyle styleObject = (LinkStyle)object;
			add(styleObject.getSheet());
			// A member's removal is watched only from the moment it joins the list.
			listener.watchRemoval(object);
		}
	}

	/**
	 * The listener that notices when links are inserted that will have
	 * style sheets.
	 */
	final class ElementModifiedListener implements EventListener {

		/**
		 * Once in the document, removal of the node or of any ancestor matters; the capturing
		 * detachment listener is dropped so the sheet is not deleted twice.
		 */
		final void watchRemoval(EventTarget target) {
			target.addEventListener("DOMNodeRemovedFromDocument", this, false);
			target.removeEventListener("DOMNodeRemovedFromDocument", this, true);
		}

		/**
		 * After removal the node waits for reinsertion; the capturing detachment listener is kept
		 * so it still notices later changes.
		 */
		final void watchDetachment(EventTarget target) {
			target.removeEventListener("DOMNodeRemovedFromDocument", this, false);
			target.addEventListener("DOMNodeRemovedFromDocument", this, true);
		}

		/**
		 * Listens for inserted or removed nodes.
		 * @param event the event from DOM
		 */
		public void handleEvent(Event event) {
			try {
				EventTarget target = event.getTarget();
				if (target instanceof LinkStyle && isMember(target)) {
					LinkStyle linkStyleObject = (LinkStyle)target;
					CSSStyleSheetImpl sheet =
					(CSSStyleSheetImpl)linkStyleObject.getSheet();
					if (sheet != null) {
						if ("DOMNodeInserted".equals(event.getType())) {
							// The indexOf check prevents a reinserted node from adding its sheet
							// twice.
							if (indexOf(sheet) < 0) {
								add(sheet);
							}
							watchRemoval(target);
						} else {
							delete(sheet);
							watchDetachment(target);
						}
					}
				}

			} catch (Throwable throwable) {
				// Errors are printed and swallowed so a failing sheet does not abort the DOM
				// mutation that raised the event.
				throwable.printStackTrace();
			}
		}
	}
}
