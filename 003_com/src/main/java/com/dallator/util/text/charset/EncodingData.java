/*
 * Supplies encoding data loaded from two JSON class resources: a map from normalized labels to
 * canonical encoding names, and a map from normalized names to 128-entry character tables. Each
 * map is built on first use through its own holder class. Loading first goes through JsonLoader.
 * If that fails for any reason, including a missing class, a line-based reader extracts the same
 * data, and the map stays null when both fail.
 */
package com.dallator.util.text.charset;

import com.dallator.util.url.UrlUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class EncodingData {

    /**
     * Keys are normalized, so any spelling that normalizes the same finds the table; the result is
     * null when the name is unknown.
     */
    public static final char[] getIndexTable(String name) {
        return IndexTables.tables.get(CharsetLookup.normalizeLabel(name));
    }


    public static final String getCanonicalName(String name) {
        return LabelTables.labels.get(CharsetLookup.normalizeLabel(name));
    }


    private static final URL resourceUrl(final String name) {
        return UrlUtils.findClassResource(EncodingData.class, name);
    }


    /**
     * Expects a list of objects whose "encodings" list holds groups with a "name" and a "labels"
     * list, and maps each name and label to that name. ISO-8859-8-I is stored as ISO-8859-8, while
     * its own key stays "iso88598i" because the key is taken before the rename.
     */
    private static final Map<String, String> loadLabels(){
        try {
            HashMap<String, String> labels = new HashMap<>();
            List<Map<String, Object>> data = (List<Map<String, Object>>) JsonLoader.loadJson(resourceUrl("encodings.json"));
            Iterator<Map<String, Object>> part = data.iterator();
            while (part.hasNext()) {
                Iterator<Map<String, Object>> items = ((List<Map<String, Object>>) part.next().get("encodings")).iterator();
                while (items.hasNext()) {
                    Map<String, Object> group = items.next();
                    String name = (String) group.get("name");
                    String key = CharsetLookup.normalizeLabel(name);
                    if (name.equals("ISO-8859-8-I")) {
                        name = "ISO-8859-8";
                    }
                    labels.put(key, name);
                    Iterator<String> item = ((List<String>) group.get("labels")).iterator();
                    while (item.hasNext()) {
                        labels.put(CharsetLookup.normalizeLabel(item.next()), name);
                    }
                }
            }
            return labels;
        } catch (Exception | LinkageError e) {
            // Read data manually
            HashMap<String, String> labels = new HashMap<>();
            try (BufferedReader data = new BufferedReader(new InputStreamReader(resourceUrl("encodings.json").openStream(), "UTF-8"))) {
                String line;
                boolean found = false;
                HashSet<String> keys = new HashSet<>();
                while ((line = data.readLine()) != null) {
                    if (found) {
                        if (line.contains("\"")) {
                            int pos = line.indexOf("\"name\":");
                            if (pos > 1) {
                                found = false;
                                String name = line.substring(line.indexOf('\"', pos + 8) + 1, line.lastIndexOf('"'));
                                keys.add(CharsetLookup.normalizeLabel(name));
                                if (name.equals("ISO-8859-8-I")) {
                                    name = "ISO-8859-8";
                                }
                                Iterator<String> item = keys.iterator();
                                while (item.hasNext()) {
                                    labels.put(item.next(), name);
                                }
                                keys.clear();
                            } else {
                                keys.add(CharsetLookup.normalizeLabel(line.substring(line.indexOf('\"') + 1, line.lastIndexOf('"'))));
                            }
                        }
                    } else {
                        found = line.contains("\"labels\":");
                    }
                }
                return labels;
            } catch (Exception | LinkageError e2) {
                return null;
            }
        }
    }


    /**
     * Keeps only entries with exactly 128 values and stores null values as 65533, the Unicode
     * replacement character. An entry whose values cannot be converted is dropped on its own
     * without stopping the load.
     */
    private static final Map<String, char[]> loadIndexes(){
        try {
            HashMap<String, char[]> tables = new HashMap<>();
            Map.Entry<String, List<Integer>>[] indexes = ((Map<String, List<Integer>>) JsonLoader.loadJson(resourceUrl("indexes.json"))).entrySet().toArray(new Map.Entry[0]);
            for (int i = 0; i < indexes.length; i++) {
                if (indexes[i].getValue().size() == 128) {
                    try {
                        int k = 0;
                        char[] table = new char[128];
                        Iterator<Integer> codes = indexes[i].getValue().iterator();
                        while (codes.hasNext()) {
                            Integer val = codes.next();
                            table[k++] = (char) (val == null ? 65533 : val);
                        }
                        tables.put(CharsetLookup.normalizeLabel(indexes[i].getKey()), table);
                    } catch (Exception | LinkageError e2) {
                    }
                }
            }
            return tables;
        } catch (Exception | LinkageError e) {
            // Read data manually
            try {
                HashMap<String, char[]> tables = new HashMap<>();
                BufferedReader data = new BufferedReader(new InputStreamReader(resourceUrl("indexes.json").openStream(), "UTF-8"));
                String line;
                while ((line = data.readLine()) != null) {
                    int pos = line.indexOf("\":");
                    if (pos > 1) {
                        String name = line.substring(line.indexOf('\"') + 1, pos);
                        pos = line.indexOf('[');
                        String[] itemCodes = line.substring(pos + 1, line.indexOf(']')).split(",");
                        if (itemCodes.length == 128) {
                            char[] table = new char[128];
                            for (int i = 0; i < 128; i++) {
                                String val = itemCodes[i];
                                table[i] = (char) ((val.equals("null") ? 65533 : Integer.parseInt(val)));
                            }
                            tables.put(CharsetLookup.normalizeLabel(name), table);
                        }
                    }
                }
                return tables;
            } catch (Exception | LinkageError e2) {
                return null;
            }
        }
    }


    /**
     * Holder classes defer each resource load until the first lookup of that kind, so label
     * lookups never load the index file.
     */
    private static final class IndexTables {
        private static final Map<String, char[]> tables = EncodingData.loadIndexes();
    }


    private static final class LabelTables {
        private static final Map<String, String> labels = EncodingData.loadLabels();
    }
}
