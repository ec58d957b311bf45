package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition fo CSS Namespace Rules
 */
@ProtoInterface("CSSNamespaceRule")
public interface ProtoCSSNamespaceRule extends ProtoCSSRule {
}
