/*
 * Declares an empty class with no fields or methods.
 */
package com.dallator.pdfreactor.resources;

public class Placeholder {
}
