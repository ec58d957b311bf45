/*
 * Implements a form control whose properties map onto attributes: autofocus and disabled by
 * presence, the rest as strings. getForm looks up the nearest ancestor named form. The validation
 * and labels members return fixed answers: type "keygen", getWillValidate false, a null validity,
 * an empty message, checkValidity false and no labels.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.html.HTMLFormElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTMLKeygenElementImpl extends HTMLElementImpl {

	public HTMLKeygenElementImpl(HTMLDocumentImpl owner, String namespaceUri, String qualifiedName) {
		super(owner, namespaceUri, qualifiedName);
	}

	/**
	 * Boolean attribute: the getter reports presence only, so disabled="false" still reads as
	 * true.
	 */
	public void setAutofocus(boolean autofocus) {
		setBooleanAttribute("autofocus", autofocus);
	}

	public boolean getAutofocus() {
		return hasNamedAttribute("autofocus");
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
		return hasNamedAttribute("disabled");
	}

	@Override
	public HTMLFormElement getForm() {
		// Returns null when no such ancestor exists or the one found is not an HTMLFormElement.
		Node form = NodeUtils.getAncestorByName(this, "form", true);
		if(form instanceof HTMLFormElement){
			return (HTMLFormElement) form;
		} 
		return null;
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

	/**
	 * Ignores the message, so getValidationMessage stays "".
	 */
	public void setCustomValidity(String message) {
	}

	public NodeList getLabels() {
		// Returns a new empty list on each call: length 0, and item returns null for any index.
		return new NodeList() {
			@Override
			public int getLength() {
				return 0;
			}

			@Override
			public Node item(int i) {
				return null;
			}
		};
	}
}
