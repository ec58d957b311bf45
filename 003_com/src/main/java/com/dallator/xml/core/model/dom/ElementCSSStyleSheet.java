/*
 * An abstract style sheet bound for life to one DOM node; subclasses supply the input source and
 * the type, media, title, encoding and enablement hooks. The owner is fixed in the constructor,
 * and setOwnerNode and setParentStyleSheet always throw. parseStyleSheet loads and parses the
 * sheet through the owner document's CSSOM parser. It copies the result's rules, character count,
 * media and title into this sheet and fires a StyleChangeEvent. When the sheet is not parsed or
 * loading fails, any existing rules are replaced by an empty list and an error event fires.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.DOMExceptionImpl;
import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.parser.CssParser;
import com.dallator.util.ClassNames;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.w3c.css.sac.CSSParseException;
import com.dallator.w3c.css.sac.ErrorHandler;
import com.dallator.w3c.css.sac.InputSource;

import org.w3c.dom.Node;

public abstract class ElementCSSStyleSheet extends CSSStyleSheetImpl
{
	private static final long serialVersionUID = -1542834247200296835L;
	
	static final String SHEET_LOADED_EVENT = "new sheet loaded from node";
	static final String SHEET_ERROR_EVENT = "stylesheet load/parse error";
    private final NodeImpl owner;
    private boolean parsed;

    
    
	public ElementCSSStyleSheet(NodeImpl owner)
	{
		this.owner = owner;
    	super.setOwnerNode(owner);
    	// A sheet that starts disabled is marked alternate as well as disabled.
    	boolean disabled = isInitiallyDisabled();
    	if(disabled)
    	{
			setAlternate(disabled);
			setDisabled(true);
    	}
	}

	@Override
    public final void setOwnerNode(Node node)
    {
        throw new DOMExceptionImpl((short) 13, 0);
    }
	
	@Override
    public final Node getOwnerNode()
    {
        return super.getOwnerNode();
    }
    
	@Override
    public final void setParentStyleSheet(CSSStyleSheetImpl sheet)
    {
        throw new DOMExceptionImpl((short) 13, 0);
    }
    
	protected abstract InputSource createInputSource();

	
	
	// -------------------------------------------------- interface to be realized by subclasses
	
	protected boolean isParseEnabled()
	{
		return true;
	}
	protected String getEncodingName()
	{
		return null;
	}
	protected String getMediaQuery()
	{
		return null;
	}
	protected String getSourceTitle()
	{
		return null;
	}
	/**
	 * the type the sheet must have to be parsed; null or empty accepts any type
	 */
	protected String getRequiredType()
	{
		return null;
	}
	protected boolean isInitiallyDisabled()
	{
		return false;
	}
	
	// ---------------------------------------------------------------------------------------------

	/**
     * when parsing a style sheet, use the same CSS parser configuration that is used for a document
	 */
	@Override
    protected CssParser getCssomParser()
    {
    	CssParser cssomParser = ((PSVIDocumentImplExt)getOwnerNode().getOwnerDocument()).getCSSOMParser();
    	return cssomParser;
    }

	public void parseStyleSheet()
	{
    	Node node = owner;
		// Both hooks must agree before parsing happens; when either one refuses, the sheet ends up
		// with no rules.
		parsed = matchesRequiredType() && isParseEnabled();
		// Looked up once; cssText is serialized for events only when this sheet or a parent up the
		// chain has a listener.
		boolean hasListener = hasStyleChangeListenerInChain();
		if(parsed)
		{
			try
			{
	    		InputSource inputSource = createInputSource();
	    		// A null source leaves parsed true and the current rules untouched.
	    		if(inputSource != null)
	    		{
	    	        inputSource.setEncoding(getEncodingName()); // file encoding
	    	        inputSource.setMedia(getMediaQuery());
	    	        inputSource.setTitle(getSourceTitle());
		    		TextDecoder.resolveStylesheetSource(inputSource, ((PSVIDocumentImplExt)getOwnerNode().getOwnerDocument()).getURLStreamHandler(), null);
		        	// Captured before setCssRules so that the event carries the text from before
		        	// and after the load.
		        	String old = hasListener? getCssText(): null;
		    		CSSStyleSheetImpl sheet = (CSSStyleSheetImpl)getCssomParser().parseStyleSheet(inputSource, owner, null);
		    		
		    		setCssRules((CSSRuleListImpl)sheet.getCssRules());
	                setInitialCharacterCount(sheet.getInitialCharacterCount());
		            fireEvent(new StyleChangeEvent(this, SHEET_LOADED_EVENT+owner, old, hasListener? getCssText(): null));
	                // Media and title from the parsed sheet are copied only when they differ from
	                // this sheet's values.
	                if (!ClassNames.sameValue(sheet.getMedia(), getMedia()))
	                {
	                    setMedia(sheet.getMedia().getMediaText());
	                }
	                if (!ClassNames.sameValue(sheet.getTitle(), getTitle()))
	                {
	                    setTitle(sheet.getTitle());
	                }
	    		}
			}
			catch(Exception e)
			{
	            // A Log handler gets a stylesheet resource warning; any other handler gets a
	            // CSSParseException with line and column -1. Without a handler the failure is not
	            // reported, but parsed still becomes false.
	            ErrorHandler errorHandler = getCssomParser().getErrorHandler();
	            if (errorHandler != null)
	            {
	                String errorMessage = "Style sheet " +
	                    "("+NodeUtils.getNodeLocalNameOrName(node)+" element)" +
	                    " %%url%%" +
	                    " could not be loaded" +
	                    '.' +
	                    " [" + NodeUtils.appendLocation(node, new StringBuilder()) + "]";
	                String href = getHref();
	                if(errorHandler instanceof Log)
	                	((Log)errorHandler).resourceWarning(ResourceType.STYLESHEET, errorMessage, href, e);
	                else
	                	errorHandler.warning(new CSSParseException(errorMessage, href, -1, -1, e));
	            }
	            // Also reached when an exception follows setCssRules, so any rules already copied
	            // are cleared below.
	            parsed = false;
			}
		}

		// The error event fires only when there were rules to drop; a sheet that was already empty
		// stays quiet.
		if(!parsed && getCssRules().getLength() > 0)
		{
        	String old = hasListener? getCssText(): null;
			setCssRules(new CSSRuleListImpl());
			fireEvent(new StyleChangeEvent(this, SHEET_ERROR_EVENT, old, hasListener? getCssText(): null));
		}
	}
    
	private boolean hasStyleChangeListenerInChain()
	{
		AbstractCSSNode parent = this;
		while(parent != null)
		{
			if(parent.hasStyleChangeListener())
				return true;
			parent = parent.getParent();
		}
		return false;
	}

	private final boolean matchesRequiredType()
	{
		String requiredType = getRequiredType();
		// The comparison ignores case, so a required "text/css" accepts a sheet of type
		// "TEXT/CSS".
		return requiredType == null || requiredType.length() == 0 || requiredType.equalsIgnoreCase(getType());
	}

}
