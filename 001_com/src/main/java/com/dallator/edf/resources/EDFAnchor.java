package com.dallator.edf.resources;

//------------------------------------------------------------------------------

/**
 * Anchor class of the resources package.
 */
public class EDFAnchor {
}
