package com.dallator.xml.core.model.style;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.dom.util.Deduper;
import com.dallator.css.dom.util.StyleDependencyManager;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolver computing the final style as it is dependent on its parent style or
 * the content of its children as well as dependent on element contexts.
 */
public class StyleComputer {

  /*
   * Debugging
   */
  private final boolean DEBUG = false;

  private AbstractStyleResolver styleEngine;
  /**
   * A deduper used for caching created style objects.
   */
  private final Deduper deduper;
  
  /**
   * The list is created lazily by addStyleSource and stays null until the first source is added.
   */
  private List<StyleResolver2> styleSources = null;

  /**
   * Constructs a StyleComputer associated with the given style engine.
   * @param engine the style engine.
   */
  public StyleComputer(AbstractStyleResolver engine) {
    super();
    deduper = new Deduper();
    styleEngine = engine;
  }

  /*
   * Element styles
   */

  /**
   * Computes the style for the given reference element with respect to its parent's style.
   * First of all the element's own style definitions are retrieved from the
   * CSS object assigned to the reference element. The style is computed for the
   * element using the corresponding pseudo class combination.
   * <p/>
   * Note that the parent element and its style has to be resolved in advance!
   * <p/>
   * @param node the reference node, i.e. the element to which the style is to be computed.
   * @param combination the pseudo class combination to be applied for computing the style.
   * @return the computed object.
   */
  public ComputedCSSStyleDeclaration computeStyle(Node node, PseudoClassCombination combination) {
  	// A null node yields null. Non-element nodes are delegated to computeTextStyle.
  	if (node == null) {
  		return null;
  	}
    if (node.getNodeType() != Node.ELEMENT_NODE) {
      return computeTextStyle(node, combination);
    }

    final Element element = (Element)node;
    CSSObject elementStyle = styleEngine.getElementObject(element);
    // An element without a CSS object gets null, not an inherited style.
    if (elementStyle == null) {
      return null;
    }
    
    // The result may be null. Both branches below handle a null style.
    ComputedCSSStyleDeclaration style = elementStyle.getStyle(null, element, combination, (CSSConfiguration) styleEngine.getConfiguration(), styleEngine.getMediaList(), styleEngine.getLanguage());
    
    // The first style source that returns a non-null declaration supplies the author style.
    CSSStyleDeclarationImpl source = getSourceStyle(node, combination);
  
    // With a pseudo class combination, the element's own computed style serves as parent. Without
    // one, the parent element's style does.
    if (combination != null) {
      final ComputedCSSStyleDeclaration elementStyleDeclaration = styleEngine.getElementStyle(element);
      
      // If no rule matched, the pseudo style is derived from the element's inherited style. An
      // author style switches to determineInheritedStyle before the author values are added.
      if (style == null) {
          if (source == null) {
            style = elementStyleDeclaration.getInheritedStyle(deduper);
          } else {
            style = elementStyleDeclaration.determineInheritedStyle(deduper);
            addAuthorStyle(node, style, source);
          }
          style.setElementDependent();
          return style;
      } 

      // Inline style is not applied for pseudo class combinations.
      return resolveStyle(style, element, elementStyleDeclaration, styleEngine.getStyleDependencyManager(), false, source);
    }

    ComputedCSSStyleDeclaration parentStyle;
    ComputedCSSStyleDeclaration elementDeclaration = style;
    final Node parent = element.getParentNode();
    // The root element, or an element under a non-element parent, inherits from the default
    // initial style.
    if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
      parentStyle = styleEngine.getElementStyle((Element)parent);
    } else {
      parentStyle = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
    }

    if (elementDeclaration == null) {
      // A fresh declaration lets inline, author and inherited values still be applied when no rule
      // matched.
      elementDeclaration = new ComputedCSSStyleDeclaration();
    } else {
      if (CssValueUtil.hasProperty(elementDeclaration, CssProperty.RO_LINK)) {
        applyPseudoStyle(PseudoClassCombination.LINK, element, elementDeclaration, elementStyle);
      }
      // RO_FORM styles are applied when RO_PDF_FORMAT is absent. The other three pseudo styles are
      // applied when their property is present.
      if (!CssValueUtil.hasProperty(elementDeclaration, CssProperty.RO_PDF_FORMAT)) {
        applyPseudoStyle(PseudoClassCombination.RO_FORM, element, elementDeclaration, elementStyle);
      }
      if (CssValueUtil.hasProperty(elementDeclaration, CssProperty.RO_HEIGHT)) {
        applyPseudoStyle(PseudoClassCombination.RO_AUTO_HEIGHT, element, elementDeclaration, elementStyle);
      }
      if (CssValueUtil.hasProperty(elementDeclaration, CssProperty.RO_WIDTH)) {
        applyPseudoStyle(PseudoClassCombination.RO_AUTO_WIDTH, element, elementDeclaration, elementStyle);
      }
    }
    
    return resolveStyle(elementDeclaration, element, parentStyle, styleEngine.getStyleDependencyManager(), true, source);
  }
  
  private void applyPseudoStyle(PseudoClassCombination combination, Element element, ComputedCSSStyleDeclaration elementDeclaration, CSSObject elementStyle) {
    ComputedCSSStyleDeclaration formatStyle = elementStyle.getStyle(null, element, combination, (CSSConfiguration) styleEngine.getConfiguration(), styleEngine.getMediaList(), styleEngine.getLanguage());
    if (formatStyle != null) {
    	elementDeclaration.addStyleFromSpecificity(formatStyle, null, null);
    }
  }

  /*
   * Text style 
   */
  
  /**
   * Computes the style of some character node. This style does not contain any
   * rules but only provides a representation suitable for the context.
   * The style is derived from the inherited style of the node's parent; for text
   * nodes without pseudo class combination a finalized copy is returned.
   */
  private ComputedCSSStyleDeclaration computeTextStyle(Node node, PseudoClassCombination combination) {
    final Node parent = node.getParentNode();
    // The parent's style is resolved with the same combination as the text node.
    ComputedCSSStyleDeclaration parentStyle = styleEngine.getStyleFor(parent, combination).getInheritedStyle(deduper);
    if (combination == null && node.getNodeType() == Node.TEXT_NODE) {
      CSSStyleDeclarationImpl source = getSourceStyle(node, combination);
      ComputedCSSStyleDeclaration originatingDeclaration = parentStyle;
      // Don't change the shared parent object but create a copy!
      parentStyle = new ComputedCSSStyleDeclaration(parentStyle);
      // The shared inherited style is passed as parent for merging and computing. Inline style is
      // not requested because text nodes have none.
      return finalizeStyle(parentStyle, node, originatingDeclaration, false, source, styleEngine.getStyleDependencyManager());
    }

    // Other character nodes, and any call with a combination, return the inherited object without
    // copying or finalizing it.
    return parentStyle;
  }


  /*
   * Context selectors
   */

  /**
   * Resolves '-ro-section-description' functions within the style's 'content'
   * property and finalizes the style.
   * @param style the style being computed.
   * @param node the associated element.
   * @param parent the (enclosing) parent element style declaration.
   * @param dependencies the style dependency manager.
   * @param useInlineStyle <code>true</code> if the element's inline style is to be applied.
   * @param author the optional author style.
   * @return the compiled computed style.
   */
  public ComputedCSSStyleDeclaration resolveStyle(ComputedCSSStyleDeclaration style, Element node, ComputedCSSStyleDeclaration parent, StyleDependencyManager dependencies, boolean useInlineStyle, CSSStyleDeclarationImpl author) {
    final PropertyInterface content = style.getPropertyDeclarationSimple(CssProperty.CONTENT);
    if (content != null) {
    	PropertyInterface c = content;
    	if (c instanceof Property) {
    		// A Property is wrapped as a NonOMProperty so it can be passed to
    		// resolveSectionDescription.
    		c = new NonOMProperty((Property)c);
    	}
      final NonOMProperty resolved = resolveSectionDescription(node, (NonOMProperty)c, dependencies);
      // resolveSectionDescription returns the same object when nothing was replaced. A replaced
      // value depends on this element, so the style is flagged element dependent.
      if (c != resolved) {
    		style.addProperty(resolved);
    		style.setElementDependent();
      }
    }

    return finalizeStyle(style, node, parent, useInlineStyle, author, dependencies);
  }

  private ComputedCSSStyleDeclaration finalizeStyle(ComputedCSSStyleDeclaration style, Node node, ComputedCSSStyleDeclaration parent, boolean useInlineStyle, CSSStyleDeclarationImpl author, StyleDependencyManager dependencies) {
    if (useInlineStyle && node != null) {
      final CSSStyleDeclarationImpl inline = getInlineStyle(node);
      if (inline != null) {
        // Inline values use style-attribute specificity. Only a non-empty inline style makes the
        // result element dependent.
        style.addStyleFromSpecificity(inline, SpecificityImpl.SPECIFICITY_STYLE_ATTRIBUTE, node);
        if (inline.getLength() > 0) {
          style.setElementDependent();
        }
      }
    }
    // The author style is applied after the inline style.
    addAuthorStyle(node, style, author);

    ComputedCSSStyleDeclaration copy = style;
    // Only element-independent styles may be exchanged for a merged style supplied by the engine.
    if (!copy.isElementDependent()) {
      final ComputedCSSStyleDeclaration merged = styleEngine.getMergedStyle(node, copy, parent);
      if (merged != null) {
        copy = merged;
      }
    }

    // makeComputed runs only when no merged style was substituted. Null and text nodes are
    // computed without a node reference, and other non-element nodes are not computed.
    if (copy == style) {
      if (node == null || node.getNodeType() == Node.TEXT_NODE) {
        style.makeComputed(null, parent, deduper, dependencies);
      } else if (node.getNodeType() == Node.ELEMENT_NODE) {
        style.makeComputed(node, parent, deduper, dependencies);
      }
    }

    return copy;
  }

  /**
   * Attempts to fetch an inline style declaration for the given node.
   * This method returns <code>null</code> if the given node is not an element.
   * @return the inline style declaration.
   * @throws CSSException if an error occurs while fetching the inline style declaration.
   */
  private final CSSStyleDeclarationImpl getInlineStyle(Node node) throws CSSException {
    // Elements are cast to ElementCSSInlineStyle, so every element reaching this point must
    // implement it.
    return node != null && node.getNodeType() == Node.ELEMENT_NODE ? (CSSStyleDeclarationImpl)((ElementCSSInlineStyle)node).getStyle() : null;
  }

  /**
   * Replaces all '-ro-section-description' functions of the given property
   * by the descriptions evaluated for the given element.
   * Functions for which no description is available are kept unchanged.
   * @param node the element the descriptions are evaluated for.
   * @param description the property declaration.
   * @param dependencies the dependency manager marking the element as content dependent, may be <code>null</code>.
   * @return the determined declaration or an identical declaration if nothing has been replaced.
   */
  private NonOMProperty resolveSectionDescription(Element node, NonOMProperty description, StyleDependencyManager dependencies) {
    if (description == null) {
      return null;
    }

    CSSValueImpl value = description.getValue();
    CSSValueImpl entry;

    boolean replace = false;

    final int size = value.getLength();
    // A single value has length 0. The `index < 1` clause still gives it one pass on itself. For
    // size 0 the loop runs once on value; for size 3 it runs on items 0, 1 and 2.
    for (int index = 0; index < size || index < 1; index++) {
      entry = size == 0 ? value : (CSSValueImpl)value.item(index);
      CSSValueImpl resolved = null;
      if (entry.isFunction("-ro-section-description")) {
        resolved = evaluateSectionDescription(entry, node);
        if (dependencies != null) {
          // The element is marked content dependent whenever the function appears, even if no
          // description results.
          dependencies.setElementContent(node);
        }
      }
      if (resolved != null) {
        if (size <= 0) {
          value = resolved;
        } else {
          // A new CSSValueImpl is built from the original list before the first setItem, and all
          // later replacements go into it.
          if (!replace) value = new CSSValueImpl(value);
          value.setItem(index, resolved);
        }
        resolved = null;
        replace = true;
      }
    }

    if (replace) {
      // The specificity is kept from a PropertyContainer and is SPECIFICITY_NULL otherwise. Source
      // info is taken from the original declaration.
      final SpecificityImpl specificity = description instanceof ComputedCSSStyleDeclaration.PropertyContainer ? ((ComputedCSSStyleDeclaration.PropertyContainer)description).getSpecificity() : SpecificityImpl.SPECIFICITY_NULL;
      final ComputedCSSStyleDeclaration.PropertyContainer copy = new ComputedCSSStyleDeclaration.PropertyContainer(description.getName(), value, description.isImportant(), specificity);
      copy.adoptSourceInfo(description);
      return copy;
    }
    return description;
  }

  /**
   * Evaluates a section description (-ro-section-description(name)).
   * The method evaluates a description for some node.
   * @param value the section description function being evaluated.
   * @param node the node associated with that section description.
   * @return the section description function's evaluation for the provided node.
   */
  private CSSValueImpl evaluateSectionDescription(CSSValueImpl value, Element node) {
    // The first style source implementing SectionDescriptionProvider is used.
    final SectionDescriptionProvider provider = findDescriptionProvider();

    if (provider != null) {
      // Only the string value of the first parameter is used. A missing parameter, string or
      // description yields null, and the function is then kept unchanged.
      LexicalUnit nodeIdentifier = value.getParameter(0);
      String description = nodeIdentifier != null ? nodeIdentifier.getStringValue() : null;

      if (description != null) {
        String nodeDescription = provider.describe(node, description);
        if (nodeDescription != null) {
          return new CSSValueImpl(LexicalUnitImpl.createIdent(null, nodeDescription));
        }
      }
    }

    return null;
  }
  
  private SectionDescriptionProvider findDescriptionProvider() {
  	if (styleSources != null && !styleSources.isEmpty()) {
  		for (StyleResolver2 resolver : styleSources) {
  			if (resolver instanceof SectionDescriptionProvider) {
  				return (SectionDescriptionProvider)resolver;
  			}
  		}
  	}
  	return null;
  }
  
  private CSSStyleDeclarationImpl getSourceStyle(Node node, PseudoClassCombination combination) {
  	CSSStyleDeclarationImpl style = null;
		if (styleSources != null && !styleSources.isEmpty() && node != null) {
			// Sources are asked in registration order, and the first non-null declaration wins.
			for (StyleResolver2 resolver : styleSources) {
				style = resolver.computeStyle(node, combination);
				if (style != null) {
					break;
				}
			}
		}
		return style;
  }
  
  private void addAuthorStyle(Node node, ComputedCSSStyleDeclaration style, CSSStyleDeclarationImpl author) {
  	if (author != null) {
			// Author style is added with SPECIFICITY_A and always makes the style element
			// dependent.
			style.addStyleFromSpecificity(author, SpecificityImpl.SPECIFICITY_A, null);
  		style.setElementDependent();
		}
  }
  
  public void addStyleSource(StyleResolver2 resolver) {
  	if (styleSources == null) {
  		styleSources = new ArrayList<StyleResolver2>();
		}
  	styleSources.add(resolver);
  }
  
  public boolean removeStyleSource(StyleResolver2 resolver) {
  	if (styleSources != null) {
  		return styleSources.remove(resolver);
  	}
  	return false;
  }
  

  public Deduper getDeduper() {
    return deduper;
  }

  
  public static interface SectionDescriptionProvider {
  	public String describe(Node node, String description);
  }
}
