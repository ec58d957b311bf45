/*
 * Kinds of sequence RangeFactory builds; OTHER marks style info of any other type.
 */
package com.dallator.xml.core.view.layout.text;

public enum ViewKind
{

    VIEWROOT,
    GENERATED_REPLACED,
    TEXT_FORMATTER,
    BOXVIEW_SUPER,
    OTHER,

}
