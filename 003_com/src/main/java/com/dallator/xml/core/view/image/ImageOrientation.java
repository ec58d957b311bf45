package com.dallator.xml.core.view.image;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.ComputedValue;

import java.awt.geom.AffineTransform;
import java.util.function.Supplier;

/**
 * Orientation (a quarter-turn rotation, optionally mirrored; EXIF orientation codes 1 to 8) and
 * resolution of an image, from CSS image-orientation / image-resolution or from the image itself
 * (a PDF page's rotation). applyTo turns an image size into the drawn size and the transform
 * that draws the image data into it.
 */
public class ImageOrientation {

    static final int UPRIGHT = 1;
    static final int FLIP_HORIZONTAL = 2;
    static final int ROTATE_180 = 3;
    static final int FLIP_VERTICAL = 4;
    static final int TRANSPOSE = 5;
    static final int ROTATE_90 = 6;
    static final int TRANSVERSE = 7;
    static final int ROTATE_270 = 8;

    private int rotation = UPRIGHT;
    /** Dots per inch; zero or less when no resolution is given. */
    private double resolution;

    private float width = -1;
    private float height = -1;
    private AffineTransform transform;
    private boolean swapped;

    private ImageOrientation(int rotation, double resolution) {
        this.rotation = rotation;
        this.resolution = resolution;
    }

    /**
     * @param degrees the clockwise rotation (e.g. of a PDF page), rounded to quarter turns
     * @return the orientation, or null for an upright one
     */
    public static ImageOrientation fromOrientation(int degrees) {
        int rotation = rotationFromAngle(degrees, false);
        return rotation == UPRIGHT ? null : new ImageOrientation(rotation, 0);
    }

    /**
     * Items apply in order; "from-image" (or no image-orientation at all) takes the rotation the
     * image asks for, which is only read when needed.
     *
     * @return the orientation, or null when the image is drawn as it is
     */
    public static ImageOrientation fromCss(ComputedValue rotationItems, ComputedValue resolutionItems, Supplier<ImageOrientation> fromImage) {
        boolean isFromImage = rotationItems == null;
        float angle = 0;
        boolean flipped = false;
        if (rotationItems != null) {
            for (int i = 0; i < rotationItems.getItemCount(); i++) {
                ComputedValue item = rotationItems.getItemAt(i);
                float degrees = toDegrees(item);
                if (!Float.isNaN(degrees)) {
                    angle = degrees;
                } else if (item.getIdentValue() == CssKeyword.FLIP) {
                    flipped = true;
                } else if (item.getIdentValue() == CssKeyword.FROM_IMAGE) {
                    isFromImage = true;
                } else if (item.getIdentValue() == CssKeyword.NONE) {
                    angle = 0;
                    flipped = false;
                    isFromImage = false;
                }
            }
        }
        double resolution = 0;
        boolean resolutionFromImage = false;
        if (resolutionItems != null) {
            for (int i = 0; i < resolutionItems.getItemCount(); i++) {
                ComputedValue item = resolutionItems.getItemAt(i);
                double dpi = toDpi(item);
                if (!Double.isNaN(dpi)) {
                    resolution = Math.max(dpi, 0);
                } else if (item.getIdentValue() == CssKeyword.FROM_IMAGE) {
                    resolutionFromImage = true;
                }
            }
        }
        ImageOrientation image = isFromImage || resolutionFromImage ? fromImage.get() : null;
        int rotation = isFromImage && image != null ? image.rotation : rotationFromAngle(angle, flipped);
        // an image without a resolution keeps the CSS one
        if (resolutionFromImage && image != null && image.resolution > 0) {
            resolution = image.resolution;
        }
        return rotation == UPRIGHT && resolution <= 0 ? null : new ImageOrientation(rotation, resolution);
    }

    private static float toDegrees(ComputedValue item) {
        CssUnit unit = item.getUnit();
        if (unit == CssUnit.DEG) {
            return item.getFloatValue(unit);
        } else if (unit == CssUnit.RAD) {
            return (float) Math.toDegrees(item.getFloatValue(unit));
        } else if (unit == CssUnit.GRAD) {
            return item.getFloatValue(unit) * 0.9f;
        } else if (unit == CssUnit.TURN) {
            return item.getFloatValue(unit) * 360;
        }
        return Float.NaN;
    }

    private static double toDpi(ComputedValue item) {
        CssUnit unit = item.getUnit();
        if (unit == CssUnit.DPI) {
            return item.getFloatValue(unit);
        } else if (unit == CssUnit.DPCM) {
            return item.getFloatValue(unit) * 2.54;
        } else if (unit == CssUnit.DPPX) {
            return item.getFloatValue(unit) * 96;
        }
        return Double.NaN;
    }

    /**
     * Computes the drawn size of an image of the given size (read with getWidth/getHeight) and
     * the transform from image to drawn coordinates (null when upright).
     */
    public void applyTo(float imageWidth, float imageHeight) {
        // a 192 dpi image of 200 px is drawn 100 CSS px wide
        float factor = this.resolution > 0 ? (float) (96 / this.resolution) : 1;
        this.width = imageWidth * factor;
        this.height = imageHeight * factor;
        this.transform = null;
        this.swapped = false;
        if (this.rotation == UPRIGHT) {
            return;
        }
        AffineTransform tx = new AffineTransform();
        switch (this.rotation) {
            case FLIP_HORIZONTAL:
                tx.scale(-1, 1);
                tx.translate(-imageWidth, 0);
                break;
            case ROTATE_180:
                tx.quadrantRotate(2);
                tx.translate(-imageWidth, -imageHeight);
                break;
            case FLIP_VERTICAL:
                tx.quadrantRotate(2);
                tx.scale(-1, 1);
                tx.translate(0, -imageHeight);
                break;
            case TRANSPOSE:
                swap();
                tx.quadrantRotate(1);
                tx.scale(1, -1);
                break;
            case ROTATE_90:
                swap();
                tx.quadrantRotate(1);
                tx.translate(0, -imageHeight);
                break;
            case TRANSVERSE:
                swap();
                tx.quadrantRotate(-1);
                tx.scale(1, -1);
                tx.translate(-imageWidth, -imageHeight);
                break;
            case ROTATE_270:
                swap();
                tx.quadrantRotate(-1);
                tx.translate(-imageWidth, 0);
                break;
            default:
                break;
        }
        this.transform = tx;
    }

    private void swap() {
        this.swapped = true;
        float t = this.width;
        this.width = this.height;
        this.height = t;
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    public AffineTransform getTransform() {
        return this.transform;
    }

    /**
     * @return true when the drawn size has width and height exchanged (a quarter turn)
     */
    public boolean isSwapped() {
        return this.swapped;
    }

    private static int rotationFromAngle(float angle, boolean flipped) {
        int rotation;
        switch (Math.round(angle / 90.0f) & 3) {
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
                rotation = UPRIGHT;
                break;
        }
        if (flipped) {
            switch (rotation) {
                case ROTATE_90:
                    return TRANSVERSE;
                case ROTATE_180:
                    return FLIP_VERTICAL;
                case ROTATE_270:
                    return TRANSPOSE;
                default:
                    return FLIP_HORIZONTAL;
            }
        }
        return rotation;
    }
}
