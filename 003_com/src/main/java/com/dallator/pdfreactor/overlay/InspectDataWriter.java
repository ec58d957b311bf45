/*
 * Writes the metadata of an inspectable PDF as JSON through the inherited writer. The constructor
 * only stores the document URL, conversion settings, conformance level, language, color converter
 * and ICC data. onWriteStart then emits three named sections in a fixed order: meta, with
 * protocol, product and conversion details; pdf, with conformance, language, metadata, an optional
 * ICC profile and the target color space; and settings, with page limits. Each helper opens and
 * closes its own object, so names and values stay paired and the output stays well formed.
 */
package com.dallator.pdfreactor.overlay;

import com.dallator.pdfreactor.conformance.ConformanceLevel;
import com.dallator.pdfreactor.support.ConversionSettings;
import com.dallator.pdfreactor.support.PdfColorConverter;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.util.CollectionUtils;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.util.RenderTreeDumper;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.util.Map;

/**
 * An instance writes out the inspectable meta data in JSON format.
 */
public class InspectDataWriter extends RenderTreeDumper
{
    public static final String INSPECTABLE_LICENSE_ERROR = "Inspectable PDFs can only be created with a valid license key";

    public static final String CREATING_MESSAGE = "Creating inspectable PDF";

    public static final String FAILED_MESSAGE = "Failed to create inspectable PDF";

    public static final String INSPECT_FILE = "inspect.dat";

    /**
     * Written under meta.protocol, together with MINOR_VERSION, as majorVersion and minorVersion.
     */
    private static final int MAJOR_VERSION = 1;

    private static final int MINOR_VERSION = 1;


    /**
     * Written under meta.conversion only when it is not empty.
     */
    private final String documentUrl;

    private final ConversionSettings settings;

    private final ConformanceLevel conformance;

    private final String language;
    
    private final ICC_Profile iccProfile;
    
    private final String iccIdentifier;

    /**
     * Only its getColorSpace value is read, to choose the targetColorSpace label.
     */
    private final PdfColorConverter targetColorSpace;

    public InspectDataWriter(final String docUrl,
                             final ConversionSettings conversionSettings,
                             final ConformanceLevel conformanceLevel,
                             final String lang,
                             final PdfColorConverter targetColorSpace,
                             final String iccIdentifier,
                             final ICC_Profile iccProfile)
    {
        documentUrl = docUrl;
        settings = conversionSettings;
        conformance = conformanceLevel;
        language = lang;
        this.iccProfile = iccProfile;
        this.iccIdentifier = iccIdentifier;
        this.targetColorSpace = targetColorSpace;
    }

    /**
     * Each name call is followed by exactly one object, which yields the sections meta, pdf and
     * settings in that order.
     */
    @Override
    protected void onWriteStart() throws IOException
    {
        writer.name("meta");
        writeHeader();
        writer.name("pdf");
        writeDocument2();
        writer.name("settings");
        writeSettings2();
    }

    private void writeHeader() throws IOException
    {
        writer.startObject();
        writer.name("protocol");
        writeProtocol();
        writer.name("product");
        writeProduct();
        writer.name("conversion");
        writeConversion();
        writer.endObject();
    }

    private void writeProtocol() throws IOException
    {
        writer.startObject();
        writer.name("majorVersion");
        writer.value(MAJOR_VERSION);
        writer.name("minorVersion");
        writer.value(MINOR_VERSION);
        writer.endObject();
    }

    private void writeProduct() throws IOException
    {
        writer.startObject();
        writer.name("name");
        writer.value("PDFreactor");
        writer.name("version");
        writer.value(productVersion());
        writer.endObject();
    }

    private String productVersion()
    {
        return PDFreactorLegacy.VERSION.toString();
    }

    private void writeConversion() throws IOException
    {
        writer.startObject();
        writer.name("date");
        // Whole seconds since the epoch; integer division drops the milliseconds, so 12345678 ms
        // becomes 12345.
        writer.value(System.currentTimeMillis() / 1000);
        if (!StringUtils.isEmpty(documentUrl))
        {
            writer.name("documentUrl");
            writer.value(documentUrl);
        }
        writer.endObject();
    }

    /**
     * The conformance level and the color converter are dereferenced here, so both must be
     * non-null. The ICC object is written only when a profile was given.
     */
    private void writeDocument2() throws IOException
    {
        writer.startObject();
        writer.name("conformance");
        writer.value(conformance.toString());
        writer.name("language");
        writer.value(language);
        writer.name("metadata");
        writeMetadata();
        if(this.iccProfile != null)
        {
            writer.name("iccProfile");
            writeIccProfile();
        }
        writer.name("targetColorSpace");
        // A color space value of 1 is written as CMYK and 0 as RGB. Any other value still writes
        // the key, with an empty string.
        switch(this.targetColorSpace.getColorSpace())
        {
            case 1:
                writer.value("CMYK");
                break;
            case 0:
                writer.value("RGB");
                break;    
            default:
                writer.value("");
        }    
        writer.endObject();
    }
    
    /**
     * Called only when iccProfile is non-null. The version joins the major and minor numbers, so
     * major 4 and minor 2 give 4.2.
     */
    private void writeIccProfile() throws IOException
    {
        writer.startObject();
        writer.name("identifier");
        writer.value(this.iccIdentifier);
        writer.name("version");
        writer.value(this.iccProfile.getMajorVersion() + "." + this.iccProfile.getMinorVersion());
        writer.name("colorSpace");
        // HLS and HSV profiles are both labelled HSL, and any unlisted type gets an empty string.
        switch(this.iccProfile.getColorSpaceType())
        {
            case ColorSpace.TYPE_RGB:
            case ColorSpace.CS_sRGB:
            case ColorSpace.CS_LINEAR_RGB:
                writer.value("RGB");
                break;
            case ColorSpace.TYPE_GRAY:
            case ColorSpace.CS_GRAY:
                writer.value("GRAY");
                break;
            case ColorSpace.TYPE_HLS:
            case ColorSpace.TYPE_HSV:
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

    /**
     * Each entry is written only when it is non-empty. Footer text goes under author, header text
     * under title, getX under subject and watermark text under keywords, and the metadata map
     * becomes customProperties.
     */
    private void writeMetadata() throws IOException
    {
        writer.startObject();
        if (StringUtils.isNotEmpty(settings.getFooterText()))
        {
            writer.name("author");
            writer.value(settings.getFooterText());
        }
        if (StringUtils.isNotEmpty(settings.getHeaderText()))
        {
            writer.name("title");
            writer.value(settings.getHeaderText());
        }
        if (StringUtils.isNotEmpty(settings.getX()))
        {
            writer.name("subject");
            writer.value(settings.getX());
        }
        if (StringUtils.isNotEmpty(settings.getWatermarkText()))
        {
            writer.name("keywords");
            writer.value(settings.getWatermarkText());
        }
        if (!CollectionUtils.isEmpty(settings.getMetadata()))
        {
            writer.name("customProperties");
            writeCustomProperties(settings.getMetadata());
        }
        writer.endObject();
    }

    /**
     * minPage and maxPage come from the superclass. A value of zero or less leaves its key out, so
     * an empty object is written when neither limit is positive.
     */
    private void writeSettings2() throws IOException
    {
        writer.startObject();
        if (minPage > 0)
        {
            writer.name("minPage");
            writer.value(minPage);
        }
        if (maxPage > 0)
        {
            writer.name("maxPage");
            writer.value(maxPage);
        }
        writer.endObject();
    }

    /**
     * Entries with a null key are skipped, so a map of three entries, one with a null key, yields
     * an array of two objects.
     */
    private void writeCustomProperties(final Map<?, ?> properties) throws IOException
    {
        writer.startArray();
        for (Map.Entry<?, ?> property : properties.entrySet())
        {
            if (property.getKey() != null)
            {
                writeProperty(property);
            }
        }
        writer.endArray();
    }

    private void writeProperty(final Map.Entry<?, ?> property) throws IOException
    {
        writer.startObject();
        writer.name("key");
        writer.value(property.getKey().toString());
        writer.name("value");
        // A null value is passed through as null instead of calling toString on it; keys and other
        // values are written as their toString text.
        writer.value(property.getValue() == null ? null : property.getValue().toString());
        writer.endObject();
    }

}
