package com.dallator.edf.xhtml;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.clipboard.FlavorHandler;
import com.dallator.edf.clipboard.ImportRequest;
import com.dallator.edf.clipboard.PasteContext;
import com.dallator.util.dom.CaretRange;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.load.XhtmlUtils;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An action handler for handling explicitly dropped image file lists.
 */
public class ImageFileListPasteAction extends FlavorHandler {

  /**
   * Handles data in the Java file-list flavor.
   */
  public ImageFileListPasteAction(String p_flavorTypeName) {
    super(p_flavorTypeName,
    DataFlavor.javaFileListFlavor.getMimeType(), // MIME type
    "Image File List", // Human-readable type name
    "Inserts the contents of the clipboard into your document a several bitmaps.");
    addDataFlavor(DataFlavor.javaFileListFlavor);
  }

  /**
   * Pasted content consists of a list of potentially dropped files. This
   * method replaces the data with an HTML document referencing the files
   * as images.
   * 
   * @param p_request object encapsulating the original requested
   *            paste action
   * @param p_context object encapsulating the data being pasted
   * @return <code>false</code>, or <code>true</code> if an error occurred
   */
  @Override
  protected boolean pasteFileList(ImportRequest p_request, PasteContext p_context) {
    // The list is replaced by a generated HTML document. Returns true only if reading the context
    // fails; an error while building the document is printed and false is still returned.
    try {
      Object dropData = p_context.getData();
      if ((dropData instanceof List) && p_request != null) {
        List fileList = (List)dropData;
        try {
          p_context.setData(buildImageDocument(fileList).getDocument());
        } catch (Throwable TODO) { TODO.printStackTrace(); }
      }
      return false;
    } catch (Throwable TODO) { TODO.printStackTrace(); return true; }
  }

  /**
   * Sets the pasted ranges to the body element of the pasted document.
   * 
   * @param p_request object encapsulating the original requested
   *            paste action
   * @param p_context object encapsulating the data being pasted
   * @return <code>false</code> if a body element was found, otherwise <code>true</code>
   */
  @Override
  protected boolean pasteFileListNode(ImportRequest p_request, PasteContext p_context) {
    // Selects the whole body of the generated document as the pasted range.
    Node newNodes = XhtmlUtils.getBodyElement(p_context.getDocument());
    if (newNodes != null) {
      p_context.setRanges(new CaretRange[] {CaretRange.fromNode(newNodes)});
      return false; // Done
    }
    return true;
  }

  /**
   * Creates an HTML document containing an img element for each file.
   * 
   * @param p_list the list of files
   */
  private ProcessingResult buildImageDocument(List p_list) {
    // If the list is null, the result is returned with no document.
    ProcessingResult result = new ProcessingResult();
    if (p_list != null) {
      PSVIDocumentImplExt xmldoc = XMLEditorKit.createNewDocument(null, "html", null);
      result.setDocumentType(1);
      result.setDocument(xmldoc);
      // Create the initial container
      Element container = xmldoc.getDocumentElement();
      Element body = xmldoc.createElement("body");
      container.appendChild(body);
      Iterator iter = p_list.iterator();
      while (iter.hasNext()) {
        try {
          // Each file becomes an img whose src is its file URL. An entry that is not a File, or
          // whose URL cannot be formed, is printed and skipped.
          File file = (File)iter.next();
          Element node = xmldoc.createElement("img");
          node.setAttribute("src", file.toURI().toURL().toString());
          body.appendChild(node);
        } catch (Exception p_ex) {
          p_ex.printStackTrace();
        }
      }
    }
    return result;
  }
}
