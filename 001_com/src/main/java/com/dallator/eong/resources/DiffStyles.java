/*
 * Declares an empty public class with no fields or methods.
 */
package com.dallator.eong.resources;

public class DiffStyles {

}
