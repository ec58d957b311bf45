/*
 * Lets an implementing class report its resource type through one getter.
 */
package com.dallator.util.url;

import com.dallator.util.ResourceType;

public interface ResourceTyped {
    
    ResourceType getResourceType();
}
