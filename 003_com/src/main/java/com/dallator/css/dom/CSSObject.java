package com.dallator.css.dom;

/**
 * A unit of a loaded style sheet that styles are collected from: a sheet, a rule list or a rule.
 * The style rule matcher walks these objects and reads their rules.
 */
public interface CSSObject {
}
