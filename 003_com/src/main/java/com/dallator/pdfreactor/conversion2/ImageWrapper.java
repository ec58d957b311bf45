/*
 * Wraps a PDFBox image XObject so that two images can be compared by content, and equals returns
 * at the first difference it finds. It first checks identity, then cheap dictionary entries: size,
 * bit depth, interpolation, mask kinds, intent, decode array, color space and metadata. After that
 * it compares the encoded image bytes, and finally compares soft masks and explicit masks by
 * recursing into new wrappers. The bytes are held through a SoftReference, so the garbage
 * collector may drop them. The length and hash computed on the first load are kept, and they let
 * later comparisons reject differing images without reloading the bytes.
 */
package com.dallator.pdfreactor.conversion2;

import com.dallator.apache.pdfbox.cos.COSName;
import com.dallator.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Objects;

/**
 * A wrapper for PDImageXObject that implements equals(), so PDImageXObjects can be compared more easily.
 */
public class ImageWrapper {

  /**
   * These dictionary keys are looked up once and reused by every comparison.
   */
  private static final COSName sMaskInDataName = COSName.getPDFName("SMaskInData");
  private static final COSName alternatesName = COSName.getPDFName("Alternates");
  private static final COSName opiName = COSName.getPDFName("OPI");

  private final PDImageXObject image;
  /**
   * Encoded bytes from PdfObjectUtils.toBytes, held softly so memory pressure can clear them;
   * loadImageBytes reloads them when that happens.
   */
  private SoftReference<byte[]> cachedBytes = null;
  /**
   * A value of -1 means not yet computed. Once set, these two stay fixed, because the wrapped
   * image never changes.
   */
  private int cachedLength = -1;
  private int cachedHash = -1;

  public ImageWrapper(PDImageXObject image) {
    this.image = image;
  }

  public PDImageXObject getImage() {
    return image;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ImageWrapper that = (ImageWrapper) o;

    // The same image, or two images sharing one COS dictionary, count as equal with no further
    // checks.
    if (image == that.image) return true;
    if (image.getCOSObject() == that.image.getCOSObject()) return true;

    if (image.getWidth() != that.image.getWidth()) return false;
    if (image.getHeight() != that.image.getHeight()) return false;
    if (image.getBitsPerComponent() != that.image.getBitsPerComponent()) return false;
    if (image.getInterpolate() != that.image.getInterpolate()) return false;

    // images with alternates, optional content or OPI are never considered equal
    if (image.getCOSObject().getCOSArray(alternatesName) != null || that.image.getCOSObject().getCOSArray(alternatesName) != null) return false;
    if (image.getCOSObject().getCOSDictionary(COSName.OC) != null || that.image.getCOSObject().getCOSDictionary(COSName.OC) != null) return false;
    if (image.getCOSObject().getCOSDictionary(opiName) != null || that.image.getCOSObject().getCOSDictionary(opiName) != null) return false;

    // Only the presence of a soft mask is compared here; its content is compared after the image
    // bytes.
    if ((image.getCOSObject().getCOSStream(COSName.SMASK) == null) != (that.image.getCOSObject().getCOSStream(COSName.SMASK) == null)) return false;

    // A Mask entry can be a color-key array or a stencil stream, so each form's presence must
    // match on both sides.
    if ((image.getCOSObject().getCOSArray(COSName.MASK) == null) != (that.image.getCOSObject().getCOSArray(COSName.MASK) == null)) return false;
    if ((image.getCOSObject().getCOSStream(COSName.MASK) == null) != (that.image.getCOSObject().getCOSStream(COSName.MASK) == null)) return false;

    if (image.getCOSObject().getBoolean(COSName.IMAGE_MASK, false) != that.image.getCOSObject().getBoolean(COSName.IMAGE_MASK, false)) return false;
    // A missing SMaskInData entry is read as 0 on both sides, so a missing entry equals an
    // explicit 0.
    if (image.getCOSObject().getInt(sMaskInDataName, 0) != that.image.getCOSObject().getInt(sMaskInDataName, 0)) return false;
    if (!Objects.equals(image.getCOSObject().getCOSName(COSName.INTENT), that.image.getCOSObject().getCOSName(COSName.INTENT))) return false;
    if (!PdfObjectUtils.objectsEqual(image.getCOSObject().getCOSArray(COSName.DECODE), that.image.getCOSObject().getCOSArray(COSName.DECODE))) return false;
    // A failure to read either color space makes the images unequal instead of passing the
    // exception on.
    try {
      if (!PdfObjectUtils.colorSpacesEqual(image.getColorSpace(), that.image.getColorSpace())) return false;
    } catch (IOException e) {
      return false;
    }

    if (!Arrays.equals(PdfObjectUtils.toBytes(image.getCOSObject().getCOSStream(COSName.METADATA)), PdfObjectUtils.toBytes(that.image.getCOSObject().getCOSStream(COSName.METADATA)))) return false;

    // quick check of the image bytes before actually loading them
    if (cachedLength >= 0 && that.cachedLength >= 0) {
      if (cachedLength != that.cachedLength || cachedHash != that.cachedHash) {
        return false;
      }
    }

    // Loading sets cachedLength and cachedHash on both sides. For example, two 5000-byte images
    // with different hashes are rejected on the next line without running Arrays.equals.
    byte[] bytes = loadImageBytes();
    byte[] thatBytes = that.loadImageBytes();
    // If either image's bytes cannot be obtained, the images count as unequal.
    if (bytes == null || thatBytes == null) {
      return false;
    } else if (cachedLength != that.cachedLength || cachedHash != that.cachedHash) {
      return false;
    }
    // Matching length and hash still need a full comparison, because different byte arrays can
    // share a hash.
    if (!Arrays.equals(bytes, thatBytes)) return false;

    {
      try {
        // Soft masks are compared by reference first, and only differing references are compared
        // by content through new wrappers, which start with empty caches.
        if (image.getSoftMask() != that.image.getSoftMask()) {
          if (image.getSoftMask() == null || that.image.getSoftMask() == null ||
              !new ImageWrapper(image.getSoftMask()).equals(new ImageWrapper(that.image.getSoftMask()))) return false;
        }
      } catch (IOException e) {
        return false;
      }
    }

    {
      try {
        // Differing mask arrays mean unequal. Explicit mask images are compared recursively by
        // content.
        if (!PdfObjectUtils.objectsEqual(image.getCOSObject().getCOSArray(COSName.MASK), that.image.getCOSObject().getCOSArray(COSName.MASK))) return false;
        // getMask builds a new object on every call, so each side's mask is fetched once.
        PDImageXObject mask = image.getMask(), thatMask = that.image.getMask();
        if (mask != thatMask) {
          // compare the explicit mask images
          if (mask == null || thatMask == null ||
              !new ImageWrapper(mask).equals(new ImageWrapper(thatMask))) return false;
        }
      } catch (IOException e) {
        return false;
      }
    }

    return true;
  }

  /**
   * Reloads the bytes when the soft reference is empty or was cleared, and computes length and
   * hash only on the first successful load. If toBytes yields null, it returns null and leaves
   * every cache field unchanged.
   */
  private byte[] loadImageBytes() {
    byte[] bytes = cachedBytes == null ? null : cachedBytes.get();
    if (bytes == null) {
      bytes = PdfObjectUtils.toBytes(image);
      if (bytes == null) return null;
      cachedBytes = new SoftReference<>(bytes);
    }
    if (cachedLength < 0) {
      cachedLength = bytes.length;
      cachedHash = Arrays.hashCode(bytes);
    }
    return bytes;
  }

}
