/*
 * Screen object whose values are read from the default AWT toolkit on every call, so they follow
 * display changes. Available size equals full screen size, the available origin is fixed at 0, 0,
 * and colour depth and pixel depth both give the colour model's bits per pixel.
 */
package com.dallator.xml.core.bom;

import java.awt.Toolkit;

public class ScreenImpl extends AbstractBomObject
{
    public String getClassName()
    {
        return "Screen";
    }

    /**
     * Reports the full screen height, with nothing subtracted for system bars. In a headless JVM
     * these toolkit calls throw HeadlessException.
     */
    public int getAvailHeight()
    {
        return Toolkit.getDefaultToolkit().getScreenSize().height;
    }

    public int getAvailLeft()
    {
        return 0;
    }

    public int getAvailTop()
    {
        return 0;
    }

    public int getAvailWidth()
    {
        return Toolkit.getDefaultToolkit().getScreenSize().width;
    }

    public int getColorDepth()
    {
        return Toolkit.getDefaultToolkit().getColorModel().getPixelSize();
    }

    public int getHeight()
    {
        return Toolkit.getDefaultToolkit().getScreenSize().height;
    }

    public int getPixelDepth()
    {
        return Toolkit.getDefaultToolkit().getColorModel().getPixelSize();
    }

    public int getWidth()
    {
        return Toolkit.getDefaultToolkit().getScreenSize().width;
    }

}
