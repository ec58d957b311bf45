package com.dallator.edf.xhtml;

import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.clipboard.ExportContext;
import com.dallator.edf.clipboard.ExportHandler;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.Section;
import com.dallator.util.Strings;
import com.dallator.util.ObjectUtils;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.load.XhtmlSerializer;
import com.dallator.xml.load.XhtmlUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLAnchorElement;
import org.w3c.dom.html.HTMLImageElement;
import org.w3c.dom.ranges.Range;

/**
 * exports the selection as HTML
 *
 */
public class HtmlSelectionExporter extends ExportHandler {

  /**
   * the HTML header key for the DallaTor HTML format version number
   */
  private static final String flavorVersionKey        = "ROHtmlFlavorVersion";
  
  /**
   * the default DallaTor HTML format version number
   */
  private static final int    flavorVersion           = 1;
  
  /**
   * the HTML header key for the begin offset of the entire (HTML) document
   */
  private static final String startHtmlKey            = "StartHTML";

  /**
   * the HTML header key for the end offset of the entire (HTML) document
   */
  private static final String endHtmlKey              = "EndHTML";

  /**
   * the start offset of the selected document (fragment)
   */
  private static final String startFragmentKey        = "StartFragment";

  /**
   * the end offset of the selected document (fragment)
   */
  private static final String endFragmentKey          = "EndFragment";

  /**
   * the marker to indicate the begin of the selected document (fragment) in the exported HTML
   */
  private static final String startFragmentMarker     = "<!--StartFragment-->";

  /**
   * the marker to indicate the end of the selected document (fragment) in the exported HTML
   */
  private static final String endFragmentMarker       = "<!--EndFragment-->";
  
  /**
   * use a placeholder to indicate that we still have to fill it
   * with an offset value
   */
  private static final String offsetPlaceholder       = ":00000000000";
  
  /**
   * line separator used in the exported text
   */
  private static final String lineSeparator           = ObjectUtils.getLineSeparator();

  /**
   * if this flag is true then only the selected HTML is exported,
   * otherwise we export a bit more (e.g. HTML header)
   */
  private boolean                   selectionOnly;
  
  /**
   * the serializer which will be used for the export
   */
  private XhtmlSerializer           serializer;
  
  /**
   * constructor
   * 
   * @param  key               key to identify this handler
   * @param  flavor            MIME type for this handler
   * @param  name              name of this handler
   */
  public HtmlSelectionExporter( String key, String flavor, String name ) {
    // Every handler built this way shares this fixed description; key, flavor and name come from
    // the caller.
    super( key, flavor, name, "Exports the current selection as HTML" ); //$NON-NLS-1$
  }
  
  /**
   * if this flag is true then only the selected HTML is exported,
   * otherwise we export a bit more (e.g. HTML header)
   */
  public void setSelectionOnly( boolean value ) {
    selectionOnly = value;
  }
  
  /**
   * if this flag is true then only the selected HTML is exported,
   * otherwise we export a bit more (e.g. HTML header)
   */
  public boolean getSelectionOnly() {
    return selectionOnly;
  }
  
  /*
   * non javadoc - inherits documentation
   */
  @Override
  public Object exportData( ExportContext context ) {
    try {
      XMLDocumentView  source       = context.getDocumentView();
      CaretRange[]     selection    = context.getRanges();
      String           htmlContent  = null;
      
      if( source != null && selection != null && selection.length > 0 ) {
        XMLEditorKit   editorKit    = source.getEditorKit();
        
        if( selectionOnly ) {
          // Selection-only export serializes with the head processing flag set, then keeps only
          // the text between the first start marker and the last end marker.
          htmlContent = extractFragment( buildSelectionHtml( selection, true, editorKit ) );
        } else {
          // Full export keeps the markers in the HTML and adds a text header whose offsets point
          // into it.
          htmlContent = addClipboardHeader( selection, buildSelectionHtml( selection, false, editorKit ) );
        }
      }
      
      return htmlContent;
    } catch( Throwable t ) {
      t.printStackTrace();
    }
    // Any failure, including a missing view or an empty selection, makes the export return null
    // instead of throwing.
    return null; 
  }
  
  /**
   * serialize the ranges into an HTML block and process it with the given editor kit
   * 
   * @param  selection     the selected ranges to export
   * @param  processHead   whether relative links should be resolved against the document's base
   * @param  editorKit     the editor kit for processing the HTML document
   * 
   * @return the serialized HTML content
   */
  private String buildSelectionHtml( Range[] selection, boolean processHead, XMLEditorKit editorKit ) {
    // The builder's own selection-only flag must match this exporter's, because only the full
    // export asks it to emit StartFragment and EndFragment marker comments.
    RangeBlockNodeLocator  builder   = new RangeBlockNodeLocator( editorKit );
    
    // if we want to include the HTML header
    // we have to copy everything... otherwise, we just copy the specified selection
    builder.setSelectionOnly( selectionOnly );
    if( !selectionOnly ) {
      builder.setAddMarkers( true );
      builder.setStartMarker( startFragmentKey );
      builder.setEndMarker( endFragmentKey );
    }
    
    DocumentFragment fragment   = builder.createFragment( selection );

    // copy head element if necessary
    if( !selectionOnly ) {
      // The head is taken from the document of the first range only, even when several ranges are
      // exported.
      Node             srcRoot   = DomDisplayUtils.getRootNode( selection[0] );
      Node             srcHead   = XhtmlUtils.getHeadElement( srcRoot );
      
      if( srcHead != null ) {
        Node           docRoot   = fragment.getFirstChild();
        
        // The cloned head goes in front of the fragment's first root child, so it precedes the
        // body content in the serialized text.
        docRoot.insertBefore( srcHead.cloneNode( true ), docRoot.getFirstChild() );
      }
    }
    
    // remove suppressed comments / changes
    stripExcludedNodes( fragment, editorKit.getCommentToolkit(), editorKit.getChangeToolkit().getChangeConfig(), selection );
    
    // Links are only rewritten when processHead is true, which exportData passes for the
    // selection-only export.
    if( processHead ) {
      // resolve absolute URIs
      String         baseHref  = DomUtil.getBaseHref( DomDisplayUtils.getRootNode( selection[0] ) );
      
      if( Strings.isNotEmpty( baseHref ) ) {
        absolutizeLinks( fragment, baseHref );
      }
    }
    
    // make sure that the fragment ends with an element
    if( selectionOnly ) {
      ensureTrailingSpan( fragment );
    }
    
    // serialize the fragment to text
    return serializeFragment( fragment );
  }

  /**
   * remove deleted nodes and comments which are excluded from the export
   * 
   * @param  node           the node to clean up
   * @param  toolkit        the comment information
   * @param  changeConfig   the change information
   * @param  fullSelection  the exported selection
   */
  private void stripExcludedNodes( Node node, CommentToolkit toolkit, ChangeConfig changeConfig, Range[] fullSelection ) {
    // A null node is ignored, so callers may pass a fragment without checking it.
    if( node != null ) {
      Node nextNode;
      Node child  = node.getFirstChild();
      
      while( child != null ) {
        // we have to cache the next node, because the current child
        // might be removed while we process it
        nextNode = child.getNextSibling();
        
        // Deleted nodes and partly selected comments are dropped with all their children;
        // everything else is searched recursively.
        if( (changeConfig != null && changeConfig.isDeletion( child )) ||
            isExcludedComment( child, toolkit, fullSelection ) ) {
          node.removeChild( child );
        } else {
          // we have to recurse
          stripExcludedNodes( child, toolkit, changeConfig, fullSelection );
        }
        
        child = nextNode;
      }
    }
  }
  
  /**
   * if a node is a comment node, we have to find out if the comment is included
   * in the selection that we export... if not, we do not export it.
   * 
   * @param  node       the node to check
   * @param  toolkit    the comment information
   * @param  selection  the current selection
   * 
   * @return true if 'node' is a comment whose section is only partly contained
   *         in the specified selection, false otherwise
   */
  private boolean isExcludedComment( Node node, CommentToolkit toolkit, Range[] selection ) {
    // A comment node whose id has no section in the comment list is always kept.
    if( toolkit.isCommentNode( node ) ) {
      Section      comment       = toolkit.getCommentList().getSection( toolkit.getCommentConfig().getCommentId( node ) );
      
      if( comment != null ) {
        // The XOR is true only when exactly one end of the comment lies in the selection. A
        // comment with both ends inside, or both outside, is kept.
        return DomDisplayUtils.isInRanges( selection, comment.getStart() ) ^
               DomDisplayUtils.isInRanges( selection, comment.getEnd() );
      }
    }
    
    return false;
  }
  
  /**
   * make sure that all links which are contained in the HTML code point to the correct resources
   * 
   * @param  node      the node for the HTML handling
   * @param  baseHref  the current base reference for locating relative links
   */
  private void absolutizeLinks( Node node, String baseHref ) {
    if( node != null ) {
      if( node instanceof HTMLImageElement ) {
        // Images resolve src and anchors resolve href; other elements are only descended into.
        resolveAttributeUrl( node, "src", baseHref ); //$NON-NLS-1$
      } else if( node instanceof HTMLAnchorElement ) {
        resolveAttributeUrl( node, "href", baseHref ); //$NON-NLS-1$
      }
      
      Node child = node.getFirstChild();
      
      while( child != null ) {
        absolutizeLinks( child, baseHref );
        child = child.getNextSibling();
      }
    }
  }
  
  /**
   * normalize / absolutize a node containing an URL attribute
   * 
   * @param  node          the node to check
   * @param  attribute     the attribute to check
   * @param  baseHref      the current base reference for locating relative links
   */
  private void resolveAttributeUrl( Node node, String attribute, String baseHref ) {
    // check if we have attributes
    if( node.hasAttributes() ) {
      // get the attribute value
      Node urlAttribute = node.getAttributes().getNamedItem( attribute );

      if( urlAttribute != null ) {
        // The value is trimmed before resolving, so a blank attribute is left as it is.
        String attrValue = urlAttribute.getNodeValue().trim();
        
        if( Strings.isNotEmpty( attrValue ) ) {
          URL url;
          
          try { 
            // When resolving gives null the attribute keeps its old value; a malformed URL is
            // printed and skipped.
            url = UrlUtil.resolveUrl( baseHref, attrValue );
            if( url != null ) {
              urlAttribute.setNodeValue( url.toString() );
            }
          } catch( MalformedURLException ex ) {
            ex.printStackTrace();
          }
        }
      }
    }
  }
  
  /**
   * make sure that the current fragment ends in an element
   */
  private void ensureTrailingSpan( DocumentFragment docFragment ) {
    if( docFragment != null ) {
      Node lastElement = docFragment.getLastChild();
      
      // if we have a text node as last element
      // then we have to insert an empty span as marker
      if( DomUtil.isTextNode( lastElement ) ) {
        // The span is inserted only after a trailing text node, so the fragment ends in an
        // element.
        Node span = docFragment.getOwnerDocument().createElement( "span" ); //$NON-NLS-1$
        
        DomUtil.insertAfter( lastElement, span );
      }
    }
  }
  
  /**
   * serialize the document fragment using the XHTML serializer
   * 
   * @param  docFragment   the document fragment to serialize
   * 
   * @return the serialized XHTML
   */
  private String serializeFragment( DocumentFragment docFragment ) {
    // The serializer is created once and reused, with UTF-8, no indenting and the platform line
    // separator.
    if( null == serializer ) {
      // create the serializer / set its properties
      serializer = new XhtmlSerializer();
      serializer.setLineSeparator( lineSeparator );
      serializer.setEncoding( "UTF-8" ); //$NON-NLS-1$
      serializer.setIndenting( false );
    }
    
    return serializer.serializeToString( docFragment );
  }
  
  /**
   * add the header to our exported HTML
   * 
   * the header contains information (offsets of fragment / document) so that we can easily
   * reconstruct the selection (e.g. after paste)
   * 
   * @param  selection     the selection which was inserted into the document snippet
   * @param  exportedHtml  the exported HTML
   * 
   * @return  the HTML snippet with the HTML header containing selection information
   */
  private String addClipboardHeader( Range[] selection, String exportedHtml ) {
    // The header lists every key with an 11-character placeholder first, so its length is fixed
    // before any offset is known.
    StringBuffer buff = new StringBuffer();
    
    // Markers
    buff.append( "Version" ).append( ":1.0" ).append( lineSeparator ); //$NON-NLS-1$ //$NON-NLS-2$
    buff.append( flavorVersionKey ).append( ":" ).append( flavorVersion ).append( lineSeparator ); //$NON-NLS-1$
    buff.append( startHtmlKey ).append( offsetPlaceholder ).append( lineSeparator );
    buff.append( endHtmlKey ).append( offsetPlaceholder ).append( lineSeparator );
    // One StartFragment/EndFragment line pair is written for each range.
    for( int i = selection.length; i > 0; i-- ) {
      buff.append( startFragmentKey ).append( offsetPlaceholder ).append( lineSeparator );
      buff.append( endFragmentKey ).append( offsetPlaceholder ).append( lineSeparator );
    }

    // Offsets are counted in characters from the start of the buffer. A 200-character header
    // places the HTML at 200, and a 5000-character HTML ends at 5200.
    int startHtmlOffset   = buff.length();
    int endHtmlOffset     = startHtmlOffset + exportedHtml.length();

    int lastStartFragment;
    // Starting at minus the marker length makes the first search for a start marker begin at index
    // 0.
    int lastEndFragment   = -endFragmentMarker.length();
    
    // fill in the document offsets first, then the offsets of each pair of fragment markers
    for( int pos = writeOffsetValue( buff, writeOffsetValue( buff, 0, startHtmlKey, startHtmlOffset ), endHtmlKey, endHtmlOffset );
         pos >= 0;
         pos = writeOffsetValue( buff, writeOffsetValue( buff, pos, startFragmentKey, startHtmlOffset + lastStartFragment + startFragmentMarker.length() ), endFragmentKey, startHtmlOffset + lastEndFragment ) ) {
      // the exported HTML does not contain information about the exported fragments,
      // so we have to look for the start and end markers
      lastStartFragment = exportedHtml.indexOf( startFragmentMarker, lastEndFragment + endFragmentMarker.length() );
      lastEndFragment   = exportedHtml.indexOf( endFragmentMarker, lastStartFragment + startFragmentMarker.length() );
      
      // The loop stops when a marker is missing; placeholders that were not reached keep their
      // zero digits.
      if( lastStartFragment <= 0 || lastEndFragment <= 0 ) {
        // A marker at index 0 also stops the loop, because the head is always serialized before
        // any marker.
        break;
      }
    }

    // add the exported HTML
    buff.append( exportedHtml );
    buff.append( lineSeparator );
    
    return buff.toString();
  }
  
  /**
   * replace a placeholder in 'buff' which is indicated by 'key' with a character offset
   * 
   * @param  buff    the buffer containing all the HTML code
   * @param  start   the start offset in the buffer to start the search for [key]
   * @param  key     the type of offset placeholder that should be replaced in 'buff'
   * @param  offset  the character offset which should be set at the replaced placeholder
   * 
   * @return the position after the filled offset or -1 if the placeholder could not be found in 'buff'
   */
  private int writeOffsetValue( StringBuffer buff, int start, String key, int offset ) {
    // The key and its placeholder are matched together, so a StartHTML search cannot land on
    // StartFragment.
    String  placeholder = key + offsetPlaceholder;
    int     pos         = buff.indexOf( placeholder, start );
    
    if( pos >= 0 ) {
      // The number is right-aligned over the placeholder's zeros, which keeps the header length
      // the same. For example, 5200 turns ":00000000000" into ":00000005200".
      String  replacement = Integer.toString( offset );
      
      // An offset with more than 11 digits would overwrite the colon; int values have at most 10
      // digits.
      buff.replace( (pos + placeholder.length() - replacement.length() ), (pos + placeholder.length()), replacement );
      
      // Returning the end of the filled field lets the next search continue after it, so repeated
      // fragment keys are filled in order.
      return pos + placeholder.length();
    } else {
      return -1;
    }
  }

  /**
   * if we are working on a copy of the selection, then we do not want the
   * HTML headers / markers
   * 
   * @param  exportedHtml  the exported HTML
   * 
   * @return the pure HTML code without any header / marker information
   */
  private String extractFragment( String exportedHtml ) {
    if( exportedHtml != null ) {
      // When no start marker exists, start becomes the marker length minus 1, and the checks below
      // then return the whole text.
      int start          = exportedHtml.indexOf( startFragmentMarker ) + startFragmentMarker.length();
      int end            = exportedHtml.lastIndexOf( endFragmentMarker );
      
      // If the markers are missing or in the wrong order, the HTML is returned unchanged.
      if( start < end && start > 0 && end > 0 ) {
        return exportedHtml.substring( start, end );
      }
    }
    return exportedHtml;
  }
}
