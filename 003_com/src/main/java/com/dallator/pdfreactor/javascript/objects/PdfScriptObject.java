/*
 * Holds a PDF script and the event that triggers it, keeping the event both as the given string
 * and as a PdfScriptTriggerEvent constant. The string is checked against the enum each time it is
 * set, and an unknown name raises a JsApiException that lists the known events.
 */
package com.dallator.pdfreactor.javascript.objects;

import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.pdfreactor.Configuration.PdfScriptTriggerEvent;
import com.dallator.pdfreactor.javascript.JsApiException;
import com.dallator.util.CollectionUtils;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

public class PdfScriptObject extends AbstractJavaScriptObject{
	private static final String TYPE_NAME = "PdfScriptAction";

	private static final String SCRIPT_KEY = "script";

	private static final String TRIGGER_EVENT_KEY = "triggerEvent";

	private String script;

	private String triggerEvent;

	private PdfScriptTriggerEvent triggerEventEnum;

	public PdfScriptObject() {
		super();
	}

	public PdfScriptObject(String triggerEvent, String script) {
		super();
		setScript(script);
		setTriggerEvent(triggerEvent);
	}

	/**
	 * script is checked first, so a script object lacking both keys reports the missing script;
	 * once script is present, triggerEvent is required as well.
	 */
	public PdfScriptObject(NativeObject pdfScriptObject) throws JsApiException {
		super();
		if (pdfScriptObject.containsKey(SCRIPT_KEY)) {
			setScript(pdfScriptObject.get(SCRIPT_KEY).toString());
			if (pdfScriptObject.containsKey(TRIGGER_EVENT_KEY)) {
				setTriggerEvent(pdfScriptObject.get(TRIGGER_EVENT_KEY).toString());
			} else {
				throw new JsApiException(TYPE_NAME, "Property '" + TRIGGER_EVENT_KEY + "' must be defined.");
			}
		} else {
			throw new JsApiException(TYPE_NAME, "Property '" + SCRIPT_KEY + "' must be defined.");
		}

	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getTriggerEvent() {
		return triggerEvent;
	}

	public void setTriggerEvent(String triggerEvent) {
		// The string is stored before it is checked, so after a failed lookup getTriggerEvent
		// still returns the rejected text while the enum field is null.
		this.triggerEvent = triggerEvent;
		try {
			setTriggerEventEnum(PdfScriptTriggerEvent.valueOf(triggerEvent));
		} catch (IllegalArgumentException e){
			setTriggerEventEnum(null);
			throw new JsApiException(TYPE_NAME, "Unknown trigger event. Known types are " + CollectionUtils.join(PdfScriptTriggerEvent.values(), ", ") + ".");
		}
	}

	@HideFromJs
	public PdfScriptTriggerEvent getTriggerEventEnum() {
		return triggerEventEnum;
	}

	@HideFromJs
	public void setTriggerEventEnum(PdfScriptTriggerEvent triggerEventEnum) {
		this.triggerEventEnum = triggerEventEnum;
	}
}
