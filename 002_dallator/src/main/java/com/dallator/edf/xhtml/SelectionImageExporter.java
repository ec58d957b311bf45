/*
 * For each caret range in order, walks the range's nodes to the first HTML image element and looks
 * up the rendered box for it. If that box shows a buffered bitmap, the bitmap is returned as the
 * export data, so the first range that yields an image wins. GIF bitmaps are decoded again with
 * ImageIO from their raw bytes, which are reached by reflection on the AWT image. Any throwable,
 * or no image found, gives null.
 */
package com.dallator.edf.xhtml;

import com.dallator.editor.XMLDocumentView;
import com.dallator.edf.clipboard.ExportAction;
import com.dallator.edf.clipboard.ExportContext;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.NodeWalker2;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.raster.BufferedLoadedImage;
import com.dallator.xml.core.view.css.raster.LoadedImage;
import com.dallator.xml.core.view.css.raster.PaintWrapper;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLImageElement;

/**
 * Provides an image export for the current selection.
 */
public class SelectionImageExporter
    extends ExportAction
{

  private static final String CLASS_SUFFIX = "; class=java.awt.Image";
  private static final String MIME_TYPE = "image/x-java-image";
  /**
   * Resolves to "image/x-java-image; class=java.awt.Image", the form passed to the superclass as
   * the MIME type.
   */
  private static final String MIME_TYPE_WITH_CLASS = MIME_TYPE + CLASS_SUFFIX;

  public SelectionImageExporter(String name)
  {
    super(name, MIME_TYPE_WITH_CLASS, MIME_TYPE, "exports the current selection as an image");
  }

  @Override
  public Object getExportData(ExportContext ctx)
  {
    try
    {
      XMLDocumentView view = ctx.getView();
      CaretRange[] ranges = ctx.getRanges();
      if (ranges != null && ranges.length > 0)
      {
        // Only the first image element in each range is tried; if its box gives no image, the loop
        // moves to the next range rather than continuing the walk.
        for (int i = 0; i < ranges.length; i++)
        {
          NodeWalker2 walker = new NodeWalker2(ranges[i]);
          Node current = walker.firstNode();
          while (current != null && !(current instanceof HTMLImageElement))
          {
            current = walker.nextNode();
          }

          if (current != null)
          {
            Image image = findReplacedImage(current, view);
            if (image != null)
            {
              return image;
            }
          }
        }
      }
      return null;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      return null;
    }
  }

  private Image findReplacedImage(Node node, XMLDocumentView view)
  {
    // The chain must hold at every step: a box exists, it is a replaced element, and the replaced
    // element is an image. Otherwise null is returned.
    BoxView box = view.getViewRoot().getNodeMap().getBoxForNode(node, 1);
    if (box != null && box.isReplacedElement())
    {
      ReplacedElement replaced = box.getReplacedElement();
      if (replaced instanceof ImageReplacedElement)
      {
        LoadedImage loaded = ((ImageReplacedElement) replaced).getImage();
        // A PaintWrapper is unwrapped one level only; just a BufferedLoadedImage carries an AWT
        // image to return.
        if (loaded instanceof PaintWrapper)
        {
          loaded = ((PaintWrapper)loaded).getWrapped();
        }
        if (loaded instanceof BufferedLoadedImage)
        {
          return(decodeGifImage(((BufferedLoadedImage)loaded).getAwtImage()));
        }
      }
    }
    return(null);
  }

  /**
   * Reads the raw image data behind the AWT image via reflection and,
   * if it is a GIF, decodes it again with ImageIO.
   */
  private Image decodeGifImage(Image image)
  {
    // Reads the private field "source" of the image's runtime class, then "imagedata" of that
    // source object. A missing field or a failed access at either step falls through to return the
    // original image unchanged.
    Field field = null;

    try
    {
      field = image.getClass().getDeclaredField("source");
    }
    catch (SecurityException | NoSuchFieldException e)
    {
    }

    if (field != null)
    {
      field.setAccessible(true);

      Object source = null;
      try
      {
        source = field.get(image);
      }
      catch (IllegalArgumentException | IllegalAccessException e)
      {
      }

      if (source != null)
      {
        field = null;

        try
        {
          field = source.getClass().getDeclaredField("imagedata");
        }
        catch (SecurityException | NoSuchFieldException e)
        {
        }

        if (field != null)
        {
          field.setAccessible(true);

          Object imagedata = null;
          try
          {
            imagedata = field.get(source);
          }
          catch (IllegalArgumentException | IllegalAccessException e)
          {
          }
          
          if (imagedata instanceof byte[])
          {
            byte[] bytes = (byte[])imagedata;
            // The four-byte check on "GIF8" matches both GIF87a and GIF89a headers, and length > 3
            // guarantees those bytes exist; non-GIF data keeps the original image.
            if (bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == '8')
            {
              try
              {
                return(ImageIO.read(new ByteArrayInputStream(bytes)));
              }
              catch (IOException e)
              {
                // On a read error the already-decoded AWT image is returned instead.
                return(image);
              }
            }
          }
        }
      }
    }
    return(image);
  }

}
