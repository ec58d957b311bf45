/*
 * Renders a script or Java value as short console-style text. stringify calls appendValue, which
 * checks the value's type and hands it to a helper that writes into one shared StringBuilder.
 * Containers call appendValue again for each item with flatten off, so nested strings are quoted.
 * If the first pass overflows the stack, it retries with a set of visited objects, then with
 * expansion off, and finally falls back to String.valueOf. The expand flag decides whether
 * objects, collections, ranges and beans list their contents or print only a marker or size.
 */
package com.dallator.xml.core.bom.script;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.ES6Iterator;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.NativeFunction;
import com.dallator.mozilla.javascript.NativeJavaObject;
import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.mozilla.javascript.typedarrays.NativeArrayBuffer;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.AbstractPosition;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.xml.core.bom.JsCollectionUtils;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;

/**
 * Declared abstract and holds only static members, so it is used through stringify and never
 * instantiated here.
 */
public abstract class ObjectStringifier {

    private static final String EMPTY_ARRAY = "[]";

    private static final String ARRAY_OPEN = "[ ";

    private static final String ARRAY_CLOSE = " ]";

    private static final String EMPTY_OBJECT = "{}";

    private static final String OBJECT_OPEN = "{ ";

    private static final String OBJECT_CLOSE = " }";

    private static final String FUNCTION_OPEN = "function(";

    private static final String PAREN_CLOSE = ")";

    private static final String TAG_CLOSE = ">";

    private static final String TAG_OPEN = "<";

    private static final String SEPARATOR = ", ";

    private static final String CIRCULAR_MARKER = "(...)";

    /**
     * Text-node content longer than this many characters, after trimming, is cut to this length
     * and given a trailing "...".
     */
    private static final int MAX_TEXT_LENGTH = 36;

    /**
     * Twenty-six single letters that paramName cycles through to invent placeholder parameter
     * names for functions and getters that take arguments.
     */
    private static final String[] PARAM_NAMES = new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};

    /**
     * Each attempt swallows its Exception or StackOverflowError, so callers get some string back
     * instead of those failures.
     */
    public static String stringify(Object object) {
        try {
            StringBuilder builder = new StringBuilder();
            // First pass expands everything, leaves a top-level string unquoted and tracks no
            // visited objects, so a self-referencing structure recurses until the stack overflows.
            // An ordinary exception here skips both retries and goes straight to String.valueOf;
            // only a stack overflow leads to them.
            appendValue(object, builder, true, true, null);

            return builder.toString();
        } catch (Exception e) {
        } catch (StackOverflowError e) {
            try {
                StringBuilder builder = new StringBuilder();
                // Second pass passes an empty set, so an object already rendered prints
                // CIRCULAR_MARKER instead of recursing into it again.
                appendValue(object, builder, true, true, new HashSet<Object>());
                return builder.toString();
            } catch (Exception e2) {
            } catch (StackOverflowError e2) {
                try {
                    StringBuilder builder = new StringBuilder();
                    // Third pass turns expansion off, so objects, collections and ranges print
                    // only a marker or a size and recursion stays shallow.
                    appendValue(object, builder, false, true, null);
                    return builder.toString();
                } catch (Exception | StackOverflowError e3) {
                }
            }
        }
        return String.valueOf(object);
    }

    /**
     * Strings and numbers are handled before the visited-set check, so repeated primitive values
     * are never marked as circular. A null expanded set disables tracking.
     */
    private static void appendValue(Object object, final StringBuilder builder, boolean expand, boolean flatten, Set<Object> expanded) throws Exception {
        if (object == null) {
            builder.append("null");
        } else if (object == Undefined.instance) {
            builder.append("undefined");
        } else if (object instanceof String || (object instanceof Scriptable && "String".equals(((Scriptable) object).getClassName()))) {
            appendString(object.toString(), builder, flatten);
        } else if (object instanceof Number) {
            appendNumber((Number) object, builder);
        } else if (expanded != null && !expanded.add(object)) {
            builder.append(CIRCULAR_MARKER);
        } else if (object instanceof NativeObject) {
            appendNativeObject((NativeObject) object, builder, expand, expanded);
        } else if (object instanceof NativeArray) {
            // Arrays print their class word followed by appendCollection's output, for example
            // "Array(3) [ 1, 2, 3 ]".
            builder.append("Array");
            appendCollection((Collection<?>) object, builder, expand, expanded);
        } else if (object instanceof NativeFunction) {
            appendFunction((NativeFunction) object, builder);
        } else if (object instanceof NativeJavaObject) {
            appendJavaObject((NativeJavaObject) object, builder, expanded);
        } else if (object instanceof Range) {
            appendRange((Range) object, builder, expand, expanded);
        } else if (object instanceof Node) {
            appendNode((Node) object, builder);
        } else if (object instanceof AbstractPosition) {
            // Positions show only their class's simple name, never their contents.
            builder.append(object.getClass().getSimpleName());
        } else if (object instanceof Scriptable) {
            builder.append(((Scriptable)object).getClassName());
            // Errors print their name and message.
            if ("Error" == ((Scriptable) object).getClassName()) {
                // For an Error whose name is TypeError and whose message is oops, the output is
                // Error: TypeError: "oops".
                appendLabeled(builder, ((Scriptable) object).get("name", (Scriptable) object), ": ", "");
                appendLabeled(builder, ((Scriptable) object).get("message", (Scriptable) object), ": \"", "\"");
            } else if (!(object instanceof ES6Iterator) && JsCollectionUtils.isIterableOrArrayLike(object)) {
                // Other iterable or array-like script objects are turned into a list and printed
                // after their class name, for example "Set(2) [ 1, 2 ]".
                @SuppressWarnings("ConstantConditions") Collection<?> list = JsCollectionUtils.toList(object, Context.getCurrentContext(), (Scriptable) object, (Scriptable) object);
                appendCollection(list, builder, expand, expanded);
            } else if (object instanceof NativeArrayBuffer) {
                builder.append("ArrayBuffer(");
                builder.append(((NativeArrayBuffer) object).getLength());
                builder.append(PAREN_CLOSE);
            }
        } else {
            // Plain Java objects get structured output only when their class carries
            // ConsoleLoggable. Otherwise the script runtime's string conversion is used.
            ConsoleLoggable console = object.getClass().getAnnotation(ConsoleLoggable.class);
            if (console != null) {
                appendConsoleLoggable(object, console, builder, expand, expanded);
            } else {
                builder.append(ScriptRuntime.toString(object));
            }
        }
    }

    /**
     * Writes label, value and afterLabel only when a value is present and its string form is not
     * blank. Null, undefined, not-found, empty and whitespace-only values write nothing. For
     * example, message oops with label : " and afterLabel " gives : "oops".
     */
    private static void appendLabeled(Appendable builder, Object object, String label, String afterLabel) throws IOException {
        if (object == null || object == Undefined.instance || object == UniqueTag.NOT_FOUND) {
            return;
        }
        String value =  object + "";

        if (value.isEmpty() || value.trim().isEmpty()) {
            return;
        }

        if (!StringUtils.isEmpty(label)) {
            builder.append(label);
        }
        builder.append(value);
        if (!StringUtils.isEmpty(afterLabel)) {
            builder.append(afterLabel);
        }
    }

    /**
     * With flatten on, the string is written raw. Otherwise it is wrapped in double quotes with
     * inner double quotes backslash-escaped, so say "hi" becomes "say \"hi\"". Backslashes
     * themselves are left as they are.
     */
    private static void appendString(String string, StringBuilder builder, boolean flatten) throws Exception {
        if (flatten) {
            builder.append(string);
        } else {
            builder.append("\"");
            String result = string.replace("\"", "\\\"");
            builder.append(result);
            builder.append("\"");
        }
    }

    private static void appendNumber(Number object, StringBuilder builder) throws Exception {
        // Going through a double makes every Number type use script number formatting, so Integer
        // 3 prints as 3, not 3.0.
        builder.append(ScriptRuntime.toString(object.doubleValue()));
    }

    /**
     * Wrapped DOM nodes are rendered like other nodes. Other objects print a short class name or
     * their own toString text.
     */
    private static void appendJavaObject(NativeJavaObject object, StringBuilder builder, Set<Object> expanded) throws Exception {
        Object wrapped = object.unwrap();
        if (wrapped instanceof Node) { // DOM elements come as NativeJavaObjects
            appendNode(((Node) wrapped), builder);
        } else {
            String tostring = wrapped.toString();
            if (tostring == null) {
                // A null toString result prints as null.
                appendValue(null, builder, true, false, expanded);
                return;
            }
            // Text starting with the fully qualified class name, as the default Object.toString
            // does, is replaced by the simple name. When it contains Impl, the name is cut at its
            // first Impl, so NodeListImpl gives NodeList. Any other toString text is shown in
            // parentheses.
            if (tostring.startsWith(wrapped.getClass().getName())) {
                if (tostring.contains("Impl")) {
                    builder.append(wrapped.getClass().getSimpleName().substring(0, wrapped.getClass().getSimpleName().indexOf("Impl")));
                } else {
                    builder.append(wrapped.getClass().getSimpleName());
                }
            } else {
                builder.append("(");
                builder.append(wrapped.toString());
                builder.append(")");
            }
        }
    }

    /**
     * Numeric keys come first in ascending numeric order, then string keys alphabetically, because
     * both go through TreeMaps. For example {b: 1, 2: 3, a: 4} gives "{ 2: 3, a: 4, b: 1 }".
     * Values are fetched again with get, and numeric keys are truncated by intValue.
     */
    private static void appendNativeObject(NativeObject object, StringBuilder builder, boolean expand, Set<Object> expanded) throws Exception {
        if (!expand) {
            builder.append(CIRCULAR_MARKER);
            return;
        }
        if (object.entrySet().size() == 0) {
            builder.append(EMPTY_OBJECT);
        } else {
            Map<Integer, Object> indexed = new TreeMap<Integer, Object>();
            Map<String, Object> properties = new TreeMap<String, Object>();

            for (Map.Entry<Object, Object> entry : object.entrySet()) {
                if (entry.getKey() instanceof Number) {
                    indexed.put(((Number) entry.getKey()).intValue(), entry.getValue());
                } else {
                    properties.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }


            if (properties.size() == 0 && indexed.size() == 0) {
                builder.append(EMPTY_OBJECT);
            } else {

                builder.append(OBJECT_OPEN);
                for (Map.Entry<Integer, ?> integerEntry : indexed.entrySet()) {
                    builder.append(integerEntry.getKey());
                    builder.append(": ");
                    appendValue(object.get((int) integerEntry.getKey(), object), builder, expand, false, expanded);
                    builder.append(SEPARATOR);
                }
                for (Map.Entry<String, ?> stringEntry : properties.entrySet()) {
                    builder.append(stringEntry.getKey());
                    builder.append(": ");
                    appendValue(object.get(stringEntry.getKey(), object), builder, expand, false, expanded);
                    builder.append(SEPARATOR);
                }
                // Removes the ", " after the last entry. At least one entry was written here, so
                // the separator exists.
                builder.delete(builder.length() - 2, builder.length());
                builder.append(OBJECT_CLOSE);
            }
        }
    }

    /**
     * The size in parentheses is always written, even when not expanded: "(3)(...)" unexpanded,
     * "(3) [ 1, 2, 3 ]" expanded, "(0) []" when empty.
     */
    private static void appendCollection(Collection<?> collection, StringBuilder builder, boolean expand, Set<Object> expanded) throws Exception {
        builder.append("(");
        builder.append(collection.size());
        builder.append(PAREN_CLOSE);
        if (!expand) {
            builder.append(CIRCULAR_MARKER);
            return;
        }
        builder.append(" ");
        if (collection.size() == 0) {
            builder.append(EMPTY_ARRAY);
        } else {
            builder.append(ARRAY_OPEN);
            for (Object item : collection) {
                appendValue(item, builder, expand, false, expanded);
                builder.append(SEPARATOR);
            }
            builder.delete(builder.length() - 2, builder.length());
            builder.append(ARRAY_CLOSE);
        }
    }

    /**
     * Shows only the function's arity with generated names, so length 2 gives "function(a, b)".
     * Real parameter names and the body are never printed.
     */
    private static void appendFunction(NativeFunction object, StringBuilder builder) throws Exception {
        int len = object.getLength();
        builder.append(FUNCTION_OPEN);
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                builder.append(paramName(i));
                builder.append(SEPARATOR);
            }
            builder.delete(builder.length() - 2, builder.length());
        }
        builder.append(PAREN_CLOSE);
    }

    /**
     * Elements print as an opening tag, such as <div id="main">, with the id only for HTML
     * elements that have a non-empty one. Other nodes print their node name, and text nodes add
     * their quoted, trimmed content, such as #text("hello").
     */
    private static void appendNode(Node node, StringBuilder builder) throws Exception {
        if (node instanceof Element) {
            Element element = ((Element) node);
            builder.append(TAG_OPEN); // Opening tag.
            builder.append(element.getNodeName());
          if (node instanceof HTMLElement) {
            String id = ((HTMLElement) node).getId();
            if (StringUtils.isNotEmpty(id)) {
              builder.append(" id=\"");
              builder.append(id);
              builder.append("\"");
            }
          }
          builder.append(TAG_CLOSE);
        } else {
            builder.append(node.getNodeName());
            if (node instanceof Text) {
                String text = node.getTextContent();
                if (text != null) {
                    text = text.trim();
                    if (text.length() > MAX_TEXT_LENGTH) {
                        // Cuts at 36 characters, trims again so no space is left before the dots,
                        // then adds "...", so shown content is at most 39 characters.
                        text = text.substring(0, MAX_TEXT_LENGTH).trim() + "...";
                    }
                    builder.append("(");
                    appendString(text, builder, false);
                    builder.append(")");
                }
            }
        }
    }

    private static void appendRange(Range range, StringBuilder builder, boolean expand, Set<Object> expanded) throws Exception {
        if (!expand) {
            builder.append(CIRCULAR_MARKER);
        } else {
            // Lists the range's getters but passes expand as false, so nested objects among its
            // properties print only markers or sizes.
            appendBeanProperties(range, builder, false, expanded);
        }
    }

    /**
     * A class with public item(int) and getLength() is treated as a list and printed as "[ x, y ]"
     * with strings unquoted, because flatten is true. getLength must return an int value for the
     * cast to work. Without those methods, bean properties are listed, and nested values expand
     * only when flattenOutput is false.
     */
    private static void appendConsoleLoggable(Object object, ConsoleLoggable console, StringBuilder builder, boolean expand, Set<Object> expanded) throws Exception {
        try {
            Method item = object.getClass().getMethod("item", int.class);
            Method length = object.getClass().getMethod("getLength");
            int myLength = (int) length.invoke(object);

            builder.append(ARRAY_OPEN); // Opening tag.
            for (int i = 0; i < myLength; i++) {
                appendValue(item.invoke(object, i), builder, expand, true, expanded);
                builder.append(SEPARATOR);
            }
            builder.delete(builder.length() - 2, builder.length());
            builder.append(ARRAY_CLOSE);
        } catch (NoSuchMethodException e) {
            if (!expand) {
                builder.append(CIRCULAR_MARKER);
            } else {
                appendBeanProperties(object, builder, !console.flattenOutput(), expanded);
            }
        }
    }

    /**
     * Keeps methods whose modifiers are exactly PUBLIC and whose names start with get, unless they
     * carry HideFromJs. Static, final or synchronized getters are therefore skipped, including the
     * inherited getClass, which is public final.
     */
    private static void appendBeanProperties(Object object, StringBuilder builder, boolean expand, Set<Object> expanded) throws Exception {
        List<Method> properties = new LinkedList<Method>();
        for (Method method : object.getClass().getMethods()) {
            if (method.getModifiers() == Modifier.PUBLIC && method.getName().startsWith("get") && method.getAnnotation(HideFromJs.class) == null) {
                properties.add(method);
            }
        }
        if (properties.size() == 0) {
            builder.append(EMPTY_OBJECT);
            return;
        }
        Map<String, Method> methods = new TreeMap<String, Method>();
        for (Method prop : properties) {
            if (prop.getParameterTypes().length == 0) {
                // A getter without parameters becomes a property name by dropping get and
                // lowercasing the next letter, so getStartOffset becomes startOffset. Getters with
                // parameters keep their full name.
                methods.put(prop.getName().substring(3, 4).toLowerCase() + prop.getName().substring(4), prop);
            } else {
                methods.put(prop.getName(), prop);
            }
        }
        builder.append(OBJECT_OPEN);
        for (String propName : methods.keySet()) {
            builder.append(propName);
            builder.append(": ");
            Method property = methods.get(propName);
            if (property.getParameterTypes().length == 0) {
                try {
                    // If the getter throws, the property name stays in the output with an empty
                    // value.
                    appendValue(property.invoke(object), builder, expand, false, expanded);
                } catch (Exception ex) {
                }
            } else {
                builder.append(FUNCTION_OPEN);
                try {
                    for (int i = 0; i < property.getParameterTypes().length; i++) {
                        builder.append(paramName(i));
                        builder.append(SEPARATOR);
                    }
                } catch (Exception ex) {
                }
                // Drops the ", " after the last placeholder name. Only getters with at least one
                // parameter reach this branch, so one was written.
                builder.delete(builder.length() - 2, builder.length());
                builder.append(PAREN_CLOSE);
            }
            builder.append(SEPARATOR);
        }
        builder.delete(builder.length() - 2, builder.length());
        builder.append(OBJECT_CLOSE);
    }

    /**
     * Cycles through the letters and adds the round number after the first 26: 0 gives a, 25 gives
     * z, 26 gives a1, 27 gives b1, 52 gives a2.
     */
    private static String paramName(int i) {
        String name = PARAM_NAMES[i % PARAM_NAMES.length];
        if (i >= PARAM_NAMES.length) {
            name += i / PARAM_NAMES.length;
        }
        return name;
    }
}
