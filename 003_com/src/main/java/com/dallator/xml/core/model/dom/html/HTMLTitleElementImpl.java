/*
 * Backs the HTML title element's text property with the element's child nodes rather than with an
 * attribute. Writing the text replaces every child with one text node. Reading it joins the data
 * of direct text children, trims the result, and ignores any other kind of child.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLTitleElement;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class HTMLTitleElementImpl extends HTMLElementImpl implements HTMLTitleElement, com.dallator.xml.core.javascript.html.HTMLTitleElement2 {

    /** <code>serialVersionUID</code> */
    private static final long serialVersionUID = 879646303512367875L;

    public HTMLTitleElementImpl(HTMLDocumentImpl owner, String namespaceURI, String name) {
        super(owner, namespaceURI, name);
        
    }

    @Override
    public void setText(String text) {
        Node node = getFirstChild();
        while (node != null) {
            Node nextNode = node.getNextSibling();
            removeChild(node);
            node = nextNode;
        }
        // The loop above has already emptied the element, so getFirstChild() returns null here and
        // the new node is appended as the only child. Whatever string is passed, including an
        // empty one, becomes that node's data.
        insertBefore(getOwnerDocument().createTextNode(text), getFirstChild());
    }

    @Override
    public String getText() {
        StringBuffer buff = new StringBuffer();
        Node node = getFirstChild();
        while (node != null) {
            if (node instanceof Text) {
                buff.append(((Text)node).getData());
            }
            node = node.getNextSibling();
        }
        // Only direct Text children count, because nested elements are skipped without being
        // descended into. For children "  Hi" and " there ", the joined "  Hi there " comes back
        // as "Hi there".
        return buff.toString().trim();
    }
    
}
