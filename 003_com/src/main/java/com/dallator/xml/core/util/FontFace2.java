/*
 * Models one @font-face rule: a family name, weight, italic flag and stretch, plus an ordered list
 * of sources that are either a URL with an optional format and remote flag, or an alias name.
 * addSource and addAliasSource share one lazily created list, so getSources stays null until the
 * first add. Loading code can record the chosen face index, the face count, the resolved
 * subsetting and a used flag on the same object. toCssFamily and toString render the face for CSS
 * output and logging.
 */
package com.dallator.xml.core.util;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CssValueExt;
import com.dallator.util.CollectionUtils;
import com.dallator.util.TextUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.util.url.UrlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A font face, describing the attributes of a font family and the sources
 * the font can be loaded from.
 */
public class FontFace2 implements Serializable {

  /**
   * Each constant carries its CSS numeric weight, from 100 for THIN up to 900 for BLACK.
   */
  public enum FontWeight {
    THIN(100), EXTRA_LIGHT(200), LIGHT(300), NORMAL(400), MEDIUM(500), SEMI_BOLD(600), BOLD(700), EXTRA_BOLD(800), BLACK(900);

    private final float value;

    FontWeight(float value) {
      this.value = value;
    }

    public float getValue() {
      return value;
    }

    /**
     * Compares by declaration order, so SEMI_BOLD, BOLD, EXTRA_BOLD and BLACK count as bold, while
     * MEDIUM and anything lighter do not.
     */
    public static boolean isBoldWeight(FontWeight w) {
      return w.ordinal() > MEDIUM.ordinal();
    }

    /**
     * The value must be strictly above MEDIUM's 500: 550 counts as bold, 500 does not.
     */
    public static boolean isBoldValue(float w) {
      return w > MEDIUM.getValue();
    }
  }

  public enum FontStyle {
    NORMAL(false), OBLIQUE(true), ITALIC(true);

    private final boolean slanted;

    FontStyle(boolean slanted) {
      this.slanted = slanted;
    }

    public boolean isSlanted() { return slanted; }
  }

  public enum FontStretch {
    ULTRA_CONDENSED, EXTRA_CONDENSED, CONDENSED,
    SEMI_CONDENSED, NORMAL, SEMI_EXPANDED,
    EXPANDED, EXTRA_EXPANDED, ULTRA_EXPANDED;

    /**
     * Filled on the first call to getCssName and reused afterwards.
     */
    private String cssName = null;

    public String getCssName() {
      if (cssName == null) {
        // super.toString() yields the constant name; calling this enum's own toString would
        // recurse, since it delegates here. SEMI_CONDENSED becomes "semi-condensed".
        cssName = super.toString().toLowerCase().replace('_', '-');
      }
      return cssName;
    }

    /**
     * A null value gives NORMAL, and any keyword other than the eight named stretch values falls
     * through to the default branch, which also gives NORMAL.
     */
    public static FontStretch fromCss(CssValueExt ext) {
      if (ext == null) return FontStretch.NORMAL;
      switch (ext.getIdentValue(CssKeyword.NORMAL)) {
        case ULTRA_CONDENSED: return FontStretch.ULTRA_CONDENSED;
        case EXTRA_CONDENSED: return FontStretch.EXTRA_CONDENSED;
        case CONDENSED: return FontStretch.CONDENSED;
        case SEMI_CONDENSED: return FontStretch.SEMI_CONDENSED;
        case SEMI_EXPANDED: return FontStretch.SEMI_EXPANDED;
        case EXPANDED: return FontStretch.EXPANDED;
        case EXTRA_EXPANDED: return FontStretch.EXTRA_EXPANDED;
        case ULTRA_EXPANDED: return FontStretch.ULTRA_EXPANDED;
        default:
        case NORMAL: return FontStretch.NORMAL;
      }
    }

    @Override
    public String toString() {
      return getCssName();
    }
  }

  public enum FontSrcMode {
    NONE, VALUE
  }

  /**
   * A source of font loading information, specifying the URL this font source can be loaded from
   * and the format of the font data (not validated), or an alias.
   */
  public class FontSource implements Serializable {

    /**
     * URI or local URL denoting the location of the font data.
     */
    private String url;
    /**
     * Optional, informational format of the font.
     */
    private String format;

    /**
     * Set only by the alias constructor; url and format stay null in that case.
     */
    private String alias;

    /**
     * Whether the font data is remote.
     */
    private boolean remote = false;

    /**
     * Used by addSource; alias stays null.
     */
    FontSource(String url, String format, boolean remote) {
      this.url = url;
      this.format = format;
      this.remote = remote;
    }

    /**
     * Used by addAliasSource; url and format stay null and remote stays false.
     */
    FontSource(String alias) {
      this.alias = alias;
    }

    /**
     * True exactly when a non-empty alias is set. The getters below return the raw fields:
     * getStretch the URL, getFaceCount the format, getFaceIndex the remote flag and getResolved
     * the alias.
     */
    public boolean getWeight() { return !TextUtils.isEmpty(alias); }
    public String getStretch() { return url; }
    public String getFaceCount() { return format; }
    public void   addAliasSource(String format) { this.format = format; }
    public boolean getFaceIndex() { return this.remote; }
    public String getResolved() { return alias; }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder();
      b.append(getClass().getSimpleName());
      b.append(" (");
      // Null fields are left out; the remote flag is always printed, last.
      if (url != null) {
        b.append("url: ").append(url).append(", ");
      }
      if (alias != null) {
        b.append("alias: ").append(alias).append(", ");
      }
      if (format != null) {
        b.append("format: ").append(format).append(", ");
      }
      b.append("remote: ").append(remote);
      b.append(")");
      return b.toString();
    }
  }

  private String family;
  /**
   * Zero until setWeight or setBold is called.
   */
  private float weight;
  private boolean italic;
  private FontStretch stretch = FontStretch.NORMAL;

  private List<FontSource> sources;

  /**
   * -1 until setFaceIndex records a face.
   */
  private int faceIndex = -1;
  /**
   * Number of faces in this font file.
   */
  private int faceCount;

  private boolean used = false;

  private RenderableFont.FontSubsetting resolved;

  public FontFace2(String family) {
    this.family = family;
  }

  public String getFamily() {
    return family;
  }

  /**
   * The weight from CssFontUtil replaces any earlier one, so setBold after setWeight(300)
   * overwrites the 300.
   */
  public void setBold(boolean bold) {
    setWeight(CssFontUtil.getWeightForBold(bold));
  }

  public boolean isBold() {
    return CssFontUtil.isBoldWeight(weight);
  }

  public void setWeight(float weight) {
    this.weight = weight;
  }

  public float getWeight() {
    return weight;
  }

  public void setItalic(boolean italic) {
    this.italic = italic;
  }

  public boolean isItalic() {
    return this.italic;
  }

  public void setStretch(FontStretch stretch) {
    this.stretch = stretch;
  }

  public FontStretch getStretch() {
    return this.stretch;
  }

  public void setResolved(RenderableFont.FontSubsetting resolved) {
    this.resolved = resolved;
  }

  public RenderableFont.FontSubsetting getResolved() {
    return this.resolved;
  }

  public int getFaceIndex() {
    return faceIndex;
  }

  public void setFaceIndex(int faceIndex) {
    this.faceIndex = faceIndex;
  }

  public int getFaceCount() {
    return faceCount;
  }

  public void setFaceCount(int faceCount) {
    this.faceCount = faceCount;
  }

  public boolean isUsed() {
    return used;
  }

  public void setUsed(boolean used) {
    this.used = used;
  }

  public FontSource addSource(String url, String format, boolean remote) {
    FontSource src = new FontSource(url, format, remote);
    register(src);
    return src;
  }

  public FontSource addAliasSource(String alias) {
    FontSource src = new FontSource(alias);
    register(src);
    return src;
  }

  /**
   * Creates the list on first use; insertion order is kept and duplicates are not filtered.
   */
  private boolean register(FontSource src) {
    if (sources == null) {
      sources = new ArrayList<>();
    }
    return sources.add(src);
  }

  public List<FontSource> getSources() {
    return sources;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(getClass().getSimpleName());
    b.append(" (");
    b.append("font-family: ").append(family).append("; ");
    // When no source was added, the src part is left out entirely.
    if (sources != null) {
      b.append("src: ");
      // Sources are joined with ", ", with no separator after the last one.
      for (int i = 0; i < sources.size(); i++) {
        b.append(sources.get(i));
        if (i < sources.size() - 1) b.append(", ");
      }
      b.append("; ");
    }
    // Stretch and face index are not printed.
    b.append("font weight: ").append(weight).append("; ");
    b.append("italic: ").append(italic);
    b.append(")");
    return b.toString();
  }

  /**
   * Quotes the family and appends the first source's URL, normalized, when that URL is non-empty.
   * Only the first source is consulted, so a face "Foo" whose first source is an alias yields just
   * "Foo" in quotes.
   */
  public String toCssFamily() {
    StringBuilder b = new StringBuilder(256);
    b.append("\"").append(getFamily()).append("\"");
    if (!CollectionUtils.isNullOrEmpty(getSources())) {
      // On a source, getStretch returns its URL.
      String param = getSources().get(0).getStretch();
      if (!TextUtils.isEmpty(param)) {
        b.append(", ").append(UrlUtils.normalizeUriOrOriginal(param));
      }
    }
    return b.toString();
  }
}
