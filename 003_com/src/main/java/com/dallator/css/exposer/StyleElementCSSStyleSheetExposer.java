package com.dallator.css.exposer;

import com.dallator.w3c.dom.stylesheets.StyleSheet;

/**
 * Exposer interface for style sheets of style elements.
 */
public interface StyleElementCSSStyleSheetExposer extends StyleSheet {
}
