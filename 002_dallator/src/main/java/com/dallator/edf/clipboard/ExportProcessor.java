/*
 * Contract for an ordered set of TransferItems that become one clipboard Transferable for a given
 * ExportContext.
 */
package com.dallator.edf.clipboard;

import java.awt.datatransfer.Transferable;

public interface ExportProcessor {

  public void addItem(TransferItem item);

  public void removeItem(TransferItem item);

  public int itemCount();

  public TransferItem getItem(int index);

  public Transferable createTransferable(ExportContext exportContext);

}
