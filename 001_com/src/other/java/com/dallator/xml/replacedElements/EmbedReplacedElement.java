/*
 * Reads the source, size, autostart flag, name and MIME type of an embedded object from a DOM
 * element into fields, and later paints that content. Each value comes from an attribute first
 * and, failing that, from child elements that carry matching name/value pairs. A MIME type that is
 * still missing is derived from the source's file extension. When painting, it hands these fields
 * to a reflectively loaded static embed method, but only if the unwrapped graphics is a
 * PdfGraphics2D. Otherwise it draws a green crossed box at the intrinsic size. init should run
 * before paintContent; until then the fields keep their defaults.
 */
package com.dallator.xml.replacedElements;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.util.awt.WrapperGraphics2D;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.lang.reflect.Method;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A replaced element for native embedded formats in XML documents (such as &lt;object&gt;, &lt;embed&gt;, ...).
 * These native objects will be embedded in the target format without any further renderer-specific processing.
 * The embedding procedure in the renderer is product-specific, this implementation uses the renderer-specific
 * Embed class. To write a top-level descendant of this that supports different renderers, look at this source code
 * and modify the {@link #paintContent(Graphics2D)} method accordingly.
 */
public class EmbedReplacedElement extends AbstractReplacedElement
{
    /**
     * Defaults of 256 stay in place whenever init finds no parseable width or height, and the
     * intrinsic size getters report them.
     */
    private int width = 256;
    private int height = 256;
    private String source = null;
    private String mimeType = null;
    private String contentName = null;
    /**
     * Only an autostart attribute equal to "false" (any case) turns this off.
     */
    private boolean autostart = true;
    private Element element = null;
    /**
     * Set when a reflective lookup or the embed call throws. Together with an empty source, it
     * makes paintContent skip the plugin attempt.
     */
    private boolean pluginFailed = false;
    
    public EmbedReplacedElement()
    {
        super();
    }

    /**
     * The node must be an Element, or the cast throws ClassCastException. The no-arg constructor
     * instead leaves element null for init to fetch from the view.
     */
    public EmbedReplacedElement(Node node)
    {
        super();
        element = (Element)node;
    }

    /**
     * Each lookup sits in its own try, so one failing attribute does not stop the others. The
     * outer catch of Throwable can leave the fields only partly filled.
     */
    public void init()
    {
        try
        {
            if (element == null)
                element = getReplacedElementView().getDOMElement();

            // Try to get the source
            try
            {
                source = ((Element)element).getAttribute("src");
            }
            catch (Exception ex)
            {
            }
            // A DOM getAttribute returns an empty string for a missing attribute, so the length
            // test is what triggers the "data" fallback.
            if (source == null || source.length() < 1)
            {
                try
                {
                    source = ((Element)element).getAttribute("data");
                }
                catch (Exception ex)
                {
                }
            }
            if (source == null || source.length() < 1)
            {
                NodeList nodes = ((Element)element).getChildNodes();
                if (nodes != null)
                {
                    Node nodeObj = null;
                    Element elemObj = null;
                    for (int i = 0; i < nodes.getLength(); i++)
                    {
                        nodeObj = nodes.item(i);
                        // Type 1 is the DOM ELEMENT_NODE constant. The loop does not break, so the
                        // last child named "movie" wins.
                        if (nodeObj.getNodeType() == 1)
                        {
                            elemObj = (Element)nodeObj;
                            if ((elemObj.getAttribute("name")).equalsIgnoreCase("movie")) source = elemObj.getAttribute("value");
                        }
                    }
                }
            }
            // With no source found, init stops here. Width and height stay at 256, and mimeType
            // and contentName stay null.
            if (source == null || source.length() < 1) return;

            // Try to fix a relative path without a base URI by prepending the base URI of the enclosing document
            try
            {
                    // Resolves a relative source against the enclosing document's base URI. If any
                    // cast or call fails, source keeps the text as written.
                    source = URLToolkit.resolveURL(((CoreDocumentImpl)((ReplacedElementObjectFormatter)getReplacedElementView()).getBoxView().getViewRoot().getDocument()).getBaseURI(), source).toString();
            }
            catch (Exception ex)
            {
            }

            // Try to get the width
            try
            {
                String widthStr = element.getAttribute("width");
                if (widthStr == null || widthStr.length() < 1)
                {
                    // Falls back to a child element named "width". As with "movie", the last match
                    // overrides earlier ones.
                    NodeList nodes = ((Element)element).getChildNodes();
                    if (nodes != null)
                    {
                        Node nodeObj = null;
                        Element elemObj = null;
                        for (int i = 0; i < nodes.getLength(); i++)
                        {
                            nodeObj = nodes.item(i);
                            if (nodeObj.getNodeType() == 1)
                            {
                                elemObj = (Element)nodeObj;
                                if ((elemObj.getAttribute("name")).equalsIgnoreCase("width")) widthStr = elemObj.getAttribute("value");
                            }
                        }
                    }
                }
                // A value such as "100px" makes parseInt throw. The catch then leaves width at
                // 256.
                if (widthStr != null && widthStr.length() > 0) width = Integer.parseInt(widthStr);
            }
            catch (Exception ex)
            {
            }

            // Try to get the height
            try
            {
                String heightStr = element.getAttribute("height");
                if (heightStr == null || heightStr.length() < 1)
                {
                    NodeList nodes = ((Element)element).getChildNodes();
                    if (nodes != null)
                    {
                        Node nodeObj = null;
                        Element elemObj = null;
                        for (int i = 0; i < nodes.getLength(); i++)
                        {
                            nodeObj = nodes.item(i);
                            if (nodeObj.getNodeType() == 1)
                            {
                                elemObj = (Element)nodeObj;
                                if ((elemObj.getAttribute("name")).equalsIgnoreCase("height")) heightStr = elemObj.getAttribute("value");
                            }
                        }
                    }
                }
                if (heightStr != null && heightStr.length() > 0) height = Integer.parseInt(heightStr);
            }
            catch (Exception ex)
            {
            }

            // Try to get the autostart mode
            try
            {
                // A missing attribute yields "", which is not "false", so autostart stays true.
                autostart = !(element.getAttribute("autostart")).equalsIgnoreCase("false");
            }
            catch (Exception ex)
            {
            }

            // Try to get the content name
            try
            {
                contentName = element.getAttribute("name");
            }
            catch (Exception ex)
            {
            }
            // Gives the embed call a non-empty name even when the element has no name attribute.
            if (contentName == null || contentName.length() < 1) contentName = "embedded content";

            // Try to get the MIME type
            try
            {
                mimeType = element.getAttribute("type");
            }
            catch (Exception ex)
            {
            }
            if (mimeType == null || mimeType.length() < 1)
            {
                NodeList nodes = ((Element)element).getChildNodes();
                if (nodes != null)
                {
                    Node nodeObj = null;
                    Element elemObj = null;
                    for (int i = 0; i < nodes.getLength(); i++)
                    {
                        nodeObj = nodes.item(i);
                        if (nodeObj.getNodeType() == 1)
                        {
                            elemObj = (Element)nodeObj;
                            if ((elemObj.getAttribute("name")).equalsIgnoreCase("type")) mimeType = elemObj.getAttribute("value");
                        }
                    }
                }
            }
            // The extension is used only if neither the type attribute nor a "type" child gave a
            // value. When that also fails, the next line assumes Shockwave Flash.
            if (mimeType == null || mimeType.length() < 1) mimeType = typeFromSrc(source);

            // If still nothing worked, ASSUME that the embedded stuff is SWF
            if (mimeType == null || mimeType.length() < 1) mimeType = "application/x-shockwave-flash";
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Compares the text after the last dot, ignoring case, against a fixed table and returns null
     * on no match. For example, "clip.MOV" gives "MOV" and so "video/quicktime". With no dot,
     * lastIndexOf gives -1, so the whole string is compared. A query suffix as in "a.swf?x=1"
     * yields "swf?x=1", which matches nothing. A null src throws inside the try and returns null.
     */
    public String typeFromSrc(String src)
    {
        try
        {
            String ending = src.substring(src.lastIndexOf('.') + 1);
            if (ending.equalsIgnoreCase("swf"))
            {
                return "application/x-shockwave-flash";
            }
            else if (ending.equalsIgnoreCase("mpg"))
            {
                return "video/mpeg";
            }
            else if (ending.equalsIgnoreCase("mpeg"))
            {
                return "video/mpeg";
            }
            else if (ending.equalsIgnoreCase("avi"))
            {
                return "video/x-msvideo";
            }
            else if (ending.equalsIgnoreCase("wmv"))
            {
                return "video/x-ms-wmv";
            }
            else if (ending.equalsIgnoreCase("mov"))
            {
                return "video/quicktime";
            }
            else if (ending.equalsIgnoreCase("qt"))
            {
                return "video/quicktime";
            }
            else if (ending.equalsIgnoreCase("flv"))
            {
                return "video/x-flv";
            }
            else if (ending.equalsIgnoreCase("mp3"))
            {
                return "audio/x-mpeg";
            }
            else if (ending.equalsIgnoreCase("mid"))
            {
                return "audio/mid";
            }
            else if (ending.equalsIgnoreCase("wav"))
            {
                return "audio/wav";
            }
            else if (ending.equalsIgnoreCase("ogg"))
            {
                return "audio/ogg";
            }
            else if (ending.equalsIgnoreCase("aac"))
            {
                return "audio/aac";
            }
            else if (ending.equalsIgnoreCase("mp4"))
            {
                return "video/mp4";
            }
            else if (ending.equalsIgnoreCase("wma"))
            {
                return "audio/x-ms-wma";
            }
            else
            {
                return null;
            }
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Tries the plugin unless it already failed and there is no source. The crossed box is drawn
     * only when the graphics is not a PdfGraphics2D or when embedding reports false or fails.
     */
    public void paintContent(Graphics2D g2d)
    {
        if (pluginFailed && (source == null || source.length() < 1))
        {
            // Just output a green box with crossing diagonals: couldn't embed anything
        }
        else
        {
            // Try to invoke the plugin
            boolean pdfGraphics = false;
            try
            {
                while (g2d instanceof WrapperGraphics2D) g2d = ((WrapperGraphics2D)g2d).getWrappedGraphics2d();
                // Looking the class up by name avoids a compile-time dependency. If it is absent,
                // pluginFailed is set and pdfGraphics stays false. The unwrapping loop above
                // reassigns g2d, so the fallback box is also drawn on the innermost graphics.
                Class pdfG2DClass = Class.forName("com.dallator.lowagie.text.pdf.PdfGraphics2D");
                pdfGraphics = pdfG2DClass.isInstance(g2d);
            }
            catch (Exception e)
            {
                pluginFailed = true;
            }
            // A true result from the embed call ends painting, so no placeholder is drawn over the
            // embedded content.
            if (pdfGraphics && invokeEmbed(g2d)) return;
        }
        // Draws the placeholder as a green rectangle with both diagonals, spanning width by height
        // from the origin.
        g2d.setColor(new Color(0, 255, 0));
        g2d.drawRect(0, 0, width, height);
        g2d.drawLine(0, 0, width, height);
        g2d.drawLine(0, height, width, 0);
    }

    /**
     * Looks up a static embed(Graphics2D, String, String, String, Boolean, BoxView) and invokes it
     * with a null target. The method then receives source, contentName, mimeType, autostart and
     * the formatter's view.
     */
    private boolean invokeEmbed(Graphics2D g2d)
    {
        try
        {
            Class pdfEmbedClass = Class.forName("com.dallator.pdfreactor.embed.Embed");
            Method embedMethod = pdfEmbedClass.getMethod("embed", new Class[] {Graphics2D.class, String.class, String.class, String.class, Boolean.class, BoxView.class});
            Boolean success = (Boolean)embedMethod.invoke(null, new Object[] {g2d, source, contentName, mimeType, Boolean.valueOf(autostart), ((ReplacedElementObjectFormatter)getReplacedElementView()).getView()});
            // A null return would throw here and land in the catch. So would a missing class or
            // method, or an exception thrown inside embed. Each of these sets pluginFailed and
            // returns false.
            return success.booleanValue();
        }
        catch (Exception ex)
        {
            pluginFailed = true;
            return false;
        }
    }

    /**
     * Returns the parsed or default height, which is available even before or without a successful
     * embed.
     */
    public int getIntrinsicHeight()
    {
        return height;
    }

    public int getIntrinsicWidth()
    {
        return width;
    }
}
