/*
 * Parses SVG bytes into a DOM document and wraps it as a template-caching SVG image, returning
 * null instead of throwing on any failure.
 */
package com.dallator.pdfreactor.image;

import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.raster.LoadedImage;
import com.dallator.xml.core.view.css.raster.SvgDocuments;

import java.net.URL;

import org.w3c.dom.Document;

/**
 * Loads SVG data as {@link TemplateCachingDocument}s.
 */
@Deprecated
public class SvgResourceLoader extends SvgDocuments {

	@Override
	public LoadedImage load(final URL url, final byte[] content, final ViewRoot styleContext) {
		try {
			// The same URL string is used as the parse base and passed to the image; a null URL
			// throws here and also ends in the null return.
			final String uri = url.toString();
			final Document document = parseDocument(content, uri, DomUtil.createParserConfig(styleContext));
			return new TemplateCachingDocument(document, styleContext, uri);
		} catch (Exception e) {
			return null;
		}
	}

}
