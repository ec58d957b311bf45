/*
 * Maps an integer conformance level and an optional output-intent ICC profile to the rules a PDF
 * must follow. The levels are plain PDF, PDF/A parts 1 to 3, the PDF/X levels, PDF/UA and the
 * PDF/A with PDF/UA combinations. Private predicates group the level codes by ranges or explicit
 * lists; most public predicates delegate to one or two of them, and a second block of
 * renderer-named predicates delegates again to the first. applyTo hands the writer a library
 * conformance constant and createXmpMetadata produces the PDF/A identification. reportError logs
 * and throws a conformance exception whose message is built from the level's requirements.
 */
package com.dallator.pdfreactor.annotation.conformance;

import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.lowagie.text.xml.xmp.PdfA1Schema;
import com.dallator.lowagie.text.xml.xmp.XmpWriter;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.conformance.ProfileComparator;
import com.dallator.security.SecureObjectFactory;
import com.dallator.util.Log;
import com.dallator.util.text.XMLSource;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PdfConformance {

    //CHECKSTYLE:IGNORE JavadocVariable
    final static int PLAIN = 0;
    /**
     * The codes do not follow family order. PDF/A uses 1 to 8 with parts and conformances
     * interleaved, PDF/X uses 21 to 26, PDF/UA alone is 41, and the PDF/A with PDF/UA combinations
     * are 61 to 63. The range tests in isPdfAFamily, isPdfXFamily and isPdfUa rely on these exact
     * values, so any code placed inside one of those ranges joins that family.
     */
    final static int PDFA_1A = 1;
    final static int PDFA_1B = 4;

    final static int PDFA_3A = 2;
    final static int PDFA_3B = 5;
    final static int PDFA_3U = 7;

    final static int PDFA_2A = 3;
    final static int PDFA_2B = 6;
    final static int PDFA_2U = 8;

    final static int UA = 41;

    final static int PDFUA_PDFA1A = 61;
    final static int PDFUA_PDFA2A = 62;
    final static int PDFUA_PDFA3A = 63;

    final static int PDFX_1A_2001 = 21;
    final static int PDFX_3_2002 = 22;
    final static int PDFX_1A_2003 = 23;
    final static int PDFX_3_2003 = 24;
    final static int PDFX_4 = 25;
    final static int PDFX_4P = 26;

    /**
     * Level 0 with no output intent: every family predicate is false, so isPlain holds.
     */
    public static final PdfConformance NONE = new PdfConformance(PLAIN, null);

    private final int level;
    /**
     * Consulted only by validateProfile, as the profile a PDF/X-4 output intent must equal.
     */
    private final ICC_Profile outputIntent;

    public PdfConformance(int level, ICC_Profile outputIntent) {
        this.level = level;
        this.outputIntent = outputIntent;
    }

    private String getName() {
        // Also used by toString, so error messages show these labels; the plain level and any
        // unknown code read "PDF".
        switch (level) {
            case PDFA_1A: return "PDF/A-1a";
            case PDFA_1B: return "PDF/A-1b";
            case PDFA_2A: return "PDF/A-2a";
            case PDFA_2B: return "PDF/A-2b";
            case PDFA_2U: return "PDF/A-2u";
            case PDFA_3A: return "PDF/A-3a";
            case PDFA_3B: return "PDF/A-3b";
            case PDFA_3U: return "PDF/A-3u";
            case PDFX_1A_2001: return "PDF/X-1a:2001";
            case PDFX_1A_2003: return "PDF/X-1a:2003";
            case PDFX_3_2002:  return "PDF/X-3:2002";
            case PDFX_3_2003:  return "PDF/X-3:2003";
            case PDFX_4:       return "PDF/X-4";
            case PDFX_4P:      return "PDF/X-4p";
            case UA:           return "PDF/UA-1";
            case PDFUA_PDFA1A: return "PDF/A-1a & PDF/UA-1";
            case PDFUA_PDFA2A: return "PDF/A-2a & PDF/UA-1";
            case PDFUA_PDFA3A: return "PDF/A-3a & PDF/UA-1";
            default:           return "PDF";
        }
    }

    public boolean isPdfA() { //CHECKSTYLE:IGNORE StyleCheck
        // Includes the PDF/A with PDF/UA combinations 61 to 63.
        return isPdfAFamily();
    }

    public boolean isConformanceRequired() {
        // Same test as hasConformance, isConformingOutput and isConformant: true for any known
        // PDF/A, PDF/X or PDF/UA level.
        return !isPlain();
    }

    public boolean hasConformance() {
        return !isPlain();
    }

    public boolean requiresIccProfile() {
        // PDF/A-1 levels (the PDF/UA combination included), PDF/X-1a:2003 and both PDF/X-3 levels;
        // PDF/X-1a:2001 is not in this set.
        return isPdfA1Variant() || isPdfX1aFormat() || isPdfX3Variant();
    }

    public boolean hasLegacyLimit() {
        // Same level set as hasShortLimit.
        return hasShortLimit();
    }

    public boolean isPdfX() { //CHECKSTYLE:IGNORE StyleCheck
        return isPdfXFamily();
    }

    public boolean requiresPdfXOutputIntent() {
        // All six PDF/X levels; the other PDF/X-named predicates in this class share this set.
        return isPdfXFamily();
    }

    public boolean requiresOutputIntent() {
        // Differs from requiresIccProfile only by adding PDF/X-1a:2001.
        return isPdfA1Variant() || isPdfX1Variant() || isPdfX3Variant();
    }

    public boolean requiresPdfXIdentifier() {
        return isPdfXFamily();
    }

    public boolean allowsEmbeddedProfile() {
        // The PDF/A family or either PDF/X-1a level.
        return isPdfAFamily() || isPdfX1Variant();
    }

    public boolean allowsOptionalProfile() {
        return isPdfAFamily() || isPdfXFamily();
    }

    public boolean allowsCmykProfile() {
        // Besides the PDF/A family, only PDF/X-4, not PDF/X-4p; reportError uses this to drop the
        // word optional from its message.
        return isPdfAFamily() || isPdfX4Variant();
    }

    public boolean requiresPdfX4Profile() {
        return isPdfX4pVariant();
    }

    public boolean requiresPdfXOutputIdentifier() {
        return isPdfXFamily();
    }

    public boolean requiresPdfXFlag() {
        return isPdfXFamily();
    }

    public boolean requiresPdfXIntent() {
        return isPdfXFamily();
    }

    public boolean isConformingOutput() {
        return !isPlain();
    }

    public boolean requiresUniqueIdentifier() {
        return isPdfXFamily() || isPdfUa();
    }

    public boolean requiresPdfXTrimBox() {
        return isPdfXFamily();
    }

    public boolean requiresProfileIdentifier() {
        // Level A codes 1, 2, 3 and 61 to 63, plus PDF/UA alone (41).
        return isLevelA() || isPdfUa();
    }

    public boolean hasShortLimit() {
        // Example: PDF/A-1b maps to 140 and PDF/X-1a:2001 to 130, so both pass; PDF/X-4 with 160
        // and plain PDF with 199 do not.
        return getComplianceLimit() <= 140;
    }

    public boolean allowsPdfAOrUa() {
        return isPdfUa() || isPdfAFamily();
    }

    public boolean lacksUaTag() {
        // Also true for plain PDF and for every PDF/A or PDF/X level without PDF/UA.
        return !isPdfUa();
    }

    public boolean validateProfile(ICC_Profile profile) {
        // A null profile always fails. PDF/X-1a accepts any profile, PDF/X-4 only one equal to the
        // configured output intent, and every other level, PDF/X-4p included, rejects.
        return profile != null &&
                (isPdfX1Variant() ||
                (isPdfX4Variant() && ProfileComparator.profilesEqual(profile, outputIntent)));
    }

    public boolean validateMetadata(byte[] metadata) {
        // The levels of requiresIccProfile accept without parsing and the other non-PDF/A-2 levels
        // reject; only PDF/A-2 levels read the pdfaid part from the XMP of the PDF passed as
        // bytes.
        if (requiresIccProfile()) {
            return true;
        } else if (!isPdfA2Variant()) {
            return false;
        }
        try {
            XMLSource xmlSource = new XMLSource();
            xmlSource.setEncoding("UTF-8");
            xmlSource.setDocument(new String(new PdfReader(metadata).getMetadata(), "UTF-8"));
            // false if the metadata declares PDF/A part 1 or 2
            int part = Integer.parseInt(SecureObjectFactory.createXmlProcessor().process(xmlSource).getDocument()
                    .getElementsByTagNameNS("http://www.aiim.org/pdfa/ns/id/", "part").item(0).getTextContent().trim());
            // Example: a file declaring part 3 is accepted and part 1 or 2 rejected. Any failure,
            // such as unparsable bytes, a missing part element or a non-numeric part, reaches the
            // catch and accepts.
            return part != 1 && part != 2;
        } catch (Exception e) {
            return true;
        }
    }

    public boolean requiresUaStructure() {
        return isPdfUa();
    }

    public boolean requiresIntentDictionary() {
        return isPdfAFamily() || isPdfXFamily();
    }

    public boolean isPdfUaCompatible() {
        return isPdfUa();
    }

    public boolean requiresIntentOrProfile() {
        return isPdfAFamily() || isPdfXFamily();
    }

    public boolean isConformant() {
        return !isPlain();
    }

    public boolean requiresDefaultIntent() {
        return isPdfAFamily() || isPdfXFamily();
    }

    /**
     * Whether device colors must be those of the output color space (PDF/A, PDF/X): every color
     * is then converted into it.
     */
    public boolean getColorMode() {
        return requiresDefaultIntent();
    }

    public boolean isPdfA1() { //CHECKSTYLE:IGNORE StyleCheck
        return isPdfA1Variant();
    }

    public void applyTo(PdfWriter writer) {
        writer.setPDFXConformance(getXmlVariant());
    }

    public void reportError(boolean errorExists, Log log) throws PDFreactorPDFConformanceException {
        reportError(errorExists, log, false);
    }

    public void reportError(boolean errorExists, Log log, boolean cmykProfile) throws PDFreactorPDFConformanceException {
        // Does nothing when no error is flagged; otherwise the same text is logged and then
        // carried by the thrown exception.
        if (errorExists) {
            String message;
            // PDF/X-4p gets a fixed message; the prefix is the level name from toString.
            if (requiresPdfX4Profile()) {
                message = this + " documents require an output intent that either "
                        + "has a URL or has an identifier that represents a default "
                        + "profile.";
            } else {
                // Example: PDF/X-3:2002 has suffix true and optionalProfile false, giving "an
                // identifier and an optional CMYK ICC profile."; PDF/X-4 gives "an identifier and
                // a CMYK ICC profile."; PDF/A-2b without cmykProfile gives "an identifier and an
                // ICC profile or no output intent to default to "sRGB"."
                boolean suffix = requiresPdfXOutputIdentifier() || cmykProfile;
                boolean optionalProfile = allowsCmykProfile();
                message = (cmykProfile ? "CMYK " : "") + this + (" documents require an "
                        + "output intent consisting of an identifier and a")
                        + (optionalProfile && suffix ? "" : "n")
                        + (!optionalProfile ? " optional" : "")
                        + (suffix ? " CMYK" : "")
                        + " ICC profile"
                        + (suffix ? "" : " or no output intent to default to \"sRGB\"") + ".";
            }
            log.error(message);
            throw new PDFreactorPDFConformanceException(message);
        }
    }

    // The renderer's names for the predicates above (same level sets).

    /** Plain PDF, no conformance. */
    public boolean isRegularPdf() {
        return isPlain();
    }

    /** Every conformance level. */
    public boolean requiresFontEmbedding() {
        return isConformingOutput();
    }

    /** PDF/A and PDF/X. */
    public boolean forbidsEncryption() {
        return requiresIntentDictionary();
    }

    /** PDF/A and PDF/X. */
    public boolean forbidsJavaScript() {
        return requiresIntentOrProfile();
    }

    /** PDF/UA. */
    public boolean requiresScreenReaderAccess() {
        return isPdfUaCompatible();
    }

    /** PDF/X. */
    public boolean requiresOverprint() {
        return requiresPdfXFlag();
    }

    /** The level A variants and PDF/UA. */
    public boolean requiresTagging() {
        return requiresProfileIdentifier();
    }

    /** The levels whose attachments validateMetadata rejects without parsing. */
    public boolean forbidsAttachments() {
        return requiresIccProfile();
    }

    /** PDF/X. */
    public boolean forbidsAnnotations() {
        return requiresPdfXIntent();
    }

    /** PDF/X. */
    public boolean forbidsFormFields() {
        return requiresPdfXOutputIntent();
    }

    /** PDF/X. */
    public boolean forbidsOpenActions() {
        return isPdfX();
    }

    /** PDF/X. */
    public boolean forbidsCropBox() {
        return requiresPdfXTrimBox();
    }

    /** PDF/X, where a trim box excludes an art box. */
    public boolean forbidsArtBox() {
        return requiresPdfXTrimBox();
    }

    /** The PDF 1.3 and 1.4 based levels (no object streams). */
    public boolean forbidsFullCompression() {
        return hasLegacyLimit();
    }

    /** The PDF 1.3 and 1.4 based levels. */
    public boolean forbidsTransparency() {
        return hasShortLimit();
    }

    /** PDF/A and PDF/X. */
    public boolean forbidsRgbTransparencyBlending() {
        return allowsOptionalProfile();
    }

    /** PDF/X-4p, whose output intent names its external profile. */
    public boolean requiresOutputCondition() {
        return requiresPdfX4Profile();
    }

    /** PDF/X, whose output intent needs a CMYK profile. */
    public boolean definesColorSpace() {
        return requiresPdfXOutputIdentifier();
    }

    /** PDF/X. */
    public boolean requiresCmyk() {
        return requiresPdfXIdentifier();
    }

    /** PDF/A, whose output intent defaults to sRGB. */
    public boolean usesDefaultRgbProfile() {
        return isPdfA();
    }

    /** PDF/A and PDF/UA. */
    public boolean requiresXmpMetadata() {
        return allowsPdfAOrUa();
    }

    /** All but PDF/UA. */
    public boolean allowsEmptyLanguage() {
        return lacksUaTag();
    }

    /** PDF/X and PDF/UA. */
    public boolean requiresTitle() {
        return requiresUniqueIdentifier();
    }

    /** Every conformance level. */
    public boolean requiresProducer() {
        return hasConformance();
    }

    /** PDF/UA. */
    public boolean requiresDisplayDocTitle() {
        return requiresUaStructure();
    }

    /** PDF/UA. */
    public boolean requiresFieldDescriptions() {
        return requiresUaStructure();
    }

    /** PDF/UA. */
    public boolean avoidsRedundantAlt() {
        return requiresUaStructure();
    }

    public void apply(PdfWriter writer) {
        // Alias of applyTo; checkOutputIntent and checkColorSpace below are likewise aliases of
        // the two reportError forms.
        applyTo(writer);
    }

    public void checkOutputIntent(boolean errorExists, Log log) throws PDFreactorPDFConformanceException {
        reportError(errorExists, log);
    }

    public void checkColorSpace(boolean errorExists, Log log, boolean cmykProfile) throws PDFreactorPDFConformanceException {
        reportError(errorExists, log, cmykProfile);
    }

    private int getComplianceLimit() {
        // Groups the levels for hasShortLimit. Every known code maps to 130, 140, 160 or 170, and
        // plain or unknown codes map to 199, which the threshold there rejects.
        switch(level) {
            case PDFA_1A: // fallthrough
            case PDFA_1B: // fallthrough
            case PDFX_1A_2003: // fallthrough
            case PDFX_3_2003: // fallthrough
            case PDFUA_PDFA1A:
                return 140;
            case PDFA_2A: // fallthrough
            case PDFA_2B: // fallthrough
            case PDFA_2U: // fallthrough
            case PDFA_3A: // fallthrough
            case PDFA_3B: // fallthrough
            case PDFA_3U: // fallthrough
            case UA: // fallthrough
            case PDFUA_PDFA2A: // fallthrough
            case PDFUA_PDFA3A:
                return 170;
            case PDFX_1A_2001: // fallthrough
            case PDFX_3_2002:
                return 130;
            case PDFX_4: // fallthrough
            case PDFX_4P:
                return 160;
            default: return 199;
        }
    }

    // conformance value passed to the PdfWriter: the library knows PDF/A-1 and the 2001/2002
    // PDF/X levels only; the other levels are written as plain PDF and identified in the XMP
    private int getXmlVariant() {
        switch(level) {
            case PDFA_1A: return PdfWriter.PDFA1A;
            case PDFA_1B: return PdfWriter.PDFA1B;
            case PDFX_1A_2001: return PdfWriter.PDFX1A2001;
            case PDFX_3_2002:  return PdfWriter.PDFX32002;
            default:           return PdfWriter.PDFXNONE;
        }
    }

    /**
     * The XMP metadata of the writer's document information, with the PDF/A identification (part
     * and conformance) of the PDF/A levels.
     */
    public byte[] createXmpMetadata(PdfWriter writer) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer's document information supplies the XMP properties; the conformance argument
        // is PDFXNONE for every level, and the PDF/A identification is added below instead.
        XmpWriter xmp = new XmpWriter(out, writer.getInfo(), PdfWriter.PDFXNONE);
        if (isPdfAFamily()) {
            PdfA1Schema id = new PdfA1Schema();
            // Example: PDF/A-3u writes part 3 and conformance U, and the PDF/A-2a with PDF/UA
            // combination writes part 2 and conformance A; PDF/X and plain levels get no
            // identification.
            id.addPart(isPdfA1Variant() ? "1" : isPdfA2Variant() ? "2" : "3");
            id.addConformance(isLevelA() ? "A" : level == PDFA_2U || level == PDFA_3U ? "U" : "B");
            xmp.addRdfDescription(id);
        }
        // Closing finishes the XMP packet, so the buffer is read only afterwards.
        xmp.close();
        return out.toByteArray();
    }

    /**
     * Returns whether this {@link PdfConformance} has no conformance at all.
     *
     * @return true if this {@link PdfConformance} has no conformance.
     */
    public boolean isPlain() {
        // Any code outside the three families, not only 0, counts as plain.
        return !isPdfAFamily() && !isPdfXFamily() && !isPdfUa();
    }

    private boolean isPdfAFamily() {
        // Codes 1 to 8 and 61 to 63; the combined PDF/UA levels therefore count as PDF/A, and
        // isPdfUa matches them as well.
        return (level >= PDFA_1A && level <= PDFA_2U) || (level >= PDFUA_PDFA1A && level <= PDFUA_PDFA3A);
    }

    private boolean isLevelA() {
        // PDF/A-1a, 2a and 3a plus their three PDF/UA combinations.
        return level == PDFA_1A || level == PDFA_3A || level == PDFA_2A || level == PDFUA_PDFA1A || level == PDFUA_PDFA3A || level == PDFUA_PDFA2A;
    }

    private boolean isPdfA1Variant() {
        return level == PDFA_1A || level == PDFA_1B || level == PDFUA_PDFA1A;
    }

    private boolean isPdfA2Variant() {
        return level == PDFA_2A || level == PDFA_2B || level == PDFA_2U || level == PDFUA_PDFA2A;
    }

    private boolean isPdfA3Variant() {
        return level == PDFA_3A || level == PDFA_3B || level == PDFA_3U || level == PDFUA_PDFA3A;
    }

    private boolean isPdfXFamily() {
        // Codes 21 to 26, the six PDF/X levels.
        return level >= PDFX_1A_2001 && level <= PDFX_4P;
    }

    private boolean isPdfX1Variant() {
        return level == PDFX_1A_2001 || level == PDFX_1A_2003;
    }

    private boolean isPdfX1aFormat() {
        // Only the 2003 PDF/X-1a level; isPdfX1Variant covers both.
        return level == PDFX_1A_2003;
    }

    private boolean isPdfX3Variant() {
        return level == PDFX_3_2002 || level == PDFX_3_2003;
    }

    private boolean isPdfX4Variant() {
        return level == PDFX_4;
    }

    private boolean isPdfX4pVariant() {
        return level == PDFX_4P;
    }

    private boolean isPdfUa() {
        // PDF/UA alone (41) or any of the combinations 61 to 63.
        return level == UA || (level >= PDFUA_PDFA1A && level <= PDFUA_PDFA3A);
    }

    @Override
    public String toString() {
        return getName();
    }
}
