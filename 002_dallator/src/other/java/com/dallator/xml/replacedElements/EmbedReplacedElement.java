/*
 * Stands in for an embedded media element. init reads the source, size, autostart flag, name and
 * MIME type from the DOM element's attributes or from its child parameter elements. paintContent
 * then either passes these to an embed routine found by reflection or paints a fallback. Source
 * lookup runs first, and init stops when it finds no source, so the other fields keep their
 * defaults. The embedFailed flag is shared between paintContent and embed, so a reflective failure
 * is remembered across paints. The fallback uses the view root's EmbedReplacedElementConfig when
 * one is registered, otherwise a grey X marker on white.
 */
package com.dallator.xml.replacedElements;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.util.awt.DelegatingGraphics2D;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmbedReplacedElement extends AbstractReplacedElement {

    //-----------------------------------------------------------------------------------------
    // Constants:

    private static final String ATTR_VALUE = "value";
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_HEIGHT = "height";
    private static final String VALUE_FALSE = "false";
    private static final String DEFAULT_NAME = "embedded content";
    private static final String ATTR_AUTOSTART = "autostart";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_NAME = "name";
    private static final String EMBED_CLASS_NAME = "com.dallator.pdfreactor.embed.Embed";
    private static final String EMBED_METHOD_NAME = "embed";
    /**
     * Size returned by the intrinsic-size getters when neither the attributes nor the box give
     * one; also the initial field values, so an element without a source keeps 256 by 256.
     */
    public static final int DEFAULT_INTRINSIC_WIDTH = 256;
    public static final int DEFAULT_INTRINSIC_HEIGHT = 256;

    //-----------------------------------------------------------------------------------------
    // Members:

    private int intrinsicWidth = DEFAULT_INTRINSIC_WIDTH;
    private int intrinsicHeight= DEFAULT_INTRINSIC_HEIGHT;
    /**
     * Holds the resolved URL after init, or stays null or empty when no source was found;
     * paintContent checks it before trying to embed.
     */
    private String src = null;
    private String mimeType = null;
    private String embedName = null;
    private boolean autostart = true;
    private Element element= null;
    /**
     * Set when unwrapping the graphics or the reflective embed call throws, so later paints can
     * skip the embed attempt.
     */
    private boolean embedFailed= false;
    /**
     * Read from a view root property in init; it may be null, which selects the plain placeholder
     * painter.
     */
    private EmbedReplacedElementConfig config;


    //-----------------------------------------------------------------------------------------
    // Constructors:

    /**
     * Creates a new EmbedReplacedElement object.
     */
    public EmbedReplacedElement() {
    }

    /**
     * Creates a new EmbedReplacedElement for the given element node.
     *
     * @param embedElement the element to be embedded
     */
    public EmbedReplacedElement(final Node embedElement) {
        // The cast requires an Element node; any other node type throws ClassCastException here.
        element= (Element)embedElement;
    }


    //-----------------------------------------------------------------------------------------
    // Methods:

    @Override
    public void init() {

        // init the config
        config= (EmbedReplacedElementConfig)getViewRoot().getProperty(EmbedReplacedElementConfig.PROPERTY_EMBED_REPLACED_ELEMENT_CONFIG);

        // Any throwable during resolution is swallowed, so fields after the failing step keep
        // their initial values.
        try{

            // Falls back to the view's DOM element when this was built with the no-argument
            // constructor.
            if (element == null) {
                element= getReplacedElementView().getDOMElement();
            }
            src= resolveSource();
            // With no source, width, height, name and type keep 256, 256, null and null, and
            // autostart stays true.
            if (src == null || src.length() < 1) {
                return;
            }
            // The source is made absolute before the type lookup, so the extension check runs on
            // the resolved URL.
            src= resolveUrl(src);
            intrinsicWidth= resolveWidth();
            intrinsicHeight= resolveHeight();
            autostart= resolveAutostart();
            embedName= resolveName();
            mimeType= resolveMimeType();

        }catch (final Throwable ignore){}
    }


    /**
     * Tries the type attribute, then a child element whose name attribute equals "type" ignoring
     * case, then the extension of src, and finally "unknown", so the result is never null or
     * empty. paintConfigured calls this again, so it has to stay free of side effects.
     */
    private String resolveMimeType() {
        String mime= null;
        try{
            mime= element.getAttribute(ATTR_TYPE);
        }catch (final Exception e){}
        if (mime == null || mime.length() < 1) {

            final NodeList children= element.getChildNodes();
            if (children != null) {
                Element child= null;
                Element param= null;
                // Every element child is checked, and a later matching parameter overwrites an
                // earlier one.
                for (int i= 0; i < children.getLength(); i++) {
                    final Node node= children.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        child= (Element)node;
                        if (child.getAttribute(ATTR_NAME).equalsIgnoreCase(ATTR_TYPE)) {
                             mime= child.getAttribute(ATTR_VALUE);
                        }
                    }
                }
            }
        }
        if ((mime == null) || (mime.length() < 1)) {
            mime= mimeTypeForExtension(src);
        }
        if ((mime == null) || (mime.length() < 1)) {
            mime= "unknown";
        }
        return mime;
    }

    /**
     * Compares the text after the last dot, ignoring case; for example "clip.MOV" gives the
     * QuickTime type. Without a dot, lastIndexOf returns -1, so the whole string is compared and
     * usually matches nothing. A null src throws inside the try and yields null.
     */
    private String mimeTypeForExtension(final String src) {
        try{
            String ext= src.substring(src.lastIndexOf('.') + 1);
            if (ext.equalsIgnoreCase("swf")) {
                return EmbedReplacedElementConfig.TYPE_APPLICATION_SHOCKWAVE_FLASH;
            }else if (ext.equalsIgnoreCase("mpg")) {
                return EmbedReplacedElementConfig.TYPE_VIDEO_MPEG;
            }else if (ext.equalsIgnoreCase("mpeg")) {
                return EmbedReplacedElementConfig.TYPE_VIDEO_MPEG;
            }else if (ext.equalsIgnoreCase("avi")) {
                return EmbedReplacedElementConfig.TYPE_VIDEO_X_MSVIDEO;
            }else if (ext.equalsIgnoreCase("wmv")) {
                return EmbedReplacedElementConfig.TYPE_VIDEO_X_MS_WMV;
            }else if (ext.equalsIgnoreCase("mov")) {
                return EmbedReplacedElementConfig.TYPE_VIDEO_QUICKTIME;
            }else if (ext.equalsIgnoreCase("qt")) {
                return EmbedReplacedElementConfig.TYPE_VIDEO_QUICKTIME;
            }else if (ext.equalsIgnoreCase("flv")) {
                return EmbedReplacedElementConfig.TYPE_VIDEO_X_FLV;
            }else if (ext.equalsIgnoreCase("mp3")) {
                return EmbedReplacedElementConfig.TYPE_AUDIO_X_MPEG;
            }else if (ext.equalsIgnoreCase("mid")) {
                return EmbedReplacedElementConfig.TYPE_AUDIO_MID;
            }else if (ext.equalsIgnoreCase("wav")) {
                return EmbedReplacedElementConfig.TYPE_AUDIO_WAV;
            }else if (ext.equalsIgnoreCase("ogg")) {
                return EmbedReplacedElementConfig.TYPE_AUDIO_OGG;
            }else if (ext.equalsIgnoreCase("aac")) {
                return EmbedReplacedElementConfig.TYPE_AUDIO_AAC;
            }else if (ext.equalsIgnoreCase("mp4")) {
                return EmbedReplacedElementConfig.TYPE_VIDEO_MP4;
            }else if (ext.equalsIgnoreCase("wma")) {
                return EmbedReplacedElementConfig.TYPE_AUDIO_X_MS_WMA;
            } else{
                return null;
            }
        }catch(final Exception ignore){
            return null;
        }
    }

    /**
     * Normally returns the name attribute as read, which a DOM returns as an empty string when
     * absent; the default name is used only when reading throws and embedName is still empty.
     */
    private String resolveName() {
        try{
            return element.getAttribute(ATTR_NAME);
        }catch (final Exception e) {
            if (embedName == null || embedName.length() < 1) {
                return DEFAULT_NAME;
            }
        }
        return null;
    }

    /**
     * Autostart is off only when the attribute equals "false" ignoring case. A missing attribute
     * reads as empty and gives true, while an exception gives false.
     */
    private boolean resolveAutostart() {
        try{
            final String _auto= element.getAttribute(ATTR_AUTOSTART);
            return _auto.equalsIgnoreCase(VALUE_FALSE) ? false : true;
        }catch (final Exception ignore){
            return false;
        }
    }

    /**
     * Uses the height attribute, or else the value of the last child element named "height". The
     * text must be a plain integer: "240" gives 240, while "240px" fails to parse and gives -1, as
     * does a missing value.
     */
    private int resolveHeight() {
        String height= null;
        try{
            height= element.getAttribute(ATTR_HEIGHT);
            if (height == null || height.length() < 1) {
                final NodeList children= element.getChildNodes();
                if (children != null) {
                    Element child= null;
                    Element param= null;
                    for (int i= 0; i < children.getLength(); i++) {
                        final Node node= children.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            child= (Element)node;
                            if (child.getAttribute(ATTR_NAME).equalsIgnoreCase(ATTR_HEIGHT)) {
                                height= child.getAttribute(ATTR_VALUE);
                            }
                        }
                    }
                }
            }
            if (height != null && height.length() > 0) {
                return Integer.parseInt(height);
            }
            return -1;
        }catch (final Exception e){
            return -1;
        }
    }

    /**
     * Same lookup as resolveHeight, using the width attribute or a child element named "width";
     * unparsable or missing values give -1.
     */
    private int resolveWidth() {
        String width= null;
        try{
            width= element.getAttribute(ATTR_WIDTH);
            if (width == null || width.length() < 1) {
                final NodeList children= element.getChildNodes();
                if (children != null) {
                    Element child= null;
                    Element param= null;
                    for (int i= 0; i < children.getLength(); i++) {
                        final Node node= children.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            child= (Element)node;
                            if (child.getAttribute(ATTR_NAME).equalsIgnoreCase(ATTR_WIDTH)) {
                                width= child.getAttribute(ATTR_VALUE);
                            }
                        }
                    }
                }
            }
            if (width != null && width.length() > 0) {
                return Integer.parseInt(width);
            }
            return -1;
        } catch (final Exception e) {
            return -1;
        }
    }

    /**
     * Order is the src attribute, then the data attribute, then the value of a child element named
     * "movie" ignoring case, with the last such child winning; the result may be empty.
     */
    private String resolveSource() {
        String src= null;
        try{
            src= element.getAttribute("src");
        }catch (final Exception e) {}
        if (src == null || src.length() < 1) {
            try {
                src= element.getAttribute("data");
            } catch (final Exception e) {}
        }
        if (src == null || src.length() < 1) {
            final NodeList children= element.getChildNodes();
            if (children != null) {
                Element child= null;
                Element param= null;
                for (int i= 0; i < children.getLength(); i++) {
                    final Node node= children.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        child= (Element)node;
                        if (child.getAttribute(ATTR_NAME).equalsIgnoreCase("movie")) {
                            src= child.getAttribute(ATTR_VALUE);
                        }
                    }
                }
            }
        }
        return src;
    }

    /**
     * If the document is not a CoreDocumentImpl, or resolving throws, the raw source is returned
     * unchanged.
     */
    private String resolveUrl(final String src) {
        try {
            final CoreDocumentImpl doc= (CoreDocumentImpl)getViewRoot().getDocument();
            return UrlUtil.resolve(doc.getBaseURI(), src).toString();
        } catch (final Exception e) {
            // keep the unresolved source
        }
        return src;
    }

    /**
     * Returns the intrinsic height of the replaced object. The height attribute
     * is used if given, otherwise the CSS height, if specified.
     *
     * @return the intrinsic height
     */
    @Override
    public int getIntrinsicHeight() {
        // A non-negative parsed height wins, so height="0" returns 0. Negative values, including
        // the -1 from a failed parse, fall through to a positive box height converted to CSS
        // pixels, then to 256.
        if (intrinsicHeight >= 0) {
            return intrinsicHeight;
        }
        final BoxView bv= getBoxView();

        final int h= bv.getBoxData().getHeight();
        if (h > 0) {
            return Math.round(bv.getViewRoot().getCssPixel(h));
        }

        return DEFAULT_INTRINSIC_HEIGHT;
    }

    /**
     * Returns the intrinsic width of the replaced object. The width attribute
     * is used if given, otherwise the CSS width, if specified.
     *
     * @return the intrinsic width
     */
    @Override
    public int getIntrinsicWidth() {
        // Same order as getIntrinsicHeight: the parsed width if non-negative, then a positive box
        // width in CSS pixels, then 256.
        if (intrinsicWidth >= 0) {
            return intrinsicWidth;
        }

        final BoxView bv= getBoxView();

        final int w= bv.getBoxData().getWidth();
        if (w > 0) {
            return Math.round(bv.getViewRoot().getCssPixel(w));
        }

        return DEFAULT_INTRINSIC_WIDTH;
    }

    /**
     * Paints the content of the replaced element into the
     * provided graphics.
     *
     * @param g The Graphics to paint into
     */
    @Override
    public void paintContent(Graphics2D g) {

        // The embed is attempted unless an earlier attempt failed and there is no source. A
        // non-empty source leads to another attempt even after embedFailed is set.
        if (!embedFailed || (src != null && src.length() > 0)) {

            boolean isPdfReactor= false;
            try{
                // unwrap delegating graphics to reach the underlying one
                while (g instanceof DelegatingGraphics2D) {
                    g= ((DelegatingGraphics2D)g).getDelegate();
                }
                // The embed path is taken only when the unwrapped graphics is an instance of the
                // PDF graphics class looked up by name. If that class cannot be loaded, the
                // exception marks the embed as failed.
                isPdfReactor= Class.forName("com.dallator.lowagie.text.pdf.PdfGraphics2D").isInstance(g);
            }catch (final Exception invalidGraphics){
                embedFailed= true;
            }
            if (isPdfReactor) {
                // A false result from embed falls through to the fallback painters below.
                if (embed(g)) {
                    return;
                }
            }
        }

        // if we get here the embed failed (not PDFreactor or invalid src)
        if (config != null) {
            paintConfigured(g, config);
        }else{
            paintPlaceholder(g);
        }
    }

    // paint a placeholder marker if unable to paint the embedded content
    private void paintPlaceholder(final Graphics2D g) {

        // The marker is laid out from the intrinsic size, so it centres on the area that was
        // filled white.
        final int intrinsicWidth= getIntrinsicWidth();
        final int intrinsicHeight= getIntrinsicHeight();

        // fill control with white
        g.setColor(Color.white);
        g.fillRect(0, 0, intrinsicWidth, intrinsicHeight);

        final int xPos= intrinsicWidth / 2;
        final int yPos= intrinsicHeight / 2;
        // For 256 by 256 the centre is 128,128, markerHeight is 25, markerYPos is 5 and markerSize
        // is 10. The X then spans 103 to 153 with corner squares 10 wide, inset 5. When the
        // shorter side is under 50, markerYPos and markerSize become 0 and the corner squares
        // vanish.
        int markerHeight= Math.min(intrinsicWidth, intrinsicHeight) / 10;
        int markerYPos= markerHeight / 5;
        int markerSize= markerYPos * 2;

        // X-shaped marker - fill with light gray
        final int octX[]= {xPos - markerHeight, xPos - markerHeight + markerYPos, xPos, xPos + markerHeight - markerYPos,
                           xPos + markerHeight, xPos + markerHeight, xPos + markerYPos, xPos + markerHeight,
                           xPos + markerHeight, xPos + markerHeight - markerYPos, xPos,  xPos - markerHeight + markerYPos,
                           xPos - markerHeight, xPos - markerHeight, xPos - markerYPos,  xPos - markerHeight,
                           xPos - markerHeight,};
        final int octY[]= {yPos - markerHeight,    yPos - markerHeight,    yPos - markerYPos,
                           yPos - markerHeight,    yPos - markerHeight,    yPos - markerHeight + markerYPos,
                           yPos,                  yPos + markerHeight - markerYPos, yPos + markerHeight,
                           yPos + markerHeight,    yPos + markerYPos, yPos + markerHeight,
                           yPos + markerHeight,    yPos + markerHeight - markerYPos, yPos,
                           yPos - markerHeight + markerYPos,   yPos - markerHeight};

        final Polygon octagon= new Polygon(octX, octY, octX.length);
        g.setColor(new Color(211, 211, 211));
        g.fillPolygon(octagon);

        // fill four corners with light gray squares
        g.fillRect(markerYPos, markerYPos, markerSize, markerSize);
        g.fillRect(intrinsicWidth - markerSize - markerYPos, markerYPos, markerSize, markerSize);
        g.fillRect(intrinsicWidth - markerSize - markerYPos, intrinsicHeight - markerSize - markerYPos, markerSize, markerSize);
        g.fillRect(markerYPos, intrinsicHeight - markerSize - markerYPos, markerSize, markerSize);
    }

    // paint configured elements (bordered blank or w/embed type image)
    private void paintConfigured(final Graphics2D g, final EmbedReplacedElementConfig config) {

        // The background fills the intrinsic area. The graphics is then scaled by intrinsic size
        // over box size, so the border and image, drawn in box units, map onto the intrinsic area.
        final int intrinsicWidth = getIntrinsicWidth();
        final int intrinsicHeight = getIntrinsicHeight();
        final int width = (int)getViewRoot().getCssPixel(getBoxView().getBoxData().getWidth());
        final int height = (int)getViewRoot().getCssPixel(getBoxView().getBoxData().getHeight());

        // frame with bg color (if set)
        if (config.getBgColor() != null) {
            g.setColor(config.getBgColor());
            g.fillRect(0, 0, intrinsicWidth, intrinsicHeight);
        }

        // For example, an intrinsic width of 256 over a box width of 128 gives sx = 2.0, doubling
        // everything drawn after the scale call.
        double sx = 0.0;
        double sy = 0.0;
        sx = (double)intrinsicWidth / width;
        sy = (double)intrinsicHeight / height;
        g.scale(sx, sy);

        // border - if set
        if (config.getBorderColor() != null) {
            g.setColor(config.getBorderColor());
            g.setStroke(new BasicStroke(config.getBorderWidth()));
            // Subtracting 1 keeps the stroked rectangle inside the box width and height.
            g.drawRect(0, 0, width -1, height -1);
        }

        // see if there is an image to render that corresponds w/embed type
        final BufferedImage image = config.loadEmbedImage(getViewRoot(), resolveMimeType());
        if (image != null) {
            int iw = image.getWidth();
            int ih = image.getHeight();
            // Images that fit the intrinsic size are drawn unscaled and centred. Larger ones are
            // shrunk to 5 pixels under the intrinsic size, width first and then height, keeping
            // the aspect ratio. For a 300 by 100 image in 256 by 256, the scale is 251/300, giving
            // 251 by 84, and the height check is skipped.
            if (intrinsicWidth >= iw && intrinsicHeight >= ih) {
                g.drawImage(image,
                            width / 2 - iw / 2,
                            height / 2 - ih / 2,
                            null);
            } else {
                if (intrinsicWidth < iw) {
                    final float scale = (float)(intrinsicWidth - 5) / iw;
                    iw = intrinsicWidth - 5;
                    ih = Math.round(ih * scale);
                }
                if (intrinsicHeight < ih) {
                    final float scale = (float)(intrinsicHeight - 5) / ih;
                    ih = intrinsicHeight - 5;
                    iw = Math.round(iw * scale);
                }
                g.drawImage(image,
                            width / 2 - iw / 2,
                            height / 2 - ih / 2,
                            iw,
                            ih,
                            null);
            }
        }
    }

    // use pdfreactor to embed the content using reflection
    private boolean embed(final Graphics2D g) {
        try {
            final Class embedClass= Class.forName(EMBED_CLASS_NAME);
            final Class paramTypes[]= {Graphics2D.class, String.class, String.class, String.class, Boolean.class, BoxView.class};
            final Object[] params= {g, src, embedName, mimeType, autostart, getBoxView()};
            final Boolean result= (Boolean)embedClass.getMethod(EMBED_METHOD_NAME, paramTypes).invoke(null, params);
            return result.booleanValue();
        } catch (Exception ignore) {
            // don't keep trying if not working...
            embedFailed= true;
        }
        return false;
    }

}
