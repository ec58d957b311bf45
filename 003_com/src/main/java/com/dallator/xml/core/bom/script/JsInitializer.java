/*
 * Prepares a JavaScript scope for DOM scripting in three fixed steps: a subclass's initialize
 * registers constructors, initConstants then attaches numeric DOM constants to them by name, and
 * initConsole rebinds the callable properties of the scope's console object. Subclasses build
 * constructors with defineInterface or defineInterfaceForTag and wire inheritance with
 * inheritPrototype. defineConstants and the inherit methods look names up in the scope and cast
 * the result, so each named object must already exist. ImageConstructor backs constructors that
 * create document elements, filling img width and height from the call arguments.
 */
package com.dallator.xml.core.bom.script;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.BoundFunction;
import com.dallator.mozilla.javascript.Callable;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.NativeJavaObject;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.util.SystemUtils;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.script.wrapper.NativeJavaObjectExt;

import org.w3c.dom.DOMError;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSParserFilter;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.xpath.XPathNamespace;
import org.w3c.dom.xpath.XPathResult;

/**
 * Sets up a script scope. Subclasses create the constructors in initialize; this class then adds
 * DOM constant values and binds the console functions.
 */
public abstract class JsInitializer {


	/**
	 * Entry point that runs the three setup steps on one scope; context is needed only by the
	 * console step.
	 */
	public void init(final Scriptable scope, final Scriptable prot, final Context context) {
		// Order matters: constants are attached to constructors that initialize must already have
		// put into the scope. A missing name makes the Scriptable cast fail, and the same holds
		// for 'console'.
		initialize(scope, prot);
		initConstants(scope, prot);
		initConsole(scope, context);
	}


	/**
	 * Rebinds every callable property of the scope's console object to console itself.
	 */
	private void initConsole(final Scriptable scope, final Context context) {
		final Scriptable console = (Scriptable) scope.get("console", scope);
		bindJavaFunctions(context, console);
	}


	/**
	 * Replaces all functions of the given object by functions bound to that object.
	 */
	private void bindJavaFunctions(final Context context, final Scriptable console) {
		// Runs the rebinding as a top-level call with console as both scope and this, so the loop
		// receives console as thisObj and thisScope; strict mode follows the context.
		ScriptRuntime.doTopCall(new Callable() {
			@Override
			public Object call(final Context context, final Scriptable thisScope, final Scriptable thisObj, final Object[] args) {
				for (final Object id : thisObj.getIds()) {
					// Only string ids are considered; numeric ids are skipped.
					if (id instanceof String) {
						final String name = (String) id;
						final Object val = thisObj.get(name, thisScope);
						if (val instanceof Callable) {
							// Each BoundFunction fixes this to console with no preset arguments,
							// so var log = console.log; log("x") still runs with console as this.
							// Non-callable properties stay unchanged, and replacing a property is
							// harmless here because getIds() was read once before the loop.
							thisObj.put(name, thisScope, new BoundFunction(context, thisScope, (Callable) val, thisObj, new Object[0]));
						}
					}
				}
				// The result of the top call is not used by bindJavaFunctions.
				return null;
			}
		}, context, console, console, null, context.isStrictMode());
	}



	/**
	 * Each call pairs names with values by index; the trailing commas in some arrays add no
	 * element, so both arrays keep the same length. Every interface named here must have been
	 * registered by initialize.
	 */
	private void initConstants(final Scriptable scope, final Scriptable prot) {
		defineConstants(scope, "CSSPrimitiveValue", new String[] {
			"CSS_UNKNOWN",
			"CSS_NUMBER",
			"CSS_PERCENTAGE",
			"CSS_EMS",
			"CSS_EXS",
			"CSS_PX",
			"CSS_CM",
			"CSS_MM",
			"CSS_IN",
			"CSS_PT",
			"CSS_PC",
			"CSS_DEG",
			"CSS_RAD",
			"CSS_GRAD",
			"CSS_MS",
			"CSS_S",
			"CSS_HZ",
			"CSS_KHZ",
			"CSS_DIMENSION",
			"CSS_STRING",
			"CSS_URI",
			"CSS_IDENT",
			"CSS_ATTR",
			"CSS_COUNTER",
			"CSS_RECT",
			"CSS_RGBCOLOR"
		}, new int[] {
			CSSPrimitiveValue.CSS_UNKNOWN,
			CSSPrimitiveValue.CSS_NUMBER,
			CSSPrimitiveValue.CSS_PERCENTAGE,
			CSSPrimitiveValue.CSS_EMS,
			CSSPrimitiveValue.CSS_EXS,
			CSSPrimitiveValue.CSS_PX,
			CSSPrimitiveValue.CSS_CM,
			CSSPrimitiveValue.CSS_MM,
			CSSPrimitiveValue.CSS_IN,
			CSSPrimitiveValue.CSS_PT,
			CSSPrimitiveValue.CSS_PC,
			CSSPrimitiveValue.CSS_DEG,
			CSSPrimitiveValue.CSS_RAD,
			CSSPrimitiveValue.CSS_GRAD,
			CSSPrimitiveValue.CSS_MS,
			CSSPrimitiveValue.CSS_S,
			CSSPrimitiveValue.CSS_HZ,
			CSSPrimitiveValue.CSS_KHZ,
			CSSPrimitiveValue.CSS_DIMENSION,
			CSSPrimitiveValue.CSS_STRING,
			CSSPrimitiveValue.CSS_URI,
			CSSPrimitiveValue.CSS_IDENT,
			CSSPrimitiveValue.CSS_ATTR,
			CSSPrimitiveValue.CSS_COUNTER,
			CSSPrimitiveValue.CSS_RECT,
			CSSPrimitiveValue.CSS_RGBCOLOR
		});
		defineConstants(scope, "CSSRule", new String[] {
			"UNKNOWN_RULE",
			"STYLE_RULE",
			"CHARSET_RULE",
			"IMPORT_RULE",
			"MEDIA_RULE",
			"FONT_FACE_RULE",
			"PAGE_RULE"
		}, new int[] {
			CSSRule.UNKNOWN_RULE,
			CSSRule.STYLE_RULE,
			CSSRule.CHARSET_RULE,
			CSSRule.IMPORT_RULE,
			CSSRule.MEDIA_RULE,
			CSSRule.FONT_FACE_RULE,
			CSSRule.PAGE_RULE
		});
		defineConstants(scope, "CSSValue", new String[] {
			"CSS_INHERIT",
			"CSS_PRIMITIVE_VALUE",
			"CSS_VALUE_LIST",
			"CSS_CUSTOM"
		}, new int[] {
			CSSValue.CSS_INHERIT,
			CSSValue.CSS_PRIMITIVE_VALUE,
			CSSValue.CSS_VALUE_LIST,
			CSSValue.CSS_CUSTOM
		});
		defineConstants(scope, "DOMError", new String[] {
			"SEVERITY_WARNING",
			"SEVERITY_ERROR",
			"SEVERITY_FATAL_ERROR",
		}, new int[] {
			DOMError.SEVERITY_WARNING,
			DOMError.SEVERITY_ERROR,
			DOMError.SEVERITY_FATAL_ERROR
		});
		defineConstants(scope, "Event", new String[] {
			"CAPTURING_PHASE",
			"AT_TARGET",
			"BUBBLING_PHASE",
		}, new int[] {
			Event.CAPTURING_PHASE,
			Event.AT_TARGET,
			Event.BUBBLING_PHASE
		});
		defineConstants(scope, "MutationEvent", new String[] {
			"MODIFICATION",
			"ADDITION",
			"REMOVAL",
		}, new int[] {
			MutationEvent.MODIFICATION,
			MutationEvent.ADDITION,
			MutationEvent.REMOVAL
		});
		defineConstants(scope, "DOMImplementationLS", new String[] {
			"MODE_SYNCHRONOUS",
			"MODE_ASYNCHRONOUS",
		}, new int[] {
			DOMImplementationLS.MODE_SYNCHRONOUS,
			DOMImplementationLS.MODE_ASYNCHRONOUS
		});
		defineConstants(scope, "LSParser", new String[] {
			"ACTION_APPEND_AS_CHILDREN",
			"ACTION_REPLACE_CHILDREN",
			"ACTION_INSERT_BEFORE",
			"ACTION_INSERT_AFTER",
			"ACTION_REPLACE",
		}, new int[] {
			LSParser.ACTION_APPEND_AS_CHILDREN,
			LSParser.ACTION_REPLACE_CHILDREN,
			LSParser.ACTION_INSERT_BEFORE,
			LSParser.ACTION_INSERT_AFTER,
			LSParser.ACTION_REPLACE
		});
		defineConstants(scope, "LSParserFilter", new String[] {
			"FILTER_ACCEPT",
			"FILTER_REJECT",
			"FILTER_SKIP",
			"FILTER_INTERRUPT"
		}, new int[] {
			LSParserFilter.FILTER_ACCEPT,
			LSParserFilter.FILTER_REJECT,
			LSParserFilter.FILTER_SKIP,
			LSParserFilter.FILTER_INTERRUPT
		});
		defineConstants(scope, "Node", new String[] {
			"ELEMENT_NODE",
			"ATTRIBUTE_NODE",
			"TEXT_NODE",
			"CDATA_SECTION_NODE",
			"ENTITY_REFERENCE_NODE",
			"ENTITY_NODE",
			"PROCESSING_INSTRUCTION_NODE",
			"COMMENT_NODE",
			"DOCUMENT_NODE",
			"DOCUMENT_TYPE_NODE",
			"DOCUMENT_FRAGMENT_NODE",
			"NOTATION_NODE",
			"DOCUMENT_POSITION_DISCONNECTED",
			"DOCUMENT_POSITION_PRECEDING",
			"DOCUMENT_POSITION_FOLLOWING",
			"DOCUMENT_POSITION_CONTAINS",
			"DOCUMENT_POSITION_CONTAINED_BY",
			"DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC"
		}, new int[] {
			Node.ELEMENT_NODE,
			Node.ATTRIBUTE_NODE,
			Node.TEXT_NODE,
			Node.CDATA_SECTION_NODE,
			Node.ENTITY_REFERENCE_NODE,
			Node.ENTITY_NODE,
			Node.PROCESSING_INSTRUCTION_NODE,
			Node.COMMENT_NODE,
			Node.DOCUMENT_NODE,
			Node.DOCUMENT_TYPE_NODE,
			Node.DOCUMENT_FRAGMENT_NODE,
			Node.NOTATION_NODE,
			Node.DOCUMENT_POSITION_DISCONNECTED,
			Node.DOCUMENT_POSITION_PRECEDING,
			Node.DOCUMENT_POSITION_FOLLOWING,
			Node.DOCUMENT_POSITION_CONTAINS,
			Node.DOCUMENT_POSITION_CONTAINED_BY,
			Node.DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC
		});
		// These values are written as literals rather than read from a Java interface.
		defineConstants(scope, "Range", new String[] {
			"START_TO_START",
			"START_TO_END",
			"END_TO_END",
			"END_TO_START"
		}, new int[] {
			0,
			1,
			2,
			3
		});
		defineConstants(scope, "NodeFilter", new String[] {
			"FILTER_ACCEPT",
			"FILTER_REJECT",
			"FILTER_SKIP",
			"SHOW_ALL",
			"SHOW_ELEMENT",
			"SHOW_ATTRIBUTE",
			"SHOW_TEXT",
			"SHOW_CDATA_SECTION",
			"SHOW_ENTITY_REFERENCE",
			"SHOW_ENTITY",
			"SHOW_PROCESSING_INSTRUCTION",
			"SHOW_COMMENT",
			"SHOW_DOCUMENT",
			"SHOW_DOCUMENT_TYPE",
			"SHOW_DOCUMENT_FRAGMENT",
			"SHOW_NOTATION"
		}, new int[] {
			NodeFilter.FILTER_ACCEPT,
			NodeFilter.FILTER_REJECT,
			NodeFilter.FILTER_SKIP,
			NodeFilter.SHOW_ALL,
			NodeFilter.SHOW_ELEMENT,
			NodeFilter.SHOW_ATTRIBUTE,
			NodeFilter.SHOW_TEXT,
			NodeFilter.SHOW_CDATA_SECTION,
			NodeFilter.SHOW_ENTITY_REFERENCE,
			NodeFilter.SHOW_ENTITY,
			NodeFilter.SHOW_PROCESSING_INSTRUCTION,
			NodeFilter.SHOW_COMMENT,
			NodeFilter.SHOW_DOCUMENT,
			NodeFilter.SHOW_DOCUMENT_TYPE,
			NodeFilter.SHOW_DOCUMENT_FRAGMENT,
			NodeFilter.SHOW_NOTATION
		});
		defineConstants(scope, "TypeInfo", new String[] {
			"DERIVATION_RESTRICTION",
			"DERIVATION_EXTENSION",
			"DERIVATION_UNION",
			"DERIVATION_LIST",
		}, new int[] {
			TypeInfo.DERIVATION_RESTRICTION,
			TypeInfo.DERIVATION_EXTENSION,
			TypeInfo.DERIVATION_UNION,
			TypeInfo.DERIVATION_LIST
		});
		defineConstants(scope, "UserDataHandler", new String[] {
			"NODE_CLONED",
			"NODE_IMPORTED",
			"NODE_DELETED",
			"NODE_RENAMED",
			"NODE_ADOPTED"
		}, new int[] {
			UserDataHandler.NODE_CLONED,
			UserDataHandler.NODE_IMPORTED,
			UserDataHandler.NODE_DELETED,
			UserDataHandler.NODE_RENAMED,
			UserDataHandler.NODE_ADOPTED
		});
		defineConstants(scope, "XPathNamespace", new String[] {
			"XPATH_NAMESPACE_NODE",
		}, new int[] {
			XPathNamespace.XPATH_NAMESPACE_NODE,
		});
		defineConstants(scope, "XPathResult", new String[] {
			"ANY_TYPE",
			"NUMBER_TYPE",
			"STRING_TYPE",
			"BOOLEAN_TYPE",
			"UNORDERED_NODE_ITERATOR_TYPE",
			"ORDERED_NODE_ITERATOR_TYPE",
			"UNORDERED_NODE_SNAPSHOT_TYPE",
			"ORDERED_NODE_SNAPSHOT_TYPE",
			"ANY_UNORDERED_NODE_TYPE",
			"FIRST_ORDERED_NODE_TYPE"
		}, new int[] {
			XPathResult.ANY_TYPE,
			XPathResult.NUMBER_TYPE,
			XPathResult.STRING_TYPE,
			XPathResult.BOOLEAN_TYPE,
			XPathResult.UNORDERED_NODE_ITERATOR_TYPE,
			XPathResult.ORDERED_NODE_ITERATOR_TYPE,
			XPathResult.UNORDERED_NODE_SNAPSHOT_TYPE,
			XPathResult.ORDERED_NODE_SNAPSHOT_TYPE,
			XPathResult.ANY_UNORDERED_NODE_TYPE,
			XPathResult.FIRST_ORDERED_NODE_TYPE
		});
	}


	/**
	 * Must put into scope every constructor that initConstants names, plus a console object; prot
	 * is passed on unchanged from init.
	 */
	protected abstract void initialize(Scriptable scope, Scriptable prot);



	/**
	 * Writes each members[i] with values[i] onto the object returned by the constructor's
	 * getPrototype(), not onto its "prototype" property, using cls as the put start. values must
	 * be at least as long as members, or an ArrayIndexOutOfBoundsException follows; a name absent
	 * from scope yields a non-Scriptable lookup result and a ClassCastException. A repeated member
	 * name keeps the last value.
	 */
	protected void defineConstants(final Scriptable scope, final String name, final String[] members, final int[] values) {
		final Scriptable cls = (Scriptable) scope.get(name, scope);
		for (int i = 0; i < members.length; i++) {
			cls.getPrototype().put(members[i], cls, values[i]);
		}
	}

	/**
	 * Variant without a tag, so the constructor is a plain BaseFunction.
	 */
	protected void defineInterface(final Scriptable scope, final String name, final String[] members) {
		defineInterfaceForTag(scope, name, members, null);
	}

	/**
	 * Defines a constructor with the given prototype methods under the given name in the scope.
	 *
	 * @param imagetag If <code>!= null</code>, the constructor creates elements with this tag-name, else a plain constructor is defined.
	 */
	protected void defineInterfaceForTag(final Scriptable scope, final String name, final String[] members, final String imagetag) {
		// A non-null imagetag selects ImageConstructor, whose construct creates a document
		// element; otherwise a bare BaseFunction is used.
		final BaseFunction clsCtor = imagetag == null ? new BaseFunction() : new ImageConstructor(imagetag);
		// initBaseFunctionProto returns clsCtor itself, so clsProtoCtor and clsCtor are the same
		// object.
		final Scriptable clsProtoCtor = initBaseFunctionProto(clsCtor, scope);
		// The prototype object reports the interface name as both its class name and its string
		// form, e.g. "Node" for name "Node".
		final ScriptableObject clsProt = new ScriptableObject() {
			@Override
			public String getClassName() {
				return name;
			}

			@Override
			public String toString() {
				return name;
			}
		};
		if (members != null) {
			for (final String method : members) {
				// Each method gets a ProtoRedirFun built from its name and clsProt; a null members
				// array leaves the prototype without methods, and a repeated name overwrites the
				// earlier function.
				final Scriptable f = initBaseFunctionProto(new NativeJavaObjectExt.ProtoRedirFun(method, clsProt), scope);
				clsProt.put(method, clsProt, f);
			}
		}
		// Links the constructor's prototype to clsProt before the constructor is published under
		// name, which replaces any earlier binding of that name in scope.
		clsProtoCtor.put("prototype", clsProtoCtor, clsProt);
		scope.put(name, scope, clsProtoCtor);
	}


	/**
	 * Same-scope case of inheritBuiltinPrototype: both classes are looked up in scope.
	 */
	protected void inheritPrototype(final String ownClass, final String superClass, final Scriptable scope) {
		inheritBuiltinPrototype(ownClass, superClass, scope, scope);
	}

	/**
	 * Chains two levels: the subclass constructor inherits from the parent constructor, and its
	 * "prototype" object from the parent's. For inheritPrototype("A", "B", scope), instances of A
	 * find B's prototype methods. superClass is looked up in topLevelScope, which can differ from
	 * scope. A missing name, or a "prototype" that is not Scriptable, ends in a
	 * ClassCastException.
	 */
	protected void inheritBuiltinPrototype(final String ownClass, final String superClass, final Scriptable scope, final Scriptable topLevelScope) {
		final Scriptable thisCls = (Scriptable) scope.get(ownClass, scope);
		final Scriptable parentCls = (Scriptable) topLevelScope.get(superClass, topLevelScope);
		thisCls.setPrototype(parentCls);
		final Scriptable tc = (Scriptable) thisCls.get("prototype", thisCls);
		final Scriptable pc = (Scriptable) parentCls.get("prototype", parentCls);
		tc.setPrototype(pc);
	}

	/**
	 * Initiates and returns the BaseFunction, and sets the prototype to FunctionProto, and parentScope to supplied scope.
	 */
	public static BaseFunction initBaseFunctionProto(final BaseFunction fun, final Scriptable scope) {
		// Default prototypes
		ScriptRuntime.setFunctionProtoAndParent(fun, scope);


		// Returns the same instance it was given, now with its function prototype and parent scope
		// set.
		return fun;
	}


	/**
	 * Constructor function that creates an element named tagName in the window's document; only
	 * for "img" are arguments turned into attributes.
	 */
	private static final class ImageConstructor extends BaseFunction {

		private final String tagName;

		private ImageConstructor(final String tagName) {
			this.tagName = tagName;
		}

		/**
		 * Converts a width or height argument into a non-negative integer string. Doubles are
		 * truncated by intValue and strings are parsed with 0.0 as default, then both recurse into
		 * the Integer case: 12.9 gives "12", -1.5 gives -1 and so "0", "40.7" gives "40". null,
		 * negative integers and other types give defaultValue.
		 */
		private String toAttributeValue(final Object o) {
			if (o == null)
				return defaultValue;
			if (o instanceof Integer) {
				return ((Integer) o < 0) ? defaultValue : String.valueOf(o);
			}
			if (o instanceof Double)
				return toAttributeValue(((Double) o).intValue());
			if (o instanceof String)
				return toAttributeValue(SystemUtils.parseDoubleOrDefault((String) o, 0.0));
			return defaultValue;
		}

		@Override
		public Scriptable construct(final Context cx, final Scriptable scope, final Object[] args) {
			// The top-level scope's prototype must be a NativeJavaObject wrapping a WindowImpl
			// whose document is a Document; otherwise one of the casts throws.
			final Document doc = (Document) ((WindowImpl) ((NativeJavaObject) ScriptableObject.getTopLevelScope(scope).getPrototype()).unwrap()).getDocument();
			final Element el = doc.createElement(tagName);

			if (tagName.equals("img")) {
				// Missing or undefined arguments leave the attribute unset, so a call with the
				// single argument 50 sets only width to "50".
				if (args.length > 0 && args[0] != Undefined.instance) {
					el.setAttribute("width", toAttributeValue(args[0]));
				}
				if (args.length > 1 && args[1] != Undefined.instance) {
					el.setAttribute("height", toAttributeValue(args[1]));
				}
			}
			// The element is wrapped for script use with this constructor as its scope.
			return (Scriptable) Context.javaToJS(el, this);
		}

		/**
		 * Fallback for null, negative and unsupported values.
		 */
		private static final String defaultValue = "0";
	}



}
