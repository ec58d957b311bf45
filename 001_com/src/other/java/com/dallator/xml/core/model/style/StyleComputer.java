/*
 * Computes the final CSS style of a DOM node from the styled object's cascaded rules, the
 * element's inline style, an optional override from registered StyleOverride hooks, and a parent
 * or base style used for inheritance. determineStyle is the entry point: elements get their rules
 * from their CSSObject, other nodes go through determineTextStyle, and both end in
 * computeDeclaration. For elements, makeComputed first replaces function-like values (attribute
 * lookups, element name, text content, application properties, section strings) in each property,
 * then layers inline and override declarations at specificity A before making the declaration
 * computed against the parent style. The override list is the only mutable state, and its
 * registration order decides which hook wins.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.ElementCSSInlineStyle;

public class StyleComputer {
	
	/**
	 * Supplies everything the computation reads: per-element CSS objects, base and classed styles,
	 * configuration, media acceptor, default language, the dependency manager from nd() and
	 * application properties.
	 */
	private CSSStyledObject styledObject;
	
	// Style Overrides
	
	private List<StyleOverride> styleOverrides = null;
	
	public StyleComputer(CSSStyledObject styledObject){
		this.styledObject = styledObject;
	}
	
	/**
	 * Returns null for a null node or for an element without a CSSObject. The declaration returned
	 * by getStyle is completed in place and returned.
	 */
	public ComputedCSSStyleDeclaration determineStyle(Node nodeIn,
			PseudoClassCombination pseudoClasses) {
		CSSObject cssObject = null;
		if (nodeIn == null) {
			return null;
		} else if (nodeIn.getNodeType() != Node.ELEMENT_NODE) {
			// Text and other non-element nodes take their style from their parent's classed style.
			return determineTextStyle(nodeIn, pseudoClasses);
		} else {
			Element elementIn = (Element) nodeIn;
			cssObject = this.styledObject.getElementCSSObject(elementIn);
			if (cssObject == null) {
				return null;
			}
			ComputedCSSStyleDeclaration style = cssObject.getStyle(null, elementIn,
					pseudoClasses, this.styledObject.getCSSConfiguration(), this
							.styledObject.getMediaAcceptor(), this.styledObject
							.getDefaultLanguage());
			ComputedCSSStyleDeclaration baseStyle;
			// The override is looked up once, before branching, and both paths apply it at
			// specificity A.
			CSSStyleDeclarationImpl overrideStyle = getOverrideStyle2(nodeIn,
					pseudoClasses);
			// With pseudo-classes, inheritance is computed against the element's own base style
			// rather than its parent's.
			if (pseudoClasses != null) {
				baseStyle = styledObject.getBaseStyle(elementIn);
				if (style == null) {
					// No pseudo-class rules matched: the base style's inherited style is returned
					// as is, or with the override added to the result of determineInheritedStyle.
					return (overrideStyle == null) ? baseStyle.getInheritedStyle()
							: addOverrideStyle(nodeIn, baseStyle
									.determineInheritedStyle(), overrideStyle);
				} else {
					// Inline style is left out (false) for pseudo-class styles.
					makeComputed(style, elementIn, baseStyle, this.styledObject.nd(),
							false, overrideStyle);
					return style;
				}
			} else {
				Node parentNode = elementIn.getParentNode();
				// The root element, or one whose parent is a document or fragment, inherits from
				// the default initial style.
				if(parentNode!=null && parentNode.getNodeType() == Node.ELEMENT_NODE){
					baseStyle = styledObject.getBaseStyle((Element) parentNode);
				}else{
					baseStyle = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
				}
				if (style==null){
					// An element with no matching rules still gets a declaration, so inheritance,
					// inline and override styles apply to it.
					style = new ComputedCSSStyleDeclaration();
				}else{
					// When the style resolves to a link target, rules matching the link
					// pseudo-class are merged into the element's normal style.
					if (styledObject.getLinkTarget(style)!=null) {
						ComputedCSSStyleDeclaration linkStyle = cssObject.getStyle(null, elementIn,
								PseudoClassToolkit.LINK_PSEUDO_CLASS, this.styledObject.getCSSConfiguration(), this
										.styledObject.getMediaAcceptor(), this.styledObject
										.getDefaultLanguage());
						if (linkStyle!=null) {
							style.addStyleFromSpecificity(linkStyle, null, null);
						}
					}				
				}
				makeComputed(style, elementIn, baseStyle, this.styledObject.nd(),
						true, overrideStyle);
				return style;
			}
		}
	}
	
	/**
	 * Only a text node without pseudo-classes gets a new declaration built from the parent's
	 * inherited style, with the override computed on it. Pseudo-class requests and other node
	 * types return the parent's inherited style object itself.
	 */
	private ComputedCSSStyleDeclaration determineTextStyle(Node node,
			PseudoClassCombination pseudoClasses) {
		ComputedCSSStyleDeclaration style = 
			styledObject.getClassedStyle(node.getParentNode(), pseudoClasses).getInheritedStyle();
		if (pseudoClasses==null && node.getNodeType()==Node.TEXT_NODE){
			ComputedCSSStyleDeclaration textStyle = new ComputedCSSStyleDeclaration(style);
			computeDeclaration(textStyle, node, style, false, getOverrideStyle2(node, pseudoClasses));
			return textStyle;
		}else{
			return style;
		}
	}
	
	/**
	 * Properties held as plain Property are wrapped in NonOMProperty before computing. Entries are
	 * rewritten through entry.setValue only when computeProperty returns a different object, so an
	 * unchanged property keeps its original entry. computeDeclaration then runs on the updated
	 * declaration.
	 */
	public void makeComputed(ComputedCSSStyleDeclaration declaration, Element element,
			ComputedCSSStyleDeclaration parentStyle,
			StyleDependencyManager dependencyManager, boolean includeInlineStyle,
			CSSStyleDeclarationImpl overrideStyle) {
		for (Iterator propertyEntries = declaration.getPropertyEntryIterator(); propertyEntries
				.hasNext();) {
			Map.Entry entry = (Map.Entry) propertyEntries.next();
			Object propertyValue = entry.getValue();
			if (propertyValue instanceof Property){
				propertyValue = new NonOMProperty((Property)propertyValue);
			}
			NonOMProperty computedProperty = computeProperty(element,
					(NonOMProperty) propertyValue, dependencyManager);
			if (propertyValue != computedProperty) {
				entry.setValue(computedProperty);
			}
		}
		computeDeclaration(declaration, element, parentStyle, includeInlineStyle,
				overrideStyle);
	}
	
	/**
	 * Inline style is added before the override, both at specificity A. makeComputed gets the node
	 * for elements and null for text nodes or a null node. Other node types are not made computed
	 * here.
	 */
	private void computeDeclaration(ComputedCSSStyleDeclaration declaration, Node node,
			ComputedCSSStyleDeclaration parentStyle, boolean includeInlineStyle,
			CSSStyleDeclarationImpl overrideStyle) {
		if (includeInlineStyle && node!=null) {
			CSSStyleDeclarationImpl inlineStyle = getInlineStyle(node);
			if (inlineStyle != null) {
				declaration.addStyleFromSpecificity(inlineStyle, SpecificityImpl.SPECIFICITY_A,
						node);
			}
		}
		addOverrideStyle(node, declaration, overrideStyle);
		if (node==null || node.getNodeType()==Node.TEXT_NODE){
			declaration.makeComputed(null, parentStyle);
		}else if (node.getNodeType()==Node.ELEMENT_NODE){
			declaration.makeComputed(node, parentStyle);
		}
	}

	/**
	 * The element must implement ElementCSSInlineStyle, and its style object must be a
	 * CSSStyleDeclarationImpl.
	 */
	private final CSSStyleDeclarationImpl getInlineStyle(Node node)
			throws CSSException {
		if (node == null || node.getNodeType()!=Node.ELEMENT_NODE) {
			return null;
		}
		ElementCSSInlineStyle element = (ElementCSSInlineStyle) node;
		return (CSSStyleDeclarationImpl) element.getStyle();
	}

	/**
	 * Returns the same instance when nothing changed, which makeComputed relies on to skip the
	 * write-back. Otherwise it returns a new PropertyContainer that keeps the name and importance.
	 */
	private NonOMProperty computeProperty(Element element, NonOMProperty property,
			StyleDependencyManager dependencyManager) {
		if(property==null){
			return null;
		}
		CSSValueImpl value = property.getValue();
		int length = value.getLength();
		CSSValueImpl computedValue = null;
		boolean dirty = false;
		// The loop runs at least once, so a single value (length 0) is examined itself. Example:
		// for a three-item list whose second item is attr(), only i = 1 is replaced.
		for (int i = 0; (i < length) || (i < 1); i++) {
			CSSValueImpl item = (length == 0) ? value
					: (CSSValueImpl) value.item(i);
			switch (item.getPrimitiveType()) {
			case CSSPrimitiveValue.CSS_ATTR:
				computedValue = computeAttrValue(item, element,
						dependencyManager, null, null);
				break;
			// Values of primitive type 32767 are handed to computeValue, which dispatches on their
			// string value.
			case 32767:
				computedValue = computeValue(item, element, dependencyManager);
				break;
			default:
				break;
			}
			if (computedValue != null) {
				if (length <= 0) {
					value = computedValue;
				} else {
					if (!dirty) {
						// The new CSSValueImpl is created on the first change only. Later changes
						// to other items go into that same object.
						value = new CSSValueImpl(value);
					}
					value.setItem(i, computedValue);
				}
				dirty = true;
				// Reset so a later item is not replaced with this item's result.
				computedValue = null;
			}
		}
		if (dirty) {
			// The new specificity starts from 16777216 and adds the original's specificity when
			// the property carried one.
			SpecificityImpl specificity = new SpecificityImpl(16777216);
			if (property instanceof ComputedCSSStyleDeclaration.PropertyContainer){
				specificity.add(((ComputedCSSStyleDeclaration.PropertyContainer)property).getSpecificity());
			}
			return new ComputedCSSStyleDeclaration.PropertyContainer(property.getName(), value,
					property.isImportant(), specificity);
		} else {
			return property;
		}
	}

	/**
	 * Matches the function name case-insensitively and records on the dependency manager what the
	 * result was read from. An unrecognized name yields null, leaving the item unchanged.
	 */
	private CSSValueImpl computeValue(CSSValueImpl value, Element element,
			StyleDependencyManager dependencyManager) {
		String valueFormatName = value.getStringValue();
		CSSValueImpl computedValue = null;
		if ("element".equalsIgnoreCase(valueFormatName)) {
			computedValue = new CSSValueImpl(LexicalUnitImpl.createIdent(
					null, element.getNodeName()));
			if (dependencyManager != null) {
				dependencyManager.setElementName(element);
			}
		} else if ("content".equalsIgnoreCase(valueFormatName)) {
			computedValue = new CSSValueImpl(LexicalUnitImpl.createIdent(
					null, DOMToolkit.getTextContent(element)));
			if (dependencyManager != null) {
				dependencyManager.setElementContent(element);
			}
		} else if ("applicationValue".equalsIgnoreCase(valueFormatName)) {
			String parameterName = value.getParameterString(0);
			if (parameterName != null) {
				// Drops the first and last character of the parameter. For example, a
				// six-character parameter 'lang' in quotes becomes lang.
				parameterName = parameterName.substring(1,
						parameterName.length() - 1);
				Object applicationValue = styledObject.getApplicationProperty(parameterName);
				// Falls back to the second parameter. If both are absent, no value is produced,
				// but the dependency is still recorded.
				String stringValue = (applicationValue != null) ? applicationValue
						.toString()
						: value.getParameterString(1);
				if (stringValue != null) {
					computedValue = new CSSValueImpl(stringValue);
				}
				if (dependencyManager != null) {
					dependencyManager.setApplicationValue(parameterName,
							element);
				}
			}
		} else if (valueFormatName.equalsIgnoreCase("AttrValue")
				|| valueFormatName.equalsIgnoreCase("AttrByUnit")) {
			computedValue = computeAttrValue(value, element, dependencyManager,
					valueFormatName, null);
		} else if ("ro-section-description".equalsIgnoreCase(valueFormatName)) {
			computedValue = computeSectionValue(value, element);
			if (dependencyManager != null) {
				dependencyManager.setElementContent(element);
			}
		}
		return computedValue;
	}

	/**
	 * The first parameter names the section. A missing retriever, name or result returns null.
	 */
	private CSSValueImpl computeSectionValue(CSSValueImpl value,
			Element element) {
		SectionStringRetriever retriever = findSectionRetriever();
		if (retriever != null) {
			LexicalUnit unit = value.getParameter(0);
			String name = (unit != null) ? unit.getStringValue() : null;
			if (name != null) {
				String computedValue = retriever.getString(element, name);
				if (computedValue != null) {
					return new CSSValueImpl(LexicalUnitImpl.createIdent(
							null, computedValue));
				}
			}
		}
		return null;
	}

	/**
	 * The first registered override that implements SectionStringRetriever is used, so
	 * registration order decides.
	 */
	private SectionStringRetriever findSectionRetriever() {
		if (this.styleOverrides == null) {
			return null;
		}
		for (StyleOverride styleOverride : this.styleOverrides) {
			if (styleOverride instanceof SectionStringRetriever) {
				return (SectionStringRetriever) styleOverride;
			}
		}
		return null;
	}

	/**
	 * The attributeName argument is overwritten by parameter 0. Parameter 1 optionally names an
	 * ancestor to read from. Plain attr() (no format name) always yields an identifier, even for
	 * an empty value. With a format name, an empty or unparsable value yields null.
	 */
	private CSSValueImpl computeAttrValue(CSSValueImpl value, Element element,
			StyleDependencyManager dependencyManager, String formatName,
			String attributeName) {
		LexicalUnit unit = value.getParameter(0);
		attributeName = (unit != null) ? unit.getStringValue() : null;
		if (attributeName != null) {
			unit = value.getParameter(1);
			String attributeValue = getAttributeValue(element, attributeName,
					(unit != null) ? unit.getStringValue() : null,
					dependencyManager);
			if (formatName == null) {
				return new CSSValueImpl(LexicalUnitImpl.createIdent(
						null, attributeValue));
			} else if (!attributeValue.equals("")) {
				CSSValueImpl computedValue = null;
				try {
					computedValue = new CSSValueImpl(attributeValue);
				} catch (DOMException e) {
					// value cannot be parsed as a property value
				}
				if ((computedValue != null) && "AttrByUnit".equalsIgnoreCase(formatName)
						&& computedValue.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
					// Under AttrByUnit, a bare number such as 12 goes through
					// getPixelConvertedValue, while 12pt is kept as parsed.
					computedValue = computedValue.getPixelConvertedValue();
				}
				return computedValue;
			}
		}
		return null;
	}

	/**
	 * Same lookup as attr(), but without recording dependencies.
	 */
	public final static String computeAttrContent(Element element,
			String attributeName, String levelName) {
		return getAttributeValue(element, attributeName, levelName, null);
	}

	/**
	 * Walks up from the element and takes the first node whose local name matches levelName,
	 * ignoring case. For example, a td cell with levelName table reads from its enclosing table.
	 * If no element matches, the element itself is read.
	 */
	private final static String getAttributeValue(Element element,
			String attributeName, String levelName, StyleDependencyManager dependencyManager) {
		if (attributeName == null) {
			return null;
		}
		Element lookupElement = element;
		if (levelName != null) {
			Node lookupNode = element;
			while ((lookupNode != null)
					&& !levelName.equalsIgnoreCase(lookupNode.getLocalName())) {
				lookupNode = lookupNode.getParentNode();
			}
			if ((lookupNode != null)
					&& lookupNode.getNodeType() == Node.ELEMENT_NODE) {
				lookupElement = (Element) lookupNode;
			} else {
				lookupElement = element;
			}
		}
		if (dependencyManager != null) {
			// Records both the requesting element and the element actually read.
			dependencyManager.setAttr(element, attributeName, lookupElement);
		}
		return lookupElement.getAttribute(attributeName);
	}

	/**
	 * Hooks are asked in registration order, and the first non-null style wins. Returns null when
	 * the node is null or no hooks are registered.
	 */
	private CSSStyleDeclarationImpl getOverrideStyle2(Node node,
			PseudoClassCombination pseudoClasses) {
		CSSStyleDeclarationImpl overrideStyle = null;
		if ((this.styleOverrides != null) && !styleOverrides.isEmpty()
				&& (node != null)) {
			for (Iterator i = styleOverrides.iterator(); i.hasNext();) {
				StyleOverride styleInfluence = (StyleOverride) i.next();
				overrideStyle = styleInfluence.getOverrideStyle(node,
						pseudoClasses);
				if (overrideStyle != null) {
					return overrideStyle;
				}
			}
		}
		return overrideStyle;
	}

	/**
	 * Returns the same style object, so determineStyle can return the result directly.
	 */
	private ComputedCSSStyleDeclaration addOverrideStyle(Node node,
			ComputedCSSStyleDeclaration style, CSSStyleDeclarationImpl overrideStyle) {
		if (overrideStyle != null) {
			style
					.addStyleFromSpecificity(overrideStyle,
							SpecificityImpl.SPECIFICITY_A, null);
		}
		return style;
	}
	
	/**
	 * The list is created on first registration. Duplicates are kept, and each one is consulted in
	 * order.
	 */
	public void addStyleOverride(StyleOverride styleOverride) {
		if (this.styleOverrides == null) {
			this.styleOverrides = new ArrayList<StyleOverride>();
		}
		this.styleOverrides.add(styleOverride);
	}

	/**
	 * Removes a single occurrence. Returns false when nothing was ever registered.
	 */
	public boolean removeStyleOverride(StyleOverride styleOverride) {
		if (this.styleOverrides != null) {
			return this.styleOverrides.remove(styleOverride);
		}
		return false;
	}


	// definitions

	public interface SectionStringRetriever {

		/**
		 * A null result leaves the section-description value uncomputed.
		 */
		String getString(Node node, String sectionName);
	}


}
