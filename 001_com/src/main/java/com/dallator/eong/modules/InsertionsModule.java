/*
 * Registers four editor actions that insert img or object elements, or change the properties of a
 * selected one, with each action taking its parameters as JSON text in the action command.
 * registerActions must run before any action or reader is used, because it calls initHandlers,
 * which builds the trait handlers every inner class reaches through the outer instance. Insert
 * actions parse the JSON, create and insert the element, then apply the parameters to it;
 * properties actions apply the parameters to the selected img or object. The two readers go the
 * other way: they point the same shared handlers at the selected element and build a JSON object
 * with the same keys, writing "undefined" for traits a handler reports as undefined.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.util.LengthTraitHandler;
import com.dallator.edf.util.StringTraitHandler;
import com.dallator.eong.Editor;
import com.dallator.eong.modules.dialogs.StyleEditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InsertionsModule {
    /**
     * Action names; registerActions also passes each one as the action's command string.
     */
    public static final String INSERT_OBJECT = "insert-object";
    public static final String INSERT_IMAGE = "insert-image";
    public static final String IMAGE_PROPERTIES = "image-properties";
    public static final String OBJECT_PROPERTIES = "object-properties";

    /**
     * JSON keys shared by the image applier and the image reader, so the reader's output uses the
     * keys the applier accepts. Each *_UNIT key carries the unit string for the matching length
     * value.
     */
    public static final String IMAGE_WIDTH = "imageWidth";
    public static final String IMAGE_WIDTH_UNIT = "imageWidthUnit";
    public static final String IMAGE_HEIGHT = "imageHeight";
    public static final String IMAGE_HEIGHT_UNIT = "imageHeightUnit";
    public static final String IMAGE_BORDER_WIDTH = "imageBorderWidth";
    public static final String IMAGE_BORDER_WIDTH_UNIT = "imageBorderWidthUnit";
    public static final String IMAGE_ALT = "imageAlt";
    public static final String IMAGE_SOURCE = "imageSource";

    /**
     * Object keys follow the same scheme; OBJECT_PARAMS holds a nested JSON object of name/value
     * pairs and OBJECT_ALT holds serialized markup rather than an attribute value.
     */
    public static final String OBJECT_WIDTH = "objectWidth";
    public static final String OBJECT_WIDTH_UNIT = "objectWidthUnit";
    public static final String OBJECT_HEIGHT = "objectHeight";
    public static final String OBJECT_HEIGHT_UNIT = "objectHeightUnit";
    public static final String OBJECT_DATA = "objectData";
    public static final String OBJECT_TYPE = "objectType";
    public static final String OBJECT_NAME = "objectName";
    public static final String OBJECT_CLASS = "objectClass";
    public static final String OBJECT_ALIGNMENT = "objectAlignment";
    public static final String OBJECT_VERTICAL_ALIGNMENT = "objectVerticalAlignment";
    public static final String OBJECT_ALT = "objectAlt";
    public static final String OBJECT_CODE_BASE = "objectCodeBase";
    public static final String OBJECT_PARAMS = "objectParams";

    /**
     * Set once in the constructor; inner classes reach them through InsertionsModule.this.
     */
    private XMLEditorKit editorKit = null;
    private Editor editor = null;

    /**
     * Image trait handlers. They stay null until initHandlers runs, so getImageProperties and the
     * image actions need registerActions to have been called first.
     */
    private LengthTraitHandler widthHandler = null;
    private LengthTraitHandler heightHandler = null;
    private LengthTraitHandler borderWidthHandler = null;
    private StringTraitHandler altHandler = null;
    private StringTraitHandler sourceHandler = null;

    /**
     * Object trait handlers. Width and height are separate instances from the image ones even
     * though they target the same attribute names, so setting elements on one set leaves the other
     * set as it was.
     */
    private LengthTraitHandler objectWidthHandler = null;
    private LengthTraitHandler objectHeightHandler = null;
    private StringTraitHandler dataHandler = null;
    private StringTraitHandler typeHandler = null;
    private StringTraitHandler nameHandler = null;
    private StringTraitHandler classHandler = null;
    private StringTraitHandler alignmentHandler = null;
    private StringTraitHandler verticalAlignmentHandler = null;
    private StringTraitHandler codeBaseHandler = null;

    /**
     * Only stores references; no actions or handlers exist until registerActions.
     */
    public InsertionsModule(XMLEditorKit kit, Editor editor) {
        this.editorKit = kit;
        this.editor = editor;
    }

    /**
     * Each action is built with the same string as name and command. initHandlers runs after the
     * puts, which works because the action constructors only create their appliers and never touch
     * the handlers.
     */
    public void registerActions() {
        this.editorKit.putAction(new InsertImageAction(INSERT_IMAGE, false, this.editorKit, INSERT_IMAGE));
        this.editorKit.putAction(new InsertObjectAction(INSERT_OBJECT, false, this.editorKit, INSERT_OBJECT));
        this.editorKit.putAction(new ImagePropertiesAction(IMAGE_PROPERTIES, false, this.editorKit, IMAGE_PROPERTIES));
        this.editorKit.putAction(new ObjectPropertiesAction(OBJECT_PROPERTIES, false, this.editorKit, OBJECT_PROPERTIES));
        this.initHandlers();
    }

    /**
     * Creates one ElementFormattingOperation and one NodeFormatProvider and gives both to all
     * fourteen handlers, five for img and nine for object. Handlers built from a plain name target
     * that attribute directly, while the two alignment handlers are built from format descriptors.
     */
    private void initHandlers() {
        String[] alignValues = new String[] {
                "left", "right",
                "center"
        };
        // Limits the align attribute to the three values above; this descriptor alone backs
        // alignmentHandler, with no style descriptor.
        AttributeFormatDescriptor alignAttribute = new AttributeFormatDescriptor(null,
                "align", alignValues);
        @SuppressWarnings("unused")
        StyleFormatDescriptor alignStyle = new StyleFormatDescriptor(null,
                "text-align", alignValues);

        String[] verticalValues = new String[] {
                "top", "middle",
                "bottom"
        };
        // Vertical alignment gets both an attribute descriptor and a text style descriptor, and
        // both are passed to verticalAlignmentHandler.
        AttributeFormatDescriptor valignAttribute = new AttributeFormatDescriptor(null,
                "valign", verticalValues);
        StyleFormatDescriptor valignStyle = new StyleFormatDescriptor(null,
                "vertical-align", verticalValues);

        ElementFormattingOperation formatting = new ElementFormattingOperation(this.editorKit);
        NodeFormatProvider formatProvider = new NodeFormatProvider();

        // Attribute names here match the HTML attributes of img: width, height, border, alt and
        // src.
        this.widthHandler = new LengthTraitHandler(this.editorKit,
                "width", null, (short) 0);
        this.heightHandler = new LengthTraitHandler(this.editorKit,
                "height", null, (short) 0);
        this.borderWidthHandler = new LengthTraitHandler(this.editorKit,
                "border", null, (short) 0);
        this.altHandler = new StringTraitHandler(this.editorKit,
                "alt", null, (short) 0);
        this.sourceHandler = new StringTraitHandler(this.editorKit,
                "src", null, (short) 0);

        this.widthHandler.setFormatting(formatting);
        this.heightHandler.setFormatting(formatting);
        this.borderWidthHandler.setFormatting(formatting);

        this.altHandler.setFormatting(formatting);
        this.sourceHandler.setFormatting(formatting);

        this.widthHandler.setFormatProvider(formatProvider);
        this.heightHandler.setFormatProvider(formatProvider);
        this.borderWidthHandler.setFormatProvider(formatProvider);
        this.altHandler.setFormatProvider(formatProvider);
        this.sourceHandler.setFormatProvider(formatProvider);

        // Only the three length handlers get value-set method 1; the string handlers keep whatever
        // the constructor set.
        this.widthHandler.setValueSetMethod((short) 1);
        this.heightHandler.setValueSetMethod((short) 1);
        this.borderWidthHandler.setValueSetMethod((short) 1);

        // New handler instances for object rather than reusing widthHandler and heightHandler.
        this.objectWidthHandler = new LengthTraitHandler(this.editorKit,
                "width", null, (short) 0);
        this.objectHeightHandler = new LengthTraitHandler(this.editorKit,
                "height", null, (short) 0);
        this.dataHandler = new StringTraitHandler(this.editorKit,
                "data", null, (short) 0);
        this.typeHandler = new StringTraitHandler(this.editorKit,
                "type", null, (short) 0);
        this.nameHandler = new StringTraitHandler(this.editorKit,
                "name", null, (short) 0);
        this.classHandler = new StringTraitHandler(this.editorKit,
                "class", null, (short) 0);

        // Built from the align descriptor instead of a plain attribute name, so the handler works
        // from the allowed left/right/center values.
        this.alignmentHandler = new StringTraitHandler(this.editorKit,
                alignAttribute, null, (short) 0);
        this.verticalAlignmentHandler = new StringTraitHandler(this.editorKit,
                valignAttribute, valignStyle, (short) 0);

        this.codeBaseHandler = new StringTraitHandler(this.editorKit,
                "codebase", null, (short) 0);

        this.objectWidthHandler.setFormatProvider(formatProvider);
        this.objectHeightHandler.setFormatProvider(formatProvider);
        this.dataHandler.setFormatProvider(formatProvider);
        this.typeHandler.setFormatProvider(formatProvider);
        this.nameHandler.setFormatProvider(formatProvider);
        this.classHandler.setFormatProvider(formatProvider);
        this.alignmentHandler.setFormatProvider(formatProvider);
        this.verticalAlignmentHandler.setFormatProvider(formatProvider);
        this.codeBaseHandler.setFormatProvider(formatProvider);

        this.objectWidthHandler.setFormatting(formatting);
        this.objectHeightHandler.setFormatting(formatting);
        this.dataHandler.setFormatting(formatting);
        this.typeHandler.setFormatting(formatting);
        this.nameHandler.setFormatting(formatting);
        this.classHandler.setFormatting(formatting);
        this.alignmentHandler.setFormatting(formatting);
        this.verticalAlignmentHandler.setFormatting(formatting);
        this.codeBaseHandler.setFormatting(formatting);

        // As for the image lengths, only the two object length handlers get value-set method 1.
        this.objectWidthHandler.setValueSetMethod((short) 1);
        this.objectHeightHandler.setValueSetMethod((short) 1);
    }

    /**
     * Builds a fresh reader on each call; the result is null when the selection is not an img or
     * when no handler produced a value.
     */
    public JSONObject getImageProperties() {
        return new ImagePropertiesReader(this.editor).toJson();
    }

    /**
     * Same as getImageProperties, but for a selected object element.
     */
    public JSONObject getObjectProperties() {
        return new ObjectPropertiesReader(this.editor).toJson();
    }

    /**
     * Insertion step for img. performEditOperation first creates and inserts the element, which
     * also sets the element list, and only then calls applyEdit, so the parameters are applied
     * after the new img has been put in the list.
     */
    public class ImageInsertion extends ImagePropertiesApplier {
        public ImageInsertion(XMLEditorKit kit) {
            super(kit);
        }

        @Override
        public void performEditOperation() {
            this.insertImage();
            applyEdit();
        }

        private void insertImage() {
            Document document = this.getEditorKit().getDocument();
            // The document root is passed as the context for createElement. If the result is null,
            // nothing is inserted and the element list is left as it was.
            Element image = getEditorKit().createElement(document.getDocumentElement(), "img");

            if (image != null) {
                Insertion insertion = new Insertion(this.getEditorKit());
                insertion.setNode(image);
                insertion.setPresentationName("Image Insertion");
                insertion.setApplyInlineFormats(true);
                insertion.performEditOperation();

                // Wraps the single new img in a set so it can serve as the element list for the
                // applyEdit that follows.
                HashSet<Node> nodes = new HashSet<>();
                nodes.add(image);
                this.setElements(new DefaultElementList(nodes, null));
            }
        }
    }

    /**
     * Holds one ImageInsertion for the life of the action and reuses it on every invocation.
     */
    public class InsertImageAction extends InsertionAction {
        private JSONObject imageJson = null;
        private ImageInsertion imageInsertion = null;

        public InsertImageAction(String name, boolean needsSelection, XMLEditorKit kit, String command) {
            super(name, needsSelection, kit, command);
            this.imageInsertion = new ImageInsertion(kit);
        }

        @Override
        protected void actionPerformedImpl(ActionEvent evt) {
            try {
                // The action command is the JSON text itself, for example
                // {"imageSource":"a.png","imageWidth":"120"}. If the text is not valid JSON, the
                // constructor throws before setParams, so nothing is inserted and the stack trace
                // is printed.
                imageJson = new JSONObject(evt.getActionCommand());
                this.imageInsertion.setParams(imageJson);
                this.imageInsertion.perform();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Cleared in finally so the parsed JSON is not kept in the field between
                // invocations, whether the insertion succeeded or failed.
                imageJson = null;
            }
        }
    }

    /**
     * Applies only the keys present in params and leaves absent traits untouched. Each length
     * falls back to "px" when its unit key is missing: {"imageWidth":"120"} is applied as "120"
     * with unit "px", while {"imageWidth":"50","imageWidthUnit":"%"} uses "%".
     */
    public class ImagePropertiesApplier extends StyleEditOperation {
        public ImagePropertiesApplier(XMLEditorKit kit) {
            super(kit);
        }

        @Override
        public void applyEdit() {
            try {
                // Null or empty params mean nothing is applied at all.
                if (this.params != null && this.params.length() > 0) {
                    if (this.params.has(IMAGE_WIDTH)) {
                        String unit = "px";
                        if (this.params.has(IMAGE_WIDTH_UNIT)) {
                            unit = this.params.getString(IMAGE_WIDTH_UNIT);
                        }
                        // The value is passed on as a string; turning it into a length is left to
                        // applyLength and the handler.
                        this.applyLength(this.params.getString(IMAGE_WIDTH), unit, widthHandler);
                    }
                    if (this.params.has(IMAGE_HEIGHT)) {
                        String unit = "px";
                        if (this.params.has(IMAGE_HEIGHT_UNIT)) {
                            unit = this.params.getString(IMAGE_HEIGHT_UNIT);
                        }
                        this.applyLength(this.params.getString(IMAGE_HEIGHT), unit, heightHandler);
                    }
                    if (this.params.has(IMAGE_BORDER_WIDTH)) {
                        String unit = "px";
                        if (this.params.has(IMAGE_BORDER_WIDTH_UNIT)) {
                            unit = this.params.getString(IMAGE_BORDER_WIDTH_UNIT);
                        }
                        this.applyLength(this.params.getString(IMAGE_BORDER_WIDTH), unit, borderWidthHandler);
                    }
                    // Source and alt are applied after the three lengths. This order is fixed here
                    // and does not depend on the key order in the JSON.
                    if (this.params.has(IMAGE_SOURCE)) {
                        this.applyString(this.params.getString(IMAGE_SOURCE), sourceHandler);
                    }
                    if (this.params.has(IMAGE_ALT)) {
                        this.applyString(this.params.getString(IMAGE_ALT), altHandler);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as InsertImageAction: one reused ObjectInsertion, with the JSON taken from the
     * action command.
     */
    public class InsertObjectAction extends InsertionAction {
        private JSONObject objectJson = null;
        private ObjectInsertion objectInsertion = null;

        public InsertObjectAction(String name, boolean needsSelection, XMLEditorKit kit, String command) {
            super(name, needsSelection, kit, command);
            this.objectInsertion = new ObjectInsertion(kit);
        }

        @Override
        protected void actionPerformedImpl(ActionEvent evt) {
            try {
                objectJson = new JSONObject(evt.getActionCommand());
                this.objectInsertion.setParams(objectJson);
                this.objectInsertion.perform();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Cleared in finally, as in InsertImageAction.
                objectJson = null;
            }
        }
    }

    /**
     * Insertion step for object: it creates and inserts the element first, then runs applyEdit on
     * it, in the same order as ImageInsertion.
     */
    public class ObjectInsertion extends ObjectPropertiesApplier {
        public ObjectInsertion(XMLEditorKit kit) {
            super(kit);
        }

        @Override
        public void performEditOperation() {
            this.insertObject();
            applyEdit();
        }

        private void insertObject() {
            Document document = this.getEditorKit().getDocument();
            // Same context element and null handling as insertImage, but creating "object".
            Element object = getEditorKit().createElement(document.getDocumentElement(), "object");

            if (object != null) {
                Insertion insertion = new Insertion(this.getEditorKit());
                insertion.setNode(object);
                insertion.setPresentationName("Object Insertion");
                insertion.setApplyInlineFormats(true);
                insertion.performEditOperation();

                HashSet<Node> nodes = new HashSet<>();
                nodes.add(object);
                this.setElements(new DefaultElementList(nodes, null));
            }
        }
    }

    /**
     * Applies object parameters to the first element in its list. Unlike the image applier, width
     * and height are applied only when both the value key and the unit key are present, so
     * {"objectWidth":"300"} on its own changes nothing.
     */
    public class ObjectPropertiesApplier extends StyleEditOperation {
        public ObjectPropertiesApplier(XMLEditorKit kit) {
            super(kit);
        }

        @Override
        public void applyEdit() {
            try {
                // No "px" default here; the unit has to come from params.
                if (this.params.has(OBJECT_WIDTH) && this.params.has(OBJECT_WIDTH_UNIT)) {
                    this.applyLength(this.params.getString(OBJECT_WIDTH), this.params.getString(OBJECT_WIDTH_UNIT), objectWidthHandler);
                }
                if (this.params.has(OBJECT_HEIGHT) && this.params.has(OBJECT_HEIGHT_UNIT)) {
                    this.applyLength(this.params.getString(OBJECT_HEIGHT), this.params.getString(OBJECT_HEIGHT_UNIT), objectHeightHandler);
                }
                if (this.params.has(OBJECT_DATA)) {
                    this.applyString(this.params.getString(OBJECT_DATA), dataHandler);
                }
                if (this.params.has(OBJECT_TYPE)) {
                    this.applyString(this.params.getString(OBJECT_TYPE), typeHandler);
                }
                if (this.params.has(OBJECT_NAME)) {
                    this.applyString(this.params.getString(OBJECT_NAME), nameHandler);
                }
                if (this.params.has(OBJECT_CLASS)) {
                    this.applyString(this.params.getString(OBJECT_CLASS), classHandler);
                }
                if (this.params.has(OBJECT_ALIGNMENT)) {
                    this.applyString(this.params.getString(OBJECT_ALIGNMENT), alignmentHandler);
                }
                if (this.params.has(OBJECT_VERTICAL_ALIGNMENT)) {
                    this.applyString(this.params.getString(OBJECT_VERTICAL_ALIGNMENT), verticalAlignmentHandler);
                }
                if (this.params.has(OBJECT_CODE_BASE)) {
                    this.applyString(this.params.getString(OBJECT_CODE_BASE), codeBaseHandler);
                }
                // Alt content is not an attribute; applyAltText inserts it as markup inside the
                // object element.
                if (this.params.has(OBJECT_ALT)) {
                    this.applyAltText(this.params.getString(OBJECT_ALT));
                }
                // Params are the last step, so a JSONException from getJSONObject, raised when the
                // value is not an object, leaves every earlier trait already applied.
                if (this.params.has(OBJECT_PARAMS)) {
                    this.appendParams(this.params.getJSONObject(OBJECT_PARAMS));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Replaces the content of the object element with the given alternative markup
        private void applyAltText(String newAlt) {
            // Only the first entry of the element list is used as the target; with a null or empty
            // list the method does nothing.
            Element altParent = null;
            if (this.getElements() != null && this.getElements().getSize() > 0) {
                altParent = (Element) this.getElements().getElementAt(0);
            }
            // The literal "undefined" is the same text the readers use as their undefined marker,
            // and it is never inserted as content.
            if ((!newAlt.equals("undefined")) && altParent != null) {
                // The boundary covers the object's whole contents, and it is passed to the
                // editor's document manager together with the markup string; the null and false
                // arguments are passed unchanged.
                BoundaryContainer bc = BoundaryContainer.fromNodeContents(altParent);
                InsertionsModule.this.editor.getDocumentManager().insertFragment(newAlt, null, false, bc);
            }
        }

        /**
         * Adds one param element per key of paramsJSON, with name and value attributes, to the
         * first element of the list. Param children that are already there are not touched here.
         */
        private void appendParams(JSONObject paramsJSON) {
            Element objectNode = null;
            if (this.getElements() != null && this.getElements().getSize() > 0) {
                objectNode = (Element) this.getElements().getElementAt(0);
            }

            // Returns early on null or empty JSON, or when there is no target element.
            if (paramsJSON == null || paramsJSON.length() <= 0 || objectNode == null) {
                return;
            }

            try {
                Element param = null;
                Document document = this.getEditorKit().getDocument();
                // Keys come from the JSON object's own iterator; each key produces exactly one new
                // param element.
                Iterator<?> iterator = paramsJSON.keys();
                String key = null;
                String value = null;
                while (iterator.hasNext()) {
                    key = iterator.next().toString();
                    // A JSONException here ends the loop, and the params appended before it stay
                    // in the document.
                    value = paramsJSON.getString(key);

                    // The new param is created in the editor kit's document, with the root element
                    // as the context, the same way the insertions create img and object.
                    param = InsertionsModule.this.editorKit.createElement(document.getDocumentElement(),
                            "param");
                    param.setAttribute("name", key);
                    param.setAttribute("value", value);

                    // Each param is handed to DOMToolkit.appendFirstChild with the object as
                    // parent.
                    DOMToolkit.appendFirstChild(objectNode, param);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the traits of the selected img into JSON. The constructor is private, so only the
     * outer class creates it, through getImageProperties.
     */
    public class ImagePropertiesReader {
        private Editor editor = null;
        /**
         * Marker written for traits that a handler reports as undefined.
         */
        private String undefinedText = "undefined";

        private ImagePropertiesReader(Editor editor) {
            this.editor = editor;
        }

        public JSONObject toJson() {
            Node img = this.editor.getAPIWrapper().getLegacyToolkit()
                    .getSelectedNode();

            // getSelectedNode may give null; when anything other than an
            // img is selected, null is returned.
            if (img != null && img.getNodeName().equals("img")) {
                // One-element list holding only the selected img, used as the target for every
                // handler read below.
                HashSet<Node> nodes = new HashSet<>();
                nodes.add(img);
                DefaultElementList elements = new DefaultElementList(nodes, null);

                JSONObject result = new JSONObject();
                try {
                    // The handlers are shared fields, so each one is pointed at the selected img
                    // right before its getValue call.
                    widthHandler.setElements(elements);
                    LengthTraitHandler.LengthTraitValue widthVal
                            = (LengthTraitHandler.LengthTraitValue) widthHandler.getValue();
                    // Three outcomes: a null value omits the key; an undefined value writes
                    // "undefined" with no unit key; otherwise both the value and its unit string
                    // are written, for example a width of 120 px gives imageWidth 120 and
                    // imageWidthUnit "px".
                    if (widthVal != null) {
                        if (!widthVal.isUndefined()) {
                            result.put(IMAGE_WIDTH, widthVal.getValue());
                            result.put(IMAGE_WIDTH_UNIT, widthVal.getUnitString());
                        } else {
                            result.put(IMAGE_WIDTH, this.undefinedText);
                        }
                    }

                    heightHandler.setElements(elements);
                    LengthTraitHandler.LengthTraitValue heightVal =
                            (LengthTraitHandler.LengthTraitValue) heightHandler.getValue();
                    if (heightVal != null) {
                        if (!heightVal.isUndefined()) {
                            result.put(IMAGE_HEIGHT, heightVal.getValue());
                            result.put(IMAGE_HEIGHT_UNIT, heightVal.getUnitString());
                        } else {
                            result.put(IMAGE_HEIGHT, this.undefinedText);
                        }
                    }

                    borderWidthHandler.setElements(elements);
                    LengthTraitHandler.LengthTraitValue borderVal =
                            (LengthTraitHandler.LengthTraitValue) borderWidthHandler.getValue();
                    if (borderVal != null) {
                        if (!borderVal.isUndefined()) {
                            result.put(IMAGE_BORDER_WIDTH, borderVal.getValue());
                            result.put(IMAGE_BORDER_WIDTH_UNIT, borderVal.getUnitString());
                        } else {
                            result.put(IMAGE_BORDER_WIDTH, this.undefinedText);
                        }
                    }

                    // String traits follow the same three outcomes but have no unit key.
                    sourceHandler.setElements(elements);
                    StringTraitHandler.StringTraitValue sourceVal =
                            (StringTraitHandler.StringTraitValue) sourceHandler.getValue();
                    if (sourceVal != null) {
                        if (!sourceVal.isUndefined()) {
                            result.put(IMAGE_SOURCE, sourceVal.getValue());
                        } else {
                            result.put(IMAGE_SOURCE, this.undefinedText);
                        }
                    }

                    altHandler.setElements(elements);
                    StringTraitHandler.StringTraitValue altVal =
                            (StringTraitHandler.StringTraitValue) altHandler.getValue();
                    if (altVal != null) {
                        if (!altVal.isUndefined()) {
                            result.put(IMAGE_ALT, altVal.getValue());
                        } else {
                            result.put(IMAGE_ALT, this.undefinedText);
                        }
                    }

                    // Returns null rather than an empty object when every handler returned null.
                    return result.length() <= 0 ? null : result;

                } catch (JSONException e) {
                    // After a JSONException the method falls through to return null, and any
                    // values already collected are dropped.
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Applies JSON parameters to the selected img. When the selection is anything else, the event
     * is ignored without any message.
     */
    public class ImagePropertiesAction extends DefaultXMLAction {
        private JSONObject propertiesJson = null;
        private ImagePropertiesApplier propertiesApplier = null;

        public ImagePropertiesAction(String name, boolean needsSelection, XMLEditorKit kit, String command) {
            super(name, needsSelection, kit, command, 39);
            // One applier per action, reused on every invocation and re-targeted each time.
            this.propertiesApplier = new ImagePropertiesApplier(InsertionsModule.this.editorKit);
        }

        @Override
        protected void actionPerformedImpl(ActionEvent evt) {
            Node selection = InsertionsModule.this.editor.getAPIWrapper().getLegacyToolkit()
                    .getSelectedNode();
            if (selection != null && selection.getNodeName().equals("img")) {
                HashSet<Node> nodes = new HashSet<>();
                nodes.add(selection);
                DefaultElementList elements = new DefaultElementList(nodes, null);

                try {
                    propertiesJson = new JSONObject(evt.getActionCommand());
                    // Elements are set before params and perform, so the applier targets the
                    // current selection and not the element from an earlier call.
                    propertiesApplier.setElements(elements);
                    propertiesApplier.setParams(propertiesJson);
                    propertiesApplier.perform();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    propertiesJson = null;
                }
            }
        }
    }

    /**
     * Same as ImagePropertiesAction, but it requires the selected node to be named "object" and
     * uses the object applier.
     */
    public class ObjectPropertiesAction extends DefaultXMLAction {
        private JSONObject propertiesJson = null;
        private ObjectPropertiesApplier propertiesApplier = null;

        public ObjectPropertiesAction(String name, boolean needsSelection, XMLEditorKit kit, String command) {
            super(name, needsSelection, kit, command, 39);
            this.propertiesApplier = new ObjectPropertiesApplier(InsertionsModule.this.editorKit);
        }

        @Override
        protected void actionPerformedImpl(ActionEvent evt) {
            Node selection = InsertionsModule.this.editor.getAPIWrapper().getLegacyToolkit()
                    .getSelectedNode();

            if (selection != null && selection.getNodeName().equals("object")) {
                HashSet<Node> nodes = new HashSet<>();
                nodes.add(selection);
                DefaultElementList elements = new DefaultElementList(nodes, null);

                try {
                    propertiesJson = new JSONObject(evt.getActionCommand());
                    // Sets the target before params and perform, for the same reason as in
                    // ImagePropertiesAction.
                    propertiesApplier.setElements(elements);
                    propertiesApplier.setParams(propertiesJson);
                    propertiesApplier.perform();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    propertiesJson = null;
                }
            }
        }
    }

    /**
     * Reads the selected object's traits, params and alt content into JSON, with the same null and
     * undefined rules as ImagePropertiesReader.
     */
    public class ObjectPropertiesReader {
        private Editor editor = null;
        private String undefinedText = "undefined";

        private ObjectPropertiesReader(Editor editor) {
            this.editor = editor;
        }

        public JSONObject toJson() {
            Node objectNode = this.editor.getAPIWrapper().getLegacyToolkit()
                    .getSelectedNode();

            if (objectNode != null && objectNode.getNodeName().equals("object")) {
                HashSet<Node> nodes = new HashSet<>();
                nodes.add(objectNode);
                DefaultElementList elements = new DefaultElementList(nodes, null);

                JSONObject propertiesJson = new JSONObject();
                try {
                    // As in the image reader, each shared handler is re-targeted to the selected
                    // object before it is read.
                    objectWidthHandler.setElements(elements);
                    LengthTraitHandler.LengthTraitValue widthVal
                            = (LengthTraitHandler.LengthTraitValue) objectWidthHandler.getValue();
                    if (widthVal != null) {
                        if (!widthVal.isUndefined()) {
                            propertiesJson.put(OBJECT_WIDTH, widthVal.getValue());
                            propertiesJson.put(OBJECT_WIDTH_UNIT, widthVal.getUnitString());
                        } else {
                            propertiesJson.put(OBJECT_WIDTH, this.undefinedText);
                        }
                    }

                    objectHeightHandler.setElements(elements);
                    LengthTraitHandler.LengthTraitValue heightVal =
                            (LengthTraitHandler.LengthTraitValue) objectHeightHandler.getValue();
                    if (heightVal != null) {
                        if (!heightVal.isUndefined()) {
                            propertiesJson.put(OBJECT_HEIGHT, heightVal.getValue());
                            propertiesJson.put(OBJECT_HEIGHT_UNIT, heightVal.getUnitString());
                        } else {
                            propertiesJson.put(OBJECT_HEIGHT, this.undefinedText);
                        }
                    }

                    dataHandler.setElements(elements);
                    StringTraitHandler.StringTraitValue dataVal =
                            (StringTraitHandler.StringTraitValue) dataHandler.getValue();
                    if (dataVal != null) {
                        if (!dataVal.isUndefined()) {
                            propertiesJson.put(OBJECT_DATA, dataVal.getValue());
                        } else {
                            propertiesJson.put(OBJECT_DATA, this.undefinedText);
                        }
                    }

                    typeHandler.setElements(elements);
                    StringTraitHandler.StringTraitValue typeVal =
                            (StringTraitHandler.StringTraitValue) typeHandler.getValue();
                    if (typeVal != null) {
                        if (!typeVal.isUndefined()) {
                            propertiesJson.put(OBJECT_TYPE, typeVal.getValue());
                        } else {
                            propertiesJson.put(OBJECT_TYPE, this.undefinedText);
                        }
                    }

                    nameHandler.setElements(elements);
                    StringTraitHandler.StringTraitValue nameVal =
                            (StringTraitHandler.StringTraitValue) nameHandler.getValue();
                    if (nameVal != null) {
                        if (!nameVal.isUndefined()) {
                            propertiesJson.put(OBJECT_NAME, nameVal.getValue());
                        } else {
                            propertiesJson.put(OBJECT_NAME, this.undefinedText);
                        }
                    }

                    classHandler.setElements(elements);
                    StringTraitHandler.StringTraitValue classVal =
                            (StringTraitHandler.StringTraitValue) classHandler.getValue();
                    if (classVal != null) {
                        if (!classVal.isUndefined()) {
                            propertiesJson.put(OBJECT_CLASS, classVal.getValue());
                        } else {
                            propertiesJson.put(OBJECT_CLASS, this.undefinedText);
                        }
                    }

                    alignmentHandler.setElements(elements);
                    StringTraitHandler.StringTraitValue alignmentVal =
                            (StringTraitHandler.StringTraitValue) alignmentHandler.getValue();
                    if (alignmentVal != null) {
                        if (!alignmentVal.isUndefined()) {
                            propertiesJson.put(OBJECT_ALIGNMENT, alignmentVal.getValue());
                        } else {
                            propertiesJson.put(OBJECT_ALIGNMENT, this.undefinedText);
                        }
                    }

                    verticalAlignmentHandler.setElements(elements);
                    StringTraitHandler.StringTraitValue verticalAlignmentVal =
                            (StringTraitHandler.StringTraitValue) verticalAlignmentHandler.getValue();
                    if (verticalAlignmentVal != null) {
                        if (!verticalAlignmentVal.isUndefined()) {
                            propertiesJson.put(OBJECT_VERTICAL_ALIGNMENT, verticalAlignmentVal.getValue());
                        } else {
                            propertiesJson.put(OBJECT_VERTICAL_ALIGNMENT, this.undefinedText);
                        }
                    }

                    codeBaseHandler.setElements(elements);
                    StringTraitHandler.StringTraitValue codeBaseVal =
                            (StringTraitHandler.StringTraitValue) codeBaseHandler.getValue();
                    if (codeBaseVal != null) {
                        if (!codeBaseVal.isUndefined()) {
                            propertiesJson.put(OBJECT_CODE_BASE, codeBaseVal.getValue());
                        } else {
                            propertiesJson.put(OBJECT_CODE_BASE, this.undefinedText);
                        }
                    }

                    editorKit.getDocument();
                    // A deep copy, so removing params and serializing never changes the document.
                    Node altNode = objectNode.cloneNode(true);

                    // Collect the param elements and strip them from the copy, leaving only the alternative content
                    NodeList list = altNode.getChildNodes();
                    Node node = null;
                    JSONObject paramsJSON = new JSONObject();
                    // Walks backwards because removeChild shrinks the live child list; going
                    // forwards would skip the sibling that follows each removed param.
                    for (int i = list.getLength() - 1; i >= 0; i--) {
                        node = list.item(i);
                        // A param is recorded only when it has attributes and both name and value
                        // are non-null. It is still removed by the second check, so <param
                        // name="a"/> appears in neither OBJECT_PARAMS nor the alt text.
                        if (node.getNodeType() == Node.ELEMENT_NODE &&
                                node.getNodeName().equals("param") &&
                                node.hasAttributes()) {
                            String name = DOMToolkit.getAttribute(node, "name", null, true);
                            String value = DOMToolkit.getAttribute(node, "value", null, true);
                            if (name != null && value != null) {
                                // With duplicate names, the backwards walk lets the earlier param
                                // in document order overwrite the later one. For a=1 followed by
                                // a=2, "2" is put first and then replaced, giving "1".
                                paramsJSON.put(name, value);
                            }
                        }
                        if (node.getNodeType() == Node.ELEMENT_NODE &&
                                node.getNodeName().equals("param")) {
                            altNode.removeChild(node);
                        }
                    }

                    // The key is written only when at least one complete param was found.
                    if (paramsJSON.length() > 0) {
                        propertiesJson.put(OBJECT_PARAMS, paramsJSON);
                    }

                    // Alt is written only when the copy still has children after the params are
                    // removed, so an object holding only params gives no objectAlt key.
                    if (altNode != null && altNode.hasChildNodes()) {
                        Node content = RangeToolkit.getNodeContentFragmentNode(BoundaryContainer.fromNodeContents(altNode));

                        XMLSerializer serializer = new XMLSerializer();
                        // Entity references are used unless the configuration asks for numeric
                        // character references. The encoding comes from the document manager, and
                        // there is no pretty printing and no XML declaration, so the string stays
                        // a bare fragment.
                        serializer.setEntityReferences(!editor.getEditorConfiguration().isNumericCharacterReferences());
                        serializer.setEncoding(editor.getDocumentManager().getEncoding());
                        serializer.setPrettyPrint(false);
                        serializer.setXMLDeclaration(false);

                        String alt = serializer.serialize(content);

                        // If the serialized content starts with the object's own start tag,
                        // replaceFirst removes just that tag with its attributes. For example,
                        // '<object data="x">fallback</object>' becomes 'fallback</object>', and
                        // the check below then trims the end.
                        if (alt.startsWith("<object")) {
                            alt = alt.replaceFirst("<object[^>]*>", "");
                        }
                        if (alt.endsWith("</object>")) {
                            // Removes only the last closing object tag, so the closing tags of
                            // nested objects inside the alt content stay.
                            alt = alt.substring(0, alt.length() - "</object>".length());
                        }

                        propertiesJson.put(OBJECT_ALT, alt);
                    }

                    // Returns null rather than an empty object when nothing was collected.
                    return propertiesJson.length() <= 0 ? null : propertiesJson;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
