/*
 * Chooses the replaced element for an object element by testing its markup in a fixed order: the
 * type attribute, a direct embed child, the suffix of the -ro-source style property, a movie
 * param, the alt attribute, and then the element's own text. If none of these matches, it falls
 * back to a plain placeholder. The first test that matches decides, and later tests are not
 * reached. collectText fills the textBuffer field, which createReplacedElement resets before using
 * it. getBaseline passes through an alt-text element's own baseline.
 */
package com.dallator.xml.formatters;

import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.replacedElements.AbstractReplacedElement;
import com.dallator.xml.replacedElements.AltTextReplacedElement;
import com.dallator.xml.replacedElements.EmbedReplacedElement;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.InnerXHTMLURLReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ObjectFormatter extends ReplacedElementObjectFormatter
{
    /**
     * Scratch buffer shared by createReplacedElement and the recursive collectText; it stays null
     * until the text fallback is reached.
     */
    private StringBuffer textBuffer = null;

    public int getBaseline()
    {
        ReplacedElement replacedElement = getReplacedElement();
        // Alt text lays out its own text, so its baseline comes from that layout; it is -1 until a
        // layout has succeeded.
        if (replacedElement instanceof AltTextReplacedElement)
        {
            return ((AltTextReplacedElement) replacedElement).getBaseLine();
        } else
        {
            return super.getBaseline();
        }
    }

    public ObjectFormatter(BoxView interactorsBox)
    {
        super(interactorsBox);
    }

    /**
     * Concrete formatters implement this method to specificly create their
     * replaced subtree.
     */
    protected ReplacedElement createReplacedElement()
    {
        // For <object> elements the -ro-source property is used to
        // determine the content type of the object
        Element ele = getDOMElement();
        // MIME types are compared ignoring case. Under DOM an absent attribute yields an empty
        // string, which matches none of them and falls through.
        String objType = ele.getAttribute("type");
        if (objType.equalsIgnoreCase("image/svg+xml") || objType.equalsIgnoreCase("image/tiff")
                || objType.equalsIgnoreCase("image/gif") || objType.equalsIgnoreCase("image/png")
                || objType.equalsIgnoreCase("image/jpeg"))
        {
            return new ImageReplacedElement();
        } else if (objType.equalsIgnoreCase("text/html"))
        {
            return new InnerXHTMLURLReplacedElement(this);
        } else
        {
            // Try to get content type from the embedded movie that
            // might play this object
            NodeList nodes = ele.getChildNodes();
            if (nodes != null)
            {
                for (int i = 0; i < nodes.getLength(); i++)
                {
                    // Only direct children are scanned, and the first embed child wins; that node
                    // is handed to the element.
                    if (nodes.item(i).getNodeName().equalsIgnoreCase("embed"))
                    {
                        return new EmbedReplacedElement(nodes.item(i));
                    }
                }
            }

            String value = getView().getComputedStyle().getPropertyValueSimple("-ro-source");
            if (value != null && value.length() > 0)
            {
                // Suffixes are matched case-sensitively, unlike the MIME test above. So
                // "photo.PNG" or "clip.jpeg" reaches the embed return below.
                if (value.endsWith(".tiff") || value.endsWith(".tif") || value.endsWith(".svg") ||
                // If the content is not specified but the source is an image,
                // use the image formatter.
                        value.endsWith(".gif") || value.endsWith(".png") || value.endsWith(".jpg"))
                {
                    return new ImageReplacedElement();
                } else if (value.endsWith(".html") || value.endsWith(".xhtml") || value.endsWith(".htm"))
                {
                    return new InnerXHTMLURLReplacedElement(this);
                }
                // Any other non-empty source is treated as embedded media.
                return new EmbedReplacedElement();
            }

            // If params suggest that the content is a movie, use
            // EmbedFormatter
            if (nodes != null)
            {
                Node paramNode = null;
                Element param = null;
                for (int i = 0; i < nodes.getLength(); i++)
                {
                    paramNode = nodes.item(i);
                    if (paramNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        param = (Element) paramNode;
                        // A param qualifies only if its name is movie, in any letter case, and it
                        // has a non-empty value; non-element children such as text are skipped.
                        if (param.getAttribute("name").equalsIgnoreCase("movie")
                                && (param.getAttribute("value") != null && param.getAttribute("value").length() > 0))
                        {
                            return new EmbedReplacedElement();
                        }
                    }
                }
            }

            // As last resort check for any alternate text
            String alt = ele.getAttribute("alt");
            if (alt != null && alt.length() > 0)
            {
                // The no-argument form reads the alt attribute itself at layout time, so the text
                // is not copied here.
                return new AltTextReplacedElement();
            }
            // A new buffer on each call keeps text from an earlier call from being appended a
            // second time.
            textBuffer = new StringBuffer();
            collectText(ele);

            // As second last resort use text content as displayable information
            if (textBuffer.length() > 0)
            {
                // Drops the trailing space that collectText adds after each piece. For example,
                // "Hello" and " world " collect as "Hello world " and become "Hello world".
                String alternate = textBuffer.substring(0, textBuffer.length() - 1);
                if (alternate != null && alternate.length() > 0)
                {
                    return new AltTextReplacedElement(alternate, false);
                }
            }

            // Ultimately fall back to empty replaced element.
            return new AbstractReplacedElement();
        }
    }

    /**
     * Walks the subtree depth-first in document order. Each non-blank text or CDATA node is
     * appended trimmed and followed by one space, and every other node is recursed into, so text
     * inside nested elements and params is included.
     */
    private void collectText(Node node)
    {
        NodeList nl = node.getChildNodes();
        if (nl != null)
        {
            Node n = null;
            String tmp = null;
            for (int i = 0; i < nl.getLength(); i++)
            {
                n = nl.item(i);
                if (DOMToolkit.isTextOrCDATANode(n))
                {
                    tmp = n.getNodeValue();
                    if (tmp != null && tmp.trim().length() > 0)
                    {
                        textBuffer.append(tmp.trim());
                        textBuffer.append(' ');
                    }
                } else
                {
                    collectText(n);
                }
            }
        }
    }
}
