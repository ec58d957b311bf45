package com.dallator.xml.replacedElements.canvas.g2d;

/**
 * This interface represents an array containing the underlying pixel data of copied image data.
 * <br>
 * A {@link Uint8ClampedArray} array is exposed as the data attribute. The ordered collection of pixels is accessed as described below.
 * <br>
 * The width and height attributes are provided to avoid the stride versus height confusion:
 * <br>
 * given a pixel coordinate pair (<i>x</i>, <i>y</i>) (where <i>x</i> and <i>y</i> are zero based integers) the corresponding location of the pixel data within the array assuming an origin in the top left corner of the image is given as ((<i>y</i> * {@link #getWidth()} + (<i>x</i>)) * 4.
 * <br>
 * The offsets from the base are given as follows:
 * <br>
 * <ul><li>offset + 0: Red, in the range [0, 255].</li>
 * <li>offset + 1: Green, in the range [0, 255].</li>
 * <li>offset + 2: Blue, in the range [0, 255].</li>
 * <li>offset + 3: Alpha, in the range [0,255].</li></ul>
 */
public interface ImageData {

  /**
   * Returns the width of the image.
   *
   * @return (int) Width
   */
  public int getWidth();

  /**
   * Returns the height of the image.
   *
   * @return (int) Height
   */
  public int getHeight();

  /**
   * Returns the pixel data of the image.
   *
   * @return (Uint8ClampedArray) Pixel data
   *
   * @see Uint8ClampedArray
   */
  public Uint8ClampedArray getData();

}
