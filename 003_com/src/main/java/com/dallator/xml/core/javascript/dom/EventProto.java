package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * The Interface EventProto.
 */
@ProtoInterface("Event")
public interface EventProto {

    /**
     * The Constant CAPTURING_PHASE.
     */
    public short CAPTURING_PHASE = org.w3c.dom.events.Event.CAPTURING_PHASE;

    /**
     * The Constant AT_TARGET.
     */
    public short AT_TARGET = org.w3c.dom.events.Event.AT_TARGET;

    /**
     * The Constant BUBBLING_PHASE.
     */
    public short BUBBLING_PHASE = org.w3c.dom.events.Event.BUBBLING_PHASE;

    /**
     * Inits the event.
     *
     * @param eventTypeArg the event type arg
     * @param canBubbleArg the can bubble arg
     * @param cancelableArg the cancelable arg
     */
    @IdlParams(validCounts = {1, 2, 3}, nonOptionalCount = 1)
    public void initEvent(String eventTypeArg, boolean canBubbleArg,
            boolean cancelableArg);

    /**
     * Stop propagation.
     */
    @IdlParams(validCounts = 0)
    void stopPropagation();

    /**
     * Prevent default.
     */
    @IdlParams(validCounts = 0)
    void preventDefault();
}
