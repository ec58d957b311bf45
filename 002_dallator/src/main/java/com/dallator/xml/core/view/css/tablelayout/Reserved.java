/*
 * Declares an empty public class that has no declared fields or methods.
 */
package com.dallator.xml.core.view.css.tablelayout;

public class Reserved {

}
