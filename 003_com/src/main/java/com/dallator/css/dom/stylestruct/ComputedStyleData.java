package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.CssPropertyToolkit;
import com.dallator.css.properties.CssPropertyValidator.ValidationMode;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.stylestruct.StyleStructToolkit.StyleStructType;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.dom.util.Deduper;
import com.dallator.css.dom.util.StyleDependencyManager;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * The container containing the style structures for an element.
 * 
 */
public class ComputedStyleData implements Iterable<PropertyInterface> {

	/**
	 * Struct per type, created lazily by getOrCreateStruct; stays null until the first struct is
	 * needed, so every reader must check for null.
	 */
	private EnumMap<StyleStructType, AbstractStyleStruct> structs;

	/**
	 * Names of the explicitly set, non-null properties, kept in insertion order; a set moves a
	 * name to the end, and setting null removes it. Iteration, size and toString follow this set,
	 * not the structs.
	 */
	private LinkedHashSet<String>                         propertyNames = new LinkedHashSet<String>();

	/** The style declaration owning this style data container. */
	private final ComputedCSSStyleDeclaration             ownerStyleDeclaration;

	/** Flag marking this container as owned by the root element. */
	private final boolean                                 rootFlag;

	// computational attributes

	/**
	 * The <code>relativeUnits</code> passed down the tree being copied from the
	 * parent element.
	 */
	private ComputedCSSStyleDeclaration.RelativeUnitsContainer relativeUnits;

	/**
	 * Null until set through setCssValidationMode; clear leaves it untouched.
	 */
	private ValidationMode                                        cssValidationMode         = null;

	/**
	 * Zero means no value recorded; clear resets it to zero.
	 */
	private short                                        originalDisplayValue;

	/**
	 * Built fresh on every makeComputed call and null before the first one.
	 */
	private SharedComputationData                        sharedData;

	/**
	 * Creates a new style data container.
	 * 
	 * @param ownerStyleDeclaration
	 *            the style declaration owning this style data container.
	 * @param rootFlag
	 *            flag marking this container as owned by the root element.
	 */
	public ComputedStyleData(ComputedCSSStyleDeclaration ownerStyleDeclaration, boolean rootFlag) {
		super();
		this.originalDisplayValue = 0;
		this.ownerStyleDeclaration = ownerStyleDeclaration;
		this.rootFlag = rootFlag;
		// The relative units are shared with the parent rather than taken from
		// DEFAULT_INITIALSTYLE, so a root or a parentless declaration keeps a null container until
		// one is set.
		ComputedCSSStyleDeclaration parent = ownerStyleDeclaration.getParentComputedStyle();
		if(parent != null && parent != ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE) {
			this.setRelativeUnitsContainer(parent
					.getRelativeUnitsContainer());
		}
	}

	/**
	 * Counts explicitly set names only, not the properties a struct resolves or inherits.
	 */
	public int size() {
		return this.propertyNames.size();
	}

	/**
	 * Relative units, validation mode, shared data and the root flag survive a clear.
	 */
	public void clear() {
		if(this.structs != null) {
			this.structs.clear();
		}
		this.propertyNames.clear();
		this.originalDisplayValue = 0;
	}

	/**
	 * Returns the style declaration owning this style data container.
	 * 
	 * @return the style declaration owning this style data container.
	 */
	public ComputedCSSStyleDeclaration getOwnerStyleDeclaration() {
		return this.ownerStyleDeclaration;
	}

	/**
	 * Sets the <code>relativeUnits</code> passed down the tree being copied from
	 * the parent element.
	 * 
	 * @param container
	 *            the value to be set as the <code>relativeUnits</code> passed
	 *            down the tree being copied from the parent element.
	 */
	public void setRelativeUnitsContainer(
			ComputedCSSStyleDeclaration.RelativeUnitsContainer container) {
		this.relativeUnits = container;
	}

	/**
	 * Returns the <code>relativeUnits</code> passed down the tree being copied
	 * from the parent element.
	 * 
	 * @return the <code>relativeUnits</code> passed down the tree being copied
	 *         from the parent element.
	 */
	public ComputedCSSStyleDeclaration.RelativeUnitsContainer getRelativeUnitsContainer() {
		return this.relativeUnits;
	}

	/**
	 * Sets a property explicitly given as a name alone and not a enumeration
	 * key.
	 * 
	 * @param name
	 *            the name of the property
	 * @param property
	 *            the property or <code>null</code>
	 * @see #setProperty(CssProperty, NonOMProperty)
	 */
	public void setProperty(String name, NonOMProperty property) {
		// A name that parses as a known property goes to its typed struct; any other name is
		// stored in the dynamic struct under the raw name.
		CssProperty prop = CssPropertyToolkit.parse(name);
		if(prop != null) {
			setProperty(prop, property);
		} else {
			StructDynamic dynStruct = (StructDynamic) getOrCreateStruct(StyleStructType.DYNAMIC);
			dynStruct.setProperty(name, property);
			// Removing before adding moves a reset name to the end of the order, and a null value
			// drops it from iteration.
			this.propertyNames.remove(name);
			if(property != null) {
				this.propertyNames.add(name);
			}
		}
	}

	/**
	 * Sets an explicit property in place previously either resolved otherwise
	 * or stored explicitly.
	 * 
	 * @param property
	 *            the property to set in place
	 * @param value
	 *            the new value
	 */
	public void setProperty(CssProperty property, NonOMProperty value) {
		this.setStructProperty(property, value, false);
	}

	/**
	 * Puts an explicit property in place of the style sheet delimited by its
	 * enumeration key.
	 * 
	 * @param property
	 *            the property enumeration key
	 * @param value
	 *            the property value
	 * @param skipRuleAncestry
	 *            flag passed on to the struct's <code>setProperty</code>
	 */
	private void setStructProperty(CssProperty property,
			NonOMProperty value, boolean skipRuleAncestry) {
		StyleStructType structType = StyleStructToolkit.getStructType(property);
		// Properties without a struct type are dropped silently and are never listed in
		// propertyNames.
		if(structType == null) {
			return;
		}
		AbstractStyleStruct struct = this.getOrCreateStruct(structType);
		if(struct == null) {
			return;
		}
		struct.setProperty(property, value, skipRuleAncestry);
		// Removing first leaves a null value out of the name list while the struct still receives
		// the null.
		this.propertyNames.remove(property.toString());
		if(value != null) {
			this.propertyNames.add(property.toString());
		}

	}

	/**
	 * Returns the <em>struct</em> with the given type, creating it if it does
	 * not exist either by creating a empty struct or by
	 * {@link AbstractStyleStruct#derive(ComputedStyleData)} from a struct of
	 * the same type not owned by this container.
	 * 
	 * @param type
	 *            the type of the struct
	 * @return the struct with the given type, or <code>null</code> if none
	 *         could be created
	 */
	private final AbstractStyleStruct getOrCreateStruct(StyleStructType type) {
		if(this.structs == null) {
			this.structs = new EnumMap<StyleStructType, AbstractStyleStruct>(
					StyleStructType.class);
		}
		// A struct found here may belong to another container; it is then derived into a copy
		// owned by this one before being returned, so writes never reach the other container's
		// struct.
		AbstractStyleStruct dst = this.structs.get(type);
		AbstractStyleStruct src;
		if(dst == null) {
			src = StyleStructToolkit.createStyleStruct(type, this);
		} else if(dst.getOwnerStyleData() == this) {
			return dst;
		} else {
			src = dst.derive(this);
		}
		// If creating or deriving fails, the map keeps whatever it held before and callers get
		// null.
		if(src == null) {
			return null;
		}
		this.structs.put(type, src);
		return src;
	}

	/**
	 * Returns the property with the given name.
	 * 
	 * @param name
	 *            the name of the property
	 * @param existingOnly
	 *            flag indicating that no struct should be created to look up
	 *            the property
	 * @return the property or <code>null</code>
	 * @see #getProperty(CssProperty, boolean)
	 * @see #getProperty(CssProperty, boolean, boolean)
	 */
	public NonOMProperty getProperty(String name, boolean existingOnly) {
		return this.getProperty(name, existingOnly, false);
	}

	/**
	 * Returns a property with the given name.
	 * <p>
	 * Names that are no known CSS property are looked up in the dynamic
	 * struct.
	 * 
	 * @param name
	 *            the name of the property
	 * @param existingOnly
	 *            flag indicating that no struct should be created to look up
	 *            the property
	 * @param toPixel
	 *            flag passed on to the struct's <code>getProperty</code>
	 * @return the property or <code>null</code>
	 * @see #getProperty(CssProperty, boolean)
	 * @see #getProperty(CssProperty, boolean, boolean)
	 */
	public NonOMProperty getProperty(String name, boolean existingOnly,
			boolean toPixel) {
		CssProperty prop = CssPropertyToolkit.parse(name);
		NonOMProperty ret;
		if(prop != null) {
			ret = this.getProperty(prop, existingOnly, toPixel);
		} else {
			// This path always creates the dynamic struct, even though the caller gave
			// existingOnly.
			StructDynamic dynStruct = (StructDynamic) this.getOrCreateStruct(StyleStructType.DYNAMIC);
			ret = dynStruct.getProperty(name);
		}
		return ret;
	}

	/**
	 * Returns a property with the given enumeration key.
	 * 
	 * @param property
	 *            the property enumeration key
	 * @param existingOnly
	 *            flag indicating that no struct should be created to look up
	 *            the property
	 * @return the property or <code>null</code>
	 * @see #getProperty(String, boolean)
	 * @see #getProperty(CssProperty, boolean, boolean)
	 */
	public NonOMProperty getProperty(CssProperty property, boolean existingOnly) {
		return this.getProperty(property, existingOnly, false);
	}

	/**
	 * Returns a property with the given enumeration key.
	 * 
	 * @param property
	 *            the property enumeration key
	 * @param existingOnly
	 *            flag indicating that no struct should be created to look up
	 *            the property
	 * @param toPixel
	 *            flag passed on to the struct's <code>getProperty</code>
	 * @return the property or <code>null</code>
	 * @see #getProperty(String, boolean)
	 * @see #getProperty(CssProperty, boolean)
	 */
	public NonOMProperty getProperty(CssProperty property,
			boolean existingOnly, boolean toPixel) {
		StyleStructType structType = StyleStructToolkit.getStructType(property);
		if(structType == null) {
			return null;
		}
		// With existingOnly, lookups never create or derive structs, so a struct shared from
		// another container may be returned as it is.
		if(existingOnly && this.structs == null) {
			return null;
		}
		AbstractStyleStruct ass;
		if(!existingOnly) {
			ass = this.getOrCreateStruct(structType);
		} else {
			ass = this.structs.get(structType);
		}
		NonOMProperty prop;
		if(ass != null) {
			prop = ass.getProperty(property, existingOnly, toPixel);
			if(prop != null) {
				return prop;
			}
		}
		return null;
	}

	/**
	 * Makes a computed property container using auxiliary information to resolve
	 * the computed values of the embodied properties.
	 * 
	 * @param node
	 *            the DOM node associated with this style data container
	 * @param parent
	 *            the parent style declaration
	 * @param styleDependencyManager
	 *            the style dependency manager
	 */
	public void makeComputed(Node node, ComputedCSSStyleDeclaration parent,
			StyleDependencyManager styleDependencyManager) {
		// Pending substitutions are handled before the shared data is built so that they are in
		// place when the structs compute.
		if(this.getOwnerStyleDeclaration().handlePendingSubstitutions(node, styleDependencyManager)) {
			this.getOwnerStyleDeclaration().setElementDependent();
		}
		// Anonymous means a node-less, non-root declaration that has a parent but no rule behind
		// it.
		boolean isAnonymous = node == null
				&& parent != null && this.getOwnerStyleDeclaration()
				.getParentRule() == null && !this.isRoot();
		this.sharedData = new SharedComputationData(this, node, isAnonymous,
				parent, styleDependencyManager);

		// Trigger computation (and therefore inheritance)
		for(StyleStructType type : StyleStructType.values()) {
			AbstractStyleStruct struct = this.getOrCreateStruct(type);
			if(struct == null) {
				continue;
			}
			struct.makeComputed();
		}
	}

	/**
	 * Iterates over all explicitly set properties.
	 * 
	 * @return the iterator over all explicitly set properties
	 */
	public Iterator<PropertyInterface> iterator() {
		return new ComputedStyleDataIterator(this);
	}
	
	/**
	 * Walks the names live, so changing properties while iterating can make the underlying
	 * LinkedHashSet iterator fail.
	 */
	private static class ComputedStyleDataIterator implements Iterator<PropertyInterface> {
		
		private final Iterator<String> names;

		private final ComputedStyleData owner;

		public ComputedStyleDataIterator(ComputedStyleData owner) {
			super();
			this.owner = owner;
			this.names = owner.propertyNames.iterator();
		}

		public boolean hasNext() {
			return names.hasNext();
		}
		
		public NonOMProperty next() {
			String name = names.next();
			// existingOnly is true, so this can yield null if no struct holds the name.
			return this.owner.getProperty(name, true);
		}
		
	}

	public void depupe(Deduper deduper) {
	}

	/**
	 * Names are collected first and removed afterwards, because setting null while iterating would
	 * change propertyNames mid-walk.
	 */
	public void retainAll(Set<String> keepImportantProperties) {
		// note: iterating over properties will only return non-null values
		Iterator<PropertyInterface> iter = iterator();
		Set<String> removeProperties = new HashSet<String>();
		while(iter.hasNext()) {
			NonOMProperty prop = (NonOMProperty) iter.next();
			if(keepImportantProperties.contains(prop.getName()) == false) {
				removeProperties.add(prop.getName());
			}
		}
		for(String name : removeProperties) {
			this.setProperty(name, null);
		}
	}

	boolean isRoot() {
		return this.rootFlag;
	}

	public ValidationMode getCssValidationMode() {
		return this.cssValidationMode;
	}

	public void setCssValidationMode(ValidationMode cssValidationMode) {
		this.cssValidationMode = cssValidationMode;
	}

	public final short getOriginalDisplayValue() {
		return this.originalDisplayValue;
	}

	public final void setOriginalDisplayValue(short originalDisplayValue) {
		this.originalDisplayValue = originalDisplayValue;
	}

	public SharedComputationData getSharedData() {
		return this.sharedData;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[ComputedStyleData:");
		for(PropertyInterface pi : this) {
			sb.append(" ").append(pi.toString());
		}
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Per-computation cache of values the structs read often; each getter loads from the owner on
	 * first use and builds structs if needed.
	 */
	static class SharedComputationData {
		
		private final ComputedStyleData           owner;

		public final Node node;

		public final boolean isAnonymous;

		public final ComputedCSSStyleDeclaration  parentStyleSheet;

		public final StyleDependencyManager       styleDependencyManager;

		private CSSValueImpl fontSizeValue;

		private CSSValueImpl fontFamilyValue;

		private CSSValueImpl fontWeightValue;

		private CSSValueImpl fontStyleValue;

		private CSSValueImpl fontStretchValue;

		private CSSValueImpl lineHeightValue;

		private CSSValueImpl displayValue;

		private short positionValue;

		private CSSValueImpl floatValue;
		
		private short directionValue;
		
		public SharedComputationData(ComputedStyleData owner,
				Node node,
				boolean isAnonymous,
				ComputedCSSStyleDeclaration parentStyleSheet,
				StyleDependencyManager styleDependencyManager) {
			super();
			this.owner = owner;
			this.node = node;
			this.isAnonymous = isAnonymous;
			this.parentStyleSheet = parentStyleSheet;
			this.styleDependencyManager = styleDependencyManager;
		}

		public final CSSValueImpl getFontSizeValue() {
			if(this.fontSizeValue == null) {
				// A null cache means not loaded yet, so a value that resolves to null is looked up
				// again on every call.
				this.fontSizeValue = this.owner.getProperty(CssProperty.FONT_SIZE, false).getValue();
			}
			return this.fontSizeValue;
		}

		public final void setFontSizeValue(CSSValueImpl fontSizeValue) {
			this.fontSizeValue = fontSizeValue;
		}

		public final CSSValueImpl getFontFamilyValue() {
			if(this.fontFamilyValue == null) {
				this.fontFamilyValue = this.owner.getProperty(CssProperty.FONT_FAMILY, false).getValue();
			}
			return this.fontFamilyValue;
		}

		public final void setFontFamilyValue(CSSValueImpl fontFamilyValue) {
			this.fontFamilyValue = fontFamilyValue;
		}

		public final CSSValueImpl getFontWeightValue() {
			if(this.fontWeightValue == null) {
				this.fontWeightValue = this.owner.getProperty(CssProperty.FONT_WEIGHT, false).getValue();
			}
			return this.fontWeightValue;
		}

		public final void setFontWeightValue(CSSValueImpl fontWeightValue) {
			this.fontWeightValue = fontWeightValue;
		}

		public final CSSValueImpl getFontStyleValue() {
			if(this.fontStyleValue == null) {
				this.fontStyleValue = this.owner.getProperty(CssProperty.FONT_STYLE, false).getValue();
			}
			return this.fontStyleValue;
		}

		public final void setFontStyleValue(CSSValueImpl fontStyleValue) {
			this.fontStyleValue = fontStyleValue;
		}

		public final CSSValueImpl getFontStretchValue() {
			if(this.fontStretchValue == null) {
				this.fontStretchValue = this.owner.getProperty(CssProperty.FONT_STRETCH, false).getValue();
			}
			return this.fontStretchValue;
		}

		public final void setFontStretchValue(CSSValueImpl fontStretchValue) {
			this.fontStretchValue = fontStretchValue;
		}

		public final CSSValueImpl getLineHeightValue() {
			if(this.lineHeightValue == null) {
				this.lineHeightValue = this.owner.getProperty(CssProperty.LINE_HEIGHT, false).getValue();
			}
			return this.lineHeightValue;
		}

		public final void setLineHeightValue(CSSValueImpl lineHeightValue) {
			this.lineHeightValue = lineHeightValue;
		}

		public final short getPositionValue() {
			// Zero is taken as not loaded, so a numeric value of zero is read again on each call.
			if(this.positionValue == 0) {
				this.positionValue = this.owner.getProperty(CssProperty.POSITION, false).getNumericalStringValue();
			}
			return this.positionValue;
		}

		public final void setPositionValue(short positionValue) {
			this.positionValue = positionValue;
		}

		public final CSSValueImpl getDisplay() {
			if(this.displayValue == null) {
				this.displayValue = this.owner.getProperty(CssProperty.DISPLAY, false).getValue();
			}
			return this.displayValue;
		}

		public final void setDisplay(CSSValueImpl display) {
			this.displayValue = display;
		}

		public final CSSValueImpl getFloatValue() {
			if(this.floatValue == null) {
				this.floatValue = this.owner.getProperty(CssProperty.FLOAT, false).getValue();
			}
			return this.floatValue;
		}

		public final void setFloatValue(CSSValueImpl floatValue) {
			this.floatValue = floatValue;
		}

		public boolean isRtl() {
			// Zero means not loaded, as with position.
			if(directionValue == 0) {
				directionValue = this.owner.getProperty(CssProperty.DIRECTION, false).getNumericalStringValue();
			}
			// 226 is the numerical value of "rtl"
			return directionValue == 226;
		}
	}

	
}
