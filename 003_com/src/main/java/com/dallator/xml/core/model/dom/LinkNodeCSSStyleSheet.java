/*
 * Provides a style sheet loaded from a URL whose href text is supplied by a subclass and resolved
 * against the owner node's base URI. The constructor registers one listener for node insertion,
 * node removal and character data changes, and each such event triggers a fresh parse. parseDepth
 * blocks a parse from starting while another is already running.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.security.SecurityContext;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.css.sac.InputSource;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public abstract class LinkNodeCSSStyleSheet extends ElementCSSStyleSheet {
    private int parseDepth;

    public LinkNodeCSSStyleSheet(final NodeImpl ownerNode) {
        super(ownerNode);

        // reparse on insertion, removal and character data change
        final NodeListener listener = new NodeListener();
        // Registered as capturing listeners, so they also see these events when they are
        // dispatched on descendants of the owner node.
        ownerNode.addEventListener("DOMNodeInserted", listener, true);
        ownerNode.addEventListener("DOMNodeIsRemoved", listener, true);
        ownerNode.addEventListener("DOMCharacterDataModified", listener, true);
        // -1 means idle; parseStyleSheet raises it to 0 while parsing, so canParse turns false
        // until the parse returns.
        parseDepth = -1; //not loading
        setHref(resolveHref());
    }

    protected abstract String getHrefSpec();

    protected String resolveHref() {
        final Node node = getOwnerNode();
        final String hrefSpec = getHrefSpec();
        if (node == null || hrefSpec == null) {
            return null;
        }

        try {
            // A malformed combination of base URI and href yields null through the catch below, as
            // does a null URL.
            URL href = SecurityContext.trusted().newURL(NodeUtils.getBaseURI(node), hrefSpec);
            return href == null ? null : href.toString();
        } catch (MalformedURLException e) {
        }

        return null;
    }

    @Override
    protected InputSource createInputSource() {
        final String resolvedUri = resolveHref();
        // With no resolvable href there is no input source.
        return resolvedUri != null ? new InputSource(resolvedUri) : null;
    }

    @Override
    public void parseStyleSheet() {
        if (canParse()) {
            parseDepth++;
            super.parseStyleSheet();
            parseDepth--;
        }
    }

    private boolean canParse() {
        return parseDepth < 0;
    }

    final class NodeListener implements EventListener {
        @Override
        public void handleEvent(final Event event) {
            LinkNodeCSSStyleSheet.this.parseStyleSheet();
        }

    }

}
