package com.dallator.util;

/**
 * Callback which is called when a resource has been loaded.
 */
public interface LoadCallback {
  /**
   * Called when the resource has been loaded successfully.
   */
  public void onLoaded(BytesResult result);

  /**
   * Called if an error occurred while loading the resource.
   */
  public void onError(Throwable error);
}
