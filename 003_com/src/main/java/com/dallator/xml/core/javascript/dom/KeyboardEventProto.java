package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype of the KeyboardEvent interface for scripts; its members come from ProtoUIEvent.
 */
@ProtoInterface("KeyboardEvent")
public interface KeyboardEventProto extends ProtoUIEvent {
}
