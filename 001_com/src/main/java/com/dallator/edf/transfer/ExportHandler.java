package com.dallator.edf.transfer;

import java.awt.datatransfer.Transferable;

/**
 * Flavor order defines the order of data flavors in the exported Transferable.
 */
public interface ExportHandler
{
  /**
   * Adds the specified export flavor.
   *
   * @param flavor The flavor or <code>null</code>.
   */
  public void addExportFlavor(ExportFlavor flavor);

  /**
   * Removes the specified export flavor.
   *
   * @param flavor The flavor or <code>null</code>.
   */
  public void removeExportFlavor(ExportFlavor flavor);

  /**
   * Returns the current number of attached export flavors.
   *
   * @return The number of flavors.
   */
  public int getExportFlavorCount();

  /**
   * Returns the export flavor singled out by the specified index.
   *
   * @param index The <code>ExportFlavor</code> index (0..{@link #getExportFlavorCount()}-1).
   * @return The <code>ExportFlavor</code>.
   */
  public ExportFlavor getExportFlavor(int index);

  /**
   * Performs data export based on the specified export parameter block
   * and returns the export data in a <code>Transferable</code> object.
   *
   * @param param The <code>ExportParam</code>.
   * @return The <code>Transferable</code> object or <code>null</code> if
   * nothing was exported.
   */
  public Transferable exportData(ExportParam param);

}
