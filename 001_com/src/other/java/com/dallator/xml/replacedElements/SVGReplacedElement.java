/*
 * Provides the image for an SVG replaced element. updateStyle chooses the source. If the computed
 * -ro-source property resolves to a URL against the element's base URI, an ImageImpl loads it with
 * the listed SVG, Java and PDF image classes. Otherwise the inline element is copied into a new
 * Batik SVG document and rendered as an SVGImg. The size getters and paintContent delegate to that
 * image; while none exists they report -1 and fall back to the superclass painting.
 */
package com.dallator.xml.replacedElements;

import com.dallator.util.StreamLoader;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.image.Image;
import com.dallator.util.image.ImageImpl;
import com.dallator.util.image.SVGImg;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SVG replaced element painter.
 */
public class SVGReplacedElement extends AbstractReplacedElement {

	public static final String SVG_NAMESPACE = "http://www.w3.org/2000/svg";
	public static final String SVG_ROOT_NAME = "svg";

	public static final String PROPERTY_RO_SOURCE = "-ro-source";

	private Image image = null;
	/**
	 * Image implementations handed to ImageImpl by fully qualified class name.
	 */
	private String imageClassNames[] = {"com.dallator.util.image.SVGImg",
	                                    "com.dallator.util.image.JavaImg",
	                                    "com.dallator.util.image.PDFImg"};

	/*
	 * (non-Javadoc)
	 * @see com.dallator.xml.replacedElements.ReplacedElement#release()
	 */
	public void release() {
		super.release();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.xml.replacedElements.ReplacedElement#updateStyle()
	 */
	public void updateStyle() {

		BoxViewNode view = ((ReplacedElementObjectFormatter)getReplacedElementView()).getBoxView();
		ViewRoot viewRoot = view.getViewRoot();
		String source = getReplacedElementView().getComputedStyle().getPropertyValue(PROPERTY_RO_SOURCE);

		if (source != null && source.length() > 0) {
			// RO-source given
			String baseURI = DOMToolkit.getBaseURI(getReplacedElementView().getDOMElement());

			// A malformed URL falls through to treating the element's own content as inline SVG.
			try {
				// Synchronous loading follows the image cache setting; on success the method
				// returns, so the inline path below is skipped.
				image = new ImageImpl(URLToolkit.resolveURL(baseURI,source),new StreamLoader(),imageClassNames,viewRoot.getImageCache().isSynchronousLoading(),null);
				return;
			} catch (MalformedURLException e) {
			}

		}
		// no RO-source given
		image = new SVGImg();
		((SVGImg)image).createImage(createSvgDocument(getReplacedElementView().getDOMElement()),viewRoot);


	}

	/**
	 * Create a new SVG document element for the 'svg' xml fragment.
	 * @param svgElement The element containing the svg fragment
	 * @return The created SVG document
	 */
	private Document createSvgDocument(Node svgElement) {

		DOMImplementation domImpl = SVGDOMImplementation.getDOMImplementation();
		// Creates an empty document whose root is an svg element in the SVG namespace; the source
		// element's attributes and children are then copied onto that root.
		Document svgDocument = domImpl.createDocument(SVG_NAMESPACE,SVG_ROOT_NAME,null);

		// Setting the document URL lets relative references inside the SVG resolve against the
		// source element's base URI; if this fails, the document is used without a URL.
		try {
			// set the base url
			((SVGOMDocument)svgDocument).setURLObject(new URL(DOMToolkit.getBaseURI(svgElement)));
		} catch (Exception e) {
		}

		Element root = svgDocument.getDocumentElement();

		// copy atributes
		NamedNodeMap nnm = svgElement.getAttributes();
		final int nnmLength = nnm.getLength();

		for (int i = 0 ; i < nnmLength ; i++) {
			// Attributes are set by local name with no namespace, so any prefix on the source
			// attribute is dropped.
			root.setAttribute(nnm.item(i).getLocalName(), nnm.item(i).getNodeValue());
		}

		// copy child nodes
		NodeList nl = svgElement.getChildNodes();
		final int length = nl.getLength();

		for (int i = 0 ; i < length ; i++) {

			// A deep import copies each child with its whole subtree into the new document and
			// leaves the source DOM unchanged.
			root.appendChild(svgDocument.importNode(nl.item(i), true));
			
		}


		return svgDocument;
	}


	/*
	 * (non-Javadoc)
	 * @see com.dallator.xml.replacedElements.ReplacedElement#getIntrinsicHeight()
	 */
	public int getIntrinsicHeight() {
		// -1 signals that no image exists yet, as before the first updateStyle.
		return (image != null)?image.getHeight():-1;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.xml.replacedElements.ReplacedElement#getIntrinsicWidth()
	 */
	public int getIntrinsicWidth() {
		return (image != null)?image.getWidth():-1;
	}

	/*
	 * @see com.dallator.xml.replacedElements.ReplacedElement#paintContent(java.awt.Graphics2D)
	 */
	public void paintContent(Graphics2D g) {
		if (image != null) {
			image.draw(g,0,0);
		} else {
			super.paintContent(g);
		}
	}
}
