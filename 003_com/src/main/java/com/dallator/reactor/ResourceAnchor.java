package com.dallator.reactor;

/**
 * Anchor class, path of this class is treated as the designated location to store resource files. 
 *
 */
public class ResourceAnchor {

}
