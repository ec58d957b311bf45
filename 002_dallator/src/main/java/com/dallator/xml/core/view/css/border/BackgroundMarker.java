/*
 * Declares an empty public class with no fields or methods.
 */
package com.dallator.xml.core.view.css.border;

public class BackgroundMarker {
}
