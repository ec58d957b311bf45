/*
 * Runs a configured JavaScript paste handler over clipboard content and parses the HTML it returns
 * back into a DOM document. filterImportDocument skips this when the import parameters mark the
 * paste as a document import. Otherwise runPasteScript serializes the current result document to
 * markup and hands it, with the ONPASTE script and the MIME type, to the editor's JavaScript
 * bridge. It then waits for the reply and loads it as XHTML. If a caught exception occurs on the
 * way, the unchanged input document is returned.
 */
package com.dallator.eong.html;

import com.dallator.edf.transfer.ImportFilter;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.eong.Editor;
import com.dallator.util.text.XMLLoader;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ClipboardImportFilter implements ImportFilter 
{
  /**
   * Supplies the editor configuration, the JavaScript manager and the script object name used on
   * every paste.
   */
  private Editor editor;

  public ClipboardImportFilter(Editor inEditor)
  {
    super();
    editor = inEditor;
  }

  public boolean filterImportDocument(ImportParam inParam, ImportResult inResult)
  {
    boolean isDocumentImport = false;
    // A missing properties map or a missing key counts as not a document import.
    // Boolean.parseBoolean yields true only for the text "true" in any letter case, so values such
    // as "yes" or "1" still run the script.
    if(inParam.getProperties() != null && inParam.getProperties().containsKey("document-import"))
    {
      isDocumentImport = Boolean.parseBoolean(inParam.getProperties().get("document-import").toString());
    }
    if(!isDocumentImport)
    {
      inResult.setDocument(runPasteScript(inResult.getDocument(),inResult.getDataFlavor().getMimeType()));  
    }
    // Returns false on both paths, whether or not the result document was replaced.
    return false;
  }
  
  private Document runPasteScript(Document inDocument, String inMimeType)
  {
    XMLSerializer serializer = new XMLSerializer();
    serializer.setEncoding(inDocument.getInputEncoding());
    serializer.setXMLDeclaration(false);
    serializer.setPrettyPrint(false);
    // With no declaration, no pretty printing and an empty line separator, the serializer adds no
    // line breaks or header of its own.
    serializer.setLineSeparator("");
    
    String source = serializer.serialize(inDocument);
    // Backslashes are doubled before quotes are escaped; in the other order the backslash just
    // added before each quote would be doubled too. Example: a'b\c becomes a\'b\\c.
    source = source.replace("\\", "\\\\");
    source = source.replace("'", "\\'");
    
    String script = editor.getEditorConfiguration().getProperty("ONPASTE");
    
    Object[] args = new Object[]
    {
      script, source, inMimeType 
    };
    
    @SuppressWarnings("rawtypes")
    Future result = editor.getJavaScriptManager().call(editor.getJSObjectName() + ".callEventHandler", args);
    
    try
    {
      // get() blocks the calling thread until the script call completes; the reply is cast to
      // String and parsed as XHTML.
      String html = (String)result.get();
      XMLLoader loader = new XMLLoader();
      loader.setXHTML(true);
      XMLSource source2 = loader.load(new InputSource(new StringReader(html)));
      XMLProcessor processor = new XMLProcessor();
      try
      {
        XMLContainer xmlContainer = processor.process(source2);
        Document document = xmlContainer.getDocument();
        return document;
      } 
      catch (IOException e)
      {
        e.printStackTrace();
      }
      catch (SAXException e)
      {
        e.printStackTrace();
      }
      catch (TransformerException e)
      {
        e.printStackTrace();
      }
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    catch (ExecutionException e)
    {
      e.printStackTrace();
    } catch (IOException e)
    {
      e.printStackTrace();
    }
    // Reached only after one of the caught failures, so the paste falls back to the document as it
    // arrived.
    return inDocument;
  }
}
