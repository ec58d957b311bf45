/*
 * Holds the metadata of one font face: where its file is, how it is named and styled, and which
 * Java runtimes should load it. Every value except the anchor class is fixed by the constructor,
 * while the anchor class is filled in later through its setter. A descriptor may link to another
 * descriptor used as its Java 8 fallback, and CoreFontGroupAnchor implementations hand out arrays
 * of these descriptors.
 */
package com.dallator.corefonts;

import java.util.List;

public class CoreFontDescriptor {

    private String fileName;

    private String familyName;

    private List<String> aliases;

    private int collectionIndex;

    private boolean isBold;

    private boolean isItalic;

    private String fontFormat;

    private int glyphCount;

    private float weight;

    /**
     * Unlike the other fields this one is final, so the link set from the constructor's fallback
     * argument cannot change after construction.
     */
    private final CoreFontDescriptor java8Fallback;

    private boolean loadForJava8;

    private boolean loadForJava9Plus;

    /**
     * Not a constructor parameter, so it stays null until setAnchorClass is called.
     */
    private String anchorClass;

    private boolean isExcludedFromManual;

    public CoreFontDescriptor(String fileName, String familyName, List<String> aliases, int collectionIndex, boolean isBold, boolean isItalic, String fontFormat, int glyphCount, float weight, CoreFontDescriptor fallback, boolean loadForJava8, boolean loadForJava9Plus, boolean isExcludedFromManual) {
        this.fileName = fileName;
        this.familyName = familyName;
        // The caller's list is stored by reference, so later changes to it show through
        // getAliases.
        this.aliases = aliases;
        this.collectionIndex = collectionIndex;
        this.isBold = isBold;
        this.isItalic = isItalic;
        this.fontFormat = fontFormat;
        this.glyphCount = glyphCount;
        this.weight = weight;
        java8Fallback = fallback;
        this.loadForJava8 = loadForJava8;
        this.loadForJava9Plus = loadForJava9Plus;
        this.isExcludedFromManual = isExcludedFromManual;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public int getCollectionIndex() {
        return collectionIndex;
    }

    public boolean isBold() {
        return isBold;
    }

    public boolean isItalic() {
        return isItalic;
    }

    public String getFontFormat() {
        return fontFormat;
    }

    public int getGlyphCount() {
        return glyphCount;
    }

    public float getWeight() {
        return weight;
    }

    public String getAnchorClass() {
        return anchorClass;
    }

    public void setAnchorClass(String anchorClass) {
        this.anchorClass = anchorClass;
    }

    public CoreFontDescriptor getJava8Fallback() {
        return java8Fallback;
    }

    public boolean isLoadForJava8() {
        return loadForJava8;
    }

    public boolean isLoadForJava9Plus() {
        return loadForJava9Plus;
    }

    public boolean isExcludedFromManual() {
        return isExcludedFromManual;
    }

}
