/*
 * Carries mouse event data (screen and client coordinates, modifier keys, button and related
 * target) on top of UIEventImpl, plus the layout boxes the event was raised on. All three
 * initMouseEvent overloads end in the one taking a LayoutBox target and an EventTarget related
 * target, which stores every field and then calls initUIEvent. The related-box overload derives
 * its related node from the box and restores the box afterwards. mapButton turns button numbers
 * counted from one into the BUTTON constants.
 */
package com.dallator.xml.core.model.dom.events;

import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.javascript.dom.MouseEventProto;
import com.dallator.xml.core.view.layout.LayoutBox;

import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.views.AbstractView;

public class MouseEventImpl
extends UIEventImpl
implements MouseEvent, MouseEventProto {


	//=============================================================== CONSTANTS

	public static final String MOUSE_EVENT = "MouseEvent";
	public static final String MOUSE_EVENTS = "MouseEvents";

	public static final String CLICK = "click";
	public static final String MOUSEDOWN = "mousedown";
	public static final String MOUSEUP = "mouseup";
	public static final String MOUSEOVER = "mouseover";
	public static final String MOUSEMOVE = "mousemove";
	public static final String MOUSEOUT = "mouseout";

	/**
	 * Zero-based button codes returned by mapButton; NOBUTTON marks any number outside 1 to 3.
	 */
	public static final int NOBUTTON = -1;
	public static final int BUTTON1 = 0;
	public static final int BUTTON2 = 1;
	public static final int BUTTON3 = 2;


	//================================================================== FIELDS

	private int screenX;
	private int screenY;
	private int clientX;
	private int clientY;
	private boolean ctrlKey;
	private boolean altKey;
	private boolean shiftKey;
	private boolean metaKey;
	private short button;
	private EventTarget relatedTarget;

	/**
	 * The boxView of the target of the mouse event in case that the event
	 * was created on a boxView.
	 */
	private LayoutBox targetBoxView;

	/**
	 * The boxView of the related target of the mouse event in case that the
	 * event was created on a boxView.
	 */
	private LayoutBox relatedTargetBoxView;


	//================================================================= METHODS

	@Override
	public int getScreenX() {
		return screenX;
	}

	@Override
	public int getScreenY() {
		return screenY;
	}

	@Override
	public int getClientX() {
		return clientX;
	}

	@Override
	public int getClientY() {
		return clientY;
	}

	@Override
	public boolean getCtrlKey() {
		return ctrlKey;
	}

	@Override
	public boolean getAltKey() {
		return altKey;
	}

	@Override
	public boolean getShiftKey() {
		return shiftKey;
	}

	@Override
	public boolean getMetaKey() {
		return metaKey;
	}

	@Override
	public short getButton() {
		return button;
	}

	@Override
	public EventTarget getRelatedTarget() {
		return relatedTarget;
	}

	public LayoutBox getTargetBoxView() {
		return targetBoxView;
	}

	public LayoutBox getRelatedTargetBoxView() {
		return relatedTargetBoxView;
	}

	public void initMouseEvent(String type, boolean bubbles,
			boolean cancelable, AbstractView view,
			int detail, int screenX, int screenY,
			int clientX, int clientY, boolean ctrlKey,
			boolean altKey, boolean shiftKey, boolean metaKey,
			short button, LayoutBox targetBoxView, EventTarget relatedTarget) {
		// relatedTargetBoxView is cleared here so an event reinitialised through this overload or
		// the standard DOM one never keeps a box from an earlier init; the related-box overload
		// sets it again after this call returns.
		this.targetBoxView = targetBoxView;
		this.relatedTargetBoxView = null;
		this.screenX = screenX;
		this.screenY = screenY;
		this.clientX = clientX;
		this.clientY = clientY;
		this.ctrlKey = ctrlKey;
		this.altKey = altKey;
		this.shiftKey = shiftKey;
		this.metaKey = metaKey;
		this.button = button;
		this.relatedTarget = relatedTarget;
		// Type, bubbling and cancelable flags, view and detail are handed up to initUIEvent last,
		// after the mouse fields are stored.
		super.initUIEvent(type, bubbles, cancelable, view, detail);
	}

    public void initMouseEvent(String type, boolean bubbles,
                               boolean cancelable, AbstractView view,
                               int detail, int screenX, int screenY,
                               int clientX, int clientY, boolean ctrlKey,
                               boolean altKey, boolean shiftKey, boolean metaKey,
                               short button, LayoutBox targetBoxView, LayoutBox relatedTargetBoxView) {
    	// The related EventTarget is the node returned by findNode on the related box, cast to
    	// EventTarget, or null when no box is given; the box itself is stored only after the
    	// delegated call, because that call resets it to null.
    	initMouseEvent(type, bubbles, cancelable, view, detail, screenX, screenY, clientX, clientY, ctrlKey, altKey, shiftKey, metaKey, button, targetBoxView, relatedTargetBoxView != null ? (EventTarget)relatedTargetBoxView.findNode() : null);
		this.relatedTargetBoxView = relatedTargetBoxView;
	}

    @Override
    public void initMouseEvent(String typeArg, boolean canBubbleArg,
            boolean cancelableArg, AbstractView viewArg, int detailArg,
            int screenXArg, int screenYArg, int clientXArg, int clientYArg,
            boolean ctrlKeyArg, boolean altKeyArg, boolean shiftKeyArg,
            boolean metaKeyArg, short buttonArg, EventTarget relatedTargetArg) {
        // The standard DOM form has no layout boxes, so it passes null for targetBoxView and,
        // through the delegated overload, leaves relatedTargetBoxView null as well.
        initMouseEvent(typeArg, canBubbleArg, cancelableArg, viewArg, detailArg, screenXArg, screenYArg, clientXArg, clientYArg, ctrlKeyArg, altKeyArg, shiftKeyArg, metaKeyArg, buttonArg, null, relatedTargetArg);
    }

	/**
	 * Get the boolean event type whether this event is mouse event type or not.
	 *
	 * @param type get the event type name;
	 *
	 * @return <code>true</code> if this event is mouse event. <code>false</code>,otherwise.
	 */
    @HideFromJs
	public static boolean isEventTypeIdentifier(String type) {
		return MOUSE_EVENT.equalsIgnoreCase(type)
		|| MOUSE_EVENTS.equalsIgnoreCase(type);
	}

    @HideFromJs
    public static short mapButton(int buttonNr) {
        switch (buttonNr) {
        case 1:
            return BUTTON1;
        case 2:
            return BUTTON2;
        case 3:
            return BUTTON3;
        }
        return NOBUTTON;
    }

}
