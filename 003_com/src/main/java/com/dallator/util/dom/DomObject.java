package com.dallator.util.dom;

/**
 * Marks a script-visible DOM object that is not a node (a list, map or rectangle of the DOM); the
 * console shows such an object by its type name.
 */
public interface DomObject {
}
