package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype of the HTMLVideoElement interface for scripts; its members come from HTMLMediaElement.
 */
@ProtoInterface("HTMLVideoElement")
public interface HTMLVideoElement2 extends HTMLMediaElement {
}
