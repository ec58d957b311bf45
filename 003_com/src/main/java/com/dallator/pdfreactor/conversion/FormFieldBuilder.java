/*
 * Turns laid-out form controls into PDF AcroForm fields, and boxes with a signature name into
 * signature fields, while pages are painted through a PdfWriter. paintContent runs for each box
 * and stores the page transform for boxes whose CSS marks them for PDF form output. beforePaint
 * then calls createFormField, which picks a create method by control type; these share
 * uniqueFieldName, applyStyle and placeField, and the finished field gets CSS flags, listener
 * notification and is added as an annotation. Radio buttons are gathered into one group field by
 * walking the form, and createFormFields puts same-named pdf-nonunique elements under a shared
 * parent. setContext must supply the writer and font registry first; the transform, used names,
 * processed elements and the radio group in progress are shared state across calls.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.support.UnitConverter;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.BaseField;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfDictionary;
import com.dallator.lowagie.text.pdf.PdfFormField;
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
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfPaintUtils;
import com.dallator.pdfreactor.annotation.Quad;
import com.dallator.pdfreactor.font.ReplacedElementFont;
import com.dallator.util.CollectionUtils;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.form.CheckBoxControl;
import com.dallator.xml.core.form.ControlBox;
import com.dallator.xml.core.form.FormElement;
import com.dallator.xml.core.form.FormManager;
import com.dallator.xml.core.form.ButtonView;
import com.dallator.xml.core.form.HiddenControl;
import com.dallator.xml.core.form.ImageControl;
import com.dallator.xml.core.form.SelectListControl;
import com.dallator.xml.core.form.PaintListener;
import com.dallator.xml.core.form.PasswordControl;
import com.dallator.xml.core.form.PlainFieldView;
import com.dallator.xml.core.form.RadioButtonControl;
import com.dallator.xml.core.form.ResetControl;
import com.dallator.xml.core.form.ResetFieldView;
import com.dallator.xml.core.form.SubmitButtonControl;
import com.dallator.xml.core.form.SubmitControl;
import com.dallator.xml.core.form.TextAreaBox;
import com.dallator.xml.core.form.TextFieldBox;
import com.dallator.xml.core.form.TextFieldControl;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.effect.Painter;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.logging.Logger;

import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Node;

public class FormFieldBuilder extends AnnotationNotifier implements PaintListener, Painter {
	
	public final static String PDF_FORMAT_VALUE = CssKeyword.PDF.toString();
	/**
	 * CSS identifier that isFormField accepts both inside and outside createFormFields groups,
	 * unlike the plain pdf keyword, which counts only outside them.
	 */
	public final static String NONUNIQUE_VALUE = "pdf-nonunique";
	
	/**
	 * Action values for a signature field's lock dictionary: All locks every field, Include only
	 * the listed fields, Exclude every field except the listed ones.
	 */
	private static final PdfName ALL_ACTION = new PdfName("All");
	private static final PdfName INCLUDE_ACTION = new PdfName("Include");
	private static final PdfName EXCLUDE_ACTION = new PdfName("Exclude");
	
	private final Log logger;
	
	private PdfWriter writer = null;
	private FontRegistry fontProvider = null;
	/**
	 * Radio elements already placed into a group in the current context; a second request for the
	 * same element returns null, which keeps the form walk from adding a button twice.
	 */
	private HashSet<FormElement> radioElements = null;
	/**
	 * Maps each radio kid field back to its element for findElement; created lazily, so it stays
	 * null until the first radio button is built.
	 */
	private HashMap<PdfFormField, FormElement> fieldToElement = null;
	/**
	 * Group field being filled while createRadioButton walks the form; non-null only between the
	 * start of a group and its return.
	 */
	private PdfFormField radioGroup = null;
	/**
	 * Name of the group being built; buttons with a different group name are refused until this is
	 * reset to null.
	 */
	private String radioGroupName = null;
	/**
	 * CSS field flags ORed together from every kid of the group in progress, written to the group
	 * field once all kids are in.
	 */
	private int radioCheckFlags = 0;
	/**
	 * Names already handed out. setContext does not clear this set, so a name stays taken for the
	 * life of the builder.
	 */
	private HashSet<String> usedNames = new HashSet<String>();
	/**
	 * Elements already placed as kids of a shared parent; beforePaint skips them so they do not
	 * also become separate fields.
	 */
	private HashSet<FormElement> processedElements = new HashSet<FormElement>();
	/**
	 * Offsets added to the zero-based page index in createFormField.
	 */
	private boolean firstIndexOffset =false;
	private boolean lastIndexOffset = false;
	/**
	 * Suffix for generated names. It grows only when uniqueFieldName has to build a name, and
	 * setContext resets it.
	 */
	private int nameCounter = 0;
	/**
	 * Page transform stored by paintContent or createSignatureField. createFormField builds
	 * nothing while it is null, and getFieldRectangle maps content boxes through it.
	 */
	private AffineTransform transform = null;
	/**
	 * Factor applied to layout coordinates in elementBounds.
	 */
	private final float scale;
	/**
	 * Keeps the generating-fields debug message to one per builder.
	 */
	private boolean debugLogged = false;
	
	public FormFieldBuilder(Logger logger, float scale) {
		this.logger = new Log();
		this.scale = scale;
		this.logger.setLogger(logger);
	}
	
	/**
	 * Must be called before painting: the create methods need writer and applyStyle needs
	 * fontProvider. It clears the radio group state and name counter but keeps usedNames,
	 * processedElements and transform.
	 */
	public void setContext(PdfWriter writer, FontRegistry fontProvider) {
		this.fontProvider = fontProvider;
		this.writer = writer;
		this.radioElements = null;
		this.fieldToElement = null;
		this.radioGroup = null;
		this.radioGroupName = null;
		this.radioCheckFlags = 0;
		this.nameCounter = 0;
	}

	public void setFirstIndexOffset(boolean firstIndexOffset) {
		this.firstIndexOffset = firstIndexOffset;
	}

	public void setLastIndexOffset(boolean lastIndexOffset) {
		this.lastIndexOffset = lastIndexOffset;
	}

	/**
	 * Called before a FormElement is painted; creates the matching PDF form field.
	 * 
	 * @param element the FormElement
	 * @param g the Graphics2D context
	 * @return false if no form field could be created for the element
	 */
	@Override
	public boolean beforePaint(FormElement element, Graphics2D g) {
		boolean result = true;
		
		// Kids already placed under a shared parent by createFormFields are skipped and still
		// report success.
		if(processedElements.contains(element)) {
			return result;
		}

		// hasEmptySignatureName is true when the box does have a non-empty signature name;
		// createSignatureField, called from paintContent, builds that field.
		if(hasEmptySignatureName(element.getPageContext())) {
			// field handled as signature field, don't create a form element
			return result;
		}
		
		// The rectangle is the content box mapped through the transform stored by paintContent;
		// createFormField returns null if that transform is not set.
		Rectangle rect = getFieldRectangle(element.getPageContext());
		PdfFormField field = createFormField(element, null, rect);
		// A radio button that only joins a group in progress yields null here and is reported as
		// false, although its widget is part of the group field.
		if(field!=null && rect != null) {
			// Flags are applied after the field exists, because computeFieldFlags starts from the
			// Ff value the prototype already wrote.
			applyFlags(field, element.getPageContext());
			notifyListeners(element.getPageContext(), field);
			writer.addAnnotation(field);
		}
		else {
			result = false;
		}
		return result;
	}
	
	@Override
	public void paintContent(LayoutBox box, Graphics2D g) {
		// Reset for each box so a transform never carries over; it stays null unless this box is a
		// PDF-format form element drawn to a PDF graphics context with a writer set.
		transform = null;
		if(g instanceof PdfGraphics2D && box.getReplacedElementImage() instanceof FormElement) {
			if(writer!=null && isFormField(box, false)) {
				transform = PdfPaintUtils.getPageTransform((PdfGraphics2D)g);
				logDebugOnce("[Forms] " + "Generating PDF form fields.");
			}
		}
		// Runs for every box and returns early unless the box has a signature name.
		createSignatureField(box, g);
	}
	
	@Override
	public void paintOverlay(LayoutBox box, Graphics2D g) {
	}

	@Override
	public Painter.PaintScope getScope() {
		return Painter.PaintScope.ALL;
	}

	/**
	 * Builds the field for one element, or a kid of parentField when one is given. Returns null
	 * when transform is null, when a radio button only joins a group, or when creation throws.
	 */
	public PdfFormField createFormField(FormElement element, PdfFormField parentField, Rectangle rect) {
		PdfFormField field = null;
		try {
			int page = -1;
			// Kids are recorded so a later beforePaint for the same element does nothing.
			if(parentField!=null) {
				processedElements.add(element);
			}
			// Walks up to the enclosing page box and takes its zero-based index among its
			// siblings; with no page box the index stays -1.
			LayoutBox box = element.getPageContext();
			while(box!=null && !box.isPage2()) {
				box = box.getParent();
			}
			if(box!=null) {
				page = ((PageBox)box).getSiblingIndex();
			}
			// Example: index 2 with both offsets set becomes 4, and placeField turns that into
			// page 5. The first offset leaves index 0 alone, while the last offset moves every
			// index, -1 included, which becomes 0.
			if(firstIndexOffset && page>0) {
				page++;
			}
			if(lastIndexOffset) {
				page++;
			}
			boolean fieldCreated = false;
			// Branches are tested in order, and the first control type that matches wins.
			if(transform!=null) {
				ControlBox control = element.getControl();
				if(control instanceof PlainFieldView) {
					String caption = ((PlainFieldView)control).getLabel();
					field = createPushButton(rect, caption, element, parentField, page);
					fieldCreated = true;
				}
				else if(control instanceof ResetFieldView) {
					String caption = ((ResetFieldView)control).getLabel();
					field = createPushButton(rect, caption, element, parentField, page);
					fieldCreated = true;
				}
				else if(control instanceof SubmitButtonControl) {
					String caption = ((SubmitButtonControl)control).getLabel();
					field = createPushButton(rect, caption, element, parentField, page);
					fieldCreated = true;
				}
				else if(control instanceof SubmitControl) {
					String caption = ((SubmitControl)control).getValue();
					field = createPushButton(rect, caption, element, parentField, page);
					fieldCreated = true;
				}
				else if(control instanceof CheckBoxControl) {
					boolean invalue = ((CheckBoxControl)control).isChecked();
					field = createCheckBox(rect, invalue, element, parentField, page);
					fieldCreated = true;
				}
				else if(control instanceof TextFieldBox) {
					String text = ((TextFieldBox)control).getText();
					field = createTextField(rect, text, element, parentField, page);
					fieldCreated = true;
				}
				else if(control instanceof ButtonView) {
					String caption = ((ButtonView)control).getValue();
					field = createPushButton(rect, caption, element, parentField, page);
					fieldCreated = true;
				}
				else if(control instanceof PasswordControl) {
					String text = ((PasswordControl)control).getValue();
					field = createPasswordField(rect, text, element, parentField, page);
					fieldCreated = true;
				}
				else if(control instanceof RadioButtonControl) {
					boolean checked = ((RadioButtonControl)control).isSelected();
					field = createRadioButton(rect, checked, element, parentField, page);
					fieldCreated = true;
				}
				else if(control instanceof ImageControl) {
					String name = ((ImageControl)control).getValue();
					field = createPushButton(rect, name, element, parentField, page);
					fieldCreated = true;
				}
				else if(control instanceof ResetControl) {
					String caption = ((ResetControl)control).getValue();
					field = createPushButton(rect, caption, element, parentField, page);
					fieldCreated = true;
				}
				else if(control instanceof TextFieldControl) {
					String text = ((TextFieldControl)control).getValue();
					field = createTextField(rect, text, element, parentField, page);
					fieldCreated = true;
				}
				else if(control instanceof HiddenControl) {
					// A hidden control becomes a push button captioned with its value attribute,
					// or an empty caption if the attribute is absent.
					String caption = ((HiddenControl)control).getAttribute("value", "");
					field = createPushButton(rect, caption, element, parentField, page);
					fieldCreated = true;
				}
				else if(control instanceof SelectListControl) {
					SelectListControl listControl = (SelectListControl)control;
					ListModel<?> model = listControl.getModel();
					ListSelectionModel selectionModel = listControl.getSelectionModel();
					field = createListBox(rect, model, selectionModel, element, parentField, page);
					fieldCreated = true;
				}
				else if(control instanceof TextAreaBox) {
					String text = ((TextAreaBox)control).getText();
					field = createTextArea(rect, text, element, parentField, page);
					fieldCreated = true;
				}
			}
			// A control that matches no branch clears the transform, so later calls build nothing
			// until paintContent sets it again.
			if(!fieldCreated) {
				transform = null;
			}
		}
		catch (PdfXConformanceException pe) {
			// Conformance failures are reported to the layout context as errors; any other
			// exception is logged. In both cases the field stays null, because the assignment
			// never completes.
			element.getPageContext().getLayoutContext().reportError(new PDFreactorPDFConformanceException(pe));
		}
		catch (Exception e) {
			element.getPageContext().getLog().throwable(e, "[Forms] " + "Unable to determine form field");
		}
		return field;
	}

	public FormElement findElement(PdfFormField field) {
		// Only radio kid fields are registered here, so any other field gives null.
		return fieldToElement==null ? null : fieldToElement.get(field);
	}
	
	@Override
	public void afterPaint(FormElement element, Graphics2D g) {
	}
	
	/**
	 * Returns the CSS form name on its first use. A repeated name becomes name_counter with a
	 * warning, and a missing, empty or none name becomes defaultName_counter. Example: with
	 * nameCounter at 3, a second field named email becomes email_3, and a nameless text field
	 * after it gets TextField_4. A null element returns defaultName unchanged and leaves the
	 * counter alone.
	 */
	private String uniqueFieldName(String defaultName, FormElement element, PdfFormField parentField) {
		if(parentField != null) {
			// don't create a name for child fields
			return null;
		}
		if(element!=null) {
			String name = elementName(element);
			if(name!=null && name.length()>0 && !name.equalsIgnoreCase(CssKeyword.NONE.toString())) {
				if(usedNames.add(name)) {
					return name;
				}
				StringBuffer buf = new StringBuffer(name).append('_').append(nameCounter);
				defaultName = buf.toString();
				
				buf.setLength(0);
				buf.append("[Forms] Form element name \"").append(name);
				buf.append("\" already in use, replaced by \"");
				buf.append(defaultName).append("\".");
				buf.append(ViewUtils.describeView(element.getPageContext()));
				element.getPageContext().getLayoutContext().getLog().warn(buf.toString());
			}
			else {
				defaultName = defaultName + "_" + nameCounter;
			}
			nameCounter++;
		}
		return defaultName;
	}
	
	/**
	 * Reads the computed form-element-name property through getNameValue; the result is null when
	 * the property is missing or is neither a string nor an identifier.
	 */
	private String elementName(FormElement element) {
		LayoutBox box = element.getPageContext();
		ComputedValue value = box.getCssValue(CssProperty.RO_FORMELEMENT_NAME);
		String name = getNameValue(value);
		return name;
	}
	
	/**
	 * setPlaceInPage takes a one-based page number, hence page+1, and is skipped while the page is
	 * unknown (-1). Every field gets the accessible user name, kids included.
	 */
	private PdfFormField placeField(PdfFormField field, PdfFormField parentField, int page, FormElement element) {
		field.setPage();
		if(page>-1) {
			field.setPlaceInPage(page+1);
		}
		if(parentField!=null) {
			parentField.addKid(field);
		}
		applyUserName(field, element);
		return field;
	}

	private PdfFormField createPushButton(Rectangle rect, String caption, FormElement element, PdfFormField parentField, int page) throws IOException, DocumentException, PdfXConformanceException {
		// The caption feeds font resolution in applyStyle and becomes the button text; the false
		// flag gives push buttons no border and no background.
		PushbuttonField fieldProto = new PushbuttonField(writer, rect, uniqueFieldName("button", element, parentField));
		applyStyle(fieldProto, element, false, caption);
		fieldProto.setText(caption);
		PdfFormField field = fieldProto.getField();
		field = placeField(field, parentField, page, element);
		return field;
	}

	private PdfFormField createCheckBox(Rectangle rect, boolean checked, FormElement element, PdfFormField parentField, int page) throws IOException, DocumentException, PdfXConformanceException {
		// On is the name of the checked appearance state.
		RadioCheckField fieldProto = new RadioCheckField(writer, rect, uniqueFieldName("CheckBox", element, parentField), "On");
		applyStyle(fieldProto, element, false, null);
		setCheckType(fieldProto, element, false);
		fieldProto.setChecked(checked);
		PdfFormField field = fieldProto.getCheckField();
		field = placeField(field, parentField, page, element);
		return field;
	}

	/**
	 * The first call for a group creates the group field. It then walks the enclosing form, so
	 * every other radio button of that group is added as a kid through createFormField, and
	 * finally returns the whole group. Calls made during that walk, and later calls for buttons
	 * already taken, return null.
	 */
	private PdfFormField createRadioButton(Rectangle rect, boolean checked, FormElement element, PdfFormField parentField, int page) throws IOException, DocumentException, PdfXConformanceException {
		String rbGroupAttr = getNameValue(element.getPageContext().getCssValue(CssProperty.RO_RADIOBUTTONELEMENT_GROUP));
		// Buttons without a group name all share unnamedGroup.
		if(rbGroupAttr==null || rbGroupAttr.length()<1) {
			rbGroupAttr = "unnamedGroup";
		}
		// While a group is being built, buttons of another group are refused without being
		// recorded, so their own beforePaint can build them later.
		if(radioGroupName!=null && !radioGroupName.equals(rbGroupAttr)) {
			return null;
		}
		if(radioElements==null) {
			radioElements = new HashSet<FormElement>();
		}
		// Each element joins a group at most once per context; the walk reaches the starting
		// button again and stops here.
		if(!radioElements.add(element)) {
			return null;
		}
		radioGroupName = rbGroupAttr;

		RadioCheckField fieldProto = new RadioCheckField(writer, null, null, null);
		applyStyle(fieldProto, element, true, null);
		setCheckType(fieldProto, element, true);
		fieldProto.setChecked(checked);
		fieldProto.setBox(rect);
		String name = uniqueFieldName("radioButton", element, parentField);
		fieldProto.setFieldName(name);
		// The on value equals the button's unique field name, so each kid has its own appearance
		// state and the group value can name the checked one.
		fieldProto.setOnValue(name);
		PdfFormField radioGroupField = null;
		boolean thisIsLast = false;
		// A group in progress means this button is being added during the form walk. Otherwise
		// this is the starting button, the only one for which thisIsLast is set, and it creates
		// the group.
		if(radioGroup!=null) {
			radioGroupField = radioGroup;
		}
		else {
			thisIsLast = true;
			radioGroupField = fieldProto.getRadioGroup(true, false);
			radioGroupField.setFieldName(radioGroupName);
			radioGroup = radioGroupField;
		}
		PdfFormField field = fieldProto.getRadioField();
		field = placeField(field, radioGroupField, page, element);
		// Each kid's flags are collected into radioCheckFlags, and only the group field receives
		// them at the end.
		int flags = computeFieldFlags(field, element.getPageContext());
		if(flags>=0) {
			radioCheckFlags |= flags;
		}
		if(fieldToElement==null) {
			fieldToElement = new HashMap<PdfFormField, FormElement>();
		}
		fieldToElement.put(field, element);
		
		Node form = null;
		
		if(thisIsLast) {
			form = element.getForm();
			if(form == null) {
				// Without an enclosing form, the whole document is searched for radio buttons.
				form = element.getPageContext().getLayoutContext().getDocumentElement3();
			}
			// collect the other radio buttons of the form
			if(form!=null) {
				collectFormFields(element.getPageContext().getLayoutContext(), form);
			}
			
			PdfObject on = null;
			// Scans kids from last to first and takes the first one not in the Off state, so when
			// several are checked the last kid added wins. Example: kids A off, B on and C on give
			// the group the state of C. A kid with no AS entry counts as not off, and then no
			// value is set.
			for(int i=radioGroupField.getKids().size()-1;i>=0;i--) {
				PdfFormField kid = (PdfFormField)radioGroupField.getKids().get(i);
				if(on==null && !isOff(kid)) {
					on = getAppearanceState(kid);
					break;
				}
			}
			if(on!=null) {
				setValue(radioGroupField, on);
			}
			// need to do the field flags at the end
			if(radioCheckFlags>0) {
				// Merged with the flags the radio group field already carries, so those are kept.
				setFieldFlags(radioGroupField, radioCheckFlags, true);
			}
			// Clearing the group state lets the next radio button start a new group.
			radioGroupName = null;
			radioGroup = null;
			radioCheckFlags = 0;
			return radioGroupField;
		}
		return null;
	}
	
	/**
	 * Maps the CSS check-type keyword to the prototype's numeric check style.
	 */
	private void setCheckType(RadioCheckField proto, FormElement element, boolean isRadio) {
		ComputedValue value = element.getPageContext().getCssValue(CssProperty.RO_PDF_FORM_CHECK_TYPE);
		int check = 1;
		switch(value.getIdentValue(CssKeyword.AUTO)) {
			case CHECK:
				check = 1;
				break;
			case CIRCLE:
				check = 2;
				break;
			case CROSS:
				check = 3;
				break;
			case DIAMOND:
				check = 4;
				break;
			case SQUARE:
				check = 5;
				break;
			case STAR:
				check = 6;
				break;
			default:
				// circle for radio buttons, check for check boxes
				check = isRadio ? 2 : 1;
				break;
		}
		proto.setCheckType(check);
	}
	
	private PdfFormField createTextField(Rectangle rect, String text, FormElement element, PdfFormField parentField, int page) throws DocumentException, IOException, PdfXConformanceException {
		TextField fieldProto = new TextField(writer, rect, uniqueFieldName("TextField", element, parentField));
		applyStyle(fieldProto, element, false, text);
		fieldProto.setText(text);
		PdfFormField field = fieldProto.getTextField();
		field = placeField(field, parentField, page, element);
		return field;
	}

	private PdfFormField createPasswordField(Rectangle rect, String text, FormElement element, PdfFormField parentField, int page) throws DocumentException, IOException, PdfXConformanceException {
		TextField fieldProto = new TextField(writer, rect, uniqueFieldName("PassWord", element, parentField));
		// password option
		fieldProto.setOptions(8192);
		// applyStyle runs after setOptions because it may OR the read-only bit into the options,
		// which setOptions would overwrite.
		applyStyle(fieldProto, element, false, text);
		fieldProto.setText(text);
		PdfFormField field = fieldProto.getTextField();
		field = placeField(field, parentField, page, element);
		return field;
	}

	private PdfFormField createTextArea(Rectangle rect, String text, FormElement element, PdfFormField parentField, int page) throws DocumentException, IOException, PdfXConformanceException {
		TextField fieldProto = new TextField(writer, rect, uniqueFieldName("TextArea", element, parentField));
		// multi-line option
		fieldProto.setOptions(4096);
		// Same order as for passwords: the multi-line option is set first, so applyStyle can still
		// add the read-only bit.
		applyStyle(fieldProto, element, false, text);
		fieldProto.setText(text);
		PdfFormField field = fieldProto.getTextField();
		field = placeField(field, parentField, page, element);
		return field;
	}
	
	/**
	 * Copies the model in index order. Each entry is cast to String, so a non-String entry throws
	 * ClassCastException, which createFormField catches and logs.
	 */
	private String[] modelToArray(ListModel<?> model) {
		int size = model.getSize();
		String[] result = new String[size];
		for(int i=size-1;i>=0;i--) {
			result[i] = (String)model.getElementAt(i);
		}
		return result;
	}
	
	/**
	 * Ends every entry with a newline; for example, a and b become a, newline, b, newline. Null or
	 * empty input gives null, which makes applyStyle skip the font setup.
	 */
	private static final String joinLines(String[] lines) {
		if(lines!=null) {
			int size = lines.length;
			if(size>0) {
				StringBuffer result = new StringBuffer();
				for(int i=0;i<size;i++) {
					result.append(lines[i]).append('\n');
				}
				return result.toString();
			}
		}
		return null;
	}

	private PdfFormField createComboBox(Rectangle rect, ListModel<?> model, FormElement element, PdfFormField parentField, int page) throws DocumentException, IOException, PdfXConformanceException {
		TextField fieldProto = new TextField(writer, rect, uniqueFieldName("ComboBox", element, parentField));
		String[] choices = modelToArray(model);
		applyStyle(fieldProto, element, false, joinLines(choices));
		if(CollectionUtils.isNullOrEmpty(choices)) {
			choices = new String[]{""};
		}
		fieldProto.setChoices(choices);
		PdfFormField field = fieldProto.getComboField();
		field = placeField(field, parentField, page, element);
		return field;
	}

	private PdfFormField createListBox(Rectangle rect, ListModel<?> model, ListSelectionModel selectionModel, FormElement element, PdfFormField parentField, int page) throws DocumentException, IOException, PdfXConformanceException {
		TextField fieldProto = new TextField(writer, rect, uniqueFieldName("List", element, parentField));
		if(element.getAttribute("multiple", null)!=null) {
			// multi-select option
			int options = fieldProto.getOptions() | 0x200000;
			fieldProto.setOptions(options);
		}
		String[] choices = modelToArray(model);
		// Fonts are resolved against all choices joined together, so one font covers every option.
		applyStyle(fieldProto, element, false, joinLines(choices));
		if(CollectionUtils.isNullOrEmpty(choices)) {
			// An empty model is replaced by a single empty choice.
			choices = new String[]{""};
		}
		fieldProto.setChoices(choices);
		if(selectionModel!=null && !selectionModel.isSelectionEmpty()) {
			// The lowest selected index becomes the prototype's selection; it must be set before
			// getListField builds the field.
			fieldProto.setChoiceSelection(selectionModel.getMinSelectionIndex());
		}
		PdfFormField field = fieldProto.getListField();
		if(selectionModel!=null && !selectionModel.isSelectionEmpty() && selectionModel.getMinSelectionIndex()!=selectionModel.getMaxSelectionIndex()) {
			PdfArray values = new PdfArray();
			PdfArray indices = new PdfArray();
			for(int i=selectionModel.getMinSelectionIndex();i<=selectionModel.getMaxSelectionIndex() && i<choices.length;i++) {
				if(selectionModel.isSelectedIndex(i)) {
					values.add(new PdfString(choices[i], "UnicodeBig"));
					indices.add(new PdfNumber(i));
				}
			}
			setValue(field, values);
			field.put(new PdfName("I"), indices);
		}
		field = placeField(field, parentField, page, element);
		return field;
	}
	
	/**
	 * Copies the control colours, CSS text alignment, font, font size and max length onto a field
	 * prototype; it has to run before the prototype builds its field.
	 */
	private void applyStyle(BaseField fieldProto, FormElement element, boolean button, String text) {
		fieldProto.setTextColor(element.getControl().getForeground());
		LayoutBox box = element.getPageContext();
		ViewRoot root = box.getLayoutContext();
		ComputedValue value = box.getCssValue(CssProperty.TEXT_ALIGN_ALL);
		CssKeyword ident = value.getIdentValue();
		// Alignment codes are 1 for center, 0 for left and 2 for right; any other text-align value
		// keeps the prototype default.
		if(ident==CssKeyword.CENTER) {
			fieldProto.setAlignment(1);
		}
		else if(ident==CssKeyword.LEFT) {
			fieldProto.setAlignment(0);
		}
		else if(ident==CssKeyword.RIGHT) {
			fieldProto.setAlignment(2);
		}
		// A null text skips font and size, leaving the prototype defaults.
		if(text!=null) {
			RenderableFont font = box.getTextMetricsOrCreate().resolveFontForText(text, null);
			
			// A ReplacedElementFont picks a font for this exact text; any other font is converted
			// through the font registry.
			fieldProto.setFont(font instanceof ReplacedElementFont ? ((ReplacedElementFont)font).selectFont(text) : fontProvider.toBaseFont(font.getFont(), false));

			// The font size is converted from CSS pixels to points at the view's dpi.
			float size = root.toPixels(font.getSize());
			fieldProto.setFontSize(UnitConverter.convertUnitsWithDpi(size, CssUnit.PX, CssUnit.PT, root.getDpi()));
		}
		// Only createRadioButton passes true; every other field type gets no border and no
		// background.
		if(button) {
			fieldProto.setBorderColor(element.getControl().getForeground());
			if(element.getControl().hasBackground()) {
				fieldProto.setBackgroundColor(box.computeColor(box.getCssValue(CssProperty.BACKGROUND_COLOR)));
			}
			else {
				fieldProto.setBackgroundColor(element.getControl().getBackground());
			}
		}
		else {
			fieldProto.setBorderWidth(0);
			fieldProto.setBackgroundColor(null);
		}
		ComputedValue cvMaxLength = box.getCssValue(CssProperty.RO_PDF_FORM_FIELD_MAXLENGTH);
		if(CssValues.isNotNone(cvMaxLength)) {
			// A positive value limits the character count, and a negative value is ignored.
			int maxLength = cvMaxLength.getIntegerValue(0);
			if(maxLength>0) {
				fieldProto.setMaxCharacterLength(maxLength);
			}
			else if(maxLength==0) {
				// a maximum length of 0 makes the field read-only
				fieldProto.setOptions(fieldProto.getOptions() | 1);
			}
		}
	}
	
	/**
	 * Puts same-named pdf-nonunique elements, radio buttons excluded, under one parent field. The
	 * first element of a name is only remembered. A second element with the same control class
	 * creates the parent, and later matches join it; elements of another class are left out.
	 * Elements without a name share the null key. Parents are added to nw at the end, and their
	 * kids land in processedElements, so beforePaint skips them.
	 */
	public void createFormFields(FormManager formManager, PdfWriter nw) {
		Collection<FormManager.FormGroup> groups = (Collection<FormManager.FormGroup>) formManager.getFormGroups().values();
		int size = groups.size();
		PdfFormField parent = null;
		if(size>0) {
			HashMap<String, PdfFormField> nameToField = new HashMap<String, PdfFormField>();
			HashMap<String, Class<? extends ControlBox>> nameToControlClass = new HashMap<String, Class<? extends ControlBox>>();
			HashMap<String, FormElement> nameToSingleElement = new HashMap<String, FormElement>();
			
			for(FormManager.FormGroup fg: groups) {
				int fgSize = fg.getSize();
				for(int i=0;i<fgSize;i++) {
					FormElement element = fg.getElement(i);
					if(isFormField(element.getPageContext(), true) && !(element.getControl() instanceof RadioButtonControl)) { // radio buttons are handled per radio group
						String name = elementName(element);
						Class<? extends ControlBox> clazz = element.getControl().getClass();
						PdfFormField field = nameToField.get(name);
						if(field!=null) {
							if(clazz.equals(nameToControlClass.get(name))) {
								createFormField(element, field, elementBounds(element));
							}
						}
						else { // no parent field created yet
							FormElement previous = nameToSingleElement.get(name);
							if(previous==null) {
								nameToSingleElement.put(name, element);
							}
							else if(clazz.equals(previous.getControl().getClass())) {
								// The parent is built from the first element with no rectangle and
								// no parent, which gives it a unique name; the same element is
								// then built again as its first kid. As with any createFormField
								// call, nothing is created while transform is null.
								parent = createFormField(previous, null, null);
								createFormField(previous, parent, elementBounds(previous));
								createFormField(element, parent, elementBounds(element));
								nameToField.put(name, parent);
								nameToControlClass.put(name, clazz);
							}
						}
					}
				}
			}
			if(nameToField.size()>0) {
				for(PdfFormField field: nameToField.values()) {
					nw.addAnnotation(field);
				}
			}
		}
	}

	private Quad newFieldContext(LayoutBox box) {
		Quad result = new Quad(box.getContentRectangle(), transform);
		return result;
	}
	
	/**
	 * Converts the content box from layout coordinates with a top-left origin into PDF space with
	 * a bottom-left origin, scaling each value. Example: page height 842, scale 1, y 100 and
	 * height 20 give a bottom of 722 and a top of 742.
	 */
	private Rectangle elementBounds(FormElement element) {
		float pageHeight = writer.getDirectContent().getPdfDocument().getPageSize().getHeight();
		FloatRect rect = element.getPageContext().getContentRectangle();
		float width = rect.width * this.scale;
		float height = rect.height * this.scale;
		float x = rect.x * this.scale;
		float y = pageHeight-rect.y*this.scale-height;
		Rectangle box = new Rectangle(x, y, x+width, y+height);
		return box;
	}
	
	/**
	 * Maps the content rectangle through the stored page transform and takes its axis-aligned
	 * bounds, so a rotated box yields its enclosing rectangle.
	 */
	private Rectangle getFieldRectangle(LayoutBox box) {
		Quad fieldContext = newFieldContext(box);
		Rectangle rect = null;
		if(fieldContext!=null) {
			rect = fieldContext.getAxisBounds();
		}
		return rect;
	}
	
	/**
	 * The pdf keyword qualifies only outside groups, while pdf-nonunique qualifies in both cases,
	 * because && binds tighter than ||. A box with a signature name is excluded, and a missing
	 * property gives false.
	 */
	public static boolean isFormField(LayoutBox box, boolean withinGroup) {
		ComputedValue value = box.getCssValue(CssProperty.RO_PDF_FORMAT);
		if(value==null) {
			return false;
		}
		if(!withinGroup && value.isIdentValue(CssKeyword.PDF) ||
				value.isIdent() && value.getStringValue().equalsIgnoreCase(NONUNIQUE_VALUE)) {
			return !hasEmptySignatureName(box);
		}
		return false;
	}

	/**
	 * Returns true when the signature name is present and non-empty.
	 */
	private static boolean hasEmptySignatureName(LayoutBox box) {
		String name = getSignatureName(box);
		return !TextUtils.isEmpty(name);
	}
	
	/**
	 * Only a string value counts; any other value leaves the name null.
	 */
	private static String getSignatureName(LayoutBox box) {
		String name = null;
		ComputedValue value = box.getCssValue(CssProperty.RO_PDF_SIGNATURE_FIELD_NAME);
		if(value!=null && value.isString()) {
			name = value.getStringValue();
		}
		return name;
	}
	
	private void logDebugOnce(String msg) {
		if(debugLogged) {
			return;
		}
		else {
			logger.debug(msg);
			debugLogged = true;
		}
	}

	private static void applyUserName(PdfFormField formField, FormElement element) {
		// The accessible name becomes the field's user name; an empty name is not written.
		String name = AccessibleNames.resolveNameOrDefault(element.getPageContext(), "");
		if(!TextUtils.isEmpty(name)) {
			formField.setUserName(name);
		}
	}
	
	/**
	 * Together the two tests accept any string or identifier value, none included, and return its
	 * string form; anything else gives null.
	 */
	private String getNameValue(ComputedValue value) {
		if(value!=null) {
			if(value.isIdent() && value.getIdentValue()!=CssKeyword.NONE) {
				return value.getStringValue();
			}
			if(value.isStringOrIdent()) {
				return value.getStringValue();
			}
		}
		return null;
	}
	
	/**
	 * Writes flags only when the CSS property is set. computeFieldFlags already starts from the
	 * existing Ff, so no merge is needed.
	 */
	private void applyFlags(PdfDictionary dict, LayoutBox box) {
		int flags = computeFieldFlags(dict, box);
		if(flags>=0) {
			setFieldFlags(dict, flags, false);
		}
	}

	/**
	 * Builds a signature widget from the box's content rectangle in page space and writes Type,
	 * Subtype, FT and T directly, plus TU when an accessible name exists.
	 */
	private void createSignatureField(LayoutBox box, Graphics2D g) {
		if(!(g instanceof PdfGraphics2D)) {
			return;
		}
		String name = getSignatureName(box);
		if(TextUtils.isEmpty(name)) {
			return;
		}
		// Stored because newFieldContext reads the transform.
		transform = PdfPaintUtils.getPageTransform((PdfGraphics2D)g);
		PdfFormField field = PdfFormField.createSignature(writer);

		field.setWidget(newFieldContext(box).getAxisBounds(), null);
		field.setPage();
		field.put(PdfName.TYPE, PdfName.ANNOT);
		field.put(PdfName.SUBTYPE, PdfName.WIDGET);
		field.put(PdfName.FT, PdfName.SIG);
		field.put(PdfName.T, new PdfString(name, "UnicodeBig"));
		String tu = AccessibleNames.resolveNameOrDefault(box, "");
		if(!TextUtils.isEmpty(tu)) {
			field.put(PdfName.TU, new PdfString(tu, "UnicodeBig"));
		}
		// With several items, non-empty strings become the field list, deduplicated and kept in
		// order. A first item other than none gives Exclude with a list, or All without one. A
		// first item of none with a list gives Include, and with no list no lock is written.
		ComputedValue lock = box.getCssValue(CssProperty.RO_PDF_SIGNATURE_FIELD_LOCK);
		if(CssValues.isNotNone(lock)) {
			LinkedHashSet<String> fieldNames = null;
			if(lock.getItemCount()>1) {
				fieldNames = new LinkedHashSet<String>(lock.getItemCount(), 1.0f);
				for(int i=0;i<lock.getItemCount();i++) {
					ComputedValue item = lock.getItemAt(i);
					if(item.isString()) {
						String fieldName = item.getStringValue();
						if(!TextUtils.isEmpty(fieldName)) {
							fieldNames.add(fieldName);
						}
					}
				}
			}
			boolean exclude = CssValues.isNotNone(lock.getItemAt(0)); // none or exclude
			if(exclude || !CollectionUtils.isNullOrEmpty(fieldNames)) {
				PdfDictionary dict = new PdfDictionary();
				if(!CollectionUtils.isNullOrEmpty(fieldNames)) {
					PdfArray array = new PdfArray();
					for(String fieldName: fieldNames) {
						array.add(new PdfString(fieldName, "UnicodeBig"));
					}
					dict.put(PdfName.FIELDS, array);
					if(exclude) {
						dict.put(PdfName.ACTION, EXCLUDE_ACTION);
					}
					else {
						dict.put(PdfName.ACTION, INCLUDE_ACTION);
					}
				}
				else {
					dict.put(PdfName.ACTION, ALL_ACTION);
				}
				
				try {
					// The lock dictionary is written as an indirect object; if that fails, the
					// field is still added, only without the lock.
					field.put(PdfName.LOCK, writer.addToBody(dict).getIndirectReference());
				} catch (IOException e) {
					logger.warnNonRepeating(e, "[Forms] Could not create signature field." + ViewUtils.describeView(box), e);
				}
			}
		}
		// Flags, annotation and listener notification follow the same order as in beforePaint.
		applyFlags(field, box);
		writer.addAnnotation(field);
		notifyListeners(box, field);
	}

	/**
	 * Depth-first walk of the DOM below root that calls createFormField for every radio button
	 * marked for PDF output; createRadioButton decides which ones join the group in progress.
	 * Children are visited only when the current node is an element node.
	 */
	private void collectFormFields(ViewRoot viewRoot, Node root) {
		LayoutBox box = viewRoot.getBox(root);
		if(box!=null && box.isReplacedElement() && box.getReplacedElementImage() instanceof FormElement) {
			// this is a form element --> turn into a field 
			FormElement original = (FormElement) box.getReplacedElementImage();
			
			if(original != null &&
					original.getControl() != null &&
					original.getControl() instanceof RadioButtonControl &&
					isFormField(box, false)) {
				// The rectangle comes from that button's own box, mapped with the current
				// transform.
				createFormField(original, null, getFieldRectangle(box));
			}
		}
		if(root.hasChildNodes()) {
			for(int i=0;i<root.getChildNodes().getLength();i++) {
				if(root.getNodeType() == Node.ELEMENT_NODE) {
					collectFormFields(viewRoot, root.getChildNodes().item(i));
				}
			}
		}
	}
	
	private boolean isTextField(PdfDictionary dict) {
		// Compares the field type with Tx, so the dictionary needs an FT entry.
		return dict.get(PdfName.FT).equals(PdfName.TX);
	}
	
	/**
	 * Returns -1 when the CSS flags property is none, which tells callers to leave Ff alone.
	 * Otherwise it starts from the field's current Ff and ORs in each listed keyword. Read-only,
	 * required and no-export set bits 1 to 3 on any field. Multi-line, no-scroll and rich-text
	 * apply only to text fields and are otherwise dropped. Example: read-only and required on a
	 * field with Ff 0 give 3.
	 */
	private int computeFieldFlags(PdfDictionary dict, LayoutBox box) {
		int result = -1;
		
		ComputedValue value = box.getCssValue(CssProperty.RO_PDF_FORM_FIELD_FLAGS);
		if(CssValues.isNotNone(value)) {
			int flags = 0;
			PdfNumber pdfNumber = getFlagsNumber(dict);
			if(pdfNumber!=null) {
				flags = pdfNumber.intValue();
			}
			for(int i=0;i<value.getItemCount();i++) {
				ComputedValue item = value.getItemAt(i);
				switch(item.getIdentValue(CssKeyword.NONE)) {
				
					case READ_ONLY: flags |= 1; break;
					case REQUIRED: flags |= 2; break;
					case NO_EXPORT: flags |= 4; break;
						
					case MULTI_LINE:
						if(isTextField(dict)) {
							flags |= 0x1000;
						}
						break;
					case NO_SCROLL: 
						if(isTextField(dict)) {
							flags |= 0x800000;
						}
						break;
					case RICH_TEXT: 
						if(isTextField(dict)) {
							flags |= 0x2000000;
						}
						break;
					default:
						break;
				}
			}
			result = flags;
		}
		return result;
	}
	
	private void setFieldFlags(PdfDictionary dict, int flags, boolean merge) {
		// With merge, the existing Ff bits are kept by OR; without it, the new value replaces Ff.
		if(merge) {
			PdfNumber existing = getFlagsNumber(dict);
			if(existing!=null) {
				flags = existing.intValue() | flags;
			}
		}
		dict.put(PdfName.FF, new PdfNumber(flags));
	}
	
	private void setValue(PdfDictionary dict, PdfObject value) {
		dict.put(PdfName.V, value);
	}
	
	private PdfNumber getFlagsNumber(PdfDictionary dict) {
		return dict.getAsNumber(PdfName.FF);
	}

	private PdfObject getAppearanceState(PdfDictionary dict) {
		return dict.get(PdfName.AS);
	}
	
	private boolean isOff(PdfDictionary dict) {
		// A kid is off only when its appearance state equals the Off name.
		return PdfName.Off.equals(getAppearanceState(dict));
	}
}
