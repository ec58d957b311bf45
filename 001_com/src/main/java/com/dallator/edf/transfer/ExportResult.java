package com.dallator.edf.transfer;

import java.awt.datatransfer.Transferable;

/**
 * Holder for export output; release drops the reference.
 */
public class ExportResult
{
  private Transferable transferable;

  /**
   * Initializes this instance of <code>ExportResult</code>.
   */
  public ExportResult()
  {
  }

  /**
   * Assigns new transferable data.
   *
   * @param transferable The transferable data.
   */
  public void setTransferable(Transferable transferable)
  {
    this.transferable = transferable;
  }

  /**
   * Returns the current transferable data.
   *
   * @return The transferable.
   */
  public Transferable getTransferable()
  {
    return transferable;
  }

  /**
   * Removes any references to internal objects.
   */
  public void release()
  {
    transferable = null;
  }
}
