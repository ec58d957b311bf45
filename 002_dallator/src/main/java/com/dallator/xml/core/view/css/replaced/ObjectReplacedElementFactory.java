/*
 * Chooses a ReplacedElement for object and embed formatter boxes by inspecting the DOM element.
 * The type attribute decides first, then an embed child, then the file extension of the -ro-source
 * style value, then a movie param, then alt text from the attribute or from descendant text. Each
 * test returns on its first match. An element that passes none of these gets a plain
 * AbstractReplacedElement, so this factory never returns null for the two names it accepts.
 */
package com.dallator.xml.core.view.css.replaced;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.replacedElements.AbstractReplacedElement;
import com.dallator.xml.replacedElements.AltTextReplacedElement;
import com.dallator.xml.replacedElements.EmbedReplacedElement;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.InnerXHTMLURLReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class ObjectReplacedElementFactory implements ReplacedElementFactory {
    @Override
    public com.dallator.xml.replacedElements.ReplacedElement createReplacedElement(
            BoxView box) {
        String replacedElementClass = box.getReplacedElementClass();
        // Any other name returns null, so the chain can try its next factory or fall back to
        // loading the class by name.
        if (!replacedElementClass.equals("com.dallator.xml.formatters.ObjectFormatter")
                && !replacedElementClass.equals("com.dallator.xml.formatters.EmbedFormatter")) {

            return null;
        }

        Element domElement = (Element) box.getNode();
        String elementType = domElement.getAttribute("type");
        // Type values compare without regard to case; getAttribute yields an empty string for a
        // missing attribute, which matches none of these and falls through.
        if (elementType.equalsIgnoreCase("image/svg+xml")
                || elementType.equalsIgnoreCase("image/tiff")
                || elementType.equalsIgnoreCase("image/gif")
                || elementType.equalsIgnoreCase("image/png")
                || elementType.equalsIgnoreCase("image/jpeg")) {
            return new ImageReplacedElement();
        } else if (elementType.equalsIgnoreCase("text/html")) {
            return new InnerXHTMLURLReplacedElement();
        } else {
            NodeList children = domElement.getChildNodes();
            if (children != null) {
                for (int i = 0; i < children.getLength(); i++) {
                    // The first child named embed, in any letter case, is handed to the element.
                    if (children.item(i).getNodeName().equalsIgnoreCase("embed")) {
                        return new EmbedReplacedElement(children.item(i));
                    }
                }
            }

            CSSValueImpl sourceProperty =
            	(CSSValueImpl) box.getComputedStyle().
            		getPropertyCSSValueSimple("-ro-source");
            // Only string or identifier values count as a source; any other value type leaves it
            // null.
            String source = (sourceProperty != null)
            	&& (sourceProperty.isString() || sourceProperty.isIdentifier())
	                ? sourceProperty.getStringValue() : null;
	        if (source != null && source.length() > 0) {
	            // Extension tests are case-sensitive, so a source ending in .PNG reaches the embed
	            // branch instead; any non-empty source returns from this block.
	            if (source.endsWith(".tiff")
	                    || source.endsWith(".tif")
	                    || source.endsWith(".svg")
	                    || source.endsWith(".gif")
	                    || source.endsWith(".png")
	                    || source.endsWith(".jpg")) {

	                ImageReplacedElement imageReplacedElement = new ImageReplacedElement();
	                return imageReplacedElement;
	            } else if (source.endsWith(".html")
	                    || source.endsWith(".xhtml")
	                    || source.endsWith(".htm")) {

	                return new InnerXHTMLURLReplacedElement();
	            } else {
	            	EmbedReplacedElement embedReplacedElement =
	            		new EmbedReplacedElement();
	            	return embedReplacedElement;
	            }
	        }

	            // a "movie" param with a value marks embedded content
	            NodeList paramChildren = children;
	            if (paramChildren != null) {
	                int childCount = paramChildren.getLength();
	                for (int i = 0; i < childCount; i++) {
	                    Node node = paramChildren.item(i);
	                    // Only element children are read as params; their tag name is not checked.
	                    if (node.getNodeType() == Node.ELEMENT_NODE) {
	                        Element param = (Element) node;
	                        String name = param.getAttribute("name");
	                        String value = param.getAttribute("value");
	                        if (name.equalsIgnoreCase("movie")) {
	                            if (StringUtils.isNotEmpty(value)) {
	                                return new EmbedReplacedElement();
	                            }
	                        }
	                    }
	                }
	            }

                // A non-empty alt attribute takes precedence over descendant text; the no-argument
                // element is used here, unlike the text path below.
                if (domElement.getAttribute("alt") != null
                        && domElement.getAttribute("alt").length() > 0) {

                    return new AltTextReplacedElement();
                }
                // For example, an object whose descendants hold " Photo " and "caption" yields
                // "Photo caption ".
                StringBuffer text = collectAltText(domElement, null);
                if (text != null && text.length() > 0) {
                    return new AltTextReplacedElement(text.toString(), false);
                }

            return new AbstractReplacedElement();
        }
    }

    /**
     * Gathers every non-blank text node below parent in document order, each trimmed and followed
     * by a space. The buffer is created lazily, so null comes back when no text is found, and
     * recursion threads the same buffer through all descendants.
     */
    private StringBuffer collectAltText(Node parent, StringBuffer sb) {
        NodeList children = parent.getChildNodes();
        if (children != null) {
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (DomUtil.isTextNode(child)) {
                    String text = child.getNodeValue();
                    if (text != null && text.trim().length() > 0) {
                        if (sb == null) {
                            sb = new StringBuffer();
                        }
                        sb.append(text.trim());
                        sb.append(' ');
                    }
                } else {
                    sb = collectAltText(child, sb);
                }
            }
        }
        return sb;
    }
}
