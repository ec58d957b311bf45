/*
 * Holds a media query result as two public fields fixed at construction: whether it matches and
 * the media text. The listener methods ignore their arguments and dispatchEvent returns false, so
 * change listeners are never stored or called.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.css.dom.support.ListenerUtil;
import com.dallator.xml.core.bom.script.proto.ProtoMediaQueryList;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;

public class MediaQueryListImpl implements ListenerUtil.ListenerTarget, ProtoMediaQueryList {

    public MediaQueryListImpl(boolean matches, String media) {
        this.matches = matches;
        this.media = media;
    }

    /**
     * These fields are read directly and never change after the constructor sets them.
     */
    public final boolean matches;
    public final String media;

    @Override
    public void addEventListener(String type, EventListener listener, boolean useCapture) {

    }

    @Override
    public void removeEventListener(String type, EventListener listener, boolean useCapture) {

    }

    @Override
    public void addEventListener(String type, EventListener listener, ListenerUtil.Options2 options) {

    }

    @Override
    public void removeEventListener(String type, EventListener listener, ListenerUtil.Options2 options) {

    }

    @Override
    public boolean dispatchEvent(Event event) throws EventException {
        return false;
    }
}
