/*
 * Supplies fixed browser-identity values for a script-facing navigator object, with only the
 * language taken from the document it is built for. Every getter returns a constant, except
 * getLanguage, which returns the value resolved once in the constructor.
 */
package com.dallator.xml.core.bom;

import com.dallator.util.LanguageToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.xml.core.model.style.CSSStyledDocument;

public class NavigatorImplConv extends AbstractBomObject {

	/**
	 * Set only in the constructor, so a later change to the document's language is not reflected
	 * here.
	 */
	private final String language;
	
	/**
	 * Creates a new BOM implementation.
	 * @param document the document whose language is used, falling back to "en-US"
	 */
	public NavigatorImplConv(CSSStyledDocument document) {
		super();
		
		this.language = StringToolkit.getFirstWithContent(false, LanguageToolkit.getDocumentLanguage(document), "en-US");
	}

	public String getAppCodeName() {
		return "Mozilla";
	}

	public String getAppName() {
		return "Netscape";
	}

	public String getAppVersion() {
		return "5.0 (Windows)";
	}

    public boolean getCookieEnabled() {
    	return false;
    }
	
    public String javaEnabled() {
    	return "";
    }
	
    public boolean getMimeTypes() {
    	return false;
    }
	
    public boolean getOnLine() {
    	return true;
    }

    public String getPlatform() {
		return "Win32";
	}
	
    /**
     * Returns a new zero-length array on each call, so callers see no plugins and never share one
     * array.
     */
    public Object[] getPlugins() {
    	return new Object[0];
    }
    
	public String getUserAgent() {
		return "Mozilla/5.0 (Windows NT)";
	}

	public String getLanguage() {
		return this.language;
	}

	public String getProduct() {
		return "Gecko";
	}
	
	public String getProductSub() {
		return "";
	}
	
	public String getVendor() {
		return "DallaTor";
	}
	
	public String getVendorSub() {
		return "";
	}

}
