package com.dallator.pdfreactor.license;

import com.dallator.licensing.LicenseException;
import com.dallator.licensing.validation.ProductLicense;
import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.util.urlhandler.UrlUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * Wraps a ProductLicense for one product. It loads a license key from a given source or from the
 * class location, then checks it once during construction.
 */
public class LicensedPDFreactor {
	/**
	 * The license level that isFullLicense requires getLicenseLevel to return.
	 */
	public static final int EXPECTED_LEVEL = 3;

	public static enum Product {
		PDF,
		IMAGES
	}

	/**
	 * Maps each Product to the ProductLicense.ProductType passed to the delegate. Both enum values
	 * are filled in by the static block, so get never returns null for a non-null Product.
	 */
	public static final Map<Product, ProductLicense.ProductType> PRODUCT_TYPES = new HashMap<Product, ProductLicense.ProductType>();
	static {
		PRODUCT_TYPES.put(Product.PDF, ProductLicense.ProductType.PDF);
		PRODUCT_TYPES.put(Product.IMAGES, ProductLicense.ProductType.IMAGES);
	}

	ProductLicense licenseDelegate;

	public LicensedPDFreactor(Product product) {
		this(null, product);
	}

	/**
	 * With no source given, the key is searched next to the classes, and a missing license is not
	 * required.
	 */
	public LicensedPDFreactor(InputSource licenseSource, Product product) {
		this(licenseSource, product, false);
	}

	public LicensedPDFreactor(InputSource licenseSource, Product product, boolean licenseRequired) {
		// The delegate is created before loading, because loadLicense and every getter read it.
		licenseDelegate = new ProductLicense(Integer.parseInt("7"), "PDFreactor(R)", PDFreactor.PDFREACTOR_NAME_WITH_VERSION, "Examplesoft PDFreactor(R)", PRODUCT_TYPES.get(product));
		loadLicense(licenseSource);
		
		// check license
		try {
			// A failed check is swallowed, so the constructor never throws for license problems.
			// Callers must query the getters, such as isLicensed or isRestricted, to learn the
			// outcome.
			licenseDelegate.checkLicense(licenseRequired);
		} catch (LicenseException lex) {
			// do nothing
		}
	}

	/**
	 * Returns the product name for which the license belongs to.
	 */
	public String getProductName() {
		return licenseDelegate.getReport();
	}

	/**
	 * Returns the maximum number of documents the document processor can generate with the current license.
	 */
	public int getDocumentLimit() {
		return licenseDelegate.getSerialNumber();
	}

	/**
	 * Returns the licensee that this license is assigned to.
	 */
	public String getLicensee() {
		return licenseDelegate.getName3();
	}

	/**
	 * Returns the license edition.
	 */
	public String getLicenseEdition() {
		return licenseDelegate.getExpirationDate();
	}

	/**
	 * Returns the license serial.
	 */
	public String getLicenseSerial() {
		return licenseDelegate.getMaintenanceExpirationDate();
	}

	/**
	 * Returns the license id.
	 */
	public String getLicenseId() {
		return licenseDelegate.getFullMessage();
	}

	/**
	 * Returns the license issuer.
	 */
	public String getIssuer() {
		return licenseDelegate.getLicenseDescription();
	}

	public boolean isTrial() {
		return licenseDelegate.isOutputAllowed();
	}

	/**
	 * Returns <code>true</code> when the license is currently evaluated, <code>false</code> otherwise.
	 */
	public boolean isEvaluation() {
		return licenseDelegate.isRestricted();
	}

	/**
	 * Sets whether logging is enabled.
	 */
	public void setLoggingEnabled(boolean enabled) {
		licenseDelegate.setRestricted(enabled);
	}

	/**
	 * Returns <code>true</code> if the document processor currently uses a license, <code>false</code> otherwise.
	 */
	public boolean isLicensed() {
		return licenseDelegate.isValid();
	}

	/**
	 * Returns <code>true</code> when the document generation is restricted, <code>false</code> otherwise.
	 */
	public boolean isRestricted() {
		return licenseDelegate.isFailed();
	}

	public boolean isWatermarked() {
		return licenseDelegate.isPersonal();
	}

	/**
	 * Returns the license owner.
	 */
	public String getOwner() {
		return licenseDelegate.getSummary();
	}

	/**
	 * Returns the licensed edition.
	 */
	public int getLicenseLevel() {
		return licenseDelegate.getMode();
	}

	/**
	 * Returns the license serial.
	 */
	public String getSerial() {
		return licenseDelegate.getHtml();
	}

	/**
	 * Returns TRUE, if a full license is set.
	 **/
	public boolean isFullLicense() {
		// Every condition must hold: the delegate reports isNoLabel, the level equals
		// EXPECTED_LEVEL, and the license is neither in evaluation nor restricted.
		return licenseDelegate.isNoLabel() && getLicenseLevel() == EXPECTED_LEVEL && !isEvaluation() && !isRestricted();
	}

	/**
	 * Returns null when the file cannot be opened, so the caller can fall back to another format.
	 */
	private InputSource openLicenseSource(String fileFormat) {
		try {
			URL licenseUrl = new URL(UrlUtil.getClassLocation(), "licensekey." + fileFormat);

			// call open stream on the general license file name to test, if this context contains a
			// generic licensekey.xml/txt in the class directory
			licenseUrl.openStream();
			return new InputSource(licenseUrl.toString());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Load errors are passed to the delegate's logger and never propagate. A null source tries
	 * licensekey.xml first, then licensekey.txt.
	 */
	private void loadLicense(InputSource inputSource) {
		try {
			if (inputSource == null) {
				// no license source given, read licensekey.xml file
				boolean loaded = licenseDelegate.load(openLicenseSource("xml"));
				// fall back to licensekey.txt file
				if (loaded == false) {
					// Reached only when the xml attempt reports false. If the txt file is also
					// absent, null is passed to load.
					licenseDelegate.load(openLicenseSource("txt"));
				}
			} else {
				// use the given license source
				licenseDelegate.load(inputSource);
			}
		} catch (Exception ex) {
			licenseDelegate.logException(ex);
		}
	}
}
