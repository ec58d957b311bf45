package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition fo CSS Media Rules
 */
@ProtoInterface("CSSMediaRule")
public interface ProtoCSSMediaRule extends ProtoCSSConditionRule {
}
