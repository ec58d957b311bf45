package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * The Interface CustomEventProto.
 */
@ProtoInterface("CustomEvent")
public interface CustomEventProto extends EventProto {

}
