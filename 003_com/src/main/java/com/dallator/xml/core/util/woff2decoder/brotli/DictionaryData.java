/*
 * Declares a package-private final class holding three private string constants and no methods.
 */
package com.dallator.xml.core.util.woff2decoder.brotli;

final class DictionaryData {
    private static final String SIZE_BITS_DATA = "";

    private static final String DATA1 = "";

    private static final String SKIP_FLIP = "";
}
