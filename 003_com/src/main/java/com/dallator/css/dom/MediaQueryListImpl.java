/*
 * Fixed result of a media query: whether it matched and the media text, held in public final
 * fields. It takes part as an EventTarget, but every listener method is empty and dispatchEvent
 * returns false, so listeners are not stored or called.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.support.ListenerUtil;
import com.dallator.xml.core.bom.script.proto.ProtoMediaQueryList;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class MediaQueryListImpl implements EventTarget, ProtoMediaQueryList{

	public final boolean matches;
	public final String media;

	public MediaQueryListImpl(boolean pMatches, String pMedia) {
		matches = pMatches;
		media = pMedia;
	}

	/**
	 * The listener is dropped; since matches and media are final, this object never reports a
	 * change.
	 */
	@Override
	public void addEventListener(String pType, EventListener pListener,
			boolean pUseCapture) {
	}

	@Override
	public void removeEventListener(String pType, EventListener pListener,
			boolean pUseCapture) {
	}

	@Override
	public void addEventListener(String type, EventListener listener,
			ListenerUtil.Options2 options) {
	}

	@Override
	public void removeEventListener(String type, EventListener listener,
			ListenerUtil.Options2 options) {
	}

	@Override
	public boolean dispatchEvent(Event pEvent) throws EventException {
		return false;
	}
}
