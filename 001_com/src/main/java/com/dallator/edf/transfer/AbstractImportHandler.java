/*
 * Implements an import handler's lookup and capability queries only through getImportFlavorCount,
 * getImportFlavor and removeImportFlavor, which subclasses implement over their own flavor
 * storage. Each query walks the flavors in index order and stops at the first match.
 */
package com.dallator.edf.transfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public abstract class AbstractImportHandler
        implements ImportHandler
{
  /**
   * Initializes a new instance of the <code>AbstractImportHandler</code> class.
   */
  public AbstractImportHandler()
  {
  }

  /**
   * Exact, case-sensitive id match; the first match in index order wins, and a null id returns
   * null without scanning.
   */
  public ImportFlavor getImportFlavorById(String id)
  {
    ImportFlavor importFlavor = null;
    if (id != null)
    {
      int flavorCount = getImportFlavorCount();
      for (int flavorIndex = 0; flavorIndex < flavorCount; flavorIndex++)
      {
        ImportFlavor currentFlavor = getImportFlavor(flavorIndex);
        if ((currentFlavor != null) && id.equals(currentFlavor.getId()))
        {
          importFlavor = currentFlavor;
          break;
        }
      }
    }
    return importFlavor;
  }

  /**
   * Removes at most one flavor, the first whose id matches.
   */
  public boolean removeImportFlavorById(String id)
  {
    boolean removed =
            false;
    ImportFlavor flavor = getImportFlavorById(id);
    if (flavor != null)
    {
      removeImportFlavor(flavor);
      removed = true;
    }
    return removed;
  }

  public void removeAllImportFlavors()
  {
    int flavorCount = getImportFlavorCount();
    // Walks from the last index down so that removing an entry does not shift indexes still to be
    // visited. Counting up over [a,b,c] would remove a, then find c at index 1, and stop with b
    // left.
    for (int flavorIndex = flavorCount - 1; flavorIndex >= 0; flavorIndex--)
    {
      ImportFlavor importFlavor = getImportFlavor(flavorIndex);
      if (importFlavor != null)
      {
        removeImportFlavor(importFlavor);
      }
    }
  }

  public boolean canImport(DataFlavor dataFlavor)
  {
    boolean canImport =
            false;
    if (dataFlavor != null)
    {
      int flavorCount = getImportFlavorCount();
      for (int flavorIndex = 0; flavorIndex < flavorCount; flavorIndex++)
      {
        ImportFlavor importFlavor = getImportFlavor(flavorIndex);
        if ((importFlavor != null) && importFlavor.canImport(dataFlavor))
        {
          canImport = true;
          break;
        }
      }
    }
    return canImport;
  }

  /**
   * True as soon as one flavor accepts the transferable; a null transferable gives false.
   */
  public boolean canImport(Transferable transferable)
  {
    boolean canImport = false;
    if (transferable != null)
    {
      int flavorCount = getImportFlavorCount();
      for (int flavorIndex = 0; flavorIndex < flavorCount; flavorIndex++)
      {
        ImportFlavor importFlavor = getImportFlavor(flavorIndex);
        if (importFlavor.canImport(transferable))
        {
          canImport = true;
          break;
        }
      }
    }
    return canImport;
  }
}
