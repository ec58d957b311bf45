/*
 * Mutable holder for what an export needs: the document view, its DOM Document and the selected
 * caret ranges. TransferableData.createTransferable passes it to each TransferItem.extractData.
 */
package com.dallator.edf.clipboard;

import com.dallator.editor.XMLDocumentView;

import com.dallator.util.dom.CaretRange;

import org.w3c.dom.Document;

public class ExportContext {

  private XMLDocumentView project;
  private Document document;
  private CaretRange[] elements;


  public ExportContext() {
  }

  public void setProject(XMLDocumentView project) {
    this.project = project;
  }
  public XMLDocumentView getProject() {
    return project;
  }

  public void setDocument(Document document) {
    this.document = document;
  }
  public Document getDocument() {
    return document;
  }

  public void setElements(CaretRange[] elements) {
    this.elements = elements;
  }
  public CaretRange[] getElements() {
    return elements;
  }

  /**
   * Nulls all three references so the context can be refilled for another export.
   */
  public void clear() {
    project = null;
    document = null;
    elements = null;
  }

}
