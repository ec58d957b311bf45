/*
 * Holds the transform state of one layout box and turns it into an AffineTransform.
 * updateFromStyle reads transform and transform-origin from a cascaded style, parsing each
 * function into a TransformFunction and the origin into lengths, and reports whether the state
 * differs from identity. updateMatrix must follow once the box's margin box is known, because
 * computeMatrix pivots the functions on the origin resolved against that box. Until then getMatrix
 * returns null, since updateFromStyle clears it.
 */
package com.dallator.xml.core.view.transform;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.gradient.ValueList;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * Transformation properties of a box.
 *
 */
public final class TransformProperties {

//### ATTRIBUTES

  /** Transform functions. */
  private ArrayList<TransformFunction> functions;

  private LengthValue originX;
  private LengthValue originY;
  private LengthValue originZ;
  private CssKeyword transformStyle = CssKeyword.FLAT;
  private LengthValue perspective;
  private LengthValue perspectiveOriginX;
  private LengthValue perspectiveOriginY;
  private CssKeyword visibility = CssKeyword.VISIBLE;

  private AffineTransform matrix;


//### ACCESSORS

  /**
   * Says if this element has a transformation.
   *
   * @return true if this element has a transformation.
   */
  public boolean hasTransform() {
    // functions is null both for none and when any function failed to parse, so either case means
    // no transform.
    return functions != null;
  }

  /**
   * Parses the transform functions.
   *
   * @return transform functions.
   */
  private ArrayList<TransformFunction> parseFunctions(ComputedValue value) {
    if ((value == null) || (value.isIdentValue(CssKeyword.NONE))) { // "none"
      return null;
    } else { // "[<transform-function>]+"
      int count = value.getItemCount();
      // A list with no items leaves functions null, the same as none.
      ArrayList<TransformFunction> functions = null;
      for (int i = 0; i < count; i++) {
        TransformFunction fun = parseFunction(value.getItemAt(i));
        if (fun != null) {
          if (functions == null) functions = new ArrayList<TransformFunction>();
          functions.add(fun);
        } else {
          // One unsupported or malformed function drops the entire list rather than applying the
          // others.
          return null;
        }
      }
      return functions;
    }
  }

  private TransformFunction parseFunction(ComputedValue value) {
    if ((value != null) && value.isFunction()) {
      // A function keyword that fromKeyword does not map gives null here, which fails the whole
      // list.
      TransformType type = TransformType.fromKeyword(value.getFunctionType());
      if (type == null) return null;
      ComputedValue param = value.getFunctionParams();
      if (param == null) return null;
      return new TransformFunction(type, param);
    } else {
      return null;
    }
  }

  public LengthValue getOriginX() {
    return originX;
  }

  public LengthValue getOriginY() {
    return originY;
  }

  public LengthValue getOriginZ() {
    return originZ;
  }

  private void parseOrigin(LayoutBox box, ComputedValue value) {
    ValueList args = toArgList(value);
    // One value sets x only, two set x and y, and three add a z length. Any other count clears all
    // three, leaving the centre default.
    switch (args.getCount()) {
      case 1: // "(a)"
        originX = args.getBackgroundPosition(0, box);
        originY = null;
        originZ = null;
        break;
      case 2: // "(a, b)"
        originX = args.getBackgroundPosition(0, box);
        originY = args.getBackgroundPosition(1, box);
        originZ = null;
        break;
      case 3: // "(a, b(, c)?)"
        originX = args.getBackgroundPosition(0, box);
        originY = args.getBackgroundPosition(1, box);
        originZ = args.getLength(2, box);
        break;
      default:
        originX = null;
        originY = null;
        originZ = null;
        break;
    }
    // A vertical keyword first, or a horizontal one second, means the pair was given y-first, so x
    // and y trade places. For example, top alone first fills originX, then the swap moves it to
    // originY and leaves originX null, which resolves to the centre.
    if (originX != null) { // Check if keywords in wrong order
      ComputedValue first = value.getItemAt(0);
      boolean swap = first.isIdentValue(CssKeyword.TOP) ||
              first.isIdentValue(CssKeyword.BOTTOM);
      if (!swap && value.getItemCount() > 1) {
        ComputedValue second = value.getItemAt(1); // Check for x keywords
        swap = second.isIdentValue(CssKeyword.LEFT) ||
                second.isIdentValue(CssKeyword.RIGHT);
      }
      if (swap) {
        LengthValue tmp = originX; // Swap values
        originX = originY;
        originY = tmp;
      }
    }
  }

  private float resolveOriginX(LayoutBox box) {
    if (originX != null) {
      // A null origin falls back to half the margin-box size, so a width of 100 gives 50.
      return originX.resolve(box.getMarginBoxWidth());
    } else {
      return box.getMarginBoxWidth() / 2;
    }
  }

  private float resolveOriginY(LayoutBox box) {
    if (originY != null) {
      return originY.resolve(box.getMarginBoxHeight());
    } else {
      return box.getMarginBoxHeight() / 2;
    }
  }

  public CssKeyword getTransformStyle() {
    return transformStyle;
  }

  private CssKeyword parseTransformStyle(ComputedValue value) {
    if (value.isIdent()) {
      CssKeyword kw = value.getIdentValue();
      // Any value other than preserve-3d falls back to flat.
      if (kw == CssKeyword.PRESERVE_3D) return kw;
    }
    return CssKeyword.FLAT;
  }

  public LengthValue getPerspective() {
    return perspective;
  }

  private LengthValue parsePerspective(LayoutBox box, ComputedValue value) {
    if (value.isLength()) {
      // The length is wrapped in a one-item list to reuse ValueList's length conversion.
      return toArgList(value).getLength(0, box);
    } else {
      return null;
    }
  }

  public LengthValue getPerspectiveOriginX() {
    return perspectiveOriginX;
  }

  public LengthValue getPerspectiveOriginY() {
    return perspectiveOriginY;
  }

  private void parsePerspectiveOrigin(LayoutBox box, ComputedValue value) {
    ValueList args = toArgList(value);
    switch (args.getCount()) {
      // With one value, the y origin keeps whatever it held before.
      case 1: // "(a)"
        perspectiveOriginX = args.getBackgroundPosition(0, box);
        break;
      case 2: // "(a, b)"
        perspectiveOriginX = args.getBackgroundPosition(0, box);
        perspectiveOriginY = args.getBackgroundPosition(1, box);
        break;
      default:
        perspectiveOriginX = null;
        perspectiveOriginY = null;
        break;
    }
  }

  public CssKeyword getVisibility() {
    return visibility;
  }

  private CssKeyword parseVisibility(ComputedValue value) {
    if (value.isIdent()) {
      CssKeyword kw = value.getIdentValue();
      // Only hidden is kept; every other value counts as visible.
      if (kw == CssKeyword.HIDDEN) return kw;
    }
    return CssKeyword.VISIBLE;
  }

  /**
   * Returns the transformation matrix. If no transformations need to be
   * applied, <code>null</code> is returned.
   *
   * @return transformation matrix or <code>null</code> if none.
   */
  public AffineTransform getMatrix() {
    return matrix;
  }

  private AffineTransform computeMatrix(LayoutBox box) {
    if (functions != null) {
      AffineTransform trans = new AffineTransform();
      // The origin is made absolute by adding the margin-box position. Translating there, applying
      // the functions and translating back makes every function pivot on that point; a box at x 10
      // and width 100 with no origin pivots at x 60.
      float originX = box.getMarginBoxX() + resolveOriginX(box);
      float originY = box.getMarginBoxY() + resolveOriginY(box);
      trans.translate(originX, originY);
      for (TransformFunction function : functions) {
        function.apply(box, trans);
      }
      trans.translate(-originX, -originY);
      return trans;
    } else {
      return null;
    }
  }

  public boolean updateFromStyle(LayoutBox box, CascadedStyle style) {
    // Cleared so that a matrix computed for earlier geometry is never returned before updateMatrix
    // runs again.
    matrix = null;
    functions =
            parseFunctions(style.getValue(CssProperty.TRANSFORM));
    parseOrigin(box, style.getValue(CssProperty.TRANSFORM_ORIGIN));

    // This is also true when there are no functions but the origin is off centre, and updateMatrix
    // would then still produce null.
    return !isIdentity();
  }

  private boolean isIdentity() {
    // Origins count as neutral when null or at 50%, and z counts as neutral when null or zero.
    return (functions == null) &&
            ((originX == null) || (originX.isPercentageOf(0.5f))) &&
            ((originY == null) || (originY.isPercentageOf(0.5f))) &&
            ((originZ == null) || (originZ.isZero())) &&
            (transformStyle == CssKeyword.FLAT) &&
            (perspective == null) &&
            ((perspectiveOriginX == null) ||
                    (perspectiveOriginX.isPercentageOf(0.5f))) &&
            ((perspectiveOriginY == null) ||
                    (perspectiveOriginY.isPercentageOf(0.5f))) &&
            (visibility == CssKeyword.VISIBLE);
  }

  public void updateMatrix(LayoutBox box) {
    matrix = computeMatrix(box);
  }

  /**
   * transformStyle and visibility are not touched and keep their last values.
   */
  public void reset() {
    functions = null;
    originX = null;
    originY = null;
    originZ = null;
    perspective = null;
    perspectiveOriginX = null;
    perspectiveOriginY = null;
    matrix = null;
  }

  /**
   * Turns a single value into a one-item list so every parser can index arguments the same way.
   */
  private ValueList toArgList(ComputedValue value) {
    if (value.isValueList()) {
      int count = value.getItemCount();
      ComputedValue[] args = new ComputedValue[count];
      for (int i = 0; i < count; i++) {
        args[i] = value.getItemAt(i);
      }
      return new ValueList(args);
    } else {
      return new ValueList(new ComputedValue[]{value});
    }
  }

}
