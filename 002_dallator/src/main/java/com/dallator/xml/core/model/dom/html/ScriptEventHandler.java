package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * This interface is used for handling script event functions,
 * for example from JavaScript or similar scripting languages.
 */
public interface ScriptEventHandler {
  
  /**
   * Creates a handler for the given script event function code.
   * 
   * @param target The target of the event
   * @param code The script code of the function
   * @return The function or an inner representation of it
   */
  Object createFunction(EventTarget target, String code);
  
  /**
   * Decides whether a given inner representation of a function
   * is suitable for handling by this handler.
   * 
   * @param funcRep The function representation to check
   * @return true if it is a function
   */
  boolean isFunction(Object funcRep);
  
  /**
   * This is called to do the actual handling of a
   * function.
   * 
   * @param target The target of the event
   * @param handler The handler from |createFunction|
   * @param event The event to pass to the handler as argument
   * @return The return value of the function if any. May be null
   */
  Object handleScriptEvent(EventTarget target, Object handler, Event event);
  
  /**
   * Notifies the handler that a listener was added for an event type.
   * 
   * @param target The target of the event
   * @param eventType The DOM2 event type (e.g. "click")
   * @param listener The listener that was added
   */
  void eventListenerAdded(EventTarget target, String eventType, Object listener);
  
}
