/*
 * Adds inspection data to the CSS dump by writing through the inherited `writer`. The header hook
 * writes three members: `meta` (protocol version, product and conversion time), `pdf`
 * (conformance, language, metadata, ICC profile and target color space) and `settings` (page
 * range). The footer hook adds an `exceedingContent` array. Each private helper opens an object or
 * array, fills it and closes it, so it must be called right after a `writer.name(...)`. All data
 * comes from the final fields set in the constructor, plus the inherited `pageStart` and
 * `pageEnd`.
 */
package com.dallator.pdfreactor.conversion2;

import com.dallator.pdfreactor.contentobserver.ExceedingContent;
import com.dallator.pdfreactor.annotation.conformance.PdfConformance;
import com.dallator.pdfreactor.conversion.ConversionSettings;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.util.CollectionUtils;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.color.OutputColorConfig;
import com.dallator.xml.core.util.CssDumper;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.util.Map;

public class InspectDataWriter extends CssDumper {
    public static final String MSG_LICENSE_REQUIRED = "Inspectable PDFs can only be created with a valid license key";
    public static final String MSG_INSPECT_CREATING = "Creating inspectable PDF";
    public static final String MSG_INSPECT_FAILED = "Failed to create inspectable PDF";
    public static final String INSPECT_FILE_NAME = "inspect.dat";
    /**
     * Written as `meta.protocol`, so readers see the format as version 1.2.
     */
    private static final int MAJOR_VERSION = 1;
    private static final int MINOR_VERSION = 2;

    private final String documentUrl;
    private final ConversionSettings documentInfo;
    private final PdfConformance conformanceLevel;
    private final String language;
    private final ICC_Profile iccProfile;
    private final String iccIdentifier;
    private final OutputColorConfig outputColorSpace;
    /**
     * May be null or empty; `writeExtraFooter` then leaves out the `exceedingContent` member
     * entirely.
     */
    private final ExceedingContent[] exceedingContent;

    public InspectDataWriter(String documentUrl, ConversionSettings documentInfo, PdfConformance conformanceLevel, String language, OutputColorConfig outputColorSpace, String iccIdentifier, ICC_Profile iccProfile, ExceedingContent[] exceedingContent) {
        this.documentUrl = documentUrl;
        this.documentInfo = documentInfo;
        this.conformanceLevel = conformanceLevel;
        this.language = language;
        this.iccProfile = iccProfile;
        this.iccIdentifier = iccIdentifier;
        this.outputColorSpace = outputColorSpace;
        this.exceedingContent = exceedingContent;
    }

    /**
     * The three names are written in this fixed order, and each is followed straight away by the
     * object its helper opens, so no helper may write a name before its own `beginObject`.
     */
    @Override
    protected void writeExtraHeader() throws IOException {
        writer.name("meta");
        writeMeta();
        writer.name("pdf");
        writeDocument();
        writer.name("settings");
        writeSettings();
    }

    private void writeMeta() throws IOException {
        writer.beginObject();
        writer.name("protocol");
        writeProtocol();
        writer.name("product");
        writeProduct();
        writer.name("conversion");
        writeConversion();
        writer.endObject();
    }

    private void writeProtocol() throws IOException {
        writer.beginObject();
        writer.name("majorVersion");
        writer.value(MAJOR_VERSION);
        writer.name("minorVersion");
        writer.value(MINOR_VERSION);
        writer.endObject();
    }

    private void writeProduct() throws IOException {
        writer.beginObject();
        writer.name("name");
        writer.value("PDFreactor");
        writer.name("version");
        writer.value(getVersionString());
        writer.endObject();
    }

    private String getVersionString() {
        return PDFreactorLegacy.VERSION.toString();
    }

    private void writeConversion() throws IOException {
        writer.beginObject();
        writer.name("date");
        // Integer division turns milliseconds into whole seconds and drops the remainder; for
        // example, 12345 ms becomes 12.
        writer.value(System.currentTimeMillis() / 1000);
        // The key is left out completely, rather than written empty, when `TextUtils.isEmpty`
        // reports no URL.
        if (!TextUtils.isEmpty(documentUrl)) {
            writer.name("documentUrl");
            writer.value(documentUrl);
        }
        writer.endObject();
    }

    private void writeDocument() throws IOException {
        writer.beginObject();
        writer.name("conformance");
        // `conformanceLevel` must be non-null here, because `toString` is called on it
        // unconditionally.
        writer.value(conformanceLevel.toString());
        writer.name("language");
        writer.value(language);
        writer.name("metadata");
        writeMetadata();

        if (iccProfile != null) {
            writer.name("iccProfile");
            writeIccProfile();
        }

        writer.name("targetColorSpace");
        // `outputColorSpace` must be non-null. The key is always written; SRGB is reported as
        // `RGB`, and any space other than SRGB or CMYK gets an empty string.
        switch (outputColorSpace.getOutputSpace()) {
            case SRGB:
                writer.value("RGB");
                break;
            case CMYK:
                writer.value("CMYK");
                break;
            default:
                writer.value("");
        }
        writer.endObject();
    }

    private void writeIccProfile() throws IOException {
        writer.beginObject();

        writer.name("identifier");
        writer.value(iccIdentifier);

        writer.name("version");
        // Builds a dotted string from the two integer parts; for example, major 4 and minor 2 give
        // `4.2`.
        writer.value(iccProfile.getMajorVersion() + "." + iccProfile.getMinorVersion());

        writer.name("colorSpace");
        // Several color space constants collapse into one label each, with HSV and HLS both
        // reported as `HSL`. Any unlisted type still gets the key, with an empty string.
        switch (iccProfile.getColorSpaceType()) {
            case ColorSpace.TYPE_RGB:
            case ColorSpace.CS_LINEAR_RGB:
            case ColorSpace.CS_sRGB:
                writer.value("RGB");
                break;
            case ColorSpace.TYPE_GRAY:
            case ColorSpace.CS_GRAY:
                writer.value("GRAY");
                break;
            case ColorSpace.TYPE_HSV:
            case ColorSpace.TYPE_HLS:
                writer.value("HSL");
                break;
            case ColorSpace.TYPE_CMYK:
                writer.value("CMYK");
                break;
            default:
                writer.value("");
        }

        writer.endObject();
    }

    private void writeMetadata() throws IOException {
        writer.beginObject();
        // Each metadata entry is written only when it is non-empty, so missing document info
        // leaves no key behind instead of an empty value.
        if (TextUtils.isNotEmpty(documentInfo.getAuthor())) {
            writer.name("author");
            writer.value(documentInfo.getAuthor());
        }
        if (TextUtils.isNotEmpty(documentInfo.getTitle())) {
            writer.name("title");
            writer.value(documentInfo.getTitle());
        }
        if (TextUtils.isNotEmpty(documentInfo.getSubject())) {
            writer.name("subject");
            writer.value(documentInfo.getSubject());
        }
        if (TextUtils.isNotEmpty(documentInfo.getOutputFileName())) {
            writer.name("keywords");
            writer.value(documentInfo.getOutputFileName());
        }
        // The `customProperties` array is only written when the property map has at least one
        // entry.
        if (!CollectionUtils.isEmpty(documentInfo.getDocumentProperties())) {
            writer.name("customProperties");
            writeCustomProperties(documentInfo.getDocumentProperties());
        }
        writer.endObject();
    }

    private void writeSettings() throws IOException {
        writer.beginObject();
        // A bound is written only when it is positive, and zero or below means the key is left
        // out. For example, `pageStart` 3 with `pageEnd` 0 produces only `minPage: 3`.
        if (pageStart > 0) {
            writer.name("minPage");
            writer.value(pageStart);
        }
        if (pageEnd > 0) {
            writer.name("maxPage");
            writer.value(pageEnd);
        }
        writer.endObject();
    }

    private void writeExceedingContents() throws IOException {
        writer.beginArray();
        // This loop dereferences the field directly; it is only reached from `writeExtraFooter`
        // after the null and length check.
        for (ExceedingContent exceedingContent : this.exceedingContent) {
            writeExceedingContent(exceedingContent);
        }
        writer.endArray();
    }

    private void writeExceedingContent(ExceedingContent exceedingContent) throws IOException {
        writer.beginObject();
        writer.name("pageNumber");
        writer.value(exceedingContent.getPageNumber());
        writer.name("path");
        writePath(exceedingContent.getPath());
        writer.name("summary");
        writer.value(exceedingContent.getSummary());
        writer.name("description");
        writer.value(exceedingContent.getDescription());
        writer.endObject();
    }

    /**
     * A null path still produces an empty array `[]`, so `path` always holds an array value.
     */
    private void writePath(int[] path) throws IOException {
        writer.beginArray();
        if (path != null) {
            for (int i : path) {
                writer.value(i);
            }
        }
        writer.endArray();
    }

    private void writeCustomProperties(Map<?, ?> customProperties) throws IOException {
        writer.beginArray();
        for (Map.Entry<?, ?> customProperty : customProperties.entrySet()) {
            // Entries with a null key are skipped, since `writeCustomProperty` calls `toString` on
            // the key.
            if (customProperty.getKey() != null) {
                writeCustomProperty(customProperty);
            }
        }
        writer.endArray();
    }

    private void writeCustomProperty(Map.Entry<?, ?> customProperty) throws IOException {
        writer.beginObject();
        writer.name("key");
        writer.value(customProperty.getKey().toString());
        writer.name("value");
        // A null value is written as a JSON null rather than being dropped, so every written entry
        // has both `key` and `value`.
        writer.value(customProperty.getValue() == null ? null : customProperty.getValue().toString());
        writer.endObject();
    }

    @Override
    protected void writeExtraFooter() throws IOException {
        // Both the null check and the length check are needed: `writeExceedingContents` would
        // throw on null and would write an empty array for a zero-length one.
        if (exceedingContent != null && exceedingContent.length > 0) {
            writer.name("exceedingContent");
            writeExceedingContents();
        }
    }

}
