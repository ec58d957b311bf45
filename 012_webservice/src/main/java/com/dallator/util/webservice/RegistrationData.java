/*
 * Carries the reply from a successful management service registration: the management key, a
 * license key, API keys and server settings. registerWithManagementService fills it by
 * unmarshalling the response body and requires a non-empty management key before it returns the
 * object.
 */
package com.dallator.util.webservice;

import com.dallator.util.webservice.management.ServerSettingsData;

public class RegistrationData {

  /**
   * Copied into ApplicationManager.managementKey, where its presence later enables unregistration.
   */
  private String managementKey;
  private String licenseKey;
  private String[] apiKeys;
  private ServerSettingsData settings;

  public RegistrationData() {
  }

  public String getManagementKey() {
    return managementKey;
  }

  public void setManagementKey(String managementKey) {
    this.managementKey = managementKey;
  }

  public String getLicenseKey() {
    return licenseKey;
  }

  public void setLicenseKey(String licenseKey) {
    this.licenseKey = licenseKey;
  }

  public ServerSettingsData getSettings() {
    return settings;
  }

  public void setSettings(ServerSettingsData settings) {
    this.settings = settings;
  }

  public String[] getApiKeys() {
    return apiKeys;
  }

  public void setApiKeys(String[] apiKeys) {
    this.apiKeys = apiKeys;
  }

}
