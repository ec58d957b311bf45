/*
 * A document fragment that adds element queries, typed child lookups and counts, insertion helpers
 * and mutation observer support. Query and traversal methods delegate to DomUtils and NodeUtils
 * with this fragment as the root. insertBefore, removeChild and replaceChild share one pattern:
 * they raise the suppression flag of the owner document's mutation observer manager, build
 * mutation data, call the superclass, fire the document's insert or remove hooks, restore the
 * earlier flag in finally, and only then hand the data to the manager. The suppression flag lives
 * on the document-wide manager, not on the fragment.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.apache.xerces.dom.DeepNodeListImpl;
import com.dallator.apache.xerces.dom.DocumentFragmentImpl;
import com.dallator.css.dom.support.ListenerUtil;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.javascript.dom.DocumentFragmentProto;
import com.dallator.xml.core.model.dom.mutationobserver.MutationData;
import com.dallator.xml.core.model.dom.mutationobserver.MutationObservable;
import com.dallator.xml.core.model.dom.mutationobserver.RegisteredObserverContainer;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;

/**
 * Basic implementation of a DOM DocumentFragment with mutation observer support
 * and the ParentNode / NonElementParentNode methods.
 */
public class DocumentFragmentImplExt extends DocumentFragmentImpl implements MutationObservable, DocumentFragmentProto, ListenerUtil.ListenerTarget
{
	/**
	 * Created on first request by getRegisteredObserverList; hasRegisteredObserverList lets
	 * callers test for it without allocating one.
	 */
	private RegisteredObserverContainer registeredObservers = null;
	
	
	public DocumentFragmentImplExt()
	{
		super();
	}

    public DocumentFragmentImplExt(CoreDocumentImpl ownerDoc)
    {
    	super(ownerDoc);
    }
    

    
    // NonElementParentNode
    
    /**
     * @param elementId the <code>ID</code> attribute value of the element to locate
     * @return an element that has the <code>ID</code>, or <code>null</code> if it is not found
     */
	@Override
	public Element getElementById(String elementId)
    {
        return DomUtils.getElementById(elementId, this);
    }
    
    public NodeList getElementsByTagName(String localName)
    {
    	// A null name throws TYPE_MISMATCH_ERR; any other name is lowercased first, so "DIV" is
    	// passed on as "div".
    	if(localName == null)
    		throw new DOMException(DOMExceptionCodes.TYPE_MISMATCH_ERR, "Failed to execute 'getElementsByTagName' on '"+getNodeName()+"': 1 argument required, but only 0 present.");
        return new DeepNodeListImpl(this, java.lang.String.valueOf(localName).toLowerCase());
    }
    
    public NodeList getElementsByClassName(String elementClass)
    {
    	return DomUtils.getElementsByClassName(elementClass, this);
    }
    
    @Override
    public Element querySelector(String selectors)
    {
    	return DomUtils.querySelector(selectors, this);
    }
    
    @Override
    public NodeList querySelectorAll(String selectors)
    {
    	return DomUtils.querySelectorAll(selectors, this);
    }

	public HTMLCollection getChildren()
	{
		return DomUtils.getChildElements(this);
	}
	
    public Element getFirstElementChild()
    {
    	return(Element)NodeUtils.getFirstChildOfType(this, Node.ELEMENT_NODE);
    }
    
	/**
	 * Same lookup as getFirstElementChild, but for any node type, for example Node.TEXT_NODE.
	 */
	public Node getRoFirstChildByType(short type) 
	{
		return NodeUtils.getFirstChildOfType(this, type);
	}
	
    public Element getLastElementChild()
    {
    	return(Element)NodeUtils.getLastChildOfType(this, Node.ELEMENT_NODE);
    }
	
	public Node getRoLastChildByType(short type) 
	{
		return NodeUtils.getLastChildOfType(this, type);
	}
    
    public int getChildElementCount()
    {
    	return DomUtils.countChildrenOfType(this, Node.ELEMENT_NODE);
    }
    
    public int getRoChildCountByType(short type)
    {
    	return DomUtils.countChildrenOfType(this, type);
    }

    

	// MUTATION OBSERVABLE INTERFACE

	@HideFromJs
	@Override
	public boolean hasRegisteredObserverList()
	{
		return registeredObservers != null;
	}

	@HideFromJs
	@Override
	public RegisteredObserverContainer getRegisteredObserverList()
	{
		if(registeredObservers == null)
			registeredObservers = new RegisteredObserverContainer();
		return registeredObservers;
	}

	@HideFromJs
	@Override
	public boolean isSuppressObservers()
	{
		// Both suppression methods go through the owner document's manager, so the owner document
		// must be a PSVIDocumentImplExt.
		return ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().isSuppressObservers();
	}

	@HideFromJs
	@Override
	public boolean setSuppressObservers(boolean suppress)
	{
		return ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().setSuppressObservers(suppress);
	}

    @Override
    public Node insertBefore(Node newChild, Node refChild) throws DOMException
    {
    	// The returned flag is what finally restores, and only when it is false is mutation data
    	// built; the flag stays true while the tree changes.
    	boolean suppress = setSuppressObservers(true);
        try
        {
    		MutationData.MutationDataChildList data = null;
    		if(!suppress)
    			data = MutationData.MutationDataChildList.createAddedData(this, newChild, refChild);
        	PSVIDocumentImplExt.fireInsertingNode(this, newChild, false);
        	Node result = super.insertBefore(newChild, refChild);
        	// Queued only after a successful insert; if super throws, nothing is queued and
        	// finally still restores the flag.
        	if(data != null)
        	{
	        	((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().queueMutationRecord(data);
        	}
        	return result;
        }
        finally
        {
        	setSuppressObservers(suppress);
        }
    }

	@Override
    public Node removeChild(Node _oldChild) throws DOMException
    {
		MutationData.MutationDataChildList data = null;
		Node previousSibling = null;
		boolean suppress = setSuppressObservers(true);
		Node result;
        try
        {
    		if(!suppress)
    		{
    			// Siblings are read before removal, because a removed node has none. nextSibling
    			// is read again below because fireRemovedNode needs it even when no data is
    			// recorded.
    			data = new MutationData.MutationDataChildList(this);
	        	previousSibling = _oldChild.getPreviousSibling();
	        	data.previousSibling = previousSibling;
	        	data.nextSibling = _oldChild.getNextSibling();
    		}
        	final Node nextSibling = _oldChild.getNextSibling();
        	result = super.removeChild(_oldChild);
        	PSVIDocumentImplExt.fireRemovedNode(this, _oldChild, nextSibling, false);
        }
        finally
        {
        	setSuppressObservers(suppress);
        }
        ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().handleRemovedChild(this, _oldChild, data);
        return result;
    }

	@Override
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException
	{
		MutationData.MutationDataChildList data = null;
		// Unlike the other two methods, this one reads the earlier state with isSuppressObservers
		// and captures the replaced data before it raises the flag.
		boolean wasSuppressed = isSuppressObservers();
		if(! wasSuppressed)
		{
			// backup the data previous to mutation
			data = MutationData.MutationDataChildList.createReplacedData(this, newChild, oldChild);
		}
    	setSuppressObservers(true); // avoids the child remove and child add transformation
    	Node result;
        try
        {
        	final Node nextSibling = oldChild.getNextSibling();
        	PSVIDocumentImplExt.fireInsertingNode(this, newChild, true);
        	result = super.replaceChild(newChild, oldChild);
        	PSVIDocumentImplExt.fireRemovedNode(this, oldChild, nextSibling, true);
        }
        finally
        {
        	setSuppressObservers(wasSuppressed);
        }
        // Queued only after the flag is restored, and only when observers were not already
        // suppressed.
        if(! wasSuppressed)
        {
        	((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().queueMutationRecord(data);
        }
        return result;
	}
	
    // DOM 4    
	
	public Element getParentElement()
	{
		return DomUtils.getParentElement(this);
	}
	
	// check if a Node is within this node
	@Override
	public boolean contains(Node otherNode) {
		return NodeUtils.isContainedIn(otherNode, this, true);
	}

	@KeepMethodInJs
	@Override
	public Node getRootNode(Object _Object)
	{
    	return DomUtils.getRoot(this);
	}
	
    public boolean getIsConnected()
    {
        return DomUtils.isInDocument(this);
    }
    
    /**
     * append passes false and prepend passes true to DomUtils.insertChildren; that is the only
     * difference between them.
     */
    @Override
    public void append(Object... nodes)
    {
    	DomUtils.insertChildren(this, false, nodes);
    }

    @Override
    public void prepend(Object... nodes)
    {
    	DomUtils.insertChildren(this, true, nodes);
    }

    @Override
    public void addEventListener(String type, EventListener handler, ListenerUtil.Options2 options)
    {
    	// Both listener methods go through ListenerUtil with this fragment as the target and pass
    	// the Options2 object on unchanged.
    	ListenerUtil.addListener(type, handler, options, this);
    }
    @Override
    public void removeEventListener(String type, EventListener handler, ListenerUtil.Options2 options)
    {
    	ListenerUtil.removeListener(type, handler, options, this);
    }

}
