package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype of the HTMLAudioElement interface for scripts; its members come from HTMLMediaElement.
 */
@ProtoInterface("HTMLAudioElement")
public interface HTMLAudioElement extends HTMLMediaElement {
}
