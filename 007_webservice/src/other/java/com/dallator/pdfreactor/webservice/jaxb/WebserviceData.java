/*
 * Defines the bean types that carry a conversion request as JSON through Jackson annotations or as
 * XML through JAXB annotations. WebserviceConfiguration is the root, bound to the element
 * configuration, and its properties hold strings, boxed numbers and flags, byte arrays, the nested
 * value classes and the enums declared alongside it. Each value class keeps private fields reached
 * through an annotated getter and a plain setter, so a serializer fills an instance through
 * setters and reads it back through getters, in no required order. Most value classes also offer
 * toArguments, which copies their fields into an Object array in declaration order.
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
 * This class is used for JSON/XML serialization/deserialization to send/receive the data to/from the PDFreactor web service.
 */
public class WebserviceData {

    /**
     * Holds an attachment's raw bytes, description, name and URL as four independent optional
     * properties; the class neither requires nor checks that any one of them is set. As a static
     * nested class with the implicit no-argument constructor, it can be created by JAXB and
     * Jackson without an enclosing WebserviceData instance.
     */
    @XmlType(name = "Attachment")
    public static class Attachment {
        /**
         * The setter stores and the getter returns the caller's array reference itself, so changes
         * made to that array after setData show up the next time the object is serialized.
         */
        private byte[] data;
        private String description;
        private String name;
        private String url;

        /**
         * required = false marks the element optional (minOccurs 0) in any schema generated from
         * these classes. NON_EMPTY makes Jackson leave the property out when the array is null or
         * has length zero, so an empty byte[] is never written as an empty base64 string.
         */
        @XmlElement(required = false)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @Expose(name = "data")
        public byte[] getData() {
            return this.data;
        }

        /**
         * Pairs with the annotated getter so deserialization can store the decoded bytes; Jackson
         * decodes a base64 JSON string into the array and JAXB does the same for an
         * xs:base64Binary element.
         */
        public void setData(byte[] data) {
            this.data = data;
        }

        @XmlElement(required = false)
        @Expose(name = "description")
        public String getDescription() {
            return this.description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @XmlElement(required = false)
        @Expose(name = "name")
        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @XmlElement(required = false)
        @Expose(name = "url")
        public String getUrl() {
            return this.url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
        
        /**
         * Builds a new four-element array in the order data, description, name, url, which follows
         * field declaration order. Nulls keep their slots, so positions never shift: an Attachment
         * with only name "a.txt" set yields {null, null, "a.txt", null}. Element 0 is the same
         * byte[] reference as the field, not a copy.
         */
        public Object[] toArguments() {
            return new Object[]{this.data, this.description, this.name, this.url};
        }
    }
    
    /**
     * Groups three optional settings. rtl is a Boolean rather than a boolean, so null can mean not
     * given, which stays distinct from FALSE. The two sheet values are free-form strings that
     * nothing in this class parses or validates.
     */
    @XmlType(name = "BookletMode")
    public static class BookletMode {
        private Boolean rtl;
        private String sheetMargin;
        private String sheetSize;

        @XmlElement(required = false)
        @Expose(name = "rtl")
        public Boolean getRtl() {
            return this.rtl;
        }

        public void setRtl(Boolean rtl) {
            this.rtl = rtl;
        }

        @XmlElement(required = false)
        @Expose(name = "sheetMargin")
        public String getSheetMargin() {
            return this.sheetMargin;
        }

        public void setSheetMargin(String sheetMargin) {
            this.sheetMargin = sheetMargin;
        }

        @XmlElement(required = false)
        @Expose(name = "sheetSize")
        public String getSheetSize() {
            return this.sheetSize;
        }

        public void setSheetSize(String sheetSize) {
            this.sheetSize = sheetSize;
        }
        
        /**
         * Returns {rtl, sheetMargin, sheetSize} as a fresh array; rtl = TRUE with both strings
         * unset gives {TRUE, null, null}. Code that reads the array by index depends on this
         * order, so a new field has to be placed here consistently with the others.
         */
        public Object[] toArguments() {
            return new Object[]{this.rtl, this.sheetMargin, this.sheetSize};
        }
    }
    
    /**
     * Describes one callback entry: its CallbackType, target URL, ContentType and two Integer
     * settings. interval and timeout are stored exactly as given, with no unit, range or sign
     * check in this class, so zero or negative numbers pass through unchanged.
     */
    @XmlType(name = "Callback")
    public static class Callback {
        private ContentType contentType;
        private Integer interval;
        private Integer timeout;
        private CallbackType type;
        private String url;

        @XmlElement(required = false)
        @Expose(name = "contentType")
        public ContentType getContentType() {
            return this.contentType;
        }

        public void setContentType(ContentType contentType) {
            this.contentType = contentType;
        }

        @XmlElement(required = false)
        @Expose(name = "interval")
        public Integer getInterval() {
            return this.interval;
        }

        public void setInterval(Integer interval) {
            this.interval = interval;
        }

        @XmlElement(required = false)
        @Expose(name = "timeout")
        public Integer getTimeout() {
            return this.timeout;
        }

        public void setTimeout(Integer timeout) {
            this.timeout = timeout;
        }

        @XmlElement(required = false)
        @Expose(name = "type")
        public CallbackType getType() {
            return this.type;
        }

        public void setType(CallbackType type) {
            this.type = type;
        }

        @XmlElement(required = false)
        @Expose(name = "url")
        public String getUrl() {
            return this.url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
        
        /**
         * The order is contentType, interval, timeout, type, url, which is alphabetical like the
         * fields. With type = FINISH and url set, everything else unset, the result is {null,
         * null, null, FINISH, url}, so type always sits at index 3 and url at index 4.
         */
        public Object[] toArguments() {
            return new Object[]{this.contentType, this.interval, this.timeout, this.type, this.url};
        }
    }
    
    /**
     * Nests a full Resource for the CMYK profile, so the profile uses the same content, data and
     * uri properties as other resources rather than a bare string. conversionEnabled and
     * targetColorSpace are independent optionals, and nothing here ties enabling conversion to
     * having a target.
     */
    @XmlType(name = "ColorSpaceSettings")
    public static class ColorSpaceSettings {
        private Resource cmykIccProfile;
        private Boolean conversionEnabled;
        private ColorSpace targetColorSpace;

        @XmlElement(required = false)
        @Expose(name = "cmykIccProfile")
        public Resource getCmykIccProfile() {
            return this.cmykIccProfile;
        }

        public void setCmykIccProfile(Resource cmykIccProfile) {
            this.cmykIccProfile = cmykIccProfile;
        }

        @XmlElement(required = false)
        @Expose(name = "conversionEnabled")
        public Boolean getConversionEnabled() {
            return this.conversionEnabled;
        }

        public void setConversionEnabled(Boolean conversionEnabled) {
            this.conversionEnabled = conversionEnabled;
        }

        @XmlElement(required = false)
        @Expose(name = "targetColorSpace")
        public ColorSpace getTargetColorSpace() {
            return this.targetColorSpace;
        }

        public void setTargetColorSpace(ColorSpace targetColorSpace) {
            this.targetColorSpace = targetColorSpace;
        }
        
        /**
         * Element 0 is the Resource object itself, not the result of its toArguments. A result
         * such as {profile, TRUE, CMYK} therefore has to be unpacked a second level if the
         * profile's own fields are needed.
         */
        public Object[] toArguments() {
            return new Object[]{this.cmykIccProfile, this.conversionEnabled, this.targetColorSpace};
        }
    }
    
    /**
     * Combines two Boolean switches with the two exceeding-content enums. The enum values travel
     * as their constant names because those enums declare no XmlEnumValue overrides.
     */
    @XmlType(name = "ContentObserver")
    public static class ContentObserver {
        private Boolean connections;
        private ExceedingContentAgainst exceedingContentAgainst;
        private ExceedingContentAnalyze exceedingContentAnalyze;
        private Boolean missingResources;

        @XmlElement(required = false)
        @Expose(name = "connections")
        public Boolean getConnections() {
            return this.connections;
        }

        public void setConnections(Boolean connections) {
            this.connections = connections;
        }

        @XmlElement(required = false)
        @Expose(name = "exceedingContentAgainst")
        public ExceedingContentAgainst getExceedingContentAgainst() {
            return this.exceedingContentAgainst;
        }

        public void setExceedingContentAgainst(ExceedingContentAgainst exceedingContentAgainst) {
            this.exceedingContentAgainst = exceedingContentAgainst;
        }

        @XmlElement(required = false)
        @Expose(name = "exceedingContentAnalyze")
        public ExceedingContentAnalyze getExceedingContentAnalyze() {
            return this.exceedingContentAnalyze;
        }

        public void setExceedingContentAnalyze(ExceedingContentAnalyze exceedingContentAnalyze) {
            this.exceedingContentAnalyze = exceedingContentAnalyze;
        }

        @XmlElement(required = false)
        @Expose(name = "missingResources")
        public Boolean getMissingResources() {
            return this.missingResources;
        }

        public void setMissingResources(Boolean missingResources) {
            this.missingResources = missingResources;
        }
        
        /**
         * The array length is fixed at four whatever is set; connections = TRUE and
         * exceedingContentAgainst = PAGE_BORDERS give {TRUE, PAGE_BORDERS, null, null}.
         */
        public Object[] toArguments() {
            return new Object[]{this.connections, this.exceedingContentAgainst, this.exceedingContentAnalyze, this.missingResources};
        }
    }
    
    /**
     * width and height are boxed Integers, so null means the value was not sent; a primitive int
     * could only express that as 0, which would clash with a real zero.
     */
    @XmlType(name = "ContinuousOutput")
    public static class ContinuousOutput {
        private Integer height;
        private Integer width;

        @XmlElement(required = false)
        @Expose(name = "height")
        public Integer getHeight() {
            return this.height;
        }

        public void setHeight(Integer height) {
            this.height = height;
        }

        @XmlElement(required = false)
        @Expose(name = "width")
        public Integer getWidth() {
            return this.width;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }
        
        /**
         * Height comes before width because the fields are declared alphabetically. A setting 800
         * wide and 600 high yields {600, 800}, not {800, 600}.
         */
        public Object[] toArguments() {
            return new Object[]{this.height, this.width};
        }
    }
    
    /**
     * Both properties use the same CssPropertySupport enum, so either can take any of its four
     * constants; the class does not limit one mode to a subset.
     */
    @XmlType(name = "CssSettings")
    public static class CssSettings {
        private CssPropertySupport supportQueryMode;
        private CssPropertySupport validationMode;

        @XmlElement(required = false)
        @Expose(name = "supportQueryMode")
        public CssPropertySupport getSupportQueryMode() {
            return this.supportQueryMode;
        }

        public void setSupportQueryMode(CssPropertySupport supportQueryMode) {
            this.supportQueryMode = supportQueryMode;
        }

        @XmlElement(required = false)
        @Expose(name = "validationMode")
        public CssPropertySupport getValidationMode() {
            return this.validationMode;
        }

        public void setValidationMode(CssPropertySupport validationMode) {
            this.validationMode = validationMode;
        }
        
        /**
         * Returns {supportQueryMode, validationMode}; with only validationMode = ALL set, the
         * result is {null, ALL}.
         */
        public Object[] toArguments() {
            return new Object[]{this.supportQueryMode, this.validationMode};
        }
    }
    
    @XmlEnum
    @XmlType(name = "Cleanup")
    @Expose
    public enum Cleanup {
        CYBERNEKO, JTIDY, NONE, TAGSOUP;
    }
    
    /**
     * Six independent Boolean flags. all is stored like the others, and setting it does not set
     * the remaining five here, so any combined meaning is left to the code that reads these
     * values.
     */
    @XmlType(name = "DebugSettings")
    public static class DebugSettings {
        private Boolean all;
        private Boolean appendLogs;
        private Boolean attachDocuments;
        private Boolean attachLogs;
        private Boolean attachResources;
        private Boolean forceResult;

        @XmlElement(required = false)
        @Expose(name = "all")
        public Boolean getAll() {
            return this.all;
        }

        public void setAll(Boolean all) {
            this.all = all;
        }

        @XmlElement(required = false)
        @Expose(name = "appendLogs")
        public Boolean getAppendLogs() {
            return this.appendLogs;
        }

        public void setAppendLogs(Boolean appendLogs) {
            this.appendLogs = appendLogs;
        }

        @XmlElement(required = false)
        @Expose(name = "attachDocuments")
        public Boolean getAttachDocuments() {
            return this.attachDocuments;
        }

        public void setAttachDocuments(Boolean attachDocuments) {
            this.attachDocuments = attachDocuments;
        }

        @XmlElement(required = false)
        @Expose(name = "attachLogs")
        public Boolean getAttachLogs() {
            return this.attachLogs;
        }

        public void setAttachLogs(Boolean attachLogs) {
            this.attachLogs = attachLogs;
        }

        @XmlElement(required = false)
        @Expose(name = "attachResources")
        public Boolean getAttachResources() {
            return this.attachResources;
        }

        public void setAttachResources(Boolean attachResources) {
            this.attachResources = attachResources;
        }

        @XmlElement(required = false)
        @Expose(name = "forceResult")
        public Boolean getForceResult() {
            return this.forceResult;
        }

        public void setForceResult(Boolean forceResult) {
            this.forceResult = forceResult;
        }
        
        /**
         * Produces six entries in the order all, appendLogs, attachDocuments, attachLogs,
         * attachResources, forceResult. If only attachLogs = TRUE is set, the result is {null,
         * null, null, TRUE, null, null}.
         */
        public Object[] toArguments() {
            return new Object[]{this.all, this.appendLogs, this.attachDocuments, this.attachLogs, this.attachResources, this.forceResult};
        }
    }
    
    /**
     * WebserviceConfiguration uses this enum twice, for documentType and for
     * postTransformationDocumentType, so adding or removing a constant changes the accepted values
     * of both properties at once.
     */
    @XmlEnum
    @XmlType(name = "Doctype")
    @Expose
    public enum Doctype {
        AUTODETECT, HTML5, XHTML, XML;
    }
    
    /**
     * Constant names such as TYPE_128 are the exact strings matched on the wire. Text like "128"
     * matches no constant, because no XmlEnumValue or alias maps other spellings here.
     */
    @XmlEnum
    @XmlType(name = "Encryption")
    @Expose
    public enum Encryption {
        NONE, TYPE_128, TYPE_40;
    }
    
    /**
     * Shared by ContentObserver and LogExceedingContent, so both nested types accept exactly the
     * same four values; a change here affects both.
     */
    @XmlEnum
    @XmlType(name = "ExceedingContentAgainst")
    @Expose
    public enum ExceedingContentAgainst {
        NONE, PAGE_BORDERS, PAGE_CONTENT, PARENT;
    }
    
    /**
     * Also shared between ContentObserver and LogExceedingContent. Editing a constant alters what
     * both of them can carry.
     */
    @XmlEnum
    @XmlType(name = "ExceedingContentAnalyze")
    @Expose
    public enum ExceedingContentAnalyze {
        CONTENT, CONTENT_AND_BOXES, CONTENT_AND_STATIC_BOXES, NONE;
    }
    
    /**
     * WebserviceConfiguration uses this type for both the fonts array and the fontAliases array,
     * so the same four optional properties describe either kind of entry. bold and italic are
     * Boolean, so an absent style is null rather than false.
     */
    @XmlType(name = "Font")
    public static class Font {
        private Boolean bold;
        private String family;
        private Boolean italic;
        private String source;

        @XmlElement(required = false)
        @Expose(name = "bold")
        public Boolean getBold() {
            return this.bold;
        }

        public void setBold(Boolean bold) {
            this.bold = bold;
        }

        @XmlElement(required = false)
        @Expose(name = "family")
        public String getFamily() {
            return this.family;
        }

        public void setFamily(String family) {
            this.family = family;
        }

        @XmlElement(required = false)
        @Expose(name = "italic")
        public Boolean getItalic() {
            return this.italic;
        }

        public void setItalic(Boolean italic) {
            this.italic = italic;
        }

        @XmlElement(required = false)
        @Expose(name = "source")
        public String getSource() {
            return this.source;
        }

        public void setSource(String source) {
            this.source = source;
        }
        
        /**
         * Returns {bold, family, italic, source}. A font with family and source set but no style
         * flags yields {null, family, null, source}.
         */
        public Object[] toArguments() {
            return new Object[]{this.bold, this.family, this.italic, this.source};
        }
    }
    
    /**
     * The enum has no default member, so a null httpsMode in WebserviceConfiguration simply means
     * no choice was sent.
     */
    @XmlEnum
    @XmlType(name = "HttpsMode")
    @Expose
    public enum HttpsMode {
        LENIENT, STRICT;
    }
    
    /**
     * The largest nested settings type: eleven optional values mixing Booleans, Integers and a
     * JavaScriptDebugMode. Limits such as maxQueuedTasks and maxScriptElements are plain Integers
     * with no bounds check in this class, so zero, negative or very large values reach the reader
     * unchanged.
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

        @XmlElement(required = false)
        @Expose(name = "debugIndentation")
        public Integer getDebugIndentation() {
            return this.debugIndentation;
        }

        public void setDebugIndentation(Integer debugIndentation) {
            this.debugIndentation = debugIndentation;
        }

        @XmlElement(required = false)
        @Expose(name = "debugMode")
        public JavaScriptDebugMode getDebugMode() {
            return this.debugMode;
        }

        public void setDebugMode(JavaScriptDebugMode debugMode) {
            this.debugMode = debugMode;
        }

        @XmlElement(required = false)
        @Expose(name = "enabled")
        public Boolean getEnabled() {
            return this.enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        @XmlElement(required = false)
        @Expose(name = "ignoreScriptElements")
        public Boolean getIgnoreScriptElements() {
            return this.ignoreScriptElements;
        }

        public void setIgnoreScriptElements(Boolean ignoreScriptElements) {
            this.ignoreScriptElements = ignoreScriptElements;
        }

        @XmlElement(required = false)
        @Expose(name = "maxQueuedTasks")
        public Integer getMaxQueuedTasks() {
            return this.maxQueuedTasks;
        }

        public void setMaxQueuedTasks(Integer maxQueuedTasks) {
            this.maxQueuedTasks = maxQueuedTasks;
        }

        @XmlElement(required = false)
        @Expose(name = "maxScriptElements")
        public Integer getMaxScriptElements() {
            return this.maxScriptElements;
        }

        public void setMaxScriptElements(Integer maxScriptElements) {
            this.maxScriptElements = maxScriptElements;
        }

        @XmlElement(required = false)
        @Expose(name = "maxTasksWithoutDomChange")
        public Integer getMaxTasksWithoutDomChange() {
            return this.maxTasksWithoutDomChange;
        }

        public void setMaxTasksWithoutDomChange(Integer maxTasksWithoutDomChange) {
            this.maxTasksWithoutDomChange = maxTasksWithoutDomChange;
        }

        @XmlElement(required = false)
        @Expose(name = "maxVirtualTimeOffset")
        public Integer getMaxVirtualTimeOffset() {
            return this.maxVirtualTimeOffset;
        }

        public void setMaxVirtualTimeOffset(Integer maxVirtualTimeOffset) {
            this.maxVirtualTimeOffset = maxVirtualTimeOffset;
        }

        @XmlElement(required = false)
        @Expose(name = "noLayout")
        public Boolean getNoLayout() {
            return this.noLayout;
        }

        public void setNoLayout(Boolean noLayout) {
            this.noLayout = noLayout;
        }

        @XmlElement(required = false)
        @Expose(name = "noVirtualTime")
        public Boolean getNoVirtualTime() {
            return this.noVirtualTime;
        }

        public void setNoVirtualTime(Boolean noVirtualTime) {
            this.noVirtualTime = noVirtualTime;
        }

        @XmlElement(required = false)
        @Expose(name = "timeLapse")
        public Boolean getTimeLapse() {
            return this.timeLapse;
        }

        public void setTimeLapse(Boolean timeLapse) {
            this.timeLapse = timeLapse;
        }
        
        /**
         * Builds an eleven-element array in field order: debugIndentation 0, debugMode 1, enabled
         * 2, ignoreScriptElements 3, maxQueuedTasks 4, maxScriptElements 5,
         * maxTasksWithoutDomChange 6, maxVirtualTimeOffset 7, noLayout 8, noVirtualTime 9,
         * timeLapse 10. Inserting a new field in alphabetical position, as the others are, moves
         * every later index by one.
         */
        public Object[] toArguments() {
            return new Object[]{this.debugIndentation, this.debugMode, this.enabled, this.ignoreScriptElements, this.maxQueuedTasks, this.maxScriptElements, this.maxTasksWithoutDomChange, this.maxVirtualTimeOffset, this.noLayout, this.noVirtualTime, this.timeLapse};
        }
    }
    
    /**
     * A generic pair of strings that WebserviceConfiguration reuses for cookies, rawCookies,
     * requestHeaders, customDocumentProperties and the single authenticationCredentials value.
     * Neither part is checked, and arrays of pairs keep duplicate keys as separate entries.
     */
    @XmlType(name = "KeyValuePair")
    public static class KeyValuePair {
        private String key;
        private String value;

        @XmlElement(required = false)
        @Expose(name = "key")
        public String getKey() {
            return this.key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        @XmlElement(required = false)
        @Expose(name = "value")
        public String getValue() {
            return this.value;
        }

        public void setValue(String value) {
            this.value = value;
        }
        
        /**
         * Returns {key, value}; a pair with key "Accept" and value "text/html" becomes {"Accept",
         * "text/html"}.
         */
        public Object[] toArguments() {
            return new Object[]{this.key, this.value};
        }
    }
    
    /**
     * Carries the same two enum types as ContentObserver but under prefixed property names, so the
     * JSON and XML names are logExceedingContentAgainst and logExceedingContentAnalyze rather than
     * the shorter forms used there.
     */
    @XmlType(name = "LogExceedingContent")
    public static class LogExceedingContent {
        private ExceedingContentAgainst logExceedingContentAgainst;
        private ExceedingContentAnalyze logExceedingContentAnalyze;

        @XmlElement(required = false)
        @Expose(name = "logExceedingContentAgainst")
        public ExceedingContentAgainst getLogExceedingContentAgainst() {
            return this.logExceedingContentAgainst;
        }

        public void setLogExceedingContentAgainst(ExceedingContentAgainst logExceedingContentAgainst) {
            this.logExceedingContentAgainst = logExceedingContentAgainst;
        }

        @XmlElement(required = false)
        @Expose(name = "logExceedingContentAnalyze")
        public ExceedingContentAnalyze getLogExceedingContentAnalyze() {
            return this.logExceedingContentAnalyze;
        }

        public void setLogExceedingContentAnalyze(ExceedingContentAnalyze logExceedingContentAnalyze) {
            this.logExceedingContentAnalyze = logExceedingContentAnalyze;
        }
        
        /**
         * Returns the pair in the order against, analyze; with both set, for example, the result
         * is {PARENT, CONTENT}.
         */
        public Object[] toArguments() {
            return new Object[]{this.logExceedingContentAgainst, this.logExceedingContentAnalyze};
        }
    }
    
    /**
     * The constants are declared alphabetically, so ordinal() gives DEBUG 0, FATAL 1, INFO 2, NONE
     * 3, PERFORMANCE 4, WARN 5. Reordering the list would change those numbers but not the
     * serialized names.
     */
    @XmlEnum
    @XmlType(name = "LogLevel")
    @Expose
    public enum LogLevel {
        DEBUG, FATAL, INFO, NONE, PERFORMANCE, WARN;
    }
    
    /**
     * Only the constant names are serialized, so the declaration order can change without
     * affecting stored or transmitted data, but a renamed constant would no longer match incoming
     * text.
     */
    @XmlEnum
    @XmlType(name = "MergeMode")
    @Expose
    public enum MergeMode {
        APPEND, ARRANGE, OVERLAY, OVERLAY_BELOW, PREPEND;
    }
    
    /**
     * Pairs a MediaFeature constant with a free-form string value. The value is not parsed or
     * checked against the chosen feature in this class.
     */
    @XmlType(name = "MediaFeatureValue")
    public static class MediaFeatureValue {
        private MediaFeature mediaFeature;
        private String value;

        @XmlElement(required = false)
        @Expose(name = "mediaFeature")
        public MediaFeature getMediaFeature() {
            return this.mediaFeature;
        }

        public void setMediaFeature(MediaFeature mediaFeature) {
            this.mediaFeature = mediaFeature;
        }

        @XmlElement(required = false)
        @Expose(name = "value")
        public String getValue() {
            return this.value;
        }

        public void setValue(String value) {
            this.value = value;
        }        
        
        /**
         * Returns {mediaFeature, value}, for example {WIDTH, value} for a width entry.
         */
        public Object[] toArguments() {
            return new Object[]{this.mediaFeature, this.value};
        }
    }
    
    /**
     * Combines an OutputType with optional pixel dimensions and a multiImage flag. width and
     * height stay null unless set, and nothing here checks them against the chosen type.
     */
    @XmlType(name = "OutputFormat")
    public static class OutputFormat {
        private Integer height;
        private Boolean multiImage;
        private OutputType type;
        private Integer width;

        @XmlElement(required = false)
        @Expose(name = "height")
        public Integer getHeight() {
            return this.height;
        }

        public void setHeight(Integer height) {
            this.height = height;
        }

        @XmlElement(required = false)
        @Expose(name = "multiImage")
        public Boolean getMultiImage() {
            return this.multiImage;
        }

        public void setMultiImage(Boolean multiImage) {
            this.multiImage = multiImage;
        }

        @XmlElement(required = false)
        @Expose(name = "type")
        public OutputType getType() {
            return this.type;
        }

        public void setType(OutputType type) {
            this.type = type;
        }

        @XmlElement(required = false)
        @Expose(name = "width")
        public Integer getWidth() {
            return this.width;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }
        
        /**
         * The order is height, multiImage, type, width, so width comes last. A PNG at 1024 by 768
         * with no multiImage flag yields {768, null, PNG, 1024}.
         */
        public Object[] toArguments() {
            return new Object[]{this.height, this.multiImage, this.type, this.width};
        }
    }
    
    /**
     * Like Attachment, holds inline bytes and a URL side by side, plus an identifier string. data
     * carries the same NON_EMPTY rule, so a zero-length array is left out of JSON.
     */
    @XmlType(name = "OutputIntent")
    public static class OutputIntent {
        private byte[] data;
        private String identifier;
        private String url;

        @XmlElement(required = false)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @Expose(name = "data")
        public byte[] getData() {
            return this.data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        @XmlElement(required = false)
        @Expose(name = "identifier")
        public String getIdentifier() {
            return this.identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        @XmlElement(required = false)
        @Expose(name = "url")
        public String getUrl() {
            return this.url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
        
        /**
         * Returns {data, identifier, url}. The byte array is placed by reference, so changing the
         * bytes of element 0 changes this object's data too.
         */
        public Object[] toArguments() {
            return new Object[]{this.data, this.identifier, this.url};
        }
    }
    
    /**
     * As with the other enums here, the XML and JSON value of each constant is its exact name, for
     * example ALL_PAGES.
     */
    @XmlEnum
    @XmlType(name = "OverlayRepeat")
    @Expose
    public enum OverlayRepeat {
        ALL_PAGES, LAST_PAGE, NONE, TRIM;
    }
    
    /**
     * The constants are serialized by name; BOOKLET and BOOKLET_RTL are separate values, so each
     * must be matched as its own full text.
     */
    @XmlEnum
    @XmlType(name = "PageOrder")
    @Expose
    public enum PageOrder {
        BOOKLET, BOOKLET_RTL, EVEN, ODD, REVERSE;
    }
    
    /**
     * Describes a grid of pages per sheet: cols and rows as Integers, a PagesPerSheetDirection and
     * three string measures. Nothing here multiplies or validates cols and rows, so a 0 or null
     * count is passed on as it is.
     */
    @XmlType(name = "PagesPerSheetProperties")
    public static class PagesPerSheetProperties {
        private Integer cols;
        private PagesPerSheetDirection direction;
        private Integer rows;
        private String sheetMargin;
        private String sheetSize;
        private String spacing;

        @XmlElement(required = false)
        @Expose(name = "cols")
        public Integer getCols() {
            return this.cols;
        }

        public void setCols(Integer cols) {
            this.cols = cols;
        }

        @XmlElement(required = false)
        @Expose(name = "direction")
        public PagesPerSheetDirection getDirection() {
            return this.direction;
        }

        public void setDirection(PagesPerSheetDirection direction) {
            this.direction = direction;
        }

        @XmlElement(required = false)
        @Expose(name = "rows")
        public Integer getRows() {
            return this.rows;
        }

        public void setRows(Integer rows) {
            this.rows = rows;
        }

        @XmlElement(required = false)
        @Expose(name = "sheetMargin")
        public String getSheetMargin() {
            return this.sheetMargin;
        }

        public void setSheetMargin(String sheetMargin) {
            this.sheetMargin = sheetMargin;
        }

        @XmlElement(required = false)
        @Expose(name = "sheetSize")
        public String getSheetSize() {
            return this.sheetSize;
        }

        public void setSheetSize(String sheetSize) {
            this.sheetSize = sheetSize;
        }

        @XmlElement(required = false)
        @Expose(name = "spacing")
        public String getSpacing() {
            return this.spacing;
        }

        public void setSpacing(String spacing) {
            this.spacing = spacing;
        }
        
        /**
         * Six entries in field order. A 2 by 3 grid (cols = 2, rows = 3) with direction RIGHT_DOWN
         * and the other values unset gives {2, RIGHT_DOWN, 3, null, null, null}; cols and rows are
         * separated by direction.
         */
        public Object[] toArguments() {
            return new Object[]{this.cols, this.direction, this.rows, this.sheetMargin, this.sheetSize, this.spacing};
        }
    }
    
    /**
     * Ties one script string to one trigger event. WebserviceConfiguration keeps an array of
     * these, so several entries may use the same event, and each entry is kept as given.
     */
    @XmlType(name = "PdfScriptAction")
    public static class PdfScriptAction {
        private String script;
        private PdfScriptTriggerEvent triggerEvent;

        @XmlElement(required = false)
        @Expose(name = "script")
        public String getScript() {
            return this.script;
        }

        public void setScript(String script) {
            this.script = script;
        }

        @XmlElement(required = false)
        @Expose(name = "triggerEvent")
        public PdfScriptTriggerEvent getTriggerEvent() {
            return this.triggerEvent;
        }

        public void setTriggerEvent(PdfScriptTriggerEvent triggerEvent) {
            this.triggerEvent = triggerEvent;
        }        
        
        /**
         * Returns {script, triggerEvent}; a script registered for OPEN becomes {script, OPEN}.
         */
        public Object[] toArguments() {
            return new Object[]{this.script, this.triggerEvent};
        }
    }
    
    /**
     * Two independent quirk switches, each typed QuirksMode, so either can be DETECT, QUIRKS or
     * STANDARDS regardless of the other.
     */
    @XmlType(name = "QuirksSettings")
    public static class QuirksSettings {
        private QuirksMode caseSensitiveClassSelectors;
        private QuirksMode minLineHeightFromContainer;

        @XmlElement(required = false)
        @Expose(name = "caseSensitiveClassSelectors")
        public QuirksMode getCaseSensitiveClassSelectors() {
            return this.caseSensitiveClassSelectors;
        }

        public void setCaseSensitiveClassSelectors(QuirksMode caseSensitiveClassSelectors) {
            this.caseSensitiveClassSelectors = caseSensitiveClassSelectors;
        }

        @XmlElement(required = false)
        @Expose(name = "minLineHeightFromContainer")
        public QuirksMode getMinLineHeightFromContainer() {
            return this.minLineHeightFromContainer;
        }

        public void setMinLineHeightFromContainer(QuirksMode minLineHeightFromContainer) {
            this.minLineHeightFromContainer = minLineHeightFromContainer;
        }
        
        /**
         * Returns {caseSensitiveClassSelectors, minLineHeightFromContainer}; with only the second
         * set to STANDARDS the result is {null, STANDARDS}.
         */
        public Object[] toArguments() {
            return new Object[]{this.caseSensitiveClassSelectors, this.minLineHeightFromContainer};
        }
    }
    
    /**
     * Describes a resource through three separate source properties, inline text content, raw data
     * bytes and a uri, plus the beforeDocumentScripts flag. The class sets no precedence among
     * content, data and uri and allows all or none of them to be set; the code that reads it
     * decides which one is used.
     */
    @XmlType(name = "Resource")
    public static class Resource {
        private Boolean beforeDocumentScripts;
        private String content;
        private byte[] data;
        private String uri;

        @XmlElement(required = false)
        @Expose(name = "beforeDocumentScripts")
        public Boolean getBeforeDocumentScripts() {
            return this.beforeDocumentScripts;
        }

        public void setBeforeDocumentScripts(Boolean beforeDocumentScripts) {
            this.beforeDocumentScripts = beforeDocumentScripts;
        }

        @XmlElement(required = false)
        @Expose(name = "content")
        public String getContent() {
            return this.content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * Only data in Resource carries NON_EMPTY, so Jackson drops a null or zero-length data
         * array, while content and uri follow the mapper's general inclusion setting.
         */
        @XmlElement(required = false)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @Expose(name = "data")
        public byte[] getData() {
            return this.data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        @XmlElement(required = false)
        @Expose(name = "uri")
        public String getUri() {
            return this.uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
        
        /**
         * Returns {beforeDocumentScripts, content, data, uri}. A stylesheet given only by uri
         * yields {null, null, null, uri}.
         */
        public Object[] toArguments() {
            return new Object[]{this.beforeDocumentScripts, this.content, this.data, this.uri};
        }
    }
    
    /**
     * Has the same beforeDocumentScripts, content and uri properties as Resource but no data, so
     * its arguments array is one element shorter and index 2 holds uri instead of data.
     */
    @XmlType(name = "ScriptResource")
    public static class ScriptResource {
        private Boolean beforeDocumentScripts;
        private String content;
        private String uri;

        @XmlElement(required = false)
        @Expose(name = "beforeDocumentScripts")
        public Boolean getBeforeDocumentScripts() {
            return this.beforeDocumentScripts;
        }

        public void setBeforeDocumentScripts(Boolean beforeDocumentScripts) {
            this.beforeDocumentScripts = beforeDocumentScripts;
        }

        @XmlElement(required = false)
        @Expose(name = "content")
        public String getContent() {
            return this.content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @XmlElement(required = false)
        @Expose(name = "uri")
        public String getUri() {
            return this.uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
        
        /**
         * Returns {beforeDocumentScripts, content, uri}; inline script text with the flag set
         * gives {TRUE, text, null}.
         */
        public Object[] toArguments() {
            return new Object[]{this.beforeDocumentScripts, this.content, this.uri};
        }
    }
    
    /**
     * segmentSize is an Integer stored without a range check. enabled and segmentSize are
     * independent, so a size can be present while enabled is null or FALSE.
     */
    @XmlType(name = "SegmentationSettings")
    public static class SegmentationSettings {
        private Boolean enabled;
        private Integer segmentSize;

        @XmlElement(required = false)
        @Expose(name = "enabled")
        public Boolean getEnabled() {
            return this.enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        @XmlElement(required = false)
        @Expose(name = "segmentSize")
        public Integer getSegmentSize() {
            return this.segmentSize;
        }

        public void setSegmentSize(Integer segmentSize) {
            this.segmentSize = segmentSize;
        }
        
        /**
         * Returns {enabled, segmentSize}; enabled segmentation with a size of 100 gives {TRUE,
         * 100}.
         */
        public Object[] toArguments() {
            return new Object[]{this.enabled, this.segmentSize};
        }
    }
    
    /**
     * Collects the keystore URL and type, the keystore and key passwords, a key alias and a
     * SigningMode. The passwords are plain String properties, serialized and returned by
     * toArguments like every other value in this file.
     */
    @XmlType(name = "SignPDF")
    public static class SignPDF {
        private String keyAlias;
        private String keyPassword;
        private String keystorePassword;
        private KeystoreType keystoreType;
        private String keystoreURL;
        private SigningMode signingMode;

        @XmlElement(required = false)
        @Expose(name = "keyAlias")
        public String getKeyAlias() {
            return this.keyAlias;
        }

        public void setKeyAlias(String keyAlias) {
            this.keyAlias = keyAlias;
        }

        @XmlElement(required = false)
        @Expose(name = "keyPassword")
        public String getKeyPassword() {
            return this.keyPassword;
        }

        public void setKeyPassword(String keyPassword) {
            this.keyPassword = keyPassword;
        }

        @XmlElement(required = false)
        @Expose(name = "keystorePassword")
        public String getKeystorePassword() {
            return this.keystorePassword;
        }

        public void setKeystorePassword(String keystorePassword) {
            this.keystorePassword = keystorePassword;
        }

        @XmlElement(required = false)
        @Expose(name = "keystoreType")
        public KeystoreType getKeystoreType() {
            return this.keystoreType;
        }

        public void setKeystoreType(KeystoreType keystoreType) {
            this.keystoreType = keystoreType;
        }

        @XmlElement(required = false)
        @Expose(name = "keystoreURL")
        public String getKeystoreURL() {
            return this.keystoreURL;
        }

        public void setKeystoreURL(String keystoreURL) {
            this.keystoreURL = keystoreURL;
        }

        @XmlElement(required = false)
        @Expose(name = "signingMode")
        public SigningMode getSigningMode() {
            return this.signingMode;
        }

        public void setSigningMode(SigningMode signingMode) {
            this.signingMode = signingMode;
        }
        
        /**
         * Returns six entries in the order keyAlias, keyPassword, keystorePassword, keystoreType,
         * keystoreURL, signingMode. keystoreType at index 3 and keystoreURL at index 4 sit next to
         * each other, so a field inserted between them shifts keystoreURL and signingMode.
         */
        public Object[] toArguments() {
            return new Object[]{this.keyAlias, this.keyPassword, this.keystorePassword, this.keystoreType, this.keystoreURL, this.signingMode};
        }
    }
    
    /**
     * Holds inline content, a uri and an XmpPriority. As with Resource, nothing here decides which
     * source is used when both content and uri are set.
     */
    @XmlType(name = "Xmp")
    public static class Xmp {
        private String content;
        private XmpPriority priority;
        private String uri;

        @XmlElement(required = false)
        @Expose(name = "content")
        public String getContent() {
            return this.content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @XmlElement(required = false)
        @Expose(name = "priority")
        public XmpPriority getPriority() {
            return this.priority;
        }

        public void setPriority(XmpPriority priority) {
            this.priority = priority;
        }

        @XmlElement(required = false)
        @Expose(name = "uri")
        public String getUri() {
            return this.uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
        
        /**
         * Returns {content, priority, uri}; content with HIGH priority and no uri gives {content,
         * HIGH, null}.
         */
        public Object[] toArguments() {
            return new Object[]{this.content, this.priority, this.uri};
        }
    }
    
    @XmlRootElement(name = "configuration")
    @XmlType(name = "Configuration")
    @XmlAccessorType(XmlAccessType.PROPERTY)
    public static class WebserviceConfiguration {
        public static final String ELEMENT_NAME = "configuration";
        public static final String CLASS_NAME = "Configuration";
        /**
         * Every option below is a boxed or reference type, so each starts as null and stays null
         * until a setter or deserializer assigns it. Null therefore means not supplied and is
         * distinct from FALSE or 0.
         */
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
         * Arrays of nested types such as this one are bound as repeated elements, one per entry,
         * each using the nested type's own properties.
         */
        private Attachment[] attachments;
        private KeyValuePair authenticationCredentials;
        private String author;
        private String baseURL;
        private BookletMode bookletMode;
        private Callback[] callbacks;
        private Cleanup cleanupTool;
        private String clientName; // hidden
        private Integer clientVersion; // hidden
        private ColorSpaceSettings colorSpaceSettings;
        private Conformance conformance;
        private ContentObserver contentObserver;
        private ContinuousOutput continuousOutput;
        private String conversionName;
        private KeyValuePair[] cookies;
        private String creator;
        private CssSettings cssSettings;
        private KeyValuePair[] customDocumentProperties;
        private DebugSettings debugSettings;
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
        private JavaScriptSettings javaScriptSettings;
        private Boolean keepDocument;
        private String keywords;
        private String licenseKey;
        private LogExceedingContent logExceedingContent;
        private LogLevel logLevel;
        private MediaFeatureValue[] mediaFeatureValues;
        private String[] mediaTypes;
        /**
         * The single-document byte form of merge input; it sits beside mergeByteArrays,
         * mergeDocuments, mergeURL and mergeURLs, and nothing in this class prefers one of these
         * or rejects setting several at once.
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
         * Typed as String, so any text is accepted at this layer and no enum conversion takes
         * place when the property is read.
         */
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
        private String readError;
        private KeyValuePair[] requestHeaders;
        private Integer resourceConnectTimeout;
        private Integer resourceReadTimeout;
        private Integer resourceRequestTimeout;
        private SegmentationSettings segmentationSettings;
        private SignPDF signPDF;
        private String subject;
        private Boolean throwLicenseExceptions;
        private String title;
        private String userPassword;
        private Resource[] userScripts;
        private Resource[] userStyleSheets;
        private Boolean validateConformance;
        private ViewerPreferences[] viewerPreferences;
        private Xmp xmp;
        private Boolean xsltMode;
        private Resource[] xsltStyleSheets;
        
        @XmlElement(required = false)
        @Expose(name = "addAttachments")
        public Boolean getAddAttachments() {
            return this.addAttachments;
        }

        public void setAddAttachments(Boolean addAttachments) {
            this.addAttachments = addAttachments;
        }

        @XmlElement(required = false)
        @Expose(name = "addBookmarks")
        public Boolean getAddBookmarks() {
            return this.addBookmarks;
        }

        public void setAddBookmarks(Boolean addBookmarks) {
            this.addBookmarks = addBookmarks;
        }

        @XmlElement(required = false)
        @Expose(name = "addComments")
        public Boolean getAddComments() {
            return this.addComments;
        }

        public void setAddComments(Boolean addComments) {
            this.addComments = addComments;
        }

        @XmlElement(required = false)
        @Expose(name = "addLinks")
        public Boolean getAddLinks() {
            return this.addLinks;
        }

        public void setAddLinks(Boolean addLinks) {
            this.addLinks = addLinks;
        }

        @XmlElement(required = false)
        @Expose(name = "addOverprint")
        public Boolean getAddOverprint() {
            return this.addOverprint;
        }

        public void setAddOverprint(Boolean addOverprint) {
            this.addOverprint = addOverprint;
        }

        @XmlElement(required = false)
        @Expose(name = "addPreviewImages")
        public Boolean getAddPreviewImages() {
            return this.addPreviewImages;
        }

        public void setAddPreviewImages(Boolean addPreviewImages) {
            this.addPreviewImages = addPreviewImages;
        }

        @XmlElement(required = false)
        @Expose(name = "addTags")
        public Boolean getAddTags() {
            return this.addTags;
        }

        public void setAddTags(Boolean addTags) {
            this.addTags = addTags;
        }

        @XmlElement(required = false)
        @Expose(name = "allowAnnotations")
        public Boolean getAllowAnnotations() {
            return this.allowAnnotations;
        }

        public void setAllowAnnotations(Boolean allowAnnotations) {
            this.allowAnnotations = allowAnnotations;
        }

        @XmlElement(required = false)
        @Expose(name = "allowAssembly")
        public Boolean getAllowAssembly() {
            return this.allowAssembly;
        }

        public void setAllowAssembly(Boolean allowAssembly) {
            this.allowAssembly = allowAssembly;
        }

        @XmlElement(required = false)
        @Expose(name = "allowCopy")
        public Boolean getAllowCopy() {
            return this.allowCopy;
        }

        public void setAllowCopy(Boolean allowCopy) {
            this.allowCopy = allowCopy;
        }

        @XmlElement(required = false)
        @Expose(name = "allowDegradedPrinting")
        public Boolean getAllowDegradedPrinting() {
            return this.allowDegradedPrinting;
        }

        public void setAllowDegradedPrinting(Boolean allowDegradedPrinting) {
            this.allowDegradedPrinting = allowDegradedPrinting;
        }

        @XmlElement(required = false)
        @Expose(name = "allowFillIn")
        public Boolean getAllowFillIn() {
            return this.allowFillIn;
        }

        public void setAllowFillIn(Boolean allowFillIn) {
            this.allowFillIn = allowFillIn;
        }

        @XmlElement(required = false)
        @Expose(name = "allowModifyContents")
        public Boolean getAllowModifyContents() {
            return this.allowModifyContents;
        }

        public void setAllowModifyContents(Boolean allowModifyContents) {
            this.allowModifyContents = allowModifyContents;
        }

        @XmlElement(required = false)
        @Expose(name = "allowPrinting")
        public Boolean getAllowPrinting() {
            return this.allowPrinting;
        }

        public void setAllowPrinting(Boolean allowPrinting) {
            this.allowPrinting = allowPrinting;
        }

        @XmlElement(required = false)
        @Expose(name = "allowScreenReaders")
        public Boolean getAllowScreenReaders() {
            return this.allowScreenReaders;
        }

        public void setAllowScreenReaders(Boolean allowScreenReaders) {
            this.allowScreenReaders = allowScreenReaders;
        }

        @XmlElement(required = false)
        @Expose(name = "appendLog")
        public Boolean getAppendLog() {
            return this.appendLog;
        }

        public void setAppendLog(Boolean appendLog) {
            this.appendLog = appendLog;
        }

        @XmlTransient
        public File getAssetLocation() {
            return this.assetLocation;
        }

        public void setAssetLocation(File assetLocation) {
            this.assetLocation = assetLocation;
        }

        /**
         * JAXB writes one attachments element per array entry without a wrapper element, so a null
         * or empty array produces no attachments elements at all.
         */
        @XmlElement(required = false)
        @Expose(name = "attachments")
        public Attachment[] getAttachments() {
            return this.attachments;
        }

        public void setAttachments(Attachment[] attachments) {
            this.attachments = attachments;
        }

        /**
         * A single KeyValuePair rather than an array, so only one key and value can be sent here;
         * both strings pass through unchecked.
         */
        @XmlElement(required = false)
        @Expose(name = "authenticationCredentials")
        public KeyValuePair getAuthenticationCredentials() {
            return this.authenticationCredentials;
        }

        public void setAuthenticationCredentials(KeyValuePair authenticationCredentials) {
            this.authenticationCredentials = authenticationCredentials;
        }

        @XmlElement(required = false)
        @Expose(name = "author")
        public String getAuthor() {
            return this.author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        @XmlElement(required = false)
        @Expose(name = "baseURL")
        public String getBaseURL() {
            return this.baseURL;
        }

        public void setBaseURL(String baseURL) {
            this.baseURL = baseURL;
        }

        @XmlElement(required = false)
        @Expose(name = "bookletMode")
        public BookletMode getBookletMode() {
            return this.bookletMode;
        }

        public void setBookletMode(BookletMode bookletMode) {
            this.bookletMode = bookletMode;
        }

        @XmlElement(required = false)
        @Expose(name = "callbacks")
        public Callback[] getCallbacks() {
            return this.callbacks;
        }

        public void setCallbacks(Callback[] callbacks) {
            this.callbacks = callbacks;
        }

        @XmlElement(required = false)
        @Expose(name = "cleanupTool")
        public Cleanup getCleanupTool() {
            return this.cleanupTool;
        }

        public void setCleanupTool(Cleanup cleanupTool) {
            this.cleanupTool = cleanupTool;
        }

        @XmlElement(required = false)
        @Expose(name = "clientName", hidden = true)
        public String getClientName() {
            return this.clientName;
        }

        public void setClientName(String clientName) {
            this.clientName = clientName;
        }

        @XmlElement(required = false)
        @Expose(name = "clientVersion", hidden = true)
        public Integer getClientVersion() {
            return this.clientVersion;
        }

        public void setClientVersion(Integer clientVersion) {
            this.clientVersion = clientVersion;
        }

        @XmlElement(required = false)
        @Expose(name = "colorSpaceSettings")
        public ColorSpaceSettings getColorSpaceSettings() {
            return this.colorSpaceSettings;
        }

        public void setColorSpaceSettings(ColorSpaceSettings colorSpaceSettings) {
            this.colorSpaceSettings = colorSpaceSettings;
        }

        /**
         * Holds one Conformance constant; combined values such as PDFA3A_PDFUA1 are separate
         * constants, not a combination of two settings.
         */
        @XmlElement(required = false)
        @Expose(name = "conformance")
        public Conformance getConformance() {
            return this.conformance;
        }

        public void setConformance(Conformance conformance) {
            this.conformance = conformance;
        }

        @XmlElement(required = false)
        @Expose(name = "contentObserver")
        public ContentObserver getContentObserver() {
            return this.contentObserver;
        }

        public void setContentObserver(ContentObserver contentObserver) {
            this.contentObserver = contentObserver;
        }

        @XmlElement(required = false)
        @Expose(name = "continuousOutput")
        public ContinuousOutput getContinuousOutput() {
            return this.continuousOutput;
        }

        public void setContinuousOutput(ContinuousOutput continuousOutput) {
            this.continuousOutput = continuousOutput;
        }

        @XmlElement(required = false)
        @Expose(name = "conversionName")
        public String getConversionName() {
            return this.conversionName;
        }

        public void setConversionName(String conversionName) {
            this.conversionName = conversionName;
        }

        @XmlElement(required = false)
        @Expose(name = "cookies")
        public KeyValuePair[] getCookies() {
            return this.cookies;
        }

        public void setCookies(KeyValuePair[] cookies) {
            this.cookies = cookies;
        }

        @XmlElement(required = false)
        @Expose(name = "creator")
        public String getCreator() {
            return this.creator;
        }

        public void setCreator(String creator) {
            this.creator = creator;
        }

        @XmlElement(required = false)
        @Expose(name = "cssSettings")
        public CssSettings getCssSettings() {
            return this.cssSettings;
        }

        public void setCssSettings(CssSettings cssSettings) {
            this.cssSettings = cssSettings;
        }

        @XmlElement(required = false)
        @Expose(name = "customDocumentProperties")
        public KeyValuePair[] getCustomDocumentProperties() {
            return this.customDocumentProperties;
        }

        public void setCustomDocumentProperties(KeyValuePair[] customDocumentProperties) {
            this.customDocumentProperties = customDocumentProperties;
        }

        @XmlElement(required = false)
        @Expose(name = "debugSettings")
        public DebugSettings getDebugSettings() {
            return this.debugSettings;
        }

        public void setDebugSettings(DebugSettings debugSettings) {
            this.debugSettings = debugSettings;
        }

        @XmlElement(required = false)
        @Expose(name = "defaultColorSpace")
        public ColorSpace getDefaultColorSpace() {
            return this.defaultColorSpace;
        }

        public void setDefaultColorSpace(ColorSpace defaultColorSpace) {
            this.defaultColorSpace = defaultColorSpace;
        }

        @XmlElement(required = false)
        @Expose(name = "disableFontEmbedding")
        public Boolean getDisableFontEmbedding() {
            return this.disableFontEmbedding;
        }

        public void setDisableFontEmbedding(Boolean disableFontEmbedding) {
            this.disableFontEmbedding = disableFontEmbedding;
        }

        /**
         * The document travels as a plain String property; escaping its content for XML or JSON is
         * done by JAXB and Jackson, not by this class.
         */
        @XmlElement(required = false)
        @Expose(name = "document")
        public String getDocument() {
            return this.document;
        }

        public void setDocument(String document) {
            this.document = document;
        }

        @XmlElement(required = false)
        @Expose(name = "documentDefaultLanguage")
        public String getDocumentDefaultLanguage() {
            return this.documentDefaultLanguage;
        }

        public void setDocumentDefaultLanguage(String documentDefaultLanguage) {
            this.documentDefaultLanguage = documentDefaultLanguage;
        }

        @XmlElement(required = false)
        @Expose(name = "documentType")
        public Doctype getDocumentType() {
            return this.documentType;
        }

        public void setDocumentType(Doctype documentType) {
            this.documentType = documentType;
        }

        @XmlElement(required = false)
        @Expose(name = "enableDebugMode")
        public Boolean getEnableDebugMode() {
            return this.enableDebugMode;
        }

        public void setEnableDebugMode(Boolean enableDebugMode) {
            this.enableDebugMode = enableDebugMode;
        }

        @XmlElement(required = false)
        @Expose(name = "encoding")
        public String getEncoding() {
            return this.encoding;
        }

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }

        @XmlElement(required = false)
        @Expose(name = "encryption")
        public Encryption getEncryption() {
            return this.encryption;
        }

        public void setEncryption(Encryption encryption) {
            this.encryption = encryption;
        }

        /**
         * An array of ErrorPolicy constants; because it is an array and not a set, repeated
         * entries are kept as given.
         */
        @XmlElement(required = false)
        @Expose(name = "errorPolicies")
        public ErrorPolicy[] getErrorPolicies() {
            return this.errorPolicies;
        }

        public void setErrorPolicies(ErrorPolicy[] errorPolicies) {
            this.errorPolicies = errorPolicies;
        }

        @XmlElement(required = false)
        @Expose(name = "fontAliases")
        public Font[] getFontAliases() {
            return this.fontAliases;
        }

        public void setFontAliases(Font[] fontAliases) {
            this.fontAliases = fontAliases;
        }

        @XmlElement(required = false)
        @Expose(name = "fontFallback")
        public String[] getFontFallback() {
            return this.fontFallback;
        }

        public void setFontFallback(String[] fontFallback) {
            this.fontFallback = fontFallback;
        }

        @XmlElement(required = false)
        @Expose(name = "fonts")
        public Font[] getFonts() {
            return this.fonts;
        }

        public void setFonts(Font[] fonts) {
            this.fonts = fonts;
        }

        @XmlElement(required = false)
        @Expose(name = "forceGrayscaleImage")
        public Boolean getForceGrayscaleImage() {
            return this.forceGrayscaleImage;
        }

        public void setForceGrayscaleImage(Boolean forceGrayscaleImage) {
            this.forceGrayscaleImage = forceGrayscaleImage;
        }

        @XmlElement(required = false)
        @Expose(name = "fullCompression")
        public Boolean getFullCompression() {
            return this.fullCompression;
        }

        public void setFullCompression(Boolean fullCompression) {
            this.fullCompression = fullCompression;
        }

        @XmlElement(required = false)
        @Expose(name = "httpsMode")
        public HttpsMode getHttpsMode() {
            return this.httpsMode;
        }

        public void setHttpsMode(HttpsMode httpsMode) {
            this.httpsMode = httpsMode;
        }

        @XmlElement(required = false)
        @Expose(name = "ignoreAlpha")
        public Boolean getIgnoreAlpha() {
            return this.ignoreAlpha;
        }

        public void setIgnoreAlpha(Boolean ignoreAlpha) {
            this.ignoreAlpha = ignoreAlpha;
        }

        @XmlElement(required = false)
        @Expose(name = "integrationStyleSheets")
        public Resource[] getIntegrationStyleSheets() {
            return this.integrationStyleSheets;
        }

        public void setIntegrationStyleSheets(Resource[] integrationStyleSheets) {
            this.integrationStyleSheets = integrationStyleSheets;
        }

        @XmlElement(required = false)
        @Expose(name = "javaScriptMode")
        public JavaScriptMode getJavaScriptMode() {
            return this.javaScriptMode;
        }

        public void setJavaScriptMode(JavaScriptMode javaScriptMode) {
            this.javaScriptMode = javaScriptMode;
        }

        @XmlElement(required = false)
        @Expose(name = "javaScriptSettings")
        public JavaScriptSettings getJavaScriptSettings() {
            return this.javaScriptSettings;
        }

        public void setJavaScriptSettings(JavaScriptSettings javaScriptSettings) {
            this.javaScriptSettings = javaScriptSettings;
        }

        @XmlElement(required = false)
        @Expose(name = "keepDocument")
        public Boolean getKeepDocument() {
            return this.keepDocument;
        }

        public void setKeepDocument(Boolean keepDocument) {
            this.keepDocument = keepDocument;
        }

        @XmlElement(required = false)
        @Expose(name = "keywords")
        public String getKeywords() {
            return this.keywords;
        }

        public void setKeywords(String keywords) {
            this.keywords = keywords;
        }

        @XmlElement(required = false)
        @Expose(name = "licenseKey")
        public String getLicenseKey() {
            return this.licenseKey;
        }

        public void setLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
        }

        @XmlElement(required = false)
        @Expose(name = "logExceedingContent")
        public LogExceedingContent getLogExceedingContent() {
            return this.logExceedingContent;
        }

        public void setLogExceedingContent(LogExceedingContent logExceedingContent) {
            this.logExceedingContent = logExceedingContent;
        }

        @XmlElement(required = false)
        @Expose(name = "logLevel")
        public LogLevel getLogLevel() {
            return this.logLevel;
        }

        public void setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
        }

        @XmlElement(required = false)
        @Expose(name = "mediaFeatureValues")
        public MediaFeatureValue[] getMediaFeatureValues() {
            return this.mediaFeatureValues;
        }

        public void setMediaFeatureValues(MediaFeatureValue[] mediaFeatureValues) {
            this.mediaFeatureValues = mediaFeatureValues;
        }

        @XmlElement(required = false)
        @Expose(name = "mediaTypes")
        public String[] getMediaTypes() {
            return this.mediaTypes;
        }

        public void setMediaTypes(String[] mediaTypes) {
            this.mediaTypes = mediaTypes;
        }

        /**
         * Same NON_EMPTY rule as the other single byte arrays: Jackson omits the property when the
         * array is null or has length zero.
         */
        @XmlElement(required = false)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @Expose(name = "mergeByteArray")
        public byte[] getMergeByteArray() {
            return this.mergeByteArray;
        }

        public void setMergeByteArray(byte[] mergeByteArray) {
            this.mergeByteArray = mergeByteArray;
        }

        /**
         * A byte[][] maps to a sequence of base64 values, one per inner array. Unlike
         * mergeByteArray, this property has no NON_EMPTY rule, and the inner arrays are held by
         * reference.
         */
        @XmlElement(required = false)
        @Expose(name = "mergeByteArrays")
        public byte[][] getMergeByteArrays() {
            return this.mergeByteArrays;
        }

        public void setMergeByteArrays(byte[][] mergeByteArrays) {
            this.mergeByteArrays = mergeByteArrays;
        }

        @XmlElement(required = false)
        @Expose(name = "mergeDocuments")
        public Resource[] getMergeDocuments() {
            return this.mergeDocuments;
        }

        public void setMergeDocuments(Resource[] mergeDocuments) {
            this.mergeDocuments = mergeDocuments;
        }

        @XmlElement(required = false)
        @Expose(name = "mergeMode")
        public MergeMode getMergeMode() {
            return this.mergeMode;
        }

        public void setMergeMode(MergeMode mergeMode) {
            this.mergeMode = mergeMode;
        }

        @XmlElement(required = false)
        @Expose(name = "mergeURL")
        public String getMergeURL() {
            return this.mergeURL;
        }

        public void setMergeURL(String mergeURL) {
            this.mergeURL = mergeURL;
        }

        @XmlElement(required = false)
        @Expose(name = "mergeURLs")
        public String[] getMergeURLs() {
            return this.mergeURLs;
        }

        public void setMergeURLs(String[] mergeURLs) {
            this.mergeURLs = mergeURLs;
        }

        @XmlElement(required = false)
        @Expose(name = "outputFormat")
        public OutputFormat getOutputFormat() {
            return this.outputFormat;
        }

        public void setOutputFormat(OutputFormat outputFormat) {
            this.outputFormat = outputFormat;
        }
        
        @XmlElement(required = false)
        @Expose(name = "outputIntent")
        public OutputIntent getOutputIntent() {
            return this.outputIntent;
        }

        public void setOutputIntent(OutputIntent outputIntent) {
            this.outputIntent = outputIntent;
        }

        @XmlElement(required = false)
        @Expose(name = "overlayRepeat")
        public OverlayRepeat getOverlayRepeat() {
            return this.overlayRepeat;
        }

        public void setOverlayRepeat(OverlayRepeat overlayRepeat) {
            this.overlayRepeat = overlayRepeat;
        }

        @XmlElement(required = false)
        @Expose(name = "ownerPassword")
        public String getOwnerPassword() {
            return this.ownerPassword;
        }

        public void setOwnerPassword(String ownerPassword) {
            this.ownerPassword = ownerPassword;
        }

        /**
         * The getter exposes the raw String as stored, with no conversion to or check against the
         * PageOrder constants.
         */
        @XmlElement(required = false)
        @Expose(name = "pageOrder")
        public String getPageOrder() {
            return this.pageOrder;
        }

        public void setPageOrder(String pageOrder) {
            this.pageOrder = pageOrder;
        }

        @XmlElement(required = false)
        @Expose(name = "pagesPerSheetProperties")
        public PagesPerSheetProperties getPagesPerSheetProperties() {
            return this.pagesPerSheetProperties;
        }

        public void setPagesPerSheetProperties(PagesPerSheetProperties pagesPerSheetProperties) {
            this.pagesPerSheetProperties = pagesPerSheetProperties;
        }

        @XmlElement(required = false)
        @Expose(name = "pdfScriptAction")
        public PdfScriptAction[] getPdfScriptAction() {
            return this.pdfScriptAction;
        }

        public void setPdfScriptAction(PdfScriptAction[] pdfScriptAction) {
            this.pdfScriptAction = pdfScriptAction;
        }

        @XmlElement(required = false)
        @Expose(name = "pixelsPerInch")
        public Integer getPixelsPerInch() {
            return this.pixelsPerInch;
        }

        public void setPixelsPerInch(Integer pixelsPerInch) {
            this.pixelsPerInch = pixelsPerInch;
        }

        @XmlElement(required = false)
        @Expose(name = "pixelsPerInchShrinkToFit")
        public Boolean getPixelsPerInchShrinkToFit() {
            return this.pixelsPerInchShrinkToFit;
        }

        public void setPixelsPerInchShrinkToFit(Boolean pixelsPerInchShrinkToFit) {
            this.pixelsPerInchShrinkToFit = pixelsPerInchShrinkToFit;
        }

        @XmlElement(required = false)
        @Expose(name = "postTransformationDocumentType")
        public Doctype getPostTransformationDocumentType() {
            return this.postTransformationDocumentType;
        }

        public void setPostTransformationDocumentType(Doctype postTransformationDocumentType) {
            this.postTransformationDocumentType = postTransformationDocumentType;
        }

        @XmlElement(required = false)
        @Expose(name = "printDialogPrompt")
        public Boolean getPrintDialogPrompt() {
            return this.printDialogPrompt;
        }

        public void setPrintDialogPrompt(Boolean printDialogPrompt) {
            this.printDialogPrompt = printDialogPrompt;
        }

        /**
         * The ProcessingPreferences enum declares a single constant, so a valid array here is
         * empty or repeats SAVE_MEMORY_IMAGES.
         */
        @XmlElement(required = false)
        @Expose(name = "processingPreferences")
        public ProcessingPreferences[] getProcessingPreferences() {
            return this.processingPreferences;
        }

        public void setProcessingPreferences(ProcessingPreferences[] processingPreferences) {
            this.processingPreferences = processingPreferences;
        }

        @XmlElement(required = false)
        @Expose(name = "quirksSettings")
        public QuirksSettings getQuirksSettings() {
            return this.quirksSettings;
        }

        public void setQuirksSettings(QuirksSettings quirksSettings) {
            this.quirksSettings = quirksSettings;
        }

        @XmlElement(required = false)
        @Expose(name = "rawCookies")
        public KeyValuePair[] getRawCookies() {
            return this.rawCookies;
        }

        public void setRawCookies(KeyValuePair[] rawCookies) {
            this.rawCookies = rawCookies;
        }
        
        @XmlTransient
        public String getReadError() {
            return this.readError;
        }

        public void setReadError(String readError) {
            this.readError = readError;
        }

        @XmlElement(required = false)
        @Expose(name = "requestHeaders")
        public KeyValuePair[] getRequestHeaders() {
            return this.requestHeaders;
        }

        public void setRequestHeaders(KeyValuePair[] requestHeaders) {
            this.requestHeaders = requestHeaders;
        }

        /**
         * The three resource timeouts are independent Integers with no unit or range enforced
         * here; null leaves each one unset, and 0 is stored like any other number.
         */
        @XmlElement(required = false)
        @Expose(name = "resourceConnectTimeout")
        public Integer getResourceConnectTimeout() {
            return this.resourceConnectTimeout;
        }

        public void setResourceConnectTimeout(Integer resourceConnectTimeout) {
            this.resourceConnectTimeout = resourceConnectTimeout;
        }

        @XmlElement(required = false)
        @Expose(name = "resourceReadTimeout")
        public Integer getResourceReadTimeout() {
            return this.resourceReadTimeout;
        }

        public void setResourceReadTimeout(Integer resourceReadTimeout) {
            this.resourceReadTimeout = resourceReadTimeout;
        }

        @XmlElement(required = false)
        @Expose(name = "resourceRequestTimeout")
        public Integer getResourceRequestTimeout() {
            return this.resourceRequestTimeout;
        }

        public void setResourceRequestTimeout(Integer resourceRequestTimeout) {
            this.resourceRequestTimeout = resourceRequestTimeout;
        }

        @XmlElement(required = false)
        @Expose(name = "segmentationSettings")
        public SegmentationSettings getSegmentationSettings() {
            return this.segmentationSettings;
        }

        public void setSegmentationSettings(SegmentationSettings segmentationSettings) {
            this.segmentationSettings = segmentationSettings;
        }

        @XmlElement(required = false)
        @Expose(name = "signPDF")
        public SignPDF getSignPDF() {
            return this.signPDF;
        }

        public void setSignPDF(SignPDF signPDF) {
            this.signPDF = signPDF;
        }

        @XmlElement(required = false)
        @Expose(name = "subject")
        public String getSubject() {
            return this.subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        @XmlElement(required = false)
        @Expose(name = "throwLicenseExceptions")
        public Boolean getThrowLicenseExceptions() {
            return this.throwLicenseExceptions;
        }

        public void setThrowLicenseExceptions(Boolean throwLicenseExceptions) {
            this.throwLicenseExceptions = throwLicenseExceptions;
        }

        @XmlElement(required = false)
        @Expose(name = "title")
        public String getTitle() {
            return this.title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @XmlElement(required = false)
        @Expose(name = "userPassword")
        public String getUserPassword() {
            return this.userPassword;
        }

        public void setUserPassword(String userPassword) {
            this.userPassword = userPassword;
        }

        @XmlElement(required = false)
        @Expose(name = "userScripts")
        public Resource[] getUserScripts() {
            return this.userScripts;
        }

        public void setUserScripts(Resource[] userScripts) {
            this.userScripts = userScripts;
        }

        @XmlElement(required = false)
        @Expose(name = "userStyleSheets")
        public Resource[] getUserStyleSheets() {
            return this.userStyleSheets;
        }

        public void setUserStyleSheets(Resource[] userStyleSheets) {
            this.userStyleSheets = userStyleSheets;
        }

        @XmlElement(required = false)
        @Expose(name = "validateConformance")
        public Boolean getValidateConformance() {
            return this.validateConformance;
        }

        public void setValidateConformance(Boolean validateConformance) {
            this.validateConformance = validateConformance;
        }

        /**
         * An array of ViewerPreferences constants. The class does not check combinations of
         * entries, so the array is passed on exactly as received, including repeats.
         */
        @XmlElement(required = false)
        @Expose(name = "viewerPreferences")
        public ViewerPreferences[] getViewerPreferences() {
            return this.viewerPreferences;
        }

        public void setViewerPreferences(ViewerPreferences[] viewerPreferences) {
            this.viewerPreferences = viewerPreferences;
        }

        @XmlElement(required = false)
        @Expose(name = "xmp")
        public Xmp getXmp() {
            return this.xmp;
        }

        public void setXmp(Xmp xmp) {
            this.xmp = xmp;
        }

        @XmlElement(required = false)
        @Expose(name = "xsltMode")
        public Boolean getXsltMode() {
            return this.xsltMode;
        }

        public void setXsltMode(Boolean xsltMode) {
            this.xsltMode = xsltMode;
        }

        @XmlElement(required = false)
        @Expose(name = "xsltStyleSheets")
        public Resource[] getXsltStyleSheets() {
            return this.xsltStyleSheets;
        }

        public void setXsltStyleSheets(Resource[] xsltStyleSheets) {
            this.xsltStyleSheets = xsltStyleSheets;
        }
    }
    
    /**
     * Used only as the mediaFeature property of MediaFeatureValue; the paired value string is not
     * checked against the chosen constant.
     */
    @XmlEnum
    @XmlType(name = "MediaFeature")
    @Expose
    public enum MediaFeature {
        ASPECT_RATIO, COLOR, COLOR_INDEX, DEVICE_ASPECT_RATIO, DEVICE_HEIGHT, DEVICE_WIDTH, GRID, HEIGHT, MONOCHROME, ORIENTATION, RESOLUTION, WIDTH;
    }
    
    /**
     * Each constant is a single flag, and WebserviceConfiguration carries them as an array of
     * names rather than a bit mask, so order and repeats in the array are preserved.
     */
    @XmlEnum
    @XmlType(name = "ViewerPreferences")
    @Expose
    public enum ViewerPreferences {
        CENTER_WINDOW, DIRECTION_L2R, DIRECTION_R2L, DISPLAY_DOC_TITLE, DUPLEX_FLIP_LONG_EDGE, DUPLEX_FLIP_SHORT_EDGE, DUPLEX_SIMPLEX, FIT_WINDOW, HIDE_MENUBAR, HIDE_TOOLBAR, HIDE_WINDOW_UI, NON_FULLSCREEN_PAGE_MODE_USE_NONE, NON_FULLSCREEN_PAGE_MODE_USE_OC, NON_FULLSCREEN_PAGE_MODE_USE_OUTLINES, NON_FULLSCREEN_PAGE_MODE_USE_THUMBS, PAGE_LAYOUT_ONE_COLUMN, PAGE_LAYOUT_SINGLE_PAGE, PAGE_LAYOUT_TWO_COLUMN_LEFT, PAGE_LAYOUT_TWO_COLUMN_RIGHT, PAGE_LAYOUT_TWO_PAGE_LEFT, PAGE_LAYOUT_TWO_PAGE_RIGHT, PAGE_MODE_FULLSCREEN, PAGE_MODE_USE_ATTACHMENTS, PAGE_MODE_USE_NONE, PAGE_MODE_USE_OC, PAGE_MODE_USE_OUTLINES, PAGE_MODE_USE_THUMBS, PICKTRAYBYPDFSIZE_FALSE, PICKTRAYBYPDFSIZE_TRUE, PRINTSCALING_APPDEFAULT, PRINTSCALING_NONE;
    }
    
    /**
     * Has exactly one constant, SAVE_MEMORY_IMAGES, which is its wire value.
     */
    @XmlEnum
    @XmlType(name = "ProcessingPreferences")
    @Expose
    public enum ProcessingPreferences {
        SAVE_MEMORY_IMAGES;
    }
    
    /**
     * Used by JavaScriptSettings.debugMode; NONE is an ordinary constant, so a sent NONE differs
     * from a null property that was not sent.
     */
    @XmlEnum
    @XmlType(name = "JavaScriptDebugMode")
    @Expose
    public enum JavaScriptDebugMode {
        EXCEPTIONS, FUNCTIONS, LINES, NONE, POSITIONS;
    }
    
    /**
     * Shared by both properties of CssSettings, so every constant is accepted by either one.
     */
    @XmlEnum
    @XmlType(name = "CssPropertySupport")
    @Expose
    public enum CssPropertySupport {
        ALL, HTML, HTML_THIRD_PARTY, HTML_THIRD_PARTY_LENIENT;
    }
    
    /**
     * Values for WebserviceConfiguration.errorPolicies, which is an array, so both constants can
     * be given together.
     */
    @XmlEnum
    @XmlType(name = "ErrorPolicy")
    @Expose
    public enum ErrorPolicy {
        LICENSE, MISSING_RESOURCE;
    }
    
    /**
     * Used by SignPDF.signingMode and serialized by constant name like the other enums.
     */
    @XmlEnum
    @XmlType(name = "SigningMode")
    @Expose
    public enum SigningMode {
        SELF_SIGNED, VERISIGN_SIGNED, WINCER_SIGNED;
    }
    
    /**
     * Used by OutputFormat.type. Several image formats appear in more than one variant, such as
     * the TIFF compressions, and each variant is its own constant name on the wire.
     */
    @XmlEnum
    @XmlType(name = "OutputType")
    @Expose
    public enum OutputType {
        BMP, GIF, JPEG, PDF, PNG, PNG_AI, PNG_TRANSPARENT, PNG_TRANSPARENT_AI, TIFF_CCITT_1D, TIFF_CCITT_GROUP_3, TIFF_CCITT_GROUP_4, TIFF_LZW, TIFF_PACKBITS, TIFF_UNCOMPRESSED;
    }
    
    /**
     * Separate from OutputType even though some names overlap, such as PDF, PNG and JPEG.
     * Callback.contentType uses this enum, so a name valid in one enum is not automatically valid
     * in the other; PNG_AI, for example, exists only in OutputType.
     */
    @XmlEnum
    @XmlType(name = "ContentType")
    @Expose
    public enum ContentType {
        BINARY, BMP, GIF, HTML, JPEG, JSON, NONE, PDF, PNG, TEXT, TIFF, XML;
    }
    
    /**
     * Used by SignPDF.keystoreType; its two constants are matched by exact name.
     */
    @XmlEnum
    @XmlType(name = "KeystoreType")
    @Expose
    public enum KeystoreType {
        JKS, PKCS12;
    }
    
    /**
     * Sits beside JavaScriptSettings in WebserviceConfiguration as a separate property. Nothing in
     * this file relates the enum choice to JavaScriptSettings flags such as enabled or noLayout.
     */
    @XmlEnum
    @XmlType(name = "JavaScriptMode")
    @Expose
    public enum JavaScriptMode {
        DISABLED, ENABLED, ENABLED_NO_LAYOUT, ENABLED_REAL_TIME, ENABLED_TIME_LAPSE;
    }
    
    /**
     * Used by PdfScriptAction.triggerEvent; each action names exactly one of these events.
     */
    @XmlEnum
    @XmlType(name = "PdfScriptTriggerEvent")
    @Expose
    public enum PdfScriptTriggerEvent {
        AFTER_PRINT, AFTER_SAVE, BEFORE_PRINT, BEFORE_SAVE, CLOSE, OPEN;
    }
    
    /**
     * Serialized by constant name like the other enums; UNKNOWN is an ordinary constant, distinct
     * from a null value.
     */
    @XmlEnum
    @XmlType(name = "ResourceType")
    @Expose
    public enum ResourceType {
        ATTACHMENT, FONT, ICC_PROFILE, IFRAME, IMAGE, MERGE_DOCUMENT, OBJECT, RUNNING_DOCUMENT, SCRIPT, STYLESHEET, UNKNOWN;
    }
    
    /**
     * Used by Callback.type. Since callbacks are an array, several entries can use the same type.
     */
    @XmlEnum
    @XmlType(name = "CallbackType")
    @Expose
    public enum CallbackType {
        FINISH, PROGRESS, START;
    }
    
    /**
     * Used by PagesPerSheetProperties.direction; each of the eight constants names a two-part
     * direction as one value.
     */
    @XmlEnum
    @XmlType(name = "PagesPerSheetDirection")
    @Expose
    public enum PagesPerSheetDirection {
        DOWN_LEFT, DOWN_RIGHT, LEFT_DOWN, LEFT_UP, RIGHT_DOWN, RIGHT_UP, UP_LEFT, UP_RIGHT;
    }
    
    /**
     * Used by ColorSpaceSettings.targetColorSpace and WebserviceConfiguration.defaultColorSpace,
     * so both accept exactly CMYK or RGB.
     */
    @XmlEnum
    @XmlType(name = "ColorSpace")
    @Expose
    public enum ColorSpace {
        CMYK, RGB;
    }
    
    /**
     * Used by Xmp.priority; NONE is a real constant, distinct from a null priority.
     */
    @XmlEnum
    @XmlType(name = "XmpPriority")
    @Expose
    public enum XmpPriority {
        HIGH, LOW, NONE;
    }
    
    /**
     * Serialized by constant name like the other enums; each name must match exactly.
     */
    @XmlEnum
    @XmlType(name = "OutputIntentDefaultProfile")
    @Expose
    public enum OutputIntentDefaultProfile {
        FOGRA39, GRACOL, IFRA, JAPAN, JAPAN_NEWSPAPER, JAPAN_UNCOATED, JAPAN_WEB, SWOP, SWOP_3;
    }
    
    /**
     * Used by WebserviceConfiguration.conformance. Names carry no separators beyond underscores,
     * so PDFA1A and PDFA1A_PDFUA1 are distinct exact-match values.
     */
    @XmlEnum
    @XmlType(name = "Conformance")
    @Expose
    public enum Conformance {
        PDF, PDFA1A, PDFA1A_PDFUA1, PDFA1B, PDFA2A, PDFA2A_PDFUA1, PDFA2B, PDFA2U, PDFA3A, PDFA3A_PDFUA1, PDFA3B, PDFA3U, PDFUA1, PDFX1A_2001, PDFX1A_2003, PDFX3_2002, PDFX3_2003, PDFX4, PDFX4P;
    }
    
    /**
     * Used by both properties of QuirksSettings, each of which takes one of these three values or
     * null.
     */
    @XmlEnum
    @XmlType(name = "QuirksMode")
    @Expose
    public enum QuirksMode {
        DETECT, QUIRKS, STANDARDS;
    }
}
