package com.dallator.editor;

/**
 * A single action that subclasses run through execute().
 */
public abstract class Task2 {

    /** Executes the task's action. */
	public abstract void execute();

}
