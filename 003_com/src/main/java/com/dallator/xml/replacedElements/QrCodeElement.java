/*
 * Draws a QR code for an element whose text comes from its href attribute (resolved against the
 * base URI) or, without one, from its text content, encoded with ZXing. updateStyle reads the
 * error correction level, quiet zone, forced colours and quality from style properties, and
 * changes to the content or these values set a dirty flag. paint, getWidth and getHeight rebuild
 * the matrix lazily when dirty, so the size always follows the current content. Each module is a 3
 * by 3 pixel square shifted by the quiet zone; high quality merges the squares into one Area,
 * otherwise they are filled one by one.
 */
package com.dallator.xml.replacedElements;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.color.ColorConverter;
import com.dallator.xml.core.color.ColorFactory;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class QrCodeElement extends BaseReplacedElement {
	private static final String interpolationWarning = "Rendering hint 'INTERPOLATION' was null when painting a QR code. Reset to default.";
	/**
	 * Ordered from weakest to strongest, since the upgrade loop in buildMatrix walks it upward.
	 */
	private static final ErrorCorrectionLevel[] correctionLevels = { ErrorCorrectionLevel.L, ErrorCorrectionLevel.M, ErrorCorrectionLevel.Q, ErrorCorrectionLevel.H };
	private static final String UTF8_CHARSET = "UTF-8";
	
	/**
	 * Pixels per QR module; all sizes and module positions are multiples of it.
	 */
	private final int moduleScale = 3;
	private int quietZone = 1;	
	private int correctionIndex = 0;
	private boolean highQuality = false;
	
	private ByteMatrix matrix = null;
	private Area matrixArea = null;
	private String content = "";
	private String previousContent = content;
	private int previousCorrectionIndex = correctionIndex;
	private int previousQuietZone = quietZone;
	private boolean previousHighQuality = highQuality;
	private boolean forceColors = true;
	/**
	 * Default size for a 21-module symbol, the smallest QR version: with a quiet zone of 1 this is
	 * (21 + 2) * 3 = 69 pixels.
	 */
	private float widthPx = (21 + (quietZone * 2)) * moduleScale;
	private float heightPx = (21 + (quietZone * 2)) * moduleScale;
	/**
	 * True until the first build; set again whenever content, correction level, quiet zone or
	 * quality differs from the previous value.
	 */
	private boolean dirty = true;
	private EventTarget eventTarget = null;
	private final EventListener changeListener = new QrChangeListener();

	private final void loadContent() {
		// Get replaced element
		Element self = getPageContext().findElementAncestor();

		// First, try the 'href' attribute
		if (self != null) {
			content = self.getAttribute("href");
			if (!TextUtils.isEmpty(content)) {
				try {
					// If resolution throws, content keeps the raw attribute value.
					content = SecurityContext.trusted().newURL(NodeUtils.getBaseURI(self), content).toExternalForm();
				} catch (Exception e) {
				}
			}
		}

		// If there is no 'href' attribute, use text fallback
		if (TextUtils.isEmpty(content)) {
			content = NodeUtils.getTextContentOrEmpty(self);
		}

		// If there is content, trim whitespace
		if (!TextUtils.isEmpty(content)) {
			content = content.trim();
			// Empty content does not update previousContent or the dirty flag.
			dirty |= (!content.equals(previousContent));
			previousContent = content;
		}
	}

	private final void refreshIfDirty() {
		if (dirty) {
			dirty = false;
			buildMatrix();
		}
	}

	private final void buildMatrix() {
		try {
			// encodeMatrix returns null on failure, so the getWidth call below throws and the
			// outer catch resets to the default 21-module size.
			matrix = encodeMatrix(content, correctionIndex);
			int matrixWidth = matrix.getWidth();
			int matrixHeight = matrix.getHeight();
			try {
				// Use the highest following correction level that keeps the matrix size
				for (int j = correctionIndex+1; j < correctionLevels.length; j++) {
					// Never step down to a weaker correction level (Q after H).
					if (correctionLevels[j].ordinal() < correctionLevels[j - 1].ordinal()) {
						break;
					}
					// The level rises while the symbol size stays the same: content at 21 by 21
					// under L keeps M and Q if they also give 21 by 21, and stops at the first
					// level that grows it. A null result from a higher level throws into the inner
					// catch, keeping the last matrix accepted.
					ByteMatrix higherMatrix = encodeMatrix(content, j);
					if (matrixWidth == higherMatrix.getWidth() && matrixHeight == higherMatrix.getHeight()) {
						matrix = higherMatrix;
					} else {
						break;
					}
				}
			} catch (Exception e) {
				Log.throwable(getOwnerPage(), e, "Unable to compute QR code matrix");
			}
			// The upgraded matrix has the same size as the base one, so the base dimensions are
			// valid here.
			widthPx = (matrixWidth + (quietZone * 2)) * moduleScale;
			heightPx = (matrixHeight + (quietZone * 2)) * moduleScale;
			if (highQuality) {
				matrixArea = buildArea(matrix);
			} else {
				matrixArea = null;
			}
		} catch (Exception e) {
			matrix = null;
			matrixArea = null;
			widthPx = (21 + (quietZone * 2)) * moduleScale;
			heightPx = (21 + (quietZone * 2)) * moduleScale;
			Log.throwable(getOwnerPage(), e, "Unable to create QR code");
		}
	}

	private final ByteMatrix encodeMatrix(String content, int correctionIndex) {
		try {
			// The UTF-8 hint is set only when some character lies above '~' (126); otherwise the
			// hints are null and the encoder uses its default.
			Map<EncodeHintType, Object> hints = needsUtf8Charset(content) ? Collections.singletonMap(EncodeHintType.CHARACTER_SET, (Object) UTF8_CHARSET) : null;
			return Encoder.encode(content, correctionLevels[correctionIndex], hints).getMatrix();
		} catch (Exception e) {
			Log.throwable(getOwnerPage(), e, "Unable to compute QR code matrix (internal)");
			return null;
		}
	}

	private boolean needsUtf8Charset(String content) {
		char[] charArray = content.toCharArray();
		for (char c : charArray) {
			if (c > 126) {
				return true;
			}
		}
		return false;
	}

	private final Area buildArea(ByteMatrix input) {
		Area pathArea = new Area();
		for (int x=0; x<input.getWidth(); x++) {
			for (int y=0; y<input.getHeight(); y++) {
				if (input.get(x, y) != 0) {
					// Module (0, 0) with a quiet zone of 1 becomes the square at (3, 3), 3 pixels
					// wide.
					Area module = new Area(new Rectangle((x + quietZone) * moduleScale, (y + quietZone) * moduleScale, moduleScale, moduleScale));
					pathArea.add(module);
				}
			}
		}
		return pathArea;
	}

	@Override
	public void layout() {
		eventTarget = (EventTarget) getPageContext().findElementAncestor();
		eventTarget.addEventListener("DOMSubtreeModified", changeListener, false);	
		loadContent();
	}

	@Override
	public void updateStyle() {
		LayoutBox context = getPageContext();
		try {
			ComputedValue errorCorrectionLevel = context.getCssValue(CssProperty.RO_QRCODE_ERRORCORRECTIONLEVEL);
			if (errorCorrectionLevel != null) {
				String levelString = errorCorrectionLevel.getCssText();
				if (!TextUtils.isEmpty(levelString) && levelString.length() > 0) {
					// Only the first character counts, upper-cased: L or 0 picks index 0, M or 1
					// index 1, H or 2 index 3, Q or 3 index 2, and any other character keeps the
					// current index.
					char levelLetter = levelString.toUpperCase().charAt(0);
					if (levelLetter == 'L' || levelLetter == '0') {
						correctionIndex = 0;
					} else if (levelLetter == 'M' || levelLetter == '1') {
						correctionIndex = 1;
					} else if (levelLetter == 'H' || levelLetter == '2') {
						correctionIndex = 3;
					} else if (levelLetter == 'Q' || levelLetter == '3') {
						correctionIndex = 2;
					}
					dirty |= correctionIndex != previousCorrectionIndex;
					previousCorrectionIndex = correctionIndex;
				}
			}
		} catch (Exception e) {
			Log.throwable(getOwnerPage(), e, "Unable to update QR code style (correctionlevel)");
		}

		try {
			ComputedValue quietZoneSize = context.getCssValue(CssProperty.RO_QRCODE_QUIETZONESIZE);
			if (quietZoneSize != null) {
				String sizeString = quietZoneSize.getCssText();
				if (!TextUtils.isEmpty(sizeString)) {
					// Negative sizes are clamped to 0; text that is not an integer throws, is
					// logged, and leaves the previous quiet zone in place.
					quietZone = Math.max(0, Integer.parseInt(sizeString.trim()));
					dirty |= previousQuietZone != quietZone;
					previousQuietZone = quietZone;
				}
			}
		} catch (Exception e) {
			Log.throwable(getOwnerPage(), e, "Unable to update QR code style (quietzonesize)");
		}

		try {
			ComputedValue forcedColors = context.getCssValue(CssProperty.RO_QRCODE_FORCEDCOLORS);
			if (forcedColors != null) {
				String cssText = forcedColors.getCssText();
				if (!TextUtils.isEmpty(cssText)) {
					// Any value other than "none" forces colours; it only affects painting, so it
					// does not set the dirty flag.
					forceColors = !cssText.equalsIgnoreCase("none");
				}
			}
		} catch (Exception e) {
			Log.throwable(getOwnerPage(), e, "Unable to update QR code style (forcedcolors)");
		}
		
		try {
			ComputedValue quality = context.getCssValue(CssProperty.RO_QRCODE_QUALITY);
			if (quality != null) {
				String qualityString = quality.getCssText();
				if (!TextUtils.isEmpty(qualityString)) {
					// Any value other than "high" selects per-module filling; the change marks the
					// matrix dirty so that the Area is built or dropped.
					highQuality = qualityString.equalsIgnoreCase("high");
					dirty |= previousHighQuality != highQuality;
					previousHighQuality = highQuality;
				}
			}
		} catch (Exception e) {
			Log.throwable(getOwnerPage(), e, "Unable to update QR code style (quality)");
		}
	}

	@Override
	public String getAltText() {
		if (content == null) {
			return null;
		}
		// Only http and https content can become alt text, and only if it parses as a URL and
		// converts to a URI; otherwise null is returned.
		if (!(content.toLowerCase().startsWith("http://")) && !(content.toLowerCase().toLowerCase().startsWith("https://"))) {
			return null;
		}
		try {
			new URL(content).toURI().toURL().getQuery();
			return content;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void paint(Graphics2D g) {
		refreshIfDirty();
		if (matrix != null) {
			Color oldColor = g.getColor();
			Object oldAntialias = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			Object oldInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

			if (forceColors) {
				ColorFactory colorFactory = getOwnerPage().getColorContext().getColorFactory();
				ColorConverter colorConverter = getOwnerPage().getColorContext().getColorConverter();

				SpotColor2 white = colorFactory.parseString("white");
				SpotColor2 black = colorFactory.parseString("black");
				g.setColor(colorConverter.cachedColor(white));
				// Forced colours paint a white square over the full size, quiet zone included, and
				// draw the modules in black; without them the graphics' current colour is used.
				g.fill(new FloatRect(0f, 0f, widthPx, heightPx));
				g.setColor(colorConverter.cachedColor(black));
			}

			if (matrixArea != null) {
				g.fill(matrixArea);
			} else {
				for (int x=0; x<matrix.getWidth(); x++) {
					for (int y=0; y<matrix.getHeight(); y++) {
						if (matrix.get(x, y) != 0) {
							g.fillRect((x + quietZone) * moduleScale, (y + quietZone) * moduleScale, moduleScale, moduleScale);
						}
					}
				}
			}

			g.setColor(oldColor);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialias);
			// A null hint cannot be set back, so nearest-neighbour interpolation stays and a
			// warning is logged through warnNonRepeating.
			if (oldInterpolation != null) {
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
			} else {
				getOwnerPage().getLog().warnNonRepeating(interpolationWarning);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			}
		} else {
			// With no matrix, painting falls back to the base class.
			super.paint(g);
		}
	}

	@Override
	public float getWidth() {
		refreshIfDirty();
		return widthPx;
	}

	@Override
	public float getHeight() {
		refreshIfDirty();
		return heightPx;
	}

	@Override
	public void reset() {
		matrixArea = null;
		matrix = null;
		// eventTarget is set in layout, so reset expects layout to have run before it.
		eventTarget.removeEventListener("DOMSubtreeModified", changeListener, false);
		super.reset();
	}

	/**
	 * 
	 * Help class for rebuilding on content changes
	 * 
	 */
	private class QrChangeListener implements EventListener {

		@Override
		public void handleEvent(Event evt) {
			// Content is reloaded before invalidating, so the dirty flag is already set when the
			// size is next read.
			loadContent();
			getContext().invalidate();
		}
	}
}
