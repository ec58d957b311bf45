package com.dallator.xml.core.model.dom.events;

import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.w3c.dom.events.MutationNameEvent;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * This event is fired if the name of the attribute is changed.
 * This event is also used if the local name of the attribute is
 * changed and if another namespace is set to the attribute name node.
 */
public class MutationNameEventImpl

extends MutationEventImpl
implements MutationNameEvent {


	//=============================================================== CONSTANTS

	public static final String MUTATION_NAME_EVENT = "MutationNameEvent";
	public static final String MUTATION_NAME_EVENTS = "MutationNameEvents";

	public static final String DOM_ELEMENT_NAME_CHANGED = "DOMElementNameChanged";
	public static final String DOM_ATTRIBUTE_NAME_CHANGED = "DOMAttributeNameChanged";


	//================================================================== FIELDS

	/**
	 * Previous namespace uri.
	 */
        private String prevNamespaceURI;

	/**
	 * Previous attribute node name.
	 */
    private String prevNodeName;


	//================================================================= METHODS

	/**
	 * Get previous namespace URI
	 *
	 * @return previous namespace URI
	 */
	@Override
	public String getPrevNamespaceURI() {
		return prevNamespaceURI;
	}

	/**
	 * Get previous attribute name
	 *
	 * @return previous attribute name
	 */
	@Override
	public String getPrevNodeName() {
		return prevNodeName;
	}

    @Override
    public void initMutationNameEvent(String type, boolean bubbles,
            boolean cancelable, Node relatedNode, String prevNamespaceURI,
            String prevNodeName) {
        // Both previous values are stored as given, and null is accepted for either.
        this.prevNamespaceURI = prevNamespaceURI;
        this.prevNodeName = prevNodeName;
        // A name event carries only the previous name and namespace, so prevValue, newValue and
        // attrName are passed as null and attrChange as 0.
        this.initMutationEvent(type, bubbles, cancelable, relatedNode, null, null, null, (short) 0);
    }

    @Override
    public void initMutationNameEventNS(String namespaceURI, String type, boolean bubbles,
            boolean cancelable, Node relatedNode, String prevNamespaceURI, String prevNodeName) {
        // The namespaced form always throws NOT_SUPPORTED_ERR, whatever the arguments are, so
        // callers must use initMutationNameEvent instead.
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, DOMMessageFormatter.formatMessage(DOMMessageFormatter.DOM_DOMAIN, "NOT_SUPPORTED_ERR",null));
    }

	/**
	 * Returns whether the given event type is a known identifier for the
	 * MutationNameEvent event type.
	 *
	 * @param type
	 *            A event type identifier to check.
	 * @return <code>true</code> if the given identifier represents the
	 *         MutationNameEvent event type.
	 */
	public static boolean isEventTypeIdentifier(String type) {
		// Case-insensitive; a null type gives false. DOMElementNameChanged and
		// DOMAttributeNameChanged are event types and are not accepted here.
		return MUTATION_NAME_EVENT.equalsIgnoreCase(type)
		|| MUTATION_NAME_EVENTS.equalsIgnoreCase(type);
	}

}
