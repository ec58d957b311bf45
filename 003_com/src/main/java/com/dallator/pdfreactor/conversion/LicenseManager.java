package com.dallator.pdfreactor.conversion;

import com.dallator.pdfreactor.feature.License;

/**
 * The licence of a product type, as the command line and the merging of documents ask for it:
 * a {@link License} without a key, so evaluation mode.
 */
public class LicenseManager {

  public enum ProductType {
    PDF, IMAGES
  }

  private final License license;

  public LicenseManager(ProductType type) {
    license = new License(type == ProductType.IMAGES ? License.OutputKind.IMAGES : License.OutputKind.PDF);
  }

  /** Licensee and serial number, or the evaluation note. */
  public String getLicenseReference() {
    return license.getContactInfo();
  }

  /** The text on the state of the licence. */
  public String getCompanyName() {
    return license.getEdition();
  }

  /** Whether the evaluation page is added. */
  public boolean isTrial() {
    return license.isEvaluation();
  }
}
