/*
 * Carries a caret together with two flags that say whether its dot and its selection changed, and
 * is the value passed to CaretStateListener. toString prints the dot only when newDot is set and
 * the selection only when newSelection is set, with a comma between them when both are set.
 */
package com.dallator.edf.caret;

import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.CaretRange;

public class CaretState {

	private Caret caret;
	private boolean newDot;
	private boolean newSelection;

	/**
	 * This constructor leaves both flags false, so toString prints only the class name and empty
	 * brackets.
	 */
	public CaretState(Caret caret) {
		this.caret = caret;
	}

	public CaretState(Caret caret, boolean isNewDot, boolean isNewSelection) {
		this.caret = caret;
		newDot = isNewDot;
		newSelection = isNewSelection;
	}

	public Caret getCaret() {
		return caret;
	}

	public boolean isNewDot() {
		return newDot;
	}

	public boolean isNewSelection() {
		return newSelection;
	}

	// Object

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append(GeneralUtils.getClassSimpleName(getClass()));
		buffer.append("[");

		if (newDot) {
			buffer.append("newDot=");
			buffer.append(caret.getDot());
		}
		if (newSelection) {
			if (newDot) {
				buffer.append(",");
			}
			buffer.append("newSelection=");
			// A selection list is printed as its ranges joined by commas, and a null or empty list
			// prints nothing after newSelection=. Without a list, the single value from
			// getSelection is printed instead.
			if (caret.hasSelectionList()) {
				CaretRange[] rangeList = caret.getSelectionList();
				if (rangeList != null) {
					int size = rangeList.length;
					if (size > 0) {
						buffer.append(rangeList[0]);
						for (int index = 1; index < size; index++) {
							buffer.append(",");
							buffer.append(rangeList[index]);
						}
					}
				}
			}else{
				buffer.append(caret.getSelection());
			}
		}
		buffer.append("]");

		return buffer.toString();
	}

}
