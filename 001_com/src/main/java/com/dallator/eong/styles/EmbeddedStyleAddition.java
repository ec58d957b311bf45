package com.dallator.eong.styles;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Edit operation that inserts embedded styles into the document.
 */

public class EmbeddedStyleAddition extends EditOperation {

	private String styleText = "";
	private XMLEditorKit editorKit = null;
	
	/**
	 * With this constructor the kit is null, so performEditOperation throws unless the text is
	 * empty.
	 */
	public EmbeddedStyleAddition() {
		this(null);
	}
	
	public EmbeddedStyleAddition(final XMLEditorKit editorKit) {
		super(editorKit, "Embedded Style Addition");
		this.editorKit = editorKit;
	}
	
	public void setStyleText(final String styleText) {
		this.styleText = styleText;
	}
	
	@Override
	public void performEditOperation() {
		
		// The equals call comes before the null check, so a null text throws here instead of being
		// skipped.
		if(!styleText.equals("") && styleText != null) {
			PSVIDocumentImplExt xmlDoc = editorKit.getComponent().getDocument();
			NodeList styleElements = xmlDoc.getElementsByTagName("style");
			Node currentStyleTag = null;
			// find the last style element that has no media type or the media type "all"
			if(styleElements != null) {
				for(int i=0; i < styleElements.getLength(); i++) {
					Node currentStyleElement = styleElements.item(i);
					String mediaType = DOMToolkit.getAttribute(currentStyleElement, "media", "", false);
					if(mediaType.equals("") || mediaType.equals("all")) {
						currentStyleTag = currentStyleElement;
					}
				}
				// if a media-less style element has been found
				if(currentStyleTag != null) {
					currentStyleTag.appendChild(xmlDoc.createTextNode(styleText));
				// if no media-less style element has been found
				} else {
					// append style node to head
					appendToHead();
				}
			// append style in head if no style elements exist in document 
			} else {
				appendToHead();
			}
		}
	}
	
	/**
	 * Does nothing when the document has no head element; only the first head is used.
	 */
	private void appendToHead() {
		PSVIDocumentImplExt xmlDoc = editorKit.getComponent().getDocument();
		NodeList headElements = xmlDoc.getElementsByTagName("head");
		if(headElements != null) {
			Node headNode = headElements.item(0);
			if(headNode != null) {
				Node newNode = xmlDoc.createElement("style");
				newNode.setTextContent(styleText);
				DOMToolkit.setAttribute(newNode, "type", "text/css", false);
				headNode.appendChild(newNode);
			}
		}
	}
}
