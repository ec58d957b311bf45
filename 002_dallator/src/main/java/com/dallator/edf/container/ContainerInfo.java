/*
 * Declares a container info type with an empty no-argument constructor and two name accessors, one
 * for a single name and one for an array of names; in the code here neither reads any stored state
 * and both return null.
 */
package com.dallator.edf.container;

public class ContainerInfo {
	
	
	
	// ........................................................................................
	// Constructors
	// ........................................................................................

	public ContainerInfo() {
	}
	

	// ........................................................................................
	// Properties
	// ........................................................................................

	public String[] getNames() {
		return null;
	}

	public String getName() {
		return null;
	}

}
