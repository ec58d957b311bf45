// Stand-in for the spelling checker engine that the editor calls under the shrunk names com.b.d.* (a commercial engine that no registry serves): called members only, checking words against word lists.
package com.b.d;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A spelling session over lexicons. The lexicons are the word-list files that the properties name:
 * each property value that is a readable file, taken relative to the lexicon path when it is not
 * found as it is, is read as one word a line ('#' lines skipped). Words learnt in the session go to
 * the session lexicon j().
 */
public class ab {

    private v[] lexicons;

    private final v session = new v();

    public ab(Properties properties, String mainLexicons, String userLexicons, String lexiconPath, String userLexiconPath) {
        List<v> found = new ArrayList<v>();
        if (properties != null) {
            for (Enumeration<?> names = properties.propertyNames(); names.hasMoreElements(); ) {
                File file = locate(properties.getProperty((String) names.nextElement()), lexiconPath);
                if (file != null) {
                    found.add(read(file));
                }
            }
        }
        lexicons = found.toArray(new v[found.size()]);
    }

    private static File locate(String value, String path) {
        if (value == null || value.length() == 0) {
            return null;
        }
        File file = new File(value);
        if (!file.isFile() && path != null) {
            file = new File(path, value);
        }
        return file.isFile() && file.canRead() ? file : null;
    }

    private static v read(File file) {
        v lexicon = new v();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.startsWith("#") && line.trim().length() > 0) {
                        lexicon.words.add(line.trim());
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + file, e);
        }
        return lexicon;
    }

    /** The lexicons. */
    public v[] d() {
        return lexicons;
    }

    /** Replaces the lexicons. */
    public void b(v[] lexicons) {
        this.lexicons = lexicons;
    }

    /** The session lexicon. */
    public v j() {
        return session;
    }

    /** The user lexicons, or null: this session keeps them among d(). */
    public bb[] h() {
        return null;
    }

    /** 0 when a lexicon holds the word, else 1 (misspelled). */
    public int c(String word) {
        if (session.contains(word)) {
            return 0;
        }
        for (v lexicon : lexicons) {
            if (lexicon.contains(word)) {
                return 0;
            }
        }
        return 1;
    }

    /** Puts up to max known words into result, nearest first: those at most two edits away. */
    public void b(String word, int max, k strategy, u result) {
        TreeMap<Integer, List<String>> byDistance = new TreeMap<Integer, List<String>>();
        List<v> all = new ArrayList<v>();
        all.add(session);
        for (v lexicon : lexicons) {
            all.add(lexicon);
        }
        for (v lexicon : all) {
            for (String candidate : lexicon.all()) {
                int distance = strategy.a(word, candidate);
                if (distance > 0 && distance <= 2) {
                    List<String> same = byDistance.get(distance);
                    if (same == null) {
                        byDistance.put(distance, same = new ArrayList<String>());
                    }
                    if (!same.contains(candidate)) {
                        same.add(candidate);
                    }
                }
            }
        }
        for (List<String> same : byDistance.values()) {
            for (String candidate : same) {
                if (result.d() >= max) {
                    return;
                }
                result.add(candidate);
            }
        }
    }
}
