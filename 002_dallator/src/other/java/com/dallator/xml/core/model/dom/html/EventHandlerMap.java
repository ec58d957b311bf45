package com.dallator.xml.core.model.dom.html;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Manages the DOM implementation of W3C HTML DOM event handlers, that is, things like
 * <code>Element.onevent</code>, <code>Element.onwherever</code> and so on.
 */
public final class EventHandlerMap {

    /**
     * Constructs a new empty map.
     * 
     * @param document the owner document
     * @param target the target event target
     */
    public EventHandlerMap(HTMLDocumentImpl document, EventTarget target) {
        this.document = document;
        this.target = target;
    }

    /**
     * Sets the event handler like if set by IDL attribute. Calls to <code>getEventHandler</code> will afterwards
     * return the value to which it is set. If the input is not a function, the handler will be set to null.
     * 
     * @param eventName the event name
     * @param value the new handler
     */
    public void setEventHandlerByIDLAttr(String eventName, Object value) {
        // Without a script event handler the call does nothing. A value that is not a function
        // clears the handler.
        ScriptEventHandler handler = document.getScriptEventHandler();
        if (handler != null) {
            if (handler.isFunction(value)) {
                setHandler(eventName, value);
            } else {
                setHandler(eventName, null);
            }
        }
    }

    /**
     * Sets the event handler like if set by content attribute. Calls to <code>getEventHandler</code> will afterwards
     * return the value to which it is set, compiled to a function.
     * 
     * @param eventName the event name
     * @param value the attribute value
     */
    public void setEventHandlerByContentAttr(String eventName, String value) {
        // The old handler is cleared first, so a failed compilation cannot leave a stale handler
        // behind.
        setHandler(eventName, null);
        ScriptEventHandler handler = document.getScriptEventHandler();
        if (handler != null) {
            Object function = handler.createFunction(target, value);
            setHandler(eventName, function);
        }        
    }
    
    /**
     * The DOM listener is registered once per event name, on first use, and stays registered.
     * Later calls only swap the handler it invokes, including to null. Names mapped to null get an
     * entry but no DOM listener.
     */
    private void setHandler(String eventName, Object value) {
        DOMEventListener listener = (DOMEventListener) listeners.get(eventName);
        if (listener == null) {
            listener = new DOMEventListener();
            listener.handler = value;
            listeners.put(eventName, listener);
            String domEventName = (String) handlerEventNames.get(eventName);
            if (domEventName != null) {
                target.addEventListener(domEventName, listener, false);
            }
        } else {
            listener.handler = value;
        }
        // Notification happens on every set, including clears to null, when a script event handler is set.
        ScriptEventHandler scriptHandler = document.getScriptEventHandler();
        if (scriptHandler != null) {
            scriptHandler.eventListenerAdded(target, eventName, value);
        }
    }
    
    /**
     * Gets the event handler for the given event. Either the one set via content attribute, 
     * or via IDL attribute, or <code>null</code>.
     * 
     * @param eventName the event name 
     * @return the event handler
     */
    public Object getEventHandler(String eventName) {
        // Names never set yield null.
        DOMEventListener listener = (DOMEventListener)listeners.get(eventName);
        if (listener!=null) {
            return listener.handler;
        }
        return null;
    }

    final HTMLDocumentImpl document;
    
    final EventTarget target;
    
    private final HashMap listeners = new HashMap();
    
    /**
     * Keys are handler attribute names. Values are the DOM event type each is bound to, or null
     * when none is bound. For example, onclick maps to click and onfocus maps to DOMFocusIn.
     */
    static final Map handlerEventNames = createEventNameMap();
    
    private static Map createEventNameMap() {
        java.util.HashMap map = new java.util.HashMap();
        map.put("onabort",null);
        map.put("oncanplay",null);
        map.put("oncanplaythrough",null);
        map.put("onchange",null);
        map.put("oncontextmenu",null);
        map.put("oncuechange",null);
        map.put("ondrag",null);
        map.put("ondragend",null);
        map.put("ondragenter",null);
        map.put("ondragleave",null);
        map.put("ondragover",null);
        map.put("ondragstart",null);
        map.put("ondrop",null);
        map.put("ondurationchange",null);
        map.put("onemptied",null);
        map.put("onended",null);
        map.put("onerror",null);
        map.put("oninput",null);
        map.put("oninvalid",null);
        map.put("onfocus", "DOMFocusIn");
        map.put("onblur", "DOMFocusOut");
        map.put("onload", "load");
        map.put("onloadeddata",null);
        map.put("onloadedmetadata",null);
        map.put("onloadstart",null);
        map.put("onkeydown","keydown");
        map.put("onkeyup","keyup");
        map.put("onkeypress",null);
        map.put("onmousedown","mousedown");
        map.put("onmousemove","mousemove");
        map.put("onmouseout","mouseout");
        map.put("onmouseover","mouseover");
        map.put("onmouseup","mouseup");
        map.put("onmousewheel",null);
        map.put("onclick","click");
        map.put("ondblclick",null);
        map.put("onpause",null);
        map.put("onplay",null);
        map.put("onplaying",null);
        map.put("onprogress",null);
        map.put("onratechange",null);
        map.put("onscroll",null);
        map.put("onseeked",null);
        map.put("onseeking",null);
        map.put("onselect",null);
        map.put("onshow",null);
        map.put("onstalled",null);
        map.put("onsubmit",null);
        map.put("onreset",null);
        map.put("onsuspend",null);
        map.put("ontimeupdate",null);
        map.put("onvolumechange",null);
        map.put("onwaiting",null);
        return map;        
    }
    
    /**
     * Holds the handler so it can be replaced without registering a new DOM listener.
     */
    final class DOMEventListener implements EventListener {

        Object handler;
        
        @Override
        public void handleEvent(Event event) {
            // The script event handler is fetched on each event, so events are ignored while none
            // is set.
            ScriptEventHandler handlerImpl = document.getScriptEventHandler();
            if (handlerImpl!=null) {
                Object result = handlerImpl.handleScriptEvent(target, handler,event);
                if(event.getType().equals("mouseover")){
                    // for mouseover, a Boolean true result stops and cancels the event
                    if(result instanceof Boolean && ((Boolean)result).booleanValue()){
                        event.stopPropagation();
                        event.preventDefault();
                    }
                }else{
                    // otherwise a Boolean false result stops and cancels the event
                    if(result instanceof Boolean && !((Boolean)result).booleanValue()){
                        event.stopPropagation();
                        event.preventDefault();
                    }
                }
                
            }
        }
    }
    
    
}
