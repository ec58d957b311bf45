/*
 * Uses the inherited inline configuration unchanged and declares only a public no-argument
 * constructor.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.inline.InlineConfig;

public class XHTMLInlineConfig extends InlineConfig {
    public XHTMLInlineConfig() {
    }
}
