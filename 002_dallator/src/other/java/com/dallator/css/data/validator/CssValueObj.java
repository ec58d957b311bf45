/*
 * Acts as a cursor over a CSSValueImpl that validators share: they read the item at index and
 * advance with incIndex, and the value is done once index equals size. One flag per gap between
 * adjacent items records whether the expected delimiter was found there. A decreasement allowance
 * lets the next incIndex step backwards, and cloneFrom copies the whole cursor state.
 */
package com.dallator.css.data.validator;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CSSValueImpl.DelimiterType;

import java.security.InvalidParameterException;

public class CssValueObj {

	private CSSValueImpl values;

	private int index;

	private int size;

	/**
	 * Slot i covers the gap between items i and i + 1, so there are size - 1 slots.
	 */
	private boolean[] checkArray;

	private boolean done;

	private int decreasement;

	public CssValueObj(CSSValueImpl values) {
		super();

		index = 0;
		done = false;
		decreasement = 0;

		this.values = values;
		if (values == null) {
			size = 0;
			checkArray = new boolean[0];
		} else {
			// A length of 0 denotes a single value, counted as size 1, so size - 1 is never
			// negative here. The null case builds its empty array separately because size - 1
			// would be -1.
			size = values.getLength() == 0 ? 1 : values.getLength();
			checkArray = new boolean[size - 1];
		}
	}

	public CssValueObj(CssValueObj source) {
		index = 0;
		done = false;
		decreasement = 0;
		
		cloneFrom(source);
	}

	public CssValueObj() {
		index = 0;
		done = false;
		decreasement = 0;
		values = null;
		size = 0;
		checkArray = new boolean[0];
	}

	public CSSValueImpl getValues() {
		return values;
	}
	
	public int getIndex() {
		return index;
	}
	
	public CSSValueImpl getItem(int index) {
		return index >= size() ? null : values.getLength() == 0 ? values : (CSSValueImpl) values.item(index);
	}
	
	public CSSValueImpl getCurrentItem() {
		// Past the end this returns null. With size 1 the value itself is returned rather than
		// item 0.
		if (index > size - 1) {
			return null;
		}
		return size == 1 ? values : (CSSValueImpl) values
				.item(index);
	}

	/**
	 * size is return value of values.getLength() if != 0, 1 for a single value
	 * and 0 if values is null.
	 * 
	 * @return size
	 */
	public int size() {
		return size;
	}

	/**
	 * delegates to values.getLength() and returns its value.
	 * 
	 * @return values.getLength()
	 */
	public int getLength() {
		return values.getLength();
	}

	public boolean isDelimiterBeforeChecked(int index) {
		// Indexes with no gap before them, such as the first item, count as checked.
		if (index < 1 || index > checkArray.length) {
			return true;
		}

		return checkArray[index - 1];
	}

	public boolean isDelimiterAfterChecked(int index) {
		if (index >= checkArray.length || index < 0) {
			return true;
		}

		return checkArray[index];
	}

	DelimiterType getDelimiterAfter(int index) {
		return values.getDelimiter(index);
	}

	DelimiterType getDelimiterBefore(int index) {
		if (index < 1) {
			return null;
		}

		return values.getDelimiter(index - 1);
	}

	public boolean determineDelimiterAfter(int index, char delimChar) {
		// The last item has no following gap, so the check passes. A slot stays true once set:
		// after a comma matched there, a later check for another character still returns true.
		if (index >= size || index >= checkArray.length) {
			return true;
		}

		boolean check = DelimiterType.fromChar(delimChar).equals(
				getDelimiterAfter(index));
		checkArray[index] = checkArray[index] ? checkArray[index] : check;

		return checkArray[index];
	}

	public boolean determineDelimiterAfter(char delimChar) {
		return determineDelimiterAfter(index, delimChar);
	}

	public boolean determineDelimiterBefore(int index, char delimChar) {
		if (index < 1 || index > checkArray.length) {
			return true;
		}

		boolean check = DelimiterType.fromChar(delimChar).equals(
				getDelimiterBefore(index));
		checkArray[index - 1] = checkArray[index - 1] ? checkArray[index - 1]
				: check;

		return checkArray[index - 1];
	}

	public boolean determineDelimiterBefore(char delimChar) {
		return determineDelimiterBefore(index, delimChar);
	}

	@Override
	public String toString() {
		return "[CSSValues: \""
				+ (values == null ? "null" : values.getCssText())
				+ "\"; current Index: " + index + "; done: " + done
				+ "; decrease: " + decreasement + "; checkArray: "
				+ checkArrayToString() + "]";
	}

	private String checkArrayToString() {
		String s = "";
		if (checkArray.length == 0) {
			return " ";
		}

		s += checkArray[0];
		for (int i = 1; i < checkArray.length; i++) {
			s += ", " + checkArray[i];
		}

		return s;
	}

	public boolean incIndex() {
		return incIndex(1);
	}

	public boolean incIndex(int increasement) {
		// Negative steps are legal only within the allowance. With allowance 0 any negative step
		// throws, while allowDecreasement(2) at index 3 permits incIndex(-2) down to 1. Every call
		// clears the allowance and returns true, so validators can return it as their result.
		if (increasement < -decreasement) {
			throw new InvalidParameterException(
					"Increasement of index may not be smaller than allowed in values \""
							+ getValues() + "\"");
		}

		index += increasement;
		done = index == size;
		decreasement = 0;
		return true;
	}

	public boolean isDone() {
		return done;
	}
	
	public void setDone() {
		// Only a null value can be marked done this way; otherwise the call has no effect.
		if (values == null) {
			done = true;
		}
	}

	public void allowDecreasement(int dec) {
		// Clamped to the index so that stepping back cannot go below 0: at index 1, a request of 3
		// becomes 1.
		if (dec > index) {
			dec = index;
		}
		decreasement = dec;
	}

	public int getDecreasement() {
		return decreasement;
	}
	
	public void cloneFrom(CssValueObj source) {
		values = source.getValues();
		size = source.size;
		index = source.getIndex();
		// The values reference is shared while the flags are copied, so marking delimiters in the
		// copy leaves the source unchanged.
		checkArray = source.checkArray.clone();
		done = source.isDone();
		decreasement = source.getDecreasement();
	}
}
