/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.dallator.pdfreactor.placeholder;

public class EmptyPlaceholder {
}
