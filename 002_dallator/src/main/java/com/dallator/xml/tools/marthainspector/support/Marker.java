/*
 * Declares an empty public class with no state or behavior.
 */
package com.dallator.xml.tools.marthainspector.support;

public class Marker
    {
    }
