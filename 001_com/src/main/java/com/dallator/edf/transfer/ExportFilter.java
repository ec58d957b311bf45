/*
 * Package-private hook that receives an export request together with its result.
 */
package com.dallator.edf.transfer;

interface ExportFilter
{
  public boolean filterExportDocument(ExportParam exportParam, ExportResult exportResult);
}
