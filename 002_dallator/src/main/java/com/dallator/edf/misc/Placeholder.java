/*
 * Declares an empty public class with no fields or methods.
 */
package com.dallator.edf.misc;

public class Placeholder {

}
