/*
 * Import filter that renames the elements of an imported document with the default name
 * conversions (i, b and s to em, strong and strike). Only documents of type PSVIDocumentImplExt
 * are converted; any other document is left unchanged.
 */
package com.dallator.edf;

import com.dallator.edf.transfer.ImportFilter;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NodeNameConversionFilter implements ImportFilter {

  /**
   * Filter Method.
   * Renames the elements of the imported document using the default node name conversions.
   * @see com.dallator.edf.transfer.ImportFilter#filterImportDocument(com.dallator.edf.transfer.ImportParam, com.dallator.edf.transfer.ImportResult)
   */
  public boolean filterImportDocument(ImportParam importParam, ImportResult importResult) {
    Document doc = importResult.getDocument();
    if (doc instanceof PSVIDocumentImplExt) {
      Element documentElement = ((PSVIDocumentImplExt) doc).getDocumentElement();
      // A new conversion with only the defaults is built for each call, so entries added elsewhere
      // do not apply here.
      NodeNameConversion nameConv = new NodeNameConversion();
      nameConv.convert(documentElement);
    }
    return false;
  }

}
