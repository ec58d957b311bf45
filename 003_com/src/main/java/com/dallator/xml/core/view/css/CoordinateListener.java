/*
 * Callback pair taking a mode constant and an int; MODE_THREE_ALT equals MODE_THREE, so a listener
 * cannot tell them apart.
 */
package com.dallator.xml.core.view.css;

public interface CoordinateListener
{
    static final int MODE_NONE = 0;
    static final int MODE_ONE = MODE_NONE + 1;
    static final int MODE_TWO = MODE_ONE + 1;
    static final int MODE_THREE = MODE_TWO + 1;
    static final int MODE_THREE_ALT = MODE_THREE;

    void onChangeFirst(int mode, int g);
    void onChangeSecond(int mode, int g);
}
