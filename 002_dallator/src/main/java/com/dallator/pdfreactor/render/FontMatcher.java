/*
 * Maps family names onto families that the RenderState font registry actually holds, and finds raw
 * font bytes for an AWT font. The constructor links itself into the registry through
 * setFontMatcher and picks one serif, one sans-serif and one monospace family from fixed
 * preference lists; these three picks are static and shared by all instances. aliasFor runs the
 * superclass alias through mapFamily, which keeps a registered name or falls back to a picked
 * generic family. getFontBytes tries the engine's web fonts, then its local font registry, then
 * the matchers of inner XHTML replaced elements.
 */
package com.dallator.pdfreactor.render;

import com.dallator.util.font.AwtTextFont;
import com.dallator.xml.core.util.FontLoader;
import com.dallator.xml.core.util.FontMapper2;
import com.dallator.xml.core.util.UrlFontSource;
import com.dallator.xml.core.util.UrlResource;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.FormatterFactory;
import com.dallator.xml.core.view.css.boxgroup.InnerXhtmlBoxGroup;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.awt.Font;
import java.util.Collection;

public class FontMatcher extends FontMapper2 {

  /**
   * The lists are in order of preference: pickFamily returns the first entry the registry can find
   * in Cp1252, so the last entry of each list is used only when none of the others is registered.
   */
  private static final String[] SERIF_FONTS = {
      "Times New Roman", "Times", "Georgia", "Nimbus Roman No9 L", "DejaVu Serif", "URW Bookman L", "URW Palladio L", "Century Schoolbook L", "Bitstream Charter",
      "DallaTor core serif"
  };

  private static final String[] SANS_FONTS = {
      "Arial", "Helvetica", "Verdana", "Arial Unicode MS", "Nimbus Sans L", "DejaVu Sans", "URW Gothic L", "Liberation Sans", "FreeSans", "DallaTor core sans-serif"
  };

  private static final String[] MONOSPACE_FONTS = {
      "Courier New", "Courier", "Monaco", "Lucida Console", "Lucida Sans Typewriter", "DejaVu Sans Mono", "Courier 10 Pitch", "Liberation Mono", "FreeMono", "DallaTor core monospace"
  };

  private RenderState fontRegistry;
  private String defaultFamily;
  /**
   * These are shared by every instance and assigned under lock in the constructor. monospaceFamily
   * is assigned last, so while it is still null the picks have not been made.
   */
  private static String serifFamily = null;
  private static String sansFamily = null;
  private static String monospaceFamily = null;

  private static Object lock = new Object();

  public FontMatcher(RenderState fontRegistry) {
    this(fontRegistry, false);
  }

  public FontMatcher(RenderState fontRegistry, boolean useFlyingSaucer) {
    super(useFlyingSaucer, false, null);
    this.fontRegistry = null;
    defaultFamily = null;
    this.fontRegistry = fontRegistry;
    if (this.fontRegistry != null)
      this.fontRegistry.setFontMatcher(this);
    // With useFlyingSaucer true the three families are picked again on every construction,
    // replacing the shared values; otherwise they are picked once, while monospaceFamily is null.
    // The inner check repeats the outer one so that threads waiting on the lock do not pick again.
    // pickFamily queries this instance's registry, so the instance that does the picking decides
    // the values for all instances.
    if (useFlyingSaucer || monospaceFamily == null) {
      synchronized (lock) {
        if (useFlyingSaucer || monospaceFamily == null) {
          serifFamily = pickFamily(SERIF_FONTS, "serif");
          sansFamily = pickFamily(SANS_FONTS, "sansserif");
          monospaceFamily = pickFamily(MONOSPACE_FONTS, "monospaced");
        }
      }
    }
  }

  /**
   * Returns the first entry of the stack that the registry holds. If there is none, it returns the
   * core-font mapping of the generic name when CoreFonts reports core fonts available, and
   * otherwise the generic name itself, such as "monospaced".
   */
  private String pickFamily(String stack[], String defaultFallback) {
    for (int i = 0; i < stack.length; i++)
      if (isAvailable(stack[i]))
        return stack[i];

    if (CoreFonts.CORE_FONTS_AVAILABLE)
      return CoreFonts.mapGenericFamily(defaultFallback);
    else
      return defaultFallback;
  }

  /**
   * Availability is checked only for the Cp1252 encoding. With no registry every family counts as
   * unavailable, so pickFamily goes straight to its fallback.
   */
  private boolean isAvailable(String family) {
    return fontRegistry != null && fontRegistry.findFont(family, "Cp1252") != null;
  }

  /**
   * A name the registry knows is kept as it is. The AWT logical names are compared
   * case-insensitively and mapped to the picked generics: Dialog counts as serif, and DialogInput
   * and Courier count as monospace. Any other unknown name yields null; for example an
   * unregistered "Sans-Serif" returns sansFamily.
   */
  private String mapFamily(String family) {
    if (family == null)
      return null;
    if (isAvailable(family))
      return family;
    if (family.equalsIgnoreCase("DialogInput") || family.equalsIgnoreCase("Monospaced") || family.equalsIgnoreCase("Courier"))
      return monospaceFamily;
    if (family.equalsIgnoreCase("Serif") || family.equalsIgnoreCase("Dialog") || family.equalsIgnoreCase("TimesRoman") || family.equalsIgnoreCase("Times-Roman"))
      return serifFamily;
    if (family.equalsIgnoreCase("SansSerif") || family.equalsIgnoreCase("Sans-Serif"))
      return sansFamily;
    else
      return null;
  }

  @Override
  public String defaultFamily() {
    // Computed once per instance and cached. The superclass default is mapped through aliasFor,
    // and if that gives null, the unmapped superclass default is kept.
    if (defaultFamily == null) {
      defaultFamily = aliasFor(super.defaultFamily());
      if (defaultFamily == null)
        defaultFamily = super.defaultFamily();
    }
    return defaultFamily;
  }

  @Override
  public String aliasFor(String family) {
    return mapFamily(super.aliasFor(family));
  }

  public RenderState getFontRegistry() {
    return fontRegistry;
  }

  @Override
  public Object clone() {
    // The copy gets a cloned registry, which its constructor re-links to the new matcher.
    // useFlyingSaucer is not passed, so the shared generic families are re-picked only if they are
    // still null.
    FontMatcher newMatcher = new FontMatcher((RenderState)fontRegistry.clone());
    return newMatcher;
  }

  /**
   * Each later source is asked only while the bytes are still null. The result is null when no
   * source has the face.
   */
  public final byte[] getFontBytes(Font font) {
    byte fontBytes[] = null;

    UrlResource fontFamilyRegistry = getEngine().getWebFontLoader();
    if (fontFamilyRegistry != null) {
      FontLoader webFontLoader = fontFamilyRegistry.getFaceOf(AwtTextFont.wrap(font));
      if (webFontLoader != null)
        fontBytes = fontData(webFontLoader);
    }
    if (fontBytes == null) {
      UrlFontSource fontFamilySource = getEngine().getLocalFontRegistry();
      if (fontFamilySource != null) {
        FontLoader webFontLoader = fontFamilySource.getFaceOf(AwtTextFont.wrap(font));
        if (webFontLoader != null)
          fontBytes = fontData(webFontLoader);
      }
    }
    if (fontBytes == null)
      fontBytes = findInnerFontBytes(font);
    return fontBytes;
  }

  // The loader's data holds the font bytes first and the face index second.
  private static byte[] fontData(FontLoader loader) {
    byte[][] data = loader.fetchFontData();
    return data != null ? data[0] : null;
  }

  // Looks up the font data in the font matchers of inner XHTML replaced elements.
  private final byte[] findInnerFontBytes(Font font) {
    byte fontBytes[] = null;

    // The cast has no null check, so this relies on the render context holding an
    // InnerXhtmlBoxGroup under GROUP_KEY.
    InnerXhtmlBoxGroup innerViewGroup = (InnerXhtmlBoxGroup)getEngine().getRenderContext().getBoxGroup(InnerXhtmlBoxGroup.GROUP_KEY);
    if (innerViewGroup.isEmpty())
      return fontBytes;

    for (BlockBox innerViewGroupBox : innerViewGroup.getMembers()) {
      // Only replaced-element boxes can carry an inner XHTML view; all other boxes are skipped.
      if (innerViewGroupBox.getFormatterType() != FormatterFactory.FormatterType.REPLACED_ELEMENT)
        continue;

      ReplacedElement child = innerViewGroupBox.getReplacedElement();
      if (child != null && (child instanceof InnerXHTMLReplacedElement)) {
        ViewRoot rootBox = ((InnerXHTMLReplacedElement)child).getInnerViewRoot();
        if (rootBox != null) {
          // The inner matcher runs the same three-step lookup against its own engine, so documents
          // nested deeper are searched as well. The first non-null result ends the scan.
          FontMapper2 fontMatcher = rootBox.getFontMatcher().getFontConfig();
          if (fontMatcher instanceof FontMatcher)
            fontBytes = ((FontMatcher)fontMatcher).getFontBytes(font);
          if (fontBytes != null)
            break;
        }
      }
    }

    return fontBytes;
  }

}
