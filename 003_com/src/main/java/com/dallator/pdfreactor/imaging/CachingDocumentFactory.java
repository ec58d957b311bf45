/*
 * Parses the image bytes into a DOM document, resolved against the view's base URI, and wraps it
 * in a TemplateCachingView. Any exception, such as a parse failure or a null source URL, makes
 * decode return null.
 */
package com.dallator.pdfreactor.imaging;

import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.LoadedImage;
import com.dallator.xml.core.view.css.image.SvgImageLoader;

import java.net.URL;

import org.w3c.dom.Document;

/**
 * 
 * @deprecated
 */
@Deprecated
public class CachingDocumentFactory extends SvgImageLoader {

	public LoadedImage decode(URL imageSource, byte[] data, ViewRoot context) {
		try {
			String sourceName = imageSource.toString();
			Document document = parseDocument(data, sourceName, NodeUtils.getViewBaseURI(context));
			return new TemplateCachingView(document, context, sourceName);
		} catch (Exception e) {
		}
		return null;
	}
}
