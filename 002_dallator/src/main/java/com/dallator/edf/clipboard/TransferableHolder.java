/*
 * Mutable holder for one Transferable, which can be set, read, and cleared back to null.
 */
package com.dallator.edf.clipboard;

import java.awt.datatransfer.Transferable;

/**
 * A wrapper holding a transferable.
 */
public class TransferableHolder {

  public void setTransferable(Transferable transferable) {
    this.transferable = transferable;
  }

  public Transferable getTransferable() {
    return transferable;
  }

  public void clear() {
    transferable = null;
  }

  private Transferable transferable;
}
