package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * The Interface UrlProto.
 */
@ProtoInterface("Url")
public interface UrlProto {

    /**
     * To json.
     *
     * @return the string
     */
    @IdlParams(validCounts = 0)
    String toJSON();
}
