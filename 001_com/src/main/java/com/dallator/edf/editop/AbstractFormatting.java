/*
 * Base for formatting edit operations that stores a Format and a caret update code; the
 * constructors that take no name use "Formatting".
 */
package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.format.Format;

public abstract class AbstractFormatting extends EditOperation {

    private Format format;
    /**
     * Created on the first setCaretUpdate or createDefaultCaretUpdate call and then reused. Until
     * then, getCaretUpdate reports CARET_UPDATE_DEFAULT, whose value 1 equals
     * CARET_UPDATE_KEEP_CURRENT.
     */
    private CaretContextInfo caretContextInfo;

    public static final int CARET_UPDATE_NONE           = 0;
    public static final int CARET_UPDATE_KEEP_CURRENT   = 1;

    public static final int CARET_UPDATE_DEFAULT        = 1;

    public AbstractFormatting() {
        super("Formatting");
    }

    public AbstractFormatting(String name) {
        super(name);
    }

    public AbstractFormatting(XMLEditorKit editorKit) {
        super(editorKit, "Formatting");
    }

    public AbstractFormatting(XMLEditorKit editorKit, String name) {
        super(editorKit, name);
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public Format getFormat() {
        return format;
    }

    public void setCaretUpdate(int caretUpdate) {
        if (caretContextInfo == null) {
            caretContextInfo = new CaretContextInfo();
        }
        caretContextInfo.setCaretUpdate(caretUpdate);
    }

    public int getCaretUpdate() {
        return (caretContextInfo != null) ? caretContextInfo.getCaretUpdate() : CARET_UPDATE_DEFAULT;
    }

    protected CaretUpdate createDefaultCaretUpdate() {
        if (caretContextInfo == null) {
            caretContextInfo = new CaretContextInfo();
        }
        return caretContextInfo;
    }

}
