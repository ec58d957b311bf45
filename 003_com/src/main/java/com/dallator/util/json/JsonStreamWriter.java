/*
 * Streams JSON text as UTF-8 while tracking one frame per open container in two parallel lists:
 * whether it is an array, and whether it already holds a value. The inArray and hasValue fields
 * cache the top of those lists. A comma goes before a value or nested container in an array, or
 * before a name in an object, once that container holds a value. Callers must balance begin and
 * end calls and call name() before each object member; nothing checks this.
 */
package com.dallator.util.json;

import com.dallator.util.CssSerializer;
import com.dallator.util.Escaper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class JsonStreamWriter implements JsonWriter {
    private final OutputStreamWriter writer;
    // one entry per open container: true for an array, false for an object
    private final ArrayList<Boolean> containerStack = new ArrayList<Boolean>(256);
    /**
     * Cached top of containerStack, refreshed on every push and pop.
     */
    private boolean inArray = false;
    // one entry per open container: true once it holds a value, so a comma is needed
    private final ArrayList<Boolean> hasValueStack = new ArrayList<Boolean>(256);
    /**
     * Cached top of hasValueStack, refreshed on every push, mark and pop.
     */
    private boolean hasValue = false;

    public JsonStreamWriter(OutputStream outputStream) {
        writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        // The root frame acts as an empty object, so the first top-level value writes no comma and
        // a balanced pop always leaves a frame to read.
        pushContainer(false);
        pushValueFlag();
    }

    private void pushContainer(boolean inArray) {
        containerStack.add(inArray);
        this.inArray = inArray;
    }

    private void popContainer() {
        containerStack.remove(containerStack.size() - 1);
        // Each end call must match an earlier begin; otherwise the list empties and this lookup
        // throws.
        inArray = containerStack.get(containerStack.size() - 1);
    }

    private void pushValueFlag() {
        hasValueStack.add(false);
        hasValue = false;
    }

    private void markValueWritten() {
        hasValueStack.set(hasValueStack.size() - 1, true);
        hasValue = true;
    }

    private void popValueFlag() {
        hasValueStack.remove(hasValueStack.size() - 1);
        hasValue = hasValueStack.get(hasValueStack.size() - 1);
    }

    @Override
    public void close() throws IOException {
        // Closing the OutputStreamWriter also flushes buffered characters and closes the wrapped
        // stream.
        writer.close();
    }

    @Override
    public JsonWriter beginObject() throws IOException {
        if (inArray && hasValue) {
            writer.write(",");
        }
        // Marks the parent before pushing the new frame, so the parent's next sibling gets a
        // comma.
        markValueWritten();
        pushContainer(false);
        pushValueFlag();
        writer.write("{");
        return this;
    }

    @Override
    public JsonWriter endObject() throws IOException {
        popContainer();
        popValueFlag();
        writer.write("}");
        return this;
    }

    @Override
    public JsonWriter beginArray() throws IOException {
        if (inArray && hasValue) {
            writer.write(",");
        }
        markValueWritten();
        pushContainer(true);
        pushValueFlag();
        writer.write("[");
        return this;
    }

    @Override
    public JsonWriter endArray() throws IOException {
        popContainer();
        popValueFlag();
        writer.write("]");
        return this;
    }

    @Override
    public JsonWriter name(String name) throws IOException {
        // After name("a") and value(1), the flag is true, so name("b") writes ,"b": giving
        // {"a":1,"b":...}.
        if (hasValue) {
            writer.write(",");
        }
        writer.write("\"");
        writer.write(Escaper.JSON.escape(name));
        writer.write("\":");
        return this;
    }

    @Override
    public JsonWriter value(String value) throws IOException {
        // Object members skip the comma here because name() already wrote it; for [1,2], value(2)
        // sees inArray and hasValue true and writes the comma.
        if (inArray && hasValue) {
            writer.write(",");
        }
        writer.write("\"");
        writer.write(Escaper.JSON.escape(value));
        writer.write("\"");
        markValueWritten();
        return this;
    }

    @Override
    public JsonWriter value(float value) throws IOException {
        if (inArray && hasValue) {
            writer.write(",");
        }
        // Number text comes from CssSerializer.formatFloat rather than Float.toString.
        writer.write(CssSerializer.formatFloat(value));
        markValueWritten();
        return this;
    }

    @Override
    public JsonWriter value(int value) throws IOException {
        if (inArray && hasValue) {
            writer.write(",");
        }
        writer.write(Integer.toString(value));
        markValueWritten();
        return this;
    }

    @Override
    public JsonWriter value(long value) throws IOException {
        if (inArray && hasValue) {
            writer.write(",");
        }
        writer.write(Long.toString(value));
        markValueWritten();
        return this;
    }

    @Override
    public JsonWriter value(boolean value) throws IOException {
        if (inArray && hasValue) {
            writer.write(",");
        }
        writer.write(Boolean.toString(value));
        markValueWritten();
        return this;
    }
}
