package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.dom.DomUtil;
import com.dallator.util.text.XMLSourceLoader;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.load.DocumentLoader2;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/******************************************************************************
 * Die Klasse GuiPool dient fuer das Laden der Beschreibung der XML-Schnitt-
 * stelle aus einer XML-Datei.
 */
public class GuiPool
{
    private Document           document = null;

    public GuiPool()
    {
        super();
    }

    /**
     * Laden der Beschreibung der XML-Schnittstelle aus einer XMl-Datei.
     */
    public void load(String XmlResource) throws ParserConfigurationException, SAXException, IOException
    {
        // A null resource is ignored and leaves the previous document in place.
        if (XmlResource != null)
        {
            try
            {
                XMLSourceLoader          textLoader = new XMLSourceLoader();

                textLoader.setDetectCharset(true);

                // The string serves as the system id of the InputSource, and charset detection is
                // switched on.
                XMLSource                xmlSource = textLoader.loadXml(new InputSource(XmlResource));
                DocumentLoader2          xmlLoader = new DocumentLoader2();

                xmlLoader.setParseMode(1);
                this.document = xmlLoader.process(xmlSource).getDocument();
            }
            catch (Throwable e)
            {
               // Every failure is printed and passed on to the caller; document then keeps its
               // previous value, which is null if nothing has been loaded yet.
               e.printStackTrace();
               if (e instanceof ParserConfigurationException) throw (ParserConfigurationException) e;
               if (e instanceof SAXException) throw (SAXException) e;
               if (e instanceof IOException) throw (IOException) e;
               if (e instanceof RuntimeException) throw (RuntimeException) e;
               if (e instanceof Error) throw (Error) e;
               throw new IOException(e);
            }
        }
    }

    public Document getDocument()
    {
        return this.document;
    }

    /**
     * Sucht im geladenen Dokument nach einem Element "tagname" mit der Id "elementID".
     */
    public Node findElement(String tagname, String elementID)
    {
        if (tagname != null
                && elementID != null && this.document != null)
        {
           // Finds nothing while no document is loaded. Only direct children of the document
           // element are searched; tag name and id are compared case-insensitively, and the first
           // match is returned.
           Node        child = this.document.getDocumentElement().getFirstChild();

           while (child != null)
           {
              if (child.getNodeName().equalsIgnoreCase(tagname)
                  && DomUtil.getAttribute(child, "id", "", true).equalsIgnoreCase(elementID))
              {
                  return child;
              }
              child = child.getNextSibling();
           }
        }
        return null;
    }

}
