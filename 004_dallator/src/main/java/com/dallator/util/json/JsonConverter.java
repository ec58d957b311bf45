package com.dallator.util.json;

import com.dallator.external.json.Json;
import com.dallator.external.json.JsonObject;
import com.dallator.external.json.JsonValue;
import com.dallator.util.json.utils.Engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * A {@link JsonConverter} instance can be used to convert a (Java) object into
 * JSON and vice versa.<br>
 * The conversion is done based on the object graphs' getters and setters, the
 * other access is not used!<br>
 * 
 */
public class JsonConverter extends Engine {

  /*
   * API
   */

  /**
   * Constructs an object based on the given JSON input stream.
   * 
   * @param in
   *          the input stream
   * @param rootClass
   *          the class of the root object
   * 
   * @return the instance
   * 
   * @throws JsonDeserializationException
   *           if there is a problem unmarshalling the object
   * @throws IOException
   *           if there is a problem reading the data from the stream
   */
  @SuppressWarnings("unchecked")
  public <T> T readValue(InputStream in, Class<T> rootClass) throws JsonDeserializationException, IOException {
    // The reader decodes the stream as UTF-8.
    InputStreamReader reader = new InputStreamReader(in, "UTF-8");
    try {
      JsonValue value = Json.parse(reader);
      // The input must be a JSON object at the top level; a top-level array or scalar fails in
      // asObject before any unmarshalling starts.
      return (T) unmarshalObject(value.asObject(), rootClass);
    } finally {
      // Closing the reader also closes the caller's stream, even when parsing fails.
      reader.close();
    }
  }

  /**
   * Writes the given object to the given JSON output stream.
   * 
   * @param out
   *          the output stream
   * @param rootObject
   *          the object
   * 
   * @throws JsonSerializationException
   *           if there is a problem marshalling the object
   * @throws IOException
   *           if there is a problem writing the data to the stream
   */
  public void writeValue(OutputStream out, Object rootObject) throws JsonSerializationException, IOException {
    // The object is marshalled before the writer is opened, so a marshalling failure leaves the
    // stream untouched and open.
    JsonObject jsonObject = marshalObject(rootObject);
    OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
    try {
      jsonObject.writeTo(writer);
    } finally {
      // Closing flushes the buffered writer; without this, output could stay unwritten. The
      // caller's stream is closed as well.
      writer.close();
    }
  }

}
