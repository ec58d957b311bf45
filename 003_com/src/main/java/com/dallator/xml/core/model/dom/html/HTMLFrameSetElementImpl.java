package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLFrameSetElement;
import com.dallator.xml.core.javascript.html.HTMLFrameSetElement2;

/**
 * Cols and rows are kept and returned as raw strings. Nothing here parses or checks them as frame
 * counts.
 */
public class HTMLFrameSetElementImpl
extends HTMLElementImpl
implements HTMLFrameSetElement, HTMLFrameSetElement2 {

	private static final long serialVersionUID16 = 8403143821972586708L;

    public HTMLFrameSetElementImpl(HTMLDocumentImpl owner, String namespaceURI,
            String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    /** 
     *  The number of columns of frames in the frameset. 
     */
    public void setCols(String cols) {
        setAttribute("cols", cols);
    }

    /** 
     *  The number of columns of frames in the frameset. 
     */
    public String getCols() {
        // Returned as stored, without normalization, so list values such as "50%,*" come back
        // unchanged.
        return getAttribute("cols");
    }

    /** 
     *  The number of rows of frames in the frameset. 
     */
    public void setRows(String rows) {
        setAttribute("rows", rows);
    }

    /** 
     *  The number of rows of frames in the frameset. 
     */
    public String getRows() {
        return getAttribute("rows");
    }
    
}
