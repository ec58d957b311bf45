package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLTextAreaElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLTextAreaElement")
public interface HTMLTextAreaElement2 extends HTMLElementProto {
}
