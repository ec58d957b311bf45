/*
 * Keeps a list model in step with the caret of an editor kit. setEditorKit moves a "caret"
 * property listener from the old kit to the new one and re-reads the caret, and setCaret moves a
 * caret listener the same way. Every caret change reruns updateElements. That method lets the
 * subclass collect elements for the selection, or for the dot when there is none, into a spare
 * list, then swaps the lists and notifies the subclass and the list listeners.
 */
package com.dallator.edf.caret;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.AbstractElementList;
import com.dallator.util.GeneralUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCaretElementList extends AbstractElementList
{
	public static final String EDITOR_KIT_PROPERTY = "editorKit";

	private XMLEditorKit editorKit;
	private CaretElementEditorKitListener editorListener;

	Caret caret;
	CaretElementCaretListener caretListener;

	/**
	 * The two lists are swapped on each update, so elements does not hold a half-built result
	 * while the subclass is collecting.
	 */
	private ArrayList elements = new ArrayList();
	private ArrayList spareElements = new ArrayList();
	private CaretSelection selectionDescriptor;

	public AbstractCaretElementList()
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
					editorListener = new CaretElementEditorKitListener();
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
				caretListener = new CaretElementCaretListener();
				this.caret.addCaretListener(caretListener);
			}

			updateElements();
		}
	}

	final void refreshCaret()
	{
		setCaret(editorKit != null ? editorKit.getCaret() : null);
	}

	public final List getElements()
	{
		return elements;
	}

	final void updateElements()
	{
		try
		{
			spareElements.clear();

			// The descriptor is cleared before collecting and re-read from the caret after the
			// swap, so getSelectionDescriptor returns null while the subclass collects.
			selectionDescriptor = null;

			// The selection takes precedence and the dot is used only when there is none; with
			// neither, or after a failure, the list becomes empty or partly filled.
			if (caret != null && caret.hasSelection())
			{
				collectForSelection(caret, spareElements);
			} else if (caret != null && caret.hasDot())
			{
				collectForDot(caret, spareElements);
			}
		} catch (Throwable throwable)
		{
			// catch possible exception, such that listeners
			// always get their event
			throwable.printStackTrace();
		}

		ArrayList swap = elements;
		elements = spareElements;
		spareElements = swap;

		selectionDescriptor = caret != null ? caret.getSelectionDescriptor() : null;

		try
		{
			listChanged(elements);
		} catch (Throwable throwable)
		{
			// catch possible exception, such that listeners
			// always get their event
			throwable.printStackTrace();
		}

		// For an empty list this fires with the index range 0 to -1.
		fireContentsChanged(0, elements.size() - 1);

		// The old list is cleared after notification, so a list obtained from getElements before
		// the update is emptied.
		spareElements.clear();
	}

	public final int getSize()
	{
		return elements.size();
	}

	public final Object getElementAt(int index)
	{
		return elements.get(index);
	}

	public CaretSelection getSelectionDescriptor()
	{
		return selectionDescriptor;
	}

	protected abstract void collectForSelection(Caret caret, List elements);

	protected abstract void collectForDot(Caret caret, List elements);

	protected abstract void listChanged(List elements);

	final class CaretElementEditorKitListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			refreshCaret();
		}
	}

	final class CaretElementCaretListener implements CaretStateListener
	{
		public void onCaretStateChanged(CaretState state)
		{
			updateElements();
		}
	}
}
