package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition fo CSS Grouping Rules
 */
@ProtoInterface("CSSGroupingRule")
public interface ProtoCSSGroupingRule extends ProtoCSSRule {
}
