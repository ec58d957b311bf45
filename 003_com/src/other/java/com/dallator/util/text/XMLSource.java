package com.dallator.util.text;

/**
 * A text source holding an XML document.
 */
public class XMLSource extends TextSource {
}
