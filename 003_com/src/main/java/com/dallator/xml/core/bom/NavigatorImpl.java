/*
 * Navigator object whose properties are fixed browser-like constants, with cookies reported off
 * and the online flag on. Language is the only value taken from the document: the first non-empty
 * of the document language and en-US, chosen once at construction.
 */
package com.dallator.xml.core.bom;

import com.dallator.util.LocaleUtils;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.bom.script.wrapper.EmptyNamedArrayObject;
import com.dallator.xml.core.model.style.CSSStyledDocument;

/**
 * Navigator object that reports fixed values.
 */
public class NavigatorImpl extends AbstractBomObject {

    private final String language;
    /**
     * A single empty plugin list is shared by every getPlugins call.
     */
    private final EmptyNamedArrayObject.EmptyNamedArray plugins = new EmptyNamedArrayObject.EmptyNamedArray();

    public NavigatorImpl(CSSStyledDocument styleResolver) {
        // The choice is made once, so later changes to the document's language do not affect this
        // object.
        language = StringUtils.firstNonEmpty(false, new String[] {LocaleUtils.getDocumentLanguage(styleResolver), "en-US"});
    }

    //== BOM implementation ============================================================================================

    public String getAppCodeName() {
        return "Mozilla";
    }

    public String getAppName() {
        return "Netscape";
    }

    public String getAppVersion() {
        return "5.0 (Windows NT 10.0; Win64; x64) ";
    }

    public boolean getCookieEnabled() {
        return false;
    }

    public String javaEnabled() {
        return "";
    }

    public boolean getMimeTypes() {
        return false;
    }

    public boolean getOnLine() {
        return true;
    }

    public String getPlatform() {
        return "Win32";
    }

    public EmptyNamedArrayObject.EmptyNamedArray getPlugins() {
        return plugins;
    }

    public String getUserAgent() {
        // Joins the code name and the app version with a slash, so changing either getter also
        // changes the user agent.
        return this.getAppCodeName() + "/" + this.getAppVersion();
    }

    public String getLanguage() {
        return language;
    }
    public String getProduct() {
        return "Gecko";
    }

    public String getProductSub() {
        return "";
    }

    public String getVendor() {
        return "ExampleVendor";
    }

    public String getVendorSub() {
        return "";
    }
}
