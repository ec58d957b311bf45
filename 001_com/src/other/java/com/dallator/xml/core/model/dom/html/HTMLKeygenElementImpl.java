/*
 * Keygen element whose properties map straight onto same-named attributes: flags go through the
 * inherited boolean-attribute helpers and strings are stored unchanged. Its form is found by
 * walking up the tree from this node, and its type is a fixed string. The class implements no
 * keygen interface, so callers reach these methods through this class itself.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLFormElement;

public class HTMLKeygenElementImpl extends HTMLElementImpl {

    // ----------------------------------------------------------------------
    // Constructor

    public HTMLKeygenElementImpl(HTMLDocumentImpl doc, String namespaceURI, String qualifiedName) {
        super(doc, namespaceURI, qualifiedName);
    }

    // #end constructor ---------------------------------------------------------

    // ----------------------------------------------------------------------
    // HTMLKeygenElement implementation

    public void setAutofocus(boolean autofocus) {
        // Goes through the boolean helper rather than setAttribute, so callers pass a flag instead
        // of an attribute string.
        setBooleanAttribute("autofocus", autofocus);
    }

    public boolean getAutofocus() {
        return getBooleanAttribute("autofocus");
    }

    public void setChallenge(String challenge) {
        setAttribute("challenge", challenge);
    }

    public String getChallenge() {
        return getAttribute("challenge");
    }

    public void setDisabled(boolean disabled) {
        setBooleanAttribute("disabled", disabled);
    }

    public boolean getDisabled() {
        return getBooleanAttribute("disabled");
    }

    public HTMLFormElement getForm() {
        // Asks DOMToolkit for an ancestor named form and returns it only when that node implements
        // HTMLFormElement. A form-named ancestor of another node type yields null, and so does
        // having no such ancestor at all.
        final Node ancestorByName = DOMToolkit.getAncestorByName(this, "form", true);
        if (ancestorByName instanceof HTMLFormElement) {
            return (HTMLFormElement) ancestorByName;
        } else {
            return null;
        }
    }

    public void setKeytype(String keytype) {
        setAttribute("keytype", keytype);
    }

    public String getKeytype() {
        return getAttribute("keytype");
    }

    public void setName(String name) {
        setAttribute("name", name);
    }

    public String getName() {
        return getAttribute("name");
    }

    /**
     * Returns a fixed result and reads no type attribute, so setting a type attribute on the
     * element does not change it.
     */
    public String getType() {
        return "keygen";
    }

    public boolean getWillValidate() {
        return false;
    }

    public ValidityState jsGet_validity() {
        return null;
    }

    public String getValidationMessage() {
        return "";
    }

    public boolean checkValidity() {
        return false;
    }

    public void setCustomValidity(String error) {
        // Do nothing;
    }

    public NodeList getLabels() {
        return new NodeList() {
            public int getLength() {
                return 0;
            }
            public Node item(int index) {
                return null;
            }
        };
    }

    // #end HTMLKeygenElement implementation ------------------------------------

}
