/*
 * Declares a callback that takes an int mode, with two mode constants.
 */
package com.dallator.xml.tools.marthainspector;

public interface Handler2
{
    public static final int MODE_NONE = 0;

    public static final int MODE_ONE  = 1;

    /**
     * Handles the event.
     */
    public void handle (int pMode);
}
