// Stand-in for the spelling checker engine that the editor calls under the shrunk names com.b.d.* (a commercial engine that no registry serves): called members only, checking words against word lists.
package com.b.d;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A user lexicon kept in a text file: one word a line; lines that start with '#' are headers and
 * are kept as they are. Each change is written back to the file.
 */
public class bb extends v {

    private final File file;

    private final List<String> headers = new ArrayList<String>();

    public bb(String fileName) throws IOException {
        file = new File(fileName);
        if (file.exists()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("#")) {
                        headers.add(line);
                    } else if (line.trim().length() > 0) {
                        words.add(line.trim());
                    }
                }
            } finally {
                in.close();
            }
        }
    }

    @Override
    public void c(String word) {
        super.c(word);
        save();
    }

    @Override
    public void b(String word) {
        super.b(word);
        save();
    }

    private void save() {
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            try {
                for (String header : headers) {
                    out.write(header + "\n");
                }
                for (String word : words) {
                    out.write(word + "\n");
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't write " + file, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof bb && ((bb) o).file.getAbsoluteFile().equals(file.getAbsoluteFile());
    }

    @Override
    public int hashCode() {
        return file.getAbsoluteFile().hashCode();
    }
}
