/*
 * Declares resizing and moving by x and y, along with integer alignment constants.
 */
package com.dallator.xml.core.view.css;

public interface SizeAdjustable {

    public final static int START = 1;
    public final static int END = 2;
    public final static int CENTER = 3;
    public final static int NONE = 0;
    public final static int JUSTIFY = 3;

    void resize( final int x , final int y );
    void move( final int x, final int y );
}
