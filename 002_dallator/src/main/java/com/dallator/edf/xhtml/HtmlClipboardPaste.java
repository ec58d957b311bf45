package com.dallator.edf.xhtml;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.clipboard.Action2;
import com.dallator.edf.clipboard.FlavorHandler;
import com.dallator.edf.clipboard.ImportRequest;
import com.dallator.edf.clipboard.PasteContext;
import com.dallator.util.ObjectUtils;
import com.dallator.util.Strings;
import com.dallator.util.LineReader;
import com.dallator.util.awt.ClipboardTextReader;
import com.dallator.util.dom.NodeWalker;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.text.XMLSource;
import com.dallator.util.text.XMLSourceLoader;
import com.dallator.xml.load.DocumentLoader2;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.load.XhtmlUtils;
import com.dallator.xml.core.model.style.ComputedStyleView;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * inserts the HTML of the clipboard into the current document
 * 
 */
public class HtmlClipboardPaste extends FlavorHandler {
  /**
   * the HTML header key for the begin offset of the HTML fragment
   */
  private static final String startHtmlKey = "StartHTML"; //$NON-NLS-1$

  /**
   * the HTML header key for the end offset of the entire HTML fragment
   */
  private static final String endHtmlKey = "EndHTML"; //$NON-NLS-1$

  /**
   * the marker text for the start of a fragment
   */
  private static final String startFragmentKey = "StartFragment"; //$NON-NLS-1$

  /**
   * the marker text for the end of a fragment
   */
  private static final String endFragmentKey = "EndFragment"; //$NON-NLS-1$

  /**
   * class name of the handler which processes the HTML as raw HTML
   */
  public final static String htmlPassthroughHandlerClass = "com.dallator.edf.r"; //$NON-NLS-1$

  /**
   * class name of the handler which cleans up the XHTML
   */
  public final static String xhtmlCleanerHandlerClass = "com.dallator.edf.xhtml.l"; //$NON-NLS-1$

  /**
   * class name of the secondary handler
   */
  public final static String secondaryHandlerClass = "com.dallator.edf.q"; //$NON-NLS-1$

  /**
   * class name of the default handler
   */
  public final static String defaultHandlerClass = "com.dallator.edf.d.g"; //$NON-NLS-1$

  /**
   * class name of the fallback handler
   */
  public final static String fallbackHandlerClass = "com.dallator.edf.d.r"; //$NON-NLS-1$

  /**
   * the style sheet added to the style view of the pasted document
   */
  private CSSStyleSheetImpl styleSheet;

  /**
   * handler to process the HTML as raw HTML
   */
  private Action2 rawHandler;

  /**
   * handler to process the HTML as cleaned XHTML
   */
  private Action2 xhtmlHandler;

  /**
   * clean up Microsoft markup
   */
  private boolean cleanMarkup;

  private ClipboardTextReader clipboardReader;

  private XMLSourceLoader sourceParser;

  private DocumentLoader2 transformer;
  
  private LineReader headerReader;

  /**
   * constructor
   * 
   * @param key
   *          the identifier of this handler
   * @param name
   *          the name of this handler
   */
  public HtmlClipboardPaste( String key, String name ) {
    super( key, "text/html", name, "Inserts the HTML of the clipboard into the current document." ); //$NON-NLS-1$ //$NON-NLS-2$
    
    // The custom flavor and plain text/html are both registered in the same seven representations.
    addFlavor( "text/ro-html; class=java.lang.String" ); //$NON-NLS-1$
    addFlavor( "text/ro-html; class=java.io.Reader" ); //$NON-NLS-1$
    addFlavor( "text/ro-html; class=\"[C\"" ); //$NON-NLS-1$
    addFlavor( "text/ro-html; class=java.nio.CharBuffer" ); //$NON-NLS-1$
    addFlavor( "text/ro-html; class=java.io.InputStream; charset=UTF-8" ); //$NON-NLS-1$
    addFlavor( "text/ro-html; class=\"[B\"; charset=UTF-8" ); //$NON-NLS-1$
    addFlavor( "text/ro-html; class=java.nio.ByteBuffer; charset=UTF-8" ); //$NON-NLS-1$
    addFlavor( "text/html; class=java.io.Reader" ); //$NON-NLS-1$
    addFlavor( "text/html; class=java.lang.String" ); //$NON-NLS-1$
    addFlavor( "text/html; class=\"[C\"" ); //$NON-NLS-1$
    addFlavor( "text/html; class=java.nio.CharBuffer" ); //$NON-NLS-1$
    addFlavor( "text/html; class=java.io.InputStream; charset=UTF-8" ); //$NON-NLS-1$
    addFlavor( "text/html; class=\"[B\"; charset=UTF-8" ); //$NON-NLS-1$
    addFlavor( "text/html; class=java.nio.ByteBuffer; charset=UTF-8" ); //$NON-NLS-1$

    // The raw handler is added before the cleaner handler.
    rawHandler = createHandler( htmlPassthroughHandlerClass );
    addHandler( rawHandler );
    
    xhtmlHandler = createHandler( xhtmlCleanerHandlerClass );
    addHandler( xhtmlHandler );
  }

  protected Action2 createHandler( String className ) {
    if( className.equalsIgnoreCase( htmlPassthroughHandlerClass ) ) {
      return new com.dallator.edf.r();
    }
    else if ( className.equalsIgnoreCase( xhtmlCleanerHandlerClass ) ) {
      return new l();
      
    }
    else if( className.equalsIgnoreCase( defaultHandlerClass ) ) {
      return new com.dallator.edf.d.g();
    }
    // Unknown names, and the secondary and fallback class names, give null.
    return null;
  }
  
  public void setCleanMarkup( boolean value ) {
    cleanMarkup  = value;
  }
  
  public boolean getCleanMarkup() {
    return cleanMarkup;
  }

  @Override
  protected boolean importData( ImportRequest request, PasteContext context ) {
    try {
      boolean fallbackAction = false;
      DataFlavor dataFlavor = context.getFlavor();
      String mimeType = dataFlavor.getMimeType();

      String html = readClipboardText( context.getData(), dataFlavor );
      
      // Only the custom flavor has the offset header, so only it is cut down to the HTML part.
      if( mimeType.startsWith( "text/ro-html" ) ) { //$NON-NLS-1$
        html = extractHtmlFragment( html );
      }
      
      // parse the HTML text into an XML source
      XMLSource srcDocument = toXmlSource( html, request );
      if( srcDocument == null ) {
        // Returning true signals that the import fell back; returning false means a document was
        // set.
        return true;
      }

      // now we have to transform the source into a DOM
      ProcessingResult transformResults = transformSource( srcDocument, request );
      if( transformResults == null ) {
        return true;
      }

      context.setDocument( transformResults.getDocument() );

      return fallbackAction;
    } catch( Throwable t ) {
      t.printStackTrace();
    }
    return true;    
  }

  protected String readClipboardText( Object clipboardData, DataFlavor clipboardFormat ) {
    if( null == clipboardReader ) {
      clipboardReader = new ClipboardTextReader();
    }
    return clipboardReader.readText( clipboardData, clipboardFormat );
  }
  
  /**
   * we want to remove all unnecessary stuff from the source (e.g. HTML header of the snippet).
   * 
   * @param exportedHtml
   *          the exported document
   * 
   * @return a (pure) HTML snippet without any additional header / markup
   */
  private String extractHtmlFragment( String exportedHtml ) {
    int startHtmlOffset   = 0;
    int endHtmlOffset     = exportedHtml.length();
    
    initHeaderReader();
    headerReader.setText( exportedHtml );
    
    // Reading stops once both offsets have been found, or when the text has no more lines.
    while( headerReader.hasNextLine() && (startHtmlOffset == 0 || endHtmlOffset == exportedHtml.length()) ) {
      String line  = headerReader.nextLine();
      String key, value = ""; //$NON-NLS-1$
      int pos = line.indexOf( ':' );
      
      if( pos < 0 ) {
        key = line.trim();
      } else {
        key = line.substring( 0, pos ).trim();
        if( line.length() >= ( pos + 1 ) ) {
          value = line.substring( pos + 1 ).trim();
        }
      }
      
      if( value.length() > 0 ) {
        if( startHtmlKey.equalsIgnoreCase( key ) ) {
          // A value that cannot be parsed becomes Integer.MIN_VALUE, and substring then throws;
          // importData catches the exception and returns true.
          startHtmlOffset = ObjectUtils.parseIntOrDefault( value, Integer.MIN_VALUE );
        } else if( endHtmlKey.equalsIgnoreCase( key ) ) {
          endHtmlOffset = ObjectUtils.parseIntOrDefault( value, Integer.MIN_VALUE );
        }
      }
    }
    
    // The HTML part still contains the fragment marker comments, and determineRanges uses them
    // later.
    return exportedHtml.substring( startHtmlOffset, endHtmlOffset );
  }
  
  /**
   * first step in the import of the HTML fragment
   * 
   * @param  html     the HTML code to import
   * @param  request  the current import request
   * 
   * @return the resulting XML source 
   * 
   * @throws IOException
   */
  protected XMLSource toXmlSource( String html, ImportRequest request ) throws IOException {
    initSourceParser();
    
    return sourceParser.loadXml( new InputSource( new StringReader( html ) ) );
  }
  
  /**
   * transform the specified XML source into a document
   * 
   * @param srcDocument
   *          the document source to transform
   */
  protected ProcessingResult transformSource( XMLSource srcDocument, ImportRequest request )
    throws IOException, SAXException, TransformerException {
    initTransformer();
    return transformer.process( srcDocument );
  }
  
  
  @Override
  protected boolean prepareStyles( ImportRequest request, PasteContext context ) {
    ComputedStyleView view = context.getStyleView();

    // add styles if style support is requested
    if( view != null ) {
      if( null == styleSheet ) {
        try {
          // The transitional style sheet is loaded once and kept; a load failure is thrown as a
          // RuntimeException.
          styleSheet = XhtmlUtils.getTransitionalStyleSheet();
        }
        catch( Throwable t ) {
          throw new RuntimeException( t );
        }
      }
      
      view.addStyleSheet( styleSheet );
    }

    return false;
  }
  
  /*
   * non javadoc - inherits documentation
   */
  @Override
  protected boolean applyHandler( Action2 handler, ImportRequest request, PasteContext context ) {
    // the raw HTML handler is skipped for the DallaTor HTML flavor
    if( context.getFlavor().getMimeType().startsWith( "text/ro-html" ) && handler == rawHandler ) { //$NON-NLS-1$
      return false;
    }
    return super.applyHandler( handler, request, context );
  }

  /*
   * non javadoc - inherits documentation
   */
  @Override
  protected boolean determineRanges( ImportRequest request, PasteContext context ) {
    Document document     = context.getDocument();
    
    if( document != null ) {
      Node     docRoot      = document.getDocumentElement();
      
      if( docRoot != null ) {
        NodeWalker walker      = new NodeWalker( docRoot );
        // Markers are searched in document order, so each range pairs a start marker with the next
        // end marker.
        Node       startFrag   = findNextMarker( walker, startFragmentKey, true );
        Node       endFrag     = findNextMarker( walker, endFragmentKey, true );
        ArrayList  ranges      = new ArrayList();
        
        while( endFrag != null ) {
          CaretRange range = new CaretRange();
  
          // If an end marker exists without a start marker, startFrag is null here.
          range.setStartAfter( startFrag );
          range.setEndBefore( endFrag );
          ranges.add( range );
  
          startFrag = findNextMarker( walker, startFragmentKey, true );
          endFrag   = findNextMarker( walker, endFragmentKey, true );
        }
        
        // do we have at least one import range?
        // if not, then we create a range over all body elements
        if( ranges.isEmpty() ) {
          Node body       = XhtmlUtils.getBodyElement( document );
          Node firstModel = null;
          Node lastModel  = null;
          
          if( body == null ) {
            body = docRoot;
          }
          
          firstModel = body.getFirstChild();
          lastModel  = body.getLastChild();
  
          // if we have at least one node, we can create a range
          // (otherwise, we can leave the import ranges as they are...)
          if( firstModel != null && lastModel != null ) {
            CaretRange range = new CaretRange();
            
            range.setStartBefore( firstModel );
            range.setEndAfter( lastModel );
            ranges.add( range );
          }
        }
        
        // When nothing is found, the context ranges are left as they were.
        if( !ranges.isEmpty() ) {
          context.setRanges( ( CaretRange[] ) ranges.toArray( new CaretRange[ranges.size()] ) );
        }
      }
    }
    
    return false;
  }

  private Node findNextMarker( NodeWalker walker, String keyWord, boolean caseSensitive ) {
    Node node = walker.current;
    
    while( node != null ) {
      if( DomUtil.isComment( node ) && Strings.stringsEqual( node.getNodeValue(), keyWord, caseSensitive ) ) {
        // The walker is moved past the found marker, so the next search does not find the same
        // comment again.
        walker.next( 0 );
        return node;
      }
      node = walker.next( 0 );
    }
    return null;
  }
  
  private void initSourceParser() {
    if( sourceParser == null ) {
      sourceParser = new XMLSourceLoader();
      // Charset detection is turned on once, when the loader is created.
      sourceParser.setDetectCharset( true );
    }
  }

  private void initTransformer() {
    if( transformer == null ) {
      transformer = new DocumentLoader2();
      // The loader is created once and kept with parse mode 2.
      transformer.setParseMode( 2 );
    }
  }
  
  private void initHeaderReader() {
    if( headerReader == null ) {
      headerReader = new LineReader();
    }
  }
}
