/*
 * Declares an empty style class with no state or behaviour.
 */
package com.dallator.xml.core.view.css.layout;

public class EmptyStyle {

}
