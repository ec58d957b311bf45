package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLTextAreaElement;
import com.dallator.xml.core.javascript.html.HTMLTextAreaElement2;

/**
 * The HTML TEXTAREA element: its value is its text content.
 */
public class HTMLTextAreaElementImpl extends HTMLElementImpl implements HTMLTextAreaElement, HTMLFormControl, HTMLTextAreaElement2 {

    public HTMLTextAreaElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public String getDefaultValue() {
        return getTextContent();
    }

    @Override
    public void setDefaultValue(String value) {
        setTextContent(value);
    }

    @Override
    public int getCols() {
        return Utils.parseIntAttribute(getAttribute("cols"), Integer.MIN_VALUE, Integer.MAX_VALUE, 20, false);
    }

    @Override
    public void setCols(int value) {
        setAttribute("cols", String.valueOf(value));
    }

    @Override
    public boolean getDisabled() {
        return hasNamedAttribute("disabled");
    }

    @Override
    public void setDisabled(boolean value) {
        setBooleanAttribute("disabled", value);
    }

    @Override
    public String getName() {
        return getAttribute("name");
    }

    @Override
    public void setName(String value) {
        setAttribute("name", value);
    }

    @Override
    public boolean getReadOnly() {
        return hasNamedAttribute("readonly");
    }

    @Override
    public void setReadOnly(boolean value) {
        setBooleanAttribute("readonly", value);
    }

    @Override
    public int getRows() {
        return Utils.parseIntAttribute(getAttribute("rows"), Integer.MIN_VALUE, Integer.MAX_VALUE, 2, false);
    }

    @Override
    public void setRows(int value) {
        setAttribute("rows", String.valueOf(value));
    }

    @Override
    public String getType() {
        return "textarea";
    }

    @Override
    public String getValue() {
        return getTextContent();
    }

    @Override
    public void setValue(String value) {
        setTextContent(value);
    }

    @Override
    public void select() {
        // A rendered document has no text selection to change.
    }
}
