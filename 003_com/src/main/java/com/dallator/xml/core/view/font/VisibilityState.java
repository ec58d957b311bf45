/*
 * Holds three flags for a rendered item. The getters are public, while the setters and setAll are
 * package-private, so only this package can change the flags.
 */
package com.dallator.xml.core.view.font;

/** Display, print and suppression flags which together decide visibility. */
public class VisibilityState {
    private boolean displayed = true;
    private boolean printable = true;
    private boolean suppressed = false;

    public boolean getDisplayed() { return this.displayed; }
    /* package private */ void setDisplayed(boolean displayed) { this.displayed = displayed; }
    public boolean getPrintable() { return this.printable; }
    /* package private */ void setPrintable(boolean printable) { this.printable = printable; }
    public boolean getSuppressed() { return this.suppressed; }
    /* package private */ void setSuppressed(boolean suppressed) { this.suppressed = suppressed; }
    /* package private */ void setAll(boolean displayed, boolean printable, boolean suppressed) {
        this.displayed = displayed;
        this.printable = printable;
        this.suppressed = suppressed;
    }
    /**
     * The flags start as displayed, printable and not suppressed, which is visible. Any single
     * change, such as suppressed set to true or printable set to false, makes this false.
     */
    public boolean isVisible() { return (displayed && printable && !suppressed); }
}
