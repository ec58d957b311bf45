/*
 * Edit operation that replaces the document's style elements. It first deletes every style element
 * that carries at least one attribute. Then, if the style text is not empty, it appends one new
 * style element of type text/css holding that text to the first head element. The document comes
 * from the editor kit given at construction, and setStyleText must be called before the operation
 * runs for any new style to be added.
 */
package com.dallator.eong.styles;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmbeddedStylesReplacement extends EditOperation {

	private XMLEditorKit editorKit = null;
	private String styleText = "";
	
	public EmbeddedStylesReplacement() {
		this(null);
	}
	
	public EmbeddedStylesReplacement(final XMLEditorKit editorKit) {
		super(editorKit, "Embedded Styles Replacement");
		this.editorKit = editorKit;
	}
	
	public void setStyleText(final String text) {
		styleText = text;
	}
	
	@Override
	public void performEditOperation() {
		EditorComponent xmlComponent = editorKit.getComponent();
		PSVIDocumentImplExt xmlDoc = xmlComponent.getDocument();
		NodeList styleElements = xmlDoc.getElementsByTagName("style");
		
		int elementsLen = styleElements.getLength();
		// reverse iteration necessary for correct deletion
		for(int i=elementsLen; i > 0; i--) {
			// DOM's getElementsByTagName returns a live NodeList, so each removal shrinks it;
			// walking from the last index down keeps the indices still to visit valid. Example:
			// with three style elements, i runs 3, 2, 1 and items 2, 1, 0 are checked.
			Node currentElement = styleElements.item(i-1);
			// Only style elements with at least one attribute are removed; a style element without
			// attributes stays in the document.
			if(currentElement.hasAttributes()) {
				currentElement.getAttributes();
				Node parentNode = currentElement.getParentNode();
				parentNode.removeChild(currentElement);
			}
		}
		
		// Empty text means the operation only removes and creates no new style element.
		if(!styleText.equals("")) {
			// Create the new style tag
			NodeList headElements = xmlDoc.getElementsByTagName("head");
			if(headElements != null) {
				Node headNode = headElements.item(0);
				// Without a head element the new style is not added and nothing signals it.
				if(headNode != null) {
					Node newNode = xmlDoc.createElement("style");
					newNode.setTextContent(styleText);
					DOMToolkit.setAttribute(newNode, "type", "text/css", false);
					headNode.appendChild(newNode);
				}
			}
		}
		
	}
	
}
