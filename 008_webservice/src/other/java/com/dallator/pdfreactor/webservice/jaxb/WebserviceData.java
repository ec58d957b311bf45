/*
 * Defines the XML- and JSON-bindable data model of a configuration request. Enums hold closed
 * option values, small bean classes group related settings, and WebserviceConfiguration is the
 * root object that aggregates them. The types hold data only. They carry JAXB annotations for XML
 * binding, Jackson inclusion rules for JSON output, and the project's @Expose marks on public
 * properties. A binder builds a WebserviceConfiguration and its nested beans through default
 * constructors and setters, and reads them back through getters. Each nested bean also offers
 * toArguments, which flattens its fields into a positional Object array in a fixed order.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.dallator.pdfreactor.api.Expose;

import java.io.File;
import java.net.URLStreamHandler;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Acts only as a container: it declares no fields or methods, and every nested type is static.
 * Each enum and bean can therefore be created or bound on its own, without an instance of
 * WebserviceData. Nested types refer to one another by simple name; for example,
 * WebserviceConfiguration uses Attachment and Cleanup directly.
 */
public class WebserviceData {

    @Expose()
    @XmlEnum
    @XmlType(name = "Cleanup")
    public enum Cleanup {
        CYBERNEKO,
        JTIDY,
        NONE,
        TAGSOUP
    }

    /**
     * Value type of WebserviceConfiguration.conformance, so a configuration carries one constant
     * or null. The wire form is the constant name, so underscore-joined names such as
     * PDFA1A_PDFUA1 travel as single tokens and must be sent exactly as spelled.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "Conformance")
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
     * Shared by two properties of WebserviceConfiguration, documentType and
     * postTransformationDocumentType, so adding or removing a constant affects both at once. The
     * two fields are set independently, and nothing in this class ties one value to the other.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "Doctype")
    public enum Doctype {
        AUTODETECT,
        HTML5,
        XHTML,
        XML
    }

    /**
     * Type of WebserviceConfiguration.defaultColorSpace. An absent element leaves that field null
     * rather than picking either constant.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "ColorSpace")
    public enum ColorSpace {
        CMYK,
        RGB
    }

    /**
     * Type of WebserviceConfiguration.encryption. The TYPE_ prefix is part of the wire value, so a
     * client sends TYPE_128, not 128.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "Encryption")
    public enum Encryption {
        NONE,
        TYPE_128,
        TYPE_40
    }

    /**
     * Used by both ContentObserver.exceedingContentAgainst and
     * LogExceedingContent.logExceedingContentAgainst, so one set of constants serves both groups
     * of settings. NONE is an ordinary constant and differs from the field being null when the
     * element is absent.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "ExceedingContentAgainst")
    public enum ExceedingContentAgainst {
        NONE,
        PAGE_BORDERS,
        PAGE_CONTENT,
        PARENT
    }

    /**
     * Paired with ExceedingContentAgainst in the same two beans, ContentObserver and
     * LogExceedingContent. The two enums sit in separate fields, and no code here checks that a
     * chosen pair fits together.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "ExceedingContentAnalyze")
    public enum ExceedingContentAnalyze {
        CONTENT,
        CONTENT_AND_BOXES,
        CONTENT_AND_STATIC_BOXES,
        NONE
    }

    /**
     * Type of WebserviceConfiguration.httpsMode.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "HttpsMode")
    public enum HttpsMode {
        LENIENT,
        /**
         * The comma after the last constant is legal Java and adds no constant; the enum still has
         * exactly two values.
         */
        STRICT,
    }

    /**
     * Type of WebserviceConfiguration.javaScriptMode. Four of its five constants share the ENABLED
     * prefix, but binding matches whole names only. ENABLED selects that one constant and none of
     * the longer ones.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "JavaScriptMode")
    public enum JavaScriptMode {
        DISABLED,
        ENABLED,
        ENABLED_NO_LAYOUT,
        ENABLED_REAL_TIME,
        ENABLED_TIME_LAPSE
    }

    /**
     * Type of SignPDF.keystoreType, held beside the keystore URL, password and key alias in that
     * bean.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "KeystoreType")
    public enum KeystoreType {
        JKS,
        PKCS12
    }

    /**
     * Type of WebserviceConfiguration.logLevel. The constants are listed alphabetically, not by
     * severity. Because the bindings use names, this order does not affect the XML or JSON form,
     * but any code that compared ordinals would see the alphabetical order.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "LogLevel")
    public enum LogLevel {
        DEBUG,
        FATAL,
        INFO,
        NONE,
        PERFORMANCE,
        WARN
    }

    /**
     * Key type of MediaFeatureValue.mediaFeature. The matching value travels as a free-form string
     * in the same bean, and nothing here parses it or checks it against the chosen feature.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "MediaFeature")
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
     * Type of WebserviceConfiguration.mergeMode. It holds one value per configuration, stored
     * beside the several merge-source properties.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "MergeMode")
    public enum MergeMode {
        APPEND,
        ARRANGE,
        OVERLAY,
        OVERLAY_BELOW,
        PREPEND
    }

    /**
     * Bound like the other enums: each constant is written and read by its exact name, including
     * the underscore and digit in names such as JAPAN_NEWSPAPER and SWOP_3.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "OutputIntentDefaultProfile")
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
     * Type of OutputFormat.type, which also carries width, height and multiImage. Several
     * constants share a stem, such as the PNG variants and the TIFF group, and each full name is a
     * separate value.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "OutputType")
    public enum OutputType {
        BMP,
        GIF,
        JPEG,
        PDF,
        PNG,
        PNG_AI,
        PNG_TRANSPARENT,
        PNG_TRANSPARENT_AI,
        TIFF_CCITT_1D,
        TIFF_CCITT_GROUP_3,
        TIFF_CCITT_GROUP_4,
        TIFF_LZW,
        TIFF_PACKBITS,
        TIFF_UNCOMPRESSED
    }

    /**
     * Type of WebserviceConfiguration.overlayRepeat, held next to mergeMode among the
     * merge-related properties.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "OverlayRepeat")
    public enum OverlayRepeat {
        ALL_PAGES,
        LAST_PAGE,
        NONE,
        TRIM
    }

    /**
     * Type of PagesPerSheetProperties.direction. The eight constants are every pairing of LEFT or
     * RIGHT with UP or DOWN, each in both orders, so RIGHT_DOWN and DOWN_RIGHT are distinct
     * values.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "PagesPerSheetDirection")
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
     * Bound like the other enums. Constant order is alphabetical and does not affect the
     * name-based XML or JSON form.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "PageOrder")
    public enum PageOrder {
        BOOKLET,
        BOOKLET_RTL,
        EVEN,
        ODD,
        REVERSE
    }

    /**
     * Type of PdfScriptAction.triggerEvent. A configuration holds an array of PdfScriptAction, so
     * several scripts can be listed, and nothing here stops two entries from naming the same
     * event.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "PdfScriptTriggerEvent")
    public enum PdfScriptTriggerEvent {
        AFTER_PRINT,
        AFTER_SAVE,
        BEFORE_PRINT,
        BEFORE_SAVE,
        CLOSE,
        OPEN
    }

    /**
     * Has a single constant, but WebserviceConfiguration.processingPreferences is an array of it.
     * The property can therefore be null, empty, or list the constant one or more times, and
     * duplicates are kept as received.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "ProcessingPreferences")
    public enum ProcessingPreferences {
        SAVE_MEMORY_IMAGES
    }

    /**
     * Bound like the other enums. UNKNOWN is an ordinary named constant, and nothing in this enum
     * maps unrecognised input to it.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "ResourceType")
    public enum ResourceType {
        FONT,
        IFRAME,
        IMAGE,
        OBJECT,
        RUNNING_DOCUMENT,
        SCRIPT,
        STYLESHEET,
        UNKNOWN
    }

    /**
     * Type of SignPDF.signingMode, stored together with the keystore fields of that bean.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "SigningMode")
    public enum SigningMode {
        SELF_SIGNED,
        VERISIGN_SIGNED,
        WINCER_SIGNED
    }

    /**
     * Element type of the WebserviceConfiguration.viewerPreferences array, so one configuration
     * can combine several constants. The names fall into groups by prefix, such as DIRECTION_,
     * DUPLEX_, PAGE_LAYOUT_, PAGE_MODE_, NON_FULLSCREEN_PAGE_MODE_, PICKTRAYBYPDFSIZE_ and
     * PRINTSCALING_. No combination is checked here, so an array may hold both DIRECTION_L2R and
     * DIRECTION_R2L.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "ViewerPreferences")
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
        /**
         * A yes/no choice is carried as two constants. Leaving both out of the array is a third
         * state, distinct from either constant.
         */
        PICKTRAYBYPDFSIZE_FALSE,
        PICKTRAYBYPDFSIZE_TRUE,
        PRINTSCALING_APPDEFAULT,
        PRINTSCALING_NONE
    }

    /**
     * Type of Xmp.priority, held beside the XMP content or its uri.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "XmpPriority")
    public enum XmpPriority {
        HIGH,
        LOW,
        NONE
    }

    /**
     * Element type of WebserviceConfiguration.errorPolicies. The array form lets a configuration
     * list both constants, either one, or none.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "ErrorPolicy")
    public enum ErrorPolicy {
        LICENSE,
        MISSING_RESOURCE
    }

    /**
     * Type of Callback.type. Callbacks travel as an array, so a configuration can register one
     * entry per constant, or several entries with the same constant.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "CallbackType")
    public enum CallbackType {
        FINISH,
        PROGRESS,
        START
    }

    /**
     * Type of Callback.contentType. NONE is an ordinary constant and differs from leaving
     * contentType null.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "ContentType")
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
     * Shared by both CssSettings fields, supportQueryMode and validationMode, which are set
     * independently.
     */
    @Expose()
    @XmlEnum
    @XmlType(name = "CssPropertySupport")
    public enum CssPropertySupport {
        ALL,
        HTML,
        HTML_THIRD_PARTY,
        HTML_THIRD_PARTY_LENIENT
    }

    @XmlType(name = "Attachment")
    public static class Attachment {

        /**
         * Fields are declared in a different order from the one toArguments uses. A positional
         * reader of that array relies on the array order, not this declaration order.
         */
        private String name;
        private String description;
        private String url;
        private byte[] data;

        @Expose(name = "data")
        @XmlElement(required = false)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public byte[] getData() {
            // Returns the stored array itself, not a copy. Changes made through the returned
            // reference show in this bean and in any toArguments result that holds the same array.
            return data;
        }

        /**
         * Stores the caller's array as is, so later changes the caller makes to that array show
         * through this bean.
         */
        public void setData(byte[] data) {
            this.data = data;
        }

        @Expose(name = "description")
        @XmlElement(required = false)
        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Expose(name = "name")
        @XmlElement(required = false)
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Expose(name = "url")
        @XmlElement(required = false)
        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Builds the array as data, description, name, url. Example: with name "a.txt", data of 3
         * bytes and the rest unset, the result is {byte[3], null, "a.txt", null}. The name sits at
         * index 2 although it is the first field declared. The array always has four entries, with
         * null for unset ones.
         */
        public Object[] toArguments() {
            return new Object[]{
                    data, description, name, url
            };
        }
    }

    /**
     * Bean for WebserviceConfiguration.bookletMode. sheetMargin and sheetSize are free-form
     * strings stored unparsed; no unit or format is enforced here.
     */
    @XmlType(name = "BookletMode")
    public static class BookletMode {

        /**
         * Boolean wrapper rather than boolean, so an absent element leaves null, which a reader
         * can tell apart from an explicit false.
         */
        private Boolean rtl;
        private String sheetMargin;
        private String sheetSize;

        @Expose(name = "rtl")
        @XmlElement(required = false)
        public Boolean getRtl() {
            return rtl;
        }

        public void setRtl(Boolean rtl) {
            this.rtl = rtl;
        }

        @Expose(name = "sheetMargin")
        @XmlElement(required = false)
        public String getSheetMargin() {
            return sheetMargin;
        }

        public void setSheetMargin(String sheetMargin) {
            this.sheetMargin = sheetMargin;
        }

        @Expose(name = "sheetSize")
        @XmlElement(required = false)
        public String getSheetSize() {
            return sheetSize;
        }

        public void setSheetSize(String sheetSize) {
            this.sheetSize = sheetSize;
        }

        /**
         * Returns {rtl, sheetMargin, sheetSize}, always three entries. For example, rtl=true with
         * nothing else set gives {true, null, null}.
         */
        public Object[] toArguments() {
            return new Object[]{
                    rtl, sheetMargin, sheetSize
            };
        }
    }

    /**
     * Bean for one entry of the WebserviceConfiguration.callbacks array. Each entry pairs a
     * CallbackType with a target url, plus that entry's content type, interval and timeout.
     * Several entries can share a type.
     */
    @XmlType(name = "Callback")
    public static class Callback {

        private ContentType contentType;
        /**
         * Integer wrappers keep interval and timeout null when not given, so zero is an explicit
         * value rather than a default. No unit or range is checked here.
         */
        private Integer interval;
        private Integer timeout;
        private CallbackType type;
        private String url;

        @Expose(name = "contentType")
        @XmlElement(required = false)
        public ContentType getContentType() {
            return contentType;
        }

        public void setContentType(ContentType contentType) {
            this.contentType = contentType;
        }

        @Expose(name = "interval")
        @XmlElement(required = false)
        public Integer getInterval() {
            return interval;
        }

        public void setInterval(Integer interval) {
            this.interval = interval;
        }

        @Expose(name = "timeout")
        @XmlElement(required = false)
        public Integer getTimeout() {
            return timeout;
        }

        public void setTimeout(Integer timeout) {
            this.timeout = timeout;
        }

        @Expose(name = "type")
        @XmlElement(required = false)
        public CallbackType getType() {
            return type;
        }

        public void setType(CallbackType type) {
            this.type = type;
        }

        @Expose(name = "url")
        @XmlElement(required = false)
        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Order is contentType, interval, timeout, type, url, which is the alphabetical order of
         * the property names and here also the declaration order. Example: type START with a url
         * and nothing else set gives {null, null, null, START, url}.
         */
        public Object[] toArguments() {
            return new Object[]{
                    contentType,
                    interval,
                    timeout,
                    type,
                    url
            };
        }

    }

    /**
     * Bean for WebserviceConfiguration.contentObserver. It groups two Boolean switches with an
     * ExceedingContentAgainst and ExceedingContentAnalyze pair. LogExceedingContent carries the
     * same enum pair under different property names.
     */
    @XmlType(name = "ContentObserver")
    public static class ContentObserver {

        private Boolean connections;
        private ExceedingContentAgainst exceedingContentAgainst;
        private ExceedingContentAnalyze exceedingContentAnalyze;
        private Boolean missingResources;

        @Expose(name = "connections")
        @XmlElement(required = false)
        public Boolean getConnections() {
            return connections;
        }

        public void setConnections(Boolean connections) {
            this.connections = connections;
        }

        @Expose(name = "exceedingContentAgainst")
        @XmlElement(required = false)
        public ExceedingContentAgainst getExceedingContentAgainst() {
            return exceedingContentAgainst;
        }

        public void setExceedingContentAgainst(ExceedingContentAgainst exceedingContentAgainst) {
            this.exceedingContentAgainst = exceedingContentAgainst;
        }

        @Expose(name = "exceedingContentAnalyze")
        @XmlElement(required = false)
        public ExceedingContentAnalyze getExceedingContentAnalyze() {
            return exceedingContentAnalyze;
        }

        public void setExceedingContentAnalyze(ExceedingContentAnalyze exceedingContentAnalyze) {
            this.exceedingContentAnalyze = exceedingContentAnalyze;
        }

        @Expose(name = "missingResources")
        @XmlElement(required = false)
        public Boolean getMissingResources() {
            return missingResources;
        }

        public void setMissingResources(Boolean missingResources) {
            this.missingResources = missingResources;
        }

        /**
         * Returns four entries in declaration order: connections, exceedingContentAgainst,
         * exceedingContentAnalyze, missingResources. With only missingResources=true set, the
         * result is {null, null, null, true}.
         */
        public Object[] toArguments() {
            return new Object[]{connections, exceedingContentAgainst, exceedingContentAnalyze, missingResources};
        }
    }

    /**
     * Bean for WebserviceConfiguration.continuousOutput, holding two optional Integer dimensions.
     * No unit or lower bound is checked, so zero or negative values are stored as given.
     */
    @XmlType(name = "ContinuousOutput")
    public static class ContinuousOutput {
        private Integer height;
        private Integer width;

        @Expose(name = "height")
        @XmlElement(required = false)
        public Integer getHeight() {
            return height;
        }

        public void setHeight(Integer height) {
            this.height = height;
        }

        @Expose(name = "width")
        @XmlElement(required = false)
        public Integer getWidth() {
            return width;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }

        /**
         * Puts height before width, matching OutputFormat.toArguments. For height 800 and width
         * unset, the result is {800, null}.
         */
        public Object[] toArguments() {
            return new Object[]{
                    height, width
            };
        }
    }

    /**
     * Bean for WebserviceConfiguration.cssSettings. Both fields use CssPropertySupport, and either
     * may be left null on its own.
     */
    @XmlType(name = "CssSettings")
    public static class CssSettings {
        private CssPropertySupport supportQueryMode;
        private CssPropertySupport validationMode;

        @Expose(name = "supportQueryMode")
        @XmlElement(required = false)
        public CssPropertySupport getSupportQueryMode() {
            return supportQueryMode;
        }

        public void setSupportQueryMode(CssPropertySupport supportQueryMode) {
            this.supportQueryMode = supportQueryMode;
        }

        @Expose(name = "validationMode")
        @XmlElement(required = false)
        public CssPropertySupport getValidationMode() {
            return validationMode;
        }

        public void setValidationMode(CssPropertySupport validationMode) {
            this.validationMode = validationMode;
        }

        /**
         * Returns {supportQueryMode, validationMode}; for example, {HTML, null} when only the
         * first is set.
         */
        public Object[] toArguments() {
            return new Object[]{
                    supportQueryMode, validationMode
            };
        }

    }

    /**
     * General string pair reused by several WebserviceConfiguration properties:
     * authenticationCredentials holds a single pair, while cookies, rawCookies, requestHeaders and
     * customDocumentProperties hold arrays. Nothing here checks for null, empty or repeated keys,
     * so arrays keep duplicate keys in the order they arrive.
     */
    @XmlType(name = "KeyValuePair")
    public static class KeyValuePair {

        private String key;
        private String value;

        @Expose(name = "key")
        @XmlElement(required = false)
        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        @Expose(name = "value")
        @XmlElement(required = false)
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Always two entries, key then value; an unset pair gives {null, null}.
         */
        public Object[] toArguments() {
            return new Object[]{
                    key, value
            };
        }
    }

    /**
     * Bean for WebserviceConfiguration.logExceedingContent. Its property names carry a log prefix,
     * so its element names differ from the matching pair in ContentObserver even though the enum
     * types are the same.
     */
    @XmlType(name = "LogExceedingContent")
    public static class LogExceedingContent {
        private ExceedingContentAgainst logExceedingContentAgainst;
        private ExceedingContentAnalyze logExceedingContentAnalyze;

        @Expose(name = "logExceedingContentAgainst")
        @XmlElement(required = false)
        public ExceedingContentAgainst getLogExceedingContentAgainst() {
            return logExceedingContentAgainst;
        }

        public void setLogExceedingContentAgainst(ExceedingContentAgainst logExceedingContentAgainst) {
            this.logExceedingContentAgainst = logExceedingContentAgainst;
        }

        @Expose(name = "logExceedingContentAnalyze")
        @XmlElement(required = false)
        public ExceedingContentAnalyze getLogExceedingContentAnalyze() {
            return logExceedingContentAnalyze;
        }

        public void setLogExceedingContentAnalyze(ExceedingContentAnalyze logExceedingContentAnalyze) {
            this.logExceedingContentAnalyze = logExceedingContentAnalyze;
        }

        /**
         * Returns {logExceedingContentAgainst, logExceedingContentAnalyze} in that order.
         */
        public Object[] toArguments() {
            return new Object[]{
                    logExceedingContentAgainst, logExceedingContentAnalyze
            };
        }
    }

    /**
     * Pairs a protocol string with a java.net.URLStreamHandler instance. Unlike the other beans,
     * one of its values is a JDK object rather than plain text, numbers or enum constants.
     */
    @XmlType(name = "CustomUrlStreamHandler")
    public static class CustomUrlStreamHandler {

        /**
         * Held by reference; the getter and toArguments both hand out this same handler object.
         */
        private URLStreamHandler handler;
        private String protocol;

        @Expose(name = "handler")
        @XmlElement(required = false)
        public URLStreamHandler getHandler() {
            return handler;
        }

        public void setHandler(URLStreamHandler handler) {
            this.handler = handler;
        }

        @Expose(name = "protocol")
        @XmlElement(required = false)
        public String getProtocol() {
            return protocol;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        /**
         * Returns {handler, protocol}, with the handler first.
         */
        public Object[] toArguments() {
            return new Object[]{
                    handler, protocol
            };
        }
    }

    /**
     * Bean for one entry of WebserviceConfiguration.mediaFeatureValues. It pairs a MediaFeature
     * with its value as text, for example WIDTH with "800px", and stores the string as given.
     */
    @XmlType(name = "MediaFeatureValue")
    public static class MediaFeatureValue {
        private MediaFeature mediaFeature;
        private String value;

        @Expose(name = "mediaFeature")
        @XmlElement(required = false)
        public MediaFeature getMediaFeature() {
            return mediaFeature;
        }

        public void setMediaFeature(MediaFeature mediaFeature) {
            this.mediaFeature = mediaFeature;
        }

        @Expose(name = "value")
        @XmlElement(required = false)
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Returns {mediaFeature, value}; for the example above, {WIDTH, "800px"}.
         */
        public Object[] toArguments() {
            return new Object[]{
                    mediaFeature, value
            };
        }
    }

    /**
     * Bean for WebserviceConfiguration.outputFormat, combining an OutputType with optional width,
     * height and multiImage. No rule here links the dimensions to the chosen type.
     */
    @XmlType(name = "OutputFormat")
    public static class OutputFormat {

        private Integer height;
        private Boolean multiImage;
        private OutputType type;
        private Integer width;

        @Expose(name = "height")
        @XmlElement(required = false)
        public Integer getHeight() {
            return height;
        }

        public void setHeight(Integer height) {
            this.height = height;
        }

        @Expose(name = "multiImage")
        @XmlElement(required = false)
        public Boolean getMultiImage() {
            return multiImage;
        }

        public void setMultiImage(Boolean multiImage) {
            this.multiImage = multiImage;
        }

        @Expose(name = "type")
        @XmlElement(required = false)
        public OutputType getType() {
            return type;
        }

        public void setType(OutputType type) {
            this.type = type;
        }

        @Expose(name = "width")
        @XmlElement(required = false)
        public Integer getWidth() {
            return width;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }

        /**
         * Returns {height, multiImage, type, width}, the alphabetical order of the property names.
         * With only type PNG and width 1024 set, the result is {null, null, PNG, 1024}.
         */
        public Object[] toArguments() {
            return new Object[]{
                    height, multiImage, type, width
            };
        }
    }

    /**
     * Bean for WebserviceConfiguration.outputIntent. The profile can be given as bytes in data or
     * located by url, with identifier as free text; none of the three is required here.
     */
    @XmlType(name = "OutputIntent")
    public static class OutputIntent {
        private byte[] data;
        private String identifier;
        private String url;

        /**
         * Same NON_EMPTY rule as Attachment.getData: Jackson leaves a null or zero-length array
         * out of its output.
         */
        @Expose(name = "data")
        @XmlElement(required = false)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        @Expose(name = "identifier")
        @XmlElement(required = false)
        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        @Expose(name = "url")
        @XmlElement(required = false)
        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Returns {data, identifier, url}. The data entry is the stored array reference, not a
         * copy.
         */
        public Object[] toArguments() {
            return new Object[]{
                    data, identifier, url
            };
        }
    }

    /**
     * Bean for WebserviceConfiguration.pagesPerSheetProperties. cols and rows are optional
     * Integers with no range check, and sheetMargin, sheetSize and spacing are unparsed strings.
     */
    @XmlType(name = "PagesPerSheetProperties")
    public static class PagesPerSheetProperties {
        private Integer cols;

        private PagesPerSheetDirection direction;

        private Integer rows;

        private String sheetMargin;

        private String sheetSize;

        private String spacing;

        @Expose(name = "cols")
        @XmlElement(required = false)
        public Integer getCols() {
            return cols;
        }

        public void setCols(Integer cols) {
            this.cols = cols;
        }

        @Expose(name = "direction")
        @XmlElement(required = false)
        public PagesPerSheetDirection getDirection() {
            return direction;
        }

        public void setDirection(PagesPerSheetDirection direction) {
            this.direction = direction;
        }

        @Expose(name = "rows")
        @XmlElement(required = false)
        public Integer getRows() {
            return rows;
        }

        public void setRows(Integer rows) {
            this.rows = rows;
        }

        @Expose(name = "sheetMargin")
        @XmlElement(required = false)
        public String getSheetMargin() {
            return sheetMargin;
        }

        public void setSheetMargin(String sheetMargin) {
            this.sheetMargin = sheetMargin;
        }

        @Expose(name = "sheetSize")
        @XmlElement(required = false)
        public String getSheetSize() {
            return sheetSize;
        }

        public void setSheetSize(String sheetSize) {
            this.sheetSize = sheetSize;
        }

        @Expose(name = "spacing")
        @XmlElement(required = false)
        public String getSpacing() {
            return spacing;
        }

        public void setSpacing(String spacing) {
            this.spacing = spacing;
        }

        /**
         * Returns six entries in alphabetical order of the property names, which places direction
         * between the two Integers. Example: cols=2, rows=3, direction RIGHT_DOWN and the rest
         * unset gives {2, RIGHT_DOWN, 3, null, null, null}, so cols is at index 0 and rows at
         * index 2.
         */
        public Object[] toArguments() {
            return new Object[]{
                    cols,
                    direction,
                    rows,
                    sheetMargin,
                    sheetSize,
                    spacing
            };
        }
    }

    /**
     * Bean for one entry of the WebserviceConfiguration.pdfScriptAction array. It pairs script
     * text with its PdfScriptTriggerEvent and stores the script as an unparsed string.
     */
    @XmlType(name = "PdfScriptAction")
    public static class PdfScriptAction {
        private String script;
        private PdfScriptTriggerEvent triggerEvent;

        @Expose(name = "script")
        @XmlElement(required = false)
        public String getScript() {
            return script;
        }

        public void setScript(String script) {
            this.script = script;
        }

        @Expose(name = "triggerEvent")
        @XmlElement(required = false)
        public PdfScriptTriggerEvent getTriggerEvent() {
            return triggerEvent;
        }

        public void setTriggerEvent(PdfScriptTriggerEvent triggerEvent) {
            this.triggerEvent = triggerEvent;
        }

        /**
         * Returns {script, triggerEvent}.
         */
        public Object[] toArguments() {
            return new Object[]{
                    script, triggerEvent
            };
        }

    }

    /**
     * General resource bean reused for integrationStyleSheets, mergeDocuments, userScripts,
     * userStyleSheets and xsltStyleSheets. A resource can carry inline text in content, raw bytes
     * in data, or a uri. None is required, and this class does not choose between them when
     * several are set.
     */
    @XmlType(name = "Resource")
    public static class Resource {
        /**
         * Present on every Resource, whichever array holds it; null when the element is absent.
         */
        private Boolean beforeDocumentScripts;
        private String content;
        private byte[] data;
        private String uri;

        @Expose(name = "beforeDocumentScripts")
        @XmlElement(required = false)
        public Boolean getBeforeDocumentScripts() {
            return beforeDocumentScripts;
        }

        public void setBeforeDocumentScripts(Boolean beforeDocumentScripts) {
            this.beforeDocumentScripts = beforeDocumentScripts;
        }

        @Expose(name = "content")
        @XmlElement(required = false)
        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * NON_EMPTY drops a null or zero-length data array from Jackson output, so text- or
         * uri-based resources serialize without a data key.
         */
        @Expose(name = "data")
        @XmlElement(required = false)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        @Expose(name = "uri")
        @XmlElement(required = false)
        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        /**
         * Returns four entries, {beforeDocumentScripts, content, data, uri}, with the byte array
         * passed by reference.
         */
        public Object[] toArguments() {
            return new Object[]{
                    beforeDocumentScripts, content, data, uri
            };
        }
    }

    /**
     * Same shape as Resource without the data bytes, so it carries only inline content or a uri
     * plus the beforeDocumentScripts flag.
     */
    @XmlType(name = "ScriptResource")
    public static class ScriptResource {
        private Boolean beforeDocumentScripts;
        private String content;
        private String uri;

        @Expose(name = "beforeDocumentScripts")
        @XmlElement(required = false)
        public Boolean getBeforeDocumentScripts() {
            return beforeDocumentScripts;
        }

        public void setBeforeDocumentScripts(Boolean beforeDocumentScripts) {
            this.beforeDocumentScripts = beforeDocumentScripts;
        }

        @Expose(name = "content")
        @XmlElement(required = false)
        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @Expose(name = "uri")
        @XmlElement(required = false)
        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        /**
         * Returns three entries, {beforeDocumentScripts, content, uri}. Compared with
         * Resource.toArguments, uri moves from index 3 to index 2 because there is no data entry.
         */
        public Object[] toArguments() {
            return new Object[]{
                    beforeDocumentScripts, content, uri
            };
        }
    }

    /**
     * Bean for WebserviceConfiguration.signPDF. It groups a keystore's URL, type and password with
     * a key alias and a SigningMode. All five fields are independent optional values, and no
     * combination is checked here.
     */
    @XmlType(name = "SignPDF")
    public static class SignPDF {
        private String keyAlias;
        private String keystorePassword;
        private KeystoreType keystoreType;
        private String keystoreURL;
        private SigningMode signingMode;

        @Expose(name = "keyAlias")
        @XmlElement(required = false)
        public String getKeyAlias() {
            return keyAlias;
        }

        public void setKeyAlias(String keyAlias) {
            this.keyAlias = keyAlias;
        }

        @Expose(name = "keystorePassword")
        @XmlElement(required = false)
        public String getKeystorePassword() {
            return keystorePassword;
        }

        public void setKeystorePassword(String keystorePassword) {
            this.keystorePassword = keystorePassword;
        }

        @Expose(name = "keystoreType")
        @XmlElement(required = false)
        public KeystoreType getKeystoreType() {
            return keystoreType;
        }

        public void setKeystoreType(KeystoreType keystoreType) {
            this.keystoreType = keystoreType;
        }

        @Expose(name = "keystoreURL")
        @XmlElement(required = false)
        public String getKeystoreURL() {
            return keystoreURL;
        }

        public void setKeystoreURL(String keystoreURL) {
            this.keystoreURL = keystoreURL;
        }

        @Expose(name = "signingMode")
        @XmlElement(required = false)
        public SigningMode getSigningMode() {
            return signingMode;
        }

        public void setSigningMode(SigningMode signingMode) {
            this.signingMode = signingMode;
        }

        /**
         * Returns {keyAlias, keystorePassword, keystoreType, keystoreURL, signingMode}, which is
         * alphabetical by property name and also the declaration order.
         */
        public Object[] toArguments() {
            return new Object[]{
                    keyAlias, keystorePassword, keystoreType, keystoreURL, signingMode
            };
        }
    }

    /**
     * Bean for WebserviceConfiguration.xmp. The metadata can come as inline content or by uri,
     * with an XmpPriority alongside.
     */
    @XmlType(name = "Xmp")
    public static class Xmp {
        private String content;
        private XmpPriority priority;
        private String uri;

        @Expose(name = "content")
        @XmlElement(required = false)
        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @Expose(name = "priority")
        @XmlElement(required = false)
        public XmpPriority getPriority() {
            return priority;
        }

        public void setPriority(XmpPriority priority) {
            this.priority = priority;
        }

        @Expose(name = "uri")
        @XmlElement(required = false)
        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        /**
         * Returns {content, priority, uri}.
         */
        public Object[] toArguments() {
            return new Object[]{
                    content, priority, uri
            };
        }
    }

    /**
     * Describes one font entry, and serves as the element type of both
     * WebserviceConfiguration.fonts and fontAliases. bold and italic are Boolean wrappers that
     * stay null when not given.
     */
    @XmlType(name = "Font")
    public static class Font {
        private Boolean bold;
        private String family;
        private Boolean italic;
        private String source;

        @Expose(name = "bold")
        @XmlElement(required = false)
        public Boolean getBold() {
            return bold;
        }

        public void setBold(Boolean bold) {
            this.bold = bold;
        }

        @Expose(name = "family")
        @XmlElement(required = false)
        public String getFamily() {
            return family;
        }

        public void setFamily(String family) {
            this.family = family;
        }

        @Expose(name = "italic")
        @XmlElement(required = false)
        public Boolean getItalic() {
            return italic;
        }

        public void setItalic(Boolean italic) {
            this.italic = italic;
        }

        @Expose(name = "source")
        @XmlElement(required = false)
        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        /**
         * Returns {bold, family, italic, source}. For example, a font with family and source set
         * and bold=false gives {false, family, null, source}.
         */
        public Object[] toArguments() {
            return new Object[]{
                    bold, family, italic, source
            };
        }
    }

    @XmlRootElement(name = WebserviceConfiguration.ELEMENT_NAME)
    @XmlType(name = WebserviceConfiguration.CLASS_NAME)
    @XmlAccessorType(XmlAccessType.PROPERTY)
    public static class WebserviceConfiguration {

        public static final String CLASS_NAME = "Configuration";
        public static final String ELEMENT_NAME = "configuration";
        private Boolean addAttachments;
        private Boolean addBookmarks;
        private Boolean addComments;
        private Boolean addLinks;
        private Boolean addOverprint;
        private Boolean addPreviewImages;
        private Boolean addTags;
        private Boolean allowAnnotations;
        private Boolean allowAssembly;
        private Boolean allowCopy;
        private Boolean allowDegradedPrinting;
        private Boolean allowFillIn;
        private Boolean allowModifyContents;
        private Boolean allowPrinting;
        private Boolean allowScreenReaders;
        private Boolean appendLog;
        private File assetLocation;
        /**
         * Array properties like this one are null when absent, and otherwise keep their entries in
         * the order received.
         */
        private Attachment[] attachments;
        /**
         * A single KeyValuePair rather than an array, so only one credentials pair fits.
         */
        private KeyValuePair authenticationCredentials;
        private String author;
        private String baseURL;
        private BookletMode bookletMode;
        private Callback[] callbacks;
        private Cleanup cleanupTool;
        private String clientName;
        private Integer clientVersion;
        private Conformance conformance;
        private ContentObserver contentObserver;
        private ContinuousOutput continuousOutput;
        private String conversionName;
        private KeyValuePair[] cookies;
        private String creator;
        private CssSettings cssSettings;
        private KeyValuePair[] customDocumentProperties;
        private ColorSpace defaultColorSpace;
        private Boolean disableFontEmbedding;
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
        private Resource[] integrationStyleSheets;
        private JavaScriptMode javaScriptMode;
        private Boolean keepDocument;
        private String keywords;
        private String licenseKey;
        private LogExceedingContent logExceedingContent;
        private LogLevel logLevel;
        private MediaFeatureValue[] mediaFeatureValues;
        private String[] mediaTypes;
        /**
         * The merge source can be given in several forms: one byte array, several byte arrays,
         * Resource entries, one URL or several URLs. Each is a separate field, and nothing here
         * makes them exclusive, so more than one can be set at once.
         */
        private byte[] mergeByteArray;
        private byte[][] mergeByteArrays;
        private Resource[] mergeDocuments;
        private MergeMode mergeMode;
        private String mergeURL;
        private String[] mergeURLs;
        private OutputFormat outputFormat;
        private OutputIntent outputIntent;
        private OverlayRepeat overlayRepeat;
        private String ownerPassword;
        /**
         * Held as a String, so the binders store any text here unchanged; this class does not
         * check it against the PageOrder constants.
         */
        private String pageOrder;
        private PagesPerSheetProperties pagesPerSheetProperties;
        private PdfScriptAction[] pdfScriptAction;
        /**
         * Integer with no range check; pixelsPerInchShrinkToFit is a separate Boolean set
         * independently.
         */
        private Integer pixelsPerInch;
        private Boolean pixelsPerInchShrinkToFit;
        private Doctype postTransformationDocumentType;
        private Boolean printDialogPrompt;
        private ProcessingPreferences[] processingPreferences;
        /**
         * Declared with C-style array syntax, which gives the same KeyValuePair[] type as the
         * bracket-after-type form used elsewhere; requestHeaders below does the same.
         */
        private KeyValuePair rawCookies[];
        private String readError;
        private KeyValuePair requestHeaders[];
        private Integer resourceRequestTimeout;
        private SignPDF signPDF;
        private String subject;
        private Boolean throwLicenseExceptions;
        private String title;
        private String userPassword;
        private Resource[] userScripts;
        private Resource[] userStyleSheets;
        private ViewerPreferences[] viewerPreferences;
        private Xmp xmp;
        private Boolean xsltMode;
        private Resource[] xsltStyleSheets;

        @Expose(name = "addAttachments")
        @XmlElement(required = false)
        public Boolean getAddAttachments() {
            return addAttachments;
        }

        public void setAddAttachments(Boolean addAttachments) {
            this.addAttachments = addAttachments;
        }

        @Expose(name = "addBookmarks")
        @XmlElement(required = false)
        public Boolean getAddBookmarks() {
            return addBookmarks;
        }

        public void setAddBookmarks(Boolean addBookmarks) {
            this.addBookmarks = addBookmarks;
        }

        @Expose(name = "addComments")
        @XmlElement(required = false)
        public Boolean getAddComments() {
            return addComments;
        }

        public void setAddComments(Boolean addComments) {
            this.addComments = addComments;
        }

        @Expose(name = "addLinks")
        @XmlElement(required = false)
        public Boolean getAddLinks() {
            return addLinks;
        }

        public void setAddLinks(Boolean addLinks) {
            this.addLinks = addLinks;
        }

        @Expose(name = "addOverprint")
        @XmlElement(required = false)
        public Boolean getAddOverprint() {
            return addOverprint;
        }

        public void setAddOverprint(Boolean addOverprint) {
            this.addOverprint = addOverprint;
        }

        @Expose(name = "addPreviewImages")
        @XmlElement(required = false)
        public Boolean getAddPreviewImages() {
            return addPreviewImages;
        }

        public void setAddPreviewImages(Boolean addPreviewImages) {
            this.addPreviewImages = addPreviewImages;
        }

        @Expose(name = "addTags")
        @XmlElement(required = false)
        public Boolean getAddTags() {
            return addTags;
        }

        public void setAddTags(Boolean addTags) {
            this.addTags = addTags;
        }

        @Expose(name = "allowAnnotations")
        @XmlElement(required = false)
        public Boolean getAllowAnnotations() {
            return allowAnnotations;
        }

        public void setAllowAnnotations(Boolean allowAnnotations) {
            this.allowAnnotations = allowAnnotations;
        }

        @Expose(name = "allowAssembly")
        @XmlElement(required = false)
        public Boolean getAllowAssembly() {
            return allowAssembly;
        }

        public void setAllowAssembly(Boolean allowAssembly) {
            this.allowAssembly = allowAssembly;
        }

        @Expose(name = "allowCopy")
        @XmlElement(required = false)
        public Boolean getAllowCopy() {
            return allowCopy;
        }

        public void setAllowCopy(Boolean allowCopy) {
            this.allowCopy = allowCopy;
        }

        @Expose(name = "allowDegradedPrinting")
        @XmlElement(required = false)
        public Boolean getAllowDegradedPrinting() {
            return allowDegradedPrinting;
        }

        public void setAllowDegradedPrinting(Boolean allowDegradedPrinting) {
            this.allowDegradedPrinting = allowDegradedPrinting;
        }

        @Expose(name = "allowFillIn")
        @XmlElement(required = false)
        public Boolean getAllowFillIn() {
            return allowFillIn;
        }

        public void setAllowFillIn(Boolean allowFillIn) {
            this.allowFillIn = allowFillIn;
        }

        @Expose(name = "allowModifyContents")
        @XmlElement(required = false)
        public Boolean getAllowModifyContents() {
            return allowModifyContents;
        }

        public void setAllowModifyContents(Boolean allowModifyContents) {
            this.allowModifyContents = allowModifyContents;
        }

        @Expose(name = "allowPrinting")
        @XmlElement(required = false)
        public Boolean getAllowPrinting() {
            return allowPrinting;
        }

        public void setAllowPrinting(Boolean allowPrinting) {
            this.allowPrinting = allowPrinting;
        }

        @Expose(name = "allowScreenReaders")
        @XmlElement(required = false)
        public Boolean getAllowScreenReaders() {
            return allowScreenReaders;
        }

        public void setAllowScreenReaders(Boolean allowScreenReaders) {
            this.allowScreenReaders = allowScreenReaders;
        }

        @Expose(name = "appendLog")
        @XmlElement(required = false)
        public Boolean getAppendLog() {
            return appendLog;
        }

        public void setAppendLog(Boolean appendLog) {
            this.appendLog = appendLog;
        }

        @XmlTransient
        public File getAssetLocation() {
            return assetLocation;
        }

        public void setAssetLocation(File assetLocation) {
            this.assetLocation = assetLocation;
        }

        @Expose(name = "attachments")
        @XmlElement(required = false)
        public Attachment[] getAttachments() {
            return attachments;
        }

        public void setAttachments(Attachment[] attachments) {
            this.attachments = attachments;
        }

        @Expose(name = "authenticationCredentials")
        @XmlElement(required = false)
        public KeyValuePair getAuthenticationCredentials() {
            return authenticationCredentials;
        }

        public void setAuthenticationCredentials(KeyValuePair authenticationCredentials) {
            this.authenticationCredentials = authenticationCredentials;
        }

        @Expose(name = "author")
        @XmlElement(required = false)
        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        @Expose(name = "baseURL")
        @XmlElement(required = false)
        public String getBaseURL() {
            return baseURL;
        }

        public void setBaseURL(String baseURL) {
            this.baseURL = baseURL;
        }

        @Expose(name = "bookletMode")
        @XmlElement(required = false)
        public BookletMode getBookletMode() {
            return bookletMode;
        }

        public void setBookletMode(BookletMode bookletMode) {
            this.bookletMode = bookletMode;
        }

        @Expose(name = "callbacks")
        @XmlElement(required = false)
        public Callback[] getCallbacks() {
            return callbacks;
        }

        public void setCallbacks(Callback[] callbacks) {
            this.callbacks = callbacks;
        }

        @Expose(name = "cleanupTool")
        @XmlElement(required = false)
        public Cleanup getCleanupTool() {
            return cleanupTool;
        }

        public void setCleanupTool(Cleanup cleanupTool) {
            this.cleanupTool = cleanupTool;
        }

        @Expose(hidden = true, name = "clientName")
        @XmlElement(required = false)
        public String getClientName() {
            return clientName;
        }

        public void setClientName(String clientName) {
            this.clientName = clientName;
        }

        @Expose(hidden = true, name = "clientVersion")
        @XmlElement(required = false)
        public Integer getClientVersion() {
            // Integer, so an omitted version stays null rather than becoming zero.
            return clientVersion;
        }

        public void setClientVersion(Integer clientVersion) {
            this.clientVersion = clientVersion;
        }

        @Expose(name = "conformance")
        @XmlElement(required = false)
        public Conformance getConformance() {
            return conformance;
        }

        public void setConformance(Conformance conformance) {
            this.conformance = conformance;
        }

        @Expose(name = "contentObserver")
        @XmlElement(required = false)
        public ContentObserver getContentObserver() {
            return contentObserver;
        }

        public void setContentObserver(ContentObserver contentObserver) {
            this.contentObserver = contentObserver;
        }

        @Expose(name = "continuousOutput")
        @XmlElement(required = false)
        public ContinuousOutput getContinuousOutput() {
            return continuousOutput;
        }

        public void setContinuousOutput(ContinuousOutput continuousOutput) {
            this.continuousOutput = continuousOutput;
        }

        @Expose(name = "conversionName")
        @XmlElement(required = false)
        public String getConversionName() {
            return conversionName;
        }

        public void setConversionName(String conversionName) {
            this.conversionName = conversionName;
        }

        @Expose(name = "cookies")
        @XmlElement(required = false)
        public KeyValuePair[] getCookies() {
            return cookies;
        }

        public void setCookies(KeyValuePair[] cookies) {
            this.cookies = cookies;
        }

        @Expose(name = "creator")
        @XmlElement(required = false)
        public String getCreator() {
            return creator;
        }

        public void setCreator(String creator) {
            this.creator = creator;
        }

        @Expose(name = "cssSettings")
        @XmlElement(required = false)
        public CssSettings getCssSettings() {
            return cssSettings;
        }

        public void setCssSettings(CssSettings cssSettings) {
            this.cssSettings = cssSettings;
        }

        @Expose(name = "customDocumentProperties")
        @XmlElement(required = false)
        public KeyValuePair[] getCustomDocumentProperties() {
            return customDocumentProperties;
        }

        public void setCustomDocumentProperties(KeyValuePair[] customDocumentProperties) {
            this.customDocumentProperties = customDocumentProperties;
        }

        @Expose(name = "defaultColorSpace")
        @XmlElement(required = false)
        public ColorSpace getDefaultColorSpace() {
            return defaultColorSpace;
        }

        public void setDefaultColorSpace(ColorSpace defaultColorSpace) {
            this.defaultColorSpace = defaultColorSpace;
        }

        @Expose(name = "disableFontEmbedding")
        @XmlElement(required = false)
        public Boolean getDisableFontEmbedding() {
            return disableFontEmbedding;
        }

        public void setDisableFontEmbedding(Boolean disableFontEmbedding) {
            this.disableFontEmbedding = disableFontEmbedding;
        }

        @Expose(name = "document")
        @XmlElement(required = false)
        public String getDocument() {
            return document;
        }

        public void setDocument(String document) {
            this.document = document;
        }

        @Expose(name = "documentDefaultLanguage")
        @XmlElement(required = false)
        public String getDocumentDefaultLanguage() {
            return documentDefaultLanguage;
        }

        public void setDocumentDefaultLanguage(String documentDefaultLanguage) {
            this.documentDefaultLanguage = documentDefaultLanguage;
        }

        @Expose(name = "documentType")
        @XmlElement(required = false)
        public Doctype getDocumentType() {
            return documentType;
        }

        public void setDocumentType(Doctype documentType) {
            this.documentType = documentType;
        }

        @Expose(name = "enableDebugMode")
        @XmlElement(required = false)
        public Boolean getEnableDebugMode() {
            return enableDebugMode;
        }

        public void setEnableDebugMode(Boolean enableDebugMode) {
            this.enableDebugMode = enableDebugMode;
        }

        @Expose(name = "encoding")
        @XmlElement(required = false)
        public String getEncoding() {
            return encoding;
        }

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }

        @Expose(name = "encryption")
        @XmlElement(required = false)
        public Encryption getEncryption() {
            return encryption;
        }

        public void setEncryption(Encryption encryption) {
            this.encryption = encryption;
        }

        @Expose(name = "errorPolicies")
        @XmlElement(required = false)
        public ErrorPolicy[] getErrorPolicies() {
            return errorPolicies;
        }

        public void setErrorPolicies(ErrorPolicy[] errorPolicies) {
            this.errorPolicies = errorPolicies;
        }

        @Expose(name = "fontAliases")
        @XmlElement(required = false)
        public Font[] getFontAliases() {
            return fontAliases;
        }

        public void setFontAliases(Font[] fontAliases) {
            this.fontAliases = fontAliases;
        }

        @Expose(name = "fontFallback")
        @XmlElement(required = false)
        public String[] getFontFallback() {
            return fontFallback;
        }

        public void setFontFallback(String[] fontFallback) {
            this.fontFallback = fontFallback;
        }

        @Expose(name = "fonts")
        @XmlElement(required = false)
        public Font[] getFonts() {
            return fonts;
        }

        public void setFonts(Font[] fonts) {
            this.fonts = fonts;
        }

        @Expose(name = "forceGrayscaleImage")
        @XmlElement(required = false)
        public Boolean getForceGrayscaleImage() {
            return forceGrayscaleImage;
        }

        public void setForceGrayscaleImage(Boolean forceGrayscaleImage) {
            this.forceGrayscaleImage = forceGrayscaleImage;
        }

        @Expose(name = "fullCompression")
        @XmlElement(required = false)
        public Boolean getFullCompression() {
            return fullCompression;
        }

        public void setFullCompression(Boolean fullCompression) {
            this.fullCompression = fullCompression;
        }

        @Expose(name = "httpsMode")
        @XmlElement(required = false)
        public HttpsMode getHttpsMode() {
            return httpsMode;
        }

        public void setHttpsMode(HttpsMode httpsMode) {
            this.httpsMode = httpsMode;
        }

        @Expose(name = "ignoreAlpha")
        @XmlElement(required = false)
        public Boolean getIgnoreAlpha() {
            return ignoreAlpha;
        }

        public void setIgnoreAlpha(Boolean ignoreAlpha) {
            this.ignoreAlpha = ignoreAlpha;
        }

        @Expose(name = "integrationStyleSheets")
        @XmlElement(required = false)
        public Resource[] getIntegrationStyleSheets() {
            return integrationStyleSheets;
        }

        public void setIntegrationStyleSheets(Resource[] integrationStyleSheets) {
            this.integrationStyleSheets = integrationStyleSheets;
        }

        @Expose(name = "javaScriptMode")
        @XmlElement(required = false)
        public JavaScriptMode getJavaScriptMode() {
            return javaScriptMode;
        }

        public void setJavaScriptMode(JavaScriptMode javaScriptMode) {
            this.javaScriptMode = javaScriptMode;
        }

        @Expose(name = "keepDocument")
        @XmlElement(required = false)
        public Boolean getKeepDocument() {
            return keepDocument;
        }

        public void setKeepDocument(Boolean keepDocument) {
            this.keepDocument = keepDocument;
        }

        @Expose(name = "keywords")
        @XmlElement(required = false)
        public String getKeywords() {
            return keywords;
        }

        public void setKeywords(String keywords) {
            this.keywords = keywords;
        }

        @Expose(name = "licenseKey")
        @XmlElement(required = false)
        public String getLicenseKey() {
            return licenseKey;
        }

        public void setLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
        }

        @Expose(name = "logExceedingContent")
        @XmlElement(required = false)
        public LogExceedingContent getLogExceedingContent() {
            return logExceedingContent;
        }

        public void setLogExceedingContent(LogExceedingContent logExceedingContent) {
            this.logExceedingContent = logExceedingContent;
        }

        @Expose(name = "logLevel")
        @XmlElement(required = false)
        public LogLevel getLogLevel() {
            return logLevel;
        }

        public void setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
        }

        @Expose(name = "mediaFeatureValues")
        @XmlElement(required = false)
        public MediaFeatureValue[] getMediaFeatureValues() {
            return mediaFeatureValues;
        }

        public void setMediaFeatureValues(MediaFeatureValue[] mediaFeatureValues) {
            this.mediaFeatureValues = mediaFeatureValues;
        }

        @Expose(name = "mediaTypes")
        @XmlElement(required = false)
        public String[] getMediaTypes() {
            return mediaTypes;
        }

        public void setMediaTypes(String[] mediaTypes) {
            this.mediaTypes = mediaTypes;
        }

        @Expose(name = "mergeByteArray")
        @XmlElement(required = false)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public byte[] getMergeByteArray() {
            return mergeByteArray;
        }

        public void setMergeByteArray(byte[] mergeByteArray) {
            this.mergeByteArray = mergeByteArray;
        }

        /**
         * A two-dimensional array: each inner array is one complete byte sequence, and the outer
         * array keeps their order. The getter returns the stored outer array, so the inner arrays
         * are shared by reference.
         */
        @Expose(name = "mergeByteArrays")
        @XmlElement(required = false)
        public byte[][] getMergeByteArrays() {
            return mergeByteArrays;
        }

        public void setMergeByteArrays(byte[][] mergeByteArrays) {
            this.mergeByteArrays = mergeByteArrays;
        }

        @Expose(name = "mergeDocuments")
        @XmlElement(required = false)
        public Resource[] getMergeDocuments() {
            return mergeDocuments;
        }

        public void setMergeDocuments(Resource[] mergeDocuments) {
            this.mergeDocuments = mergeDocuments;
        }

        @Expose(name = "mergeMode")
        @XmlElement(required = false)
        public MergeMode getMergeMode() {
            return mergeMode;
        }

        public void setMergeMode(MergeMode mergeMode) {
            this.mergeMode = mergeMode;
        }

        @Expose(name = "mergeURL")
        @XmlElement(required = false)
        public String getMergeURL() {
            return mergeURL;
        }

        public void setMergeURL(String mergeURL) {
            this.mergeURL = mergeURL;
        }

        @Expose(name = "mergeURLs")
        @XmlElement(required = false)
        public String[] getMergeURLs() {
            return mergeURLs;
        }

        public void setMergeURLs(String[] mergeURLs) {
            this.mergeURLs = mergeURLs;
        }

        @Expose(name = "outputFormat")
        @XmlElement(required = false)
        public OutputFormat getOutputFormat() {
            return outputFormat;
        }

        public void setOutputFormat(OutputFormat outputFormat) {
            this.outputFormat = outputFormat;
        }

        @Expose(name = "outputIntent")
        @XmlElement(required = false)
        public OutputIntent getOutputIntent() {
            return outputIntent;
        }

        public void setOutputIntent(OutputIntent outputIntent) {
            this.outputIntent = outputIntent;
        }

        @Expose(name = "overlayRepeat")
        @XmlElement(required = false)
        public OverlayRepeat getOverlayRepeat() {
            return overlayRepeat;
        }

        public void setOverlayRepeat(OverlayRepeat overlayRepeat) {
            this.overlayRepeat = overlayRepeat;
        }

        @Expose(name = "ownerPassword")
        @XmlElement(required = false)
        public String getOwnerPassword() {
            return ownerPassword;
        }

        public void setOwnerPassword(String ownerPassword) {
            this.ownerPassword = ownerPassword;
        }

        @Expose(name = "pageOrder")
        @XmlElement(required = false)
        public String getPageOrder() {
            return pageOrder;
        }

        public void setPageOrder(String pageOrder) {
            this.pageOrder = pageOrder;
        }

        @Expose(name = "pagesPerSheetProperties")
        @XmlElement(required = false)
        public PagesPerSheetProperties getPagesPerSheetProperties() {
            return pagesPerSheetProperties;
        }

        public void setPagesPerSheetProperties(PagesPerSheetProperties pagesPerSheetProperties) {
            this.pagesPerSheetProperties = pagesPerSheetProperties;
        }

        @Expose(name = "pdfScriptAction")
        @XmlElement(required = false)
        public PdfScriptAction[] getPdfScriptAction() {
            // Singular name but array type. In XML, JAXB repeats the pdfScriptAction element once
            // per entry.
            return pdfScriptAction;
        }

        public void setPdfScriptAction(PdfScriptAction[] pdfScriptAction) {
            this.pdfScriptAction = pdfScriptAction;
        }

        @Expose(name = "pixelsPerInch")
        @XmlElement(required = false)
        public Integer getPixelsPerInch() {
            return pixelsPerInch;
        }

        public void setPixelsPerInch(Integer pixelsPerInch) {
            this.pixelsPerInch = pixelsPerInch;
        }

        @Expose(name = "pixelsPerInchShrinkToFit")
        @XmlElement(required = false)
        public Boolean getPixelsPerInchShrinkToFit() {
            return pixelsPerInchShrinkToFit;
        }

        public void setPixelsPerInchShrinkToFit(Boolean pixelsPerInchShrinkToFit) {
            this.pixelsPerInchShrinkToFit = pixelsPerInchShrinkToFit;
        }

        @Expose(name = "postTransformationDocumentType")
        @XmlElement(required = false)
        public Doctype getPostTransformationDocumentType() {
            return postTransformationDocumentType;
        }

        public void setPostTransformationDocumentType(Doctype postTransformationDocumentType) {
            this.postTransformationDocumentType = postTransformationDocumentType;
        }

        @Expose(name = "printDialogPrompt")
        @XmlElement(required = false)
        public Boolean getPrintDialogPrompt() {
            return printDialogPrompt;
        }

        public void setPrintDialogPrompt(Boolean printDialogPrompt) {
            this.printDialogPrompt = printDialogPrompt;
        }

        @Expose(name = "processingPreferences")
        @XmlElement(required = false)
        public ProcessingPreferences[] getProcessingPreferences() {
            return processingPreferences;
        }

        public void setProcessingPreferences(ProcessingPreferences[] processingPreferences) {
            this.processingPreferences = processingPreferences;
        }

        /**
         * Separate from cookies, though both are KeyValuePair arrays. The two are filled
         * independently and can both be set.
         */
        @Expose(name = "rawCookies")
        @XmlElement(required = false)
        public KeyValuePair[] getRawCookies() {
            return rawCookies;
        }

        public void setRawCookies(KeyValuePair[] rawCookies) {
            this.rawCookies = rawCookies;
        }

        @XmlTransient
        public String getReadError() {
            return readError;
        }

        public void setReadError(String readError) {
            this.readError = readError;
        }

        @Expose(name = "requestHeaders")
        @XmlElement(required = false)
        public KeyValuePair[] getRequestHeaders() {
            return requestHeaders;
        }

        public void setRequestHeaders(KeyValuePair[] requestHeaders) {
            this.requestHeaders = requestHeaders;
        }

        /**
         * Integer with no unit or range check here; null means it was not given.
         */
        @Expose(name = "resourceRequestTimeout")
        @XmlElement(required = false)
        public Integer getResourceRequestTimeout() {
            return resourceRequestTimeout;
        }

        public void setResourceRequestTimeout(Integer resourceRequestTimeout) {
            this.resourceRequestTimeout = resourceRequestTimeout;
        }

        @Expose(name = "signPDF")
        @XmlElement(required = false)
        public SignPDF getSignPDF() {
            return signPDF;
        }

        public void setSignPDF(SignPDF signPDF) {
            this.signPDF = signPDF;
        }

        @Expose(name = "subject")
        @XmlElement(required = false)
        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        @Expose(name = "throwLicenseExceptions")
        @XmlElement(required = false)
        public Boolean getThrowLicenseExceptions() {
            return throwLicenseExceptions;
        }

        public void setThrowLicenseExceptions(Boolean throwLicenseExceptions) {
            this.throwLicenseExceptions = throwLicenseExceptions;
        }

        @Expose(name = "title")
        @XmlElement(required = false)
        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Expose(name = "userPassword")
        @XmlElement(required = false)
        public String getUserPassword() {
            return userPassword;
        }

        public void setUserPassword(String userPassword) {
            this.userPassword = userPassword;
        }

        @Expose(name = "userScripts")
        @XmlElement(required = false)
        public Resource[] getUserScripts() {
            return userScripts;
        }

        public void setUserScripts(Resource[] userScripts) {
            this.userScripts = userScripts;
        }

        @Expose(name = "userStyleSheets")
        @XmlElement(required = false)
        public Resource[] getUserStyleSheets() {
            return userStyleSheets;
        }

        public void setUserStyleSheets(Resource[] userStyleSheets) {
            this.userStyleSheets = userStyleSheets;
        }

        /**
         * Returns the stored array, whose entries can mix constants from several ViewerPreferences
         * groups in whatever order they were set.
         */
        @Expose(name = "viewerPreferences")
        @XmlElement(required = false)
        public ViewerPreferences[] getViewerPreferences() {
            return viewerPreferences;
        }

        public void setViewerPreferences(ViewerPreferences[] viewerPreferences) {
            this.viewerPreferences = viewerPreferences;
        }

        @Expose(name = "xmp")
        @XmlElement(required = false)
        public Xmp getXmp() {
            return xmp;
        }

        public void setXmp(Xmp xmp) {
            this.xmp = xmp;
        }

        /**
         * Boolean switch stored beside xsltStyleSheets. The two are separate properties, and
         * neither is required when the other is set.
         */
        @Expose(name = "xsltMode")
        @XmlElement(required = false)
        public Boolean getXsltMode() {
            return xsltMode;
        }

        public void setXsltMode(Boolean xsltMode) {
            this.xsltMode = xsltMode;
        }

        /**
         * Resource entries, so each stylesheet can be given as inline content, bytes or a uri, in
         * array order.
         */
        @Expose(name = "xsltStyleSheets")
        @XmlElement(required = false)
        public Resource[] getXsltStyleSheets() {
            return xsltStyleSheets;
        }

        public void setXsltStyleSheets(Resource[] xsltStyleSheets) {
            this.xsltStyleSheets = xsltStyleSheets;
        }
    }

}
