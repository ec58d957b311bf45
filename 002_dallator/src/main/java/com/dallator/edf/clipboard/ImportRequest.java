/*
 * Mutable input for one paste: the target document view, the Transferable to read and a properties
 * map. FlavorHandler.transfer uses only the transferable.
 */
package com.dallator.edf.clipboard;

import com.dallator.editor.XMLDocumentView;

import java.awt.datatransfer.Transferable;
import java.util.Map;

public class ImportRequest {

  private XMLDocumentView project;
  private Transferable transferable;
  private Map properties;

  public ImportRequest() {
  }


  public void setProject(XMLDocumentView project) {
    this.project = project;
  }
  public XMLDocumentView getProject() {
    return project;
  }

  public void setTransferable(Transferable transferable) {
    this.transferable = transferable;
  }
  public Transferable getTransferable() {
    return transferable;
  }

  public void setProperties(Map properties) {
    this.properties = properties;
  }
  public Map getProperties() {
    return properties;
  }

  /**
   * Resets every field to null for reuse; transfer on a cleared request returns an empty
   * PasteContext.
   */
  public void clear() {
    project = null;
    transferable = null;
    properties = null;
  }

}
