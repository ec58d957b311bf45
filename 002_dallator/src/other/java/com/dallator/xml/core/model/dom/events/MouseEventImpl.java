/*
 * Mouse event that, besides the standard DOM fields, remembers the layout boxes of its target and
 * related target. The three initMouseEvent overloads funnel into the one taking a target box and
 * an EventTarget, which stores the target box and then initializes the inherited fields. mapButton
 * converts AWT button numbers to the DOM numbering held in the button constants.
 */
package com.dallator.xml.core.model.dom.events;

import com.dallator.xml.core.view.css.Box;

import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.views.AbstractView;

public class MouseEventImpl extends com.dallator.apache.xerces.dom.events.MouseEventImpl implements MouseEvent {
    public static final String MOUSE_EVENT = "MouseEvent";
    public static final String MOUSE_EVENTS = "MouseEvents";
    public static final String CLICK = "click";
    public static final String MOUSEDOWN = "mousedown";
    public static final String MOUSEUP = "mouseup";
    public static final String MOUSEOVER = "mouseover";
    public static final String MOUSEMOVE = "mousemove";
    public static final String MOUSEOUT = "mouseout";

    //
    // Mouse buttons
    //
    public static final int NOBUTTON = -1;
    /**
     * DOM numbering starts at zero for the first button, one below the AWT constants that
     * mapButton converts from.
     */
    public static final int BUTTON1 = 0;
    public static final int BUTTON2 = 1;
    public static final int BUTTON3 = 2;

    private Box targetBoxViewNode;
    private Box relatedTargetBoxViewNode;

    public Box getTargetBoxViewNode() {
        return targetBoxViewNode;
    }

    public Box getRelatedTargetBoxViewNode() {
        return relatedTargetBoxViewNode;
    }

    /**
     * Clears the related-target box each time, so an event reused through this overload does not
     * keep a box from an earlier initialization.
     */
    public void initMouseEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg, AbstractView viewArg, int detailArg, int screenXArg, int screenYArg, int clientXArg, int clientYArg, boolean ctrlKeyArg, boolean altKeyArg, boolean shiftKeyArg, boolean metaKeyArg, short buttonArg, Box targetBoxViewNodeArg, EventTarget relatedTargetArg) {
        this.targetBoxViewNode = targetBoxViewNodeArg;
        this.relatedTargetBoxViewNode = null;
        super.initMouseEvent(eventTypeArg, canBubbleArg, cancelableArg, viewArg, detailArg, screenXArg, screenYArg, clientXArg, clientYArg, ctrlKeyArg, altKeyArg, shiftKeyArg, metaKeyArg, buttonArg, relatedTargetArg);
    }

    /**
     * The related EventTarget is taken from the box's getNodeOrAnonymousNode result, or is null
     * when there is no box. The box is stored only after the delegated call, because that call
     * resets it to null.
     */
    public void initMouseEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg, AbstractView viewArg, int detailArg, int screenXArg, int screenYArg, int clientXArg, int clientYArg, boolean ctrlKeyArg, boolean altKeyArg, boolean shiftKeyArg, boolean metaKeyArg, short buttonArg, Box targetBoxViewNodeArg, Box relatedTargetBoxViewNodeArg) {
        EventTarget relatedTarget = null;
        if (relatedTargetBoxViewNodeArg != null) {
            relatedTarget = (EventTarget) relatedTargetBoxViewNodeArg.getNodeOrAnonymousNode();
        }

        initMouseEvent(eventTypeArg, canBubbleArg, cancelableArg, viewArg, detailArg, screenXArg, screenYArg, clientXArg, clientYArg, ctrlKeyArg, altKeyArg, shiftKeyArg, metaKeyArg, buttonArg, targetBoxViewNodeArg, relatedTarget);

        this.relatedTargetBoxViewNode = relatedTargetBoxViewNodeArg;
    }

    /**
     * Initializes without any target box, so getTargetBoxViewNode returns null afterwards.
     */
    public void initMouseEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg, AbstractView viewArg, int detailArg, int screenXArg, int screenYArg, int clientXArg, int clientYArg, boolean ctrlKeyArg, boolean altKeyArg, boolean shiftKeyArg, boolean metaKeyArg, short buttonArg, EventTarget relatedTargetArg) {
        initMouseEvent(eventTypeArg, canBubbleArg, cancelableArg, viewArg, detailArg, screenXArg, screenYArg, clientXArg, clientYArg, ctrlKeyArg, altKeyArg, shiftKeyArg, metaKeyArg, buttonArg, null, relatedTargetArg);
    }

    /**
     * Exact match for the singular name, case-insensitive match for the plural.
     */
    public static boolean isEventTypeIdentifier(String eventTypeIdentifier) {
        return MOUSE_EVENT.equals(eventTypeIdentifier) || MOUSE_EVENTS.equalsIgnoreCase(eventTypeIdentifier);
    }

    /**
     * Map the AWT MouseEvent button constants (1..3) to DOM button constants (0..2).
     *
     * @param awtButtonNumber The Java AWT number of the button from 1..3.
     * @return The button number from 0..2, or NOBUTTON.
     */
    public static short mapButton(int awtButtonNumber) {
        // For example, AWT BUTTON3 (value 3) becomes 2, while AWT NOBUTTON (0) or any other number
        // falls to the default and yields -1.
        switch (awtButtonNumber) {
            case java.awt.event.MouseEvent.BUTTON1:
                return MouseEventImpl.BUTTON1;
            case java.awt.event.MouseEvent.BUTTON2:
                return MouseEventImpl.BUTTON2;
            case java.awt.event.MouseEvent.BUTTON3:
                return MouseEventImpl.BUTTON3;
            default:
                return MouseEventImpl.NOBUTTON;
        }
    }

}
