/*
 * Sets a connection's allow-user-interaction flag from a stored value, but only while the enabled
 * switch is on; with the switch off, configure leaves the connection's own setting alone. Both
 * flags start as true, so by default connections are set to allow interaction.
 */
package com.dallator.util.url;

import java.net.URLConnection;

@Deprecated
public class UserInteractionConnectionCustomizer implements ConfigurableStreamHandler.ConnectionConfigurer {
  private boolean interactionEnabled = true;
  private boolean allowUserInteraction = true;

  public UserInteractionConnectionCustomizer() {
  }

  public boolean isInteractionEnabled() {
    return interactionEnabled;
  }

  public void setInteractionEnabled(boolean interactionEnabled) {
    this.interactionEnabled = interactionEnabled;
  }

  public boolean isAllowUserInteraction() {
    return allowUserInteraction;
  }

  void setAllowUserInteraction(boolean allowUserInteraction) {
    this.allowUserInteraction = allowUserInteraction;
  }

  @Override
  public void configure(URLConnection connection) {
    if (isInteractionEnabled()) {
      connection.setAllowUserInteraction(isAllowUserInteraction());
    }
  }
}
