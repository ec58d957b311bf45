/*
 * Hook applied to an import request and its result, for example rule-based cleanup.
 */
package com.dallator.edf.transfer;

public interface ImportFilter
{
  public boolean filterImportDocument(ImportParam importParam, ImportResult importResult);
}
