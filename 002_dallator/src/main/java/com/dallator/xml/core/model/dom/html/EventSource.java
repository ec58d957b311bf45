/*
 * Event target type that declares nothing beyond what EventTarget provides.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.events.EventTarget;

public interface EventSource extends EventTarget {
}
