package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition fo CSS Condition Rules
 */
@ProtoInterface("CSSConditionRule")
public interface ProtoCSSConditionRule extends ProtoCSSGroupingRule {
}
