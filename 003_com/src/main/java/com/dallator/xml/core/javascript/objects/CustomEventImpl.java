/*
 * Builds custom events for scripts: init creates an event from a type, a target and an optional
 * init dictionary, and getDetail returns the stored detail.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.javascript.dom.CustomEventProto;
import com.dallator.xml.core.model.dom.events.EventImplExt;

import org.w3c.dom.events.EventTarget;

public class CustomEventImpl extends EventImplExt implements CustomEventProto {

	private Object detail = null;

	@HideFromJs
	public static CustomEventImpl init(final String type, final EventTarget target, final CustomEventInit eventInitDict) {
		// Without an init dictionary the event neither bubbles nor is cancelable and its detail is
		// null.
		boolean bubbles = false;
		boolean cancelable = false;
		Object detail = null;
		if (eventInitDict != null) {
			bubbles = eventInitDict.bubbles;
			cancelable = eventInitDict.cancelable;
			detail = eventInitDict.detail;
		}
		final var event = new CustomEventImpl();
		event.initEvent(type, bubbles, cancelable);
		// Both target and current target are set to the given target when the event is created.
		event.target = target;
		event.currentTarget = target;
		event.detail = detail;
		return event;
	}

	public Object getDetail() {
		return detail;
	}

	public static class CustomEventInit extends EventImplExt.EventInit {
		public Object detail = null;
	}
}
