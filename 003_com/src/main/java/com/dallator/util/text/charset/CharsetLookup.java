/*
 * Maps encoding labels to Java Charset objects. Labels are first reduced to lowercase ASCII
 * letters and digits, a few common ones are answered directly, and the rest go through
 * resolveCharset. That method tries label-data canonical names, then names and aliases known to
 * the running JVM, then table-based charsets built from index data. Results are memoized per
 * normalized label in two separate caches, one for each value of the fix flag.
 */
package com.dallator.util.text.charset;

import com.dallator.util.StringUtils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;

public class CharsetLookup {


    /**
     * Plain mode, in which the ASCII and Latin-1 family labels resolve to windows-1252.
     */
    public static Charset lookup(String encoding) {
        return resolve(encoding, false);
    }

    /**
     * Returns null for empty input, for labels with no ASCII letters or digits, and for
     * "replacement". With fix set, the labels grouped with cp1252 fall out of the switch into the
     * forced cache instead of mapping to windows-1252.
     */
    public static Charset resolve(String encoding, boolean fix) {
        if (StringUtils.isEmpty(encoding)) {
            return null;
        }
        String id = normalizeLabel(encoding);
        if (StringUtils.isEmpty(id)) {
            return null;
        }

        // The switch sees normalized ids, so "UTF-8", "utf_8" and "Utf8" all reach the utf8 case.
        switch (id) {
        case "replacement":
            return null;
        case "windows1252":
            return Charset.forName("windows-1252");
        case "utf8":
            return StringUtils.UTF8_CHARSET;
        case "xuserdefined":
            return CharsetTables.userDefined;
        case "ascii":
        case "usascii":
        case "iso88591":
        case "latin1":
        case "cp1252":
            if (!fix) {
                // Treated as windows-1252 unless fix is set
                return Charset.forName("windows-1252");
            }
        }

        // ConcurrentHashMap.computeIfAbsent stores nothing when the function returns null, so an
        // unresolvable label is resolved again on every call.
        if (fix) {
            return ForcedCache.cache.computeIfAbsent(id, name -> resolveCharset(name, true));
        } else {
            return PlainCache.cache.computeIfAbsent(id, name -> resolveCharset(name, false));
        }

    }


    /**
     * With fix false, canonical comes from the label data or else the JVM alias table, and id
     * stays the normalized label. With fix true, id becomes that canonical name and canonical
     * becomes the JVM alias of the original label, so a label missing from the JVM alias table
     * yields null.
     */
    private static Charset resolveCharset(String id, boolean fix) {
        Charset cs;

        // 1. Canonical name from the encoding labels, else from the Java aliases
        String canonical = EncodingData.getCanonicalName(id);
        if (StringUtils.isEmpty(canonical)) {
            canonical = AliasTable.lookupAlias(id);
        }
        if (fix) {
            String temp = id;
            id = canonical;
            canonical = AliasTable.lookupAlias(temp);
        }

        if (StringUtils.isEmpty(canonical)) {
            return null;
        }
        // 2. Try Java by canonical
        cs = null;
        // Charset.forName throws for illegal or unsupported names; any exception is treated as no
        // match so the next step runs.
        try {
            cs = Charset.forName(canonical);
        } catch (Exception ignored) {
        }
        if (cs != null) {
            return cs;
        }

        // 3. Try Java by encoding
        try {
            cs = Charset.forName(id);
        } catch (Exception ignored) {
        }
        if (cs != null) {
            return cs;
        }

        // 4. Table-based charsets
        char[] table = EncodingData.getIndexTable(id);
        if (table == null) {
            table = EncodingData.getIndexTable(canonical);
        }
        if (table != null) {
            cs = CharsetTables.tableCharset(canonical, table);
        }
        return cs;
    }

    /**
     * Lowercases ASCII capitals and drops every character that is not an ASCII letter or digit, so
     * "ISO-8859-1" becomes "iso88591" and "Shift_JIS" becomes "shiftjis". The input string itself
     * is returned when nothing changed.
     */
    public static String normalizeLabel(String encoding) {
        if (StringUtils.isEmpty(encoding)) {
            return "";
        }
        char[] c = encoding.toCharArray();
        char[] d = new char[c.length];
        int k = 0;
        boolean changed = false;
        for (int i = 0; i < c.length; i++) {
            char ch = c[i];
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z')) {
                d[k++] = ch;
            } else {
                changed = true;
                if (ch >= 'A' && ch <= 'Z') {
                    d[k++] = (char) (ch + 'a' - 'A');
                }
            }
        }
        return changed ? new String(d, 0, k) : encoding;
    }


    private static final class AliasTable {
        /**
         * Keys are the normalized names and aliases of every JVM charset, and values are that
         * charset's own name. Charsets are visited in name order, so when two share a normalized
         * key the later one wins.
         */
        private static final HashMap<String, String> aliases = buildAliases();

        private static final HashMap<String, String> buildAliases() {
            HashMap<String, String> temp = new HashMap<String, String>();
            SortedMap<String, Charset> loadedCharsets = Charset.availableCharsets();
            for (Charset charset : loadedCharsets.values()) {
                temp.put(normalizeLabel(charset.name()), charset.name());
                for (String alias : charset.aliases()) {
                    temp.put(normalizeLabel(alias), charset.name());
                }
            }
            return temp;
        }

        public static final String lookupAlias(String name) {
            return aliases.get(name);
        }
    }


    /**
     * Holder classes keep each cache from being created until the first lookup in that mode.
     */
    private static final class PlainCache {
        private static final ConcurrentHashMap<String, Charset> cache = new ConcurrentHashMap<>();
    }


    private static final class ForcedCache {
        private static final ConcurrentHashMap<String, Charset> cache = new ConcurrentHashMap<>();
    }

}
