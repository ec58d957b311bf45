/*
 * Turns an AWT image taken from the clipboard into a small HTML document whose body holds one img
 * element, with the picture embedded as a PNG data URL. insertData swaps the paste context's data
 * for that document. selectImportedNode then reads the document back from the context and selects
 * its body element. Both hooks return false on success and true on failure. A failure inside the
 * image conversion itself is only printed, so insertData still returns false and leaves the data
 * unchanged.
 */
package com.dallator.edf.xhtml;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.clipboard.FlavorHandler;
import com.dallator.edf.clipboard.ImportRequest;
import com.dallator.edf.clipboard.PasteContext;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.load.XhtmlUtils;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ClipboardImageImporter
  extends FlavorHandler
{
  /**
   * Registers the standard image flavor both by its MIME type and as a flavor object, so only
   * java.awt.Image clipboard content reaches this handler.
   */
  public ClipboardImageImporter(String name)
  {
    super(name, DataFlavor.imageFlavor.getMimeType(), "Image", "Inserts the contents of the clipboard into your document as a bitmap.");
    addFlavor(DataFlavor.imageFlavor);
  }

  @Override
  protected boolean insertData(ImportRequest ctx, PasteContext pctx)
  {
    try
    {
      Object data = pctx.getData();
      // Non-image data or a null request leaves the context data as it was and still returns
      // false.
      if (data instanceof Image)
      {
        if (ctx != null)
        {
          try
          {
            Image image = (Image)data;
            pctx.setData(toContent(image).getDocument());
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      return true;
    }
    return false;
  }

  @Override
  protected boolean selectImportedNode(ImportRequest ctx,
                                       PasteContext pctx)
  {
    // Selects the whole body node as one range; returns true when the built document has no body.
    Node paste = XhtmlUtils.getBodyElement(pctx.getDocument());
    if (paste != null)
    {
      pctx.setRanges(new CaretRange[] {CaretRange.forNode(paste)});
      return false;
    }
    return true;
  }

  private ProcessingResult toContent(Image image)
  {
    ProcessingResult result = new ProcessingResult();
    if (image != null)
    {
      // getWidth(null) and getHeight(null) return -1 while the size is unknown; fillImageDocument
      // then omits the matching attribute.
      result = fillImageDocument(result, UrlUtil.toDataUrl(encodePng(image), "image/png"), image.getWidth(null), image.getHeight(null));
    }
    return(result);
  }

  private byte[] encodePng(Image image)
  {
    // TYPE_INT_RGB has no alpha channel, and a new buffer starts as all-zero pixels, so
    // transparent areas come out black in the PNG.
    BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = bi.createGraphics();
    g2d.drawImage(image, 0, 0, image.getWidth(null), image.getHeight(null), null);
    g2d.dispose();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try
    {
      ImageIO.write(bi, "png", os);
      return os.toByteArray();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  private ProcessingResult fillImageDocument(ProcessingResult result, String src, int width, int height)
  {
    // The document type value and the document are stored on the result that toContent returns to
    // insertData.
    PSVIDocumentImplExt document = XMLEditorKit.createNewDocument(null, "html", null);
    result.setDocumentType(1);
    result.setDocument(document);

    Element root = document.getDocumentElement();

    // Newline text nodes before and after the body only format the serialized markup.
    root.appendChild(document.createTextNode("\n"));

    Element body = document.createElement("body");
    root.appendChild(body);

    Element img = document.createElement("img");
    if (src != null && src.length() > 0)
    {
      img.setAttribute("src", src);
    }

    // A 200 by 100 image yields width="200" height="100"; non-positive sizes leave the attributes
    // out.
    if (width > 0)
    {
      img.setAttribute("width", "" + width);
    }
    if (height > 0)
    {
      img.setAttribute("height", "" + height);
    }
    // alt is always set, and always empty.
    img.setAttribute("alt", "");
    body.appendChild(img);

    root.appendChild(document.createTextNode("\n"));

    return(result);
  }
}
