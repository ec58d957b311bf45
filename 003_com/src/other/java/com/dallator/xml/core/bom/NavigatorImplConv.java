/*
 * Answers navigator-style queries with fixed values: a constant browser and platform identity,
 * cookies reported as disabled, online reported as true, and an empty plugins array. Only the
 * language varies: the constructor computes it once from a value taken from the styled document
 * together with the literal "en-US". After that, every getter just returns a literal or a final
 * field.
 */
package com.dallator.xml.core.bom;

import com.dallator.util.hb;
import com.dallator.util.z;
import com.dallator.xml.core.bom.script.wrapper.EmptyNamedArrayObject;
import com.dallator.xml.core.model.b.o;

public class NavigatorImplConv extends AbstractBomObject {
    /**
     * One shared empty array, created with the object, so each getPlugins call returns the same
     * instance.
     */
    private final EmptyNamedArrayObject.EmptyNamedArray plugins = new EmptyNamedArrayObject.EmptyNamedArray();
    private final String language;


    public NavigatorImplConv(o styledDocument) {
        // Both candidates are passed to hb.b; the chosen string is fixed for this object's
        // lifetime.
        language = hb.b(false, new String[]{z.b(styledDocument), "en-US"});
    }


    public String getAppCodeName() {
        return "Mozilla";
    }


    public String getAppName() {
        return "Netscape";
    }


    public String getAppVersion() {
        return "5.0 (Windows)";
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
        return "Mozilla/5.0 (Windows NT)";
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
