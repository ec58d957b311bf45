package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.ProtoElement;

/**
 * Prototype of the SVGElement interface for scripts; its members come from ProtoElement.
 */
@ProtoInterface("SVGElement")
public interface SVGElement2 extends ProtoElement {
}
