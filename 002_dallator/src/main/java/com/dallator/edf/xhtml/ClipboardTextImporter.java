/*
 * Accepts plain text in many clipboard forms and reads it into a String with a ClipboardConverter.
 * It turns the text into an HTML document with TextToHtmlConverter and stores that in the paste
 * context. After the insert, the selection spans the whole body content, from the start of its
 * first child to the end of its last child. Hooks return false on success and true on failure.
 */
package com.dallator.edf.xhtml;

import com.dallator.editor.TextToHtmlConverter;
import com.dallator.edf.clipboard.FlavorHandler;
import com.dallator.edf.clipboard.ImportRequest;
import com.dallator.edf.clipboard.PasteContext;
import com.dallator.util.awt.ClipboardConverter;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.xml.load.XhtmlUtils;

import java.awt.datatransfer.DataFlavor;

import org.w3c.dom.Node;

public class ClipboardTextImporter
    extends FlavorHandler
{
  private TextToHtmlConverter plainTextConverter = new TextToHtmlConverter();
  private ClipboardConverter clipboardConverter;

  public ClipboardTextImporter(String name, String format)
  {
    // Besides text/plain, the text is accepted as a String, Reader, char array, CharBuffer, UTF-8
    // stream, byte array or ByteBuffer, and as a serialized or JVM-local String object.
    super(name, "text/plain", format, "Inserts the contents of the clipboard into your document as unformatted text.");
    addMimeType("text/plain; class=java.lang.String");
    addMimeType("text/plain; class=java.io.Reader");
    addMimeType("text/plain; class=\"[C\"");
    addMimeType("text/plain; class=java.nio.CharBuffer");
    addMimeType("text/plain; class=java.io.InputStream; charset=UTF-8");
    addMimeType("text/plain; class=\"[B\"; charset=UTF-8");
    addMimeType("text/plain; class=java.nio.ByteBuffer; charset=UTF-8");
    addMimeType("application/x-java-serialized-object; class=java.lang.String");
    addMimeType("application/x-java-jvm-local-objectref; class=java.lang.String");
  }

  @Override
  protected boolean insertData(ImportRequest ctx, PasteContext pctx)
  {
    try
    {
      if (ctx != null)
      {
        // A null text, or a null request, leaves the context data unchanged and returns false; any
        // throwable returns true.
        String text = extractText(pctx.getData(), pctx.getFlavor());

        if (text != null)
        {
          pctx.setData(plainTextConverter.convertToDocument(text));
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
  protected boolean selectImportedNode(ImportRequest ctx, PasteContext pctx)
  {
    Node paste = XhtmlUtils.getBodyElement(pctx.getDocument());
    Node first = paste != null ? paste.getFirstChild() : null;
    Node last = paste != null ? paste.getLastChild() : null;
    // Both are null only when the body is missing or empty, and in that case no selection is made
    // and true is returned.
    if (first != null && last != null)
    {
      CaretRange range = new CaretRange();

      range.setStart(first, 0);
      // Ending at the node length of the last child puts the caret after all its content, whether
      // it is a text node or an element.
      range.setEnd(last, BoundaryPoint.nodeLength(last));

      pctx.setRanges(new CaretRange[]{range});
      return false;
    }
    else
    {
      return true;
    }
  }

  protected String extractText(Object data, DataFlavor flavor)
  {
    // Created on first use and then reused for every later paste through this handler.
    if (clipboardConverter == null)
    {
      clipboardConverter = new ClipboardConverter();
    }

    return clipboardConverter.readText(data, flavor);
  }
}
