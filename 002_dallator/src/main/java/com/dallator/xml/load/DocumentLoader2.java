package com.dallator.xml.load;

import com.dallator.apache.xerces.util.XMLCatalogResolver;
import com.dallator.apache.xerces.xni.parser.XMLDocumentFilter;
import com.dallator.cyberneko.html.HTMLEntities;
import com.dallator.cyberneko.html.filters.DetectionFilter;
import com.dallator.cyberneko.html.parsers.AbortableDOMParser;
import com.dallator.util.Log;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.text.XMLSource;
import com.dallator.validator.htmlparser.common.XmlViolationPolicy;
import com.dallator.validator.htmlparser.dom.HtmlDocumentBuilder;
import com.dallator.validator.htmlparser.ropatch.InstructionContainer;
import com.dallator.xml.core.model.dom.PSVIDOMImplementationImplExt;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.HTMLDOMImplementationImpl;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.parser.DOMParserExt;
import com.dallator.xml.cleanup.CleanupProcessor;
import com.dallator.xml.cleanup.ExtendedCleanup;
import com.dallator.xml.cleanup.NekoCleanup;
import com.dallator.xml.cleanup.SimpleCleanup;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMImplementation;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * The DocumentLoader2 parses a source as XML, XHTML or HTML5,
 * optionally cleans it up and applies XSL stylesheets.
 * 
 *
 */

public class DocumentLoader2 {
  
  /**
   * <p><b>AUTO</b><br>
   * Let the DocumentLoader2 decide.
   * </p><p><b>XML</b><br>
   * Parse the source as XML.
   * </p><p><b>XHTML</b><br>
   * Parse the source as XHTML.
   * </p><p><b>HTML</b><br>
   * Parse the source as HTML5.
   * </p>
   */
  public final static int TYPE_AUTO = 0;
  public final static int TYPE_XML = 1;   
  public final static int TYPE_XHTML = 2;  
  public final static int TYPE_HTML5 = 3;
  
  /**
   * <p><b>AUTO</b><br>
   * Detect the document type after transformation.
   * </p><p><b>XML</b><br>
   * Force transformation to XML.
   * </p><p><b>XHTML</b><br>
   * Force transformation to XHTML.
   * </p><p><b>HTML</b><br>
   * Force transformation to HTML5.
   * </p>
   */
  public final static int TRANSFORM_AUTO = 0;
  public final static int TRANSFORM_XML = TYPE_XML;
  public final static int TRANSFORM_XHTML = TYPE_XHTML;
  public final static int TRANSFORM_HTML5 = TYPE_HTML5;
  
  private static final String localCatalogPath = com.dallator.util.urlhandler.UrlUtil.findResource( com.dallator.xml.placeholder.Placeholder.class, "" ).toString();
  private static final String catalogBasePath = com.dallator.util.urlhandler.UrlUtil.findResource( com.dallator.xml.catalog.CatalogAnchor.class, "" ).toString();
  private static final String catalogFiles[] = {
    // local catalog
    localCatalogPath + "catalog.xml",
    // base catalog
    catalogBasePath + "catalog.xml",
    // local catalog for HTML 4.01
    localCatalogPath + "catalog-html-4.01.xml" };
  
  private final Log log = new Log();
  private String sourceText;
  private boolean stopped;
  private int parseMode = TYPE_AUTO;
  private int transformMode = TRANSFORM_AUTO;
  private int htmlHandling = TYPE_XHTML;
  private HashMap<String, Object> features = new HashMap<String, Object>();
  private HashMap<String, Object> properties = new HashMap<String, Object>();
  private int cleanupLevel = 2;
  private boolean cleanupRequested;
  private CleanupProcessor cleanupProcessors[] = new CleanupProcessor[ 3 ];
  private boolean xslEnabled;
  private ArrayList<Source> stylesheets;
  private InstructionContainer[] processingInstructions;
  private String overrideBaseUri;
  private URLStreamHandler urlStreamHandler;
  
  public DocumentLoader2() {
    try {
      cleanupProcessors[ 0 ] = new NekoCleanup();
    } catch( java.lang.Error e ) {
      cleanupProcessors[ 0 ] = null;
    }
    cleanupProcessors[ 1 ] = new SimpleCleanup();
    try {
      cleanupProcessors[ 2 ] = new ExtendedCleanup();
    } catch( java.lang.Error e ) {
      cleanupProcessors[ 2 ] = null;
    }
  }
  
  /**
   * Returns the log for the DocumentLoader2
   * 
   * @return Log The log and trace record of the DocumentLoader2.
   */
  
  public Log getLog(){
    return log;
  }
  
  /**
   * Set the document type that should force parsing mode.
   * 
   * @param parseMode The mode should be one of the DocumentLoader2
   *             TYPE settings. Values for invalid input
   *             parameters are ignored. Default value is <i>TYPE_AUTO</i>
   *             with <i>AUTO</i> telling the DocumentLoader2 to decide
   *             how the content is handled.
   *              
   * @see DocumentLoader2#TYPE_AUTO
   * @see DocumentLoader2#TYPE_XML
   * @see DocumentLoader2#TYPE_XHTML
   * @see DocumentLoader2#TYPE_HTML5
   */
  
  public void setParseMode( int parseMode ) {
    if( parseMode >= TYPE_AUTO && parseMode <= TYPE_HTML5 ) {
      this.parseMode = parseMode;
    }
  }
  
  /**
   * Returns the document type the DocumentLoader2 should force
   * parsing as.
   * 
   * @return mode As returned. Default is <i>TYPE_AUTO</i>.
   * 
   * @see DocumentLoader2#TYPE_AUTO
   * @see DocumentLoader2#TYPE_XML
   * @see DocumentLoader2#TYPE_XHTML
   * @see DocumentLoader2#TYPE_HTML5
   */
  
  public int getParseMode(){
    return parseMode;
  }
  
  /**
   * Set the document type after transformation. With
   * <i>TRANSFORM_AUTO</i> the document type is auto-detected
   * after transformation. If no XSL transformation is applied,
   * this mode will not take effect.
   * 
   * @param transformMode The mode should be one of the DocumentLoader2
   *             TRANSFORM settings. Values for invalid input
   *             parameters are ignored. Default value is <i>TRANSFORM_AUTO</i>.
   *              
   * @see DocumentLoader2#TRANSFORM_AUTO
   * @see DocumentLoader2#TRANSFORM_XML
   * @see DocumentLoader2#TRANSFORM_XHTML
   * @see DocumentLoader2#TRANSFORM_HTML5
   * 
   */
  
  public void setTransformMode( int transformMode ) {
    if( transformMode >= TRANSFORM_AUTO && transformMode <= TRANSFORM_HTML5 ) {
      this.transformMode = transformMode;
    }
  }
  
  /**
   * Returns the document type the document should be when
   * XSL transformed.
   * 
   * @return mode As returned. Default is <i>TRANSFORM_AUTO</i>.
   * 
   * @see DocumentLoader2#TRANSFORM_AUTO
   * @see DocumentLoader2#TRANSFORM_XML
   * @see DocumentLoader2#TRANSFORM_XHTML
   * @see DocumentLoader2#TRANSFORM_HTML5
   */
  
  public int getTransformMode(){
    return transformMode;
  }
  
  /**
   * Set the handling of HTML documents found during
   * document type detection.
   * 
   * @param behavior The parameter should be <i>TYPE_XHTML</i> or
   *                 <i>TYPE_HTML5</i>. Values for invalid input parameters 
   *                 are ignored. Default value is <i>TYPE_XHTML</i>.
   *              
   * @see DocumentLoader2#TYPE_XHTML
   * @see DocumentLoader2#TYPE_HTML5
   */
  
  public void setHtmlHandling( int behavior ){
    if( behavior == TRANSFORM_XHTML || behavior == TRANSFORM_HTML5 ) {
      this.htmlHandling = behavior;
    }
  }
  
  /**
   * Returns the mode how the DocumentLoader2 treats HTML content.
   * 
   * @return behavior The HTML document handling. Default is
   *                  <i>TYPE_XHTML</i>.
   * 
   * @see DocumentLoader2#TYPE_XHTML
   * @see DocumentLoader2#TYPE_HTML5
   */
  
  public int getHtmlHandling(){
    return htmlHandling;
  }
  
  /**
   * Set the parser features that will be set to the parser.
   * Unrecognized features will be ignored.
   * 
   * @param features The features for the parser.
   * 
   */
  
  public void setFeatures( HashMap<String, Object> features ) {
    this.features = features;
  }
  
  /**
   * Return the parser features that will be set to the parser.
   * 
   * @return features The features for the parser.
   */
  
  public HashMap<String, Object> getFeatures() {
    return features;
  }
  
  /**
   * Set the parser properties that will be set to the parser.
   * Unrecognized properties will be ignored.
   * 
   * @param properties The properties to set the parser to.
   * 
   */
  
  public void setProperties( HashMap<String, Object> properties ) {
    this.properties = properties;
  }
  
  /**
   * Return the parser properties currently used by the parser.
   * 
   * @return properties The parser settings. 
   */
  
  public HashMap<String, Object> getProperties() {
    return properties;
  }
  
  /**
   * Set the cleanup level to use during loading.
   * </p><p>
   * <em1>3</em1><br>
   * Extended cleanup.
   * </p><p>
   * <em1>2</em1><br>
   * Simple cleanup. This is the default.
   * </p><p>
   * <em1>1</em1><br>
   * Relaxed cleanup using Neko.
   * </p><p>
   * <em1>0</em1><br>
   * No Cleanup at all.
   * </p>
   * 
   * @param level The cleanup level for the cleanup.
   *              Values for invalid input parameters are ignored. 
   */
  
  public void setCleanupLevel( int level ) {
    if( level >= 0 && 
          level <= 3 ) {
      cleanupLevel = level;
    }
  }
  
  /**
   * Returns the level of tidyness of the cleanup.
   * 
   * @return level The current tidyup level.
   */
  
  public int getCleanupLevel() {
    return cleanupLevel;
  }
  
  /**
   * Set whether cleanup is requested by process force.
   * If set to true, cleanup will be forced for XHTML documents,
   * else cleanup will only be performed if parsing the XHTML
   * document fails. Default value is false.
   * 
   * @param requested If set to true, cleanup forced.
   * 
   */
  
  public void setCleanupRequested( boolean requested ) {
    cleanupRequested = requested;
  }
  
  /**
   * Return true if cleanup is forced.
   * 
   * @return requested True if cleanup is forced.
   */
  
  public boolean isCleanupRequested() {
    return cleanupRequested;
  }
  
  /**
   * Set whether XSL transformation by an xml-stylesheet processing
   * instruction of the content is allowed. If set to true, the document
   * will be transformed if a xml-stylesheet processing instruction is
   * found using the TransformerFactory. Default value is false.
   * 
   * @param xslEnabled If set to true, XSL is enabled.
   * 
   */
  
  public void setXslEnabled( boolean xslEnabled ) {
    this.xslEnabled = xslEnabled;
  }
  
  /**
   * Return true if XSL transformation is enabled.
   * 
   * @return isXslEnabled True if Xsl is enabled.
   */
  
  public boolean isXslEnabled() {
    return xslEnabled;
  }
  
  /**
   * Add a stylesheet to the DocumentLoader2. If a stylesheet is
   * set it will be used during the transformation step.
   * 
   * @param xsl A valid stylesheet.
   * 
   */
  
  public void addStylesheet( Source xsl ) {
    if( xsl != null ) {
      if( stylesheets == null ) {
        stylesheets = new ArrayList<Source>();
      }
      stylesheets.add( xsl );
    }
  }
  
  /**
   * Add a number of stylesheets to the DocumentLoader2. If a stylesheet is
   * set it will be used during the transformation step.
   * 
   * @param snippets A valid collection of stylesheets.
   * 
   */
  
  public void addStylesheets( Collection<Source> snippets ) {
    if( snippets != null && !snippets.isEmpty() ) {
      if( stylesheets == null ) {
        stylesheets = new ArrayList<Source>();
      }
      stylesheets.addAll( snippets );
    }
  }
  
  /**
   * Clears all previously added stylesheets.
   */
  
  public void clearStylesheets() {
    if( stylesheets != null ) {
      stylesheets.clear();
    }
  }
  
  /**
   * Overrides the baseUri normally set by the base- or document-uri.
   * Setting it to <i>null</i> will use the built-in base-uri.
   * 
   * @param baseUri Set the new base-uri. Can be null.
   *               
   */
  
  public void setOverrideBaseUri( String baseUri ) {
    overrideBaseUri = baseUri;
  }
  
  /**
   * Returns the current base-uri override mode.
   * 
   * @return baseUri The base-uri currently used
   *                 instead of the DocumentURI.
   */
  
  public String getOverrideBaseUri() {
    return overrideBaseUri;
  }
  
  
  /**
   * Allows switching of UrlStreamHandler for resolving 
   * stylesheet locations. By default, <code>null</code>
   * is used to resolve stylesheet uris. 
   * 
   * @param handler The new StreamHandler. Pass <code>null</code>
   *                to reset to default behavior.
   */
  
  public void setUrlStreamHandler( URLStreamHandler handler ) {
    urlStreamHandler = handler;
  }
  
  /**
   * Returns the UrlStreamHandler to use for resolving stylesheet
   * locations. 
   * 
   * @return streamHandler The streamHandler for this operation.
   */
  
  public URLStreamHandler getUrlStreamHandler() {
    return urlStreamHandler;
  }
  
  /**
   * Marks the DocumentLoader2 as stopped.
   */
  
  public void stop() {
    stopped = true;
  }
  
  /**
   * Return true if the DocumentLoader2 was stopped during 
   * its job.
   * 
   * @return boolean True if DocumentLoader2 stopped.
   */

  public boolean isStopped(){
    return stopped;
  }
  
  /**
   * This method processes the XML source provided. 
   * 
   * @param source The source of the document.
   * 
   * @return result The result of the parser. It contains
   *               all the information gathered during process.
   *               
   * @throws IOException
   * @throws SAXException
   * @throws TransformerException
   */
  
  public ProcessingResult process( XMLSource source )
    throws IOException, SAXException, TransformerException {
    
    log.finer( "Start of document processing." );
    
    long millis = System.currentTimeMillis();
    
    stopped = false;
    ProcessingResult result = new ProcessingResult();
    if( source != null ) {
      sourceText = source.getDocument();
      result.setSettings( this.features );
      result.setProperties( this.properties );
      result.addSnapshot( "Original Source", sourceText );
      try {
        boolean detect = applyTypeSetting( result, false );
        parseDocument( source, result, detect );
        if( applyStylesheets( source, result ) ) {
          detect = applyTypeSetting( result, true );
          parseDocument( source, result, detect );
        }
      } finally {
        processingInstructions = null;
      }
    }
    long timespan = System.currentTimeMillis() - millis;
    result.setElapsedMillis( timespan );
    
    log.finer( "End of document processing." );
    
    return result;
  }
  
  private boolean applyTypeSetting( ProcessingResult result, boolean transformation ) {
    int format = transformation ? transformMode : parseMode;
    switch( format ) {
      case TYPE_XML:
        result.setDocumentType( ProcessingResult.TYPE_XML );
        return false;
      case TYPE_XHTML:
        result.setDocumentType( ProcessingResult.TYPE_XHTML );
        return false;
      case TYPE_HTML5:
        result.setDocumentType( ProcessingResult.TYPE_HTML5 );
        return false;
      default:
        return true;
    } 
  }
  
  private void parseDocument( XMLSource source, ProcessingResult result, boolean detect )
    throws SAXException, IOException {
    
    if( detect ) {
      detectDocumentType( source, result );
    }
    if( result.getDocumentType() == ProcessingResult.TYPE_XHTML ) {
      log.info( "Document type is XHTML" );
      if( ( cleanupRequested && cleanupLevel != 0 ) ||  
          parseAsHtml( source, result ) ) {
        cleanupDocument( source, result );
      }
    } else if( result.getDocumentType() == ProcessingResult.TYPE_HTML5 ) {
      log.info( "Document type is HTML5" );
      parseAsHtml( source, result );
    } else {
      log.info( "Document type is XML" );
      parseAsXml( source, result );
    }
  }
  
  private void detectDocumentType( XMLSource source, ProcessingResult result ) 
    throws SAXException, IOException {
    
    if( result != null ) {
      log.finer( "Determine document type." );
      result.addLogEntry( 
          LogEntry.LEVEL_INFO, 0, 0, 
          currentSourceName( result ), "SourceLoader", "Determine document type." );
      
      AbortableDOMParser parser = new AbortableDOMParser();
      String settings[] = {
          "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
      
      parser.getXMLParserConfiguration().addRecognizedFeatures( settings );
      parser.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      parser.setProperty( "http://cyberneko.org/html/properties/names/elems", "lower" );
      parser.setProperty( "http://cyberneko.org/html/properties/names/attrs", "lower" );
      
      DetectionFilter filter = new DetectionFilter();
      XMLDocumentFilter filters[] = new XMLDocumentFilter[] { filter };
      parser.setProperty( "http://cyberneko.org/html/properties/filters", filters );
      
      InputSource input = createInputSource( result, source );
      parser.parse( input );
      String doctype = parser.getRootElementName();
      if( doctype != null && doctype.equalsIgnoreCase( "html" ) ) {
        switch( htmlHandling ) {
          case TYPE_XHTML:
            result.setDocumentType( ProcessingResult.TYPE_XHTML );
            break;
          case TYPE_HTML5:
            result.setDocumentType( ProcessingResult.TYPE_HTML5 );
            break;
        }
      } else {
        result.setDocumentType( ProcessingResult.TYPE_XML );
      } 
    }
  }
  
  private void parseAsXml( XMLSource source, ProcessingResult result ) 
    throws SAXException, IOException{
    
    if( result != null ) {
      log.finer( "Parsing content as XML." );
      result.addLogEntry( 
          LogEntry.LEVEL_INFO, 0, 0, 
          currentSourceName( result ), "SourceLoader", "Parsing content as XML." );
      
      HashMap<String, Object> fX = new HashMap<String, Object>( features );
      HashMap<String, Object> pX = new HashMap<String, Object>( properties );
      XMLCatalogResolver resolver = createCatalogResolver();
      pX.put( ENTITY_RESOLVER_PROPERTY, resolver );
 
      InputSource input = createInputSource( result, source );
      PSVIDocumentImplExt document = buildDocument( input, fX, pX, new ParserErrorHandler( result ), 
        PSVIDOMImplementationImplExt.getDOMImplementation(), result );
      result.setDocument( document );
    }
  }
  
  private boolean parseAsHtml( XMLSource source, ProcessingResult result )
    throws SAXException, IOException {
    
    if( result != null ) {
      log.finer( "Parsing content as HTML" );
      result.addLogEntry( 
          LogEntry.LEVEL_INFO, 0, 0, 
          currentSourceName( result ), "SourceLoader", "Parsing content as HTML." );
      
      HashMap<String, Object> fX = new HashMap<String, Object>( features );
      HashMap<String, Object> pX = new HashMap<String, Object>( properties );
      // No external DTD download
      Boolean loadExtenalDtds = Boolean.FALSE;
      fX.put( DTD_LOAD_FEATURE, loadExtenalDtds );
      // internal entity table
      pX.put( ENTITY_TABLE_PROPERTY, EntityTableHolder.getEntityTable() );
      
      // XHTML parse errors are caught so that the cleanup can take over
      if( result.getDocumentType() != ProcessingResult.TYPE_HTML5 && cleanupLevel != 0 ) {
        try {
          InputSource input = createInputSource( result, source );
          PSVIDocumentImplExt document = buildDocument( input, fX, pX, new ParserErrorHandler( result ),
            HTMLDOMImplementationImpl.getHTMLDOMImplementation(), result );
          result.setDocument( document );
        } catch( Exception e ) {
          String s = describeError( e );
          log.warning( s );
          result.addLogEntry( 
              LogEntry.LEVEL_ERROR, 0, 0, 
              currentSourceName( result ), "SourceLoader", s );
          return true;
        }
      } else {
        InputSource input = createInputSource( result, source );
        PSVIDocumentImplExt document = buildDocument( input, fX, pX, new ParserErrorHandler( result ),
          HTMLDOMImplementationImpl.getHTMLDOMImplementation(), result );
        result.setDocument( document );
      }
    }
    return false;    
  }
  
  private PSVIDocumentImplExt buildDocument( InputSource source, Map<String, Object> features, Map<String, Object> properties,
    ErrorHandler errorHandler, DOMImplementation implementation, ProcessingResult result )
    throws SAXException, IOException {
    
    PSVIDocumentImplExt document = null;
    Object doc = null;
    
    if( result.getDocumentType() == ProcessingResult.TYPE_HTML5 ) {
      HtmlDocumentBuilder builder = new HtmlDocumentBuilder( implementation );
      builder.setIgnoringComments( false );
      builder.setXmlnsPolicy( XmlViolationPolicy.ALLOW );
      document = (PSVIDocumentImplExt)builder.parse( source );
      if( document instanceof HTMLDocumentImpl ) {
        ((HTMLDocumentImpl)document).setCaseInsensitive( true );
      }
      processingInstructions = builder.getProcessingInstructions();
    } else {
      DOMParserExt parser = createParser();
      applyFeatures( parser, features );
      parser.setFeature( EXTERNAL_GENERAL_ENTITIES_FEATURE, false );
      parser.setFeature( EXTERNAL_PARAMETER_ENTITIES_FEATURE, false );
      applyProperties( parser, properties );
      parser.setErrorHandler( errorHandler );
      parser.setProperty( 
        DOCUMENT_CLASS_NAME_PROPERTY, 
        implementation.createDocument( null, null, null ).getClass().getName() );
      parser.parse( source );
      document = (PSVIDocumentImplExt)parser.getDocument();
    }
    
    // Apply source info to document
    if( document != null ) {
      document.setDocumentURI( source.getSystemId() );
      document.setInputEncoding( source.getEncoding() );
      document.setOverrideBaseURI( overrideBaseUri );
      document.setURLStreamHandler( urlStreamHandler );
      document.getLog().setLogger( log.getLogger() );
    }
    
    return document;
  }
  
  private void cleanupDocument( XMLSource source, ProcessingResult result )
    throws IOException, SAXException {
    
    if( result != null && cleanupLevel != 0 ) {
      CleanupProcessor processor = cleanupProcessors[ (cleanupLevel - 1) ];
      if( processor != null ) {
        
        log.finer( "Cleanup the document." );
        result.addLogEntry( 
            LogEntry.LEVEL_INFO, 0, 0, 
            currentSourceName( result ), "SourceLoader", "Perform cleanup." );
        
        result.setValidated( true );
        processor.configure( sourceText, log );
        sourceText = processor.cleanup( result, source );
        result.addSnapshot( "Source after cleanup", sourceText );
        
        HashMap<String, Object> fX = new HashMap<String, Object>( features );
        HashMap<String, Object> pX = new HashMap<String, Object>( properties );
        // No external DTD download
        Boolean loadExtenalDtds = Boolean.FALSE;
        fX.put( DTD_LOAD_FEATURE, loadExtenalDtds );
        // internal entity table
        pX.put( ENTITY_TABLE_PROPERTY, EntityTableHolder.getEntityTable() );
        
        InputSource input = createInputSource( result, source );
        PSVIDocumentImplExt document = buildDocument( input, fX, pX, new ParserErrorHandler( result ),
          HTMLDOMImplementationImpl.getHTMLDOMImplementation(), result );
        result.setDocument( document );
      }
    }
  }
  
  private boolean applyStylesheets( XMLSource source, ProcessingResult result ) 
    throws TransformerException, IOException {
    
    Source xsl = findStylesheet( source, result );
    if( xsl != null ) {
      transformWithStylesheet( source, result, xsl );
      return true;
    } 
    if( stylesheets != null && !stylesheets.isEmpty() ) {
      int length = stylesheets.size();
      for( int i = 0; i < length; i++ ) {
        if( i > 0 ) {
          try {
            parseDocument( source, result, applyTypeSetting( result, true ) );
          } catch( SAXException e ) {
            throw new TransformerException( e );
          }
        }
        transformWithStylesheet( source, result, stylesheets.get( i ) );
      }
      return true;
    }
    
    return false;
  }
  
  private void transformWithStylesheet( XMLSource source, ProcessingResult result, Source xsl )
    throws TransformerException, IOException {
    
    if( result != null && xsl != null ) {
      log.finer( "Transforming the document with XSL." );
      result.addLogEntry( 
          LogEntry.LEVEL_INFO, 0, 0, 
          currentSourceName( result ), "SourceLoader", "Transforming the content with XSL." );
      
      xsl.setSystemId( resolveUri( xsl.getSystemId(), result ) );
      if( !(xsl instanceof DOMSource) && !(xsl instanceof StreamSource) ) {
        try {
          xsl = openStreamSource( xsl.getSystemId() );
        } catch( MalformedURLException e ) {
        }
      }
      StringWriter writer = new StringWriter();
      TransformerFactory.newInstance().newTransformer( xsl ).transform( 
        new DOMSource( result.getDocument(), result.getDocument().getBaseURI() ), new StreamResult( writer ) );

      sourceText = writer.toString();
      result.addSnapshot( "Source after transformation", sourceText );
    }
  }
  
  private Source findStylesheet( XMLSource source, ProcessingResult result ) 
    throws TransformerConfigurationException, IOException {
    
    if( result != null && xslEnabled ) {
      if( processingInstructions != null ) {
        for( int i = 0; i < processingInstructions.length; i++ ) {
          InstructionContainer p = processingInstructions[ i ];
          if( p != null && p.getNode() == result.getDocument() ) {
            String s = extractPiData( p.getInstruction() );
            if( DomUtil.matchesPseudoAttribute( s, "type", "text/xsl", false )) {
              s = DomUtil.getPseudoAttribute( s, "href" );
              if( s != null && s.length() > 0 ) {
                return openStreamSource( resolveUri( s, result ) );
              }
            }
          }
        }
      }
      PSVIDocumentImplExt document = result.getDocument();
      if( document != null ) {
        String baseUri = com.dallator.util.urlhandler.UrlUtil.normalizeUri( document.getBaseURI() );
        if( baseUri != null ) {
          TransformerFactory factory = TransformerFactory.newInstance();
          Source ds = new DOMSource( document, baseUri );
          ds = factory.getAssociatedStylesheet( ds, null, null, null );
          if( ds != null ) {
            return ds;
          }
        }
      }
    }
    
    return null;
  }
  
  private String extractPiData( String processingInstruction ) {
    if( processingInstruction != null ) {
      String prefix = "<?xml-stylesheet ";
      if( processingInstruction.startsWith( prefix ) && processingInstruction.endsWith( "?>" ) ) {
        return processingInstruction.substring( 
          prefix.length(), processingInstruction.length() - 2 ).trim();
      }
    }
    return null;
  }
  
  private String resolveUri( String location, ProcessingResult result ) {
    try {
      if( location != null ) {
        URI uri = new URI( location );
        if( !uri.isAbsolute() ) {
          java.net.URL url = com.dallator.util.urlhandler.UrlUtil.resolve( result.getDocument().getBaseURI(), location );
          if( url != null ) {
            return url.toExternalForm();
          }
        }
      }
      return location;
    } catch( Throwable e ) {
      log.warning( describeError( e ) );
      return location;
    }
  }
  
  private StreamSource openStreamSource( String url ) 
    throws MalformedURLException, IOException {
    
    java.net.URL u = com.dallator.util.urlhandler.UrlUtil.parseUrl( url, urlStreamHandler );
    return new StreamSource( u.openStream(), url );
  }

  protected DOMParserExt createParser(){
    return new DOMParserExt(); 
  }
  
  protected StringReader createReader( String text ){
    return new StringReader( text );
  }
  
  private InputSource createInputSource( ProcessingResult result, XMLSource source ) {
    if( result != null ) {
      InputSource input = new InputSource();
      input.setCharacterStream( createReader( sourceText ) );
      input.setSystemId( source.getSystemId() );
      input.setPublicId( source.getPublicId() );
      input.setEncoding( source.getEncoding() );
      return input;
    }
    return null;
  }
  
  final String currentSourceName( ProcessingResult result ) {
    if( result != null ) {
      Snapshot s = result.getLastSnapshot();
      return ( s != null )  ? s.getLabel() : "Global";
    }
    return "Global";
  }
  
  private String describeError( Throwable error ){
    StringBuffer message = new StringBuffer();
    message.append( "Cleanup must be used.\n" );
    if( error instanceof SAXParseException ) {
      SAXParseException spe = (SAXParseException)error;
      message.append( "Reason: " );
      message.append( spe.getMessage() );
      message.append( '\n' );
      message.append( "SystemID: " );
      message.append( spe.getSystemId() );
      message.append( '\n' );
      message.append( "Line: " );
      message.append( spe.getLineNumber() );
      message.append( ", Column: " );
      message.append( spe.getColumnNumber() );
    } else {
      message.append( "Reason: " );
      message.append( error.getMessage() );
      message.append( '\n' );
    }
    return message.toString();
  }
  
  private void applyFeatures( DOMParserExt parser, Map<String, Object> features ) {
    if( parser != null && features != null ) {
      for( Map.Entry<String, Object> entry : features.entrySet() ) {
        try {
          parser.setFeature( entry.getKey(), (Boolean)entry.getValue() );
        } catch( SAXNotRecognizedException e ) {
          // Ignore
        } catch( SAXNotSupportedException e ) {
          // Ignore
        } catch( ClassCastException e ) {
          // Ignore
        }
      }
    }
  }
  
  private void applyProperties( DOMParserExt parser, Map<String, Object> properties ) {
    if( parser != null && properties != null ) {
      for( Map.Entry<String, Object> entry : properties.entrySet() ) {
        try {
          parser.setProperty( entry.getKey(), entry.getValue() );
        } catch( SAXNotRecognizedException e ) {
          // Ignore
        } catch( SAXNotSupportedException e ) {
          // Ignore
        } catch( ClassCastException e ) {
          // Ignore
        }
      }
    }
  }
  
  private XMLCatalogResolver createCatalogResolver(){
    XMLCatalogResolver resolver = new XMLCatalogResolver();
    resolver.setCatalogList( catalogFiles );
    return resolver;
  }
  
  private static final String ENTITY_RESOLVER_PROPERTY = "http://apache.org/xml/properties/internal/entity-resolver";
  private static final String ENTITY_TABLE_PROPERTY = "http://dallator.com/xml/features/internal-entity-table";
  private static final String DOCUMENT_CLASS_NAME_PROPERTY = "http://apache.org/xml/properties/dom/document-class-name";
  private static final String DTD_LOAD_FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
  private static final String EXTERNAL_GENERAL_ENTITIES_FEATURE = "http://xml.org/sax/features/external-general-entities";
  private static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE = "http://xml.org/sax/features/external-parameter-entities";
  
  /**
   * Gives access to the internal entity table.
   *
   */
  
  static final class EntityTableHolder extends HTMLEntities {
    public static Map<Object, Object> getEntityTable(){
      return ENTITIES;
    }
  }
  
  final class ParserErrorHandler implements ErrorHandler {
    
    private final ProcessingResult result;
    
    public ParserErrorHandler( ProcessingResult result ){
      super();
      this.result = result;
    }
    
    @Override
    public void error( SAXParseException exception ) throws SAXException {
      result.addLogEntry( 
          LogEntry.LEVEL_ERROR, exception.getLineNumber(), exception.getColumnNumber(), 
          currentSourceName( result ), "XML Parser", exception.getMessage() );
    }

    @Override
    public void fatalError( SAXParseException exception ) throws SAXException {
      result.addLogEntry( 
          LogEntry.LEVEL_ERROR, exception.getLineNumber(), exception.getColumnNumber(), 
          currentSourceName( result ), "XML Parser", exception.getMessage() );
    }

    @Override
    public void warning( SAXParseException exception ) throws SAXException {
      result.addLogEntry( 
          LogEntry.LEVEL_WARNING, exception.getLineNumber(), exception.getColumnNumber(), 
          currentSourceName( result ), "XML Parser", exception.getMessage() );
    }
  }
}
