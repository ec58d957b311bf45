/*
 * Draws a QR code for an element's href, resolved against the document base URL, or for its text
 * content when there is no href. Style properties pick the error correction level, the quiet zone
 * width, forced black-on-white colors, and whether modules are merged into one Area. updateHref
 * and updateStyle only record changes and set the dirty flag. ensureGenerated, called from
 * painting and the intrinsic-size getters, encodes the matrix once per change. A
 * DOMSubtreeModified listener on the element re-reads the content and asks for a repaint.
 */
package com.dallator.xml.replacedElements;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * ReplacedElement to display a qr code.
 */
public class QrCodeReplacedElement extends AbstractReplacedElement {

    /**
     * The style property selects an index into this array, so the order of entries fixes the
     * meaning of the values 0 to 3 and the upgrade walk in generate.
     */
    private static final ErrorCorrectionLevel[] errorCorrectionLevels = new ErrorCorrectionLevel[] {
            ErrorCorrectionLevel.L,
            ErrorCorrectionLevel.M,
            ErrorCorrectionLevel.H,
            ErrorCorrectionLevel.Q
    }; // order is important!

    /**
     * Side of one module in output units.
     */
    private final int moduleSize = 3;
    /**
     * Quiet zone width counted in modules, so its size in units is quietZoneSize * moduleSize.
     */
    private int quietZoneSize = 1; // multiple of moduleSize
    private int errorCorrectionIndex = 0;
    private boolean highQuality = false;
    private ByteMatrix matrix = null;
    private Area matrixArea = null;
    private String href = "";
    private String lastHref = href;
    /**
     * The last* fields remember the values from the previous check, so a change can be detected
     * and the dirty flag set.
     */
    private int lastErrorCorrectionIndex = errorCorrectionIndex;
    private int lastQuietZoneSize = quietZoneSize;
    private boolean lastHighQuality = highQuality;
    /**
     * When true, painting clears the area to white and draws modules in black; otherwise modules
     * use the graphics' current color and get no background.
     */
    private boolean forcedColors = true;
    /**
     * Default size for the smallest 21-module code: with a quiet zone of 1 and modules of 3, (21 +
     * 2) * 3 = 69. It is used until a matrix has been generated and whenever encoding fails.
     */
    private int paintWidth = (21 + quietZoneSize * 2) * moduleSize;
    private int paintHeight = (21 + quietZoneSize * 2) * moduleSize;
    private boolean dirty = true;
    private EventTarget eventTarget = null;
    private final MyEventListener subtreeListener = new MyEventListener();

    private final void updateHref() {
        Node node = getBoxView().getNodeOrAnonymousNode();
        // Walks up from a text or anonymous node to the nearest element, whose href attribute is
        // read.
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) break;
            node = node.getParentNode();
        }
        if (node != null) {
            final Element elem = (Element)node;
            href = elem.getAttribute("href");
            if (!StringUtils.isEmpty((CharSequence) href)) {
                try {
                   // Relative hrefs become absolute; if resolution fails, the raw attribute value
                   // is kept.
                   URL url = UrlUtil.resolve(DomUtil.getBaseUrl(node), href);
                   href = url.toExternalForm();
                } catch (Exception ex) {}
            }
        }
        // Without an href, the element's text content is encoded instead.
        if (StringUtils.isEmpty((CharSequence) href)) {
            href = DomUtil.getTextContent(node);
        }
        if (!StringUtils.isEmpty((CharSequence) href)) {
            href = href.trim();
            // dirty is only raised here, never cleared, so a pending regeneration is not lost.
            dirty |= !href.equals(lastHref);
            lastHref = href;
        }
    }

    private final void ensureGenerated() {
        // Clearing dirty before generate means a failing encoding is not retried until some input
        // changes.
        if (dirty) {
            dirty = false;
            generate();
        }
    }

    private final void generate() {
        try {
            // encodeMatrix returns null on failure, so the getWidth call throws and the outer
            // catch falls back to the default size with no matrix.
            matrix = encodeMatrix(href, errorCorrectionIndex);
            final int w0 = matrix.getWidth();
            final int h0 = matrix.getHeight();
            try {
                // Tries the following levels in turn and keeps the last one whose matrix has the
                // same size, gaining error correction without a larger code. The walk stops at the
                // first size change or at a level that fails to encode.
                for (int ei = errorCorrectionIndex + 1; ei < errorCorrectionLevels.length; ei++) {
                    // Never step down to a weaker correction level than the one already kept.
                    if (errorCorrectionLevels[ei].ordinal() < errorCorrectionLevels[ei - 1].ordinal()) break;
                    final ByteMatrix m0 = encodeMatrix(href, ei);
                    if (w0 != m0.getWidth() || h0 != m0.getHeight()) break;
                    else matrix = m0;
                }
            } catch (Exception ex) { ex.printStackTrace(System.out); }
            // Size comes from the first matrix, which matches every kept matrix because kept ones
            // have the same dimensions. E.g. a 25-module code with quiet zone 2 gives (25 + 4) * 3
            // = 87.
            paintWidth = (w0 + quietZoneSize * 2) * moduleSize;
            paintHeight = (h0 + quietZoneSize * 2) * moduleSize;
            // High quality merges all dark modules into one Area, which is then filled in a single
            // call.
            if (highQuality) matrixArea = toArea(matrix);
            else matrixArea = null;
        } catch (Exception e) {
            matrix = null;
            matrixArea = null;
            paintWidth = (21 + quietZoneSize * 2) * moduleSize;
            paintHeight = (21 + quietZoneSize * 2) * moduleSize;
            e.printStackTrace(System.out);
        }
    }

    private final ByteMatrix encodeMatrix(String content, int errorCorrectionIndex) {
        try {
            final QRCode qrcode = new QRCode();
            Encoder.encode(content, errorCorrectionLevels[errorCorrectionIndex], qrcode);
            return qrcode.getMatrix();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }

    private final Area toArea(ByteMatrix matrix) {
        final Area area = new Area();
        for (int w = 0; w < matrix.getWidth(); w++) {
            for (int h = 0; h < matrix.getHeight(); h++) {
                // Each dark module is a moduleSize square offset by the quiet zone, e.g. module
                // (0,0) with quiet zone 1 lands at (3,3).
                if (matrix.get(w, h) != 0) area.add(new Area(new Rectangle(
                        (w + quietZoneSize) * moduleSize,
                        (h + quietZoneSize) * moduleSize,
                        moduleSize, moduleSize)));
            }
        }
        return area;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() {
        // add listener to box element
        eventTarget = (EventTarget)getBoxView().getNodeOrAnonymousNode();
        eventTarget.addEventListener("DOMSubtreeModified", subtreeListener, false);
        updateHref();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateStyle() {
        final BoxView box = getBoxView();
        try {
            final CSSValueImpl value = box.getCSSValue("-ro-qrcode-errorcorrectionlevel");
            if (value != null) {
                final String val = value.getCssText();
                if (!StringUtils.isEmpty((CharSequence) val) && val.length() > 0) {
                    // Only the first character counts, so "low", "l" and "0" all select index 0;
                    // any other first character leaves the level unchanged.
                    switch (val.toUpperCase().charAt(0)) {
                        case 'L': case '0': errorCorrectionIndex = 0; break;
                        case 'M': case '1': errorCorrectionIndex = 1; break;
                        case 'H': case '2': errorCorrectionIndex = 2; break;
                        case 'Q': case '3': errorCorrectionIndex = 3; break;
                        default: // do nothing
                    }
                    dirty |= errorCorrectionIndex != lastErrorCorrectionIndex;
                    lastErrorCorrectionIndex = errorCorrectionIndex;
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        try {
            final CSSValueImpl value = box.getCSSValue("-ro-qrcode-quietzonesize");
            if (value != null) {
                final String val = value.getCssText();
                if (!StringUtils.isEmpty((CharSequence) val)) {
                    // Negative values are clamped to 0; text that is not an integer throws, is
                    // printed, and leaves the size unchanged.
                    quietZoneSize = Math.max(0, Integer.parseInt(val.trim()));
                    dirty |= lastQuietZoneSize != quietZoneSize;
                    lastQuietZoneSize = quietZoneSize;
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        try {
            final CSSValueImpl value = box.getCSSValue("-ro-qrcode-forcedcolors");
            if (value != null) {
                final String val = value.getCssText();
                if (!StringUtils.isEmpty((CharSequence) val)) {
                    // Any value but "none" turns forced colors on; this needs no regeneration
                    // because it only affects painting.
                    forcedColors = !val.equalsIgnoreCase("none");
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        try {
            final CSSValueImpl value = box.getCSSValue("-ro-qrcode-quality");
            if (value != null) {
                final String val = value.getCssText();
                if (!StringUtils.isEmpty((CharSequence) val)) {
                    highQuality = val.equalsIgnoreCase("high");
                    dirty |= lastHighQuality != highQuality;
                    lastHighQuality = highQuality;
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void paintContent(Graphics2D g) {
        ensureGenerated();
        if (matrix != null) {
            Color c = g.getColor();
            // Hints and color are saved so they can be restored after painting; antialiasing is
            // turned off to keep module edges sharp.
            Object hint_a = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            Object hint_i = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            if (forcedColors) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, paintWidth, paintHeight);
                g.setColor(Color.BLACK);
            }
            if (matrixArea != null) g.fill(matrixArea);
            else {
                for (int w = 0; w < matrix.getWidth(); w++) {
                    for (int h = 0; h < matrix.getHeight(); h++) {
                        if (matrix.get(w, h) != 0) g.fillRect(
                                (w + quietZoneSize) * moduleSize, (h + quietZoneSize) * moduleSize,
                                moduleSize, moduleSize);
                    }
                }
            }
            g.setColor(c);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint_a);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint_i);
        } else super.paintContent(g);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntrinsicWidth() {
        ensureGenerated();
        return paintWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntrinsicHeight() {
        ensureGenerated();
        return paintHeight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        matrixArea = null;
        matrix = null;
        eventTarget.removeEventListener("DOMSubtreeModified", subtreeListener, false);
        super.release();
    }

    private class MyEventListener implements EventListener {
        // implementation of interface EventListener
        @Override
        public void handleEvent(Event evt) {
            // we assume that we got a "DOMSubtreeModified" event
            updateHref();
            // Only the content is re-read here; the matrix is regenerated lazily when the repaint
            // reaches paintContent.
            getReplacedElementView().repaint();
        }
    }

}
