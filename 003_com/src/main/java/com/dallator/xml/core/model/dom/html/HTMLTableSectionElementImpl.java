package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.w3c.dom.html.HTMLTableSectionElement;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The HTML THEAD, TBODY and TFOOT elements: the rows are the TR children.
 */
public class HTMLTableSectionElementImpl extends HTMLElementImpl implements HTMLTableSectionElement, com.dallator.xml.core.javascript.html.HTMLTableSectionElement {

    public HTMLTableSectionElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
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
    public String getVAlign() {
        return getAttribute("valign");
    }

    @Override
    public void setVAlign(String value) {
        setAttribute("valign", value);
    }

    @Override
    public HTMLCollection getRows() {
        return new HTMLCollectionImpl(this, new TagFilter("TR"), false);
    }

    @Override
    public HTMLElement insertRow(int index) {
        return insertRowInto(this, getRows(), index);
    }

    @Override
    public void deleteRow(int index) {
        deleteRowFrom(getRows(), index);
    }

    /**
     * The first child element with the given tag name (case is ignored), or null.
     */
    static Element findChild(Node parent, String tagName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ((Element) child).getTagName().equalsIgnoreCase(tagName)) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Accepts elements of one tag name (case is ignored); a named lookup matches the name or id attribute.
     */
    static final class TagFilter implements HTMLCollectionFilter {
        private final String[] tagNames;

        TagFilter(String... tagNames) {
            this.tagNames = tagNames;
        }

        @Override
        public boolean acceptNode(Node node) {
            if (node instanceof Element) {
                for (String tagName : tagNames) {
                    if (((Element) node).getTagName().equalsIgnoreCase(tagName)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean acceptNode(Node node, String name) {
            return acceptNode(node) && (name.equals(((Element) node).getAttribute("name")) || name.equals(((Element) node).getAttribute("id")));
        }
    }

    /**
     * Inserts a new row before the index-th row of the given rows, or appends it to the parent when the index is
     * -1 or the number of rows.
     */
    static HTMLElement insertRowInto(Node parent, HTMLCollection rows, int index) {
        int length = rows.getLength();
        if (index < -1 || index > length) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Row index " + index + " is out of range");
        }
        HTMLElement row = (HTMLElement) parent.getOwnerDocument().createElement("TR");
        if (index == -1 || index == length) {
            if (length > 0) {
                // appended to the section of the last row
                rows.item(length - 1).getParentNode().appendChild(row);
            } else {
                parent.appendChild(row);
            }
        } else {
            Node before = rows.item(index);
            before.getParentNode().insertBefore(row, before);
        }
        return row;
    }

    static void deleteRowFrom(HTMLCollection rows, int index) {
        int length = rows.getLength();
        if (index == -1 && length > 0) {
            index = length - 1;
        }
        if (index < 0 || index >= length) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Row index " + index + " is out of range");
        }
        Node row = rows.item(index);
        row.getParentNode().removeChild(row);
    }
}
