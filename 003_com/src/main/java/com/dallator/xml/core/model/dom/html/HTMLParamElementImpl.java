package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLParamElement;

/**
 * The HTML PARAM element: its DOM attributes reflect the content attributes of the same name.
 */
public class HTMLParamElementImpl extends HTMLElementImpl implements HTMLParamElement, com.dallator.xml.core.javascript.html.HTMLParamElement {

    public HTMLParamElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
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
    public String getType() {
        return getAttribute("type");
    }

    @Override
    public void setType(String value) {
        setAttribute("type", value);
    }

    @Override
    public String getValue() {
        return getAttribute("value");
    }

    @Override
    public void setValue(String value) {
        setAttribute("value", value);
    }

    @Override
    public String getValueType() {
        return getAttribute("valuetype");
    }

    @Override
    public void setValueType(String value) {
        setAttribute("valuetype", value);
    }
}
