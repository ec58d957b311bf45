package com.dallator.xml.replacedElements;

import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Provides a way to control the look of the placeholder generated for embedded
 * source.
 * 
 *
 */
public class EmbedReplacedElementConfig {

	/**
	 * Property name of replaced element config object which should be used to
	 * specify, how embedded content should be displayed.
	 */
	public static final String PROPERTY_EMBED_REPLACED_ELEMENT_CONFIG = "embed-replaced-element-config";

	/**
	 * MIME type "application/x-shockwave-flash".
	 */
	public static final String TYPE_APPLICATION_SHOCKWAVE_FLASH = "application/x-shockwave-flash";

    /**
     * Not produced by the extension lookup; this type comes only from markup.
     */
    public static final String TYPE_APPLICATION_PDF = "application/pdf";

	/**
	 * MIME type "video/mpeg".
	 */
	public static final String TYPE_VIDEO_MPEG = "video/mpeg";

	/**
	 * MIME type "video/x-msvideo".
	 */
	public static final String TYPE_VIDEO_X_MSVIDEO = "video/x-msvideo";

	/**
	 * MIME type "video/x-ms-wmv".
	 */
	public static final String TYPE_VIDEO_X_MS_WMV = "video/x-ms-wmv";

	/**
	 * MIME type "video/quicktime".
	 */
	public static final String TYPE_VIDEO_QUICKTIME = "video/quicktime";

	/**
	 * MIME type "video/x-flv".
	 */
	public static final String TYPE_VIDEO_X_FLV = "video/x-flv";

	/**
	 * MIME type "audio/x-mpeg".
	 */
	public static final String TYPE_AUDIO_X_MPEG = "audio/x-mpeg";

	/**
	 * MIME type "audio/mid".
	 */
	public static final String TYPE_AUDIO_MID = "audio/mid";

	/**
	 * MIME type "audio/wav".
	 */
	public static final String TYPE_AUDIO_WAV = "audio/wav";

	/**
	 * MIME type "audio/ogg".
	 */
	public static final String TYPE_AUDIO_OGG = "audio/ogg";

	/**
	 * MIME type "audio/aac".
	 */
	public static final String TYPE_AUDIO_AAC = "audio/aac";

	/**
	 * MIME type "video/mp4".
	 */
	public static final String TYPE_VIDEO_MP4 = "video/mp4";

	/**
	 * MIME type "audio/x-ms-wma".
	 */
	public static final String TYPE_AUDIO_X_MS_WMA = "audio/x-ms-wma";

	/**
	 * The MIME type strings used as map keys are matched exactly; values from the markup are not
	 * lowercased, so "Video/MPEG" misses an entry for "video/mpeg".
	 */
	private Color borderColor; // null paints no border

	private int borderWidth = 1;

	private Color bgColor; // null paints no bg

	// the image found by the last lookup
	private BufferedImage image;

	// the URL of the image defined for the last looked up type
	private URL imageUrl;
	
	// used to turn on painting the default image
	private boolean displayDefaultEmbedImage = false;

	// this is a fixed default image
	private URL defaultImageUrl;

    // this is a cache of images associated with MIME type strings
    private HashMap<String, BufferedImage> imageCache = new HashMap<String, BufferedImage>();

	/**
	 * Maps a type to its image URL. Loaded images are kept in imageCache under the same key.
	 */
	private HashMap<String, URL> typeImageUrls = new HashMap<String, URL>();

	/**
	 * Defaults: no BG color, no border, no image.
	 */
	public EmbedReplacedElementConfig() {
	}

	/**
	 * @return The BG color to be painted. Null disables BG painting. (Default: null)
	 */
	public Color getBgColor() {
		return this.bgColor;
	}

	/**
	 * @return The border color to be painted. Null disables border painting. (Default: null)
	 */
	public Color getBorderColor() {
		return this.borderColor;
	}

	/**
	 * @return The border width to be painted. (Default: 1)
	 */
	public int getBorderWidth() {
		return this.borderWidth;
	}

	/**
	 * Load the image to be painted on the placeholder for the identified embed type. If not found,
	 * load the default image, or return null if not defined or not accessible.
	 *
	 * @param viewRoot
	 * @param identifier
	 * @return BufferedImage to be painted or null if no image wished.
	 */
	BufferedImage loadImage(ViewRoot viewRoot, String identifier) {
		// Each call overwrites the image field, so a value from setImage lasts only until the next
		// lookup.
		this.image = imageCache.get(identifier);
		if (image == null) {
			// we have no image cached for this identifier
		    imageUrl = this.typeImageUrls.get(identifier);
			// A type with its own URL never falls back to the default image, even if loading
			// fails.
			if (imageUrl != null) {
				// we have an image defined for this type but we haven't loaded it yet
				try {
					image = ImageIO.read(imageUrl);
					// ImageIO.read returns null when no reader fits. A null is cached in that
					// case, but get() then misses, so the read is repeated on later calls. An
					// IOException caches nothing and is also retried.
					imageCache.put(identifier, image);
				} catch (IOException ex) {
					viewRoot.logException(ex);
				}
			} else {
				// we have no image defined for this type so we use the fallback image
				// (if it's defined)
				if (displayDefaultEmbedImage) {
					// The default image shares the cache under the key "ro-default-embed", so a
					// type registered with that name would use the same slot.
					image = imageCache.get("ro-default-embed");
					if (image == null) {
						if (defaultImageUrl != null) {
							try {
								image = ImageIO.read(defaultImageUrl);
								imageCache.put("ro-default-embed", image);
							} catch (IOException ex) {
								viewRoot.logException(ex);
							}
						}
					}
				}
			}

		}
		return this.image;
	}

	/**
	 * Add the image at the provided URL as a placeholder when the embedded content is of the
	 * specified type.
	 *
	 * @param type
	 * @param url
	 *
	 */
	public void addEmbedTypeImage(String type, URL url) {
		// Does not evict the cache; a type whose image is already loaded keeps it until
		// removeEmbedTypeImage is called.
		this.typeImageUrls.put(type, url);
	}

	/**
	 * Remove an image for a type, if there was previously one specified.
	 *
	 * @param type
	 *
	 */
	public void removeEmbedTypeImage(String type) {
		this.typeImageUrls.remove(type);
        this.imageCache.remove(type);
	}

	/**
	 * @param bgColor The BG color to be painted. Null disables BG painting. (Default: null)
	 */
	public void setBgColor(Color bgColor) {
		this.bgColor = bgColor;
	}

	/**
	 * @param borderColor The border color to be painted. Null disables border painting. (Default: null)
	 */
	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	/**
	 * @param borderWidth The border width to be painted. (Default: 1)
	 */
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	/**
	 * @param image The current image; it is replaced by the next image lookup.
	 */
	public void setImage(BufferedImage image) {
		this.image = image;
	}

	/**
	 * @param defaultImageURL The image to be painted on the placeholder by default. Null or invalid values disable default image painting. (Default: null)
	 */
	public void setDefaultImageURL(URL defaultImageURL) {
		this.defaultImageUrl = defaultImageURL;
	}

	/**
	 * @param display Whether the default image is used for types without an own image.
	 */
	public void setDisplayDefaultEmbedImage(boolean display) {
		this.displayDefaultEmbedImage = display;
	}
}
