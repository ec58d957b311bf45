package com.dallator.xml.replacedElements;

import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Holds the configuration for embedded elements: colors, scale and the
 * placeholder images per MIME type.
 */
public class EmbedConfig {
    /** The internally used name of the embed config. */
    public static final String CONFIG_NAME = "embed-replaced-element-config";
    /** The mime type for all flash resources. */
    public static final String MIME_FLASH = "application/x-shockwave-flash";
    /** The mime type for all PDF resources. */
    public static final String MIME_PDF = "application/pdf";
    /** The mime type for all MPEG resources. */
    public static final String MIME_MPEG = "video/mpeg";
    /** The mime type for all AVI resources. */
    public static final String MIME_AVI = "video/x-msvideo";
    /** The mime type for all WMV resources. */
    public static final String MIME_WMV = "video/x-ms-wmv";
    /** The mime type for all Quicktime movie resources. */
    public static final String MIME_QUICKTIME = "video/quicktime";
    /** The mime type for all Flash Video (FLV) resources. */
    public static final String MIME_FLV = "video/x-flv";
    /** The mime type for all audio MPEG resources. */
    public static final String MIME_AUDIO_MPEG = "audio/x-mpeg";
    /** The mime type for all MIDI resources. */
    public static final String MIME_MIDI = "audio/mid";
    /** The mime type for all WAV resources. */
    public static final String MIME_WAV = "audio/wav";
    /** The mime type for all OGG resources. */
    public static final String MIME_OGG = "audio/ogg";
    /** The mime type for all AAC resources. */
    public static final String MIME_AAC = "audio/aac";
    /** The mime type for all MPEG4 resources. */
    public static final String MIME_MP4 = "video/mp4";
    /** The mime type for all Windows Media Audio resources. */
    public static final String MIME_WMA = "audio/x-ms-wma";

    /**
     * foreground and foregroundColor are separate fields with independent setters.
     */
    private Color foreground;
    private float scale = 1;
    private Color foregroundColor;
    /**
     * Overwritten by every loadImage call, so this holds the last lookup's result, not a per-type
     * value.
     */
    private BufferedImage image;
    /**
     * Also overwritten on each lookup of a type-specific URL.
     */
    private URL imageUrl;
    private boolean useDefaultImage = false;
    private URL defaultImageUrl;
    /**
     * Keyed by MIME type. The default image is cached under the key "ro-default-embed".
     */
    private HashMap<String, BufferedImage> imageCache = new HashMap<String, BufferedImage>();
    /**
     * URLs registered per MIME type. Images are loaded only on first request.
     */
    private HashMap<String, URL> imageUrls = new HashMap<String, URL>();

    /**
     * Returns the foreground color.
     *
     * @return foreground color
     */
    public Color getForegroundColor() {
        return foregroundColor;
    }

    /**
     * Returns the foreground.
     *
     * @return foreground color
     */
    public Color getForeground() {
        return foreground;
    }

    /**
     * Returns the scale.
     *
     * @return scale
     */
    public float getScale() {
        return scale;
    }

    /**
     * Loads the image configured for the passed <code>mimeType</code>, or the
     * default image if no URL is set for the type and the default image is enabled.
     * Loaded images are cached.
     * @param context the view root.
     * @param mimeType the mime type to use.
     *
     * @return the loaded buffered image or the default (use-default-image) or null.
     */
    BufferedImage loadImage(ViewRoot context, String mimeType) {
        // Replaces any image set through setImage.
        image = imageCache.get(mimeType);
        if (image == null) {
            imageUrl = imageUrls.get(mimeType);
            if (imageUrl != null) {
                // On failure the error is logged and nothing is cached, so the next call for this
                // type tries again.
                try {
                    image = ImageIO.read(SecurityContext
                            .untrusted()
                            .withResourceType(ResourceType.IMAGE)
                            .newURL(imageUrl.toExternalForm(), context.getURLStreamHandler()));
                    // ImageIO.read returns null when no reader handles the data. A cached null is
                    // read back as a miss and reloaded on the next call.
                    imageCache.put(mimeType, image);
                } catch (IOException e) {
                    Log.throwable(context, e, "Unable to load embed image for type", false);
                }
            } else if (useDefaultImage) {
                image = imageCache.get("ro-default-embed");
                // The default URL may be unset. The result is then null.
                if (image == null && defaultImageUrl != null) {
                    try {
                        image = ImageIO.read(SecurityContext
                                .untrusted()
                                .newURL(defaultImageUrl.toExternalForm(), context.getURLStreamHandler()));
                        imageCache.put("ro-default-embed", image);
                    } catch (IOException e) {
                        Log.throwable(context, e, "Unable to load default embed image", false);
                    }
                }
            }
        }
        return image;
    }

    /**
     * Sets the URL to an Image matched via MIME type.
     * @param MIMEType the mime-type to match this URL and image.
     * @param url the image URL.
     */
    public void putImageUrl(String MIMEType, URL url) {
        // Replacing a URL does not evict an image already cached for that type; removeImageUrl
        // does.
        imageUrls.put(MIMEType, url);
    }

    /**
     * Removes the image specified by MIME type.
     * @param MIMEType the MIME type to match to the image.
     */
    public void removeImageUrl(String MIMEType) {
        imageUrls.remove(MIMEType);
        // Both maps are cleared so a later registration for this type is loaded fresh.
        imageCache.remove(MIMEType);
    }

    /**
     * Sets the foreground color.
     *
     * @param foregroundColor the fg color.
     */
    public void setForegroundColor(final Color foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    /**
     * Sets the foreground.
     *
     * @param foreground the fg color.
     */
    public void setForeground(final Color foreground) {
        this.foreground = foreground;
    }

    /**
     * Sets the scale. The default value is 1.
     *
     * @param scale new scale.
     */
    public void setScale(final float scale) {
        this.scale = scale;
    }

    /**
     * Sets the current image.
     *
     * @param image the image to use.
     */
    public void setImage(BufferedImage image) {
        // Kept only until the next loadImage call overwrites it.
        this.image = image;
    }

    /**
     * Sets the URL of the default image to use if no mime-type image has been
     * specified. The image is loaded on first use.
     *
     * @param defaultImage URL to the default image.
     */
    public void setDefaultImageUrl(URL defaultImage) {
        // A default image already cached is not evicted by setting a new URL.
        this.defaultImageUrl = defaultImage;
    }

    /**
     * Sets the flag that indicates that the default image (set via
     * {@link #setDefaultImageUrl(URL)}) should be used if no specific image was set.
     *
     * @param useDefaultImage true if default image should be used.
     */
    public void setUseDefaultImage(boolean useDefaultImage) {
        this.useDefaultImage = useDefaultImage;
    }

}
