package com.dallator.licensing;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.interfaces.DSAPublicKey;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A license key under the names that {@link com.dallator.licensing.validation.ProductLicense}
 * uses; the reading and verification of the key is {@link ProductInfo}'s.
 */
public abstract class AbstractLicense extends ProductInfo {

  /** The name of the running product. */
  protected final String productCode;

  protected AbstractLicense(final int mode, final String productCode, final String productVersion) {
    super(mode, productCode, productVersion);
    this.productCode = productCode;
  }

  public abstract void validate() throws LicenseException;

  protected abstract DSAPublicKey getPublicKey();

  public abstract String getHtml();

  /** The class next to which the schema of the key document, license.xsd, stands. */
  protected abstract Class getResourceClass();

  @Override
  public void check() throws LicenseException {
    validate();
  }

  @Override
  protected DSAPublicKey createPublicKey() {
    return getPublicKey();
  }

  @Override
  public String toHtml() {
    return getHtml();
  }

  @Override
  protected byte[] getSchema() {
    try (InputStream in = findResource(getResourceClass(), "license.xsd").openStream()) {
      return in.readAllBytes();
    } catch (final IOException e) {
      return null;
    }
  }

  /** Reads the fields of the key document. */
  protected void loadFields() {
    loadSettings();
  }

  public void loadFromString(final String key) {
    load(new InputSource(new StringReader(key == null ? "" : key)));
  }

  public int getMode() {
    return getState();
  }

  public void setMode(final int mode) {
    setState(mode);
  }

  protected boolean verifySignature() {
    return isVerified();
  }

  public void logException(final Exception e) {
    reportError(e, new String[0]);
  }

  public String getLog() {
    return getErrors().toString();
  }

  protected Document getDocument() {
    return getLicenseElement();
  }

  public String getName3() {
    return getLicensee();
  }

  public int getSeats() {
    return getAmount();
  }

  public String getExpiry() {
    return getExpirationDate();
  }

  public String getProvidedBy() {
    return getProvider();
  }

  public boolean isEducationalOnly() {
    return isEdu();
  }

  protected boolean isUnexpired() {
    return isNotExpired();
  }

  protected boolean hasNoExpiry() {
    return lacksExpirationDate();
  }

  protected boolean hasMatchingMajorVersion() {
    return isMajorVersionValid();
  }
}
