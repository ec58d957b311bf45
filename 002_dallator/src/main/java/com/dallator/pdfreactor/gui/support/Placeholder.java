/*
 * Declares an empty public class with no fields, constructors beyond the default, or methods.
 */
package com.dallator.pdfreactor.gui.support;

public class Placeholder {
}
