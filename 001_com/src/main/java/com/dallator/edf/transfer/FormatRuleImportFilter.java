package com.dallator.edf.transfer;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.FormatRuleCleanup;
import com.dallator.edf.format.FormatRuleList;

/**
 * Applies the format rule cleanup to imported documents, except those whose MIME type starts with
 * text/ro-html.
 */
public class FormatRuleImportFilter
        implements ImportFilter
{
  private FormatRuleList formatRuleList;

  /**
   * Initializes a new instance of the <code>FormatRuleImportFilter</code>
   * class.
   */
  public FormatRuleImportFilter()
  {
  }

  /**
   * Assigns a new format rule list to this import filter.
   *
   * @param formatRuleList The format rule list.
   */
  public void setFormatRuleList(FormatRuleList formatRuleList)
  {
    this.formatRuleList = formatRuleList;
  }

  /**
   * Returns the current format rule list.
   *
   * @return The format rule list.
   */
  public FormatRuleList getFormatRuleList()
  {
    return formatRuleList;
  }

  public boolean filterImportDocument(ImportParam importParam, ImportResult importResult)
  {
    // Requires the import result to carry a data flavor and document, and the param a component.
    if ((formatRuleList != null) &&
            !importResult.getDataFlavor().getMimeType().startsWith("text/ro-html"))
    {
      XMLEditorKit editorKit =
              importParam.getComponent().getEditorKit();
      FormatRuleCleanup ruleCleanup =
              new FormatRuleCleanup(editorKit);
      ruleCleanup.setNode(editorKit.getDocumentRoot(importResult.getDocument()));
      ruleCleanup.setFormatRuleList(formatRuleList);
      // Cleanup also touches read-only nodes and removes interspaces in the imported document.
      ruleCleanup.setIgnoreReadOnly(true);
      ruleCleanup.setDeleteInterspaces(true);
      ruleCleanup.performEditOperation();
    }
    // Always returns false, whatever the cleanup did.
    return false;
  }
}
