package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.w3c.dom.html.HTMLOptionElement;
import com.dallator.w3c.dom.html.HTMLSelectElement;
import com.dallator.xml.core.javascript.html.HTMLSelectElement2;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The HTML SELECT element: its options are the OPTION descendants.
 */
public class HTMLSelectElementImpl extends HTMLElementImpl implements HTMLSelectElement, HTMLFormControl, HTMLSelectElement2 {

    public HTMLSelectElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public String getType() {
        return getMultiple() ? "select-multiple" : "select-one";
    }

    @Override
    public int getSelectedIndex() {
        HTMLCollection options = getOptions();
        for (int i = 0, length = options.getLength(); i < length; i++) {
            if (((HTMLOptionElement) options.item(i)).getSelected()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void setSelectedIndex(int index) {
        HTMLCollection options = getOptions();
        for (int i = 0, length = options.getLength(); i < length; i++) {
            ((HTMLOptionElementImpl) options.item(i)).setSelected(i == index);
        }
    }

    @Override
    public String getValue() {
        int index = getSelectedIndex();
        return index >= 0 ? ((HTMLOptionElement) getOptions().item(index)).getValue() : "";
    }

    @Override
    public void setValue(String value) {
        HTMLCollection options = getOptions();
        for (int i = 0, length = options.getLength(); i < length; i++) {
            if (((HTMLOptionElement) options.item(i)).getValue().equals(value)) {
                setSelectedIndex(i);
                return;
            }
        }
        setSelectedIndex(-1);
    }

    @Override
    public int getLength() {
        return getOptions().getLength();
    }

    @Override
    public HTMLCollection getOptions() {
        return new HTMLCollectionImpl(this, new OptionFilter(), true);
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
    public boolean getMultiple() {
        return hasNamedAttribute("multiple");
    }

    @Override
    public void setMultiple(boolean value) {
        setBooleanAttribute("multiple", value);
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
    public int getSize() {
        return Utils.parseIntAttribute(getAttribute("size"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, false);
    }

    @Override
    public void setSize(int value) {
        setAttribute("size", String.valueOf(value));
    }

    @Override
    public void add(HTMLElement element, HTMLElement before) {
        if (before != null) {
            before.getParentNode().insertBefore(element, before);
        } else {
            appendChild(element);
        }
    }

    @Override
    public void remove(int index) {
        Node option = getOptions().item(index);
        if (option != null) {
            option.getParentNode().removeChild(option);
        }
    }

    /**
     * Accepts OPTION elements; a named lookup matches the name or id attribute.
     */
    static final class OptionFilter implements HTMLCollectionFilter {

        @Override
        public boolean acceptNode(Node node) {
            return node instanceof HTMLOptionElement;
        }

        @Override
        public boolean acceptNode(Node node, String name) {
            return acceptNode(node) && (name.equals(((Element) node).getAttribute("name")) || name.equals(((Element) node).getAttribute("id")));
        }
    }
}
