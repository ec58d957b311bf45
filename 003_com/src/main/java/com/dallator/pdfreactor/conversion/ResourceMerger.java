/*
 * Merges PDF objects from a source document into a destination structure, cloning new content with
 * the inherited PDFBox clone utility. Indirect references on both sides are resolved first; arrays
 * get clones of every source item appended, and dictionaries get missing keys cloned in and shared
 * keys merged recursively. Pairs of differing types or plain values are left alone, so the
 * destination's value is kept.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.apache.pdfbox.cos.COSArray;
import com.dallator.apache.pdfbox.cos.COSBase;
import com.dallator.apache.pdfbox.cos.COSDictionary;
import com.dallator.apache.pdfbox.cos.COSName;
import com.dallator.apache.pdfbox.cos.COSObject;
import com.dallator.apache.pdfbox.multipdf.PDFCloneUtility;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.pdmodel.common.COSObjectable;

import java.io.IOException;
import java.util.Map;

public class ResourceMerger extends PDFCloneUtility {

  public ResourceMerger(PDDocument sourceDocument) {
    super(sourceDocument);
  }

  void mergeObjects(COSObjectable source, COSObjectable destination) throws IOException {
    // A null source or the very same object needs no work.
    if (source == null || source == destination) {
      return;
    }

    mergeBases(source.getCOSObject(), destination.getCOSObject());
  }


  private void mergeBases(COSBase source, COSBase destination) throws IOException {
    if (source instanceof COSObject) {
      source = ((COSObject) source).getObject();
    }
    if (destination instanceof COSObject) {
      destination = ((COSObject) destination).getObject();
    }
    if (source == destination) {
      return;
    }

    // Items are appended without a duplicate check, so merging the same array twice repeats them.
    if (source instanceof COSArray && destination instanceof COSArray) {
      COSArray srcArray = (COSArray) source;
      for (int i = 0; i < srcArray.size(); i++) {
        ((COSArray) destination).add(cloneForNewDocument(srcArray.get(i)));
      }
    } else if (source instanceof COSDictionary && destination instanceof COSDictionary) {
      COSDictionary srcDict = (COSDictionary) source;
      COSDictionary destDict = (COSDictionary) destination;
      for (Map.Entry<COSName, COSBase> entry : srcDict.entrySet()) {
        COSName key = entry.getKey();
        COSBase value = entry.getValue();
        // Existing keys recurse, so nested dictionaries combine instead of being replaced.
        if (destDict.getItem(key) != null) {
          mergeObjects(value, (COSObjectable) destDict.getItem(key));
        } else {
          destDict.setItem(key, cloneForNewDocument(value));
        }
      }
    }
  }
}
