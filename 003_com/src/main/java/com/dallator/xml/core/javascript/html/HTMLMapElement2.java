package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLMapElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLMapElement")
public interface HTMLMapElement2 extends HTMLElementProto {
}
