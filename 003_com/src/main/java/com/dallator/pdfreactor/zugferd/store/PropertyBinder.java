package com.dallator.pdfreactor.zugferd.store;

import com.dallator.mozilla.javascript.Callable;
import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.pdfreactor.zugferd.Invoice;
import com.dallator.pdfreactor.zugferd.ZugferdException;
import com.dallator.pdfreactor.zugferd.converter.ZugferdConverter;
import com.dallator.pdfreactor.zugferd.fields.InvoiceField;
import com.dallator.pdfreactor.zugferd.fields.Validator;
import com.dallator.pdfreactor.zugferd.publicjsapi.ZugferdMultiElement;
import com.dallator.xml.core.bom.publicjsapi.LayoutDataProvider;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.PSVIElementNSImplExt;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The {@code PropertyBinder} class resolves ZUGFeRD properties and sets their
 * values on the invoice store. The document of the given {@link ViewRoot} is
 * used to run CSS selectors, and a {@link LayoutDataProvider} is used to read
 * the content of matched elements.
 * <p>Settings and callbacks, such as processors and the error handler, are held
 * in the scripting scope. Static value mappings are held in {@link #mappedValues}.</p>
 */
public class PropertyBinder {
    
    /**
     * The format of the creation message in the error handler.
     */
    private static final String createdMessageFormat = "Created \"%s\" new elements with identifier \"%d\".";
    
    /**
     * Option key for a processor callback.
     */
    public static final String processorKey = "processor";

    /**
     * Option key for a start delimiter to be used
     * for cutting a value.
     */
    public static final String startDelimiterKey = "startDelimiter";

    /**
     * Option key for an end delimiter to be used
     * for cutting a value.
     */
    public static final String endDelimiterKey = "endDelimiter";

    /**
     * Option key for a delimiter to be used
     * for splitting a value.
     */
    public static final String splitDelimiterKey = "splitDelimiter";

    /**
     * Option key for the index of the part to keep after splitting
     * at the {@code splitDelimiter}.
     */
    public static final String splitIndexKey = "splitIndex";

    /**
     * An option for ignoring the value defined by the {@link #mappedValues}.
     */
    public static final String ignoreMappingKey = "ignoreMapping";

    /**
     * Option key for an input format to be used for
     * numbers and dates.
     */
    public static final String inputFormatKey = "inputFormat";

    /**
     * Option key for a scheme, which is used for
     * dates.
     */
    public static final String schemeKey = "scheme";
    
    /**
     * Option key for an error handler callback.
     */
    public static final String errorHandlerKey = "errorHandler";

    /**
     * Key of the property values object in the scripting scope.
     */
    public static final String propertyValuesKey = "propertyValues";

    /**
     * Key for the {@code dateFormat} option.
     */
    public static final String dateFormatKey = "dateFormat";

    /**
     * Key for the {@code decimalMark} option.
     */
    public static final String decimalMarkKey = "decimalMark";

    /**
     * Key for the {@code globalId} option.
     */
    public static final String globalIdKey = "globalId";
    
    /**
     * The key used for the current property value before it is processed.
     */
    private static final String rawTextKey = "rawText";
    
    /**
     * The key used for the current property value after it is processed.
     */
    private static final String textKey = "text";
    
    /**
     * The key used for the name of the current processed property.
     */
    private static final String propertyNameKey = "propertyName";
    
    /**
     * The key used for the current DOM element node.
     */
    private static final String elementKey = "element";
    
    /**
     * The key used for the current DOM element content.
     */
    private static final String contentKey = "content";
    
    /**
     * The key used for the current DOM element's before-content.
     */
    private static final String contentBeforeKey = "contentBefore";
    
    /**
     * The key used for the current DOM element's after-content.
     */
    private static final String contentAfterKey = "contentAfter";
    
    /**
     * The key used for the current DOM element's content.
     */
    private static final String contentTextKey = "contentText";

    /**
     * The key used for the method name that has caused the error
     * callback.
     */
    private static final String methodNameKey = "methodName";

    /**
     * The key used for the value that has caused the
     * error callback.
     */
    private static final String valueKey = "value";

    /**
     * The key used for the selectors that were
     * used to address the property.
     */
    private static final String selectorsKey = "selectors";

    /**
     * The key used for the options that were used
     * for the operation.
     */
    private static final String optionsKey = "options";

    /**
     * The message returned by the exception that has
     * caused the error callback.
     */
    private static final String messageKey = "message";

    /**
     * The error type returned by the exception that has
     * caused the error callback.
     */
    private static final String errorTypeKey = "errorType";

    /**
     * The level that was used when the error
     * callback was called.
     */
    private static final String levelKey = "level";

    /**
     * The key used for the number of matching elements
     * per selector level.
     */
    private static final String matchCountKey = "matchCount";
    
    /**
     * Equals the JavaScript string "error".
     */
    public static final String errorLevel = "error";
    
    /**
     * Equals the JavaScript string "warning".
     */
    public static final String warningLevel = "warning";
    
    /**
     * Equals the JavaScript string "info".
     */
    public static final String infoLevel = "info";

    /**
     * The compiled HTML document as DOM.
     */
    private final PSVIDocumentImplExt document;
    
    /**
     * The provider for element content.
     */
    private final LayoutDataProvider layoutDataProvider;
    
    /**
     * The store containing the invoice values.
     */
    private final Invoice store;
    
    /**
     * The map containing all instances of {@link ZugferdMultiElement} that belong
     * to an identifier.
     */
    private Map<String, ArrayList<ZugferdMultiElement>> elementsByIdentifier = new HashMap<String, ArrayList<ZugferdMultiElement>>();
    
    /**
     * The map for static property mappings.
     */
    private Map<String, String> mappedValues = new HashMap<String, String>();
    
    /**
     * The scripting scope containing all settings and callback
     * options which were specified by the API.
     */
    private Object scope = createScope();

    /**
     * Constructor.
     * 
     * @param viewRoot
     */
    public PropertyBinder(ViewRoot viewRoot) {
        // The cast requires the view's document to be a PSVIDocumentImplExt, whose selector
        // queries are used throughout.
        this.document = (PSVIDocumentImplExt) viewRoot.getDocument();
        this.layoutDataProvider = new LayoutDataProvider(viewRoot, null);
        this.store = new Invoice();
        // Replaces the scope made by the field initializer with a new default one.
        this.scope = createScope();
    }

    /**
     * Maps a static string value to another value. The mapped values
     * are stored in the field {@link #mappedValues} and are used
     * when resolving a value unless the {@code ignoreMapping}
     * option is set.
     * 
     * @param valueA
     * @param valueB
     * @param options
     */
    public void addMapping(String valueA, String valueB, Object options) {
        // Mappings with a blank source or target are rejected with a warning and are not stored. A
        // later mapping for the same source replaces the earlier one.
        if (ZugferdConverter.checkBlank(true, valueA, valueB)) {
            notifyHandler("addMapping", valueA, valueB, null, null, new ZugferdException("Could not map \"%v\" to \"%p\".", valueA, valueB, 1000), warningLevel, null);
            return;
        }
        mappedValues.put(valueA, valueB);
    }

    /**
     * Sets the value to an invoice property.
     * 
     * @param key
     * @param text
     * @param options
     * @param indices
     */
    public void setProperty(String key, String text, Object options, int[] indices) {
        InvoiceField property = Validator.lookup(key);
        if (property == null) {
            notifyHandler("set", key, text, null, options, new ZugferdException("Property \"%p\" is not a ZUGFeRD property.", key, 1000), errorLevel, null);
            return;
        }
        // Properties under a known parent need explicit indices; top-level properties can be set
        // without them.
        if (indices != null || !Validator.hasKnownParent(property.getKey())) {
            try {
                // A copy is used so that the processor's changes to inputFormat and scheme do not
                // leak into the caller's options.
                Object actualSettings = ZugferdConverter.copyObject(options);
                text = resolveValue(property, null, text, actualSettings, ZugferdConverter.getCallable(actualSettings, "processor"), "set");
                String scheme = ZugferdConverter.getFieldSetting(property, actualSettings, scope, schemeKey);
                applyValue(property, text, scheme, indices);
            } catch (Exception e) {
                notifyHandler("set", property.getKey(), text, null, options, e, errorLevel, null);
            }
        } else {
            notifyHandler("set", property.getKey(), text, null, options, new ZugferdException("Method \"%v\" is not allowed for property \"%p\".", "set", property.getKey(), 1000), errorLevel, null);
        }
    }

    /**
     * Sets a value to an invoice property using a document selector as the
     * source value.
     * 
     * @param key
     * @param query
     * @param options
     * @param indices
     */
    public void setPropertyFromSelector(String key, String query, Object options, int[] indices) {
        InvoiceField property = Validator.lookup(key);
        if (property == null || ZugferdConverter.areAllBlank(query)) {
            notifyHandler("setFromSelector", key, null, query, options, new ZugferdException("Property \"%p\" is not a ZUGFeRD property.", key, 1000), errorLevel, null);
            return;
        }
        if (indices != null || !Validator.hasKnownParent(property.getKey())) {
            Element node = document.querySelector(query);
            if (node != null) {
                try {
                    Object actualSettings = ZugferdConverter.copyObject(options);
                    String value = resolveValue(property, node, null, actualSettings, ZugferdConverter.getCallable(actualSettings, "processor"), "setFromSelector");
                    String scheme = ZugferdConverter.getFieldSetting(property, actualSettings, scope, schemeKey);
                    applyValue(property, value, scheme, indices);
                } catch (Exception e) {
                    notifyHandler("set", property.getKey(), null, query, options, e, errorLevel, new int[] { 1 });
                }
            } else {
                notifyHandler("setFromSelector", property.getKey(), null, query, options, new ZugferdException("Could not find element with selector \"%v\" for property \"%p\".", query, property.getKey(), 5000), warningLevel, null);
            }
        } else {
            notifyHandler("setFromSelector", property.getKey(), null, query, options, new ZugferdException("Method \"%v\" is not allowed for property \"%p\".", "setFromSelector", property.getKey(), 1000), errorLevel, null);
        }
    }

    /**
     * Sets an invoice property from all elements that match a document
     * selector, one value per matched element.
     * 
     * @param key
     * @param query
     * @param options
     */
    public void setPropertyFromSelectorAll(String key, String query, Object options) {
        InvoiceField property = Validator.lookup(key);
        if (property == null || ZugferdConverter.areAllBlank(query)) {
            notifyHandler("setFromSelectorAll", key, null, query, options, new ZugferdException("Property \"%p\" is not a ZUGFeRD property.", key, 1000), errorLevel, null);
            return;
        }
        // Properties that are nested two levels deep are rejected here. Properties with one known
        // parent go through the per-segment selector method instead.
        if (!Validator.hasKnownGrandparent(property.getKey())) {
            if (!Validator.hasKnownParent(property.getKey())) {
                NodeList nodes = document.querySelectorAll(query);
                if (nodes.getLength() != 0) {
                    for (int i = 0; i < nodes.getLength(); i++) {
                        try {
                            Object actualSettings = ZugferdConverter.copyObject(options);
                            String value = resolveValue(property, nodes.item(i), null, actualSettings, ZugferdConverter.getCallable(actualSettings, "processor"), "setFromSelectorAll");
                            String scheme = ZugferdConverter.getFieldSetting(property, actualSettings, scope, schemeKey);
                            // The loop index becomes the property index, so the nth match fills
                            // the nth entry. A failure on one match is reported and the loop
                            // continues with the next match.
                            applyValue(property, value, scheme, i);
                        } catch (Exception e) {
                            notifyHandler("setFromSelectorAll", property.getKey(), null, query, options, e, errorLevel, new int[] { nodes.getLength() });
                        }
                    }
                } else {
                    notifyHandler("setFromSelectorAll", property.getKey(), null, query, options, new ZugferdException("Could not find element with selector \"%v\" for property \"%p\".", query, property.getKey(), 5000), warningLevel, null);
                }
            } else {
                setPropertyFromSelectors(property.getKey(), new String[] { query }, options);
            }
        } else {
            notifyHandler("setFromSelectorAll", property.getKey(), null, query, options, new ZugferdException("Method \"%v\" is not allowed for property \"%p\".", "setFromSelectorAll", property.getKey(), 1000), errorLevel, null);
        }
    }

    /**
     * Sets values to an invoice property using one document selector per
     * segment of the property path, each selector being matched within the
     * elements found by the previous one.
     * 
     * @param key
     * @param selectors
     * @param options
     */
    public void setPropertyFromSelectors(String key, String[] selectors, Object options) {
        InvoiceField property = Validator.lookup(key);
        if (property == null) {
            notifyHandler("setFromSelectorAll", key, null, selectors, options, new ZugferdException("Property \"%p\" is not a ZUGFeRD property.", key, 1000), errorLevel, null);
            return;
        }
        if (!Validator.hasKnownParent(key)) {
            notifyHandler("setFromSelectorAll", property.getKey(), null, selectors, options, new ZugferdException("Method \"%v\" is not allowed for property \"%p\".", "setFromSelectorAll", property.getKey(), 1000), warningLevel, null);
            return;
        }
        String[] paths = key.split("\\.");
        // At most one selector per path segment is allowed. Fewer selectors leave the trailing
        // segments to reuse the last match.
        if (selectors.length <= paths.length) {
            int[] matchCount = null;
            try {
                matchCount = applySelectors(property, paths, selectors, null, null, options, matchCount, 0);
            } catch (Exception e) {
                notifyHandler("setFromSelectorAll", property.getKey(), null, selectors, options, e, errorLevel, matchCount);
            }
            // An info notification is sent even after an error, reporting the counts collected so
            // far. If the exception came before the first return, those counts are null.
            notifyHandler("setFromSelectorAll", property.getKey(), null, selectors, options, null, infoLevel, matchCount);
        } else {
            notifyHandler("setFromSelectorAll", property.getKey(), null, selectors, options, new ZugferdException("The specified selector array \"%v\" exceeds the required number of selectors for the \"%p\" property.", Arrays.toString(selectors), property.getKey(), 1000), errorLevel, null);
        }
    }

    /**
     * Returns the elements created for an identifier. For child paths only
     * the elements whose parent element is active are returned, or all
     * elements if no parent element is active.
     * 
     * @param key
     * @param options
     * @return An {@code Object[]} with the elements.
     */
    public Object getValues(String key, Object options) {
        if (!Validator.isValidPath(key) || Validator.isNoteSegment(key)) {
            notifyHandler("get", key, null, null, options, new ZugferdException("The identifier \"%p\" is not valid.", key, 1000), errorLevel, null);
            return new Object[0];
        }
        ArrayList<ZugferdMultiElement> elements = null;
        if (!hasElements(key)) {
            return new Object[0];
        }
        if (Validator.isKnownChildPath(key)) {
            ArrayList<ZugferdMultiElement> allElements = elementsFor(key);
            // The number of parent elements, read through the first child's parent identifier.
            int length = elementsFor(identifierOf(allElements)).size();
            for (int i = 0; i < length; i++) {
                // Children are stored in equal-sized blocks in parent order, so parent i's block
                // starts at i times the block size. With 6 children and 3 parents, for example,
                // parent 2 starts at offset 4.
                int offset = elementOffset(allElements, length, i);
                if (allElements.get(offset).getParentElement().isActive()) {
                    if (elements == null) {
                        elements = new ArrayList<ZugferdMultiElement>();
                    }
                    for (int n = 0; n < elementsPerParent(allElements, length); n++) {
                        elements.add(allElements.get(offset + n));
                    }
                }
            }
            // When no parent is active, every child element is returned.
            if (elements == null) {
                elements = elementsFor(key);
            }
        } else {
            elements = elementsFor(key);
        }
        if (elements == null) {
            return new Object[0];
        } else {
            return elements.toArray();
        }
    }

    /**
     * Returns the child element of a property relative to its index. 
     * 
     * @param key
     * @param index
     * @return A {@link ZugferdMultiElement} object.
     */
    public Object getElement(String key, int index) {
        return getElementAt(key, index, null);
    }

    /**
     * Returns the child element of a property relative to its index,
     * creating missing elements up to that index. 
     * 
     * @param key
     * @param index
     * @param context
     * @return A {@link ZugferdMultiElement} object.
     */
    public Object getElementAt(String key, int index, Object context) {
        if (!Validator.isValidPath(key) || Validator.isNoteSegment(key)) {
            notifyHandler("get", key, null, index, context, new ZugferdException("The identifier \"%p\" is not valid.", key, 1000), errorLevel, null);
            return null;
        }
        int n = createElements(key, index);
        if (n > 0) {
            // The message format puts the count in place of "%s" and the key in place of "%d".
            notifyHandler("get", key, null, index, context, new ZugferdException(createdMessageFormat.replace("%s", n + "").replace("%d", key)), infoLevel, null);
        }
        ArrayList<ZugferdMultiElement> elements = elementsFor(key);
        if (Validator.isKnownChildPath(key)) {
            int length = elementsFor(identifierOf(elements)).size();
            for (int i = 0; i < length; i++) {
                int offset = elementOffset(elements, length, i);
                // Only the first parent that is active is used. The index is relative to that
                // parent's block and is not range-checked against the block size.
                int indexPlusOffset = offset + index;
                if (elements.get(indexPlusOffset).getParentElement().isActive()) {
                    return elements.get(indexPlusOffset);
                }
            }
            notifyHandler("get", key, null, index, context, new ZugferdException("The identifier \"%p\" is not valid.", key, 1000), errorLevel, null);
            return null;
        } else {
            return elements.get(index);
        }
    }

    /**
     * Returns the scripting scope containing the user settings and callback options.
     * 
     * @return The {@link #scope} object.
     */
    public Object getScope() {
        return scope;
    }

    /**
     * Sets the scripting scope containing the user settings and callback options.
     */
    public void setScope(Object scope) {
        this.scope = scope;
    }

    /**
     * Returns the store of this {@code PropertyBinder} instance.
     * 
     * @return The {@link #store} object.
     */
    public Invoice getStore() {
        return store;
    }

    /**
     * Returns the value resolved from the scripting scope for the given string.
     * 
     * @param context
     * @return The resolved string value.
     */
    public String evaluate(String context) {
        return ZugferdConverter.getPropertyValue(context, scope);
    }

    /**
     * Passes an error, warning or info to the error handler callback, if one
     * is available from the options or the scripting scope.
     * 
     * @param operation
     * @param key
     * @param value
     * @param context
     * @param options
     * @param exception
     * @param level
     * @param sources
     */
    public void notifyHandler(String operation, String key, String value, Object context, Object options, Exception exception, String level, int[] sources) {
        // The handler is called only when an error handler is configured in the options or scope
        // and a callable is found.
        if (ZugferdConverter.getErrorHandler(options, scope) != null) {
            Callable handler = ZugferdConverter.findCallable(options, scope, errorHandlerKey);
            if (handler != null) {
                JavaScriptContext jsContext = JavaScriptContext.getJavaScriptContext((Scriptable) handler);
                NativeObject nativeObject = new NativeObject();
                nativeObject.put(methodNameKey, nativeObject, operation);
                nativeObject.put(propertyNameKey, nativeObject, key);
                nativeObject.put(valueKey, nativeObject, value);
                nativeObject.put(selectorsKey, nativeObject, jsContext.wrapIntoObject(context));
                nativeObject.put(optionsKey, nativeObject, options);
                if (exception != null) {
                    nativeObject.put(messageKey, nativeObject, exception.getMessage());
                    // Info notifications carry the message but no errorType; exceptions that are
                    // not ZugferdExceptions report type 0.
                    if (!infoLevel.equals(level)) {
                        if (exception instanceof ZugferdException) {
                            nativeObject.put(errorTypeKey, nativeObject, ((ZugferdException) exception).getType());
                        } else {
                            nativeObject.put(errorTypeKey, nativeObject, 0);
                        }
                    }
                }
                nativeObject.put(levelKey, nativeObject, level);
                nativeObject.put(matchCountKey, nativeObject, jsContext.wrapIntoObject(sources));
                JavaScriptContext.call(handler, nativeObject);
            }
        }
    }

    /**
     * Applies a resolved value to the store. Date properties without a
     * scheme use the scheme "102".
     */
    public void applyValue(InvoiceField property, String value, String scheme, int... indices) throws ZugferdException {
        // An empty or blank scheme for a date falls back to "102", matching the default used while
        // resolving.
        if (property.getType() == InvoiceField.ValueType.DATE && ZugferdConverter.areAllBlank(scheme)) {
            scheme = "102";
        }
        property.apply(store, value, scheme, indices);
    }

    /**
     * The method resolves the property value using all of the options that were
     * available. 
     * 
     * @param property
     * @param element
     * @param value
     * @param actualSettings
     * @param processor
     * @param operation
     * @return the resolved value
     * @throws ZugferdException
     */
    private String resolveValue(InvoiceField property, Node element, String value, Object actualSettings, Callable processor, String operation) throws ZugferdException {
        if (element == null && value == null) {
            throw new ZugferdException("No value specified for \"%p\" property.", property.getKey(), 1000);
        }
        // Short path taken only when there are no options, no scope and the type is not a number.
        // It returns the mapped or raw value without delimiters or a processor. Dates fail on this
        // path because they need an inputFormat.
        if (element == null && value != null && actualSettings == null && scope == null && property.getType() != InvoiceField.ValueType.NUMBER) {
            if (property.getType() == InvoiceField.ValueType.DATE) {
                throw new ZugferdException("Unable to parse date \"%p\". Missing inputFormat.", value, 4000);
            }
            return mappedValues.containsKey(value) ? mappedValues.get(value) : value;
        } else if (element != null && value == null && actualSettings == null && scope == null && property.getType() != InvoiceField.ValueType.NUMBER) {
            value = layoutDataProvider.getContent(element, "text");
            if (property.getType() == InvoiceField.ValueType.DATE) {
                throw new ZugferdException("Unable to parse date \"%p\". Missing inputFormat.", value, 4000);
            }
            return mappedValues.containsKey(value) ? mappedValues.get(value) : value;
        }
        // Reads the element text only when options or a scope exist; otherwise this was already
        // handled by the branches above.
        if (element != null && value == null && (actualSettings != null || scope != null)) {
            value = layoutDataProvider.getContent(element, "text");
        }
        // Keeps the unprocessed text for warnings and for the processor's rawText, before any
        // cutting or splitting changes the value.
        String rawValue = value;
        String startDelimiter = ZugferdConverter.getFieldSetting(property, actualSettings, scope, startDelimiterKey);
        String endDelimiter = ZugferdConverter.getFieldSetting(property, actualSettings, scope, endDelimiterKey);
        String splitDelimiter = ZugferdConverter.getFieldSetting(property, actualSettings, scope, splitDelimiterKey);
        String splitIndex = ZugferdConverter.getFieldSetting(property, actualSettings, scope, splitIndexKey);
        String ignoreMapping = ZugferdConverter.getFieldSetting(property, actualSettings, scope, ignoreMappingKey);
        String processorFunction = ZugferdConverter.getFieldSetting(property, actualSettings, scope, processorKey);
        String inputFormat = ZugferdConverter.getFieldSetting(property, actualSettings, scope, inputFormatKey);
        String scheme = ZugferdConverter.getFieldSetting(property, actualSettings, scope, schemeKey);
        try {
            if (startDelimiter != null) {
                value = cutAtDelimiter(value, startDelimiter, true);
            }
            if (endDelimiter != null) {
                value = cutAtDelimiter(value, endDelimiter, false);
            }
        } catch (ZugferdException e) {
            notifyHandler(operation, property.getKey(), rawValue, null, actualSettings, e, warningLevel, null);
        }
        if (splitDelimiter != null) {
            if (splitIndex != null && !ZugferdConverter.areAllBlank(splitIndex)) {
                int index = -1;
                try {
                    // Accepts fractional indices and rounds them, so "1.6" selects part 2.
                    index = Math.round(Float.parseFloat(splitIndex));
                    value = splitValue(value, splitDelimiter, index);
                } catch (NumberFormatException nfe) {
                    throw new ZugferdException("Split index \"%v\" is not a number", splitIndex, 2000);
                }
            }
        } else if (splitIndex != null) {
            notifyHandler(operation, property.getKey(), rawValue, null, actualSettings, new ZugferdException("Missing splitDelimiter object for \"%p\"."), warningLevel, null);
        }
        // Mapping keys are matched against the trimmed value. The value must be non-null here,
        // otherwise trim throws.
        if (!JsToolkit.toTruthiness(ignoreMapping) && mappedValues.containsKey(value.trim())) {
            value = mappedValues.get(value.trim());
        }
        // Runs the processor only when a processor setting exists and the callable was found in
        // the options.
        if (processorFunction != null && processor != null) {
            NativeObject nativeObject = new NativeObject();
            nativeObject.put(rawTextKey, nativeObject, rawValue);
            nativeObject.put(textKey, nativeObject, value);
            nativeObject.put(propertyNameKey, nativeObject, property.getKey());
            nativeObject.put(inputFormatKey, nativeObject, inputFormat);
            nativeObject.put(schemeKey, nativeObject, scheme);
            if (element != null) {
                nativeObject.put(elementKey, nativeObject, element);
                nativeObject.put(contentBeforeKey, nativeObject, layoutDataProvider.getContent(element, "before"));
                nativeObject.put(contentAfterKey, nativeObject, layoutDataProvider.getContent(element, "after"));
                nativeObject.put(contentTextKey, nativeObject, layoutDataProvider.getContent(element, "text"));
                nativeObject.put(contentKey, nativeObject, layoutDataProvider.getContent(element, null));
            }
            Object jsResult = JavaScriptContext.call(processor, nativeObject);
            // A processor that returns undefined or null leaves the current value in place.
            if (jsResult != null && jsResult != Undefined.instance) {
                value = jsResult.toString();
            }
            // Copies any inputFormat and scheme that the processor wrote to its argument back into
            // the per-call settings copy. Callers read the scheme from that copy afterwards. The
            // cast requires actualSettings to be a NativeObject at this point.
            NativeObject nativeActualSettings = (NativeObject) actualSettings;
            inputFormat = ZugferdConverter.getScriptableString(nativeObject, inputFormatKey);
            scheme = ZugferdConverter.getScriptableString(nativeObject, schemeKey);
            nativeActualSettings.put(inputFormatKey, nativeActualSettings, inputFormat);
            nativeActualSettings.put(schemeKey, nativeActualSettings, scheme);
        }
        if (property.getType() == InvoiceField.ValueType.DATE) {
            if (!ZugferdConverter.areAllBlank(inputFormat)) {
                // Issue dates always use an ISO-like timestamp pattern regardless of the scheme;
                // other dates format by scheme, defaulting to "102".
                if (Validator.isIssueDateField(property.getKey())) {
                    value = ZugferdConverter.formatDate("yyyy-MM-dd'T'HH:mm:ss", value, inputFormat);
                } else {
                    if (ZugferdConverter.areAllBlank(scheme)) {
                        scheme = "102";
                    }
                    value = ZugferdConverter.formatDate(ZugferdConverter.toDateFormat(scheme), value, inputFormat);
                }
            } else {
                // Dates cannot be parsed without an inputFormat, so this throws instead of storing
                // unparsed text.
                throw new ZugferdException("Unable to parse date \"%p\". Missing inputFormat.", value, 2000);
            }
        }
        if (property.getType() == InvoiceField.ValueType.NUMBER) {
            if (ZugferdConverter.areAllBlank(inputFormat)) {
                // Without an inputFormat the decimal mark defaults to a comma, and only the first
                // character of inputFormat is used as the mark.
                inputFormat = ",";
            }
            char decimalMark = inputFormat.charAt(0);
            // Strips every character except digits and the decimal mark, then normalises the mark
            // to a dot. With mark ',' for example, "1.234,50 €" becomes "1234.50". A minus sign
            // before the first digit is kept. The backslash escapes the mark
            // inside the character class.
            boolean negative = value.matches("(?s)[^0-9]*-.*");
            value = (negative ? "-" : "") + value.replaceAll("[^0-9\\" + decimalMark + "]", "").replace(decimalMark, '.');
        }
        return value.trim();
    }

    /**
     * Cuts a text at a delimiter.
     * 
     * @param value
     * @param delimiter
     * @param doCutStart
     * @return The cut value.
     * @throws ZugferdException
     */
    private String cutAtDelimiter(String value, String delimiter, boolean doCutStart) throws ZugferdException {
        // The start cut uses the first occurrence of the delimiter and the end cut uses the last
        // one. For "x[a]y" with "[" and "]", for example, the result is "a".
        if (value.contains(delimiter)) {
            if (doCutStart) {
                value = value.substring(value.indexOf(delimiter) + delimiter.length());
            } else {
                value = value.substring(0, value.lastIndexOf(delimiter));
            }
        } else {
            throw new ZugferdException("Value \"%v\" could not be resolved with delimiter \"%p\".", value, delimiter, 2000);
        }
        return value;
    }

    /**
     * Splits the value string at a delimiter index. This implementation
     * supports delimiters with multiple characters.
     * 
     * @param value
     * @param delimiter
     * @param index
     * @return The split value.
     * @throws ZugferdException
     */
    private String splitValue(String value, String delimiter, int index) throws ZugferdException {
        if (ZugferdConverter.areAllBlank(delimiter)) {
            throw new ZugferdException("Could not split \"%v\" at \"%p\".", value, delimiter, 2000);
        }
        if (index < 0) {
            throw new ZugferdException("The specified index \"%p\" is lesser then 0.", Integer.toString(index), 2000);
        }
        int result = 0;
        int startIndex = -1;
        // Starts one delimiter-length before 0, so the first pass begins its search at offset 0.
        int endIndex = -delimiter.length();
        // Each pass moves past one delimiter. When the delimiter is missing at the requested
        // index, the remainder of the string becomes the part. For "a;b;c" with ";" and index 1,
        // for example, the result is "b". Asking for index 3 throws, and result counts the parts
        // seen so far.
        while (index > -1) {
            startIndex = endIndex + delimiter.length();
            endIndex = value.indexOf(delimiter, startIndex);
            if (endIndex < 0) {
                if (index == 0) {
                    endIndex = value.length();
                } else {
                    throw new ZugferdException("The specified index \"%v\" is greater then \"%p\".", Integer.toString(index), Integer.toString(result), 2000);
                }
            }
            index--;
            result++;
        }
        // Two adjacent delimiters give an empty part rather than an exception.
        if (startIndex == endIndex) {
            return "";
        } else {
            return value.substring(startIndex, endIndex);
        }
    }

    /**
     * Recursively matches the selectors level by level, creating the needed
     * elements, and applies the resolved values at the last level.
     * 
     * @param docField
     * @param paths
     * @param selectors
     * @param element
     * @param context
     * @param options
     * @param indices
     * @param level
     * @return The {@code indices} array with the match counts for each level.
     * @throws ZugferdException
     */
    private int[] applySelectors(InvoiceField docField, String[] paths, String[] selectors, Node element, ZugferdMultiElement context, Object options, int[] indices, int level) throws ZugferdException {
        if (level == paths.length) {
            Object actualSettings = ZugferdConverter.copyObject(options);
            String value = resolveValue(docField, element, null, actualSettings, ZugferdConverter.getCallable(actualSettings, "processor"), "setFromSelectorAll");
            String scheme = ZugferdConverter.getFieldSetting(docField, actualSettings, scope, schemeKey);
            applyValue(docField, value, scheme, context.getIndices());
            return indices;
        }
        String key = ZugferdConverter.substringUntil(docField.getKey(), paths[level]);
        if (level >= selectors.length) {
            // At the level where the selectors run out, the level counter is incremented only if
            // the counts array covers that level. Since the array is sized to the selector count,
            // this is true only when level < selectors.length.
            if (indices.length > level) {
                indices[level]++;
            }
            // Levels without a selector reuse the current DOM element. At least one element is
            // created for intermediate path segments so that the recursion has a context.
            if (level < paths.length - 1) {
                if (!hasElements(key)) {
                    int n = createElements(key, 0);
                    if (n > 0) {
                        notifyHandler("setFromSelectorAll", key, null, null, options, new ZugferdException(createdMessageFormat.replace("%s", n + "").replace("%d", key)), infoLevel, null);
                    }
                }
                // Selects the first child in this context's block, where the block size is
                // children per parent. With 6 children over 3 parents and context index 2, for
                // example, the child is at 6/3*2 = 4. The divisor must be non-zero, so the
                // context's identifier must already have elements.
                return applySelectors(docField, paths, selectors, element, elementsFor(key).get(elementsFor(key).size() / elementsFor(context.getIdentifier()).size() * context.getIndex()), options, indices, level + 1);
            } else {
                return applySelectors(docField, paths, selectors, element, context, options, indices, level + 1);
            }
        } else {
            NodeList nodes = null;
            boolean isDirect = false;
            String query = selectors[level].trim();
            // A leading ">" limits matches to direct children of the current element. Only the
            // first ">" is stripped.
            if (query.startsWith(">")) {
                query = query.substring(1).trim();
                isDirect = true;
            }
            if (context == null) {
                nodes = document.querySelectorAll(query);
                // A new count array is made at the top level, one slot per selector, and it is
                // returned as the match counts.
                indices = new int[selectors.length];
            } else {
                nodes = ((PSVIElementNSImplExt) element).querySelectorAll(query);
            }
            int count = 0;
            if (isDirect) {
                count = ZugferdConverter.countChildNodes(nodes, element);
            }
            if (isDirect && count > 0 || nodes.getLength() > 0) {
                // Creates elements when the identifier has none yet or has fewer than the number
                // of matches; createElements takes the highest index, hence the minus one.
                if (!hasElements(key) || ZugferdConverter.computeIndexDifference(elementsFor(key), (ArrayList<ZugferdMultiElement>) null) < (isDirect ? count : nodes.getLength())) {
                    int n = createElements(key, isDirect ? count - 1 : nodes.getLength() - 1);
                    if (n > 0) {
                        notifyHandler("setFromSelectorAll", key, null, query, options, new ZugferdException(createdMessageFormat.replace("%s", n + "").replace("%d", key)), infoLevel, null);
                    }
                }
                int index = 0;
                for (int i = 0; i < nodes.getLength(); i++) {
                    // Matches that are not direct children are skipped when ">" was given, so
                    // index counts only the kept matches.
                    if (!isDirect || nodes.item(i).getParentNode().isSameNode(element)) {
                        if (level < paths.length - 1) {
                            int x = index;
                            if (context != null) {
                                // Moves into the block of children that belongs to the current
                                // context element, then steps forward by the number of matches
                                // kept so far. With 4 children over 2 parents, context index 1 and
                                // the third match, for example, x = 4/2*1 + 2 = 4.
                                x = elementsFor(key).size() / elementsFor(context.getIdentifier()).size() * context.getIndex() + index;
                            }
                            indices[level]++;
                            applySelectors(docField, paths, selectors, nodes.item(i), elementsFor(key).get(x), options, indices, level + 1);
                        } else {
                            indices[level]++;
                            applySelectors(docField, paths, selectors, nodes.item(i), context, options, indices, level + 1);
                        }
                        index++;
                    }
                }
            } else {
                notifyHandler("setFromSelectorAll", key, null, query, options, new ZugferdException("Could not find element with selector \"%v\" for property \"%p\".", query, key), warningLevel, null);
            }
        }
        return indices;
    }

    /**
     * Creates and saves the elements of an identifier up to an index.
     * 
     * @param fieldIdentifier
     * @param upperThreshold
     * @return The number of elements created, or 1 if exactly one further
     * index was added.
     */
    private int createElements(String fieldIdentifier, int upperThreshold) {
        int createdElements = 0;
        // Top-level paths get indices 0 to upperThreshold on first creation. Child paths first get
        // one element per parent, then grow to upperThreshold inside each parent's block.
        if (Validator.isKnownPath(fieldIdentifier) || Validator.isKnownChildPath(fieldIdentifier)) {
            String segment = ZugferdConverter.getLastSegment(fieldIdentifier);
            ArrayList<ZugferdMultiElement> parentElements = null;
            if (Validator.isKnownChildPath(fieldIdentifier)) {
                parentElements = elementsFor(fieldIdentifier.substring(0, fieldIdentifier.lastIndexOf(".")));
                if (!hasElements(fieldIdentifier)) {
                    elementsByIdentifier.put(fieldIdentifier, new ArrayList<ZugferdMultiElement>());
                    for (int i = 0; i < parentElements.size(); i++) {
                        elementsFor(fieldIdentifier).add(new ZugferdMultiElement(this, segment, parentElements.get(i), 0));
                        createdElements++;
                    }
                }
            } else if (!hasElements(fieldIdentifier)) {
                elementsByIdentifier.put(fieldIdentifier, new ArrayList<ZugferdMultiElement>());
                for (int i = 0; i <= upperThreshold; i++) {
                    elementsFor(fieldIdentifier).add(new ZugferdMultiElement(this, segment, null, i));
                }
                return upperThreshold + 1;
            }
            ArrayList<ZugferdMultiElement> elements = elementsFor(fieldIdentifier);
            int currentThreshold = ZugferdConverter.computeIndexDifference(elements, parentElements);
            int i = currentThreshold + 1;
            if (i <= upperThreshold) {
                if (parentElements != null) {
                    for (; i <= upperThreshold; i++) {
                        int length = elements.size();
                        for (int k = 0; k < parentElements.size(); k++) {
                            ZugferdMultiElement element = new ZugferdMultiElement(this, segment, parentElements.get(k), i);
                            // Each parent owns a contiguous block of length / parentCount
                            // children. The insert position is the end of parent k's block,
                            // counting the k elements already inserted this round. With 2 parents
                            // and 4 children, for example, parent 0 inserts at 2 and parent 1 at
                            // 2*2+1 = 5.
                            elements.add(length / parentElements.size() * (parentElements.get(k).getIndex() + 1) + parentElements.get(k).getIndex(), element);
                            createdElements++;
                        }
                    }
                } else {
                    for (; i <= upperThreshold; i++) {
                        ZugferdMultiElement element = new ZugferdMultiElement(this, segment, null, i);
                        // A new top-level element also gets children for every child identifier
                        // already created under it, so that the block sizes stay equal.
                        createChildren(element);
                        elements.add(element);
                        createdElements++;
                    }
                }
                // When exactly one further index was added, 1 is returned even if several parents
                // each received a new child.
                if (currentThreshold + 1 == upperThreshold) {
                    return 1;
                }
                return createdElements;
            }
        }
        return createdElements;
    }

    /**
     * Creates the child elements of a new element recursively and saves them
     * to the lists of their identifiers.
     * 
     * @param parent
     */
    private void createChildren(ZugferdMultiElement parent) {
        for (String key : elementsByIdentifier.keySet()) {
            ArrayList<ZugferdMultiElement> parentElements = elementsFor(key);
            // Skips top-level lists and lists whose parent identifier is not the new element's
            // identifier. Entries are added while the key set is iterated, but only to existing
            // lists, so the map's structure does not change.
            if (parentElements.get(0).getParentElement() == null || !identifierOf(parentElements).equals(parent.getIdentifier())) {
                continue;
            }
            // Creates as many children as the existing parents already have, keeping every
            // parent's block the same length.
            int currentThreshold = ZugferdConverter.computeIndexDifference(parentElements, elementsFor(parent.getIdentifier()));
            for (int i = 0; i <= currentThreshold; i++) {
                ZugferdMultiElement element = new ZugferdMultiElement(this, ZugferdConverter.getLastSegment(key), parent, i);
                createChildren(element);
                elementsFor(key).add(element);
            }
        }
    }

    /**
     * Returns the multi element field at an identifier.
     * 
     * @param key
     * @return The multi element field at an identifier.
     */
    private ArrayList<ZugferdMultiElement> elementsFor(String key) {
        return elementsByIdentifier.get(key);
    }

    /**
     * Returns the number of elements per parent element.
     * 
     * @param children
     * @param countParents
     * @return Number of elements per parent element.
     */
    private int elementsPerParent(ArrayList<ZugferdMultiElement> children, int countParents) {
        if (children != null && countParents != 0) {
            return children.size() / countParents;
        } else {
            return 0;
        }
    }

    /**
     * Returns the offset for the children that belong to a parent
     * element.
     * 
     * @param children
     * @param countParents
     * @param index
     * @return The offset for the children that belong to a parent
     * element. The calculation which is performed looks like this:
     * {@code elementsPerParent(children, countParents) * index}.
     */
    private int elementOffset(ArrayList<ZugferdMultiElement> children, int countParents, int index) {
        return elementsPerParent(children, countParents) * index;
    }

    /**
     * Returns the identifier of the parent element of the first field. 
     * @param fields
     * @return The identifier of the parent element. 
     */
    private String identifierOf(ArrayList<ZugferdMultiElement> fields) {
        // The list must be non-empty and its first element must have a parent, otherwise this
        // throws.
        return fields.get(0).getParentElement().getIdentifier();
    }

    /**
     * Checks whether elements were created for an identifier.
     * @param key
     * @return A boolean indicating whether elements were created for the identifier.
     */
    private boolean hasElements(String key) {
        return elementsByIdentifier.containsKey(key);
    }

    /**
     * Creates the default scripting scope with empty option objects.
     */
    private static Scriptable createScope() {
        Scriptable scope = new NativeObject();
        scope.put(inputFormatKey, scope, new NativeObject());
        scope.put(schemeKey, scope, new NativeObject());
        scope.put(errorHandlerKey, scope, new NativeObject());
        scope.put(propertyValuesKey, scope, new NativeObject());
        // The errorHandler entry is put twice; the second put replaces the first with another
        // empty object.
        scope.put(errorHandlerKey, scope, new NativeObject());
        return scope;
    }

}
