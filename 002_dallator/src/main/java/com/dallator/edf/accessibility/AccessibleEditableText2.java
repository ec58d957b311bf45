/*
 * Edits a ComponentHost's text by offsets for accessibility clients. Cut, paste and replace first
 * set the caret's selection to the target range and then call the editor's clipboard or paste
 * operation, so the selection is changed as a side effect. Deletion goes straight to the editor
 * kit, and text reads come from the view character sequence. Each method does nothing, or returns
 * null, when the editor, caret, kit or sequence it needs is missing.
 */
package com.dallator.edf.accessibility;

import com.dallator.editor.ComponentHost;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import javax.swing.text.AttributeSet;

/**
 * Lets accessibility clients edit the text of a ComponentHost: cut, paste,
 * delete, insert, replace and select text ranges.
 * 
 */
public class AccessibleEditableText2 extends AccessibleEditorBase {
	public AccessibleEditableText2(ComponentHost editor) {
		super(editor);
	}

	public void cutRange(int startOffset, int endOffset) {
		ComponentHost editor = getEditor();
		Caret caret = getCaret();

		if ((editor != null) && (caret != null)) {
			caret.select(startOffset, endOffset);
			editor.cut();
		}
	}

	public void pasteAt(int index) {
		ComponentHost editor = getEditor();
		Caret caret = getCaret();

		if ((editor != null) && (caret != null)) {
			// An empty selection at index makes the paste an insertion there rather than a
			// replacement.
			caret.select(index, index);
			editor.paste();
		}
	}

	public void deleteRange(int startOffset, int endOffset) {
		XMLEditorKit kit = getEditorKit();
		if (kit != null) {
			// Deletes through the kit with the edit label "Deletion", leaving the caret untouched.
			kit.delete(startOffset, endOffset, "Deletion");
		}
	}

	public String getText(int index, int endOffset) {
		ViewCharSequence root = getViewSequence();
		if (root != null) {
			// The offsets are passed to the view sequence unchecked.
			CharSequence subSequence = root.subSequence(index, endOffset);
			if (subSequence != null) {
				return subSequence.toString();
			}
		}
		return null;
	}

	public void pasteStringAt(int index, String content) {
		ComponentHost editor = getEditor();
		Caret caret = getCaret();

		if ((editor != null) && (caret != null)) {
			caret.select(index, index);
			editor.pasteString(content, "text/plain");
		}
	}

	public void pasteStringRange(int startOffset, int endOffset, String content) {
		ComponentHost editor = getEditor();
		Caret caret = getCaret();

		if ((editor != null) && (caret != null)) {
			caret.select(startOffset, endOffset);
			editor.pasteString(content, "text/plain");
		}
	}

	public void selectRange(int startOffset, int endOffset) {
		Caret caret = getCaret();

		if ((caret != null)) {
			caret.select(startOffset, endOffset);
		}
	}

	public void setAttributes(int startOffset, int endOffset, AttributeSet attributes) {
		// Not supported.
	}

	public void replaceAll(String newContent) {
		ComponentHost editor = getEditor();
		Caret caret = getCaret();

		if ((editor != null) && (caret != null)) {
			caret.selectAll();
			editor.pasteString(newContent, "text/plain");
		}
	}
}
