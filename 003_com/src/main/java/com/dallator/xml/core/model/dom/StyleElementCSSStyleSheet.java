/*
 * A style sheet backed by the text of a style element, with media and title read from the
 * attributes named in the constructor, keeping the sheet and the element's text in step both ways.
 * Node insertions and character data changes caught by the registered capture listeners trigger a
 * reparse. Style change events rewrite the element's children into a single text node holding the
 * sheet's CSS text. parseDepth is the shared reentrancy guard: each path runs only while it is -1
 * and raises it for its duration, so text written by syncTextNode does not start a parse and a
 * parse does not write text back.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom2.RelatedNodeHolder;
import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.util.css.CssValues;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class StyleElementCSSStyleSheet extends ElementCSSStyleSheet implements RelatedNodeHolder
{
    private final String mediaAttribute;
    private final String titleAttribute;

    /**
     * Stays 0 during construction, is -1 when idle, and is 0 while a parse or sync runs. Only -1
     * lets either path proceed.
     */
    private int parseDepth = 0;

    public StyleElementCSSStyleSheet(NodeImpl styleElement, String mediaAttribute, String titleAttribute)
    {
        super(styleElement);
        this.mediaAttribute = mediaAttribute;
        this.titleAttribute = titleAttribute;
        setMedia(getMediaQuery());
        setTitle(getSourceTitle());
        // register listeners
        final NodeListener listener = new NodeListener();
        styleElement.addEventListener("DOMNodeInserted", listener, true);
        styleElement.addEventListener("DOMNodeIsRemoved", listener, true);
        styleElement.addEventListener("DOMCharacterDataModified", listener, true);
        // Enabled only at the end, so setMedia, setTitle and listener registration above cannot
        // start a parse or a text sync while the object is being set up.
        parseDepth = -1;
    }

    @Override
    protected String getMediaQuery()
    {
        return NodeUtils.getAttributeValueOrDefault(getOwnerNode(), mediaAttribute, null, false);
    }

    @Override
    protected String getSourceTitle()
    {
        return NodeUtils.getAttributeValueOrDefault(getOwnerNode(), titleAttribute, null, false);
    }

    @Override
    protected InputSource createInputSource()
    {
        InputSource inpSrc = CssValues.createInputSource(NodeUtils.getTextString(getOwnerNode()));
        inpSrc.setURI(NodeUtils.getBaseURI(getOwnerNode()));
        return inpSrc;
    }

    @Override
    public void parseStyleSheet()
    {
        // Skipped whenever a parse or sync is already under way, including DOM events raised by
        // syncTextNode's own edits.
        if (isParsing())
        {
            parseDepth += 1;
            super.parseStyleSheet();
            parseDepth -= 1;
        }
    }

    @Override
    @HideFromJs
    public Node getRelatedNode()
    {
        return getOwnerNode();
    }

    @Override
    protected void fireEvent(StyleChangeEvent e)
    {
        // The base class dispatches the event first; then the element text is regenerated from the
        // sheet.
        super.fireEvent(e);
        syncTextNode();
    }

    private boolean isParsing()
    {
        return parseDepth < 0;
    }

    /**
     * The first CharacterData child is kept and every other child is removed, then the CSS text is
     * written into the kept child. With children [text "a", element b, text "c"], "a" is kept and
     * receives the new text, while b and "c" are removed. Empty or null CSS text removes the kept
     * child as well, and when no CharacterData child exists a new text node is appended.
     */
    private void syncTextNode()
    {
        if (isParsing())
        {
            parseDepth += 1;
            final String newText = getCssText();
            CharacterData textNode = null;
            final Node style = getOwnerNode();
            Node child = style.getFirstChild();
            while (child != null)
            {
                if (textNode == null && child instanceof CharacterData)
                {
                    textNode = (CharacterData) child;
                    child = child.getNextSibling();
                }
                else
                {
                    final Node toRemove = child;
                    // The next sibling is read before removal, because a removed node has no
                    // siblings left to follow.
                    child = child.getNextSibling();
                    style.removeChild(toRemove);
                }
            }
            if (newText == null || newText.length() == 0)
            {
                if (textNode != null) style.removeChild(textNode);
            }
            else
            {
                if (textNode == null)
                {
                    textNode = style.getOwnerDocument().createTextNode("");
                    style.appendChild(textNode);
                }
                textNode.setData(newText);
            }
            parseDepth -= 1;
        }
    }

    final class NodeListener implements EventListener
    {
        public void handleEvent(Event event)
        {
            parseStyleSheet();
        }
    }

}
