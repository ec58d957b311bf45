/*
 * Picks and builds the formatter that lays out each BoxView. determineFormatterType returns a
 * short type code by running a fixed series of checks, and the first match wins: the box view
 * type, replaced elements, multi-column, generated content, anonymous boxes, the -ro-display
 * value, and finally a scan of the node's children. create turns that code into a new Formatter.
 * Replaced elements may supply their own formatter through reflection. The helper checks read
 * base, classed and pseudo-element styles from the viewRoot's styled document.
 * determineFormattedTextNode chooses the single text node that an inline box formats.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.css.properties.DisplayProperty;
import com.dallator.util.css.properties.FloatProperty;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.style.PseudoElementToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.CSSViewFactory;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.formatters.InnerXHTMLFormatter;
import com.dallator.xml.formatters.InnerXHTMLURLFormatter;

import java.lang.reflect.Constructor;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public class CSSFormatterFactory {
  
  /**
   * Type codes that determineFormatterType returns and create consumes; create has no case for
   * NO_FORMATTER or UNKNOWN_FORMATTER, so both of them yield null.
   */
  public static final short NO_FORMATTER          = 0;
  public static final short UNKNOWN_FORMATTER     = 1;
  public static final short INLINE_FORMATTER      = 2;
  public static final short INLINE_DELEGATE_FORMATTER = 3;
  public static final short EMPTY_FORMATTER       = 4;
  public static final short BLOCK_FORMATTER       = 5;
  public static final short TEXT_FORMATTER        = 6;
  public static final short TABLE_FORMATTER       = 7;
  public static final short TABLE_ROW_FORMATTER   = 8;
  public static final short TABLE_ROW_GROUP_FORMATTER = 9;
  public static final short PAGE_FORMATTER        = 10;
  public static final short MULTI_COLUMN_FORMATTER  = 11;
  public static final short VIEW_ROOT_FORMATTER   = 12;
  public static final short GENERATED_IMAGE_FORMATTER = 13;
  public static final short INNER_XHTML_FORMATTER   = 14;
  public static final short INNER_XHTML_URL_FORMATTER  = 15;
  public static final short GENERATED_TEXT_FORMATTER  = 16;
  public static final short REPLACED_ELEMENT_FORMATTER  = 17;
  
  /**
   * Supplies the styled document, view factory, white-space manager and log that the type checks
   * and the replaced-element fallback use.
   */
  private final ViewRoot viewRoot;
  
  public CSSFormatterFactory(ViewRoot viewRoot){
    this.viewRoot = viewRoot;
  }
  
  
  /**
   * Each call builds a new formatter for the given box. Any code without a case, such as
   * NO_FORMATTER or UNKNOWN_FORMATTER, returns null, so callers must handle null.
   */
  public Formatter create(BoxView box, short formatterType)
  {
    switch(formatterType){
      case INLINE_FORMATTER:
        return new InlineFormatter(box);
        
      case INLINE_DELEGATE_FORMATTER:
        return new InlineDelegateFormatter(box);
        
      case EMPTY_FORMATTER:
        return new EmptyFormatter(box);
      
      case BLOCK_FORMATTER:
        return new BlockFormatter(box);
        
      case TEXT_FORMATTER:
        return new TextFormatter(box);
        
      case MULTI_COLUMN_FORMATTER:
        return new MultiColumnFormatter(box);  

      case TABLE_FORMATTER:
        return new TableFormatter(box);
      
      case TABLE_ROW_FORMATTER:
        return new TableRowFormatter(box);
        
      case TABLE_ROW_GROUP_FORMATTER:
        return new TableRowGroupFormatter(box);
        
      case PAGE_FORMATTER:
        return new PageFormatter(box);
        
      case VIEW_ROOT_FORMATTER:
        return new ViewRootFormatter(box);
      
      case GENERATED_IMAGE_FORMATTER:
        return new GeneratedImageFormatter(box);
        
      case INNER_XHTML_FORMATTER:
        return new InnerXHTMLFormatter(box);
        
      case INNER_XHTML_URL_FORMATTER:
        return new InnerXHTMLURLFormatter(box);
        
      case GENERATED_TEXT_FORMATTER:
        return new GeneratedTextFormatter(box);
        
      case REPLACED_ELEMENT_FORMATTER:
        return createReplacedElementFormatter(box);
        
      default:
        return null;
    }
  }
  
  
  /**
   * Uses the public constructor that takes a single BoxView on the box's replaced-element class,
   * and casts the result to Formatter.
   */
  private Formatter createReplacedElementFormatter(BoxView box){
    // Try a Formatter of the box's Replaced Element directly:
    Class replacedElClass = box.getReplacedElementClass();
    if (replacedElClass != null){
      try{
        Constructor constructor = replacedElClass.getConstructor(new Class[]{BoxView.class});
        if (constructor != null){
          return (Formatter)constructor.newInstance(new Object[] {box});
        }
      }
      catch (Throwable th){
        // Every Throwable is caught here, including a missing constructor, an exception from the
        // constructor or a failed cast. It is logged at finer level and does not propagate, so
        // control moves on to the standard formatter.
        viewRoot.getLog().finer("Unsupported Replaced Element: "+replacedElClass
                      +", Throwable: "+th);
      }
    }
    // Fall back to the standard ReplacedElementFormatter:
    return new ReplacedElementFormatter(box);
  }
  
  
  
  public short determineFormatterType(BoxView box)
  {
    // Handle special box view types first:
    switch (box.getBoxViewType()){
      case 0:
        return VIEW_ROOT_FORMATTER;
        
      case 4:
        return TABLE_ROW_GROUP_FORMATTER;
      case 5:
        return TABLE_ROW_FORMATTER;
      
      case 7:
        return PAGE_FORMATTER;
      case 10:
        return BLOCK_FORMATTER;  
      case 11:
        return BLOCK_FORMATTER;
        
        // All other View Types:
      default: // continue below 
    }
    // Replaced elements:
    if (box.isReplacedElement()) {
      return REPLACED_ELEMENT_FORMATTER;
    }
    // Handle View Multi-Column Elements:
    if (box.isMultiColumnElement()){
      return MULTI_COLUMN_FORMATTER;
    }
    // Handle Generated content at first:
    if (box.isGeneratedContent()){
      // For generated content, a non-inline box gets INLINE_FORMATTER. An inline box with child
      // boxes delegates to them, and a childless one is formatted as generated text.
      if (!box.isInline()) {
        return INLINE_FORMATTER;
      }
      else {
        if (box.getChildCount() > 0){
          return INLINE_DELEGATE_FORMATTER;
        }
        else{
          return GENERATED_TEXT_FORMATTER;
        }
      }
    }
    // Handle all anonymous boxes:
    if (box.isAnonymous()) {
      // Anonymous inline text boxes:
      if (box.isInline() && DOMToolkit.isTextOrCDATANode(box.getNode())) {
        return TEXT_FORMATTER;
      }
      // Special Handling for anonymous Caption-Container:
      if (box.isAnonymousCaptionContainer()
          && (DisplayProperty.isAnyTable(box.getDisplayValue())
              || containsBlockContent(box.getNode()))){
        return BLOCK_FORMATTER;
      }
      // Block children need a block formatter:
      for (BoxViewNode childBoxViewNode = box.getFirstChild(); childBoxViewNode != null; childBoxViewNode = childBoxViewNode.getNextNormalFlowSibling()) {
        if (childBoxViewNode.isBlock()){
          return BLOCK_FORMATTER;
        }
        // Or children that require a table:
        else if (childBoxViewNode.requiresTable()){
          return TABLE_FORMATTER;
        }
      }
      // Handle all other Anonymous boxes:
      if (box.isInline()) {
        return INLINE_DELEGATE_FORMATTER;
      }
      else{
        return INLINE_FORMATTER;
      }
    }
    // Now let's do everything depending on the Display Property!
    final Node node = box.getNodeOrAnonymousNode();
    switch(box.getDisplayValue()){
      // A text or CDATA node with display value 206 is formatted as text. Captioned content gets a
      // table formatter only when its parent's display value is a table kind, and this casts the
      // parent to BoxView. Otherwise the break passes control to the content checks below.
      case 206:
        if (DOMToolkit.isTextOrCDATANode(node)){
          return TEXT_FORMATTER;
        }
        // Captioned content inside a table:
        else if (box.isCaptionedContent()){
          if (DisplayProperty.isAnyTable(((BoxView)box.getParent()).getDisplayValue())) {
            return TABLE_FORMATTER;
          }
        }
        break;
      case 210:
      case 219:
        return BLOCK_FORMATTER;
      case 211:
      case 212:
        // Only direct children are checked for a caption. A table that has one is formatted by the
        // block-container formatter, which leaves room for the caption.
        if (containsTableCaptionChild(node)){
          // If there is a caption, format Table with Formatter for Block-Container:
          return BLOCK_FORMATTER;
        }
        // else 
        return TABLE_FORMATTER;
      default:
    }
    // Reached for display values without a case, and for display value 206 when it did not return
    // early.
    if (box.isBlock() && containsBlockContent(node)){
      return BLOCK_FORMATTER;
    }
    if (!box.isInline()){
      return INLINE_FORMATTER;
    }
    final CSSStyledDocument styledDocument = viewRoot.getCSSStyledDocument();
    // Inlines with generated content are delegated:
    if (PseudoElementToolkit.containsGeneratedContent(styledDocument, node, "-ro-display")){
      return INLINE_DELEGATE_FORMATTER;
    }
    if (node.hasChildNodes()){
      // Any child creating a box needs delegation:
      final CSSViewFactory viewFactory = viewRoot.getViewFactory();
      // This first pass must finish before text is counted: any child that creates its own box
      // forces delegation, however many text children there are.
      for (Node child = node.getFirstChild() ; child != null; child = child.getNextSibling()) {
        if (viewFactory.isBoxCreator(child, styledDocument)){ 
          return INLINE_DELEGATE_FORMATTER;
        }
      }
      // A single displayed text child is formatted as text, several need delegation:
      boolean hasTextChild = false;
      // Counts the text children that are displayed and not only ignorable whitespace. A second
      // such child returns at once, so the result is TEXT_FORMATTER only for exactly one. For
      // example, `<b>a<!--c-->b</b>` has two counted text children and is delegated.
      for (Node child = node.getFirstChild() ; child != null; child = child.getNextSibling()) {
        if (isNonIgnorableTextNode(styledDocument, child)
            && !viewRoot.getWhiteSpaceManager().containsIgnorableWSOnly(child, "-ro-display")) {
          if (hasTextChild) {
            return INLINE_DELEGATE_FORMATTER;
          }
          hasTextChild = true;
        }
      }
      if (hasTextChild){
        return TEXT_FORMATTER;
      }
    }
    // Reached for inline boxes with no children, or with only hidden or ignorable-whitespace text.
    return EMPTY_FORMATTER;
  }
  
  private boolean isNonIgnorableTextNode(CSSStyledDocument styledDocument, Node node) {
    if (DOMToolkit.isTextOrCDATANode(node)) {
      // Uses the classed style with no pseudo-class. A -ro-display value of exactly 1 marks the
      // text as not displayed, and any other value counts as displayed. Elements and other node
      // types always give false.
      return styledDocument.getClassedStyle(node, (PseudoClassCombination) null).getPropertyDeclarationSimple("-ro-display").getNumericalStringValue()!=1;
    }
    else {
      return false;
    }
  }
  
  
  
  /**
   * Non-element nodes always give false. It first checks direct children (all of them) against
   * their base style, then recurses into each child, so a block element at any depth counts. For
   * example, with `<span><em><div/></em></span>` and a block-displayed div, the span's own child
   * pass fails, the recursion into em finds div, and the result is true.
   */
  public boolean containsBlockContent(Node node){
    // must be first look for generated content! or it looks to far...
    if (DOMToolkit.isElementNode(node)){
      if (hasBlockGeneratedContent(node)){
        return true;
      }
      if (node.hasChildNodes()){
        // First check all children -not- recursive if they are blocks:
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child.getNodeType()== Node.ELEMENT_NODE
               && isBlockDisplay(viewRoot.getCSSStyledDocument().getBaseStyle(child))){
            return true;
          }
        }
        // now recursive if contains any in descendants
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (containsBlockContent(child)){
            return true;
          }
        }
      }
    }
    return false;
  }
  
  
  /**
   * Checks whether any pseudo element of the node generates block content.
   */
  private boolean hasBlockGeneratedContent(Node node){
    // Goes through every generated-content definition and computes the node's pseudo-element style
    // for each. A pseudo-element counts only when it both generates content and has block display.
    for (int pseudoIndex = 0, l = PseudoElementToolkit.GENERATED_CONTENT_DEFINITIONS.length ; pseudoIndex < l ; pseudoIndex++) {
      final PseudoElementToolkit.GeneratedContentDefinition pseudoDef = PseudoElementToolkit.GENERATED_CONTENT_DEFINITIONS[pseudoIndex];
      final ComputedCSSStyleDeclaration contentPseudoStyle = pseudoDef.determineComputedStyle(viewRoot.getCSSStyledDocument(), node);
      if (pseudoDef.containsGeneratedContent(contentPseudoStyle, "-ro-display")){
        if (isBlockDisplay(contentPseudoStyle)){
          return true;
        }
      }
    }
    return false;
  }
  
  
  
  /**
   * Display values 213, 214, 215, 216, 219 and 220 count as block with no further check. Values
   * 207, 211 and 208 count only when the box is not floated and its position is neither 162 nor
   * 307. Every other value gives false.
   */
  private boolean isBlockDisplay(ComputedCSSStyleDeclaration computedStyle){
    final short displayValue = computedStyle.getPropertyDeclarationSimple("-ro-display").getNumericalStringValue();
    switch(displayValue){
      case 213:
      case 214:
      case 215:
      case 216:
      case 219:
      case 220:
        return true;  
      case 207:
      case 211:
      case 208:
        // Floated boxes don't count as block content:
        if (FloatProperty.isAnyFloat(computedStyle.getPropertyDeclarationSimple("float").getNumericalStringValue())) {
          return false;
        }
        // Neither do boxes with these position values:
        short positionValue = computedStyle.getPropertyDeclarationSimple("position").getNumericalStringValue();
        return positionValue!=162 && positionValue!=307;
      default:
        return false;
    }
  }
  
  
  /**
   * Only direct children are scanned, and the base style is read for every child, text nodes
   * included. It returns true as soon as one child has a -ro-display value of exactly 220, and
   * false for a node with no children.
   */
  public boolean containsTableCaptionChild(Node node){
    for (Node child = node.getFirstChild() ; child != null; child = child.getNextSibling()) {
      if(viewRoot.getCSSStyledDocument().getBaseStyle(child).getPropertyDeclarationSimple("-ro-display").isNumericalStringValue((short) 220)){
        return true;
      }
    }
    return false;
  }
  
  
  /**
   * Generated text gives null. A text or CDATA box node is returned as it stands. Otherwise the
   * result is the first child text node that is displayed and not ignorable whitespace under the
   * box's own white-space behaviour, or null if no child qualifies.
   */
  public CharacterData determineFormattedTextNode(InlineBoxView box){
    // Generated text has no formatted text node:
    if (box.isContentGeneratedText()) { 
      return null;
    }
    final Node boxNode = box.getNodeOrAnonymousNode();
    if (boxNode != null){
      if (DOMToolkit.isTextOrCDATANode(boxNode)){
        return (CharacterData)boxNode;
      }
      else {
        final CSSStyledDocument styledDocument = viewRoot.getCSSStyledDocument();
        for (Node child = boxNode.getFirstChild() ; child != null; child = child.getNextSibling()) {
          if (isNonIgnorableTextNode(styledDocument, child)){
            // Check especially for White Space Characters handling:
            if (!viewRoot.getWhiteSpaceManager().containsIgnorableWSOnly((CharacterData)child, box.getWhiteSpaceBehaviour(), "-ro-display")){
              return (CharacterData)child;
            }
          }
        }
      }
    }
    return null;
  }
}
