package com.dallator.edf.accessibility;

import com.dallator.editor.ComponentHost;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.util.ObjectUtils;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import javax.accessibility.AccessibleContext;

/**
 * Base class for the editor's accessibility helpers. Gives access to the
 * editor, its editor kit, caret, view text and accessible context, and fires
 * accessible property changes.
 * 
 */
public class AccessibleEditorBase {
	/**
	 * May be null; every accessor below then returns null and no events are fired.
	 */
	private ComponentHost editor;

	/**
	 * Creates the accessibility helper for the given editor.
	 */
	public AccessibleEditorBase(ComponentHost editor) {
		this.editor = editor;
	}

	/**
	 * Return the editor instance this helper was created for.
	 * 
	 * @return Component host (editor) instance.
	 */
	public ComponentHost getEditor() {
		return this.editor;
	}

	/**
	 * Return the editor kit being used by the editor.
	 * 
	 * @return Editor kit instance used by the parent ComponentHost, or null.
	 */
	public XMLEditorKit getEditorKit() {
		if (this.editor != null) {
			return this.editor.getEditorKit();
		}
		return null;
	}

	/**
	 * Return the caret being used by the editor.
	 * 
	 * @return Caret instance of the parent editor instance, or null.
	 */
	public Caret getCaret() {
		if (this.editor != null) {
			return this.editor.getCaret();
		}
		return null;
	}

	public ViewCharSequence getViewSequence() {
		if (this.editor != null) {
			return this.editor.getViewCharSequence();
		}
		return null;
	}

	public AccessibleContext getAccessibleContext() {
		if (this.editor != null) {
			return this.editor.getAccessibleContext();
		}
		return null;
	}

	/**
	 * Events are fired only when old and new values differ and a context exists; equal values,
	 * including two nulls, are dropped.
	 */
	public void firePropertyChange(String name, Object oldValue, Object newValue) {
		if (!ObjectUtils.isEqual(newValue, oldValue)) {
			AccessibleContext context = getAccessibleContext();
			if (context != null) {
				context.firePropertyChange(name, oldValue, newValue);
			}
		}
	}

	public void firePropertyChange(String name, boolean oldValue, boolean newValue) {
		if (newValue != oldValue) {
			AccessibleContext context = getAccessibleContext();
			if (context != null) {
				context.firePropertyChange(name, oldValue, newValue);
			}
		}
	}

	/**
	 * Ints are boxed because the context only fires object values; equal ints fire nothing.
	 */
	public void firePropertyChange(String name, int oldValue, int newValue) {
		if (newValue != oldValue) {
			AccessibleContext context = getAccessibleContext();
			if (context != null) {
				context.firePropertyChange(name, new Integer(oldValue), new Integer(newValue));
			}
		}
	}

	/**
	 * Floats compare with !=, so NaN to NaN still counts as a change and fires.
	 */
	public void firePropertyChange(String name, float oldValue, float newValue) {
		if (newValue != oldValue) {
			AccessibleContext context = getAccessibleContext();
			if (context != null) {
				context.firePropertyChange(name, new Float(oldValue), new Float(newValue));
			}
		}
	}
}
