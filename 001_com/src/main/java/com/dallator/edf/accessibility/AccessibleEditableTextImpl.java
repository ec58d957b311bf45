/*
 * Carries out accessible text edits on the editor component by first moving the caret to the
 * requested range and then running the component's clipboard-style operations. Every edit except
 * delete needs both the component and its caret, and does nothing when either is missing. Inserted
 * and replacing text goes through pasteString as plain text.
 */
package com.dallator.edf.accessibility;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import javax.swing.text.AttributeSet;

public class AccessibleEditableTextImpl extends AccessibleImpl {

    public AccessibleEditableTextImpl(EditorComponent component) {
        super(component);
    }

    public void cut(int startIndex, int endIndex) {
        EditorComponent component = getComponent();
        Caret caret = getCaret();
        if ((component != null) && (caret != null)) {
            // The selection must be set before cut, because cut acts on whatever the caret
            // currently selects.
            caret.select(startIndex, endIndex);
            component.cut();
        }
    }

    public void paste(int index) {
        EditorComponent component = getComponent();
        Caret caret = getCaret();
        if ((component != null) && (caret != null)) {
            // Collapsing the selection so that start equals end makes the paste happen at that
            // point.
            caret.select(index, index);
            component.paste();
        }
    }

    public void delete(int startIndex, int endIndex) {
        XMLEditorKit kit = getEditorKit();
        if (kit != null) {
            // Works on the editor kit directly with the given indexes and does not touch the
            // caret, so it needs only the kit.
            kit.delete(startIndex, endIndex, "Deletion");
        }
    }

    public String getTextRange(int startIndex, int endIndex) {
        ViewCharSequence charSequence = getViewCharSequence();
        if (charSequence != null) {
            CharSequence subSequence = charSequence.subSequence(startIndex, endIndex);
            if (subSequence != null) {
                return subSequence.toString();
            }
        }
        return null;
    }

    public void insertTextAtIndex(int index, String text) {
        EditorComponent component = getComponent();
        Caret caret = getCaret();
        if ((component != null) && (caret != null)) {
            caret.select(index, index);
            component.pasteString(text, "text/plain");
        }
    }

    public void replaceText(int startIndex, int endIndex, String text) {
        EditorComponent component = getComponent();
        Caret caret = getCaret();
        if ((component != null) && (caret != null)) {
            // Selecting the range first makes pasteString act on that range rather than on the
            // previous selection.
            caret.select(startIndex, endIndex);
            component.pasteString(text, "text/plain");
        }
    }

    public void selectText(int startIndex, int endIndex) {
        Caret caret = getCaret();
        if (caret != null) {
            caret.select(startIndex, endIndex);
        }
    }

    public void setAttributes(int startIndex, int endIndex, AttributeSet attributes) {
        // currently not implemented
    }

    public void setTextContents(String text) {
        EditorComponent component = getComponent();
        Caret caret = getCaret();
        if ((component != null) && (caret != null)) {
            // Selecting everything makes the pasted text act on the whole content.
            caret.selectAll();
            component.pasteString(text, "text/plain");
        }
    }

}
