/*
 * Extends TextLayoutKey with a base region and an array of sub-regions; only the rectangles and
 * the layout index are passed to the parent. Sub-regions are looked up through the SUB_REGION
 * constants, which are offsets from BASE_INDEX. Equality adds checks of the base region and of
 * each sub-region slot to the parent's check.
 */
package com.dallator.xml.core.util;

import java.awt.Rectangle;

public class RectangleRegion extends TextLayoutKey
{
  /**
   * Must stay in step with getSubRegion, which subtracts BASE_INDEX + 1 to turn a constant into an
   * array slot.
   */
  static final int            BASE_INDEX        = 383;

  public final static int SUB_REGION_384        = BASE_INDEX + 1;
  public final static int SUB_REGION_385        = BASE_INDEX + 2;
  public final static int SUB_REGION_386        = BASE_INDEX + 3;
  public final static int SUB_REGION_387        = BASE_INDEX + 4;
  public final static int SUB_REGION_388        = BASE_INDEX + 5;
  public final static int SUB_REGION_392        = BASE_INDEX + 9;
  public final static int SUB_REGION_393        = BASE_INDEX + 10;
  public final static int SUB_REGION_394        = BASE_INDEX + 11;
  public final static int SUB_REGION_400        = BASE_INDEX + 17;
  public final static int SUB_REGION_399        = BASE_INDEX + 16;
  public final static int SUB_REGION_398        = BASE_INDEX + 15;
  public final static int SUB_REGION_397        = BASE_INDEX + 14;
  public final static int SUB_REGION_396        = BASE_INDEX + 13;
  public final static int SUB_REGION_389        = BASE_INDEX + 6;
  public final static int SUB_REGION_390        = BASE_INDEX + 7;
  public final static int SUB_REGION_391        = BASE_INDEX + 8;

  private TextLayoutKey       baseRegion;
  private TextLayoutKey[]     subRegions;

  public RectangleRegion(Rectangle[] shape, TextLayoutKey baseRegion, TextLayoutKey[] subRegions, int layoutIndex)
  {
    super(null, null, shape, layoutIndex);

    this.baseRegion = baseRegion;
    this.subRegions = subRegions;
  }

  public TextLayoutKey getBaseRegion()
  {
    return baseRegion;
  }

  public TextLayoutKey getSubRegion(int layoutIndex)
  {
    // SUB_REGION_384 maps to slot 0 and SUB_REGION_400 to slot 16, so the array needs 17 entries
    // to serve every constant; any other index throws ArrayIndexOutOfBoundsException.
    return subRegions[layoutIndex - (BASE_INDEX + 1)];
  }

  @Override
  public boolean equals(Object obj)
  {
    if (super.equals(obj))
    {
      RectangleRegion o = (RectangleRegion)obj;

      if (o.getBaseRegion().equals(baseRegion))
      {
        return sameSubRegions(o);
      }
    }

    return false;
  }

  private boolean sameSubRegions(RectangleRegion o)
  {
    TextLayoutKey[] subRegions2 = o.subRegions;

    // Arrays of different lengths are never equal, even when the extra slots are null.
    if (subRegions2.length != subRegions.length)
      return false;

    for (int j = 0; j < subRegions2.length; j++)
    {
      // Slots match when both are null or both hold equal keys; a null slot against a filled one
      // fails.
      if (subRegions2[j] != null || subRegions[j] != null)
      {
        if (subRegions2[j] == null || subRegions[j] == null
            || !subRegions[j].equals(subRegions2[j]))
          return false;
      }
    }

    return true;
  }
}
