package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.data.CssData;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CalcResult;
import com.dallator.css.dom.CalcValue;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.ComputedCSSStyleDeclaration.PropertyContainer;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.stylestruct.ComputedStyleData.SharedComputationData;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.LexicalUnitImpl;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Superclass for the computing classes holding the actual computed style
 * information of a CSS rule.
 */
public abstract class AbstractStyleStruct {

	private static final boolean enabled = true;
	
	
	
	
	/**
	 * Hints returned by changeStyles describing which work a style change requires.
	 */
	public enum ChangeHint {

		/** Repaint the affected area */
		PAINT,

		/** Update the position and size of the elements */
		POSITION,
		
		/** Update the layout of the elements */
		LAYOUT,
		
		/** Update the styles of the elements */
		STYLE
		
	}
	
	
	
	/** CSSValueImpl of the value 1 */
	protected static final CSSValueImpl ONE_NUMBER = new CSSValueImpl(1.0F, (short) 5);
	
	
	

	/**
	 * A null list gives an empty set; duplicates collapse because the result is a set.
	 */
	protected static Set<CssProperty> toEnumSet(List<CssProperty> properties) {
		Set<CssProperty> resultSet = EnumSet.<CssProperty>noneOf(CssProperty.class);
		if (properties != null) {
			for (CssProperty property : properties) {
				resultSet.add(property);
			}
		}
		return resultSet;
	}
	
	
	
	protected final Set<CssProperty> handledProperties;
	
	
	
	private boolean elementDependent = false;
	
	
	
	/**
	 * Flag indicating whether this instance is already computed.
	 */
	private boolean computed = false;




	/** The containing ComputedStyleData instance */
	private final ComputedStyleData ownerStyleData;
	
	
	
	/** The computed style rules */
	private EnumMap<CssProperty, NonOMProperty> properties = new EnumMap<CssProperty, NonOMProperty>(CssProperty.class);
	
	

	/**
	 * Creates a new instance.
	 * @param ownerStyleData The ComputedStyleData instance containing this instance.
	 * @param handledProperties The style properties handled by this instance.
	 */
	protected AbstractStyleStruct(ComputedStyleData ownerStyleData, List<CssProperty> handledProperties) {
		super();
		this.ownerStyleData = ownerStyleData;
		this.handledProperties = toEnumSet(handledProperties);
	}

	
	
	
	/**
	 * Returns an Iterator providing the name of all style properties defined in
	 * this instance. All properties that can be set using the setProperty
	 * method shall be returned.
	 * @return Iterator providing the defined style properties.
	 */
	protected abstract Iterator<CssProperty> iterateProperties();
	

	
	/**
	 * Returns the type of this instance.
	 * @return {@link StyleStructToolkit.StyleStructType} constant of the type of this instance. 
	 */
	public abstract StyleStructToolkit.StyleStructType getType();
	

	
	/**
	 * Compares the style information contained in this instance with the
	 * information contained in a specific AbstractStyleStruct instance, and
	 * returns an EnumSet of ChangeHint instances containing hints what work
	 * needs to be done to apply the style changes.
	 * @param o The AbstractStyleStruct instance containing the values this one
	 *            has to compared with.
	 * @return EnumSet of ChangeHint instances about the style changes.
	 */
	public abstract EnumSet<ChangeHint> changeStyles(AbstractStyleStruct o);
	

	
	/**
	 * Returns the ComputedStyleData instance containing this instance.
	 * @return The ComputedStyleData instance containing this instance.
	 */
	public final ComputedStyleData getOwnerStyleData() {
		return ownerStyleData;
	}



	/**
	 * Returns whether this instance is already computed.
	 * @return Whether this instance is already computed.
	 */
	public final boolean isComputed() {
		return computed;
	}



	/**
	 * Sets the flag indicating whether this instance already is already
	 * computed.
	 * @param computed Whether this instance already is already computed.
	 */
	protected final void setComputed(boolean computed) {
		this.computed = computed;
	}
	
	

	/**
	 * @see StyleStructToolkit.StyleStructType#isInheriting()
	 */
	public final boolean isInheriting() {
		return getType().isInheriting();
	}



	/**
	 * Returns whether the style computation was dependent on some element
	 * properties.
	 * @return Whether the style computation was dependent on an element.
	 */
	public boolean isElementDependent() {
		return elementDependent;
	}
	
	
	
	/**
	 * Returns whether a specific style property is set in this isntance.
	 * @param property The name of the style property.
	 * @return Whether a specific style property is set in this isntance.
	 */
	public boolean isPropertySet(CssProperty property) {
		return properties.containsKey(property);
	}
	
	
	
	/**
	 * Sets a style property.
	 * @param property
	 */
	public void setProperty(NonOMProperty property) {
		setProperty(property.getProperty(), property, false);
	}
	
	
	
	/**
	 * Sets a style property.
	 */
	public void setProperty(CssProperty name, CSSValueImpl value) {
		setProperty(new NonOMProperty(name, value));
	}
	
	
	
	/**
	 * Sets a style property.
	 */
	public void setProperty(CssProperty name, CSSValueImpl value, boolean forceSet) {
		setProperty(new NonOMProperty(name, value, forceSet));
	}
	
	
	
	/**
	 * Sets a style property.<br />
	 * Throws an {@link IllegalArgumentException} if the property is not handled by this instance, and an
	 * {@link IllegalStateException} if <code>isComputed()</code> is <code>true</code> and
	 * <code>forceCompute</code> is <code>false</code>. If <code>forceCompute</code> is <code>true</code>,
	 * the property is computed before returning.
	 * @param property
	 */
	public void setProperty(CssProperty property, NonOMProperty value, boolean forceCompute) {
		if (!isPropertyHandled(property)) {
			throw new IllegalArgumentException("The property \"" + property + "\" is not supported by StyleStructs of the type " + getType() + ".");
		}
		if (!forceCompute && isComputed()) {
			throw new IllegalStateException("The Style has already been computed. Can not set \"" + property + "\" as it is read-only now.");
		}
		// The value is stored before computing, since computePropertyOnce reads it back through
		// getProperty.
		properties.put(property, value);
		if (forceCompute) {
			ComputedStyleData.SharedComputationData computationData = getOwnerStyleData().getSharedData();
			boolean wasComputed = isComputed();
			setComputed(false);
			try {
				computePropertyOnce(property, computationData, computationData.parentStyleSheet);
			} finally {
				setComputed(wasComputed);
			}
		}
	}
	
	
	
	/**
	 * Returns the style information for a specific style property, or
	 * <code>null</code> if there is no style information about this property.
	 * @param property The name of the style property.
	 * @return The style information for the style property, or
	 *        <code>null</code> if there is no style information about this
	 *        property.
	 */
	public NonOMProperty getProperty(CssProperty property) {
		return getProperty(property, false, false);
	}
	
	
	
	/**
	 * Returns the style information for a specific style property, or
	 * <code>null</code> if there is no style information about this property.
	 * @param property The name of the style property.
	 * @param cascadedOnly Whether only explicitly set properties shall be
	 *            returned while this instance is not computed yet.
	 * @return The style information for the style property, or
	 *        <code>null</code> if there is no style information about this
	 *        property.
	 */
	public NonOMProperty getProperty(CssProperty property, boolean cascadedOnly) {
		return getProperty(property, cascadedOnly, false);
	}
	
	
	
	/**
	 * Returns the style information for a specific style property, or
	 * <code>null</code> if there is no style information about this property.
	 * @param property The name of the style property.
	 * @param cascadedOnly Whether only explicitly set properties shall be
	 *            returned while this instance is not computed yet.
	 * @param skipDefault Whether default values shall be omitted.
	 * @return The style information for the style property, or
	 *        <code>null</code> if there is no style information about this
	 *        property.
	 */
	public NonOMProperty getProperty(CssProperty property, boolean cascadedOnly, boolean skipDefault) {
		
		// If the property is not supported, throw an exception.
		if (!isPropertyHandled(property)) {
			throw new IllegalArgumentException("The property \"" + property
					+ "\" is not supported by StyleStructs of the type " + getType() + ".");
		}
		
		// If the property is explicitly set or, before computation, only the
		// cascaded values are requested, return the explicitly set value.
		NonOMProperty result = properties.get(property);
		// Before computation with cascadedOnly, an unset property yields null rather than an
		// inherited or default value.
		if ((cascadedOnly && !isComputed()) || (result != null)) {
			return result;
		}
		
		// If the style struct is inheriting, check the parent cascaded style.
		if (isInheriting()) {
			ComputedCSSStyleDeclaration parentComputedStyleDeclaration = getOwnerStyleData().getOwnerStyleDeclaration()
					.getParentComputedStyle();
			if (parentComputedStyleDeclaration != null) {
				return (NonOMProperty) parentComputedStyleDeclaration.getPropertyDeclarationSimple(property);
			}
		}
		
		// Unless skipDefault is true, and the property has a default value,
		// return the default value.
		if (!skipDefault && CssData.isDefaultStyle(property)) {
			return ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(property);
		}
		
		// If all else fails, return null.
		return null;
	}

	
	
	/**
	 * Finalizes this instance.<br>
	 * After calling this method, the instance is in a read-only state and new
	 * style properties cannot be set anymore.
	 */
	public void makeComputed() {
		// If the style has already been computed, return immediately.
		if (isComputed()) {
			return;
		}

		ComputedStyleData.SharedComputationData computationData = getOwnerStyleData().getSharedData();
		// Anonymous nodes compute only content and the internal display property; all other
		// properties stay uncomputed.
		if (computationData.isAnonymous) {
			if (isPropertyHandled(CssProperty.CONTENT)) {
				computePropertyOnce(CssProperty.CONTENT, computationData, computationData.parentStyleSheet);
			}
			if (isPropertyHandled(CssProperty.RO_DISPLAY)) {
				computePropertyOnce(CssProperty.RO_DISPLAY, computationData, computationData.parentStyleSheet);
			}
		} else {
			for (Iterator<CssProperty> it = iterateProperties(); it.hasNext();) {
				computePropertyOnce(it.next(), computationData, computationData.parentStyleSheet);
			}
		}

		// Set last, because computePropertyOnce calls setProperty, which would throw once the
		// instance is computed.
		setComputed(true);
	}
	
	
	
	protected abstract void computeProperty(CssProperty property, SharedComputationData computationData, ComputedCSSStyleDeclaration parentStyleDeclaration);

	
	
	/**
	 * Computes a specific style property.
	 * @param property The CssProperty instance identifying the style property.
	 * @param computationData The ComputationData instance containing various information for the computation.
	 * @param parentStyleDeclaration The style declaration containing the casaded style information of the parent node.
	 */
	private void computePropertyOnce(CssProperty property, SharedComputationData computationData, ComputedCSSStyleDeclaration parentStyleDeclaration) {
		// Check if the property will be matchng a style property.
		NonOMProperty propertyDeclaration = getProperty(property);
		if (propertyDeclaration == null) {
			return;
		}

		// Calculated and create localized versions of the style property value if neccessary.
		if (getOwnerStyleData().getOwnerStyleDeclaration().handleSubstitutionsInternal(propertyDeclaration, computationData.node, computationData.styleDependencyManager)) {
			getOwnerStyleData().getOwnerStyleDeclaration().setElementDependent();
		}
		
		// Now, do some computation specific to the existence of the style property.
		
		// First, resolve absolute calc(...) expressions if the property is
		// in the list of number candidates.
		if (CssData.getPropertyNamesNumberCandidate().contains(property)) {
			CSSValueImpl propertyValue = propertyDeclaration.getValue();
			for (int i = 0; i < propertyValue.getItemCount(); ++i) {
				CSSValueImpl propertyValueItem = propertyValue.getItemAt(i);
				if (propertyValueItem.isCalcFunction()) {
					// Create a new CalcValue instance representing the calc(...) expression.
					CalcValue calcValue = new CalcValue(propertyValueItem.getFunctionParamsLexicalUnit(), (short) 9001, null, 
							CssData.isIntegerCandidate(property) ? CalcValue.TYPE_SET_INTEGER : CalcValue.TYPE_SET_NUMBER, 
							96.0F, 1.0F, (byte) 2);
					// If the CalcValue instance is an absolute one, resolve it and replace the property value.
					if (calcValue.isAbsolute()) {
						// Absolute expressions have no percentage basis, so 0 is passed as the
						// reference value.
						CalcResult calcResult = calcValue.resolve(0); // 0 for absolute values.
						if (calcResult.isValid()) {
							// Use an integer value for integer results, else the float value having the type obtained from the resolver.
							if (calcResult.getSACType() == 13) {
								setProperty(new NonOMProperty(property, new CSSValueImpl(LexicalUnitImpl.createInteger(null, (int)calcResult.getValue()))));
							} else {
								setProperty(new NonOMProperty(property, new CSSValueImpl(calcResult.getValue(), calcResult.getCSSType())));
							}
						}
					}
				}
			} 			
		}

		// Second, compute the absolute length value if possible.
		if (property != CssProperty.FONT_SIZE && CssData.isLengthCandidateProperty(property)) {
			CSSValueImpl newValue = null;
			CSSValueImpl propertyValue = propertyDeclaration.getValue();
			if (propertyValue.isValueList()) {
				newValue = computeValueListLengths(propertyValue, computationData);
			} else {
				newValue = computeLength(propertyValue, computationData);
			}
			// An identity comparison: the property is replaced only when computeLength or
			// computeValueListLengths returned a new object.
			if (newValue != propertyDeclaration.getValue()) {
				setProperty(propertyDeclaration.copy(property, newValue));
			}
		}

		// Third, call the length and font-size agnostic computing method in the
		// current implementation of this class.
		computeProperty(property, computationData, parentStyleDeclaration);
	}
	
	
	
	@SuppressWarnings("nls")
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();

		result.append("[StyleStruct " + getType() + " handling: ");

		boolean first = true;
		for (CssProperty property : getHandledProperties()) {
			// The separator goes before every entry except the first.
			if (first == true) {
				first = false;
			} else {
				result.append(", ");
			}
			result.append(serialize(property));
		}

		result.append("]");

		return result.toString();
	}
	
	
	
	/**
	 * Returns the serialized representation of a specific style property,
	 * including the actual style value and the style priority.
	 * @param property The name of the style property.
	 * @return the serialized representation of a specific style property.
	 */
	public String serialize(CssProperty property) {
		// Throws NullPointerException when the property is unset and the instance is not computed,
		// because getProperty then returns null.
		return getProperty(property, true).toString();
	}
	
	
	
	
	/**
	 * Returns the style property names supported by this instance.<br />
	 * Always use this method to obtain the list of supported style properties.
	 * @return The style property names supported by this instance.
	 */
	public Set<CssProperty> getHandledProperties() {
		return this.handledProperties;
	}
	
	
	
	public boolean isPropertyHandled(CssProperty property) {
		return getHandledProperties().contains(property);
	}

	
	
	/**
	 * Returns a new instance of this class's type derived from all form this
	 * instance handled properties, but associated with a different
	 * ComputedStyleData instance.
	 * @param parentComputedStyleData The new owning
	 *            ComputedStyleData instance.
	 * @return A new instance of this class's type.
	 */
	public AbstractStyleStruct derive(ComputedStyleData parentComputedStyleData) {
		// Copies only cascaded values, so the new instance recomputes them against its own owner.
		AbstractStyleStruct result = StyleStructToolkit.createStyleStruct(getType(), parentComputedStyleData);
		
		for (CssProperty property : getHandledProperties()) {
			result.setProperty(property, getProperty(property, true), false);
		}
		
		return result;
	}

	
	
	/**
	 * Computes the actual border width of a specific style property and sets it.
	 * @param property The style property.
	 * @param propertyType The numerical string value of the style property.
	 */
	@SuppressWarnings("nls")
	protected void computeBorderWidth(NonOMProperty property, short propertyType, SharedComputationData computationData) {
		CSSValueImpl value = null;
		
		switch (propertyType) {
		// Values 1 and 331 map to zero width; 200 to 202 map to thin, medium and thick.
		case 1 :
		case 331 :
			value = ComputedCSSStyleDeclarationStatics.VALUE_0;
			break;
		case 200 :
			value = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_THIN;
			break;
		case 201 :
			value = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_MEDIUM;
			break;
		case 202 :
			value = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_THICK;
			break;
		default :
			// Relative lengths are made absolute, absolute lengths are kept.
			CSSValueImpl propertyValue = property.getValue();
			if (propertyValue.isRelativeLength()) {
				value = propertyValue.getAbsoluteLengthValue(createRelativeResolver(computationData));
			} else if (!propertyValue.isAbsoluteLength()
					&& (!propertyValue.getCssText().equalsIgnoreCase("rodefault"))
					&& (!propertyValue.isCalcFunction())							// calc(...) must not be changed at all.
					){
				// In case the property is not a calc(...) expression and no absolute length value, make it the default, that means medium. 
				value = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_MEDIUM;
			} else {
				// A null value leaves the stored property untouched, which keeps absolute lengths,
				// calc(...) and "rodefault" as they are.
				value = null;
			}
			break;
		}
		
		if (value != null) {
			setProperty(property.getProperty(), value);
		}
	}




	/**
	 * Copy-on-write: the original list is returned unless at least one item changes. Items before
	 * the first changed one are copied into the new array at that point.
	 */
	private CSSValueImpl computeValueListLengths(CSSValueImpl value,
			SharedComputationData computationData) {
			
		if (value.isValueList()) {
			final int length = value.getLength();
			CSSValueImpl[] newList = null;
			for (int index = 0; index < length; ++index) {
				CSSValueImpl currentValue = (CSSValueImpl)value.item(index);
				CSSValueImpl newValue = computeLength(currentValue, computationData);
				if (newValue != currentValue) {
					if (newList == null) {
						newList = new CSSValueImpl[length];
						for (int newListIndex=0; newListIndex<index; ++newListIndex) {
							newList[newListIndex] = (CSSValueImpl)value.item(newListIndex);
						}
					}
					newList[index] = newValue;
				} else if (newList != null) {
					newList[index] = currentValue;
				}
			}
			if (newList != null) {
				value = new CSSValueImpl(newList, value.getDelimiters());				
			}
		}
	
		return value;
	}




	private CSSValueImpl computeLength(CSSValueImpl value,
			SharedComputationData computationData) {
		
		if (value.isRelativeLength()) {
			value = value.getAbsoluteLengthValue(createRelativeResolver(computationData));
		} else if (value.isFunction()) {
			// For functions, compute the relative units, and then reduce calc(...) expressions.
			LexicalUnitImpl lexicalUnit = value.getFunctionLexicalUnit();
			
			// Resolve any relative units in the function.
			lexicalUnit = lexicalUnit.resolveRelativeFunction(createRelativeResolver(computationData));
			// A new wrapper is created even when nothing was resolved, so the caller's identity
			// check always sees a function value as changed.
			value = new CSSValueImpl(lexicalUnit);
			
			if (value.isCalcFunction()) {
				// Create a new CalcValue instance representing the calc(...) expression.
				CalcValue calcValue = new CalcValue(value.getFunctionParamsLexicalUnit(), (short) 17, null, CalcValue.TYPE_SET_PIXEL, 96.0F, 1.0F, (byte) 2);
				// If the CalcValue instance is an absolute one, resolve it and replace the property value.
				if (calcValue.isAbsolute()) {
					CalcResult calcResult = calcValue.resolve(0);
					if (calcResult.isValid()) {
						value = new CSSValueImpl(calcResult.getValue(), calcResult.getCSSType());
					}
				}
			} 			
		}
		return value;
	}




	protected ComputedCSSStyleDeclaration.StyleDeclarationRelativeResolver createRelativeResolver(SharedComputationData computationData) {
		return new ComputedCSSStyleDeclaration.StyleDeclarationRelativeResolver(getOwnerStyleData().getOwnerStyleDeclaration(), 
				computationData.getFontFamilyValue(), 
				computationData.getFontSizeValue(), 
				computationData.getFontWeightValue(),
				computationData.getFontStyleValue(),
				computationData.getFontStretchValue(),
				computationData.getLineHeightValue(),
				getOwnerStyleData().getRelativeUnitsContainer());
	}
	
	

	/**
	 * Returns the computed value of the property 'font-size'.
	 * @return Returns the computed value of the property 'font-size', or <code>null</code> is not set.
	 */
	@SuppressWarnings("nls")
	protected CSSValueImpl computeAbsoluteValue(NonOMProperty property, ComputedCSSStyleDeclaration parentStyleDeclaration, SharedComputationData computationData) {
		if (property == null) {
			return null;
		}
		
		// Use the parent's style declaration, or the initial style if there is none.
		ComputedCSSStyleDeclaration activeParentStyleDeclaration = parentStyleDeclaration != null ? parentStyleDeclaration : ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
		CSSValueImpl value = property.getValue();
		CSSValueImpl result = null;
		
		if (value.isCalcFunction()) {
			// Retrieve the line-height property without computing it.
			CSSValueImpl lineHeightValue = activeParentStyleDeclaration.getPropertyCSSValueSimple(CssProperty.LINE_HEIGHT);

			// Create a new CalcValue instance representing the calc(...) expression.
			CalcValue calcValue = new CalcValue(value.getFunctionParamsLexicalUnit(), (short) 17, 
					new ComputedCSSStyleDeclaration.StyleDeclarationRelativeResolver(activeParentStyleDeclaration, 
							computationData.getFontFamilyValue(), 
							null, 	// No font-size is passed.
							computationData.getFontWeightValue(), 
							computationData.getFontStyleValue(), 
							computationData.getFontStretchValue(),
							lineHeightValue, 
							getOwnerStyleData().getRelativeUnitsContainer()), 
					CalcValue.TYPE_SET_PIXEL, 96.0F, 1.0F, (byte) 1);
			// Percentages are resolved against the parent's value of the property.
			CalcResult calcResult;
			if (calcValue.isPercentage()) {
				// Percentages resolve against the parent's font-size, read without computing it.
				float value2 = activeParentStyleDeclaration.getPropertyDeclarationSimpleDirect(property.getProperty()).getValue().getFloatValue((short) 5);
				calcResult = calcValue.resolve(value2);
			} else {
				calcResult = calcValue.resolve(0); // 0 for absolute values.
			}
			if (calcResult.isValid()) {
				// Use the FLOAT value having the type obtained from the resolver.
				value = new CSSValueImpl(calcResult.getValue(), calcResult.getCSSType());
				NonOMProperty newProperty = property.copy(property.getName(), value);
				setProperty(newProperty);
			}
		}
		
		if (!value.isAbsoluteLength()) {
			if (value.isRelativeLengthOrPercentage()) {
				// Retrieve the line-height property without computing it.
				CSSValueImpl lineHeightValue = activeParentStyleDeclaration.getPropertyCSSValueSimple(CssProperty.LINE_HEIGHT);
				
				result = value.getAbsoluteLengthValue(
					new ComputedCSSStyleDeclaration.StyleDeclarationRelativeResolver(activeParentStyleDeclaration, 
							computationData.getFontFamilyValue(), 
							null, 	// No font-size is passed.
							computationData.getFontWeightValue(), 
							computationData.getFontStyleValue(), 
							computationData.getFontStretchValue(),
							lineHeightValue, 
							getOwnerStyleData().getRelativeUnitsContainer()));
				
			} else {
				short numericalStringValue = value.getNumericalStringValue();
				switch (numericalStringValue) {
				case 251:
					result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_SMALL;
					break;
				case 252:
					result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_X_SMALL;
					break;
				case 253:
					result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_XX_SMALL;
					break;
				case 254:
					result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_LARGE;
					break;
				case 255:
					result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_X_LARGE;
					break;
				case 256:
					result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_XX_LARGE;
					break;
				case 257:
				// Starts from the last table entry not above the parent size, then steps one
				// entry. For example, if the parent lies between entries 2 and 3 at 40% of the
				// way, "larger" gives entry 3 plus 40% of the gap to entry 4.
				case 258: {
					// 'smaller' (257) and 'larger' (258) step through the table of absolute sizes
					// starting at the parent's font-size, or scale it by 0.85 or 1.2 outside the table.
					boolean smaller = numericalStringValue == 257;

					CSSValueImpl parentFontSizeValue = activeParentStyleDeclaration.getPropertyDeclarationSimpleDirect(CssProperty.FONT_SIZE).getValue();
					final float baseFontSize;

					// Keyword 201 (medium) is first mapped to its absolute value so it can be
					// looked up in the table.
					if (parentFontSizeValue.isNumericalStringValue((short) 201)) {
						// For inherited keywords, the default is handled by mapping it to a real value,
						// for inherited absolute values, the math directly kicks in.
						parentFontSizeValue = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MEDIUM;
					}
					baseFontSize = parentFontSizeValue.getFloatValue((short) 9);
					
					int currentMatchedFontSize = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM.length - 1;	// Zero-based, -1.
					while ((currentMatchedFontSize >= 0) && (ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[currentMatchedFontSize] > baseFontSize)) {
						--currentMatchedFontSize;
					}
					int nextMatchedFontSize = currentMatchedFontSize;
					currentMatchedFontSize += (smaller ? -1 : 1);
					
					// Both indices must lie within the table; the last entry counts only on an
					// exact match, because interpolation reads the following entry.
					if ((currentMatchedFontSize >= 0 && currentMatchedFontSize < ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM.length && (currentMatchedFontSize < ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM.length - 1 || ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM.length - 1] == baseFontSize)) 
							&& (nextMatchedFontSize >= 0 && (nextMatchedFontSize < ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM.length - 1 || ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM.length - 1] == baseFontSize))) {
						if (ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[nextMatchedFontSize] == baseFontSize) {
							result = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE[currentMatchedFontSize];
						} else {
							final float result2 = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[currentMatchedFontSize] + 
									(ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[currentMatchedFontSize + 1] - ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[currentMatchedFontSize]) * ((baseFontSize - ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[nextMatchedFontSize]) / (ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[nextMatchedFontSize + 1] - ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[nextMatchedFontSize]));
							result = new CSSValueImpl(LexicalUnitImpl.createPoint(
									null, 
									result2));
						}
					} else {
						// Sizes outside the table are scaled instead: 0.85 for smaller and 1.2 for
						// larger, so 20pt becomes 17pt or 24pt.
						result = parentFontSizeValue.getScaledValue(smaller ? 0.85F : 1.2F);
					}
					break;
				}
	
				default:
					result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MEDIUM;
					break;
				}
			}
		}

		if (result != null) {
			value = result;
		}
		
		// Do not accept values below a threshold.
		if (value.getFloatValue((short) 5) < 1e-4f) {
			result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MIN;
		}
		
		if (result != null) {
			value = result;
			
			// Do NOT set as property if the node the current property belongs to is an anonymous node!
			if (!computationData.isAnonymous) {
				setProperty(property.copy(property.getName(), value));
			}
		}
		
		return value;
	}
	
	
	
	
	/**
	 * Merges the property values from source to target,
	 * only if source is important and/or of equal or higher specificity than the target.

	 * @param source
	 * @param target
	 */
	protected void mergeProperty(CssProperty source, CssProperty target) {
		NonOMProperty sourceProperty = getProperty(source);
		if (!(sourceProperty instanceof PropertyContainer)) {
			return;
		}
		PropertyContainer sourcePropertyContainer = (PropertyContainer)sourceProperty;
		
		NonOMProperty targetProperty = getProperty(target);
		if (targetProperty instanceof PropertyContainer) {
			PropertyContainer targetPropertyContainer = (PropertyContainer)targetProperty;

			// An important declaration wins over a non-important one regardless of specificity.
			if (targetPropertyContainer.isImportant() != sourcePropertyContainer.isImportant()) {
				if (targetPropertyContainer.isImportant()) {
					return;
				}
			} else {
				final int specificityDifference = targetPropertyContainer.getSpecificity().compareTo(sourcePropertyContainer.getSpecificity());
				if (specificityDifference > 0) {
					return;
				} else if (specificityDifference == 0) {
					// On equal specificity, the source is only merged if the target occurs first.
					for (PropertyInterface currentProperty : getOwnerStyleData()) {
						if (currentProperty instanceof NonOMProperty) {
							if (((NonOMProperty)currentProperty).getProperty() == source) {
								return;
							} else if (((NonOMProperty)currentProperty).getProperty() == target) {
								break;
							}
						}
					}
				}
			}
		} 
		
		// Reached also when no target is set or the target is not a PropertyContainer.
		setProperty(sourcePropertyContainer.copy(target.toString(), sourcePropertyContainer.getValue()));
	}


}
