package com.dallator.util.dom;

/**
 * A handler for objects modeling DOM document sections.
 */
public interface SectionHandler
{

	/**
	 * Invoked for a section.
	 * 
	 * @param section
	 *            A DOM document section.
	 * @return Whether to continue with section delivery or not.
	 */
	boolean handleSection(Section section);
}
