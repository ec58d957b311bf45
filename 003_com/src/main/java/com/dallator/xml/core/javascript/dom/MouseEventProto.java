package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

import org.w3c.dom.events.EventTarget;
import org.w3c.dom.views.AbstractView;

/**
 * The Interface MouseEventProto.
 */
@ProtoInterface("MouseEvent")
public interface MouseEventProto extends ProtoUIEvent {

    /**
     * Inits the mouse event.
     *
     * @param typeArg the type arg
     * @param canBubbleArg the can bubble arg
     * @param cancelableArg the cancelable arg
     * @param viewArg the view arg
     * @param detailArg the detail arg
     * @param screenXArg the screen x arg
     * @param screenYArg the screen y arg
     * @param clientXArg the client x arg
     * @param clientYArg the client y arg
     * @param ctrlKeyArg the ctrl key arg
     * @param altKeyArg the alt key arg
     * @param shiftKeyArg the shift key arg
     * @param metaKeyArg the meta key arg
     * @param buttonArg the button arg
     * @param relatedTargetArg the related target arg
     */
    @IdlParams(validCounts = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, nonOptionalCount = 1, nullables = {3})
    public void initMouseEvent(String typeArg, boolean canBubbleArg,
            boolean cancelableArg, AbstractView viewArg, int detailArg,
            int screenXArg, int screenYArg, int clientXArg, int clientYArg,
            boolean ctrlKeyArg, boolean altKeyArg, boolean shiftKeyArg,
            boolean metaKeyArg, short buttonArg, EventTarget relatedTargetArg);

}
