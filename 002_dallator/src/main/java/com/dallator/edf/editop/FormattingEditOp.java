package com.dallator.edf.editop;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.format.FormatValue;

/**
 * FormattingEditOp holds formatting information to be applied, given either
 * as a single FormatValue or as an array of FormatValues.
 */

public abstract class FormattingEditOp extends EditOperation {

    // ------------------------------------------------------------------------
    // Class Constants
    // ------------------------------------------------------------------------

    public static final int DEFAULT_NONE = 0;

    /**
     * APPLY_CARET is an alias of APPLY_SELECTION, so the two cannot be told apart.
     */
    public static final int APPLY_SELECTION = 1;

    public static final int APPLY_CARET = APPLY_SELECTION;



    // ----------------------------------------------------------------------
    // Instance Variables
    // ----------------------------------------------------------------------

    private FormatValue singleFormat;
    private FormatValue formats[];

    //link to provide access to caret depth modes
    private CaretSelectionOperation caretDepth;



    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    public FormattingEditOp() {
        super("Formatting");
    }

    public FormattingEditOp(String name) {
        super(name);
    }

    public FormattingEditOp(XMLEditorKit editorKit14) {
        super(editorKit14, "Formatting");
    }

    public FormattingEditOp(XMLEditorKit editorKit14, String opName) {
        super(editorKit14, opName);
    }



    // -------------------------------------------------------------------------
    // Accessing
    // -------------------------------------------------------------------------

    public void setFormat(FormatValue format) {
        formats = null;
        singleFormat = format;
    }

    public FormatValue getFormat() {
        return singleFormat;
    }

    /**
     * Sets the list of formats and clears the single format.
     *
     * @param formats FormatValue[]
     */
    public void setFormats(FormatValue[] formats) {
        singleFormat = null;
        this.formats = formats;
    }

    public FormatValue[] getFormats() {
        return formats;
    }


    /**
     * set operation mode for the depth to which the caret will be set.
     */
    public void setCaretDepth(int value) {
        if (caretDepth == null) {
            caretDepth = new CaretSelectionOperation();
        }
        caretDepth.setState(value);
    }

    /**
     * get the mode for setting the depth of the caret after an op completes
     * note: default caret depth is APPLY_CARET
     *
     * @return the caret depth mode
     */
    public int getCaretDepthValue() {
        if (caretDepth != null) {
            return caretDepth.getState();
        }
        return APPLY_CARET;
    }

    @Override
    protected CaretEditObserver createCaretLink() {
        if (caretDepth == null) {
            caretDepth = new CaretSelectionOperation();
        }
        return caretDepth;
    }
}
