/*
 * Keeps script event handlers on HTML elements in step with their event-handler content
 * attributes. Setting a document attaches a DOMAttrModified listener to it. If the document
 * already has a script event handler, every existing element attribute in the tree is also applied
 * once. After that, each attribute addition, change or removal is forwarded through
 * applyContentAttribute to the element's EventHandlerMap. Calling setDocument again, or with null,
 * first detaches the listener from the previous document, so only one document is watched at a
 * time.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

final class ContentAttributeManager
//**********************************
{
	public ContentAttributeManager ()
	//==============================
	{
	}


	public void setDocument (HTMLDocumentImpl doc)
	//============================================
	{
		// The old listener must be removed from the old document before the field is overwritten,
		// or it would go on feeding handler updates from a document that is no longer managed.
		if (listener != null)
		{
			document.removeEventListener ("DOMAttrModified", listener, false);
			listener = null;
		}
		
		document = doc;
		
		if (document != null)
		{
			listener = new ContentAttributeListener ();
			document.addEventListener ("DOMAttrModified", listener, false);
			
			// The initial scan runs only when scripting is active. Without a script event handler,
			// EventHandlerMap would ignore every update anyway.
			if (document.getScriptEventHandler () != null)
			{
				processTree (document.getDocumentElement ());
			}
		}
	}


	public HTMLDocumentImpl getDocument ()
	//====================================
	{
		return document;
	}


	/**
	 * Walks the tree depth-first and post-order: all descendants are applied before the node's own
	 * attributes. Only HTMLElementImpl nodes are processed, because only they carry an
	 * EventHandlerMap.
	 */
	private void processTree (Node root)
	//==================================
	{
		if (root != null)
		{
			// Process children
			Node child = root.getFirstChild ();
			while (child != null)
			{
				processTree (child);
				child = child.getNextSibling ();
			}
		
			// Process own attributes
			if (root.hasAttributes () && (root instanceof HTMLElementImpl))
			{
				NamedNodeMap attrs = root.getAttributes ();
				int attrLength = attrs.getLength ();
				for (int i = 0; i < attrLength; i++)
				{
					Attr attr = (Attr) attrs.item (i);
					applyContentAttribute ((HTMLElementImpl) root, attr.getName (), attr.getValue ());
				}
			}
		}
	}


	/**
	 * The lookup returns null both for unknown names and for names mapped to null. So only
	 * attributes with a concrete DOM event type, such as onclick to click, reach the element's
	 * map.
	 */
	void applyContentAttribute (HTMLElementImpl element, String attributeName, String attributeValue)
	//===============================================================================================
	{
		if (EventHandlerMap.eventTypesByAttribute.get (attributeName) != null)
		{
			element.getEventHandlerMap ().setEventHandlerByContentAttr (attributeName, attributeValue);
		}
	}


	private HTMLDocumentImpl document;
	private ContentAttributeListener listener;


	final class ContentAttributeListener implements EventListener
	//************************************************************
	{
		@Override
		public void handleEvent (Event evt)
		//=================================
		{
			try
			{
				MutationEvent event = (MutationEvent) evt;
				EventTarget target = event.getTarget ();
				if (target instanceof HTMLElementImpl)
				{
					Attr attr = (Attr) event.getRelatedNode ();
					switch (event.getAttrChange ())
					{
						case MutationEvent.ADDITION:
						case MutationEvent.MODIFICATION:
							applyContentAttribute ((HTMLElementImpl) target, attr.getName (), attr.getValue ());
							break;
				
						case MutationEvent.REMOVAL:
							// On removal the handler source is passed as null, which clears the
							// stored handler.
							applyContentAttribute ((HTMLElementImpl) target, attr.getName (), null);
							break;
						
						default:
							// ignore other changes
							break;
					}
				}
			}
			catch (Exception e)
			{
				// A failure is logged through the document's log instead of being thrown back into
				// event dispatch. An example is a related node that is not an Attr.
				getDocument ().getLog ().throwable (e, "Unable to handle event in ContentAttributeListener");
			}
		}
	}
}
