/*
 * Tracks one value derived from the caret of an editor kit. Kit and caret listeners are moved on
 * each change, as in the caret element list, and every kit or caret change recomputes the value:
 * selection first, then the dot, otherwise null. valueChanged is called only when the new value
 * differs from the old one under GeneralUtils.isEqual.
 */
package com.dallator.edf.caret;

import com.dallator.editor.XMLEditorKit;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.GeneralUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class AbstractCaretProperty extends BeanObject
{
	public static final String EDITOR_KIT_PROPERTY = "editorKit";

	private XMLEditorKit editorKit;
	private CaretPropertyEditorKitListener editorListener;

	Caret caret;
	CaretPropertyCaretListener caretListener;

	private Object value;

	public AbstractCaretProperty()
	{}

	public final void setEditorKit(XMLEditorKit editorKit)
	{
		if (!GeneralUtils.isEqual(editorKit, this.editorKit))
		{
			XMLEditorKit oldKit = this.editorKit;

			this.editorKit = editorKit;

			try
			{
				if (oldKit != null)
				{
					oldKit.removePropertyChangeListener(
						"caret",
						editorListener);
					editorListener = null;
				}

				refreshCaret();

				if (this.editorKit != null)
				{
					editorListener = new CaretPropertyEditorKitListener();
					this.editorKit.addPropertyChangeListener(
						"caret",
						editorListener);
				}
			} catch (Throwable throwable)
			{
				// catch possible exception, such that listeners
				// always get their event
				throwable.printStackTrace();
			}

			// The editorKit event fires after the caret and value are refreshed, so listeners see
			// the new value.
			firePropertyChange(EDITOR_KIT_PROPERTY, oldKit, this.editorKit);
		}
	}

	public final XMLEditorKit getEditorKit()
	{
		return editorKit;
	}

	final void setCaret(Caret caret)
	{
		if (!GeneralUtils.isEqual(caret, this.caret))
		{
			if (this.caret != null)
			{
				this.caret.removeCaretListener(caretListener);
				caretListener = null;
			}

			this.caret = caret;

			if (this.caret != null)
			{
				caretListener = new CaretPropertyCaretListener();
				this.caret.addCaretListener(caretListener);
			}

			refreshValue();
		}
	}

	final void refreshCaret()
	{
		setCaret(editorKit != null ? editorKit.getCaret() : null);
	}

	private final void updateValue(Object value)
	{
		if (!GeneralUtils.isEqual(value, this.value))
		{
			Object oldValue = this.value;

			this.value = value;

			// The field is set before valueChanged runs, so getValue inside the callback already
			// returns the new value.
			valueChanged(oldValue, value);
		}
	}

	public final Object getValue()
	{
		return value;
	}

	final void refreshValue()
	{
		updateValue(computeValue());
	}

	private final Object computeValue()
	{
		if (caret != null)
		{
			// Example: when both a selection and a dot are present, only getPropertyForSelection
			// is called.
			if (caret.hasSelection())
			{
				return getPropertyForSelection(caret);
			} else if (caret.hasDot())
			{
				return getPropertyForDot(caret);
			}
		}
		return null;
	}

	protected abstract void valueChanged(Object oldValue, Object newValue);

	/**
	 * The default returns null; subclasses override only the cases they support, and a null result
	 * is compared like any other value.
	 */
	protected Object getPropertyForSelection(Caret caret)
	{
		return null;
	}

	protected Object getPropertyForDot(Caret caret)
	{
		return null;
	}

	final class CaretPropertyEditorKitListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			refreshCaret();
		}
	}

	final class CaretPropertyCaretListener implements CaretStateListener
	{
		public void onCaretStateChanged(CaretState state)
		{
			refreshValue();
		}
	}
}
