package com.dallator.edf.clipboard;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.format.ElementRegistry;
import com.dallator.edf.format.FormatRuleCleanup;

import java.awt.datatransfer.DataFlavor;

/**
 * A filter that adapts any foreign format to fit the currently edited document.
 * The filter is using a set of conditional format rules to execute on a node
 * set.
 * @see ElementRegistry
 */
public class FormatHandler implements Action2 {

  private ElementRegistry format;

  /**
   * Defines the format rules to execute after importing a foreign flavor.
   * @param format The format to rules to use when transforming the document. If
   *      set to <code>null</code> no format rules will be execute.
   * @see ElementRegistry
   */
  public void setFormat(ElementRegistry format) {
    this.format = format;
  }

  /**
   * @return Returns the format rules executed when transforming the document or
   *      <code>null</code> if no format rules are set.
   */
  public ElementRegistry getFormat() {
    return format;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean apply(ImportRequest command, PasteContext context) {
    if (format != null) {
      PasteContext pasteData = context;
      DataFlavor flavor = pasteData.getFlavor();
      // text/ro-html content is not transformed
      if (!(flavor.getMimeType().startsWith("text/ro-html"))) {
        XMLEditorKit kit = command.getEditor().getEditorKit();
        FormatRuleCleanup cleaner = new FormatRuleCleanup(kit);
        cleaner.setNode(kit.getDocumentRoot(pasteData.getDocument()));
        cleaner.setRules(format);
        // Runs silently and joins fragments over the whole pasted document root.
        cleaner.setSilent(true);
        cleaner.setJoinFragments(true);
        cleaner.doEdit();
      }
    }
    return false;
  }
}
