package com.dallator.edf.clipboard;

import com.dallator.util.GeneralUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.Reader;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;

/**
 * Helper class for flavors.
 */
public class FlavorUtils {

  /**
   * Verifies if two flavors are the same. Two flavors are the same if they have
   * equal primary types, sub types and representation classes.
   * @param flavor The flavor to verify.
   * @param other The flavor to compare.
   * @return <code>true</code> if both flavors are the same.
   */
  public static boolean isSameFlavor(DataFlavor flavor, DataFlavor other) {
    // A null flavor never matches.
    if (flavor == null || other == null) {
      return false;
    }
    // Verify mime type first.
    if (!GeneralUtils.isEqual(flavor.getPrimaryType(), other.getPrimaryType())) {
      return false;
    }
    if (!GeneralUtils.isEqual(flavor.getSubType(), other.getSubType())) {
      return false;
    }
    // Verify representation class.
    return GeneralUtils.isEqual(flavor.getRepresentationClass(), other.getRepresentationClass());
  }

  /**
   * Finds a flavor matching another flavor.
   * @param flavor The flavor to find in the list.
   * @param flavors The list of flavors to match.
   * @param preferRequested Determines the flavor to return if a match was
   *      found. If <code>true</code> the flavor passed as first argument will
   *      be returned. If <code>false</code> the flavor from the list will be
   *      returned.
   * @return The first matching flavor in the list. Will return <code>null</code>
   *      if no flavor is found.
   */
  public static DataFlavor findFlavor(DataFlavor flavor, List<DataFlavor> flavors, boolean preferRequested) {
    if (flavor == null || flavors == null) {
      return null;
    }
    int cnt = flavors.size();

    // Try an exact match first.
    for (int i = 0; i < cnt; i++) {
      DataFlavor current = flavors.get(i);
      // An exact equals match is preferred over a match of type, subtype and class only.
      if (flavor.equals(current)) {
        return preferRequested ? flavor : current;
      }
    }

    // Try sub-flavor match.
    for (int i = 0; i < cnt; i++) {
      DataFlavor current = flavors.get(i);
      if (isSameFlavor(flavor, current)) {
        return preferRequested ? flavor : current;
      }
    }

    // No matching flavor found.
    return null;
  }

 /**
  * Returns an exact match if one exists, in list order. Otherwise it returns the subtype match
  * with the highest quality score.
  */
 public static DataFlavor findBestFlavor(List<DataFlavor> flavors, Transferable transferable, boolean preferRequested) {
   if (flavors == null || transferable == null) {
     return null;
   }
   DataFlavor[] transferData = transferable.getTransferDataFlavors();
   int cnt = flavors.size();

   // Try an exact match first.
   for (int i = 0; i < cnt; i++) {
     DataFlavor current = flavors.get(i);
     for (int j = 0; j < transferData.length; j++) {
       DataFlavor pastible = transferData[j];
       if (current.equals(pastible)) {
         return preferRequested ? current : pastible;
       }
     }
   }

   // Try sub-flavor match.
   DataFlavor best = null;
   int bestQuality = -1;
   for (int i = 0; i < cnt; i++) {
     DataFlavor current = flavors.get(i);
     for (int j = 0; j < transferData.length; j++) {
       DataFlavor pastible = transferData[j];
       if (isSameFlavor(current, pastible)) {
         DataFlavor match = preferRequested ? current : pastible;
         int quality = 0;
         // Score for the document parameter: a Reader with document=all gets 3, a Reader or String
         // without it gets 2, any other document=all gets 1, and a String with another document
         // value gets -1. Other matches score 0.
         if (match.getRepresentationClass() == Reader.class && (match.getParameter("document") != null) && match.getParameter("document").equals("all")) {
           quality = 3;
         } else if (match.getRepresentationClass() == Reader.class && match.getParameter("document") == null) {
           quality = 2;
         } else if (match.getRepresentationClass() == String.class && match.getParameter("document") == null) {
           quality = 2;
         } else if (match.getParameter("document") != null && match.getParameter("document").equals("all")) {
           quality = 1;
         } else if (match.getRepresentationClass() == String.class && match.getParameter("document") != null) {
           quality = -1;
         }

         // Strictly greater, so on equal scores the earliest pair wins. A -1 score never beats the
         // initial -1, so such a flavor is never chosen.
         if (quality > bestQuality) {
           best = match;
           bestQuality = quality;
         }
       }
     }
   }
   return best;
 }

  /**
   * Determines if the root element of a document carries a Microsoft schema.
   * @return Will return <code>true</code> if any attribute value of the root
   *      element contains <code>schemas-microsoft-com</code>.
   */
  public static boolean hasMicrosoftNamespace(Document doc) {
    // Assumes the document has a root element.
    if (!doc.getDocumentElement().hasAttributes()) {
      return false;
    }
    NamedNodeMap attrs = doc.getDocumentElement().getAttributes();
    // Checks attribute values, not names, for the text.
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      if (isMicrosoftAttr((Attr) attrs.item(i))) {
        return true;
      }
    }
    return false;
  }

  private static boolean isMicrosoftAttr(Attr attr) {
    return attr.getNodeValue().indexOf("schemas-microsoft-com") > -1;
  }
}
