package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * The Interface TextProto.
 */
@ProtoInterface("Text")
public interface TextProto extends NodeProto {

}
