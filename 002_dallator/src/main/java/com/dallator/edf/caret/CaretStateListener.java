/*
 * Callback interface that receives a CaretState each time a caret's state is reported as changed.
 */
package com.dallator.edf.caret;

public interface CaretStateListener {
	public void onCaretStateChanged(CaretState state);
}
