/*
 * Declares the script-facing CSSStyleDeclaration prototype: indexed access to property names, plus
 * reading, setting and removing properties.
 */
package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition fo CSS Style Declarations
 */
@ProtoInterface("CSSStyleDeclaration")
public interface ProtoCSSStyleDeclaration {

    @IdlParams(validCounts = 1)
    public String item(int index);

    @IdlParams(validCounts = 1)
    public String getPropertyValue(String propertyName);

    @IdlParams(validCounts = 1)
    public String getPropertyPriority(String property);

    /**
     * Valid counts are 2 and 3 with 2 non-optional, so the priority may be left out.
     */
    @IdlParams(validCounts = {2, 3}, nonOptionalCount = 2)
    public void setProperty(String property, String value, String priority);
 
    @IdlParams(validCounts = 1)
    String removeProperty(String property);
}
