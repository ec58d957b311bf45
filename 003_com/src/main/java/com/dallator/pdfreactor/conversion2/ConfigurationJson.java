/*
 * Converts Configuration objects to and from JSON with Jackson. Every mapper is made by
 * buildMapper, which sets a shared strict baseline that each caller adjusts through a builder
 * customizer. Writing switches to NON_DEFAULT inclusion and adds summary serializers for loggers,
 * stream handlers, listeners, input sources, byte arrays and paths. For a Configuration it also
 * adds a filter that masks the license key and replaces inline document markup with a marker.
 * Reading parses the first input into a new object and merges each later input into that same
 * object, so later inputs override earlier ones property by property.
 */
package com.dallator.pdfreactor.conversion2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.PropertyFilter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.events.ProgressEventListener;
import com.dallator.pdfreactor.util.ConfigurationMixin;
import com.dallator.pdfreactor.util.PropertyFilterMixin;
import com.dallator.util.TextUtils;
import com.dallator.w3c.css.sac.InputSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.logging.Logger;

public class ConfigurationJson {

  /**
   * Name of the property that ConfigurationPropertyFilter replaces with maskedValue whenever the
   * key is non-empty.
   */
  public static final String licenseKeyProperty = "licenseKey";
  public static final String maskedValue = "***";

  /**
   * Builds a mapper with only the baseline settings of buildMapper and no customizer.
   */
  public static JsonMapper createDefaultMapper() {
    return createMapper(null);
  }

  public static JsonMapper createMapper(Consumer<JsonMapper.Builder> customizer) {
    return buildMapper(null, customizer);
  }

  /**
   * The customizer runs after the baseline settings, so any setting it configures replaces the
   * baseline value. serializeToJson relies on this to swap NON_EMPTY for NON_DEFAULT, and
   * createObjectMapper relies on it to relax the three strictness flags.
   */
  public static JsonMapper buildMapper(JsonFactory jf, Consumer<JsonMapper.Builder> customizer) {
    JsonMapper.Builder builder = JsonMapper.builder(jf);

    // NON_EMPTY leaves out null values and empty strings, collections, maps and arrays when
    // writing.
    builder.serializationInclusion(JsonInclude.Include.NON_EMPTY);
    builder.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
    // With this baseline, any JSON property that does not map onto the target type raises an
    // exception; only lenient reading turns it off.
    builder.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    builder.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, false);
    builder.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, false);
    // Without default typing, no class names are written or read, so the parsed object always has
    // the type the caller asks for.
    builder.deactivateDefaultTyping();

    if (customizer != null) {
      customizer.accept(builder);
    }

    return builder.build();
  }


  public static String toJson(Configuration configuration) throws IOException {
    return toJsonFormatted(configuration, false);
  }

  public static String toJsonFormatted(Configuration configuration, boolean indentOutput) throws IOException {
    return serializeToJson(configuration, indentOutput);
  }

  /**
   * A new mapper is built on every call because the mixin is tied to the runtime class of the
   * argument. The property filter is used only when the object is a Configuration or a subclass of
   * it.
   */
  public static String serializeToJson(Object object, boolean indentOutput) throws IOException {
    try (StringWriter sw = new StringWriter(1024)) {
      // For any other object, both filter and provider stay null, and the Object mixin below is
      // not added, so no filter id is ever asked for without a provider.
      PropertyFilter filter = (object instanceof Configuration) ? new ConfigurationPropertyFilter() : null;
      FilterProvider fp = (filter != null ? new SimpleFilterProvider().addFilter("propertyFilter", filter) : null);
      ObjectWriter writer = ConfigurationJson.createMapper((builder) -> {
        // NON_DEFAULT replaces the baseline NON_EMPTY, so values equal to their type's default are
        // also left out.
        builder.serializationInclusion(JsonInclude.Include.NON_DEFAULT);
        SimpleModule module = new SimpleModule();
        // Values of these four types are written as a small summary object holding the class name
        // and toString text, not as beans.
        module.addSerializer(Logger.class, new ObjectSerializer());
        module.addSerializer(URLStreamHandler.class, new ObjectSerializer());
        module.addSerializer(ProgressEventListener.class, new ObjectSerializer());
        module.addSerializer(InputSource.class, new ObjectSerializer());
        // Byte arrays are written as their length only; their content never reaches the JSON.
        module.addSerializer(byte[].class, new BinarySerializer());
        module.addSerializer(org.xml.sax.InputSource.class, new InputSourceSerializer());
        module.addSerializer(Path.class, new PathSerializer());
        builder.addModule(module);
        // The mixin is registered on the runtime class of the object, not on Configuration, so a
        // subclass instance receives it too.
        builder.addMixIn(object.getClass(), ConfigurationMixin.class);
        if (fp != null) {
          builder.addMixIn(Object.class, PropertyFilterMixin.class);
        }
      }).writer(fp);
      if (indentOutput) {
        writer = writer.withDefaultPrettyPrinter();
      }
      // Closing the StringWriter at the end of the try block does not affect the text that
      // toString returns.
      writer.writeValue(sw, object);
      return sw.toString();
    }
  }


  public static Configuration readConfigurationStreams(InputStream... streams) throws IOException {
    return readConfigurationStreamsLenient(false, streams);
  }

  public static Configuration readConfigurationStrings(String... strings) throws IOException {
    return readConfigurationStringsLenient(false, strings);
  }

  public static Configuration readConfigurationStreamsLenient(boolean ignoreUnknownProperties, InputStream... streams) throws IOException {
    return (Configuration) readObjectStreams(ignoreUnknownProperties, Configuration.class, streams);
  }

  /**
   * Returns null when streams is null or empty. For example, a first stream {"a":1,"b":2} followed
   * by {"b":3} gives an object with a=1 and b=3.
   */
  public static Object readObjectStreams(boolean ignoreUnknownProperties, Class<?> clazz, InputStream... streams) throws IOException {
    Object object = null;
    if (streams != null && streams.length > 0) {
      ObjectMapper mapper = createObjectMapper(ignoreUnknownProperties);
      for (int i = 0; i < streams.length; i++) {
        InputStream tmpObject = streams[i];
        if (i == 0) {
          object = mapper.readValue(tmpObject, clazz);
        } else {
          // Later inputs update the same instance in place, so properties that are absent from a
          // later input keep their earlier values.
          object = mapper.readerForUpdating(object).readValue(tmpObject);
        }
      }
    }
    return object;
  }

  public static Configuration readConfigurationStringsLenient(boolean ignoreUnknownProperties, String... strings) throws IOException {
    return readObjectStrings(Configuration.class, ignoreUnknownProperties, strings);
  }

  /**
   * Applies the same merge order as readObjectStreams to strings, and casts the result to the
   * requested subclass type.
   */
  public static <T extends Configuration> T readObjectStrings(Class<T> clazz, boolean ignoreUnknownProperties, String... strings) throws IOException {
    Configuration object = null;
    if (strings != null && strings.length > 0) {
      ObjectMapper mapper = createObjectMapper(ignoreUnknownProperties);
      for (int i = 0; i < strings.length; i++) {
        String json = strings[i];
        if (i == 0) {
          object = mapper.readValue(json, clazz);
        } else {
          object = mapper.readerForUpdating(object).readValue(json);
        }
      }
    }
    return (T) object;
  }

  /**
   * Registers the mixin on Configuration itself, since both readers only ever produce
   * Configuration or a subclass of it.
   */
  private static ObjectMapper createObjectMapper(boolean ignoreUnknownProperties) {
    return createMapper(builder -> {
      builder.addMixIn(Configuration.class, ConfigurationMixin.class);
      // Lenient mode ignores unknown properties and also accepts empty JSON arrays and empty
      // strings as null for object-valued properties, where strict mode fails on them.
      if (ignoreUnknownProperties) {
        builder.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        builder.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);
        builder.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
      }
    });
  }

  /**
   * The no-argument constructor passes a null handled type, and the type comes from the
   * addSerializer registration. Output looks like {"type":"Java
   * Object","class":"java.util.logging.Logger","instance":"..."}.
   */
  public static class ObjectSerializer<T> extends StdSerializer<T> {
    public ObjectSerializer() {
      this(null);
    }

    public ObjectSerializer(Class<T> t) {
      super(t);
    }

    @Override
    public void serialize(T object, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      jgen.writeStartObject();
      jgen.writeStringField("type", "Java Object");
      jgen.writeStringField("class", object.getClass().getName());
      String minimalString = object.toString();
      jgen.writeStringField("instance", TextUtils.escapeQuotes(minimalString));
      jgen.writeEndObject();
    }
  }

  /**
   * A 2048-byte array, for example, is written as {"type":"Binary Object","length":2048}.
   */
  public static class BinarySerializer extends StdSerializer<byte[]> {
    public BinarySerializer() {
      this(null);
    }

    public BinarySerializer(Class<byte[]> t) {
      super(t);
    }

    @Override
    public void serialize(byte[] object, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      jgen.writeStartObject();
      jgen.writeStringField("type", "Binary Object");
      jgen.writeNumberField("length", object.length);
      jgen.writeEndObject();
    }
  }

  /**
   * Only the system id is kept; a null system id is written as JSON null.
   */
  public static class InputSourceSerializer extends StdSerializer<org.xml.sax.InputSource> {
    public InputSourceSerializer() {
      this(null);
    }

    public InputSourceSerializer(Class<org.xml.sax.InputSource> t) {
      super(t);
    }

    @Override
    public void serialize(org.xml.sax.InputSource object, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      jgen.writeStartObject();
      jgen.writeStringField("type", "Input Source Object");
      jgen.writeStringField("systemId", object.getSystemId());
      jgen.writeEndObject();
    }
  }

  /**
   * A path is written as a plain JSON string such as "/tmp/out.pdf", not as an object.
   */
  public static class PathSerializer extends StdSerializer<Path> {
    public PathSerializer() {
      this(null);
    }

    public PathSerializer(Class<Path> t) {
      super(t);
    }

    @Override
    public void serialize(Path object, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      jgen.writeString(object.toString());
    }
  }

  /**
   * Both include overloads return true, so every property reaches the special cases in
   * serializeAsField.
   */
  public static class ConfigurationPropertyFilter extends SimpleBeanPropertyFilter {
    private static final String documentField = "document";
    private static final String truncatedMarker = "<Truncated HTML>";

    @Override
    public void serializeAsField(Object bean, JsonGenerator jgen, SerializerProvider prov, PropertyWriter writer) throws Exception {
      if (include(writer)) {
        if (writer.getName().equals(ConfigurationPropertyFilter.documentField)) {
          // a document given as a string that is not a URL is replaced by a marker
          Object document = ((Configuration) bean).getDocument();
          // A String document that Diagnostics.isUrl rejects is written as the marker. URL strings
          // and documents that are not strings go through normal serialization at the end of the
          // method.
          boolean stringNotUrl = (document instanceof String && !Diagnostics.isUrl(document));
          boolean writeTruncatedMarker = stringNotUrl;
          if (writeTruncatedMarker) {
            jgen.writeFieldName(documentField);
            jgen.writeString(truncatedMarker);
            return;
          }
        } else if (writer.getName().equals(ConfigurationJson.licenseKeyProperty) && bean instanceof Configuration) {
          // Only a non-empty key is masked. A null or empty key falls through to normal
          // serialization, where NON_DEFAULT inclusion can leave it out.
          boolean writeLicenseKeyMarker = !TextUtils.isEmpty((CharSequence) ((Configuration) bean).getLicenseKey());
          if (writeLicenseKeyMarker) {
            jgen.writeFieldName(ConfigurationJson.licenseKeyProperty);
            jgen.writeString(ConfigurationJson.maskedValue);
            return;
          }
        } else if (writer.getType().isPrimitive()) {
          // primitive properties are skipped
          return;
        }
        writer.serializeAsField(bean, jgen, prov);
      } else if (!jgen.canOmitFields()) {
        writer.serializeAsOmittedField(bean, jgen, prov);
      }
    }

    @Override
    protected boolean include(BeanPropertyWriter writer) {
      return true;
    }

    @Override
    protected boolean include(PropertyWriter writer) {
      return true;
    }
  }

}
