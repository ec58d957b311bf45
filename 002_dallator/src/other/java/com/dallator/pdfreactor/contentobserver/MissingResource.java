/*
 * Holds a ResourceType, a resource string and a message, and exposes each through an @Expose
 * getter; instances are built only inside this package.
 */
package com.dallator.pdfreactor.contentobserver;

import com.dallator.pdfreactor.api.Expose;
import com.dallator.util.annotations.SecurityAware;

@Expose
@SecurityAware(enabled = true)
public class MissingResource {

  private final ResourceType type;
  private final String message;
  private final String resource;

  /**
   * Parameters come in the order type, resource, message, while the fields are declared as type,
   * message, resource.
   */
  MissingResource(ResourceType type, String resource, String message) {
    this.type = type;
    this.resource = resource;
    this.message = message;
  }

  @Expose
  public ResourceType getType() {
    return this.type;
  }

  @Expose
  public String getMessage() {
    return this.message;
  }

  @Expose
  public String getResource() {
    return this.resource;
  }
}
