package com.dallator.pdfreactor.feature;

import com.dallator.context.Application;
import com.dallator.licensing.LicenseException;
import com.dallator.licensing.LicenseKey;
import com.dallator.pdfreactor.util.PDFreactorLegacy;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.xml.sax.InputSource;

/**
 * The licence of one conversion: reads the key given as source and validates it with
 * {@link LicenseKey#validate(Application...)} for the output kind and the application. A key that
 * is missing, unsigned or fails a check leaves the converter in evaluation mode (watermark and
 * evaluation page); a key that the check refuses as not usable also adds the error page.
 * <p>
 * The members keep the names their callers use. Those that ask about a subscription, a cloud
 * service or a producer set by the key answer "none": no key format that the program reads holds
 * such an element.
 */
public class License {

  public enum OutputKind {
    PDF, IMAGES
  }

  private final LicenseKey key;

  /** The text of the key as given, or null without a key. */
  private final String keyText;

  /** Cleared for overlay merges; no check of the key reads it. */
  private boolean lenient = true;

  /** A licence without a key: evaluation mode. */
  public License(final OutputKind kind) {
    this(null, kind);
  }

  public License(final InputSource source, final OutputKind kind) {
    this(source, kind, null);
  }

  /**
   * @param source the key document, or null
   * @param kind the output kind the key must cover
   * @param app the application the key is checked for, or null to skip that check
   */
  public License(final InputSource source, final OutputKind kind, final Application app) {
    key = new LicenseKey(0, PDFreactorLegacy.PDFREACTOR_NAME, PDFreactorLegacy.PDFREACTOR_NAME_WITH_VERSION,
        PDFreactorLegacy.PDFREACTOR_NAME, kind == OutputKind.IMAGES ? LicenseKey.OutputFormat.IMAGE : LicenseKey.OutputFormat.PDF);
    keyText = readKey(source);
    if (keyText != null) {
      key.setKey(keyText);
      try {
        key.validate(app == null ? null : new Application[] {app});
      } catch (final LicenseException e) {
        // the state of the key tells the outcome
      }
    }
  }

  private static String readKey(final InputSource source) {
    if (source == null) {
      return null;
    }
    try {
      Reader reader = source.getCharacterStream();
      if (reader == null && source.getByteStream() != null) {
        return new String(source.getByteStream().readAllBytes(), StandardCharsets.UTF_8);
      }
      if (reader == null) {
        return null;
      }
      final StringBuilder text = new StringBuilder();
      final char[] buffer = new char[4096];
      for (int n; (n = reader.read(buffer)) > 0;) {
        text.append(buffer, 0, n);
      }
      return text.toString();
    } catch (final IOException e) {
      return "";
    }
  }

  /** Whether the key passed all checks. */
  private boolean isKeyValid() {
    return key.getState() == 3;
  }

  /** Whether a key was given and refused: the converter goes on in evaluation mode and adds the error page. */
  private boolean isRefused() {
    return keyText != null && !key.isUsable();
  }

  /** Whether the document is rendered at all (with a refused key in evaluation mode); otherwise only the error page is. */
  public boolean isValid() {
    return key.isUsable() || isRefused();
  }

  /** As {@link #isValid()}: the input document is rendered. */
  public boolean isWatermarked() {
    return isValid();
  }

  /** Whether the key reported an error; the error page is added. */
  public boolean hasLicenseError() {
    return key.isErrorState();
  }

  /** As {@link #hasLicenseError()}. */
  public boolean isTimeLimited() {
    return hasLicenseError();
  }

  /** Whether the converter runs in evaluation mode; the evaluation page is added. */
  public boolean isEvaluation() {
    return isRefused() || key.isUsable() && key.isAllowed();
  }

  /** As {@link #isEvaluation()}. */
  public boolean isOffline() {
    return isEvaluation();
  }

  /** Whether the pages carry the evaluation watermark. */
  public boolean isPerpetual() {
    return isRefused() || key.isUsable() && key.isEnabled();
  }

  /** As {@link #isPerpetual()}: the evaluation mark in text. */
  public boolean isTextMarked() {
    return isPerpetual();
  }

  public boolean isApplicationMarked() {
    return false;
  }

  public boolean isColorMarked() {
    return false;
  }

  /** The message that explains the state of the licence, empty if there is none. */
  public String getOwnerContact() {
    return key.getMessage();
  }

  public String getLicenseErrorMessage() {
    return getOwnerContact();
  }

  /** A valid key without label: the producer is hidden and no key details are logged. */
  public boolean isProducerHidden() {
    return isKeyValid() && key.isNoLabel() && !key.isEvaluation();
  }

  public boolean isPaid() {
    return isProducerHidden();
  }

  public boolean isShortProducer() {
    return false;
  }

  public String getProducer() {
    return null;
  }

  /** A valid thread licence: its amount limits the concurrent conversions. */
  public boolean isFullyLicensed() {
    return isKeyValid() && key.isThreadLicense();
  }

  public boolean isDevelopmentOnly() {
    return isKeyValid() && key.isDeveloperLicense();
  }

  /** The serial number of the key, -1 without one. */
  public int getConcurrencyLimit() {
    return key.getSerialNumber();
  }

  /** The licensee. */
  public String getProductName() {
    return key.getLicensee();
  }

  /** The expiration date. */
  public String getOwnerName() {
    return key.getExpirationDate();
  }

  /** The maintenance expiration date. */
  public String getBuildVersion() {
    return key.getMaintenanceExpirationDate();
  }

  /** The licensed amount. */
  public int getBasePageCount() {
    return key.getAmount();
  }

  /** The licence type. */
  public String getEditionName() {
    return key.getLicenseType();
  }

  /** The processor cores that the key is checked against. */
  public int getMaxPageCount() {
    return key.getCpuCount();
  }

  /** The state of the key: 0 none, 1 found, 2 verified, 3 valid. */
  public int getLicenseCode() {
    return key.getState();
  }

  /** The SHA-256 of the key text in hex, null without a key. */
  public String getVersionString() {
    if (keyText == null) {
      return null;
    }
    try {
      final StringBuilder hex = new StringBuilder();
      for (final byte b : MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (final NoSuchAlgorithmException e) {
      return null;
    }
  }

  /** The key's fields as HTML table rows, for the error page. */
  public String getHostName() {
    return key.toHtml();
  }

  /** The text on the state of the key. */
  public String describeSource() {
    return key.getStatusText();
  }

  /** A short description: licensee and serial number, or the evaluation note. */
  public String getContactInfo() {
    return key.getLicenseDescription();
  }

  public String getEdition() {
    return key.getStatusText();
  }

  /** The options of a valid key, which may name features (none: an empty array); null otherwise. */
  public String[] getFeatures() {
    if (!isKeyValid()) {
      return null;
    }
    return key.getOptions() != null ? key.getOptions() : new String[0];
  }

  public boolean hasSubscription() {
    return false;
  }

  public boolean isDeactivated() {
    return false;
  }

  public boolean isDeactivatedOrInGrace() {
    return false;
  }

  public Integer getIssueTime() {
    return null;
  }

  public Integer getExpirationTime() {
    return null;
  }

  /** The date the product stops working after the grace period of a subscription: none. */
  public String getLicensee() {
    return null;
  }

  public boolean hasCloudService() {
    return false;
  }

  public void setLenient(final boolean lenient) {
    this.lenient = lenient;
  }
}
