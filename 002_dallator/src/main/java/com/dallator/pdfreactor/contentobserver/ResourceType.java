/*
 * Kinds of resource that a MissingResource can name, exposed through the same Expose annotation as
 * the classes that report them.
 */
package com.dallator.pdfreactor.contentobserver;

import com.dallator.pdfreactor.api.Expose;
import com.dallator.util.annotations.SecurityAware;

@Expose
@SecurityAware(enabled = true)
public enum ResourceType {
  UNKNOWN, STYLESHEET, SCRIPT, IMAGE, FONT, OBJECT, IFRAME, RUNNING_DOCUMENT, ICC_PROFILE, MERGE_DOCUMENT, ATTACHMENT
}
