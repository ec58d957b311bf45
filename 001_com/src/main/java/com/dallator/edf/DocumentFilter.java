/*
 * Prepares an imported DOM tree for editing in three passes that run in a fixed order. First node
 * names are converted. Then text is collapsed according to each node's computed CSS white-space
 * value. Last, the listed block elements that are empty or hold only ignorable whitespace get a
 * non-breaking-space text node. The style resolver sits in a field only while filterIncoming runs
 * and is cleared in a finally block, so the private passes work only when called from there.
 */
package com.dallator.edf;

import com.dallator.edf.transfer.ImportFilter;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.view.css.WhiteSpaceManager;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DocumentFilter implements ImportFilter
{
	/**
	 * Element names checked by StringToolkit.contains (third argument true); a matching element
	 * that ends up empty gets filler text.
	 */
	private static final String[] BLOCK_ELEMENT_NAMES = {
			"address",
			"dt",
			"dd",
			"legend",
			"h1",
			"h2",
			"h3",
			"h4",
			"h5",
			"h6",
			"li",
			"noframes",
			"noscript",
			"p",
			"pre",
			"td"
	};
	
	private final WhiteSpaceManager whiteSpaceManager = new WhiteSpaceManager();
	private StyleResolver styledDocument;
	private NodeNameConversion nodeNameConversion = new NodeNameConversion();
	
    /**
     * Filters the result's document in place with its styled document and returns false whatever
     * happens.
     */
    public boolean filterImportDocument(ImportParam parameter, ImportResult result)
    {
    	filterIncoming(result.getDocument(), result.getStyledDocument());
    	return false;
    }

    public void filterIncoming(Node sourceNode, XMLEditorKit editor)
    {
    	filterIncoming(sourceNode, editor.getStyledDocument());
    }

    public void filterIncoming(Node sourceNode, StyleResolver styledDocument)
    {
    	// A null node or resolver makes the call do nothing, so the tree stays as it was.
    	if (sourceNode != null && styledDocument != null) {
    		this.styledDocument = styledDocument;
    		whiteSpaceManager.setStyledDocument(styledDocument);
    		try {
		        // Names are converted first so the name-based empty-block check sees converted
		        // names; filling runs after collapsing so text removed there leaves its element
		        // empty and fillable.
		        nodeNameConversion.convert(sourceNode);
		        collapseWhiteSpace(sourceNode);
		        fillEmptyBlocks(sourceNode);
    		} finally {
    			this.styledDocument = null;
    			whiteSpaceManager.setStyledDocument(null);
    		}
    	}
    }
    
    /**
     * Enables or disables the standard node name conversions.
     * @param enabled <code>true</code> to initialize the default conversions, <code>false</code> to release them
     */
    public void setStandardNodeConversionEnabled(boolean enabled)
    {
    	if (enabled) {
    		nodeNameConversion.initDefaultConversions();
    	} else {
    		nodeNameConversion.releaseDefaultConversions();
    	}
    }

	private final void collapseWhiteSpace(Node node)
	{
		switch (node.getNodeType()) {
			case Node.CDATA_SECTION_NODE:
			case Node.TEXT_NODE:
				short whitespaceMode = styledDocument.getComputedStyle(node).getPropertyDeclaration("white-space").getNumericalStringValue();
				final String result = whiteSpaceManager.doCSSWhiteSpaceProcessing(node, (short) 0, node.getNodeValue(), whitespaceMode);
				// Text that collapses to an empty string is removed from the tree rather than kept
				// as an empty node.
				if (result.length() == 0) {
					DOMToolkit.remove(node);
				} else {
					node.setNodeValue(result);
				}
				break;

			case Node.ELEMENT_NODE:
				// Elements whose computed display value is 1 are skipped together with their whole
				// subtree; every other element is descended into.
				if (styledDocument.getComputedStyle(node).getPropertyDeclaration("display").getNumericalStringValue() != 1) {
					for (Node child = node.getFirstChild(), next; child != null; child = next) {
						// The next sibling is read before recursing because collapsing may remove
						// the child from the tree.
						next = child.getNextSibling();
						collapseWhiteSpace(child);
					}
				}
				break;

			case Node.DOCUMENT_NODE:
				// A Document node delegates to its root element, since the document itself has no
				// style.
				collapseWhiteSpace(((Document) node).getDocumentElement());
				break;
				
			default :
		}
	}
	
	private final void fillEmptyBlocks(Node node)
	{

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			if (StringToolkit.contains(BLOCK_ELEMENT_NAMES, node.getNodeName(), true)) { // fill all empty block-displayed elements... 
				// Whitespace-only children are not removed here; the non-breaking space is
				// appended after them.
				if (!node.hasChildNodes() || whiteSpaceManager.containsIgnorableWSOnly(node)) {
					node.appendChild(node.getOwnerDocument().createTextNode(StringToolkit.STRING_NBSP));
				}
			}
		}
		
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			fillEmptyBlocks(child);
		}
	}
}
