package com.dallator.pdfreactor.conversion;

import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.NamedMutex;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.hover.ReplacedElementHover;
import com.dallator.xml.replacedElements.InnerXhtmlElement;
import com.dallator.xml.replacedElements.ReplacedElement;

/**
 * Font mapper that resolves generic font families against the fonts available in a {@link FontRegistry}.
 */
public class FontMapper2 extends com.dallator.xml.core.util.FontMapper2 {

    /**
     * Candidates are tried in array order and the first one the registry finds wins. The lists are
     * only used when core fonts are not available.
     */
    private static final String[] SERIF_FAMILIES = {
            "DallaTor core serif",
            "Tinos ",
            "Times New Roman",
            "Liberation Serif",
            "FreeSerif",
            "Times",
            "Georgia",
            "Nimbus Roman No9 L",
            "DejaVu Serif",
            "URW Bookman L",
            "URW Palladio L",
            "Century Schoolbook L",
            "Bitstream Charter"
    };

    private static final String[] SANS_SERIF_FAMILIES = {
            "DallaTor core sans-serif",
            "Arimo",
            "Arial",
            "Liberation Sans",
            "FreeSans",
            "Helvetica",
            "Verdana",
            "Arial Unicode MS",
            "Nimbus Sans L",
            "DejaVu Sans",
            "URW Gothic L"
    };

    private static final String[] MONOSPACE_FAMILIES = {
            "DallaTor core monospace",
            "Cousine",
            "Courier New",
            "Liberation Mono",
            "FreeMono",
            "Courier",
            "Monaco",
            "Lucida Console",
            "Lucida Sans Typewriter",
            "DejaVu Sans Mono",
            "Courier 10 Pitch"
    };

    private static final String[] CURSIVE_FAMILIES = {
            "DallaTor core cursive",
            "Dancing Script",
            "Dancing Script Regular",
            "Comic Sans MS",
            "Comic Sans",
            "Apple Chancery",
            "Times New Roman"
    };

    private static final String[] FANTASY_FAMILIES = {
            "DallaTor core fantasy",
            "Orbitron",
            "Orbitron Regular",
            "Impact",
            "Papyrus",
            "Courier New"
    };

    /*
     * The font registry used to look up fonts. This allows us
     * to only return those fonts that are actually present.
     */
    private FontRegistry delegate = null;
    /**
     * Resolved lazily by defaultFamily() and cached per instance; null means not resolved yet.
     */
    private String defaultFamily = null;
    /**
     * The resolved generic families are static and shared by every instance. A strict instance
     * re-resolves them against its own registry, which overwrites the values for all instances.
     */
    private static String serifFamily = null;
    private static String sansSerifFamily = null;
    private static String fantasyFamily = null;
    private static String cursiveFamily = null;
    private static String monospaceFamily = null;
    /**
     * Shared lock for every instance that writes the static generic families.
     */
    private static NamedMutex fontMutex = new NamedMutex.PdfMarthaFontMapperMutex();

    public FontMapper2(FontRegistry delegate, boolean isStrict, boolean isStatic) {
        super(isStrict, isStatic, delegate == null ? null : delegate.getLogger());
        this.delegate = delegate;

        if (this.delegate != null) {
            // The registry gets its back reference before the families are resolved below.
            this.delegate.setFontMapper(this);
        }

        // the generic family names are shared; resolve them with double-checked locking
        if (isStrict || monospaceFamily == null) {
            synchronized (fontMutex) {
                // Checked again inside the lock because another thread may have resolved the
                // families while this one waited. monospaceFamily is the marker checked and is
                // assigned last.
                if (isStrict || monospaceFamily == null) {
                    serifFamily = resolveFamily(SERIF_FAMILIES, "serif");
                    sansSerifFamily = resolveFamily(SANS_SERIF_FAMILIES, "sansserif");
                    cursiveFamily = resolveFamily(CURSIVE_FAMILIES, "cursive");
                    fantasyFamily = resolveFamily(FANTASY_FAMILIES, "fantasy");
                    monospaceFamily = resolveFamily(MONOSPACE_FAMILIES, "monospaced");
                }
            }
        }
    }

    /**
     * Resolves a generic family name to a usable family name, preferring core fonts.
     * @param families candidate families, in order of preference
     * @param genericName generic name of font
     * @return resolved generic family
     */
    private String resolveFamily(String[] families, String genericName) {
        // With core fonts, the candidate list is ignored and the core registry's answer is
        // returned as it is.
        if (CoreFontRegistry.CORE_FONTS_AVAILABLE) {
            return CoreFontRegistry.resolveGenericFamily(genericName);
        } else {
            for (int i = 0; i < families.length; i++) {
                String family = families[i];
                // Without a delegate nothing is available, so the generic name is returned.
                if (isAvailable(family)) {
                    return family;
                }
            }
        }
        // resolution won't succeed, just use a generic name
        return genericName;
    }

    /**
     * Checks if the specified family is available in this font mapper's font registry delegate.
     * @param family the font family
     * @return <code>true</code> if the specified family is available;
     * <code>false</code> otherwise
     */
    private boolean isAvailable(String family) {
        return delegate != null && delegate.findFont(family) != null;
    }

    /**
     * Maps the specified family to the mapper's configured and available font family name.
     * @param family the font family
     * @return the corresponding font family configured for this mapper; maybe <code>null</code> if not available
     */
    private String mapFamily(String family) {
        if (family == null) {
            return null;
        } else if (isAvailable(family)) {
            return family;
        } else if (family.equalsIgnoreCase("DialogInput") || family.equalsIgnoreCase("Monospaced") || family.equalsIgnoreCase("Courier")) {
            return monospaceFamily;
        } else if (family.equalsIgnoreCase("Serif") || family.equalsIgnoreCase("Dialog") || family.equalsIgnoreCase("TimesRoman") || family.equalsIgnoreCase("Times-Roman")) {
            return serifFamily;
        } else if (family.equalsIgnoreCase("SansSerif") || family.equalsIgnoreCase("Sans-Serif") || family.equalsIgnoreCase("Sans Serif")) {
            return sansSerifFamily;
        } else if (family.equalsIgnoreCase("cursive")) {
            return cursiveFamily;
        } else if (family.equalsIgnoreCase("fantasy")) {
            return fantasyFamily;
        } else {
            // Unknown families give null so callers can fall back to their own choice.
            return null;
        }
    }

    @Override
    public String defaultFamily() {
        // Resolved only once; later registry changes do not affect the cached value.
        if (defaultFamily == null) {
            defaultFamily = aliasFor(super.defaultFamily());
            if (defaultFamily == null) {
                // If the superclass default cannot be mapped, it is used unmapped.
                defaultFamily = super.defaultFamily();
            }
        }
        return defaultFamily;
    }

    @Override
    public String aliasFor(String family) {
        // The superclass alias is applied first and then mapped against this registry. A null
        // alias stays null.
        return mapFamily(super.aliasFor(family));
    }

    public FontRegistry getDelegate() {
        return delegate;
    }

    @Override
    public Object clone() {
        // Needs a non-null delegate. The clone is never strict, and it is static exactly when this
        // mapper has no system font name list.
        return new FontMapper2((FontRegistry) delegate.clone(), false, this
                .systemFontNameList() == null);
    }

    /**
     * Loads the font data from the font collections of this mapper.
     * @param font  font whose data should be loaded
     * @return font data for the specified font
     */
    public final byte[][] findFontData(RenderableFont font) {
        // Sources are tried in order: primary, secondary and fallback collections, then embedded
        // documents. The first non-null data wins.
        byte[][] fLoaded = null;

        com.dallator.xml.core.util.FontRegistry reg = getProvider().getUserFonts();
        if (reg != null) {
            com.dallator.xml.core.util.FontLoader2 fl = reg.getFaceFor(font);
            if (fl != null) {
                fLoaded = fl.fetchFontData();
            }
        }

        if (fLoaded == null) {
            reg = getProvider().getOverrideFonts();
            if (reg != null) {
                com.dallator.xml.core.util.FontLoader2 fl = reg.getFaceFor(font);
                if (fl != null) {
                    fLoaded = fl.fetchFontData();
                }
            }
        }

        if (fLoaded == null) {
            reg = getProvider().getFallbackFonts();

            if (reg != null) {
                com.dallator.xml.core.util.FontLoader2 fl = reg.getFaceFor(font);
                if (fl != null) {
                    fLoaded = fl.fetchFontData();
                }
            }
        }

        if (fLoaded == null) {
            fLoaded = findFontDataFromDocument(font);
        }

        return fLoaded;
    }

    /**
     * Finds font data in the font mappers of inner XHTML content of replaced elements.
     * @param font  font whose data should be loaded
     * @return font data from the inner content, or <code>null</code>
     */
    private final byte[][] findFontDataFromDocument(RenderableFont font) {
        byte[][] fLoaded = null;

        ReplacedElementHover replacedElements = getProvider().getContext().getReplacedElementHover();

        if (!replacedElements.isEmpty()) {
            for (LayoutBox box : replacedElements.getBoxes()) {
                // Only replaced-element boxes holding an InnerXhtmlElement with an inner view
                // carry a mapper of their own.
                if (!box.isReplacedElement()) {
                    continue;
                }

                ReplacedElement re = box.getReplacedElementImage();

                if (re == null) {
                    continue;
                }

                if (!(re instanceof InnerXhtmlElement)) {
                    continue;
                }

                InnerXhtmlElement xhtmlElement = (InnerXhtmlElement) re;
                ViewRoot viewRoot = xhtmlElement.getInnerContext();
                if (viewRoot == null) {
                    continue;
                }
                com.dallator.xml.core.util.FontMapper2 innerFontMapper = viewRoot.getFontContext()
                        .getFontSource();
                if (innerFontMapper instanceof FontMapper2) {
                    // Recursive: the inner mapper searches its own collections and then its own
                    // embedded documents.
                    fLoaded = ((FontMapper2) innerFontMapper).findFontData(font);
                }

                // The first embedded document that yields data ends the search.
                if (fLoaded != null) {
                    return fLoaded;
                }
            }
        }

        return fLoaded;
    }

    @Override
    public String className() {
        // append the embedding setting of the delegate
        return super.className() + (delegate != null ?
                "-embed:" + delegate.getEmbedFonts() : "");
    }

}
