package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * Keeps element event handlers in step with their on* content attributes by listening for
 * attribute changes on one document at a time.
 */
final class ContentAttributeManager {

	/**
	 * Instantiates this ContentAttributeManager.
	 */
	public ContentAttributeManager() {
	}

	/**
	 * Sets the document this ContentAttributeManager listens to. The listener is removed from the
	 * previous document and a DOMAttrModified listener is added to the new one. If the document has a
	 * script event handler, the content attributes of its tree are applied once.
	 * 
	 * @param document the document to be listened to
	 */	
	public void setDocument(HTMLDocumentImpl document) {
		// A listener exists only if a document was set before, so it is detached from the old
		// document before the field is replaced.
		if (listener!=null) {
			this.document.removeEventListener("DOMAttrModified", listener, false);
			listener = null;
		}
		this.document = document;
		if (this.document!=null) {
			listener = new ContentAttributeListener();
			this.document.addEventListener("DOMAttrModified", listener, false);
			// Attributes already in the tree are applied only when a script event handler is
			// present.
			if (this.document.getScriptEventHandler()!=null) {
				applyContentAttributes(this.document.getDocumentElement());
			}
		}
	}

	public HTMLDocumentImpl getDocument() {
		return document;
	}

	/**
	 * Post-order: children are processed before their parent. A null node is ignored.
	 */
	private void applyContentAttributes(Node node) {
		if (node!=null) {
			// First call for children ...
			Node child=node.getFirstChild();
			while (child!=null) {
				applyContentAttributes(child);
				child=child.getNextSibling();
			}
			// ... than for this node
			if (node.hasAttributes() && node instanceof HTMLElementImpl) {
				NamedNodeMap map=node.getAttributes();
				for (int i=0,n=map.getLength(); i<n; i++) {
					Attr attr=(Attr)map.item(i);
					applyContentAttribute((HTMLElementImpl)node, attr.getName(), attr.getValue());										
				}					
			}
		}		
	}
	
	void applyContentAttribute(HTMLElementImpl element,String name, String value) {
		// The lookup is non-null only for names mapped to a DOM event type, so names listed with a
		// null mapping are skipped as well as unknown ones.
		if (EventHandlerMap.handlerEventNames.get(name)!=null) {
			element.getEventHandlerMap().setEventHandlerByContentAttr(name, value);
		}
	}

	private HTMLDocumentImpl document;
	
	private ContentAttributeListener listener;
	
	final class ContentAttributeListener implements EventListener {
		
		@Override
		public void handleEvent(Event evt) {
			try {
				MutationEvent event=(MutationEvent)evt;
				EventTarget target=event.getTarget();
				if (target instanceof HTMLElementImpl) {
					Attr attr=(Attr)event.getRelatedNode();
					short attrChange=event.getAttrChange();
					switch(attrChange) {
						case MutationEvent.MODIFICATION:
						case MutationEvent.ADDITION:
							applyContentAttribute((HTMLElementImpl)target,attr.getName(),attr.getValue());
							break;
						case MutationEvent.REMOVAL:
							// A removed attribute is applied with a null value rather than its old
							// one.
							applyContentAttribute((HTMLElementImpl)target,attr.getName(),null);							
							break;
						default:
							// Simply ignore any other mutation event types
					}
				}				
			} catch(Exception ex) {
				// Exceptions are printed and swallowed so they never reach the dispatcher of the
				// mutation event.
				ex.printStackTrace();
			}
		}
	
	}		
}
