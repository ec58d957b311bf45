package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.w3c.dom.html.HTMLTableElement;
import com.dallator.w3c.dom.html.HTMLTableRowElement;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * The HTML TR element: its cells are the TD and TH children.
 */
public class HTMLTableRowElementImpl extends HTMLElementImpl implements HTMLTableRowElement, com.dallator.xml.core.javascript.html.HTMLTableRowElement {

    public HTMLTableRowElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public int getRowIndex() {
        HTMLTableElement table = getTable();
        return table != null ? indexOf(table.getRows(), this) : -1;
    }

    @Override
    public void setRowIndex(int index) {
        HTMLTableElement table = getTable();
        if (table != null) {
            moveTo(table.getRows(), index);
        }
    }

    @Override
    public int getSectionRowIndex() {
        Node parent = getParentNode();
        return parent != null ? indexOf(new HTMLCollectionImpl(parent, new HTMLTableSectionElementImpl.TagFilter("TR"), false), this) : -1;
    }

    @Override
    public void setSectionRowIndex(int index) {
        Node parent = getParentNode();
        if (parent != null) {
            moveTo(new HTMLCollectionImpl(parent, new HTMLTableSectionElementImpl.TagFilter("TR"), false), index);
        }
    }

    @Override
    public HTMLCollection getCells() {
        return new HTMLCollectionImpl(this, new HTMLTableSectionElementImpl.TagFilter("TD", "TH"), false);
    }

    @Override
    public void setCells(HTMLCollection cells) {
        // The current cells are replaced by the given ones, in their order.
        HTMLCollection current = getCells();
        for (int i = current.getLength() - 1; i >= 0; i--) {
            removeChild(current.item(i));
        }
        Node[] nodes = new Node[cells.getLength()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = cells.item(i);
        }
        for (Node cell : nodes) {
            appendChild(cell);
        }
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
    public String getVAlign() {
        return getAttribute("valign");
    }

    @Override
    public void setVAlign(String value) {
        setAttribute("valign", value);
    }

    @Override
    public HTMLElement insertCell(int index) {
        HTMLCollection cells = getCells();
        int length = cells.getLength();
        if (index < -1 || index > length) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Cell index " + index + " is out of range");
        }
        HTMLElement cell = (HTMLElement) getOwnerDocument().createElement("TD");
        insertBefore(cell, (index == -1 || index == length) ? null : cells.item(index));
        return cell;
    }

    @Override
    public void deleteCell(int index) {
        HTMLCollection cells = getCells();
        int length = cells.getLength();
        if (index == -1 && length > 0) {
            index = length - 1;
        }
        if (index < 0 || index >= length) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Cell index " + index + " is out of range");
        }
        removeChild(cells.item(index));
    }

    private HTMLTableElement getTable() {
        Node parent = getParentNode();
        while (parent != null && !(parent instanceof HTMLTableElement)) {
            parent = parent.getParentNode();
        }
        return (HTMLTableElement) parent;
    }

    static int indexOf(HTMLCollection collection, Node node) {
        for (int i = 0, length = collection.getLength(); i < length; i++) {
            if (collection.item(i) == node) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves this row before the index-th row of the collection, or after its last row when the index is past it.
     */
    private void moveTo(HTMLCollection rows, int index) {
        int length = rows.getLength();
        if (index < 0 || index > length) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Row index " + index + " is out of range");
        }
        Node target = index < length ? rows.item(index) : rows.item(length - 1);
        if (target != this) {
            getParentNode().removeChild(this);
            if (index < length) {
                target.getParentNode().insertBefore(this, target);
            } else {
                target.getParentNode().insertBefore(this, target.getNextSibling());
            }
        }
    }
}
