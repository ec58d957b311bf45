/*
 * Empty type whose only role is carrying its two annotations.
 */
package com.dallator.pdfreactor.util;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.dallator.util.annotations.MarkerAnnotation;

/**
 * Jackson looks up a registered filter under this exact id when serializing.
 */
@JsonFilter("propertyFilter")
@MarkerAnnotation(enabled = true)
public interface PropertyFilterMixin {
}
