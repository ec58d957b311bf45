/*
 * Recognises a fixed set of nine output-condition names and turns a match into a PDF/X output
 * intent that refers to a built-in profile record. The lookup `get` is the only way in:
 * `isDefaultProfile` only reports whether a name matches, while `toOutputIntent` also writes the
 * matched record's name, colour space, version and checksum into a caller-supplied dictionary. The
 * records are shared static instances created once when the class loads, and the constructor is
 * private, so no other records can exist.
 */
package com.dallator.lowagie.text.pdf.extensions;

import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfDictionary;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfString;

public class DefaultProfile {

	/**
	 * Lookup keys, compared exactly and case-sensitively in `get`. A key can differ from the name
	 * later written to the PDF, which comes from the matching record below.
	 */
	private static final String COATED_FOGRA39 = "Coated FOGRA39";
	private static final String COATED_GRACOL_2006 = "Coated GRACoL 2006";
	private static final String ISO_NEWS_PRINT_26_IFRA = "ISO News print 26% (IFRA)";
	private static final String JAPAN_COLOR_2001_COATED = "Japan Color 2001 Coated";
	private static final String JAPAN_COLOR_2001_UNCOATED = "Japan Color 2001 Uncoated";
	private static final String JAPAN_COLOR_2001_NEWSPAPER = "Japan Color 2001 Newspaper";
	private static final String JAPAN_WEB_COATED_AD = "Japan Web Coated (Ad)";
	private static final String US_WEB_COATED_SWOP_V2 = "US Web Coated (SWOP) v2";
	private static final String WEB_COATED_SWOP_2006_GRADE_3_PAPER = "Web Coated SWOP 2006 Grade 3 Paper";
	/**
	 * Each record stores the profile name that is written out, which need not equal its key. For
	 * example, the key "Coated FOGRA39" writes "Coated FOGRA39 (ISO 12647-2:2004)".
	 */
	private static final DefaultProfile COATED_FOGRA39_PROFILE =
		new DefaultProfile("Coated FOGRA39 (ISO 12647-2:2004)", "CMYK", new byte[] {2, 16, 0, 0}, new byte[] {116, -1, 98, -13, 48, -65, 13, -66, 68, -107, -75, 114, 5, 66, -43, 17});
	private static final DefaultProfile COATED_GRACOL_2006_PROFILE =
		new DefaultProfile("GRACoL2006_Coated1v2.icc", "CMYK", new byte[] {2, 0, 0, 0}, new byte[] {-52, 122, 97, -106, 39, 27, 19, -37, -82, 70, 34, -86, 31, -96, -4, -87});
	private static final DefaultProfile ISO_NEWS_PRINT_26_IFRA_PROFILE =
		new DefaultProfile("ISOnewspaper26v4", "CMYK", new byte[] {2, 64, 0, 0}, new byte[] {-68, -94, 26, 106, -6, 58, 75, 92, -17, -100, -88, -23, 21, 101, -63, -73});
	private static final DefaultProfile JAPAN_COLOR_2001_COATED_PROFILE =
		new DefaultProfile(JAPAN_COLOR_2001_COATED, "CMYK", new byte[] {2, 16, 0, 0}, new byte[] {76, -79, 103, -122, -111, -125, -75, -101, -70, -46, 15, -71, 12, -49, 62, 12});
	private static final DefaultProfile JAPAN_COLOR_2001_UNCOATED_PROFILE =
		new DefaultProfile(JAPAN_COLOR_2001_UNCOATED, "CMYK", new byte[] {2, 16, 0, 0}, new byte[] {-76, -29, -5, -44, -64, 76, -57, 2, -87, 62, -72, 6, -39, 116, -37, -14});
	private static final DefaultProfile JAPAN_COLOR_2001_NEWSPAPER_PROFILE =
		new DefaultProfile("Japan Color 2002 Newspaper", "CMYK", new byte[] {2, 16, 0, 0}, new byte[] {-6, 91, -24, -43, -76, -21, 117, 107, -15, 57, -102, -4, 44, -38, 125, 28});
	private static final DefaultProfile JAPAN_WEB_COATED_AD_PROFILE =
		new DefaultProfile(JAPAN_WEB_COATED_AD, "CMYK", new byte[] {2, 16, 0, 0}, new byte[] {-8, 96, 126, 85, 18, 51, -50, -3, -38, 38, -41, -42, -70, -86, 42, 79});
	private static final DefaultProfile US_WEB_COATED_SWOP_V2_PROFILE =
		new DefaultProfile("U.S. Web " + "Coated (SWOP) v2", "CMYK", new byte[] {2, 16, 0, 0}, new byte[] {121, -41, -23, -124, -22, 58, -57, 78, -19, 124, -55, 43, -10, -78, 42, 13});
	private static final DefaultProfile WEB_COATED_SWOP_2006_GRADE_3_PAPER_PROFILE =
		new DefaultProfile("SWOP2006_Coated3v2.icc", "CMYK", new byte[] {2, 0, 0, 0}, new byte[] {127, -70, -44, -64, -82, 28, -73, 25, 92, 52, -65, -62, 14, 98, 52, 55});

    private final String name;
    private final String colorSpace;
    /**
     * Raw bytes written as a hex string under ICCVersion.
     */
    private final byte[] version;
    /**
     * Raw bytes written as a hex string under CheckSum.
     */
    private final byte[] checkSum;
    
    private DefaultProfile(String name, String colorSpace, byte[] version, byte[] checkSum) {
        this.name = name;
        this.colorSpace = colorSpace;
        this.version = version;
        this.checkSum = checkSum;
    }

    /**
     * Checks the keys one after another with `String.equals` on the constant. A null or unknown
     * name never matches and yields null, so callers must treat null as "not a default profile".
     */
    private static DefaultProfile get(String dps) {
    	if (COATED_FOGRA39.equals(dps)) return COATED_FOGRA39_PROFILE;
    	if (COATED_GRACOL_2006.equals(dps)) return COATED_GRACOL_2006_PROFILE;
    	if (ISO_NEWS_PRINT_26_IFRA.equals(dps)) return ISO_NEWS_PRINT_26_IFRA_PROFILE;
    	if (JAPAN_COLOR_2001_COATED.equals(dps)) return JAPAN_COLOR_2001_COATED_PROFILE;
    	if (JAPAN_COLOR_2001_UNCOATED.equals(dps)) return JAPAN_COLOR_2001_UNCOATED_PROFILE;
    	if (JAPAN_COLOR_2001_NEWSPAPER.equals(dps)) return JAPAN_COLOR_2001_NEWSPAPER_PROFILE;
    	if (JAPAN_WEB_COATED_AD.equals(dps)) return JAPAN_WEB_COATED_AD_PROFILE;
    	if (US_WEB_COATED_SWOP_V2.equals(dps)) return US_WEB_COATED_SWOP_V2_PROFILE;
    	if (WEB_COATED_SWOP_2006_GRADE_3_PAPER.equals(dps)) return WEB_COATED_SWOP_2006_GRADE_3_PAPER_PROFILE;
        return null;
    }

    /**
     * True only for one of the nine exact keys; null gives false rather than an exception.
     */
    public static boolean isDefaultProfile(String dps) {
        return get(dps) != null;
    }

    /**
     * Leaves `oi` untouched and returns false for an unknown name. On a match it overwrites the S,
     * OutputConditionIdentifier and DestOutputProfileRef entries of `oi` and returns true.
     */
    public static boolean toOutputIntent(PdfDictionary oi, String dps) {
        DefaultProfile dp = get(dps);
        if (dp == null) return false;
        
        oi.put(PdfName.S, PdfName.GTS_PDFX);
        oi.put(PdfName.OUTPUTCONDITIONIDENTIFIER, new PdfString(dp.name, "PDF"));
        // Builds a nested reference to the profile instead of embedding profile data. It holds the
        // name, checksum, colour space and version taken from the matched record.
        PdfDictionary dopr = new PdfDictionary();
        PdfDictionary url = new PdfDictionary();
        url.put(PdfName.FS, PdfName.URL);
        url.put(PdfName.F, new PdfString());
        // URLs is an array holding one file-specification dictionary of type URL.
        dopr.put(new PdfName("URLs"), new PdfArray(url));
        dopr.put(new PdfName("ProfileName"), new PdfString(dp.name, "PDF"));
        // `setHexWriting(true)` makes the arbitrary bytes, which may include unprintable values,
        // appear in hex form in the output.
        dopr.put(new PdfName("CheckSum"), new PdfString(dp.checkSum).setHexWriting(true));
        dopr.put(new PdfName("ProfileCS"), new PdfString(dp.colorSpace, "PDF"));
        dopr.put(new PdfName("ICCVersion"), new PdfString(dp.version).setHexWriting(true));
        oi.put(new PdfName("DestOutputProfileRef"), dopr);
        return true;
    }

}
