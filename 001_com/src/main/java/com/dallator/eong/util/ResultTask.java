package com.dallator.eong.util;

/**
 * A runnable task that holds a result value.
 */
public abstract class ResultTask<ReturnType> implements Runnable {

	/**
	 * Starts with the constructor's value, and the run method can replace it with setValue.
	 */
	ReturnType value = null;

	public ResultTask(ReturnType value) {
		this.value = value;
	}

	public ReturnType getValue() {
		return this.value;
	}

	public void setValue(ReturnType value) {
		this.value = value;
	}
}
