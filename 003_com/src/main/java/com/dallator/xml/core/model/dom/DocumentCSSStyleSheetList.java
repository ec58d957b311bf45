/*
 * Keeps an author-origin style sheet list in step with the LinkStyle nodes of one document. The
 * constructor registers a capturing DOMNodeInserted listener on the document, then offers each
 * entry of the document's element collection to addStyleSheet2. acceptsTarget decides which nodes
 * count; here it accepts none, so subclasses override it. The inner listener adds a sheet on
 * insertion and deletes it on removal. For any other node it walks the children, so the sheets of
 * inserted subtrees are covered too.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.SourceInfo;
import com.dallator.w3c.dom.stylesheets.LinkStyle;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class DocumentCSSStyleSheetList extends CSSStyleSheetListImpl
{
    // listen for DOMNodeInserted in the document to find new stylesheets
    private final ElementModifiedListener elementListener;
	
    
    public DocumentCSSStyleSheetList(PSVIDocumentImplExt document)
    {
    	super(SourceInfo.SourceOrigin.AUTHOR);
    	elementListener = new ElementModifiedListener();
        document.addEventListener("DOMNodeInserted", elementListener, true);
        // load all the stylesheets of the document already loaded
        LinkStyle[] cssList = (LinkStyle[]) document.elementCollection.toArray(new LinkStyle[0]);
        if (cssList != null)
        {
            for (int i = 0; i < cssList.length; i ++)
            {
                addStyleSheet2((NodeImpl) cssList[i]);
            }
        }
    }

    protected boolean acceptsTarget(EventTarget target)
    {
        return false;
    }

    
    /**
     * A sheet is added only after acceptsTarget passes, and its element then gets a removal watch.
     */
    private void addStyleSheet2(NodeImpl element)
    {
        if (element != null && acceptsTarget(element))
        {
            LinkStyle l = (LinkStyle) element;
            add(l.getSheet());
            elementListener.watchForRemoval(element);
        }
    }

    
    final class ElementModifiedListener implements EventListener
    {
        
    	/**
    	 * Moves this listener's removal registration on the element to the non-capturing phase and
    	 * drops the capturing one. watchForDetach does the reverse, so after either call the
    	 * element holds one of the two registrations.
    	 */
    	final void watchForRemoval(EventTarget element)
    	{
            element.addEventListener("DOMNodeRemovedFromDocument", this, false);
            element.removeEventListener("DOMNodeRemovedFromDocument", this, true);
    	}
    	
    	final void watchForDetach(EventTarget element)
    	{
            element.removeEventListener("DOMNodeRemovedFromDocument", this, false);
            element.addEventListener("DOMNodeRemovedFromDocument", this, true);
    	}
    	
    	@Override
        public void handleEvent(Event ev)
        {
    		handleEvent(ev.getTarget(), ev);
        }
                    
    	public void handleEvent(EventTarget target, Event ev)
        {
            try
            {
            	if(target instanceof LinkStyle && acceptsTarget(target))
            	{
            		CSSStyleSheetImpl sheet = (CSSStyleSheetImpl)((LinkStyle)target).getSheet();
            		if (sheet != null)
            		{
            			// Any event type other than DOMNodeInserted is handled as a removal.
            			if("DOMNodeInserted".equals(ev.getType()))
            			{
            				// The index check keeps a sheet that was already added, for instance
            				// by the constructor, from being listed twice.
            				if(indexOf(sheet) < 0)
            					add(sheet);
            				watchForRemoval(target);
            			}
            			else
            			{
            				delete(sheet);
            				watchForDetach(target);
            			}
            		}
            	}
            	else if(target instanceof Node)
            	{
            		// descend into the children to find nested stylesheet nodes
            		for(Node n = ((Node)target).getFirstChild(); n != null; n = n.getNextSibling())
            			if(n instanceof EventTarget)
            				handleEvent((EventTarget)n, ev);
            	}
            }
            catch (Exception e)
            {
                // Errors are printed here and are not rethrown to the event dispatcher.
                e.printStackTrace();
            }
        }
    }
}
