/*
 * Keeps an ordered list of ExportFlavor objects and turns an export request into a Transferable.
 * exportData asks each flavor, in list order, to convert the parameter block. Each non-null result
 * is wrapped, with the flavor's MIME type and name, in a DataFlavorImpl that also carries the
 * data, and collected in a TransferableImpl. That transferable later answers flavor queries by
 * DataFlavor equality and returns the carried object.
 */
package com.dallator.edf.transfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

public class DefaultExportHandler
        implements ExportHandler
{
  /**
   * Order is the order in which flavors are offered in the Transferable. add accepts duplicates,
   * while the insert methods refuse them.
   */
  private ArrayList flavors;

  public DefaultExportHandler()
  {
    flavors = new ArrayList();
  }

  public void addExportFlavor(ExportFlavor exportFlavor)
  {
    if (exportFlavor != null)
    {
      flavors.add(exportFlavor);
    }
  }

  public void removeExportFlavor(ExportFlavor exportFlavor)
  {
    if (exportFlavor != null)
    {
      flavors.remove(exportFlavor);
    }
  }

  public boolean insertExportFlavorBefore(ExportFlavor newFlavor, ExportFlavor existingFlavor)
  {
    boolean inserted =
            false;
    if ((newFlavor != null) && (existingFlavor != null))
    {
      int insertIndex =
              flavors.indexOf(existingFlavor);
      // Inserts only when the anchor is listed and the new flavor is not; with [A,B], inserting C
      // before B uses index 1 and gives [A,C,B].
      if ((insertIndex != -1) && !flavors.contains(newFlavor))
      {
        flavors.add(insertIndex, newFlavor);
        inserted = true;
      }
    }
    return inserted;
  }

  public boolean insertExportFlavorAfter(ExportFlavor newFlavor, ExportFlavor existingFlavor)
  {
    boolean inserted =
            false;
    if ((newFlavor != null) && (existingFlavor != null))
    {
      int insertIndex =
              flavors.indexOf(existingFlavor);
      if ((insertIndex != -1) && !flavors.contains(newFlavor))
      {
        // One past the anchor; with [A,B] and anchor B this is 2, which appends at the end.
        flavors.add(insertIndex + 1, newFlavor);
        inserted = true;
      }
    }
    return inserted;
  }

  public int getExportFlavorCount()
  {
    return flavors.size();
  }

  public ExportFlavor getExportFlavor(int index)
  {
    return (ExportFlavor)flavors.get(index);
  }

  public Transferable exportData(ExportParam param)
  {
    Transferable transferable = null;
    if (param != null)
    {
      int flavorCount = flavors.size();
      // With no flavors the result is null; if flavors exist but all return null data, an empty
      // TransferableImpl is still returned.
      if (flavorCount > 0)
      {
        TransferableImpl transferableImpl =
                new TransferableImpl();
        for (int flavorIndex = 0; flavorIndex < flavorCount; flavorIndex++)
        {
          ExportFlavor flavor =
                  (ExportFlavor)flavors.get(flavorIndex);
          Object transferData =
                  flavor.transformDocumentRanges(param);
          if (transferData != null)
          {
            // The two-argument DataFlavor constructor parses the MIME type and throws
            // IllegalArgumentException if it cannot.
            DataFlavorImpl dataFlavorImpl =
                    new DataFlavorImpl(
                            flavor.getMimeType(),
                            flavor.getHumanPresentableName(),
                            transferData);
            transferableImpl.addFlavor(dataFlavorImpl);
          }
        }
        transferable = transferableImpl;
      }
    }
    return transferable;
  }

  /**
   * Holds the DataFlavorImpl entries in the order exportData added them.
   */
  final static class TransferableImpl
          implements Transferable
  {
    private ArrayList flavors;

    public TransferableImpl()
    {
      flavors = new ArrayList();
    }

    public void addFlavor(DataFlavorImpl flavor)
    {
      flavors.add(flavor);
    }

    public DataFlavor[] getTransferDataFlavors()
    {
      // Returns null rather than an empty array when nothing was exported; otherwise callers get
      // clones of the stored entries.
      DataFlavor[] dataFlavors = null;
      int flavorCount = flavors.size();
      if (flavorCount > 0)
      {
        dataFlavors =
                new DataFlavor[flavorCount];
        for (int flavorIndex = 0; flavorIndex < flavorCount; flavorIndex++)
        {
          try
          {
            dataFlavors[flavorIndex] =
                    (DataFlavor)((DataFlavor)flavors.get(flavorIndex)).clone();
          }
          catch (Throwable throwable)
          {
            // should never happen
            throwable.printStackTrace();
          }
        }
      }
      return dataFlavors;
    }

    public boolean isDataFlavorSupported(DataFlavor dataFlavor)
    {
      boolean isDataFlavorSupported = false;
      if (dataFlavor != null)
      {
        int flavorCount =
                flavors.size();
        for (int flavorIndex = 0; flavorIndex < flavorCount; flavorIndex++)
        {
          // DataFlavor equality compares the MIME type and representation class, not the
          // human-presentable name, so any flavor of the same type matches.
          if (((DataFlavor)flavors.get(flavorIndex)).equals(dataFlavor))
          {
            isDataFlavorSupported = true;
            break;
          }
        }
      }
      return isDataFlavorSupported;
    }

    public Object getTransferData(DataFlavor dataFlavor)
            throws UnsupportedFlavorException, IOException
    {
      if (dataFlavor != null)
      {
        int flavorCount =
                flavors.size();
        for (int flavorIndex = 0; flavorIndex < flavorCount; flavorIndex++)
        {
          if (((DataFlavor)flavors.get(flavorIndex)).equals(dataFlavor))
          {
            // The matched entry is read as a DataFlavorImpl, and its object is returned as stored,
            // with no conversion to the requested representation.
            return ((DataFlavorImpl)flavors.get(flavorIndex)).getTransferData();
          }
        }
      }
      // Reached for a null or unmatched flavor.
      throw new UnsupportedFlavorException(dataFlavor);
    }
  }

  /**
   * DataFlavor subclass that carries the exported object, so the flavor list also serves as the
   * data store.
   */
  final static class DataFlavorImpl
          extends DataFlavor
  {
    private final Object data;

    public DataFlavorImpl(String mimeType, String humanName, Object data)
    {
      super(mimeType, humanName);
      this.data = data;
    }

    public Object getTransferData()
    {
      return data;
    }
  }

}
