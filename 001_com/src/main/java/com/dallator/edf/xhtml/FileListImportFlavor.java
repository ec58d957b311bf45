/*
 * Turns a transferred list of files into an XHTML document containing one img element per file,
 * then marks the body's contents as the range to import. createDocument must run before
 * determineRanges, because determineRanges reads the document that createDocument stores in the
 * ImportResult; both return true only to signal failure.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FileListImportFlavor extends ImportFlavor {

    public FileListImportFlavor(String id) {
        super(id, DataFlavor.javaFileListFlavor.getMimeType(), "Image File List",
              "Inserts the contents of the clipboard into your document a several bitmaps."
              );
        addDataFlavor(DataFlavor.javaFileListFlavor);
    }

    protected boolean createDocument(ImportParam param, ImportResult result) {
        try {
            Object data = result.getTransferData();
            // Non-list data or a null param leaves the result without a document, yet still
            // returns false.
            if (data instanceof java.util.List && param != null) {
                java.util.List list = (java.util.List)data;
                try {
                    XMLContainer container = buildImageContainer(list);
                    result.setDocument(container.getDocument());
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
            return false;
        } catch (Throwable t) {
            // Only failures outside the build, such as fetching the transfer data, reach here and
            // report failure.
            t.printStackTrace();
            return true;
        }
    }

    protected boolean determineRanges(ImportParam param, ImportResult result) {
        Node body = XHTMLToolkit.getBody(result.getDocument());
        if (body != null) {
            // A single range spans every body child, which is every generated img element.
            BoundaryContainer range = BoundaryContainer.fromNodeContents(body);
            result.setRanges( new BoundaryContainer[]{range});
            return false;
        } else {
            return true;
        }
    }

    private XMLContainer buildImageContainer(List data) {
        XMLContainer container = new XMLContainer();
        if (data != null) {
            PSVIDocumentImplExt doc = XMLEditorKit.createNewDocument(null, "html", null);
            container.setDocumentType(1);
            container.setDocument(doc);
            Element root = doc.getDocumentElement();
            Element body = doc.createElement("body");
            root.appendChild(body);
            Iterator it = data.iterator();
            while (it.hasNext()) {
                try {
                    // A non-File entry throws ClassCastException, which is logged and skipped, so
                    // the remaining files still produce images.
                    File currentFile = (File)it.next();
                    Element image = doc.createElement("img");
                    // The src attribute holds the file's URL; for example, the file /tmp/a.png
                    // gives "file:/tmp/a.png".
                    image.setAttribute("src", currentFile.toURI().toURL().toString());
                    body.appendChild(image);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // With null data the container has no document, so callers receive an empty container.
        return container;
    }

}
