package com.dallator.eong.autocorrect;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.trigger.TriggerEvent;
import com.dallator.util.dom.BoundaryPoint;

/**
 * Event containing info about a character typed into the view
 */
class TypedCharEvent extends TriggerEvent {

    // character that was typed
    private char typedChar = Character.MAX_VALUE;

    // caret dot index when the event was created
    private int caretIndex = -1;

    // caret dot when the event was created
    private BoundaryPoint caretDot = null;

    /**
     * The caret values are captured by the trigger at firing time; the defaults above only show
     * until this constructor runs.
     */
    public TypedCharEvent(XMLEditorKit editorKit, char typedChar, BoundaryPoint caretDot, int caretIndex) {
        super(editorKit);
        this.caretDot = caretDot;
        this.typedChar = typedChar;
        this.caretIndex = caretIndex;
    }

    /**
     * @return  character that was typed
     */
    public char getTypedChar() {
        return typedChar;
    }

    /**
     * @return caret dot index when the event was created
     */
    public int getCaretIndex() {
        return caretIndex;
    }

    /**
     * @return caret dot when the event was created
     */
    public BoundaryPoint getCaretDot() {
        return caretDot;
    }
}
