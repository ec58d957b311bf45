/*
 * Picks a replaced element for boxes whose class is the object or embed formatter by trying one
 * source after another. It first checks a declared or probed MIME type, then a direct embed child,
 * then the file extension of the source property, then a "movie" parameter child. After that it
 * tries the alt attribute, then the element's text content. When none of these applies it returns
 * an empty AbstractReplacedElement, so for those two class names it never returns null.
 */
package com.dallator.xml.core.view.css.replacedelement;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.security.SecurityContext;
import com.dallator.util.ResourceType;
import com.dallator.util.StringUtils;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.replacedElements.AbstractReplacedElement;
import com.dallator.xml.replacedElements.AltTextReplacedElement;
import com.dallator.xml.replacedElements.EmbedReplacedElement;
import com.dallator.xml.replacedElements.InnerXHTMLURLReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class ObjectReplacedElementFactory implements ReplacedElementFactory {

	@Override
	public ReplacedElement createReplacedElement(BlockBox box) {
		String className = box.getReplacedElementClass();
		// For any other class name it returns null so the manager's next factory is asked.
		if (!(className.equals("com.dallator.xml.formatters.ObjectFormatter") || className.equals("com.dallator.xml.formatters.EmbedFormatter"))) {
			return null;
		}

		Element element = (Element) box.getNode();
		String mimeType = element.getAttribute("type");
		// The content type is probed only when the type attribute is empty. The source must be a
		// non-empty string not starting with "#". It is resolved against the node's base URI with
		// the view root's stream handler. Any exception leaves mimeType empty, so selection falls
		// through to the checks below.
		if (StringUtils.isEmpty(mimeType)) {
			try {
				CSSValueImpl styleDecl = box.getCSSValue(CssProperty.RO_SOURCE);
				if (CssValueUtil.isNotNumber((CSSValue) styleDecl) && styleDecl.isString()) {
					String setting = styleDecl.getStringValue();
					if (!setting.isEmpty() && !setting.startsWith("#")) {
						URL url = SecurityContext.untrusted().withResourceType(ResourceType.OBJECT).newURL(box.getNodeOrAnonymousNode().getBaseURI(), setting, box.getViewRoot().getURLStreamHandler());
						mimeType = SecurityContext.trusted().getContentType(url);
					}
				}
			} catch (Exception ex) {
				// Ignore
			}
		}
		if (!StringUtils.isEmpty(mimeType)) {
			// MIME types are compared ignoring case, and any type not listed here falls through to
			// the child-element checks.
			if (mimeType.equalsIgnoreCase("image/svg+xml") || mimeType.equalsIgnoreCase("image/tiff") || mimeType.equalsIgnoreCase("image/gif") || mimeType.equalsIgnoreCase("image/png") || mimeType.equalsIgnoreCase("image/jpeg")) {
				return new BoxImageElement();
			} else if (mimeType.equalsIgnoreCase("text/html")) {
				return new InnerXHTMLURLReplacedElement();
			}
		}

		NodeList children = element.getChildNodes();
		if (children != null) {
			for (int i = 0; i < children.getLength(); i++) {
				// Only direct children are checked, and the first one named "embed" in any case is
				// passed to the element.
				if (children.item(i).getNodeName().equalsIgnoreCase("embed")) {
					return new EmbedReplacedElement(children.item(i));
				}
			}
		}
		CSSValueImpl valueImpl = box.getComputedStyle().getPropertyCSSValueSimple(CssProperty.RO_SOURCE);
		// Unlike the probe above, this reads the computed style and also accepts identifiers as
		// the source.
		String sourceURL = CssValueUtil.isNotNumber((CSSValue) valueImpl) && (valueImpl.isString() || valueImpl.isIdentifier()) ? valueImpl.getStringValue() : null;
		if (sourceURL != null && sourceURL.length() > 0) {
			// The extension test is case-sensitive, so "pic.PNG" or "pic.jpeg" gets an
			// EmbedReplacedElement.
			if (sourceURL.endsWith(".tiff") || sourceURL.endsWith(".tif") || sourceURL.endsWith(".svg") || sourceURL.endsWith(".gif") || sourceURL.endsWith(".png") || sourceURL.endsWith(".jpg")) {
				return new BoxImageElement();
			} else if (sourceURL.endsWith(".html") || sourceURL.endsWith(".xhtml") || sourceURL.endsWith(".htm")) {
				return new InnerXHTMLURLReplacedElement();
			} else {
				return new EmbedReplacedElement();
			}
		} else {
			if (children != null) {
				int len = children.getLength();
				for (int i = 0; i < len; i++) {
					Node n = children.item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						Element e = (Element) n;
						// An element child counts only if its name attribute equals "movie" in any
						// case and its value attribute is non-empty.
						if (e.getAttribute("name").equalsIgnoreCase("movie") && StringUtils.isNotEmpty(e.getAttribute("value"))) {
							return new EmbedReplacedElement();
						}
					}
				}
			}

			String alt = element.getAttribute("alt");
			if (alt != null && alt.length() > 0) {
				return new AltTextReplacedElement();
			} else {
				// A null or empty result means the element has no non-blank text anywhere below
				// it.
				StringBuffer sb = appendText(element, null);
				if (sb != null && sb.length() > 0) {
					return new AltTextReplacedElement(sb.toString(), false);
				} else {
					return new AbstractReplacedElement();
				}
			}
		}
	}

	/**
	 * Walks the subtree depth-first. Each non-blank text or CDATA node is trimmed and appended
	 * followed by one space, and other nodes are recursed into. The buffer is created only at the
	 * first match, so null means no text was found. For example, "<p> Hi </p><b>you</b>" gives "Hi
	 * you ".
	 */
	private StringBuffer appendText(Node node, StringBuffer sb) {
		NodeList children = node.getChildNodes();
		if (children != null) {
			for (int i = 0; i < children.getLength(); i++) {
				Node n = children.item(i);
				if (NodeUtils.isTextOrCDATA(n)) {
					String str = n.getNodeValue();
					if (str != null && str.trim().length() > 0) {
						if (sb == null) {
							sb = new StringBuffer();
						}
						sb.append(str.trim());
						sb.append(' ');
					}
				} else {
					sb = appendText(n, sb);
				}
			}
		}
		return sb;
	}
}
