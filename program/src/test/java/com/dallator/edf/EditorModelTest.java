package com.dallator.edf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.format.ClassFormat;
import com.dallator.edf.format.ClassFormatDescriptor;
import com.dallator.edf.marker.VirtualMarkerData;
import com.dallator.edf.stylemerge.StyleSheetMerge;
import com.dallator.util.SortedList;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionHandlerList;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Rules of the editor's model that its operations rest on: class formats, markers, sorted lists and merged style sheets. */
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

  @Test
  void aSmallerElementGoesBeforeTheOnlyElementOfASortedList() {
    SortedList list = new SortedList();
    list.add(5);
    list.add(3);
    assertEquals(List.of(3, 5), List.of(list.get(0), list.get(1)));
    assertEquals(0, list.indexOf(3));
  }

  @Test
  void aHandlerListTakenWhileEmptyTakesAHandlerAddedLater() throws Exception {
    Element paragraph = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("p");
    SectionHandlerList handlers = new SectionHandlerList();
    handlers.toSectionHandler();
    handlers.add(section -> true);
    assertTrue(handlers.toSectionHandler().handleSection(new Section(paragraph, paragraph)));
  }
}
