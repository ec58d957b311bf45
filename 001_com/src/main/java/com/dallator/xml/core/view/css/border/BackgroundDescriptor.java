/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.dallator.xml.core.view.css.border;

public class BackgroundDescriptor {

}
