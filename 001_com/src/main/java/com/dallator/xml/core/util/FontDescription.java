/*
 * Holds one font face as a family name, bold and italic flags, and an ordered list of sources.
 * Each source is either a URL with an optional format and a remote flag, or a local alias. Both
 * addSource overloads build a FontSource, append it to a lazily created list and return it, so the
 * caller can still set the format afterwards. The source list stays null until the first source is
 * added, and callers treat that null as "no usable source".
 */
package com.dallator.xml.core.util;

import com.dallator.util.StringToolkit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Description of a font, characterized by its family name, its style and its sources.
 */
public class FontDescription implements Serializable {

    private String fontFamilyName;

    private boolean bold;

    private boolean italic;

    /**
     * Stays null until the first addSource call; toString and FontFaceManager both test for that
     * null.
     */
    private List<FontSource> fontSources;

    public FontDescription(String fontFamilyName) {
        this.fontFamilyName = fontFamilyName;
    }

    public String getFontFamilyName() {
        return this.fontFamilyName;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isBold() {
        return this.bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isItalic() {
        return this.italic;
    }
    
    /**
     * Returns the new source so that a following format() can still be attached to it through
     * setFormat.
     */
    public FontSource addSource(String url, String format, boolean remote) {
        FontSource fontSource = new FontSource(url, format, remote);
        addFontSource(fontSource);
        return fontSource;
    }

    /**
     * An alias source leaves url and format null and remote false.
     */
    public FontSource addSource(String alias) {
        FontSource fontSource = new FontSource(alias);
        addFontSource(fontSource);
        return fontSource;
    }

    /**
     * The list is created on first use; the boolean comes straight from List.add, and both callers
     * discard it.
     */
    private boolean addFontSource(FontSource fontSource) {
        if (fontSources == null) {
            fontSources = new ArrayList<FontSource>();
        }
        return fontSources.add(fontSource);
    }

    /**
     * Returns the internal list itself, or null when nothing has been added.
     */
    public List<FontSource> getFontSources() {
        return this.fontSources;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getClass().getSimpleName());
        sb.append(" (");
        sb.append("font-family: ");
        sb.append(fontFamilyName);
        sb.append("; ");
        if (fontSources != null) {
            sb.append("src: ");
            // Separators go only between entries, so two sources render as "A, B" with no trailing
            // comma.
            for (int i = 0; i < fontSources.size(); i++) {
                sb.append(fontSources.get(i));
                if (i < fontSources.size() - 1) {
                    sb.append(", ");
                }
            }
            sb.append("; ");
        }
        sb.append("bold: ");
        sb.append(bold);
        sb.append("; ");
        sb.append("italic: ");
        sb.append(italic);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Inner, non-static class, so each source keeps a reference to its enclosing description;
     * constructors are package-private and outside code gets instances through addSource.
     */
    public class FontSource implements Serializable {

        private String alias;

        private String url;

        private String format;

        private boolean remote;

        FontSource(String url, String format, boolean remote) {
            this.url = url;
            this.format = format;
            this.remote = remote;
        }

        FontSource(String alias) {
            this.alias = alias;
        }

        /**
         * Decided only by the alias field, as judged by StringToolkit.isEmpty; the url is not
         * consulted.
         */
        public boolean isAlias() {
            return !StringToolkit.isEmpty(alias);
        }

        public String getUrl() {
            return this.url;
        }

        public String getFormat() {
            return this.format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public boolean isRemote() {
            return this.remote;
        }

        public String getAlias() {
            return this.alias;
        }

        /**
         * Each non-null field is followed by ", " before the always-present remote flag, for
         * example "FontSource (url: a.ttf, format: truetype, remote: true)".
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(this.getClass().getSimpleName());
            sb.append(" (");
            if (url != null) {
                sb.append("url: ");
                sb.append(url);
                sb.append(", ");
            }
            if (alias != null) {
                sb.append("alias: ");
                sb.append(alias);
                sb.append(", ");
            }
            if (format != null) {
                sb.append("format: ");
                sb.append(format);
                sb.append(", ");
            }
            sb.append("remote: ");
            sb.append(remote);
            sb.append(")");
            return sb.toString();
        }

    }

}
