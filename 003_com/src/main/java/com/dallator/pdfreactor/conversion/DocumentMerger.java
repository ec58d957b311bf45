/*
 * Combines the converted source PDF, held as bytes, with the configured merge documents, either by
 * concatenating pages or by laying pages of one document over the other. The constructor turns the
 * configured entries into MergeResource objects that read inline bytes or a URL and decrypt with
 * the given password. setSource must provide the source bytes before merge, overlay or
 * getDocument(0) parse them. merge sends ARRANGE to mergeArranged and every other mode to
 * mergeInMode; both copy pages through appendPagesTracked, carry the source metadata with
 * MetadataCopier, and save. overlay first equalises the page counts, then places each overlay page
 * with OverlayTransformer and moves the annotations using the transforms it recorded.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.cos.COSArray;
import com.dallator.apache.pdfbox.cos.COSDictionary;
import com.dallator.apache.pdfbox.cos.COSName;
import com.dallator.apache.pdfbox.io.IOUtils;
import com.dallator.apache.pdfbox.multipdf.Overlay;
import com.dallator.apache.pdfbox.multipdf.PDFMergerUtility;
import com.dallator.apache.pdfbox.multipdf.PDFCloneUtility;
import com.dallator.apache.pdfbox.multipdf.Splitter;
import com.dallator.apache.pdfbox.pdfwriter.compress.CompressParameters;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.pdmodel.PDDocumentCatalog;
import com.dallator.apache.pdfbox.pdmodel.PDDocumentInformation;
import com.dallator.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import com.dallator.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import com.dallator.apache.pdfbox.pdmodel.PDPage;
import com.dallator.apache.pdfbox.pdmodel.common.PDMetadata;
import com.dallator.apache.pdfbox.pdmodel.common.PDRectangle;
import com.dallator.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import com.dallator.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationCaret;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPolygon;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPolyline;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSound;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnknown;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Exceptions.PdfMergeException;
import com.dallator.pdfreactor.conversion2.Diagnostics;
import com.dallator.pdfreactor.conversion2.PdfObjectUtils;
import com.dallator.pdfreactor.events.DefaultHandler;
import com.dallator.security.SecurityContext;
import com.dallator.util.CollectionUtils;
import com.dallator.util.FloatTolerance;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.xml.core.util.FloatRect;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

public class DocumentMerger
{


    /**
     * Passed to Diagnostics.buildLogKey with a 1-based position to build the name of an
     * inline-data resource, which is the name that load failures are reported under.
     */
    private static final String[] resourceNames = new String[] { "mergeDocuments", Configuration.Resource.class.getSimpleName().toLowerCase() };
    /**
     * mergeInMode and overlay parse these bytes into a fresh PDDocument on each use, while
     * getDocument keeps one parsed copy in baseDocument.
     */
    private byte[] sourceBytes;
    /**
     * Created lazily by reportLoadFailure and holds every resource name already warned about, so
     * each failing resource is logged once.
     */
    private Set<String> failedUrls;

    /**
     * Starts from the merge settings and can be overridden through the setter; when true, overlay
     * neither collects nor transforms nor reassigns annotations.
     */
    private boolean disableOverlayAnnotations = false;

    private final Log log;

    private final URLStreamHandler urlHandler;

    /**
     * Zero until a merge or overlay completes, then the page count of the last output; countPages
     * and countPagesOf do not change it.
     */
    private int pageCount = 0;

    /**
     * Null when no documents are configured or none could be turned into a resource; in a page
     * order, document index n refers to resources[n-1].
     */
    private MergeResource[] resources;

    private Configuration.MergeSettings mergeSettings;

    /** Cached base document */
    private PDDocument baseDocument = null;

    private ConversionSettings options;

    /**
     * Page sizes in px, which overlay converts at 72/96; the k-th blank page that overlay adds to
     * the base takes the k-th entry.
     */
    private List<FloatRect> pageSizes;

    /**
     * options is assigned before createResources runs because createResources reads
     * options.isInlineImages().
     */
    public DocumentMerger( Configuration.MergeSettings mergeSettings, ConversionSettings options, Log log, URLStreamHandler urlHandler, String baseUrl)
    {
        this.mergeSettings = mergeSettings;
        this.log = log;
        this.urlHandler = urlHandler;
        this.options = options;
        this.resources = createResources( mergeSettings.getDocuments(), baseUrl );
        this.disableOverlayAnnotations = mergeSettings.getDisableOverlayAnnotations();
    }

    /**
     * Replaces the options given to the constructor and takes a byte copy of the stream, so
     * anything written to the stream later is not seen.
     */
    public void setSource(ConversionSettings options, ByteArrayOutputStream sourceStream) throws PdfMergeException {
        this.options = options;
        this.sourceBytes = sourceStream.toByteArray();
    }

    /**
     * Only overlay reads these sizes, and only when the overlay document ends up with more pages
     * than the base document.
     */
    public void setPageSizes( List<FloatRect> pageSizes )
    {
        this.pageSizes = pageSizes;
    }

    public void setDisableOverlayAnnotations( boolean disableOverlayAnnotations )
    {
        this.disableOverlayAnnotations = disableOverlayAnnotations;
    }

    /**
     * pageOrder is used only in ARRANGE mode; the result holds the saved output, and getPageCount
     * reports its page count afterwards.
     */
    public ByteArrayOutputStream merge(PdfDocumentRange[] pageOrder, int basePageCount ) throws IOException, PdfMergeException {
        // The logger is global, so the noneMatch check keeps repeated merges from stacking several
        // DefaultHandler instances on it.
        Logger.getLogger("org.apache.pdfbox").setUseParentHandlers(false);
        if( Arrays.stream( Logger.getLogger( "org.apache.pdfbox" ).getHandlers() ).noneMatch( h -> h instanceof DefaultHandler ) )
        {
            Logger.getLogger( "org.apache.pdfbox" ).addHandler( new DefaultHandler() );
        }

        
        PDFMergerUtility context = new PDFMergerUtility();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Any mode other than ARRANGE goes to mergeAll, and there only APPEND and PREPEND add the
        // source pages.
        if( mergeSettings.getMode() == Configuration.MergeMode.ARRANGE )
        {
            mergeArranged( pageOrder, context, outputStream );
        }
        else
        {
            mergeAll(context, outputStream);
        }
        return outputStream;

    }



    /**
     * Passes the configured mode through unchanged.
     */
    private void mergeAll(PDFMergerUtility context, ByteArrayOutputStream out) throws IOException, PdfMergeException {
        mergeInMode(context,out,mergeSettings.getMode());
    }

    private void mergeInMode(PDFMergerUtility context, ByteArrayOutputStream out, Configuration.MergeMode mode) throws IOException, PdfMergeException {
        // A fresh, empty output document that the chosen pages are appended to in order.
        PDDocument document = new PDDocument();
        MetadataCopier metadata = new MetadataCopier();

        // APPEND puts the source pages before all merge resources, and PREPEND puts them after.
        // Metadata is taken from the source only. In the other modes the resources are merged
        // alone and the output keeps its own metadata.
        if( mode == Configuration.MergeMode.APPEND ) {
            PDDocument pdf = Loader.loadPDF( sourceBytes );
            metadata.captureMetadata( pdf );
            appendPages( pdf, 1, pdf.getNumberOfPages(), document,context );
        }

        if( resources != null )
        {
            for (MergeResource res : resources) {
                // Loaded uncached; a null result, meaning a failure with errors ignored, skips
                // this resource.
                PDDocument pdf = res.load(false);
                if( pdf == null )
                {
                    continue;
                }
                // The entry is removed from the in-memory document before appendPages saves it, so
                // the copy that gets merged no longer has it.
                removeInspectFile( pdf );
                appendPages( pdf, 1, pdf.getNumberOfPages(), document, context );
            }
        }

        if( mode == Configuration.MergeMode.PREPEND ) {
            PDDocument pdf = Loader.loadPDF( sourceBytes );
            metadata.captureMetadata( pdf );
            appendPages( pdf, 1, pdf.getNumberOfPages(), document,context );
        }

        context.setDocumentMergeMode( PDFMergerUtility.DocumentMergeMode.PDFBOX_LEGACY_MODE );

        // The count is taken before image deduplication and saving; neither step is expected to
        // change the page count.
        pageCount = document.getNumberOfPages();

        PdfObjectUtils.deduplicateImages( document );

        metadata.applyMetadata( document );
        document.save( out, options.isDebugMode() ? CompressParameters.DEFAULT_COMPRESSION : CompressParameters.NO_COMPRESSION );
        document.close();

    }

    /**
     * Each level from the catalog down to the embedded-files tree is null-checked, so a document
     * without any of them passes through unchanged. When "inspect.dat" is listed, a node over the
     * tree's COS object receives a map without that key and is set back on the names dictionary.
     */
    private void removeInspectFile( PDDocument pdf )
            throws IOException
    {
        PDDocumentCatalog catalog = pdf.getDocumentCatalog();
        if( catalog != null )
        {
            PDDocumentNameDictionary names = catalog.getNames();
            if( names != null )
            {
                PDEmbeddedFilesNameTreeNode embeddedFiles = names.getEmbeddedFiles();
                if( embeddedFiles != null )
                {
                    Map<String, PDComplexFileSpecification> embeddedFileNames = embeddedFiles.getNames();
                    if( embeddedFileNames != null && embeddedFileNames.containsKey( "inspect.dat" ) )
                    {
                        PDEmbeddedFilesNameTreeNode embeddedFilesClone = new PDEmbeddedFilesNameTreeNode( embeddedFiles.getCOSObject() );
                        final Map<String, PDComplexFileSpecification> newMap = new HashMap<>();
                        // Copies every entry except "inspect.dat"; the HashMap keeps no order of
                        // the original names.
                        embeddedFileNames.forEach( ( k, v ) -> {
                            if( !"inspect.dat".equals( k ) )
                            {
                                newMap.put( k, v );
                            }
                        } );

                        embeddedFilesClone.setNames( newMap );
                        names.setEmbeddedFiles( embeddedFilesClone );
                    }
                }
            }
        }
    }

    private void mergeArranged( PdfDocumentRange[] pageOrder,
                                PDFMergerUtility context,
                                ByteArrayOutputStream out) throws IOException, PdfMergeException {

        // Without a page order, ARRANGE falls back to APPEND: the source first, then the resources.
        if( pageOrder == null )
        {
            log.debug( "No page order specified for merge mode '" + Configuration.MergeMode.ARRANGE + "'. Using default page order." );
            mergeInMode(context, out, Configuration.MergeMode.APPEND);
            return;
        }

        // Each range names a document index (0 for the source, n for resources[n-1]), an inclusive
        // 1-based page span that may run backwards, and a repetition count. For example, {index 2,
        // pages 3 to 1, 2 repetitions} appends pages 3, 2, 1 of resources[1] twice.
        PDDocument document = new PDDocument();
        MetadataCopier metadata = new MetadataCopier();
        // A document index enters this set the first time it contributes pages, so a document with
        // embedded files that is used in several ranges adds its file tree once and takes the
        // split path on later uses.
        HashSet<Integer> docsProcessed = new HashSet<>(); // to keep track of which documents have been processed

        for( PdfDocumentRange range : pageOrder )
        {
            int docId = range.getDocumentIndex();
            // With forceLoad false the resource caches its parsed document, so ranges that repeat
            // the same index reuse one copy.
            PDDocument doc = getDocument( docId, false );
            // Metadata is captured only from ranges that use the source document, index 0.
            if( docId == 0 )
            {
                metadata.captureMetadata( doc );
            }
            // Null for an index past the end of the resources, or for a resource whose load failed
            // with errors ignored.
            if( doc == null )
            {
                continue;
            }

            int firstPage = range.getFirstPageNum();
            int lastPage = range.getLastPageNum();
            int repetitions = range.getRepetitions();

            // A repetition count of zero or less adds nothing for this range.
            for( int i = 0; i < repetitions; i++ )
            {
                appendPagesTracked( doc, firstPage, lastPage, document, context, docsProcessed, docId );
            }
        }


        pageCount = document.getNumberOfPages();
        PdfObjectUtils.deduplicateImages( document );

        metadata.applyMetadata( document );
        document.save( out, (options.isDebugMode() ? CompressParameters.DEFAULT_COMPRESSION : CompressParameters.NO_COMPRESSION) );
        document.close();

    }


    public ByteArrayOutputStream overlay() throws IOException, PdfMergeException {
        // This local variable hides the field of the same name; it is a freshly parsed source that
        // is closed at the end of the method.
        PDDocument baseDocument = Loader.loadPDF( sourceBytes );
        int baseDocumentPages = baseDocument.getNumberOfPages();
        PDDocument mergedOverlayDocument = new PDDocument();

        PDFMergerUtility context = new PDFMergerUtility();

        // Merge needed overlay PDFs into one
        for( MergeResource res : resources != null ? resources : new MergeResource[0] )
        {
            // Each resource is loaded uncached and closed as soon as its pages are appended; for a
            // whole document, appendPages appends a saved and reloaded copy rather than doc
            // itself.
            PDDocument doc = res.load( false );
            if (doc == null ) continue;

            appendPages( doc, 1, doc.getNumberOfPages(), mergedOverlayDocument, context );
            doc.close();
        }
        int overlayDocPages = mergedOverlayDocument.getNumberOfPages();

        // Maps a 1-based page number to a one-page document holding the overlay page for that base
        // page; it is filled after the page counts are equalised.
        HashMap<Integer, PDDocument> pages = new HashMap<>();

        // With no overlay pages, the repeat setting is skipped and only the blank-page padding
        // below can still run.
        if ( overlayDocPages == 0 )
        {
            log.warn( "Overlay document has no pages, ignored OverlayRepeat settings." );
        }

        else if ( mergeSettings.getOverlayRepeat() == Configuration.OverlayRepeat.TRIM )
        {
            // TRIM cuts the longer document down to the length of the shorter one. With dest null,
            // appendPages returns a new document holding pages 1 to n, so a 5-page base with a
            // 3-page overlay becomes base pages 1 to 3.
            int baseDocPages = baseDocument.getNumberOfPages();
            int overlayDocPages2 = mergedOverlayDocument.getNumberOfPages();

            if ( baseDocPages > overlayDocPages2)
            {
                // The old document is closed only after its shortened copy exists.
                PDDocument newBaseDocument = appendPages( baseDocument, 1, overlayDocPages2, null, context );
                baseDocument.close();
                baseDocument = newBaseDocument;
            }
            else if ( overlayDocPages2 > baseDocPages )
            {
                PDDocument newOverlayDocument = appendPages( mergedOverlayDocument, 1, baseDocPages, null, context );
                mergedOverlayDocument.close();
                mergedOverlayDocument = newOverlayDocument;

            }

        }

        else if ( mergeSettings.getOverlayRepeat() == Configuration.OverlayRepeat.LAST_PAGE )
        {

            // LAST_PAGE repeats the last page of the shorter document until the counts match. With
            // a 5-page base and a 2-page overlay, overlay page 2 is appended three times, giving
            // overlay pages 1, 2, 2, 2, 2.
            if ( baseDocumentPages > overlayDocPages )
            {
                int diff = baseDocumentPages - overlayDocPages;
                for (int i = 0; i < diff; i++ )
                {
                    // The source and the destination are the same document here; appendPages
                    // copies the page out through Splitter or a save and reload before it appends
                    // it.
                    appendPages( mergedOverlayDocument, overlayDocPages, overlayDocPages, mergedOverlayDocument, context );
                }

            }
            else if ( overlayDocPages > baseDocumentPages )
            {
                int diff = overlayDocPages - baseDocumentPages;
                for (int i = 0; i < diff; i++ )
                {
                    appendPages( baseDocument, baseDocumentPages, baseDocumentPages, baseDocument, context );
                }
            }

        }

        else if ( mergeSettings.getOverlayRepeat() == Configuration.OverlayRepeat.ALL_PAGES )
        {

            // ALL_PAGES cycles through the shorter document from page 1, in chunks no longer than
            // its original length. With a 7-page base and a 3-page overlay, the loop appends pages
            // 1 to 3 and then page 1, so the overlay runs 1, 2, 3, 1, 2, 3, 1.
            if ( baseDocumentPages > overlayDocPages )
            {
                // firstPage keeps the original length of the shorter document and serves as the
                // chunk size, while currentFirst counts its pages as they grow.
                int firstPage = overlayDocPages;
                int lastPage = baseDocumentPages;
                int pagesLeft, number;

                int currentFirst = firstPage;
                while ( currentFirst < lastPage )
                {
                    pagesLeft = lastPage - currentFirst;
                    number = Math.min( firstPage, pagesLeft );
                    appendPages( mergedOverlayDocument, 1, number, mergedOverlayDocument, context );
                    currentFirst += number;
                }

            }
            else if ( overlayDocPages > baseDocumentPages )
            {
                // Mirror of the branch above: the base document is extended by cycling its own
                // pages until it is as long as the overlay.
                int firstPage = baseDocumentPages;
                int lastPage = overlayDocPages;
                int pagesLeft, number;

                int currentFirst = firstPage;
                while ( currentFirst < lastPage )
                {
                    pagesLeft = lastPage - currentFirst;
                    number = Math.min( firstPage, pagesLeft );
                    appendPages( baseDocument, 1, number, baseDocument, context );
                    currentFirst += number;
                }
            }

        }

        // Handle page count mismatch
        overlayDocPages = mergedOverlayDocument.getNumberOfPages();
        // Both counts are read again because the repeat branches above may have changed either
        // document.
        baseDocumentPages = baseDocument.getNumberOfPages();
        // Indexes pageSizes by how many blank pages have been added so far: with a 2-page base and
        // a 4-page overlay, the new pages 3 and 4 take entries 0 and 1.
        int pageIndex = 0;
        while( baseDocumentPages < overlayDocPages )
        {
            FloatRect pageSize = pageSizes.get( pageIndex );
            /*
            Add blank pages to the base document until it has as many pages as the overlay document.
            The page sizes are converted from px to pt.
             */
            float width = (float)pageSize.getWidth() * 72/96;
            float height = (float)pageSize.getHeight() * 72/96;
            // For example, an entry of 816 × 1056 px becomes a page of 612 × 792 pt.
            PDRectangle rect = new PDRectangle( width, height );
            PDPage page = new PDPage( rect );
            baseDocument.addPage( page );
            baseDocumentPages++;
            pageIndex++;
        }

        // Add appropriate overlay page for each base document page
        boolean overlayPdfOnTop = options.getMergeSettings() != null && options.getMergeSettings().getOverlayContentDocument() == Configuration.OverlayContentDocument.PDF
                && overlayDocPages > 0;

        // Reads the merge settings from options, not from the mergeSettings field. When the
        // overlay content document is PDF and overlay pages exist, the overlay becomes the base
        // and the source pages are the ones laid onto it.
        if( overlayPdfOnTop )
        {
            // switch the roles of base and overlay document
            PDDocument tmp = baseDocument;
            baseDocument = mergedOverlayDocument;
            mergedOverlayDocument = tmp;
            // After the swap the new base can be shorter, because only the old base was padded.
            // With a 5-page source and a 3-page overlay, two blank pages are added to the new
            // base, using the media boxes of source pages 4 and 5.
            while( baseDocument.getNumberOfPages() < mergedOverlayDocument.getNumberOfPages() )
            {
                baseDocument.addPage( new PDPage( mergedOverlayDocument.getPage( baseDocument.getNumberOfPages() ).getMediaBox() ) );
            }
        }

        // Keyed by 0-based page index, whereas pages uses 1-based keys; it holds the annotations
        // of each overlay page until they are transformed and joined with the base annotations.
        HashMap<Integer, List<PDAnnotation>> annotationsHashMap = new HashMap<>();

        for ( int i = 0; i < mergedOverlayDocument.getNumberOfPages(); i++ )
        {
            // Each overlay page is split into its own document; its annotations are taken from
            // that copy so they can be placed later with that page's transform.
            PDDocument overlayPdf = appendPages( mergedOverlayDocument, i+1, i+1, null, context );

            if (!disableOverlayAnnotations)
            {
                putPageAnnotations( annotationsHashMap, i, overlayPdf );
            }
            pages.put( i+1, overlayPdf );
        }

        OverlayTransformer transformer = new OverlayTransformer();
        transformer.setFit( mergeSettings.getOverlayFit() );
        // FOREGROUND when exactly one of these holds: the mode is OVERLAY, or the roles were
        // swapped. OVERLAY without a swap puts the overlay PDF in front of the source; with a swap
        // the source goes behind the overlay PDF, so the stacking stays the same. Only the page
        // geometry used as the base changes.
        if( (mergeSettings.getMode() == Configuration.MergeMode.OVERLAY) != overlayPdfOnTop )
        {
            transformer.setOverlayPosition( Overlay.Position.FOREGROUND );
        }
        else
        {
            transformer.setOverlayPosition( Overlay.Position.BACKGROUND );
        }
        transformer.setInputPDF( baseDocument );

        // getTransforms is read afterwards by page index, so it is expected to hold one transform
        // per target page, in page order.
        PDDocument targetPdf = transformer.overlayDocuments( pages );
        transformer.close();

        // Copies the embedded files of the document that supplied the overlay pages into the
        // result and drops any ID tree from it.
        copyNameTree( mergedOverlayDocument, targetPdf );

        if( !disableOverlayAnnotations )
        {
            // Used to clone each annotation dictionary into targetPdf before it is moved.
            ResourceMerger merger = new ResourceMerger( targetPdf );
            ArrayList<AffineTransform> transforms = transformer.getTransforms();

            // Transform coordinates of all the newly appended annotations by the
            // affine transforms for each respective page
            for( int i=0; i< targetPdf.getNumberOfPages(); i++ )
            {
                // Only annotations from the overlay pages are transformed; base-page annotations
                // are added afterwards unchanged, because the base pages keep their own
                // coordinates.
                List<PDAnnotation> list = annotationsHashMap.get( i );
                PDPage page = targetPdf.getPage( i );
                if( list == null || list.size() <= 0 )
                {
                    continue;
                }
                for( int j = 0; j < list.size(); j++ )
                {
                    PDAnnotation annotation = list.get( j );
                    PDAnnotation transformed = transformAnnotation( merger, transforms.get( i ), annotation, page );
                    list.set( j, transformed );
                }
            }

            // Base annotations are added after the overlay annotations of each page, or used alone
            // when that page had no overlay annotations.
            collectAnnotations( baseDocument, annotationsHashMap );

            for( int i=0; i<targetPdf.getNumberOfPages(); i++ )
            {
                List<PDAnnotation> list = annotationsHashMap.get( i );
                PDPage page = targetPdf.getPage( i );
                page.setAnnotations( list );
            }
        }

        // Runs after the annotations are placed so that the form's field list is built from the
        // final widgets.
        collectFormFields( targetPdf );
        PdfObjectUtils.deduplicateImages( targetPdf );

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        targetPdf.save( out, (options.isDebugMode() ? CompressParameters.DEFAULT_COMPRESSION : CompressParameters.NO_COMPRESSION) );
        pageCount = targetPdf.getNumberOfPages();

        // close all the documents
        baseDocument.close();
        mergedOverlayDocument.close();
        targetPdf.close();
        pages.values().forEach( doc -> {
            try
            {
                doc.close();
            }
            catch( IOException ignored )
            {
            }
        } );
        return out;
    }

    /**
     * Gathers the widget annotations of every page in page order and writes them as the AcroForm
     * /Fields array, which replaces any existing array and creates the AcroForm dictionary if
     * needed. Without any widgets the catalog is left as it is.
     */
    private void collectFormFields( PDDocument targetPdf )
            throws IOException
    {
        List<PDAnnotation> fields = new ArrayList<>();
        for( PDPage page : targetPdf.getPages() )
        {
            fields.addAll( page.getAnnotations( annotation -> annotation instanceof PDAnnotationWidget ) );
        }
        if( fields.size() > 0 )
        {
            COSArray fieldsArray = new COSArray();
            for( PDAnnotation field : fields )
            {
                fieldsArray.add( field );
            }

            PDDocumentCatalog catalog = targetPdf.getDocumentCatalog();
            COSDictionary acroFormDict = catalog.getCOSObject().getCOSDictionary( COSName.ACRO_FORM );
            if( acroFormDict == null )
            {
                acroFormDict = new COSDictionary();
                catalog.getCOSObject().setItem( COSName.ACRO_FORM, acroFormDict );
            }
            acroFormDict.setItem( COSName.FIELDS, fieldsArray );
        }
    }

    private PDAnnotation transformAnnotation( PDFCloneUtility merger, AffineTransform transform, PDAnnotation annotation, PDPage page )
            throws IOException
    {
        // The annotation is cloned into the target document and bound to its page there; the
        // original stays with its one-page overlay document.
        PDAnnotation cloned = PDAnnotation.createAnnotation(
                (COSDictionary) merger.cloneForNewDocument( annotation.getCOSObject() ) );
        cloned.setPage( page );

        // The rectangle is moved for every annotation type; only the types below that carry extra
        // point arrays get more work.
        transformRectangle( transform, cloned );

        // For these types, and for the other types that return directly below, only the rectangle
        // is moved.
        if( cloned instanceof PDAnnotationUnknown )
        {
            return cloned;
        }
        if( cloned instanceof PDAnnotationPopup )
        {
            return cloned;
        }
        if( cloned instanceof PDAnnotationWidget )
        {
            return cloned;
        }
        // Link quad points are moved pair by pair; if the link has none, it keeps only its moved
        // rectangle.
        if( cloned instanceof PDAnnotationLink )
        {
            PDAnnotationLink link = (PDAnnotationLink) cloned;
            float[] quadPoints = transformPoints( transform, link.getQuadPoints() );
            if( quadPoints != null )
            {
                link.setQuadPoints( quadPoints );
            }
            return link;
        }
        if( cloned instanceof PDAnnotationMarkup )
        {
            if( cloned instanceof PDAnnotationFileAttachment )
            {
                return cloned;
            }
            if( cloned instanceof PDAnnotationRubberStamp )
            {
                return cloned;
            }
            if( cloned instanceof PDAnnotationSound )
            {
                return cloned;
            }
            if( cloned instanceof PDAnnotationText )
            {
                return cloned;
            }
            if( cloned instanceof PDAnnotationCaret )
            {

                return cloned;
            }
            // The callout line of a free-text annotation is moved through the same transform as
            // its rectangle.
            if( cloned instanceof PDAnnotationFreeText )
            {
                PDAnnotationFreeText ft = (PDAnnotationFreeText) cloned;
                float[] callout = transformPoints( transform, ft.getCallout() );
                if( callout != null )
                {
                    ft.setCallout( callout );
                }
                return ft;
            }
            // Ink holds several paths, and each path is moved separately.
            if( cloned instanceof PDAnnotationInk )
            {
                PDAnnotationInk ink = (PDAnnotationInk) cloned;
                float[][] points = ink.getInkList();
                if( points != null )
                {
                    ink.setInkList( transformInkList( transform, points ) );
                }
                return ink;
            }
            if( cloned instanceof PDAnnotationLine )
            {
                return cloned;
            }
            if( cloned instanceof PDAnnotationPolygon )
            {
                return cloned;
            }
            if( cloned instanceof PDAnnotationPolyline )
            {
                return cloned;
            }
            if( cloned instanceof PDAnnotationSquareCircle )
            {
                return cloned;
            }
            // The quad points mark the covered text area, so they must follow the page content or
            // the highlight would sit in the wrong place.
            if( cloned instanceof PDAnnotationTextMarkup )
            {
                PDAnnotationTextMarkup tm = (PDAnnotationTextMarkup) cloned;
                float[] quadPoints = transformPoints( transform, tm.getQuadPoints() );
                if( quadPoints != null )
                {
                    tm.setQuadPoints( quadPoints );
                }
                return tm;
            }
            return cloned;
        }
        return cloned;
    }

    /**
     * Replaces each path in place in the array it is given and returns that same array; a null
     * path is left as it is.
     */
    private float[][] transformInkList( AffineTransform transform, float[][] points )
    {
        for( int i = 0; i < points.length; i++ )
        {
            float[] pts = transformPoints( transform, points[i] );
            if( pts != null )
            {
                points[i] = pts;
            }

        }
        return points;
    }

    /**
     * Reads the array as x,y pairs and transforms points.length / 2 of them into a new array. For
     * example [10, 20, 30, 40] under a translation of (5, 0) becomes [15, 20, 35, 40]. Null input
     * returns null, and callers then keep the original.
     */
    private float[] transformPoints( AffineTransform transform, float[] points )
    {
        if( points != null )
        {
            float[] transformedPoints = new float[points.length];
            transform.transform( points, 0, transformedPoints, 0, points.length / 2 );
            return transformedPoints;
        }
        return null;
    }

    /**
     * Only the two corners are mapped. Under translate(10, 20) followed by scale(0.5), the
     * rectangle (0, 0)–(100, 50) becomes (10, 20)–(60, 45). With a null destination, transform
     * returns a point of the source's class, which is why the cast to Point2D.Float holds.
     */
    private void transformRectangle( AffineTransform transform, PDAnnotation cloned )
    {
        PDRectangle rect = cloned.getRectangle();
        if( rect != null )
        {
            Point2D.Float lowerLeft = (Point2D.Float) transform.transform(
                    new Point2D.Float( rect.getLowerLeftX(), rect.getLowerLeftY() ), null );
            Point2D.Float upperRight = (Point2D.Float) transform.transform(
                    new Point2D.Float( rect.getUpperRightX(), rect.getUpperRightY() ), null );
            rect.setLowerLeftX( lowerLeft.x );
            rect.setLowerLeftY( lowerLeft.y );
            rect.setUpperRightX( upperRight.x );
            rect.setUpperRightY( upperRight.y );
            cloned.setRectangle( rect );
        }
    }

    /**
     * For base page i, adds its annotations to the list under key i, or stores the base list
     * itself when that key has none yet.
     */
    private void collectAnnotations( PDDocument baseDocument, HashMap<Integer, List<PDAnnotation>> aHashMap ) throws IOException
    {
        for ( int i = 0; i < baseDocument.getNumberOfPages(); i++ )
        {
            List<PDAnnotation> pageAnnotations = baseDocument.getPage( i ).getAnnotations();

            List<PDAnnotation> currentAnnotationsList = aHashMap.get( i );
            if (currentAnnotationsList == null )
            {
                aHashMap.put( i, pageAnnotations );
            }
            else
            {
                currentAnnotationsList.addAll( pageAnnotations );
            }
        }
    }

    /**
     * doc holds a single page, so its annotation list is stored under the given key.
     */
    private void putPageAnnotations( HashMap<Integer, List<PDAnnotation>> overlaysAnnotations, int key, PDDocument doc ) throws IOException
    {
        List<PDAnnotation> annotations = doc.getPage( 0 ).getAnnotations();
        overlaysAnnotations.put( key, annotations );
    }

    /**
     * Untracked form: with docsProcessed null, the whole-document path is always allowed and the
     * name tree is always copied.
     */
    private PDDocument appendPages( PDDocument doc, int startPage, int endPage, PDDocument dest, PDFMergerUtility context ) throws IOException
    {
        return appendPagesTracked( doc, startPage, endPage, dest, context, null, 0 );
    }

    /**
     * Pages are 1-based and inclusive, and startPage > endPage means reverse order. With dest
     * null, the result is a new document; otherwise the pages are appended to dest and dest is
     * returned.
     */
    private PDDocument appendPagesTracked( PDDocument doc, int startPage, int endPage, PDDocument dest, PDFMergerUtility context,
                                           HashSet<Integer> docsProcessed, int docId )
            throws IOException
    {
        // The whole-document path is taken when all pages 1 to N are wanted and the call is
        // untracked, the document has no embedded files, or this is the first use of docId.
        if( startPage == 1 && endPage == doc.getNumberOfPages()
                && (docsProcessed == null || !hasEmbeddedFileTree( doc ) || docsProcessed.add( docId )) )
        {
            // complete document is needed: save it to a byte array and merge the reloaded copy directly
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            doc.save( baos, (options.isDebugMode() ? CompressParameters.DEFAULT_COMPRESSION : CompressParameters.NO_COMPRESSION) );
            // The reloaded copy is separate from doc, so appending it works even when dest is doc
            // itself, as in the repeat branches of overlay.
            PDDocument mergeDoc = Loader.loadPDF( baos.toByteArray() );
            if( dest != null )
            {
                context.appendDocument( dest, mergeDoc );
                mergeDoc.close();
            }
            else
            {
                dest = mergeDoc;
            }
            return dest;
        }
        Splitter splitter = new Splitter();

        // first, if the pages are in reverse order, split them page by page, then
        // reverse the split result.
        if( startPage > endPage )
        {
            splitter.setStartPage( endPage );
            splitter.setEndPage( startPage );
            splitter.setSplitAtPage( 1 );
        }
        else
        {
            splitter.setStartPage( startPage );
            splitter.setEndPage( endPage );
            // The chunk size is larger than the range, so a forward range comes out as a single
            // document.
            splitter.setSplitAtPage( endPage + 5 );
        }

        List<PDDocument> docList = splitter.split( doc );

        // reverse the list if we have reverse ordering of the pages
        if( startPage > endPage )
        {
            Collections.reverse( docList );
        }

        if( dest == null )
        {
            dest = new PDDocument();
        }
        for( PDDocument addedDoc : docList )
        {
            context.appendDocument( dest, addedDoc );
            addedDoc.close();
        }
        // In tracked mode the name tree is copied only on the first use of docId, which keeps a
        // document used in several ranges from adding its files again.
        if( docsProcessed == null || docsProcessed.add( docId ) )
        {
            copyNameTree( doc, dest );
        }
        return dest;
    }

    /**
     * Copy the embedded files name tree from source to target document
     * and remove the ID tree from the target document, if it exists.
     */
    private static void copyNameTree( PDDocument src, PDDocument dest ) throws IOException
    {
        PDDocumentNameDictionary namesDict = src.getDocumentCatalog().getNames();
        if( namesDict != null )
        {
            PDEmbeddedFilesNameTreeNode embeddedFiles = namesDict.getEmbeddedFiles();
            if( embeddedFiles != null )
            {
                // merge the tree into the existing one of the target document, or clone it into the target document
                ResourceMerger rm = new ResourceMerger( dest );
                // If the target already has embedded files, the source tree is merged into them;
                // otherwise a clone of the source tree is set on the target.
                PDDocumentNameDictionary newNamesDict = new PDDocumentNameDictionary( dest.getDocumentCatalog() );
                PDEmbeddedFilesNameTreeNode newEmbeddedFiles = newNamesDict.getEmbeddedFiles();
                if( newEmbeddedFiles != null )
                {
                    rm.mergeObjects( embeddedFiles, newEmbeddedFiles );
                }
                else
                {
                    newNamesDict.setEmbeddedFiles( new PDEmbeddedFilesNameTreeNode( rm.cloneForNewDocument( embeddedFiles.getCOSObject() ) ) );
                }
            }
        }
        // remove ID tree from target document
        PDDocumentNameDictionary newNamesDict = dest.getDocumentCatalog().getNames();
        // This removal runs even when the source has no names dictionary at all.
        if( newNamesDict != null && newNamesDict.getCOSObject().containsKey( COSName.ID_TREE ) )
        {
            newNamesDict.getCOSObject().removeItem( COSName.ID_TREE );
        }
    }

    /**
     * check whether the document has a name directory with non-empty /EmbeddedFiles
     */
    private static boolean hasEmbeddedFileTree( PDDocument doc ) throws IOException
    {
        PDDocumentNameDictionary namesDict = doc.getDocumentCatalog().getNames();
        if( namesDict == null )
        {
            return false;
        }
        PDEmbeddedFilesNameTreeNode embeddedFiles = namesDict.getEmbeddedFiles();
        // A tree with neither names nor kids counts as absent.
        if( embeddedFiles == null || (CollectionUtils.isNullOrEmpty( embeddedFiles.getNames() )
                && CollectionUtils.isNullOrEmpty( embeddedFiles.getKids() )) )
        {
            return false;
        }
        return true;
    }

    /**
     * Each call parses sourceBytes again; getDocument keeps the result in the field.
     */
    private PDDocument loadBaseDocument() throws IOException {
        return Loader.loadPDF( sourceBytes );
    }


    public int getPageCount()
    {
        return pageCount;
    }


    /**
     * Index 0 is the source, kept in baseDocument. Index n is resources[n-1], loaded with caching
     * unless forceLoad is set. An index past the end, or any positive index when there are no
     * resources, returns null.
     */
    PDDocument getDocument( int docId, boolean forceLoad ) throws IOException, PdfMergeException {
        // limited number of resources
        if (docId > 0 && (resources == null || docId > resources.length)) return null;

        // base document
        if (docId == 0 ) {
            if (baseDocument == null) baseDocument = loadBaseDocument();
            return baseDocument;
        }

        // Merge Resource
        PDDocument loadedDoc = resources[docId-1].load(!forceLoad);
        if( loadedDoc != null )
        {
            return loadedDoc;
        }
        else
        {
            return null;
        }
    }

    /**
     * Sums the pages of the resources only, not the source. A resource that fails with errors
     * ignored adds nothing; other failures throw PdfMergeException.
     */
    public int countPages() throws PdfMergeException, IOException
    {
        // the documents are not cached, only counted
        int pages = 0;
        if( this.resources != null )
        {
            for( int i = 0; i < resources.length; i++ )
            {
                PDDocument doc = resources[i].load( false );
                if( doc != null )
                {
                    pages += doc.getNumberOfPages();
                    doc.close();
                }
            }
        }
        return pages;
    }

    /**
     * The index here is 0-based into resources, unlike getDocument, where the resources start at
     * 1. An index past the end, or no resources at all, returns 0.
     */
    public int countPagesOf( int index ) throws PdfMergeException, IOException
    {
        if( resources == null || index >= resources.length )
        {
            return 0;
        }
        int pages = 0;
        if( this.resources != null )
        {
            PDDocument doc = resources[index].load( false );
            if( doc != null )
            {
                pages = doc.getNumberOfPages();
                doc.close();
            }
        }
        return pages;
    }


    private MergeResource[] createResources( List<Configuration.Resource> resources, String baseUrl) {
        if(resources == null || resources.size() <= 0)
            return null;

        List<MergeResource> mergeResources = new ArrayList<>();

        // index counts every configured entry, including entries that produce no resource, so
        // inline names follow the position in the configuration.
        int index = 0;
        boolean inline = options.isInlineImages();
        for( Configuration.Resource resource : resources )
        {
            MergeResource mergeResource = MergeResource.fromResource( resource, index, baseUrl, urlHandler, inline, log,
                    DocumentMerger.this::reportLoadFailure );
            if( mergeResource != null )
            {
                mergeResources.add( mergeResource );
            }
            index++;
        }

        // Returns null rather than an empty array, which the callers test for.
        if( mergeResources.size() > 0 )
        {
            return mergeResources.toArray( new MergeResource[mergeResources.size()] );
        }

        return null;
    }

    /**
     * Keyed by resource name, so a resource that fails in countPages and again during the merge is
     * warned about once.
     */
    private void reportLoadFailure( String url, Exception ex )
    {
        if( failedUrls == null )
        {
            failedUrls = new HashSet<>();
        }
        if( !failedUrls.contains( url ) )
        {
            log.resourceWarning( ResourceType.MERGE_DOCUMENT, "Merge document could not be loaded", url, ex );
            failedUrls.add( url );
        }
    }

    /**
     * The password must give owner permission, otherwise PdfMergeException is thrown. A wrong
     * password raises InvalidPasswordException, which is mapped to the same message. Marking all
     * security for removal makes copies of the document save without encryption.
     */
    private static PDDocument loadDecrypted( byte[] data, String password ) throws IOException, PdfMergeException
    {
        try
        {
            PDDocument pdf = Loader.loadPDF( data, password );
            if( !pdf.getCurrentAccessPermission().isOwnerPermission() )
            {
                throw new PdfMergeException( "Cannot decrypt PDF, the supplied password does not match the owner password" );
            }
            pdf.setAllSecurityToBeRemoved( true );
            return pdf;
        }
        catch( InvalidPasswordException e )
        {
            throw new PdfMergeException( "Cannot decrypt PDF, the supplied password does not match the owner password" );
        }
    }


    /**
     * Holds either inline bytes or a URL (each constructor sets one and nulls the other), plus a
     * password and an error policy. load parses the document on demand and can cache it; name is
     * the key passed to errorHandler.
     */
    private static class MergeResource
    {
        private final String name;
        private final URL url;
        private final BiConsumer<String, Exception> errorHandler;
        private byte[] data;
        private PDDocument loadedDocument;
        private String password;
        private boolean ignoreErrors = false;


        public MergeResource( String name, byte[] data, String password, boolean ignoreErrors, BiConsumer<String, Exception> errorHandler )
        {
            this.name = name;
            this.data = data;
            this.url = null;
            this.password = password;
            this.ignoreErrors = ignoreErrors;
            this.errorHandler = errorHandler;
        }

        public MergeResource( String name, URL url, String password, boolean ignoreErrors, BiConsumer<String, Exception> errorHandler )
        {
            this.name = name;
            this.url = url;
            this.data = null;
            this.password = password;
            this.ignoreErrors = ignoreErrors;
            this.errorHandler = errorHandler;
        }

        /**
         * Inline data wins when both data and a URI are present. The URI is resolved against
         * baseUrl through an untrusted security context. A null URL, an IOException (which is
         * reported), or an entry with neither data nor URI gives null.
         */
        public static MergeResource fromResource( Configuration.Resource resource, int index, String baseUrl,
                                                  URLStreamHandler urlHandler, boolean inline, Log log, BiConsumer<String, Exception> errorHandler )
        {
            if( resource.getData() != null )
            {
                return new MergeResource( Diagnostics.buildLogKey( index + 1, resourceNames ), resource.getData(),
                        resource.getPassword(), inline, errorHandler );
            }
            if( resource.getUri() != null )
            {
                URL url = null;
                try
                {
                    url = SecurityContext.untrusted().withResourceType( ResourceType.MERGE_DOCUMENT ).newURL( baseUrl, resource.getUri(), urlHandler );
                    if( url == null )
                    {
                        return null;
                    }
                    return new MergeResource( url.toExternalForm(), url, resource.getPassword(), inline, errorHandler );
                }
                catch( IOException e )
                {
                    if (errorHandler != null) errorHandler.accept( url != null ? url.toExternalForm() : resource.getUri(), e );
                }
            }
            return null;
        }

        /**
         * A cached document is returned at once; otherwise each call parses the bytes or reads the
         * URL again. With neither data nor URL set, the result is null.
         */
        public PDDocument load( boolean cacheTheDocument ) throws PdfMergeException
        {
            if( loadedDocument != null )
            {
                return loadedDocument;
            }
            PDDocument pdf = null;
            try
            {
                if( data != null )
                {
                    pdf = loadDecrypted(data, password);
                }
                else if( url != null )
                {
                    pdf = loadDecrypted(IOUtils.toByteArray( url.openStream() ), password);
                }
            }
            catch( IOException | PdfMergeException e )
            {
                String message = e.getMessage();
                // The URL is added only to the message of the wrapping exception; a
                // PdfMergeException from loadDecrypted is rethrown as it is.
                if( url != null )
                {
                    message += " (URL: " + url + ")";
                }
                if (errorHandler != null) errorHandler.accept( name, e );
                // When errors are ignored, the failure is still reported and null is returned.
                if( !ignoreErrors )
                {
                    if( e instanceof PdfMergeException )
                    {
                        throw (PdfMergeException) e;
                    }
                    throw new PdfMergeException( message );
                }
            }

            // A null result is also stored here, but the non-null check at the top means the next
            // call tries again.
            if( cacheTheDocument )
            {
                loadedDocument = pdf;
            }
            return pdf;
        }
    }

    /**
     * Captures the information dictionary and the XMP bytes of a source document so that
     * applyMetadata can put them on the output once all pages are in.
     */
    private class MetadataCopier
    {
        PDDocumentInformation info = null;
        byte[] xmpBytes = null;

        void captureMetadata( PDDocument src )
                throws IOException
        {
            info = new PDDocumentInformation( new COSDictionary( src.getDocumentInformation().getCOSObject() ) );
            PDMetadata metadata = src.getDocumentCatalog().getMetadata();
            if( metadata != null )
            {
                xmpBytes = IOUtils.toByteArray( metadata.exportXMPMetadata() );
            }
        }

        /**
         * If nothing was captured, dest keeps its own metadata. An existing XMP stream in dest is
         * reused; otherwise a new one is created and attached to the catalog.
         */
        void applyMetadata( PDDocument dest )
                throws IOException
        {
            if( info != null )
            {
                dest.setDocumentInformation( info );
            }
            if( xmpBytes != null )
            {
                PDMetadata metadata = dest.getDocumentCatalog().getMetadata();
                if( metadata == null )
                {
                    metadata = new PDMetadata( dest );
                    dest.getDocumentCatalog().setMetadata( metadata );
                }
                metadata.importXMPMetadata( xmpBytes );
            }
        }
    }


    /**
     * Works out the transform for each page from the fit setting and records every transform in
     * call order, so overlay can move annotations the same way as the page content.
     */
    private class OverlayTransformer extends Overlay
    {
        private Configuration.OverlayFit fit = Configuration.OverlayFit.CONTAIN;
        private ArrayList<AffineTransform> transforms = new ArrayList<>();

        public void setFit( Configuration.OverlayFit fit )
        {
            this.fit = fit;
        }

        public ArrayList<AffineTransform> getTransforms()
        {
            return transforms;
        }

        @Override

        protected AffineTransform calculateAffineTransform( PDPage layoutPage, PDRectangle overlayRect )
        {
            AffineTransform at = new AffineTransform();

            PDRectangle layoutBox = layoutPage.getMediaBox();
            float pxRatio = layoutBox.getWidth();
            float pxOverlay = overlayRect.getWidth();
            float pyRatio = layoutBox.getHeight();
            float pyOverlay = overlayRect.getHeight();
            // Sizes that match within tolerance keep the identity transform. For example, a 612 ×
            // 792 overlay on a 595 × 842 page under CONTAIN gets scale 0.972 and offsets (0, 36);
            // under COVER it gets scale 1.063 and offsets (-27.8, 0).
            if( FloatTolerance.isSignificantlyDifferent( pxRatio, pxOverlay ) ||
                    FloatTolerance.isSignificantlyDifferent( pyRatio, pyOverlay ) )
            {
                float scaleX = 1f;
                float scaleY = 1f;
                switch( fit )
                {
                    case NONE:
                        transformWithoutScaling( at, pxRatio, pxOverlay, pyRatio, pyOverlay );
                        break;
                    case COVER:
                        scaleOverlayToCoverTarget( at, layoutBox, overlayRect, pxRatio, pxOverlay, pyRatio, pyOverlay );
                        break;
                    case CONTAIN:
                        scaleOverlayToContainInTarget( at, layoutBox, overlayRect, pxRatio, pxOverlay, pyRatio, pyOverlay );
                        break;
                    default:
                        // Any other fit stretches the width and the height separately to fill the
                        // page exactly.
                        at.scale( pxRatio / pxOverlay, pyRatio / pyOverlay );
                }
            }
            transforms.add( at );
            return at;
        }


        /**
         * Only move src rect to target rect without scaling.
         */
        private void transformWithoutScaling( AffineTransform at, float pxRatio, float pxOverlay, float pyRatio, float pyOverlay )
        {
            // Centres the overlay without scaling it; a 612-wide overlay on a 595-wide page is
            // shifted by -8.5.
            at.translate( centerOffset( pxRatio, pxOverlay, 1f ), centerOffset( pyRatio, pyOverlay, 1f ) );
        }

        private void scaleOverlayToContainInTarget( AffineTransform at, PDRectangle target, PDRectangle overlay, float pxRatio,
                                                    float pxOverlay, float pyRatio, float pyOverlay )
        {
            float r1 = pxRatio / pxOverlay;
            float r2 = pyRatio / pyOverlay;
            // The smaller ratio is taken, so the whole overlay fits inside the page and leaves
            // empty bands on one axis.
            float scale = r1 <= r2 ? r1 : r2;
            scaleAndCenterOverlay( at, target, overlay, scale );
        }

        private void scaleOverlayToCoverTarget( AffineTransform at, PDRectangle target, PDRectangle overlay, float pxRatio,
                                                float pxOverlay, float pyRatio, float pyOverlay )
        {
            float r1 = pxRatio / pxOverlay;
            float r2 = pyRatio / pyOverlay;
            // The larger ratio is taken, so the overlay fills the whole page and is cropped on one
            // axis.
            float scale = r1 >= r2 ? r1 : r2;
            scaleAndCenterOverlay( at, target, overlay, scale );
        }

        private void scaleAndCenterOverlay( AffineTransform at, PDRectangle target, PDRectangle overlay, float scale )
        {
            // The translation is applied before the scale, so the offsets are in page units while
            // the scale applies to the overlay's own coordinates.
            at.translate( centerOffset( target.getWidth(), overlay.getWidth(), scale ), centerOffset( target.getHeight(), overlay.getHeight(), scale ) );
            at.scale( scale, scale );
        }

        private float centerOffset( float targetSize, float overlaySize, float scale )
        {
            // Half the space left over once the overlay is scaled; it is negative when the scaled
            // overlay is larger than the target.
            return (targetSize - scale * overlaySize) / 2;
        }
    }
}
