/*
 * Combines a generated PDF, given as sourceBytes, with one or more supplied documents, either by
 * appending their pages or by drawing the pages of one onto the other. The constructor reads the
 * supplied documents, which are byte arrays or URL strings. If there are several, it concatenates
 * them through mergeDocuments into the single overlayReader. configure must be called next,
 * because merge and overlay read the source bytes, configuration and pageOptions that it sets.
 * merge places the two documents one after the other with their outlines combined, and overlay
 * stamps the longer document and lays the other's pages over or under it. Both return sourceBytes
 * unchanged when overlayReader is null.
 */
package com.dallator.pdfreactor.render;

import com.dallator.lowagie.text.DocWriter;
import com.dallator.lowagie.text.Document;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfCopy;
import com.dallator.lowagie.text.pdf.PdfImportedPage;
import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.lowagie.text.pdf.PdfSmartCopy;
import com.dallator.lowagie.text.pdf.PdfStamper;
import com.dallator.lowagie.text.pdf.SimpleBookmark;
import com.dallator.pdfreactor.license.LicensedPDFreactor;
import com.dallator.util.Log;
import com.dallator.util.StreamUtils;
import com.dallator.xml.core.model.style.ComputedStyleView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PdfPageAssembler
{

    private ComputedStyleView sourceModel;
    private RenderConfiguration sourceConfig;
    private byte[] sourceBytes;
    /**
     * In merge, 2 puts the generated document first and any other value puts the supplied document
     * first. In overlay, 3 draws the imported pages on the over-content layer and any other value
     * draws them on the under-content layer.
     */
    private int mergeMode = 0;
    /**
     * In overlay, 0 imports pages one to one and any positive value reuses pages of the shorter
     * document. A value of 2 keeps cycling through them to the end, and other positive values hold
     * the last page.
     */
    private int repeatMode = 0;
    private PdfReader overlayReader;
    /**
     * Set by the last merge call, as the sum of both page counts, or by overlay, as the page count
     * of the stamped document; it is 0 before either runs.
     */
    private int outputPageCount = 0;
    private Log log;
    /**
     * Page box used to size the pages that overlay inserts.
     */
    private final String boxType = "trim";
    private LicensedPDFreactor pageOptions = null;

    public PdfPageAssembler(Object[] mergeDocuments, Log aLog)
    {
        this.log = aLog;
        // Null when reading throws an IOException, which is logged; merge and overlay then return
        // sourceBytes untouched.
        overlayReader = openReader(mergeDocuments, log);
    }

    public void configure(ComputedStyleView sourceModel, RenderConfiguration sourceConfig, LicensedPDFreactor pageOptions, byte[] sourceBytes, int mergeMode, int repeatMode)
    {
        this.sourceModel = sourceModel;
        this.sourceConfig = sourceConfig;
        this.pageOptions = pageOptions;
        this.sourceBytes = sourceBytes;
        this.mergeMode = mergeMode;
        this.repeatMode = repeatMode;
    }

    public byte[] merge() throws IOException, DocumentException
    {
        if (overlayReader == null)
        {
            return sourceBytes;
        }
        PdfReader readerA = null;
        PdfReader readerB = null;
        if (mergeMode == 2)
        {
            // Generated document first
            readerA = openSourceReader();
            readerB = overlayReader;
        }
        else
        {
            // Merge document first
            readerA = overlayReader;
            readerB = openSourceReader();
        }
        // For example, 3 and 4 pages give 7.
        outputPageCount = readerA.getNumberOfPages() + readerB.getNumberOfPages();
        // Named destinations are resolved to explicit page references so internal links keep
        // working once the pages are copied into a new document.
        readerA.consolidateNamedDestinations();
        readerB.consolidateNamedDestinations();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Document document = new Document();
        PdfCopy writer = createCopy(document, baos);

        // Document info and writer settings are applied before document.open() so they are in
        // place when the output starts.
        DocumentRenderer2.applyDocumentInfo(sourceConfig, sourceModel, pageOptions);
        DocumentRenderer2.applyDocumentSettings(document, writer, sourceConfig, pageOptions, log);

        document.open();
        int numberOfPages1 = readerA.getNumberOfPages();
        int numberOfPages2 = readerB.getNumberOfPages();
        List bookmarkB;
        PdfImportedPage page;
        List bookmarkA = SimpleBookmark.getBookmark(readerA);
        bookmarkB = SimpleBookmark.getBookmark(readerB);
        List bookmark = new ArrayList();
        if (bookmarkA != null)
        {
            bookmark.addAll(bookmarkA);
        }
        if (bookmarkB != null)
        {
            // readerB's outline entries are moved past readerA's pages: with 5 pages in A, an
            // entry for B's page 2 now points to page 7.
            SimpleBookmark.shiftPageNumbers(bookmarkB, numberOfPages1, null);
            bookmark.addAll(bookmarkB);
        }
        // All pages of readerA are imported first, then all of readerB, which matches the outline
        // shift above.
        for (int i = 1; i <= numberOfPages1; i++)
        {
            page = writer.getImportedPage(readerA, i);
            writer.addPage(page);
        }
        for (int i = 1; i <= numberOfPages2; i++)
        {
            page = writer.getImportedPage(readerB, i);
            writer.addPage(page);
        }
        if (!bookmark.isEmpty())
        {
            writer.setOutlines(bookmark);
        }

        readerA.close();
        readerB.close();
        writer.close();
        document.close();
        return baos.toByteArray();
    }

    /**
     * Draws the pages of the shorter document onto the pages of the longer one through a
     * PdfStamper and returns the result as a new byte array.
     */
    public byte[] overlay() throws IOException, DocumentException
    {
        if (overlayReader == null)
        {
            // If no overlay PDF is set return the source PDF itself.
            return sourceBytes;
        }
        PdfReader sourceReader = openSourceReader();
        sourceReader.consolidateNamedDestinations();

        int numberOfSourcePages = sourceReader.getNumberOfPages();
        int numberOfMergePages = overlayReader.getNumberOfPages();

        // Check whether we have to swap source and overlay.
        boolean swapReaders = numberOfSourcePages > numberOfMergePages;

        // readerA is stamped, the pages of readerB are imported onto it
        PdfReader readerA;
        PdfReader readerB;
        if (swapReaders)
        {
            readerA = sourceReader;
            readerB = overlayReader;
            int temp = numberOfSourcePages;
            numberOfSourcePages = numberOfMergePages;
            numberOfMergePages = temp;
            // Swapping which document is stamped would flip the layering, so mergeMode is toggled
            // between 3 and 4 to keep the generated document on the same side as before. The new
            // value is stored in the field.
            if (mergeMode == 3)
            {
                mergeMode = 4;
            }
            else
            {
                mergeMode = 3;
            }
        }
        else
        {
            readerA = overlayReader;
            readerB = sourceReader;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Document document = new Document();
        PdfStamper stamper = new PdfStamper(readerA, baos);

        PdfContentByte output = null;
        PdfImportedPage imagePage = null;

        DocumentRenderer2.applyDocumentInfo(sourceConfig, sourceModel, pageOptions);
        DocumentRenderer2.applyDocumentSettings(document, stamper.getWriter(), sourceConfig, pageOptions, log);

        document.open();

        int outputPageNumber = 1;

        // readerA has at least as many pages as readerB, so this equals numberOfMergePages: with 3
        // and 5 pages it is 5.
        outputPageCount = (numberOfSourcePages >= numberOfMergePages) ? numberOfSourcePages : numberOfMergePages;

        for (int pageNumber = 1; pageNumber < outputPageCount + 1; pageNumber++)
        {
            // outputPageNumber walks readerB's pages and wraps to 1 after its last one. Trace with
            // readerB of 2 pages and readerA of 5: repeatMode 2 imports pages 1, 2, 1, 2, 1. Any
            // other positive value imports 1, 2, 2, 2, 2, because from pageNumber 2 on the last
            // readerB page is held.
            if (repeatMode > 0)
            {
                if (outputPageNumber == numberOfSourcePages + 1)
                {
                    outputPageNumber = 1;
                }

                if (outputPageNumber <= numberOfSourcePages + 1)
                {
                    if (mergeMode == 3)
                    {
                        output = stamper.getOverContent(pageNumber);
                    }
                    else
                    {
                        output = stamper.getUnderContent(pageNumber);
                    }
                    // In evaluation mode, page 2 takes readerB's page at outputPageNumber, ahead
                    // of the hold-last rule.
                    if (pageNumber == 2 && pageOptions.isEvaluation())
                    {
                        imagePage = stamper.getImportedPage(readerB, outputPageNumber);
                    }
                    else if (pageNumber >= numberOfSourcePages && repeatMode != 2)
                    {
                        imagePage = stamper.getImportedPage(readerB, numberOfSourcePages);
                    }
                    else
                    {
                        imagePage = stamper.getImportedPage(readerB, outputPageNumber);
                    }
                }
                else
                {
                    if (mergeMode == 3)
                    {
                        output = stamper.getOverContent(pageNumber);
                    }
                    else
                    {
                        output = stamper.getUnderContent(pageNumber);
                    }
                    if (pageNumber >= numberOfSourcePages && repeatMode != 2)
                    {
                        imagePage = stamper.getImportedPage(readerB, readerB.getNumberOfPages());
                    }
                    else
                    {
                        imagePage = stamper.getImportedPage(readerB, outputPageNumber);
                    }
                }
                // In evaluation mode, when pageNumber modulo readerB's page count is 2, a new page
                // with the trim box of page pageNumber is inserted at position 2. The imported
                // page is drawn there instead of onto the layer picked above.
                if (pageNumber % numberOfSourcePages == 2 && pageOptions.isEvaluation())
                {
                    stamper.insertPage(2, stamper.getReader().getBoxSize(pageNumber, boxType));
                    output = stamper.getOverContent(2);
                    output.addTemplate(imagePage, 0, 0);
                }
                else if (pageNumber > numberOfMergePages)
                {
                    stamper.insertPage(pageNumber, readerB.getBoxSize(pageNumber, boxType));
                    output = stamper.getOverContent(pageNumber);
                    output.addTemplate(imagePage, 0, 0);
                }
                else
                {
                    // Places the imported page unscaled at the origin of the chosen layer.
                    output.addTemplate(imagePage, 0, 0);
                }
            }
            else
            {
                // Without repeat, page n of readerB goes onto page n of readerA. Past readerB's
                // last page, both the target page and the imported page are taken at
                // numberOfSourcePages.
                if (pageNumber < numberOfSourcePages + 1)
                {
                    if (mergeMode == 3)
                    {
                        output = stamper.getOverContent(pageNumber);
                        imagePage = stamper.getImportedPage(readerB, pageNumber);
                    }
                    else
                    {
                        output = stamper.getUnderContent(pageNumber);
                        imagePage = stamper.getImportedPage(readerB, pageNumber);
                    }
                }
                else
                {
                    if (mergeMode == 3)
                    {
                        output = stamper.getOverContent(numberOfSourcePages);
                        imagePage = stamper.getImportedPage(readerB, numberOfSourcePages);
                    }
                    else
                    {
                        output = stamper.getUnderContent(numberOfSourcePages);
                        imagePage = stamper.getImportedPage(readerB, numberOfSourcePages);
                    }
                }
            	// In evaluation mode, a new page 2 sized from the trim box of page 1 receives the
            	// imported page instead of the layer picked above.
            	if (pageNumber == 2 && pageOptions.isEvaluation())
            	{
                    stamper.insertPage(2, stamper.getReader().getBoxSize(pageNumber - 1, boxType));
                    output = stamper.getOverContent(2);
                    output.addTemplate(imagePage, 0, 0);
            	}
            	else
            	{
                    if (pageNumber > numberOfMergePages)
                    {
                        Rectangle boxSize = readerB.getBoxSize(numberOfSourcePages, boxType);
                        if (pageOptions.isEvaluation())
                        {
                            stamper.insertPage(pageNumber + 1, boxSize);
                        }
                        else
                        {
                            stamper.insertPage(pageNumber, boxSize);
                        }
                        if (pageOptions.isEvaluation())
                        {
                            output = stamper.getOverContent(pageNumber + 1);
                        }
                        else
                        {
                            output = stamper.getOverContent(pageNumber);
                        }
                        output.addTemplate(imagePage, 0, 0);
                    }
                    else
                    {
                        output.addTemplate(imagePage, 0, 0);
                    }
	            }
            }
            outputPageNumber++;
        }
        List bookmarkA = SimpleBookmark.getBookmark(swapReaders ? readerB : readerA);
        List bookmarkB = new ArrayList();
        if (bookmarkA != null)
        {
            bookmarkA.addAll(bookmarkB);
        }
        if (!bookmarkB.isEmpty())
        {
            stamper.setOutlines(bookmarkB);
        }

        sourceReader.close();
        overlayReader.close();
        stamper.close();
        document.close();
        return baos.toByteArray();
    }

    /**
     * Builds a new reader over sourceBytes on each call; the password argument is derived from the
     * configured author through DocWriter.getISOBytes.
     */
    private PdfReader openSourceReader() throws IOException
    {
        return new PdfReader(sourceBytes, DocWriter.getISOBytes(sourceConfig.getAuthor()));
    }

    /**
     * Folds the documents left to right: each pass copies the running result, then the next
     * document, into a new byte array, shifting the next document's outline past the pages already
     * present. Three documents of 2, 3 and 1 pages give 5 pages after the first pass and 6 after
     * the second. A single document is returned as is, and a DocumentException in any pass yields
     * null.
     */
    private static byte[] mergeDocuments(byte[][] docs) throws IOException
    {
        try
        {
            byte[] resultBytes = docs[0];
            if (docs.length > 1)
            {
                PdfReader reader1;
                PdfReader reader2;
                PdfImportedPage page;
                for (int i = 0; i < docs.length - 1; i++)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    reader1 = new PdfReader(resultBytes);
                    reader2 = new PdfReader(docs[i + 1]);
                    reader1.consolidateNamedDestinations();
                    reader2.consolidateNamedDestinations();
                    Document document = new Document();
                    PdfCopy writer = createCopy(document, baos);
                    document.open();
                    int numberOfPages1 = reader1.getNumberOfPages();
                    int numberOfPages2 = reader2.getNumberOfPages();
                    List bookmark1 = SimpleBookmark.getBookmark(reader1);
                    List bookmark2 = SimpleBookmark.getBookmark(reader2);
                    List bookmark = new ArrayList();
                    if (bookmark1 != null)
                    {
                        bookmark.addAll(bookmark1);
                    }
                    if (bookmark2 != null)
                    {
                        SimpleBookmark.shiftPageNumbers(bookmark2, numberOfPages1, null);
                        bookmark.addAll(bookmark2);
                    }
                    for (int j = 1; j <= numberOfPages1; j++)
                    {
                        page = writer.getImportedPage(reader1, j);
                        writer.addPage(page);
                    }
                    for (int j = 1; j <= numberOfPages2; j++)
                    {
                        page = writer.getImportedPage(reader2, j);
                        writer.addPage(page);
                    }
                    if (!bookmark.isEmpty())
                    {
                        writer.setOutlines(bookmark);
                    }

                    reader1.close();
                    reader2.close();
                    writer.close();
                    document.close();
                    resultBytes = baos.toByteArray();
                }
            }
            return resultBytes;
        }
        catch (DocumentException e)
        {
            // Merging failed, no merged document available
        }
        return null;
    }

    /**
     * Gathers the supplied documents into one stream and opens it. An IOException, from reading a
     * URL or parsing the PDF, is logged and the method returns null.
     */
    private static PdfReader openReader(Object[] documents, Log log)
    {
        try
        {
            return new PdfReader(toInputStream(documents));
        }
        catch (IOException e)
        {
            log.severe("The merge PDF document can not be read: " + e);
        }
        return null;
    }

    /**
     * PdfSmartCopy reuses identical resources across imported pages, which keeps the combined file
     * smaller than a plain PdfCopy would.
     */
    private static PdfCopy createCopy(Document document, OutputStream os) throws DocumentException
    {
        return new PdfSmartCopy(document, os);
    }

    public int getOutputPageCount()
    {
        return outputPageCount;
    }

    /**
     * Returns the page count of the supplied documents as read by overlayReader.
     */
    public int getSourcePageCount()
    {
        return overlayReader.getNumberOfPages();
    }

    /**
     * A byte[] entry is used as is, a String entry is opened as a URL and read fully, and an entry
     * of any other type stays null. One document is wrapped directly and several are concatenated
     * first; a null array or a failed concatenation gives null.
     */
    private static InputStream toInputStream(Object[] documents) throws IOException
    {
        if (documents != null)
        {
            byte[][] inputBytes = new byte[documents.length][];
            Object document;
            for (int i = 0; i < documents.length; i++)
            {
                document = documents[i];
                if (document instanceof byte[])
                {
                    inputBytes[i] = (byte[]) document;
                }
                else if (document instanceof String)
                {
                    inputBytes[i] = StreamUtils.readStreamBytes(new URL((String) document).openStream());
                }
            }
            if (inputBytes.length == 1)
            {
                return new ByteArrayInputStream(inputBytes[0]);
            }
            else
            {
                byte[] result = mergeDocuments(inputBytes);
                if (result != null)
                {
                    return new ByteArrayInputStream(result);
                }
            }
        }
        return null;
    }

}
