package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

import org.w3c.dom.Node;

/**
 * The Interface MutationEventProto.
 */
@ProtoInterface("MutationEvent")
public interface MutationEventProto extends EventProto {

    /**
     * The Constant MODIFICATION.
     */
    public short MODIFICATION = org.w3c.dom.events.MutationEvent.MODIFICATION;

    /**
     * The Constant ADDITION.
     */
    public short ADDITION = org.w3c.dom.events.MutationEvent.ADDITION;

    /**
     * The Constant REMOVAL.
     */
    public short REMOVAL = org.w3c.dom.events.MutationEvent.REMOVAL;

    /**
     * Inits the mutation event.
     *
     * @param typeArg the type arg
     * @param canBubbleArg the can bubble arg
     * @param cancelableArg the cancelable arg
     * @param relatedNodeArg the related node arg
     * @param prevValueArg the prev value arg
     * @param newValueArg the new value arg
     * @param attrNameArg the attr name arg
     * @param attrChangeArg the attr change arg
     */
    @IdlParams(validCounts = {1, 2, 3, 4, 5, 6, 7, 8}, nonOptionalCount = 1, nullables = {3})
    public void initMutationEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg, Node relatedNodeArg, String prevValueArg, String newValueArg, String attrNameArg, short attrChangeArg);

}
