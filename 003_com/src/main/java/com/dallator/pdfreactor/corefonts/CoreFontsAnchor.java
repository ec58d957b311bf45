package com.dallator.pdfreactor.corefonts;

/**
 * Marker class of the core fonts package.
 */
public class CoreFontsAnchor {
	
}
