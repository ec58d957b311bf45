/*
 * Computes font values for one style: weight, size, size adjustment and line height are resolved,
 * while family, style and stretch are listed but pass through computeProperty unchanged. Each step
 * reads the struct's own property, writes a computed value back, and publishes the result into
 * SharedComputationData, where later steps read it. Font-size-adjust and line height read the
 * family, size, weight, style and stretch held there, so those values must already be set when
 * they run. Computing font size against the default initial style also installs the
 * RelativeUnitsContainer on the owner style data, and font-size-adjust and line height then use
 * it.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CalcResult;
import com.dallator.css.dom.CalcValue;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.exposer.CSSStyledDocumentExposer;
import com.dallator.css.exposer.PSVIDocumentImplExtExposer;
import com.dallator.css.parser.LexicalUnitImpl;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

public class StructFont extends AbstractStyleStruct {

    /**
     * This order is the iteration order that iterateProperties hands out; weight and size come
     * before size-adjust and line height, which read them back from the shared computation data.
     */
    private static final List<CssProperty> fontProperties = Arrays.asList(CssProperty.FONT_WEIGHT, CssProperty.FONT_SIZE, CssProperty.FONT_FAMILY, CssProperty.FONT_STYLE, CssProperty.FONT_STRETCH, CssProperty.FONT_SIZE_ADJUST, CssProperty.LINE_HEIGHT);

    public StructFont(ComputedStyleData ownerStyleData) {
        super(ownerStyleData, fontProperties);
    }

    @Override
    public StyleStructToolkit.StyleStructType getType() {
        return StyleStructToolkit.StyleStructType.FONT;
    }

    @Override
    public EnumSet<ChangeHint> changeStyles(AbstractStyleStruct other) {
        return null;
    }

    @Override
    protected Iterator<CssProperty> iterateProperties() {
        return fontProperties.iterator();
    }

    @Override
    protected void computeProperty(CssProperty propertyEnum, ComputedStyleData.SharedComputationData computationData, ComputedCSSStyleDeclaration initialDeclaration) {
        // Only four properties need work; family, style and stretch match no case and keep their
        // cascaded values.
        switch (propertyEnum) {
            case FONT_WEIGHT:
                computeFontWeight(computationData);
                break;
            case FONT_SIZE:
                computeFontSize(computationData, initialDeclaration);
                break;
            case FONT_SIZE_ADJUST:
                computeFontSizeAdjust(computationData, getOwnerStyleData().getRelativeUnitsContainer());
                break;
            case LINE_HEIGHT:
                computeLineHeight(computationData, initialDeclaration);
                break;
        }
    }

    /**
     * Resolves font-weight to a number or to a shared keyword value, then publishes the result to
     * computationData in every branch, including those that leave the property itself unchanged.
     */
    private void computeFontWeight(ComputedStyleData.SharedComputationData computationData) {
        CSSValueImpl propertyValue = getProperty(CssProperty.FONT_WEIGHT).getValue();
        short numericalVal = propertyValue.getNumericalStringValue();
        // A non-zero code marks a keyword, and zero means the value is not a keyword.
        if (numericalVal != 0) {
            // 400 is the fallback when there is no parent computed style, so lighter or bolder
            // with no parent gives 400.
            float weight = 400f;
            switch (numericalVal) {
                case 6: // normal
                    propertyValue = ComputedCSSStyleDeclarationStatics.VALUE_FONT_WEIGHT_NORMAL;
                    break;
                case 263: // bold
                    propertyValue = ComputedCSSStyleDeclarationStatics.VALUE_FONT_WEIGHT_BOLD;
                    break;
                default:
                    // Relative keywords start from the parent's computed weight, read as a float.
                    ComputedCSSStyleDeclaration parentCSSStyle = getOwnerStyleData().getOwnerStyleDeclaration().getParentComputedStyle();
                    if (parentCSSStyle != null) {
                        CSSValueImpl parentPropertyValue = parentCSSStyle.getPropertyDeclarationSimpleDirect(CssProperty.FONT_WEIGHT).getValue();
                        float parentWeight = parentPropertyValue.getFloatValue((short) 1);
                        switch (numericalVal) {
                            // Example: a parent weight of 600 falls in the band from 550 to 750
                            // and gives 400, while a parent below 100 keeps its own weight.
                            case 262: // lighter
                                if (parentWeight < 100f) {
                                    weight = parentWeight;
                                } else if (parentWeight < 350f) {
                                    weight = 100f;
                                } else if (parentWeight < 550f) {
                                    weight = 100f;
                                } else if (parentWeight < 750f) {
                                    weight = 400f;
                                } else if (parentWeight < 900f) {
                                    weight = 700f;
                                } else {
                                    weight = 700f;
                                }
                                break;
                            // Example: a parent weight of 400 falls in the band from 350 to 550
                            // and gives 700, while a parent of 900 or more keeps its own weight.
                            case 264: // bolder
                                if (parentWeight < 100f) {
                                    weight = 400f;
                                } else if (parentWeight < 350f) {
                                    weight = 400f;
                                } else if (parentWeight < 550f) {
                                    weight = 700f;
                                } else if (parentWeight < 750f) {
                                    weight = 900f;
                                } else if (parentWeight < 900f) {
                                    weight = 900f;
                                } else {
                                    weight = parentWeight;
                                }
                                break;
                            // Any other keyword code copies the parent weight unchanged.
                            default:
                                weight = parentWeight;
                                break;
                        }

                    }
                    // The parent-derived or fallback number is wrapped in a new real-valued CSS
                    // value.
                    propertyValue = new CSSValueImpl(LexicalUnitImpl.createReal(null, weight));
                    break;
            }
            setProperty(new NonOMProperty(CssProperty.FONT_WEIGHT, propertyValue));
        } else {
            if (numericalVal == 0) {
                // not a plain number: take the declared value
                if (propertyValue.getPrimitiveType() != 1) {
                    // The owner's own declared font-weight, fetched with the flag true, replaces
                    // the value and is stored as the property.
                    propertyValue = getOwnerStyleData().getOwnerStyleDeclaration().getPropertyDeclarationSimpleDirect(CssProperty.FONT_WEIGHT, true).getValue();
                    numericalVal = propertyValue.getNumericalStringValue();
                    setProperty(new NonOMProperty(CssProperty.FONT_WEIGHT, propertyValue));
                } else {
                    // clamp numeric weights to the range 1..1000
                    float weight = propertyValue.getFloatValue((short) 1);
                    // Example: 0.5 becomes 1 and 1200 becomes 1000; a weight already in range is
                    // left as it is, and the property is not rewritten.
                    if (weight < 1f) {
                        propertyValue = new CSSValueImpl(LexicalUnitImpl.createReal(null, 1f));
                        setProperty(new NonOMProperty(CssProperty.FONT_WEIGHT, propertyValue));
                    } else if (weight > 1000f) {
                        propertyValue = new CSSValueImpl(LexicalUnitImpl.createReal(null, 1000f));
                        setProperty(new NonOMProperty(CssProperty.FONT_WEIGHT, propertyValue));
                    }
                }
            }
        }
        // Line height and font-size-adjust later read this published weight from the shared data.
        computationData.setFontWeightValue(propertyValue);
    }

    /**
     * Acts only when the value carries keyword code 491. It then measures the ex unit for the
     * current font at size ONE_NUMBER and stores that measurement as the new value, taking it from
     * the owner's RelativeUnitsContainer first and otherwise from the styled document reached
     * through the node's owner document.
     */
    private void computeFontSizeAdjust(ComputedStyleData.SharedComputationData computationData, ComputedCSSStyleDeclaration.RelativeUnitsContainer relativeUnitsContainer) {
        CSSValueImpl value = getProperty(CssProperty.FONT_SIZE_ADJUST).getValue();
        if (value.getNumericalStringValue() == 491) {
            // -1 remains when neither source can measure, and the check for a positive value then
            // leaves the property untouched; a zero or negative measurement is ignored the same
            // way.
            float param = -1f;
            if (relativeUnitsContainer != null) {
                param = relativeUnitsContainer.getExUnit(computationData.getFontFamilyValue(), ONE_NUMBER, computationData.getFontWeightValue(),
                        computationData.getFontStyleValue(), computationData.getFontStretchValue());
            } else if (computationData.node != null) {
                Document doc = computationData.node.getOwnerDocument();
                // Only documents implementing PSVIDocumentImplExtExposer can supply a styled
                // document; any other document leaves param at -1.
                if (doc instanceof PSVIDocumentImplExtExposer) {
                    CSSStyledDocumentExposer dc = ((PSVIDocumentImplExtExposer) doc).getCSSStyledDocument();
                    if (dc != null) {
                        param = dc.getExUnit(computationData.getFontFamilyValue(), ONE_NUMBER, computationData.getFontWeightValue(),
                                computationData.getFontStyleValue(), computationData.getFontStretchValue());
                    }
                }
            }
            if (param > 0f) {
                setProperty(new NonOMProperty(CssProperty.FONT_SIZE_ADJUST, new CSSValueImpl(param, (short) 1)));
            }
        }
    }

    private void computeFontSize(ComputedStyleData.SharedComputationData computationData, ComputedCSSStyleDeclaration initialDeclaration) {
        NonOMProperty originalFontSize = getProperty(CssProperty.FONT_SIZE);

        // The struct's own property is overwritten in place; the declared value is kept so that a
        // second computeAbsoluteValue call below can start from it again.
        CSSValueImpl declaredFontSize = originalFontSize.getValue();
        // computeAbsoluteValue resolves the declared size against the initial declaration and the
        // shared data, and the result goes both into computationData and into the property object.
        CSSValueImpl fontSize = computeAbsoluteValue(originalFontSize, initialDeclaration, computationData);
        computationData.setFontSizeValue(fontSize);
        originalFontSize.setValue(fontSize);

        // The reference comparison is by identity, so an equal but separate initial declaration
        // skips this block, and so does a computation without a node.
        if (initialDeclaration == ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE && computationData.node != null) {
            /////// establish a RelativeUnitsContainer
            Document doc = computationData.node.getOwnerDocument();
            // Line height is read from the owner style data at this point, so the container holds
            // whatever value it has now.
            CSSValueImpl lineHeightValue = getOwnerStyleData().getProperty(CssProperty.LINE_HEIGHT, false).getValue();
            CSSStyledDocumentExposer document = null;
            if (doc instanceof PSVIDocumentImplExtExposer) {
                PSVIDocumentImplExtExposer docExt = (PSVIDocumentImplExtExposer) doc;
                document = docExt.getCSSStyledDocument();
                // The document's CSS validation mode is copied onto the owner style data; for any
                // other document type the mode is not set and document stays null.
                getOwnerStyleData().setCssValidationMode(docExt.getCssValidationMode());
            }
            // The container is built from the font size just computed, so relative units measured
            // through it use this element's size.
            getOwnerStyleData().setRelativeUnitsContainer(new ComputedCSSStyleDeclaration.RelativeUnitsContainer(computationData.getFontSizeValue(), lineHeightValue, document));

            // For calc() and the listed unit types the font size is computed again
            // now that the relative units container is available.
            short primitiveType = declaredFontSize.getPrimitiveType();
            boolean isCalc = declaredFontSize.isCalcFunction();
            if (!isCalc) {
                switch (primitiveType) {
                    // The twelve primitive types from 9006 to 9017 are treated like calc() and
                    // trigger the second pass.
                    case 9006:
                    case 9007:
                    case 9008:
                    case 9009:
                    case 9010:
                    case 9011:
                    case 9012:
                    case 9013:
                    case 9014:
                    case 9015:
                    case 9016:
                    case 9017:
                        isCalc = true;
                        break;
                    default:
                        break;
                }
            }
            if (isCalc) {
                // The declared value is put back first, because computeAbsoluteValue works on the
                // property, whose value the first pass replaced.
                originalFontSize.setValue(declaredFontSize);
                fontSize = computeAbsoluteValue(originalFontSize, initialDeclaration, computationData);
                computationData.setFontSizeValue(fontSize);
                originalFontSize.setValue(fontSize);
                // Rebuilt so the container carries the size from the second pass rather than the
                // first.
                getOwnerStyleData().setRelativeUnitsContainer(new ComputedCSSStyleDeclaration.RelativeUnitsContainer(computationData.getFontSizeValue(), lineHeightValue, document));
            }
        }
    }

    /**
     * Publishes the cascaded line height to computationData, then replaces it with an absolute
     * value when it is a relative length, a percentage or a calc() expression; any other value
     * stays as declared in both places.
     */
    private void computeLineHeight(ComputedStyleData.SharedComputationData computationData, ComputedCSSStyleDeclaration initialDeclaration) {
        NonOMProperty property = getProperty(CssProperty.LINE_HEIGHT);
        computationData.setLineHeightValue(property.getValue());

        // The initial line height comes from the given initial declaration, or from the default
        // initial style when none is passed, and stays null when both are missing.
        CSSValueImpl initialLineHeightValue = null;
        if (initialDeclaration != null) {
            initialLineHeightValue =  initialDeclaration.getPropertyCSSValueSimple(CssProperty.LINE_HEIGHT);
        } else if (ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE != null) {
            initialLineHeightValue =  ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyCSSValueSimple(CssProperty.LINE_HEIGHT);
        }

        if (computationData.getLineHeightValue().isRelativeLengthOrPercentage()) {
            // The resolver receives the font values published by the earlier steps, so relative
            // lengths and percentages resolve against this element's computed font.
            computationData.setLineHeightValue(computationData.getLineHeightValue().getAbsoluteLengthValue(new ComputedCSSStyleDeclaration.StyleDeclarationRelativeResolver(getOwnerStyleData().getOwnerStyleDeclaration(),
                    computationData.getFontFamilyValue(), computationData.getFontSizeValue(), computationData.getFontWeightValue(),
                    computationData.getFontStyleValue(), computationData.getFontStretchValue(), initialLineHeightValue, getOwnerStyleData().getRelativeUnitsContainer())));
            setProperty(new NonOMProperty(CssProperty.LINE_HEIGHT, computationData.getLineHeightValue()));
        } else if (computationData.getLineHeightValue().isCalcFunction()) {
            CalcValue calcValue = new CalcValue(
                    computationData.getLineHeightValue().getFunctionParamsLexicalUnit(), (short) 17,
                    new ComputedCSSStyleDeclaration.StyleDeclarationRelativeResolver(getOwnerStyleData().getOwnerStyleDeclaration(),
                            computationData.getFontFamilyValue(), computationData.getFontSizeValue(), computationData.getFontWeightValue(),
                            computationData.getFontStyleValue(), computationData.getFontStretchValue(), initialLineHeightValue, getOwnerStyleData().getRelativeUnitsContainer()),
                    CalcValue.TYPE_SET_PIXEL_AND_NUMBER, 96f, 1f, (byte) 1);
            CalcResult planResult = null;
            // A percentage in the expression is resolved against the computed font size, read as a
            // float with unit code 5; otherwise 0 is passed as the base.
            if (calcValue.isPercentage()) {
                planResult = calcValue.resolve(computationData.getFontSizeValue().getFloatValue((short) 5));
            } else {
                planResult = calcValue.resolve(0f);
            }

            // An invalid result leaves the published value as the unresolved calc() and the
            // property unchanged.
            if (planResult.isValid()) {
                computationData.setLineHeightValue(new CSSValueImpl(planResult.getValue(), planResult.getCSSType()));
                setProperty(new NonOMProperty(CssProperty.LINE_HEIGHT, computationData.getLineHeightValue()));
            }
        }
    }

}
