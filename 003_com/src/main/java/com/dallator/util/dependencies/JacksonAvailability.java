/*
 * Reports whether the Jackson annotation, core and databind libraries are on the class path by
 * resolving the class literals of twelve types spread over them, including the serializer and
 * property-filter classes.
 */
package com.dallator.util.dependencies;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

class JacksonAvailability {

	public static boolean isAvailable() {
		try {
			// These annotations live in the jackson-annotations library, so a class path with only
			// core and databind still fails here.
			JsonFilter.class.getCanonicalName();
			JsonInclude.class.getCanonicalName();
			JsonGenerator.class.getCanonicalName();
			ObjectMapper.class.getCanonicalName();
			SerializerProvider.class.getCanonicalName();
			SimpleModule.class.getCanonicalName();
			BeanPropertyWriter.class.getCanonicalName();
			FilterProvider.class.getCanonicalName();
			PropertyWriter.class.getCanonicalName();
			SimpleBeanPropertyFilter.class.getCanonicalName();
			SimpleFilterProvider.class.getCanonicalName();
			StdSerializer.class.getCanonicalName();
		} catch (LinkageError|Exception e) {
			// Any load failure, such as NoClassDefFoundError, becomes false; success needs all
			// twelve types to resolve.
			return false;
		}
		return true;
	}

}
