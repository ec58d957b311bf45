package com.dallator.util.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker that is not retained beyond the source code.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface SourceOnlyMarker {

}
