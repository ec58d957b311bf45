package com.dallator.util;

/**
 * Handler for resources.
 */
public interface ResourceHandler {
//  ***************************************************************************
//  Public methods.
//  ***************************************************************************

  /**
   * Called when a resource is found.
   * @param type the type of the resource (e.g. native style sheet).
   * @param location the resource location; a valid URL only if the local name
   * is <code>null</code>; otherwise, a symbolic name.
   * @param localName the local name of the resource; <code>null</code> if none.
   */
  public void onResource(ResourceType type,
                         String location,
                         String localName);
}
