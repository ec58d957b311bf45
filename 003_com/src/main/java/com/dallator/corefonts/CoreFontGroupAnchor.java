/*
 * Lets a class supply a group of font descriptors as one array.
 */
package com.dallator.corefonts;

public interface CoreFontGroupAnchor {

    CoreFontDescriptor[] getFontDescriptors();

}
