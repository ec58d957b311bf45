package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLTableCaptionElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLTableCaptionElement")
public interface HTMLTableCaptionElement2 extends HTMLElementProto {
}
