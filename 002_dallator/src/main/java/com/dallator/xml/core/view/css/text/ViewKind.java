/*
 * Kinds of character sequence a box can get, as chosen by ViewSequenceFactory.
 */
package com.dallator.xml.core.view.css.text;

public enum ViewKind
{
  VIEWROOT,
  GENERATED_REPLACED,
  TEXT_FORMATTER,
  BOXVIEW_SUPER,
  OTHER,
  ;
}
