/*
 * Exports a selection as a java.awt.Image. It walks each selected range to find the first HTML
 * image element, resolves that element's src against the document's base URI, and looks the
 * resulting URL up in the editor view's image cache. Only a raster image the cache already holds
 * is returned, and an image with a zero or unknown width or height counts as no image. Any
 * failure, including an empty selection, gives null instead of an exception.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.edf.transfer.ExportParam;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeIterator;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.ImageCache;
import com.dallator.xml.core.view.css.image.LazyImage;
import com.dallator.xml.core.view.css.image.LoadedImage;
import com.dallator.xml.core.view.css.image.RasterImage;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.html.HTMLImageElement;

public class ImageExportFlavor extends ExportFlavor {

	private static final String MIME_TYPE = "image/x-java-image";
	private static final String JAVA_IMAGE_CLASS_SUFFIX = "; class=java.awt.Image";
	/**
	 * The joined value is "image/x-java-image; class=java.awt.Image", the MIME form that names the
	 * Java class carrying the data.
	 */
	private static final String MIME_TYPE_WITH_CLASS = MIME_TYPE + JAVA_IMAGE_CLASS_SUFFIX;

	/**
	 * Constructor for ImageExportFlavor
	 */
	public ImageExportFlavor(String name) {
	    super(name, MIME_TYPE_WITH_CLASS, MIME_TYPE, "exports the current selection as an image");
	}

	public Object transformDocumentRanges(ExportParam ep) {
		try {
			EditorComponent imparent = ep.getComponent();
			BoundaryContainer[] ranges = ep.getRanges();
			if(ranges!=null && ranges.length>0) {
				Image result = null;
				// The loop stops at the first range that yields a usable image; a range whose
				// image cannot be loaded lets the search go on to the next range.
				for(int i=0; i<ranges.length && result==null; i++) {
					RangeIterator it = new RangeIterator(ranges[i]);
					Node node = it.getNode();
					// Advances until an image element turns up, or until the iterator returns null
					// at the end of the range.
					while(node!=null && !(node instanceof HTMLImageElement)) {
						node = it.next();
					}
					if(node != null) {
						result = loadImageFromNode(node, imparent);
					}
				}
				// Stays null when no range held a loadable image.
				return result;
			} else {
				// empty selection
				return null;
			}
		} catch (Throwable e) {
			// Any error during iteration or loading is printed and reported as no export result.
			e.printStackTrace();
			return null;
		}
	}

	private Image loadImageFromNode(Node node, EditorComponent imparent) {
		if(node instanceof HTMLImageElement) {
			URL url = resolveImageSource(node);
			if(url != null) {
				String imageUrl = url.toString();
				if(imageUrl != null) {
					Image result = readJavaImage(imageUrl, imparent);
					if(result != null) {
						// test image size
						if(result.getHeight(null)<1 || result.getWidth(null)<1) {
							result = null;
						}
					}
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Looks the image up in the view's image cache; returns null unless it is a Java image.
	 */
	private Image  readJavaImage(String imageUrl, EditorComponent imparent) {
		// Without a view root or an image pool there is nothing to look up.
		ViewRoot root = imparent.getViewRoot();
		if(root!=null) {
			ImageCache cache = root.getImagePool();
			if(cache != null) {
				// Only images already known to the view's image cache are returned.
				LazyImage entry = cache.getEntry(imageUrl);
				LoadedImage result = entry != null ? entry.resolve() : null;
				// Other LoadedImage kinds, and entries that resolve to null, give no result.
				if(result instanceof RasterImage) {
					 return ((RasterImage) result).getImage();
				} else {
                    return null;
                }
			}
		}
		return null;
	}

	private URL resolveImageSource(Node node) {
		// The empty default means a missing src attribute and an empty one both end in null below.
		String src = DOMToolkit.getAttribute(node, "src", "", true);
		if (!StringToolkit.isEmpty(src)) {
			Document doc = node.getOwnerDocument();
			if (doc!=null) {
				// Resolving against the document's base URI turns a relative src into the absolute
				// URL string that is passed to the cache lookup.
				String baseUri = DOMToolkit.getBaseURI(doc);
				if(baseUri != null)	{
	                try {
	                    return URLToolkit.resolveURL(baseUri, src);
	                } catch (MalformedURLException e) {
	                    // A src that cannot be combined with the base into a valid URL is printed
	                    // and treated as having no source.
	                    e.printStackTrace();
	                }
				}
			}
		}
		return null;
	}
}
