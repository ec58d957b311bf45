package com.dallator.util.url;

import com.dallator.util.ResourceType;

import java.net.URLConnection;

/**
 * The {@link ResourceTypeAcceptHeader} adds the support for a {@link ResourceType}
 * and automatically applies the corresponding 'Accept' header if no header
 * value is explicitly set.
 */
public interface ResourceTypeAcceptHeader extends ResourceTyped {

  final static String ACCEPT_HEADER = "Accept";

  public void setResourceType(ResourceType resourceType);

  default void applyAcceptHeader(URLConnection urlConnection) {
    final String acceptHeader = urlConnection.getRequestProperty(ACCEPT_HEADER);

    if (acceptHeader == null) {
      // fall back to ALL if resource type is not set
      if (getResourceType() == null) {
        this.setResourceType(ResourceType.UNKNOWN);
      }

      urlConnection.setRequestProperty(ACCEPT_HEADER, getResourceType().getAcceptHeaderValue());
    }
  }
}
