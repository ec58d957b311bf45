package com.dallator.xml.core.view.sidenote;

/**
 * Common type of sidenote boxes.
 */
public interface Sidenote
{}
