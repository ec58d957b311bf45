package com.dallator.xml.replacedElements;

import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Configuration for {@link com.dallator.xml.replacedElements.EmbedReplacedElement}.
 *
 * @see com.dallator.xml.replacedElements.EmbedReplacedElement
 */
public class EmbedReplacedElementConfig {

    /*
    * PROPERTY NAME
    */
    public static final String PROPERTY_EMBED_REPLACED_ELEMENT_CONFIG = "embed-replaced-element-config";

    /*
    * SUPPORTED MIME TYPES
    */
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

    /*
    * Attributes for frame
    */
    private Color borderColor;
    private int borderWidth = 1; // default width
    private Color bgColor;

    // transient information (for current embed)
    private BufferedImage image;
    /**
     * The image and embedTypeUrl fields hold state for the last lookup only. Sharing one config
     * across concurrent renders mixes them up.
     */
    private URL embedTypeUrl;
    private boolean displayDefaultEmbedImage = false;
    private URL defaultImageUrl;

    // embed image(s)
    private HashMap<String, BufferedImage> imageCache= new HashMap<String, BufferedImage>();
    private HashMap<String, URL> embedTypeUrls= new HashMap<String, URL>();

    /*
    * ACCESSORS
    */
    public Color getBgColor() {
        return bgColor;
    }
    public Color getBorderColor() {
        return borderColor;
    }
    public int getBorderWidth() {
        return borderWidth;
    }
    /**
     * Returns the type's image if registered, otherwise the default image when enabled, otherwise
     * null. A failed read is logged and returns null, and the read is retried on the next call.
     */
    BufferedImage loadEmbedImage(final ViewRoot viewRoot, final String mimeType) {
        // Reassigns the image field on every call, so any value from setImage is replaced.
        image = imageCache.get(mimeType);
        if (image == null) {
            // load and cache if asked for
            embedTypeUrl = embedTypeUrls.get(mimeType);
            if (embedTypeUrl != null) {
                try {
                    image = ImageIO.read(UrlUtil.parseUrl(embedTypeUrl.toExternalForm(), viewRoot.getURLStreamHandler()));
                    // ImageIO.read can return null for an unsupported format. That null is cached
                    // and, since a null hit counts as a miss, the read is attempted again next
                    // time.
                    imageCache.put(mimeType, image);
                }
                catch (IOException ie) {
                    viewRoot.logException(ie);
                }
            }else if (displayDefaultEmbedImage) {
                // get it from the cache
                image = imageCache.get("ro-default-embed");
                if (image == null) {
                    if (defaultImageUrl != null) {
                        // load and cache
                        try {
                            image = ImageIO.read(UrlUtil.parseUrl(defaultImageUrl.toExternalForm(), viewRoot.getURLStreamHandler()));
                            imageCache.put("ro-default-embed", image);
                        }
                        catch (IOException ie) {
                            viewRoot.logException(ie);
                        }
                    }
                }
            }
        }
        return image;
    }

    /**
     * Add an image (supplied by a Java URL) to present in the place of the embedded content
     * based on the type specified/resolved
     *
     * @param mimeType the mime type
     * @param fileUrl the image URL
     */
    public void addEmbedTypeImage(final String mimeType, final URL fileUrl) {
        // Replacing the URL for a type that is already cached does not evict the cached image; use
        // removeEmbedTypeImage first.
        embedTypeUrls.put(mimeType, fileUrl);
    }

    /**
     * Remove an image belonging to the mime type (if any)
     *
     * @param mimeType the mime type
     */
    public void removeEmbedTypeImage(final String mimeType) {
        embedTypeUrls.remove(mimeType);
        // Evicts the cached image too, so a later add reloads it.
        imageCache.remove(mimeType);
    }

    /*
    * MUTATORS
    */
    /**
     * Set the background color to present as the place holder for the embedded content
     *
     * @param bgColor background color
     */
    public void setBgColor(final Color bgColor) {
        this.bgColor= bgColor;
    }

    /**
     * Set the border color to present as the place holder for the embedded content
     *
     * @param borderColor border color
     */
    public void setBorderColor(final Color borderColor) {
        this.borderColor= borderColor;
    }

    /**
     * Set the border width to present as the place holder for the embedded content
     *
     * @param borderWidth the border width
     */
    public void setBorderWidth(final int borderWidth) {
        this.borderWidth= borderWidth;
    }

    /**
     * Set the current image
     *
     * @param image the image
     */
    public void setImage(final BufferedImage image) {
        this.image= image;
    }

    /**
     * Set the default image to present as a place holder for the embedded content
     *
     * @param defaultImageUrl the image URL
     */
    public void setDefaultImageURL(final URL defaultImageUrl) {
        this.defaultImageUrl= defaultImageUrl;
    }

    /**
     * Set flag to display the default image. The default image is used when no
     * image is set for the content type.
     *
     * @param displayDefaultEmbedImage if true, the default image is presented otherwise the
     * default image is not used
     */
    public void setDisplayDefaultEmbedImage(final boolean displayDefaultEmbedImage) {
        this.displayDefaultEmbedImage= displayDefaultEmbedImage;
    }

}
