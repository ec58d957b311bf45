/*
 * Reports navigator properties to scripts. Nearly every getter returns a constant string or flag.
 * The user agent is built from the code name and version, and only the language depends on the
 * document.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.util.LocaleUtils;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.model.style.CSSStyledDocument;

public class NavigatorImpl {

    public NavigatorImpl(CSSStyledDocument document) {
        // The document's language is used when firstNonEmpty picks it, otherwise "en-US". It is
        // computed once, here.
        this.language = TextUtils.firstNonEmpty(false, new String[]{
                LocaleUtils.getDocumentLanguage(document),
                "en-US"
        });
    }

    public String getAppCodeName() {
        return "Mozilla";
    }

    public String getAppName() {
        return "Netscape";
    }

    public String getAppVersion() {
        return "5.0 (Windows NT 10.0; Win64; x64) ";
    }
    /**
     * One empty plugin list is created per navigator and returned by every getPlugins call.
     */
    private final EmptyNamedArray plugins = new EmptyNamedArray();
    private final String language;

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

    public EmptyNamedArray getPlugins() {
        return plugins;
    }

    public String getUserAgent() {
        // Joins the code name and version with a slash, giving "Mozilla/5.0 (Windows NT 10.0;
        // Win64; x64) " with the trailing space kept.
        return getAppCodeName() + "/" + getAppVersion();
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
        return "ExampleCorp";
    }

    public String getVendorSub() {
        return "";
    }

}
