package com.dallator.pdfreactor.core.fonts;

/**
 * <p>Anchor class for the package.</p>
 */
public class CoreFontsAnchor {
}
