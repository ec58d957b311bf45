/*
 * Describes one font entry as a mutable bean with a source and a family string, both null by
 * default, plus bold and italic flags that start false; the configuration stores arrays of these
 * entries for both fonts and font aliases.
 */
package com.dallator.pdfreactor.webservice;

/**
 * This class represents data for external fonts.
 *
 */
public class PDFreactorWebserviceFontData {

    private String source = null;
    private String family = null;
    private boolean bold = false;
    private boolean italic = false;


    public String getSource() {
        return this.source;
    }

    public void setSource(final String source) {
        this.source = source;
    }


    public String getFamily() {
        return this.family;
    }

    public void setFamily(final String family) {
        this.family = family;
    }


    public boolean isBold() {
        return this.bold;
    }

    public void setBold(final boolean bold) {
        this.bold = bold;
    }


    public boolean isItalic() {
        return this.italic;
    }

    public void setItalic(final boolean italic) {
        this.italic = italic;
    }

}
