/*
 * Loads, tracks and saves the single XHTML document an Editor shows, and registers the undo, redo,
 * print, browser-preview and save actions for it. The whole-document loaders funnel into
 * loadSourceWithEncoding, which replaces container and xmlSource, attaches the shared UndoManager
 * and DocumentStateMarker to the new document's UndoableEditManager, and records the saved state
 * that isModified and the save action compare against. Fragment insertion and HTML pasting reuse
 * the loaded source's encoding, so a document has to be loaded before they run. When a load
 * carries a non-negative source offset, CommentAwareProcessor slips a marker comment into the
 * character stream and turns its parsed position into the caret position.
 */
package com.dallator.eong;

import com.dallator.apache.xerces.xni.Augmentations;
import com.dallator.apache.xerces.xni.QName;
import com.dallator.apache.xerces.xni.XMLAttributes;
import com.dallator.apache.xerces.xni.XMLString;
import com.dallator.apache.xerces.xni.XNIException;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.DocumentFilter;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.StyledDocumentSupport;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.comments.CommentList;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.NodeProvider;
import com.dallator.edf.editop.Replacement;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.eong.html.HtmlImportFlavor;
import com.dallator.eong.action.EditorActionRegistry;
import com.dallator.eong.action.KeyBinder;
import com.dallator.eong.resources.DiffStyles;
import com.dallator.eong.modules.AnnotationModule;
import com.dallator.eong.modules.VersioTrackModule;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.UndoManager;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeExtractor;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.text.TextSourceWriter;
import com.dallator.util.text.TextSource;
import com.dallator.util.text.XMLLoader;
import com.dallator.util.text.XMLSource;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.parser.DOMParserExt;
import com.dallator.xml.core.model.dom.undo.DocumentState;
import com.dallator.xml.core.model.dom.undo.DocumentStateMarker;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.awt.event.ActionEvent;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import javax.swing.SwingUtilities;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ranges.Range;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DocumentManager {

    /**
     * Action keys: the constructor registers UNDO, REDO, PRINT, SHOW_IN_BROWSER and SAVE_DOCUMENT
     * in the editor's action pool under these names, and DOCUMENT_IMPORT is used by pasteHtml as a
     * flag key in the paste arguments.
     */
    public static final String NEW_DOCUMENT = "new-document";

    public static final String OPEN_DOCUMENT = "open-document";

    public static final String OPEN_TEXT_DOCUMENT = "open-text-document";
    
    public static final String OPEN_SAMPLE_DOCUMENT = "open-sample-document";
    
    public static final String OPEN_URL = "open-url";
    
    public static final String CLOSE_DOCUMENT = "close-document";
    
    public static final String SAVE_DOCUMENT = "save-document";
    
    public static final String PRINT = "print";
    
    public static final String UNDO = "undo";
    
    public static final String REDO = "redo";
    
    public static final String SHOW_IN_BROWSER = "show-in-browser";
    
    public static final String DOCUMENT_IMPORT = "document-import";
    
    private TextSource textSource = null;
    
    /**
     * Parsed form of the current document; null until the first successful load. The style sheet
     * accessors, isModified, recordSavedState and insertFragment dereference it without a check.
     */
    private XMLContainer container = null;
    
    private Editor editor = null;
    
    /**
     * Undo state captured at the last load or save; isModified compares the current state with it
     * by reference, so any edit or undo that yields another state object counts as a change.
     */
    private DocumentState savedState = null;
    
    /**
     * Rebound to each loaded document's edit manager. SaveDocument ties its enabled state to this
     * marker's documentModified property.
     */
    private DocumentStateMarker stateMarker = new DocumentStateMarker();
    
    private File file = null;
    
    /**
     * Bound to the document on every load and detached again in close2.
     */
    private final CommentList comments = new CommentList(AnnotationModule.commentConfig);

    /**
     * One instance for the manager's whole lifetime. It listens to whichever document's edit
     * manager is current, and the Undo and Redo actions operate on it.
     */
    private UndoManager undoManager = new UndoManager();
    
    /**
     * Source text of the last load. Its encoding drives serialization, saving and fragment
     * parsing. Full loads replace it, and so do loadDocumentFromUrl and pasteHtml.
     */
    private XMLSource xmlSource = null;
    
    private String name = null;
    
    private String location = null; // location of the current document; used when saving
    
    /**
     * Creates the actions and binds keys to them. Undo, redo and save are bound on the main panel,
     * while print, show-in-browser and save are bound on the XML component, so save is reachable
     * from both.
     */
    public DocumentManager(Editor anEditor) {
    	editor = anEditor;
    	EditorActionRegistry pool = anEditor.getActionPool();

    	UndoAction undoAction = new UndoAction(undoManager);
    	pool.addAction(UNDO, undoAction);

    	RedoAction redoAction = new RedoAction(undoManager);
    	pool.addAction(REDO, redoAction);

    	PrintAction printAction = new PrintAction(PRINT, true, anEditor.getXHTMLEditorKitExt());
    	pool.addAction(PRINT, printAction);

    	ShowInBrowserAction showInBrowserAction = new ShowInBrowserAction(SHOW_IN_BROWSER, true,
                anEditor.getXHTMLEditorKitExt());
        pool.addAction(SHOW_IN_BROWSER, showInBrowserAction);

        SaveDocument saveDocumentAction = new SaveDocument(anEditor, SAVE_DOCUMENT, false, anEditor.getXHTMLEditorKitExt(),
                SAVE_DOCUMENT);
    	pool.addAction(SAVE_DOCUMENT, saveDocumentAction);
    	
    	// bind the keys
    	KeyBinder mainPanelBinder = anEditor.getMainPanel().getKeyBinder();
    	KeyBinder xmlComponentBinder = anEditor.getXMLComponent().getKeyBinder();
    	mainPanelBinder.bind(UNDO, undoAction);
    	mainPanelBinder.bind(REDO, redoAction);
    	mainPanelBinder.bind(SAVE_DOCUMENT, saveDocumentAction);
    	xmlComponentBinder.bind(PRINT, printAction);
    	xmlComponentBinder.bind(SHOW_IN_BROWSER, showInBrowserAction);
    	xmlComponentBinder.bind(SAVE_DOCUMENT, saveDocumentAction);
    }

    public TextSource getXmlSource() {
        return xmlSource;
    }
    
    public void setLocation(String location) {
    	this.location = location;
    }
    
    public String getLocation() {
    	return location;
    }
    
    public XMLContainer getContainer() {
    	return container;
    }
    
    public UndoManager getUndoManager() {
    	return undoManager;
    }
    
    public final CommentList getComments() {
        return comments;
    }
    
    /**
     * The three style sheet accessors read the current container's document and fail if nothing
     * has been loaded yet.
     */
    public StyleSheetList getStyleSheets2() {
        return container.getDocument().getStyleSheets();
    }
    
    public StyleSheetList getExternalStyleSheets2() {
        return container.getDocument().getExternalStyleSheets();	
    }

    /**
     * Requires a prior load, because xmlSource starts out null.
     */
    public String getEncoding() {
        return xmlSource.getEncoding();
    }

    public DocumentStateMarker getStateMarker() {
        return stateMarker;
    }
    
    public StyleSheetList getEmbeddedStyleSheets2() {
        return container.getDocument().getEmbeddedStyleSheets();
    }
    /**
     * Works on a deep clone, so the meta element and any boundary marking never reach the live,
     * undo-tracked document. The optional marker is given both the clone and the original before
     * serialization, and afterwards it strips its marks from the text once line breaks are
     * normalized with convertLF.
     */
    private String serializeDocument(Document document, String encoding, final DomRangeMarker marker) {
//      clone a new instance of the XML document
        Document docClone = (Document)document.cloneNode(true);
        if (null != marker) {
            marker.markBoundary(docClone, document);
        }
        
        // add <meta> tag for http-equiv=Content-Type
        XHTMLToolkit.setMetaElement(docClone, "Content-Type", null, true, "text/html; charset=" + encoding, null);
        
//      serialize the complete document
        XMLSerializer serializer = new XMLSerializer();
        // Named entity references are written unless the configuration asks for numeric character
        // references.
        serializer.setEntityReferences(!editor.getEditorConfiguration().isNumericCharacterReferences());
        serializer.setEncoding(encoding);
        serializer.setPrettyPrint(true);
        
        String txt = serializer.serialize(docClone);
        if (null != marker) {
            txt = marker.removeMarker(StringToolkit.convertLF(txt, StringToolkit.STRING_NEW_LINE));
        }
        return txt;
    }
    
    /**
     * Returns null while no document is loaded, because serializeCurrent needs both a container
     * and a source.
     */
    public String getSerializedText() {
        return serializeCurrent(null);
    }

    /**
     * Returns the serialized document, which the content cache keeps.
     */
    public String getDocumentKey() {
        // The key is the complete serialized text, so restoreDocument can reopen it directly
        // through openDocument.
        return getSerializedText();
    }

    /**
     * Restores a cached document: the configuration it was edited with, then its content.
     */
    public void restoreDocument(String documentKey, String configKey) {
        // The configuration is restored first because the load that follows reads settings from
        // it, such as the URL handler and the palette flag.
        if (null != configKey) {
            editor.getEditorConfiguration().loadConfig(configKey);
        }
        if (null != documentKey) {
            openDocument(documentKey);
        }
    }
    
    /**
     * Package-private entry that accepts an optional DomRangeMarker; it returns null instead of
     * failing when nothing is loaded.
     */
    String serializeCurrent(DomRangeMarker marker) {
    	if( null != container && null != xmlSource ) {
            return serializeDocument(container.getDocument(), xmlSource.getEncoding(), marker);
        }
        return null;
    }
    
//  load a document from a URL and display it
    public void loadUrl(String anUrlString, String encoding) {
    	try {
	    	// A relative string is resolved against the editor's code base, and the absolute form
	    	// becomes the InputSource's system ID.
	    	URL anUrl = URLToolkit.newURL(editor.getCodeBase().toString(), anUrlString);
            anUrlString = anUrl.toString();
	    	
	    	InputSource source = new InputSource(anUrlString);
	        source.setEncoding(null);
	        
	        // Offset -1 selects a plain XMLProcessor, so no caret position is computed.
	        loadSourceWithEncoding(source, -1, encoding);
    	}
    	catch (Exception exception) {
            // Load failures are shown in a dialog only when an editor with a main panel exists;
            // otherwise they are silently dropped.
            if (null != editor && null != editor.getMainPanel()) {
                editor.getMainPanel().showErrorDialog(exception, "Could not load document!");
            }
    	}
    }

    public void openLocation(String anUrlString) {    	
    	// Only file: URLs are kept as the save location; any other URL clears it, so SaveDocument
    	// later falls back to the save-as dialog instead of writing back.
    	if(anUrlString.startsWith("file:/")) {
    		setLocation(anUrlString);
    	}
    	else {
    		setLocation(null);
    	}
    	
    	// The URL string also travels as the encoding argument. loadSourceWithEncoding hands that
    	// argument to setBaseUrl, so the document's own URL becomes its base URL.
    	loadUrl(anUrlString, anUrlString);
    }

    public void loadSource(InputSource source, int offset) throws FileNotFoundException, IOException, SAXException, TransformerException {
    	loadSourceWithEncoding(source, offset, null);
    }
    
    public void loadSourceWithEncoding(InputSource source, int offset, String encoding) throws IOException, SAXException, TransformerException, FileNotFoundException {
    	// Loads the raw text in XHTML mode, fetching through the configured URL manager as stream
    	// handler.
    	XMLLoader loader = new XMLLoader();
    	loader.setXHTML(true);
    	loader.setURLStreamHandler(editor.getEditorConfiguration().getUrlManager());
    	
    	xmlSource = loader.load(source);
        // Empty document text falls back to newDocument, which loads the default template and
        // re-enters this method through loadUrl.
        if (StringToolkit.isEmpty(xmlSource.getDocument())) {
        	newDocument();
        }
        else {
            // The component is closed before container is replaced, so it no longer shows the old
            // tree while the new one is built.
            editor.getXMLComponent().close();

        	XMLProcessor processor = createProcessor(offset);  
        	// The encoding argument is passed to setBaseUrl, and the resolved base URL then
        	// becomes the base URI used for relative references during processing.
        	editor.getEditorConfiguration().setBaseUrl(encoding);
        	processor.setBaseURI(editor.getEditorConfiguration().getResolvedBaseUrl());

            processor.setCleanup(3);
            processor.setDocumentType(2);   
        	container = processor.process(xmlSource);
        	
        	PSVIDocumentImplExt document = container.getDocument();
            // Only a CommentAwareProcessor yields an insertion point. It is read right after
            // process, so it belongs to this parse.
            BoundaryPoint selectAt = processor instanceof CommentAwareProcessor ? ((CommentAwareProcessor) processor).state.insertionPoint : null;

            // The history is cleared before the new manager is wired in. The saved state is
            // recorded before editing is enabled, so the freshly loaded document reads as
            // unmodified.
            undoManager.discardAllEdits();

            UndoableEditManager undoableEditManager = document.getUndoableEditManager();
            undoableEditManager.addEditListener( undoManager );
            stateMarker.setUndoableEditManager(undoableEditManager);
            stateMarker.clearDocumentState();
            recordSavedState();
            undoableEditManager.setEnabled(true);
            comments.setDocument(document);

            JXMLComponentExt xmlComponent = editor.getXMLComponent();
            // The component is initialised with the new container first; the breadcrumb handler is
            // set up only when the document palette is enabled.
            xmlComponent.init(container);
            if (editor.getEditorConfiguration().isDocumentPaletteEnabled()) {
                editor.getBreadCrumbHandler().init(editor);
            }

            if (null != selectAt) {
                // Collapsed selection: start and end are the same point, which places the caret at
                // the requested source offset.
                xmlComponent.getCaret().select(selectAt, selectAt);
            }
            
            MainPanel mainPanel = editor.getMainPanel();
            if (mainPanel.isSourceViewEnabled()) {
                // Keeps an open source view in step with the document just loaded.
                mainPanel.updateSourceView();
            }
            
//            for Versiotrack support in comparison mode
            VersioTrackModule vtModule = editor.getMainPanel().getVersioTrackModule();
            // Re-applies the module's current comparison flag to the new document, starting
            // comparison mode if the flag is set and ending it otherwise.
            if (null != vtModule) {
            	if (vtModule.isComparisonMode())
            		vtModule.startComparisonMode();
            	else
            		vtModule.endComparisonMode();
            }
        }
        
    }
    
    /**
     * Reverses the wiring done at load. The undo listener is removed and editing is disabled
     * before the tree is emptied, so the removal never reaches the UndoManager's history.
     * container stays set, which leaves the accessors working on an empty document.
     */
    public void close2() {
        if (null != container) {
            stateMarker.clearDocumentState();
        	PSVIDocumentImplExt document = container.getDocument();
            UndoableEditManager undoableEditManager = document.getUndoableEditManager();
            undoableEditManager.removeEditListener( undoManager );
            undoableEditManager.setEnabled(false);
            comments.setDocument(null);
            undoManager.discardAllEdits();
            DOMToolkit.removeAllDescendants(document);
        }
        textSource = null;
    }
    
    /**
     * Precedence: the configured start document string, then the start URL, then the bundled
     * template. A start URL without a start encoding goes through openLocation, so a file: URL
     * also becomes the save location.
     */
    public void loadDefaultTemplate(String encoding) {
    	if(editor.getEditorConfiguration().getStartDocument() != null) {
    		openDocument(editor.getEditorConfiguration().getStartDocument());
        }
        else
	    	if(editor.getEditorConfiguration().getStartURL() != null) {
	    		if(editor.getEditorConfiguration().getStartEncoding() == null) {
	    			openLocation(editor.getEditorConfiguration().getStartURL());
	    		}
	    		else {
	    			String useEncoding = editor.getEditorConfiguration().getStartEncoding();
	    			// The literal text "null" in the configuration stands for no value and is
	    			// turned into a real null.
	    			if(useEncoding.equals("null")) useEncoding = null;
	    			loadUrl(editor.getEditorConfiguration().getStartURL(), useEncoding);
	    		}
	     	}
	    	else {
                // The default template is a resource resolved relative to the DiffStyles class.
                String templateURL = URLToolkit.getResource(DiffStyles.class, "template.html").toString();
                loadUrl(templateURL, encoding);
	    	}
     }
     
    /**
     * Same precedence as loadDefaultTemplate, but it falls back to templateLegacy.html. pasteHtml
     * uses it as the base document for imported HTML.
     */
    public void loadLegacyTemplate(String encoding) {
    	if(editor.getEditorConfiguration().getStartDocument() != null) {
    		openDocument(editor.getEditorConfiguration().getStartDocument());
        }
        else
	    	if(editor.getEditorConfiguration().getStartURL() != null) {
	    		if(editor.getEditorConfiguration().getStartEncoding() == null) {
	    			openLocation(editor.getEditorConfiguration().getStartURL());
	    		}
	    		else {
	    			String useEncoding = editor.getEditorConfiguration().getStartEncoding();
	    			if(useEncoding.equals("null")) useEncoding = null;
	    			loadUrl(editor.getEditorConfiguration().getStartURL(), useEncoding);
	    		}
	     	}
	    	else {
                String templateURL = URLToolkit.getResource(DiffStyles.class, "templateLegacy.html").toString();
                loadUrl(templateURL, encoding);
	    	}
     }

    public void newDocument() {
        // Passes null, so the base URL is reset through setBaseUrl(null) when the template is
        // loaded.
        loadDefaultTemplate(null);
    }

    /**
     * Writes the serialized document to the given file, then marks the current undo state as saved
     * and remembers the written URL as the new location.
     */
    public void saveFile(File newFile) throws IOException, URISyntaxException {
    	String strFile = URLToolkit.newFileURL(newFile.toString()).toString();
    	if (null != strFile) {
            // Commits the open edit group first, so the state recorded as saved afterwards
            // includes edits still in progress.
            editor.getXMLComponent().getDocument().getUndoableEditManager().commitGroup();
            // The extension check is case-sensitive: "notes" becomes "notes.html", and
            // "notes.HTML" becomes "notes.HTML.html".
            if (!strFile.endsWith(".html") && !strFile.endsWith(".xhtml") && !strFile.endsWith(".htm") && !strFile.endsWith(".xml")) {
            	strFile += ".html";
            }
            // A local TextSource that shadows the field; it carries the target URL, the text and
            // the loaded encoding to the writer.
            TextSource textSource = new TextSource();
            textSource.setSystemId(strFile);
            textSource.setDocument(getSerializedText());
            textSource.setEncoding(xmlSource.getEncoding());
            TextSourceWriter ts = new TextSourceWriter();
            ts.save(textSource);
            stateMarker.saveDocumentState();
            recordSavedState();
            setLocation(strFile);    	                    
    	}
    }
    
    /**
     * Requires a loaded container. Returns true after any edit or undo that leaves the edit
     * manager in another state object than the one recorded at load or save.
     */
    public boolean isModified() {
        // The document counts as modified when the current undo state differs from the recorded
        // one.
        return (container.getDocument().getUndoableEditManager().getDocumentState() != savedState);
    }

    private void recordSavedState() {
        savedState = container.getDocument().getUndoableEditManager().getDocumentState();
    }

    public String getName() {
        return name;
    }
    
    /**
     * Runs on the Swing event thread. Printing starts only if the user confirms the print dialog,
     * and any failure is only logged at finest level.
     */
    public void print() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    PrinterJob job = PrinterJob.getPrinterJob();
                    job.setPageable(editor.getXMLComponent().getPageable());
                    if (job.printDialog()) {
                        job.print();
                    }
                }
                catch (Exception ex) {
                    editor.getLogger().finest("Printing exception: " + ex);
                }
            }
        });
    }
    
    public File saveTemporaryCopy() {
    	// Everything below works on a deep clone, so the base element and its removals never show
    	// up in the live document or its undo history.
    	PSVIDocumentImplExt domDocumentClone = (PSVIDocumentImplExt) editor.getXMLComponent().getDocument().cloneNode(true);
    	if (null != domDocumentClone) {
   		 	domDocumentClone.getUndoableEditManager().commitGroup();
   		 	// A base element carrying the resolved base URL lets relative links and images in the
   		 	// temporary copy resolve against the document's real location.
   		 	Element baseElement = domDocumentClone.createElement("base");
   		 	baseElement.setAttribute("href", editor.getEditorConfiguration().getResolvedBaseUrl());
   		 	// The first head element receives the new base element.
   		 	Node headElement = domDocumentClone.getElementsByTagName("head").item(0);
   		 	
//			 remove all <base> tags
			NodeList baseElements = domDocumentClone.getElementsByTagName("base");
			if (null != baseElements) {
				
//    	   		the list is live, so remove from its end
				for (int index = baseElements.getLength() - 1; index >= 0; index--) {
					Node tag = baseElements.item(index);
					Node parentnode = tag.getParentNode();
					parentnode.removeChild(tag);  
	        	}
    	   	}
			// Appended after the removals, so the copy ends up with exactly this one base element.
			headElement.appendChild(baseElement);
			String text = serializeDocument(domDocumentClone, xmlSource.getEncoding(), null);
			XMLSource tmpSource = new XMLSource();
			tmpSource.setEncoding(xmlSource.getEncoding());
			tmpSource.setDocument(text);
			TextSourceWriter saver = new TextSourceWriter();
			try {
				// Written as a temporary file named with prefix "edfTemp" and suffix ".html". Any
				// write failure yields null, which ShowInBrowserAction reports.
				return saver.saveToTempFile(tmpSource, "edfTemp", ".html");
			}
			catch (Exception ex) {
				return null;
			}
   		}
    	
    	return null;   	
    }
    
    public void insertHtml(String html) {
        // Inserts at the caret, keeps the undo history and passes no base URL.
        insertFragment(html, null, true, null);
    }
    
    /**
     * Inserts an HTML fragment into the current document, either at the given range or
     * at the current position.
     *
     * @param html the fragment source
     * @param encoding passed to the editor configuration before processing
     * @param keepUndo if {@code false}, all undoable edits are discarded afterwards
     * @param dragAndDropRange the range to replace, or {@code null}
     */
    public void insertFragment(String html, String encoding, boolean keepUndo, BoundaryContainer dragAndDropRange) {
        try {
            
            // load the fragment and process it with the parser
            XMLSource fragmentSource = new XMLSource();
            fragmentSource.setDocument(html);
            fragmentSource.setEncoding(xmlSource.getEncoding());
        
            // Offset -1 gives a plain processor; a fragment needs no caret marker.
            XMLProcessor processor = createProcessor(-1);
            editor.getEditorConfiguration().setBaseUrl(encoding);
            // The fragment's system ID is the base URL resolved after setBaseUrl(encoding), so
            // relative references in it resolve the way the current configuration says.
            fragmentSource.setSystemId(editor.getEditorConfiguration().getResolvedBaseUrl());
            processor.setCleanup(2);
            processor.setDocumentType(2);
            
            XMLContainer fragmentContainer = processor.process(fragmentSource);
            PSVIDocumentImplExt fragmentDocument = fragmentContainer.getDocument();
            
            PSVIDocumentImplExt document = container.getDocument();
            
            // style the fragment document with the XHTML transitional style sheet
            StyleResolver styledDocument = StyledDocumentSupport.create(fragmentDocument);
            CSSStyleSheetImpl sheet;
            try {
                sheet = XHTMLToolkit.getXHTMLTransitionalStyleSheet();
            }
            catch (Exception ex) {
                // A failure to load the sheet is wrapped as an unchecked exception and ends up in
                // the outer catch, so no insertion happens.
                throw new RuntimeException(ex);
            }
            styledDocument.addAuthorSheet(sheet);
            
            // filter the fragment
            DocumentFilter filter = new DocumentFilter();
            filter.setStandardNodeConversionEnabled(false);
            filter.filterIncoming(fragmentDocument, styledDocument);
            
            // import the contents into the current document
            String namespaceURI = "";
            // Uses the document's namespace when it has one and the XHTML namespace otherwise; the
            // fragment root is moved into it before the deep import, so imported nodes match the
            // target tree.
            if (document.getNamespaceURI() != null) {
                namespaceURI = document.getNamespaceURI();
            }
            else {
                namespaceURI = "http://www.w3.org/1999/xhtml";
            }
            
            Node imported = document.importNode(
                DOMToolkit.changeNamespace(fragmentDocument.getDocumentElement(), namespaceURI, fragmentDocument.getNamespaceURI(), true), true);
            // determine the content of the imported document, e.g. its body. If there is no
            // body or html element, take 'imported' itself (a fragment that parses as XML has
            // its one element as root), or the contents of a root html element.
            BoundaryContainer workingRange = new BoundaryContainer(document);
            Node contentNode = null;
            // Case order example: an imported html root with a body child yields the body's
            // contents; a bare p root is wrapped in a new DocumentFragment so the p itself is
            // kept; an html root without body children yields its own children.
            if (null != (contentNode = DOMToolkit.getChildByName(imported, "body", false))) {
                workingRange.selectNodeContents(contentNode);
            }
            else if (null != (contentNode = DOMToolkit.getChildByName(imported, "html", false))) {
                workingRange.selectNodeContents(contentNode);
            }
            else if (!"html".equalsIgnoreCase(imported.getLocalName())) {
                DocumentFragment root = document.createDocumentFragment();
                root.appendChild(imported);
                workingRange.selectNodeContents(root);
            }
            else {
                workingRange.selectNodeContents(imported);
            }
            
            RangeExtractor te = new RangeExtractor();
            te.setFragmentOnly(true);
            // cloneContents copies the selected range into a DocumentFragment, leaving the
            // imported nodes themselves untouched.
            DocumentFragment fragmentNode = te.cloneContents(workingRange);
            
            if (dragAndDropRange != null) {
                
                // insert the contents at the drop position; a replaced element there is
                // overwritten by the fragment
                Node contentValueNode = RangeToolkit.getNodeContentFragmentNode(dragAndDropRange);
                // When the node at the drop range counts as a replaced element for the editor kit,
                // the range is cleared and the fragment is placed there directly; otherwise a
                // Replacement edit is performed on that range.
                if (editor.getXHTMLEditorKitExt().isReplacedElement(contentValueNode)) {
                    dragAndDropRange.deleteContents();
                    dragAndDropRange.insertNode(fragmentNode);
                }
                else {
                    Replacement replace = new Replacement(editor.getXHTMLEditorKitExt());
                    replace.setNode(fragmentNode);
                    replace.setRange(dragAndDropRange);     // force replace to insert the fragment at a
                                                            // fixed position 
                    replace.perform();
                }
            }
            else {
                Insertion insertion = new Insertion(editor.getXHTMLEditorKitExt());
                insertion.setNode(fragmentNode);
                // The fragment's blocks stay blocks of their own; merging (as a paste does) put
                // a paragraph's text into the paragraph at the caret and left an empty one. The
                // caret stays at the end of what was inserted, not in the block after it.
                insertion.setMerge(false);
                insertion.setCaretUpdate(Insertion.CARET_UPDATE_DOT_END);
                // perform applies the insertion at the current caret with merging off and the
                // caret moved to the end of the inserted content.
                insertion.perform();
            }
            // With keepUndo false, the whole history is discarded, this insertion included.
            if( !keepUndo ) {
                undoManager.discardAllEdits();
            }
                      
        }
        catch (Exception ex) {
            // Any failure in parsing, filtering or inserting is only printed; no exception leaves
            // this method.
            ex.printStackTrace();
        }
    }
    
    private class AncestorNodeProvider implements NodeProvider {
        
        private Node listAncestor = null;
        private Node tableAncestor = null;
        private Node rowAncestor = null;
        
        public AncestorNodeProvider(EditorComponent xmlComponent, Range[] ranges) {
            XMLEditorKit editorKit = xmlComponent.getEditorKit();
            ListToolkit listToolkit = editorKit.getListToolkit();
            TableToolkit tableToolkit = editorKit.getTableToolkit();
            for (Range range : ranges) {
                if (null != range) {
                    for (Node anc = range.getCommonAncestorContainer(); anc != null; anc = anc.getParentNode()) {
                        if (listToolkit.hasListName(anc) && null == listAncestor) {
                            listAncestor = anc;
                        }
                        if (tableToolkit.hasTableName(anc) && null == tableAncestor) {
                            tableAncestor = anc;
                        }
                        if (tableToolkit.hasTableRowName(anc) && null == rowAncestor) {
                            rowAncestor = anc;
                        }
                    }
                }
            }
        }

        public Node createListForNode(Node node) {
            if (null != listAncestor) {
                return listAncestor.cloneNode(false);
            }
            return null;
        }

        public Node createListItemForNode(Node node) {
            // no list item ancestors defined
            return null;
        }

        public Node createTableForNode(Node node) {
            if (null != tableAncestor) {
                return tableAncestor.cloneNode(false);
            }
            return null;
        }

        public Node createTableRowForNode(Node node) {
            if (null != rowAncestor) {
                return rowAncestor.cloneNode(false);
            }
            return null;
        }

        public Node createTableCellForNode(Node node) {
            // no cell defined
            return null;
        }
    }
    
    private boolean isFragmentValid(PSVIDocumentImplExt doc) {
        boolean success = true;
        ArrayList<NodeList> invalidTagsList = new ArrayList<NodeList>();
        invalidTagsList.add(doc.getElementsByTagName("body"));
        invalidTagsList.add(doc.getElementsByTagName("head"));
        invalidTagsList.add(doc.getElementsByTagName("html"));
        invalidTagsList.add(doc.getElementsByTagName("base"));
        
        invalidTagsList.add(doc.getElementsByTagName("meta"));
        invalidTagsList.add(doc.getElementsByTagName("style"));
        invalidTagsList.add(doc.getElementsByTagName("title"));
        
        for (int i = 0; i < invalidTagsList.size(); i++) {
            NodeList nodeList = invalidTagsList.get(i);
            if (nodeList.getLength() > 0) {
                StringBuffer msg = new StringBuffer();
                msg.append("Error when inserting document fragment. Found \"");
                msg.append(nodeList.item(0).getNodeName());
                msg.append("\" node in the inserted fragment. " +
                        "Please make sure to insert fragments only and not entire documents.");
                editor.getLogger().warning(msg.toString());
                success = false;
            }
        }
        
        return success;
    }
    
    /**
     * Inserts the content of a URL at the caret instead of replacing the document. xmlSource is
     * replaced first, so the fragment is parsed with this source's encoding; this loader gets no
     * URL stream handler.
     */
    public void loadDocumentFromUrl(String anUrlString) {
    	try {
        	URL anUrl = URLToolkit.newURL(editor.getCodeBase().toString(), anUrlString);
            anUrlString = anUrl.toString();
            
            InputSource source = new InputSource(anUrlString);
            source.setEncoding(null);
            
            XMLLoader loader = new XMLLoader();
            loader.setXHTML(true);
            
            xmlSource = loader.load(source);

            // Keeps undo and passes no base URL.
            insertFragment(xmlSource.getDocument(), null, true, null);
    	}
    	catch (Exception exception) {
    	    exception.printStackTrace();
    	}
   	}

    public void openUrl(String anUrlString) {
    	// The URL string also serves as the encoding argument, which ends up as the base URL
    	// through setBaseUrl.
    	openUrlWithEncoding(anUrlString, anUrlString);
    }

    public void openUrlWithEncoding(String anUrlString, String encoding) {
        try {
            URL anUrl = URLToolkit.newURL(editor.getCodeBase().toString(), anUrlString);
            // Resolved against the code base and imported through pasteHtml. Only a malformed URL
            // is caught here.
            pasteHtml(new InputSource(anUrl.toString()), encoding);
        }
        catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
    }

    public void loadText(String text) {
        loadTextWithEncoding(text, null);
    }
    
    public void loadTextWithEncoding(String text, String encoding) {
        
        // Wraps the text in a reader, so the loader gets no system ID for it.
        pasteHtml(new InputSource(new StringReader(text)), encoding);
    }
    
    /**
     * Replaces the document with the legacy template and then pastes the loaded HTML into it as
     * text/html, so the import goes through the editor's paste pipeline instead of direct parsing.
     */
    private void pasteHtml(InputSource source, String encoding) {
        
        loadLegacyTemplate(encoding);
        // render the configured block elements as blocks
        String[] blockNames = editor.getEditorConfiguration().getContainerElements();
        // Builds a single CSS rule from the configured container elements; for div and section it
        // reads "div, section { display: block; }", and it is added as an author sheet.
        if (blockNames != null && blockNames.length > 0) {
            String rule = "";
            for (int i = 0; i < blockNames.length; i++) {
                rule += blockNames[i];
                if (i < (blockNames.length - 1)) {
                    rule += ", ";
                }
            }
            rule += " { display: block; }";
            CSSStyleSheetImpl sheet = new CSSStyleSheetImpl();
            sheet.setCssText(rule);
            editor.getXHTMLEditorKitExt().getStyledDocument().addAuthorSheet(sheet);
        }
        
        // load text source
        try {
            // The source's own encoding is cleared before loading.
            source.setEncoding(null);
            XMLLoader loader = new XMLLoader();
            loader.setXHTML(true);

            xmlSource = loader.load(source);
            
            HashMap<String, Object> arguments = new HashMap<String, Object>();
            // Flags this paste as a document import for the paste handling in the component.
            arguments.put(DOCUMENT_IMPORT, Boolean.TRUE);
            
            editor.getEditorConfiguration().setBaseUrl(encoding);
            editor.getEditorConfiguration().getResolvedBaseUrl();
            

            HtmlImportFlavor importFlavor = editor.getXHTMLEditorKitExt().getHtmlImportFlavorExt();
            importFlavor.setImportMode(editor.getEditorConfiguration().getDocumentMode());
            // The import flavor gets the configured document mode and is switched off while
            // pasteString runs, then switched on again.
            importFlavor.setActive(false);
            editor.getXMLComponent().pasteString(xmlSource.getDocument(), 
                    "text/html", arguments);
            importFlavor.setActive(true);

            
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
    
    
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name changes only after loadSource returns, so a load that throws leaves the previous
     * name in place.
     */
    public void loadNamedDocument(InputSource source, int offset, String name) throws FileNotFoundException, IOException, SAXException, TransformerException {
        loadSource(source, offset);
        setName(name);
    }

    public void loadNamedDocumentContent(String xmlString, String name) {
        // openDocument reports failures in a dialog instead of throwing, so the name is set even
        // when loading failed.
        openDocument(xmlString);
        setName(name);
    }

    public void openDocument(String xmlString) {
        loadDocument(xmlString, null);
    }

    public void loadDocument(String xmlString, String encoding) {
        loadDocumentString(xmlString, -1, encoding);
    }

    /**
     * Load errors are caught and shown in a dialog labelled "Could not load document!".
     */
    public void loadDocumentString(String xmlString, int offset, String encoding) {
        InputSource source = new InputSource(new StringReader(xmlString));
        try {
            loadSourceWithEncoding(source, offset, encoding);
        }
        catch (Exception e) {
            editor.getMainPanel().showErrorDialog(e, "Could not load document!");
        }
    }
    

    /**
     * Creates a {@link XMLProcessor} instance; for a non-negative start offset, one that
     * locates an insertion point at that offset of the source.
     *
     * @param startOffset the source offset of the insertion point, or a negative value
     * @return an instance of {@link XMLProcessor}; never
     * {@code null}
     */
    private XMLProcessor createProcessor(int startOffset) {
        // Offset -1 yields a plain XMLProcessor; offset 0 or more yields a CommentAwareProcessor
        // that locates a caret at that source position.
        return (0 > startOffset) ? new XMLProcessor() : new CommentAwareProcessor(startOffset);
    }
    
    
    /**
     * Specialized {@link XMLProcessor} that injects a hidden marker comment into the
     * source at a given offset. After parsing, the position of that comment becomes
     * the insertion point and the comment is removed.
     */
    private static class CommentAwareProcessor extends XMLProcessor {
        /**
         * Shared by the source reader and the DOM parser of one processing run, which is how the
         * reader learns when the parser has just finished a token.
         */
        final MarkerState state;
        
        public CommentAwareProcessor(int markerOffset) {
            state = new MarkerState(markerOffset);
        }

        @Override
        protected DOMParserExt createDOMParser() {
            // isMarkerConsumed returns true while no marker has been generated, so a fresh
            // processor gets the marker-aware parser below. The call also clears any previous
            // insertion point.
            if (!state.isMarkerConsumed()) {
                return super.createDOMParser();
            }
            
            // Each parser callback sets capturing after handling its event, so the reader serves
            // marker characters only at the point where the parser has just completed a token.
            return new DOMParserExt() {
                @Override
                public Document getDocument() {
                    Document d = super.getDocument();
                    // The insertion point is resolved when the finished document is fetched: the
                    // marker comment is found, its position recorded and the comment removed.
                    state.relocateInsertionPoint(d);
                    return d;
                }

                @Override
                public void processingInstruction(String target, XMLString data, Augmentations augmentations) {
                    super.processingInstruction(target, data, augmentations);
                    state.setCapturing(true);
                }

                @Override
                public void comment(XMLString text, Augmentations augs) throws XNIException {
                    super.comment(text, augs);
                    // fCurrentNode is the node the comment was just appended to, which becomes the
                    // holder searched later by relocateInsertionPoint.
                    state.checkMarkerComment(text, this, this.fCurrentNode);
                    state.setCapturing(true);
                }

                @Override
                public void characters(XMLString text, Augmentations augs) throws XNIException {
                    super.characters(text, augs);
                    state.setCapturing(true);
                }

                @Override
                public void endElement(QName element, Augmentations augs) throws XNIException {
                    super.endElement(element, augs);
                    state.setCapturing(true);
                }

                @Override
                public void startElement(QName elementQName, XMLAttributes attrList, Augmentations augmentations) throws XNIException {
                    super.startElement(elementQName, attrList, augmentations);
                    state.setCapturing(true);
                }

                @Override
                public void endCDATA(Augmentations arg0) throws XNIException {
                    super.endCDATA(arg0);
                    state.setCapturing(true);
                }

                @Override
                public void endGeneralEntity(String arg0, Augmentations arg1) throws XNIException {
                    super.endGeneralEntity(arg0, arg1);
                    state.setCapturing(true);
                }
            };
        }
        
        @Override
        protected StringReader createSourceReader(String source) {
            // With no marker generated yet, the source is read through a counting reader that can
            // splice in the marker comment.
            if (!state.isMarkerConsumed()) {
                return super.createSourceReader(source);
            }
            return new MarkerStringReader(source);
        }
        
        /**
         * A variant of a {@link StringReader} that counts the characters read and serves
         * the marker comment once the marker offset has been reached.
         */
        class MarkerStringReader extends StringReader {
            /**
             * Counts only characters of the real source, never marker characters, so offsets
             * always refer to the original text.
             */
            int charsRead;

            MarkerStringReader(String source) {
                super(source);
            }
            
            /**
             * @see StringReader#read()
             */
            @Override
            public int read() throws IOException {
                int c = super.read();
                if (0 <= c) {
                    // End of stream (-1) is not counted.
                    charsRead++;
                }
                return c; 
            }

            /**
             * @see StringReader#read(char[], int, int)
             */
            @Override
            public int read(char buffer[], int off, int len) throws IOException {
                // try to read from marker comment first
                if (state.shouldCapture(charsRead)) {
                    // readMarker builds the marker lazily on first use and copies at most len of
                    // its remaining characters; it returns 0 once the marker has been fully
                    // delivered, and normal reading then continues.
                    int markerCharsCount = state.readMarker(buffer, off, len);
                    if (0 < markerCharsCount) {
                        return markerCharsCount;
                    }
                }
                // no marker comment left to deliver; read char-by-char...
                this.mark(0);
                boolean simpleRuleViolated = false;
                try {
                    // Reads one character at a time so it can stop exactly at markup boundaries
                    // and at the capture offset.
                    for (int i = 0; i < len; i++) {
                        int ch = read();
                        if ('&' == ch || '<' == ch) {
                            // A '<' or '&' after other characters ends this chunk before it; the
                            // first character of a chunk may be one of them.
                            if (0 < i) {
                                // stop before the markup start; it is read again next time
                                charsRead--;
                                // Rewinds to the mark and skips the i characters already copied.
                                // charsRead was lowered by one because read() had counted the
                                // character given back.
                                reset();
                                skip(i);
                                return i;
                            }
                        }
                        else if ('>' == ch || ';' == ch) {
                            // end of markup or entity reached
                            simpleRuleViolated = true;
                        }
                        else if (0 > ch) {
                            // end of source
                            return 0 < i ? i : ch;
                        }
                        buffer[off+i] = (char) ch;
                        // Returns right after a '>' or ';', or once the offset is reached while
                        // capturing, so the next call can deliver marker characters at that point.
                        if (simpleRuleViolated || state.shouldCapture(charsRead)) {
                            return i+1;
                        }
                    }
                    return len;
                }
                finally {
                    // Every chunk clears capturing, so the marker can be served only after the
                    // parser reports another event.
                    state.setCapturing(false);
                }
            }
            
        }

        /**
         * Helper to find and locate a "marker comment" during XML source processing.
         */
        static class MarkerState {
            /**
             * Texts of comments seen before the marker exists, so a generated marker never equals
             * an existing comment.
             */
            private final HashSet<String> seenComments = new HashSet<String>();
            /**
             * After generation it holds the marker's comment text without delimiters, which is
             * what the parser reports as comment content.
             */
            private StringBuilder markerBuilder;
            /** The marker comment still to be served; {@code null} until it is generated. */
            private String marker; 
            /**
             * Node that received the marker comment while parsing; null until the marker is
             * recognised.
             */
            private Node commentHolder;
            boolean capturing;
            /**
             * Source offset from which the marker may be served; set to Integer.MAX_VALUE once the
             * marker is found, which disables further capturing.
             */
            int startOffset;
            /**
             * Result read by loadSourceWithEncoding after processing; null when no usable position
             * inside the body was found.
             */
            BoundaryPoint insertionPoint;

            public MarkerState(int markerOffset) {
                startOffset = markerOffset;
            }
            
            /** {@code True} if no marker comment has been generated; resets the insertion point. */
            boolean isMarkerConsumed() {
                // Clears the insertion point as a side effect, so a call after parsing discards
                // the computed position.
                insertionPoint = null;
                return (null == marker);
            }

            /**
             * Call with {@code true} if the character skipper is OK and
             * {@link #readMarker(char[], int, int)} should be honored.
             */
            final void setCapturing(boolean value) {
                capturing = value;
            }
            
            /** {@code True} if source consumers should forward their characters to {@link #readMarker(char[], int, int)}. */
            final boolean shouldCapture(int charsRead) {
                // With startOffset 10, charsRead 9 gives false and charsRead 10 gives true, and
                // both cases also need capturing to be set.
                return (charsRead >= startOffset && capturing);
            }
            
            private final void generateMarker() {
                // Runs once per state; later calls keep the first marker.
                if (null == markerBuilder) {
                    // generate a marker candidate
                    markerBuilder = new StringBuilder(" &<");
                    Random random = new Random();
                    char rnd;
                    do {
                        // range ['1'..'P']
                        rnd = (char) ('1' + random.nextInt(0x20));
                        // shift [':'..'P'] to ['b'..'x']
                        if ('9' < rnd)  {
                            rnd += 0x28;
                        }
                        markerBuilder.append(rnd);
                        // ensure an unused "marker comment"
                    } while (seenComments.contains(markerBuilder.toString()));
                    // The served marker is the full comment markup around the candidate text.
                    marker = markerBuilder
                        .insert(0, "<!--")
                        .append("-->")
                        .toString();
                    // Strips the 3 characters of "-->" and the 4 of "<!--", leaving the bare
                    // comment text for checkMarkerComment to match.
                    markerBuilder.setLength(markerBuilder.length()-3);
                    markerBuilder.delete(0, 4);
                }
            }

            private final boolean isMarkerComment(Node node) {
                // Matches only comment nodes whose value equals marker, which checkMarkerComment
                // has set to the bare comment text.
                return (Node.COMMENT_NODE == node.getNodeType() && node.getNodeValue().equals(marker));
            }
            
            /** 
             * Call to serve the marker comment to the source consumer.
             * Warning: Best call after {@code shouldCapture(int)} has been honored!
             * @return number of chars transferred; at most {@code len}
             */
            int readMarker(char[] cbuf, int off, int len) {
                generateMarker();
                // append marker chars
                int availLen = marker.length();
                availLen = Math.min(len, availLen);
                if (0 < availLen) {
                    marker.getChars(0, availLen, cbuf, off);
                    // The served prefix is dropped, so marker reaches length 0 once fully
                    // delivered; that empty state is what checkMarkerComment looks for.
                    marker = marker.substring(availLen);
                }
                return availLen;
            }
            
            boolean checkMarkerComment(XMLString xmls, DOMParserExt domParserExt, Node commentHolder) {
                boolean markerFound = false;
                // marker served completely and this is its comment?
                String rawComment;
                // Accepted only after the whole marker has been served and the parsed comment text
                // equals the generated text; marker is then set to that text for isMarkerComment.
                if (null != marker && 0 >= marker.length() && xmls.equals(rawComment=markerBuilder.toString())) {
                    marker = rawComment;
                    // stop serving the marker
                    startOffset = Integer.MAX_VALUE;
                    this.commentHolder = commentHolder;
                    markerFound = true;
                }
                else {
                    // remember the comment so that the marker does not collide with it
                    seenComments.add(xmls.toString());
                }
                return markerFound;
            }

            /**
             * No holder means the marker was never parsed, and the insertion point stays null.
             */
            void relocateInsertionPoint(Document parsedDocument) {
                if (null != commentHolder) {
                    NodeList children = commentHolder.getChildNodes();
                    if (null != children) {
                        int opCh = children.getLength();
                        for (int i = 0; opCh > i; i++) {
                            Node child = children.item(i);
                            // looking for the entire comment...
                            if (isMarkerComment(child)) {
                                // The index of the comment is the insertion offset, so content
                                // inserted there lands where the marker stood.
                                insertionPoint = new BoundaryPoint(commentHolder, i);
                                // remove the found marker
                                commentHolder.removeChild(child);
                                break;
                            }
                        }
                    }
                    // no exact match found? 
                    if (null == insertionPoint) {
                        // fall back to the position after the comment holder
                        insertionPoint = BoundaryPoint.createAfter(commentHolder);
                    }
                    // keep the insertion point within the body
                    Node body = XHTMLToolkit.getBody(parsedDocument);
                    // Applies when the point lies outside the body subtree, such as in head.
                    if (body != DOMToolkit.getCommonAncestorContainer(body, insertionPoint.getContainer())) {
                        BoundaryPoint stabil = BoundaryPoint.createLast(body);
                        // A point after the body's last position is pulled back to that last
                        // position; a point before the body is dropped, leaving no caret
                        // selection.
                        if (0 < insertionPoint.compareTo(stabil)) {
                            // reset to staying within body
                            insertionPoint = stabil;
                        }
                        else {
                            insertionPoint = null;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Thin subclasses that bind the inherited undo and redo behaviour to the shared UndoManager.
     */
    final static class UndoAction extends UndoManager.UndoAction {

        public UndoAction(UndoManager manager) {
            super(manager);
        }
    }

    final static class RedoAction extends UndoManager.RedoAction {

        public RedoAction(UndoManager manager) {
            super(manager);
        }
    }    
    
    /**
     * Print action; performing it calls print, which opens the system print dialog on the event
     * thread.
     */
    private class PrintAction extends DefaultXMLAction {

        private static final long serialVersionUID = -5880062820123785588L;

        public PrintAction(String anActionName, boolean enabled, XMLEditorKit editorKit) {
            super(anActionName, enabled, editorKit, anActionName, 1);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            print();
        }
    }
    
    /**
     * Writes a temporary copy with a base element and opens it through SystemToolkit; a failed
     * write is logged as a warning.
     */
    private class ShowInBrowserAction extends DefaultXMLAction {

        public ShowInBrowserAction(String anActionName, boolean enabled, XMLEditorKit editorKit) {
            super(anActionName, enabled, editorKit, anActionName, 1);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            File tmpFile = saveTemporaryCopy();
            if (tmpFile != null) {
                SystemToolkit.open(tmpFile);
            }
            else {
                editor.getLogger().warning("Could not write temporary file.");
            }
        }
    }
    
    /**
     * Save action. It is enabled only while the state marker reports the document as modified, and
     * it picks between repository upload, save-as dialog and direct file write.
     */
    private class SaveDocument extends DefaultXMLAction {
        
        private Editor editor;
        
        private SaveDocument(Editor editor, String anActionName, boolean enabled, XMLEditorKit editorKit, String menuResName) {
            super(anActionName, enabled, editorKit, menuResName, 7);
            this.editor = editor;
            // Ties enablement to stateMarker's documentModified bean property.
            addEnabledStateRequirement(new BeanProperty(stateMarker, "documentModified"));
            // Every property change of the UndoManager recomputes the enabled state, so the action
            // follows edits, undos and redos.
            undoManager.addPropertyChangeListener(new EnabledStateUpdater());
        }

        /**
         * Target URL built from the code base and the resolved base URL; null if that URL is
         * malformed, in which case actionPerformed does nothing.
         */
        private URL getDocumentUrl() {
            URL url = null;
            try {
            	url = URLToolkit.newURL(editor.getCodeBase(), editor.getEditorConfiguration().getResolvedBaseUrl());
            } catch (MalformedURLException exception) {
            	exception.printStackTrace();
            }
            return url;
        }
        
        @Override
        public boolean getEnabledState() {
            return super.getEnabledState();
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            URL oldUrl = null;
            if (getLocation() != null) {
                try {
            	    oldUrl = URLToolkit.newURL(getLocation());
                } catch (MalformedURLException exception) {
                	exception.printStackTrace();
                }
            }
            URL newUrl = getDocumentUrl();
            if (null != newUrl) {
                File file;
                // When the repository manager takes the upload, the current state is marked as
                // saved without writing a file.
                if (editor.getRepositoryManager().handleUploadUrl(newUrl, this)) {
                    getStateMarker().saveDocumentState();
                    recordSavedState();
                }
                else if (oldUrl == null || ((file = toFile(oldUrl)) == null)) {
                    editor.getAction("save-document-as-dialog").actionPerformed(null);
                }
                else {
                    try {
                        // Images are converted to data URIs before writing whenever that action is
                        // enabled.
                        if (editor.getAction("convert-image-to-data-uri").isEnabled()) {
                            editor.getXHTMLEditorKitExt().invokeAction("convert-image-to-data-uri");
                        }
                        saveFile(file);
                    }
                    catch (Exception ex) {
                        editor.getMainPanel().showErrorDialog(ex, "Could not save document!");
                    } 
                }
            }
        }
        
        /**
         * Only file: URLs map to a File; other protocols or a URI syntax error give null, which
         * sends the save to the dialog.
         */
        private File toFile(URL url) {
            File file = null;
            if ("file".equalsIgnoreCase(url.getProtocol())) {
                try {
                    file = new File(url.toURI());
                }
                catch (URISyntaxException ex) {
                    ex.printStackTrace();
                }
            }
            return file;
        }
        
        @Override
        public void setEnabled(boolean newValue) {
            super.setEnabled(newValue);
        }
        
        private class EnabledStateUpdater implements PropertyChangeListener {
            
            /**
             * Recomputes and applies the enabled state on every change event the UndoManager
             * fires.
             */
            public void propertyChange(PropertyChangeEvent evt) {
                setEnabled(getEnabledState());
            }
            
        }
    }
}
