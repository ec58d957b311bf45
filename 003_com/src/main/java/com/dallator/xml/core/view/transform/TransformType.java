package com.dallator.xml.core.view.transform;

import com.dallator.css.CssFunction;

/**
 * A transformation function.
 *
 */
public enum TransformType {

  /**
   * fromKeyword never returns the 3D and perspective constants, and TransformFunction.apply leaves
   * the transform unchanged for them.
   */
  MATRIX, MATRIX3D, TRANSLATE, TRANSLATE3D, TRANSLATEX, TRANSLATEY, TRANSLATEZ,
  SCALE, SCALE3D, SCALEX, SCALEY, SCALEZ, ROTATE, ROTATE3D, ROTATEX, ROTATEY,
  ROTATEZ, SKEW, SKEWX, SKEWY, PERSPECTIVE;

//### STATIC ACCESS

  /**
   * Returns the transformation type corresponding to given keyword.
   *
   * @param keyword keyword to look up transformation type.
   * @return transformation type, or null if not supported.
   */
  public static TransformType fromKeyword(CssFunction keyword) {
    // A null or unlisted function gives null, and parseFunctions then drops the whole transform.
    if (keyword != null) {
      switch (keyword) {
        case MATRIX:
          return MATRIX;
        case TRANSLATE:
          return TRANSLATE;
        case TRANSLATEX:
          return TRANSLATEX;
        case TRANSLATEY:
          return TRANSLATEY;
        case SCALE:
          return SCALE;
        case SCALEX:
          return SCALEX;
        case SCALEY:
          return SCALEY;
        case ROTATE:
          return ROTATE;
        case SKEW:
          return SKEW;
        case SKEWX:
          return SKEWX;
        case SKEWY:
          return SKEWY;
      }
    }
    return null;
  }

}
