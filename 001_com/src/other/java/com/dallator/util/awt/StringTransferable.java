/*
 * Offers a fixed string for data transfer under exactly one flavor, built from a MIME type with
 * String as the representation class. Null text becomes the empty string, and a null or blank MIME
 * type falls back to text/plain. getTransferData returns the text only for a flavor equal to that
 * one, and throws UnsupportedFlavorException for any other.
 */
package com.dallator.util.awt;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
* Wraps a string as a transferable.
***************************/

public class StringTransferable implements Transferable {

  private String text;
  
  private String mimeType;
  
  /**
   * Cached on the first non-null isDataFlavorSupported call; getTransferDataFlavors builds a fresh
   * instance each time instead.
   */
  private DataFlavor dataFlavor;

  public StringTransferable(String text) {
    this(text, "text/plain");
  }

  public StringTransferable(String text, String mimeType) {
    this.text = orEmpty(text);
    this.mimeType = normalizeMimeType(mimeType);
  }

  public String getText() {
    return text;
  }
  
  public String getMimeType() {
    return mimeType;
  }

  public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
    if (!isDataFlavorSupported(dataFlavor)) {
      throw new UnsupportedFlavorException(dataFlavor);
    }
    return text;
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[]{createDataFlavor()};
  }

  public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
    if (dataFlavor != null) {
      if (this.dataFlavor == null) {
        this.dataFlavor = createDataFlavor();
      }
      // DataFlavor equality compares the MIME type and representation class, so only the flavor
      // built here matches.
      return this.dataFlavor.equals(dataFlavor);
    }
    return false;
  }
  
  private String orEmpty(String text) {
    if (text != null) {
      return text;
    }
    return "";
  }

  private String normalizeMimeType(String mimeType) {
    if (mimeType != null) {
      mimeType = mimeType.trim();
      if (mimeType.length() > 0) {
        return mimeType;
      }
    }
    return "text/plain";
  }
  
  private DataFlavor createDataFlavor() {
    // The MIME type is also used as the human-readable name; DataFlavor rejects a type it cannot
    // parse with an IllegalArgumentException.
    return new DataFlavor(mimeType + "; class=java.lang.String", mimeType);
  }

}
