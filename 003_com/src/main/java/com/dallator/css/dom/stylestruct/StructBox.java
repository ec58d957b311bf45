/*
 * Computes the box and layout part of an element's computed style, writing results both into this
 * struct and into the SharedComputationData that later steps read. computePosition stores a
 * position code, and computeFloat and computeClear mirror side values for right-to-left text.
 * computeDisplay adjusts display for replaced content and may then turn it into a block-level
 * value. Logical sizes merge with width and height, relative width and height lengths become
 * absolute, and ro-display is derived from the position code and the shared display.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.stylestruct.ComputedStyleData.SharedComputationData;
import com.dallator.css.dom.stylestruct.StyleStructToolkit.StyleStructType;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A style structure that collects all properties being included in the CSS
 * box model.
 * Additionally, it contains the layout properties "display", "float", "clear",
 * and "position".
 *
 */
public class StructBox extends AbstractStyleStruct {

	/**
	 * Position and float come before display. As a result, computeDisplay can read the shared
	 * position and float values stored by the earlier steps, provided computation follows the
	 * order that iterateProperties returns.
	 */
	private static final List<CssProperty> boxProperties = Arrays.asList(
			CssProperty.CONTENT,
			
			CssProperty.POSITION,
			CssProperty.FLOAT,
			CssProperty.CLEAR,
			CssProperty.DISPLAY,

			CssProperty.BLOCK_SIZE,
			CssProperty.INLINE_SIZE,
			CssProperty.MIN_BLOCK_SIZE,
			CssProperty.MIN_INLINE_SIZE,
			CssProperty.MAX_BLOCK_SIZE,
			CssProperty.MAX_INLINE_SIZE,
			
			CssProperty.WIDTH,
			CssProperty.HEIGHT,
			CssProperty.MAX_WIDTH,
			CssProperty.MAX_HEIGHT,
			CssProperty.MIN_WIDTH,
			CssProperty.MIN_HEIGHT,
			
			CssProperty.JUSTIFY_ITEMS,
			
			// extension properties
			CssProperty.RO_REPLACEDELEMENT,
			CssProperty.RO_DISPLAY
		);

	private static final boolean disabledFlag = false;

	/**
	 * Creates a new instance of <code>StructBox</code>
	 * @param ownerStyleData the style data, this structure belongs to
	 */
	public StructBox(ComputedStyleData ownerStyleData) {
		super(ownerStyleData, boxProperties);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public StyleStructType getType() {
		return StyleStructType.BOX;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public EnumSet<ChangeHint> changeStyles(final AbstractStyleStruct newData) {
		return null;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Iterator<CssProperty> iterateProperties() {
		return boxProperties.iterator();
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void computeProperty(final CssProperty name, final SharedComputationData sharedData, final ComputedCSSStyleDeclaration style) {
		// ro-replacedelement and the min and max width and height entries have no case and keep
		// their stored values.
		switch (name) {
		case POSITION:
			computePosition(sharedData);
			break;
		case FLOAT:
			computeFloat(sharedData);
			break;
		case CLEAR:
			computeClear(sharedData);
			break;
		case DISPLAY:
			computeDisplay(sharedData, style);
			break;

		case CONTENT:
			computeContent();
			break;
			
		// Logical sizes map directly, block to height and inline to width, without checking the
		// writing direction.
		case BLOCK_SIZE:
			mergeProperty(name, CssProperty.HEIGHT);
			break;
		case INLINE_SIZE:
			mergeProperty(name, CssProperty.WIDTH);
			break;
		case MIN_BLOCK_SIZE:
			mergeProperty(name, CssProperty.MIN_HEIGHT);
			break;
		case MIN_INLINE_SIZE:
			mergeProperty(name, CssProperty.MIN_WIDTH);
			break;
		case MAX_BLOCK_SIZE:
			mergeProperty(name, CssProperty.MAX_HEIGHT);
			break;
		case MAX_INLINE_SIZE:
			mergeProperty(name, CssProperty.MAX_WIDTH);
			break;

		case WIDTH:
		case HEIGHT:
			computeSize(name, sharedData);
			break;
			
		case JUSTIFY_ITEMS:
			computeJustifyItems(style);
			break;

		case RO_DISPLAY:
			computeRoDisplay(sharedData, style);
			break;
			
		default:
			break;
		}
	}
	

	/**
	 * Computes and sets the resolved {@link ComputedStyleData.SharedComputationData#getPositionValue()} for the <code>position</code> property.
	 * @param sharedData the shared style data
	 */
	private void computePosition(final SharedComputationData sharedData) {
		// The position property is dereferenced without a check, so it must be present in this
		// struct.
		NonOMProperty positionProp = getProperty(CssProperty.POSITION);
		short posValue;
		
		// string value
		if (positionProp.getValue().getPrimitiveType() == 32767) {
			// Primitive type 32767 marks a plain string. The string running yields code 338, which
			// later makes computeRoDisplay set ro-display to none; any other string yields 335.
			posValue = positionProp.getValue().getStringValue().equals("running") ? (short) 338 : (short) 335;
		} else {
			// Keyword positions store their own code, so both kinds share one short value in the
			// shared data.
			posValue = positionProp.getNumericalStringValue();
		}
		
		sharedData.setPositionValue(posValue);
	}

	/**
	 * Computes and sets the resolved {@link ComputedStyleData.SharedComputationData#getDisplay()} for the <code>display</code> property.
	 * @param sharedData the shared style data
	 * @param style the associated style declaration
	 */
	private void computeDisplay(final SharedComputationData sharedData, final ComputedCSSStyleDeclaration style) {
		NonOMProperty displayProp = getProperty(CssProperty.DISPLAY);
		CSSValueImpl value = displayProp.getValue();
		// The declared display is stored first, so the shared value is set even when the block
		// below exits early.
		sharedData.setDisplay(value);

		// The do-while(false) lets break skip every later step; a display with keyword code 1 is
		// kept as declared.
		do {
			if (value.isNumericalStringValue((short) 1)) {
				break;
			}
			
			// replaced content gets a plain block or inline display
			Node node = sharedData.node;
			if (usesReplacedContent(node)) {
				// Codes 236 to 244 become inline and 235 becomes block, each keeping the original
				// isImportant flag. From here on, value refers to the new object, so the
				// conversion below works on that object's code.
				switch (value.getNumericalStringValue()) {
				case 236:
				case 237:
				case 238:
				case 239:
				case 240:
				case 241:
				case 242:
				case 243:
				case 244:
					value = new CSSValueImpl("inline");
					setProperty(CssProperty.DISPLAY, value, displayProp.isImportant());
					break;
				case 235:
					value = new CSSValueImpl("block");
					setProperty(CssProperty.DISPLAY, value, displayProp.isImportant());
					break;
				default:
					break;
				}
			}

			boolean convertToBlock;
			// Conversion applies for position codes 337 or 179, for a floated element, for a node
			// whose parent is the document, or when a style is present and its display has code
			// 245 to 248. Case 248 simply reaches the default break.
			if (sharedData.getPositionValue() == 337 || sharedData.getPositionValue() == 179) {
				convertToBlock = true;
			} else if (sharedData.getFloatValue().isFloated()) {
				convertToBlock = true;
			} else if (isChildOfDocument(node)) {
				convertToBlock = true;
			} else if (style != null) {
				convertToBlock = false;
				CSSValueImpl parentDisplayValue = (CSSValueImpl) style.getPropertyCSSValue(CssProperty.DISPLAY);
				switch (parentDisplayValue.getNumericalStringValue()) {
				case 245:
				case 246:
				case 247:
				case 248:
					convertToBlock = true;
				default:
					break;
				}
			} else {
				convertToBlock = false;
			}

			if (convertToBlock) {
				// The code from before conversion is saved in the owner style data, so it remains
				// available after display is replaced.
				getOwnerStyleData().setOriginalDisplayValue(value.getNumericalStringValue());
				// Codes 230, 233, 234 and 237 to 244 become block, 236 becomes table, 246 becomes
				// flex and 248 becomes grid; other codes stay. For example, a floated element with
				// display code 246 gets the shared flex value.
				switch (value.getNumericalStringValue()) {
				case 230:
				case 233:
				case 234:
				case 237:
				case 238:
				case 239:
				case 240:
				case 241:
				case 242:
				case 243:
				case 244:
					value = ComputedCSSStyleDeclarationStatics.VALUE_BLOCK;
					setProperty(CssProperty.DISPLAY, value, displayProp.isImportant());
					break;
				case 236:
					value = ComputedCSSStyleDeclarationStatics.VALUE_TABLE;
					setProperty(CssProperty.DISPLAY, value, displayProp.isImportant());
					break;
				case 246:
					value = ComputedCSSStyleDeclarationStatics.VALUE_FLEX;
					setProperty(CssProperty.DISPLAY, value, displayProp.isImportant());
					break;
				case 248:
					value = ComputedCSSStyleDeclarationStatics.VALUE_GRID;
					setProperty(CssProperty.DISPLAY, value, displayProp.isImportant());
					break;
				default:
					break;
				}

				sharedData.setDisplay(value);
			}
		} while (false);
	}

	/**
	 * Computes and sets the resolved {@link ComputedStyleData.SharedComputationData#getFloatValue()} for the <code>float</code> property.
	 * @param sharedData the shared style data
	 */
	private void computeFloat(final SharedComputationData sharedData) {
		// Float is skipped, keeping its stored value, when the display already in the shared data
		// has keyword code 1.
		if (!sharedData.getDisplay().isNumericalStringValue((short) 1)) {
			NonOMProperty floatProp = getProperty(CssProperty.FLOAT);
			// The side is mirrored first, and then position codes 337 or 179 force none. The value
			// is written both to the struct and to the property object, so the shared float value
			// read below is also none.
			flipHorizontal(floatProp, sharedData.isRtl());
			if (sharedData.getPositionValue() == 337 || sharedData.getPositionValue() == 179) {
				setProperty(CssProperty.FLOAT, ComputedCSSStyleDeclarationStatics.VALUE_NONE, floatProp.isImportant());
				floatProp.setValue(ComputedCSSStyleDeclarationStatics.VALUE_NONE);
			}
			sharedData.setFloatValue(floatProp.getValue());
		}
	}
	
	/**
	 * Computes and sets the resolved value for the <code>Clear</code> property.
	 * @param sharedData the shared style data
	 */
	private void computeClear(final SharedComputationData sharedData) {
		// Clear gets only the left/right mirroring; position does not affect it.
		if (!sharedData.getDisplay().isNumericalStringValue((short) 1)) {
			NonOMProperty clearProp = getProperty(CssProperty.CLEAR);
			flipHorizontal(clearProp, sharedData.isRtl());
		}
	}

	private void computeSize(final CssProperty widthOrHeight, final SharedComputationData sharedData) {
		NonOMProperty prop = getProperty(widthOrHeight);
		CSSValueImpl value = prop.getValue();
		
		// Only relative lengths are converted, using a resolver built from the shared data; any
		// other value is left as stored.
		if (value.isRelativeLength()) {
			setProperty(widthOrHeight, value.getAbsoluteLengthValue(createRelativeResolver(sharedData)));
		}
	}

	/**
	 * If "justify-items" holds only one special keyword, it is replaced by the declared value
	 * when that contains the keyword too, else by "normal".
	 */
	private void computeJustifyItems(ComputedCSSStyleDeclaration style) {
		NonOMProperty justifyItems = getProperty(CssProperty.JUSTIFY_ITEMS);
		CSSValueImpl value = justifyItems.getValue();
		// The step acts only when the computed value has exactly one item with keyword code 468;
		// any other value is kept.
		if (value.getItemCount() == 1 && value.getItemAt(0).getNumericalStringValue() == 468) {
			boolean removeProperty = true;
			
			// If the declared value contains the same keyword, it is used
			if (style != null) {
				// The declared list from style is scanned item by item, and the first item with
				// code 468 makes the whole declared list the computed value.
				CSSValueImpl declaredJustifyItems = style.getPropertyDeclarationSimpleDirect(CssProperty.JUSTIFY_ITEMS).getValue();
				boolean containsInherit = false;
				for (int i = 0, count = declaredJustifyItems.getItemCount(); i < count; i++) {
					if (declaredJustifyItems.getItemAt(i).getNumericalStringValue() == 468) {
						containsInherit = true;
						break;
					}
				}
				if (containsInherit) {
					setProperty(CssProperty.JUSTIFY_ITEMS, declaredJustifyItems);
					removeProperty = false;
				}
			}
			
			if (removeProperty) {
				setProperty(CssProperty.JUSTIFY_ITEMS, ComputedCSSStyleDeclarationStatics.VALUE_NORMAL);
			}
		}
	}

	/**
	 * Computes the "ro-display" property from the position and the computed display value.
	 */
	NonOMProperty computeRoDisplay(final SharedComputationData sharedData, final ComputedCSSStyleDeclaration style) {
		NonOMProperty displayProp;
		// Position code 338 always produces a new ro-display of none, whatever was declared.
		if (sharedData.getPositionValue() == 338) {
			displayProp = new NonOMProperty(CssProperty.RO_DISPLAY, new CSSValueImpl("none"));
			setProperty(displayProp);
		} else {
			displayProp = getProperty(CssProperty.RO_DISPLAY);
			// missing or keyword value 2: take a copy of the computed display value
			if (displayProp == null || displayProp.getValue().isNumericalStringValue((short) 2)) {
				CSSValueImpl displayVal = sharedData.getDisplay();
				CSSValueImpl copyDisplayVal = new CSSValueImpl(displayVal);
				displayProp = new NonOMProperty(CssProperty.RO_DISPLAY, copyDisplayVal);
				setProperty(displayProp);
			}
		}
		
		// Returns the ro-display property now in effect, which is the stored one unchanged when it
		// exists with a code other than 2.
		return displayProp;
	}

	private void computeContent() {
		NonOMProperty contentProp = getProperty(CssProperty.CONTENT);
		CSSValueImpl value = contentProp.getValue();
		// Only a value with both keyword code 6 and primitive type 21 is replaced by none; the
		// property object is changed and then stored again.
		if (value.isNumericalStringValue((short) 6) && value.getPrimitiveType() == 21) {
			contentProp.setValue(ComputedCSSStyleDeclarationStatics.VALUE_NONE);
			setProperty(contentProp);
		}		
	}

	
  /**
	 * Checks whether the "content" or "ro-replacedelement" property makes this a replaced element.
	 * @param node the element's node (not used)
	 * @return <code>true</code> if this is a replaced element
   */
	private boolean usesReplacedContent(Node node) {
    // Content counts only as a single value or a one-item list, and then only as a URI or one of
    // the strings html, xhtml, htmlurl or xhtmlurl, compared ignoring case.
    CSSValueImpl contentValue = getProperty(CssProperty.CONTENT).getValue();
		if ((null != contentValue)) {
    	if (!contentValue.isValueList() || 1 == contentValue.getLength()) {
	    	if (contentValue.isURI()) {
	    		return true;
	    	}
	    	if ((32767 == contentValue.getPrimitiveType()) &&
	    			(contentValue.getStringValue().equalsIgnoreCase("html") || contentValue.getStringValue().equalsIgnoreCase("xhtml"))) {
	    		return true;
	    	}
	    	if ((32767 == contentValue.getPrimitiveType()) &&
	    			(contentValue.getStringValue().equalsIgnoreCase("htmlurl") || contentValue.getStringValue().equalsIgnoreCase("xhtmlurl"))) {
	    		return true;
	    	}
    	}
		} 

		// Failing that, any ro-replacedelement value other than keyword code 1 marks replaced
		// content, while a null value does not.
		CSSValueImpl replacedValue = getProperty(CssProperty.RO_REPLACEDELEMENT).getValue();
    	if (null != replacedValue && !replacedValue.isNumericalStringValue((short) 1)) {
    		return true;
    	}
    	
		return false;
	}

	/**
	 * A null node or a parentless node gives false; only a parent of type DOCUMENT_NODE gives
	 * true.
	 */
	private static final boolean isChildOfDocument(Node node) {
		Node parent = node != null ? node.getParentNode() : null;
		return parent != null ? parent.getNodeType() == Node.DOCUMENT_NODE : false;
	}

	/**
	 * Codes 168 and 170 become left, or right when rtl is true; codes 169 and 171 become right, or
	 * left when rtl is true. For example, code 170 with rtl gives right. A null property or any
	 * other code is left unchanged.
	 */
	private void flipHorizontal(PropertyInterface floatProp, boolean rtl) {
		if (floatProp != null) {
			switch (floatProp.getNumericalStringValue()) {
			case 168:
			case 170:
				floatProp.setValue(new CSSValueImpl(rtl ? "right" : "left"));
				break;
			case 169:
			case 171:
				floatProp.setValue(new CSSValueImpl(rtl ? "left" : "right"));
				break;
			default:	// do not flip
			}
		}
	}
}
