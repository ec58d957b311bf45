/*
 * Turns HTML form controls met during PDF painting into interactive PDF form fields and signature
 * fields, and gives each field a unique name, a page, a rectangle and flags. paintBackground
 * stores the page transform for a qualifying box, and addFormField later uses it through
 * createFormField, which picks a builder by the type of the form element. Each builder styles the
 * field through applyFieldStyle and places it through attachField. mergeDuplicateFields instead
 * gathers non-unique elements that share a name and element class as kids under one parent field,
 * and records them so addFormField skips them later. Radio buttons are pooled per form and group
 * name in a shared map.
 */
package com.dallator.pdfreactor.support;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.BaseField;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfDictionary;
import com.dallator.lowagie.text.pdf.PdfFormField;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.lowagie.text.pdf.PdfIndirectObject;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfNumber;
import com.dallator.lowagie.text.pdf.PdfObject;
import com.dallator.lowagie.text.pdf.PdfString;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.lowagie.text.pdf.PushbuttonField;
import com.dallator.lowagie.text.pdf.RadioCheckField;
import com.dallator.lowagie.text.pdf.TextField;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.PdfUtil;
import com.dallator.pdfreactor.annotation.TransformedRectangle;
import com.dallator.pdfreactor.font.ReplacedFont;
import com.dallator.util.CollectionUtils;
import com.dallator.util.Log;
import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.ui.xhtml.CheckBoxElement;
import com.dallator.xml.core.ui.xhtml.ComboBoxFormatter;
import com.dallator.xml.core.ui.xhtml.DefaultSubmitInput;
import com.dallator.xml.core.ui.xhtml.FileInputRenderer;
import com.dallator.xml.core.ui.xhtml.FormController;
import com.dallator.xml.core.ui.xhtml.FormElementFormatter;
import com.dallator.xml.core.ui.xhtml.FormElementRenderer;
import com.dallator.xml.core.ui.xhtml.InputButtonElement;
import com.dallator.xml.core.ui.xhtml.PaintHook;
import com.dallator.xml.core.ui.xhtml.PasswordElementFormatter;
import com.dallator.xml.core.ui.xhtml.PushButtonElement;
import com.dallator.xml.core.ui.xhtml.RadioButtonFormatter;
import com.dallator.xml.core.ui.xhtml.RadioInput;
import com.dallator.xml.core.ui.xhtml.ResetFormatter;
import com.dallator.xml.core.ui.xhtml.SelectFormatter;
import com.dallator.xml.core.ui.xhtml.SubmitButtonFormatter;
import com.dallator.xml.core.ui.xhtml.SubmitInput;
import com.dallator.xml.core.ui.xhtml.TextAreaRenderer;
import com.dallator.xml.core.ui.xhtml.TextFieldElement;
import com.dallator.xml.core.util.BoxRectangle;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.paint.PaintGroupPainter;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Logger;

import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class PdfFormFieldWriter extends AbstractLinkHandler implements PaintHook, PaintGroupPainter {

  /**
   * CSS property names read from each box's computed style: the field name, the radio group, the
   * PDF format switch with its two accepted values, and the signature field name and lock list.
   */
  public final static String NAME_PROPERTY = "-ro-formelement-name";
  public final static String RADIO_GROUP_PROPERTY = "-ro-radiobuttonelement-group";
  public final static String PDF_FORMAT_PROPERTY = "-ro-pdf-format";
  public final static String PDF_FORMAT_PDF = "pdf";
  public final static String PDF_FORMAT_NONUNIQUE = "pdf-nonunique";
  
  public final static String SIGNATURE_NAME_PROPERTY = "-ro-pdf-signature-field-name";
  public final static String SIGNATURE_LOCK_PROPERTY = "-ro-pdf-signature-field-lock";
  
  /**
   * Values for the Action entry of a signature field's lock dictionary, chosen in
   * createSignatureField.
   */
  private final static PdfName ACTION_ALL = new PdfName("All");
  private final static PdfName ACTION_INCLUDE = new PdfName("Include");
  private final static PdfName ACTION_EXCLUDE = new PdfName("Exclude");

  private final Log log;
  /**
   * Layout-to-PDF factor, used only by getFieldRectangle.
   */
  private final float scale;
  
  private PdfWriter writer = null;
  private FontRegistry context = null;
  
  /**
   * Maps a RadioGroupKey (form node plus group name) to its shared group field, so buttons in the
   * same group become kids of one field.
   */
  private HashMap radioGroups = new HashMap();
  /**
   * CSS field names already handed out by uniqueFieldName; a second use of a name gets a counter
   * suffix.
   */
  private HashSet usedNames = new HashSet();
  /**
   * Formatters already written as kids by mergeDuplicateFields; addFormField returns at once for
   * them.
   */
  private HashSet processedFormatters = new HashSet();
  
  /**
   * When set, page indices above 0 are shifted up by one; extraPageOffset shifts every index,
   * including 0.
   */
  private boolean offsetIndices = false;
  private boolean extraPageOffset = false;
  /**
   * Running suffix for generated or clashing names; it only grows when a suffix is used.
   */
  private int elementCounter = 0;
  /**
   * Page transform taken from the PdfGraphics2D in paintBackground or createSignatureField;
   * createFormField builds nothing while it is null.
   */
  private AffineTransform transform = null;
  
  private boolean generatingLogged = false;
  
  public PdfFormFieldWriter(Logger logger, float scale) {
    log = new Log();
    this.scale = scale;
    log.setLogger(logger);
  }

  /**
   * Must run before any field is built, since every builder needs the writer and applyFieldStyle
   * needs the font registry; it also resets radio groups, used names and the counter.
   */
  public void startWriting(PdfWriter writer, FontRegistry context) {
    this.context = context;
    this.writer = writer;
    radioGroups.clear();
    usedNames.clear();
    elementCounter = 0;
  }

  public void setOffsetIndices(boolean offsetIndices) {
    this.offsetIndices = offsetIndices;
  }

  public void setExtraPageOffset(boolean extraPageOffset) {
    this.extraPageOffset = extraPageOffset;
  }
  
  /**
   * Returns true when the formatter needs no field here (already merged as a kid, or a signature
   * box) or when a field was added, and false when createFormField gave null, for instance because
   * paintBackground set no transform.
   */
  @Override
  public boolean addFormField(FormElementFormatter formatter, Graphics2D g) {
    if (processedFormatters.contains(formatter)) {
      return true;
    }
    if (hasSignatureName(formatter.getBoxView())) {
      return true;
    }
    
    // The content box is mapped through the stored page transform to get the widget rectangle in
    // PDF space.
    TransformedRectangle rect = getContentRect(formatter.getBoxView());
    Rectangle field = null;
    if (rect !=null) {
      field = rect.getRectangle();
    }

    PdfFormField pdfField = createFormField(formatter, null, field);
    if (pdfField!=null && rect != null) {
      // CSS flags go on after the field exists, so they are ORed into whatever Ff entry the
      // builder already wrote.
      applyFieldFlags(pdfField, formatter.getBoxView());
      registerAnnotation(formatter.getBoxView(), pdfField);
      writer.addAnnotation(pdfField);
      return true;
    }
    return false;
  }

  /**
   * Clears the transform first, so a field can only be made for a box that qualified in this same
   * call; boxes that are not form elements or lack the PDF format property leave it null.
   */
  @Override
  public void paintBackground(BlockBox box, Graphics2D g) {
    transform = null;
    if (g instanceof PdfGraphics2D && box.getReplacedElement() instanceof FormElementFormatter && writer != null && isFormFormat(box, false)) {
      transform = PdfUtil.getPageTransform((PdfGraphics2D) g);
      logOnce("Generating PDF form fields.");
    }
    createSignatureField(box, g);
  }

  @Override
  public void paintForeground(BlockBox box, Graphics2D g) {
  }

  @Override
  public BookmarkMode getBookmarkMode() {
    return PaintGroupPainter.BookmarkMode.ALL;
  }

  /**
   * A non-null parent means the field becomes an unnamed kid of that parent; otherwise it is a
   * named top-level field. The page index is found by climbing the box parents to the page box,
   * and stays -1 when none is found. The type checks run in order and the first match wins. Any
   * failure returns null: a PDF/X conformance error is set as the view root's terminating
   * exception, and other exceptions are only logged.
   */
  public PdfFormField createFormField(FormElementFormatter formatter, PdfFormField parent, Rectangle field) {
    try {
      // Recording the formatter here is what lets addFormField skip a control that is already a
      // kid of a merged field.
      if (parent != null) {
        processedFormatters.add(formatter);
      }
      BlockBox boxView = formatter.getBoxView();
      int pageIndex = -1;
      while (boxView != null && !boxView.isPageBox()) {
        boxView = boxView.getParent();
      }
      if (boxView != null) {
        pageIndex = ((PageBox) boxView).getIndex();
      }
      // Example: a page box index of 2 with both flags set becomes 4, and attachField then places
      // the field on page 5.
      if (offsetIndices && pageIndex > 0) {
        pageIndex++;
      }
      if (extraPageOffset) {
        pageIndex++;
      }
      if (transform != null) {
        FormElementRenderer element = formatter.getFormElement();
        if (element instanceof PushButtonElement) {
          return createPushButton(field, ((PushButtonElement) element).getCaption(), formatter, parent, pageIndex);
        }
        else if (element instanceof RadioButtonFormatter) {
          // Radio button formatters become push buttons with their caption; only RadioInput below
          // becomes a real radio field.
          return createPushButton(field, ((RadioButtonFormatter) element).getCaption(), formatter, parent, pageIndex);
        }
        else if (element instanceof SubmitButtonFormatter) {
          return createPushButton(field, ((SubmitButtonFormatter) element).getCaption(), formatter, parent, pageIndex);
        }
        else if (element instanceof InputButtonElement) {
          return createPushButton(field, ((InputButtonElement) element).getCaption(), formatter, parent, pageIndex);
        }
        else if (element instanceof CheckBoxElement) {
          return createCheckBox(field, ((CheckBoxElement) element).isChecked(), formatter, parent, pageIndex);
        }
        else if (element instanceof FileInputRenderer) {
          // A file input becomes a plain text field that holds its current value.
          return createTextField(field, ((FileInputRenderer) element).getValue(), formatter, parent, pageIndex);
        }
        else if (element instanceof SubmitInput) {
          return createPushButton(field, ((SubmitInput) element).getCaption(), formatter, parent, pageIndex);
        }
        else if (element instanceof PasswordElementFormatter) {
          return createPasswordField(field, ((PasswordElementFormatter) element).getValue(), formatter, parent, pageIndex);
        }
        else if (element instanceof RadioInput) {
          return createRadioButton(field, ((RadioInput) element).isChecked(), formatter, parent, pageIndex);
        }
        else if (element instanceof ResetFormatter) {
          return createPushButton(field, ((ResetFormatter) element).getCaption(), formatter, parent, pageIndex);
        }
        else if (element instanceof DefaultSubmitInput) {
          return createPushButton(field, ((DefaultSubmitInput) element).getCaption(), formatter, parent, pageIndex);
        }
        else if (element instanceof TextFieldElement) {
          return createTextField(field, ((TextFieldElement) element).getValue(), formatter, parent, pageIndex);
        }
        else if (element instanceof ComboBoxFormatter) {
          return createComboBox(field, ((ComboBoxFormatter) element).getListModel(), formatter, parent, pageIndex);
        }
        else if (element instanceof SelectFormatter) {
          SelectFormatter selectFormatter = (SelectFormatter) element;
          return createListBox(field, selectFormatter.getListModel(), selectFormatter.getSelectionModel(), formatter, parent, pageIndex);
        }
        else if (element instanceof TextAreaRenderer) {
          return createTextArea(field, ((TextAreaRenderer) element).getValue(), formatter, parent, pageIndex);
        }
      }
      // Reached only when transform was null or no type matched; a successful builder returns
      // before this reset.
      transform = null;
    }
    catch (PdfXConformanceException e) {
      // A conformance failure stops the whole render rather than just dropping this field.
      formatter.getBoxView().getViewRoot().setTerminatingException(new PDFreactorPDFConformanceException(e));
    }
    catch (Exception e) {
      formatter.getBoxView().getViewRoot().logException(e, "Unable to determine form field");
    }
    return null;
  }

  @Override
  public void finishFormField(FormElementFormatter formatter, Graphics2D graphics) {
  }

  /**
   * Kids of a merged parent get no name of their own. With no usable CSS name (null, empty or
   * "none") the default name gets the counter, e.g. "TextField" with the counter at 3 gives
   * "TextField_3" and the counter becomes 4. A CSS name used for the first time is returned as is
   * and the counter stays put; a repeated one becomes "name_counter" and a warning is logged. A
   * null formatter gets the default name unchanged.
   */
  private String uniqueFieldName(String defName, FormElementFormatter formatter, PdfFormField parent) {
    if (parent != null) {
      return null;
    }
    String result = defName;
    if (formatter != null) {
      String cssName = getFieldName(formatter);
      if (!(cssName != null && cssName.length() > 0 && !cssName.equalsIgnoreCase("none"))) {
        result = defName + "_" + elementCounter;
      }
      else {
        if (!usedNames.add(cssName)) {
          StringBuffer buffer = new StringBuffer(cssName).append('_').append(elementCounter);
          result = buffer.toString();
          buffer.setLength(0);
          buffer.append("Form element name \"").append(cssName).append("\" already in use, replaced by \"");
          buffer.append(result).append('"');
          formatter.getBoxView().getViewRoot().getLog().warning(buffer.toString());
        }
        else {
          return cssName;
        }
      }
      elementCounter++;
    }
    return result;
  }

  /**
   * Null when the name property is missing or is neither a usable identifier nor a string; see
   * getCssString.
   */
  private String getFieldName(FormElementFormatter formatter) {
    return getCssString((CSSValueImpl) formatter.getBoxView().getComputedStyle().getPropertyCSSValueSimple(NAME_PROPERTY));
  }

  /**
   * Page indices here are 0-based, while setPlaceInPage gets index + 1; at -1 the place is left
   * unset. The label text, if any, becomes the field's user name.
   */
  private PdfFormField attachField(PdfFormField field, PdfFormField parent, int pageIndex, FormElementFormatter formatter) {
    field.setPage();
    if (pageIndex > -1) {
      field.setPlaceInPage(pageIndex + 1);
    }
    if (parent != null) {
      parent.addKid(field);
    }
    setUserNameFromLabel(field, formatter);
    return field;
  }

  /**
   * applyFieldStyle gets the caption so the font is picked for the glyphs actually shown.
   */
  private PdfFormField createPushButton(Rectangle box, String caption, FormElementFormatter formatter, PdfFormField parent, int pageIndex) throws IOException, DocumentException, PdfXConformanceException {
    PushbuttonField Btn = new PushbuttonField(writer, box, uniqueFieldName("button", formatter, parent));
    applyFieldStyle(Btn, formatter, false, caption);
    Btn.setText(caption);
    return attachField(Btn.getField(), parent, pageIndex, formatter);
  }

  private PdfFormField createCheckBox(Rectangle box, boolean checked, FormElementFormatter formatter, PdfFormField parent, int pageIndex) throws IOException, DocumentException, PdfXConformanceException {
    RadioCheckField checkField = new RadioCheckField(writer, box, uniqueFieldName("CheckBox", formatter, parent), "On");
    applyFieldStyle(checkField, formatter, false, null);
    checkField.setCheckType(3);
    checkField.setChecked(checked);
    return attachField(checkField.getCheckField(), parent, pageIndex, formatter);
  }

  /**
   * The field is made with no box or name and gets them afterwards, since the name comes from
   * uniqueFieldName and also serves as the on-value, so each button exports its own field name.
   */
  private PdfFormField createRadioButton(Rectangle box, boolean checked, FormElementFormatter formatter, PdfFormField parent, int pageIndex) throws IOException, DocumentException, PdfXConformanceException {
    RadioCheckField radioButt = new RadioCheckField(writer, null, null, null);
    applyFieldStyle(radioButt, formatter, true, null);
    radioButt.setCheckType(RadioCheckField.TYPE_CIRCLE);
    radioButt.setChecked(checked);
    radioButt.setBox(box);
    String entryName = uniqueFieldName("radioButton", formatter, parent);
    radioButt.setFieldName(entryName);
    radioButt.setOnValue(entryName);
    String groupName = getCssString((CSSValueImpl) formatter.getBoxView().getComputedStyle().getPropertyCSSValueSimple(RADIO_GROUP_PROPERTY));
    // Buttons with no group property share the fallback group "unnamedGroup" within their form.
    if (groupName == null || groupName.length() < 1) {
      groupName = "unnamedGroup";
    }
    RadioGroupKey key = new RadioGroupKey(formatter.getForm(), groupName);
    PdfFormField radioGroup = (PdfFormField) radioGroups.get(key);
    // The first button of a key creates and stores the group field, named after the group; later
    // buttons reuse it.
    if (radioGroup == null) {
      radioGroup = radioButt.getRadioGroup(true, false);
      radioGroup.setFieldName(groupName);
      radioGroups.put(key, radioGroup);
    }

    radioGroup.addKid(radioButt.getRadioField());
    // The group field, not the single button, is returned and attached, so callers get the same
    // group object for each button in it.
    return attachField(radioGroup, parent, pageIndex, formatter);
  }

  private PdfFormField createTextField(Rectangle box, String caption, FormElementFormatter formatter, PdfFormField parent, int pageIndex) throws DocumentException, IOException, PdfXConformanceException {
    TextField textField = new TextField(writer, box, uniqueFieldName("TextField", formatter, parent));
    applyFieldStyle(textField, formatter, false, caption);
    textField.setText(caption);
    return attachField(textField.getTextField(), parent, pageIndex, formatter);
  }

  private PdfFormField createPasswordField(Rectangle box, String caption, FormElementFormatter formatter, PdfFormField parent, int pageIndex) throws DocumentException, IOException, PdfXConformanceException {
    TextField textField = new TextField(writer, box, uniqueFieldName("PassWord", formatter, parent));
    // Password is set before styling, and text area's multiline likewise; neither replaces other
    // option bits, since styling only ORs read-only in.
    textField.setOptions(TextField.PASSWORD);
    applyFieldStyle(textField, formatter, false, caption);
    textField.setText(caption);
    return attachField(textField.getTextField(), parent, pageIndex, formatter);
  }

  private PdfFormField createTextArea(Rectangle box, String caption, FormElementFormatter formatter, PdfFormField parent, int pageIndex) throws DocumentException, IOException, PdfXConformanceException {
    TextField textArea = new TextField(writer, box, uniqueFieldName("TextArea", formatter, parent));
    textArea.setOptions(TextField.MULTILINE);
    applyFieldStyle(textArea, formatter, false, caption);
    textArea.setText(caption);
    return attachField(textArea.getTextField(), parent, pageIndex, formatter);
  }

  /**
   * Items are cast to String, so a model holding other objects throws; createFormField catches
   * that and logs it. The reverse loop still keeps model order, because each item goes to its own
   * index.
   */
  private String[] readItems(ListModel model) {
    int cnt = model.getSize();
    String[] result = new String[cnt];
    for (int i = cnt - 1; i >= 0; i--) {
      result[i] = (String) model.getElementAt(i);
    }
    return result;
  }

  /**
   * Example: {"a", "b"} gives "a\nb\n"; null or an empty array gives null, which makes
   * applyFieldStyle skip font setup.
   */
  private static final String joinLines(String[] lines) {
    if (lines != null) {
      int cnt = lines.length;
      if (cnt > 0) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < cnt; i++) {
          result.append(lines[i]).append('\n');
        }
        return result.toString();
      }
    }
    return null;
  }

  private PdfFormField createComboBox(Rectangle box, ListModel items, FormElementFormatter formatter, PdfFormField parent, int pageIndex) throws DocumentException, IOException, PdfXConformanceException {
    TextField comboBox = new TextField(writer, box, uniqueFieldName("ComboBox", formatter, parent));
    String[] itemStrings = readItems(items);
    applyFieldStyle(comboBox, formatter, false, joinLines(itemStrings));
    // An empty list still gets one empty choice, so the choice field is never built from an empty
    // array.
    if (CollectionUtils.isEmpty(itemStrings)) {
      itemStrings = new String[] {""};
    }
    comboBox.setChoices(itemStrings);
    return attachField(comboBox.getComboField(), parent, pageIndex, formatter);
  }

  private PdfFormField createListBox(Rectangle box, ListModel items, ListSelectionModel selection, FormElementFormatter formatter, PdfFormField parent, int pageIndex) throws DocumentException, IOException, PdfXConformanceException {
    TextField listField = new TextField(writer, box, uniqueFieldName("List", formatter, parent));
    // Only the presence of the "multiple" attribute counts; its value is ignored.
    if (formatter.getAttribute("multiple", null) != null) {
      listField.setOptions(listField.getOptions() | TextField.MULTISELECT);
    }

    String[] itemStrings = readItems(items);
    applyFieldStyle(listField, formatter, false, joinLines(itemStrings));
    if (CollectionUtils.isEmpty(itemStrings)) {
      itemStrings = new String[] {""};
    }
    listField.setChoices(itemStrings);
    return attachField(listField.getListField(), parent, pageIndex, formatter);
  }

  /**
   * Only radio buttons pass withBorder as true; every other field has no border width and no
   * background.
   */
  private void applyFieldStyle(BaseField field, FormElementFormatter formatter, boolean withBorder, String text) {
    field.setTextColor(formatter.getColor());
    BlockBox box = formatter.getBoxView();
    ViewRoot rootView = box.getViewRoot();
    // Only the three values center, left and right set an alignment (1, 0 and 2); other values
    // such as justify keep the field's default.
    String textAlign = box.getComputedStyle().getPropertyValueSimple(CssProperty.TEXT_ALIGN_ALL);
    if (textAlign.equals("center")) {
      field.setAlignment(1);
    }
    if (textAlign.equals("left")) {
      field.setAlignment(0);
    }
    if (textAlign.equals("right")) {
      field.setAlignment(2);
    }
    // With text, the font is chosen to cover that text; a replaced font picks its own base font,
    // and other fonts are converted through the registry.
    if (text != null) {
      TextFont font = formatter.getBoxView().getFontData().selectFont(text, null);
      field.setFont(font instanceof ReplacedFont ? ((ReplacedFont) font).selectBaseFont(text) : context.createBaseFont(font.getFont(), false));
      // font size is converted from CSS pixels to points
      field.setFontSize(CSSUnitConversion.convertUnit(rootView.getCssPixel(font.getSize2D()), (short) 5, (short) 9, rootView.getCssPixelResolution()));
    }

    if (!withBorder) {
      field.setBorderWidth(0.0f);
      field.setBackgroundColor(null);
    }
    else {
      field.setBorderColor(formatter.getColor());
      // Border color follows the text color; the background uses the CSS background color when the
      // form element reports one, and the element's white color otherwise.
      if (formatter.getFormElement().hasBackground()) {
        field.setBackgroundColor(box.parseColor(box.getCSSValue(CssProperty.BACKGROUND_COLOR)));
      }
      else {
        field.setBackgroundColor(formatter.getFormElement().getWhiteColor());
      }
    }

    // A positive max length limits input, exactly 0 makes the field read-only, and negative values
    // are ignored.
    CSSValueImpl maxlengthCSS = box.getCSSValue(CssProperty.RO_PDF_FORM_FIELD_MAXLENGTH);
    if (CssValueUtil.isNotNumber(maxlengthCSS)) {
      int maxlength = maxlengthCSS.getIntegerValue(0);
      if (maxlength>0) {
        field.setMaxCharacterLength(maxlength);
      } else if (maxlength==0) {
        field.setOptions(field.getOptions() | BaseField.READ_ONLY);
      }
    }
    
  }

  /**
   * Only elements whose format is exactly "pdf-nonunique" take part, and radio inputs are left out
   * since they already share group fields. The first element with a name is only remembered. A
   * second one of the same element class makes a parent field from the first, then kids for both.
   * Later matches of that class become further kids, and elements of another class are ignored.
   * Names come from getFieldName and may be null, so unnamed elements of one class are grouped
   * under the null key too. Each parent is added as an annotation once, at the end.
   */
  public void mergeDuplicateFields(FormController controller, PdfWriter writer) {
    if (controller.getFormGroups().size() > 0) {
      HashMap uniqueGroups = new HashMap();
      HashMap formTypeMap = new HashMap();
      HashMap uniqueElementsMap = new HashMap();
      Iterator groups = controller.getFormGroups().values().iterator();
      while (groups.hasNext()) {
        FormController.FormGroup group = (FormController.FormGroup) groups.next();
        for (int i = 0; i < group.size(); i++) {
          FormElementFormatter formatter = group.getElement(i);
          if (isFormFormat(formatter.getBoxView(), true)
                  && !(formatter.getFormElement() instanceof RadioInput)) {
            String name = getFieldName(formatter);
            Class formClass = formatter.getFormElement().getClass();
            PdfFormField formField = (PdfFormField) uniqueGroups.get(name);
            if (formField != null) {
              if (formClass.equals(formTypeMap.get(name))) {
                createFormField(formatter, formField, getFieldRectangle(formatter));
              }
            }
            else {
              FormElementFormatter existingFormatter = (FormElementFormatter) uniqueElementsMap.get(name);
              if (existingFormatter == null) {
                uniqueElementsMap.put(name, formatter);
              }
              else if (formClass.equals(existingFormatter.getFormElement().getClass())) {
                // The parent is built from the first formatter with no rectangle, and that same
                // formatter is then added again as its first kid widget.
                formField = createFormField(existingFormatter, null, null);
                createFormField(existingFormatter, formField, getFieldRectangle(existingFormatter));
                createFormField(formatter, formField, getFieldRectangle(formatter));
                uniqueGroups.put(name, formField);
                formTypeMap.put(name, formClass);
              }
            }
          }
        }
      }
      if (uniqueGroups.size() > 0) {
        groups = uniqueGroups.values().iterator();
        while (groups.hasNext()) {
          PdfFormField field = (PdfFormField) groups.next();
          writer.addAnnotation(field);
        }
      }
    }
  }
  
  /**
   * A TransformedRectangle of the content box under the current transform; the transform may be
   * null here.
   */
  private TransformedRectangle getContentRect(BlockBox box) {
    return new TransformedRectangle(box.getContentBox(), transform);
  }
  
  /**
   * Unlike getContentRect this ignores the page transform: it scales the box and flips y against
   * the page height. Example: page height 842, scale 0.75, content y 100 and height 20 give y =
   * 842 - 75 - 15 = 752 and top 767.
   */
  private Rectangle getFieldRectangle(FormElementFormatter formatter) {
    float pageheight = writer.getDirectContent().getPdfDocument().getPageSize().getHeight();
    BoxRectangle rcontent = formatter.getBoxView().getContentBox();
    float width = rcontent.width * scale;
    float height = rcontent.height * scale;
    float x = rcontent.x * scale;
    float y = pageheight - rcontent.y * scale - height;
    return new Rectangle(x, y, x + width, y + height);
  }
  
  /**
   * With nonUnique only "pdf-nonunique" matches; without it "pdf" or "pdf-nonunique" matches,
   * case-insensitively. A box with a signature field name is never a form field here.
   */
  public static boolean isFormFormat(BlockBox box, boolean nonUnique) {
    String format = box.getComputedStyle().getPropertyValueSimple(PdfFormFieldWriter.PDF_FORMAT_PROPERTY);
    if (format!=null && ((nonUnique && format.equalsIgnoreCase(PdfFormFieldWriter.PDF_FORMAT_NONUNIQUE))
        || (!nonUnique && (format.equalsIgnoreCase(PdfFormFieldWriter.PDF_FORMAT_PDF) || format.equalsIgnoreCase(PdfFormFieldWriter.PDF_FORMAT_NONUNIQUE))))) {
      if (!hasSignatureName(box)) {
        return true;
      }
    }
    return false;
  }
  
  private static boolean hasSignatureName(BlockBox box) {
    return !StringUtils.isEmpty(getSignatureName(box));
  }
  
  /**
   * Only a string value counts; identifiers and other value types give null.
   */
  private static String getSignatureName(BlockBox box) {
    CSSValueImpl nameValue = (CSSValueImpl) box.getComputedStyle().getPropertyCSSValueSimple(SIGNATURE_NAME_PROPERTY);
    String name = null;
    if (nameValue!=null && nameValue.isStringValue()) {
      name = nameValue.getStringValue();
    }
    return name;
  }
  
  /**
   * The flag is never cleared, so the message appears at most once per writer instance.
   */
  private void logOnce(String message) {
    if (!generatingLogged) {
      log.finer(message);
      generatingLogged = true;
    }
  }
  
  private static void setUserNameFromLabel(PdfFormField field, FormElementFormatter formatter) {
    String labelText = getLabelText(formatter.getBoxView().getNode());
    if (!StringUtils.isEmpty(labelText)) {
      field.setUserName(labelText);
    }
  }
  
  /**
   * Looks for the label associated with the form element by "for" attribute 
   * or if not found by the nearest ancestor, which is a label element.
   * If found, the text for this label is composed of all nested text, with the form element itself replaced by a space.
   */
  public static String getLabelText(Node node) {
    // Whitespace runs collapse to one space before trimming. Example: a label holding "  Name:\n "
    // then the input gives "  Name:\n   ", which becomes "Name:".
    Node label = PdfFormFieldWriter.findLabel(node);
    if (label != null) {
      String text = collectText(label, node);
      if (!StringUtils.isEmpty(text)) {
        text = text.replaceAll("(\\ |\\r|\\n|\\t)+", " ");
        text = text.trim();
        if (!StringUtils.isEmpty(text)) {
          return text;
        }
      }
    }
    return null;
  }
  
  /**
   * Works only for HTML documents, and then treats the node as an Element. A label whose for
   * attribute matches the id wins; otherwise the walk starts at the node itself and climbs to the
   * nearest label ancestor.
   */
  private static Node findLabel(Node node) {
    if (node!=null) {
      Document doc = node.getOwnerDocument();
      if (doc instanceof HTMLDocumentImpl) {
        String id = ((Element) node).getAttribute("id");
        if (!StringUtils.isEmpty(id)) {
          // Backslashes are escaped before quotes, so the backslashes added for quotes are not
          // doubled again.
          String escapedId = id.replace("\\", "\\\\").replace("\"", "\\\"");
          Element labelElement = ((HTMLDocumentImpl) doc).querySelector("label[for=\""+escapedId+"\"]");
          if (labelElement != null) {
            return labelElement;
          }
        }
        while (node instanceof Element) {
          if ("label".equalsIgnoreCase(node.getNodeName())) {
            return node;
          }
          node = node.getParentNode();
        }
      }
    }
    return null;
  }

  private static String collectText(Node label, Node current) {
    StringBuilder text = new StringBuilder();
    appendText(label, current, text);
    return text.toString();
  }

  /**
   * Depth-first over element children; text nodes are appended, other node types are skipped, and
   * the form element itself counts as one space without its subtree being read.
   */
  private static void appendText(Node parent, Node current, StringBuilder appendTo) {
    Node child = parent.getFirstChild();
    while (child != null) {
      if (child == current) {
        appendTo.append(" ");
      } else if (child instanceof Element) {
        appendText(child, current, appendTo);
      } else if (child instanceof Text) {
        appendTo.append(child.getNodeValue());
      }
      child = child.getNextSibling();
    }
  }

  /**
   * Identifiers whose numerical string value is 1 are rejected; other identifiers and plain
   * strings give their string, and anything else gives null.
   */
  private String getCssString(CSSValueImpl value) {
    if (value != null) {
      if (value.isIdentifier() && value.getNumericalStringValue() != 1) {
        return value.getStringValue();
      }
      if (value.isString()) {
        return value.getStringValue();
      }
    }
    return null;
  }

  /**
   * Map key for radioGroups: two keys match when both the form node and the group name match,
   * null-safe, and the hash adds both parts so equal keys hash alike.
   */
  private static class RadioGroupKey {
    private Node node = null;
    private String groupName = null;
    
    public RadioGroupKey(Node node, String groupName) {
      this.node = node;
      this.groupName = groupName;
    }
    
    @Override
    public boolean equals(Object other) {
      if (other instanceof RadioGroupKey) {
        RadioGroupKey otherKey = (RadioGroupKey) other;
        return (SystemUtils.areEqual(node, otherKey.node) && SystemUtils.areEqual(groupName, otherKey.groupName));
      }
      return false;
    }
    
    @Override
    public int hashCode() {
      return (node != null ? node.hashCode() : 0) + (groupName != null ? groupName.hashCode() : 0);
    }
  }
      
  /**
   * Starts from the existing Ff value so the builder's own bits (password, multiline, multiselect)
   * survive, ORs in one bit per listed keyword, and writes Ff back whenever the property passes
   * isNotNumber. Unknown keywords change nothing.
   */
  private void applyFieldFlags(PdfDictionary field, BlockBox box) {
    CSSValueImpl flagsValue = box.getCSSValue(CssProperty.RO_PDF_FORM_FIELD_FLAGS);
    if (CssValueUtil.isNotNumber(flagsValue)) {
      int flags = 0;
      PdfObject pdfFlags = field.get(PdfName.FF);
      if (pdfFlags instanceof PdfNumber) {
        flags = ((PdfNumber) pdfFlags).intValue();
      }
      for (int i=0; i < flagsValue.getItemCount(); i++) {
        CSSValueImpl value = flagsValue.getItemAt(i);
        switch (value.getNumericalStringValue()) {
          case 524:
            flags = flags | BaseField.READ_ONLY;
            break;
          case 525:
            flags = flags | BaseField.REQUIRED;
            break;
          case 526:
            flags = flags | BaseField.NO_EXPORT;
            break;
          // the remaining flags only apply to text fields
          case 527:
            // The text-only bits are skipped when the field type is not text; a signature's type
            // is SIG, so it never gets them.
            if (isTextField(field)) {
              flags = flags | 0x800000; 
            }
            break;
          case 528:
            if (isTextField(field)) {
              flags = flags | 0x1000; 
            }
            break;
          case 529:
            if (isTextField(field)) {
              flags = flags | 0x2000000; 
            }
            break;
        }
      }
      field.put(PdfName.FF, new PdfNumber(flags));
    }
  }
  
  /**
   * Compares the FT entry with TX; combo and list fields built here are not text fields by this
   * test.
   */
  private boolean isTextField(PdfDictionary field) {
    return field.get(PdfName.FT).equals(PdfName.TX);
  }
  
  /**
   * Runs for each painted box but only acts with PDF graphics and a non-empty signature name. It
   * builds a signature widget on the box's content rectangle, with the name as Unicode T, an
   * optional lock dictionary, and the CSS field flags.
   */
  private void createSignatureField(BlockBox box, Graphics2D g) {
    if (g instanceof PdfGraphics2D) {
      String name = getSignatureName(box);
      if (StringUtils.isEmpty(name)) {
        return;
      }
      // Overwrites the transform left by paintBackground, since the widget rectangle is mapped
      // through it.
      transform = PdfUtil.getPageTransform((PdfGraphics2D) g);
      
      PdfFormField sig = PdfFormField.createSignature(writer);
      sig.setWidget(getContentRect(box).getRectangle(), null);
      sig.setPage();
      sig.put(PdfName.TYPE, PdfName.ANNOT);
      sig.put(PdfName.SUBTYPE, PdfName.WIDGET);
      sig.put(PdfName.FT, PdfName.SIG);
      sig.put(PdfName.T, new PdfString(name, PdfObject.TEXT_UNICODE));
      
      CSSValueImpl lock = (CSSValueImpl) box.getComputedStyle().getPropertyCSSValueSimple(PdfFormFieldWriter.SIGNATURE_LOCK_PROPERTY);
      if (CssValueUtil.isNotNumber(lock)) {
        LinkedHashSet fields = null;
        // Names are only collected when the lock list has more than one item; string items that
        // are not empty are kept once each, in order.
        if (lock.getItemCount()>1) {
          fields = new LinkedHashSet(lock.getItemCount(), 1);
          for (int i=0; i<lock.getItemCount(); i++) {
            CSSValueImpl fieldName = lock.getItemAt(i);
            if (fieldName.isStringValue()) {
              String fieldNameString = fieldName.getStringValue();
              if (!StringUtils.isEmpty(fieldNameString)) {
                fields.add(fieldNameString);
              }
            }
          }
        }         
                
        // The first item decides the mode: with names the action is Exclude when it passes
        // isNotNumber and Include otherwise; with no names only the first case writes a lock, with
        // action All.
        boolean exclude = CssValueUtil.isNotNumber(lock.getItemAt(0));
        if (exclude || !CollectionUtils.isEmpty(fields)) {
          PdfDictionary signatureLock = new PdfDictionary();
          if (!CollectionUtils.isEmpty(fields)) {
            PdfArray fieldsList = new PdfArray();
            for (Iterator iterator=fields.iterator(); iterator.hasNext();) {
              fieldsList.add(new PdfString((String) iterator.next(), PdfObject.TEXT_UNICODE));
            }
            signatureLock.put(PdfName.FIELDS, fieldsList);
            if (exclude) {
              signatureLock.put(PdfName.ACTION, ACTION_EXCLUDE);
            } else {
              signatureLock.put(PdfName.ACTION, ACTION_INCLUDE);
            }
          } else {
            signatureLock.put(PdfName.ACTION, ACTION_ALL);
          }
          // The lock dictionary goes into the PDF body as its own object and the signature refers
          // to it indirectly.
          try {
            PdfIndirectObject ind = writer.addToBody(signatureLock);
            sig.put(PdfName.LOCK, ind.getIndirectReference()); 
          }
          catch (IOException e) {
            // On failure the trace is printed and the signature is still added, only without its
            // lock.
            e.printStackTrace();
          }
        }
      }
      
      // Flags are applied before the widget is added to the writer and registered, so they are
      // part of the written annotation.
      applyFieldFlags(sig, box);
      
      writer.addAnnotation(sig);
      registerAnnotation(box, sig);
    }
  }

}// end of class PdfFormFieldWriter
