package com.dallator.licensing;

import com.dallator.context.Application;
import com.dallator.licensing.LicenseException;
import com.dallator.licensing.ProductInfo;
import com.dallator.crypto.dsa.DsaMarker;
import com.dallator.crypto.dsa.DsaPublicKey;
import com.dallator.util2.AppContexts;
import com.dallator.util2.IoUtils;
import com.dallator.util2.ProductFilter;

import java.io.IOException;
import java.security.interfaces.DSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * License key handling for PDFreactor and Nimbudocs Editor.
 */
public final class LicenseKey extends ProductInfo {

  /** The name of the product represented by this object. */
  private static final String PRODUCT_NAME = "PDFreactor";

  /** The name of the Nimbudocs Editor product. */
  private static final String NIMBUDOCS_EDITOR_NAME = "Nimbudocs Editor";
  
  /** The number of cores per license (CPU) pack. */
  private static final int CORES_PER_PACK = 4;
  
  /** CPU type license. */
  private static final String CPU_TYPE = "CPU";
  private static final String CORPORATE_TYPE = "Corporate";
  private static final String SERVER_TYPE = "Server";
  private static final String OEM_TYPE = "OEM";
  private static final String PERSONAL_TYPE = "Personal";
  private static final String PRO_TYPE = "Pro";
  private static final String PREMIUM_TYPE = "Premium";
  private static final String CLUSTER_TYPE = "Cluster";
  private static final String ENTERPRISE_TYPE = "Enterprise";
  private static final String DEVELOPER_TYPE = "Developer";
  private static final String THREAD_TYPE = "Thread";
  
  /**
   * The schema is read once when the class loads, and it is null if the resource could not be
   * read.
   */
  private static final byte[] SCHEMA_BYTES = loadSchema();
  
  // variables set by validate()
  private boolean usable=true;
  private boolean enabled=true;
  private boolean allowed=true;
  private boolean restricted=false;
  private boolean errorState = false;
  /**
   * This is set only when the key is rejected for the products passed to validate.
   */
  private Application[] products = null; // the products the key was rejected for
  private String message=""; // explains the current state
  private boolean noWatermark = false;
  private ArrayList<String> developers = null;
  private ArrayList<String> serverNames = null;
  private ArrayList<String> options = null;
  private boolean outputRestricted = false;
  private boolean noLabel = false; 

  /**
   * This flag is only ever set to true, so it stays set on later calls of validate.
   */
  private boolean invalidStructure = false;
  
  /** The number of processor cores available at this site. */
  private final int cpuCount;
  
  /** Whether the core count is not checked against the licensed amount. */
  private final boolean unlimitedCpus;
  
  /** The name of the product represented by this object. */
  private final String productName;
  
  private final OutputFormat format;
  
  private static final String ENCODED_NUMBERS = "MjEyMzsyMTU5OzIyNjc7MjI2ODsyMzU4OzIzODI7MjQzNDsyNDY5OzI2MDA7MjYxNDsyNjU5OzI2NjA7MjczNzsyNzUzOzI3OTg7MjgwMDsyODM3OzI4NjI7Mjg2MzsyOTg2OzI5ODc7MzEyMjszMTIzOzMxMjQ7MzEyNTszMTI2OzMxMjc7MzEyODszMTI5OzMxMzA7MzEzMTszMTMyOzMxMzM7MzE4MjszMTkzOzMyMDA7MzIxNTszMzc1OzMzOTg7MzM5OTszNDAwOzM0MDI7MzQyNDszNDU4OzM0NzE7MzQ4NDszNDk0OzM1Mjc7MzUyODszNTI5OzM1MzA7MzUzNjszNTM3OzM1NDc7MzU1MjszNTY1OzM2MjA7MzYyOTszNjU2OzM2ODg7MzY4OTszNjkxOzM2OTg7MzcwMzszNzI1OzM3NDE7Mzc3NjszNzg0OzM4MDA7MzgwMTszODA4OzM4MTE7MzgyODszODMyOzM4MzM7MzgzNDszODYyOzM4Njc7Mzg3NTszODc2OzM4ODE7MzkwMTszOTQ4OzM5NDk7Mzk1MDszOTU1OzM5NTY7Mzk2NTszOTcyOzM5ODI7Mzk4ODszOTk4OzQwMDE7NDAxNDs0MDM0OzQwMzk7NDA0OTs0MDY0OzQwODc7NDA5MTs0MTEyOzQxNDU7NDE0Njs0MTYxOzQxNzA7NDE3Nzs0MTg2OzQxODk7NDIxMzs0MjE2OzQyMTk7NDI0MDs0MjQ1OzQyNTQ7NDI1NTs0MjU2OzQyNjQ7NDI3MDs0Mjc2OzQyNzg7NDI3OTs0MzAwOzQzMTI7NDMxNTs0MzU0OzQzNTU7NDM5MTs0NDMxOzQ0MzI7NDQzMzs0NDM0OzQ0MzU7NDQzNzs0NDM4OzQ0Mzk7NDUyMzs0NTQwOzQ1NDk7NDU1Mjs0NzIyOzQ3MjM7NDcyNDs0NzQ0OzQ4MTM7NDgxOTs0ODM5OzQ4NDA7NDg0MTs0ODk0OzQ5MTE7NDkxMjs0OTE5OzQ5MzE7NDk0Mzs0OTQ0OzQ5NTk7NDk2MDs1MDA1OzUwMTE7NTAxNDs1MDE1OzUwMzY7NTAzOTs1MDU4OzUwNjI7NTA5ODs1MTAwOzUxMjc7NTE1Njs1MTU3OzUxNTg7NTE1OTs1MTgwOzUyNzE7NTMyMTs1MzYzOzUzODc7NTM5MDs1NDQyOzU0Njk7NTY4ODs1NzM0OzU3NzE7NTgzMDs1ODU2OzU4NTc7NTg1ODs1OTQ1OzU5NDg7NjAwMjs2MjEwOzYyNDk7NjI1MDs2MzI4OzYzMjk7NjMzMDs2MzY4OzYzOTU7NjM5OTs2NDQ3OzY0NzM7NjUxMzs2NTE0OzY1MjQ7NjYxNw==";
  private static final String ENCODED_STRINGS = "MzAyYzAyMTQzY2Y5YWExYTY4NTI1ODVlMDUwNTQ2OGMxMmZkMDI5MmYwOGU4MDgzMDIxNDAyZDkxYzY3Y2QwMjE5MzZmMjA4ZjIyOWNiMzQ1NDBlMjYwMWEyYjU7MzAyYzAyMTQxZjgyY2ZmMWM5MGQ5ZWMyNmRjMGYxYjliY2MxZDYxNTkzMzA2YTQ1MDIxNDYyM2RmYzk3YThiZmE5ODgyZjBlMmMxNmIyZjkwNDVkNjQ5NjgwNDI7MzAyYzAyMTQyZTdkOTFhYjgyZDcwNjgyODI4NzA3OTQ2MGY4ZWVhYjA1NThmZjk5MDIxNDcxMjI4ODk5ZmNmMDMzYTI5NDEzYjdiMmZiNjlkNTUyZTUzYzRiYzc7MzAyZDAyMTUwMDhjZjJjNTg0Y2Y4OGE3YjVhOTNjY2ExNmU0NGVlNmUxYjhkMTAyNTMwMjE0NjdjZDUzOWI2ZWE5OGJiZDA5NzFhNzRhNGZlYjlkYzZjZmM4MGViMzszMDJkMDIxNTAwODc4MTYyYTJjNGRmM2NmODBiMDU3ZTI0ZTY4NmY1ZGNiZDY2MTlkODAyMTQ2ZDI0YTJjZWQ5MTFhZTlkZmU4YzI0ODVkY2VhNzdkOTFiYTU4MGQxOzMwMmMwMjE0MjQ3ZmZiYjUzMTQ1NWNhNzI4YmRjNjk1OWQ0ZWM3Y2U5MDNmN2E3OTAyMTQxNTdkZTkzM2ZlNTQzMjFiNjViOWM3YTJiNWExMTA0ZmRkNTBlYjlj";
  /**
   * Both filter sets are parsed once when the class loads and are shared by every filter
   * createFilter returns.
   */
  private static final Set<Integer> FILTER_NUMBERS = ProductFilter.parseIds(ENCODED_NUMBERS);
  private static final Set<String> FILTER_STRINGS = ProductFilter.parseNames(ENCODED_STRINGS);
  
  /**
   * Constructs a new license key using the specified information.
   * 
   * @param code the code of the product represented by the license key
   * @param name the name of the component
   * @param version the version of the component
   * @param productName the name of the product represented by this object
   * @param format the format of the product represented by this object
   */
  public LicenseKey(final int code, final String name, final String version, final String productName, final OutputFormat format) {
    // Public instances never have unlimited CPUs.
    this (code, name, version, productName, format, false);
  }
  
  /**
   * Constructs a new license key using the specified information.
   * 
   * @param code the code of the product represented by the license key
   * @param name the name of the component
   * @param version the version of the component
   * @param productName the name of the product represented by this object
   * @param format the format of the product represented by this object
   * @param unlimitedCpus whether CPUs are unlimited
   */
  private LicenseKey(final int code, final String name, final String version, final String productName, final OutputFormat format, final boolean unlimitedCpus) {
    super(code, name, version);
    this.productName = productName;
    this.format = format;
    // The processor count is read once at construction, so later changes are not seen by this key.
    this.cpuCount = AppContexts.getProcessorCount();
    this.unlimitedCpus = unlimitedCpus;
  }

  @Override
  public void check() throws LicenseException {
    // A null products array disables the product variant check in validate.
    validate((Application[])null);
  }
  
  @Override
  protected DSAPublicKey createPublicKey() {
    return new DsaPublicKey();
  }

  @Override
  protected void loadSettings() {
    // Any failure while reading settings is reported instead of thrown, so validate can go on and
    // decide the status. Settings read before the failure stay set.
    try {
      super.loadSettings();
      serverNames = IoUtils.getElementTexts(getLicenseElement(), "servernames"); // load server names, if any
      
      noLabel = IoUtils.hasElement(getLicenseElement(), "nolabel");
      
      // Keys for the editor product are always output restricted, whatever elements they contain.
      if (this.isNimbudocsLicense()) {
        outputRestricted = true;
      } else {
        if (IoUtils.hasElement(getLicenseElement(), "outputformats")) {
          // output formats make the structure invalid from key version 8 on
          if (getKeyVersion() >= 8) {
            invalidStructure = true;
          }
          
          if (IoUtils.hasElement(getLicenseElement(), OutputFormat.PDF.name().toLowerCase())) {
            addOutputFormat(OutputFormat.PDF.name());
          }

          if (IoUtils.hasElement(getLicenseElement(), "image")) {
            addOutputFormat(OutputFormat.IMAGE.name());
          }
          
          // Restriction applies when the options list names this instance's format, for example
          // "pdf" for OutputFormat.PDF.
          if (hasOption(this.format.name().toLowerCase())) {
            outputRestricted = true;
          }
        } else if (IoUtils.hasElement(getLicenseElement(), "options")) {
          // options make the structure invalid in key versions 6 and 7
          if (getKeyVersion() >= 6 && getKeyVersion() <= 7) {
            invalidStructure = true;
          }
          // hasOption lowercases only its argument, so an option stored here with upper case
          // letters never matches.
          options = IoUtils.getElementTexts(getLicenseElement(), "option", true);
          
          if (hasOption(this.format.name().toLowerCase())) {
            outputRestricted = true;
          }
        } else {
          // A key with neither element restricts only a PDF instance. An IMAGE instance keeps
          // options null and stays unrestricted.
          if (this.format.equals(OutputFormat.PDF)) {
            addOutputFormat(OutputFormat.PDF.name());
            outputRestricted = true;
          }
        }
      }
    } catch (Exception e) {
      reportError(e, new String[0]);
    }
  }
  
  @Override
  public String toString() {
    StringBuffer toString = new StringBuffer();

    // Fields that are empty, null or not positive are left out of the text.
    if (getSerialNumber()>0) {
      toString.append("License serial no:     ").append(getSerialNumber()).append('\n');
    }
    if (getLicensee()!=null && getLicensee().length()>0) {
      toString.append("Licensee:              ").append(getLicensee()).append('\n');
    }
    if (getStreet()!=null && getStreet().length()>0) {
      toString.append("  Street:              ").append(getStreet()).append('\n');
    }
    if (getCity()!=null && getCity().length()>0) {
      toString.append("  City:                ").append(getCity()).append('\n');
    }
    if (getCountry()!=null && getCountry().length()>0) {
      toString.append("  Country:             ").append(getCountry()).append('\n');
    }
    if (getProvider()!=null && getProvider().length()>0) {
      toString.append("Provided by:           ").append(getProvider()).append('\n');
    }
    if (getProduct()!=null && getProduct().length()>0) {
      toString.append("Product:               ").append(getProduct()).append('\n');
    }
    // A version part that is missing is shown as the placeholder XX or YYY, so the line always has
    // the form major.minor.
    if ((getMajorVersion()!=null && getMajorVersion().length()>0) || (getMinorVersion()!=null && getMinorVersion().length()>0)) {
      toString.append("Version:               ");
      if (getMajorVersion()!=null && getMajorVersion().length()>0) {
        toString.append(getMajorVersion());
      } else {
        toString.append("XX");
      }
      toString.append('.');
      if (getMinorVersion()!=null && getMinorVersion().length()>0) {
        toString.append(getMinorVersion());
      } else {
        toString.append("YYY");
      }
      toString.append('\n');
    }
    if (getLicenseType()!=null && getLicenseType().length()>0) {
      toString.append("License Type:          ").append(getLicenseType()).append('\n');
    }
    // The unit label replaces the raw unit, so the main products show CPU cores.
    if (getAmount()>0) {
      toString.append("Amount:                ").append(getAmount());
      if (getAmount()>0 && getUnit()!=null && getUnit().length()>0) {
        toString.append(' ').append(this.getUnitLabel()).append("(s)");
      }
      toString.append('\n');
    }
    if (isEdu()) {
      toString.append("Edu:                   ").append(isEdu()).append('\n');
    }
    if (getMaintenanceExpirationDate()!=null && getMaintenanceExpirationDate().length()>0) {
      toString.append("Maintenance Exp. Date: ").append(getMaintenanceExpirationDate()).append('\n');
    }
    if (getExpirationDate()!=null && getExpirationDate().length()>0) {
      toString.append("Expiration Date:       ").append(getExpirationDate()).append('\n');
    }
    if (getPurchaseDate()!=null && getPurchaseDate().length()>0) {
      toString.append("Purchase Date:         ").append(getPurchaseDate()).append('\n');
    }
    if (getServerNames() != null && getServerNames().size() > 0) {
      toString.append("Server names:          ").append(getServerNames()).append('\n');
    }
    if (developers!=null && developers.size()>0) {
      toString.append("Developers:            ").append(developers).append('\n');
    }
    if (isNoActivation()) {
      toString.append("No Activation:         ").append(isNoActivation()).append('\n');
    }
    if (getActivationUrl()!=null && getActivationUrl().length()>0) {
      toString.append("Acitvation URL:        ").append(getActivationUrl()).append('\n');
    }
    if (noWatermark) {
      toString.append("No Eval Watermark:     ").append(noWatermark).append('\n');
    }
    if (getSignDate()!=null && getSignDate().length()>0) {
      toString.append("Sign Date:             ").append(getSignDate()).append('\n');
    }
    if (getBundledWith()!=null && getBundledWith().length()>0) {
      toString.append("\nBundled with:\n");
      toString.append(getBundledWith()).append('\n');
    }
    if (getConditions()!=null && !getConditions().isEmpty()) {
      toString.append("\nConditions:\n");
      for (final String cond : getConditions()) {
        toString.append(cond).append('\n');
      }
    }
    
    return toString.toString();
  }
  
  /**
   * Returns a representation of the license key parameters as an HTML string.
   * 
   * @return The license represented as an HTML string.
   */
  @Override
  public String toHtml() {
    // This produces table rows only, without a surrounding table element.
    var s = new StringBuffer();
    
    if (getSerialNumber()>0) {
      s.append("<tr><td>License serial no:</td><td>").append(getSerialNumber()).append("</td></tr>\n");
    }
    if (getLicensee()!=null && getLicensee().length()>0) {
      s.append("<tr><td>Licensee:</td><td>").append(getLicensee()).append("</td></tr>\n");
    }
    if (getStreet()!=null && getStreet().length()>0) {
      s.append("<tr><td>  Street:</td><td>").append(getStreet()).append("</td></tr>\n");
    }
    if (getCity()!=null && getCity().length()>0) {
      s.append("<tr><td>  City:</td><td>").append(getCity()).append("</td></tr>\n");
    }
    if (getCountry()!=null && getCountry().length()>0) {
      s.append("<tr><td> Country:</td><td>").append(getCountry()).append("</td></tr>\n");
    }
    if (getProvider()!=null && getProvider().length()>0) {
      s.append("<tr><td>Provided by:</td><td>").append(getProvider()).append("</td></tr>\n");
    }
    if (getProduct()!=null && getProduct().length()>0) {
      s.append("<tr><td>Product:</td><td>").append(getProduct()).append("</td></tr>\n");
    }
    if ((getMajorVersion()!=null && getMajorVersion().length()>0) || (getMinorVersion()!=null && getMinorVersion().length()>0)) {
      s.append("<tr><td>Version:</td><td>");
      if (getMajorVersion()!=null && getMajorVersion().length()>0) {
          s.append(getMajorVersion());
      } else {
        s.append("XX");
      }
      s.append('.');
      if (getMinorVersion()!=null && getMinorVersion().length()>0) {
          s.append(getMinorVersion());
      } else {
        s.append("YYY");
      }
      s.append("</td></tr>\n");
    }
    if (getLicenseType()!=null && getLicenseType().length()>0) {
      s.append("<tr><td>License Type:</td><td>").append(getLicenseType()).append("</td></tr>\n");
    }
    if (getAmount()>0) {
      s.append("<tr><td>Amount:</td><td>").append(getAmount());
      // Unlike toString, the raw unit is shown here and not the unit label.
      if (getUnit()!=null && getUnit().length()>0) {
        s.append(' ').append(getUnit()).append("(s)");
      }
      s.append("</td></tr>\n");
    }
    if (isEdu()) {
      s.append("<tr><td>Edu:</td><td>").append(isEdu()).append("</td></tr>\n");
    }
    if (getMaintenanceExpirationDate()!=null && getMaintenanceExpirationDate().length()>0) {
      s.append("<tr><td>Maintenance Exp. Date:</td><td>").append(getMaintenanceExpirationDate()).append("</td></tr>\n");
    }
    if (getExpirationDate()!=null && getExpirationDate().length()>0) {
      s.append("<tr><td>Expiration Date:</td><td>").append(getExpirationDate()).append("</td></tr>\n");
    }
    if (getPurchaseDate()!=null && getPurchaseDate().length()>0) {
      s.append("<tr><td>Purchase Date:</td><td>").append(getPurchaseDate()).append("</td></tr>\n");
    }
    if (getServerNames() != null && !getServerNames().isEmpty()) {
      s.append("<tr><td>Server names:</td><td>").append(getServerNames()).append("</td></tr>\n");
    }
    if (developers!=null && !developers.isEmpty()) {
      s.append("<tr><td>Developers:</td><td>").append(developers).append("</td></tr>\n");
    }
    if (getBundledWith()!=null && getBundledWith().length()>0) {
      s.append("<tr><td valign=\"top\">Bundled with:</td><td>").append(getBundledWith()).append("</td></tr>\n");
    }
    if (getConditions()!=null && !getConditions().isEmpty()) {
      s.append("<tr><td valign=\"top\">Conditions:</td><td>").append(getConditions()).append("</td></tr>\n");
    }
    if (isNoActivation()) {
      s.append("<tr><td>No Activation:</td><td>").append(isNoActivation()).append("</td></tr>\n");
    }
    if (getActivationUrl()!=null && getActivationUrl().length()>0) {
      s.append("<tr><td>Acitvation URL:</td><td>").append(getActivationUrl()).append("</td></tr>\n");
    }
    if (noWatermark) {
      s.append("<tr><td>No Eval Watermark:</td><td>").append(noWatermark).append("</td></tr>\n");
    }
    if (getSignDate() != null && getSignDate().length() > 0) {
      s.append("<tr><td>Sign Date:</td><td>").append(getSignDate()).append("</td></tr>\n");
    }
    
    return s.toString();
  }
    
  /**
   * Loads the bytes of the schema for the license file.
   * 
   * @return The schema, or <code>null</code> if it could not be read.
   */
  private static byte[] loadSchema() {
    try {
      return IoUtils.readBytes(ProductInfo.findResource(DsaMarker.class, "license.xsd")
        .openStream());
    } catch (final IOException e) {
      // no schema available
    }
    return null;
  }
    
  @Override
  protected byte[] getSchema() {
    return SCHEMA_BYTES;
  }

  @Override
  protected ProductFilter createFilter() {
    return new ProductFilter(FILTER_NUMBERS, FILTER_STRINGS);
  }
  
  /**
   * Validates this license key and applies appropriate actions based on the
   * validity of the key.
   * 
   * @param apps The products that should be validated against.
   * @throws LicenseException In case the key is not valid.
   */
  public void validate(final Application... apps) throws LicenseException {
    if (getLicenseElement() != null) {
      // State 1 marks that a license element was found. State 2 marks that it also passed the
      // verification, error, disabled and structure checks. State 3 is set only by applyStatus for
      // a valid outcome.
      setState(1);
      
      loadSettings();
      
      // The order matters. Signature verification comes first, so no later check ever runs on an
      // unverified key, and errors found while loading settings beat the disabled and structure
      // checks.
      if (!isVerified()) {
        applyStatus(LicenseStatus.INVALID);
      } else if (getErrors().length()>0) {
        applyStatus(LicenseStatus.ERROR);
      } else if (isDisabled()) {
        applyStatus(LicenseStatus.DISABLED);
      } else if (invalidStructure) {
        // The reported text is in place before the status is applied, ahead of building the
        // exception message below.
        reportError(null, new String[]{"The structure of the license key is not valid for this version."});
        applyStatus(LicenseStatus.INVALID_STRUCTURE);
      } else {
        setState(2);
        
        // A null apps array skips this product check entirely, and check() always passes null. The
        // rejected products are kept so the INVALID_PRODUCT_KEY_USAGE message can name them.
        if (apps != null && isProductVariant() && !matchesApplication(getApplication(), apps)) {
          products = apps;
          applyStatus(LicenseStatus.INVALID_PRODUCT_KEY_USAGE);
        } else if (isNimbudocsLicense()) {
          if (!matchesApplication(Application.NIMBUDOCS_EDITOR, apps)) {
            applyStatus(LicenseStatus.INVALID_NDE_KEY_USAGE);
          } else if (!isThreadLicense() && isCpuLicense() && !hasCoreCapacity()) {
            applyStatus(LicenseStatus.INVALID_CPU_CORE_AMOUNT);
          } else if (!isNotExpired()) {
            applyStatus(LicenseStatus.INVALID_EXPIRATION_DATE);
          } else if (isEvaluation() && format.equals(OutputFormat.PDF)) {
            applyStatus(LicenseStatus.VALID_EVAL);
          } else {
            applyStatus(LicenseStatus.VALID);
          }
        } else if (isEvaluation()) {
          // An evaluation key without an expiration date is rejected before its date is ever
          // compared.
          if (lacksExpirationDate()) {
            applyStatus(LicenseStatus.NO_EXPIRATION_DATE);
          } else if (!isNotExpired()) {
            applyStatus(LicenseStatus.INVALID_EXPIRATION_DATE_EVAL);
          } else {
            applyStatus(LicenseStatus.VALID_EVAL);
          }
        } else if (isCpuLicense() || isThreadLicense()) {
          // The core capacity is checked before the major version, so a key that fails both
          // reports the core shortage.
          if (!isThreadLicense() && isCpuLicense() && !hasCoreCapacity()) {
            // more cores detected than the license covers
            applyStatus(LicenseStatus.INVALID_CPU_CORE_AMOUNT);
          } else if (!isMajorVersionValid()) {
            applyStatus(LicenseStatus.INVALID_MAJOR_VERSION);
          } else if (!isNotExpired()) {
            applyStatus(LicenseStatus.INVALID_EXPIRATION_DATE);
          } else {
            applyStatus(LicenseStatus.VALID);
          }
        } else if (isServerLicense()) {
          if (!isMajorVersionValid()) {
            applyStatus(LicenseStatus.INVALID_MAJOR_VERSION);
          } else if (!isNotExpired()) {
            applyStatus(LicenseStatus.INVALID_EXPIRATION_DATE);
          } else {
            applyStatus(LicenseStatus.VALID);
          }
        } else if (isOemLicense()) {
          if (!isMajorVersionValid()) {
            applyStatus(LicenseStatus.INVALID_MAJOR_VERSION);
          } else if (!isNotExpired()) {
            applyStatus(LicenseStatus.INVALID_EXPIRATION_DATE);
          } else {
            applyStatus(LicenseStatus.VALID);
          }
        } else if (isPersonalLicense()) {
          if (!isNotExpired()) {
            applyStatus(LicenseStatus.INVALID_EXPIRATION_DATE);
          } else {
            applyStatus(LicenseStatus.VALID_PERSONAL);
          }
        } else if (isClusterLicense() || isProLicense() || isPremiumLicense() || isEnterpriseLicense() ||
            isDeveloperLicense()) {
          if (!isMajorVersionValid()) {
            applyStatus(LicenseStatus.INVALID_MAJOR_VERSION);
          } else if (!isNotExpired()) {
            applyStatus(LicenseStatus.INVALID_EXPIRATION_DATE);
          } else {
            applyStatus(LicenseStatus.VALID);
          }
        } else {
          // A license type not matched by any branch above is treated as invalid.
          applyStatus(LicenseStatus.INVALID);
        }
      }
    } else {
      // Without a license element and without errors no status is applied. Usable, enabled and
      // allowed keep their previous values, and the exception below is still thrown unless the
      // state is already 3.
      if (getErrors().length()>0) {
        applyStatus(LicenseStatus.PARSE_ERROR);
      }
    }

    // Only state 3 counts as success, and applyStatus sets it only for VALID, VALID_PERSONAL and
    // VALID_EVAL. Every other outcome throws, including a missing license element with no errors,
    // which leaves the state as it was.
    if (getState() != 3) {
      final StringBuilder msg = new StringBuilder();
      msg.append(getMessage());
      if (getErrors().length()>0) {
        msg.append("\n");
        msg.append(getErrors().toString());
      }
      throw new LicenseException(msg.toString());
    }
  }
  
  /**
   * This builds a PDF key with unlimited CPUs and validates it with no products. The core count
   * and product variant checks therefore never reject it here. A LicenseException means the key
   * did not reach a valid state.
   */
  public static void verifyKey(final int code, final String key) throws LicenseException {
    final LicenseKey licenseKey = new LicenseKey(code, "PDFreactor", "PDFreactor", "PDFreactor", OutputFormat.PDF, true);
    licenseKey.setKey(key);
    licenseKey.check();
  }
  
  public boolean isNoLabel() {
    return noLabel;
  }
  
  /**
   * Returns if the detected number of CPU cores is covered by the licensed amount.
   * 
   * @return If the site has enough core capacity.
   */
  private boolean hasCoreCapacity() {
    // Only keys built through verifyKey have unlimited CPUs. All other instances compare the
    // detected cores with the licensed amount.
    return unlimitedCpus ? true : getCpuCount() <= getAmount();
  }
  
  private ArrayList<String> getServerNames() {
    return serverNames;
  }
  
  /**
   * Returns <code>true</code> if this license can be used.
   * 
   * @return if the license can be used
   */
  public boolean isUsable() { 
    return usable; 
  }
  

  /**
   * Returns <code>true</code> if the product should be enabled.
   * 
   * @return if the product is enabled
   */
  public boolean isEnabled() { 
    return enabled; 
  }
  
  /**
   * Manually sets whether the product is enabled.
   * 
   * @param enabled <code>true</code> if the product should be enabled
   */
  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }


  /**
   * Returns <code>true</code> if the key allows the product to be used.
   * 
   * @return if the product is allowed
   */
  public boolean isAllowed() { 
    return allowed; 
  }

  /**
   * Returns <code>true</code> if this key restricts the product.
   * 
   * @return if this key restricts the product
   */
  public boolean isRestricted() { 
    return restricted; 
  }


  
  /**
   * Returns <code>true</code> if an error condition was reached.
   * 
   * @return is an error condition encountered?
   */
  public boolean isErrorState() {
    return errorState;
  }

  
  /**
   * Returns the message explaining the current license state.
   * 
   * @return the message, or an empty string if there is none
   */
  public String getMessage() { 
    // The result is never null, and a blank message is returned as an empty string.
    return IoUtils.isEmpty(message) ? "" : message; 
  }
  
  public String getUnitLabel() {
    // For either named product the unit is always shown as CPU core, whatever unit the key holds.
    if (getProduct().equalsIgnoreCase(PRODUCT_NAME) || getProduct().equals(NIMBUDOCS_EDITOR_NAME)) {
      return "CPU core";
    } else {
      return getUnit();
    }
  }
  

  /**
   * Returns a short description of the license, either the licensee and serial
   * number or a note on evaluation including the expiration date.
   * 
   * @return a description of the license
   */
  public String getLicenseDescription() {
    final StringBuffer msg = new StringBuffer();
    // Any state other than 3 is described as an evaluation, even for a non-evaluation key.
    if (getState() != 3 || isEvaluation()) {
      msg.append("Evaluation Version");
    } else {
      msg.append("(");
      msg.append("Licensee: ");
      msg.append(getLicensee());
      if (getSerialNumber()>0) {
        msg.append(" #");
        msg.append(getSerialNumber());
      }
      msg.append(")");
    }
    // The expiration is appended only for evaluation keys that carry a date.
    if (isEvaluation() && getExpirationDate()!=null && getExpirationDate().length()>0) {
      msg.append(" (expires ");
      msg.append(getExpirationDate());
      msg.append(")");
    }
    return msg.toString();
  }
    

  /**
   * Returns a multi-line text describing the license state.
   * 
   * @return the status text
   */
  public String getStatusText() {
    final StringBuffer msg = new StringBuffer();

    // States 1 and 2 both report evaluation mode with the current message. State 3 gives the full
    // details, and any other state gives an empty text.
    switch (getState()) {
      case 0: msg.append("No license key found.").append("\n").append(PRODUCT_NAME).append(" is running in EVALUATION mode.\n"); break;
      case 1: 
      case 2: msg.append(getMessage()).append("\n").append(PRODUCT_NAME).append(" is running in EVALUATION mode.\n"); break;
      case 3: msg.append(this.toString()); break;
      default: // no more codes
    }
    
    return msg.toString();
  }

  /**
   * Provides a text message describing the licensed amount of the key found.
   * 
   * @return the message, or an empty string if no amount is known
   */
  public String getFoundLicenseMessage() {
    StringBuffer msg = new StringBuffer();
    // State 0 means no key was found, so no amount is reported.
    if (getState() != 0) { // if found license
      if (getAmount()>0) {
        msg.append("\nFound license key valid for " + getAmount() + " " + this.getUnitLabel() + "(s).");
      }
    }
    return msg.toString();
  }
    

  /**
   * Returns the number of packs needed to cover the given number of cores.
   * 
   * @return the number of packs required, rounded up
   */
  public int getPacksRequired(final int cpuCount) {
    // Packs round up, for example 9 cores need ceil(9 / 4) = 3 packs and 8 cores need 2. Zero or a
    // negative count needs 0.
    return cpuCount<=0 ? 0 : (int)Math.ceil(cpuCount / (double)CORES_PER_PACK);
  }
  
  public boolean hasOption(final String option) {
    // A key without options, or a null query, never has an option.
    if ((this.options == null) || (option == null)) {
      return false;
    }
    
    return this.options.contains(option.toLowerCase());
  }  
  
  public String[] getOptions() {
    // The result is null rather than an empty array when there are no options.
    if (this.options != null && this.options.size() > 0) {
      return this.options.toArray(new String[this.options.size()]);
    }
    
    return null;
  }

  public int getCpuCount() {
    return this.cpuCount;
  }
  
  public boolean isThreadLicense() {
    // Thread is compared against the unit, unlike the other types, which are compared against the
    // license type.
    return this.getUnit().equalsIgnoreCase(THREAD_TYPE);
  }
  // -------------------------------------------------------------------------
  // private members
  // -------------------------------------------------------------------------
  
  /**
   * Sets the internal state flags and the message according to the status.
   * @param status the license is applied in this status
   */
  private void applyStatus(LicenseStatus status) {
    switch (status) {
      case VALID:
        usable = true;
        // With output restricted, a VALID key still reaches state 3, but the product is neither
        // enabled nor allowed.
        enabled = !this.outputRestricted;
        allowed = !this.outputRestricted;
        errorState = false;
        message = "";
        setState(3);
        break;
      case VALID_PERSONAL:
        // This is the only place that sets restricted, and no other status resets it to false.
        usable = true;
        enabled = false;
        allowed = false;
        restricted = true;
        errorState = false;
        message = "";
        setState(3);
        break;
      case VALID_EVAL:
        usable = true;
        enabled = false;
        allowed = true;
        errorState = false;
        message = "";
        setState(3);
        break;
      case NO_EXPIRATION_DATE:
        usable = false;
        enabled = false;
        allowed = false;
        errorState = true;
        message = "The license key is invalid (error 101).";
        break;
      case INVALID_CPU_CORE_AMOUNT:
        // The key stays usable and enabled, but no state 3 is set, so validate still throws with
        // this message.
        usable = true;
        enabled = true;
        allowed = true;
        errorState = true;
        {  
          final int cpuCount = this.getCpuCount();
          // For example, 10 cores detected against an amount of 4 gives 3 - 1 = 2 additional
          // packs.
          message = "Insufficient license packs. This license can only be used with "+ getAmount() +" CPU cores. " +
              cpuCount + " CPU cores have been detected by Java. " +
              (this.getPacksRequired(cpuCount)-this.getPacksRequired(getAmount())) + " additional license pack(s) are required.";
        }
        break;
      case INVALID_EXPIRATION_DATE:
        usable = true;
        enabled = true;
        allowed=true;
        errorState = true;
        message="This license has expired on "+getExpirationDate()+"."; 
        break;
      case INVALID_MAJOR_VERSION:
        usable = true;
        enabled = true;
        allowed=true;
        errorState = true;
        message="This license key is valid only for use with "+ productName +" version "+getMajorVersion()+" and cannot be used with "+ runtimeVersion; 
        break;
      case PARSE_ERROR:
        // A parse failure leaves the product usable and enabled and is not flagged as an error
        // state.
        usable = true;
        enabled = true;
        allowed = true;
        errorState = false;
        message = "The license key could not be parsed (error 104).";
        break;
      case INVALID_NDE_KEY_USAGE:
        usable = false;
        enabled = false;
        allowed = false;
        errorState = true;
        message = "This license key is only valid for use with " + NIMBUDOCS_EDITOR_NAME + "."; 
        break;
      case INVALID_PRODUCT_KEY_USAGE:
        usable = false;
        enabled = false;
        allowed = false;
        errorState = true;
        // Without recorded products only the first sentence is produced.
        message = "This license key may only be used in " + getProduct() + "." + (products == null ? "" : " Use in " +
            getProductNames() + " is not allowed.");
        break;
      case ERROR:
        usable = false;
        enabled = false;
        allowed = false;
        errorState = true;
        message = "The license key is invalid (error 103).";
        break;
      case DISABLED:
        usable = false;
        enabled = false;
        allowed = false;
        errorState = true;
        message = "The license key is disabled. Please contact support@vendor.example " +
            "for more information.";
        break;
      case INVALID_EXPIRATION_DATE_EVAL:
        // The error state is false here, but state 3 is not set, so validate still throws.
        usable = true;
        enabled = true;
        allowed = true;
        errorState = false;
        message="This evaluation license has expired on "+getExpirationDate()+". "+ PRODUCT_NAME +" is in evaluation mode."; 
        break;
      case INVALID:
        usable = false;
        enabled = false;
        allowed = false;
        errorState = true;
        message = "The license key is invalid (error 100).";
        break;
      case INVALID_STRUCTURE:
        usable = false;
        enabled = false;
        allowed = false;
        errorState = true;
        message = "The license key is invalid (error 102). Please contact support@vendor.example for more information.";
        break;
      default: // no more status
    }
  }
  
  private boolean isCpuLicense() {
    return getLicenseType().equalsIgnoreCase(CPU_TYPE);
  }

  private boolean isServerLicense() {
    return getLicenseType().equalsIgnoreCase(CORPORATE_TYPE) || getLicenseType().equalsIgnoreCase(SERVER_TYPE);
  }
  
  private boolean isOemLicense() {
    return getLicenseType().equalsIgnoreCase(OEM_TYPE);
  }

  private boolean isPersonalLicense() {
    return getLicenseType().equalsIgnoreCase(PERSONAL_TYPE);
  }

  private boolean isClusterLicense() {
    return getLicenseType().equalsIgnoreCase(CLUSTER_TYPE);
  }

  private boolean isProLicense() {
    return getLicenseType().equalsIgnoreCase(PRO_TYPE);
  }

  private boolean isPremiumLicense() {
    return getLicenseType().equalsIgnoreCase(PREMIUM_TYPE);
  }

  private boolean isEnterpriseLicense() {
    return getLicenseType().equalsIgnoreCase(ENTERPRISE_TYPE);
  }

  public boolean isDeveloperLicense() {
    return getLicenseType().equalsIgnoreCase(DEVELOPER_TYPE);
  }

  private boolean isNimbudocsLicense() {
    return getProduct().equalsIgnoreCase(NIMBUDOCS_EDITOR_NAME);
  }

  /** Whether the licensed product name starts with, but is not equal to, the product name. */
  private boolean isProductVariant() {
    // For example, a product equal to the product name constant gives false, and the constant
    // followed by a suffix gives true. Case is ignored.
    final String product = getProduct().toLowerCase();
    final String pdfreactor = PRODUCT_NAME.toLowerCase();
    return !product.equals(pdfreactor) && product.startsWith(pdfreactor);
  }

  public static enum OutputFormat {
    PDF, IMAGE;
  }
  
  private void addOutputFormat(final String format) {
    if (format == null) {
      return;
    }
    if (this.options == null) {
      this.options = new ArrayList<String>(10);
    }
    // Stored in lower case so hasOption, which lowercases its argument, can match it.
    this.options.add(format.toLowerCase());
  }
  
  private String getProductNames() {
    if (products != null) {
      if (products.length == 1) {
        return products[0].getProductName();
      } else {
        // Several product names are joined with ", ".
        return String.join(", ", Arrays.stream(products).map(Application::getProductName).collect(Collectors.toList()));
      }
    }
    return null;
  }

  @Override
  protected boolean allowsEvaluation() {
    if (this.isNimbudocsLicense()) {
      // Keys for the editor product never allow evaluation without a key.
      return false; // no evaluation without a key for Nimbudocs Editor
    } else {
      return isEvaluationAllowed();
    }
  }
  
  private enum LicenseStatus {
    VALID, // everything looks fine
    VALID_EVAL, // everything looks fine, but this is an evaluation
    VALID_PERSONAL, // everything looks fine, but this is a personal license
    INVALID_CPU_CORE_AMOUNT, // more CPU cores detected than the license covers
    INVALID_MAJOR_VERSION, // The version number does not work with the product.
    INVALID_EXPIRATION_DATE, // The expiration date has been exceeded.
    INVALID_NDE_KEY_USAGE, // the key does not match the Nimbudocs Editor product
    INVALID_PRODUCT_KEY_USAGE, // the key does not match the runtime product
    NO_EXPIRATION_DATE,
    INVALID_EXPIRATION_DATE_EVAL, // The expiration date of an evaluation license has been exceeded.
    DISABLED,
    INVALID_STRUCTURE, // the structure of the key is not valid for this version
    INVALID,
    ERROR,
    PARSE_ERROR
  }
  
}
