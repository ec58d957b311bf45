/*
 * Marker type for HTML video elements, adding no members to HTMLElement.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLElement;

public interface HTMLVideoElement extends HTMLElement {
}
