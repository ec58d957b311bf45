/*
 * Holds URL query parameters as an ordered list of name and value pairs that scripts read and
 * change. The list can be filled from a query string, an array of two-element pairs or an object's
 * members, and parseQuery replaces it wholesale. The Url class drives it through parseQuery,
 * clearAll, size and toString, and toString re-encodes every key and value, joining them with "="
 * and "&". keys, values, entries and iterator all read the same list.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.util.TextUtils;
import com.dallator.util.url.UrlEncoder;
import com.dallator.xml.core.bom.script.JsToString;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.javascript.ScriptContext;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.dom.UrlSearchParamsProto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.w3c.dom.DOMException;

/**
 * Params are kept as an ordered list, so duplicate names are allowed and insertion order is
 * preserved. Query text is decoded when parsed; all keys and values are encoded again on output.
 */
@JsToString
public class UrlSearchParams implements UrlSearchParamsProto, Iterable<Map.Entry<String, String>> {


    /**
     * The order of this list is the order of output and iteration, and duplicate names are kept.
     */
    private final List<SearchParam> params = new ArrayList<>();
    private final ScriptContext runtime;
    private final ObjectBridge context;



    /**
     * @param runtime The js execution context
     * @param context The js <> java Bridge
     * @param init    Optional initializer
     */
    public UrlSearchParams(ScriptContext runtime, ObjectBridge context, Value... init) {
        this.runtime = runtime;
        this.context = context;

        // Only the first initializer is read. A string is parsed and decoded as query text, while
        // pair and member values are stored as given, without decoding.
        if (init != null && init.length > 0) {
            Value value = init[0];

            if (value.isString()) {
                this.parseQuery(value.asString());
            } else if (value.hasArrayElements()) {
                for (int i = 0; i < value.getArraySize(); i++) {
                    Value element = value.getArrayElement(i);

                    // Each element must be an array of exactly two items; for example,
                    // [["a","1"],["b"]] fails on the second element.
                    if (!element.hasArrayElements() || element.getArraySize() != 2) {
                        throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to initialize 'URLSearchParams': Array must only contain pairs");
                    }

                    this.params.add(new SearchParam((String)context.fromJs(element.getArrayElement(0), String.class, false),
                            (String)context.fromJs(element.getArrayElement(1), String.class, false)));
                }
            } else if (value.hasMembers()) {
                for (String key : value.getMemberKeys()) {
                    this.params.add(new SearchParam(key, (String)context.fromJs(value.getMember(key), String.class, false)));
                }
            }
        }
    }



    @Override
    public void append(String name, String value) {
        // A null value is dropped, so append(name, null) adds nothing.
        if (value != null) {
            this.params.add(new SearchParam(name, value));
        }
    }



    @Override
    public void delete(String name) {
        // Every pair with that name is removed, not just the first.
        this.params.removeIf(p -> p.getKey().equals(name));
    }



    @Override
    public String get(String name) {
        // Returns the first match in list order, or null when no pair has the name.
        return this.params.stream().filter(p -> p.getKey().equals(name)).findFirst().map(p -> p.getValue()).orElse(null);
    }



    @Override
    public String[] getAll(String name) {
        return this.params.stream().filter(p -> p.getKey().equals(name)).map(p -> p.getValue()).toArray(length -> new String[length]);
    }



    @Override
    public boolean has(String name) {
        return this.params.stream().anyMatch(p -> p.getKey().equals(name));
    }



    @Override
    public void set(String name, String value) {
        // For a=1,b=2,a=3, set("a","9") finds index 0, deletes both "a" pairs to leave b=2, and
        // reinserts at 0, giving a=9,b=2. The index stays in range because no earlier pair has
        // this name. Because setValue ignores null, set(name, null) keeps the old value but still
        // drops the duplicates.
        SearchParam param = this.params.stream().filter(p -> p.getKey().equals(name)).findFirst().orElse(null);

        if (param != null) {
            int index = this.params.indexOf(param);
            this.delete(name);
            param.setValue(value);
            this.params.add(index, param);
        } else {
            this.params.add(new SearchParam(name, value));
        }
    }



    @Override
    public void sort() {
        // List.sort is stable, so pairs with equal names keep their relative order; names compare
        // by String natural ordering.
        this.params.sort(SearchParam.COMPARATOR);
    }



    public Iterator<String> keys() {
        return this.params.stream().map(p -> p.getKey()).iterator();
    }



    public Iterator<String> values() {
        return this.params.stream().map(p -> p.getValue()).iterator();
    }



    public Iterator<String[]> entries() {
        return this.params.stream().map(p -> new String[]{p.getKey(), p.getValue()}).iterator();
    }



    public String toString() {
        // Each part is encoded as a QUERY_PARAM component. An empty list gives "", which is why
        // Url.getSearch checks size before adding "?".
        return this.params.stream().map(p -> p.getEncodedKey() + "=" + p.getEncodedValue()).collect(Collectors.joining("&"));
    }



    /*
     * (non-Javadoc)
     *
     * @see java.lang.Iterable#iterator()
     */
    @Override
    @HideFromJs
    public Iterator<Map.Entry<String, String>> iterator() {
        // The iterator holds this list itself, so changes made during iteration show up in it.
        return new SearchParamIterator(this.params);
    }



    public void forEach(Object callback, Object thisArg) {
        for (SearchParam param : this.params) {
            // The callback receives the value before the key, followed by this object, each
            // converted through the bridge.
            this.runtime.executeFunction(this.context.toJs(callback), this.context.toJs(thisArg), param.getValue(), param.getKey(),
                    this.context.toJs(this));
        }
    }



    /**
     * @param query The query to parse.
     */
    void parseQuery(String query) {
        // Clearing first means any call, even with empty input, discards the existing pairs.
        this.params.clear();

        if (TextUtils.isNotEmpty(query)) {
            if (query.startsWith("?")) {
                query = query.substring(1);
            }

            // Empty segments from "&&" or a trailing "&" are skipped.
            for (String s : query.split("&")) {
                if (TextUtils.isNotEmpty(s)) {
                    // Splitting stops at the first "=", so "a=b=c" gives key "a" and value "b=c",
                    // and "flag" gives value "". Both halves are then decoded as UTF-8.
                    String[] split = s.split("=", 2);

                    this.params.add(new SearchParam(UrlEncoder.decode(split[0], TextUtils.UTF_8), UrlEncoder.decode(split.length > 1 ? split[1] : "", TextUtils.UTF_8)));
                }
            }
        }
    }



    /**
     * Clears all search parameters.
     */
    void clearAll() {
        this.params.clear();
    }



    /**
     * @return The size of the search parameters.
     */
    int size() {
        return this.params.size();
    }



    /**
     * Represents a single search parameter.
     */
    public static class SearchParam implements Map.Entry<String, String> {


        /**
         * The comparator for this search parameter.
         */
        public static final Comparator<SearchParam> COMPARATOR = Comparator.comparing(SearchParam::getKey);

        private final String key;
        private String value;



        /**
         * Single search parameter used by searching query.
         *
         * @param key   The key to this search parameter.
         * @param value The value to this search parameter.
         */
        public SearchParam(String key, String value) {
            // The key is stored as given; parseQuery decodes query text before it reaches here.
            this.key = key;
            // Going through setValue means a null value leaves the field null.
            this.setValue(value);
        }



        /*
         * (non-Javadoc)
         *
         * @see java.util.Map.Entry#getKey()
         */
        @Override
        public String getKey() {
            return this.key;
        }



        public String getEncodedKey() {
            return UrlEncoder.encode(this.getKey(), TextUtils.UTF_8, UrlEncoder.UrlComponent.QUERY_PARAM);
        }



        /*
         * (non-Javadoc)
         *
         * @see java.util.Map.Entry#setValue(java.lang.Object)
         */
        @Override
        public String setValue(String value) {
            String returnValue = this.getValue();

            // A null argument is ignored, so a value once set never becomes null; the earlier
            // value is returned as Map.Entry expects.
            if (value != null) {
                this.value = value;
            }

            return returnValue;
        }



        /*
         * (non-Javadoc)
         *
         * @see java.util.Map.Entry#getValue()
         */
        @Override
        public String getValue() {
            return this.value;
        }



        public String getEncodedValue() {
            return UrlEncoder.encode(this.getValue(), TextUtils.UTF_8, UrlEncoder.UrlComponent.QUERY_PARAM);
        }



        public String toString() {
            // Uses a comma between key and value, unlike the "=" in the container's toString.
            return this.getEncodedKey() + "," + this.getEncodedValue();
        }


    }



    public static class SearchParamIterator implements Iterator<Map.Entry<String, String>> {


        private final List<SearchParam> entries;

        private int index = 0;



        /**
         * @param entries The parameters to which this class will be iterating over
         */
        public SearchParamIterator(List<SearchParam> entries) {
            this.entries = entries;
        }



        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            return this.index < this.entries.size();
        }



        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#next()
         */
        @Override
        public Map.Entry<String, String> next() {
            // Post-increment returns the current entry and then moves on; remove is not
            // overridden, so Iterator's default applies.
            return this.entries.get(this.index++);
        }
    }


}
