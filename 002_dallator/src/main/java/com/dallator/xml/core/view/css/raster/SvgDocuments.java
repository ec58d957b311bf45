/*
 * Decodes SVG bytes by parsing them into a DOM document with the bundled Batik DocumentLoader and
 * wrapping that document in an SvgRasterizer. Any failure, including data that is not SVG, gives
 * null, so the next decoder can be tried.
 */
package com.dallator.xml.core.view.css.raster;

import com.dallator.apache.batik.bridge.DocumentLoader;
import com.dallator.apache.batik.bridge.UserAgentAdapter;
import com.dallator.util.StringUtil;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.view.css.ViewRoot;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Document;

public class SvgDocuments implements ImageDecoder {

    @Override
    public LoadedImage decode(URL url, byte[] data, ViewRoot viewRoot) {
        try {
            String uri = url.toString();
            // The view root's base context supplies the base against which the image URL is
            // resolved.
            Document doc = parseSvg(data, uri, DomUtil.getBaseContext(viewRoot));
            return new SvgRasterizer(doc, viewRoot, uri, null);
        } catch (Exception e) {
            return null;
        }
    }

    public static Document parseSvg(byte[] data, String uri, String baseContext) throws IOException {
        // If resolving gives an empty base, a fixed localhost base is used instead, so the loader
        // always receives a base URI.
        String baseUri = UrlUtil.resolveOrElse(baseContext, uri);
        if (StringUtil.isEmpty((CharSequence) baseUri)) {
            baseUri = "http://localhost/";
        }

        ByteArrayInputStream svgIn = new ByteArrayInputStream(data);
        return new DocumentLoader(new UserAgentAdapter()).loadDocument(baseUri, svgIn);
    }


}
