/*
 * Models the request of a document conversion web service as enums and mutable bean classes, bound
 * to XML by JAXB annotations and to JSON with Jackson, whose JsonInclude hints appear on the byte
 * array getters. WebserviceConfiguration is the root element; its properties hold scalars, the
 * enums declared first and the nested classes declared after them, some of which nest further, as
 * ColorSpaceSettings holds a Resource and UrlRewriteSettings an array of UrlRewriteRule. Binding
 * creates each object through its implicit no-argument constructor and fills it through setters,
 * and readers then take values back through getters. Every field is a reference type, so null
 * marks a value the request did not supply, and no class validates, defaults or cross-checks
 * anything. Each nested class other than WebserviceConfiguration offers toArguments, which returns
 * its fields as an Object array in declaration order, which in every class is also alphabetical by
 * field name.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.dallator.pdfreactor.api.Expose;

import java.io.File;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains classes and enums used for the web service data, bound to XML or JSON.
 */
public class WebserviceData {

    /**
     * Values for WebserviceConfiguration.conformance. No constant carries XmlEnumValue, so with
     * XmlEnum each XML value is exactly the constant's name; renaming PDFA1A_PDFUA1, for example,
     * changes the text every XML request must send. The XmlType name fixes the schema type as
     * Conformance, independent of the Java nesting. A request that omits the property leaves the
     * field null, which is a separate state from the PDF constant; nothing in these classes maps
     * one to the other.
     */
    @XmlEnum
    @XmlType(name = "Conformance")
    @Expose
    public enum Conformance {
        PDF,
        PDFA1A,
        PDFA1A_PDFUA1,
        PDFA1B,
        PDFA2A,
        PDFA2A_PDFUA1,
        PDFA2B,
        PDFA2U,
        PDFA3A,
        PDFA3A_PDFUA1,
        PDFA3B,
        PDFA3U,
        PDFUA1,
        PDFX1A_2001,
        PDFX1A_2003,
        PDFX3_2002,
        PDFX3_2003,
        PDFX4,
        PDFX4P
    }

    /**
     * Values for Callback.contentType, chosen per callback entry, so two entries in the callbacks
     * array may use different constants. NONE is an ordinary constant sent by name, while an
     * omitted element leaves the Callback field null, so a reader of Callback must handle both
     * cases separately.
     */
    @XmlEnum
    @XmlType(name = "ContentType")
    @Expose
    public enum ContentType {
        BINARY,
        BMP,
        GIF,
        HTML,
        JPEG,
        JSON,
        NONE,
        PDF,
        PNG,
        TEXT,
        TIFF,
        XML
    }

    /**
     * Shared by two configuration properties, documentType and postTransformationDocumentType, so
     * adding, removing or renaming a constant changes what both accept. AUTODETECT is one of the
     * four wire values like the others; an unset property stays null rather than taking it.
     */
    @XmlEnum
    @XmlType(name = "Doctype")
    @Expose
    public enum Doctype {
        AUTODETECT,
        HTML5,
        XHTML,
        XML
    }

    /**
     * Type of WebserviceConfiguration.encryption. The digits inside TYPE_128 and TYPE_40 are part
     * of the wire values, so they cannot be reworded without changing accepted requests. The
     * ownerPassword and userPassword properties are stored as separate fields, and nothing in
     * these classes ties them to the constant chosen here.
     */
    @XmlEnum
    @XmlType(name = "Encryption")
    @Expose
    public enum Encryption {
        NONE,
        TYPE_128,
        TYPE_40
    }

    /**
     * Element type of the errorPolicies array, so a single request may list several policies at
     * once. The array keeps entries as given: duplicates such as LICENSE twice are stored twice,
     * and an empty array differs from a null one.
     */
    @XmlEnum
    @XmlType(name = "ErrorPolicy")
    @Expose
    public enum ErrorPolicy {
        CONFORMANCE_VALIDATION_UNAVAILABLE,
        LICENSE,
        MISSING_RESOURCE,
        UNCAUGHT_JAVASCRIPT_EXCEPTION
    }

    /**
     * Type of WebserviceConfiguration.javaScriptMode. The same configuration also carries a
     * JavaScriptSettings object with its own enabled, noLayout and timeLapse flags; these are
     * independent fields, so any pairing of a mode constant with those flags can be stored, and
     * this class leaves their reconciliation to the code that reads them.
     */
    @XmlEnum
    @XmlType(name = "JavaScriptMode")
    @Expose
    public enum JavaScriptMode {
        DISABLED,
        ENABLED,
        ENABLED_NO_LAYOUT,
        ENABLED_REAL_TIME,
        ENABLED_TIME_LAPSE
    }

    /**
     * Type of SignPDF.keystoreType, held beside keystoreURL and keystorePassword in the same
     * object. JKS and PKCS12 are the two accepted wire values, written exactly as the constant
     * names.
     */
    @XmlEnum
    @XmlType(name = "KeystoreType")
    @Expose
    public enum KeystoreType {
        JKS,
        PKCS12
    }

    /**
     * Type of WebserviceConfiguration.logLevel. Constants are listed alphabetically, not by
     * severity, so ordinal() does not rank them: DEBUG has ordinal 0, NONE ordinal 3 and WARN
     * ordinal 5, and comparing ordinals would misorder levels.
     */
    @XmlEnum
    @XmlType(name = "LogLevel")
    @Expose
    public enum LogLevel {
        DEBUG,
        FATAL,
        INFO,
        NONE,
        PERFORMANCE,
        WARN
    }

    /**
     * Type of WebserviceConfiguration.mergeMode. The configuration has one mergeMode field beside
     * five merge-source properties, mergeByteArray, mergeByteArrays, mergeDocuments, mergeURL and
     * mergeURLs, so there is no way to give each source its own mode.
     */
    @XmlEnum
    @XmlType(name = "MergeMode")
    @Expose
    public enum MergeMode {
        APPEND,
        ARRANGE,
        OVERLAY,
        OVERLAY_BELOW,
        PREPEND
    }

    /**
     * Type of OutputFormat.type. Variants within one image family are separate constants, for
     * instance PNG, PNG_TRANSPARENT and PNG_TRANSPARENT_AI, so a request names one complete
     * variant rather than combining flags, and adding a variant means adding a constant.
     */
    @XmlEnum
    @XmlType(name = "OutputType")
    @Expose
    public enum OutputType {
        BMP,
        GIF,
        GIF_DITHERED,
        JPEG,
        PDF,
        PNG,
        PNG_AI,
        PNG_TRANSPARENT,
        PNG_TRANSPARENT_AI,
        TIFF_CCITT_1D,
        TIFF_CCITT_1D_DITHERED,
        TIFF_CCITT_GROUP_3,
        TIFF_CCITT_GROUP_3_DITHERED,
        TIFF_CCITT_GROUP_4,
        TIFF_CCITT_GROUP_4_DITHERED,
        TIFF_LZW,
        TIFF_PACKBITS,
        TIFF_UNCOMPRESSED
    }

    /**
     * Type of WebserviceConfiguration.overlayRepeat. MergeMode has OVERLAY and OVERLAY_BELOW
     * constants with related wording, but the two properties are set independently and neither
     * constrains the other here.
     */
    @XmlEnum
    @XmlType(name = "OverlayRepeat")
    @Expose
    public enum OverlayRepeat {
        ALL_PAGES,
        LAST_PAGE,
        NONE,
        TRIM
    }

    /**
     * Type of OutputFormat.pixelDensityUnit, which qualifies the Integer in
     * OutputFormat.pixelDensity; the number alone does not say which of these six units applies,
     * so readers take both fields together. The constants are also listed in the doc comment of
     * getPixelDensityUnit, which has to follow any change here.
     */
    @XmlEnum
    @XmlType(name = "ResolutionUnit")
    @Expose
    public enum ResolutionUnit {
        DPCM,
        DPI,
        DPPX,
        TDPCM,
        TDPI,
        TDPPX
    }

    /**
     * Type of SignPDF.signingMode. The other SignPDF fields name the keystore and key, and this
     * enum selects among three modes by name; an unset field stays null.
     */
    @XmlEnum
    @XmlType(name = "SigningMode")
    @Expose
    public enum SigningMode {
        SELF_SIGNED,
        VERISIGN_SIGNED,
        WINCER_SIGNED
    }

    /**
     * Element type of the viewerPreferences array. Several constants are alternatives within a
     * group sharing a prefix, such as DIRECTION_L2R and DIRECTION_R2L, or DUPLEX_SIMPLEX and the
     * two DUPLEX_FLIP constants, yet the array can hold both members of such a pair; this type
     * stores combinations as given and checks none of them.
     */
    @XmlEnum
    @XmlType(name = "ViewerPreferences")
    @Expose
    public enum ViewerPreferences {
        CENTER_WINDOW,
        DIRECTION_L2R,
        DIRECTION_R2L,
        DISPLAY_DOC_TITLE,
        DUPLEX_FLIP_LONG_EDGE,
        DUPLEX_FLIP_SHORT_EDGE,
        DUPLEX_SIMPLEX,
        FIT_WINDOW,
        HIDE_MENUBAR,
        HIDE_TOOLBAR,
        HIDE_WINDOW_UI,
        NON_FULLSCREEN_PAGE_MODE_USE_NONE,
        NON_FULLSCREEN_PAGE_MODE_USE_OC,
        NON_FULLSCREEN_PAGE_MODE_USE_OUTLINES,
        NON_FULLSCREEN_PAGE_MODE_USE_THUMBS,
        PAGE_LAYOUT_ONE_COLUMN,
        PAGE_LAYOUT_SINGLE_PAGE,
        PAGE_LAYOUT_TWO_COLUMN_LEFT,
        PAGE_LAYOUT_TWO_COLUMN_RIGHT,
        PAGE_LAYOUT_TWO_PAGE_LEFT,
        PAGE_LAYOUT_TWO_PAGE_RIGHT,
        PAGE_MODE_FULLSCREEN,
        PAGE_MODE_USE_ATTACHMENTS,
        PAGE_MODE_USE_NONE,
        PAGE_MODE_USE_OC,
        PAGE_MODE_USE_OUTLINES,
        PAGE_MODE_USE_THUMBS,
        PICKTRAYBYPDFSIZE_FALSE,
        PICKTRAYBYPDFSIZE_TRUE,
        PRINTSCALING_APPDEFAULT,
        PRINTSCALING_NONE
    }

    /**
     * Type of Xmp.priority, stored in the same object as the XMP content and its uri, with three
     * wire values HIGH, LOW and NONE.
     */
    @XmlEnum
    @XmlType(name = "XmpPriority")
    @Expose
    public enum XmpPriority {
        HIGH,
        LOW,
        NONE
    }

    /**
     * Type of WebserviceConfiguration.cleanupTool. NONE is sent by name like the three named
     * tools, whereas omitting the property leaves it null, so the two ways of asking for no tool
     * arrive differently.
     */
    @XmlEnum
    @XmlType(name = "Cleanup")
    @Expose
    public enum Cleanup {
        CYBERNEKO,
        JTIDY,
        NONE,
        TAGSOUP
    }

    /**
     * Named profile constants bound to the XML type OutputIntentDefaultProfile. JAPAN and the
     * three JAPAN_ constants are four distinct wire values, as are SWOP and SWOP_3, not one name
     * refined by a suffix.
     */
    @XmlEnum
    @XmlType(name = "OutputIntentDefaultProfile")
    @Expose
    public enum OutputIntentDefaultProfile {
        FOGRA39,
        GRACOL,
        IFRA,
        JAPAN,
        JAPAN_NEWSPAPER,
        JAPAN_UNCOATED,
        JAPAN_WEB,
        SWOP,
        SWOP_3
    }

    /**
     * Type of WebserviceConfiguration.httpsMode, with two wire values, LENIENT and STRICT; an
     * unset property stays null and is neither of them.
     */
    @XmlEnum
    @XmlType(name = "HttpsMode")
    @Expose
    public enum HttpsMode {
        LENIENT,
        STRICT
    }

    /**
     * Type of Callback.type. Each Callback in the callbacks array carries its own type, so one
     * request can register, for example, a START callback and a FINISH callback to different urls,
     * or several PROGRESS entries.
     */
    @XmlEnum
    @XmlType(name = "CallbackType")
    @Expose
    public enum CallbackType {
        FINISH,
        PROGRESS,
        START
    }

    /**
     * Page order names bound to the XML type PageOrder. WebserviceConfiguration.pageOrder is
     * declared as a String, so binding that property copies any text and does not check it against
     * these constants.
     */
    @XmlEnum
    @XmlType(name = "PageOrder")
    @Expose
    public enum PageOrder {
        BOOKLET,
        BOOKLET_RTL,
        EVEN,
        ODD,
        REVERSE
    }


    /**
     * Type of PdfScriptAction.triggerEvent. Each action pairs one script with one event, so
     * running the same script on both OPEN and CLOSE takes two entries in the pdfScriptAction
     * array.
     */
    @XmlEnum
    @XmlType(name = "PdfScriptTriggerEvent")
    @Expose
    public enum PdfScriptTriggerEvent {
        AFTER_PRINT,
        AFTER_SAVE,
        BEFORE_PRINT,
        BEFORE_SAVE,
        CLOSE,
        OPEN
    }


    /**
     * Shared by WebserviceConfiguration.defaultColorSpace and ColorSpaceSettings.targetColorSpace.
     * The two are independent fields and may hold different constants, or one may be null while
     * the other is set.
     */
    @XmlEnum
    @XmlType(name = "ColorSpace")
    @Expose
    public enum ColorSpace {
        CMYK,
        RGB
    }

    /**
     * Element type of the processingPreferences array. With a single constant, the array can be
     * null, empty, or hold SAVE_MEMORY_IMAGES one or more times, since duplicates are kept.
     */
    @XmlEnum
    @XmlType(name = "ProcessingPreferences")
    @Expose
    public enum ProcessingPreferences {
        SAVE_MEMORY_IMAGES
    }

    /**
     * Resource kinds bound to the XML type ResourceType, each written as its constant name, from
     * ATTACHMENT through XHR.
     */
    @XmlEnum
    @XmlType(name = "ResourceType")
    @Expose
    public enum ResourceType {
        ATTACHMENT,
        DOCUMENT,
        FONT,
        ICC_PROFILE,
        IFRAME,
        IMAGE,
        LICENSEKEY,
        MERGE_DOCUMENT,
        OBJECT,
        RUNNING_DOCUMENT,
        SCRIPT,
        STYLESHEET,
        UNKNOWN,
        XHR
    }

    /**
     * Used by both ContentObserver.exceedingContentAnalyze and
     * LogExceedingContent.logExceedingContentAnalyze, so the two settings classes share one set of
     * wire values and a change here affects both.
     */
    @XmlEnum
    @XmlType(name = "ExceedingContentAnalyze")
    @Expose
    public enum ExceedingContentAnalyze {
        CONTENT,
        CONTENT_AND_BOXES,
        CONTENT_AND_STATIC_BOXES,
        NONE
    }

    /**
     * Counterpart of ExceedingContentAnalyze in the same two classes, each of which stores one
     * Against value and one Analyze value side by side. NONE exists in both enums and is separate
     * from leaving the field null.
     */
    @XmlEnum
    @XmlType(name = "ExceedingContentAgainst")
    @Expose
    public enum ExceedingContentAgainst {
        NONE,
        PAGE_BORDERS,
        PAGE_CONTENT,
        PARENT
    }

    /**
     * Type of both QuirksSettings fields, so each quirk there takes DETECT, QUIRKS or STANDARDS on
     * its own; setting one quirk leaves the other null.
     */
    @XmlEnum
    @XmlType(name = "QuirksMode")
    @Expose
    public enum QuirksMode {
        DETECT,
        QUIRKS,
        STANDARDS
    }

    /**
     * Type of both CssSettings fields, supportQueryMode and validationMode; one set of four wire
     * values serves both, and each field is chosen independently.
     */
    @XmlEnum
    @XmlType(name = "CssPropertySupport")
    @Expose
    public enum CssPropertySupport {
        ALL,
        HTML,
        HTML_THIRD_PARTY,
        HTML_THIRD_PARTY_LENIENT
    }

    /**
     * Key half of MediaFeatureValue; the value half is free text, so a feature such as WIDTH is
     * paired with a String whose format is not checked here.
     */
    @XmlEnum
    @XmlType(name = "MediaFeature")
    @Expose
    public enum MediaFeature {
        ASPECT_RATIO,
        COLOR,
        COLOR_INDEX,
        DEVICE_ASPECT_RATIO,
        DEVICE_HEIGHT,
        DEVICE_WIDTH,
        GRID,
        HEIGHT,
        MONOCHROME,
        ORIENTATION,
        RESOLUTION,
        WIDTH
    }

    /**
     * Type of PagesPerSheetProperties.direction. Each constant joins two directions, and the order
     * of the words is part of the value: RIGHT_DOWN and DOWN_RIGHT are distinct constants.
     */
    @XmlEnum
    @XmlType(name = "PagesPerSheetDirection")
    @Expose
    public enum PagesPerSheetDirection {
        DOWN_LEFT,
        DOWN_RIGHT,
        LEFT_DOWN,
        LEFT_UP,
        RIGHT_DOWN,
        RIGHT_UP,
        UP_LEFT,
        UP_RIGHT
    }

    /**
     * Type of JavaScriptSettings.debugMode, read beside debugIndentation in the same object. NONE
     * is a wire value distinct from an unset field, which stays null.
     */
    @XmlEnum
    @XmlType(name = "JavaScriptDebugMode")
    @Expose
    public enum JavaScriptDebugMode {
        EXCEPTIONS,
        FUNCTIONS,
        LINES,
        NONE,
        POSITIONS
    }

    /**
     * One file to attach to the result, given as raw bytes in data or as a url, with an optional
     * name and description. All four fields are optional; nothing here requires exactly one of
     * data and url, so both or neither may be set. It is the element type of
     * WebserviceConfiguration.attachments.
     */
    @XmlType(name = "Attachment")
    public static class Attachment {
        /**
         * Byte content; JAXB writes a byte array as base64 text in XML and Jackson uses base64
         * text in JSON.
         */
        private byte[] data;

        private String description;

        private String name;

        private String url;

        /**
         * Returns {data, description, name, url}, matching declaration order, so a new field must
         * be placed here at the position a positional reader expects. The entries are the field
         * references themselves, so index 0 is the same byte array the object holds. Example: an
         * attachment with only a name and a url gives {null, null, name, url}.
         */
        public Object[] toArguments() {
            return new Object[] { data, description, name, url };
        }

        /**
         * Optional. Binary raw data of the file to be attached.
         */
        @XmlElement(required = false)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @Expose(name = "data")
        public byte[] getData() {
            // Under JsonInclude NON_EMPTY, Jackson leaves the data property out of JSON when the
            // array is null or has length 0, so a zero-byte attachment and one without data
            // serialize the same way.
            return data;
        }
        public void setData(byte[] data) {
            this.data = data;
        }

        /**
         * Optional description of the attached file.
         */
        @XmlElement(required = false)
        @Expose(name = "description")
        public String getDescription() {
            return description;
        }
        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Name of the attached document.
         */
        @XmlElement(required = false)
        @Expose(name = "name")
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }

        /**
         * URL to load the attached file from.
         */
        @XmlElement(required = false)
        @Expose(name = "url")
        public String getUrl() {
            return url;
        }
        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Groups logging switches for a conversion: two Boolean flags, connections and
     * missingResources, plus the pair of exceeding-content enums that LogExceedingContent also
     * holds under other names. Each field may be null independently.
     */
    @XmlType(name = "ContentObserver")
    public static class ContentObserver {
        private Boolean connections;

        private ExceedingContentAgainst exceedingContentAgainst;

        private ExceedingContentAnalyze exceedingContentAnalyze;

        private Boolean missingResources;

        /**
         * Returns {connections, exceedingContentAgainst, exceedingContentAnalyze,
         * missingResources}. The Boolean entries stay boxed and may be null, so a consumer that
         * unboxes them must check for null first.
         */
        public Object[] toArguments() {
            return new Object[] { connections, exceedingContentAgainst, exceedingContentAnalyze, missingResources };
        }

        /**
         * Boolean flag indicating whether network connections should be logged.
         */
        @XmlElement(required = false)
        @Expose(name = "connections")
        public Boolean getConnections() {
            return connections;
        }
        public void setConnections(Boolean connections) {
            this.connections = connections;
        }

        /**
         * Limits against which exceeding document content is logged.
         */
        @XmlElement(required = false)
        @Expose(name = "exceedingContentAgainst")
        public ExceedingContentAgainst getExceedingContentAgainst() {
            return exceedingContentAgainst;
        }
        public void setExceedingContentAgainst(ExceedingContentAgainst exceedingContentAgainst) {
            this.exceedingContentAgainst = exceedingContentAgainst;
        }

        /**
         * Mode of analysis for logging exceeding document content.
         */
        @XmlElement(required = false)
        @Expose(name = "exceedingContentAnalyze")
        public ExceedingContentAnalyze getExceedingContentAnalyze() {
            return exceedingContentAnalyze;
        }
        public void setExceedingContentAnalyze(ExceedingContentAnalyze exceedingContentAnalyze) {
            this.exceedingContentAnalyze = exceedingContentAnalyze;
        }

        /**
         * Boolean flag indicating whether resources that fail to load should be logged.
         */
        @XmlElement(required = false)
        @Expose(name = "missingResources")
        public Boolean getMissingResources() {
            return missingResources;
        }
        public void setMissingResources(Boolean missingResources) {
            this.missingResources = missingResources;
        }
    }

    /**
     * Font description used for both WebserviceConfiguration.fonts and fontAliases, so the same
     * four fields serve both lists. An instance records nothing about which list it came from;
     * that is known only from the property holding it.
     */
    @XmlType(name = "Font")
    public static class Font {
        private Boolean bold;

        private String family;

        private Boolean italic;

        private String source;

        /**
         * Returns {bold, family, italic, source}. Example: a bold font with family "Serif", a
         * source url and italic unset becomes {TRUE, "Serif", null, url}.
         */
        public Object[] toArguments() {
            return new Object[] { bold, family, italic, source };
        }

        /**
         * Optional. True if font is bold.
         */
        @XmlElement(required = false)
        @Expose(name = "bold")
        public Boolean getBold() {
            return bold;
        }
        public void setBold(Boolean bold) {
            this.bold = bold;
        }

        /**
         * Name of font family.
         */
        @XmlElement(required = false)
        @Expose(name = "family")
        public String getFamily() {
            return family;
        }
        public void setFamily(String family) {
            this.family = family;
        }

        /**
         * Optional. True if font is italic.
         */
        @XmlElement(required = false)
        @Expose(name = "italic")
        public Boolean getItalic() {
            return italic;
        }
        public void setItalic(Boolean italic) {
            this.italic = italic;
        }

        /**
         * URL pointing to the font file.
         */
        @XmlElement(required = false)
        @Expose(name = "source")
        public String getSource() {
            return source;
        }
        public void setSource(String source) {
            this.source = source;
        }
    }

    /**
     * An enabled flag with a page range. startPage and endPage are separate Integers; nothing
     * checks that start does not exceed end, that either is positive, or that they are set
     * together.
     */
    @XmlType(name = "InspectableSettings")
    public static class InspectableSettings {
        private Boolean enabled;

        private Integer endPage;

        private Integer startPage;

        /**
         * Returns {enabled, endPage, startPage}: endPage comes before startPage because fields are
         * in alphabetical order, so a positional reader expecting the start first would swap them.
         * Example: pages 2 to 5 give {TRUE, 5, 2}.
         */
        public Object[] toArguments() {
            return new Object[] { enabled, endPage, startPage };
        }

        /**
         * Boolean flag specifying whether the DOM should be inspectable.
         */
        @XmlElement(required = false)
        @Expose(name = "enabled")
        public Boolean getEnabled() {
            return enabled;
        }
        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Page number of last page that should be inspectable.
         */
        @XmlElement(required = false)
        @Expose(name = "endPage")
        public Integer getEndPage() {
            return endPage;
        }
        public void setEndPage(Integer endPage) {
            this.endPage = endPage;
        }

        /**
         * Page number of first page that should be inspectable.
         */
        @XmlElement(required = false)
        @Expose(name = "startPage")
        public Integer getStartPage() {
            return startPage;
        }
        public void setStartPage(Integer startPage) {
            this.startPage = startPage;
        }
    }

    /**
     * Generic string pair used for cookies, rawCookies, requestHeaders, customDocumentProperties
     * and the single authenticationCredentials value; what key and value mean comes from the
     * property that holds the pair. In arrays, entries with the same key are kept as separate
     * pairs, in request order.
     */
    @XmlType(name = "KeyValuePair")
    public static class KeyValuePair {
        private String key;

        private String value;

        /**
         * Returns {key, value}; either may be null when the request omits that element.
         */
        public Object[] toArguments() {
            return new Object[] { key, value };
        }

        @XmlElement(required = false)
        @Expose(name = "key")
        public String getKey() {
            return key;
        }
        public void setKey(String key) {
            this.key = key;
        }

        @XmlElement(required = false)
        @Expose(name = "value")
        public String getValue() {
            return value;
        }
        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Holds the same two enum types as ContentObserver, under property names prefixed with log, so
     * its XML elements are logExceedingContentAgainst and logExceedingContentAnalyze rather than
     * the ContentObserver names.
     */
    @XmlType(name = "LogExceedingContent")
    public static class LogExceedingContent {
        private ExceedingContentAgainst logExceedingContentAgainst;

        private ExceedingContentAnalyze logExceedingContentAnalyze;

        /**
         * Returns {logExceedingContentAgainst, logExceedingContentAnalyze}, with Against first as
         * in ContentObserver.toArguments.
         */
        public Object[] toArguments() {
            return new Object[] { logExceedingContentAgainst, logExceedingContentAnalyze };
        }

        /**
         * Limits against which exceeding document content is logged.
         */
        @XmlElement(required = false)
        @Expose(name = "logExceedingContentAgainst")
        public ExceedingContentAgainst getLogExceedingContentAgainst() {
            return logExceedingContentAgainst;
        }
        public void setLogExceedingContentAgainst(ExceedingContentAgainst logExceedingContentAgainst) {
            this.logExceedingContentAgainst = logExceedingContentAgainst;
        }

        /**
         * Mode of analysis for logging exceeding document content.
         */
        @XmlElement(required = false)
        @Expose(name = "logExceedingContentAnalyze")
        public ExceedingContentAnalyze getLogExceedingContentAnalyze() {
            return logExceedingContentAnalyze;
        }
        public void setLogExceedingContentAnalyze(ExceedingContentAnalyze logExceedingContentAnalyze) {
            this.logExceedingContentAnalyze = logExceedingContentAnalyze;
        }
    }

    /**
     * Per-quirk choices, each a nullable QuirksMode; a request may set one quirk and leave the
     * other out.
     */
    @XmlType(name = "QuirksSettings")
    public static class QuirksSettings {
        private QuirksMode caseSensitiveClassSelectors;

        private QuirksMode minLineHeightFromContainer;

        /**
         * Returns {caseSensitiveClassSelectors, minLineHeightFromContainer}; both share the
         * QuirksMode type, so only the index tells them apart.
         */
        public Object[] toArguments() {
            return new Object[] { caseSensitiveClassSelectors, minLineHeightFromContainer };
        }

        /**
         * Caseness mode to apply for class selectors in CSS.
         */
        @XmlElement(required = false)
        @Expose(name = "caseSensitiveClassSelectors")
        public QuirksMode getCaseSensitiveClassSelectors() {
            return caseSensitiveClassSelectors;
        }
        public void setCaseSensitiveClassSelectors(QuirksMode caseSensitiveClassSelectors) {
            this.caseSensitiveClassSelectors = caseSensitiveClassSelectors;
        }

        /**
         * Mode for the minimum height of a line relative to the containing block.
         */
        @XmlElement(required = false)
        @Expose(name = "minLineHeightFromContainer")
        public QuirksMode getMinLineHeightFromContainer() {
            return minLineHeightFromContainer;
        }
        public void setMinLineHeightFromContainer(QuirksMode minLineHeightFromContainer) {
            this.minLineHeightFromContainer = minLineHeightFromContainer;
        }
    }

    /**
     * One pattern and substitution pair held as plain Strings; this class neither compiles nor
     * checks the pattern, so any text passes binding unchanged.
     */
    @XmlType(name = "UrlRewriteRule")
    public static class UrlRewriteRule {
        private String pattern;

        private String substitution;

        /**
         * Returns {pattern, substitution}. The rule's position inside UrlRewriteSettings.rules is
         * not part of the result, so a reader that depends on rule order has to take it from the
         * array.
         */
        public Object[] toArguments() {
            return new Object[] { pattern, substitution };
        }

        /**
         * Matching pattern to be rewritten.
         */
        @XmlElement(required = false)
        @Expose(name = "pattern")
        public String getPattern() {
            return pattern;
        }
        public void setPattern(String pattern) {
            this.pattern = pattern;
        }

        /**
         * Substitution to be applied to the input.
         */
        @XmlElement(required = false)
        @Expose(name = "substitution")
        public String getSubstitution() {
            return substitution;
        }
        public void setSubstitution(String substitution) {
            this.substitution = substitution;
        }
    }

    /**
     * A script given inline in content or by uri, plus the beforeDocumentScripts flag; it has the
     * fields of Resource except data. Setters are declared before getters here, which does not
     * matter to JAXB, because the XmlElement annotations sit on the getters and pairs are matched
     * by name.
     */
    @XmlType(name = "ScriptResource")
    public static class ScriptResource {
        private Boolean beforeDocumentScripts;

        private String content;

        private String uri;

        /**
         * Returns {beforeDocumentScripts, content, uri}. Without a data slot, uri sits at index 2
         * here but at index 3 in Resource.toArguments, so the two arrays are not interchangeable.
         */
        public Object[] toArguments() {
            return new Object[] { beforeDocumentScripts, content, uri };
        }

        public void setBeforeDocumentScripts(Boolean beforeDocumentScripts) {
            this.beforeDocumentScripts = beforeDocumentScripts;
        }
        @XmlElement(required = false)
        @Expose(name = "beforeDocumentScripts")
        public Boolean getBeforeDocumentScripts() {
            return beforeDocumentScripts;
        }

        public void setContent(String content) {
            this.content = content;
        }
        @XmlElement(required = false)
        @Expose(name = "content")
        public String getContent() {
            return content;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
        @XmlElement(required = false)
        @Expose(name = "uri")
        public String getUri() {
            return uri;
        }
    }

    /**
     * Wrapper holding the array of UrlRewriteRule for WebserviceConfiguration.urlRewriteSettings;
     * the rules keep the order in which they appear in the request.
     */
    @XmlType(name = "UrlRewriteSettings")
    public static class UrlRewriteSettings {
        private UrlRewriteRule[] rules;

        /**
         * Returns a one-element array whose single entry is the rules array itself, not the rules
         * spread out: with two rules the result is {UrlRewriteRule[2]}, and with no rules set it
         * is {null}.
         */
        public Object[] toArguments() {
            return new Object[] { rules };
        }

        /**
         * Array of rules to be applied.
         */
        @XmlElement(required = false)
        @Expose(name = "rules")
        public UrlRewriteRule[] getRules() {
            return rules;
        }
        public void setRules(UrlRewriteRule[] rules) {
            this.rules = rules;
        }
    }

    /**
     * Booklet layout options; sheetMargin and sheetSize are free-form Strings, so their units and
     * syntax are not checked here, and rtl is a nullable Boolean.
     */
    @XmlType(name = "BookletMode")
    public static class BookletMode {
        private Boolean rtl;

        private String sheetMargin;

        private String sheetSize;

        /**
         * Returns {rtl, sheetMargin, sheetSize}, with rtl still boxed and possibly null.
         */
        public Object[] toArguments() {
            return new Object[] { rtl, sheetMargin, sheetSize };
        }

        /**
         * Optional. Use right-to-left reading order.
         */
        @XmlElement(required = false)
        @Expose(name = "rtl")
        public Boolean getRtl() {
            return rtl;
        }
        public void setRtl(Boolean rtl) {
            this.rtl = rtl;
        }

        /**
         * Optional. Space between sheet border and fold line.
         */
        @XmlElement(required = false)
        @Expose(name = "sheetMargin")
        public String getSheetMargin() {
            return sheetMargin;
        }
        public void setSheetMargin(String sheetMargin) {
            this.sheetMargin = sheetMargin;
        }

        /**
         * Optional. Size of the resulting booklet.
         */
        @XmlElement(required = false)
        @Expose(name = "sheetSize")
        public String getSheetSize() {
            return sheetSize;
        }
        public void setSheetSize(String sheetSize) {
            this.sheetSize = sheetSize;
        }
    }

    /**
     * One callback registration and the element type of WebserviceConfiguration.callbacks: the
     * event type, the url to call, the content type, and two Integer timing values, interval and
     * timeout. Every field is optional to binding, including type and url.
     */
    @XmlType(name = "Callback")
    public static class Callback {
        private ContentType contentType;

        private Integer interval;

        private Integer timeout;

        private CallbackType type;

        private String url;

        /**
         * Returns {contentType, interval, timeout, type, url}; the fields that identify the
         * callback, type and url, come last because of the alphabetical order. Example: a FINISH
         * callback to a url with nothing else set gives {null, null, null, FINISH, url}.
         */
        public Object[] toArguments() {
            return new Object[] { contentType, interval, timeout, type, url };
        }

        @XmlElement(required = false)
        @Expose(name = "contentType")
        public ContentType getContentType() {
            return contentType;
        }
        public void setContentType(ContentType contentType) {
            this.contentType = contentType;
        }

        /**
         * Specifies the interval between two callback events.
         */
        @XmlElement(required = false)
        @Expose(name = "interval")
        public Integer getInterval() {
            return interval;
        }
        public void setInterval(Integer interval) {
            this.interval = interval;
        }

        /**
         * Specifies the timeout for the request to the callback url.
         */
        @XmlElement(required = false)
        @Expose(name = "timeout")
        public Integer getTimeout() {
            return timeout;
        }
        public void setTimeout(Integer timeout) {
            this.timeout = timeout;
        }

        /**
         * Specifies the type of the callback event.
         */
        @XmlElement(required = false)
        @Expose(name = "type")
        public CallbackType getType() {
            return type;
        }
        public void setType(CallbackType type) {
            this.type = type;
        }

        /**
         * Specifies the target URL that is called upon the callback event.
         */
        @XmlElement(required = false)
        @Expose(name = "url")
        public String getUrl() {
            return url;
        }
        public void setUrl(String url) {
            this.url = url;
        }
    }


    /**
     * An enabled flag with a segmentSize Integer; segmentSize is stored even when enabled is false
     * or null, and no range is enforced on it.
     */
    @XmlType(name = "SegmentationSettings")
    public static class SegmentationSettings {
        private Boolean enabled;

        private Integer segmentSize;

        /**
         * Returns {enabled, segmentSize}; both may be null.
         */
        public Object[] toArguments() {
            return new Object[] { enabled, segmentSize };
        }

        @XmlElement(required = false)
        @Expose(name = "enabled")
        public Boolean getEnabled() {
            return enabled;
        }
        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        @XmlElement(required = false)
        @Expose(name = "segmentSize")
        public Integer getSegmentSize() {
            return segmentSize;
        }
        public void setSegmentSize(Integer segmentSize) {
            this.segmentSize = segmentSize;
        }
    }

    /**
     * Settings for signing the result: keystore location and type, passwords for keystore and key,
     * the key alias, and the signing mode. All six are independent nullable fields, and none is
     * checked for presence or consistency here.
     */
    @XmlType(name = "SignPDF")
    public static class SignPDF {
        private String keyAlias;

        private String keyPassword;

        private String keystorePassword;

        private KeystoreType keystoreType;

        private String keystoreURL;

        private SigningMode signingMode;

        /**
         * Returns {keyAlias, keyPassword, keystorePassword, keystoreType, keystoreURL,
         * signingMode}. keyPassword and keystorePassword are neighbouring Strings, so a consumer
         * that swapped indices 1 and 2 would still compile; only this order tells them apart.
         */
        public Object[] toArguments() {
            return new Object[] { keyAlias, keyPassword, keystorePassword, keystoreType, keystoreURL, signingMode };
        }

        /**
         * Name of the key to be used.
         */
        @XmlElement(required = false)
        @Expose(name = "keyAlias")
        public String getKeyAlias() {
            return keyAlias;
        }
        public void setKeyAlias(String keyAlias) {
            this.keyAlias = keyAlias;
        }

        /**
         * The password for the given key.
         */
        @XmlElement(required = false)
        @Expose(name = "keyPassword")
        public String getKeyPassword() {
            return keyPassword;
        }
        public void setKeyPassword(String keyPassword) {
            this.keyPassword = keyPassword;
        }

        /**
         * The password for the given keystore.
         */
        @XmlElement(required = false)
        @Expose(name = "keystorePassword")
        public String getKeystorePassword() {
            return keystorePassword;
        }
        public void setKeystorePassword(String keystorePassword) {
            this.keystorePassword = keystorePassword;
        }

        @XmlElement(required = false)
        @Expose(name = "keystoreType")
        public KeystoreType getKeystoreType() {
            return keystoreType;
        }
        public void setKeystoreType(KeystoreType keystoreType) {
            this.keystoreType = keystoreType;
        }

        /**
         * The location of the keystore.
         */
        @XmlElement(required = false)
        @Expose(name = "keystoreURL")
        public String getKeystoreURL() {
            return keystoreURL;
        }
        public void setKeystoreURL(String keystoreURL) {
            this.keystoreURL = keystoreURL;
        }

        @XmlElement(required = false)
        @Expose(name = "signingMode")
        public SigningMode getSigningMode() {
            return signingMode;
        }
        public void setSigningMode(SigningMode signingMode) {
            this.signingMode = signingMode;
        }
    }


    /**
     * Root of the request: JAXB unmarshals a configuration element into this class and marshals it
     * back. PROPERTY access makes JAXB bind through the public getter and setter pairs rather than
     * the private fields, so a new bound property needs both methods; the two getters marked
     * XmlTransient are left out. Unlike the nested classes it has no toArguments, and its values
     * are read one by one through getters.
     */
    @XmlRootElement(name = WebserviceConfiguration.ELEMENT_NAME)
    @XmlType(name = WebserviceConfiguration.CLASS_NAME)
    @XmlAccessorType(XmlAccessType.PROPERTY)
    public static class WebserviceConfiguration {

        /**
         * Referenced by XmlRootElement above; annotation values must be compile-time constants, so
         * this has to stay a static final String. Changing it renames the root element that every
         * XML request must use.
         */
        public static final String ELEMENT_NAME = "configuration";

        /**
         * Schema type name given through XmlType, replacing the name JAXB would otherwise derive
         * from the Java class name.
         */
        public static final String CLASS_NAME = "Configuration";

        /**
         * The Boolean flags from here through allowScreenReaders are tri-state: TRUE, FALSE, or
         * null when the request omits the element; nothing in this class supplies a default for
         * null.
         */
        private Boolean addAttachments;

        private Boolean addBookmarks;

        private Boolean addComments;

        private Boolean addLinks;

        private Boolean addOverprint;

        private Boolean addPreviewImages;

        private Boolean addTags;

        /**
         * The allow permission flags are stored apart from encryption, ownerPassword and
         * userPassword; none of them is checked against the others here.
         */
        private Boolean allowAnnotations;

        private Boolean allowAssembly;

        private Boolean allowCopy;

        private Boolean allowDegradedPrinting;

        private Boolean allowFillIn;

        private Boolean allowModifyContents;

        private Boolean allowPrinting;

        private Boolean allowScreenReaders;

        private Boolean appendLog;

        /**
         * Local File handle with no XML form; input cannot fill it, and it changes only through
         * setAssetLocation.
         */
        private File assetLocation;

        private Attachment[] attachments;

        /**
         * A single KeyValuePair, unlike the cookie and header arrays, so only one key and one
         * value can be held.
         */
        private KeyValuePair authenticationCredentials;

        private String author;

        /**
         * Separate from baseUrl below: two properties, two XML elements and two stored values, so
         * setting one leaves the other untouched and a reader must choose which to consult.
         */
        private String baseURL;

        private String baseUrl;

        private BookletMode bookletMode;

        private Callback[] callbacks;

        private Cleanup cleanupTool;

        private String clientName;

        private Integer clientVersion;

        private ColorSpaceSettings colorSpaceSettings;

        private Conformance conformance;

        private ContentObserver contentObserver;

        private ContinuousOutput continuousOutput;

        private String conversionName;

        private Integer conversionTimeout;

        /**
         * cookies and rawCookies are two separate arrays of the same KeyValuePair type; nothing
         * here merges them or removes duplicates across them.
         */
        private KeyValuePair[] cookies;

        private String creator;

        private CssSettings cssSettings;

        private KeyValuePair[] customDocumentProperties;

        private DebugSettings debugSettings;

        private ColorSpace defaultColorSpace;

        /**
         * Stored independently of addBookmarks, as disableLinks is of addLinks; this class does
         * not relate the paired flags, so any combination can be stored.
         */
        private Boolean disableBookmarks;

        private Boolean disableFontEmbedding;

        private Boolean disableLinks;

        /**
         * Document content as a String, while merge content uses byte arrays or urls; an absent
         * element leaves it null.
         */
        private String document;

        private String documentDefaultLanguage;

        private Doctype documentType;

        private Boolean enableDebugMode;

        private String encoding;

        private Encryption encryption;

        private ErrorPolicy[] errorPolicies;

        private Font[] fontAliases;

        private String[] fontFallback;

        private Font[] fonts;

        private Boolean forceGrayscaleImage;

        private Boolean fullCompression;

        private HttpsMode httpsMode;

        private Boolean ignoreAlpha;

        private InspectableSettings inspectableSettings;

        private Resource[] integrationStyleSheets;

        private JavaScriptMode javaScriptMode;

        private JavaScriptSettings javaScriptSettings;

        private Boolean keepDocument;

        private String keywords;

        private String licenseKey;

        private LogExceedingContent logExceedingContent;

        private LogLevel logLevel;

        private Integer logMaxLines;

        private MediaFeatureValue[] mediaFeatureValues;

        private String[] mediaTypes;

        /**
         * One of five merge-source fields, with mergeByteArrays, mergeDocuments, mergeURL and
         * mergeURLs; all may be set at once, and this class does not choose among them.
         */
        private byte[]     mergeByteArray;

        private byte[][]   mergeByteArrays;

        private Resource[] mergeDocuments;

        private MergeMode mergeMode;

        private String mergeURL;

        private String[] mergeURLs;

        private OutputFormat outputFormat;

        private OutputIntent outputIntent;

        private OverlayRepeat overlayRepeat;

        private String ownerPassword;

        private String pageOrder;

        private PagesPerSheetProperties pagesPerSheetProperties;

        private PdfScriptAction[] pdfScriptAction;

        private Integer pixelsPerInch;

        private Boolean pixelsPerInchShrinkToFit;

        private Doctype postTransformationDocumentType;

        private Boolean printDialogPrompt;

        private ProcessingPreferences[] processingPreferences;

        private QuirksSettings quirksSettings;

        private KeyValuePair[] rawCookies;

        /**
         * String slot kept on the configuration beside the bound properties; its XmlTransient
         * getter keeps it out of XML, so it never arrives from a request.
         */
        private String readError;

        private KeyValuePair[] requestHeaders;

        private Integer requestPriority;

        /**
         * The three resource timeouts, connect, read and request, are separate Integers; nothing
         * orders them against each other or rejects zero or negative values.
         */
        private Integer resourceConnectTimeout;

        private Integer resourceReadTimeout;

        private Integer resourceRequestTimeout;

        private SegmentationSettings segmentationSettings;

        private SignPDF signPDF;

        private String subject;

        private Boolean throwLicenseExceptions;

        private String title;

        private UrlRewriteSettings urlRewriteSettings;

        private String userPassword;

        private Resource[] userScripts;

        private Resource[] userStyleSheets;

        /**
         * Stored beside conformance but independent of it, so validation can be requested while
         * conformance is null.
         */
        private Boolean   validateConformance;

        private ViewerPreferences[] viewerPreferences;

        private Xmp xmp;

        /**
         * Flag stored separately from xsltStyleSheets; a request may send style sheets with this
         * flag unset, or the reverse.
         */
        private Boolean xsltMode;

        private Resource[] xsltStyleSheets;

        /**
         * Boolean flag specifying whether the rendering engine should add all attachments
         * from the original document to the result.
         */
        @XmlElement(required = false)
        @Expose(name = "addAttachments")
        public Boolean getAddAttachments() {
            return addAttachments;
        }
        public void setAddAttachments(Boolean addAttachments) {
            this.addAttachments = addAttachments;
        }

        /**
         * Boolean flag specifying whether the rendering engine should create bookmarks in
         * PDF documents.
         */
        @XmlElement(required = false)
        @Expose(name = "addBookmarks")
        public Boolean getAddBookmarks() {
            return addBookmarks;
        }
        public void setAddBookmarks(Boolean addBookmarks) {
            this.addBookmarks = addBookmarks;
        }

        /**
         * Boolean flag specifying whether the rendering engine should add the content of
         * comments of the original document as annotations in the result.
         */
        @XmlElement(required = false)
        @Expose(name = "addComments")
        public Boolean getAddComments() {
            return addComments;
        }
        public void setAddComments(Boolean addComments) {
            this.addComments = addComments;
        }

        /**
         * Boolean flag specifying whether the rendering engine should add all links as link
         * annotations in PDF documents.
         */
        @XmlElement(required = false)
        @Expose(name = "addLinks")
        public Boolean getAddLinks() {
            return addLinks;
        }
        public void setAddLinks(Boolean addLinks) {
            this.addLinks = addLinks;
        }

        /**
         * Boolean flag specifying whether the rendering engine should add the
         * overprint attribute to documents.
         */
        @XmlElement(required = false)
        @Expose(name = "addOverprint")
        public Boolean getAddOverprint() {
            return addOverprint;
        }
        public void setAddOverprint(Boolean addOverprint) {
            this.addOverprint = addOverprint;
        }

        /**
         * Boolean flag specifying whether the rendering engine should add preview images
         * to documents.
         */
        @XmlElement(required = false)
        @Expose(name = "addPreviewImages")
        public Boolean getAddPreviewImages() {
            return addPreviewImages;
        }
        public void setAddPreviewImages(Boolean addPreviewImages) {
            this.addPreviewImages = addPreviewImages;
        }

        /**
         * Boolean flag specifying whether the rendering engine should add tags to the
         * document.
         */
        @XmlElement(required = false)
        @Expose(name = "addTags")
        public Boolean getAddTags() {
            return addTags;
        }
        public void setAddTags(Boolean addTags) {
            this.addTags = addTags;
        }

        /**
         * Boolean flag specifying whether users are allowed to modify annotations.
         */
        @XmlElement(required = false)
        @Expose(name = "allowAnnotations")
        public Boolean getAllowAnnotations() {
            return allowAnnotations;
        }
        public void setAllowAnnotations(Boolean allowAnnotations) {
            this.allowAnnotations = allowAnnotations;
        }

        /**
         * Boolean flag specifying whether users are allowed to assemble the document.
         */
        @XmlElement(required = false)
        @Expose(name = "allowAssembly")
        public Boolean getAllowAssembly() {
            return allowAssembly;
        }
        public void setAllowAssembly(Boolean allowAssembly) {
            this.allowAssembly = allowAssembly;
        }

        /**
         * Boolean flag specifying whether users are allowed to copy content.
         */
        @XmlElement(required = false)
        @Expose(name = "allowCopy")
        public Boolean getAllowCopy() {
            return allowCopy;
        }
        public void setAllowCopy(Boolean allowCopy) {
            this.allowCopy = allowCopy;
        }

        /**
         * Boolean flag specifying whether users are allowed to print in
         * degraded mode.
         */
        @XmlElement(required = false)
        @Expose(name = "allowDegradedPrinting")
        public Boolean getAllowDegradedPrinting() {
            return allowDegradedPrinting;
        }
        public void setAllowDegradedPrinting(Boolean allowDegradedPrinting) {
            this.allowDegradedPrinting = allowDegradedPrinting;
        }

        /**
         * Boolean flag specifying whether users are allowed to fill in forms.
         */
        @XmlElement(required = false)
        @Expose(name = "allowFillIn")
        public Boolean getAllowFillIn() {
            return allowFillIn;
        }
        public void setAllowFillIn(Boolean allowFillIn) {
            this.allowFillIn = allowFillIn;
        }

        /**
         * Boolean flag specifying whether users are allowed to modify the contents
         * of the document.
         */
        @XmlElement(required = false)
        @Expose(name = "allowModifyContents")
        public Boolean getAllowModifyContents() {
            return allowModifyContents;
        }
        public void setAllowModifyContents(Boolean allowModifyContents) {
            this.allowModifyContents = allowModifyContents;
        }

        /**
         * Boolean flag specifying whether users are allowed to print the document.
         */
        @XmlElement(required = false)
        @Expose(name = "allowPrinting")
        public Boolean getAllowPrinting() {
            return allowPrinting;
        }
        public void setAllowPrinting(Boolean allowPrinting) {
            this.allowPrinting = allowPrinting;
        }

        /**
         * Boolean flag specifying whether users are allowed to use screen reader
         * devices.
         */
        @XmlElement(required = false)
        @Expose(name = "allowScreenReaders")
        public Boolean getAllowScreenReaders() {
            return allowScreenReaders;
        }
        public void setAllowScreenReaders(Boolean allowScreenReaders) {
            this.allowScreenReaders = allowScreenReaders;
        }

        /**
         * Boolean flag specifying whether or not a previous log result will be appended.
         */
        @XmlElement(required = false)
        @Expose(name = "appendLog")
        public Boolean getAppendLog() {
            return appendLog;
        }
        public void setAppendLog(Boolean appendLog) {
            this.appendLog = appendLog;
        }

        /**
         * XmlTransient removes assetLocation from the XML mapping; under PROPERTY access this also
         * means JAXB never calls setAssetLocation during unmarshalling.
         */
        @XmlTransient
        public File getAssetLocation() {
            return assetLocation;
        }
        public void setAssetLocation(File assetLocation) {
            this.assetLocation = assetLocation;
        }

        /**
         * Array of attachments to be added to the result document.
         */
        @XmlElement(required = false)
        @Expose(name = "attachments")
        public Attachment[] getAttachments() {
            // Returns the stored array itself, not a copy, so a caller that changes an element
            // also changes this configuration; the same holds for every array getter in these
            // classes.
            return attachments;
        }
        public void setAttachments(Attachment[] attachments) {
            // Stores the caller's array reference as is; later changes to that array by the caller
            // show through getAttachments.
            this.attachments = attachments;
        }

        @XmlElement(required = false)
        @Expose(name = "authenticationCredentials")
        public KeyValuePair getAuthenticationCredentials() {
            return authenticationCredentials;
        }
        public void setAuthenticationCredentials(KeyValuePair authenticationCredentials) {
            this.authenticationCredentials = authenticationCredentials;
        }

        /**
         * The author of the document.
         */
        @XmlElement(required = false)
        @Expose(name = "author")
        public String getAuthor() {
            return author;
        }
        public void setAuthor(String author) {
            this.author = author;
        }

        /**
         * Base URL to be used to resolve relative links.
         */
        @XmlElement(required = false)
        @Expose(name = "baseURL")
        public String getBaseURL() {
            return baseURL;
        }
        public void setBaseURL(String baseURL) {
            this.baseURL = baseURL;
        }

        /**
         * Base URL to be used to resolve relative URI references from the document.
         */
        @XmlElement(required = false)
        @Expose(name = "baseUrl")
        public String getBaseUrl() {
            return baseUrl;
        }
        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        /**
         * Optional. Settings for booklet mode.
         */
        @XmlElement(required = false)
        @Expose(name = "bookletMode")
        public BookletMode getBookletMode() {
            return bookletMode;
        }
        public void setBookletMode(BookletMode bookletMode) {
            this.bookletMode = bookletMode;
        }

        /**
         * Optional. Array of conversion callbacks.
         */
        @XmlElement(required = false)
        @Expose(name = "callbacks")
        public Callback[] getCallbacks() {
            return callbacks;
        }
        public void setCallbacks(Callback[] callbacks) {
            this.callbacks = callbacks;
        }

        /**
         * Specifies the cleanup tool to use.
         */
        @XmlElement(required = false)
        @Expose(name = "cleanupTool")
        public Cleanup getCleanupTool() {
            return cleanupTool;
        }
        public void setCleanupTool(Cleanup cleanupTool) {
            this.cleanupTool = cleanupTool;
        }

        /**
         * clientName and clientVersion are the only properties whose Expose annotation sets hidden
         * = true; in XML they are still ordinary optional elements, since XmlElement applies to
         * them as to the rest.
         */
        @XmlElement(required = false)
        @Expose(name = "clientName", hidden = true)
        public String getClientName() {
            return clientName;
        }
        public void setClientName(String clientName) {
            this.clientName = clientName;
        }

        @XmlElement(required = false)
        @Expose(name = "clientVersion", hidden = true)
        public Integer getClientVersion() {
            return clientVersion;
        }
        public void setClientVersion(Integer clientVersion) {
            this.clientVersion = clientVersion;
        }

        @XmlElement(required = false)
        @Expose(name = "colorSpaceSettings")
        public ColorSpaceSettings getColorSpaceSettings() {
            return colorSpaceSettings;
        }
        public void setColorSpaceSettings(ColorSpaceSettings colorSpaceSettings) {
            this.colorSpaceSettings = colorSpaceSettings;
        }

        /**
         * Set the conformance level according to industry standards.
         */
        @XmlElement(required = false)
        @Expose(name = "conformance")
        public Conformance getConformance() {
            return conformance;
        }
        public void setConformance(Conformance conformance) {
            this.conformance = conformance;
        }

        @XmlElement(required = false)
        @Expose(name = "contentObserver")
        public ContentObserver getContentObserver() {
            return contentObserver;
        }
        public void setContentObserver(ContentObserver contentObserver) {
            this.contentObserver = contentObserver;
        }

        @XmlElement(required = false)
        @Expose(name = "continuousOutput")
        public ContinuousOutput getContinuousOutput() {
            return continuousOutput;
        }
        public void setContinuousOutput(ContinuousOutput continuousOutput) {
            this.continuousOutput = continuousOutput;
        }

        @XmlElement(required = false)
        @Expose(name = "conversionName")
        public String getConversionName() {
            return conversionName;
        }
        public void setConversionName(String conversionName) {
            this.conversionName = conversionName;
        }

        /**
         * Timeout for the document conversion.
         */
        @XmlElement(required = false)
        @Expose(name = "conversionTimeout")
        public Integer getConversionTimeout() {
            // Integer with no unit stated here; zero and negative values are stored as given.
            return conversionTimeout;
        }
        public void setConversionTimeout(Integer conversionTimeout) {
            this.conversionTimeout = conversionTimeout;
        }

        /**
         * Cookies as key-value pairs.
         */
        @XmlElement(required = false)
        @Expose(name = "cookies")
        public KeyValuePair[] getCookies() {
            return cookies;
        }
        public void setCookies(KeyValuePair[] cookies) {
            this.cookies = cookies;
        }

        /**
         * The creator of the document.
         */
        @XmlElement(required = false)
        @Expose(name = "creator")
        public String getCreator() {
            return creator;
        }
        public void setCreator(String creator) {
            this.creator = creator;
        }

        @XmlElement(required = false)
        @Expose(name = "cssSettings")
        public CssSettings getCssSettings() {
            return cssSettings;
        }
        public void setCssSettings(CssSettings cssSettings) {
            this.cssSettings = cssSettings;
        }

        /**
         * Sets custom document properties for the result document, as an array of
         * KeyValuePair objects.
         */
        @XmlElement(required = false)
        @Expose(name = "customDocumentProperties")
        public KeyValuePair[] getCustomDocumentProperties() {
            return customDocumentProperties;
        }
        public void setCustomDocumentProperties(KeyValuePair[] customDocumentProperties) {
            this.customDocumentProperties = customDocumentProperties;
        }

        @XmlElement(required = false)
        @Expose(name = "debugSettings")
        public DebugSettings getDebugSettings() {
            return debugSettings;
        }
        public void setDebugSettings(DebugSettings debugSettings) {
            this.debugSettings = debugSettings;
        }

        /**
         * Sets the default color space for PDF documents.
         */
        @XmlElement(required = false)
        @Expose(name = "defaultColorSpace")
        public ColorSpace getDefaultColorSpace() {
            return defaultColorSpace;
        }
        public void setDefaultColorSpace(ColorSpace defaultColorSpace) {
            this.defaultColorSpace = defaultColorSpace;
        }

        /**
         * Boolean flag specifying whether the rendering engine should not apply bookmarks.
         */
        @XmlElement(required = false)
        @Expose(name = "disableBookmarks")
        public Boolean getDisableBookmarks() {
            return disableBookmarks;
        }
        public void setDisableBookmarks(Boolean disableBookmarks) {
            this.disableBookmarks = disableBookmarks;
        }

        /**
         * Boolean flag specifying whether the rendering engine should not include any font
         * files.
         */
        @XmlElement(required = false)
        @Expose(name = "disableFontEmbedding")
        public Boolean getDisableFontEmbedding() {
            return disableFontEmbedding;
        }
        public void setDisableFontEmbedding(Boolean disableFontEmbedding) {
            this.disableFontEmbedding = disableFontEmbedding;
        }

        /**
         * Boolean flag specifying whether the rendering engine should not apply links and
         * anchors.
         */
        @XmlElement(required = false)
        @Expose(name = "disableLinks")
        public Boolean getDisableLinks() {
            return disableLinks;
        }
        public void setDisableLinks(Boolean disableLinks) {
            this.disableLinks = disableLinks;
        }

        /**
         * Optional. Document content.
         */
        @XmlElement(required = false)
        @Expose(name = "document")
        public String getDocument() {
            return document;
        }
        public void setDocument(String document) {
            this.document = document;
        }

        /**
         * Default language of the document.
         */
        @XmlElement(required = false)
        @Expose(name = "documentDefaultLanguage")
        public String getDocumentDefaultLanguage() {
            return documentDefaultLanguage;
        }
        public void setDocumentDefaultLanguage(String documentDefaultLanguage) {
            this.documentDefaultLanguage = documentDefaultLanguage;
        }

        /**
         * Document content type.
         */
        @XmlElement(required = false)
        @Expose(name = "documentType")
        public Doctype getDocumentType() {
            return documentType;
        }
        public void setDocumentType(Doctype documentType) {
            this.documentType = documentType;
        }

        /**
         * Boolean flag specifying whether the rendering engine should insert debug
         * information into the result.
         */
        @XmlElement(required = false)
        @Expose(name = "enableDebugMode")
        public Boolean getEnableDebugMode() {
            return enableDebugMode;
        }
        public void setEnableDebugMode(Boolean enableDebugMode) {
            this.enableDebugMode = enableDebugMode;
        }

        @XmlElement(required = false)
        @Expose(name = "encoding")
        public String getEncoding() {
            return encoding;
        }
        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }

        /**
         * Specifies what encryption method to use.
         */
        @XmlElement(required = false)
        @Expose(name = "encryption")
        public Encryption getEncryption() {
            return encryption;
        }
        public void setEncryption(Encryption encryption) {
            this.encryption = encryption;
        }

        /**
         * Error policies to apply.
         */
        @XmlElement(required = false)
        @Expose(name = "errorPolicies")
        public ErrorPolicy[] getErrorPolicies() {
            return errorPolicies;
        }
        public void setErrorPolicies(ErrorPolicy[] errorPolicies) {
            this.errorPolicies = errorPolicies;
        }

        /**
         * Font aliases describe the mapping from inner document font-family to an external
         * font file or another font-family.
         */
        @XmlElement(required = false)
        @Expose(name = "fontAliases")
        public Font[] getFontAliases() {
            return fontAliases;
        }
        public void setFontAliases(Font[] fontAliases) {
            this.fontAliases = fontAliases;
        }

        /**
         * Optional. The list of fallback font families for characters without glyphs.
         */
        @XmlElement(required = false)
        @Expose(name = "fontFallback")
        public String[] getFontFallback() {
            // Family names as plain Strings, kept in request order; an empty array and a null
            // array are stored as they arrive.
            return fontFallback;
        }
        public void setFontFallback(String[] fontFallback) {
            this.fontFallback = fontFallback;
        }

        /**
         * Fonts allow the registration of additional fonts.
         */
        @XmlElement(required = false)
        @Expose(name = "fonts")
        public Font[] getFonts() {
            return fonts;
        }
        public void setFonts(Font[] fonts) {
            this.fonts = fonts;
        }

        /**
         * Boolean flag specifying whether images should be forced to grayscale.
         */
        @XmlElement(required = false)
        @Expose(name = "forceGrayscaleImage")
        public Boolean getForceGrayscaleImage() {
            return forceGrayscaleImage;
        }
        public void setForceGrayscaleImage(Boolean forceGrayscaleImage) {
            this.forceGrayscaleImage = forceGrayscaleImage;
        }

        @XmlElement(required = false)
        @Expose(name = "fullCompression")
        public Boolean getFullCompression() {
            return fullCompression;
        }
        public void setFullCompression(Boolean fullCompression) {
            this.fullCompression = fullCompression;
        }

        @XmlElement(required = false)
        @Expose(name = "httpsMode")
        public HttpsMode getHttpsMode() {
            return httpsMode;
        }
        public void setHttpsMode(HttpsMode httpsMode) {
            this.httpsMode = httpsMode;
        }

        @XmlElement(required = false)
        @Expose(name = "ignoreAlpha")
        public Boolean getIgnoreAlpha() {
            return ignoreAlpha;
        }
        public void setIgnoreAlpha(Boolean ignoreAlpha) {
            this.ignoreAlpha = ignoreAlpha;
        }

        @XmlElement(required = false)
        @Expose(name = "inspectableSettings")
        public InspectableSettings getInspectableSettings() {
            return inspectableSettings;
        }
        public void setInspectableSettings(InspectableSettings inspectableSettings) {
            this.inspectableSettings = inspectableSettings;
        }

        /**
         * Optional. Array of Resource objects pointing to integration style sheets.
         */
        @XmlElement(required = false)
        @Expose(name = "integrationStyleSheets")
        public Resource[] getIntegrationStyleSheets() {
            return integrationStyleSheets;
        }
        public void setIntegrationStyleSheets(Resource[] integrationStyleSheets) {
            this.integrationStyleSheets = integrationStyleSheets;
        }

        /**
         * Mode of JavaScript processing.
         */
        @XmlElement(required = false)
        @Expose(name = "javaScriptMode")
        public JavaScriptMode getJavaScriptMode() {
            return javaScriptMode;
        }
        public void setJavaScriptMode(JavaScriptMode javaScriptMode) {
            this.javaScriptMode = javaScriptMode;
        }

        @XmlElement(required = false)
        @Expose(name = "javaScriptSettings")
        public JavaScriptSettings getJavaScriptSettings() {
            return javaScriptSettings;
        }
        public void setJavaScriptSettings(JavaScriptSettings javaScriptSettings) {
            this.javaScriptSettings = javaScriptSettings;
        }

        /**
         * Boolean flag specifying whether the document should be kept after conversion.
         */
        @XmlElement(required = false)
        @Expose(name = "keepDocument")
        public Boolean getKeepDocument() {
            return keepDocument;
        }
        public void setKeepDocument(Boolean keepDocument) {
            this.keepDocument = keepDocument;
        }

        /**
         * The keywords for the result document.
         */
        @XmlElement(required = false)
        @Expose(name = "keywords")
        public String getKeywords() {
            return keywords;
        }
        public void setKeywords(String keywords) {
            this.keywords = keywords;
        }

        /**
         * Specifies the license key.
         */
        @XmlElement(required = false)
        @Expose(name = "licenseKey")
        public String getLicenseKey() {
            return licenseKey;
        }
        public void setLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
        }

        /**
         * Optional. Specifications for log entries for exceeding content.
         */
        @XmlElement(required = false)
        @Expose(name = "logExceedingContent")
        public LogExceedingContent getLogExceedingContent() {
            return logExceedingContent;
        }
        public void setLogExceedingContent(LogExceedingContent logExceedingContent) {
            this.logExceedingContent = logExceedingContent;
        }

        @XmlElement(required = false)
        @Expose(name = "logLevel")
        public LogLevel getLogLevel() {
            return logLevel;
        }
        public void setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
        }

        /**
         * Limit log length.
         */
        @XmlElement(required = false)
        @Expose(name = "logMaxLines")
        public Integer getLogMaxLines() {
            return logMaxLines;
        }
        public void setLogMaxLines(Integer logMaxLines) {
            this.logMaxLines = logMaxLines;
        }

        /**
         * Array of MediaFeatureValue objects providing user-set values for various media
         * queries.
         */
        @XmlElement(required = false)
        @Expose(name = "mediaFeatureValues")
        public MediaFeatureValue[] getMediaFeatureValues() {
            return mediaFeatureValues;
        }
        public void setMediaFeatureValues(MediaFeatureValue[] mediaFeatureValues) {
            this.mediaFeatureValues = mediaFeatureValues;
        }

        /**
         * The media types used for the layout.
         */
        @XmlElement(required = false)
        @Expose(name = "mediaTypes")
        public String[] getMediaTypes() {
            return mediaTypes;
        }
        public void setMediaTypes(String[] mediaTypes) {
            this.mediaTypes = mediaTypes;
        }

        /**
         * PDF document content that will be merged with the result.
         */
        @XmlElement(required = false)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @Expose(name = "mergeByteArray")
        public byte[] getMergeByteArray() {
            // Only this property and the data getters of Attachment, OutputIntent and Resource
            // carry JsonInclude NON_EMPTY; mergeByteArrays below has none, so its JSON inclusion
            // follows whatever default the mapper uses.
            return mergeByteArray;
        }
        public void setMergeByteArray(byte[] mergeByteArray) {
            this.mergeByteArray = mergeByteArray;
        }

        /**
         * Array of PDF document contents that will be merged with the result.
         */
        @XmlElement(required = false)
        @Expose(name = "mergeByteArrays")
        public byte[][] getMergeByteArrays() {
            // Each inner array is one document's bytes; the outer array and any inner one may be
            // null, as nothing here filters them.
            return mergeByteArrays;
        }
        public void setMergeByteArrays(byte[][] mergeByteArrays) {
            this.mergeByteArrays = mergeByteArrays;
        }

        /**
         * Array of merge document Resource objects.
         */
        @XmlElement(required = false)
        @Expose(name = "mergeDocuments")
        public Resource[] getMergeDocuments() {
            return mergeDocuments;
        }
        public void setMergeDocuments(Resource[] mergeDocuments) {
            this.mergeDocuments = mergeDocuments;
        }

        /**
         * Specifies an optional action to take place on merge.
         */
        @XmlElement(required = false)
        @Expose(name = "mergeMode")
        public MergeMode getMergeMode() {
            return mergeMode;
        }
        public void setMergeMode(MergeMode mergeMode) {
            this.mergeMode = mergeMode;
        }

        /**
         * Optional. URL pointing to a PDF file that will be merged with the result.
         */
        @XmlElement(required = false)
        @Expose(name = "mergeURL")
        public String getMergeURL() {
            return mergeURL;
        }
        public void setMergeURL(String mergeURL) {
            this.mergeURL = mergeURL;
        }

        /**
         * Optional. Array of URLs pointing to PDF files that will be merged with the result.
         */
        @XmlElement(required = false)
        @Expose(name = "mergeURLs")
        public String[] getMergeURLs() {
            return mergeURLs;
        }
        public void setMergeURLs(String[] mergeURLs) {
            this.mergeURLs = mergeURLs;
        }

        /**
         * Specifies the output format.
         */
        @XmlElement(required = false)
        @Expose(name = "outputFormat")
        public OutputFormat getOutputFormat() {
            return outputFormat;
        }
        public void setOutputFormat(OutputFormat outputFormat) {
            this.outputFormat = outputFormat;
        }

        /**
         * Specifies the output intent.
         */
        @XmlElement(required = false)
        @Expose(name = "outputIntent")
        public OutputIntent getOutputIntent() {
            return outputIntent;
        }
        public void setOutputIntent(OutputIntent outputIntent) {
            this.outputIntent = outputIntent;
        }

        /**
         * Overlay mode.
         */
        @XmlElement(required = false)
        @Expose(name = "overlayRepeat")
        public OverlayRepeat getOverlayRepeat() {
            return overlayRepeat;
        }
        public void setOverlayRepeat(OverlayRepeat overlayRepeat) {
            this.overlayRepeat = overlayRepeat;
        }

        /**
         * Specifies the owner password for the PDF document.
         */
        @XmlElement(required = false)
        @Expose(name = "ownerPassword")
        public String getOwnerPassword() {
            return ownerPassword;
        }
        public void setOwnerPassword(String ownerPassword) {
            this.ownerPassword = ownerPassword;
        }

        /**
         * Optional. Define order of pages in the result.
         */
        @XmlElement(required = false)
        @Expose(name = "pageOrder")
        public String getPageOrder() {
            // Returns raw text; it is not converted to or checked against a PageOrder constant
            // here.
            return pageOrder;
        }
        public void setPageOrder(String pageOrder) {
            this.pageOrder = pageOrder;
        }

        /**
         * Specifies the layout to arrange multiple pages of your document on one sheet.
         */
        @XmlElement(required = false)
        @Expose(name = "pagesPerSheetProperties")
        public PagesPerSheetProperties getPagesPerSheetProperties() {
            return pagesPerSheetProperties;
        }
        public void setPagesPerSheetProperties(PagesPerSheetProperties pagesPerSheetProperties) {
            this.pagesPerSheetProperties = pagesPerSheetProperties;
        }

        /**
         * PDF script actions.
         */
        @XmlElement(required = false)
        @Expose(name = "pdfScriptAction")
        public PdfScriptAction[] getPdfScriptAction() {
            return pdfScriptAction;
        }
        public void setPdfScriptAction(PdfScriptAction[] pdfScriptAction) {
            this.pdfScriptAction = pdfScriptAction;
        }

        /**
         * Resolution in pixels per inch.
         */
        @XmlElement(required = false)
        @Expose(name = "pixelsPerInch")
        public Integer getPixelsPerInch() {
            return pixelsPerInch;
        }
        public void setPixelsPerInch(Integer pixelsPerInch) {
            this.pixelsPerInch = pixelsPerInch;
        }

        /**
         * Boolean flag specifying whether the pixels per inch should be adjusted to fit.
         */
        @XmlElement(required = false)
        @Expose(name = "pixelsPerInchShrinkToFit")
        public Boolean getPixelsPerInchShrinkToFit() {
            return pixelsPerInchShrinkToFit;
        }
        public void setPixelsPerInchShrinkToFit(Boolean pixelsPerInchShrinkToFit) {
            this.pixelsPerInchShrinkToFit = pixelsPerInchShrinkToFit;
        }

        @XmlElement(required = false)
        @Expose(name = "postTransformationDocumentType")
        public Doctype getPostTransformationDocumentType() {
            return postTransformationDocumentType;
        }
        public void setPostTransformationDocumentType(Doctype postTransformationDocumentType) {
            this.postTransformationDocumentType = postTransformationDocumentType;
        }

        /**
         * Boolean flag specifying whether a print dialog should be prompted.
         */
        @XmlElement(required = false)
        @Expose(name = "printDialogPrompt")
        public Boolean getPrintDialogPrompt() {
            return printDialogPrompt;
        }
        public void setPrintDialogPrompt(Boolean printDialogPrompt) {
            this.printDialogPrompt = printDialogPrompt;
        }

        @XmlElement(required = false)
        @Expose(name = "processingPreferences")
        public ProcessingPreferences[] getProcessingPreferences() {
            return processingPreferences;
        }
        public void setProcessingPreferences(ProcessingPreferences[] processingPreferences) {
            this.processingPreferences = processingPreferences;
        }

        @XmlElement(required = false)
        @Expose(name = "quirksSettings")
        public QuirksSettings getQuirksSettings() {
            return quirksSettings;
        }
        public void setQuirksSettings(QuirksSettings quirksSettings) {
            this.quirksSettings = quirksSettings;
        }

        @XmlElement(required = false)
        @Expose(name = "rawCookies")
        public KeyValuePair[] getRawCookies() {
            return rawCookies;
        }
        public void setRawCookies(KeyValuePair[] rawCookies) {
            this.rawCookies = rawCookies;
        }

        @XmlTransient
        public String getReadError() {
            // Returns whatever was last stored through setReadError; XML unmarshalling does not
            // set it because the getter is XmlTransient.
            return readError;
        }
        public void setReadError(String readError) {
            this.readError = readError;
        }

        /**
         * Request headers as key-value pairs.
         */
        @XmlElement(required = false)
        @Expose(name = "requestHeaders")
        public KeyValuePair[] getRequestHeaders() {
            return requestHeaders;
        }
        public void setRequestHeaders(KeyValuePair[] requestHeaders) {
            this.requestHeaders = requestHeaders;
        }

        /**
         * Optional. Priority of the conversion request.
         */
        @XmlElement(required = false)
        @Expose(name = "requestPriority")
        public Integer getRequestPriority() {
            return requestPriority;
        }
        public void setRequestPriority(Integer requestPriority) {
            this.requestPriority = requestPriority;
        }

        /**
         * Timeout for a connection attempt to an external resource.
         */
        @XmlElement(required = false)
        @Expose(name = "resourceConnectTimeout")
        public Integer getResourceConnectTimeout() {
            return resourceConnectTimeout;
        }
        public void setResourceConnectTimeout(Integer resourceConnectTimeout) {
            this.resourceConnectTimeout = resourceConnectTimeout;
        }

        /**
         * Timeout for a read data operation from an external resource.
         */
        @XmlElement(required = false)
        @Expose(name = "resourceReadTimeout")
        public Integer getResourceReadTimeout() {
            return resourceReadTimeout;
        }
        public void setResourceReadTimeout(Integer resourceReadTimeout) {
            this.resourceReadTimeout = resourceReadTimeout;
        }

        /**
         * Timeout for external resource requests.
         */
        @XmlElement(required = false)
        @Expose(name = "resourceRequestTimeout")
        public Integer getResourceRequestTimeout() {
            return resourceRequestTimeout;
        }
        public void setResourceRequestTimeout(Integer resourceRequestTimeout) {
            this.resourceRequestTimeout = resourceRequestTimeout;
        }

        @XmlElement(required = false)
        @Expose(name = "segmentationSettings")
        public SegmentationSettings getSegmentationSettings() {
            return segmentationSettings;
        }
        public void setSegmentationSettings(SegmentationSettings segmentationSettings) {
            this.segmentationSettings = segmentationSettings;
        }

        @XmlElement(required = false)
        @Expose(name = "signPDF")
        public SignPDF getSignPDF() {
            return signPDF;
        }
        public void setSignPDF(SignPDF signPDF) {
            this.signPDF = signPDF;
        }

        /**
         * The subject for the result PDF.
         */
        @XmlElement(required = false)
        @Expose(name = "subject")
        public String getSubject() {
            return subject;
        }
        public void setSubject(String subject) {
            this.subject = subject;
        }

        /**
         * Boolean flag specifying whether the service should throw an exception if the
         * active license is wrong or does not provide the desired feature.
         */
        @XmlElement(required = false)
        @Expose(name = "throwLicenseExceptions")
        public Boolean getThrowLicenseExceptions() {
            return throwLicenseExceptions;
        }
        public void setThrowLicenseExceptions(Boolean throwLicenseExceptions) {
            this.throwLicenseExceptions = throwLicenseExceptions;
        }

        /**
         * The title for the result PDF.
         */
        @XmlElement(required = false)
        @Expose(name = "title")
        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }

        @XmlElement(required = false)
        @Expose(name = "urlRewriteSettings")
        public UrlRewriteSettings getUrlRewriteSettings() {
            return urlRewriteSettings;
        }
        public void setUrlRewriteSettings(UrlRewriteSettings urlRewriteSettings) {
            this.urlRewriteSettings = urlRewriteSettings;
        }

        /**
         * Specifies the user password (needed for opening).
         */
        @XmlElement(required = false)
        @Expose(name = "userPassword")
        public String getUserPassword() {
            return userPassword;
        }
        public void setUserPassword(String userPassword) {
            this.userPassword = userPassword;
        }

        /**
         * Optional. Array of Resource objects pointing to user scripts.
         */
        @XmlElement(required = false)
        @Expose(name = "userScripts")
        public Resource[] getUserScripts() {
            return userScripts;
        }
        public void setUserScripts(Resource[] userScripts) {
            this.userScripts = userScripts;
        }

        /**
         * Optional. An array of Resource objects pointing to user style sheets.
         */
        @XmlElement(required = false)
        @Expose(name = "userStyleSheets")
        public Resource[] getUserStyleSheets() {
            return userStyleSheets;
        }
        public void setUserStyleSheets(Resource[] userStyleSheets) {
            this.userStyleSheets = userStyleSheets;
        }

        @XmlElement(required = false)
        @Expose(name = "validateConformance")
        public Boolean getValidateConformance() {
            return validateConformance;
        }
        public void setValidateConformance(Boolean validateConformance) {
            this.validateConformance = validateConformance;
        }

        /**
         * Specifies viewer preferences.
         */
        @XmlElement(required = false)
        @Expose(name = "viewerPreferences")
        public ViewerPreferences[] getViewerPreferences() {
            return viewerPreferences;
        }
        public void setViewerPreferences(ViewerPreferences[] viewerPreferences) {
            this.viewerPreferences = viewerPreferences;
        }

        @XmlElement(required = false)
        @Expose(name = "xmp")
        public Xmp getXmp() {
            return xmp;
        }
        public void setXmp(Xmp xmp) {
            this.xmp = xmp;
        }

        /**
         * Boolean flag specifying whether XSLT transformation instructions in the
         * document content should be executed.
         */
        @XmlElement(required = false)
        @Expose(name = "xsltMode")
        public Boolean getXsltMode() {
            return xsltMode;
        }
        public void setXsltMode(Boolean xsltMode) {
            this.xsltMode = xsltMode;
        }

        /**
         * Optional. Array of Resource objects pointing to XSLT style sheets.
         */
        @XmlElement(required = false)
        @Expose(name = "xsltStyleSheets")
        public Resource[] getXsltStyleSheets() {
            return xsltStyleSheets;
        }
        public void setXsltStyleSheets(Resource[] xsltStyleSheets) {
            this.xsltStyleSheets = xsltStyleSheets;
        }
    }

    /**
     * XMP metadata supplied inline as content or by uri, plus a priority. All three are nullable,
     * and content and uri may both be set; this class does not choose between them.
     */
    @XmlType(name = "Xmp")
    public static class Xmp {
        private String content;

        private XmpPriority priority;

        private String uri;

        /**
         * Returns {content, priority, uri}; priority sits between the two sources because of the
         * alphabetical order.
         */
        public Object[] toArguments() {
            return new Object[] { content, priority, uri };
        }

        @XmlElement(required = false)
        @Expose(name = "content")
        public String getContent() {
            return content;
        }
        public void setContent(String content) {
            this.content = content;
        }

        @XmlElement(required = false)
        @Expose(name = "priority")
        public XmpPriority getPriority() {
            return priority;
        }
        public void setPriority(XmpPriority priority) {
            this.priority = priority;
        }

        @XmlElement(required = false)
        @Expose(name = "uri")
        public String getUri() {
            return uri;
        }
        public void setUri(String uri) {
            this.uri = uri;
        }
    }

    /**
     * Output intent profile given as raw bytes in data or by url, with an identifier String. Only
     * data carries NON_EMPTY, so an empty profile array is left out of JSON just like a missing
     * one.
     */
    @XmlType(name = "OutputIntent")
    public static class OutputIntent {
        private byte[] data;

        private String identifier;

        private String url;

        /**
         * Returns {data, identifier, url}; index 0 is the byte array reference held by the object.
         */
        public Object[] toArguments() {
            return new Object[] { data, identifier, url };
        }

        @XmlElement(required = false)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @Expose(name = "data")
        public byte[] getData() {
            return data;
        }
        public void setData(byte[] data) {
            this.data = data;
        }

        /**
         * Optional.
         * Identifier of the color profile.
         */
        @XmlElement(required = false)
        @Expose(name = "identifier")
        public String getIdentifier() {
            return identifier;
        }
        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        /**
         * Optional.
         * URL pointing at the color profile file.
         */
        @XmlElement(required = false)
        @Expose(name = "url")
        public String getUrl() {
            return url;
        }
        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * General resource used for integrationStyleSheets, mergeDocuments, userScripts,
     * userStyleSheets, xsltStyleSheets and ColorSpaceSettings.cmykIccProfile. It carries text
     * content, binary data or a uri, plus the beforeDocumentScripts flag; the class itself does
     * not restrict which of them are set.
     */
    @XmlType(name = "Resource")
    public static class Resource {
        private Boolean beforeDocumentScripts;

        private String content;

        private byte[]     data;

        private String uri;

        /**
         * Returns {beforeDocumentScripts, content, data, uri}. Example: a style sheet loaded by
         * uri gives {null, null, null, uri}, while the same sheet sent inline gives {null, text,
         * null, null}.
         */
        public Object[] toArguments() {
            return new Object[] { beforeDocumentScripts, content, data, uri };
        }

        public void setBeforeDocumentScripts(Boolean beforeDocumentScripts) {
            this.beforeDocumentScripts = beforeDocumentScripts;
        }
        @XmlElement(required = false)
        @Expose(name = "beforeDocumentScripts")
        public Boolean getBeforeDocumentScripts() {
            return beforeDocumentScripts;
        }

        public void setContent(String content) {
            this.content = content;
        }
        @XmlElement(required = false)
        @Expose(name = "content")
        public String getContent() {
            return content;
        }

        public void setData(byte[] data) {
            this.data = data;
        }
        @XmlElement(required = false)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @Expose(name = "data")
        public byte[] getData() {
            return data;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
        @XmlElement(required = false)
        @Expose(name = "uri")
        public String getUri() {
            return uri;
        }
    }

    /**
     * Output type with optional size and density: width and height as Integers, pixelDensity
     * qualified by pixelDensityUnit, and a multiImage flag. Nothing ties width to height or
     * requires a unit when pixelDensity is set.
     */
    @XmlType(name = "OutputFormat")
    public static class OutputFormat {
        private Integer height;

        private Boolean multiImage;

        private Integer pixelDensity;

        private ResolutionUnit pixelDensityUnit;

        private OutputType type;

        private Integer width;

        /**
         * Returns {height, multiImage, pixelDensity, pixelDensityUnit, type, width}; height and
         * width sit at indices 0 and 5, not next to each other. Example: PNG at width 800 and
         * height 600 with nothing else set gives {600, null, null, null, PNG, 800}.
         */
        public Object[] toArguments() {
            return new Object[] { height, multiImage, pixelDensity, pixelDensityUnit, type, width };
        }

        /**
         * Optional. Height of the output.
         */
        @XmlElement(required = false)
        @Expose(name = "height")
        public Integer getHeight() {
            return height;
        }
        public void setHeight(Integer height) {
            this.height = height;
        }

        /**
         * Specifies whether the output is written as multi-image output.
         */
        @XmlElement(required = false)
        @Expose(name = "multiImage")
        public Boolean getMultiImage() {
            return multiImage;
        }
        public void setMultiImage(Boolean multiImage) {
            this.multiImage = multiImage;
        }

        /**
         * The number of pixels that fit into a given unit.
         */
        @XmlElement(required = false)
        @Expose(name = "pixelDensity")
        public Integer getPixelDensity() {
            return pixelDensity;
        }
        public void setPixelDensity(Integer pixelDensity) {
            this.pixelDensity = pixelDensity;
        }

        /**
         * The unit for the pixel density.
         * Available units are DPI, DPCM, DPPX, TDPI, TDPCM, TDPPX
         */
        @XmlElement(required = false)
        @Expose(name = "pixelDensityUnit")
        public ResolutionUnit getPixelDensityUnit() {
            return pixelDensityUnit;
        }
        public void setPixelDensityUnit(ResolutionUnit pixelDensityUnit) {
            this.pixelDensityUnit = pixelDensityUnit;
        }

        /**
         * Optional. Format of the result.
         * Allowed values are those of the OutputType enumeration.
         */
        @XmlElement(required = false)
        @Expose(name = "type")
        public OutputType getType() {
            return type;
        }
        public void setType(OutputType type) {
            this.type = type;
        }

        /**
         * Optional. Width of the output.
         */
        @XmlElement(required = false)
        @Expose(name = "width")
        public Integer getWidth() {
            return width;
        }
        public void setWidth(Integer width) {
            this.width = width;
        }
    }

    /**
     * Seven Boolean debug switches, with all stored beside the individual attach flags; the class
     * keeps each flag as given and does not expand all into the others.
     */
    @XmlType(name = "DebugSettings")
    public static class DebugSettings {
        private Boolean all;

        private Boolean appendLogs;

        private Boolean attachConfiguration;

        private Boolean attachDocuments;

        private Boolean attachLogs;

        private Boolean attachResources;

        private Boolean forceResult;

        /**
         * Returns {all, appendLogs, attachConfiguration, attachDocuments, attachLogs,
         * attachResources, forceResult}, seven boxed Booleans, any of which may be null.
         */
        public Object[] toArguments() {
            return new Object[] { all, appendLogs, attachConfiguration, attachDocuments, attachLogs, attachResources, forceResult };
        }

        @XmlElement(required = false)
        @Expose(name = "all")
        public Boolean getAll() {
            return all;
        }
        public void setAll(Boolean all) {
            this.all = all;
        }

        @XmlElement(required = false)
        @Expose(name = "appendLogs")
        public Boolean getAppendLogs() {
            return appendLogs;
        }
        public void setAppendLogs(Boolean appendLogs) {
            this.appendLogs = appendLogs;
        }

        @XmlElement(required = false)
        @Expose(name = "attachConfiguration")
        public Boolean getAttachConfiguration() {
            return attachConfiguration;
        }
        public void setAttachConfiguration(Boolean attachConfiguration) {
            this.attachConfiguration = attachConfiguration;
        }

        @XmlElement(required = false)
        @Expose(name = "attachDocuments")
        public Boolean getAttachDocuments() {
            return attachDocuments;
        }
        public void setAttachDocuments(Boolean attachDocuments) {
            this.attachDocuments = attachDocuments;
        }

        @XmlElement(required = false)
        @Expose(name = "attachLogs")
        public Boolean getAttachLogs() {
            return attachLogs;
        }
        public void setAttachLogs(Boolean attachLogs) {
            this.attachLogs = attachLogs;
        }

        @XmlElement(required = false)
        @Expose(name = "attachResources")
        public Boolean getAttachResources() {
            return attachResources;
        }
        public void setAttachResources(Boolean attachResources) {
            this.attachResources = attachResources;
        }

        @XmlElement(required = false)
        @Expose(name = "forceResult")
        public Boolean getForceResult() {
            return forceResult;
        }
        public void setForceResult(Boolean forceResult) {
            this.forceResult = forceResult;
        }
    }

    /**
     * Colour conversion settings: a CMYK ICC profile as a Resource, a conversionEnabled flag and a
     * target ColorSpace. Like UrlRewriteSettings, it holds another nested object rather than only
     * scalar values.
     */
    @XmlType(name = "ColorSpaceSettings")
    public static class ColorSpaceSettings {
        private Resource cmykIccProfile;

        private Boolean conversionEnabled;

        private ColorSpace targetColorSpace;

        /**
         * Returns {cmykIccProfile, conversionEnabled, targetColorSpace}; index 0 is the Resource
         * object itself, so a consumer that needs its content, data or uri calls the Resource
         * getters or Resource.toArguments.
         */
        public Object[] toArguments() {
            return new Object[] { cmykIccProfile, conversionEnabled, targetColorSpace };
        }

        /**
         * Default CMYK Icc profile file as Resource object.
         */
        @XmlElement(required = false)
        @Expose(name = "cmykIccProfile")
        public Resource getCmykIccProfile() {
            return cmykIccProfile;
        }
        public void setCmykIccProfile(Resource cmykIccProfile) {
            this.cmykIccProfile = cmykIccProfile;
        }

        /**
         * Optional. Switch for enabling/disabling color conversion.
         */
        @XmlElement(required = false)
        @Expose(name = "conversionEnabled")
        public Boolean getConversionEnabled() {
            return conversionEnabled;
        }
        public void setConversionEnabled(Boolean conversionEnabled) {
            this.conversionEnabled = conversionEnabled;
        }

        /**
         * Optional. Target color space of the document.
         */
        @XmlElement(required = false)
        @Expose(name = "targetColorSpace")
        public ColorSpace getTargetColorSpace() {
            return targetColorSpace;
        }
        public void setTargetColorSpace(ColorSpace targetColorSpace) {
            this.targetColorSpace = targetColorSpace;
        }
    }

    /**
     * Two CSS handling modes of the same enum type, stored independently and each null when
     * omitted.
     */
    @XmlType(name = "CssSettings")
    public static class CssSettings {
        private CssPropertySupport supportQueryMode;

        private CssPropertySupport validationMode;

        /**
         * Returns {supportQueryMode, validationMode}; both share CssPropertySupport, so only
         * position tells them apart.
         */
        public Object[] toArguments() {
            return new Object[] { supportQueryMode, validationMode };
        }

        /**
         * Property support query mode to apply for supports rules in CSS.
         */
        @XmlElement(required = false)
        @Expose(name = "supportQueryMode")
        public CssPropertySupport getSupportQueryMode() {
            return supportQueryMode;
        }
        public void setSupportQueryMode(CssPropertySupport supportQueryMode) {
            this.supportQueryMode = supportQueryMode;
        }

        /**
         * Property validation mode to apply while parsing style sheets.
         */
        @XmlElement(required = false)
        @Expose(name = "validationMode")
        public CssPropertySupport getValidationMode() {
            return validationMode;
        }
        public void setValidationMode(CssPropertySupport validationMode) {
            this.validationMode = validationMode;
        }
    }

    /**
     * Twelve JavaScript options: Boolean switches such as enabled, noLayout, noVirtualTime and
     * timeLapse, Integer limits such as maxQueuedTasks and timeout, and the debug output settings.
     * Units and ranges of the Integers are neither stated nor checked here; zero or negative
     * values bind as given.
     */
    @XmlType(name = "JavaScriptSettings")
    public static class JavaScriptSettings {
        private Integer debugIndentation;

        private JavaScriptDebugMode debugMode;

        private Boolean enabled;

        private Boolean ignoreScriptElements;

        private Integer maxQueuedTasks;

        private Integer maxScriptElements;

        private Integer maxTasksWithoutDomChange;

        private Integer maxVirtualTimeOffset;

        private Boolean noLayout;

        private Boolean noVirtualTime;

        private Boolean timeLapse;

        private Integer timeout;

        /**
         * Returns the twelve fields alphabetically, debugIndentation at index 0, enabled at 2, the
         * four max limits at 4 through 7, noLayout at 8 and timeout at 11. Many neighbours share a
         * type, so a shifted index often still type-checks and fails only at runtime.
         */
        public Object[] toArguments() {
            return new Object[] { debugIndentation, debugMode, enabled, ignoreScriptElements, maxQueuedTasks, maxScriptElements, maxTasksWithoutDomChange, maxVirtualTimeOffset, noLayout, noVirtualTime, timeLapse, timeout };
        }

        /**
         * Number of spaces to use for indenting inner code elements in debug output.
         */
        @XmlElement(required = false)
        @Expose(name = "debugIndentation")
        public Integer getDebugIndentation() {
            return debugIndentation;
        }
        public void setDebugIndentation(Integer debugIndentation) {
            this.debugIndentation = debugIndentation;
        }

        /**
         * Mode of the generated debug information.
         */
        @XmlElement(required = false)
        @Expose(name = "debugMode")
        public JavaScriptDebugMode getDebugMode() {
            return debugMode;
        }
        public void setDebugMode(JavaScriptDebugMode debugMode) {
            this.debugMode = debugMode;
        }

        /**
         * Boolean flag specifying whether JavaScript is enabled.
         */
        @XmlElement(required = false)
        @Expose(name = "enabled")
        public Boolean getEnabled() {
            return enabled;
        }
        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Flag indicating whether script elements should be ignored.
         */
        @XmlElement(required = false)
        @Expose(name = "ignoreScriptElements")
        public Boolean getIgnoreScriptElements() {
            return ignoreScriptElements;
        }
        public void setIgnoreScriptElements(Boolean ignoreScriptElements) {
            this.ignoreScriptElements = ignoreScriptElements;
        }

        /**
         * Maximum number of JavaScript tasks to be queued at the same time.
         */
        @XmlElement(required = false)
        @Expose(name = "maxQueuedTasks")
        public Integer getMaxQueuedTasks() {
            return maxQueuedTasks;
        }
        public void setMaxQueuedTasks(Integer maxQueuedTasks) {
            this.maxQueuedTasks = maxQueuedTasks;
        }

        /**
         * Maximum number of script elements to be processed.
         */
        @XmlElement(required = false)
        @Expose(name = "maxScriptElements")
        public Integer getMaxScriptElements() {
            return maxScriptElements;
        }
        public void setMaxScriptElements(Integer maxScriptElements) {
            this.maxScriptElements = maxScriptElements;
        }

        /**
         * Maximum number of consecutive JavaScript tasks to be scheduled without any
         * effect to the DOM structure.
         */
        @XmlElement(required = false)
        @Expose(name = "maxTasksWithoutDomChange")
        public Integer getMaxTasksWithoutDomChange() {
            return maxTasksWithoutDomChange;
        }
        public void setMaxTasksWithoutDomChange(Integer maxTasksWithoutDomChange) {
            this.maxTasksWithoutDomChange = maxTasksWithoutDomChange;
        }

        /**
         * Maximum virtual time increment per step.
         */
        @XmlElement(required = false)
        @Expose(name = "maxVirtualTimeOffset")
        public Integer getMaxVirtualTimeOffset() {
            return maxVirtualTimeOffset;
        }
        public void setMaxVirtualTimeOffset(Integer maxVirtualTimeOffset) {
            this.maxVirtualTimeOffset = maxVirtualTimeOffset;
        }

        @XmlElement(required = false)
        @Expose(name = "noLayout")
        public Boolean getNoLayout() {
            return noLayout;
        }
        public void setNoLayout(Boolean noLayout) {
            this.noLayout = noLayout;
        }

        /**
         * Boolean flag specifying whether a virtual clock should not be used for synchronized timing of scripting events.
         */
        @XmlElement(required = false)
        @Expose(name = "noVirtualTime")
        public Boolean getNoVirtualTime() {
            return noVirtualTime;
        }
        public void setNoVirtualTime(Boolean noVirtualTime) {
            this.noVirtualTime = noVirtualTime;
        }

        @XmlElement(required = false)
        @Expose(name = "timeLapse")
        public Boolean getTimeLapse() {
            return timeLapse;
        }
        public void setTimeLapse(Boolean timeLapse) {
            this.timeLapse = timeLapse;
        }

        /**
         * Timeout value until execution is considered to be runaway.
         */
        @XmlElement(required = false)
        @Expose(name = "timeout")
        public Integer getTimeout() {
            return timeout;
        }
        public void setTimeout(Integer timeout) {
            this.timeout = timeout;
        }
    }

    /**
     * Pairs one MediaFeature with its value as text, as the element type of mediaFeatureValues.
     * The same feature may occur in several entries; nothing here picks among them.
     */
    @XmlType(name = "MediaFeatureValue")
    public static class MediaFeatureValue {
        private MediaFeature mediaFeature;

        private String value;

        /**
         * Returns {mediaFeature, value}. Example: WIDTH with the text 800px gives {WIDTH,
         * "800px"}.
         */
        public Object[] toArguments() {
            return new Object[] { mediaFeature, value };
        }

        @XmlElement(required = false)
        @Expose(name = "mediaFeature")
        public MediaFeature getMediaFeature() {
            return mediaFeature;
        }
        public void setMediaFeature(MediaFeature mediaFeature) {
            this.mediaFeature = mediaFeature;
        }

        @XmlElement(required = false)
        @Expose(name = "value")
        public String getValue() {
            return value;
        }
        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * One script and the event that triggers it; the script is opaque text to this class and is
     * not parsed here.
     */
    @XmlType(name = "PdfScriptAction")
    public static class PdfScriptAction {
        private String script;

        private PdfScriptTriggerEvent triggerEvent;

        /**
         * Returns {script, triggerEvent}, with the script before its event.
         */
        public Object[] toArguments() {
            return new Object[] { script, triggerEvent };
        }

        @XmlElement(required = false)
        @Expose(name = "script")
        public String getScript() {
            return script;
        }
        public void setScript(String script) {
            this.script = script;
        }

        @XmlElement(required = false)
        @Expose(name = "triggerEvent")
        public PdfScriptTriggerEvent getTriggerEvent() {
            return triggerEvent;
        }
        public void setTriggerEvent(PdfScriptTriggerEvent triggerEvent) {
            this.triggerEvent = triggerEvent;
        }
    }

    /**
     * Layout for placing several pages on one sheet: cols and rows as Integers, a fill direction,
     * and three length Strings for sheetMargin, sheetSize and spacing. Null, zero or negative
     * counts are not rejected here, and the Strings are not parsed.
     */
    @XmlType(name = "PagesPerSheetProperties")
    public static class PagesPerSheetProperties {
        private Integer cols;

        private PagesPerSheetDirection direction;

        private Integer rows;

        private String sheetMargin;

        private String sheetSize;

        private String spacing;

        /**
         * Returns {cols, direction, rows, sheetMargin, sheetSize, spacing}; direction at index 1
         * separates cols from rows, so the two counts are not adjacent.
         */
        public Object[] toArguments() {
            return new Object[] { cols, direction, rows, sheetMargin, sheetSize, spacing };
        }

        @XmlElement(required = false)
        @Expose(name = "cols")
        public Integer getCols() {
            return cols;
        }
        public void setCols(Integer cols) {
            this.cols = cols;
        }

        @XmlElement(required = false)
        @Expose(name = "direction")
        public PagesPerSheetDirection getDirection() {
            return direction;
        }
        public void setDirection(PagesPerSheetDirection direction) {
            this.direction = direction;
        }

        @XmlElement(required = false)
        @Expose(name = "rows")
        public Integer getRows() {
            return rows;
        }
        public void setRows(Integer rows) {
            this.rows = rows;
        }

        /**
         * Margin between sheet border and pages.
         */
        @XmlElement(required = false)
        @Expose(name = "sheetMargin")
        public String getSheetMargin() {
            return sheetMargin;
        }
        public void setSheetMargin(String sheetMargin) {
            this.sheetMargin = sheetMargin;
        }

        /**
         * Optional. Size of the resulting sheet.
         */
        @XmlElement(required = false)
        @Expose(name = "sheetSize")
        public String getSheetSize() {
            return sheetSize;
        }
        public void setSheetSize(String sheetSize) {
            this.sheetSize = sheetSize;
        }

        /**
         * Spacing between pages.
         */
        @XmlElement(required = false)
        @Expose(name = "spacing")
        public String getSpacing() {
            return spacing;
        }
        public void setSpacing(String spacing) {
            this.spacing = spacing;
        }
    }

    /**
     * Width and height for continuous output; either may be null, and neither is range-checked.
     */
    @XmlType(name = "ContinuousOutput")
    public static class ContinuousOutput {
        private Integer height;

        private Integer width;

        /**
         * Returns {height, width}, height first as in OutputFormat.toArguments, though here the
         * two are adjacent.
         */
        public Object[] toArguments() {
            return new Object[] { height, width };
        }

        /**
         * Optional. Height of the continuous output.
         */
        @XmlElement(required = false)
        @Expose(name = "height")
        public Integer getHeight() {
            return height;
        }
        public void setHeight(Integer height) {
            this.height = height;
        }

        /**
         * Optional. Width of the continuous output.
         */
        @XmlElement(required = false)
        @Expose(name = "width")
        public Integer getWidth() {
            return width;
        }
        public void setWidth(Integer width) {
            this.width = width;
        }
    }
}
