package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLHRElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLHRElement")
public interface HTMLHRElement2 extends HTMLElementProto {
}
