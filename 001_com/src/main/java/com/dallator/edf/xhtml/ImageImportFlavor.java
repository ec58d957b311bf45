/*
 * Imports an AWT image from the clipboard as a small XHTML document. The image is redrawn into an
 * RGB buffer, encoded as PNG, embedded as a data URI in the src of an img element, and placed
 * inside a body under the html root. createDocument builds that document and stores it on the
 * import result, and determineRanges then selects the body's contents as the range. Both methods
 * return true only on their failure paths (an exception in createDocument, or a missing body in
 * determineRanges) and false otherwise.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ImageImportFlavor extends ImportFlavor {

	/**
	 * Constructor for ImageImportFlavor
	 */
	public ImageImportFlavor(String name) {
		super(name, DataFlavor.imageFlavor.getMimeType(), "Image", "Inserts the contents of the clipboard into your document as a bitmap.");
		addDataFlavor(DataFlavor.imageFlavor);
	}

	/**
	 * @see com.dallator.edf.transfer.ImportFlavor#createDocument(com.dallator.edf.transfer.ImportParam, com.dallator.edf.transfer.ImportResult)
	 */
	protected boolean createDocument(ImportParam param, ImportResult result) {
		try {
			Object obj = result.getTransferData();
			// Transfer data of any other type, or a null param, leaves the result without a
			// document, yet the method still returns false.
			if (obj instanceof java.awt.Image && param != null) {
				Image img = (Image)obj;
				// Errors while building the container are printed and swallowed here, so the
				// result gets no document and false is still returned.
				try {
					XMLContainer cont = createImageContainer(img);
					result.setDocument(cont.getDocument());
				} catch(Throwable thr) {
					thr.printStackTrace();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Reached mainly when reading the transfer data throws, because build errors are
			// caught by the inner handler.
			return true;
		}
		return false;
	}

	/**
	 * @see com.dallator.edf.transfer.ImportFlavor#determineRanges(com.dallator.edf.transfer.ImportParam, com.dallator.edf.transfer.ImportResult)
	 */
	protected boolean determineRanges(ImportParam param, ImportResult result) {
		// Depends on createDocument having stored a document; if there is no body element, the
		// ranges stay unset and true is returned.
		Node body = XHTMLToolkit.getBody(result.getDocument());
		if(body != null) {
			// The range covers the body's contents, so the img element is inserted but the body
			// itself is not.
			result.setRanges(new BoundaryContainer[] { BoundaryContainer.fromNodeContents(body) });
			return false;
		}
		return true;
	}

	private XMLContainer createImageContainer(java.awt.Image img) {
		// A null image gives an empty container with no document set.
		XMLContainer result = new XMLContainer();
		if(img != null) {
			byte[] imgData = encodePng(img);
			// The PNG bytes become a data URI of type image/png, so the image is carried inside
			// the document itself.
			String 	imgUri = URLToolkit.makeDataURI(imgData,"image/png");
			// For example, a 40×30 image yields <body><img src="data:..." width="40" height="30"
			// alt=""/></body>.
			result = buildImageDocument(result, imgUri, img.getWidth(null), img.getHeight(null));
		}
		return result;
	}

	private byte[] encodePng(java.awt.Image img) {
		// Redrawing into a TYPE_INT_RGB buffer gives ImageIO a concrete image to write, with no
		// alpha channel. A width or height still unknown (-1) makes this constructor throw, and
		// createDocument's inner handler catches that.
		BufferedImage bimg = new BufferedImage(img.getWidth(null),img.getHeight(null),BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = bimg.createGraphics();
		g2d.drawImage(img, 0,0,img.getWidth(null),img.getHeight(null),null);
		g2d.dispose();
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		try {
			ImageIO.write(bimg, "png", baos);
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			// On an encoding error the method returns null instead of bytes.
			return null;
		}
	}

	private XMLContainer buildImageDocument(XMLContainer container, String imgData, int width, int height) {
		// The new document's html root element is the one fetched just below.
		PSVIDocumentImplExt doc = XMLEditorKit.createNewDocument(null, "html", null);
		container.setDocumentType(1);
		container.setDocument(doc);

		Element e = doc.getDocumentElement();
		// The newline text nodes around body put it on its own line when the document is
		// serialized.
		e.appendChild(doc.createTextNode("\n"));

		Element bodyele = doc.createElement("body");
		e.appendChild(bodyele);
		Element imgeleme = doc.createElement("img");
		if(imgData != null && imgData.length() > 0) {
			imgeleme.setAttribute("src",imgData);
		}
		// The > 0 checks skip the size attributes when the image reports -1 or 0.
		if(width > 0) {
			imgeleme.setAttribute("width",""+width);
		}
		if(height > 0) {
			imgeleme.setAttribute("height",""+height);
		}
		// An empty alt is written every time, even when src is left out.
		imgeleme.setAttribute("alt","");
		bodyele.appendChild(imgeleme);

		e.appendChild(doc.createTextNode("\n"));

		return container;
	}
}
