/*
 * Indexed integer access: length, plus get and set by index.
 */
package com.dallator.xml.replacedElements.canvas.g2d;

public interface Uint8ClampedArray {

    public int getLength();

    public void set(int index, int value);

    public int get(int index);

}
