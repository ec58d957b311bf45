/*
 * Imports clipboard text as an XHTML document. The constructor registers the text flavors that are
 * accepted and creates a converter from plain text to HTML. createDocument turns the transfer data
 * into a string through a StringLoader that is created on first use, and then stores the converted
 * document on the result. determineRanges then marks one range over everything inside that
 * document's body.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.PlainTextToHTMLTransformer;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.util.awt.StringLoader;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.awt.datatransfer.DataFlavor;

import org.w3c.dom.Node;

public class PlainTextImportFlavor extends ImportFlavor {
    private PlainTextToHTMLTransformer transformer;
    private StringLoader stringLoader;


    public PlainTextImportFlavor(String id, String humanPresentableName) {
        super(id, "text/plain", humanPresentableName, "Inserts the contents of the clipboard into your document as unformatted text.");
        transformer = new PlainTextToHTMLTransformer();

        // Text is accepted as a String, Reader, char array or CharBuffer, and as UTF-8 bytes in
        // stream, array or buffer form. Serialized String objects and JVM-local String objects are
        // accepted too.
        addDataFlavor("text/plain; class=java.lang.String");
        addDataFlavor("text/plain; class=java.io.Reader");
        addDataFlavor("text/plain; class=\"[C\"");
        addDataFlavor("text/plain; class=java.nio.CharBuffer");
        addDataFlavor("text/plain; class=java.io.InputStream; charset=UTF-8");
        addDataFlavor("text/plain; class=\"[B\"; charset=UTF-8");
        addDataFlavor("text/plain; class=java.nio.ByteBuffer; charset=UTF-8");
        addDataFlavor("application/x-java-serialized-object; class=java.lang.String");
        addDataFlavor("application/x-java-jvm-local-objectref; class=java.lang.String");
    }

    protected boolean createDocument(ImportParam param, ImportResult result) {
        try {
            if (param != null) {
                // The param is only checked for null and is not read otherwise. If param is null,
                // or the loader returns null, no document is set and false is still returned. Only
                // a thrown Throwable, errors included, leads to true after its stack trace is
                // printed.
                String s = getStringFromObject(result.getTransferData(), result.getDataFlavor());
                if (s != null) {
                    result.setDocument(transformer.transform(s));
                }
            }
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            return true;
        }
    }

    protected boolean determineRanges(ImportParam param, ImportResult result) {
        // The range runs from offset 0 of the body's first child to the maximum offset of its last
        // child, so it covers all body content. With no body or an empty body, true is returned
        // and no ranges are set.
        Node body = XHTMLToolkit.getBody(result.getDocument());
        if (body != null) {
            Node start = body.getFirstChild();
            Node end = body.getLastChild();

            if (start != null && end != null) {
                BoundaryContainer range = new BoundaryContainer();

                range.setStart(start, 0);
                range.setEnd(end, BoundaryPoint.getMaxOffset(end));
                result.setRanges(new BoundaryContainer[]{range});

                return false;
            }
        }

        return true;
    }


    protected String getStringFromObject(Object o, DataFlavor dataFlavor) {
        // The loader is built once and reused for every later import on this instance.
        if (stringLoader == null) {
            stringLoader = new StringLoader();
        }

        return stringLoader.load(o, dataFlavor);
    }
}
