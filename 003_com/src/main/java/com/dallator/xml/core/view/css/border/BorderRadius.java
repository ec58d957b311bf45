/*
 * Stores a horizontal and a vertical radius for each of the four box corners as CssValue objects,
 * and builds them from parsed CSS values. parseLonghands reads one or two items per corner.
 * parseShorthand reads the items that follow a marker item, where an optional slash splits them
 * into a horizontal list and a vertical list. Each list is expanded from one to four items in CSS
 * corner order. Values are resolved through the view root's length resolver. Shorthand results are
 * then shrunk by scaleToFit so that the radii along each edge fit the box. Both parsers return
 * null when no value has an effect.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.FloatUtils;
import com.dallator.util.css.CssValueUtil;
import com.dallator.xml.core.view.css.CssLengthResolver;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.css.CSSValue;

/**
 * Model object storing the border radius data. The parse methods take the results from
 * the CSS parsing and resolves them with the length parser.
 *
 */
public class BorderRadius
{
  /**
   * Number of corners, which is also the largest number of items one radius list may hold.
   */
  private static final int CORNER_COUNT = 4;

  /**
   * Every value starts as zero pixels, so hasRadius is false on a new instance until a value is
   * assigned.
   */
  public CssValue topLeftHorizontal = CssValue.ZERO_PIXELS;
  public CssValue topLeftVertical = CssValue.ZERO_PIXELS;
  public CssValue topRightHorizontal = CssValue.ZERO_PIXELS;
  public CssValue topRightVertical = CssValue.ZERO_PIXELS;
  public CssValue bottomRightHorizontal = CssValue.ZERO_PIXELS;
  public CssValue bottomRightVertical = CssValue.ZERO_PIXELS;
  public CssValue bottomLeftHorizontal = CssValue.ZERO_PIXELS;
  public CssValue bottomLeftVertical = CssValue.ZERO_PIXELS;








  /**
   * Creates a new instance.
   */
  public BorderRadius()
  {
  }

  /**
   * Copy constructor.
   *
   * @param masterReference the object to copy from
   */
  public BorderRadius(BorderRadius masterReference)
  {
    // The copy shares the CssValue references with the source instead of duplicating them.
    topLeftHorizontal = masterReference.topLeftHorizontal;
    topLeftVertical = masterReference.topLeftVertical;
    topRightHorizontal = masterReference.topRightHorizontal;
    topRightVertical = masterReference.topRightVertical;

    bottomLeftHorizontal = masterReference.bottomLeftHorizontal;
    bottomLeftVertical = masterReference.bottomLeftVertical;
    bottomRightHorizontal = masterReference.bottomRightHorizontal;
    bottomRightVertical = masterReference.bottomRightVertical;
  }



  
  
  public boolean hasRadius()
  {
    // Compares only against zero pixels, whereas hasAnyRadius requires a positive pixel or
    // percentage value or calc(). So some values pass this test but still count as not effective
    // there.
    return topLeftHorizontal.isZeroPixels()==false 
    || topLeftVertical.isZeroPixels()==false 
    || topRightHorizontal.isZeroPixels()==false 
    || topRightVertical.isZeroPixels()==false 
    || bottomRightHorizontal.isZeroPixels()==false 
    || bottomRightVertical.isZeroPixels()==false 
    || bottomLeftHorizontal.isZeroPixels()==false 
    || bottomLeftVertical.isZeroPixels()==false;   
  }

  /**
   * Rows run top-left, top-right, bottom-right, bottom-left, each as {horizontal, vertical}. The
   * raw number field is used without resolving, so a percentage comes back as its number and not
   * in pixels. Returns null when hasRadius is false.
   */
  public float[][] getRadii()
  {
    if (hasRadius())
    {
      return new float[][]
        {
          {topLeftHorizontal.number, topLeftVertical.number},
          {topRightHorizontal.number, topRightVertical.number},
          {bottomRightHorizontal.number, bottomRightVertical.number},
          {bottomLeftHorizontal.number, bottomLeftVertical.number}
        };
    }
    return null;
  }

  /**
   * Same layout as getRadii, but horizontal values are resolved against refWidth and vertical
   * values against refHeight. Returns null when hasRadius is false.
   */
  public float[][] resolveRadii(float refWidth, float refHeight)
  {
    if (hasRadius())
    {
      return new float[][]
        {
          {topLeftHorizontal.resolve(refWidth), topLeftVertical.resolve(refHeight)},
          {topRightHorizontal.resolve(refWidth), topRightVertical.resolve(refHeight)},
          {bottomRightHorizontal.resolve(refWidth), bottomRightVertical.resolve(refHeight)},
          {bottomLeftHorizontal.resolve(refWidth), bottomLeftVertical.resolve(refHeight)}
        };
    }
    return null;
  }

  /**
   * Parses a border radius definition consisting of four two-value definitions.
   *
   * @param topLeftValue the top left corner value
   * @param topRightValue the top right corner value
   * @param bottomRightValue the bottom right corner value
   * @param bottomLeftValue the bottom left corner value
   * @param root the view root needed for the length parser
   *
   * @return a new border radius, or null if any of the parameters does not match
   *         or none of the radius values is effective
   */
  public static BorderRadius parseLonghands(CSSValueImpl topLeftValue, CSSValueImpl topRightValue,
                        CSSValueImpl bottomRightValue, CSSValueImpl bottomLeftValue, ViewRoot root)
  {
    // All four corners must be present. A single missing longhand makes the whole result null.
    if (topLeftValue != null && topRightValue != null && bottomRightValue != null && bottomLeftValue != null)
    {
      // toValuePair duplicates a lone item, so a corner given as "5px" gets 5px both horizontally
      // and vertically.
      CSSValueImpl[] topLeft = toValuePair(topLeftValue);
      CSSValueImpl[] topRight = toValuePair(topRightValue);
      CSSValueImpl[] bottomRight = toValuePair(bottomRightValue);
      CSSValueImpl[] bottomLeft = toValuePair(bottomLeftValue);
      if (topLeft != null && topRight != null && bottomRight != null && bottomLeft != null)
      {
        final CssLengthResolver lengthFactory = root.getLengthFactory();
        BorderRadius result = new BorderRadius();
        result.topLeftHorizontal = lengthFactory.resolveValue(topLeft[0]);
        result.topLeftVertical = lengthFactory.resolveValue(topLeft[1]);
        result.topRightHorizontal = lengthFactory.resolveValue(topRight[0]);
        result.topRightVertical = lengthFactory.resolveValue(topRight[1]);
        result.bottomRightHorizontal = lengthFactory.resolveValue(bottomRight[0]);
        result.bottomRightVertical = lengthFactory.resolveValue(bottomRight[1]);
        result.bottomLeftHorizontal = lengthFactory.resolveValue(bottomLeft[0]);
        result.bottomLeftVertical = lengthFactory.resolveValue(bottomLeft[1]);

        // A fully parsed result is still dropped when no value is effective, for example when
        // every corner is 0px.
        if (hasAnyRadius(result))
          return result;
      }
    }
    return null;
  }
  
 
  public static BorderRadius parseShorthand(CSSValueImpl value, BlockBox box)
  {
    ViewRoot root = box.getViewRoot();
    // start is the index of the item whose unit code is 183, and the radius items follow it. slash
    // is the index where the vertical list begins, or -1.
    int start = CssValueUtil.indexOfUnit(value, (short) 183);
    int slash = indexOfSlash(value);
    int length = CssValueUtil.getValueCount(value);

    // At most eight radius items may follow the marker: four horizontal plus four vertical.
    if (start != -1 && length - (start + 1) <= 8)
    {
      CSSValueImpl[] horizontal = new CSSValueImpl[CORNER_COUNT];
      CSSValueImpl[] vertical = new CSSValueImpl[CORNER_COUNT];
      if (slash != -1)
      {
        // Example: start 0, slash 3, length 4 gives horizontal items 1–2 and vertical item 3. Each
        // list is then expanded to four values.
        horizontal = collectValues(value, start+1, slash);
        vertical = collectValues(value, slash, length);
      }
      else
      {
        horizontal = collectValues(value, start+1, length);
        // Without a slash, every corner uses the same value both horizontally and vertically.
        vertical = horizontal;
      }

      // Either list is null when it has zero or more than four items, or holds an item that is not
      // a length, percentage or calc().
      if (horizontal != null && vertical != null)
      {
        final CssLengthResolver lengthFactory = root.getLengthFactory();
        BorderRadius result = new BorderRadius();
        result.topLeftHorizontal = lengthFactory.resolveValue(horizontal[0]);
        result.topRightHorizontal = lengthFactory.resolveValue(horizontal[1]);
        result.bottomRightHorizontal = lengthFactory.resolveValue(horizontal[2]);
        result.bottomLeftHorizontal = lengthFactory.resolveValue(horizontal[3]);
        result.topLeftVertical = lengthFactory.resolveValue(vertical[0]);
        result.topRightVertical = lengthFactory.resolveValue(vertical[1]);
        result.bottomRightVertical = lengthFactory.resolveValue(vertical[2]);
        result.bottomLeftVertical = lengthFactory.resolveValue(vertical[3]);

        // Scaling needs the box size, which is why the shorthand takes a BlockBox while the
        // longhands take only a ViewRoot.
        result = scaleToFit(result, box);

        if (hasAnyRadius(result))
          return result;
      }
    }

    return null;
  }

  /**
   * Copies items index up to (but not including) limit into a four-element array, then fills the
   * missing corners. The result is null when the count is outside 1–4 or any item is rejected.
   */
  private static CSSValueImpl[] collectValues(CSSValueImpl value, int index, int limit)
  {
    if (limit != -1 && limit-index>CORNER_COUNT)
    {
      return null;
    }
    else
    {
      CSSValueImpl[] result = new CSSValueImpl[CORNER_COUNT];
      for (int i = 0; i < limit-index; i++)
      {
        CSSValueImpl child = CssValueUtil.getValueAt(value, i+index);
        // A null item, or one that is not a length, percentage or calc(), rejects the whole list
        // rather than being skipped.
        if (child != null && (child.isLengthOrPercentage() || child.isCalcFunction()))
        {
          result[i] = child;
        }
        else
          return null;
      }

      //complete border definitions
      switch (limit-index)
      {
        // CSS corner order is top-left, top-right, bottom-right, bottom-left. One value covers all
        // four corners. Two values pair the opposite corners. With three values, bottom-left
        // copies top-right, so "10px 20px 30px" becomes 10, 20, 30, 20.
        case 1:
        {
          result[1] = result[0];
          result[2] = result[0];
          result[3] = result[0];
          break;
        }

        case 2:
        {
          result[2] = result[0];
          result[3] = result[1];
          break;
        }

        case 3:
        {
          result[3] = result[1];
          break;
        }

        case 4:
        {
          // everything is fine
          break;
        }

        // Reached for zero items, so an empty list after the marker or the slash gives null.
        default:
          return null;
      }
      return result;
    }
  }

  private static int indexOfSlash(CSSValueImpl value)
  {
    // Scans every item's delimiter in order, and the first '/' wins.
    for (int i = 0; i<CssValueUtil.getValueCount(value);  i++)
    {
      CSSValueImpl.DelimiterType delimiter = value.getDelimiter(i);
      if (delimiter != null)
      {
        switch (delimiter.getCharacter())
        {
          case '/':
          {
            // Returns the position after the delimiter, which is where the vertical list starts.
            return i+1;
          }
        }
      }
    }


    return -1;
  }

  /**
   * Changes the given instance in place and returns that same instance. A null input is passed
   * back as null.
   */
  public static BorderRadius scaleToFit(BorderRadius borderRadius, BlockBox box)
  {
    if (borderRadius==null)
    {
      return null;
    }

    float w = box.getWidth();
    float h = box.getHeight();
    // Null when every value is zero pixels, in which case nothing needs scaling;
    // percentages resolve against width for horizontal and height for vertical radii.
    float[][] radii = borderRadius.resolveRadii(w, h);
    if (radii == null)
    {
      return borderRadius;
    }

    // Each ratio is a box side divided by the two radii that share that edge: top (TL+TR), bottom
    // (BR+BL), left (TL+BL) and right (BR+TR). A zero sum with a positive side gives positive
    // infinity, so that edge imposes no limit.
    float[] scales = new float[] 
      {
        w / (radii[0][0] + radii[1][0]),
        w / (radii[2][0] + radii[3][0]),
        h / (radii[0][1] + radii[3][1]),
        h / (radii[2][1] + radii[1][1]) 
      }; 

    // One smallest factor is applied to all radii, which keeps their proportions. Example: width
    // 100 with TL 80 and TR 40 gives 100/120 ≈ 0.833, so TL becomes about 66.7 and TR about 33.3.
    float scale = Math.min(Math.min(scales[0], scales[1]), Math.min(scales[2],scales[3]));
    // Radii are only ever shrunk. When the scale is 1 or more, the original values stay untouched,
    // including percentages.
    if (scale < 1)
    {
      for (int i=0; i<radii.length; i++)
      {
        radii[i][0] = radii[i][0] * scale;
        radii[i][1] = radii[i][1] * scale;
      }
      // Scaled radii are stored back as pixel values, so any percentage is replaced by its fixed
      // pixel length for this box size.
      final CssLengthResolver lengthFactory = box.getViewRoot().getLengthFactory();
      borderRadius.topLeftHorizontal = lengthFactory.fromPixels(radii[0][0]);
      borderRadius.topRightHorizontal = lengthFactory.fromPixels(radii[1][0]);
      borderRadius.bottomRightHorizontal = lengthFactory.fromPixels(radii[2][0]);
      borderRadius.bottomLeftHorizontal = lengthFactory.fromPixels(radii[3][0]);
      borderRadius.topLeftVertical = lengthFactory.fromPixels(radii[0][1]);
      borderRadius.topRightVertical = lengthFactory.fromPixels(radii[1][1]);
      borderRadius.bottomRightVertical = lengthFactory.fromPixels(radii[2][1]);
      borderRadius.bottomLeftVertical = lengthFactory.fromPixels(radii[3][1]);
    }
    return borderRadius;
  }


  
  /**
   * Tests, if any of the border radius values are effective, i.e. if 
   * any of the radius values are either positive pixel or percentage values
   * or calc().
   * 
   * @param borderRadius the radius
   * 
   * @return true if one of the values is effective.
   */
  private static boolean hasAnyRadius(BorderRadius borderRadius)
  {
    return isEffective(borderRadius.topLeftHorizontal) 
      || isEffective(borderRadius.topLeftVertical) 
      || isEffective(borderRadius.topRightHorizontal) 
      || isEffective(borderRadius.topRightVertical) 
      || isEffective(borderRadius.bottomRightHorizontal) 
      || isEffective(borderRadius.bottomRightVertical) 
      || isEffective(borderRadius.bottomLeftHorizontal) 
      || isEffective(borderRadius.bottomLeftVertical);
  }
  

  private static CSSValueImpl[] toValuePair(CSSValueImpl value)
  {
    CSSValueImpl result1 = null;
    CSSValueImpl result2 = null;

    if (value != null)
    {
      // A primitive value becomes the first item. For a list, only the first two items are read
      // and any further items are ignored.
      if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE)
      {
        result1 = value;
      }
      else
      {
        if (value.getLength() > 0)
        {
          result1 = (CSSValueImpl)value.item(0);
          if (value.getLength() > 1)
            result2 = (CSSValueImpl)value.item(1);
        }
      }
    }

    if (result1 != null)
    {
      // A single item is used for both directions.
      if (result2 == null)
        result2 = result1;

      return new CSSValueImpl[]{result1,result2};
    }
    else
      return null;
  }

  private static boolean isEffective(CssValue value)
  {
    // A pixel or percentage value counts only if FloatUtils finds it significantly greater than
    // zero. calc() counts regardless of its number.
    return ((value.isPixels() || value.isPercentage()) 
      && FloatUtils.isSignificantlyGreater(value.number, 0f))
      || (value.isCalc());
  }
}
