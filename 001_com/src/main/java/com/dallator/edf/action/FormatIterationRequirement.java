package com.dallator.edf.action;

import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatProvider;

/**
 * The FormatIterationRequirement is a predefined class for creating a certain
 * requirement for the enabled state of a <code>DefaultXMLAction</code> based
 * on the <code>FormatIterator</code> and selections, configured by the
 * <code>FormatDescriptor</code>. The enabled state of this requirement is
 * true if a format may be iterated within a selection, depending on selection
 * and format descriptor.
 * @see com.dallator.edf.format.FormatDescriptor
 * @see com.dallator.edf.format.FormatIterator
 */
public class FormatIterationRequirement extends ElementListRequirement {
	private FormatDescriptor formatDescriptor;

	private FormatIterator formatIterator;

	private FormatProvider formatProvider;

	public FormatIterationRequirement() {
	}

	public FormatIterationRequirement(ElementList elementList,
		FormatDescriptor formatDescriptor, FormatIterator formatIterator,
		FormatProvider formatProvider) {
		super(elementList);
		setFormatDescriptor(formatDescriptor);
		setFormatIterator(formatIterator);
		setFormatProvider(formatProvider);
	}

	public void setFormatDescriptor(FormatDescriptor formatDescriptor) {
		// Compared by reference; an equal but different descriptor still triggers re-evaluation.
		if (formatDescriptor != this.formatDescriptor) {
			this.formatDescriptor = formatDescriptor;

			updateBooleanValue();
		}
	}

	public final FormatDescriptor getFormatDescriptor() {
		return formatDescriptor;
	}

	public void setFormatIterator(FormatIterator formatIterator) {
		if (formatIterator != this.formatIterator) {
			this.formatIterator = formatIterator;

			updateBooleanValue();
		}
	}

	public final FormatIterator getFormatIterator() {
		return formatIterator;
	}

	public void setFormatProvider(FormatProvider formatProvider) {
		if (formatProvider != this.formatProvider) {
			this.formatProvider = formatProvider;

			updateBooleanValue();
		}
	}

	public final FormatProvider getFormatProvider() {
		return formatProvider;
	}

	/**
	 * True once the iterator yields a next format for any element; an empty list, or any missing
	 * collaborator, gives false.
	 */
	protected boolean determineBooleanValue() {
		if (super.determineBooleanValue() == false) {
			return false;
		}

		ElementList elementList = getElementList();

		if ((elementList == null) || (formatDescriptor == null) || (formatIterator == null) ||
			(formatProvider == null)) {
			return false;
		}

		int size = elementList.getSize();

		for (int i = 0; i < size; i++) {
			if (formatIterator.next(formatProvider.getFormat(
				elementList.getElementAt(i), formatDescriptor)) != null) {
				return true;
			}
		}

		return false;
	}
}
