package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLBaseElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLBaseElement")
public interface HTMLBaseElement2 extends HTMLElementProto {
}
