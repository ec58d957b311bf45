package com.dallator.xml.replacedElements;

import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;

/** Configuration for loading embedded objects.<br>
 *  This class provides methods for adding default images per embed type which
 *  are displayed inside embedded replaced elements.<p>
 *  Whether a default image is displayed for types without a registered image can be set by
 *  {@link #setDisplayDefaultEmbedImage(boolean)}
 */
public class EmbedReplacedElementConfig {

	/**
	 * Key under which the view root holds this config; EmbedReplacedElement reads it in init.
	 */
	public static final String PROPERTY_EMBED_REPLACED_ELEMENT_CONFIG = "embed-replaced-element-config";
	
	// Mime types of supported embeds
	public static final String TYPE_APPLICATION_SHOCKWAVE_FLASH = "application/x-shockwave-flash";
	public static final String TYPE_APPLICATION_PDF = "application/pdf";
	public static final String TYPE_VIDEO_MPEG = "video/mpeg";
	public static final String TYPE_VIDEO_X_MSVIDEO = "video/x-msvideo";
	public static final String TYPE_VIDEO_X_MS_WMV = "video/x-ms-wmv";
	public static final String TYPE_VIDEO_QUICKTIME = "video/quicktime";
	public static final String TYPE_VIDEO_X_FLV = "video/x-flv";
	public static final String TYPE_AUDIO_X_MPEG = "audio/x-mpeg";
	public static final String TYPE_AUDIO_MID = "audio/mid";
	public static final String TYPE_AUDIO_WAV = "audio/wav";
	public static final String TYPE_AUDIO_OGG = "audio/ogg";
	public static final String TYPE_AUDIO_AAC = "audio/aac";
	public static final String TYPE_VIDEO_MP4 = "video/mp4";
	public static final String TYPE_AUDIO_X_MS_WMA = "audio/x-ms-wma";

	// Border
	private Color borderColor;
	private float borderWidth = 1f;
	
	// Background
	private Color bgColor;

	// Image
	private BufferedImage image;
	private URL typeImageUrl;
	private boolean displayDefaultEmbedImage = false;
	private URL defaultImageUrl;
	
	/**
	 * Keyed by mime type, plus the "ro-default-embed" key for the default image. There is no
	 * synchronisation, so one config should not be shared across threads.
	 */
	private HashMap<String, BufferedImage> imageCache = new HashMap<String, BufferedImage>();
	
	private HashMap<String, URL> typeImageUrls = new HashMap<String, URL>();

	/** Returns the background color.<br>
	 *  If null, there is no background color.
	 * 
	 * @return   The background color
	 */
	public Color getBgColor() {
		return bgColor;
	}

	/** Returns the border color.<br>
	 *  If null, there is no border color.
	 * 
	 * @return   The border color
	 */
	public Color getBorderColor() {
		return borderColor;
	}

	/** Returns the border width.<br>
	 *  Defaults to 1.
	 * 
	 * @return   The border width
	 */
	public float getBorderWidth() {
		return borderWidth;
	}

	/** Loads (and caches) registered embed type images.
	 * 
	 * @param viewRoot   The current view root
	 * @param type       The mime type of the embed
	 * @return           An image for the {@code type}, the default image if enabled and
	 *                   no image is registered for the type, or {@code null}
	 */
	BufferedImage loadEmbedImage(ViewRoot viewRoot, String type) {
		// reuse images
		image = imageCache.get(type);
		// A failed read is not cached, so a broken URL is tried again on every call.
		if (image == null) {
			typeImageUrl = typeImageUrls.get(type);
			if (typeImageUrl != null) {
				try {
					// Loaded as an untrusted image resource through the view root's stream
					// handler.
					image = ImageIO.read(SecurityContext.untrusted().withResourceType(ResourceType.IMAGE).newURL(typeImageUrl.toExternalForm(), viewRoot.getURLStreamHandler()));
					imageCache.put(type, image);
				} catch (IOException ex) {
					Log.throwable(viewRoot, ex, "Unable to load embed image for type", false);
				}
			} else if (displayDefaultEmbedImage) {
				// The default image is cached under a fixed key, so a type registered under that
				// same name would share its entry.
				image = imageCache.get("ro-default-embed");
				if (image == null) {
					if (defaultImageUrl != null) {
						try {
							image = ImageIO.read(SecurityContext.untrusted().withResourceType(ResourceType.IMAGE).newURL(defaultImageUrl.toExternalForm(), viewRoot.getURLStreamHandler()));
							imageCache.put("ro-default-embed", image);
						} catch (IOException ex) {
							Log.throwable(viewRoot, ex, "Unable to load default embed image", false);
						}
					}	
				}
			}
		}

		// The field keeps the previous lookup's result; if nothing is found and the default is
		// off, null is returned because image was reset from the cache lookup.
		return image;
	}
	
	/** Registers the given URL {@code url} as default image for all embeds of given {@code type}.
	 * 
	 * @param type    The mime type of the embed
	 * @param url     The image to be displayed when embedding an object of the specified type
	 */
	public void addEmbedTypeImage(String type, URL url){
		// The image cache is left alone, so re-registering a type keeps any image already loaded
		// for it until removeEmbedTypeImage is called.
		typeImageUrls.put(type, url);
	}
	
	/** Removes any registration for {@code type}.
	 * 
	 * @param type    The mime type to be unregistered
	 */
	public void removeEmbedTypeImage(String type) {
		typeImageUrls.remove(type);
		// Also clearing the cache lets a later registration for the same type load its new image.
		imageCache.remove(type);
	}
	
	/** Sets the background color.<br>
	 *  If null, there is no background color.
	 * 
	 * @param bgColor The color to be set
	 */
	public void setBgColor(Color bgColor) {
		this.bgColor = bgColor;
	}

	/** Sets the border color.<br>
	 *  If null, there is no border color.
	 * 
	 * @param borderColor The color to be set
	 */
	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	/** Sets the border width.
	 * 
	 * @param borderWidth The width to be set
	 */
	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
	}

	/** Sets the current image; it is replaced on the next image lookup.
	 * 
	 * @param image   The image to be used
	 */
	public void setImage(BufferedImage image) {
		this.image = image;
	}


	/** Sets the default image URL.<br>
	 *  This image is used for embeds whose type has no registered image,
	 *  if displaying the default embed image is enabled.
	 * @param url the defaultImageURL to set
	 */
	public void setDefaultImageURL(URL url) {
		this.defaultImageUrl = url;
	}

	/** Enables or disables the default image for embedded content where no type
     *  specific image is registered.
	 *  
	 * @param display  If {@code true}, the default embed image is displayed
	 */
	public void setDisplayDefaultEmbedImage(boolean display) {
		this.displayDefaultEmbedImage = display;
	}
	
	
}
