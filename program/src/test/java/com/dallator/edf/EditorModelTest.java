package com.dallator.edf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.format.ClassFormat;
import com.dallator.edf.format.ClassFormatDescriptor;
import com.dallator.edf.marker.VirtualMarkerData;
import com.dallator.edf.stylemerge.StyleSheetMerge;

import org.junit.jupiter.api.Test;

/** Rules of the editor's model that its operations rest on: class formats, markers and merged style sheets. */
class EditorModelTest {

  @Test
  void aClassFormatWithoutAListTakesAnyClass() {
    ClassFormat format = new ClassFormatDescriptor((String[]) null).getClassFormat("note");
    assertEquals(2, format.getType());
    assertEquals("note", format.getCurClass());
  }

  @Test
  void equalMarkersAreOneEntryOfAHashSet() {
    Set<VirtualMarkerData> markers = new HashSet<>();
    markers.add(new VirtualMarkerData(2, 3));
    assertTrue(markers.contains(new VirtualMarkerData(2, 3)));
  }

  @Test
  void aMediaRuleForOtherMediaIsAppendedToTheMergedSheet() {
    CSSStyleSheetImpl primary = new CSSStyleSheetImpl("", "");
    primary.setCssText("@media print { p { color: red } }");
    CSSStyleSheetImpl secondary = new CSSStyleSheetImpl("", "");
    secondary.setCssText("@media screen { h1 { color: blue } }");
    String merged = new StyleSheetMerge(primary, secondary).performMerge().getCssText();
    assertTrue(merged.contains("h1"), merged);
  }
}
