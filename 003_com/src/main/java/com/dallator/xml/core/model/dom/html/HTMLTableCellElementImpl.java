package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.w3c.dom.html.HTMLTableCellElement;
import com.dallator.w3c.dom.html.HTMLTableRowElement;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * The HTML TD and TH elements.
 */
public class HTMLTableCellElementImpl extends HTMLElementImpl implements HTMLTableCellElement, com.dallator.xml.core.javascript.html.HTMLTableCellElement {

    public HTMLTableCellElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public int getCellIndex() {
        Node row = getParentNode();
        return row instanceof HTMLTableRowElement ? HTMLTableRowElementImpl.indexOf(((HTMLTableRowElement) row).getCells(), this) : -1;
    }

    @Override
    public void setCellIndex(int index) {
        Node row = getParentNode();
        if (row instanceof HTMLTableRowElement) {
            HTMLCollection cells = ((HTMLTableRowElement) row).getCells();
            if (index < 0 || index > cells.getLength()) {
                throw new DOMException(DOMException.INDEX_SIZE_ERR, "Cell index " + index + " is out of range");
            }
            Node before = index < cells.getLength() ? cells.item(index) : null;
            if (before != this) {
                row.insertBefore(this, before);
            }
        }
    }

    @Override
    public String getAbbr() {
        return getAttribute("abbr");
    }

    @Override
    public void setAbbr(String value) {
        setAttribute("abbr", value);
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
    public String getAxis() {
        return getAttribute("axis");
    }

    @Override
    public void setAxis(String value) {
        setAttribute("axis", value);
    }

    @Override
    public String getBgColor() {
        return getAttribute("bgcolor");
    }

    @Override
    public void setBgColor(String value) {
        setAttribute("bgcolor", value);
    }

    @Override
    public String getCh() {
        return getAttribute("char");
    }

    @Override
    public void setCh(String value) {
        setAttribute("char", value);
    }

    @Override
    public String getChOff() {
        return getAttribute("charoff");
    }

    @Override
    public void setChOff(String value) {
        setAttribute("charoff", value);
    }

    @Override
    public int getColSpan() {
        return Utils.parseIntAttribute(getAttribute("colspan"), Integer.MIN_VALUE, Integer.MAX_VALUE, 1, false);
    }

    @Override
    public void setColSpan(int value) {
        setAttribute("colspan", String.valueOf(value));
    }

    @Override
    public String getHeaders() {
        return getAttribute("headers");
    }

    @Override
    public void setHeaders(String value) {
        setAttribute("headers", value);
    }

    @Override
    public String getHeight() {
        return getAttribute("height");
    }

    @Override
    public void setHeight(String value) {
        setAttribute("height", value);
    }

    @Override
    public boolean getNoWrap() {
        return hasNamedAttribute("nowrap");
    }

    @Override
    public void setNoWrap(boolean value) {
        setBooleanAttribute("nowrap", value);
    }

    @Override
    public int getRowSpan() {
        return Utils.parseIntAttribute(getAttribute("rowspan"), Integer.MIN_VALUE, Integer.MAX_VALUE, 1, false);
    }

    @Override
    public void setRowSpan(int value) {
        setAttribute("rowspan", String.valueOf(value));
    }

    @Override
    public String getScope() {
        return getAttribute("scope");
    }

    @Override
    public void setScope(String value) {
        setAttribute("scope", value);
    }

    @Override
    public String getVAlign() {
        return getAttribute("valign");
    }

    @Override
    public void setVAlign(String value) {
        setAttribute("valign", value);
    }

    @Override
    public String getWidth() {
        return getAttribute("width");
    }

    @Override
    public void setWidth(String value) {
        setAttribute("width", value);
    }
}
