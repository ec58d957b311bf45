package com.dallator.edf.transfer;

import com.dallator.edf.tables.TableDimensionConversion;

/**
 * The table import filter performs import of table definitions to the current document.
 *
 *
 */
public class TableImportFilter implements ImportFilter {

    /*
     * (non-Javadoc)
     * @see com.dallator.edf.transfer.ImportFilter#filterImportDocument(com.dallator.edf.transfer.ImportParam, com.dallator.edf.transfer.ImportResult)
     */
    public boolean filterImportDocument(ImportParam param, ImportResult result) {
        TableDimensionConversion conv = new TableDimensionConversion(param.getComponent().getEditorKit());
        conv.setDocument(result.getDocument());
        conv.performEditOperation();
        // Never stops the import, so later filters still run.
        return false;
    }
}
