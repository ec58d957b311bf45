/*
 * Carries a PDF script and the name of the event that triggers it. setTriggerEvent keeps the text
 * and resolves it to a PdfScriptTriggerEvent constant, throwing JsApiException for unknown names,
 * so after a setTriggerEvent call that returns normally the enum field is set.
 */
package com.dallator.pdfreactor.javascript.objects;

import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.javascript.JsApiException;
import com.dallator.util.ArrayUtil;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

public class PdfScriptObject extends AbstractJavaScriptObject {

  private static final String PDF_SCRIPT_ACTION_NAME = "PdfScriptAction";
  private static final String SCRIPT_PROPERTY        = "script";
  private static final String TRIGGER_EVENT_PROPERTY = "triggerEvent";

  private String                        script;
  private String                        triggerEvent;
  private Configuration.PdfScriptTriggerEvent triggerEventEnum;

  public PdfScriptObject() {
    //default
  }

  public PdfScriptObject(String triggerEvent, String script) {
    this.setScript(script);
    this.setTriggerEvent(triggerEvent);
  }

  /**
   * Both keys are required; script is checked first, so an object missing both reports the missing
   * script.
   */
  public PdfScriptObject(NativeObject object) throws JsApiException {
    if (object.containsKey(SCRIPT_PROPERTY)) {
      setScript(object.get(SCRIPT_PROPERTY).toString());
      if (object.containsKey(TRIGGER_EVENT_PROPERTY)) {
        setTriggerEvent(object.get(TRIGGER_EVENT_PROPERTY).toString());
      }
      else {
        throw new JsApiException(PDF_SCRIPT_ACTION_NAME, "Property '" + TRIGGER_EVENT_PROPERTY + "' must be defined.");
      }
    }
    else {
      throw new JsApiException(PDF_SCRIPT_ACTION_NAME, "Property '" + SCRIPT_PROPERTY + "' must be defined.");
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
    this.triggerEvent = triggerEvent;
    // valueOf matches exact, case-sensitive constant names; a null name throws
    // NullPointerException, which this catch does not handle.
    try {
      setTriggerEventEnum(Configuration.PdfScriptTriggerEvent.valueOf(triggerEvent));
    }
    catch (IllegalArgumentException e) {
      // On failure the enum is cleared but triggerEvent keeps the rejected text, and the error
      // message lists every known constant.
      setTriggerEventEnum(null);
      throw new JsApiException(PDF_SCRIPT_ACTION_NAME, "Unknown trigger event. Known types are " + ArrayUtil.join(Configuration.PdfScriptTriggerEvent.values(), ", ") + ".");
    }
  }

  @HideFromJs
  public Configuration.PdfScriptTriggerEvent getTriggerEventEnum() {
    return triggerEventEnum;
  }

  @HideFromJs
  public void setTriggerEventEnum(Configuration.PdfScriptTriggerEvent triggerEventEnum) {
    this.triggerEventEnum = triggerEventEnum;
  }
}
