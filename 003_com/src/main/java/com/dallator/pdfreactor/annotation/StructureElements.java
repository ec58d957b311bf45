package com.dallator.pdfreactor.annotation;

import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDictionary;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfNumber;
import com.dallator.lowagie.text.pdf.PdfObject;
import com.dallator.lowagie.text.pdf.PdfString;
import com.dallator.lowagie.text.pdf.PdfStructureElement;
import com.dallator.lowagie.text.pdf.PdfStructureTreeRoot;
import com.dallator.lowagie.text.pdf.PdfWriter;

import java.io.IOException;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Edits of the structure tree that the PDF library's structure elements don't offer: attributes
 * gathered in arrays, IDs with the root's ID tree, moving and removing elements, content after kid
 * elements and references to annotations. An element's parent and tree root are private fields of the library's element; they
 * are read and, on a move, changed through reflection, so that getParent() stays true.
 */
public final class StructureElements {

  private static final Field PARENT = field("parent");

  private static final Field TOP = field("top");

  /** The IDs of each tree root, sorted as a name tree needs them. */
  private static final Map<PdfStructureTreeRoot, TreeMap<String, PdfObject>> IDS = new WeakHashMap<>();

  private StructureElements() {
  }

  private static Field field(String name) {
    try {
      Field f = PdfStructureElement.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
    } catch (NoSuchFieldException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Object get(Field f, PdfStructureElement element) {
    try {
      return f.get(element);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The dictionary whose /K holds the element: its parent element or the tree root. */
  private static PdfDictionary container(PdfStructureElement element) {
    PdfDictionary parent = element.getParent();
    return parent != null ? parent : (PdfStructureTreeRoot) get(TOP, element);
  }

  /** Adds a value to the array under the key; a single value there becomes the array's first. */
  public static void addToArray(PdfStructureElement element, PdfName key, PdfObject value) {
    PdfObject old = element.get(key);
    PdfArray array;
    if (old instanceof PdfArray) {
      array = (PdfArray) old;
    } else {
      array = new PdfArray();
      if (old != null) {
        array.add(old);
      }
      element.put(key, array);
    }
    array.add(value);
  }

  /** Sets the element's /ID and enters it into the /IDTree of its tree root. */
  public static void setId(PdfStructureElement element, String id) {
    element.put(PdfName.ID, new PdfString(id));
    PdfStructureTreeRoot root = (PdfStructureTreeRoot) get(TOP, element);
    synchronized (IDS) {
      TreeMap<String, PdfObject> ids = IDS.computeIfAbsent(root, r -> new TreeMap<>());
      ids.put(id, element.getReference());
      PdfArray names = new PdfArray();
      for (Map.Entry<String, PdfObject> e : ids.entrySet()) {
        names.add(new PdfString(e.getKey()));
        names.add(e.getValue());
      }
      PdfDictionary tree = new PdfDictionary();
      tree.put(PdfName.NAMES, names);
      root.put(new PdfName("IDTree"), tree);
    }
  }

  /** Takes the element out of the /K of its parent (or of the tree root). */
  public static void removeFromParent(PdfStructureElement element) {
    PdfDictionary container = container(element);
    PdfObject kids = container.get(PdfName.K);
    if (kids instanceof PdfArray) {
      ((PdfArray) kids).getArrayList().remove(element);
      if (((PdfArray) kids).isEmpty()) {
        container.remove(PdfName.K);
      }
    }
  }

  /** Makes the element the last kid of another element. */
  public static void move(PdfStructureElement element, PdfStructureElement newParent) {
    removeFromParent(element);
    PdfObject kids = newParent.get(PdfName.K);
    PdfArray array;
    if (kids instanceof PdfArray) {
      array = (PdfArray) kids;
    } else {
      array = new PdfArray();
      if (kids != null) {
        array.add(kids);
      }
      newParent.put(PdfName.K, array);
    }
    array.add(element);
    element.put(PdfName.P, newParent.getReference());
    try {
      PARENT.set(element, newParent);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Begins a marked-content sequence of the element on the content. The library takes content only
   * into an element whose kids start with content ("The structure has kids."), so where they start
   * with an element, its reference to the content is made in a stand-in list that starts with
   * content and then appended to the element's kids. An element's first content is put by the
   * library as a single number, which takes no kid element after it ("The parent has already
   * another function."), so it is made a list.
   */
  public static void beginMarkedContent(PdfContentByte content, PdfStructureElement element) {
    PdfObject kids = element.get(PdfName.K);
    if (!(kids instanceof PdfArray) || ((PdfArray) kids).isEmpty() || ((PdfArray) kids).getPdfObject(0).isNumber()) {
      content.beginMarkedContentSequence(element);
      if (element.get(PdfName.K).isNumber()) {
        element.put(PdfName.K, new PdfArray(element.get(PdfName.K)));
      }
      return;
    }
    PdfArray standIn = new PdfArray(new PdfNumber(0));
    element.put(PdfName.K, standIn);
    try {
      content.beginMarkedContentSequence(element);
    } finally {
      for (int i = 1; i < standIn.size(); i++) {
        ((PdfArray) kids).add(standIn.getPdfObject(i));
      }
      element.put(PdfName.K, kids);
    }
  }

  /**
   * Writes the elements under kids that mix elements and content, to be called on the document's
   * element before the document is closed. The library writes the element kids of a list that
   * starts with an element, taking every item of it for an element, and leaves a list that starts
   * with content as it is, so that its elements are never written: such elements are written here
   * with all their kids, and a mixed list that does not start with content is kept behind a
   * reference of its own, which the library passes by.
   */
  public static void writeMixedKids(PdfStructureElement element) {
    PdfObject kids = element.get(PdfName.K);
    if (!(kids instanceof PdfArray)) {
      return;
    }
    PdfArray array = (PdfArray) kids;
    boolean mixed = false;
    for (Object kid : array.getArrayList()) {
      mixed |= !(kid instanceof PdfStructureElement);
    }
    try {
      if (!mixed) {
        for (Object kid : array.getArrayList()) {
          writeMixedKids((PdfStructureElement) kid);
        }
      } else {
        PdfWriter writer = ((PdfStructureTreeRoot) get(TOP, element)).getWriter();
        writeKids(array, writer);
        if (!array.getPdfObject(0).isNumber()) {
          element.put(PdfName.K, writer.addToBody(array).getIndirectReference());
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Writes the elements of the list with their kids, each replaced by its reference. */
  private static void writeKids(PdfArray kids, PdfWriter writer) throws IOException {
    for (int i = 0; i < kids.size(); i++) {
      if (kids.getPdfObject(i) instanceof PdfStructureElement) {
        PdfStructureElement kid = (PdfStructureElement) kids.getPdfObject(i);
        if (kid.get(PdfName.K) instanceof PdfArray) {
          writeKids((PdfArray) kid.get(PdfName.K), writer);
        }
        writer.addToBody(kid, kid.getReference());
        kids.set(i, kid.getReference());
      }
    }
  }

  /**
   * Adds a reference to an annotation (or form field) to the element's kids. The reference is an
   * /OBJR dictionary, no structure element (those are the kids with a /S that the tagger walks), so
   * its list counts as mixed and writeMixedKids writes it with the tree. The library's parent tree
   * only holds the marked content of pages, so the annotation gets no /StructParent entry and the
   * key is not used.
   */
  public static void addObjectReference(PdfStructureElement element, PdfAnnotation annotation, int structParentKey) {
    PdfDictionary objr = new PdfDictionary(PdfName.OBJR);
    objr.put(PdfName.OBJ, annotation.getIndirectReference());
    addToArray(element, PdfName.K, objr);
  }
}
