/*
 * Supplies a Batik user agent that logs SVG load errors and substitutes a fixed placeholder image,
 * and hands Batik a font resolver backed by the application's font services. One placeholder
 * document is parsed when the class loads, and that same instance is returned for every broken
 * link, whichever element or URL failed. Font lookups go to a FontFamilyResolverImpl built from
 * the constructor's font arguments.
 */
package com.dallator.xml.core.view.css.svgbridge;

import com.dallator.apache.batik.bridge.UserAgentAdapter;
import com.dallator.apache.batik.bridge.FontFamilyResolver;
import com.dallator.util.Log;
import com.dallator.xml.core.util.FontManager;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.raster.SvgDocuments;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Element;
import com.dallator.w3c.dom.svg.SVGDocument;

/**
 * Handles SVG data errors. (Mostly broken image links.)
 */
public final class BrokenLinkUserAgent extends UserAgentAdapter {

    /**
     * Built once in the static initializer and shared by all instances; it is null if parsing the
     * markup threw.
     */
    private static final SVGDocument brokenLinkDocument = createBrokenLinkDocument();

    private final Log log;
    private final FontFamilyResolverImpl fontFamilyResolver;

    public BrokenLinkUserAgent(Log log, FontManager fontRegistry, FontResolver fontConfig) {
        // A null log is replaced with a fresh Log, so getBrokenLinkDocument can always log.
        this.log = log != null ? log : new Log();
        this.fontFamilyResolver = new FontFamilyResolverImpl(fontRegistry, fontConfig);
    }

    @Override
    public SVGDocument getBrokenLinkDocument(Element element, String url, String message) {
        // URLs longer than 250 characters are cut to their first and last 120 characters, so a
        // 300-character URL logs characters 0–119, " ... ", then 180–299; url must not be null.
        log.warning("SVG error: "+message+": "+ (url.length() > 250 ? url.substring(0, 120) + " ... " + url.substring(url.length() - 120) : url));
        return brokenLinkDocument;
    }

    @Override
    public FontFamilyResolver getFontFamilyResolver() {
        return fontFamilyResolver;
    }

    private static SVGDocument createBrokenLinkDocument() {
        // A 16-unit square outlined in red with both diagonals crossed.
        String doc = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 16 16'>" +
                "<line x1='0' y1='0' x2='0' y2='16' stroke='red' stroke-width='1' />" +
                "<line x1='0' y1='16' x2='16' y2='16' stroke='red' stroke-width='1' />" +
                "<line x1='16' y1='16' x2='16' y2='0' stroke='red' stroke-width='1' />" +
                "<line x1='16' y1='0' x2='0' y2='0' stroke='red' stroke-width='1' />" +
                "<line x1='3' y1='3' x2='13' y2='13' stroke='red' stroke-width='1' />" +
                "<line x1='13' y1='3' x2='3' y2='13' stroke='red' stroke-width='1' />" +
                "</svg>";
        SVGDocument svgDoc = null;
        try {
            // Either exception leaves svgDoc null, which is then returned.
            svgDoc = (SVGDocument) SvgDocuments.parse(doc.getBytes("utf-8"), null, null);
        } catch (UnsupportedEncodingException e) {
            // Should really never happen
        } catch (IOException e) {
            // Should really never happen
        }
        return svgDoc;
    }

}
