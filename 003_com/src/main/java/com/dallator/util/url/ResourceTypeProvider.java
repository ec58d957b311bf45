/*
 * Declares a one-method contract for objects that report their ResourceType.
 */
package com.dallator.util.url;

import com.dallator.util.ResourceType;

public interface ResourceTypeProvider {

  ResourceType getResourceType();
}
