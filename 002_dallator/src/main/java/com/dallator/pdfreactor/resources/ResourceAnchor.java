/*
 * Empty class whose location anchors lookups of bundled resource files.
 */
package com.dallator.pdfreactor.resources;

public class ResourceAnchor {

}
