/*
 * Describes one importable format as an ordered list of data flavors and an ordered list of import
 * filters. transformTransferData takes the first registered flavor the transferable supports and
 * reads its data into an ImportResult. It then runs a fixed pipeline on that result:
 * createDocument, configureStyledDocument, every filter in list order, and finally
 * determineRanges. Any step that returns true aborts the import and makes it return null.
 * Subclasses must supply createDocument and determineRanges, and may override the styled-document
 * and per-filter hooks.
 */
package com.dallator.edf.transfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

public abstract class ImportFlavor {
    private String id;
    private String mimeType;
    private String humanPresentableName;
    private String description;
    /**
     * Order is preference order for transformTransferData; the add and insert methods reject
     * flavors already present by DataFlavor.equals.
     */
    private ArrayList dataFlavors = new ArrayList();
    /**
     * Order is the order filters run in; addImportFilter does not check for duplicates, so a
     * filter added twice runs twice, while the insert methods refuse one already present.
     */
    private ArrayList importFilters = new ArrayList();

    public ImportFlavor(String id, String mimeType, String humanPresentableName, String description) {
      this.id = id;
      this.mimeType = mimeType;
      this.humanPresentableName = humanPresentableName;
      this.description = description;
    }

    public final String getId() {
      return id;
    }

    public String getMimeType() {
      return mimeType;
    }

    public void setHumanPresentableName(String humanPresentableName) {
      this.humanPresentableName = humanPresentableName;
    }

    public String getHumanPresentableName() {
      return humanPresentableName;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }

    /**
     * Parses the MIME string into a flavor and returns it, or returns null when the string is
     * null, the flavor is already registered, or parsing throws anything (the stack trace is
     * printed). Adding the same string twice therefore returns the flavor the first time and null
     * the second.
     */
    public DataFlavor addDataFlavor(String mimeType) {
        DataFlavor flavor;
        if (mimeType != null) {
            try {
                flavor = new DataFlavor(mimeType);
                if (dataFlavors.contains(flavor)) {
                    flavor = null;
                } else {
                    dataFlavors.add(flavor);
                }
            } catch (Throwable th) {
                flavor = null;
                th.printStackTrace();
            }
        } else {
            flavor = null;
        }
        return flavor;
    }

    /**
     * Null and duplicate flavors are ignored silently, with no return value to tell the caller.
     */
    public void addDataFlavor(DataFlavor flavor) {
        if (flavor != null && !dataFlavors.contains(flavor)) {
            dataFlavors.add(flavor);
        }
    }

    public void removeDataFlavor(DataFlavor flavor) {
        if (flavor != null) {
            dataFlavors.remove(flavor);
        }
    }

    /**
     * Returns false when either argument is null, the anchor is not registered, or flavorToInsert
     * is already present. Example: with [A, B], inserting C before B finds index 1 and gives [A,
     * C, B].
     */
    public boolean insertDataFlavorBefore(DataFlavor flavorToInsert, DataFlavor alreadyInsertedFlavor) {
        if (flavorToInsert != null && alreadyInsertedFlavor != null) {
            int index = dataFlavors.indexOf(alreadyInsertedFlavor);
            if (index != -1) {
                if (!dataFlavors.contains(flavorToInsert)) {
                    dataFlavors.add(index, flavorToInsert);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same rules as insertDataFlavorBefore but inserts at index + 1. With [A, B], inserting C
     * after A gives [A, C, B].
     */
    public boolean insertDataFlavorAfter(DataFlavor flavorToInsert, DataFlavor alreadyInsertedFlavor) {
        if (flavorToInsert != null && alreadyInsertedFlavor != null) {
            int index = dataFlavors.indexOf(alreadyInsertedFlavor);
            if (index != -1) {
                if (!dataFlavors.contains(flavorToInsert)) {
                    dataFlavors.add(index + 1, flavorToInsert);
                    return true;
                }
            }
        }
        return false;
    }

    public int getDataFlavorCount() {
        return dataFlavors.size();
    }

    /**
     * Out-of-range indexes throw from ArrayList.get.
     */
    public DataFlavor getDataFlavor(int index) {
        return (DataFlavor) (dataFlavors.get(index));
    }

    public void addImportFilter(ImportFilter filter) {
        if (filter != null) {
            importFilters.add(filter);
        }
    }

    public void removeImportFilter(ImportFilter filter) {
        if (filter != null) {
            importFilters.remove(filter);
        }
    }

    /**
     * Same index rules as insertDataFlavorBefore, applied to the filter list.
     */
    public boolean insertImportFilterBefore(ImportFilter filterToInsert, ImportFilter alreadyInsertedFilter) {
        if (filterToInsert != null && alreadyInsertedFilter != null) {
            int index = importFilters.indexOf(alreadyInsertedFilter);
            if (index != -1) {
                if (!importFilters.contains(filterToInsert)) {
                    importFilters.add(index, filterToInsert);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean insertImportFilterAfter(ImportFilter filterToInsert, ImportFilter alreadyInsertedFilter) {
        if (filterToInsert != null && alreadyInsertedFilter != null) {
            int index = importFilters.indexOf(alreadyInsertedFilter);
            if (index != -1) {
                if (!importFilters.contains(filterToInsert)) {
                    importFilters.add(index + 1, filterToInsert);
                    return true;
                }
            }
        }
        return false;
    }

    public int getImportFilterCount() {
        return importFilters.size();
    }

    public ImportFilter getImportFilter(int index) {
        return (ImportFilter) (importFilters.get(index));
    }

    /**
     * Matches by DataFlavor.equals against each registered flavor; a null flavor is never
     * importable.
     */
    public boolean canImport(DataFlavor flavor) {
        if (flavor != null) {
            int count = dataFlavors.size();
            for (int n = 0; n < count; n++) {
                if (flavor.equals((DataFlavor) (dataFlavors.get(n)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as the transferable supports any one registered flavor.
     */
    public boolean canImport(Transferable transferable) {
        if (transferable != null) {
            int count = dataFlavors.size();
            for (int n = 0; n < count; n++) {
                if (transferable.isDataFlavorSupported((DataFlavor) (dataFlavors.get(n)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns an empty ImportResult, with no flavor set, when there is no transferable or no
     * registered flavor is supported. Returns null when any pipeline step asks to abort. param
     * must not be null.
     */
    public ImportResult transformTransferData(ImportParam param) {
        ImportResult result = new ImportResult();
        Transferable transferable = param.getTransferable();
        if (transferable == null) {
            return result;
        }
        int count = dataFlavors.size();
        for (int n = 0; n < count; n++) {
            DataFlavor flavor = (DataFlavor) (dataFlavors.get(n));
            // Only the first supported flavor is used; if a later step aborts, the remaining
            // flavors are not tried.
            if (transferable.isDataFlavorSupported(flavor)) {
                try {
                    Object transferData = transferable.getTransferData(flavor);
                    // These fields are filled before createDocument so that subclasses can read
                    // the transfer data from the result.
                    result.setImportFlavor(this);
                    result.setDataFlavor(flavor);
                    result.setTransferData(transferData);

                    if (createDocument(param, result)) {
                        return null;
                    }

                    if (configureStyledDocument(param, result)) {
                        return null;
                    }

                    if (applyImportFilters(param, result)) {
                        return null;
                    }

                    // determineRanges alone decides between returning the filled result and
                    // returning null.
                    if (determineRanges(param, result)) {
                        return null;
                    } else {
                        return result;
                    }
                } catch (IOException iox) {
                    // Checked transfer exceptions are rethrown unchecked rather than turned into a
                    // null result.
                    throw new RuntimeException(iox);
                } catch (UnsupportedFlavorException uex) {
                    throw new RuntimeException(uex);
                }
            }
        }
        return result;
    }

    /**
     * Must build the document from result's transfer data; returning true aborts the import.
     */
    protected abstract boolean createDocument(ImportParam param, ImportResult result);

    /**
     * Default hook does nothing and lets the pipeline continue.
     */
    protected boolean configureStyledDocument(ImportParam param, ImportResult result) {
        return false;
    }

    /**
     * Stops at the first filter that returns true, so later filters do not run.
     */
    private boolean applyImportFilters(ImportParam param, ImportResult result) {
        int count = importFilters.size();
        for (int n = 0; n < count; n++) {
            if (applyImportFilter((ImportFilter) (importFilters.get(n)), param, result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook around each filter call; it receives the same param and result the pipeline passes
     * along.
     */
    protected boolean applyImportFilter(ImportFilter filter, ImportParam param, ImportResult result) {
        return filter.filterImportDocument(param, result);
    }

    /**
     * Last pipeline step; returning true discards the result and makes transformTransferData
     * return null.
     */
    protected abstract boolean determineRanges(ImportParam param, ImportResult result);
}
