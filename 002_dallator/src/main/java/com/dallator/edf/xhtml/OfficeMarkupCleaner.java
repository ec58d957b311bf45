package com.dallator.edf.xhtml;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.editor.XMLEditorKit;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSPageRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.stylesheets.LinkStyle;

public class OfficeMarkupCleaner {
  protected boolean alignSeen = false;
  
  /**
   * The editor kit is accepted but not used.
   */
  public void cleanDocument(  Document doc, XMLEditorKit editorKit ) {
    stripOfficeMarkup( doc );
  }
  
  /**
   * strip XML peculiarities of proprietary file formats (i.e. Microsoft):<br><br>
   * 
   * Prefixed attributes are removed.<br>
   * <code>mso</code> style properties (and <code>text-align</code> if an <code>align</code>
   * attribute is present) are removed from inline styles and style sheets.<br>
   * Prefixed elements and conditional comments are unwrapped, hidden elements are removed.<br>
   * HR-tags are moved out of surrounding div and span elements.<br>
   *
   * @param  node   The DOM tree representation
   */
  private void stripOfficeMarkup( Node node ) {
    // if we have a real element type with attributes
    // we might have to strip the prefixes and Microsoft-specific CSS code
    if( node.hasAttributes() && node.getNodeType() == Node.ELEMENT_NODE ) {
      Element   element     = (Element)node;
      NamedNodeMap  attributes  = element.getAttributes();
      CSSStyleDeclarationImpl   style       = null;
      
      // alignSeen must be false on entry; it is set only for the current element's attributes and
      // reset below.
      assert !alignSeen;
      
      // The backward loop survives attribute removal. The align check must run before the style is
      // cleaned, because it decides whether text-align is removed.
      for( int i = attributes.getLength() - 1; i >= 0; i-- ) {
        Attr    attr  = (Attr)attributes.item( i );
        
        if( isNamespacedAttr( attr ) ) {
          element.removeAttributeNode( attr );
        } else if (attr.getNodeName().equalsIgnoreCase("align")) {
          alignSeen = true;
        } else if( attr.getNodeName().equalsIgnoreCase( "style" ) ) {
          style    = ( CSSStyleDeclarationImpl )( ( ElementCSSInlineStyle )node ).getStyle();
        }
      }
      
      if( style != null ) {
        cleanDeclarations( style );
      }

      // The flag is reset before recursion, so a child never sees its parent's align attribute.
      alignSeen = false;
    }
    
    // hr elements are moved out of their div/span wrappers and not descended into
    if( !unwrapHorizontalRule( node ) ) {
      Node    nextNode;
      Node    childNode = node.getFirstChild();
      
      // visit all child elements
      while( childNode != null ) {
  
        // we have to cache the next node, because the current child
        // node (and its siblings) might disappear while we process them
        nextNode = childNode.getNextSibling();
        
        if( isOfficeNode( childNode ) ) {
          // we do not want these pseudo elements/comments if we want to import them in some reasonable structure!
          
          if( childNode.hasChildNodes() ) {
            // the children are moved into the parent, so continue with the first of them
            nextNode = childNode.getFirstChild();
          }
          
          DomUtil.unwrap( childNode );
          // A node that was unwrapped or removed is set to null so it is not searched again.
          childNode = null;
        } else if( isDisplayNoneElement( childNode ) ) {
          // another Microsoft peculiarity... we can easily get rid of this
          DomUtil.removeNode( childNode );
          childNode = null;
        }  else if(childNode.getNodeName().equalsIgnoreCase("style") &&
                       childNode instanceof LinkStyle) {
              // Embedded style sheets lose their mso properties but are searched like any other
              // element.
              CSSStyleSheet styleSheet = ((CSSStyleSheet)((LinkStyle)childNode).
                                        getSheet());
              cleanRules(styleSheet.getCssRules());
            }
        if (childNode != null) {
          stripOfficeMarkup( childNode );
        }
        childNode = nextNode;
      }
    }
  }
  
  protected void cleanRules(CSSRuleList ruleset) {
    CSSStyleRule  cssRule = null;
    CSSStyleDeclarationImpl   style = null;

    // Media rules are cleaned recursively. The style is reset after each rule, so a rule type
    // without a declaration does not clean the previous one again.
    for (int i = 0; i < ruleset.getLength(); i++) {
      CSSRule rule = ruleset.item(i);
      switch (rule.getType()) {
        case CSSRule.STYLE_RULE:
          cssRule = (CSSStyleRule) rule;
          style = (CSSStyleDeclarationImpl)cssRule.getStyle();
          break;
        case CSSRule.MEDIA_RULE:
          CSSRuleList ruleList = ((CSSMediaRule) rule).getCssRules();
          cleanRules(ruleList);
          break;
        case CSSRule.FONT_FACE_RULE:
          CSSFontFaceRule fontFaceRule = (CSSFontFaceRule) rule;
          style = (CSSStyleDeclarationImpl)fontFaceRule.getStyle();
          break;
        case CSSRule.PAGE_RULE:
          CSSPageRule pageRule = (CSSPageRule) rule;
          style = (CSSStyleDeclarationImpl)pageRule.getStyle();
          break;
          
      }
      if (style != null) {
        cleanDeclarations(style);
      }
      style = null;
    }
  }
  
  protected void cleanDeclarations(CSSStyleDeclarationImpl styleDecl) {
    String propName = null;

    // Properties are walked backwards because removing one shifts later indices.
    for( int i = styleDecl.getLength() - 1; i >= 0; i-- ) {
      propName  = styleDecl.item( i );
      
      if( isOfficeStyle( propName ) ) {
        styleDecl.removeProperty( propName );
      }
    }
  }

  /**
   * find out whether the specified node is a office specific node
   * 
   * @param  node  the node to test
   * 
   * @return if this method returns true, 'node' is specific to Office
   */
  protected boolean isOfficeNode( Node node ) {
    // Any qualified name counts, so a colon in a node name marks it as an Office node.
    if( node.getNodeName().indexOf( ":" ) > -1 ) { //$NON-NLS-1$
      // we do not need this namespaced element
      return true;
    } else if( node.getNodeType() == Node.COMMENT_NODE )  {
      String  message = node.getNodeValue();
      
      // Only comments that both begin with "[if" and end with "<![endif]" are treated as
      // conditional comments.
      if( message.startsWith( "[if" ) &&  //$NON-NLS-1$
          message.endsWith( "<![endif]" ) ) { //$NON-NLS-1$
        // we are not interested in the conditional code stuff which is contained in this comment node
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * move 'hr' nodes out of surrounding div and span elements
   * 
   * @param  node   the node to test if it is an hr element
   * 
   * @return true if 'node' is a hr element, false otherwise
   */
  protected boolean unwrapHorizontalRule( Node node ) {
    // The name is compared case-sensitively, so "HR" is not moved and is still descended into.
    if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals( "hr" ) ) { //$NON-NLS-1$
      // if the hr element is inside a div or span, we have to move it out of the parent node
      while( ( node.getParentNode().getNodeName().equals( "div" ) || //$NON-NLS-1$
               node.getParentNode().getNodeName().equals( "span" ) ) && //$NON-NLS-1$
             !( DomUtil.isTopLevel( node ) ) ) {
        DomUtil.moveUp( node );
      }
      return true;
    }
    return false;
  }
  
  /**
   * find out whether the element is using a display none style (e.g. display : none)
   * 
   * @param  node  the node to check
   * 
   * @return true if we are using a "display: none" style, false otherwise
   */
  protected boolean isDisplayNoneElement( Node node ) {
    if( node.getNodeType() == Node.ELEMENT_NODE && node instanceof ElementCSSInlineStyle && node.hasAttributes() && node.getAttributes().getNamedItem( "style" ) != null ) { //$NON-NLS-1$
        // check for style like display: none
        
        CSSValueImpl display = (CSSValueImpl)( (CSSStyleDeclarationImpl)( (ElementCSSInlineStyle)node ).getStyle() ).getPropertyCSSValueSimple( "display" ); //$NON-NLS-1$
        
        return display != null && display.isNumericalStringValue( (short) 1 );
    }
    return false;
  }
  
  /**
   * find out whether the attribute of a node is namespaced
   * 
   * @param  attr     the attribute to test
   * 
   * @return true if the attribute is namespaced (e.g xmlns:prefix)
   */
  protected boolean isNamespacedAttr( Attr attr ) {
    return attr.getNodeName().indexOf( ':' ) > -1;
  }

  /**
   * find out whether the specified style string is believed to be Microsoft specific
   * 
   * @param  style    the style which we need to test
   * 
   * @return true if 'style' is Microsoft specific, false otherwise
   */
  protected boolean isOfficeStyle( String style ) {
    // text-align is treated as an Office style only while the element being cleaned has an align
    // attribute.
    return style.startsWith( "mso" ) || (alignSeen && style.startsWith("text-align")); //$NON-NLS-1$
  }
}
