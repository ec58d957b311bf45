package com.dallator.util.dump;

import java.io.Closeable;
import java.io.IOException;

/**
 * Interface for writing JSON data to a stream.
 */
public interface JsonWriter extends Closeable {

    /**
     * Begin an object.
     *
     * @return The writer itself
     * @throws IOException on error
     * @see #endObject()
     */
    public JsonWriter beginObject() throws IOException;

    /**
     * End the current object.
     *
     * @return The writer itself
     * @throws IOException on error
     * @see #beginObject()
     */
    public JsonWriter endObject() throws IOException;

    /**
     * Begin an array.
     *
     * @return The writer itself
     * @throws IOException on error
     * @see #endArray()
     */
    public JsonWriter beginArray() throws IOException;

    /**
     * End the current array.
     *
     * @return The writer itself
     * @throws IOException on error
     * @see #beginArray()
     */
    public JsonWriter endArray() throws IOException;

    /**
     * Set a field name.
     *
     * @param name The field name
     * @return The writer itself
     * @throws IOException on error
     * @see #value(String)  
     */
    public JsonWriter name(String name) throws IOException;

    /**
     * Add a string value.
     * 
     * @param value The string value
     * @return The writer itself
     * @throws IOException on error
     * @see #name(String) 
     */
    public JsonWriter value(String value) throws IOException;

    /**
     * Add a float value.
     * 
     * @param value The float value
     * @return The writer itself
     * @throws IOException on error
     * @see #name(String) 
     */
    public JsonWriter value(float value) throws IOException;

    /**
     * Add an int value.
     * 
     * @param value The int value
     * @return The writer itself
     * @throws IOException on error
     * @see #name(String) 
     */
    public JsonWriter value(int value) throws IOException;

    /**
     * Add a long value.
     * 
     * @param value The long value
     * @return The writer itself
     * @throws IOException on error
     * @see #name(String) 
     */
    public JsonWriter value(long value) throws IOException;

    /**
     * Add a boolean value.
     * 
     * @param value The boolean value
     * @return The writer itself
     * @throws IOException on error
     * @see #name(String) 
     */
    public JsonWriter value(boolean value) throws IOException;
}
