/*
 * Checks a signed license key for the products it names and turns the outcome into state flags, a
 * mode and a status message. checkLicense drives the work: it needs a loaded document, moves the
 * mode to 1, reads the extra fields through loadFields, checks the signature, then picks a branch
 * by product and license type and hands one ValidationResult to applyResult. applyResult alone
 * sets the valid, restricted, outputAllowed, personal and failed flags and the message, and moves
 * the mode to 3 on success. The report, summary, text and HTML methods only read that state
 * afterwards, so they reflect the last check.
 */
package com.dallator.licensing.validation;

import com.dallator.licensing.AbstractLicense;
import com.dallator.licensing.LicenseException;
import com.dallator.licensing.xml.XmlUtil;
import com.dallator.pdfreactor.license.keys.LicensePublicKey;
import com.dallator.crypto.dsa.DsaMarker;

import java.security.interfaces.DSAPublicKey;
import java.util.ArrayList;

/**
* This Class implements the license validation logic.
*/
public final class ProductLicense extends AbstractLicense {
	static final private String pdfreactorName = "PDFreactor";
	static final private String nimbudocsEditorName = "Nimbudocs Editor";
	
	/**
	 * Cores covered by one license pack; getLicensePacksNeeded divides the detected core count by
	 * this and rounds up.
	 */
	static final private int CORES_PER_PACK = 4;
	static final private String CPU_TYPE = "CPU";
	static final private String CORPORATE_TYPE = "Corporate";
	static final private String SERVER_TYPE = "Server";
	static final private String OEM_TYPE = "OEM";
	static final private String PERSONAL_TYPE = "Personal";
	
	/**
	 * Read once at construction from the runtime's available processor count, so later changes to
	 * the processors are not seen by the checks.
	 */
	private final int cpuCount;
	/**
	 * When true, hasEnoughCpuCores passes whatever the seat count; only the private constructor
	 * used by verify sets it.
	 */
	private final boolean unlimitedCores;
	private final String targetProduct;
	private final ProductType productType;
	
	public static enum ProductType {
		PDF, IMAGES
	}

	/**
	 * These defaults hold until applyResult runs, so a license that was never checked reports
	 * valid and restricted with output allowed.
	 */
	private boolean valid = true;
	private boolean restricted = true;
	private boolean outputAllowed = true;
	private boolean personal = false;
  private boolean failed = false;
	private String statusMessage = "";
  /**
   * Product name matched against the editor name in isNimbudocsEditor and used by getPackUnit and
   * the text and HTML listings.
   */
  private String product2 = pdfreactorName;
  private boolean noEvalWatermark2 = false;
  private ArrayList<String> developers = null;
	private ArrayList<String> serverNames = null;
	/**
	 * Set by loadFields when the key covers this instance's productType; applyResult uses it for
	 * the VALID case.
	 */
	private boolean typeMatched = false;
	
	private boolean pdfOutput = false;
	private boolean imageOutput = false;
  private boolean noLabel = false;
	
	/**
	 * Public entry point; the core count always limits usage because unlimitedCores is passed as
	 * false.
	 */
	public ProductLicense(int mode, String productCode, String productVersion, String targetProduct, ProductType productType){
    this(mode, productCode, productVersion, targetProduct, productType, false);
  }

  private ProductLicense(int mode, String productCode, String productVersion, String targetProduct, ProductType productType, boolean unlimitedCores){
		super(mode, productCode, productVersion);
	  this.targetProduct = targetProduct;
		this.productType = productType;
		this.cpuCount = XmlUtil.getProcessorCount();
	  this.unlimitedCores = unlimitedCores;
	}
	
	/** Checks the license against the running version information.
	 * 
	 * @throws LicenseException if the License is not valid
	 */
	@Override
	public void validate() throws LicenseException{
		// Passes false for strictUsage, so a key for the editor product always ends as
		// INVALID_NDE_KEY_USAGE here.
		checkLicense(false);
	}

	@Override
	protected DSAPublicKey getPublicKey() {
		return new LicensePublicKey();
	}
	
	@Override
	protected void loadFields(){
		// Any failure while reading fields is only logged, so fields not yet read keep their
		// defaults and the signature check still runs.
		try{
			super.loadFields();
			this.serverNames = XmlUtil.getElementTexts(getDocument(), "servernames");
      this.noLabel = XmlUtil.hasElement(getDocument(), "nolabel");
			
			// Nimbudocs Editor licenses always match the product type
			if(isNimbudocsEditor()) {
				this.typeMatched = true;
			}
			else if(XmlUtil.hasElement(getDocument(), "outputformats")) {
				// The searches for pdf and image match those tag names anywhere in the document,
				// not only inside outputformats.
				if(XmlUtil.hasElement(getDocument(), "pdf")) 
					pdfOutput = true;
				if(XmlUtil.hasElement(getDocument(), "image")) 
					imageOutput = 	true;	
				// A key listing both formats matches either product type; for example productType
				// IMAGES with image present sets typeMatched even when pdf is present too.
				if(XmlUtil.hasElement(getDocument(), "pdf") && productType.equals(ProductType.PDF)) 
					typeMatched = true;
				if(XmlUtil.hasElement(getDocument(), "image") && productType.equals(ProductType.IMAGES)) 
					typeMatched = true;
			}
			// without output formats only the PDF product type matches
			else {
				if(productType.equals(ProductType.PDF))
					typeMatched = true;
			}
		}catch(Exception ex){
			logException(ex);
		}
	}

	/**
	 * Returns the license as readable string. 
	 */
	@Override
	public String toString(){
		final StringBuffer sb = new StringBuffer();
		// Each line is written only when its value is present, so a sparse key gives a short
		// listing; the label padding keeps the values in one column.
		if(getSerialNumber() > 0) sb.append("License serial no:     ").append(getSerialNumber()).append('\n');
		if(getName3() != null && getName3().length() >0)sb.append("Licensee:              ").append(getName3()).append('\n');
		if(getStreet() != null && getStreet().length() >0)sb.append("  Street:              ").append(getStreet()).append('\n');
		if(getCity() != null && getCity().length() >0)sb.append("  City:                ").append(getCity()).append('\n');
		if(getCountry() != null && getCountry().length() >0)sb.append("  Country:             ").append(getCountry()).append('\n');
		if(getProvidedBy() != null && getProvidedBy().length() >0)sb.append("Provided by:           ").append(getProvidedBy()).append('\n');
		if(product2 != null && product2.length() >0)sb.append("Product:               ").append(product2).append('\n');
		if((getMajorVersion() != null && getMajorVersion().length() >0) ||
				(getMinorVersion() != null && getMinorVersion().length() >0)){
			// A missing half of the version shows as the placeholder XX or YYY, so a key with only
			// a major version 7 prints 7.YYY.
			sb.append("Version:               ");
			if((getMajorVersion() != null && getMajorVersion().length() >0))	sb.append(getMajorVersion());
			else sb.append("XX");
			sb.append('.');
			if((getMinorVersion() != null && getMinorVersion().length() >0))	sb.append(getMinorVersion());
			else sb.append("YYY");
			sb.append('\n');
		}
		if(getLicenseType() != null && getLicenseType().length() >0)sb.append("License Type:          ").append(getLicenseType()).append('\n');
		if(getSeats()  > 0){
			sb.append("Amount:                ").append(getSeats());
			// The unit text comes from getPackUnit, so the plain-text listing reads CPU core for
			// the two named products, while getHtml prints the raw unit.
			if(getSeats() > 0 && (getUnit() != null && getUnit().length() >0))sb.append(' ').append(getPackUnit()).append("(s)");
			sb.append('\n');
		}
		if(isEducationalOnly())	sb.append("Edu:                   ").append(isEducationalOnly()).append('\n');
		if(getMaintenanceExpirationDate() != null && getMaintenanceExpirationDate().length() >0)sb.append("Maintenance Exp. Date: ").append(getMaintenanceExpirationDate()).append('\n');
		if(getExpiry() != null && getExpiry().length()> 0)sb.append("Expiration Date:       ").append(getExpiry()).append('\n');
		if(getPurchaseDate() != null && getPurchaseDate().length() >0)sb.append("Purchase Date:         ").append(getPurchaseDate()).append('\n');
		if(getServerNames() != null && getServerNames().size() >0)sb.append("Server names:          ").append(getServerNames()).append('\n');
		if(developers != null && developers.size() > 0)
			sb.append("Developers:            ").append(developers).append('\n');
		if(isNoActivation())sb.append("No Activation:         ").append(isNoActivation()).append('\n');
		if(getActivationUrl() != null && getActivationUrl().length() >0)sb.append("Acitvation URL:        ").append(getActivationUrl()).append('\n');
		if(noEvalWatermark2)	sb.append("No Eval Watermark:     ").append(noEvalWatermark2).append('\n');
		if (getSignDate() != null && getSignDate().length()>0) sb.append("Sign Date:             ").append(getSignDate()).append('\n');
		if(getBundledWith() != null && getBundledWith().length() > 0){
			sb.append("\nBundled with:\n");
			sb.append(getBundledWith()).append('\n');
		}
		if(getConditions() != null && !getConditions().isEmpty()){
			sb.append("\nConditions:\n");
			// Each condition goes on its own line here, whereas getHtml writes the whole list in
			// one cell.
			for(String s : getConditions()){
				sb.append(s).append('\n');
			}
		}
		return sb.toString();
	}
	
	@Override
	public String getHtml(){
		// Same fields as toString laid out as HTML table rows with no enclosing table element, so
		// the caller must supply it; values are inserted as they are.
		final StringBuffer sb = new StringBuffer();
		if(getSerialNumber() > 0) sb.append("<tr><td>License serial no:</td><td>").append(getSerialNumber()).append("</td></tr>\n");
		if(getName3() != null && getName3().length() >0)sb.append("<tr><td>Licensee:</td><td>").append(getName3()).append("</td></tr>\n");
		if(getStreet() != null && getStreet().length() >0)sb.append("<tr><td>  Street:</td><td>").append(getStreet()).append("</td></tr>\n");
		if(getCity() != null && getCity().length() >0)sb.append("<tr><td>  City:</td><td>").append(getCity()).append("</td></tr>\n");
		if(getCountry() != null && getCountry().length() >0)sb.append("<tr><td> Country:</td><td>").append(getCountry()).append("</td></tr>\n");
		if(getProvidedBy() != null && getProvidedBy().length() >0)sb.append("<tr><td>Provided by:</td><td>").append(getProvidedBy()).append("</td></tr>\n");
		if(product2 != null && product2.length() >0)sb.append("<tr><td>Product:</td><td>").append(product2).append("</td></tr>\n");
		if((getMajorVersion() != null && getMajorVersion().length() >0) ||
				(getMinorVersion() != null && getMinorVersion().length() >0)){
			sb.append("<tr><td>Version:</td><td>");
			if((getMajorVersion() != null && getMajorVersion().length() >0))	sb.append(getMajorVersion());
			else sb.append("XX");
			sb.append('.');
			if((getMinorVersion() != null && getMinorVersion().length() >0))	sb.append(getMinorVersion());
			else sb.append("YYY");
			sb.append("</td></tr>\n");
		}
		if(getLicenseType() != null && getLicenseType().length() >0)sb.append("<tr><td>License Type:</td><td>").append(getLicenseType()).append("</td></tr>\n");
		if(getSeats()  > 0){
			sb.append("<tr><td>Amount:</td><td>").append(getSeats());
			if((getUnit() != null && getUnit().length() >0))sb.append(' ').append(getUnit()).append("(s)");
			sb.append("</td></tr>\n");
		}
		if(isEducationalOnly())	sb.append("<tr><td>Edu:</td><td>").append(isEducationalOnly()).append("</td></tr>\n");
		if(getMaintenanceExpirationDate() != null && getMaintenanceExpirationDate().length() >0)sb.append("<tr><td>Maintenance Exp. Date:</td><td>").append(getMaintenanceExpirationDate()).append("</td></tr>\n");
		if(getExpiry() != null && getExpiry().length()> 0)sb.append("<tr><td>Expiration Date:</td><td>").append(getExpiry()).append("</td></tr>\n");
		if(getPurchaseDate() != null && getPurchaseDate().length() >0)sb.append("<tr><td>Purchase Date:</td><td>").append(getPurchaseDate()).append("</td></tr>\n");
		if(getServerNames() != null && !getServerNames().isEmpty())sb.append("<tr><td>Server names:</td><td>").append(getServerNames()).append("</td></tr>\n");
		if(developers != null && !developers.isEmpty())
			sb.append("<tr><td>Developers:</td><td>").append(developers).append("</td></tr>\n");
		if(getBundledWith() != null && getBundledWith().length() >0) sb.append("<tr><td valign=\"top\">Bundled with:</td><td>").append(getBundledWith()).append("</td></tr>\n");
		if(getConditions() != null && !getConditions().isEmpty()) sb.append("<tr><td valign=\"top\">Conditions:</td><td>").append(getConditions()).append("</td></tr>\n");
		if(isNoActivation())sb.append("<tr><td>No Activation:</td><td>").append(isNoActivation()).append("</td></tr>\n");
		if(getActivationUrl() != null && getActivationUrl().length() >0)sb.append("<tr><td>Acitvation URL:</td><td>").append(getActivationUrl()).append("</td></tr>\n");
		if(noEvalWatermark2)	sb.append("<tr><td>No Eval Watermark:</td><td>").append(noEvalWatermark2).append("</td></tr>\n");
		if (getSignDate() != null && getSignDate().length()>0) sb.append("<tr><td>Sign Date:</td><td>").append(getSignDate()).append("</td></tr>\n");
		return sb.toString();
	}

	@Override
	protected Class getResourceClass() {
		return DsaMarker.class;
	}
	
  /**
   * Checks the License against the running Jar
   * updates the LicenseMode and throws a LicenseException
   * with status message if the license is NOT VALID.
   * Mode 0 means no key, 1 and 2 evaluation, 3 an accepted license.
   * 
   * @param strictUsage whether a Nimbudocs Editor key may be used
   * @throws LicenseException
   */
  public void checkLicense(final boolean strictUsage) throws LicenseException {
    // With no document the branches are skipped and the mode stays as given to the constructor, so
    // the final check throws unless that mode is already 3.
    if (getDocument() != null) {
      // Mode 1 marks a key that is present but not yet verified; it stays there if the signature
      // fails.
      setMode(1);
      // Fields are read before the signature check, so the product name and type used below come
      // from this document.
      loadFields();
      if (verifySignature() == false) {
        applyResult(ValidationResult.INVALID);
      } else {
        // Mode 2 marks a verified signature; only applyResult with a valid result moves it on to
        // 3, so every failing result leaves 2 and triggers the exception below.
        setMode(2);

        // Editor keys are accepted only when strictUsage is true, then checked for cores when
        // CPU-typed and for expiry, but not for major version.
        if (isNimbudocsEditor()) {
	        if(!strictUsage) {
	        	applyResult(ValidationResult.INVALID_NDE_KEY_USAGE);
	        }
	        else if (isCpuLicense() && !hasEnoughCpuCores()) {
	        	applyResult(ValidationResult.INVALID_CPU_CORE_AMOUNT);
	        } else if (!isUnexpired()) {
	        	applyResult(ValidationResult.INVALID_EXPIRATION_DATE);
	        } else if (isEvaluation() && productType.equals(ProductType.PDF)) {
	        	applyResult(ValidationResult.VALID_EVAL);
	        } else {
	        	applyResult(ValidationResult.VALID);
	        }
        } else if (isEvaluation()) {
          if (hasNoExpiry()) {
            applyResult(ValidationResult.NO_EXPIRATION_DATE);
          } else if (!hasMatchingMajorVersion()) {
            applyResult(ValidationResult.INVALID_MAJOR_VERSION);
          } else if (!isUnexpired()) {
            applyResult(ValidationResult.INVALID_EXPIRATION_DATE);
          } else {
            applyResult(ValidationResult.VALID_EVAL);
          }
        } else if (isCpuLicense()) {
          if (!hasEnoughCpuCores()) {
            applyResult(ValidationResult.INVALID_CPU_CORE_AMOUNT);
          } else if (!hasMatchingMajorVersion()) {
            applyResult(ValidationResult.INVALID_MAJOR_VERSION);
          } else if (!isUnexpired()) {
            applyResult(ValidationResult.INVALID_EXPIRATION_DATE);
          } else {
            applyResult(ValidationResult.VALID);
          }
        } else if (isServerLicense()) {
          if (!hasMatchingMajorVersion()) {
            applyResult(ValidationResult.INVALID_MAJOR_VERSION);
          } else if (!isUnexpired()) {
            applyResult(ValidationResult.INVALID_EXPIRATION_DATE);
          } else {
            applyResult(ValidationResult.VALID);
          }
        } else if (isOemLicense()) {
          if (!hasMatchingMajorVersion()) {
            applyResult(ValidationResult.INVALID_MAJOR_VERSION);
          } else if (!isUnexpired()) {
            applyResult(ValidationResult.INVALID_EXPIRATION_DATE);
          } else {
            applyResult(ValidationResult.VALID);
          }
        } else if (isPersonalType()) {
          if (!isUnexpired()) {
            applyResult(ValidationResult.INVALID_EXPIRATION_DATE);
          } else {
            applyResult(ValidationResult.VALID_PERSONAL);
          }
        } else {
          applyResult(ValidationResult.INVALID);
        }
      }
    }
    // The message is empty when statusMessage is empty, so the exception can carry no text.
    if (getMode() != 3)
      throw new LicenseException(getFullMessage());
  }

  public static void verify(int mode, String key) throws LicenseException {
    // The product name stands in for code, version and target product, the type is PDF and cores
    // are unlimited, so the core check always passes here.
    final ProductLicense license = new ProductLicense(mode, pdfreactorName, pdfreactorName, pdfreactorName, ProductType.PDF, true);
    license.loadFromString(key);
    // validate runs checkLicense(false), so this throws for editor keys and for any result that
    // leaves the mode below 3.
    license.validate();
  }

	public boolean isPdfOutput() {
		return this.pdfOutput;
	}

	public boolean isImageOutput() {
		return this.imageOutput;
	}

  public boolean isNoLabel() {
    return noLabel;
  }

  private boolean hasEnoughCpuCores() {
    // Cores are compared with the seat count, one seat per core; for example 8 detected cores
    // against 4 seats fails, 4 against 4 passes.
    return this.unlimitedCores ? true : getCpuCount() <= getSeats();
  }
  
	private ArrayList<String> getServerNames() {
		return this.serverNames;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isRestricted() {
		return restricted;
	}

	public void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	public boolean isOutputAllowed() {
		return outputAllowed;
	}

	public boolean isPersonal() {
		return personal;
	}

	public boolean isFailed() {
		return failed;
	}
	
	public String getFullMessage() {
		// The log text is appended only when a status message exists.
		return XmlUtil.isEmpty(statusMessage)?"":statusMessage+getLog();
	}
	
	public String getPackUnit(){
		// The first name is compared ignoring case, the editor name exactly.
		if(product2.equalsIgnoreCase(pdfreactorName) || product2.equals(nimbudocsEditorName))
		  return "CPU core";
		else 
			return getUnit();
	}

	public String getLicenseDescription(){
		StringBuffer surroundings = new StringBuffer();
		// Any mode other than 3 is described as evaluation, including a verified key that failed a
		// later check.
		if (getMode()==3) {
			// A serial number of -1 is left out of the description.
			if(getSerialNumber() != -1) {
				surroundings.append("Serial No: ").append(getSerialNumber()).append(", ");
			}
			surroundings.append("Licensed for: ").append(getName3());

		} else {
			surroundings.append("Evaluation Version");
		}
		return surroundings.toString();
	}

  public String getReport() {
    final StringBuffer sb = new StringBuffer();
	
    // The pack count is shown for every mode, even when no key was found.
    final int cpus = getCpuCount();

    sb.append("CPU cores detected:    ").append(cpus).append("\n");		
    sb.append("License packs needed:  ").append(getLicensePacksNeeded(cpus)).append("\n");

   	switch(getMode()){
    	case 0:
	    	sb.append("No license key found.").append("\n");
	    	sb.append(pdfreactorName).append(" is running in EVALUATION mode.\n");
	    	break;
      case 1:
      case 2:
      	// Modes 1 and 2 show the failure message followed by the evaluation notice.
      	sb.append(getFullMessage()).append("\n");
	    	sb.append(pdfreactorName).append(" is running in EVALUATION mode.\n");
	    	break;
      case 3:
      	// An accepted license lists all its fields through toString; any other mode value adds
      	// nothing after the core lines.
      	sb.append(toString());
	    	break;
	    default:  
    }

    return sb.toString();
  }
  
  public String getSummary() {
    final StringBuffer sb = new StringBuffer();
    final int cpus = getCpuCount();

    sb.append(cpus + " CPU cores have been detected by Java.\n");
    sb.append(getLicensePacksNeeded(cpus)+" license pack(s) are required.");

   // The seat line appears for any mode but 0, so a key that failed validation still reports its
   // seat count.
   if(getMode() != 0 && getSeats() > 0) 
   	sb.append("\nFound license key valid for "+getSeats()+" "+ getPackUnit()+"(s).");
    
    return sb.toString();
  }
  
	public int getLicensePacksNeeded(int cpus) {
		// Zero or negative counts need no packs; otherwise the count is rounded up, e.g. 6 cores
		// give ceil(6 / 4.0) = 2 packs and 9 cores give 3.
		if (cpus <= 0)
			return 0;
    return (int) Math.ceil(cpus / (double) CORES_PER_PACK);
  }

	/**
	 * Sole place that sets the result flags and message; success results clear the message and set
	 * mode 3, failures leave the mode as checkLicense set it.
	 */
	private void applyResult(ValidationResult result) {
		switch (result) {
		case VALID:
			this.valid = true;
			// Both flags follow typeMatched together, so a key covering the product type gives
			// restricted false and outputAllowed false, and a non-matching one gives both true.
			this.restricted = !typeMatched;
			this.outputAllowed = !typeMatched;
			this.failed = false;
			this.statusMessage = "";
			this.setMode(3);
			break;
		case VALID_EVAL:
			this.valid = true;
			this.restricted = false;
			this.outputAllowed = true;
			this.failed = false;
			this.statusMessage = "";
			this.setMode(3);
			break;
    case VALID_PERSONAL:
      this.valid = true;
      this.restricted = false;
      // Personal keys are unrestricted but disallow output, and only this case sets personal.
      this.outputAllowed = false;
      this.personal = true;
      this.failed = false;
      this.statusMessage = "";
      this.setMode(3);
      break;
		case INVALID_CPU_CORE_AMOUNT:
			// Core, version and expiry failures keep valid true but set restricted and failed, so
			// callers can tell them apart from a rejected key.
			this.valid = true;
			this.restricted = true;
			this.outputAllowed = true;
			this.failed = true;
			final int cpus = getCpuCount();
			// The extra packs are the difference in packs needed; for example 8 detected cores and
			// 4 seats give 2 - 1 = 1 additional pack.
			statusMessage = "Insufficient license packs. "
				+ "This license can only be used with "+getSeats()+" CPU cores. "
				+ cpus + " CPU cores have been detected by Java. "
        + (getLicensePacksNeeded(cpus) - getLicensePacksNeeded(getSeats())) + " additional license pack(s) are required.";
			break;
		case INVALID_MAJOR_VERSION:
			this.valid = true;
			this.restricted = true;
			this.outputAllowed = true;
			this.failed = true;
			// productCode is the running product's code, given to the constructor, while the major
			// version comes from the key.
			statusMessage = "This license key is valid only for use with "+targetProduct+" version "+getMajorVersion()+" and cannot be used with "+productCode;
			break;
		case INVALID_EXPIRATION_DATE:
			this.valid = true;
			this.restricted = true;
			this.outputAllowed = true;
			this.failed = true;
			statusMessage = "This license has expired on " + getExpiry()+".";
			break;
		case INVALID_NDE_KEY_USAGE:
			// Editor-key misuse, a missing expiry and the default case clear valid, restricted and
			// outputAllowed and set failed.
			this.valid = false;
			this.restricted = false;
			this.outputAllowed = false;
			this.failed = true;
			statusMessage = "This license key is only valid for use with "+nimbudocsEditorName+".";
			break;
		case NO_EXPIRATION_DATE:
			this.valid = false;
			this.restricted = false;
			this.outputAllowed = false;
			this.failed = true;
			statusMessage = "The license key has no expiration date.";
			break;
		default:
			this.valid = false;
			this.restricted = false;
			this.outputAllowed = false;
			this.failed = true;
			statusMessage = "The license key is invalid.";
			break;
		}
	}
	
	private boolean isCpuLicense() {
		// The type checks compare ignoring case, so cpu and CPU both select the CPU branch.
		return getLicenseType().equalsIgnoreCase(CPU_TYPE);
	}

	private boolean isServerLicense() {
		// Corporate and Server keys share the same version and expiry rules.
		return getLicenseType().equalsIgnoreCase(CORPORATE_TYPE) ||
			getLicenseType().equalsIgnoreCase(SERVER_TYPE);
	}

	private boolean isOemLicense() {
		return getLicenseType().equalsIgnoreCase(OEM_TYPE);
	}

  private boolean isPersonalType() {
    return getLicenseType().equalsIgnoreCase(PERSONAL_TYPE);
  }

  private boolean isNimbudocsEditor() {
	// check if the license has product value "Nimbudocs Editor"
      return product2.equalsIgnoreCase(nimbudocsEditorName);
  }

	/**
	 * Outcome chosen by checkLicense; each value maps to one flag and message set in applyResult,
	 * with INVALID reaching the default case.
	 */
	private enum ValidationResult {
		VALID, VALID_EVAL, VALID_PERSONAL, INVALID_CPU_CORE_AMOUNT, INVALID_MAJOR_VERSION, INVALID_EXPIRATION_DATE, INVALID_NDE_KEY_USAGE, NO_EXPIRATION_DATE, INVALID;
	}

	private int getCpuCount(){
		return this.cpuCount;
  }


}
