/*
 * Extends EventProto with initUIEvent, whose IdlParams allows 1 to 5 arguments, requires only
 * type, and marks index 3, the AbstractView view, as nullable.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

import org.w3c.dom.views.AbstractView;

@ProtoInterface("UIEvent")
public interface ProtoUIEvent extends EventProto {
    @IdlParams(validCounts = { 1, 2, 3, 4, 5 }, nonOptionalCount = 1, nullables = { 3 })
    void initUIEvent(String type, boolean bubbles, boolean cancelable, AbstractView view, int detail);
}
