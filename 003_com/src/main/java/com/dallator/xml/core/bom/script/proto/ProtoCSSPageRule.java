package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition fo CSS Page Rules
 */
@ProtoInterface("CSSPageRule")
public interface ProtoCSSPageRule extends ProtoCSSGroupingRule {
}
