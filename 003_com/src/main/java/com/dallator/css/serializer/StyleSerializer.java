/*
 * Turns parsed style data back into CSS text: a style rule, one declaration, or a declaration
 * block in which complete, consistent sets of longhands are merged into their shorthand. Every
 * value goes through serializeValue, which recurses into lists and function parameters carrying an
 * isLength flag that turns a bare 0 into 0px. Shape functions go to a lazily created
 * ShapeFunctionSerializer that calls back into serializeValue, and subclasses can change how plain
 * values are written through the protected appendValue and appendSpecialValue.
 */
package com.dallator.css.serializer;

import com.dallator.css.CssFunction;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CSSValueImpl.DelimiterType;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class StyleSerializer {

    /**
     * Adds newlines and two-space indentation in serializeStyleRule; no other method reads it.
     */
    private boolean prettyPrint;
    private ShapeFunctionSerializer shapeSerializer = null;

    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    public boolean isPrettyPrint() {
        return prettyPrint;
    }

    /**
     * Writes the selector, ' {', each property's own CSS text followed by ';', then '}'; without
     * pretty printing everything stays on one line, with it each property gets its own indented
     * line. A null rule gives an empty string.
     */
    public String serializeStyleRule(CSSStyleRuleImpl rule) {
        if (rule == null) {
            return "";
        }

        StringBuilder buffer = new StringBuilder();
        buffer.append(rule.getSelectorText());
        buffer.append(" {");
        if (prettyPrint) {
            buffer.append("\n");
        }

        // The style is cast to CSSStyleDeclarationImpl to reach its property iterator; a rule
        // without a style gets an empty body, as in p {}.
        CSSStyleDeclarationImpl context = (CSSStyleDeclarationImpl) rule.getStyle();
        if (context != null) {
            Iterator<PropertyInterface> properties = context.getPropertyIterator(true);
            while (properties.hasNext()) {
                PropertyInterface prop = properties.next();
                if (prettyPrint) {
                    buffer.append("  ");
                }
                buffer.append(prop.getCssText());
                buffer.append(";");
                if (prettyPrint) {
                    buffer.append("\n");
                }
            }
        }

        buffer.append("}");
        return buffer.toString();
    }

    /**
     * Gives name: value, plus ' !important' when flagged, with no trailing semicolon.
     */
    public String serializeDeclaration(PropertyInterface pi) {
        StringBuilder buffer = new StringBuilder();
        appendDeclaration(buffer, pi.getName(), pi, null, pi.isImportant());
        return buffer.toString();
    }

    /**
     * Walks the longhands in order and writes each as a declaration followed by '; ', unless a
     * shorthand can stand for it: every longhand of that shorthand is present and unwritten, all
     * share one importance, and no logical/physical mix lies between them. Longhands covered by a
     * written shorthand are recorded by name, so they are skipped when reached.
     */
    public String serializeDeclarationBlock(CSSStyleDeclarationImpl declarationContext) {
        StringBuilder sb = new StringBuilder();
        List<String> processedPropertyNames = new ArrayList<>();

        ITERATE_PROPERTIES: for (Iterator<PropertyInterface> iterator = declarationContext.getPropertyIterator(CSSStyleDeclarationImpl.PropertyIterationType.LONGHANDS_ONLY); iterator.hasNext(); ) {
            PropertyInterface pi = iterator.next();

            // Ignore duplicates
            if (processedPropertyNames.contains(pi.getName())) {
                // A name seen before, on its own or inside a written shorthand, is skipped, so the
                // first occurrence wins.
                continue;
            }

            // If the current property is a longhand, test whether we can use a shorthand
            if (pi.getProperty() != null) {
                // Shorthands containing this longhand are tried in turn; the first passing every
                // check with a non-empty value is used.
                CssProperty[] shorthands = CssPropertyValidator.getLonghandShorthands(pi.getProperty());
                if (shorthands != null) {
                    SHORTHANDS: for (CssProperty shorthand : shorthands) {
                        CssProperty[] longhands = CssPropertyValidator.getShorthandLonghands(shorthand);
                        List<PropertyInterface> propertyInterfaces = new ArrayList<>();

                        Boolean prevImportant = null;
                        for (CssProperty longhand : longhands) {
                            // Any longhand already written, missing from the block, or differing
                            // in importance from the first rules this shorthand out, e.g. one
                            // longhand marked !important and another not.
                            if (processedPropertyNames.contains(longhand.toString())) {
                                continue SHORTHANDS;
                            }
                            PropertyInterface matchingLonghand = declarationContext.getPropertyDeclarationSimple(longhand);
                            if (matchingLonghand != null) {
                                propertyInterfaces.add(matchingLonghand);

                                if (prevImportant == null) {
                                    prevImportant = matchingLonghand.isImportant();
                                } else if (matchingLonghand.isImportant() != prevImportant) {
                                    continue SHORTHANDS;
                                }
                            } else {
                                continue SHORTHANDS;
                            }
                        }

                        // check if we're currently in the start of a logical/physical property sequence, so
                        // no left prop mixed into inset-block etc. (which would result in wrong processing order)
                        if (prevImportant != null) {
                            CssPropertyValidator.PropertyGroup firstPropGroup = CssPropertyValidator.getPropertyGroup(propertyInterfaces.get(0).getProperty());
                            if (firstPropGroup != null) {
                                // Follows declaration order from the first collected longhand to
                                // the last, by identity; a property of the same group in between
                                // whose logical flag differs from the first one's cancels this
                                // shorthand. With no group for the first longhand the check is
                                // skipped.
                                Iterator<PropertyInterface> it = declarationContext.getPropertyIterator();
                                PropertyInterface firstInSequence = propertyInterfaces.get(0);
                                PropertyInterface lastInSequence = propertyInterfaces.get(propertyInterfaces.size() - 1);
                                boolean inSequence = false;
                                boolean isLogical = CssPropertyValidator.isLogicalProperty(firstInSequence.getProperty());
                                while (it.hasNext()) {
                                    PropertyInterface currentProp = it.next();
                                    if (currentProp == firstInSequence) {
                                        inSequence = true;
                                    } else if (inSequence) {
                                        if (currentProp == lastInSequence) {
                                            break;
                                        }

                                        // check if we're still in the same group and check if logical property isn't mixed
                                        // into physical one or vice versa
                                        CssPropertyValidator.PropertyGroup currentPropGroup = CssPropertyValidator.getPropertyGroup(currentProp.getProperty());
                                        if (currentPropGroup == firstPropGroup && CssPropertyValidator.isLogicalProperty(currentProp.getProperty()) != isLogical) {
                                            continue SHORTHANDS;
                                        }
                                    }
                                }
                            }

                            // An empty value means getShorthandValue found no fitting shorthand,
                            // so the longhand is written plainly below; otherwise the shorthand is
                            // written with the shared importance and its longhands marked done.
                            String shorthandsValue = getShorthandValue(declarationContext, propertyInterfaces);
                            if (!shorthandsValue.isEmpty()) {
                                appendDeclaration(sb, shorthand.toString(), null, shorthandsValue, prevImportant);
                                sb.append("; ");
                                for (PropertyInterface pi2 : propertyInterfaces) {
                                    processedPropertyNames.add(pi2.getName());
                                }
                                continue ITERATE_PROPERTIES;
                            }
                        }
                    }
                }
            }

            // Serialize the property declaration if no shorthand was applicable
            appendDeclaration(sb, pi.getName(), pi, null, pi.isImportant());
            sb.append("; ");
            processedPropertyNames.add(pi.getName());
        }

        if (sb.length() == 0) {
            return "";
        } else {
            // Removes the space after the last ';', so two declarations give 'a: 1; b: 2;' and an
            // empty block gives ''.
            return sb.substring(0, sb.length() - 1);
        }
    }

    private ShapeFunctionSerializer getShapeSerializer() {
        if (shapeSerializer == null) {
            shapeSerializer = new ShapeFunctionSerializer(this);
        }
        return shapeSerializer;
    }

    /**
     * With the length flag, a text of exactly 0 gets px appended, so 0 becomes 0px while 0.0 or 5
     * are left as they are.
     */
    protected void appendValue(CssValueExt value, StringBuilder buffer, boolean isLength) {
        String valueSerialized = value.getCssText();
        buffer.append(valueSerialized);
        if (isLength && "0".equals(valueSerialized)) {
            buffer.append("px");
        }
    }

    /**
     * Searches the shorthands of the first collected property for the first whose longhand count
     * equals the list size and whose longhands include every collected property, then asks the
     * block for that shorthand's value; with no match it returns an empty string.
     */
    private String getShorthandValue(CSSStyleDeclarationImpl declarationContext, List<PropertyInterface> propertyInterfaces) {
        CssProperty shorthandProperty = null;

        SHORTHANDS: for (CssProperty shorthand : CssPropertyValidator.getLonghandShorthands(propertyInterfaces.get(0).getProperty())) {
            CssProperty[] longhands = CssPropertyValidator.getShorthandLonghands(shorthand);
            if (propertyInterfaces.size() == longhands.length) {
                // EnumSet.add returns true only for a property not yet in the set, which here
                // means one that is not a longhand of this shorthand.
                EnumSet<CssProperty> usageCheck = EnumSet.noneOf(CssProperty.class);
                for (CssProperty longhand : longhands) {
                    usageCheck.add(longhand);
                }
                for (int i = 0; i < propertyInterfaces.size(); i++) {
                    // a property that is not one of the longhands rules this shorthand out
                    if (usageCheck.add(propertyInterfaces.get(i).getProperty())) {
                        continue SHORTHANDS;
                    }
                }
                shorthandProperty = shorthand;
                break;
            }
        }
        if (shorthandProperty == null) {
            return "";
        } else {
            return declarationContext.getPropertyValueSimple(shorthandProperty);
        }
    }

    /**
     * valueText is used as given when non-null; otherwise pi's value is serialized with the length
     * flag derived from pi's property, so pi must then be non-null.
     */
    private void appendDeclaration(StringBuilder sb, String name, PropertyInterface pi, String valueText, boolean important) {
        sb.append(name);
        sb.append(": ");
        if (valueText != null) {
            sb.append(valueText);
        } else {
            serializeValue(pi.getValue(), sb, pi.getProperty());
        }

        if (important) {
            sb.append(" !important");
        }
    }

    public StringBuilder serializeValue(CssValueExt value, StringBuilder buffer, CssProperty property) {
        return serializeValue(value, buffer, CssPropertyValidator.isLengthProperty(property));
    }

    /**
     * A null buffer is replaced by a new one, so callers can pass null and read the returned
     * builder; a null value writes nothing. Cases are tried in order: the subclass hook,
     * functions, lists, then plain values, with isLength handed unchanged to every nested item.
     */
    public StringBuilder serializeValue(CssValueExt value, StringBuilder buffer, boolean isLength) {
        if (buffer == null) {
            buffer = new StringBuilder();
        }
        if (value == null) {
            return buffer;
        } else if (appendSpecialValue(value, buffer)) {
        } else if (value.isFunction()) {
            appendFunction(value, buffer);
        } else if (value.isValueList()) {
            // Items are joined by one space, except that the item after one carrying an operator,
            // or after a comma or slash delimiter of a CSSValueImpl, follows directly; so 1px and
            // 2px with a comma delimiter come out with no space after the delimiter.
            int itemCount = value.getItemCount();
            boolean commaOp = false;
            for (int i = 0; i < itemCount; i++) {
                CssValueExt itemValue = value.getItemAt(i);
                if (itemValue.getOperator() == null) {
                    if (i > 0 && !commaOp) {
                        buffer.append(" ");
                    }
                    commaOp = false;
                } else {
                    commaOp = true;
                }
                serializeValue(itemValue, buffer, isLength);
                // a parsed list (CSSValueImpl) keeps its commas and slashes beside its items, not as operator items
                DelimiterType delimiter = value instanceof CSSValueImpl ? ((CSSValueImpl) value).getDelimiter(i) : null;
                if (delimiter == DelimiterType.COMMA || delimiter == DelimiterType.SLASH) {
                    buffer.append(delimiter);
                    commaOp = true;
                }
            }

        } else {
            appendValue(value, buffer, isLength);
        }

        return buffer;
    }

    /**
     * Subclass hook: returning true means the value is already written and serializeValue does
     * nothing else; this version always returns false.
     */
    protected boolean appendSpecialValue(CssValueExt value, StringBuilder buffer) {
        return false;
    }

    /**
     * Writes name(params), or nothing when the function name is null. Known functions use their
     * CssFunction name; shape functions and CALC write their own arguments and close the
     * parenthesis themselves. FIT_CONTENT, BLUR, MINMAX, DROP_SHADOW and the TRANSLATE cases
     * always use the length flag; any other function turns it on when a parameter is a length but
     * not a number, so with parameters 0 and 5px the 0 is written 0px.
     */
    private void appendFunction(CssValueExt value, StringBuilder buffer) {
        String functionName = value.getFunctionName();
        if (functionName != null) {
            CssFunction cssFunction = value.getFunctionType();
            if (cssFunction != null) {
                buffer.append(cssFunction.toString());
                buffer.append('(');
                boolean isLength = false;
                switch(cssFunction) {
                    case FIT_CONTENT:
                        isLength = true;
                        break;
                    case INSET:
                        getShapeSerializer().appendBorderRadius(value.getFunctionParams(), buffer);
                        buffer.append(')');
                        return;
                    case CIRCLE:
                        getShapeSerializer().appendCircleOrEllipseArgs(value.getFunctionParams(), buffer, false);
                        buffer.append(')');
                        return;
                    case ELLIPSE:
                        getShapeSerializer().appendCircleOrEllipseArgs(value.getFunctionParams(), buffer, true);
                        buffer.append(')');
                        return;
                    case POLYGON:
                        // special handling for shapes
                        getShapeSerializer().appendPolygonPoints(value.getFunctionParams(), buffer);
                        buffer.append(')');
                        return;
                    case BLUR:
                        isLength = true;
                        break;
                    case CALC:
                        buffer.append(value.getCalcTree().toString());
                        buffer.append(')');
                        return;
                    case MINMAX:
                    case DROP_SHADOW:
                    case TRANSLATE:
                    case TRANSLATEX:
                    case TRANSLATEY:
                        isLength = true;
                        break;
                    default:
                        break;
                }
                CssValueExt params = value.getFunctionParams();
                if (!isLength && params != null) {
                    for (int i = 0; i < params.getItemCount(); i++) {
                        CssValueExt item = params.getItemAt(i);
                        isLength = item.isLength() && !item.isNumber();
                        if (isLength) {
                            break;
                        }
                    }
                }
                serializeValue(params, buffer, isLength);
            } else {
                // Function types without a CssFunction entry keep the name as written and use the
                // same parameter scan.
                buffer.append(functionName);
                buffer.append('(');
                boolean isLength = false;
                CssValueExt params = value.getFunctionParams();
                if (params != null) {
                    for (int i = 0; i < params.getItemCount(); i++) {
                        CssValueExt item = params.getItemAt(i);
                        isLength = item.isLength() && !item.isNumber();
                        if (isLength) {
                            break;
                        }
                    }
                }
                serializeValue(params, buffer, isLength);
            }
            buffer.append(')');
        }
    }

    /**
     * Swaps two slots in place; ShapeFunctionSerializer uses it to reorder position values.
     */
    public static final <T> void swapArrayItems(T[] ary, int pos1, int pos2) {
        T tmp = ary[pos1];
        ary[pos1] = ary[pos2];
        ary[pos2] = tmp;
    }

}
