package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLImageElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLImageElement")
public interface HTMLImageElement2 extends HTMLElementProto {
}
