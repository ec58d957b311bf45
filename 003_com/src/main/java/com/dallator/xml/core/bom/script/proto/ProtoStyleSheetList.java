/*
 * Declares the script-facing StyleSheetList prototype: one indexed lookup that returns a
 * StyleSheet.
 */
package com.dallator.xml.core.bom.script.proto;

import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition fo CSS Style Sheet Lists
 */
@ProtoInterface("StyleSheetList")
public interface ProtoStyleSheetList {
    /**
     * The annotation allows exactly one argument, the index.
     */
    @IdlParams(validCounts = 1)
    StyleSheet item(int index);
}
