package com.dallator.xml.core.bom.script.proto;

import com.dallator.css.dom.support.ListenerUtil;
import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;

/**
 * Prototype definition for Event Target
 */
@ProtoInterface("EventTarget")
public interface ProtoEventTarget {

    /**
     * Both overloads take the same argument counts and differ only in the third parameter: a
     * capture flag or an options object. Adding accepts up to four arguments.
     */
    @IdlParams(validCounts = {2, 3, 4}, nonOptionalCount = 2, nullables = 1)
    public void addEventListener(String type, EventListener listener, boolean useCapture);

    /**
     * Removal accepts at most three arguments, one fewer than adding.
     */
    @IdlParams(validCounts = {2, 3}, nonOptionalCount = 2, nullables = 1)
    public void removeEventListener(String type, EventListener listener, boolean useCapture);

    /**
     * Options-object form of addEventListener, with the same argument counts as the boolean form.
     */
    @IdlParams(validCounts = {2, 3, 4}, nonOptionalCount = 2, nullables = 1)
    public void addEventListener(String type, EventListener listener, ListenerUtil.Options2 options);

    @IdlParams(validCounts = {2, 3}, nonOptionalCount = 2, nullables = 1)
    public void removeEventListener(String type, EventListener listener, ListenerUtil.Options2 options);

   /**
     * This method allows the dispatch of events into the implementations event
     * model. Events dispatched in this manner will have the same capturing and
     * bubbling behavior as events dispatched directly by the implementation.
     * The target of the event is the EventTarget on which <code>dispatchEvent</code>
     * is called.
     *
     * @param evt Specifies the event type, behavior, and contextual
     *            information to be used in processing the event.
     *
     * @return Specifies whether any of the listeners which handled the event
     * called <code>preventDefault</code>. If <code>preventDefault</code> was
     * called the value is false, else the value is true.
     * @exception EventException UNSPECIFIED_EVENT_TYPE_ERR: Raised if the
     * <code>Event</code>'s type was not specified by initializing the event
     * before the method was called.
     */
    @IdlParams(validCounts = 1)
    public boolean dispatchEvent(Event evt)
                         throws EventException;

}
