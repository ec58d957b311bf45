/*
 * Maps an integer flavour code to veraPDF flavours and builds the matching sink. One flavour
 * yields a ConformanceValidator, several yield a CompositeConformanceSink, and an unknown code
 * yields null. isSupported uses the same table, so it is true exactly when build would return a
 * sink.
 */
package com.dallator.pdfreactor.conformance;

import org.verapdf.pdfa.flavours.PDFAFlavour;

public class ConformanceValidatorBuilder {

    /**
     * Defaults to 0, which the table does not map, so build returns null unless setFlavour is
     * given a listed code.
     */
    private int flavourCode;

    ConformanceValidatorBuilder() {
    }

    public ConformanceValidatorBuilder setFlavour(int flavourCode) {
        this.flavourCode = flavourCode;
        return this;
    }

    public ConformanceSink build() {
        PDFAFlavour[] flavours = flavoursFor(flavourCode);
        if (flavours != null) {
            if (flavours.length == 1) {
                return new ConformanceValidator(flavours[0]);
            } else {
                return new CompositeConformanceSink(flavours);
            }
        } else {
            return null;
        }
    }

    static boolean isSupported(int flavourCode) {
        return flavoursFor(flavourCode) != null;
    }

    /**
     * Codes 1 to 8 each give a single PDF/A flavour, and 41 gives PDF/UA-1 alone. Codes 61, 62 and
     * 63 pair PDF/UA-1 with PDF/A 1a, 2a and 3a respectively. Every other code, including 0 and 9
     * to 40, returns null. A fresh array is created on each call.
     */
    private static PDFAFlavour[] flavoursFor(int flavourCode) {
        switch (flavourCode) {
            case 1:
                return new PDFAFlavour[]{PDFAFlavour.PDFA_1_A};
            case 2:
                return new PDFAFlavour[]{PDFAFlavour.PDFA_3_A};
            case 3:
                return new PDFAFlavour[]{PDFAFlavour.PDFA_2_A};
            case 4:
                return new PDFAFlavour[]{PDFAFlavour.PDFA_1_B};
            case 5:
                return new PDFAFlavour[]{PDFAFlavour.PDFA_3_B};
            case 6:
                return new PDFAFlavour[]{PDFAFlavour.PDFA_2_B};
            case 7:
                return new PDFAFlavour[]{PDFAFlavour.PDFA_3_U};
            case 8:
                return new PDFAFlavour[]{PDFAFlavour.PDFA_2_U};
            case 41:
                return new PDFAFlavour[]{PDFAFlavour.PDFUA_1};
            case 61:
                return new PDFAFlavour[]{PDFAFlavour.PDFA_1_A, PDFAFlavour.PDFUA_1};
            case 62:
                return new PDFAFlavour[]{PDFAFlavour.PDFA_2_A, PDFAFlavour.PDFUA_1};
            case 63:
                return new PDFAFlavour[]{PDFAFlavour.PDFA_3_A, PDFAFlavour.PDFUA_1};
        }
        return null;
    }
}
