/*
 * Callback that receives a resource's type, package name and name.
 */
package com.dallator.util;

public interface ResourceListener {

    void onResource(ResourceType type, String packageName, String name);

}
