/*
 * Turns HTML form controls laid out in the box tree into interactive PDF form fields. For each
 * formatter, buildField finds the page through the PageBox ancestor and maps the content rectangle
 * into PDF coordinates. It then picks a create method from the control's class and lets styleField
 * and placeField finish the widget, after which matches adds the result to the writer as an
 * annotation. start must run first, because buildField returns null until a writer is set.
 * annotateNonUnique merges same-named controls under one parent field and records the kid
 * formatters, so a later matches call skips them; label text from the DOM becomes each field's PDF
 * user name.
 */
package com.dallator.pdfreactor.render;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.pdf.BaseField;
import com.dallator.lowagie.text.pdf.PdfEncodings;
import com.dallator.lowagie.text.pdf.PdfFormField;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.lowagie.text.pdf.PushbuttonField;
import com.dallator.lowagie.text.pdf.RadioCheckField;
import com.dallator.lowagie.text.pdf.TextField;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.Strings;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.ui.xhtml.BaseFormControl;
import com.dallator.xml.core.ui.xhtml.CheckBoxFormatter;
import com.dallator.xml.core.ui.xhtml.FileInputFormatter;
import com.dallator.xml.core.ui.xhtml.FormElementFormatter;
import com.dallator.xml.core.ui.xhtml.FormElementRenderer;
import com.dallator.xml.core.ui.xhtml.FormSubmitter;
import com.dallator.xml.core.ui.xhtml.InputButtonFormatter;
import com.dallator.xml.core.ui.xhtml.PasswordFormatter;
import com.dallator.xml.core.ui.xhtml.PlainFormElement;
import com.dallator.xml.core.ui.xhtml.RadioButtonElement;
import com.dallator.xml.core.ui.xhtml.ResetButton;
import com.dallator.xml.core.ui.xhtml.ResetElement;
import com.dallator.xml.core.ui.xhtml.SelectElement;
import com.dallator.xml.core.ui.xhtml.SelectListFormatter;
import com.dallator.xml.core.ui.xhtml.SubmitButton;
import com.dallator.xml.core.ui.xhtml.SubmitButton2;
import com.dallator.xml.core.ui.xhtml.SubmitButtonFormatter;
import com.dallator.xml.core.ui.xhtml.TextAreaFormatter;
import com.dallator.xml.core.ui.xhtml.TextInputElement;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;

public class FormFieldRenderer extends AnnotationEventSource implements FormElementRenderer {
  
  /**
   * Computed CSS property that supplies the field name; it is read through getStringValue, so both
   * identifiers and quoted strings are accepted.
   */
  public final static String ELEMENT_NAME_PROPERTY = "-ro-formelement-name";
  /**
   * Radios that have the same value here inside the same form node share one PDF group field; a
   * missing or empty value falls back to the group name unnamedGroup.
   */
  public final static String RADIO_GROUP_PROPERTY = "-ro-radiobuttonelement-group";
  /**
   * A field is built only when the computed value is pdf or pdf-nonunique, compared without case;
   * pdf-nonunique also lets annotateNonUnique merge same-named controls.
   */
  public final static String PDF_FORMAT_PROPERTY = "-ro-pdf-format";
  public final static String PDF_FORMAT_VALUE = "pdf";
  public final static String PDF_NONUNIQUE_VALUE = "pdf-nonunique";
      
  /**
   * Set by start; while it is null, buildField returns null and matches reports false.
   */
  private PdfWriter writer = null;
  private RenderState state = null;
  /**
   * Maps each RadioGroupKey to the group field built for it, so later radios of the same group
   * become kids of that one field; start clears it.
   */
  private HashMap radioGroups = new HashMap();
  /**
   * Holds every name handed out by uniqueFieldName, so a repeated name gets a numeric suffix;
   * start clears neither this set nor handledFormatters.
   */
  private HashSet usedNames = new HashSet();
  /**
   * Formatters already built as kids by annotateNonUnique; matches returns true for them without
   * building a second field.
   */
  private HashSet handledFormatters = new HashSet();
  /**
   * When true, every page index above 0 is raised by one and the first page is left unchanged.
   */
  private boolean indexOffset = false;
  private boolean extraIndex = false;
  /**
   * Suffix for generated and de-duplicated names; it grows only when a suffix is used, not when a
   * name is taken as is.
   */
  private int nameCounter = 0;

  public FormFieldRenderer () {
  }


  /**
   * Must run before matches or annotateNonUnique, because buildField uses the writer stored here;
   * it resets the radio groups and the suffix counter.
   */
  public void start(PdfWriter writer, RenderState state) {
    this.state = state;
    this.writer = writer;
    radioGroups.clear();
    nameCounter = 0;
  }
  
  
  public void setIndexOffset(boolean indexOffset) {
    this.indexOffset = indexOffset;
  }
  
  
  public void setExtraIndex(boolean extraIndex) {
    this.extraIndex = extraIndex;
  }

  
  /**
   * Returns true when this renderer owns the control: either annotateNonUnique already placed it
   * under a parent field, or a new field was built and added as an annotation after
   * prepareAnnotation set it up. False covers controls not marked for PDF, an unset writer, a
   * control class not handled in buildField and any exception caught there.
   */
  @Override
  public boolean matches(FormElementFormatter formatter, Graphics2D g2d) {
    boolean matched = true;

    if (handledFormatters.contains(formatter)) {
      return true;
    }
    
    PdfFormField field = this.buildField(formatter, null);
    
    if (field != null) {
      prepareAnnotation(formatter.getBoxView(), field);
      writer.addAnnotation(field);
    }
    else
      matched = false;

    return matched;
  }

  
  /**
   * Builds the field for one control, or a nameless kid widget when parentField is given. Returns
   * null when the control is not marked for PDF, no writer is set, the control class is not
   * handled, or an exception is caught.
   */
  public PdfFormField buildField(FormElementFormatter formatter, PdfFormField parentField) {
    PdfFormField newField = null;
    
    try {
      
      // Forms to be annotated directly by formatter are handled later by
      // annotateNonUnique() for creating name object hierarchies.
      // So, make sure they are ignored here:
      if (parentField != null)
        handledFormatters.add(formatter);
      
      // Stays -1 when there is no PageBox ancestor, and placeField then sets no page, unless
      // extraIndex raises it to 0.
      int page = -1;
      BoxView box = formatter.getBoxView();
      // Ascend to pagebox and fetch page number
      while (box != null && !(box instanceof PageBox))
        box = (BoxView) box.getParent();
      if (box != null)
        page = ((PageBox) box).getIndex();
      
      // Example with both flags set: page indexes 0, 1 and 2 become 1, 3 and 4; with indexOffset
      // alone they become 0, 2 and 3.
      if (indexOffset && page > 0)
        page++;
      
      if (extraIndex)
        page++;
      
      // Form elements marked as PDF form fields are handled by this renderer
      String pdfFormat = formatter.getBoxView().getComputedStyle().getPropertyValueSimple(PDF_FORMAT_PROPERTY);
      
      // Create according PDF form field annotation only if rendering PDF
      if (
           (pdfFormat == null || 
            !(pdfFormat.equalsIgnoreCase(PDF_FORMAT_VALUE) ||
              pdfFormat.equalsIgnoreCase(PDF_NONUNIQUE_VALUE)
             )
           ) || (writer == null)
         )
        return null;

      BaseFormControl ftor = formatter.getFormElement();
      BoxView box2 = formatter.getBoxView();
      // Layout coordinates are scaled by 0.03, and y is flipped because PDF measures from the
      // bottom edge.
      float height = writer.getDirectContent().getPdfDocument().getPageSize().getHeight();
      Rectangle r = box2.getContentRectangle();
      float width = r.width*.03F;
      float height2 = r.height*.03F;
      float x = r.x*.03F;
      // Example: page height 842 with r.y 1000 and r.height 600 gives height2 18 and y = 842 - 30
      // - 18 = 794, so the box spans 794 to 812.
      float y = height - r.y*.03F - height2;
      
      // The checks run in this order and the first match wins; a control of none of these classes
      // leaves newField null.
      if (ftor instanceof PlainFormElement) {
        PlainFormElement el = (PlainFormElement) ftor;
        
        newField = createButton(x, y, width, height2, el.getLabel(), formatter, parentField, page);
      }
      else if (ftor instanceof ResetButton) {
        ResetButton el = (ResetButton) ftor;
        
        newField = createButton(x, y, width, height2, el.getLabel(), formatter, parentField, page);
      }
      else if (ftor instanceof SubmitButtonFormatter) {
        SubmitButtonFormatter el = (SubmitButtonFormatter) ftor;
        
        newField = createButton(x, y, width, height2, el.getLabel(), formatter, parentField, page);
      }
      else if (ftor instanceof InputButtonFormatter) {
        InputButtonFormatter el = (InputButtonFormatter) ftor;

        newField = createButton(x, y, width, height2, el.getLabel(), formatter, parentField, page);
      }
      else if (ftor instanceof CheckBoxFormatter) {
        CheckBoxFormatter el = (CheckBoxFormatter) ftor;

        newField = createCheckBox(x, y, width, height2, el.isChecked(), formatter, parentField, page);
      }
      else if (ftor instanceof FileInputFormatter) {
        FileInputFormatter el = (FileInputFormatter) ftor;

        newField = createTextField(x, y, width, height2, el.getText(), formatter, parentField, page);
      }
      else if (ftor instanceof SubmitButton) {
        SubmitButton el = (SubmitButton) ftor;

        newField = createButton(x, y, width, height2, el.getLabel(), formatter, parentField, page);
      }
      else if (ftor instanceof PasswordFormatter) {
        PasswordFormatter el = (PasswordFormatter) ftor;

        newField = createPasswordField(x, y, width, height2, el.getText(), formatter, parentField, page);
      }
      else if (ftor instanceof RadioButtonElement) {
        RadioButtonElement el = (RadioButtonElement) ftor;

        newField = createRadioButton(x, y, width, height2, el.isChecked(), formatter, parentField, page);
      }
      else if (ftor instanceof ResetElement) {
        ResetElement el = (ResetElement) ftor;

        newField = createButton(x, y, width, height2, el.getLabel(), formatter, parentField, page);
      }
      else if (ftor instanceof SubmitButton2) {
        SubmitButton2 el = (SubmitButton2) ftor;

        newField = createButton(x, y, width, height2, el.getLabel(), formatter, parentField, page);
      }
      else if (ftor instanceof TextInputElement) {
        TextInputElement el = (TextInputElement) ftor;

        newField = createTextField(x, y, width, height2, el.getText(), formatter, parentField, page);
      }
      else if (ftor instanceof SelectElement) {
        SelectElement el = (SelectElement) ftor;

        newField = createComboBox(x, y, width, height2, el.getModel(), formatter, parentField, page);
      }
      else if (ftor instanceof SelectListFormatter) {
        SelectListFormatter el = (SelectListFormatter) ftor;

        newField = createListBox(x, y, width, height2, el.getModel(), el.getSelectionModel(), formatter, parentField, page);
      }
      else if (ftor instanceof TextAreaFormatter) {
        TextAreaFormatter el = (TextAreaFormatter) ftor;

        newField = createTextArea(x, y, width, height2, el.getText(), formatter, parentField, page);
      }
    } catch (PdfXConformanceException e) {
      formatter.getBoxView().getViewRoot().setTerminatingException(
          new PDFreactorPDFConformanceException(e));
    } catch(Exception e) {
      formatter.getBoxView().getViewRoot().logException(e);
    }

    return newField;
  }

  
  @Override
  public void draw(FormElementFormatter ftor, Graphics2D g2d) {
    /* Do nothing */
  }
  

  /**
   * Returns null for kid widgets, so only the parent carries a name. Otherwise the CSS name is
   * used once; a repeated name, or a missing or none name, gets the counter appended. Example: the
   * first email gives email, then a second email with counter 0 gives email_0, and a nameless
   * button after that gives button_1.
   */
  private String uniqueFieldName(String uniqueBase, FormElementFormatter formatter, PdfFormField parentField) {
    if (parentField != null)
      return null;
    
    if (formatter != null) {
      String name = getElementName(formatter);
      
      // A name equal to none in any case counts as no name, so the generated base is used instead.
      if (name != null && name.length() > 0 && !name.equalsIgnoreCase("none")) {
        if (usedNames.add(name))
          return name;
        
        StringBuffer buffer = new StringBuffer(name).append('_').append(nameCounter);
        uniqueBase = buffer.toString();
        buffer.setLength(0);
        buffer.append("Form element name \"").append(name).append("\" already in use, replaced by \"");
        buffer.append(uniqueBase).append('"');
        formatter.getBoxView().getViewRoot().getLog().warning(buffer.toString());
      } else
        uniqueBase = uniqueBase + "_" + nameCounter;
      
      nameCounter++;
    }
    return uniqueBase;
  }
  
  
  private String getElementName(FormElementFormatter formatter) {
    return getStringValue((CSSValueImpl) formatter.getBoxView().getComputedStyle().getPropertyCSSValueSimple(ELEMENT_NAME_PROPERTY));
  }
  

  /**
   * Sets the page as index plus one, adds the widget under the parent if there is one, and sets
   * the user name from the control's label.
   */
  private PdfFormField placeField(PdfFormField newField, PdfFormField parentField, int page, FormElementFormatter formatter) {
    if (page > -1) {
      newField.setPlaceInPage(page + 1);
    }
    
    if (parentField != null)
      parentField.addKid(newField);
    
    applyUserName(newField, formatter);
    
    return newField;
  }
  
  
  /**
   * The label text is used both as the sample that picks the font in styleField and as the button
   * caption.
   */
  private PdfFormField createButton(float x, float y, float width, float height, String defaultAppearance, FormElementFormatter formatter, PdfFormField parentField, int page) throws IOException, DocumentException, PdfXConformanceException {
    PushbuttonField button = 
      new PushbuttonField(
          writer, 
          new com.dallator.lowagie.text.Rectangle(
              x, 
              y, 
              x + width,
              y + height), 
          uniqueFieldName("button", formatter, parentField)
      );
          
    styleField(button, formatter, false, defaultAppearance);
    button.setText(defaultAppearance);
    
    return placeField(button.getField(), parentField, page, formatter);
  }
  
  
  private PdfFormField createCheckBox(float x, float y, float width, float height, boolean checked, FormElementFormatter formatter, PdfFormField parentField, int page) throws IOException, DocumentException, PdfXConformanceException {
    RadioCheckField checkBox = 
      new RadioCheckField(
          writer, 
          new com.dallator.lowagie.text.Rectangle(
              x, 
              y, 
              x + width, 
              y + height), 
          uniqueFieldName("CheckBox", formatter, parentField),
          "On" // Value
      );
              
    styleField(checkBox, formatter, false, null);
    checkBox.setCheckType(3);
    
    checkBox.setChecked(checked);
    
    return placeField(checkBox.getCheckField(), parentField, page, formatter);
  }
  
  
  private PdfFormField createRadioButton(float x, float y, float width, float height, boolean checked, FormElementFormatter formatter, PdfFormField parentField, int page) throws IOException, DocumentException, PdfXConformanceException {
    // Created without a box, name or value; the box and names are set below, after styling.
    RadioCheckField radioButton = 
      new RadioCheckField(
          writer, 
          null,
          null,
          null // Value
      );
              
    // Only radios pass true here, which gives them a border in the text color and a background.
    styleField(radioButton, formatter, true, null);
    radioButton.setCheckType(2);
    
    radioButton.setChecked(checked);
    radioButton.setBox(new com.dallator.lowagie.text.Rectangle(
        x, 
        y, 
        x + width,
        y + height));
    String name = uniqueFieldName("radioButton", formatter, parentField);
    radioButton.setFieldName(name);
    // The on-value equals the radio's own unique name, so each radio in a group has a distinct
    // on-state.
    radioButton.setOnValue(name);
    
    String groupName = getStringValue((CSSValueImpl) formatter.getBoxView().getComputedStyle().getPropertyCSSValueSimple(RADIO_GROUP_PROPERTY));
    
    if (groupName == null || groupName.length() < 1)
      groupName = "unnamedGroup";
    
    // Keying by form node and group name keeps same-named groups in different forms apart.
    RadioGroupKey rgKey = new RadioGroupKey(formatter.getForm(), groupName);
    PdfFormField groupField = (PdfFormField) radioGroups.get(rgKey);
    
    if (groupField == null) {
      // The first radio of a group creates the group field and names it after the group; later
      // radios reuse it from radioGroups.
      groupField = radioButton.getRadioGroup(true, false);
      groupField.setFieldName(groupName);
      radioGroups.put(rgKey, groupField);
    }
    
    groupField.addKid(radioButton.getRadioField());
    
    // The group field, not the radio widget, is placed and returned, so matches adds the group
    // field as the annotation.
    return placeField(groupField, parentField, page, formatter);
  }
  
  
  private PdfFormField createTextField(float x, float y, float width, float height, String defaultAppearance, FormElementFormatter formatter, PdfFormField parentField, int page) throws DocumentException, IOException, PdfXConformanceException {
    TextField textField = 
      new TextField(
          writer, 
          new com.dallator.lowagie.text.Rectangle(
              x, 
              y, 
              x + width, 
              y + height), 
          uniqueFieldName("TextField", formatter, parentField)
      );
              
    styleField(textField, formatter, false, defaultAppearance);
    textField.setText(defaultAppearance);
    
    return placeField(textField.getTextField(), parentField, page, formatter);
  }
  
  
  private PdfFormField createPasswordField(float x, float y, float width, float height, String defaultAppearance, FormElementFormatter formatter, PdfFormField parentField, int page) throws DocumentException, IOException, PdfXConformanceException {
    TextField passwordField = 
      new TextField(
          writer, 
          new com.dallator.lowagie.text.Rectangle(
              x, 
              y, 
              x + width, 
              y + height), 
          uniqueFieldName("PassWord", formatter, parentField)
      );
              
    // setOptions replaces the option bits rather than adding to them.
    passwordField.setOptions(8192);
    styleField(passwordField, formatter, false, defaultAppearance);
    passwordField.setText(defaultAppearance);
    
    return placeField(passwordField.getTextField(), parentField, page, formatter);
  }
  
  
  private PdfFormField createTextArea(float x, float y, float width, float height, String defaultAppearance, FormElementFormatter formatter, PdfFormField parentField, int page) throws DocumentException, IOException, PdfXConformanceException {
    TextField textArea = 
      new TextField(
          writer, 
          new com.dallator.lowagie.text.Rectangle(
              x, 
              y, 
              x + width, 
              y + height), 
          uniqueFieldName("TextArea", formatter, parentField)
      );
              
    styleField(textArea, formatter, false, defaultAppearance);
    textArea.setText(defaultAppearance);
    // This runs after setText, and the value replaces any option bits set earlier.
    textArea.setOptions(4096);
    
    return placeField(textArea.getTextField(), parentField, page, formatter);
  }
  
  
  /**
   * Copies the list entries into an array in the same order; each entry must be a String,
   * otherwise the cast fails. An empty model gives an empty array.
   */
  private String[] getItems(ListModel model) {
    final int size = model.getSize();
    final String[] items = new String[size];
    
    for (int i=size-1; i>=0; i--) {
      items[i] = (String) model.getElementAt(i);
    }
    
    return items;
  }
  
  
  /**
   * Appends a newline after every line, including the last, so {a, b} becomes "a\nb\n"; a null or
   * empty array gives null.
   */
  private static final String joinLines(String[] lines) {
    if (lines != null) {
      int count = lines.length;
      
      if (count > 0) {
        StringBuffer buffy = new StringBuffer();
        
        for (int line = 0; line < count; line++) {
          buffy.append(lines[line]).append('\n');
        }
        
        return buffy.toString();
      }
    }
    
    return null;
  }
  
  
  /**
   * The joined items serve only as the text sample that picks the font; an empty list yields null,
   * so styleField sets no font or size.
   */
  private PdfFormField createComboBox(float x, float y, float width, float height, ListModel model, FormElementFormatter formatter, PdfFormField parentField, int page) throws DocumentException, IOException, PdfXConformanceException {
    TextField comboBox = 
      new TextField(
          writer, 
          new com.dallator.lowagie.text.Rectangle(
              x, 
              y, 
              x + width, 
              y + height), 
          uniqueFieldName("ComboBox", formatter, parentField)
      );

    final String[] items = getItems(model);
    
    styleField(comboBox, formatter, false, joinLines(items));
    comboBox.setChoices(items);
    
    return placeField(comboBox.getComboField(), parentField, page, formatter);
  }
  
  
  private PdfFormField createListBox(float x, float y, float width, float height, ListModel model, ListSelectionModel selectionModel, FormElementFormatter formatter, PdfFormField parentField, int page) throws DocumentException, IOException, PdfXConformanceException {
    TextField listBox = 
      new TextField(
          writer, 
          new com.dallator.lowagie.text.Rectangle(
              x, 
              y, 
              x + width, 
              y + height), 
          uniqueFieldName("List", formatter, parentField)
      );
    
    // The mere presence of the multiple attribute, whatever its value, ORs in 0x200000 and keeps
    // the other option bits.
    if (formatter.getAttribute("multiple", null) != null) {
      listBox.setOptions(listBox.getOptions() | 0x200000);
    }
    
    final String[] items = getItems(model);
    
    styleField(listBox, formatter, false, joinLines(items));
    listBox.setChoices(items);
    
    return placeField(listBox.getListField(), parentField, page, formatter);
  }
  
  
  /**
   * Applies text color, alignment and, when a text sample is given, font and size. Non-radio
   * fields get no border and no background, while radios get a border in the text color and a
   * background from CSS or from the element.
   */
  private void styleField(BaseField field, FormElementFormatter formatter, boolean isCheck, String ds) {
    field.setTextColor(formatter.getColor());
    BoxView box = formatter.getBoxView();
    ViewRoot viewRoot = box.getViewRoot();
    String align = box.getComputedStyle().getPropertyValueSimple("text-align");
    
    // Maps center, left and right to alignments 1, 0 and 2; any other text-align value leaves the
    // field's alignment unchanged.
    if (align.equals("center"))
      field.setAlignment(1);

    if (align.equals("left"))
      field.setAlignment(0);

    if (align.equals("right"))
      field.setAlignment(2);
    
    if (ds != null) {
      // Reuse annotation font setup routine
      Font font = formatter.getBoxView().getFont();
      // Whether the sample text fits WinAnsi decides which base font variant is used. The size is
      // then converted from CSS pixels to points, so at 96 pixels per inch, 16px becomes 12pt.
      field.setFont(AnnotationEventSource.getBaseFont(font, PdfEncodings.isWinAnsiEncoding(ds)));
      
      // Convert the font size from CSS pixels to points
      field.setFontSize(
          CSSUnitConversion.convertUnit(
              viewRoot.getCssPixel(font.getSize2D()),                                      
              CSSPrimitiveValue.CSS_PX, 
              CSSPrimitiveValue.CSS_PT, 
              viewRoot.getCssPixelResolution()
          )
      );
    }
    
    // Checkboxes pass false as well, so they get the flat look without a border.
    if (!isCheck) {
      field.setBorderWidth(.0F);
      field.setBackgroundColor(null);
    }
    else {
      field.setBorderColor(formatter.getColor());
      
      BaseFormControl element = formatter.getFormElement();
      
      if (element.usesCssBackground()) {
        try {
          field.setBackgroundColor(
              viewRoot.getColorConverter().resolveCssColor(
                  box.getCSSValue("background-color"), 
                  box
              )
          );
        } catch (DallaTorException e) {
          // A color that cannot be resolved is recorded as a conformance error, and the field
          // keeps its earlier background.
          viewRoot.getColorConverter().recordConformanceError(box, e);
        }
      }
      else {
        java.awt.Color bg_color =  formatter.getFormElement().getBackgroundColor();
        
        field.setBackgroundColor(bg_color);
      }
      
    }
  }
  
  
  /**
   * Must run before matches reaches these controls, since only the formatters recorded here are
   * skipped there. Controls of a pdf-nonunique name are grouped across all form groups, and only
   * names seen at least twice with the same control class become one parent field with kids.
   */
  public void annotateNonUnique(FormSubmitter formSubmitter, PdfWriter writer) {
    if (formSubmitter.getFormGroups().size() > 0) {
      HashMap objects = new HashMap();
      HashMap classes = new HashMap();
      HashMap forms = new HashMap(); 
      
      for (Iterator transitions = formSubmitter.getFormGroups()
        .values().iterator(); transitions.hasNext();) {
      
        FormSubmitter.FormGroup group = (FormSubmitter.FormGroup) transitions.next();
        
        for (int formIndex=0; formIndex < group.getCount(); formIndex++) {
          FormElementFormatter formatter = group.getElement(formIndex);
          String pdfFormat = formatter.getBoxView().getComputedStyle().getPropertyValueSimple(PDF_FORMAT_PROPERTY);
          
          // Radios are left out because they are already grouped through radioGroups.
          if (pdfFormat != null && pdfFormat.equalsIgnoreCase(PDF_NONUNIQUE_VALUE) && 
              !(formatter.getFormElement() instanceof RadioButtonElement)) {
            // Get the form element's name
            String elementName = getElementName(formatter);
            Class formClass = formatter.getFormElement().getClass();
            
            // objects holds the parent field per name, classes holds its control class, and forms
            // holds the first formatter seen for a name that has no parent yet.
            PdfFormField form = (PdfFormField) objects.get(elementName);
            
            // Has this form already been rendered?
            if (form != null) {
              Class otherClass = (Class) classes.get(elementName);
              
              // Only add this form as a kid if the classes match
              if (formClass.equals(otherClass)) {
                buildField(formatter, form);
              }
            }
            else {
              // Haven't rendered yet, but has this formatter already been encountered?
              FormElementFormatter firstInstance = (FormElementFormatter) forms.get(elementName);
              
              // If this is first encounter, just add to forms hash map
              if (firstInstance == null)
                forms.put(elementName, formatter);
              else {
                // Make sure classes match
                Class firstClass = firstInstance.getFormElement().getClass();
                
                // Only render if classes match
                if (formClass.equals(firstClass)){
                  // Build the parent field with the first formatter and then add
                  // each formatter as a kid
                  form = buildField(firstInstance, null);
                  // The parent is built from the first formatter as a named top-level field. The
                  // first formatter is then built again as a nameless kid, which records it in
                  // handledFormatters, and the current one follows. Example: three text inputs
                  // named q give one parent q with three kids.
                  buildField(firstInstance, form);
                  buildField(formatter, form);
                  // Store for adding the annotations below, and store class for comparisons
                  objects.put(elementName, form);
                  classes.put(elementName, formClass);
                }
              }
            }
          }
        }
      }
      
      
      // Each merged parent is added once, to the writer passed in here. Names seen only once never
      // reach objects and are built later by matches.
      if (objects.size() > 0) {
        PdfFormField field = null;
        
        for(Iterator formObjects = objects.values().iterator(); formObjects.hasNext();) {
          field = (PdfFormField) formObjects.next();
          writer.addAnnotation(field);
        }
      }
    }
  }
  
  
  /**
   * The label text becomes the PDF user name only when it is not empty; otherwise the field has
   * none.
   */
  private static void applyUserName(PdfFormField newField, FormElementFormatter formatter) {
    String labelText = getLabelText(formatter.getBoxView().getNode());
    
    if (! Strings.isEmpty((CharSequence) labelText)) {
      newField.setUserName(labelText);
    }
  }
  
	 
	
	/**
	 * Collapses runs of spaces, CR, LF and tabs to one space and trims, so "  First\n\tName "
	 * gives "First Name"; returns null when no label exists or its text is blank.
	 */
	public static String getLabelText(Node formElement) {
	  final Node label = findLabel(formElement);

	  if (label != null) {
	    final String labelText = collectText(label, formElement);
	    
	    if (! Strings.isEmpty((CharSequence) labelText)) {
	      final String trimmed = labelText.replaceAll("(\\ |\\r|\\n|\\t)+", " ").trim();
	      
	      if (! Strings.isEmpty((CharSequence) trimmed))
	        return trimmed;
	    }
    }

	  return null;
	}
	
  /**
   * Works only for HTMLDocumentImpl documents. A label whose for attribute matches the element id
   * wins, the first one in document order; otherwise the nearest enclosing label is used.
   */
  private static Node findLabel(Node formElement) {
    if (formElement != null) {
      final Document doc = formElement.getOwnerDocument();
      
      if (doc instanceof HTMLDocumentImpl) {
        final String id = ((Element) formElement).getAttribute("id");
        
        if (! Strings.isEmpty((CharSequence) id)) {
          // Escape the id for use inside a quoted selector string
          final String escapedId = id.replace("\\", "\\\\").replace("\"", "\\\"");
          final NodeList labels = 
            ((HTMLDocumentImpl) doc).querySelectorAll("label[for=\"" + escapedId + "\"]");
          
          if (labels.getLength() > 0) {
            return labels.item(0);
          }
        }
        // Starts at the element itself and climbs until the parent is no longer an Element, which
        // stops the loop at the document node.
        for (Node parent = formElement; parent instanceof Element; parent = parent.getParentNode()) {
          if ("label".equalsIgnoreCase(parent.getNodeName()))
            return parent;
        }
      }
    }
  
    return null;
  }
  
  
  private static String collectText(Node root, Node formElement) {
    StringBuilder labelText = new StringBuilder();
    appendText(root, formElement, labelText);
    return labelText.toString();
  }

  /**
   * Walks the label depth-first, appending text nodes. The form control itself adds just one
   * space, so its own text, such as option entries, never enters the label; other node types add
   * nothing.
   */
  private static void appendText(Node element, Node formElement, StringBuilder labelText) {
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {

      if (node == formElement) {
        labelText.append(" ");
      } else if (node instanceof Element) {
        appendText(node, formElement, labelText);
      } else if (node instanceof org.w3c.dom.Text) {
        labelText.append(node.getNodeValue());
      }
    }
  }
  
  
  /**
   * Returns the text of a quoted string, or of an identifier whose numerical string value is not
   * 1; in all other cases, including null, it returns null.
   */
  private String getStringValue(CSSValueImpl value) {
    if (value != null) {
      if (value.isIdentifier()) {
        if (value.getNumericalStringValue() != 1)
          return value.getStringValue();
      }
      
      if (value.isString())
        return value.getStringValue();
    }
    
    return null;
  }
  
  
  /**
   * Map key for radioGroups. Two keys are equal when both the form node and the group name are
   * equal, and hashCode sums the two hashes to match that rule.
   */
  private static class RadioGroupKey {
    private Node form = null;
    private String groupName = null;
    
    public RadioGroupKey(Node form, String groupName) {
      this.form = form;
      this.groupName = groupName;
    }
    
    @Override
    public boolean equals(Object other) {
      if (other instanceof RadioGroupKey) {
        RadioGroupKey otherKey = (RadioGroupKey) other;
        return otherKey.form.equals(this.form) && otherKey.groupName.equals(this.groupName);
      }
      
      return false;
    }
    
    @Override
    public int hashCode() {
      return form.hashCode() + groupName.hashCode();
    }
  }
}
