/*
 * Contract for a component that holds an ordered set of ImportFlavors and imports data described
 * by an ImportParam, giving null on failure.
 */
package com.dallator.edf.transfer;

import java.awt.datatransfer.DataFlavor;

public interface ImportHandler {
    public void addImportFlavor(ImportFlavor handler);

    public void removeImportFlavor(ImportFlavor handler);

    public int getImportFlavorCount();

    public ImportFlavor getImportFlavor(int index);

    public boolean canImport(DataFlavor flavor);

    /**
     * @param param
     * @return import result if successful or <code>null</code>.
     */
    public ImportResult importData(ImportParam param);
}
