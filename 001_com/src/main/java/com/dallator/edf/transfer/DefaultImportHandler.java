/*
 * Stores import flavors in an ordered list and, for an ImportParam, picks one flavor to turn the
 * transferable into an ImportResult. A flavor id string in the parameter's properties selects a
 * flavor directly, compared without regard to case. Otherwise the first flavor in list order that
 * accepts the transferable is used. Lookup, removal by id and capability checks come from
 * AbstractImportHandler over this list.
 */
package com.dallator.edf.transfer;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Map;

public class DefaultImportHandler
        extends AbstractImportHandler
{
  /** The flavor id property */
  public static final String FLAVOR_ID_PROPERTY =
          "com.dallator.edf.xml.flavor-id";

  private ArrayList flavors;

  /**
   * Initializes a new instance of the <code>DefaultImportHandler</code> class.
   */
  public DefaultImportHandler()
  {
    super();
    flavors = new ArrayList();
  }

  public void setDefaultImportFlavor(ImportFlavor flavor)
  {
  }

  public void addImportFlavor(ImportFlavor flavor)
  {
    if (flavor != null)
    {
      // Duplicates are appended too; only the insert methods refuse them.
      flavors.add(flavor);
    }
  }

  public void removeImportFlavor(ImportFlavor flavor)
  {
    if (flavor != null)
    {
      flavors.remove(flavor);
    }
  }

  public boolean insertImportFlavorBefore(ImportFlavor newFlavor, ImportFlavor existingFlavor)
  {
    boolean inserted =
            false;
    if ((newFlavor != null) && (existingFlavor != null))
    {
      int insertIndex =
              flavors.indexOf(existingFlavor);
      if ((insertIndex != -1) && !flavors.contains(newFlavor))
      {
        // Example: with [A,B], inserting C before B finds index 1 and gives [A,C,B]. Returns false
        // if B is absent or C is already listed.
        flavors.add(insertIndex, newFlavor);
        inserted = true;
      }
    }
    return inserted;
  }

  public boolean insertImportFlavorAfter(ImportFlavor newFlavor, ImportFlavor existingFlavor)
  {
    boolean inserted =
            false;
    if ((newFlavor != null) && (existingFlavor != null))
    {
      int insertIndex =
              flavors.indexOf(existingFlavor);
      if ((insertIndex != -1) && !flavors.contains(newFlavor))
      {
        // After B, index 2 appends and gives [A,B,C].
        flavors.add(insertIndex + 1, newFlavor);
        inserted = true;
      }
    }
    return inserted;
  }

  public int getImportFlavorCount()
  {
    return flavors.size();
  }

  public ImportFlavor getImportFlavor(int index)
  {
    return (ImportFlavor)flavors.get(index);
  }

  public ImportResult importData(ImportParam param)
  {
    ImportResult importResult =
            null;
    if (param != null)
    {
      // get transferable
      Transferable transferable =
              param.getTransferable();
      // get import options
      Map properties =
              param.getProperties();
      if (transferable != null)
      {
        ImportFlavor flavor =
                findFlavorById(properties);
        // A flavor chosen by id that cannot import the transferable leaves the result null; the
        // ordered scan below is not tried.
        if (flavor != null)
        {
          if (flavor.canImport(transferable))
          {
            importResult = flavor.transformTransferData(param);
          }
        }
        else
        {
          // test all flavours in configured order, and pick the first
          // one which matches the data flavor offered
          int flavorCount =
                  flavors.size();
          for (int flavorIndex = 0; flavorIndex < flavorCount; flavorIndex++)
          {
            ImportFlavor importFlavor =
                    (ImportFlavor)flavors.get(flavorIndex);
            // Only the first accepting flavor runs; later ones are not consulted even if its
            // result is null.
            if (importFlavor.canImport(transferable))
            {
              importResult = importFlavor.transformTransferData(param);
              break;
            }
          }
        }
      }
    }
    return importResult;
  }

  private ImportFlavor findFlavorById(Map options)
  {
    ImportFlavor importFlavor =
            null;
    if (options != null)
    {
      Object obj =
              options.get(FLAVOR_ID_PROPERTY);
      // Non-string values and empty strings count as no id, so importData falls back to the
      // ordered scan.
      if (obj instanceof String)
      {
        String flavorId =
                (String)obj;
        if (flavorId.length() > 0)
        {
          int flavorCount =
                  flavors.size();
          for (int flavorIndex = 0; flavorIndex < flavorCount; flavorIndex++)
          {
            ImportFlavor nextFlavor =
                    (ImportFlavor)flavors.get(flavorIndex);
            // Case-insensitive, unlike getImportFlavorById in the base class, which uses equals.
            if (nextFlavor.getId().equalsIgnoreCase(flavorId))
            {
              importFlavor = nextFlavor;
              break;
            }
          }
        }
      }
    }
    return importFlavor;
  }
}
