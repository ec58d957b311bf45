/*
 * Builds a clipboard Transferable from an ordered list of TransferItems. createTransferable asks
 * each item for its data given the ExportContext and wraps each non-null result in a BundleFlavor
 * carrying the item's MIME type, label and data. The returned TransferBundle answers flavor
 * queries by walking those entries in item order.
 */
package com.dallator.edf.clipboard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

public class TransferableData implements ExportProcessor {

  /**
   * addItem keeps duplicates; the insert methods refuse an item already listed and place it as in
   * FlavorHandler's flavor list.
   */
  private ArrayList items = new ArrayList();

  public TransferableData() {
  }

  public void addItem(TransferItem item) {
    if (item != null) {
      items.add(item);
    }
  }
  public void removeItem(TransferItem item) {
    if (item != null) {
      items.remove(item);
    }
  }
  public boolean insertItemBefore(TransferItem item,
                                     TransferItem anchor) {
    if ((item != null) && (anchor != null)) {
      int index = items.indexOf(anchor);
      if ((index != -1) && !items.contains(item)) {
        items.add(index, item);
        return true;
      }
    }
    return false;
  }
  public boolean insertItemAfter(TransferItem item,
                                  TransferItem anchor) {
    if ((item != null) && (anchor != null)) {
      int index = items.indexOf(anchor);
      if ((index != -1) && !items.contains(item)) {
        items.add(index + 1, item);
        return true;
      }
    }
    return false;
  }
  public int itemCount() {
    return items.size();
  }
  public TransferItem getItem(int index) {
    return (TransferItem)items.get(index);
  }

  /**
   * Returns null for a null context or no items; otherwise a bundle, which holds no entries when
   * every extractData returns null, the TransferItem default.
   */
  public Transferable createTransferable(ExportContext exportContext) {
    if (exportContext != null) {
      int count = items.size();
      if (count > 0) {
        TransferBundle bundle = new TransferBundle();
        //fill bundle with items
        for (int i=0; i<count; i++) {
          TransferItem item = (TransferItem)items.get(i);
          Object data = item.extractData(exportContext);
          if (data != null) {
            // The label becomes the human-presentable name; DataFlavor's constructor throws on an
            // unparsable MIME type, which ends the export.
            BundleFlavor flavor = new BundleFlavor(item.getMimeType(),
                                                   item.getLabel(),
                                                   data);
            bundle.addEntry(flavor);
          }
        }
        return bundle;
      }
    }
    return null;
  }

  /**
   * Class that serves as a container for the various flavor variants of the bundle.
   */
  static final class TransferBundle implements Transferable {
    private ArrayList entries = new ArrayList();
    public void addEntry(BundleFlavor entry) {
      entries.add(entry);
    }

    public DataFlavor[] getTransferDataFlavors() {
      int count = entries.size();
      if (count > 0) {
        DataFlavor[] list = new DataFlavor[count];
        for (int i=0; i<count; i++) {
          try {
            // Callers get clones, not the stored entries; a failed clone leaves that slot null.
            list[i] = (BundleFlavor)((BundleFlavor)entries.get(i)).clone();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        return list;
      }
      // An empty bundle reports null rather than an empty array.
      return null;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      if (flavor != null) {
        int count = entries.size();
        for (int i=0; i<count; i++) {
          // Matching uses DataFlavor.equals, so any equal requested flavor matches, not only a
          // BundleFlavor.
          if (((DataFlavor)((BundleFlavor)entries.get(i))).equals(flavor)) {
            return true;
          }
        }
      }
      return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (flavor != null) {
        int count = entries.size();
        for (int i=0; i<count; i++) {
          if (((DataFlavor)((BundleFlavor)entries.get(i))).equals(flavor)) {
            // When two items share a MIME type, the earlier item's data is returned.
            return ((BundleFlavor)entries.get(i)).getData();
          }
        }
      }
      // A null flavor also ends here.
      throw new UnsupportedFlavorException(flavor);
    }
  }

  /**
   * Class that holds a piece of data: the data, its mime type and human-readable descriptions.
   */
  static final class BundleFlavor extends DataFlavor {
    private final Object data;

    public BundleFlavor(String mimeType, String description, Object data) {
      super(mimeType, description);
      this.data = data;
    }

    public Object getData() {
      return data;
    }
  }

}
