/*
 * Declares the script-facing CSSRuleList prototype: one indexed lookup that returns a CSSRule.
 */
package com.dallator.xml.core.bom.script.proto;

import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition for CSS Rule List
 */
@ProtoInterface("CSSRuleList")
public interface ProtoCSSRuleList {
    
    /**
     * The annotation allows exactly one argument, the index.
     */
    @IdlParams(validCounts = 1)
    public CSSRule item(int index);

}
