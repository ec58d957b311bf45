/*
 * Declares a streaming JSON builder whose calls return the writer for chaining; callers nest begin
 * and end calls in order and write a name before each object member value.
 */
package com.dallator.util.json;

import java.io.Closeable;
import java.io.IOException;

public interface JsonWriter extends Closeable {
    JsonWriter beginObject() throws IOException;

    JsonWriter endObject() throws IOException;

    JsonWriter beginArray() throws IOException;

    JsonWriter endArray() throws IOException;

    JsonWriter name(String name) throws IOException;

    JsonWriter value(String value) throws IOException;

    JsonWriter value(float value) throws IOException;

    JsonWriter value(int value) throws IOException;

    JsonWriter value(long value) throws IOException;

    JsonWriter value(boolean value) throws IOException;
}
