package com.dallator.xml.resources.styles;

/**
 * Anchor class, path of this class is treated as the designated location to store resource files
 * (the predefined counter styles, CounterStyles.css).
 */
public class ResourceAnchor {

}
