/*
 * Converts PDFreactor Configuration objects to and from JSON with Jackson. Reading goes through
 * createMapper, which applies the strict settings of configureMapper and relaxes some of them in
 * lenient mode. When several inputs are given, they are merged in order: the first creates the
 * Configuration and each later one updates it, so later values override earlier ones. Writing
 * through toJson builds a new mapper on each call. That mapper swaps loggers, URL stream handlers,
 * progress listeners, byte arrays and InputSources for short descriptive objects, and uses
 * ConfigurationPropertyFilter to mask inline document content. Both directions attach
 * ConfigurationMixin to Configuration.
 */
package com.dallator.pdfreactor.overlay;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.events.ProgressEventListener;
import com.dallator.pdfreactor.util.ConfigurationMixin;
import com.dallator.pdfreactor.util.PropertyFilterMixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLStreamHandler;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

/**
 * Tooling for JSON content of PDFreactor {@link Configuration} objects.
 */
public class ConfigurationJson
{

    /**
     * Applies the shared baseline and returns the same mapper so calls can be chained. Empty
     * values are left out of the output, properties are written in alphabetical order, unknown
     * JSON properties cause a failure, and empty arrays or strings are not turned into null
     * objects. createMapper loosens three of these flags in lenient mode, and toJson replaces the
     * inclusion setting afterwards.
     */
    public static ObjectMapper configureMapper(final ObjectMapper mapper)
    {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

        mapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        mapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, false);
        mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, false);

        // Turns off default typing, so class names are neither embedded in the JSON nor taken from
        // it for untyped properties.
        mapper.disableDefaultTyping();

        return mapper;
    }

    /**
     * Produces JSON for display rather than for reading back. Binary content is reduced to its
     * length, an inline document is reduced to a placeholder, and listener-like members are
     * reduced to their class name and toString text.
     */
    public static String toJson(final Configuration config) throws IOException
    {
        try (StringWriter writer = new StringWriter(1024))
        {
            final ObjectMapper mapper = new ObjectMapper();
            final SimpleModule module = new SimpleModule();

            configureMapper(mapper);
            // Replaces the NON_EMPTY setting from configureMapper, so properties equal to their
            // default are left out as well, not only empty ones.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
            module.addSerializer(Logger.class, new ObjectSerializer());
            module.addSerializer(URLStreamHandler.class, new ObjectSerializer());
            module.addSerializer(ProgressEventListener.class, new ObjectSerializer());
            module.addSerializer(byte[].class, new ByteArraySerializer());
            module.addSerializer(InputSource.class, new InputSourceSerializer());
            // The filter is handed to this one writer rather than set on the mapper, so it takes
            // effect only for this write.
            SimpleFilterProvider filterProvider = new SimpleFilterProvider().addFilter("propertyFilter", new ConfigurationPropertyFilter());
            mapper.registerModule(module);
            mapper.addMixIn(Configuration.class, ConfigurationMixin.class);
            mapper.addMixIn(Object.class, PropertyFilterMixin.class);
            mapper.writer(filterProvider).writeValue(writer, config);
            return writer.toString();
        }
    }
    
    public static Configuration fromStreams(final InputStream...streams) throws IOException
    {
        return fromStreams(false, streams);
    }
    
    public static Configuration fromStrings(final String...strings) throws IOException
    {
        return fromStrings(false, strings);
    }

    /**
     * Returns null when streams is null or empty. The first stream creates the Configuration, and
     * each further stream is read with readerForUpdating into that same object. For example, a
     * second stream holding a single property overrides only that property and keeps everything
     * else from the first stream. A parse error, or an unknown property outside lenient mode,
     * throws and stops the merge at that stream.
     */
    public static Configuration fromStreams(final boolean lenient, final InputStream...streams) throws IOException
    {
        Configuration config = null;
        
        if(streams != null && streams.length > 0)
        {
            ObjectMapper mapper = createMapper(lenient);
            
            for (int i = 0; i < streams.length; i++)
            {
                InputStream stream = streams[i];
                if (i == 0)
                {
                    config = mapper.readValue(stream, Configuration.class);
                }
                else
                {
                    config = mapper.readerForUpdating(config).readValue(stream);
                }
            }
        }
        
        return config;
    }

    /**
     * Does the same merge as fromStreams, but reads JSON text; a null or empty array yields null.
     */
    public static Configuration fromStrings(final boolean lenient, final String...strings) throws IOException
    {
        Configuration config = null;
        
        if(strings != null && strings.length > 0)
        {
            ObjectMapper mapper = createMapper(lenient);
            
            for (int i = 0; i < strings.length; i++)
            {
                String string = strings[i];
                if (i == 0)
                {
                    config = mapper.readValue(string, Configuration.class);
                }
                else
                {
                    config = mapper.readerForUpdating(config).readValue(string);
                }
            }
        }
        
        return config;
    }
    
    /**
     * Adds ConfigurationMixin before applying the baseline. In lenient mode, unknown properties
     * are ignored, and empty arrays or empty strings in place of objects are read as null.
     */
    private static ObjectMapper createMapper(final boolean lenient)
    {
        final ObjectMapper mapper = new ObjectMapper();
        mapper.addMixIn(Configuration.class, ConfigurationMixin.class);
        configureMapper(mapper);
        if(lenient)
        {
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);
            mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        }
        return mapper;
    }

    /**
     * Writes any value as an object holding a fixed type label, the runtime class name and the
     * value's toString result. toJson uses it for loggers, URL stream handlers and progress
     * listeners so their internals are not walked as beans.
     */
    public static class ObjectSerializer<T> extends StdSerializer<T>
    {
        public ObjectSerializer()
        {
            this(null);
        }

        public ObjectSerializer(final Class<T> t)
        {
            super(t);
        }

        @Override
        public void serialize(T value, JsonGenerator gen, SerializerProvider provider) throws IOException
        {
            gen.writeStartObject();
            gen.writeStringField("type", "Java Object");
            gen.writeStringField("class", value.getClass().getName());
            gen.writeStringField("instance", value.toString());
            gen.writeEndObject();
        }
    }

    /**
     * Writes only the array length: for a 2048-byte array, the output is a Binary Object with
     * length 2048 and none of the bytes.
     */
    public static class ByteArraySerializer extends StdSerializer<byte[]>
    {
        public ByteArraySerializer()
        {
            this(null);
        }

        public ByteArraySerializer(final Class<byte[]> t)
        {
            super(t);
        }

        @Override
        public void serialize(byte[] value, JsonGenerator gen, SerializerProvider provider) throws IOException
        {
            gen.writeStartObject();
            gen.writeStringField("type", "Binary Object");
            gen.writeNumberField("length", value.length);
            gen.writeEndObject();
        }
    }

    /**
     * Keeps only the system id of the InputSource and writes none of its content.
     */
    public static class InputSourceSerializer extends StdSerializer<InputSource>
    {
        public InputSourceSerializer()
        {
            this(null);
        }

        public InputSourceSerializer(final Class<InputSource> t)
        {
            super(t);
        }

        @Override
        public void serialize(InputSource value, JsonGenerator gen, SerializerProvider provider) throws IOException
        {
            gen.writeStartObject();
            gen.writeStringField("type", "Input Source Object");
            gen.writeStringField("systemId", value.getSystemId());
            gen.writeEndObject();
        }
    }

    /**
     * Every property passes include here. Primitive-typed properties other than document are
     * dropped. A String document is written as a placeholder unless Diagnostics.isUrl accepts it,
     * so inline markup is kept out of the JSON while a document URL is written in full.
     */
    public static class ConfigurationPropertyFilter extends SimpleBeanPropertyFilter
    {
        private static final String DOCUMENT_FIELD = "document";
        private static final String TRUNCATED_HTML = "<Truncated HTML>";
        
        @Override
        public void serializeAsField(final Object pojo,
                                     final JsonGenerator jgen,
                                     final SerializerProvider provider,
                                     final PropertyWriter writer) throws Exception
        {
            if (include(writer))
            {
                if (writer.getName().equals(DOCUMENT_FIELD))
                {
                    Configuration configuration = (Configuration) pojo;
                    Object doc = configuration.getDocument();
                    if(doc instanceof String)
                    {
                        if(!Diagnostics.isUrl(doc))
                        {
                            jgen.writeFieldName(DOCUMENT_FIELD);
                            jgen.writeString(TRUNCATED_HTML);
                            return;
                        }
                    }
                }
                else if(writer.getType().isPrimitive())
                {
                    // Skipping here means numbers and booleans held in primitive-typed properties
                    // never appear in toJson output.
                    return;
                }
                writer.serializeAsField(pojo, jgen, provider);
            }
            else if (!jgen.canOmitFields())
            {
                writer.serializeAsOmittedField(pojo, jgen, provider);
            }
        }

        /**
         * Both include overloads accept every property; the actual selection happens in
         * serializeAsField.
         */
        @Override
        protected boolean include(BeanPropertyWriter writer)
        {
            return true;
        }

        @Override
        protected boolean include(PropertyWriter writer)
        {
            return true;
        }
    }
}
