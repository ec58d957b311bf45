package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition fo CSS Margin Rules
 */
@ProtoInterface("CSSMarginRule")
public interface ProtoCSSMarginRule extends ProtoCSSRule {
}
