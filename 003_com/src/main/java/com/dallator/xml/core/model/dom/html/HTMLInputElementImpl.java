package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLInputElement;
import com.dallator.xml.core.javascript.html.HTMLInputElement2;

/**
 * The HTML INPUT element: value and checked state are the value and checked attributes.
 */
public class HTMLInputElementImpl extends HTMLElementImpl implements HTMLInputElement, HTMLFormControl, HTMLInputElement2 {

    public HTMLInputElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public String getDefaultValue() {
        return getAttribute("value");
    }

    @Override
    public void setDefaultValue(String value) {
        setAttribute("value", value);
    }

    @Override
    public boolean getDefaultChecked() {
        return hasNamedAttribute("checked");
    }

    @Override
    public void setDefaultChecked(boolean value) {
        setBooleanAttribute("checked", value);
    }

    @Override
    public String getAccept() {
        return getAttribute("accept");
    }

    @Override
    public void setAccept(String value) {
        setAttribute("accept", value);
    }

    @Override
    public String getAlign() {
        return getAttribute("align");
    }

    @Override
    public void setAlign(String value) {
        setAttribute("align", value);
    }

    @Override
    public String getAlt() {
        return getAttribute("alt");
    }

    @Override
    public void setAlt(String value) {
        setAttribute("alt", value);
    }

    @Override
    public boolean getChecked() {
        return hasNamedAttribute("checked");
    }

    @Override
    public void setChecked(boolean value) {
        setBooleanAttribute("checked", value);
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
    public int getMaxLength() {
        return Utils.parseIntAttribute(getAttribute("maxlength"), Integer.MIN_VALUE, Integer.MAX_VALUE, -1, false);
    }

    @Override
    public void setMaxLength(int value) {
        setAttribute("maxlength", String.valueOf(value));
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
    public String getSize() {
        return getAttribute("size");
    }

    @Override
    public void setSize(String value) {
        setAttribute("size", value);
    }

    @Override
    public String getSrc() {
        return getAttribute("src");
    }

    @Override
    public void setSrc(String value) {
        setAttribute("src", value);
    }

    @Override
    public String getType() {
        String type = getAttribute("type");
        return type.length() > 0 ? type.toLowerCase() : "text";
    }

    @Override
    public String getUseMap() {
        return getAttribute("usemap");
    }

    @Override
    public void setUseMap(String value) {
        setAttribute("usemap", value);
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
    public void select() {
        // A rendered document has no text selection to change.
    }
}
