/*
 * Wraps an integer conformance code and an optional ICC profile, and answers which PDF/A, PDF/X
 * and PDF/UA rules apply to it. Most boolean queries are thin wrappers over private predicates
 * that test fixed code sets, so the meaning of a code lives in those predicates and in the label,
 * color-limit and writer-code switches. Codes outside every set behave as plain PDF. It also
 * passes a remapped code to a PdfWriter, builds and throws the output-intent error for production
 * runs, and reads the PDF/A part number from a document's metadata.
 */
package com.dallator.pdfreactor.conformance;

import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.security.SecureObjectFactory;
import com.dallator.util.Log;
import com.dallator.util.text.XMLSource;

import java.awt.color.ICC_Profile;

/**
 * Represents the conformance settings of a conversion.
 */
public class ConformanceLevel {

    /**
     * Code 0 matches no family, so NONE is plain PDF, with label PDF and writer code 0.
     */
    public static final ConformanceLevel NONE = new ConformanceLevel(0, null);

    private final int level;

    private final ICC_Profile iccProfile;

    /**
     * The code is not checked; an unknown value such as 9 or 42 acts as plain PDF everywhere.
     */
    public ConformanceLevel(int level, ICC_Profile iccProfile) {
        this.level = level;
        this.iccProfile = iccProfile;
    }

    private String getLabel() {
        // Codes do not follow part numbers: 2 is A-3a and 3 is A-2a, and the b and u pairs are
        // ordered the same way.
        switch (level) {
            case 1:
                return "PDF/A-1a";
            case 2:
                return "PDF/A-3a";
            case 3:
                return "PDF/A-2a";
            case 4:
                return "PDF/A-1b";
            case 5:
                return "PDF/A-3b";
            case 6:
                return "PDF/A-2b";
            case 7:
                return "PDF/A-3u";
            case 8:
                return "PDF/A-2u";
            case 21:
                return "PDF/X-1a:2001";
            case 22:
                return "PDF/X-3:2002";
            case 23:
                return "PDF/X-1a:2003";
            case 24:
                return "PDF/X-3:2003";
            case 25:
                return "PDF/X-4";
            case 26:
                return "PDF/X-4p";
            case 41:
                return "PDF/UA-1";
            case 61:
                return "PDF/A-1a & PDF/UA-1";
            case 62:
                return "PDF/A-2a & PDF/UA-1";
            case 63:
                return "PDF/A-3a & PDF/UA-1";
            default:
                return "PDF";
        }
    }

    public boolean requiresPdfA() {
        return isPdfA();
    }

    public boolean isConformant() {
        return !isPlainPdf();
    }

    public boolean isNotPlain() {
        return !isPlainPdf();
    }

    public boolean hasStrictOutputIntent() {
        // True for codes 1, 4, 61, 22, 23 and 24.
        return isPdfA1() || isPdfX1a() || isPdfX3();
    }

    public boolean isLimitedTo140() {
        return isLevel140();
    }

    public boolean isPdfX() {
        return isPdfXLevel();
    }

    public boolean isPdfXWithIntent() {
        return isPdfXLevel();
    }

    public boolean requiresOutputIntentIdentifier() {
        // True for codes 1, 4, 61 and for every X-1 and X-3 code, 21 to 24.
        return isPdfA1() || isPdfX1() || isPdfX3();
    }

    public boolean isPdfXFamily() {
        return isPdfXLevel();
    }

    public boolean requiresIdentifierOrProfile() {
        // True for every PDF/A code and for the X-1 codes 21 and 23.
        return isPdfA() || isPdfX1();
    }

    public boolean isPdfAOrX() {
        return isPdfA() || isPdfXLevel();
    }

    public boolean requiresPdfAOrX4() {
        return isPdfA() || isPdfX4Level();
    }

    public boolean isPdfX4p() {
        return isPdfX4pLevel();
    }

    public boolean needsCmykProfile() {
        return isPdfXLevel();
    }

    public boolean isPdfXDefault() {
        return isPdfXLevel();
    }

    public boolean isPdfXStandard() {
        return isPdfXLevel();
    }

    public boolean hasConformanceLevel() {
        return !isPlainPdf();
    }

    public boolean isPdfXOrUa() {
        return isPdfXLevel() || isPdfUa();
    }

    public boolean isPdfXAlternate() {
        return isPdfXLevel();
    }

    public boolean requiresTaggedStructure() {
        // Union of the a-level PDF/A codes 1, 2, 3 and 61 to 63 with the UA codes 41 and 61 to 63.
        return isPdfAWithTags() || isPdfUa();
    }

    public boolean isPdfAOrUa() {
        return isPdfUa() || isPdfA();
    }

    public boolean isPdfA3() {
        return isPdfA3Level();
    }

    public boolean isLevel140() {
        // Example: code 22 has limit 130 and gives true, code 25 has 160 and gives false, and
        // unknown codes fall to 199.
        return getColorLimit() <= 140;
    }

    public boolean isAnyConformance() {
        return !isPlainPdf();
    }

    public boolean requiresEmbeddedIntent() {
        return isPdfA() || isPdfXLevel();
    }

    public boolean requiresOutputIntentOrX() {
        return isPdfA() || isPdfXLevel();
    }

    public boolean isUaCompliant() {
        return isPdfUa();
    }

    public boolean isUaOnly() {
        return isPdfUa();
    }

    public boolean isNotUa() {
        return !isPdfUa();
    }

    private boolean isPdfX3() {
        return level == 22 || level == 24;
    }

    private boolean isPdfX4Level() {
        return level == 25;
    }

    private boolean isPdfXLevel() {
        return level >= 21 && level <= 26;
    }

    private boolean isPdfX1() {
        return level == 21 || level == 23;
    }

    private boolean isPdfX1a() {
        return level == 23;
    }

    private boolean isPdfX4pLevel() {
        return level == 26;
    }

    private boolean isPdfA1() {
        return level == 1 || level == 4 || level == 61;
    }

    private boolean isPdfA2Level() {
        return level == 3 || level == 6 || level == 8 || level == 62;
    }

    private boolean isPdfUa() {
        // Code 41 alone, or the combined codes 61 to 63, which also count as PDF/A.
        return level == 41 || (level >= 61 && level <= 63);
    }

    private boolean isPdfA() {
        return (level >= 1 && level <= 8) || (level >= 61 && level <= 63);
    }

    public boolean isPlainPdf() {
        // True for 0 and any code outside 1 to 8, 21 to 26, 41 and 61 to 63.
        return !isPdfA() && !isPdfXLevel() && !isPdfUa();
    }

    private boolean isPdfA3Level() {
        return level == 2 || level == 5 || level == 7 || level == 63;
    }

    private boolean isPdfAWithTags() {
        // The a-level PDF/A codes, including all three combined UA codes.
        return level == 1 || level == 2 || level == 3 || level == 61
                || level == 63 || level == 62;
    }

    public boolean isCompatibleProfile(ICC_Profile otherProfile) {
        // Because && binds tighter than ||, a null profile always fails, any non-null profile
        // passes for codes 21 and 23, code 25 needs a profile that ProfileComparator finds equal
        // to the stored one, and every other code fails.
        return otherProfile != null && (isPdfX1() || isPdfX4Level() && ProfileComparator.profilesEqual(otherProfile, iccProfile));
    }

    public void applyConformance(PdfWriter writer) {
        // Passes the remapped writer code rather than the raw level.
        writer.setPDFXConformance(getPdfxConformanceCode());
    }

    public void applyZugferdProfile(PdfWriter writer, String profile) {
        writer.setZugferdProfil(profile);
    }

    public void checkConformance(boolean productionRun, Log log) throws PDFreactorPDFConformanceException {
        // Same as validateConformance with no CMYK output requested.
        validateConformance(productionRun, log, false);
    }

    public void validateConformance(boolean productionRun, Log log, boolean outputCmyk) throws PDFreactorPDFConformanceException {
        // Without a production run nothing happens; with one, it always logs and throws.
        if (productionRun) {
            String message;
            if (isPdfX4p()) {
                message = this + " documents require an output intent that either has a URL or has an identifier that represents a default profile.";
            } else {
                // Example: code 25 without CMYK gives "PDF/X-4 documents require an output intent
                // consisting of an identifier and a CMYK ICC profile." Code 0 instead gets "an
                // optional ICC profile or no output intent to default to "sRGB"".
                boolean cmykNeeded = needsCmykProfile() || outputCmyk;
                boolean requiresStrictIntent = requiresPdfAOrX4();
                message = (outputCmyk ? "CMYK " : "") + this + " documents require an output intent consisting of an identifier and a"
                        + (requiresStrictIntent && cmykNeeded ? "" : "n")
                        + (!requiresStrictIntent ? " optional" : "") + (cmykNeeded ? " CMYK" : "")
                        + " ICC profile" + (!cmykNeeded ? " or no output intent to default to \"sRGB\"" : "") + ".";
            }
            log.severe(message);
            throw new PDFreactorPDFConformanceException(message);
        }
    }

    private int getColorLimit() {
        // Each listed code maps to 130, 140, 160 or 170; unlisted codes get 199.
        switch (level) {
            case 1:
            case 4:
            case 23:
            case 24:
            case 61:
                return 140;
            case 3:
            case 2:
            case 6:
            case 5:
            case 8:
            case 7:
            case 62:
            case 63:
            case 41:
                return 170;
            case 21:
            case 22:
                return 130;
            case 25:
            case 26:
                return 160;
            default:
                return 199;
        }
    }

    // the writer uses 63 for PDF/A-2a & PDF/UA-1 and 62 for PDF/A-3a & PDF/UA-1
    private int getPdfxConformanceCode() {
        switch (level) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            case 21:
                return 21;
            case 22:
                return 22;
            case 23:
                return 23;
            case 24:
                return 24;
            case 25:
                return 25;
            case 26:
                return 26;
            case 41:
                return 41;
            case 61:
                return 61;
            case 63:
                return 62;
            case 62:
                return 63;
        }
        // Codes not listed above, including 0, give 0.
        return 0;
    }

    public boolean hasPdfAMetadata(byte[] xmpData) {
        // The strict-intent codes return true before any parsing, so 61 never reaches the A-2
        // branch.
        if (hasStrictOutputIntent()) {
            return true;
        } else if (!isPdfA2Level()) {
            return false;
        }
        try {
            // The bytes are opened as a whole PDF, and its metadata stream is parsed as XML.
            PdfReader reader = new PdfReader(xmpData);
            byte[] xmpInBytes = reader.getMetadata();
            XMLSource xmlSource = new XMLSource();
            xmlSource.setEncoding("UTF-8");
            xmlSource.setDocument(new String(xmpInBytes, "UTF-8"));

            // The first pdfaid part element is used; a missing element, missing metadata or
            // non-numeric text throws and lands in the catch.
            int conformance = Integer.parseInt(SecureObjectFactory.createXmlProcessor().parse(xmlSource).getDocument()
                    .getElementsByTagNameNS("http://www.aiim.org/pdfa/ns/id/", "part").item(0).getTextContent().trim());
            // True unless the part is 1 or 2; for example, part 3 gives true.
            return !(conformance == 1 || conformance == 2);
        } catch (Exception e) {
            // Any read or parse failure counts as true.
            return true;
        }
    }

    @Override
    public String toString()  {
        return getLabel();
    }

}
