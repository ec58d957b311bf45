/*
 * Declares an empty class with no fields or methods in this package.
 */
package com.dallator.pdfreactor.webservice.jaxb;

public class ResourceAnchor {

}
