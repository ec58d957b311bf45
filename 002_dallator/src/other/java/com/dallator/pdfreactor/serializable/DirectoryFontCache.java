/*
 * Serializable pair of lists for one directory: the font descriptions found there and its
 * subdirectory names. Both lists are stored and returned as given, with no copy.
 */
package com.dallator.pdfreactor.serializable;

import com.dallator.pdfreactor.PDFreactor;
import com.dallator.xml.core.util.FontDescription;

import java.io.Serializable;
import java.util.LinkedList;

public class DirectoryFontCache implements Serializable {
    /**
     * Derived from the product version's hash, so a cache written under another version fails to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = PDFreactor.VERSION.toString().hashCode();

    private final LinkedList<String> subDirectories;
    private final LinkedList<FontDescription> fontDescriptions;

    public DirectoryFontCache(LinkedList<FontDescription> fontDescriptions, LinkedList<String> subDirectories) {
        this.fontDescriptions = fontDescriptions;
        this.subDirectories = subDirectories;
    }

    public LinkedList<String> getSubDirectories() {
        return subDirectories;
    }

    public LinkedList<FontDescription> getFontDescriptions() {
        return fontDescriptions;
    }
}
