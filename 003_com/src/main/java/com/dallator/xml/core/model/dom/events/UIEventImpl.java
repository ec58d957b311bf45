package com.dallator.xml.core.model.dom.events;

import com.dallator.xml.core.javascript.dom.ProtoUIEvent;

import org.w3c.dom.events.UIEvent;
import org.w3c.dom.views.AbstractView;

public class UIEventImpl
extends EventImplExt
implements UIEvent, ProtoUIEvent {


	//=============================================================== CONSTANTS

	public static final String UI_EVENT = "UIEvent";
	public static final String UI_EVENTS = "UIEvents";

	public static final String DOM_FOCUS_IN = "DOMFocusIn";
	public static final String DOM_FOCUS_OUT = "DOMFocusOut";
	public static final String DOM_ACTIVATE = "DOMActivate";


	//================================================================== FIELDS

	private AbstractView view;

	private int detail;


	//================================================================= METHODS

	@Override
	public AbstractView getView() {
		return view;
	}

	@Override
	public int getDetail() {
		return detail;
	}

    @Override
    public void initUIEvent(String type, boolean bubbles, boolean cancelable,
            AbstractView view, int detail) {
		this.view = view;
		this.detail = detail;
		// View and detail are set before the base initEvent call. Subclasses set their own fields
		// first and call this last, so initEvent ends every init chain.
		super.initEvent(type, bubbles, cancelable);
	}

	/**
	 * Returns whether the given event type is a known identifier for the UIEvent
	 * event type.
	 *
	 * @param type A event type identifier to check.
	 * @return <code>true</code> if the given identifier represents the UIEvent
	 * 			event type.
	 */
	public static boolean isEventTypeIdentifier(String type) {
		// Case-insensitive; a null type gives false. DOMFocusIn, DOMFocusOut and DOMActivate are
		// event types, not identifiers matched here.
		return UI_EVENT.equalsIgnoreCase(type)
		|| UI_EVENTS.equalsIgnoreCase(type);
	}
}
