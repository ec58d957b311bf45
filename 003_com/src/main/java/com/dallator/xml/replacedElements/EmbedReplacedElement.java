package com.dallator.xml.replacedElements;

import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Renders EMBED elements.
 */
public class EmbedReplacedElement extends BaseReplacedElement {

	/** value attribute */
	private static final String ATTR_VALUE = "value";

	/** width attribute */
	private static final String ATTR_WIDTH = "width";

	/** height attribute */
	private static final String ATTR_HEIGHT = "height";

	/** false value */
	private static final String VALUE_FALSE = "false";

	/** default name */
	private static final String DEFAULT_NAME = "embedded content";

	/** autostart attribute */
	private static final String ATTR_AUTOSTART = "autostart";

	/** type attribute */
	private static final String ATTR_TYPE = "type";

	/** name attribute */
	private static final String ATTR_NAME = "name";

	/** default width and height */
	public static final int DEFAULT_SIZE = 256;

	/** default dimension when no size is known */
	public static final int DEFAULT_DIMENSION = 256;

	/** computed width */
	private int width = DEFAULT_SIZE;

	/** computed height */
	private int height = DEFAULT_SIZE;

	/** source */
	private String src = null;

	/** mime type of source */
	private String type = null;

	/** name */
	private String name = null;

	/** true if auto start, false when set to explicit false */
	private boolean autoStart = true;

	/** backing document element */
	private Element element = null;

	/** no paint if true */
	private boolean hidden = false;
	/**
	 * Page-level paint settings read in layout(); null selects the built-in placeholder drawing in
	 * paint().
	 */
	private EmbedConfig config;

	/**
	 * Constructs a EmbedReplacedElement with null element.
	 */
	public EmbedReplacedElement() {

	}

	/**
	 * Constructs a EmbedReplacedElement with 'element'.
	 *
	 * @param element the embed element
	 */
	public EmbedReplacedElement(Node element) {
		// The cast fails here, not later, if a non-element node is passed.
		this.element = (Element) element;
	}

	@Override
	public void layout() {
		// May be null when the page has no such property; paint() then uses paintDefault().
		config = (EmbedConfig) getOwnerPage().getProperty("embed-replaced-element-config");

		try {
			// Set when the no-argument constructor was used; taken from the layout context
			// instead.
			if (element == null) {
				element = getContext().getElement();
			}
			src = readSource();
			// Returning here keeps width and height at DEFAULT_SIZE and leaves type and name null.
			if (src == null || src.length() < 1) {
				return;
			}
			// Resolved against the page base URL before resolveType(), so the extension fallback
			// sees the resolved string; on failure the raw value is kept.
			src = validateSrc(src);
			// readWidth()/readHeight() return -1 when nothing parses, and getWidth()/getHeight()
			// then fall back to the box size.
			width = readWidth();
			height = readHeight();
			autoStart = readAutoStart();
			name = readName();
			// Must come after src is set, because the extension lookup reads src.
			type = resolveType();
		} catch (Exception ex) {
			Log.throwable(getOwnerPage(), ex, "Unable to init embed replaced element");
		}
	}

	/**
	 * Returns the mime-type of this element.
	 *
	 * @return type the mime type
	 */
	private String resolveType() {
		String type = null;
		try {
			type = element.getAttribute(ATTR_TYPE);
		} catch (Exception ex) {
			Log.throwable(getOwnerPage(), ex, "Unable to determine type of embed element");
		}
		// Order of lookup: type attribute, then a child whose name is "type", then the src
		// extension, then "unknown".
		if (type == null || type.length() < 1) {
			NodeList nl = element.getChildNodes();
			if (nl != null) {
				String name = null;
				Node node = null;
				Element child = null;
				// The loop does not stop at a match, so the last matching child wins.
				for (int i = 0; i < nl.getLength(); i++) {
					node = nl.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						child = (Element) node;
						name = child.getAttribute(ATTR_NAME);
						if (name.equalsIgnoreCase(ATTR_TYPE)) {
							type = child.getAttribute(ATTR_VALUE);
						}
					}
				}
			}
		}
		if (type == null || type.length() < 1) {
			type = mimeTypeFromExtension(src);
		}
		if (type == null || type.length() < 1) {
			return "unknown";
		}
		return type;
	}

	/**
	 * Returns a mime type if the extension is recognized.
	 *
	 * @param source the source string
	 * @return mime type string or null
	 */
	private String mimeTypeFromExtension(String source) {
		try {
			// Without a dot lastIndexOf gives -1, so the whole string is compared; "movie.SWF"
			// gives "SWF", which matches case-insensitively.
			String ext = source.substring(source.lastIndexOf('.') + 1);
			if (ext.equalsIgnoreCase("swf")) return "application/x-shockwave-flash";
			if (ext.equalsIgnoreCase("mpg")) return "video/mpeg";
			if (ext.equalsIgnoreCase("mpeg")) return "video/mpeg";
			if (ext.equalsIgnoreCase("avi")) return "video/x-msvideo";
			if (ext.equalsIgnoreCase("wmv")) return "video/x-ms-wmv";
			if (ext.equalsIgnoreCase("mov")) return "video/quicktime";
			if (ext.equalsIgnoreCase("qt")) return "video/quicktime";
			if (ext.equalsIgnoreCase("flv")) return "video/x-flv";

			if (ext.equalsIgnoreCase("mp3")) return "audio/x-mpeg";
			if (ext.equalsIgnoreCase("mid")) return "audio/mid";
			if (ext.equalsIgnoreCase("wav")) return "audio/wav";
			if (ext.equalsIgnoreCase("ogg")) return "audio/ogg";
			if (ext.equalsIgnoreCase("aac")) return "audio/aac";
			if (ext.equalsIgnoreCase("mp4")) return "video/mp4";
			if (ext.equalsIgnoreCase("wma")) return "audio/x-ms-wma";
			return null;
		} catch (Exception ex) {
			Log.throwable(getOwnerPage(), ex, "Unable to determine embed type from src");
		}
		return null;
	}

	/**
	 * Returns the name of this element.
	 *
	 * @return name the name string
	 */
	private String readName() {
		try {
			return element.getAttribute(ATTR_NAME);
		} catch (Exception ex) {
			Log.throwable(getOwnerPage(), ex, "Unable to determine embed name");
			if (name != null && name.length() >= 1) {
				return null;
			}
			return DEFAULT_NAME;
		}
	}

	/**
	 * Returns true if autostart is not set to explicit false.
	 *
	 * @return autostart when true, neither false nor exception
	 */
	private boolean readAutoStart() {
		try {
			// Only a case-insensitive "false" turns autostart off; a missing or empty attribute
			// yields true.
			return !element.getAttribute(ATTR_AUTOSTART).equalsIgnoreCase(VALUE_FALSE);
		} catch (Exception ex) {
			Log.throwable(getOwnerPage(), ex, "Unable to determine embed auto start");
		}
		return false;
	}

	/**
	 * Returns the height from the height attribute or a height parameter.
	 *
	 * @return height, -1 if missing or invalid
	 */
	private int readHeight() {
		String value = null;
		int height = -1;
		try {
			value = element.getAttribute(ATTR_HEIGHT);
			// A non-empty height attribute takes precedence over any height child.
			if (value == null || value.length() < 1) {
				NodeList nl = element.getChildNodes();
				if (nl != null) {
					String name = null;
					Node node = null;
					Element child = null;
					// Last matching child wins, as in resolveType().
					for (int i = 0; i < nl.getLength(); i++) {
						node = nl.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							child = (Element) node;
							name = child.getAttribute(ATTR_NAME);
							if (name.equalsIgnoreCase(ATTR_HEIGHT)) {
								value = child.getAttribute(ATTR_VALUE);
							}
						}
					}
				}
			}
			if (value != null && value.length() > 0) {
				// Only plain integers parse; "100px" or "50%" throws, is logged, and -1 is
				// returned.
				return Integer.parseInt(value);
			}
		} catch (Exception ex) {
			Log.throwable(getOwnerPage(), ex, "Unable to determine embed height");
		}
		return height;
	}

	/**
	 * Returns the width from the width attribute or a width parameter.
	 *
	 * @return width, -1 if missing or invalid
	 */
	private int readWidth() {
		String value = null;
		int width = -1;
		try {
			value = element.getAttribute(ATTR_WIDTH);
			// A non-empty width attribute takes precedence over any width child.
			if (value == null || value.length() < 1) {
				NodeList nl = element.getChildNodes();
				if (nl != null) {
					String name = null;
					Node node = null;
					Element child = null;
					for (int i = 0; i < nl.getLength(); i++) {
						node = nl.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							child = (Element) node;
							name = child.getAttribute(ATTR_NAME);
							if (name.equalsIgnoreCase(ATTR_WIDTH)) {
								value = child.getAttribute(ATTR_VALUE);
							}
						}
					}
				}
			}
			// Only plain integers parse; "100px" or "50%" throws, is logged, and -1 is returned.
			if (value != null && value.length() > 0) {
				return Integer.parseInt(value);
			}
		} catch (Exception ex) {
			Log.throwable(getOwnerPage(), ex, "Unable to determine embed width");
		}
		return width;
	}

	/**
	 * Returns the source from the src or data attribute or from a movie parameter.
	 *
	 * @return src source, can be null or empty
	 */
	private String readSource() {
		String value = null;
		try {
			value = element.getAttribute("src");
		} catch (Exception ex) {
			Log.throwable(getOwnerPage(), ex, "Unable to determine embed source from src");
		}
		// Lookup order: src, then data, then the last child named "movie".
		if (value == null || value.length() < 1) {
			try {
				value = element.getAttribute("data");
			} catch (Exception ex) {
				Log.throwable(getOwnerPage(), ex, "Unable to determine embed source from data");
			}
		}
		if (value == null || value.length() < 1) {
			NodeList nl = element.getChildNodes();
			if (nl != null) {
				String name = null;
				Node node = null;
				Element child = null;
				for (int i = 0; i < nl.getLength(); i++) {
					node = nl.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						child = (Element) node;
						name = child.getAttribute(ATTR_NAME);
						if (name.equalsIgnoreCase("movie")) {
							value = child.getAttribute(ATTR_VALUE);
						}
					}
				}
			}
		}
		return value;
	}

	/**
	 * Returns a required valid url string.
	 *
	 * @param source the source string
	 * @return url valid url string or source string
	 */
	private String validateSrc(String source) {
		try {
			source = SecurityContext.trusted().newURL(getOwnerPage().getBaseUri(), source).toString();
		} catch (Exception ex) {
			Log.throwable(getOwnerPage(), ex, "Unable to validate embed src");
		}
		return source;
	}

	/**
	 * Returns the embeddable's height that should be used during layout.
	 *
	 * @return float height
	 */
	@Override
	public float getHeight() {
		// 0 is a valid declared size; only the -1 from readHeight() falls back to the box content
		// height, and a box height of 0 gives DEFAULT_DIMENSION.
		if (height >= 0) {
			return height;
		} else {
			LayoutBox box = getPageContext();
			float boxHeight = box.getContentHeight();
			if(boxHeight > 0f) {
				return box.getLayoutContext().toPoints(boxHeight);
			} else {
				return DEFAULT_DIMENSION;
			}
		}
	}

	/**
	 * Returns the embeddable's width that should be used during layout.
	 *
	 * @return float width
	 */
	@Override
	public float getWidth() {
		// 0 is a valid declared size; only the -1 from readWidth() falls back to the box content
		// width, and a box width of 0 gives DEFAULT_DIMENSION.
		if (width >= 0) {
			return width;
		} else {
			LayoutBox box = getPageContext();
			float boxWidth = box.getContentWidth();
			if(boxWidth > 0f) {
				return box.getLayoutContext().toPoints(boxWidth);
			} else {
				return DEFAULT_DIMENSION;
			}
		}
	}


	/**
	 * Returns the source link of this image replacement.
	 *
	 * @return source
	 */
	public String getSrc() {
		return src;
	}

	/**
	 * Returns the mime-type of this replacement as String or null.
	 *
	 * @return type can be null
	 */
	public String getType() {
		return type;
	}

	/**
	 * Returns the name of this replacement as String or null.
	 *
	 * @return name can be null
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns true if this replacement should be autostarted, when
	 * not explicit value is defined, "autostart" defaults to true.
	 *
	 * @return autoStart
	 */
	public boolean isAutoStart() {
		return autoStart;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void paint(Graphics2D g2) {
		if (isHidden()) return;
		if (config != null) {
			paintConfigured(g2, config);
		} else {
			paintDefault(g2);
		}
	}

	private void paintDefault(Graphics2D g2) {
		float width = getWidth();
		float height = getHeight();
		SpotColor2 embedBgColor = getOwnerPage().getColorContext().getColorFactory().parseString("white");

		// Background
		g2.setColor(getOwnerPage().getColorContext().getColorConverter().cachedColor(embedBgColor));
		g2.fill(new java.awt.geom.Rectangle2D.Float(0f, 0f, width, height));


		// Light-grey "puzzle" shape, centered in the box
		final float px = width / 2f;
		final float py = height / 2f;
		// For a 200 x 100 box, largeRadius is 10, smallRadius is 2 and the corner squares are 4
		// wide, inset by 2.
		final float largeRadius = Math.min(width, height) / 10f;
		final float smallRadius = largeRadius / 5f;
		final float smallRectSize = smallRadius * 2f;

		GeneralPath puzzle = new GeneralPath();
		// Closed outline with notches pointing inward on each side, running clockwise from the
		// top-left corner.
		puzzle.moveTo(px - largeRadius, py - largeRadius);
		puzzle.lineTo(px - largeRadius + smallRadius, py - largeRadius);
		puzzle.lineTo(px, py - smallRadius);
		puzzle.lineTo(px + largeRadius - smallRadius, py - largeRadius);
		puzzle.lineTo(px + largeRadius, py - largeRadius);
		puzzle.lineTo(px + largeRadius, py - largeRadius + smallRadius);
		puzzle.lineTo(px + smallRadius, py);
		puzzle.lineTo(px + largeRadius, py + largeRadius - smallRadius);
		puzzle.lineTo(px + largeRadius, py + largeRadius);
		puzzle.lineTo(px + largeRadius - smallRadius, py + largeRadius);
		puzzle.lineTo(px, py + smallRadius);
		puzzle.lineTo(px - largeRadius + smallRadius, py + largeRadius);
		puzzle.lineTo(px - largeRadius, py + largeRadius);
		puzzle.lineTo(px - largeRadius, py + largeRadius - smallRadius);
		puzzle.lineTo(px - smallRadius, py);
		puzzle.lineTo(px - largeRadius, py - largeRadius + smallRadius);
		puzzle.lineTo(px - largeRadius, py - largeRadius);
		g2.setColor(new Color(0xD3, 0xD3, 0xD3)); // light-grey
		g2.fill(puzzle);

		// Small squares in the corners
		g2.fill(new java.awt.geom.Rectangle2D.Float(smallRadius, smallRadius, smallRectSize, smallRectSize));
		g2.fill(new java.awt.geom.Rectangle2D.Float(width - smallRectSize - smallRadius, smallRadius, smallRectSize, smallRectSize));
		g2.fill(new java.awt.geom.Rectangle2D.Float(width - smallRectSize - smallRadius, height - smallRectSize - smallRadius, smallRectSize, smallRectSize));
		g2.fill(new java.awt.geom.Rectangle2D.Float(smallRadius, height - smallRectSize - smallRadius, smallRectSize, smallRectSize));
	}


	private void paintConfigured(Graphics2D g2, EmbedConfig config) {
		float width = getWidth();
		float height = getHeight();

		// Content size in points; the scale below maps it onto the declared width and height.
		float pdfWidth = getOwnerPage().toPoints(getPageContext().getContentWidth());
		float pdfHeight = getOwnerPage().toPoints(getPageContext().getContentHeight());

		// Background
		if (config.getForegroundColor() != null) {
			g2.setColor(config.getForegroundColor());
			g2.fill(new java.awt.geom.Rectangle2D.Float(0f, 0f, width, height));
		}

		// Scale the content size to the declared size
		g2.scale((double) width / pdfWidth, (double) height / pdfHeight);

		// Border
		if (config.getForeground() != null) {
			g2.setColor(config.getForeground());
			g2.setStroke(new BasicStroke(config.getScale()));
			g2.draw(new java.awt.geom.Rectangle2D.Float(0 , 0, pdfWidth - 1, pdfHeight - 1));
		}

		// Icon
		BufferedImage image = config.loadImage(getOwnerPage(), getType());
		if (image != null) {
			float imageWidth = image.getWidth();
			float imageHeight = image.getHeight();

			// too small? scale.
			if (width < imageWidth || height < imageHeight) {
				if (width < imageWidth) {
					// The icon is shrunk to 5 less than the size and keeps its aspect ratio; width
					// 40 with a 64 x 32 icon gives 35 x 17.5.
					float factor = (width - 5) / imageWidth;
					imageWidth = width - 5;
					imageHeight = imageHeight * factor;
				}
				// Checked after the width step, so both limits hold when both are exceeded.
				if (height < imageHeight) {
					float factor = (height - 5) / imageHeight;
					imageHeight = height - 5;
					imageWidth = imageWidth * factor;
				}
				g2.drawImage(image,
						Math.round(pdfWidth / 2f - imageWidth / 2f), Math.round(pdfHeight / 2f - imageHeight / 2f),
						Math.round(imageWidth), Math.round(imageHeight), null);
			} else {
				g2.drawImage(image, Math.round(pdfWidth / 2f - imageWidth / 2f), Math.round(pdfHeight / 2f - imageHeight / 2f), null);
			}
		}
	}
}
