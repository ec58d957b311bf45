/*
 * Computes the computed CSS style of DOM nodes for an AbstractStyleResolver context. computeStyle
 * takes the matched rule style of an element and resolves function values in it such as attr(),
 * element(), content() and the ro-attr forms. It then merges inline and registered source styles
 * and makes the result computed against the parent's or the element's own style. Text and other
 * non-element nodes inherit from their parent's style. When resolving a value reads an attribute,
 * content or application value, the dependency is recorded in the passed StyleDependencies, so
 * later changes can find the styles to refresh. Extra styles come from the StyleSource list kept
 * by addStyleSource and removeStyleSource.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.dom.util.Deduper;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.util.css.CssUtil;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.Strings;
import com.dallator.xml.core.util.DateFormatResolver;
import com.dallator.xml.core.util.PropertyValueResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.ElementCSSInlineStyle;

public class StyleResolver {

	private AbstractStyleResolver context;
	private final Deduper deduper = new Deduper();
	private final PropertyValueResolver attrResolver = new PropertyValueResolver();
	private final DateFormatResolver dateResolver = new DateFormatResolver();

	public StyleResolver(AbstractStyleResolver context) {
		this.context = context;
	}

	/**
	 * Returns null for a null node, or for an element that has no CSSObject in the context.
	 */
	public ComputedCSSStyleDeclaration computeStyle(Node node, PseudoClassCombination pseudoClass) {
		if (node == null)
			return null;
		if (node.getNodeType() != Node.ELEMENT_NODE)
			return computeNonElementStyle(node, pseudoClass);

		Element ele = (Element) node;

		CSSObject obj = context.getCssObject(ele);

		if (obj == null)
			return null;

		ComputedCSSStyleDeclaration modelstyle = obj.getStyle(null, ele, pseudoClass, context.getConfiguration(), context.getMediaAcceptor(), context.getLanguage());

		CSSStyleDeclarationImpl source = findSourceStyle(node, pseudoClass);
		// With a pseudo-class, the element's own computed style is the parent used for
		// inheritance, and the inline style is not merged.
		if (pseudoClass != null) {
			ComputedCSSStyleDeclaration cstyle = context.getElementStyle(ele);

			// When no rule matches the pseudo-class, the element's style is inherited; a matching
			// source style forces determineInheritedStyle so the source can still be added on top.
			if (modelstyle == null) { // no style for pseudo class, so inherit
				ComputedCSSStyleDeclaration output;
				if (source == null)
					output = cstyle.getInheritedStyle(deduper);
				else {
					output = cstyle.determineInheritedStyle(deduper);
					addSourceStyle(node, output, source);
				}
				return output;
			}

			resolveAttributeValues(modelstyle, ele, cstyle, context.getStyleCache(), false, source);
			return modelstyle;
		} else { // use inheritance approach
			ComputedCSSStyleDeclaration output = modelstyle;
			Node pnode = ele.getParentNode();
			ComputedCSSStyleDeclaration cparent = null;
			// A root element, whose parent is a document or is missing, inherits from the constant
			// initial style.
			if (pnode == null || pnode.getNodeType() != Node.ELEMENT_NODE) {
				// use constant
				cparent = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
			} else {
				cparent = context.getElementStyle((Element) pnode);
			}

			if (output == null)
				output = new ComputedCSSStyleDeclaration();
			else if (CssUtil.hasPropertyValue(output, "-ro-link")) {

				// add basic link style
				ComputedCSSStyleDeclaration ls = obj.getStyle(null, ele, LinkPseudo.linkPseudoClass, context.getConfiguration(), context.getMediaAcceptor(), context
				        .getLanguage());
				if (ls != null)
					output.addStyleFromSpecificity(ls, null, null);

			}
			// Passing true merges the element's inline style before the values are made computed.
			resolveAttributeValues(output, ele, cparent, context.getStyleCache(), true, source);

			return output;
		}
	}

	private ComputedCSSStyleDeclaration computeNonElementStyle(Node node, PseudoClassCombination pseudoClass) {
		// compute inheritance
		ComputedCSSStyleDeclaration style = context.getStyleFor(node.getParentNode(), pseudoClass).getInheritedStyle(deduper);
		if (pseudoClass == null) {
			// Only text nodes without a pseudo-class get their own copy with a source style
			// applied; every other case returns the inherited style directly.
			switch (node.getNodeType()) {
			case Node.TEXT_NODE:
				CSSStyleDeclarationImpl source = findSourceStyle(node, pseudoClass);
				ComputedCSSStyleDeclaration copy = new ComputedCSSStyleDeclaration(style);
				applyDeclaration(copy, node, style, false, source);
				return copy;
			}
		}

		return style;

	}

	public void resolveAttributeValues(ComputedCSSStyleDeclaration style, Element ele, ComputedCSSStyleDeclaration cstyle, StyleDependencies styleDependencies,
	        boolean addHereditance, CSSStyleDeclarationImpl source) {
		// Each entry is resolved in place; entries are only replaced when resolveProperty returns
		// a new container, so a plain Property wrapped here but left unresolved keeps its original
		// entry.
		Iterator iter = style.getPropertyEntryIterator();
		if (iter.hasNext()) {
			do {
				Map.Entry e = (Map.Entry) iter.next();
				Object value = e.getValue();
				if (value instanceof Property)
					value = new NonOMProperty((Property) value);
				NonOMProperty pValue = resolveProperty(ele, (NonOMProperty) value, styleDependencies);
				if (value != pValue)
					e.setValue(pValue);
			} while (iter.hasNext());
		}

		// Functions are resolved before merging and computing, so computed values see the
		// substituted attribute and content values.
		applyDeclaration(style, ele, cstyle, addHereditance, source);
	}

	private void applyDeclaration(ComputedCSSStyleDeclaration modelstyle, Node ele, ComputedCSSStyleDeclaration cstyle, boolean merge, CSSStyleDeclarationImpl source) {
		// The inline style is added before the source style, and both use SPECIFICITY_A.
		if (merge && ele != null) {
			CSSStyleDeclarationImpl inline = inlineStyleOf(ele);
			if (inline != null)
				modelstyle.addStyleFromSpecificity(inline, SpecificityImpl.SPECIFICITY_A, ele);
		}

		addSourceStyle(ele, modelstyle, source);

		// Elements are computed with their own node, text and null nodes with no node, and any
		// other node type is left as is.
		if (ele != null && ele.getNodeType() != Node.TEXT_NODE) {
			if (ele.getNodeType() == Node.ELEMENT_NODE)
				modelstyle.makeComputed(ele, cstyle, deduper);
		} else
			modelstyle.makeComputed(null, cstyle, deduper);
	}

	private final CSSStyleDeclarationImpl inlineStyleOf(Node ele) throws CSSException {
		if (ele == null || ele.getNodeType() != Node.ELEMENT_NODE)
			return null;
		return (CSSStyleDeclarationImpl) ((ElementCSSInlineStyle) ele).getStyle();
	}

	private NonOMProperty resolveProperty(Element ele, NonOMProperty property, StyleDependencies styleDependencies) {
		if (property == null)
			return null;
		CSSValueImpl pvalue = property.getValue(), resolved = null;
		int length = pvalue.getLength();
		boolean created = false;
		// A value with no items still runs once on the value itself: length 0 means one pass on
		// pvalue, while length 3 means passes on items 0, 1 and 2.
		for (int x = 0; x < length || x < 1; ++x) {
			CSSValueImpl cvalue = (length == 0) ? pvalue : (CSSValueImpl) pvalue.item(x);
			switch (cvalue.getPrimitiveType()) {
			case 22: // attr value
				resolved = resolveAttrFunction(cvalue, ele, styleDependencies, null, null);
				break;
			case 32767: // function value
				resolved = resolveFunctionValue(cvalue, ele, styleDependencies);
				break;
			default:
				break;
			}
			if (resolved != null) {
				if (length <= 0)
					pvalue = resolved;
				else {
					// In a list, a new CSSValueImpl is built from the original before the first
					// item is replaced, and only once, because created stays true afterwards.
					if (!created)
						pvalue = new CSSValueImpl(pvalue);
					pvalue.setItem(x, resolved);
				}
				// Clearing resolved keeps a later unresolved item from reusing an earlier result.
				resolved = null;
				created = true;
			}
		}
		if (created) {
			// A changed property gets a fresh specificity from this constant, raised by the
			// original container's specificity if it had one.
			SpecificityImpl spec = new SpecificityImpl(16777216);
			if (property instanceof ComputedCSSStyleDeclaration.PropertyContainer)
				spec.add(((ComputedCSSStyleDeclaration.PropertyContainer) property).getSpecificity());
			return new ComputedCSSStyleDeclaration.PropertyContainer(property.getName(), pvalue, property.isImportant(), spec);
		}
		return property;
	}

	private CSSValueImpl resolveFunctionValue(CSSValueImpl cvalue, Element ele, StyleDependencies styleDependencies) {
		String fname = cvalue.getStringValue();
		String attrName = null;
		CSSValueImpl resolved = null;

		if ("element".equalsIgnoreCase(fname)) {
			resolved = new CSSValueImpl(LexicalUnitImpl.createIdent(null, ele.getNodeName()));
			if (styleDependencies != null)
				styleDependencies.addStructureDependency(ele);
		} else if ("content".equalsIgnoreCase(fname)) {
			// trim whitespace
			resolved = new CSSValueImpl(LexicalUnitImpl.createIdent(null, Strings.collapseWhitespace(DomUtil.getTextContent(ele), true)));
			if (styleDependencies != null)
				styleDependencies.addContentDependency(ele);
		} else if ("applicationValue".equalsIgnoreCase(fname)) {
			// Parameter 0 is expected to be a quoted string; the first and last characters are
			// cut, so 'lang' becomes lang.
			String key = cvalue.getParameterString(0);
			if (key != null) {
				// trim ' or "
				key = key.substring(1, key.length() - 1);
				Object value = context.getPropertyValue(key);
				// Parameter 1 is the fallback when the context has no value for the key.
				String cssValue = (value != null) ? value.toString() : cvalue.getParameterString(1);
				if (cssValue != null)
					resolved = new CSSValueImpl(cssValue);
				if (styleDependencies != null)
					styleDependencies.addNameDependency(key, ele);
			}
		} else if (fname.equalsIgnoreCase("AttrValue") || fname.equalsIgnoreCase("AttrByUnit")) {
			// attrName is always null here; resolveAttrFunction sets it from parameter 0.
			resolved = resolveAttrFunction(cvalue, ele, styleDependencies, fname, attrName);
		} else if (fname.equalsIgnoreCase("ro-attr")) {
			resolved = resolveRoAttr(cvalue, ele, styleDependencies, fname, attrName);
		} else if (fname.equalsIgnoreCase("ro-attr-date")) {
			resolved = resolveRoAttrDate(cvalue, ele, styleDependencies, fname, attrName);
		}
		else if ("ro-section-description".equalsIgnoreCase(fname)) {
			resolved = resolveSectionDescription(cvalue, ele);
			if (styleDependencies != null)
				styleDependencies.addContentDependency(ele);
		}
		return resolved;
	}
	
	private CSSValueImpl resolveSectionDescription(CSSValueImpl cvalue, Element ele) {
		// The first registered style source that also implements ValueResolver supplies the value;
		// with none, null is returned.
		ValueResolver valueResolver = findValueResolver();
		if (valueResolver != null) {
			LexicalUnit unit0 = cvalue.getParameter(0);
			String key = unit0 != null ? unit0.getStringValue() : null;
			if (key != null) {
				String value = valueResolver.resolveValue(ele, key);
				return value != null ? new CSSValueImpl(LexicalUnitImpl.createIdent(null, value)) : null;
			}
		}
		return null;
	}

	private ValueResolver findValueResolver() {
		if (styleSources != null && !styleSources.isEmpty())
			for (StyleSource source : styleSources) {
				if (source instanceof ValueResolver)
					return (ValueResolver) source;
			}
		return null;
	}
	
	private CSSValueImpl resolveAttrFunction(CSSValueImpl cvalue, Element ele, StyleDependencies styleDependencies, String fname, String attrName) {
		String cssValue = "";
		LexicalUnit unit = cvalue.getParameter(0);
		attrName = (unit != null) ? unit.getStringValue() : null;
		if (attrName != null) {
			unit = cvalue.getParameter(1);
			String ancestorName = (unit != null) ? unit.getStringValue() : null;

			cssValue = lookupAttribute(ele, attrName, ancestorName, styleDependencies);
			// A null fname comes from a plain attr value, which always becomes an identifier, even
			// an empty one.
			if (fname == null) { // Resolve to ident
				return new CSSValueImpl(LexicalUnitImpl.createIdent(null, cssValue));
			}
		} else
			return null;
		if (!cssValue.equals("")) {
			CSSValueImpl resolved = null;
			// A value that fails to parse as CSS is dropped and yields null.
			try {
				resolved = new CSSValueImpl(cssValue);
			} catch (DOMException e1) {
			}
			// With AttrByUnit, a plain number such as "12" is turned into its pixel-converted
			// value; values with units keep them.
			if (resolved != null && "AttrByUnit".equalsIgnoreCase(fname) && resolved.getPrimitiveType() == 1) // plain number
				resolved = resolved.getPixelConvertedValue();
			return resolved;
		} else
			return null;
	}

	/**
	 * look up the specified attribute and return its value.
	 * 
	 * @param ele
	 * @param attrName
	 * @param ancestorName
	 * @return the attribute value of ele or of the named ancestor
	 */
	public static final String getAttributeValue(Element ele, String attrName, String ancestorName) {
		// Reads the same attribute as style resolution but records no dependency.
		return lookupAttribute(ele, attrName, ancestorName, null);
	}

	private final static String lookupAttribute(Element ele, String attrName, String ancestorName, StyleDependencies styleDependencies) {
		if (attrName == null)
			return null;
		Element attrEle = ele;
		if (ancestorName != null) {
			Node destNode = ele;
			// The search starts at ele itself and compares local names without case; if no match
			// is found, the attribute is read from ele.
			while (destNode != null && !ancestorName.equalsIgnoreCase(destNode.getLocalName()))
				destNode = destNode.getParentNode();
			if (destNode != null && destNode.getNodeType() == Node.ELEMENT_NODE)
				attrEle = (Element) destNode;
			else
				attrEle = ele;
		}

		// The dependency is stored under the element that holds the attribute, so changing it on
		// an ancestor finds ele as dependent.
		if (styleDependencies != null)
			styleDependencies.addAttrDependency(ele, attrName, attrEle);

		// getAttribute is called on the chosen element, even when ancestorName matched no node.
		return attrEle.getAttribute(attrName);
	}

	private CSSValueImpl resolveRoAttr(CSSValueImpl cvalue, Element ele, StyleDependencies styleDependencies, String fname, String attrName) {
		// The dependency uses the attribute name the shared resolver reports after this resolve
		// call, so the two calls must stay in this order.
		CSSValueImpl resolved = attrResolver.resolve(null, cvalue, ele, true);
		if (resolved != null && styleDependencies != null)
			styleDependencies.addAttrDependency(ele, attrResolver.getPropertyName(), ele);
		return resolved;
	}

	/**
	 * Evaluate LU as ro-attr function and convert to a string value. The LU
	 * should be of type SAC_FUNCTION and have name "ro-attr".
	 * 
	 * @param lu
	 * @param ele
	 * @return the resolved string or null
	 */
	public static String resolveRoAttrString(LexicalUnit lu, Element ele) {
		// The function name is compared with its case, unlike the name checks in
		// resolveFunctionValue; a new resolver is used and no dependency is recorded.
		if (lu.getLexicalUnitType() == LexicalUnitImpl.SAC_FUNCTION && lu.getFunctionName().equals("ro-attr")) {
			PropertyValueResolver resolver = new PropertyValueResolver();
			CSSValueImpl resolved = resolver.resolve(null, new CSSValueImpl(lu, true), ele, true);
			return (resolved != null) ? resolved.getStringValue() : null;
		}
		return null;
	}

	private CSSValueImpl resolveRoAttrDate(CSSValueImpl cvalue, Element ele, StyleDependencies styleDependencies, String fname, String attrName) {
		CSSValueImpl resolved = dateResolver.resolveDate(cvalue, ele);
		if (resolved != null && styleDependencies != null)
			styleDependencies.addAttrDependency(ele, dateResolver.getName(), ele);
		return resolved;
	}

	/**
	 * Kept in order of registration; null until the first addStyleSource.
	 */
	private List<StyleSource> styleSources = null;

	private CSSStyleDeclarationImpl findSourceStyle(Node node, PseudoClassCombination pseudoClass) {
		CSSStyleDeclarationImpl source = null;
		// Sources are asked in registration order and the first non-null style wins.
		if (styleSources != null && !styleSources.isEmpty() && node != null)
			for (StyleSource styleSource : styleSources) {
				source = styleSource.matchStyle(node, pseudoClass);
				if (source != null)
					break;
			}
		return source;
	}

	private void addSourceStyle(Node node, ComputedCSSStyleDeclaration modelstyle, CSSStyleDeclarationImpl source) {
		if (source != null)
			modelstyle.addStyleFromSpecificity(source, SpecificityImpl.SPECIFICITY_A, null);
	}

	public void addStyleSource(StyleSource styleSource) {
		if (styleSources == null)
			styleSources = new ArrayList<StyleSource>();
		styleSources.add(styleSource);
	}

	public boolean removeStyleSource(StyleSource styleSource) {
		if (styleSources != null)
			return styleSources.remove(styleSource);
		return false;
	}

	public static interface ValueResolver {
		public String resolveValue(Node node, String key);
	}

}
