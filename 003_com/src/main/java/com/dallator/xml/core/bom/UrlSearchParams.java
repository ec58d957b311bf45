/*
 * Gives scripts a URLSearchParams object: an ordered list of name-value pairs, with duplicate
 * names allowed, built from a query string, an array of pairs or a plain object. Every script
 * function reads or edits the one params list in place, and toString encodes each pair and joins
 * the pairs with '&'. The entries and @@iterator getters hand out one function made at
 * construction from the scope. forEach, keys and values each wrap a fresh SearchParamIterator that
 * reads the live list by index.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.annotations.JSConstructor;
import com.dallator.mozilla.javascript.annotations.JSFunction;
import com.dallator.mozilla.javascript.annotations.JSGetter;
import com.dallator.util.StringUtils;
import com.dallator.util.url.UrlEncoder;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsToolkit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

public class UrlSearchParams extends ScriptableObject implements Iterable<Map.Entry<Object, Object>> {
	

	public static final String CLASS_NAME = "URLSearchParams";

	private static final long serialVersionUID = -5125580418754425219L;

	/**
	 * Made once per instance from the constructor's scope; without a scope, as with the public
	 * no-argument constructor, it stays null and both iterator getters return null.
	 */
	private final BaseFunction entryFunction;

	public UrlSearchParams() {
		this(null);
	}

	private UrlSearchParams(Scriptable scope) {
		this((List<SearchParam>) null, scope);
	}

	/**
	 * Copies the given list into a new ArrayList, so later edits do not touch the caller's list;
	 * null gives an empty list.
	 */
	private UrlSearchParams(List<SearchParam> params, Scriptable scope) {
		if (params != null) {
			this.params = new ArrayList<>(params);
		} else {
			this.params = new ArrayList<>();
		}
		if (scope != null) {
			entryFunction = JsCollectionUtils.createIteratorFunction(true, false, false, scope);
		} else {
			entryFunction = null;
		}
	}
	
	/**
	 * The query is parsed only after the list exists, because parseQuery clears and fills it.
	 */
	private UrlSearchParams(String query, Scriptable scope) {
		this(scope);
		parseQuery(query);
	}

	/**
	 * Only the first argument is used. An array must hold only two-element arrays, or a
	 * constructor error names the bad item. A plain object gives one pair per entry. Anything else
	 * is turned into a string and parsed as a query. Each pair is converted with
	 * ScriptRuntime.toString, so [["n", 1]] stores n="1".
	 */
	@JSConstructor
	public static Scriptable constructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) {
		UrlSearchParams result = null;
		if (args.length>0) {
			List<SearchParam> params = new LinkedList<>();
			if (args[0] instanceof NativeArray) {
				((NativeArray)args[0]).forEach((Object param) -> {
					if ((param instanceof NativeArray) && (((NativeArray)param).getLength()==2)) {
						params.add(new SearchParam(ScriptRuntime.toString(((NativeArray)param).get(0)), ScriptRuntime.toString(((NativeArray)param).get(1))));
					} else {
						throw JsToolkit.ErrorBuilder.build(JsToolkit.ErrorBuilder.ErrorSource.CONSTRUCTOR, JsToolkit.ErrorBuilder.ErrorReason.INVALID_TYPE_GENERIC, CLASS_NAME, ScriptRuntime.toString(param));
					}
				});	
			} else if (args[0] instanceof NativeObject) {
				((NativeObject)args[0]).forEach((key, value) -> {
					params.add(new SearchParam(ScriptRuntime.toString(key), ScriptRuntime.toString(value)));
					});
			} else {
					String query = ScriptRuntime.toString(args[0]);
					result = new UrlSearchParams(query, ctorObj);
			}
			// Only the string branch sets result, so the array and object branches finish here.
			if (result==null) {
				result = new UrlSearchParams(params, ctorObj);
			}
		} else {
			result = new UrlSearchParams(ctorObj);
		}
		result.setParentScope(ctorObj.getParentScope());
		return result;
	}

	/**
	 * Replaces all params. Empty pieces such as "a=1&&b" are skipped, a piece with no '=' gets
	 * value "", and "a=1=2" gives a="1=2" because only the first '=' splits.
	 */
	void parseQuery(String query) {
		// Old pairs are dropped even when query is null or empty, so parsing "" leaves no pairs.
		params.clear();
		if (StringUtils.isNotEmpty(query)) {
			// Only one leading '?' is removed: "??a=1" yields key "?a" with value "1".
			if (query.startsWith("?")) {
				query = query.substring(1);
			}
			String[] parameters = query.split("&");
			for (String parameter : parameters) {
				if (StringUtils.isNotEmpty(parameter)) {
					// Splitting happens before decoding, so an encoded "%26" or "%3D" inside a
					// name or value stays part of it.
					String[] thisParam = parameter.split("=", 2);
					params.add(new SearchParam(UrlEncoder.decode(thisParam[0], StringUtils.UTF8_CHARSET), UrlEncoder.decode(thisParam.length>1?thisParam[1]:"", StringUtils.UTF8_CHARSET)));
				}
			}
		}
	}
	
	void clear() {
		params.clear();
	}
	
	// Functions
	@JSFunction
	public void append(String key, String value) {
		// A null value adds nothing, so append(k, null) leaves the list unchanged.
		if (value!=null) {
			params.add(new SearchParam(key, value));
		}
	}
    @Override
    @JSFunction
	public void delete(String key) {
		// Removes every pair with that key, not only the first.
		params.removeIf((SearchParam s) -> s.getKey().equals(key));
	}
	@JSFunction
	public String get(String key) {
		// Returns the first matching value in list order, or null when the key is absent.
		return params.stream().filter((SearchParam s) -> s.getKey().equals(key)).findFirst().map((SearchParam s) -> s.getValue()).orElse(null);
	}
	@JSFunction
	public NativeArray getAll(String key) {
		return JavaScriptContext.getJavaScriptContext(this).newArray(params.stream().filter((SearchParam s) -> s.getKey().equals(key)).map((SearchParam s) -> s.getValue()).toArray(String[]::new));
	}
	@JSFunction
	public boolean has(String key) {
		return params.stream().anyMatch((SearchParam s) -> s.getKey().equals(key));
	}
	@JSFunction
	public void set(String key, String value) {
		// The first pair with the key keeps its position and all later ones go. For [a=1, b=2,
		// a=3], set("a", "9") finds index 0, delete leaves [b=2], and the reused pair goes back in
		// at 0, giving [a=9, b=2]. The index stays valid because no pair before the first match is
		// removed.
		SearchParam existParam = params.stream().filter((SearchParam s) -> s.getKey().equals(key)).findFirst().orElse(null);
		if (existParam!=null) {
			int idx = params.indexOf(existParam);
			delete(key);
			// setValue ignores null, so set(k, null) on an existing key keeps the old value but
			// still drops the duplicates.
			existParam.setValue(value);
			params.add(idx, existParam);
		} else {
			params.add(new SearchParam(key, value));
		}
	}
	@JSFunction
	public void sort() {
		// List.sort is stable, so pairs with equal keys keep their relative order.
		params.sort(SearchParam.COMPARATOR);
	}

	@JSGetter
	public Object getForEach() {
		// Builds a new function around a fresh iterator on each property read.
		return JsCollectionUtils.createForEachFunction(true, iterator(), this);
	}
	@JSFunction
	public Object keys() {
		return JsCollectionUtils.createIterator(false, false, iterator(), this, false);
	}
	@JSFunction
	public Object values() {
		return JsCollectionUtils.createIterator(false, true, iterator(), this, false);
	}
	@JSGetter
	public Object getEntries() {
		return entryFunction;
	}
	@JSGetter("@@iterator")
	public Object getIterator() {
		return entryFunction;
	}
	
	/** The number of name-value pairs. */
	public int entryCount() {
		return params.size();
	}

	@Override
	@JSFunction
	public String toString() {
		// An empty list gives ""; each pair is percent-encoded by SearchParam.toString.
		return params.stream().map((SearchParam param) -> param.toString()).collect(Collectors.joining("&"));
	}
	
	@Override
	public Iterator<Map.Entry<Object, Object>> iterator() {
		return new SearchParamIterator(params);
	}

	// Inherited methods
	@Override
	public String getClassName() {
		return CLASS_NAME;
	}



	// Private definitions
	private final List<SearchParam> params;
	
	/**
	 * Returns the same count as entryCount, for callers in this package.
	 */
	int getParamCount() {
		return params.size();
	}
	
	/**
	 * Implementation of Iterator over all search parameters, allowing for duplicate keys 
	 */
	public static class SearchParamIterator implements Iterator<Entry<Object, Object>> {

		/**
		 * Keeps a reference to the list rather than a copy, so pairs added or removed during
		 * iteration change what hasNext and next see.
		 */
		public SearchParamIterator(List<SearchParam> params) {
			this.params = params;
		}
		private final List<SearchParam> params;
		private int index = 0;
		
		@Override
		public boolean hasNext() {
			return index<params.size();
		}

		@Override
		public Entry<Object, Object> next() {
			return params.get(index++);
		}

	}
	
	/**
	 * Helper class to store a single search parameter and its value 
	 */
	private static class SearchParam implements Map.Entry<Object, Object> {

		/**
		 * Orders by key with String.compareTo, which compares UTF-16 code units, so "B" sorts
		 * before "a".
		 */
		public static final Comparator<SearchParam> COMPARATOR = Comparator.comparing(SearchParam::getKey);

		private final String key;
		private String value;

		public SearchParam(String key, String value) {
			// Both key and value are stored as given; query text is decoded by parseQuery
			// before it reaches here, so a literal "%41" key stays "%41".
			this.key = key;
			setValue(value);
		}
		@Override
		public String getKey() {
			return key;
		}
		public String getEncodedKey() {
			return UrlEncoder.encode(getKey(), StringUtils.UTF8_CHARSET, UrlEncoder.UrlComponent.QUERY_PARAM);
		}
		@Override
		public Object setValue(Object value) {
			// Returns the previous value. A null argument leaves the value unchanged, and any
			// other object is stored as its ScriptRuntime string.
			Object existValue = getValue();
			if (value!=null) {
				this.value = ScriptRuntime.toString(value);
			}
			return existValue;
		}
		@Override
		public String getValue() {
			return value;
		}
		public String getEncodedValue() {
			return UrlEncoder.encode(getValue(), StringUtils.UTF8_CHARSET, UrlEncoder.UrlComponent.QUERY_PARAM);
		}

		@Override
		public String toString() {
			return getEncodedKey()+"="+getEncodedValue();
		}
	}
	
}
