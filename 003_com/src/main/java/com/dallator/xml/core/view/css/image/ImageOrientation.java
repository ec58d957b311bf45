/*
 * Describes how an image must be rotated, mirrored and resized before drawing, taken from embedded
 * metadata, a rotation angle in degrees, or CSS orientation and resolution values. Each factory
 * returns null when the result would be upright with no resolution, so callers can read null as
 * nothing to do. applyScale turns the stored rotation code and resolution into a scaled size and
 * an optional AffineTransform, which the getters expose until the next applyScale call.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.FloatUtils;

import java.awt.geom.AffineTransform;
import java.util.function.Supplier;

public class ImageOrientation {

  static final int ORIENT_NORMAL = 1;

  static final int ORIENT_UPRIGHT = ORIENT_NORMAL;

  static final int FLIP_HORIZONTAL = 2;

  static final int ROTATE_180 = 3;

  static final int FLIP_VERTICAL = 4;

  static final int TRANSPOSE = 5;

  static final int ROTATE_90 = 6;

  static final int TRANSVERSE = 7;

  static final int ROTATE_270 = 8;

  static final int ROTATE_270_ALT = 8;

  static final int ORIENT_PLAIN = 1;

  @SuppressWarnings("unused")
  static final int ORIENT_DEFAULT = 1;

  @SuppressWarnings("unused")
  static final int ORIENT_IDENTITY = 1;

  static final int MIRROR_HORIZONTAL = 2;

  @SuppressWarnings("unused")
  static final int ROTATE_180_ALT = 3;

  @SuppressWarnings("unused")
  static final int ROTATE_HALF_TURN = 3;

  static final int MIRROR_X = 2;

  /**
   * One of the rotation codes above; set by the factories, or by MetadataReader, to which the byte
   * constructor passes this object.
   */
  int rotation = ORIENT_UPRIGHT;
  /**
   * In applyScale, unit 1 treats scaleX and scaleY as an aspect ratio, unit 3 as per centimetre,
   * and any other unit as per inch.
   */
  int resolutionUnit = 2;
  /**
   * Zero or less means unknown along that axis.
   */
  double scaleX = 0;
  double scaleY = 0;

  /**
   * Stays -1 until applyScale runs.
   */
  private float scaledWidth = -1;
  private float scaledHeight = -1;
  private AffineTransform transform = null;
  /**
   * Set when a quarter-turn code swaps the scaled width and height.
   */
  private boolean flipped = false;

  /**
   * The constructor swallows reading errors and leaves the object upright with no resolution, so
   * such data gives null.
   */
  public static ImageOrientation fromBytes(byte[] imageData) {
    ImageOrientation result = new ImageOrientation(imageData);
    if (result.rotation == ORIENT_UPRIGHT && result.scaleX <= 0 && result.scaleY <= 0) {
      result = null;
    }
    return result;
  }

  /**
   * The code is an angle in degrees: 90 gives ROTATE_90, 270 or -90 give ROTATE_270, and 0 or 360
   * give null.
   */
  public static ImageOrientation fromRotationCode(int rotationCode) {
    int rotation = rotationFromAngle(rotationCode, false);
    return (rotation <= ORIENT_UPRIGHT) ? null : new ImageOrientation(rotation);
  }


  /**
   * Items are read left to right, so a later angle overrides an earlier one and the reset keyword
   * clears everything before it. With no rotation items the rotation is taken from the parent, as
   * with from-image. The supplier is called at most once, and only when from-image applies to
   * rotation or resolution. If it gives null, the CSS angle and flip are used.
   */
  public static ImageOrientation fromCss(CSSValueImpl rotationItems, CSSValueImpl resolutionItems, Supplier<ImageOrientation> parent) {
    boolean isFromImage = false;
    float angle = 0;
    boolean isFlipped = false;
    if (rotationItems != null) {
      for (int i = 0; i < rotationItems.getItemCount(); i++) {
        CSSValueImpl rotationItem = rotationItems.getItemAt(i);
        if (rotationItem.isAngle()) {
          // angle in degrees
          angle = rotationItem.getFloatValue((short) 11);
        } else {
          switch (rotationItem.getNumericalStringValue()) {
            case 513: // flip
              isFlipped = true;
              break;
            case 511: // from-image
              isFromImage = true;
              break;
            case 1: // reset to defaults
              angle = 0;
              isFlipped = false;
              isFromImage = false;
              break;
            default:
              break;
          }
        }
      }
    } else {
      isFromImage = true;
    }
    boolean resetResolution = false;
    double scaleX = 0;
    double scaleY = 0;
    int resolutionUnit = 2;
    if (resolutionItems != null) {
      for (int i = 0; i < resolutionItems.getItemCount(); i++) {
        CSSValueImpl resolutionItem = resolutionItems.getItemAt(i);
        if (resolutionItem.isResolution()) {
          // One resolution serves both axes; a non-positive value becomes 0, meaning unset.
          scaleX = resolutionItem.getFloatValue((short) 9001);
          if (scaleX <=0) {
            scaleX = 0;
          }
          scaleY = scaleX;
        } else {
          switch (resolutionItem.getNumericalStringValue()) {
            case 511: // from-image
              resetResolution = true;
              break;
            default:
              break;
          }
        }
      }
    }
    final ImageOrientation result = new ImageOrientation();
    ImageOrientation fromParent = null;
    if (isFromImage || resetResolution) {
      fromParent = parent.get();
    }
    if (isFromImage && fromParent != null) {
      result.rotation = fromParent.rotation;
    } else {
      result.rotation = rotationFromAngle(angle, isFlipped);
    }
    // The parent's resolution wins only when at least one of its axes is positive, and its unit
    // comes with it.
    if (resetResolution && fromParent != null && (fromParent.scaleX > 0 || fromParent.scaleY > 0)) {
      scaleX = fromParent.scaleX;
      scaleY = fromParent.scaleY;
      resolutionUnit = fromParent.resolutionUnit;
    }
    result.scaleX = scaleX;
    result.scaleY = scaleY;
    result.resolutionUnit = resolutionUnit;
    if (result.rotation == ORIENT_UPRIGHT && result.scaleX <= 0 && result.scaleY <= 0) {
      return null;
    } else {
      return result;
    }
  }
  
  private ImageOrientation(byte[] imageData) {
    super();
    try {
      MetadataReader.readMetadata(imageData, this);
    } catch (Exception | LinkageError ignore) {
      // do nothing
    }
  }

  private ImageOrientation(int orientationCode) {
    rotation = orientationCode;
  }

  private ImageOrientation() {
  }

  /**
   * Takes the intrinsic pixel size and returns true when the caller must use the new size or
   * transform. On false the scaled size equals the input and the transform is null. If only one
   * axis is known, its value is first copied to the other, and that copy stays in the fields.
   */
  public boolean applyScale(float pixelWidth, float pixelHeight) {
    scaledWidth = pixelWidth;
    scaledHeight = pixelHeight;
    transform = null;
    flipped = false;
    if (rotation == ORIENT_UPRIGHT && scaleX <= 0 && scaleY <= 0) {
      return false;
    }
    double factorX = 1;
    double factorY = 1;
    if (scaleX > 0 || scaleY > 0) {
      final boolean haveX = scaleX > 0;
      final boolean haveY = scaleY > 0;
      if (haveX != haveY) {
        if (haveX) {
          scaleY = scaleX;
        } else {
          scaleX = scaleY;
        }
      }
      // With scaleX 2 and scaleY 1 this gives factorX 0.5; when one value is above 1 and the other
      // below, as 2 and 0.5, the factors become 0.5 and 2.
      if (resolutionUnit == 1) {
        if (scaleX != scaleY) {
          final boolean biggerThanLogicalX = scaleX >= 1;
          final boolean biggerThanLogicalY = scaleY >= 1;
          double scaleXBigger = biggerThanLogicalX ? scaleX : 1 / scaleX;
          double scaleYBigger = biggerThanLogicalY ? scaleY : 1 / scaleY;
          if (biggerThanLogicalX != biggerThanLogicalY) {
            factorX = scaleY;
            factorY = scaleX;
          } else {
            if (scaleXBigger > scaleYBigger) {
              factorX = scaleY / scaleX;
            } else {
              factorY = scaleX / scaleY;
            }
          }
        }
      } else {
        // Otherwise each factor is 96 divided by the resolution: 192 per inch turns a 200×100
        // image into 100×50, and unit 3 first divides 96 by 2.54.
        double dpi = 96; // pixels per inch
        if (resolutionUnit == 3) {
          dpi = dpi / 2.54; // pixels per cm
        }
        factorX = dpi / scaleX;
        factorY = dpi / scaleY;
      }
    }
    if (rotation != ORIENT_UPRIGHT || factorX != 1 || factorY != 1) {
      scaledWidth = (float) (pixelWidth * factorX);
      // A near-equal result snaps back to the input, so rounding noise alone does not count as a
      // change.
      if (FloatUtils.isApproximatelyEqual(scaledWidth, pixelWidth)) {
        scaledWidth = pixelWidth;
      }
      scaledHeight = (float) (pixelHeight * factorY);
      if (FloatUtils.isApproximatelyEqual(scaledHeight, pixelHeight)) {
        scaledHeight = pixelHeight;
      }
      if (rotation != ORIENT_UPRIGHT || scaledWidth != pixelWidth || scaledHeight != pixelHeight) {
        // The transforms are built from the unscaled pixel size; the quarter-turn cases also swap
        // the scaled width and height through swapDimensions.
        if (rotation != ORIENT_UPRIGHT) {
          transform = new AffineTransform();
          switch (rotation) {
            case FLIP_HORIZONTAL:
              transform.scale(-1, 1);
              transform.translate(-pixelWidth, 0);
              break;
            case ROTATE_180:
              transform.quadrantRotate(2);
              transform.translate(-pixelWidth, -pixelHeight);
              break;
            case FLIP_VERTICAL:
              transform.quadrantRotate(2);
              transform.scale(-1, 1);
              transform.translate(0, -pixelHeight);
              break;
            case TRANSPOSE:
              swapDimensions();
              transform.quadrantRotate(1);
              transform.scale(1, -1);
              break;
            case ROTATE_90:
              swapDimensions();
              transform.quadrantRotate(1);
              transform.translate(0, -pixelWidth);
              break;
            case TRANSVERSE:
              swapDimensions();
              transform.quadrantRotate(-1);
              transform.scale(1, -1);
              transform.translate(-pixelHeight, -pixelWidth);
              break;
            case ROTATE_270:
              swapDimensions();
              transform.quadrantRotate(-1);
              transform.translate(-pixelHeight, 0);
              break;
          }
        }
        return true;
      }
    }
    return false;
  }

  public float getScaledWidth() {
    return scaledWidth;
  }

  public float getScaledHeight() {
    return scaledHeight;
  }

  public AffineTransform getTransform() {
    return transform;
  }

  public boolean isFlipped() {
    return flipped;
  }

  private void swapDimensions() {
    flipped = true;
    float temp = scaledWidth;
    scaledWidth = scaledHeight;
    scaledHeight = temp;
  }

  /**
   * Rounds to the nearest quarter turn and wraps with & 3, so 45 gives ROTATE_90, 135 gives
   * ROTATE_180 and -90 gives ROTATE_270. Flipping then maps 0, 90, 180 and 270 to FLIP_HORIZONTAL,
   * TRANSVERSE, FLIP_VERTICAL and TRANSPOSE.
   */
  private static int rotationFromAngle(float angle, final boolean isFlipped) {
    int rotation;
    // angle in degrees, rounded to quarter turns
    switch (Math.round(angle / 90.0F) & 3) {
      case 1:
        rotation = ROTATE_90;
        break;
      case 2:
        rotation = ROTATE_180;
        break;
      case 3:
        rotation = ROTATE_270;
        break;
      default:
        rotation = ORIENT_UPRIGHT;
        break;
    }
    if (isFlipped) {
      switch (rotation) {
        case ORIENT_UPRIGHT:
          rotation = FLIP_HORIZONTAL;
          break;
        case ROTATE_90:
          rotation = TRANSVERSE;
          break;
        case ROTATE_180:
          rotation = FLIP_VERTICAL;
          break;
        case ROTATE_270:
          rotation = TRANSPOSE;
          break;
      }
    }
    return rotation;
  }
}
