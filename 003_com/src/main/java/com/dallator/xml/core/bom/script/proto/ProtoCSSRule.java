package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition of CSS rules, the root of the CSS rule prototypes.
 */
@ProtoInterface("CSSRule")
public interface ProtoCSSRule {
}
