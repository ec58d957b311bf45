/*
 * Renders Java objects and polyglot JavaScript values as short, console-style text. stringify
 * starts at depth 0, and appendValue sends each value by type to a renderer. Containers call
 * appendValue again for their children with depth + 1 and themselves as parent. The depth limits
 * how far nesting expands, and the parent lets a child that is its own container print "(this)".
 * Host objects with no dedicated renderer are converted to JavaScript through the ObjectBridge,
 * and their members are listed. If rendering throws or overflows the stack, the result falls back
 * to String.valueOf of the whole object.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.css.dom2.SourceLocated;
import com.dallator.graalvm.polyglot.PolyglotException;
import com.dallator.graalvm.polyglot.Value;
import com.dallator.xml.core.javascript.ScriptContext;
import com.dallator.util.NumberFormatter;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.DomObject;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.xml.core.bom.script.ConsoleLoggable;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.objects.util.JsUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;

/**
 * Holds only the bridge; each stringify call builds its own StringBuilder, so calls share no
 * rendering state.
 */
public class ObjectStringifier {

  private static final String NULL_LITERAL = "null";
  private static final String QUOTE = "\"";
  private static final String EMPTY_ARRAY = "[]";
  private static final String ARRAY_OPEN = "[ ";
  private static final String ARRAY_CLOSE = " ]";
  private static final String EMPTY_OBJECT = "{}";
  private static final String OBJECT_OPEN = "{ ";
  private static final String OBJECT_CLOSE = " }";
  private static final String ANGLE_OPEN = "<";
  private static final String ANGLE_CLOSE = ">";
  private static final String PAREN_OPEN = "(";
  private static final String PAREN_CLOSE = ")";
  private static final String EMPTY_TEXT = "";
  private static final String EMPTY_PADDING = "";
  private static final String SEPARATOR = ", ";
  private static final String SPACE = " ";
  private static final String ELLIPSIS = "...";
  private static final String OBJECT_ELLIPSIS = "{...}";
  private static final String ARRAY_ELLIPSIS = "[...]";
  private static final String KEY_SEPARATOR = ": ";
  private static final String ENTRY_ARROW = " => ";
  private static final String ID_ATTRIBUTE = "id";
  private static final String CLASS_ATTRIBUTE = "class";
  private static final String THIS_MARKER = "(this)";

  /**
   * Text node content that is longer than this after whitespace collapsing is cut to this many
   * characters, trimmed and given "...".
   */
  private static final int MAX_TEXT_LENGTH = 36;
  /**
   * Objects, sets, maps, ranges and console-loggable objects expand their contents only below this
   * depth; with the top level at depth 0, levels 0, 1 and 2 expand.
   */
  private static final int MAX_DEPTH = 3;
  /**
   * Indexed collections list their items only at depth 0; a nested array shows just its header,
   * such as Array(4).
   */
  private static final int SHALLOW_DEPTH = 1;
  /**
   * Quote characters in the order appendQuoted tries them.
   */
  private static final String[] QUOTE_CHARS = {QUOTE, "'", "`"};
  private static final String ARRAY_NAME = "Array";
  private static final String SET_NAME = "Set";
  private static final String MAP_NAME = "Map";
  private static final String WINDOW_NAME = "Window";
  private static final String PROTO_KEY = "__proto__";
  private static final String NAME_KEY = "name";
  private static final String CONSTRUCTOR_KEY = "constructor";
  private static final String BYTE_LENGTH_KEY = "byteLength";
  private static final String RO_WINDOW_KEY = "roWindow";
  private static final String WINDOW_TAG = "[object Window]";
  private static final String ABOUT_BLANK_URL = "about:blank";

  /**
   * Converts host objects to JavaScript and back, resolves class names and supplies the current
   * window when none is given.
   */
  private final ObjectBridge context;

  public ObjectStringifier(ObjectBridge context) {
    this.context = context;
  }

  public String stringify(Object object) {
    try {
      StringBuilder sb = new StringBuilder();
      appendValue(object, sb, null, 0, null);
      return sb.toString();
    } catch (StackOverflowError | Exception e) {
      try {
        return String.valueOf(object);
      } catch (PolyglotException ex) {
        return OBJECT_ELLIPSIS;
      }
    }
  }

  /**
   * The checks run in order and the first match wins, so an object that is both a Node and a
   * DomObject renders as a node; parent is the container being rendered and type is an optional
   * name hint from appendJsValue.
   */
  private void appendValue(Object object, StringBuilder sb, Object parent, int depth, String type) throws Exception {
    if (object == null) {
      sb.append(NULL_LITERAL);
    } else if (object instanceof String) {
      // Strings are quoted only when nested: a top-level abc prints as abc, but inside an array it
      // prints as "abc".
      appendString(object.toString(), sb, depth);
    } else if (object instanceof Number) {
      // Every number is converted to double first, so integers and floats share one formatting
      // path.
      appendNumber((Number) object, sb);
    } else if (object instanceof Boolean) {
      appendBoolean((Boolean) object, sb);
    } else if (object instanceof Window) {
      appendWindow((Window) object, sb, depth, parent);
    } else if (object instanceof Range) {
      appendRange((Range) object, sb, depth, parent);
    } else if (object instanceof Node) {
      appendNode((Node) object, sb, depth);
    } else if (object instanceof DomObject) {
      // DomObjects that are not Nodes print only their type name, with no members.
      sb.append(typeName(object.getClass()));
    } else if (object instanceof CSSStyleDeclaration) {
      appendCssStyleDeclaration((CSSStyleDeclaration) object, sb, depth, parent);
    } else if (object instanceof CSSRule) {
      appendCssRule((CSSRule) object, sb, depth, parent);
    } else if (object instanceof CSSStyleSheet) {
      appendCssStyleSheet((CSSStyleSheet) object, sb, depth, parent);
    } else if (object.getClass().isAnnotationPresent(ConsoleLoggable.class)) {
      // The annotation is checked before the Value branch, so an annotated class is always
      // rendered through appendConsoleLoggable.
      appendConsoleLoggable(object, object.getClass().getAnnotation(ConsoleLoggable.class), sb, depth, parent);
    } else if (object instanceof Value) {
      appendJsValue((Value) object, sb, depth, parent);
    } else if (object instanceof Class) {
      appendObjectWithName(object, sb, depth, parent, typeName((Class) object));
    } else {
      appendObjectWithName(object, sb, depth, parent, type);
    }
  }

  private void appendString(String value, StringBuilder sb, int depth) throws Exception {
    if (depth > 0) {
      appendQuoted(sb, value);
    } else {
      sb.append(value);
    }
  }

  private void appendNumber(Number value, StringBuilder sb) {
    sb.append(NumberFormatter.formatDouble(value.doubleValue()));
  }

  private void appendBoolean(Boolean value, StringBuilder sb) {
    sb.append(value ? "true" : "false");
  }

  /**
   * A top-level element prints as a tag, such as <div id="a" class="b" title="c">, followed by its
   * source position; a nested element uses NodeUtils' location form instead; any other node prints
   * its node name plus its text or value.
   */
  private void appendNode(Node node, StringBuilder sb, int depth) throws Exception {
    if (node instanceof Element) {
      Element elem = (Element) node;
      if (depth > 0) {
        NodeUtils.appendLocation(elem, sb);
        appendSourceLocation(node, sb);
      } else {
        sb.append(ANGLE_OPEN);
        sb.append(elem.getNodeName());
        // Attributes are listed only for HTMLElement; other elements print as just <name>.
        if (node instanceof HTMLElement) {
          String id = ((HTMLElement) node).getId();
          if (TextUtils.isNotEmpty(id)) {
            appendAttribute(sb, ID_ATTRIBUTE, id);
          }
          String className = ((HTMLElement) node).getClassName();
          if (TextUtils.isNotEmpty(className)) {
            appendAttribute(sb, CLASS_ATTRIBUTE, className);
          }
          NamedNodeMap attributes = ((HTMLElement) node).getAttributes();
          int attrCount = attributes.getLength();
          if (attrCount > 0) {
            for (int i = 0; i < attrCount; i++) {
              Node element = attributes.item(i);
              String attrName = element.getNodeName();
              // id and class were already written first, so they are skipped here to avoid writing
              // them twice.
              if (ID_ATTRIBUTE.equals(attrName) || CLASS_ATTRIBUTE.equals(attrName)) {
                continue;
              }
              appendAttribute(sb, attrName, element.getNodeValue());
            }
          }
        }
        sb.append(ANGLE_CLOSE);
        appendSourceLocation(node, sb);
      }
    } else {
      sb.append(node.getNodeName());
      if (node instanceof Text) {
        String nodeValue = node.getTextContent();
        if (nodeValue != null) {
          // A 50-character text becomes its first 36 characters, trimmed, plus "...", and is then
          // quoted.
          nodeValue = TextUtils.collapseSpaces(nodeValue);
          if (nodeValue.length() > MAX_TEXT_LENGTH) {
            nodeValue = nodeValue.substring(0, MAX_TEXT_LENGTH).trim() + ELLIPSIS;
          }
          sb.append(SPACE);
          appendQuoted(sb, nodeValue);
        }
      } else if (node instanceof Attr) {
        String nodeValue = node.getNodeValue();
        if (nodeValue != null) {
          // An attribute node prints as name="value"; a null value prints the name alone.
          sb.append("=");
          appendQuoted(sb, nodeValue);
        }
      }
    }
  }

  private void appendSourceLocation(Node node, StringBuilder sb) {
    if (node instanceof SourceLocated && ((SourceLocated) node).getSourceLocationStartLine() > 1) {
      sb.append(PAREN_OPEN);
      sb.append(((SourceLocated) node).getSourceLocationStartLine());
      if (((SourceLocated) node).getSourceLocationStartColumn() > 1) {
        sb.append(",");
        sb.append(((SourceLocated) node).getSourceLocationStartColumn());
      }
      sb.append(PAREN_CLOSE);
    }
  }

  /**
   * A Range prints "Range" and, below MAX_DEPTH, the members visible through its JavaScript proxy.
   */
  private void appendRange(Range range, StringBuilder sb, int depth, Object parent) throws Exception {
    sb.append(Range.class.getSimpleName());
    if (depth >= MAX_DEPTH) {
      return;
    }
    appendProxyMembers(range, sb, depth, parent);
  }

  private void appendObjectWithName(Object object, StringBuilder sb, int depth, Object parent, String type) throws Exception {
    // An object that is its direct container prints "(this)" instead of recursing.
    if (isSameReference(object, parent)) {
      sb.append(THIS_MARKER);
      return;
    }
    if (object instanceof Class) {
      sb.append(type);
    } else if (object.getClass().isArray()) {
      Object[] array = (Object[]) object;
      // Adapts the Java array to the long-indexed item function that appendIndexed expects.
      @SuppressWarnings("unchecked") Function<Long, Object> itemFunc = index -> array[(int) (long) index];
      appendIndexed(object, sb, depth, parent, array.length, itemFunc, null);
    } else if (hasItemAndLength(object)) {
      // hasItemAndLength has already checked that getLength returns a primitive int, so the boxed
      // result can be cast to Integer.
      final long length = Long.valueOf(((Integer) object.getClass().getMethod("getLength").invoke(object)).intValue());
      final Method itemMethod = object.getClass().getMethod("item", int.class);
      appendIndexed(object, sb, depth, parent, length, index -> {
        try {
          return itemMethod.invoke(object, (int) (long) index);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
          // A reflective failure on one item makes that item print as null instead of aborting the
          // list.
          return null;
        }
      }, typeName(object.getClass()));
    } else {
      // A caller's type hint wins over the resolved class name; if neither exists, only the
      // members are printed.
      if (type != null) {
        sb.append(type);
      } else {
        final String className = typeName(object.getClass());
        if (className != null) {
          sb.append(className);
        }
      }
      appendProxyMembers(object, sb, depth, parent);
    }
  }

  /**
   * With length 3 and no type, depth 0 gives "Array(3) [ a, b, c ]" and depth 1 gives "Array(3)";
   * length 0 gives "[]", prefixed by the type when one is given; a null arrayFunc gives "[...]"
   * after the header.
   */
  private void appendIndexed(Object object, StringBuilder sb, int depth, Object parent, long length, Function<Long, Object> arrayFunc, String type) throws Exception {
    if (isSameReference(object, parent)) {
      sb.append(THIS_MARKER);
      return;
    }
    if (type != null) {
      sb.append(type);
    }
    if (length <= 0) {
      sb.append(EMPTY_ARRAY);
      return;
    } else {
      if (type == null) {
        sb.append(ARRAY_NAME);
      }
      sb.append(PAREN_OPEN).append(length).append(PAREN_CLOSE);
    }
    if (depth >= SHALLOW_DEPTH) {
      return;
    }
    sb.append(SPACE);
    if (arrayFunc == null) {
      sb.append(ARRAY_ELLIPSIS);
      return;
    }
    try {
      // Items are built in a separate builder, so a failure partway through appends only "[...]"
      // and no partial item list.
      StringBuilder strings = new StringBuilder((int) length * 16);
      strings.append(ARRAY_OPEN);
      for (int i = 0; i < length; i++) {
        if (i > 0) {
          strings.append(SEPARATOR);
        }
        // Each item is rendered one level deeper with this collection as parent; a Java Object[]
        // holding itself prints "Array(1) [ (this) ]".
        appendValue(arrayFunc.apply((long) i), strings, object, depth + 1, null);
      }
      strings.append(ARRAY_CLOSE);
      sb.append(strings);
    } catch (Exception e) {
      e.printStackTrace();
      sb.append(ARRAY_ELLIPSIS);
    }
  }

  private void appendArrayValue(Value object, StringBuilder sb, int depth, Object parent) throws Exception {
    // Only values whose prototype constructor is named Array have their elements read; other
    // array-like values show their class name, length and "[...]".
    if (isArrayValue(object)) {
      appendIndexed(object, sb, depth, parent, object.getArraySize(), object::getArrayElement, null);
    } else {
      appendIndexed(object, sb, depth, parent, object.getArraySize(), null, jsClassName(object));
    }
  }

  /**
   * Output has the form "Foo { a: 1, b: "x" }", with keys unquoted and values nested one level
   * deeper.
   */
  private void appendJsObject(Value object, StringBuilder sb, int depth, Object parent) throws Exception {
    if (isSameReference(object, parent)) {
      sb.append(THIS_MARKER);
      return;
    }
    // For a literal {} the prototype's prototype is null, so no "Object " prefix is printed; an
    // instance of class Foo gets the prefix "Foo ".
    if (!hasNullPrototype(object)) {
      String constructorName = null;
      try {
        if (object.hasMember(CONSTRUCTOR_KEY)) {
          Value constructor = object.getMember(CONSTRUCTOR_KEY);
          if (constructor.hasMember(NAME_KEY)) {
            constructorName = constructor.getMember(NAME_KEY).toString();
          }
        }
      } catch (Exception e) {
        // ignored
      }
      if (constructorName != null) {
        sb.append(constructorName);
        // A named object at MAX_DEPTH shows only its name, while an unnamed one reaches the
        // "{...}" below.
        if (depth >= MAX_DEPTH) {
          return;
        }
        sb.append(SPACE);
      }
    }
    // An object with no members prints "{}" even at MAX_DEPTH, because this check comes before the
    // depth check.
    if (object.getMemberKeys().size() == 0) {
      sb.append(EMPTY_OBJECT);
      return;
    }
    if (depth >= MAX_DEPTH) {
      sb.append(OBJECT_ELLIPSIS);
      return;
    }
    sb.append(OBJECT_OPEN);
    int i = 0;
    for (String key : object.getMemberKeys()) {
      if (i++ > 0) {
        sb.append(SEPARATOR);
      }
      sb.append(key);
      sb.append(KEY_SEPARATOR);
      appendValue(object.getMember(key), sb, object, depth + 1, null);
    }
    sb.append(OBJECT_CLOSE);
  }

  /**
   * A top-level rule prints its full CSS text quoted; a nested one keeps only the text before the
   * first brace, so "p { color: red }" becomes CSSRule "p".
   */
  private void appendCssRule(CSSRule cssRule, StringBuilder sb, int depth, Object parent) throws Exception {
    sb.append(CSSRule.class.getSimpleName());
    String text = cssRule.getCssText();
    if (TextUtils.isEmpty(text)) {
      return;
    }
    if (depth > 0) {
      int brace = text.indexOf("{");
      if (brace > -1) {
        text = text.substring(0, brace).trim();
      }
    }
    if (TextUtils.isEmpty(text)) {
      return;
    }
    sb.append(SPACE).append(EMPTY_TEXT);
    appendQuoted(sb, text);
    sb.append(EMPTY_PADDING);
  }

  /**
   * Always prints CSSStyleDeclaration(n); only at depth 0 does it also list "property: value"
   * pairs.
   */
  private void appendCssStyleDeclaration(CSSStyleDeclaration styleDeclaration, StringBuilder sb, int depth, Object parent) throws Exception {
    sb.append(CSSStyleDeclaration.class.getSimpleName());
    sb.append(PAREN_OPEN);
    sb.append(styleDeclaration.getLength());
    sb.append(PAREN_CLOSE);
    if (depth > 0) {
      return;
    }
    sb.append(SPACE);
    sb.append(OBJECT_OPEN);
    // Property names are gathered first and values are read in a second pass; null names and
    // properties whose lookup throws are skipped.
    String[] properties = new String[styleDeclaration.getLength()];
    for (int i = 0; i < styleDeclaration.getLength(); i++) {
      properties[i] = styleDeclaration.item(i);
    }
    for (int i = 0; i < properties.length; i++) {
      try {
        final String property = properties[i];
        if (property != null) {
          if (i > 0) {
            sb.append(SEPARATOR);
          }
          sb.append(property).append(KEY_SEPARATOR);
          sb.append(styleDeclaration.getPropertyValue(property));
        }
      } catch (Exception e) {
        // ignored
      }
    }
    sb.append(OBJECT_CLOSE);
  }

  private void appendCssStyleSheet(CSSStyleSheet styleSheet, StringBuilder sb, int depth, Object parent) throws Exception {
    sb.append(CSSStyleSheet.class.getSimpleName());
    if (depth == 0) {
      sb.append(SPACE).append(OBJECT_OPEN);
      // The rule list is passed depth 0, so it expands as if it were top level instead of being
      // cut off as a nested collection.
      appendValue(styleSheet.getCssRules(), sb, styleSheet, 0, null);
      sb.append(OBJECT_CLOSE);
    }
  }

  /**
   * Lists the members of the object's JavaScript proxy, leaving out __proto__ and an executable
   * toString; each member is rendered one level deeper with the Java object as parent, and a proxy
   * without members gives "{...}".
   */
  private void appendProxyMembers(Object object, StringBuilder sb, int depth, Object parent) throws Exception {
    sb.append(SPACE);
    Value proxy = Value.asValue(context.toJs(object));
    if (!proxy.hasMembers()) {
      sb.append(OBJECT_ELLIPSIS);
      return;
    }
    sb.append(OBJECT_OPEN);
    boolean first = true;
    for (String key : proxy.getMemberKeys()) {
      if (PROTO_KEY.equals(key)) {
        continue;
      }
      Value member = proxy.getMember(key);
      if ("toString".equals(key) && member != null && member.canExecute()) {
        continue;
      }
      if (!first) {
        sb.append(SEPARATOR);
      }
      first = false;
      sb.append(key);
      sb.append(KEY_SEPARATOR);
      appendValue(member, sb, object, depth + 1, null);
    }
    sb.append(OBJECT_CLOSE);
  }

  private void appendByteBuffer(Value object, StringBuilder sb, int depth, Object parent) throws Exception {
    // Prints, for example, "ArrayBuffer { byteLength: 8 }", using the resolved class name and the
    // buffer size.
    sb.append(jsClassName(object)).append(SPACE).append(OBJECT_OPEN).append(BYTE_LENGTH_KEY).append(KEY_SEPARATOR).append(object.getBufferSize()).append(OBJECT_CLOSE);
  }

  private void appendWindow(Window object, StringBuilder sb, int depth, Object parent) throws Exception {
    // Prints "Window " followed by the window's location href.
    sb.append(WINDOW_NAME).append(SPACE).append(EMPTY_TEXT).append(locationHref(object)).append(EMPTY_TEXT);
  }

  /**
   * Primitives come first, then window proxies, arrays, maps, sets, plain objects and buffers;
   * maps and sets are tested before plain objects because they also have members.
   */
  private void appendJsValue(Value object, StringBuilder sb, int depth, Object parent) throws Exception {
    if (object.isString()) {
      appendString(object.toString(), sb, depth);
    } else if (object.isNumber()) {
      appendNumber(object.asDouble(), sb);
    } else if (object.isBoolean()) {
      appendBoolean(object.asBoolean(), sb);
    } else if (isWindowProxy(object)) {
      appendWindow((Window) null, sb, depth, parent);
    } else if (isArrayLike(object)) {
      appendArrayValue(object, sb, depth, parent);
    } else if (isMapLike(object)) {
      appendJsMap(object, sb, depth, parent);
    } else if (isSetLike(object)) {
      appendJsSet(object, sb, depth, parent);
    } else if (isPlainObject(object)) {
      appendJsObject(object, sb, depth, parent);
    } else if (isBufferLike(object)) {
      appendByteBuffer(object, sb, depth, parent);
    } else {
      Object javaObject = null;
      if (object.isProxyObject()) {
        // Values that the structural checks skipped as proxy objects are converted back to Java
        // objects here.
        javaObject = context.fromJs(object, Object.class, false, true);
      }
      if (ScriptContext.POLYGLOT_WRAPPER.isInstance(javaObject) && object.canExecute()) {
        // A polyglot wrapper that can be executed is shown as a native function.
        sb.append("function () { [native code] }");
      } else if (javaObject != null) {
        // The unwrapped Java object is rendered at the same depth, with the JavaScript-side class
        // name as its type hint.
        appendValue(javaObject, sb, parent, depth, resolveClassName(object, javaObject.getClass()));
      } else if (object.canExecute()) {
        String value = object.toString();
        // When the source text contains this wrapper name, the text shown comes from the
        // function's own toString member instead; if that call fails, the original text is kept.
        if (object.hasMembers() && value.contains(" roNativeFunctionWrapper(")) {
          try {
            value = object.getMember("toString").execute(object).toString();
          } catch (Exception e) {
            //ignored
          }
        }
        // Nested functions have their bodies shortened: "function f(a) { return a; }" becomes
        // "function f(a) { ... }", an empty body gives "{}", and "[native code]" is kept.
        if (depth > 0) {
          int brace = value.indexOf(") {");
          if (brace > 0 && value.lastIndexOf("}") == value.length() - 1) {
            String body = value.substring(brace + 3, value.length() - 1).trim();
            if (body.equals("[native code]")) {
              value = value.substring(0, brace) + ") { [native code] }";
            } else if (body.isEmpty()) {
              value = value.substring(0, brace) + ") {}";
            } else {
              value = value.substring(0, brace) + ") { ... }";
            }
          }
        }
        sb.append(value);
      } else {
        sb.append(object.toString());
      }
    }
  }

  private void appendJsSet(Value jsSet, StringBuilder sb, int depth, Object parent) throws Exception {
    if (isSameReference(jsSet, parent)) {
      sb.append(THIS_MARKER);
      return;
    }
    // The whole iterator is read up front, because the element count is needed for the Set(n)
    // header.
    final Value iterator = jsSet.getIterator();
    final List<Object> values = new ArrayList<>();
    if (iterator != null) {
      while (iterator.hasIteratorNextElement()) {
        values.add(iterator.getIteratorNextElement());
      }
    }
    // The output has the form Set(2) { 1, 2 }; an empty set, or a set at MAX_DEPTH, shows only the
    // header.
    sb.append(SET_NAME).append(PAREN_OPEN).append(values.size()).append(PAREN_CLOSE);
    if (values.size() <= 0 || depth >= MAX_DEPTH) {
      return;
    }
    sb.append(SPACE).append(OBJECT_OPEN);
    int i = 0;
    for (Object value : values) {
      if (i++ > 0) {
        sb.append(SEPARATOR);
      }
      appendValue(value, sb, jsSet, depth + 1, null);
    }
    sb.append(OBJECT_CLOSE);
  }

  private void appendJsMap(Value jsMap, StringBuilder sb, int depth, Object parent) throws Exception {
    if (isSameReference(jsMap, parent)) {
      sb.append(THIS_MARKER);
      return;
    }
    // The output has the form Map(1) { "k" => 2 }; keys and values are each rendered one level
    // deeper with the map as parent.
    sb.append(MAP_NAME).append(PAREN_OPEN).append(jsMap.getHashSize()).append(PAREN_CLOSE);
    if (jsMap.getHashSize() <= 0 || depth >= MAX_DEPTH) {
      return;
    }
    sb.append(SPACE).append(OBJECT_OPEN);
    int index = 0;
    Value keysIterator = jsMap.getHashKeysIterator();
    while (keysIterator.hasIteratorNextElement()) {
      if (index++ > 0) {
        sb.append(SEPARATOR);
      }
      Value key = keysIterator.getIteratorNextElement();
      appendValue(key, sb, jsMap, depth + 1, null);
      sb.append(ENTRY_ARROW);
      appendValue(jsMap.getHashValue(key), sb, jsMap, depth + 1, null);
    }
    sb.append(OBJECT_CLOSE);
  }

  private void appendConsoleLoggable(Object object, ConsoleLoggable consoleLoggable, StringBuilder sb, int depth, Object parent) throws Exception {
    // Past MAX_DEPTH only "{...}" is printed; otherwise the object is rendered as a named host
    // object with no type hint.
    if (depth >= MAX_DEPTH) {
      sb.append(OBJECT_ELLIPSIS);
    } else {
      appendObjectWithName(object, sb, depth, parent, null);
    }
  }

  private String typeName(final Class<?> clazz) {
    return resolveClassName(null, clazz);
  }

  private String jsClassName(Value object) {
    return resolveClassName(object, null);
  }

  private String resolveClassName(Value object, Class<?> clazz) {
    String type = JsUtil.determineDefiniteClassName(clazz);
    if ((type == null) && (object != null) && (object.isProxyObject())) {
      type = context.getClassName(object);
    }
    if (type == null && clazz != null && !clazz.isAnnotationPresent(HideFromJs.class)) {
      type = JsUtil.determineSimpleClassName(clazz);
    }
    if (type == null && object != null) {
      Value proto = object.getMember(PROTO_KEY);
      if (proto.hasMember(CONSTRUCTOR_KEY)) {
        Value constructor = proto.getMember(CONSTRUCTOR_KEY);
        if (constructor.hasMember(NAME_KEY)) {
          try {
            type = constructor.getMember(NAME_KEY).toString();
          } catch (PolyglotException e) {
            // ignored
          }
        }
      }
    }
    return type;
  }

  private boolean isWindowProxy(Value object) {
    // A value is counted as a window only if it has a non-null roWindow member and its unwrapped
    // wrapper's toString equals "[object Window]".
    if (!isPrimitiveLike(object) && object.hasMembers() && object.getMember(RO_WINDOW_KEY) != null) {
      final Object jsObj = context.fromJs(object, ScriptContext.POLYGLOT_WRAPPER, false, true);
      if (jsObj != null) {
        try {
          return WINDOW_TAG.equals(jsObj.toString());
        } catch (PolyglotException e) {
          return false;
        }
      }
    }
    return false;
  }

  private String locationHref(Window window) {
    String result = null;
    // A null window means the current window from the bridge; an empty href is shown as
    // about:blank.
    if (window == null) {
      result = context.getWindow().getLocation().getHref();
    } else {
      result = window.getLocation().getHref();
    }
    if (TextUtils.isEmpty(result)) {
      result = ABOUT_BLANK_URL;
    }
    return result;
  }

  //-------------------------------------------------------------------------------------------------------------------
  // utilities
  //-------------------------------------------------------------------------------------------------------------------

  private static boolean hasItemAndLength(Object object) {
    // getMethod finds only public methods, and the length method must return a primitive int,
    // because appendObjectWithName casts its result to Integer.
    try {
      Method item = object.getClass().getMethod("item", int.class);
      Method lengthMethod = object.getClass().getMethod("getLength");
      return item != null && lengthMethod != null && lengthMethod.getReturnType() == int.class;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  private void appendAttribute(StringBuilder sb, String id, String value) {
    sb.append(SPACE);
    sb.append(id);
    sb.append("=");
    appendQuoted(sb, value);
  }

  /**
   * Uses the first of ", ' and ` that does not occur in the value, so He said "hi" becomes 'He
   * said "hi"'; if all three occur, it uses " and backslash-escapes it; a null value gives "".
   */
  private static void appendQuoted(StringBuilder sb, String value) {
    int index = 0;
    String quoteChar = QUOTE_CHARS[index];
    if (value != null) {
      while (value.contains(quoteChar)) {
        if (++index < QUOTE_CHARS.length) {
          quoteChar = QUOTE_CHARS[index];
        } else {
          quoteChar = QUOTE;
          value = escapeQuotes(value, quoteChar);
          break;
        }
      }
    }
    sb.append(quoteChar);
    if (value != null) {
      sb.append(value);
    }
    sb.append(quoteChar);
  }

  private static String escapeQuotes(final String value, final String quote) {
    return value.replace(quote, "\\" + quote);
  }

  private static boolean isSetLike(final Value value) {
    // The checks read __proto__.constructor.name, so a Set or Map is recognised by its
    // constructor's name, not by its behaviour.
    return !isPrimitiveLike(value) && value.hasIterator() && hasConstructorNamed(value, SET_NAME);
  }

  private static boolean isMapLike(final Value value) {
    return !isPrimitiveLike(value) && value.hasMembers() && value.hasHashEntries() && !value.hasArrayElements() && hasConstructorNamed(value, MAP_NAME);
  }

  private static boolean isPlainObject(Value object) {
    // Anything that is not primitive-like and has members counts as a plain object unless it holds
    // buffer elements.
    return !isPrimitiveLike(object) && object.hasMembers() && !object.hasBufferElements();
  }

  private static boolean isArrayLike(final Value value) {
    return !isPrimitiveLike(value) && value.hasArrayElements();
  }

  private static boolean isBufferLike(final Value value) {
    return !isPrimitiveLike(value) && value.hasBufferElements();
  }

  private static boolean isArrayValue(Value object) {
    return hasConstructorNamed(object, ARRAY_NAME);
  }

  /**
   * Returns true when the prototype's own prototype is null, which is the case for objects built
   * directly on Object.prototype.
   */
  private static boolean hasNullPrototype(Value object) {
    if (object != null) {
      Value proto = object.getMember(PROTO_KEY);
      if (proto.hasMember(PROTO_KEY)) {
        Value protoProto = proto.getMember(PROTO_KEY);
        return protoProto.isNull();
      }
    }
    return false;
  }

  private static boolean hasConstructorNamed(Value object, String name) {
    if (object != null && object.hasMembers()) {
      Value proto = object.getMember(PROTO_KEY);
      if (proto.hasMember(CONSTRUCTOR_KEY)) {
        Value constructor = proto.getMember(CONSTRUCTOR_KEY);
        if (constructor.hasMember(NAME_KEY)) {
          try {
            String constructorName = constructor.getMember(NAME_KEY).toString();
            return constructorName != null && constructorName.equals(name);
          } catch (PolyglotException e) {
            return false;
          }
        }
      }
    }
    return false;
  }

  private static boolean isPrimitiveLike(Value value) {
    // Host objects, proxies and meta objects count as primitive-like too, so the structural
    // predicates match only guest-language objects.
    return value == null || value.isNull() || value.isNumber() || value.isBoolean() || value.isDate() || value.isDuration() || value.isException() || value.isHostObject() || value.isInstant() || value.isMetaObject() || value.isNativePointer() || value.isProxyObject() || value.isString() || value.isTime() || value.isTimeZone();
  }

  private static boolean isSameReference(Object a, Object b) {
    // Values are compared with equals and all other objects by identity; only a direct
    // self-containment is caught, not longer cycles.
    if (a instanceof Value && b instanceof Value) {
      return a.equals(b);
    }
    return a == b;
  }

}
