package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * The Interface XMLSerializerProto.
 */
@ProtoInterface("XMLSerializer")
public interface XMLSerializerProto {

    /**
     * Serialize to string.
     *
     * @param root the root
     * @return the string
     */
    @IdlParams(validCounts = 1)
    public String serializeToString(Object root);
}
