/*
 * Holds the script event handlers of one event target, keyed by handler attribute name such as
 * onclick. Handlers come in two ways. One is as a script value through the IDL setter, where only
 * functions are kept. The other is as source text through the content-attribute setter, which the
 * document's ScriptEventHandler compiles into a function. Each attribute name gets one
 * DOMEventListener, created on first use. Its handler field is swapped on later updates. When the
 * attribute maps to a DOM event type, that listener is registered on the target, and on dispatch
 * it runs the handler through the ScriptEventHandler.
 */
package com.dallator.xml.core.model.dom.html;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public final class EventHandlerMap
//********************************
{
	public EventHandlerMap (HTMLDocumentImpl doc, EventTarget target)
	//===============================================================
	{
		document = doc;
		this.target = target;
	}


	public void setEventHandlerByIDLAttr (String attributeName, Object handler)
	//=========================================================================
	{
		// With no script event handler on the document, the call is ignored and any existing
		// handler is left as it is.
		ScriptEventHandler handler2 = document.getScriptEventHandler ();
		if (handler2 != null)
		{
			if (handler2.isFunction (handler))
			{
				setHandler (attributeName, handler);
			}
			else
			{
				// A value that is not a function clears the handler rather than keeping the
				// previous one.
				setHandler (attributeName, null);
			}
		}
	}


	public void setEventHandlerByContentAttr (String attributeName, String handler)
	//=============================================================================
	{
		ScriptEventHandler handler2 = document.getScriptEventHandler ();
		if (handler2 != null)
		{
			if (handler != null)
			{
				// The handler text is compiled with the target as its context. A null text means
				// the content attribute was removed, so the handler is cleared.
				Object fn = handler2.createFunction (target, handler);
				setHandler (attributeName, fn);
			}
			else
			{
				setHandler (attributeName, null);
			}
		}
	}


	private void setHandler (String attributeName, final Object handler)
	//==================================================================
	{
		
		// Reusing the listener per attribute means a new handler replaces the old one in place.
		// Clearing sets the handler to null but leaves the listener registered on the target.
		final DOMEventListener listener = listeners.computeIfAbsent (attributeName, k -> new DOMEventListener ());
		listener.handler = handler;		
		String eventType = eventTypesByAttribute.get (attributeName);
		if (eventType != null)
		{
			target.addEventListener (eventType, listener, false);	
		}
	}


	public Object getEventHandler (String attributeName)
	//==================================================
	{
		DOMEventListener listener = listeners.get (attributeName);
		if (listener != null)
		{
			return listener.handler;
		}
		return null;
	}

	/**
	 * Keys are the recognised handler attribute names, and values are the DOM event types to
	 * listen for. A null value means the name is known, but get returns null for it, so no
	 * listener is registered and ContentAttributeManager skips it.
	 */
	private static Map<String, String> createEventTypeMap ()
	//======================================================
	{
		Map<String, String> map  = new HashMap<> ();
		
		map.put ("onabort", null);
		map.put ("oncanplay", null);
		map.put ("oncanplaythrough", null);
		map.put ("onchange", null);
		map.put ("oncontextmenu", null);
		map.put ("oncuechange", null);
		map.put ("ondrag", null);
		map.put ("ondragend", null);
		map.put ("ondragenter", null);
		map.put ("ondragleave", null);
		map.put ("ondragover", null);
		map.put ("ondragstart", null);
		map.put ("ondrop", null);
		map.put ("ondurationchange", null);
		map.put ("onemptied", null);
		map.put ("onended", null);
		map.put ("onerror", null);
		map.put ("oninput", null);
		map.put ("oninvalid", null);
		map.put ("onfocus", "DOMFocusIn");
		map.put ("onblur", "DOMFocusOut");
		map.put ("onload", "load");
		map.put ("onloadeddata", null);
		map.put ("onloadedmetadata", null);
		map.put ("onloadstart", null);
		map.put ("onkeydown", "keydown");
		map.put ("onkeyup", "keyup");
		map.put ("onkeypress", null);
		map.put ("onmousedown", "mousedown");
		map.put ("onmousemove", "mousemove");
		map.put ("onmouseout", "mouseout");
		map.put ("onmouseover", "mouseover");
		map.put ("onmouseup", "mouseup");
		map.put ("onmousewheel", null);
		map.put ("onclick", "click");
		map.put ("ondblclick", null);
		map.put ("onpause", null);
		map.put ("onplay", null);
		map.put ("onplaying", null);
		map.put ("onprogress", null);
		map.put ("onratechange", null);
		map.put ("onscroll", null);
		map.put ("onseeked", null);
		map.put ("onseeking", null);
		map.put ("onselect", null);
		map.put ("onshow", null);
		map.put ("onstalled", null);
		map.put ("onsubmit", null);
		map.put ("onreset", null);
		map.put ("onsuspend", null);
		map.put ("ontimeupdate", null);
		map.put ("onvolumechange", null);
		map.put ("onwaiting", null);
		
		return map;
	}
	
		
	final class DOMEventListener implements EventListener
	//***************************************************
	{
		/*package*/ Object handler;
		

		public DOMEventListener ()
		//========================
		{
		}
		
		@Override
		public void handleEvent (Event event)
		//===================================
		{
			// The handler is read from the field at dispatch time, so a replacement made through
			// setHandler takes effect without re-registering.
			ScriptEventHandler scriptEventHandler = document.getScriptEventHandler ();
			if (scriptEventHandler != null)
			{
				Object result = scriptEventHandler.handleScriptEvent (target, handler, event);
				// For mouseover, the event is stopped and cancelled when the handler returns true. For
				// every other type on false. A non-Boolean result never stops it.
				if (event.getType ().equals ("mouseover"))
				{
					if ((result instanceof Boolean) && ((Boolean)result).booleanValue ())
					{
						event.stopPropagation ();
						event.preventDefault ();
					}
				}
				else
				{
					if ((result instanceof Boolean) && (((Boolean)result).booleanValue () == false))
					{
						event.stopPropagation ();
						event.preventDefault ();
					}
				}
			}
		
		}
		
	}
	
	final static Map<String, String> eventTypesByAttribute = createEventTypeMap ();

	final HTMLDocumentImpl document;
	final EventTarget target;
	
	/**
	 * One entry per attribute name, created lazily by setHandler and never removed.
	 */
	private final HashMap<String, DOMEventListener> listeners = new HashMap<> ();
}
