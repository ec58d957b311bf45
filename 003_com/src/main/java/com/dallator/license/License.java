package com.dallator.license;

import com.dallator.licensing.LicenseException;
import com.dallator.licensing.ProductInfo;

import java.io.FileNotFoundException;
import java.net.URL;

import org.w3c.dom.Document;

/**
 * A license key under the names that {@link LicenseKey} uses; the reading and verification of the
 * key is {@link ProductInfo}'s.
 */
public abstract class License extends ProductInfo {

  /** The version of the running product. */
  protected final String productVersion;

  protected License(final int state, final String productName, final String productVersion) {
    super(state, productName, productVersion);
    this.productVersion = productVersion;
  }

  public abstract void validate() throws LicenseException2;

  public abstract String toHtmlTable();

  @Override
  public void check() throws LicenseException {
    validate();
  }

  @Override
  public String toHtml() {
    return toHtmlTable();
  }

  public static URL getResource(final Class<?> clazz, final String name) throws FileNotFoundException {
    return findResource(clazz, name);
  }

  public void setLicenseData(final String licenseData) {
    setKey(licenseData);
  }

  /** Reads the fields of the key document. */
  protected void loadLicense() {
    loadSettings();
  }

  protected Document getDocument() {
    return getLicenseElement();
  }

  protected int getFormatVersion() {
    return getKeyVersion();
  }

  protected void addError(final Exception e, final String[] messages) {
    reportError(e, messages);
  }

  protected boolean isSignatureValid() {
    return isVerified();
  }

  protected boolean isBlacklisted() {
    return isDisabled();
  }

  protected boolean isDateValid() {
    return isNotExpired();
  }

  protected boolean isExpirationDateMissing() {
    return lacksExpirationDate();
  }
}
