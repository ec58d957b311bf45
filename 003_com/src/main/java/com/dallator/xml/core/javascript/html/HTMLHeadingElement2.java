package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLHeadingElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLHeadingElement")
public interface HTMLHeadingElement2 extends HTMLElementProto {
}
