package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition fo CSS Supports Rules
 */
@ProtoInterface("CSSSupportsRule")
public interface ProtoCSSSupportsRule extends ProtoCSSConditionRule {
}
