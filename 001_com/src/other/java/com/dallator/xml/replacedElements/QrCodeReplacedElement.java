package com.dallator.xml.replacedElements;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * ReplacedElement that renders the href attribute or the text content of its element as QR-Code.
 * The QR-Code matrix is only regenerated if the content or one of the relevant style properties changes.
 */
public class QrCodeReplacedElement
		extends AbstractReplacedElement
{
	/**
	 * The order is L, M, H, Q; generate() walks up from the chosen index in this order, and the
	 * style property's digits 0..3 map onto these indexes.
	 */
	private final static ErrorCorrectionLevel[] errorCorrectionLevels={
		ErrorCorrectionLevel.L,
		ErrorCorrectionLevel.M,
		ErrorCorrectionLevel.H,
		ErrorCorrectionLevel.Q
	};
	
	private final static int moduleSize = 3;

	// side length in modules of the smallest QR-Code version
	private final static int minimumQrDimension = 21;

	private int quietZoneSize=1;
	private int errorCorrectionIndex=0;
	private boolean highQuality=false;
	
	private ByteMatrix byteMatrix = null;
	private Area area = null;

	private String href = "";
	private String lastHref = href;
	private int lastErrorCorrectionIndex = errorCorrectionIndex;
	private int lastQuietZoneSize = quietZoneSize;
	private boolean lastHighQuality = highQuality;
	private boolean forcedColors = true;
	/**
	 * Default size is the smallest code plus quiet zone: (21 + 2) * 3 = 69 pixels.
	 */
	private int pixelWidth = (minimumQrDimension + quietZoneSize * 2) * moduleSize;
	private int pixelHeight = (minimumQrDimension + quietZoneSize * 2) * moduleSize;
	private boolean needsRender = true;

	private EventTarget eventTarget = null;
	// the same instance is needed to remove the listener again
	private final EventListener eventListener = new MyEventListener();

	public QrCodeReplacedElement()
	{
		super();
	}

	/**
	 * Retrieves the text for the QR-Code from the href attribute of the nearest element.
	 * The href will be resolved as URL if possible. Without href the text content is used.
	 */
	private final void resolveHref()
	{
		Node node = ((ReplacedElementObjectFormatter) getReplacedElementView()).getView().getNodeOrAnonymousNode();
		// The view may sit on a text node, so this climbs to the nearest element ancestor.
		while ((node != null) && (node.getNodeType() != Node.ELEMENT_NODE))
		{
			node = node.getParentNode();
		}

		if (node != null)
		{
			href = ((Element) node).getAttribute("href");
			if (!StringToolkit.isEmpty(href))
				try
				{
					// A relative href is resolved against the base URI; if that fails, the raw
					// attribute value is kept.
					href = URLToolkit.newURL(DOMToolkit.getBaseURI(node), href).toExternalForm();
				}
				catch (Exception e)
				{
				}
		}

		// If node is null here, the text content of a null node is requested.
		if (StringToolkit.isEmpty(href))
			href = DOMToolkit.getTextContent(node);

		if (!StringToolkit.isEmpty(href))
		{
			href = href.trim();
			// Only a non-empty, changed text marks the matrix for regeneration; empty text keeps
			// the previous content.
			needsRender |= !href.equals(lastHref);
			lastHref = href;
		}
	}
	
	/**
	 * Generates the QR-Code matrix if it has to be rendered again
	 */
	private final void ensureGenerated()
	{
		if (needsRender)
		{
			// Cleared before generating so a failing generate() is not retried on every call.
			needsRender = false;
			generate();
		}
	}
	
	/**
	 * Generates the QR-Code matrix.
	 * The error correction level is increased as long as the matrix size remains unchanged.
	 */
	private final void generate()
	{
		try
		{
			// encodeMatrix returns null on failure, so getWidth() throws here and the fallback
			// below runs.
			byteMatrix = encodeMatrix(href, errorCorrectionIndex);;

			int width = byteMatrix.getWidth();
			int height = byteMatrix.getHeight();

			try
			{
				// Tries stronger levels and keeps each one while the matrix keeps the same size,
				// so extra error correction costs no space.
				for (int eci = errorCorrectionIndex + 1; eci < errorCorrectionLevels.length; eci++)
				{
					ByteMatrix candidateByteMatrix = encodeMatrix(href, eci);
					if ((width == candidateByteMatrix.getWidth()) && (height == candidateByteMatrix.getHeight()))
						byteMatrix = candidateByteMatrix;
					else
						break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}

			// With a 25-module matrix and a quiet zone of 1, the size is (25 + 2) * 3 = 81 pixels.
			pixelWidth = (width + quietZoneSize * 2) * moduleSize;
			pixelHeight = (height + quietZoneSize * 2) * moduleSize;

			if (highQuality)
				area = toArea(byteMatrix);
			else
				area = null;
		}
		catch (Exception e)
		{
			byteMatrix = null;
			area = null;
			// Fallback size matches the smallest code so layout keeps a reserved box.
			pixelWidth = (minimumQrDimension + quietZoneSize*2) * moduleSize;
			pixelHeight = (minimumQrDimension + quietZoneSize*2) * moduleSize;

			e.printStackTrace(System.out);
		}
	}

	/**
	 * QR-Code-Matrix creation
	 * @param errorCorrectionIndex index 0..3 into the levels L, M, H, Q
	 */
	private final ByteMatrix encodeMatrix(String stringToEncode, int errorCorrectionIndex)
	{
		try
		{
			QRCode qrCode = new QRCode();
			Encoder.encode(stringToEncode, errorCorrectionLevels[errorCorrectionIndex], qrCode);
			ByteMatrix byteMatrix = qrCode.getMatrix();
			return byteMatrix;
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * Generates an area from the black bits of matrix.
	 * Each set bit adds one module-sized rectangle to the area.
	 * @return the area of the specified matrix
	 */
	private final Area toArea(ByteMatrix matrix)
	{
		Area area = new Area();
		for (int x = 0; x < matrix.getWidth(); x++)
			for (int y = 0; y < matrix.getHeight(); y++)
				if (matrix.get(x, y) != 0)
					area.add(new Area(new Rectangle((quietZoneSize + x) * moduleSize, (quietZoneSize + y) * moduleSize, moduleSize, moduleSize)));
		return area;
	}
	
	/*
	 * @see com.dallator.xml.replacedElements.AbstractReplacedElement#init()
	 */
	public void init()
	{
		eventTarget = (EventTarget) ((ReplacedElementObjectFormatter) getReplacedElementView()).getView().getNodeOrAnonymousNode();
		eventTarget.addEventListener("DOMSubtreeModified", eventListener, false);
		// The href is resolved once at init; later content changes come through the listener.
		resolveHref();
	}

	/**
	 * Reads the -ro-qrcode-* style properties.
	 * Higher error correction levels than the one given are used
	 * as long as the matrix size does not change.
	 */
	public void updateStyle()
	{
		BoxView boxView = ((ReplacedElementObjectFormatter) getReplacedElementView()).getView();

		try
		{
			CSSValueImpl cssValue = boxView.getCSSValue("-ro-qrcode-errorcorrectionlevel");
			if (cssValue != null)
			{
				String value = cssValue.getCssText();
				// Only the first character counts; an unrecognised one leaves the index unchanged.
				if (!StringToolkit.isEmpty(value) && (value.length() > 0))
				{
					char c = value.toUpperCase().charAt(0);
					switch (c)
					{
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
					}

					needsRender |= errorCorrectionIndex != lastErrorCorrectionIndex;
					lastErrorCorrectionIndex = errorCorrectionIndex;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			CSSValueImpl cssValue = boxView.getCSSValue("-ro-qrcode-quietzonesize");
			if (cssValue != null)
			{
				String value = cssValue.getCssText();
				if (!StringToolkit.isEmpty(value))
				{
					// Negative sizes are clamped to 0; a non-integer value is caught below and
					// keeps the old size.
					quietZoneSize = Math.max(0, Integer.parseInt(value.trim()));
					needsRender |= lastQuietZoneSize != quietZoneSize;
					lastQuietZoneSize = quietZoneSize;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			CSSValueImpl cssValue = boxView.getCSSValue("-ro-qrcode-forcedcolors");
			if (cssValue != null)
			{
				String value = cssValue.getCssText();
				if (!StringToolkit.isEmpty(value))
					forcedColors = !value.equalsIgnoreCase("none");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			CSSValueImpl cssValue = boxView.getCSSValue("-ro-qrcode-quality");
			if (cssValue != null)
			{
				String value = cssValue.getCssText();
				if (!StringToolkit.isEmpty(value))
				{
					highQuality = value.equalsIgnoreCase("high");
					needsRender |= lastHighQuality != highQuality;
					lastHighQuality = highQuality;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Draws the QR-Code without antialiasing.
	 * High quality fills the merged area of all black modules at once.
	 */
	public void paintContent(Graphics2D g)
	{
		ensureGenerated();
		
		if (byteMatrix != null)
		{
			Color oldColor = g.getColor();
			Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			Object oldInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
			// Antialiasing is turned off so adjacent modules meet without grey seams.
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

			if (forcedColors)
			{
				g.setColor(Color.WHITE);
				// With forced colors the quiet zone is painted white and modules black; without
				// them the current color is used on whatever lies beneath.
				g.fillRect(0, 0, pixelWidth, pixelHeight);
				g.setColor(Color.BLACK);
			}
			
			if (area != null)
				g.fill(area);
			else
				for (int x = 0; x < byteMatrix.getWidth(); x++)
					for (int y = 0; y < byteMatrix.getHeight(); y++)
						if (byteMatrix.get(x, y) != 0)
							g.fillRect((quietZoneSize + x) * moduleSize, (quietZoneSize + y) * moduleSize, moduleSize, moduleSize);

			// Restores the caller's color and hints, because this method draws on the shared
			// Graphics2D.
			g.setColor(oldColor);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
		}
		else
			super.paintContent(g);
	}

	public int getIntrinsicWidth()
	{
		ensureGenerated();
		return pixelWidth;
	}

	public int getIntrinsicHeight()
	{
		ensureGenerated();
		return pixelHeight;
	}

	public void release()
	{
		byteMatrix = null;
		area = null;
		
		eventTarget.removeEventListener("DOMSubtreeModified", eventListener, false);
		super.release();
	}

	
	private class MyEventListener
			implements EventListener
	{
	    /*
	     * @see org.w3c.dom.events.EventListener#handleEvent(org.w3c.dom.events.Event)
	     */
		public void handleEvent(Event event)
		{
			// Only the text is re-read here; regeneration happens lazily on the next paint or size
			// query.
			resolveHref();
		 	getReplacedElementView().repaint();
	    }
	}
}
