package com.dallator.edf.changes;

import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.changes.ChangeConfig;

/**
 * Abstract base class for changetracked edit operations.
 */
public abstract class ChangeOperation2 extends EditOperation {

	// the section this operation works on
	private Section section;

	/**
	 * Specifies the section this operation works on.
	 * 
	 * @see #getSection()
	 */
	public void setSection(Section section) {
		this.section = section;
	}

	/**
	 * Returns the section.
	 * <p>
	 * This is the section this operation works on as specified by
	 * {@link #setSection(Section)}. This section may be <code>null</code>, if
	 * this operation is not specified to work on a specific section.
	 * 
	 * @return section to work on or <code>null</code>.
	 * 
	 * @see #setSection(Section)
	 */
	public Section getSection() {
		return section;
	}

	/**
	 * Checks if this operation may be performed.
	 * <p>
	 * Subclasses implement the specific checks for the operation to perform.
	 * 
	 * @return <code>true</code> if the operation may be performed, <code>false</code>
	 *         otherwise.
	 */
	abstract public boolean canApply();

	/**
	 * Returns the current ChangeList.
	 * 
	 * @return current change list or <code>null</code>.
	 */
	public ChangeList getChangeList() {
		// Every accessor here returns null when no toolkit is available rather than throwing.
		ChangeToolkit toolkit = getChangeToolkit();
		if (toolkit != null) {
			return toolkit.getChangeList();
		} else {
			return null;
		}
	}

	/**
	 * Returns the current {@link ChangeConfig}.
	 * 
	 * @return current change config or <code>null</code>.
	 */
	public ChangeConfig getChangeConfig() {
		ChangeToolkit toolkit = getChangeToolkit();
		if (toolkit != null) {
			return toolkit.getChangeConfig();
		} else {
			return null;
		}
	}

	/**
	 * Returns the current ChangeList's ChangePropertyList.
	 * 
	 * @return the ChangePropertyList or <code>null</code>.
	 */
	public ChangePropertyList getPropertyList() {
		ChangeList changeList = getChangeList();
		if (changeList != null) {
			return changeList.getPropertyList();
		} else {
			return null;
		}
	}
}
