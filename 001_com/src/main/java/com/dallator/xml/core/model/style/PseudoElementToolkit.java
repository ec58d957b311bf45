package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

public class PseudoElementToolkit {

  public static final String BEFORE_NAME = "before";
  public static final PseudoClassCombination BEFORE_PSEUDO_CLASS = PseudoClassCombination.create(BEFORE_NAME);
  public static final String AFTER_NAME = "after";
  public static final PseudoClassCombination AFTER_PSEUDO_CLASS = PseudoClassCombination.create(AFTER_NAME);
  public static final String FOOTNOTE_CALL_NAME = "footnote-call";
  public static final PseudoClassCombination FOOTNOTE_CALL_PSEUDO_CLASS = PseudoClassCombination.create(FOOTNOTE_CALL_NAME);
  public static final String FOOTNOTE_MARKER_NAME = "footnote-marker";
  public static final PseudoClassCombination FOOTNOTE_MARKER_PSEUDO_CLASS = PseudoClassCombination.create(FOOTNOTE_MARKER_NAME);

  public static final GeneratedContentDefinition BEFORE_GENERATED_CONTENT = new GeneratedContentDefinition(BEFORE_PSEUDO_CLASS);
  public static final GeneratedContentDefinition AFTER_GENERATED_CONTENT = new GeneratedContentDefinition(AFTER_PSEUDO_CLASS);
  public static final GeneratedContentDefinition FOOTNOTE_CALL_GENERATED_CONTENT = new FootnoteGeneratedContentDefinition(FOOTNOTE_CALL_PSEUDO_CLASS);
  public static final GeneratedContentDefinition FOOTNOTE_MARKER_GENERATED_CONTENT = new FootnoteGeneratedContentDefinition(FOOTNOTE_MARKER_PSEUDO_CLASS);

  /**
   * Used for the combined test; the footnote call definition is not included here.
   */
  public static final GeneratedContentDefinition[] GENERATED_CONTENT_DEFINITIONS = {
    BEFORE_GENERATED_CONTENT,
    AFTER_GENERATED_CONTENT,
    FOOTNOTE_MARKER_GENERATED_CONTENT
  };

  /**
   * Order matters to callers that walk these in sequence: the footnote marker comes before the
   * before content.
   */
  public static GeneratedContentDefinition[] BEFORE_GENERATED_CONTENT_DEFINITIONS = {
    FOOTNOTE_MARKER_GENERATED_CONTENT,
    BEFORE_GENERATED_CONTENT
  };

  public static GeneratedContentDefinition[] AFTER_GENERATED_CONTENT_DEFINITIONS = {
    AFTER_GENERATED_CONTENT
  };

  //======================================================================
  // Public Methods - Implements

  /**
   * Test if {@code style} contains generated content.
   * @param style style to test.
   * @return {@code true} if {@code style} contains generated content.
   */
  public static final boolean containsGeneratedContent(ComputedCSSStyleDeclaration style) {
    // Any non-empty textual result counts, including the "X" placeholder produced for non-text
    // values.
    return determineGeneratedContent(style).length() > 0;
  }

  /**
   * Determine the textual value of {@code style} generated content property.
   * @param style style to evaluate.
   * @return return.
   */
  public static final String determineGeneratedContent(ComputedCSSStyleDeclaration style) {
    CharSequence content = collectContentText(style.getPropertyDeclarationSimple("content").
                                              getValue(), null);
    return content != null ? content.toString() : "";
  }

  private static CharSequence collectContentText(CSSValueImpl value,
                                                 CharSequence content){
    String newContent = null;
    switch (value.getPrimitiveType()) {
      // A type 21 value matching numerical string 1 adds no text; other type 21 values fall
      // through and use their string value.
      case 21:
        if (value.isNumericalStringValue((short) 1)) {
          break;
        }
        // falls through to the string case
      case 19: {
        newContent = value.getStringValue();
        break;
      }
      default: {
        // Value type 2 is a list; each item is collected recursively into the same accumulator.
        if (value.getCssValueType() == 2) {
          for (int i=0,l=value.getLength(); i<l; ++i) {
            content = collectContentText((CSSValueImpl) value.item(i), content);
          }
        } else {
          // Any other single value contributes the one-character placeholder, so it still counts
          // as generated content.
          newContent = "X";
        }
      }
    }
    if (newContent != null) {
      // A single piece stays as the original string; a buffer is created only once a second piece
      // is appended.
      if (content == null) {
        content = newContent;
      } else {
        StringBuffer contentBuffer;
        if (content instanceof StringBuffer) {
          contentBuffer = (StringBuffer) content;
        } else {
          contentBuffer = new StringBuffer(content.toString());
          content = contentBuffer;
        }
        contentBuffer.append(newContent);
      }
    }
    return content;
  }

  /**
   * Test whether {code style} of {@code node} will have generated content. This
   * will include any pseudoclass rule that fires.
   * @param styledObject the style to query.
   * @param node node to query for.
   * @return {@code true} if generated content.
   */
  public static final boolean containsGeneratedContent(StyleResolver styledObject, Node node) {
    for (int i = 0, l = GENERATED_CONTENT_DEFINITIONS.length; i < l; ++i) {
      GeneratedContentDefinition definition = GENERATED_CONTENT_DEFINITIONS[i];
      if (definition.containsGeneratedContent(styledObject, node)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Test whether {@code node} will have generated content before the actual
   * content blocks of {@code node}.
   * @param styledDocument the style and document to query.
   * @param node node to query for.
   * @return {@code true} if generated content.
   */
  public static final boolean containsGeneratedContentBefore(StyleResolver styledDocument,
                                                             Node node) {
    return BEFORE_GENERATED_CONTENT.containsGeneratedContent(styledDocument, node);
  }

  public static final boolean containsGeneratedContentAfter(StyleResolver styledDocument,
                                                            Node node) {
    return AFTER_GENERATED_CONTENT.containsGeneratedContent(styledDocument, node);
  }

  public static final boolean containsGeneratedInlineContentBefore(StyleResolver styledDocument,
                                                                   Node node) {
    return isInlineGeneratedContent(BEFORE_GENERATED_CONTENT, styledDocument, node);
  }

  public static final boolean containsGeneratedInlineContentAfter(StyleResolver styledDocument,
                                                                  Node node) {
    return isInlineGeneratedContent(AFTER_GENERATED_CONTENT, styledDocument, node);
  }

  private static final boolean isInlineGeneratedContent(GeneratedContentDefinition def,
                                                        StyleResolver styledDocument,
                                                        Node node) {
    ComputedCSSStyleDeclaration style = def.determineComputedStyle(styledDocument, node);
    // Inline means the display property matches numerical string 230, and this definition also
    // permits and finds content.
    return style.getPropertyDeclarationSimple("display").isNumericalStringValue((short) 230) &&
           def.containsGeneratedContent(style);
  }

  //======================================================================
  // Inner Classes

  public static class GeneratedContentDefinition {
    //====================================================================
    // Member Variables

    private final PseudoClassCombination pseudoClass;

    //====================================================================
    // "Structors

    GeneratedContentDefinition(PseudoClassCombination pseudoClass) {
      this.pseudoClass = pseudoClass;
    }

    //====================================================================
    // Public Methods

    public final PseudoClassCombination getPseudoClass() {
      return pseudoClass;
    }

    /**
     * Test whether {@code style} can have generated content. Subclasses can add
     * rules for specific elements.
     * @param style style to evaluate.
     * @return {@code true} if generated content is allowed by this definition.
     */
    public boolean permitGeneratedContent(ComputedCSSStyleDeclaration style) {
      // Generated content is refused when display matches numerical string 1.
      return !style.getPropertyDeclarationSimple("display").getValue().
          isNumericalStringValue((short) 1);
    }

    /**
     * Determine the textual value of {@code style} generated content property.
     * If {@link #permitGeneratedContent} returns {@code false}, the empty
     * string is returned.
     * @param style style to evaluate.
     * @return return.
     */
    public final String determineGeneratedContent(ComputedCSSStyleDeclaration style) {
      return permitGeneratedContent(style) ?
          PseudoElementToolkit.determineGeneratedContent(style) : "";
    }

    /**
     * Test if {@code style} contains generated content.
     * @param style style to test.
     * @return {@code true} if {@code style} contains generated content.
     * @see #permitGeneratedContent
     */
    public final boolean containsGeneratedContent(ComputedCSSStyleDeclaration style) {
      return determineGeneratedContent(style).length() > 0;
    }

    /**
     * Return the appropriate pseudoclass style of {@code node}.
     * @param styledObject the style to query.
     * @param node node to query for.
     * @return {@code styledObject} style for pseudoclass.
     */
    public final ComputedCSSStyleDeclaration determineComputedStyle(StyleResolver styledObject,
                                                                    Node node) {
      return styledObject.getStyleFor(node, getPseudoClass());
    }

    /**
     * Test whether {code style} of {@code node} will have generated content.
     * @param styledObject the style to query.
     * @param node node to query for.
     * @return {@code true} if generated content.
     * @see #permitGeneratedContent
     */
    public final boolean containsGeneratedContent(StyleResolver styledObject, Node node) {
      return containsGeneratedContent(determineComputedStyle(styledObject, node));
    }

  }

  public static final class FootnoteGeneratedContentDefinition
      extends GeneratedContentDefinition {

    //====================================================================
    // "Structors

    FootnoteGeneratedContentDefinition(PseudoClassCombination pseudoClass) {
      super(pseudoClass);
    }

    //====================================================================
    // Overriding

    /**
     * {@inheritDoc #permitGeneratedContent}
     */
    public boolean permitGeneratedContent(ComputedCSSStyleDeclaration style) {
      ComputedCSSStyleDeclaration parentStyle = style.getParentComputedStyle();
      // Footnote content requires a parent style whose float matches numerical string 412, plus
      // the base display test; a root style with no parent yields none.
      return parentStyle != null &&
             parentStyle.getPropertyDeclarationSimple("float").getValue().
             isNumericalStringValue((short) 412) &&
             super.permitGeneratedContent(style);
    }
  }
}
