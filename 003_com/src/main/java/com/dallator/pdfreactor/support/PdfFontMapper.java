package com.dallator.pdfreactor.support;

import com.dallator.xml.core.util.FontLoader;
import com.dallator.xml.core.util.FontMapper2;
import com.dallator.xml.core.util.NamedMutex;
import com.dallator.xml.core.util.UrlFontSource;
import com.dallator.xml.core.util.UrlResource;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxgroup.InnerXhtmlBoxGroup;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.util.font.TextFont;

/**
 * A font mapper implementation used while processing a document to find, embed
 * and replace fonts as needed.
 */
public class PdfFontMapper extends FontMapper2 {

  /**
   * Each list is tried in order and the first available family becomes the mapping for its generic
   * family.
   */
  private static final String[] SERIF_FONTS       = { "DallaTor core serif", "Tinos ", "Times New Roman", "Liberation Serif", "FreeSerif", "Times", "Georgia", "Nimbus Roman No9 L", "DejaVu Serif", "URW Bookman L", "URW Palladio L", "Century Schoolbook L", "Bitstream Charter" };
  private static final String[] SANS_SERIF_FONTS  = { "DallaTor core sans-serif", "Arimo", "Arial", "Liberation Sans", "FreeSans", "Helvetica", "Verdana", "Arial Unicode MS", "Nimbus Sans L", "DejaVu Sans", "URW Gothic L" };
  private static final String[] MONOSPACED_FONTS  = { "DallaTor core monospace", "Cousine", "Courier New", "Liberation Mono", "FreeMono", "Courier", "Monaco", "Lucida Console", "Lucida Sans Typewriter", "DejaVu Sans Mono", "Courier 10 Pitch" };
  private static final String[] CURSIVE_FONTS     = { "DallaTor core cursive", "Dancing Script", "Dancing Script Regular", "Comic Sans MS", "Comic Sans", "Apple Chancery", "Times New Roman" };
  private static final String[] FANTASY_FONTS     = { "DallaTor core fantasy", "Orbitron", "Orbitron Regular", "Impact", "Papyrus", "Courier New" };

  private FontRegistry embedder = null;
  private String defaultFamily = null;

  private static String SERIF_FAMILY;
  private static String SANS_SERIF_FAMILY;
  private static String FANTASY_FAMILY;
  private static String CURSIVE_FAMILY;
  private static String MONOSPACED_FAMILY;
  private static NamedMutex FONT_MAPPER_MUTEX = new NamedMutex.PdfMarthaFontMapperMutex();

  /**
   * Creates a new PDF font mapper. If a font embedder is specified, this
   * embedder will be informed (via its {@code setFontDataSource()}) of this
   * mapper.
   *
   * @param embedder The font embedder to use. May be {@code null}.
   * @param forceReload whether to force reloading the font families.
   * @param useSystemFamilies - whether to take font families from system.
   */
  public PdfFontMapper(FontRegistry embedder, boolean forceReload, boolean useSystemFamilies) {
    super(forceReload, useSystemFamilies, embedder == null ? null : embedder.getLog());
    this.embedder = embedder;
    if (embedder != null) {
      embedder.setFontDataSource(this); // make the embedder know about this finder, hence the documents fonts
    }
    // The resolved families are static and shared by all instances; the double check under the
    // mutex keeps them from being resolved twice at once.
    if (forceReload || MONOSPACED_FAMILY == null) {
      synchronized (FONT_MAPPER_MUTEX) {
        if (forceReload || MONOSPACED_FAMILY == null) {
          SERIF_FAMILY = resolveFamily(SERIF_FONTS, "serif");
          SANS_SERIF_FAMILY = resolveFamily(SANS_SERIF_FONTS, "sansserif");
          CURSIVE_FAMILY = resolveFamily(CURSIVE_FONTS, "cursive");
          FANTASY_FAMILY = resolveFamily(FANTASY_FONTS, "fantasy");
          MONOSPACED_FAMILY = resolveFamily(MONOSPACED_FONTS, "monospaced");
        }
      }
    }
  }

  private String resolveFamily(String[] suitableAlternatives, String defaultValue) {
    // When the core font registry is present it decides alone and the lists are not consulted.
    if (CoreFontRegistry.available) {
      return CoreFontRegistry.resolveFamily(defaultValue);
    }

    for (int i=0; i<suitableAlternatives.length; i++) {
      if (isAvailable(suitableAlternatives[i])) {
        return suitableAlternatives[i];
      }
    }
    return defaultValue;
  }

  private boolean isAvailable(String family) {
    // Without an embedder no family counts as available, so the generic default names are used.
    return embedder != null && embedder.findFont(family) != null;
  }

  private String mapGenericFamily(String family) {
    // first, the default mapping for pdfreactor builtins
    if (family == null) {
      return null;
    } else if (isAvailable(family)) {
      return family;
    } else if (family.equalsIgnoreCase("DialogInput") ||
               family.equalsIgnoreCase("Monospaced") ||
               family.equalsIgnoreCase("Courier")) {
      return MONOSPACED_FAMILY;
    } else if (family.equalsIgnoreCase("Serif") ||
               family.equalsIgnoreCase("Dialog") ||
               family.equalsIgnoreCase("TimesRoman") ||
               family.equalsIgnoreCase("Times-Roman")) {
      return SERIF_FAMILY;
    } else if (family.equalsIgnoreCase("SansSerif") ||
               family.equalsIgnoreCase("Sans-Serif") ||
               family.equalsIgnoreCase("Sans Serif")) {
      return SANS_SERIF_FAMILY;
    } else if (family.equalsIgnoreCase("cursive")) {
      return CURSIVE_FAMILY;
    } else if (family.equalsIgnoreCase("fantasy")) {
      return FANTASY_FAMILY;
    } else {
      // Names that are neither available nor known aliases map to null.
      return null;
    }
  }

  @Override
  public String getDefaultFamily() {
    if (defaultFamily == null) {
      // Falls back to the unmapped default when mapping yields null; the result is cached per
      // instance.
      this.defaultFamily = resolve(super.getDefaultFamily());
      if (this.defaultFamily == null) {
        defaultFamily = super.getDefaultFamily();
      }
    }
    return defaultFamily;
  }

  /**
   * Tries to resolve the given font face family name by checking it against
   * the list of known font families.
   *
   * @param family The font family name.
   * @return The respective font face family name. May be {@code null}.
   * @see #mapGenericFamily
   */
  @Override
  public String resolve(String family) {
    return mapGenericFamily(super.resolve(family));
  }

  /**
   * Returns the font embedder specified for this mapper. May be null.
   * @return the font embedder specified for this mapper
   */
  public FontRegistry getEmbedder() {
    return embedder;
  }

  @Override
  public Object clone() {
    // The embedder may be null; passing false means the shared families are not reloaded.
    return new PdfFontMapper(embedder == null ? null : (FontRegistry)embedder.clone(), false, getSystemFamilies() == null);
  }

  /**
   * Finds the font data via the document's URL resource, its URL font source
   * and the views of inner XHTML documents.
   *
   * @param font The font to find. Not {@code null}.
   * @return The matching font data or {@code null}.
   */
  public final byte[][] findFontData(TextFont font) {
    byte[][] fontData = null;

    // 1. Font(s) from link source
    final UrlResource urlResourceLoaderRegistry = getDelegate().getUrlResource();
    if (urlResourceLoaderRegistry != null) {
      FontLoader loader = urlResourceLoaderRegistry.findLoader(font);
      if (loader != null) {
        fontData = loader.fetchFontData();
      }
    }

    // 2. UrlFontSource fonts
    if (fontData == null) {
      final UrlFontSource urlFontSource = getDelegate().getUrlFontSource();
      if (urlFontSource != null) {
        FontLoader loader = urlFontSource.findLoader(font);
        if (loader != null) {
          fontData = loader.fetchFontData();
        }
      }
    }

    // 3. View-roots fonts
    if (fontData == null) {
      fontData = findFontDataInViews(font);
    }

    return fontData;
  }

  /**
   * Finds the font data within the view roots of inner XHTML replaced elements
   * of the document.
   * @param font the font to find
   * @return the font data
   */
  private final byte[][] findFontDataInViews(TextFont font) {
    byte[][] fontdata = null;
    InnerXhtmlBoxGroup boxes = (InnerXhtmlBoxGroup) getDelegate().getViewRoot().getBoxGroup(InnerXhtmlBoxGroup.GROUP_KEY);
    // Font data is searched recursively through the mappers of nested XHTML documents, stopping at
    // the first hit.
    if (!boxes.isEmpty()) {
      for (BlockBox box : boxes.getMembers()) {
        if (box.isReplacedElement()) {
          ReplacedElement replaced = box.getReplacedElement();

          if (replaced != null && (replaced instanceof InnerXHTMLReplacedElement)) {
            InnerXHTMLReplacedElement xhtml = (InnerXHTMLReplacedElement) replaced;

            ViewRoot viewRoot = xhtml.getInnerViewRoot();
            if (viewRoot != null) {
              FontMapper2 mapper = viewRoot.getFontMatcher().getFontMapper();
              if (mapper instanceof PdfFontMapper) {
                PdfFontMapper pdfFontMapper = (PdfFontMapper) mapper;
                fontdata = pdfFontMapper.findFontData(font);
              }
              if (fontdata != null) {
                break;
              }
            }
          }
        }
      }
    }

    return fontdata;
  }

  /**
   * Returns a string representation of this font mapper, based on the result
   * of its superclass, adding information about its font embedder, if any, to its string representation.
   * @return  a string representation of this font mapper
   */
  @Override
  public String getName2() {
    return super.getName2() + (embedder != null ? "-embed:" + embedder.isEmbedding() : "");
  }
}
