package com.dallator.pdfreactor.conversion2;

import com.dallator.apache.pdfbox.cos.COSArray;
import com.dallator.apache.pdfbox.cos.COSBase;
import com.dallator.apache.pdfbox.cos.COSBoolean;
import com.dallator.apache.pdfbox.cos.COSDictionary;
import com.dallator.apache.pdfbox.cos.COSDocument;
import com.dallator.apache.pdfbox.cos.COSName;
import com.dallator.apache.pdfbox.cos.COSNull;
import com.dallator.apache.pdfbox.cos.COSNumber;
import com.dallator.apache.pdfbox.cos.COSObject;
import com.dallator.apache.pdfbox.cos.COSStream;
import com.dallator.apache.pdfbox.cos.COSString;
import com.dallator.apache.pdfbox.io.IOUtils;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.pdmodel.PDPage;
import com.dallator.apache.pdfbox.pdmodel.PDResources;
import com.dallator.apache.pdfbox.pdmodel.common.COSObjectable;
import com.dallator.apache.pdfbox.pdmodel.graphics.PDXObject;
import com.dallator.apache.pdfbox.pdmodel.graphics.color.PDCIEDictionaryBasedColorSpace;
import com.dallator.apache.pdfbox.pdmodel.graphics.color.PDCalGray;
import com.dallator.apache.pdfbox.pdmodel.graphics.color.PDCalRGB;
import com.dallator.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import com.dallator.apache.pdfbox.pdmodel.graphics.color.PDDeviceColorSpace;
import com.dallator.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import com.dallator.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import com.dallator.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.dallator.util.CollectionUtils;
import com.dallator.util.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class provides utility methods for PDFBox COSObjects.
 */
public class PdfObjectUtils {

    private PdfObjectUtils() {
    }

    /**
     * This method removes duplicate images in the given document.
     *
     * @param document The document.
     */
    public static void deduplicateImages(PDDocument document) {
        // One image list spans all pages, so an image on a later page is replaced by the first
        // equal one found anywhere in the document.
        List<ImageWrapper> images = new ArrayList<ImageWrapper>(Math.max(8, document.getNumberOfPages()));
        Set<COSBase> processedResources = new java.util.HashSet<COSBase>();

        for (PDPage pdPage : document.getPages()) {
            PDResources pdResources = pdPage.getResources();
            deduplicateResources(pdResources, images, processedResources);
        }
    }

    // Helper method recursively processing resources
    private static void deduplicateResources(PDResources resources, List<ImageWrapper> images, Set<COSBase> processedResources) {
        if (resources == null) {
            return;
        }
        for (COSName cosName : resources.getXObjectNames()) {
            PDXObject currentXObject = null;
            try {
                // An XObject that fails to load is treated as absent and skipped.
                currentXObject = resources.getXObject(cosName);
            } catch (Exception e) {
                // ignore
            }
            if (currentXObject instanceof PDImageXObject) {
                ImageWrapper currentImage = new ImageWrapper((PDImageXObject) currentXObject);
                ImageWrapper localImage = null;
                // Linear scan: the cost grows with the square of the number of distinct images.
                for (ImageWrapper image : images) {
                    if (currentImage.equals(image)) {
                        localImage = image;
                        break;
                    }
                }
                if (localImage == null) {
                    images.add(currentImage);
                } else if (localImage.getImage().getCOSObject() != currentImage.getImage().getCOSObject()) {
                    // Marking the kept image indirect lets it be written once and referenced from
                    // several resource dictionaries instead of being copied inline into each.
                    localImage.getImage().getCOSObject().setDirect(false);
                    resources.put(cosName, localImage.getImage());
                }
            } else if (currentXObject != null) {
                COSBase resourcesBase = currentXObject.getCOSObject().getItem(COSName.RESOURCES);
                // Set.add returns false for a resource dictionary already visited, so form
                // XObjects sharing resources, or referencing their own, are walked once and cannot
                // recurse without end.
                if ((resourcesBase instanceof COSDictionary) && processedResources.add(resourcesBase.getCOSObject())) {
                    PDResources resourcesDictionary = new PDResources((COSDictionary) resourcesBase);
                    deduplicateResources(resourcesDictionary, images, processedResources);
                }
            }
        }
    }

    /**
     * This method extracts the bytes of the given object if it represents a name,
     * a string, or a (decoded*) stream.
     *
     * @param base The object.
     * @return The bytes representing the object. May be <code>null</code>.
     * @note *Streams using the DCTDecode filter are returned raw, all other
     * streams decoded.
     */
    public static byte[] toBytes(COSObjectable base) {
        base = resolveBase(base);
        if (base instanceof COSStream) {
            COSStream stream = (COSStream) base;
            // Only a Filter that is exactly the single name DCTDecode keeps the raw bytes; a
            // filter array containing it is decoded like any other stream.
            boolean decode = !COSName.DCT_DECODE.equals(stream.getItem(COSName.FILTER));
            // A read failure ends in the null return below, not an exception.
            try (InputStream inputStream = decode ? stream.createInputStream() : stream.createRawInputStream()) {
                return IOUtils.toByteArray(inputStream);
            } catch (Exception ignore) {
            }
        } else if (base instanceof COSString) {
            COSString string = (COSString) base;
            return string.getBytes();
        } else if (base instanceof COSName) {
            COSName name = (COSName) base;
            return name.getName().getBytes(TextUtils.UTF_8);
        }
        return null;
    }

    /**
     * This method checks whether the given object has no value.<br>
     * That is, whether:
     * <ul>
     * <li><code>obj</code> is <code>null</code></li>
     * <li><code>obj</code> is a <code>COSNull</code> object</li>
     * <li><code>obj</code> does not have a length (for an array, a dictionary,
     * or a stream); or its length is zero</li>
     * <li><code>obj</code> is an empty name</li>
     * </ul>
     *
     * @param obj The object.
     * @return <code>true</code> if <code>obj</code> has no value, <code>false</code> otherwise.
     */
    public static boolean isEmpty(COSObjectable obj) {
        COSBase base = resolveBase(obj);
        if (base == null || base instanceof COSNull) {
            return true;
        }
        if (base instanceof COSArray) {
            COSArray array = (COSArray) base;
            return array.size() < 1;
        }
        if (base instanceof COSDictionary) {
            // COSStream is a COSDictionary, so it is tested first; a stream counts as empty when
            // its decoded data has no first byte, and as non-empty if reading fails.
            if (base instanceof COSStream) {
                try {
                    return ((COSStream) base).createInputStream().read() == -1;
                } catch (Exception ignore) {
                }
                return false;
            }
            return ((COSDictionary) base).size() < 1;
        }

        if (base instanceof COSString) {
            COSString string = (COSString) base;
            return string.getBytes().length < 1;
        }
        if (base instanceof COSName) {
            COSName name = (COSName) base;
            return name.isEmpty();
        }
        // Numbers, booleans and other types never count as empty.
        return false;
    }

    /**
     * This method checks whether the given color spaces are "equal".<br>
     * The color spaces are equal iff all properties (except for names) match.
     *
     * @param colorSpace1 The first color space.
     * @param colorSpace2 The second color space.
     * @return <code>true</code> if the given color spaces are "equal", <code>false</code> otherwise.
     */
    public static boolean colorSpacesEqual(PDColorSpace colorSpace1, PDColorSpace colorSpace2) {
        if (colorSpace1 == colorSpace2) {
            return true;
        }
        // Both-null was caught by the identity test, so once the nullness matches the component
        // and class checks only run on two non-null spaces.
        if ((colorSpace1 == null) != (colorSpace2 == null)
                || colorSpace1.getNumberOfComponents() != colorSpace2.getNumberOfComponents()
                || colorSpace1.getClass() != colorSpace2.getClass()) {
            return false;
        }
        // Device spaces carry no parameters, so class and component count settle equality.
        if (colorSpace1 instanceof PDDeviceColorSpace) {
            return true;
        }
        if (colorSpace1 instanceof PDCIEDictionaryBasedColorSpace) {
            if (!objectsEqual(((PDCIEDictionaryBasedColorSpace) colorSpace1).getWhitepoint(), ((PDCIEDictionaryBasedColorSpace) colorSpace2).getWhitepoint())
                    || !objectsEqual(((PDCIEDictionaryBasedColorSpace) colorSpace1).getBlackPoint(), ((PDCIEDictionaryBasedColorSpace) colorSpace2).getBlackPoint())) {
                return false;
            }
            if (colorSpace1 instanceof PDCalGray) {
                // Gamma is compared with float ==, so values differing in the last bit are
                // unequal.
                return ((PDCalGray) colorSpace1).getGamma() == ((PDCalGray) colorSpace2).getGamma();
            }
            if (colorSpace1 instanceof PDCalRGB) {
                return objectsEqual(((PDCalRGB) colorSpace1).getGamma(), ((PDCalRGB) colorSpace2).getGamma())
                        && Arrays.equals(((PDCalRGB) colorSpace1).getMatrix(), ((PDCalRGB) colorSpace2).getMatrix());
            }
            // CIE-based spaces other than CalGray and CalRGB are never equal unless identical.
            return false;
        }
        if(colorSpace1 instanceof PDIndexed){
            // The Indexed array is [/Indexed base hival lookup]: index 2 is the highest index and
            // index 3 the lookup table, compared as bytes whether it is a string or a stream.
            return colorSpacesEqual(((PDIndexed) colorSpace1).getBaseColorSpace(), ((PDIndexed) colorSpace2).getBaseColorSpace())
                    && ((COSArray)colorSpace1.getCOSObject()).getInt(2) == ((COSArray)colorSpace2.getCOSObject()).getInt(2)
                    && Arrays.equals(toBytes(((COSArray)colorSpace1.getCOSObject()).get(3)), toBytes(((COSArray)colorSpace2.getCOSObject()).get(3)));
        }
        if (colorSpace1 instanceof PDICCBased) {
            for (int i = 0; i < colorSpace1.getNumberOfComponents(); i++) {
                if (!objectsEqual(((PDICCBased) colorSpace1).getRangeForComponent(i), ((PDICCBased) colorSpace2).getRangeForComponent(i))) {
                    return false;
                }
            }
            // A failure to build either alternate space makes the pair unequal.
            try {
                if (!colorSpacesEqual(((PDICCBased) colorSpace1).getAlternateColorSpace(), ((PDICCBased) colorSpace2).getAlternateColorSpace())) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            return Arrays.equals(toBytes(((COSArray)colorSpace1.getCOSObject()).get(1)), toBytes(((COSArray)colorSpace2.getCOSObject()).get(1)))
                    && Arrays.equals(toBytes(((PDICCBased) colorSpace1).getMetadata()), toBytes(((PDICCBased) colorSpace2).getMetadata()));
        }
        return false;
    }

    /**
     * This method checks whether the given objects can be regarded as "equal".
     * The objects are equal if they have the same type, the same value,
     * or have the same properties and identical subtrees.
     * <p/>
     * Arrays and dictionaries are only compared one level deep; streams that
     * are not the same object are never regarded as equal.
     *
     * @param obj1 The first object.
     * @param obj2 The second object.
     * @return <code>true</code> if the given objects are "equal", <code>false</code> otherwise.
     */
    public static final boolean objectsEqual(COSObjectable obj1, COSObjectable obj2) {
        // With depth 1 the entries of a top-level array or dictionary are compared, but nested
        // arrays or dictionaries reach depth 0 and fail: [1 2] matches [1 2], [[1]] does not match
        // [[1]].
        return objectsEqualWithDepth(obj1, obj2, false, 1, null);
    }

    /**
     * This method checks whether the given objects can be regarded as "equal".
     *
     * @param obj1           The first object.
     * @param obj2           The second object.
     * @param treatStreamsAs If not <code>null</code>, all streams will be treated as having the same content if and only if this parameter is <code>true</code>
     * @param maxDepth       The maximum depth of (nested) arrays/dictionaries to be checked.
     * @param ignoredKeys    A set of keys to be ignored while checking dictionaries
     * @return <code>true</code> if the given objects are "equal", <code>false</code> otherwise.
     * @see #objectsEqual(COSObjectable, COSObjectable)
     */
    public static final boolean objectsEqualWithDepth(COSObjectable obj1, COSObjectable obj2, Boolean treatStreamsAs, int maxDepth, Set<COSName> ignoredKeys) {
        if (obj1 == obj2) {
            return true;
        }
        // Identity is checked again after following indirect references, since two references may
        // point at one object.
        obj1 = resolveBase(obj1);
        obj2 = resolveBase(obj2);
        if (obj1 == obj2) {
            return true;
        }
        // null and COSNull are treated alike; if both sides are one of these the method falls
        // through to the final true.
        if (((obj1 != null) && !(obj1 instanceof COSNull)) || ((obj2 != null) && !(obj2 instanceof COSNull))) {
            if (((obj1 == null) || (obj1 instanceof COSNull)) != ((obj2 == null) || (obj2 instanceof COSNull))) {
                return false;
            }
            if ((obj1 == null) || (obj2 == null) || (obj1.getClass() != obj2.getClass())) {
                return false;
            }
            if (obj1 instanceof COSBoolean) {
                return ((COSBoolean) obj1).getValue() == ((COSBoolean) obj2).getValue();
            } else if (obj1 instanceof COSNumber || obj1 instanceof COSName || obj1 instanceof COSString) {
                return obj1.equals(obj2);
            }
            if (obj1 instanceof COSArray) {
                if (maxDepth < 1) {
                    return false;
                }
                if (((COSArray) obj1).size() != ((COSArray) obj2).size()) {
                    return false;
                }
                Iterator<COSBase> it1 = ((COSArray) obj1).iterator();
                Iterator<COSBase> it2 = ((COSArray) obj2).iterator();
                while (it1.hasNext()) {
                    if (!objectsEqualWithDepth(it1.next(), it2.next(), treatStreamsAs, maxDepth - 1, ignoredKeys)) {
                        return false;
                    }
                }
                return true;
            } else if (obj1 instanceof COSDictionary) {
                if (maxDepth < 1) {
                    return false;
                }
                // Keys are taken from the first dictionary only; the size or key-count check
                // ensures the second has no extra keys.
                Set<COSName> keySet1 = ((COSDictionary) obj1).keySet();
                if (CollectionUtils.isNullOrEmpty(ignoredKeys)) {
                    if (((COSDictionary) obj1).size() != ((COSDictionary) obj2).size()) {
                        return false;
                    }
                } else {
                    // Copied before removeAll so the removal cannot reach the dictionary's own key
                    // set.
                    keySet1 = new HashSet<COSName>(keySet1);
                    keySet1.removeAll(ignoredKeys);

                    Set<COSName> keySet2 = new HashSet<COSName>(((COSDictionary) obj2).keySet());
                    keySet2.removeAll(ignoredKeys);

                    if (keySet1.size() != keySet2.size()) {
                        return false;
                    }
                }

                for (COSName key : keySet1) {
                    if (!((COSDictionary) obj2).containsKey(key)) {
                        return false;
                    }
                    if (!objectsEqualWithDepth(((COSDictionary) obj1).getItem(key), ((COSDictionary) obj2).getItem(key), treatStreamsAs, maxDepth - 1, ignoredKeys)) {
                        return false;
                    }
                }
                // A stream's dictionary entries must match first; its data then follows
                // treatStreamsAs when given, else a byte comparison via toBytes.
                if (obj1 instanceof COSStream) {
                    if (treatStreamsAs != null) {
                        return treatStreamsAs;
                    }
                    return Arrays.equals(toBytes(obj1), toBytes(obj2));
                } else {
                    return true;
                }
            } else if (obj1 instanceof COSDocument) {
                // Documents match only by identity.
                return obj1 == obj2;
            }

            return false;
        }
        return true;
    }

    /**
     * Unwraps a PD wrapper to its COS object and follows one indirect reference; null stays null.
     */
    private static COSBase resolveBase(COSObjectable base) {
        if (base != null && !(base instanceof COSBase)) {
            base = base.getCOSObject();
        }

        if (base instanceof COSObject) {
            base = ((COSObject) base).getObject();
        }
        return (COSBase) base;
    }


}
