/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.dallator.xml.docbook.resources;

public class ResourceAnchor {
}
