/*
 * Static entry points for reading and writing Configuration objects as JSON. Each delegates to
 * ConfigurationJson only when the Jackson library is present. Availability is checked once, when
 * the class is initialized. Without Jackson, every method throws the runtime form of a
 * MissingDependencyException naming the library, instead of failing later on a missing class.
 */
package com.dallator.pdfreactor.util;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Exceptions.MissingDependencyException;
import com.dallator.pdfreactor.conversion2.ConfigurationJson;
import com.dallator.util.annotations.CodeMarker;
import com.dallator.util.logging.LibraryToolkit;

import java.io.IOException;
import java.io.InputStream;

@CodeMarker(enabled = true)
public class JsonUtil {

	private static final boolean IS_AVAILABLE = LibraryToolkit.isAvailable(LibraryToolkit.Lib.JACKSON);
	private static final String DEPENDENCY_NAME = LibraryToolkit.Lib.JACKSON.getLibName();

	public static Configuration parseConfig(InputStream... streams) throws IOException {
		if (IS_AVAILABLE) {
			return ConfigurationJson.readConfigurationStreams(streams);
		} else {
			throw new MissingDependencyException(DEPENDENCY_NAME).asRuntimeException();
		}
	}

	/**
	 * The includeUnknownFields flag is passed through to ConfigurationJson's lenient reader, which
	 * also decides how several streams are combined.
	 */
	public static Configuration parseConfig(boolean includeUnknownFields, InputStream... streams) throws IOException {
		if (IS_AVAILABLE) {
			return ConfigurationJson.readConfigurationStreamsLenient(includeUnknownFields, streams);
		} else {
			throw new MissingDependencyException(DEPENDENCY_NAME).asRuntimeException();
		}
	}

	/**
	 * Reads into the given Configuration subtype. The result is cast to T without a check, so this
	 * relies on readObjectStreams returning an instance of implementationType.
	 */
	public static <T extends Configuration> T parseConfig(Class<T> implementationType, boolean includeUnknownFields, InputStream... streams) throws IOException {
		if (IS_AVAILABLE) {
			return (T) ConfigurationJson.readObjectStreams(includeUnknownFields, implementationType, streams);
		} else {
			throw new MissingDependencyException(DEPENDENCY_NAME).asRuntimeException();
		}
	}

	/**
	 * String counterpart of the stream reader; it takes JSON text directly.
	 */
	public static Configuration parseConfig(String... strings) throws IOException {
		if (IS_AVAILABLE) {
			return ConfigurationJson.readConfigurationStrings(strings);
		} else {
			throw new MissingDependencyException(DEPENDENCY_NAME).asRuntimeException();
		}
	}

	public static Configuration parseConfig(boolean includeUnknownFields, String... strings) throws IOException {
		if (IS_AVAILABLE) {
			return ConfigurationJson.readConfigurationStringsLenient(includeUnknownFields, strings);
		} else {
			throw new MissingDependencyException(DEPENDENCY_NAME).asRuntimeException();
		}
	}

	public static String serializeConfig(Configuration configuration) throws IOException {
		if (IS_AVAILABLE) {
			return ConfigurationJson.toJson(configuration);
		} else {
			throw new MissingDependencyException(DEPENDENCY_NAME).asRuntimeException();
		}
	}

}
