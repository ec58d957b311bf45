package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.w3c.dom.html.HTMLTableCaptionElement;
import com.dallator.w3c.dom.html.HTMLTableElement;
import com.dallator.w3c.dom.html.HTMLTableSectionElement;
import com.dallator.xml.core.javascript.html.HTMLTableElement2;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The HTML TABLE element: caption, head, foot and bodies are its child elements; its rows are the TR elements of those sections and its own TR children.
 */
public class HTMLTableElementImpl extends HTMLElementImpl implements HTMLTableElement, HTMLTableElement2 {

    public HTMLTableElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public HTMLTableCaptionElement getCaption() {
        return (HTMLTableCaptionElement) HTMLTableSectionElementImpl.findChild(this, "CAPTION");
    }

    @Override
    public void setCaption(HTMLTableCaptionElement caption) {
        replaceSection(getCaption(), caption, getFirstChild());
    }

    @Override
    public HTMLTableSectionElement getTHead() {
        return (HTMLTableSectionElement) HTMLTableSectionElementImpl.findChild(this, "THEAD");
    }

    @Override
    public void setTHead(HTMLTableSectionElement tHead) {
        replaceSection(getTHead(), tHead, firstChildAfterCaption());
    }

    @Override
    public HTMLTableSectionElement getTFoot() {
        return (HTMLTableSectionElement) HTMLTableSectionElementImpl.findChild(this, "TFOOT");
    }

    @Override
    public void setTFoot(HTMLTableSectionElement tFoot) {
        replaceSection(getTFoot(), tFoot, null);
    }

    @Override
    public HTMLCollection getRows() {
        // Sections are not accepted, so the walk descends into them; rows are not descended into.
        return new HTMLCollectionImpl(this, new HTMLTableSectionElementImpl.TagFilter("TR"), true);
    }

    @Override
    public HTMLCollection getTBodies() {
        return new HTMLCollectionImpl(this, new HTMLTableSectionElementImpl.TagFilter("TBODY"), false);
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
    public String getBorder() {
        return getAttribute("border");
    }

    @Override
    public void setBorder(String value) {
        setAttribute("border", value);
    }

    @Override
    public String getCellPadding() {
        return getAttribute("cellpadding");
    }

    @Override
    public void setCellPadding(String value) {
        setAttribute("cellpadding", value);
    }

    @Override
    public String getCellSpacing() {
        return getAttribute("cellspacing");
    }

    @Override
    public void setCellSpacing(String value) {
        setAttribute("cellspacing", value);
    }

    @Override
    public String getFrame() {
        return getAttribute("frame");
    }

    @Override
    public void setFrame(String value) {
        setAttribute("frame", value);
    }

    @Override
    public String getRules() {
        return getAttribute("rules");
    }

    @Override
    public void setRules(String value) {
        setAttribute("rules", value);
    }

    @Override
    public String getSummary() {
        return getAttribute("summary");
    }

    @Override
    public void setSummary(String value) {
        setAttribute("summary", value);
    }

    @Override
    public String getWidth() {
        return getAttribute("width");
    }

    @Override
    public void setWidth(String value) {
        setAttribute("width", value);
    }

    @Override
    public HTMLElement createTHead() {
        HTMLElement head = getTHead();
        if (head == null) {
            head = (HTMLElement) getOwnerDocument().createElement("THEAD");
            insertBefore(head, firstChildAfterCaption());
        }
        return head;
    }

    @Override
    public void deleteTHead() {
        replaceSection(getTHead(), null, null);
    }

    @Override
    public HTMLElement createTFoot() {
        HTMLElement foot = getTFoot();
        if (foot == null) {
            foot = (HTMLElement) getOwnerDocument().createElement("TFOOT");
            appendChild(foot);
        }
        return foot;
    }

    @Override
    public void deleteTFoot() {
        replaceSection(getTFoot(), null, null);
    }

    @Override
    public HTMLElement createCaption() {
        HTMLElement caption = getCaption();
        if (caption == null) {
            caption = (HTMLElement) getOwnerDocument().createElement("CAPTION");
            insertBefore(caption, getFirstChild());
        }
        return caption;
    }

    @Override
    public void deleteCaption() {
        replaceSection(getCaption(), null, null);
    }

    @Override
    public HTMLElement insertRow(int index) {
        HTMLCollection rows = getRows();
        if (rows.getLength() == 0) {
            // an empty table gets its row in a new body
            Element body = HTMLTableSectionElementImpl.findChild(this, "TBODY");
            if (body == null) {
                body = getOwnerDocument().createElement("TBODY");
                appendChild(body);
            }
            return HTMLTableSectionElementImpl.insertRowInto(body, rows, index);
        }
        return HTMLTableSectionElementImpl.insertRowInto(this, rows, index);
    }

    @Override
    public void deleteRow(int index) {
        HTMLTableSectionElementImpl.deleteRowFrom(getRows(), index);
    }

    private Node firstChildAfterCaption() {
        Node caption = getCaption();
        return caption != null ? caption.getNextSibling() : getFirstChild();
    }

    /**
     * Removes the old section and inserts the new one before the reference node (appended when it is null).
     */
    private void replaceSection(Node oldSection, Node newSection, Node before) {
        if (oldSection != null) {
            if (before == oldSection) {
                before = oldSection.getNextSibling();
            }
            removeChild(oldSection);
        }
        if (newSection != null) {
            insertBefore(newSection, before);
        }
    }
}
