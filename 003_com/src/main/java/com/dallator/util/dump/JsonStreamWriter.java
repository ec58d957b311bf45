/*
 * Writes JSON text as UTF-8 from a sequence of streaming calls. The begin and end calls open and
 * close objects and arrays, name writes an object key, and each value call writes one scalar. Two
 * parallel stacks record, for each open container, whether it is an array and whether it has an
 * item yet, and the inArray and hasItems fields mirror their top entries. Each end call must match
 * an earlier begin, and text reaches the stream on close.
 */
package com.dallator.util.dump;

import com.dallator.util.JsonUtil;
import com.dallator.util.CssEscaper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A JsonWriter that writes directly to an OutputStream.
 */
public class JsonStreamWriter implements JsonWriter {

    private final OutputStreamWriter writer;

    /**
     * Holds one entry per open container, true for arrays; the root entry pushed by the
     * constructor keeps the list non-empty after balanced end calls.
     */
    private final ArrayList<Boolean> containerStack = new ArrayList<>(256);

    private boolean inArray = false;

    /**
     * Parallel to containerStack, this records whether the container at the same depth has written
     * an item, which decides whether the next item needs a leading comma.
     */
    private final ArrayList<Boolean> itemFlags = new ArrayList<>(256);

    private boolean hasItems = false;

    /**
     * Create a new writer.
     *
     * @param out The stream to write to
     */
    public JsonStreamWriter(final OutputStream out) {
        writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);

        pushContainer(false);
        pushItemFlag();
    }

    private void pushContainer(final boolean inArray) {
        containerStack.add(inArray);
        this.inArray = inArray;
    }

    private void popContainer() {
        containerStack.remove(containerStack.size() - 1);
        // An end call with no matching begin removes the root entry, and this get then throws
        // IndexOutOfBoundsException.
        inArray = containerStack.get(containerStack.size() - 1);
    }

    private void pushItemFlag() {
        itemFlags.add(false);
        hasItems = false;
    }


    private void markItem() {
        itemFlags.set(itemFlags.size() - 1, true);
        hasItems = true;
    }

    private void popItemFlag() {
        itemFlags.remove(itemFlags.size() - 1);
        hasItems = itemFlags.get(itemFlags.size() - 1);
    }

    @Override
    public void close() throws IOException {
        // Closing the OutputStreamWriter pushes its buffered characters to the stream and closes
        // that stream too.
        writer.close();
    }

    @Override
    public JsonWriter beginObject() throws IOException {
        if (inArray && hasItems) {
            writer.write(",");
        }

        // The enclosing container is marked before the new one is pushed, so a later sibling or
        // key there gets its comma.
        markItem();

        pushContainer(false);
        pushItemFlag();

        writer.write("{");

        return this;
    }

    @Override
    public JsonWriter endObject() throws IOException {
        popContainer();
        popItemFlag();

        writer.write("}");

        return this;
    }

    @Override
    public JsonWriter beginArray() throws IOException {
        if (inArray && hasItems) {
            writer.write(",");
        }

        markItem();

        pushContainer(true);
        pushItemFlag();

        writer.write("[");

        return this;
    }

    @Override
    public JsonWriter endArray() throws IOException {
        popContainer();
        popItemFlag();

        writer.write("]");

        return this;
    }

    @Override
    public JsonWriter name(String name) throws IOException {
        // Inside an object only keys write commas, because values there see inArray false. In
        // {"a":1,"b":[2,3]} the comma before "b" comes from here, while the one in [2,3] comes
        // from value(3).
        if (hasItems) {
            writer.write(",");
        }

        writer.write("\"");
        writer.write(JsonUtil.JSON.escape(name));
        writer.write("\":");

        return this;
    }

    @Override
    public JsonWriter value(String value) throws IOException {
        if (inArray && hasItems) {
            writer.write(",");
        }
        
        writer.write("\"");
        writer.write(JsonUtil.JSON.escape(value));
        writer.write("\"");

        // This is marked after writing, so the comma check above saw the state from before this
        // value.
        markItem();

        return this;
    }

    @Override
    public JsonWriter value(float value) throws IOException {
        if (inArray && hasItems) {
            writer.write(",");
        }

        writer.write(CssEscaper.formatFloat(value));

        markItem();

        return this;
    }

    @Override
    public JsonWriter value(int value) throws IOException {
        if (inArray && hasItems) {
            writer.write(",");
        }

        writer.write(Integer.toString(value));

        markItem();

        return this;
    }

    @Override
    public JsonWriter value(long value) throws IOException {
        if (inArray && hasItems) {
            writer.write(",");
        }

        writer.write(Long.toString(value));

        markItem();

        return this;
    }

    @Override
    public JsonWriter value(boolean value) throws IOException {
        if (inArray && hasItems) {
            writer.write(",");
        }

        writer.write(Boolean.toString(value));

        markItem();

        return this;
    }

}
