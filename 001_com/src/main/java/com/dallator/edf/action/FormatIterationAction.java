/*
 * Runs a FormattingOperation as an editor action, handing the operation the action's editor kit,
 * format, format iterator and element list. init wires these into the operation. When a format
 * provider is present, init also adds a FormatIterationRequirement, built from the same list, the
 * format's descriptor and the iterator, as an extra enabled-state condition. release clears the
 * kit and format from the operation, then removes and empties that requirement. Firing the action
 * performs the operation only while an editor kit is set, and failures in init, release or perform
 * are printed rather than thrown.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatProvider;

import java.awt.event.ActionEvent;

/**
 * The FormatIterationAction is an EDA action that performes a given FormattingOperation.
 *
 * @see com.dallator.edf.action.DefaultXMLAction
 * @see com.dallator.edf.editop.FormattingOperation
 */
public class FormatIterationAction extends DefaultXMLAction {
	private FormattingOperation formattingOperation;

	private Format format;
	private FormatIterator formatIterator;

	/**
	 * Stays null when the first constructor is used, so the operation then receives a null element
	 * list at init.
	 */
	private ElementList elementList;

	private FormatIterationRequirement formatIterationRequirement;

	private FormatProvider formatProvider;

	/**
	 * Leaves the element list null and defers all wiring of the operation to init.
	 */
	public FormatIterationAction(String name, boolean inMenu,
		XMLEditorKit editorKit, String shortDescription, FormattingOperation
		formattingOperation, Format format, FormatIterator formatIterator,
		int defaultIndex) {
		super(name, inMenu, editorKit, shortDescription, defaultIndex);
		this.formattingOperation = formattingOperation;
		this.format = format;
		this.formatIterator = formatIterator;
	}

	public FormatIterationAction(String name, boolean inMenu,
		XMLEditorKit editorKit, String shortDescription, Format format,
		FormatIterator formatIterator, FormattingOperation
		formattingOperation, ElementList elementList) {
		super(name, inMenu, editorKit, shortDescription, 39);
		this.format = format;
		this.formatIterator = formatIterator;
		this.formattingOperation = formattingOperation;
		this.elementList = elementList;
		// The list and iterator are pushed into the operation at construction; the kit and format
		// follow at init.
		formattingOperation.setElementList(elementList);
		formattingOperation.setFormatIterator(formatIterator);
	}

	/**
	 * Unlike the constructors, this wires the replacement operation at once, including the current
	 * editor kit.
	 */
	public void setFormattingOperation(FormattingOperation formattingOperation) {
		this.formattingOperation = formattingOperation;

		if (this.formattingOperation != null) {
			this.formattingOperation.setEditorKit(getEditorKit());
			this.formattingOperation.setFormat(getFormat());
			this.formattingOperation.setFormatIterator(getFormatIterator());
			this.formattingOperation.setElementList(elementList);
		}
	}

	public FormattingOperation getFormatting() {
		return formattingOperation;
	}

	public ElementList getElementList() {
		return elementList;
	}

	public Format getFormat() {
		return format;
	}

	public FormatIterator getFormatIterator() {
		return formatIterator;
	}

	protected void init() {
		super.init();

		try {
			formattingOperation.setEditorKit(getEditorKit());
			formattingOperation.setFormat(getFormat());
			formattingOperation.setFormatIterator(getFormatIterator());
			formattingOperation.setElementList(getElementList());

			// The requirement is created only once; a second init keeps the existing one rather
			// than adding it twice.
			if ((formatProvider != null) && (formatIterationRequirement == null)) {
				formatIterationRequirement = new FormatIterationRequirement();

				formatIterationRequirement.setElementList(getElementList());
				formatIterationRequirement.setFormatDescriptor(getFormat().
					getFormatDescriptor());
				formatIterationRequirement.setFormatIterator(getFormatIterator());
				formatIterationRequirement.setFormatProvider(formatProvider);

				addEnabledStateRequirement(formatIterationRequirement);
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	protected void release() {
		try {
			// Only the kit and format are cleared; the iterator and element list stay on the
			// operation.
			formattingOperation.setEditorKit(null);
			formattingOperation.setFormat(null);

			if (formatIterationRequirement != null) {
				removeEnabledStateRequirement(formatIterationRequirement);

				formatIterationRequirement.setElementList(null);
				formatIterationRequirement.setFormatDescriptor(null);
				formatIterationRequirement.setFormatIterator(null);
				formatIterationRequirement.setFormatProvider(null);

				formatIterationRequirement = null;
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}

		// Called after the try block so the superclass release runs even when clearing fails.
		super.release();
	}

	protected void actionPerformedImpl(ActionEvent event) {
		if (getEditorKit() != null) {
			try {
				formattingOperation.perform();
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
