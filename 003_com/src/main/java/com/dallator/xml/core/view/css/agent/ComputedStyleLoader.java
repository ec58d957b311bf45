/*
 * Builds a Batik user style sheet that fixes the computed styles of the source element and its
 * element descendants onto the matching elements of the SVG document. initializeDocument walks the
 * source subtree and the SVG tree together in document order and pairs elements by position, so
 * both trees must have the same element structure. For each stylable SVG element it creates one
 * rule whose selector matches only that element object. Colors parsed in this context resolve
 * currentColor against the source document's styles. Same-document URI references are answered
 * from the SVG itself or through the user agent before Batik's own lookup is used.
 */
package com.dallator.xml.core.view.css.agent;

import com.dallator.apache.batik.bridge.DocumentLoader;
import com.dallator.apache.batik.bridge.URIResolver;
import com.dallator.apache.batik.bridge.UserAgent;
import com.dallator.apache.batik.bridge.svg12.SVG12URIResolver;
import com.dallator.apache.batik.css.engine.CSSEngine;
import com.dallator.apache.batik.css.engine.CSSStylableElement;
import com.dallator.apache.batik.css.engine.StyleDeclaration;
import com.dallator.apache.batik.css.engine.StyleRule;
import com.dallator.apache.batik.css.engine.StyleSheet;
import com.dallator.apache.batik.css.engine.sac.ExtendedSelector;
import com.dallator.apache.batik.anim.dom.SVGOMDocument;
import com.dallator.css.CSSConfiguration;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.CssValueSubstituter;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.security.SecurityContext;
import com.dallator.util.StringUtils;
import com.dallator.w3c.css.sac.SACMediaList;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;
import com.dallator.w3c.dom.svg.SVGDocument;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.util.CssColorConverter;
import com.dallator.xml.core.view.css.ViewRoot;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Applies a snapshot of the computed styles of the source element and its descendant elements
 * as user style sheet to the SVG document.
 */
public class ComputedStyleLoader extends SvgColorBridgeContext
{
  /**
   * Gives access to the source document's computed styles, its style resolver, and the document
   * used for URI comparison.
   */
  private final ViewRoot styleContext;
  /**
   * Root of the source subtree; the traversal starts here and never leaves its descendants.
   */
  private final Node sourceNode;

  /**
   * The color converter is taken from the view root and handed to the base context, so parsed
   * colors use the source view's conversion.
   */
  public ComputedStyleLoader( final UserAgent userAgent, final DocumentLoader documentLoader, Node sourceNode, final ViewRoot context )
  {
    super( userAgent, documentLoader, context.getColorConverter() );
    this.sourceNode = sourceNode;
    this.styleContext = context;
  }

  /**
   * Runs the base initialization first, then reads the CSS engine from the document, so the
   * document must be an SVGOMDocument. A user style sheet is installed only when at least one
   * element produced a rule; otherwise the engine's sheet is left alone.
   */
  @Override
  protected void initializeDocument( final Document document )
  {
    super.initializeDocument( document );
    final CSSEngine engine = ((SVGOMDocument)document).getCSSEngine();

    // Position i holds the name of engine property i, so the loop position later doubles as the
    // property index that StyleDeclaration.append expects.
    final String[] propertyNames = new String[ engine.getNumberOfProperties() ];
    for( int i = 0; i < engine.getNumberOfProperties(); i++ )
    {
      propertyNames[i] = engine.getPropertyName( i );
    }

    // Created lazily on the first rule, which lets a subtree with nothing to copy install no sheet
    // at all.
    StyleSheet styleSheet = null;
    Node htmlNode = sourceNode;
    Node svgNode = document.getDocumentElement();

    // Walk the source tree and the SVG tree in parallel, element by element
    while( htmlNode != null )
    {
      // Non-stylable SVG nodes get no rule, but the walk still descends into their children.
      if( svgNode instanceof CSSStylableElement )
      {
        // Every value written into a rule comes from this computed style, even when only the
        // inline declaration marked the property as set.
        final CSSStyleDeclaration style = styleContext.getComputedStyle( (Element)htmlNode, null );
        ComputedCSSStyleDeclaration cssPropertyTemplate = null;

        // For the root, the computed declaration itself serves as the template, but only if it is
        // a ComputedCSSStyleDeclaration; otherwise only inline styles can mark properties as set.
        if( htmlNode == sourceNode )
        {
          // Use current Style Declaration as template for computed props.
          if( style instanceof ComputedCSSStyleDeclaration )
          {
            cssPropertyTemplate = (ComputedCSSStyleDeclaration)style;
          }
        }
        else
        {
          // Use style of the descendant element as template for computed props.
          StyleResolver styleDocument = styleContext.getCSSStyledDocument();
          CSSObject element = styleDocument.getElementObject( (Element)htmlNode );
          if( element != null )
          {
            // A descendant's template is recomputed from its element object using the document's
            // configuration, media list and language; without an element object there is no
            // template.
            cssPropertyTemplate = element.getStyle( null, (Element) htmlNode, null, (CSSConfiguration) styleDocument.getConfiguration(), styleDocument.getMediaList(), styleDocument.getLanguage() );
          }
        }

        // Use inline styles as template for computed props as well
        CSSStyleDeclarationImpl inlineStyle = null;
        if( htmlNode instanceof ElementCSSInlineStyle )
        {
          inlineStyle = (CSSStyleDeclarationImpl)((ElementCSSInlineStyle)htmlNode).getStyle();
        }

        // Elements with neither a non-empty template nor a non-empty inline style get no rule.
        if( ( cssPropertyTemplate != null && cssPropertyTemplate.getLength() > 0 ) || ( inlineStyle != null && inlineStyle.getLength() > 0 ) )
        {
          StyleDeclaration batikStyle = null;
          int propertyIndex = 0;
          for( String propertyName : propertyNames )
          {
            boolean styleExists = false;
            boolean important = false;
            
            if( cssPropertyTemplate != null && cssPropertyTemplate.getLength() > 0 )
            {
              final PropertyInterface declaration = cssPropertyTemplate.getPropertyDeclarationSimple( propertyName );
              if( declaration instanceof ComputedCSSStyleDeclaration.PropertyContainer )
              {
                final SpecificityImpl specificity = ((ComputedCSSStyleDeclaration.PropertyContainer)declaration).getSpecificity();
                // A property counts as set when its specificity exists with a priority of at least
                // 0; a priority above 0 or an !important declaration also makes it important. For
                // example, priority 0 without !important is set but not important.
                if( specificity != null && specificity.getPriority() >= 0 )
                {
                  styleExists = true;
                  important = declaration.isImportant() || specificity.getPriority() > 0;
                }
              }
            }            
            
            // Inline styles are consulted only while the property is not yet important. A
            // non-empty inline value marks it set, and an inline priority upgrades it: template
            // priority 0 plus an inline fill with !important yields important.
            if( !important && inlineStyle != null && inlineStyle.getLength() > 0 )
            {
              if( !StringUtils.isEmpty( inlineStyle.getPropertyValueSimple( propertyName ) ) )
              {
                styleExists = true;
                important = !StringUtils.isEmpty( inlineStyle.getPropertyPriority( propertyName ) );
              }
            }

            if( styleExists )
            {
              // A set property whose computed value is empty is skipped.
              final String value = style.getPropertyValue( propertyName );
              if( !StringUtils.isEmpty( value ) )
              {
                if( batikStyle == null )
                {
                  batikStyle = new StyleDeclaration();
                }
                // The value is parsed against the SVG element and stored at the engine index of
                // this property.
                batikStyle.append( engine.parsePropertyValue( (CSSStylableElement)svgNode, propertyName, value ), propertyIndex, important );
              }
            }
            propertyIndex++;
          }

          if( batikStyle != null )
          {
            StyleRule rule = new StyleRule();
            // The selector matches by object identity, so this rule applies to exactly one SVG
            // element.
            rule.setSelectorList( new ElementSelector2( (Element)svgNode ) );
            rule.setStyleDeclaration( batikStyle );
            if( styleSheet == null )
            {
              styleSheet = new StyleSheet();
              // A single "all" medium keeps the sheet from being filtered out by media.
              styleSheet.setMedia( new AllMediaList() );
            }
            styleSheet.append( rule );
          }
        }
      }

      // Depth-first, pre-order step: descend to the first element child in both trees at once.
      Node htmlChild = skipNonElements( htmlNode.getFirstChild() );
      Node svgChild = skipNonElements( svgNode.getFirstChild() );
      if( htmlChild != null )
      {
        htmlNode = htmlChild;
        svgNode = svgChild;
        continue;
      }

      // If the root has no element children, the walk ends here, because its siblings lie outside
      // the subtree.
      if( htmlNode == sourceNode )
      {
        htmlNode = null;
        continue;
      }

      // Otherwise move to the next element sibling in both trees.
      Node htmlSibling = skipNonElements( htmlNode.getNextSibling() );
      Node svgSibling = skipNonElements( svgNode.getNextSibling() );
      if( htmlSibling != null )
      {
        htmlNode = htmlSibling;
        svgNode = svgSibling;
        continue;
      }

      // Climb both trees until an ancestor has a next element sibling; on reaching sourceNode both
      // siblings are forced to null, which ends the outer loop after the assignment below.
      do
      {
        htmlNode = htmlNode.getParentNode();
        svgNode = svgNode.getParentNode();
        htmlSibling = htmlNode == sourceNode ? null : skipNonElements( htmlNode.getNextSibling() );
        svgSibling = htmlNode == sourceNode ? null : skipNonElements( svgNode.getNextSibling() );
      }
      while( htmlSibling == null && htmlNode != sourceNode );
      htmlNode = htmlSibling;
      svgNode = svgSibling;
    }
    if( styleSheet != null )
    {
      engine.setUserStyleSheet( styleSheet );
    }
  }

  /**
   * Returns the node itself if it is an element, else its first following element sibling, or null
   * if there is none.
   */
  private Node skipNonElements( Node node )
  {
    for(; node != null; node = node.getNextSibling() )
    {
      if( node.getNodeType() == Node.ELEMENT_NODE )
      {
        return node;
      }
    }
    return node;
  }

  /**
   * Serves as both a one-entry selector list and its only selector. match ignores the
   * pseudo-element and compares by reference, specificity is 0, and fillAttributeSet adds nothing,
   * so the rule depends on no attributes. item returns this for index 0 and null for any other
   * index.
   */
  private static class ElementSelector2 implements ExtendedSelector, SelectorList
  {
    private final Element element;

    public ElementSelector2( Element connected )
    {
      this.element = connected;
    }

    @Override
    public boolean match( final Element element, final String pseudoElement )
    {
      return this.element == element;
    }

    @Override
    public int getSpecificity()
    {
      return 0;
    }

    @Override
    public short getSelectorType()
    {
      return 0;
    }

    @Override
    public void fillAttributeSet( final Set attrSet )
    {
    }

    @Override
    public String toString()
    {
      return "DirectElementSelector(" + element + ")";
    }

    @Override
    public int getLength()
    {
      return 1;
    }

    @Override
    public Selector item( final int i )
    {
      if( i != 0 )
      {
        return null;
      }
      return this;
    }
  }

  /**
   * A media list with the single entry "all"; every index except 0 returns null.
   */
  private static final class AllMediaList implements SACMediaList
  {
    @Override
    public String item( final int i )
    {
      if( i != 0 )
      {
        return null;
      }
      return "all";
    }

    @Override
    public int getLength()
    {
      return 1;
    }
  }

  /**
   * Every color parsed in this context becomes a CurrentColorValue tied to the source document's
   * style resolver.
   */
  @Override
  protected ParsedColorValue createColorValue( final String value, final String fallback )
  {
    return new CurrentColorValue( value, colorSource, fallback, styleContext.getCSSStyledDocument() );
  }

  public static final class CurrentColorValue extends ParsedColorValue
  {
    private final StyleResolver styleDocument;

    public CurrentColorValue( final String cssText, final CssColorConverter converter, String fallback, final StyleResolver styleDocument )
    {
      super( cssText, converter, fallback );
      this.styleDocument = styleDocument;
    }

    /**
     * Starting at e, while the text is currentColor it is replaced by that node's computed color,
     * then the walk moves to the parent. If it is still unresolved at the top, black is used. The
     * result goes through CssValueSubstituter with a navigator rooted at e, and a non-null result
     * replaces it. For example, if e and its parent both give currentColor and the grandparent
     * gives red, the substituter receives red.
     */
    @Override
    protected String cssTextFor( Element e )
    {
      String currentCssText = super.cssTextFor( e );
      Node n = e;

      while( n instanceof Element && "currentColor".equalsIgnoreCase( currentCssText ) )
      {
        final ComputedCSSStyleDeclaration declaration = styleDocument.getNodeStyle( n );
        currentCssText = declaration.getColor();
        n = n.getParentNode();
      }

      if( "currentColor".equalsIgnoreCase( currentCssText ) )
      {
        currentCssText = "black";
      }

      final String cssText = CssValueSubstituter.computeSubstitutedCssText( new Property( CssProperty.COLOR.toString(), currentCssText ), new StyleStackNavigator( e, styleDocument ), e, styleDocument.getStyleDependencyManager() );
      if( cssText != null )
      {
        currentCssText = cssText;
      }

      return currentCssText;
    }
  }

  public Node getSourceNode()
  {
    return sourceNode;
  }

  /**
   * Casts the inherited user agent to SvgUserAgent, so this loader must be built with one, and
   * passes the source view's document for URL comparison.
   */
  @Override
  public URIResolver createURIResolver( final SVGDocument doc, final DocumentLoader dl )
  {
    return new ElementUriResolver( doc, dl, (Document)styleContext.getDocument(), (SvgUserAgent)userAgent );
  }

  private static final class ElementUriResolver extends SVG12URIResolver
  {
    private final Document document;
    private final SvgUserAgent svgUserAgent;

    private ElementUriResolver( final SVGDocument doc, final DocumentLoader dl, final Document document, final SvgUserAgent svgUserAgent )
    {
      super( doc, dl );
      this.document = document;
      this.svgUserAgent = svgUserAgent;
    }

    /**
     * A reference is looked up internally when it starts with "#" or when its path, host, protocol
     * and port match the document URI or, failing that, the base URI. Internal ids are searched
     * first in the referencing element's document, then through the user agent. Any exception,
     * such as a malformed URL, is swallowed and Batik's own lookup is used.
     */
    @Override
    public Node getNode( final String uri, final Element ref ) throws MalformedURLException, IOException, SecurityException
    {
      try
      {
        URL url = null;
        boolean useInternalLookup = uri.startsWith( "#" );

        if( !useInternalLookup )
        {
          url = SecurityContext.inert().newURL( uri );
          final URL docUrl = SecurityContext.inert().newURL( document.getDocumentURI() );
          useInternalLookup = !useInternalLookup && Objects.equals( url.getPath(), docUrl.getPath() ) &&
            Objects.equals( url.getHost(), docUrl.getHost() ) &&
            Objects.equals( url.getProtocol(), docUrl.getProtocol() ) &&
            url.getPort() == docUrl.getPort();
        }

        if( !useInternalLookup )
        {
          final URL baseUrl = SecurityContext.inert().newURL( document.getBaseURI() );
          useInternalLookup = Objects.equals( url.getPath(), baseUrl.getPath() ) &&
            Objects.equals( url.getHost(), baseUrl.getHost() ) &&
            Objects.equals( url.getProtocol(), baseUrl.getProtocol() ) &&
            url.getPort() == baseUrl.getPort();
        }

        if( useInternalLookup )
        {
          // The id is the text after the first "#": "pic.svg#logo" gives "logo". Without a "#",
          // indexOf returns -1 and the whole URI is used.
          final String id = uri.substring( uri.indexOf( "#" ) + 1 );
          
          if( ref != null && ref.getOwnerDocument() != null )
          {
            Element localNode = ref.getOwnerDocument().getElementById( id );
            if( localNode != null )
            {
              return localNode;
            }
          }  

          final Node context = svgUserAgent.findNodeExternal( id, ref );
          if( context != null )
          {
            return context;
          }
        }
      }
      catch( final Exception e )
      {
        // ignore
      }

      return super.getNode( uri, ref );
    }
  }
}
