/*
 * Keeps an index from ID attribute values to the attribute nodes that hold them, using the
 * document's CSS configuration to decide which attributes count as IDs. When a configuration is
 * present, the whole tree under the document element is indexed once, and then capture listeners
 * on the document keep the index current. Inserted subtrees are re-indexed, and attribute
 * additions, removals and value changes update the maps. A listener on each indexed attribute
 * drops it when it leaves the document. Lookups, ID generation and the listeners all share idAttrs
 * and idToAttr.
 */
package com.dallator.util.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

public final class IdMap {
	
	private Document document;
	
	CSSConfiguration cssConfiguration;
	
	/**
	 * Attributes currently indexed; a set add or remove returning false makes addIdAttr and
	 * removeIdAttr no-ops for repeats, so each attribute gets its removal listener at most once.
	 */
	final HashSet idAttrs = new HashSet();
	
	/**
	 * ID value to Attr; if two indexed attributes share a value, the later put replaces the
	 * earlier entry.
	 */
	final HashMap idToAttr = new HashMap();
	
	private DOMNodeInsertedListener nodeInsertedListener;
	
	private DOMAttrModifiedListener attrModifiedListener;
	
	private DOMAttrRemovedFromDocumentListener attrRemovedListener
	= new DOMAttrRemovedFromDocumentListener();
	
	/**
	 * Counter behind generated IDs, advanced by every generateId call and reset to 1 when a
	 * previous configuration is torn down.
	 */
	private int nextIdNumber = 1;
	
	private StringBuffer idBuffer;
	
	
	
	public IdMap(PSVIDocumentImplExt document) {
		setDocument(document);
	}
	
	
	private void setDocument(PSVIDocumentImplExt document) {
		// Acts only when the document actually changes; a null document yields a null
		// configuration, which clears the index.
		if (!SystemToolkit.objectEquals(document, this.document)) {
			this.document = document;
			setCSSConfiguration((document != null) ? document.getCSSConfiguration() : null);
		}
	}
	
	public final Document getDocument() {
		return document;
	}
	

	/**
	 * Tears down listeners and both maps for the previous configuration, then indexes the current
	 * tree before attaching listeners; capture mode lets mutations on any descendant reach the
	 * document-level listeners.
	 */
	private void setCSSConfiguration(CSSConfiguration cssConfiguration) {
		if (!SystemToolkit.objectEquals(cssConfiguration, this.cssConfiguration)) {
			CSSConfiguration previous = this.cssConfiguration;
			this.cssConfiguration = cssConfiguration;
			if (previous != null) {
				((EventTarget) document).removeEventListener("DOMNodeInserted", nodeInsertedListener, true);
				nodeInsertedListener = null;
				((EventTarget) document).removeEventListener("DOMAttrModified", attrModifiedListener, true);
				attrModifiedListener = null;
				nextIdNumber = 1;
				idBuffer = null;
				idAttrs.clear();
				idToAttr.clear();
			}
			if (cssConfiguration != null) {
				indexTree(document.getDocumentElement());
				nodeInsertedListener = new DOMNodeInsertedListener();
				((EventTarget) document).addEventListener("DOMNodeInserted", nodeInsertedListener, true);
				attrModifiedListener = new DOMAttrModifiedListener();
				((EventTarget) document).addEventListener("DOMAttrModified", attrModifiedListener, true);
			}
		}
	}
	
	
	public Node getNodeForId(String id) {
		Object found = idToAttr.get(id);
		// The map holds attributes, so the element is recovered through the attribute's owner.
		return (found != null) ? ((Attr) found).getOwnerElement() : null;
	}
	
	public String getIdForNode(Node node) {
		Attr idAttr = getIdAttrForNode(node);
		return (idAttr != null) ? idAttr.getValue() : null;
	}
	
	/**
	 * Returns the first attribute the configuration accepts as an ID, or null when there is no
	 * node, no attributes or no configuration.
	 */
	public Attr getIdAttrForNode(Node node) {
		if (node != null && node.hasAttributes() && cssConfiguration != null) {
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0, cnt = attributes.getLength(); i < cnt; ++i) {
				Attr attr = (Attr) attributes.item(i);
				if (cssConfiguration.isIdAttribute(attr)) {
					return attr;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Skips generated values already in use, e.g. with "id1" and "id2" mapped and the counter at
	 * 1, this returns "id3" and leaves the counter at 4.
	 */
	public String createId() {
		String id = generateId();
		while (idToAttr.containsKey(id)) {
			id = generateId();
		}
		return id;
	}
	
	/**
	 * Requires an ASCII letter first, then only letters, digits, ':', '.', '-' or '_'; "a1-b"
	 * passes, while "1a", "" and null fail.
	 */
	public boolean isIdValid(String id) {
		if (id != null) {
			int charCnt = id.length();
			if (charCnt > 0) {
				char c0 = id.charAt(0);
				if ((c0 >= 'a' && c0 <= 'z') || (c0 >= 'A' && c0 <= 'Z')) {
					for (int i = 1; i < charCnt; ++i) {
						char ci = id.charAt(i);
						if (!(((ci >= 'a' && ci <= 'z') || (ci >= 'A' && ci <= 'Z')) ||
								((ci >= '0' && ci <= '9') || ci == ':') ||
								(ci == '.' || ci == '-') ||
								(ci == '_'))) {
							return false;
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks only that no indexed attribute uses the value, not its syntax.
	 */
	public boolean isIdAvailable(String id) {
		return (id != null && !idToAttr.containsKey(id));
	}
	
	public boolean isIdValidAndAvailable(String id) {
		return isIdValid(id) && isIdAvailable(id);
	}
	
	
	/**
	 * Depth-first and recursive, so every element in the subtree is checked; attributes already
	 * indexed are ignored by addIdAttr.
	 */
	void indexTree(Node node) {
		if (node != null) {
			Attr idAttr = getIdAttrForNode(node);
			if (idAttr != null) {
				addIdAttr(idAttr);
			}
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				indexTree(child);
			}
		}
	}
	
	/**
	 * The listener is added in non-capture mode on the attribute itself, so it reacts only when
	 * that attribute is the event target.
	 */
	void addIdAttr(Attr attr) {
		if (idAttrs.add(attr)) {
			idToAttr.put(attr.getValue(), attr);
			((EventTarget) attr).addEventListener("DOMNodeRemovedFromDocument", this.attrRemovedListener, false);
		}
	}
	
	/**
	 * Reverse of addIdAttr; does nothing for attributes that were never indexed.
	 */
	void removeIdAttr(Attr attr) {
		if (idAttrs.remove(attr)) {
			// This removes the entry by the current value, which value changes keep current in
			// the map.
			idToAttr.remove(attr.getValue());
			((EventTarget) attr).removeEventListener("DOMNodeRemovedFromDocument", this.attrRemovedListener, false);
		}
	}
	
	
	
	/**
	 * Builds "id" plus the counter, e.g. counter 7 gives "id7" and leaves 8.
	 */
	private String generateId() {
		if (idBuffer == null) {
			idBuffer = new StringBuffer();
		} else {
			idBuffer.setLength(0);
		}
		idBuffer.append("id");
		idBuffer.append(nextIdNumber++);
		return idBuffer.toString();
	}
	
	
	/**
	 * The event target is the inserted node, so only the new subtree is scanned.
	 */
	final class DOMNodeInsertedListener implements EventListener
	{
		public void handleEvent(Event event)
		{
			try {
				Node target = (Node) ((MutationEvent) event).getTarget();
				indexTree(target);
			} catch (Exception ex) {
				// Exceptions are printed rather than thrown back into the code that mutated the
				// document.
				ex.printStackTrace();
			}
		}
	}
	
	final class DOMAttrModifiedListener implements EventListener
	{
		public void handleEvent(Event event)
		{
			try {
				MutationEvent mutationEvent = (MutationEvent) event;
				switch (mutationEvent.getAttrChange()) {
					case MutationEvent.ADDITION:
						Attr a = (Attr) mutationEvent.getRelatedNode();
						// New attributes are indexed only if the configuration treats them as IDs;
						// this listener exists only while a configuration is set.
						if (cssConfiguration.isIdAttribute(a)) {
							addIdAttr(a);
						}
						break;
					case MutationEvent.REMOVAL:
						// Removal needs no ID check, since removeIdAttr ignores attributes it does
						// not hold.
						removeIdAttr((Attr) mutationEvent.getRelatedNode());
						break;
					case MutationEvent.MODIFICATION:
						Attr m = (Attr) mutationEvent.getRelatedNode();
						if (idAttrs.contains(m)) {
							// The old entry is dropped only while it still points to this
							// attribute, so another attribute that took the same value keeps its
							// entry.
							if (idToAttr.get(mutationEvent.getPrevValue()) == m) {
								idToAttr.remove(mutationEvent.getPrevValue());
							}
							idToAttr.put(m.getValue(), m);
						}
						break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	final class DOMAttrRemovedFromDocumentListener implements EventListener
	{
		public void handleEvent(Event event)
		{
			try {
				// The target here is the attribute that received the listener in addIdAttr.
				removeIdAttr((Attr) event.getTarget());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
}
