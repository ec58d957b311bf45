/*
 * Declares accessors for container element names, and both return null.
 */
package com.dallator.edf.container;

public class ContainerConfig {

	public String[] getContainerElements() {
		return null;
	}

	public String getDefaultContainerElement() {
		return null;
	}

}
