/*
 * Checks a signed XML license key and turns the result into usage flags, a state number and
 * display text. A caller constructs the key with the expected output type, supplies the key data
 * through the inherited setLicenseData, and then calls validate or verify. verify runs
 * loadLicense, which reads server names, the label flag and the allowed output formats. It then
 * checks the signature, load errors, the blacklist and the key structure, followed by rules for
 * each product and license type: core count, major version and dates. Each outcome passes through
 * applyState, which sets the flags and error message; verify throws unless the final state is 3,
 * and the text and HTML renderers and the message getters read that state afterwards.
 */
package com.dallator.license;

import com.dallator.license.License;
import com.dallator.license.LicenseException2;
import com.dallator.pdfreactor.license.keys.LicensePublicKey;
import com.dallator.crypto.dsa.DsaMarker;
import com.dallator.util2.ProcessorCount;
import com.dallator.util2.XmlUtils;

import java.io.IOException;
import java.security.interfaces.DSAPublicKey;
import java.util.ArrayList;

public final class LicenseKey extends License {

    /**
     * Matched case-insensitively against the key's product in getUnitName, and used in status and
     * error messages; verifyLicense also passes it for all three name and version arguments.
     */
    private static final String PRODUCT_NAME = "PDFreactor";
    private static final String NIMBUDOCS_PRODUCT_NAME = "Nimbudocs Editor";

    /**
     * Divisor for coresToPacks, so 6 cores need ceil(6 / 4.0) = 2 packs.
     */
    private static final int CORES_PER_PACK = 4;

    private static final String LICENSE_TYPE_CPU = "CPU";
    private static final String LICENSE_TYPE_CORPORATE = "Corporate";
    private static final String LICENSE_TYPE_SERVER = "Server";
    private static final String LICENSE_TYPE_OEM = "OEM";
    private static final String LICENSE_TYPE_PERSONAL = "Personal";
    private static final String LICENSE_UNIT_THREAD = "Thread";

    /**
     * Read once when the class is initialised; it is null if the resource could not be read.
     */
    private static final byte[] SCHEMA_BYTES = loadSchema();

    /**
     * These four flags and errorMessage are reassigned together by applyState for each outcome;
     * before any verify call they hold these defaults.
     */
    private boolean valid = true;
    private boolean enabled = true;
    private boolean fullyLicensed = true;
    private boolean personal = false;
    private boolean invalid = false;

    private String errorMessage = "";
    private boolean noEvalWatermark = false;
    private ArrayList<String> developers = null;

    /**
     * Values of the servernames elements, filled in by loadLicense and shown by toString and
     * toHtmlTable.
     */
    private ArrayList<String> serverNames = null;
    /**
     * Lowercased format names the key allows; it stays null when loadLicense finds no format data
     * and the expected type is not PDF, and supportsFormat then returns false.
     */
    private ArrayList<String> outputFormats = null;
    /**
     * Set by loadLicense when the key limits output formats; under VALID it clears enabled and
     * fullyLicensed.
     */
    private boolean restricted = false;

    private boolean noLabel = false;

    // set when the key structure does not match this version
    private boolean legacyKey = false;

    /**
     * Captured once in the constructor, so a change in available processors after construction is
     * not seen by the core check.
     */
    private final int cpuCount;
    /**
     * When true, isCoresSufficient always passes; only verifyLicense sets it, through the private
     * constructor.
     */
    private final boolean unrestricted;
    /**
     * Holds the constructor's outputString argument rather than the product passed to the
     * superclass, and appears in the major-version error message.
     */
    private final String productName;
    /**
     * The output the caller intends to produce; loadLicense uses it to decide restriction, and
     * verify uses it to choose the evaluation outcome for keys matched by isNimbudocsEditor.
     */
    private final OutputType outputType;

    /**
     * This enum defines the different supported output formats for restriction of the application of the license
     * key in relation to the output formats.
     *
     */
    public enum OutputType {
        /**
         * Constant names are lowercased to match XML element names and the stored entries in
         * outputFormats.
         */
        PDF,
        IMAGE
    }

    /**
     * Delegates with verifyContext false, so keys of type CPU built this way are held to the
     * detected core count.
     */
    public LicenseKey(int serialNumber, String productName, String productVersion,
                      String outputString, OutputType expectedOutput) {
        this(serialNumber, productName, productVersion, outputString, expectedOutput, false);
    }

    /**
     * Passes the serial number, product and version to the superclass, stores outputString as the
     * display name, and reads the processor count once.
     */
    private LicenseKey(int serialNumber, String productName, String productVersion,
                      String outputString, OutputType expectedOutput, boolean verifyContext) {
        super(serialNumber, productName, productVersion);
        this.productName = outputString;
        this.outputType = expectedOutput;
        cpuCount = ProcessorCount.getAvailableProcessors();
        unrestricted = verifyContext;
    }

    /**
     * Validates that the License key is valid and able to be used.  This throws a LicenseException2 to
     * alert the user when the license is invalid.  This enforces quite a few rules including the
     * amount an types of licenses as well as the version and types of output format that the license is
     * valid for.
     *
     * @throws LicenseException2
     */
    @Override
    public void validate() throws LicenseException2 {
        // Passes false, so any key matched by isNimbudocsEditor ends in INVALID_NDE_KEY_USAGE and
        // a thrown exception on this path.
        verify(false);
    }

    /**
     * This is used in laoding the actual public key from which to validate and decode the license.
     *
     * @return The DSAPublicKey
     */
    @Override
    protected DSAPublicKey createPublicKey() {
        // Supplies the DSA key against which the superclass checks the license signature.
        return new LicensePublicKey();
    }

    /**
     * Loads the license key from a string version and makes it ready for validation.
     *
     */
    @Override
    protected void loadLicense() {
        // Any exception while reading the document is recorded through addError instead of
        // propagating; verify then sees a non-empty error list and, if the signature is valid,
        // applies ERROR.
        try {
            super.loadLicense();

            serverNames = XmlUtils.getElementValues(getDocument(), "servernames");
            noLabel = XmlUtils.hasElement(getDocument(), "nolabel");

            // The branches are exclusive and checked in order: product first, then an
            // outputformats element, then an options element, and finally a default to PDF only
            // when PDF is expected.
            if (isNimbudocsEditor()) {
                restricted = true;
            } else if (XmlUtils.hasElement(getDocument(), "outputformats")) {
                // In this branch a key with format version 8 or higher is flagged as legacy, and
                // verify rejects it.
                if (getFormatVersion() >= 8) {
                    legacyKey = true;
                }

                // PDF and image outputformats
                if (XmlUtils.hasElement(getDocument(), OutputType.PDF.name().toLowerCase())) {
                    addOutputFormat(OutputType.PDF.name());
                }
                if (XmlUtils.hasElement(getDocument(), OutputType.IMAGE.name().toLowerCase())) {
                    addOutputFormat(OutputType.IMAGE.name());
                }

                // Restriction is set only when the expected output type is among the listed
                // formats; a key listing only image while PDF is expected leaves restricted false.
                if (supportsFormat(outputType.name().toLowerCase())) {
                    restricted = true;
                }

            } else if (XmlUtils.hasElement(getDocument(), "options")) {
                // Here only format versions 6 and 7 are flagged as legacy, the reverse of the
                // range used for the outputformats branch.
                if (getFormatVersion() >= 6 && getFormatVersion() <= 7) {
                    legacyKey = true;
                }

                // output formats listed as options
                outputFormats = XmlUtils.getElementValues(getDocument(), "option", true);

                if (supportsFormat(outputType.name().toLowerCase())) {
                    restricted = true;
                }
            } else if (outputType.equals(OutputType.PDF)) {
                addOutputFormat(OutputType.PDF.name());

                restricted = true;
            }
        } catch (Exception e) {
            addError(e, new String[0]);
        }
    }

    /**
     * Returns the String version of the license as line separated text
     *
     */
    @Override
    public String toString() {
        // Builds one labelled line per field and skips null or empty values, so an empty key gives
        // an empty string.
        StringBuffer buffer = new StringBuffer();

        if (getSerialNumber() > 0) {
            buffer.append("License serial no:     ").append(getSerialNumber()).append('\n');
        }
        if (getLicensee() != null && getLicensee().length() > 0) {
            buffer.append("Licensee:              ").append(getLicensee()).append('\n');
        }
        if (getStreet() != null && getStreet().length() > 0) {
            buffer.append("  Street:              ").append(getStreet()).append('\n');
        }
        if (getCity() != null && getCity().length() > 0) {
            buffer.append("  City:                ").append(getCity()).append('\n');
        }
        if (getCountry() != null && getCountry().length() > 0) {
            buffer.append("  Country:             ").append(getCountry()).append('\n');
        }
        if (getProvider() != null && getProvider().length() > 0) {
            buffer.append("Provided by:           ").append(getProvider()).append('\n');
        }
        if (getProduct() != null && getProduct().length() > 0) {
            buffer.append("Product:               ").append(getProduct()).append('\n');
        }
        // A version line appears when either part is present, with placeholders for the missing
        // part: a major of 8 and an empty minor prints 8.YYY.
        if ((getMajorVersion() != null && getMajorVersion().length() > 0)
                || (getMinorVersion() != null && getMinorVersion().length() > 0)) {
            buffer.append("Version:               ");
            if (getMajorVersion() != null && getMajorVersion().length() > 0) {
                buffer.append(getMajorVersion());
            } else {
                buffer.append("XX");
            }
            buffer.append('.');
            if (getMinorVersion() != null && getMinorVersion().length() > 0) {
                buffer.append(getMinorVersion());
            } else {
                buffer.append("YYY");
            }
            buffer.append('\n');
        }
        if (getLicenseType() != null && getLicenseType().length() > 0) {
            buffer.append("License Type:          ").append(getLicenseType()).append('\n');
        }
        if (getAmount() > 0) {
            buffer.append("Amount:                ").append(getAmount());
            // Uses getUnitName, so a main-product key with an amount of 4 prints Amount: 4 CPU
            // core(s) whatever the raw unit is.
            if (getAmount() > 0 && getUnit() != null && getUnit().length() > 0) {
                buffer.append(' ').append(getUnitName()).append("(s)");
            }
            buffer.append('\n');
        }

        if (isEdu()) {
            buffer.append("Edu:                   ").append(isEdu()).append('\n');
        }
        if (getMaintenanceExpirationDate() != null && getMaintenanceExpirationDate().length() > 0) {
            buffer.append("Maintenance Exp. Date: ").append(getMaintenanceExpirationDate()).append('\n');
        }
        if (getExpirationDate() != null && getExpirationDate().length() > 0) {
            buffer.append("Expiration Date:       ").append(getExpirationDate()).append('\n');
        }
        if (getPurchaseDate() != null && getPurchaseDate().length() > 0) {
            buffer.append("Purchase Date:         ").append(getPurchaseDate()).append('\n');
        }
        if (getServerNames() != null && getServerNames().size() > 0) {
            buffer.append("Server names:          ").append(getServerNames()).append('\n');
        }
        if (developers != null && developers.size() > 0) {
            buffer.append("Developers:            ").append(developers).append('\n');
        }
        if (isNoActivation()) {
            buffer.append("No Activation:         ").append(isNoActivation()).append('\n');
        }
        if (getActivationUrl() != null && getActivationUrl().length() > 0) {
            buffer.append("Acitvation URL:        ").append(getActivationUrl()).append('\n');
        }
        if (noEvalWatermark) {
            buffer.append("No Eval Watermark:     ").append(noEvalWatermark).append('\n');
        }
        if (getSignDate() != null && getSignDate().length() > 0) {
            buffer.append("Sign Date:             ").append(getSignDate()).append('\n');
        }
        if (getBundledWith() != null && getBundledWith().length() > 0) {
            buffer.append("\nBundled with:\n");
            buffer.append(getBundledWith()).append('\n');
        }

        // Each condition goes on its own line after a blank separator line.
        if (getConditions() != null && !getConditions().isEmpty()) {
            buffer.append("\nConditions:\n");
            for (String condition : getConditions()) {
                buffer.append(condition).append('\n');
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the LicenseKey HTML version of this license key
     *
     */
    @Override
    public String toHtmlTable() {
        // Produces table rows only, without a surrounding table element, so the caller must supply
        // one; fields are skipped on the same null or empty rules as toString.
        StringBuffer buffer = new StringBuffer();
        if (getSerialNumber() > 0) {
            buffer.append("<tr><td>License serial no:</td><td>")
                    .append(getSerialNumber()).append("</td></tr>\n");
        }
        if (getLicensee() != null && getLicensee().length() > 0) {
            buffer.append("<tr><td>Licensee:</td><td>")
                    .append(getLicensee()).append("</td></tr>\n");
        }
        if (getStreet() != null && getStreet().length() > 0) {
            buffer.append("<tr><td>  Street:</td><td>")
                    .append(getStreet()).append("</td></tr>\n");
        }
        if (getCity() != null && getCity().length() > 0) {
            buffer.append("<tr><td>  City:</td><td>")
                    .append(getCity()).append("</td></tr>\n");
        }
        if (getCountry() != null && getCountry().length() > 0) {
            buffer.append("<tr><td> Country:</td><td>")
                    .append(getCountry()).append("</td></tr>\n");
        }
        if (getProvider() != null && getProvider().length() > 0) {
            buffer.append("<tr><td>Provided by:</td><td>")
                    .append(getProvider()).append("</td></tr>\n");
        }
        if (getProduct() != null && getProduct().length() > 0) {
            buffer.append("<tr><td>Product:</td><td>")
                    .append(getProduct()).append("</td></tr>\n");
        }
        if ((getMajorVersion() != null && getMajorVersion().length() > 0)
                || (getMinorVersion() != null && getMinorVersion().length() > 0)) {
            buffer.append("<tr><td>Version:</td><td>");
            if (getMajorVersion() != null && getMajorVersion().length() > 0) {
                buffer.append(getMajorVersion());
            } else {
                buffer.append("XX");
            }
            buffer.append('.');
            if (getMinorVersion() != null && getMinorVersion().length() > 0) {
                buffer.append(getMinorVersion());
            } else {
                buffer.append("YYY");
            }
            buffer.append("</td></tr>\n");
        }
        if (getLicenseType() != null && getLicenseType().length() > 0) {
            buffer.append("<tr><td>License Type:</td><td>")
                    .append(getLicenseType()).append("</td></tr>\n");
        }
        if (getAmount() > 0) {
            buffer.append("<tr><td>Amount:</td><td>").append(getAmount());
            // Unlike toString, this prints the raw unit from the key instead of getUnitName.
            if (getUnit() != null && getUnit().length() > 0) {
                buffer.append(' ').append(getUnit()).append("(s)");
            }
            buffer.append("</td></tr>\n");
        }

        if (isEdu()) {
            buffer.append("<tr><td>Edu:</td><td>")
                    .append(isEdu()).append("</td></tr>\n");
        }
        if (getMaintenanceExpirationDate() != null && getMaintenanceExpirationDate().length() > 0) {
            buffer.append("<tr><td>Maintenance Exp. Date:</td><td>")
                    .append(getMaintenanceExpirationDate()).append("</td></tr>\n");
        }
        if (getExpirationDate() != null && getExpirationDate().length() > 0) {
            buffer.append("<tr><td>Expiration Date:</td><td>")
                    .append(getExpirationDate()).append("</td></tr>\n");
        }
        if (getPurchaseDate() != null && getPurchaseDate().length() > 0) {
            buffer.append("<tr><td>Purchase Date:</td><td>")
                    .append(getPurchaseDate()).append("</td></tr>\n");
        }
        if (getServerNames() != null && !getServerNames().isEmpty()) {
            buffer.append("<tr><td>Server names:</td><td>")
                    .append(getServerNames()).append("</td></tr>\n");
        }
        if (developers != null && !developers.isEmpty()) {
            buffer.append("<tr><td>Developers:</td><td>")
                    .append(developers).append("</td></tr>\n");
        }
        if (getBundledWith() != null && getBundledWith().length() > 0) {
            buffer.append("<tr><td valign=\"top\">Bundled with:</td><td>")
                    .append(getBundledWith()).append("</td></tr>\n");
        }
        // The conditions list is rendered through its own toString in a single cell rather than
        // one row per condition.
        if (getConditions() != null && !getConditions().isEmpty()) {
            buffer.append("<tr><td valign=\"top\">Conditions:</td><td>")
                    .append(getConditions()).append("</td></tr>\n");
        }
        if (isNoActivation()) {
            buffer.append("<tr><td>No Activation:</td><td>")
                    .append(isNoActivation()).append("</td></tr>\n");
        }
        if (getActivationUrl() != null && getActivationUrl().length() > 0) {
            buffer.append("<tr><td>Acitvation URL:</td><td>")
                    .append(getActivationUrl()).append("</td></tr>\n");
        }
        if (noEvalWatermark) {
            buffer.append("<tr><td>No Eval Watermark:</td><td>")
                    .append(noEvalWatermark).append("</td></tr>\n");
        }
        if (getSignDate() != null && getSignDate().length() > 0) {
            buffer.append("<tr><td>Sign Date:</td><td>")
                    .append(getSignDate()).append("</td></tr>\n");
        }
        return buffer.toString();
    }

    /**
     * Loads the license XML schema for validating the xml.
     *
     * @return The contents of the schema as a byte Array
     */
    private static byte[] loadSchema() {
        try {
            // Looks up license.xsd relative to DsaMarker and reads it fully; an IOException is
            // swallowed and gives null.
            return XmlUtils.readBytes(License.getResource(DsaMarker.class, "license.xsd").openStream());
        } catch (IOException ioex) {
            return null;
        }
    }

    /**
     * Returns the contents of the xml schema to be used for validating the xml.
     *
     * @return The contents of the schema as a byte Array
     */
    @Override
    protected byte[] getSchema() {
        // Returns the shared array loaded at class initialisation, which is null if loading
        // failed.
        return SCHEMA_BYTES;
    }

    /**
     * Verifies the License Key and sets enabled accordingly
     *
     * @throws LicenseException2
     */
    public void verify(boolean forNimbudocsEditor) throws LicenseException2 {
        // Without a parsed document, the only outcome applied is PARSE_ERROR, and only when errors
        // were recorded; the state is not changed in this branch.
        if (getDocument() != null) {
            // The state starts at 1 before the checks, moves to 2 once the signature, error,
            // blacklist and structure checks pass, and only the VALID, VALID_EVAL and
            // VALID_PERSONAL outcomes move it to 3.
            setState(1);

            // Reparses the format data on every call, so outputFormats and restricted reflect the
            // latest document before any rule reads them.
            loadLicense();

            // The signature is checked before recorded errors, so a badly signed key reports
            // INVALID even if loading also failed.
            if (!isSignatureValid()) {
                applyState(LicenseState.INVALID);
            } else if (getErrors().length() > 0) {
                applyState(LicenseState.ERROR);
            } else {
                if (isBlacklisted()) {
                    applyState(LicenseState.BLACKLISTED);
                } else if (legacyKey) {
                    addError(null, new String[] {"The structure of the license key is not valid for this version."});
                    applyState(LicenseState.INVALID_STRUCTURE);
                } else {
                    setState(2);
                    if (isNimbudocsEditor()) {
                        if (!forNimbudocsEditor) {
                            applyState(LicenseState.INVALID_NDE_KEY_USAGE);
                        } else if (isThreadLicense() || !isCpuType() || isCoresSufficient()) {
                            if (isDateValid()) {
                                // An evaluation key for this product counts as VALID_EVAL only
                                // when PDF is expected; with IMAGE it goes through VALID and the
                                // restriction rule.
                                if (isEvaluation() && outputType.equals(OutputType.PDF)) {
                                    applyState(LicenseState.VALID_EVAL);
                                } else {
                                    applyState(LicenseState.VALID);
                                }
                            } else {
                                applyState(LicenseState.INVALID_EXPIRATION_DATE);
                            }
                        } else {
                            applyState(LicenseState.INVALID_CPU_CORE_AMOUNT);
                        }
                    } else if (isEvaluation()) {
                        // An evaluation key without an expiration date is rejected before its date
                        // is checked.
                        if (isExpirationDateMissing()) {
                            applyState(LicenseState.NO_EXPIRATION_DATE);
                        } else if (isDateValid()) {
                            applyState(LicenseState.VALID_EVAL);
                        } else {
                            // This outcome does not set state 3, so the exception below is still
                            // thrown even though applyState leaves valid and enabled true.
                            applyState(LicenseState.INVALID_EXPIRATION_DATE_EVAL);
                        }
                    } else if ((isCpuType() || isThreadLicense())) {
                        // Thread licenses skip the core check. For example, a CPU key for 4 cores
                        // on a machine reporting 8 fails here unless it was built through
                        // verifyLicense.
                        if (!isThreadLicense() && isCpuType() && !isCoresSufficient()) {
                            applyState(LicenseState.INVALID_CPU_CORE_AMOUNT);
                        } else if (isMajorVersionValid()) {
                            if (isDateValid()) {
                                applyState(LicenseState.VALID);
                            } else {
                                applyState(LicenseState.INVALID_EXPIRATION_DATE);
                            }
                        } else {
                            applyState(LicenseState.INVALID_MAJOR_VERSION);
                        }
                    } else if (isCorporateOrServer()) {
                        if (isMajorVersionValid()) {
                            if (isDateValid()) {
                                applyState(LicenseState.VALID);
                            } else {
                                applyState(LicenseState.INVALID_EXPIRATION_DATE);
                            }
                        } else {
                            applyState(LicenseState.INVALID_MAJOR_VERSION);
                        }
                    } else if (isOemType()) {
                        if (isMajorVersionValid()) {
                            if (isDateValid()) {
                                applyState(LicenseState.VALID);
                            } else {
                                applyState(LicenseState.INVALID_EXPIRATION_DATE);
                            }
                        } else {
                            applyState(LicenseState.INVALID_MAJOR_VERSION);
                        }
                    } else if (isPersonalType()) {
                        if (isDateValid()) {
                            applyState(LicenseState.VALID_PERSONAL);
                        } else {
                            applyState(LicenseState.INVALID_EXPIRATION_DATE);
                        }
                    } else {
                        applyState(LicenseState.INVALID);
                    }
                }
            }
        } else {
            if (getErrors().length() > 0) {
                applyState(LicenseState.PARSE_ERROR);
            }
        }

        // Any outcome other than the three valid ones throws, with the state message followed on a
        // new line by any recorded errors.
        if (getState() != 3) {
            StringBuilder builder = new StringBuilder();
            builder.append(getMessage());
            if (getErrors().length() > 0) {
                builder.append("\n");
                builder.append(getErrors().toString());
            }
            throw new LicenseException2(builder.toString());
        }
    }

    /**
     * Static verify license method that creates a {@link LicenseKey} object and
     * tries to verify it with the given serial no. and key string. If the
     * verification fails a {@link LicenseException2} describing the failure is thrown.
     *
     * @param serialNumber the serial no.
     * @param licenseData  the license data to be verified
     * @throws LicenseException2 if the verification fails
     */
    public static void verifyLicense(int serialNumber, String licenseData) throws LicenseException2 {
        // Uses the private constructor with unrestricted set, so the core count is not enforced,
        // and expects PDF output.
        LicenseKey licenseKey = new LicenseKey(serialNumber, PRODUCT_NAME, PRODUCT_NAME,
                PRODUCT_NAME, OutputType.PDF, true);
        licenseKey.setLicenseData(licenseData);
        // Calls verify(false) through validate, so keys matched by isNimbudocsEditor are always
        // rejected here.
        licenseKey.validate();
    }


    public boolean hasNoLabel() {
        return noLabel;
    }

    private boolean isCoresSufficient() {
        // Example: 8 detected cores against an amount of 4 gives false unless unrestricted is set.
        return unrestricted ? true : getCpuCount() <= getAmount();
    }

    private ArrayList<String> getServerNames() {
        return serverNames;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public boolean isFullyLicensed() {
        return fullyLicensed;
    }

    public boolean isPersonal() {
        return personal;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public String getMessage() {
        // Returns errorMessage unless XmlUtils.isEmpty reports it empty, in which case it returns
        // an empty string.
        return XmlUtils.isEmpty(errorMessage) ? "" : errorMessage;
    }

    public String getUnitName() {
        // The main product is matched case-insensitively but the other product exactly; both need
        // a non-null getProduct.
        if (getProduct().equalsIgnoreCase(PRODUCT_NAME) || getProduct().equals(NIMBUDOCS_PRODUCT_NAME)) {
            return "CPU core";
        } else {
            return getUnit();
        }
    }

    public String getLicenseDescription() {
        StringBuffer buf = new StringBuffer();
        // For state 3 with serial 123 and licensee X this returns Serial No: 123, Licensed for: X,
        // and the serial part is left out when it is -1.
        if (getState() == 3) {
            if (getSerialNumber() != -1) {
                buf.append("Serial No: ");
                buf.append(getSerialNumber());
                buf.append(", ");
            }
            buf.append("Licensed for: ");
            buf.append(getLicensee());
        } else {
            buf.append("Evaluation Version");
        }
        return buf.toString();
    }

    public String getStatusMessage() {
        StringBuffer buf = new StringBuffer();
        // States 1 and 2 show the error message from applyState plus an evaluation notice, and
        // state 3 shows the full toString listing; any other state gives an empty string.
        switch (getState()) {
            case 0:
                buf.append("No license key found.");
                buf.append("\n");
                buf.append(PRODUCT_NAME);
                buf.append(" is running in EVALUATION mode.\n");
                break;
            case 1:
            case 2:
                buf.append(getMessage());
                buf.append("\n");
                buf.append(PRODUCT_NAME);
                buf.append(" is running in EVALUATION mode.\n");
                break;
            case 3:
                buf.append(toString());
                break;
        }
        return buf.toString();
    }

    public String getFoundMessage() {
        StringBuffer buf = new StringBuffer();
        // Empty when the state is 0 or the amount is not positive, so callers can append it
        // unconditionally.
        if (getState() != 0 && getAmount() > 0) {
            buf.append("\nFound license key valid for " + getAmount() + " " + getUnitName() + "(s).");
        }
        return buf.toString();
    }

    public int coresToPacks(int cores) {
        // Rounds up to whole packs, for example 5 cores give 2 packs; zero or negative input gives
        // 0.
        return cores <= 0 ? 0
                : (int) Math.ceil(cores / (double) CORES_PER_PACK);
    }

    /**
     * Returns true, if the license supports the specified output format
     */
    public boolean supportsFormat(String outputFormat) {
        // Returns false when no formats were loaded or the argument is null; the argument is
        // lowercased before the lookup.
        return (outputFormats != null && outputFormat != null) ? outputFormats
                .contains(outputFormat.toLowerCase()) : false;
    }

    /**
     * Returns the cpuCount.
     *
     * @return Returns the cpuCount.
     */
    public int getCpuCount() {
        return cpuCount;
    }

    public boolean isThreadLicense() {
        // Needs a non-null unit and matches Thread in any case.
        return getUnit().equalsIgnoreCase(LICENSE_UNIT_THREAD);
    }

    private void applyState(LicenseState newState) {
        // Every LicenseState value has a case here; only the three valid cases call setState(3),
        // and PARSE_ERROR leaves valid and enabled true with invalid false.
        switch (newState) {
            case VALID:
                valid = true;
                // A restricted key reaches VALID as valid but with enabled and fullyLicensed
                // false.
                enabled = !restricted;
                fullyLicensed = !restricted;
                invalid = false;
                errorMessage = "";
                setState(3);
                break;
            case VALID_EVAL:
                valid = true;
                enabled = false;
                fullyLicensed = true;
                invalid = false;
                errorMessage = "";
                setState(3);
                break;
            case VALID_PERSONAL:
                valid = true;
                enabled = false;
                fullyLicensed = false;
                personal = true;
                invalid = false;
                errorMessage = "";
                setState(3);
                break;
            case INVALID_CPU_CORE_AMOUNT:
                valid = true;
                enabled = true;
                fullyLicensed = true;
                invalid = true;
                int cpuCount = getCpuCount();
                // Pack shortfall example: 10 detected cores and an amount of 4 give 3 - 1 = 2
                // additional packs.
                errorMessage = "Insufficient license packs. This license can only be used with "
                        + getAmount()
                        + " CPU cores. "
                        + cpuCount
                        + " CPU cores have been detected by Java. "
                        + (coresToPacks(cpuCount) - coresToPacks(getAmount()))
                        + " additional license pack(s) are required.";
                break;
            case INVALID_MAJOR_VERSION:
                valid = true;
                enabled = true;
                fullyLicensed = true;
                invalid = true;
                errorMessage = "This license key is valid only for use with "
                        + productName + " version " + getMajorVersion()
                        + " and cannot be used with " + productVersion;
                break;
            case INVALID_EXPIRATION_DATE:
                valid = true;
                enabled = true;
                fullyLicensed = true;
                invalid = true;
                errorMessage = "This license has expired on " + getExpirationDate() + ".";
                break;
            case INVALID_EXPIRATION_DATE_EVAL:
                valid = true;
                enabled = true;
                fullyLicensed = true;
                invalid = false;
                errorMessage = "This evaluation license has expired on " + getExpirationDate()
                        + ". " + PRODUCT_NAME + " is in evaluation mode.";
                break;
            case INVALID_NDE_KEY_USAGE:
                valid = false;
                enabled = false;
                fullyLicensed = false;
                invalid = true;
                errorMessage = "This license key is only valid for use with "
                        + NIMBUDOCS_PRODUCT_NAME + ".";
                break;
            case NO_EXPIRATION_DATE:
                valid = false;
                enabled = false;
                fullyLicensed = false;
                invalid = true;
                errorMessage = "The license key is invalid (error 101).";
                break;
            case BLACKLISTED:
                valid = false;
                enabled = false;
                fullyLicensed = false;
                invalid = true;
                errorMessage = "The license key is disabled."
                        + " Please contact support@vendor.example"
                        + " for more information.";
                break;
            case INVALID_STRUCTURE:
                valid = false;
                enabled = false;
                fullyLicensed = false;
                invalid = true;
                errorMessage = "The license key is invalid (error 102)." +
                        " Please contact support@vendor.example"
                        + " for more information.";
                break;
            case ERROR:
                valid = false;
                enabled = false;
                fullyLicensed = false;
                invalid = true;
                errorMessage = "The license key is invalid (error 103).";
                break;
            case PARSE_ERROR:
                valid = true;
                enabled = true;
                fullyLicensed = true;
                invalid = false;
                errorMessage = "The license key could not be parsed (error 104).";
                break;
            case INVALID:
                valid = false;
                enabled = false;
                fullyLicensed = false;
                invalid = true;
                errorMessage = "The license key is invalid (error 100).";
                break;
        }
    }

    /**
     * This check and the three below call getLicenseType without a null check, so the key must
     * carry a license type before verify reaches them.
     */
    private boolean isCpuType() {
        return getLicenseType().equalsIgnoreCase(LICENSE_TYPE_CPU);
    }

    private boolean isCorporateOrServer() {
        return getLicenseType().equalsIgnoreCase(LICENSE_TYPE_CORPORATE)
                || getLicenseType().equalsIgnoreCase(LICENSE_TYPE_SERVER);
    }

    private boolean isOemType() {
        return getLicenseType().equalsIgnoreCase(LICENSE_TYPE_OEM);
    }

    private boolean isPersonalType() {
        return getLicenseType().equalsIgnoreCase(LICENSE_TYPE_PERSONAL);
    }

    private boolean isNimbudocsEditor() {
        return getProduct().equalsIgnoreCase(NIMBUDOCS_PRODUCT_NAME);
    }

    private void addOutputFormat(String outputType) {
        // Null is ignored; the list is created lazily and entries are stored lowercase so
        // supportsFormat can match them.
        if (outputType == null) {
            return;
        }
        if (outputFormats == null) {
            outputFormats = new ArrayList<String>(10);
        }
        outputFormats.add(outputType.toLowerCase());
    }

    /**
     * Outcomes chosen by verify, each translated into flags and a message by applyState.
     */
    private enum LicenseState {

        VALID, VALID_EVAL, VALID_PERSONAL, INVALID_CPU_CORE_AMOUNT,
        INVALID_MAJOR_VERSION, INVALID_EXPIRATION_DATE, INVALID_NDE_KEY_USAGE,
        NO_EXPIRATION_DATE, INVALID_EXPIRATION_DATE_EVAL, BLACKLISTED,
        INVALID_STRUCTURE, INVALID, ERROR, PARSE_ERROR
    }


}
