package com.dallator.w3c.dom.events;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Mutation event for a rename, keeping the node's previous namespace and name.
 */
public interface MutationNameEvent extends MutationEvent {

    /**
     * Returns the previous namespace, if any, of a local name mutation.
     * Otherwise null.
     */
    public String getPrevNamespaceURI();

    /**
     * Returns the previous node name of a local name mutation. Otherwise null.
     */
    public String getPrevNodeName();

    /**
     * Sets the attribute related to the mutation name event, prevNamespace to
     * prevNodeName, and initializes other attributes as initMutationEvent()
     */
    public void initMutationNameEvent(String type, boolean bubbles, boolean cancelable, Node relatedNode, String prevNamespace, String prevNodeName);

    /**
     * Sets event's type name to namespace+"."+type (or type when namespace is
     * null), event's namespace to namespace and the related attributes as
     * initMutationNameEvent()
     */
    public void initMutationNameEventNS(String namespace, String type, boolean bubbles, boolean cancelable, Node relatedNode, String prevNamespace, String prevNodeName);

}
