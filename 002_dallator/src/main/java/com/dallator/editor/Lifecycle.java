/*
 * Declares four lifecycle calls: begin, end, suspend and resume.
 */
package com.dallator.editor;

public interface Lifecycle
{

	public void begin();

	public void end();

	public void suspend();

	public void resume();

}
