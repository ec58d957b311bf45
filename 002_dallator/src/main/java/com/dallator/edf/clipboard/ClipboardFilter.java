package com.dallator.edf.clipboard;

/**
 * A filter applied to content being exported from the clipboard.
 */
interface ClipboardFilter {

  /**
   * Decides whether the filter accepts the content.
   * @param context The context of the transfer.
   * @param content A holder of the transferable.
   * @return Will return <code>true</code> if the filter accepts the content.
   */
  public boolean accept(ExportContext context, TransferableHolder content);
}
