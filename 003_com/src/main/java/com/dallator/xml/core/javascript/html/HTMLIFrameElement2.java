package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLIFrameElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLIFrameElement")
public interface HTMLIFrameElement2 extends HTMLElementProto {
}
