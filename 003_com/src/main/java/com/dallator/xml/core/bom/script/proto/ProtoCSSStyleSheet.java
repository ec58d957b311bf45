/*
 * Declares the CSSStyleSheet prototype, adding rule insertion and deletion to the StyleSheet base.
 */
package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

@ProtoInterface("CSSStyleSheet")
public interface ProtoCSSStyleSheet extends ProtoStyleSheet {

    /**
     * Counts 1 and 2 are valid with 1 non-optional, so the index may be left out.
     */
    @IdlParams(validCounts = {1, 2}, nonOptionalCount = 1)
    public int insertRule(String rule, int index);

    @IdlParams(validCounts = 1)
    public void deleteRule(int index);
    
}
