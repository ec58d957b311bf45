/*
 * Jackson mix-in for a configuration type that hides four properties and leaves the String
 * overload as the only document setter bound from JSON.
 */
package com.dallator.pdfreactor.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.dallator.util.annotations.MarkerAnnotation;

import org.xml.sax.InputSource;

/**
 * These names are skipped both when reading and writing, so JSON input containing them raises no
 * unknown-property error.
 */
@JsonIgnoreProperties({"addLinks", "addBookmarks", "logger", "loggers"})
@MarkerAnnotation(enabled = true)
public interface ConfigurationMixin {

    // Only the String variant is used when the document is read from JSON.
    @JsonSetter
    void setDocument(String document);

    @JsonIgnore
    void setDocument(InputSource document);

    @JsonIgnore
    void setDocument(Object document);

    @JsonIgnore
    void setDocument(byte[] document);

}
