/*
 * Encodes the href of the nearest element, resolved against its base URI, or else that node's
 * trimmed text content, into a QR symbol with ZXing and paints it as a replaced element. init
 * registers a DOM subtree listener that re-reads the content, and updateStyle reads four
 * -ro-qrcode-* CSS properties. A change to content, correction level, quiet zone or quality sets a
 * shared dirty flag. The next call to paintContent or to an intrinsic size getter then re-encodes
 * the matrix once. release removes the listener, so init must have run before it.
 */
package com.dallator.xml.replacedElements;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.util.CssColorConverter;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.net.URL;
import java.util.Collections;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Replaced element that paints a QR code for a link or the text content of its element.
 */
public class QrCodeReplacedElement extends AbstractReplacedElement {
  /**
   * Logged through warningNonRepeating in paintContent when the graphics had no interpolation hint
   * to restore.
   */
  private static final String interpolationWarning = "Rendering hint 'INTERPOLATION' was null when painting a QR code. Reset to default.";
  
  /**
   * Index order is L, M, H, Q, matching the CSS digits 0 to 3 read in updateStyle; computeMatrix
   * compares enum ordinals so its upward search stops before going from H to Q.
   */
  private static final ErrorCorrectionLevel errorCorrectionLevels[] = new ErrorCorrectionLevel[] {ErrorCorrectionLevel.L, ErrorCorrectionLevel.M,
      ErrorCorrectionLevel.H, ErrorCorrectionLevel.Q};
  private static final String charsetName = "UTF-8";

  /**
   * Side length of one module in pixels; every size and coordinate here is a module count times
   * this.
   */
  private final int moduleSize = 3;
  private int quietZoneSize = 1; // margin zone around the actual QR code in module numbers
  private int errorCorrectionIndex = 0; // ErrorCorrectionLevel.L
  private boolean highQuality = false;
  /**
   * The encoded symbol, or null after a failed encode or release; null makes paintContent fall
   * back to the superclass painting.
   */
  private ByteMatrix matrix = null;
  /**
   * Union of all dark modules as one shape, built only when highQuality is set; null selects
   * cell-by-cell filling.
   */
  private Area area = null; // used for high-quality painting
  private String linkHref = "";
  /**
   * The previous* fields hold the values seen at the last check, so each setter marks the symbol
   * dirty only on a real change.
   */
  private String previousLinkHref = linkHref;
  private int previousErrorCorrectionIndex = errorCorrectionIndex;
  private int previousQuietZoneSize = quietZoneSize;
  private boolean previousHighQuality = highQuality;

  /**
   * When true, paintContent paints a white background and black modules instead of using the
   * caller's color.
   */
  private boolean forcedColors = true;
  /**
   * With the default quiet zone of 1 this is (21 + 2) * 3 = 69 pixels, the size reported until a
   * matrix is encoded.
   */
  private float intrinsicWidth = (21 + quietZoneSize * 2) * moduleSize; // minimal size, typically 21 modules
  private float intrinsicHeight = (21 + quietZoneSize * 2) * moduleSize; // minimal size, typically 21 modules

  private boolean dirty = true; // force encoding of QR code for initial update

  /**
   * Node the listener is attached to in init; release detaches from this same target.
   */
  private EventTarget eventTarget = null;
  /**
   * A single final instance, so removeEventListener in release matches the registration in init.
   */
  private final EventListener subtreeListener = new MyEventListener();

  /**
   * Climbs from the box's node to the nearest element and takes its href, resolved against the
   * base URI, falling back to the node's text content when the href is empty. Only a non-empty
   * result is trimmed and compared; an empty one leaves dirty and previousLinkHref unchanged.
   */
  private final void updateLinkHref() {
    Node node = getBoxView().getNodeOrAnonymousNode();
    // Text or anonymous nodes carry no attributes, so the nearest element ancestor supplies the
    // href.
    while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
      node = node.getParentNode();
    }

    // Get href
    if (node != null) {
      Element element = (Element)node;
      linkHref = element.getAttribute("href");
      if (!StringUtils.isEmpty(linkHref)) {
        try {
          // Resolve against the base URI; on failure keep the plain href
          linkHref = SecurityContext.trusted().newURL(NodeUtils.getBaseURI2(node), linkHref).toExternalForm();
        } catch (Exception ignore) {
        	// ignore
        }
      }
    }
    
    // If nothing helps as link -> Use element's text content
    if (StringUtils.isEmpty(linkHref)) {
      linkHref = NodeUtils.getTextContent(node);
    }

    if (!StringUtils.isEmpty(linkHref)) {
      // Trim the content
      linkHref = linkHref.trim();

      // Check whether the content changed
      dirty |= !linkHref.equals(previousLinkHref);
      previousLinkHref = linkHref;
    }
  }

  /**
   * The flag is cleared before encoding, so several changes between paints cost one encode, and a
   * failed encode is not retried until another change.
   */
  private final void refreshIfDirty() {
    if (dirty) {
      dirty = false;
      computeMatrix();
    }
  }

  /**
   * Encodes at the requested level, then tries each stronger level in array order and keeps the
   * last one whose symbol has the same width and height, so extra correction never enlarges the
   * code. Example: L at 25x25, M at 25x25 and H at 29x29 keeps M. A null or failed first encode
   * throws on getWidth and lands in the outer catch.
   */
  private final void computeMatrix() {
    try {
      matrix = encodeMatrix(linkHref, errorCorrectionIndex);

      // Check whether higher error correction levels return the same symbol size
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      // A failure here only ends the search; the matrix from the last successful level stays.
      try {
        for (int i = errorCorrectionIndex + 1; i < errorCorrectionLevels.length; ++i) {
          // Never step down to a weaker correction level (Q after H).
          if (errorCorrectionLevels[i].ordinal() < errorCorrectionLevels[i - 1].ordinal()) {
            break;
          }
          ByteMatrix m = encodeMatrix(linkHref, i);
          if (width != m.getWidth() || height != m.getHeight()) {
            // Symbol size would change: keep the last matrix
            break;
          }
          matrix = m;
        }
      } catch (Exception eignore) {
    	Log.throwable(getViewRoot(), eignore, "Unable to compute QR code matrix");
      }

      // The size comes from the first matrix, which any kept stronger matrix equals; 21 modules
      // with quiet zone 1 give (21 + 2) * 3 = 69.
      intrinsicWidth = (width + quietZoneSize * 2) * moduleSize;
      intrinsicHeight = (height + quietZoneSize * 2) * moduleSize;
      if (highQuality) {
        area = matrixToArea(matrix);
      } else {
        area = null;
      }
    } catch (Exception e) {
      // Reset symbol and fall back to minimal size (in case of a matrix exception)
      matrix = null;
      area = null;
      intrinsicWidth = (21 + quietZoneSize * 2) * moduleSize;
      intrinsicHeight = (21 + quietZoneSize * 2) * moduleSize;

      Log.throwable(getViewRoot(), e, "Unable to create QR code");
    }
  }

  /**
   * Logs and returns null instead of throwing, so each caller's getWidth call throws and lands in
   * that caller's catch block.
   */
  private final ByteMatrix encodeMatrix(String content, int errorCorrectionIndex) {
    try {
      // Use UTF-8 only when the content has characters beyond printable ASCII
      return Encoder.encode(content, errorCorrectionLevels[errorCorrectionIndex], requiresUtf8(content) ? Collections.singletonMap(EncodeHintType.CHARACTER_SET, charsetName) : null).getMatrix();
    } catch (Exception e) {
      Log.throwable(getViewRoot(), e, "Unable to compute QR code matrix (internal)");
    }
    return null;
  }

  /**
   * Only chars above '~' (code 126) count, so control characters below the space do not add the
   * UTF-8 hint; without the hint the encoder picks its default character set.
   */
  private boolean requiresUtf8(String content) {
    for (char ch : content.toCharArray()) {
      if (ch > '~') {	// Character beyond printable ASCII
        return true;
      }
    }

    return false;
  }

  /**
   * Adds a module-sized square for each nonzero cell, offset by the quiet zone; cell (0,0) with
   * quiet zone 1 becomes the 3x3 square at (3,3).
   */
  private final Area matrixToArea(ByteMatrix matrix) {
    Area area = new Area();
    for (int x = 0; x < matrix.getWidth(); ++x) {
      for (int y = 0; y < matrix.getHeight(); ++y) {
        if (matrix.get(x, y) != 0) {
          // Add rectangle to area
          area.add(new Area(new Rectangle((quietZoneSize + x) * moduleSize, (quietZoneSize + y) * moduleSize, moduleSize, moduleSize)));
        }
      }
    }
    return area;
  }
  
  /**
   * Handles DOMSubtreeModified on the element: re-reads the content, which may set dirty, and
   * requests a repaint so the next paintContent re-encodes.
   */
  private class MyEventListener implements EventListener {
    public void handleEvent(Event event) {
      updateLinkHref();

      // Force repaint
      getReplacedElementView().repaint();
    }
  }

  @Override
  public void init() {
    // The box node must be an EventTarget for this cast to succeed.
    eventTarget = (EventTarget) getBoxView().getNodeOrAnonymousNode();
    
    eventTarget.addEventListener("DOMSubtreeModified", subtreeListener, false);
    // Reads the content now, because no subtree event fires for the initial state.
    updateLinkHref();
  }

  /**
   * Each of the four properties is read in its own try block, so a bad value is logged and leaves
   * the other properties and its own previous value as they were. Only level, quiet zone and
   * quality mark dirty; forced colors affects painting alone.
   */
  @Override
  public void updateStyle() {
    BlockBox boxView = getBoxView();

    // -ro-qrcode-errorcorrectionlevel
    try {
      CSSValueImpl value = boxView.getCSSValue("-ro-qrcode-errorcorrectionlevel");
      if (value != null) {
        String rule = value.getCssText();
        if (!StringUtils.isEmpty(rule) && rule.length() > 0) {
          // Only the first character of the upper-cased text counts: "high" gives H (index 2) and
          // "1" gives M; any other first character leaves the level unchanged.
          switch (rule.toUpperCase().charAt(0)) {
          case 'L':
          case '0':
            errorCorrectionIndex = 0;
            break;
          case 'M':
          case '1':
            errorCorrectionIndex = 1;
            break;
          case 'H':
          case '2':
            errorCorrectionIndex = 2;
            break;
          case 'Q':
          case '3':
            errorCorrectionIndex = 3;
            break;
          }
          dirty |= errorCorrectionIndex != previousErrorCorrectionIndex;
          previousErrorCorrectionIndex = errorCorrectionIndex;
        }
      }
    } catch (Exception e) {
      Log.throwable(getViewRoot(), e, "Unable to update QR code style (correctionlevel)");
    }

    // -ro-qrcode-quietzonesize
    try {
      CSSValueImpl value = boxView.getCSSValue("-ro-qrcode-quietzonesize");
      if (value != null) {
        String rule = value.getCssText();
        if (!StringUtils.isEmpty(rule)) {
    	  // After trimming the text must be a plain integer: "2" gives 2, "-3" clamps to 0, and
    	  // "2px" throws NumberFormatException, which is logged.
    	  quietZoneSize = Math.max(0, Integer.parseInt(rule.trim()));
          dirty |= previousQuietZoneSize != quietZoneSize;
          previousQuietZoneSize = quietZoneSize;
        }
      }
    } catch (Exception e) {
	  Log.throwable(getViewRoot(), e, "Unable to update QR code style (quietzonesize)");
    }

    // -ro-qrcode-forcedcolors
    try {
      CSSValueImpl value = boxView.getCSSValue("-ro-qrcode-forcedcolors");
      if (value != null) {
        String rule = value.getCssText();
        if (!StringUtils.isEmpty(rule)) {
          // Only "none", ignoring case, turns forced colors off; any other non-empty value turns
          // them on.
          forcedColors = !rule.equalsIgnoreCase("none");
        }
      }
    } catch (Exception e) {
      Log.throwable(getViewRoot(), e, "Unable to update QR code style (forcedcolors)");
    }

    // -ro-qrcode-quality
    try {
      CSSValueImpl value = boxView.getCSSValue("-ro-qrcode-quality");
      if (value != null) {
        String rule = value.getCssText();
        if (!StringUtils.isEmpty(rule)) {
          // Any value other than "high" selects cell-by-cell painting; marking dirty makes the
          // next encode build or drop the area.
          highQuality = rule.equalsIgnoreCase("high");
          dirty |= previousHighQuality != highQuality; 
          previousHighQuality = highQuality;
        }	
      }
    } catch (Exception e) {
      Log.throwable(getViewRoot(), e, "Unable to update QR code style (quality)");
    }
  }

  /**
   * Offers a link only for http or https content that survives a URL-to-URI-to-URL round trip;
   * text content, other schemes and malformed URLs give null. The result of getQuery is discarded,
   * since the call chain serves only as validation.
   */
  @Override
  public String getLinkTarget() {
    if (linkHref != null && (linkHref.toLowerCase().startsWith("http://") || linkHref.toLowerCase().toLowerCase().startsWith("https://"))) {
      try {
        // Parse as URI, will throw an exception on invalid URI (e.g. containing an invalid query)
        new URL(linkHref).toURI().toURL().getQuery();
        return linkHref;
      } catch (Exception ignore) {
        // ignore
      }	
    }
    return null;
  }

  /**
   * Encodes first if needed, then paints each dark module with sharp edges, offset by the quiet
   * zone, either as the precomputed area or cell by cell. The color and both rendering hints are
   * saved and restored around painting; without a matrix the superclass paints instead.
   */
  @Override
  public void paintContent(Graphics2D g2d) {
    refreshIfDirty();

    if (matrix != null) {
      // Save current renderer state
      Color savedColor = g2d.getColor();
      Object savedAa = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      Object savedInterpol = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);

      // Paint modules with sharp edges
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

      // Fills the whole intrinsic box white, quiet zone included, then switches to black for the
      // modules; without forced colors only the modules are painted, in the caller's color.
      if (forcedColors) {
        CssColorConverter colorConverter = getViewRoot().getColorConverter(); 
        g2d.setColor(colorConverter.parseColor("white"));
        g2d.fill(new BoxRect(0, 0, intrinsicWidth, intrinsicHeight));
        g2d.setColor(colorConverter.parseColor("black"));
      }

      if (area != null) {
        /* area fill */
        g2d.fill(area);
      } else {
        /* module-by-module fill */
        for (int x = 0; x < matrix.getWidth(); ++x) {
          for (int y = 0; y < matrix.getHeight(); ++y) {
            // With quiet zone 1, cell x = 2 is filled from pixel 3 * (1 + 2) = 9, three pixels
            // wide.
            if (matrix.get(x, y) != 0) {
              // Fill module
              g2d.fillRect(moduleSize * (quietZoneSize + x), moduleSize * (quietZoneSize + y), moduleSize, moduleSize);
            }
          }
        }
      }

      // Restore saved renderer state
      g2d.setColor(savedColor);
	  g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedAa);
	  if (savedInterpol != null) {
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, savedInterpol);
      } else {
        // Log warning once and set the interpolation hint instead of leaving it unset
        getViewRoot().getLog().warningNonRepeating(interpolationWarning);
        
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
      }
    } else {
      // Apply default image policy
      super.paintContent(g2d);
    }
  }

  @Override
  public float getIntrinsicWidth() {
    // Re-encodes first so layout sees the size of the current content, not a stale one.
    refreshIfDirty();
    return intrinsicWidth;
  }

  @Override
  public float getIntrinsicHeight() {
    refreshIfDirty();
    return intrinsicHeight;
  }

  /**
   * Drops matrix and area, so painting falls back to the superclass unless a later change
   * re-encodes, and detaches the listener registered in init.
   */
  @Override
  public void release() {
    area = null;
    matrix = null;
    eventTarget.removeEventListener("DOMSubtreeModified", subtreeListener, false);
    super.release();
  }
}
