/*
 * Mutation event for a node whose name changed, keeping the namespace URI and node name the node
 * had before. Only the non-namespaced initializer works: it stores the previous values, then fills
 * the mutation fields with no values, no attribute name and a zero change code.
 */
package com.dallator.xml.core.model.dom.events;

import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.apache.xerces.dom.events.MutationEventImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationNameEvent;

public class MutationNameEventImpl extends MutationEventImpl implements MutationNameEvent {
  public MutationNameEventImpl() {
    super();
  }

  public static final String MUTATION_NAME_EVENT = "MutationNameEvent";
  public static final String MUTATION_NAME_EVENTS = "MutationNameEvents";

  public static boolean isEventTypeIdentifier(final String type) {
    // "mutationnameevents" in any case matches, while the singular must match exactly.
    return MUTATION_NAME_EVENT.equals(type) || type.equalsIgnoreCase(MUTATION_NAME_EVENTS);
  }

  /** The value of prevNamespaceURI. */
  String prevNamespaceURI;

  /** The value of prevNodeName. */
  String prevNodeName;

  public String getPrevNamespaceURI() {
    return prevNamespaceURI;
  }

  public String getPrevNodeName() {
    return prevNodeName;
  }

  public void initMutationNameEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg, Node relatedNodeArg, String prevNamespaceURIArg, String prevNodeNameArg) {
    prevNamespaceURI = prevNamespaceURIArg;
    prevNodeName = prevNodeNameArg;

    // Only the related node is forwarded. prevValue, newValue and attrName go in as null and
    // attrChange as 0, so listeners read the rename from the prev fields.
    initMutationEvent(typeArg, canBubbleArg, cancelableArg, relatedNodeArg, null, null, null, (short) 0);
  }


  public void initMutationNameEventNS(String typeArg, String namespaceURIArg, boolean canBubbleArg, boolean cancelableArg, Node relatedNodeArg, String prevNamespaceURIArg, String prevNodeNameArg) {
    // Always throws NOT_SUPPORTED_ERR; nothing is stored.
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                           DOMMessageFormatter.formatMessage(
                           DOMMessageFormatter.DOM_DOMAIN,
                           "NOT_SUPPORTED_ERR", null));
  }



  /** Name change attribute name event type. */
  public static final String DOM_ATTRIBUTE_NAME_CHANGED = "DOMAttributeNameChanged";

  /** Name change element name event type. */
  public static final String DOM_ELEMENT_NAME_CHANGED = "DOMElementNameChanged";
}
