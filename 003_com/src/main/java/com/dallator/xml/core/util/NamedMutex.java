/*
 * Defines a closed family of marker types. Each nested final class adds no members, so instances
 * differ only by their class, and toString names that class.
 */
package com.dallator.xml.core.util;

public abstract class NamedMutex {

    public static final class StyleSheetPerThreadCacheMutex extends NamedMutex {
    }

    public static final class AdditionalFontPoolMutex extends NamedMutex {
    }

    public static final class AwtFontCreatorMutex extends NamedMutex {
    }

    public static final class CSSFontMapperImplMutex extends NamedMutex {
    }

    public static final class FontCacheHandlerMutex extends NamedMutex {
    }

    public static final class ImageImplMutex extends NamedMutex {
    }

    public static final class RoFontPdfInternalMutex extends NamedMutex {
    }

    public static final class RoFontPdfMutex extends NamedMutex {
    }

    public static final class RoFontCbdtMutex extends NamedMutex {
    }

    public static final class PdfMarthaFontMapperMutex extends NamedMutex {
    }

    public static final class PdfSegmenterMutex extends NamedMutex {
    }

    public static final class LicenseConcurrencyTokenCreationMutex extends NamedMutex {
    }

    public static final class LicenseConcurrencyTokenModificationMutex extends NamedMutex {
    }

    /**
     * getSimpleName drops the enclosing class, so an ImageImplMutex prints as
     * "NamedMutex:ImageImplMutex" rather than with the nested-class form of its name.
     */
    @Override
    public String toString() {
        return "NamedMutex:"+getClass().getSimpleName();
    }

}
