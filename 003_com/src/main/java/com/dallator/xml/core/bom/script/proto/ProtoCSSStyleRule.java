package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition fo CSS Style Rules
 */
@ProtoInterface("CSSStyleRule")
public interface ProtoCSSStyleRule extends ProtoCSSRule {
}
