/*
 * Mutation event reporting that an element or attribute was renamed, holding the namespace URI and
 * node name from before the change.
 */
package com.dallator.xml.core.model.dom.events;

import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.apache.xerces.dom.events.MutationEventImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationNameEvent;

public class MutationNameEventImpl extends MutationEventImpl implements MutationNameEvent {
    public static final String MUTATION_NAME_EVENT = "MutationNameEvent";
    public static final String MUTATION_NAME_EVENTS = "MutationNameEvents";
    public static final String DOM_ELEMENT_NAME_CHANGED = "DOMElementNameChanged";
    public static final String DOM_ATTRIBUTE_NAME_CHANGED = "DOMAttributeNameChanged";

    private String prevNamespaceURI;
    private String prevNodeName;

    public MutationNameEventImpl() {
    }

    public String getPrevNamespaceURI() {
        return prevNamespaceURI;
    }

    public String getPrevNodeName() {
        return prevNodeName;
    }

    /**
     * Stores the previous name fields first, then initializes the inherited mutation fields with
     * no previous or new value, no attribute name and an attrChange of zero, leaving only the
     * related node set.
     */
    public void initMutationNameEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg, Node relatedNodeArg, String prevNamespaceURIArg, String prevNodeNameArg) {
        this.prevNamespaceURI = prevNamespaceURIArg;
        this.prevNodeName = prevNodeNameArg;
        initMutationEvent(typeArg, canBubbleArg, cancelableArg, relatedNodeArg, null, null, null, (short)0);
    }

    /**
     * Every call throws NOT_SUPPORTED_ERR, so callers must use initMutationNameEvent instead.
     */
    public void initMutationNameEventNS(String typeArg, String namespaceURIArg, boolean canBubbleArg, boolean cancelableArg, Node relatedNodeArg, String prevNamespaceURIArg, String prevNodeNameArg) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, DOMMessageFormatter.formatMessage(DOMMessageFormatter.DOM_DOMAIN, "NOT_SUPPORTED_ERR", null));
    }

    /**
     * Singular name matched exactly, plural name matched ignoring case.
     */
    public static boolean isEventTypeIdentifier(String eventTypeIdentifier) {
        return MUTATION_NAME_EVENT.equals(eventTypeIdentifier) || MUTATION_NAME_EVENTS.equalsIgnoreCase(eventTypeIdentifier);
    }

}
