package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition fo CSS Import Rules
 */
@ProtoInterface("CSSImportRule")
public interface ProtoCSSImportRule extends ProtoCSSRule {
}
